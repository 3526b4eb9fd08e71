/* Stand-in for the host's SDK (authentication API): a plug-in that serves the authentication API. */
package com.teltatec.sdk.api.authn;

import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

public interface AuthnApiPlugin {
    PluginApiSpec getApiSpec();
}
