package com.teltatec.adapters.otpadapter.datastore.ldap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Default {@link LdapDao} over JNDI. Every call opens its own
 * {@link DirContext} through the {@link DirContextFactory} and closes it
 * before returning.
 *
 */
public class DefaultLdapDao implements LdapDao {

	private final DirContextFactory dirContextFactory;

	/**
	 * Creates a DAO whose directory contexts come from the given factory.
	 *
	 * @param dirContextFactory
	 *            the factory used to open a directory context for each call
	 */
	public DefaultLdapDao(DirContextFactory dirContextFactory) {
		this.dirContextFactory = dirContextFactory;
	}

	/**
	 * Reaching the size limit is not an error: the records read until then are
	 * returned.
	 */
	@Override
	public List<LdapRecord> search(LdapConnectionFields ldapFields, String filter, String searchBase,
			int searchControl, int sizeLimit, String... returnAttributes) throws LdapException {
		List<LdapRecord> records = new ArrayList<>();
		DirContext dirContext = null;
		NamingEnumeration<SearchResult> results = null;
		try {
			dirContext = dirContextFactory.make(ldapFields);
			// The arguments are scope, count limit, time limit (0 means none), attributes (null
			// means all), and no returned objects or link dereferencing.
			SearchControls searchControls = new SearchControls(searchControl, sizeLimit, 0, returnAttributes, false,
					false);
			results = dirContext.search(searchBase, filter, searchControls);
			// hasMore throws SizeLimitExceededException once the limit is passed. The records
			// added before that point stay in the list.
			while (results.hasMore()) {
				SearchResult searchResult = results.next();
				records.add(toLdapRecord(searchResult.getNameInNamespace(), searchResult.getAttributes()));
			}
		} catch (SizeLimitExceededException e) {
			// more entries match than the size limit allows: keep the records read so far
		} catch (NamingException e) {
			throw toLdapException("LDAP search failed for filter " + filter + " under " + searchBase, e);
		} finally {
			// The enumeration is closed before the context it was read from.
			close(results);
			close(dirContext);
		}
		return records;
	}

	/**
	 * Searches with a null attribute list, so all attributes of each entry are
	 * returned.
	 */
	@Override
	public List<LdapRecord> search(LdapConnectionFields ldapFields, final String filter, final String searchBase,
			int searchControl, int sizeLimit) throws LdapException {
		// The cast passes a null array, not an array holding one null, so all attributes are
		// returned.
		return search(ldapFields, filter, searchBase, searchControl, sizeLimit, (String[]) null);
	}

	/**
	 * A missing entry gives an {@link LdapRecordNotFoundException}.
	 */
	@Override
	public LdapRecord get(LdapConnectionFields ldapFields, String dn, String... returnAttributes)
			throws LdapException {
		DirContext dirContext = null;
		try {
			dirContext = dirContextFactory.make(ldapFields);
			// A null attribute array returns every attribute of the entry.
			Attributes attributes = dirContext.getAttributes(dn, returnAttributes);
			return toLdapRecord(dn, attributes);
		} catch (NameNotFoundException e) {
			throw new LdapRecordNotFoundException("LDAP record not found: " + dn, e);
		} catch (NamingException e) {
			throw toLdapException("Could not read LDAP record " + dn, e);
		} finally {
			close(dirContext);
		}
	}

	/**
	 * Reads the entry with all of its attributes.
	 */
	@Override
	public LdapRecord get(LdapConnectionFields ldapFields, String dn) throws LdapException {
		return get(ldapFields, dn, (String[]) null);
	}

	/**
	 * Replaces the values of the given attributes on the record.
	 */
	@Override
	public void update(LdapConnectionFields ldapFields, String recordDn, Attributes attributes) throws LdapException {
		DirContext dirContext = null;
		try {
			dirContext = dirContextFactory.make(ldapFields);
			dirContext.modifyAttributes(recordDn, DirContext.REPLACE_ATTRIBUTE, attributes);
		} catch (NamingException e) {
			throw toLdapException("Could not update LDAP record " + recordDn, e);
		} finally {
			close(dirContext);
		}
	}

	/**
	 * The context for the new entry is not returned. It is closed before the parent context.
	 */
	@Override
	public void create(LdapConnectionFields ldapFields, String recordDn, Attributes attributes) throws LdapException {
		DirContext dirContext = null;
		DirContext newContext = null;
		try {
			dirContext = dirContextFactory.make(ldapFields);
			newContext = dirContext.createSubcontext(recordDn, attributes);
		} catch (NamingException e) {
			throw toLdapException("Could not create LDAP record " + recordDn, e);
		} finally {
			close(newContext);
			close(dirContext);
		}
	}

	/**
	 * Copies the attribute values into a new {@link LdapRecord}. Values are read
	 * as strings; byte arrays are decoded as UTF-8.
	 */
	private LdapRecord toLdapRecord(String dn, Attributes attributes) throws NamingException {
		LdapRecord ldapRecord = new LdapRecord(dn);
		if (attributes == null) {
			return ldapRecord;
		}
		NamingEnumeration<? extends Attribute> attributeEnumeration = attributes.getAll();
		try {
			while (attributeEnumeration.hasMore()) {
				Attribute attribute = attributeEnumeration.next();
				List<String> values = new ArrayList<>();
				NamingEnumeration<?> valueEnumeration = attribute.getAll();
				try {
					while (valueEnumeration.hasMore()) {
						Object value = valueEnumeration.next();
						if (value instanceof byte[]) {
							// Binary values are read as UTF-8 text. Bytes that are not valid UTF-8
							// become replacement characters.
							values.add(new String((byte[]) value, StandardCharsets.UTF_8));
						} else {
							values.add(String.valueOf(value));
						}
					}
				} finally {
					valueEnumeration.close();
				}
				// The record's map ignores case, so an ID that differs only in case replaces the
				// earlier values.
				ldapRecord.getAttributes().put(attribute.getID(), values);
			}
		} finally {
			attributeEnumeration.close();
		}
		return ldapRecord;
	}

	/**
	 * A communication failure gives an {@link LdapCommunicationException}, any
	 * other failure an {@link LdapException}.
	 */
	private LdapException toLdapException(String message, NamingException e) {
		// An unavailable service counts as a communication failure, so callers can tell an
		// unreachable server apart from a failed operation.
		if (e instanceof CommunicationException || e instanceof ServiceUnavailableException) {
			return new LdapCommunicationException(message, e);
		}
		return new LdapException(message, e);
	}

	/**
	 * Close failures are swallowed so that they cannot replace an exception already propagating
	 * from the try block.
	 */
	private void close(DirContext dirContext) {
		if (dirContext != null) {
			try {
				dirContext.close();
			} catch (NamingException e) {
				// nothing more to do with a context that cannot be closed
			}
		}
	}

	private void close(NamingEnumeration<?> namingEnumeration) {
		if (namingEnumeration != null) {
			try {
				namingEnumeration.close();
			} catch (NamingException e) {
				// nothing more to do with an enumeration that cannot be closed
			}
		}
	}

}
