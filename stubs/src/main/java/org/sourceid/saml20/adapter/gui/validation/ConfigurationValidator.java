/* Stand-in for the host's SDK: checks a whole configuration on save. */
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface ConfigurationValidator {

    void validate(Configuration configuration) throws ValidationException;
}
