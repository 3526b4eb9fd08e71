package com.teltatec.adapters.otpadapter.datastore.ldap;

/**
 * Signals that a record was not found when attempting to retrieve a record.
 *
 */
public class LdapRecordNotFoundException extends LdapException {

	private static final long serialVersionUID = -6654444653801606579L;

	/**
	 * Thrown when a lookup by DN or search finds no record, as distinct from a communication
	 * failure.
	 */
	public LdapRecordNotFoundException() {
		super();
	}

	public LdapRecordNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public LdapRecordNotFoundException(String message) {
		super(message);
	}

	public LdapRecordNotFoundException(Throwable cause) {
		super(cause);
	}

}
