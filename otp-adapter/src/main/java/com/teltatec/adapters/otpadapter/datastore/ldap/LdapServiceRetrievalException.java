/*
 * A subtype of LdapServiceException whose four constructors pass the message and cause directly to
 * the parent, so callers can catch retrieval failures on their own.
 */
package com.teltatec.adapters.otpadapter.datastore.ldap;

public class LdapServiceRetrievalException extends LdapServiceException {

	private static final long serialVersionUID = 8277011947998557494L;

	public LdapServiceRetrievalException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public LdapServiceRetrievalException(final String message) {
		super(message);
	}

	public LdapServiceRetrievalException() {
		super();
	}

	public LdapServiceRetrievalException(final Throwable cause) {
		super(cause);
	}

}
