/* Stand-in for the host's SDK: a refused configuration value. */
package org.sourceid.saml20.adapter.gui.validation;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
