package com.teltatec.adapters.otpadapter.datastore.ldap;

/**
 * Base checked exception for failures of LDAP operations. Subclasses denote
 * more specific failures such as a missing record or a communication failure.
 *
 */
public class LdapException extends Exception {

	/**
	 * Fixed so the serialized form stays compatible when the class changes.
	 */
	private static final long serialVersionUID = 3112466480362571504L;

	public LdapException() {
		super();
	}

	/**
	 * Keeps the underlying cause so callers can log it.
	 */
	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}

	public LdapException(String message) {
		super(message);
	}

	/**
	 * Throwable(cause) takes its message from the cause's toString.
	 */
	public LdapException(Throwable cause) {
		super(cause);
	}

}
