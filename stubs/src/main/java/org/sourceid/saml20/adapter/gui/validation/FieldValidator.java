/* Stand-in for the host's SDK: checks one field's value on save. */
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Field;

public interface FieldValidator {

    void validate(Field field) throws ValidationException;
}
