/* Stand-in for the host's SDK: refuses a value that is not a whole number within min..max. */
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class IntegerValidator implements FieldValidator {

    private final int min;
    private final int max;

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void validate(Field field) throws ValidationException {
        int value;
        try {
            value = Integer.parseInt(field.getValue());
        } catch (NumberFormatException e) {
            throw new ValidationException("'" + field.getName() + "' must be a whole number.");
        }
        if (value < min || value > max) {
            throw new ValidationException("'" + field.getName() + "' must be between " + min + " and " + max + ".");
        }
    }
}
