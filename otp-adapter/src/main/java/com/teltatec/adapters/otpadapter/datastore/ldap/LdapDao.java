package com.teltatec.adapters.otpadapter.datastore.ldap;

import java.util.List;

import javax.naming.directory.Attributes;

/**
 * Data access operations against an LDAP server. Each call receives its connection fields rather
 * than holding a connection, so one DAO can serve several servers.
 */
public interface LdapDao {

	/**
	 * Perform the specified search against the LDAP connection in the
	 * {@link LdapConnectionFields} object.
	 * 
	 * @param ldapFields
	 *            the connection fields to use to make a connection to the LDAP
	 *            server
	 * @param filter
	 *            the LDAP filter
	 * @param searchBase
	 *            the LDAP search base
	 * @param searchControl
	 *            the way the search is done (e.g., recursively or one level)
	 * @param sizeLimit
	 *            the maximum number of records to return
	 * @param returnAttributes
	 *            the attributes to return
	 * @return a list of {@link LdapRecord} matching the search
	 * @throws LdapException
	 *             if there is a problem with the search
	 */
	public List<LdapRecord> search(LdapConnectionFields ldapFields, String filter, String searchBase,
			int searchControl, int sizeLimit, String... returnAttributes) throws LdapException;

	/**
	 * Perform a search returning all the attributes for each of the records
	 * matched.
	 * 
	 * @param ldapFields
	 *            the connection fields to use to make a connection to the LDAP
	 *            server
	 * @param filter
	 *            the LDAP filter
	 * @param searchBase
	 *            the LDAP search base
	 * @param searchControl
	 *            the way the search is done (e.g., recursively or one level)
	 * @param sizeLimit
	 *            the maximum number of records to return
	 * @return a list of {@link LdapRecord} matching the search
	 * @throws LdapException
	 *             if there is a problem with the search
	 */
	public List<LdapRecord> search(LdapConnectionFields ldapFields, final String filter, final String searchBase,
			int searchControl, int sizeLimit) throws LdapException;

	/**
	 * Return the {@link LdapRecord} record with its attributes.
	 * 
	 * @param ldapFields
	 *            the connection fields to use to make a connection to the LDAP
	 *            server
	 * @param dn
	 *            the DN of the record
	 * @param returnAttributes
	 *            the attributes to return
	 * @return the requested record
	 * @throws LdapException
	 *             if there is a problem retrieving the record
	 */
	public LdapRecord get(LdapConnectionFields ldapFields, String dn, String... returnAttributes) throws LdapException;

	/**
	 * Retrieve the specified record returning all the attributes.
	 * 
	 * @param ldapFields
	 *            the connection fields to use to make a connection to the LDAP
	 *            server
	 * @param dn
	 *            the DN of the record
	 * @return the requested record
	 * @throws LdapException
	 *             if there is a problem retrieving the record
	 */
	public LdapRecord get(LdapConnectionFields ldapFields, String dn) throws LdapException;

	/**
	 * Update the LDAP record with the specified attributes.
	 * 
	 * @param ldapFields
	 *            the connection fields to use to make a connection to the LDAP
	 *            server
	 * @param recordDn
	 *            the DN of the record to update
	 * @param attributes
	 *            the attributes to update (also some operational and other system
	 *            attributes)
	 * @throws LdapException
	 */
	public void update(LdapConnectionFields ldapFields, String recordDn, Attributes attributes) throws LdapException;

	/**
	 * Create a new record in the LDAP server.
	 * 
	 * @param ldapFields
	 *            the connection fields to use to make a connection to the LDAP
	 *            server
	 * @param recordDn
	 *            the DN of the new record
	 * @param attributes
	 *            the attributes to create
	 * @throws LdapException
	 */
	public void create(LdapConnectionFields ldapFields, String recordDn, Attributes attributes) throws LdapException;

}
