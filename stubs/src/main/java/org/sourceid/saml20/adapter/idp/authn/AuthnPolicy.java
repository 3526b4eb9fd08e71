/* Stand-in for the host's SDK: the authentication policy of a request (no content here). */
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
}
