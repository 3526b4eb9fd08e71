package com.teltatec.adapters.otpadapter.datastore.ldap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/*
 *
 * This file contains the interface DirContextFactory to be implemented by the following classes-
 * + DefaultDirContextFactory
 *
 *
 *
 * Factory class for Directory Services.
 *  Implementations of this interface should be able to create {@link DirContext}
 *  objects.
 *
 *
 */
public interface DirContextFactory {

	/**
	 * Create a new {@link DirContext} for the given {@link LdapConnectionFields}.
	 *
	 * @param ldapFields
	 *            the {@link LdapConnectionFields} required to create a
	 *            connection to a directory service
	 * @return the newly created directory context instance
	 * @throws LdapException
	 *             if the directory context cannot be created
	 * @throws NamingException
	 */
	public DirContext make(LdapConnectionFields ldapFields) throws LdapException, NamingException;

}
