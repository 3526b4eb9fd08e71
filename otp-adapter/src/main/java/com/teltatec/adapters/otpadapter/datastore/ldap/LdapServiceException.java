package com.teltatec.adapters.otpadapter.datastore.ldap;

/**
 * Signals a failure of an LDAP service, as distinct from a failure of a single
 * LDAP operation.
 *
 */
public class LdapServiceException extends LdapException {

	/**
	 * Extends LdapException, so a catch of LdapException also catches this type.
	 */
	private static final long serialVersionUID = -2398457730361244853L;

	public LdapServiceException() {
		super();
	}

	/**
	 * Keeps the cause of the service failure.
	 */
	public LdapServiceException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public LdapServiceException(final String message) {
		super(message);
	}

	public LdapServiceException(final Throwable cause) {
		super(cause);
	}

}
