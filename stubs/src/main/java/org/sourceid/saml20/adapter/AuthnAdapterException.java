/* Stand-in for the host's SDK: an adapter's failure. */
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {

    public AuthnAdapterException(String message) {
        super(message);
    }

    public AuthnAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
