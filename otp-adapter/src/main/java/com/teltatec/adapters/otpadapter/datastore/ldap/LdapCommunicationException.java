package com.teltatec.adapters.otpadapter.datastore.ldap;

/**
 * Exception denoting a failure of communication with the LDAP server. This could happen due to network issue, LDAP server being down or some other
 * reason that makes it impossible to talk to the LDAP server.
 */
public class LdapCommunicationException extends LdapException {

    private static final long serialVersionUID = -849437766444711362L;

    public LdapCommunicationException() {
        super();
    }

    /**
     * Keeps the underlying network cause so callers can log it.
     */
    public LdapCommunicationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public LdapCommunicationException(final String message) {
        super(message);
    }

    public LdapCommunicationException(final Throwable cause) {
        super(cause);
    }

}
