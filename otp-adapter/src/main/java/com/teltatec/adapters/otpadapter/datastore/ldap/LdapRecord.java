package com.teltatec.adapters.otpadapter.datastore.ldap;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One LDAP entry as read from the server: its DN and its attribute values.
 * Attribute names are looked up ignoring case, as LDAP attribute names are
 * case-insensitive.
 *
 */
public class LdapRecord {

	private final String dn;
	/**
	 * Keys that differ only in case are one entry. Iteration follows sorted name order, and a null
	 * key throws.
	 */
	private final Map<String, List<String>> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Creates a record with the given DN and no attributes.
	 *
	 * @param dn
	 *            the distinguished name of the entry
	 */
	public LdapRecord(String dn) {
		this.dn = dn;
	}

	public String getDn() {
		return dn;
	}

	/**
	 * The attribute values of the entry, keyed by attribute name (case-insensitive).
	 *
	 * @return the modifiable attribute map of this record
	 */
	public Map<String, List<String>> getAttributes() {
		// This is the live map, not a copy. DefaultLdapDao fills records through it.
		return attributes;
	}

}
