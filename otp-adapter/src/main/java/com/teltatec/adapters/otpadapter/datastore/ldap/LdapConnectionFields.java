/*
 * Holds the four values needed to open an LDAP connection (server URL, authentication method,
 * principal and credentials), given directly or copied from an LdapInfo. equals compares all four
 * fields with null matching only null. hashCode hashes their concatenation, so objects that are
 * equal always hash alike.
 */
package com.teltatec.adapters.otpadapter.datastore.ldap;

import org.sourceid.saml20.domain.datasource.info.LdapInfo;

/**
 * Convenience class to wrap up the basic LDAP connection parameters such as the
 * LDAP server URL and credentials into a single bean. This function only as a
 * "handle" to open an LDAP connection - it does not attempt to open or test an
 * actual connection to the LDAP server.
 *
 *
 */
public class LdapConnectionFields {

	private String serverUrl;
	private String authenticationMethod;
	private String principal;
	private String credentials;

	public LdapConnectionFields(String serverUrl, String authenticationMethod, String principal, String credentials) {
		this.serverUrl = serverUrl;
		this.authenticationMethod = authenticationMethod;
		this.principal = principal;
		this.credentials = credentials;
	}

	/**
	 * Needs a non-null LdapInfo; LDAPUtil checks for null before calling it. The values are read
	 * once, at construction.
	 */
	public LdapConnectionFields(LdapInfo ldapInfo) {
		this(ldapInfo.getServerUrl(), ldapInfo.getAuthenticationMethod(), ldapInfo.getPrincipal(),
				ldapInfo.getCredentials());
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getCredentials() {
		return credentials;
	}

	@Override
	public int hashCode() {
		// Nulls count as empty strings, and fields are joined without a separator: fields "ab","c"
		// and "a","bc" produce the same string and hash, and equals tells them apart.
		StringBuffer buf = new StringBuffer();
		buf.append((serverUrl == null) ? "" : serverUrl);
		buf.append((authenticationMethod == null) ? "" : authenticationMethod);
		buf.append((principal == null) ? "" : principal);
		buf.append((credentials == null) ? "" : credentials);

		String concatString = buf.toString();
		return (concatString == null) ? 0 : concatString.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LdapConnectionFields)) {
			return false;
		}
		LdapConnectionFields incomingLcf = (LdapConnectionFields) o;
		// A differing hash is a quick reject; equal hashes prove nothing, so each field is still
		// compared below.
		if (hashCode() != incomingLcf.hashCode()) {
			return false;
		}
		// Null matches only null, so a null field and an empty one are unequal even though they
		// hash alike.
		boolean isServerUrlsEqual = (serverUrl == null && incomingLcf.serverUrl == null)
				|| (serverUrl != null && incomingLcf.serverUrl != null
						&& serverUrl.equals(incomingLcf.serverUrl));
		if (!isServerUrlsEqual) {
			return false;
		}
		boolean isAuthMethodsEqual = (authenticationMethod == null && incomingLcf.authenticationMethod == null)
				|| (authenticationMethod != null
						&& incomingLcf.authenticationMethod != null
								&& authenticationMethod
										.equals(incomingLcf.authenticationMethod));
		if (!isAuthMethodsEqual) {
			return false;
		}
		boolean isPrincipalsEqual = (principal == null && incomingLcf.principal == null)
				|| (principal != null && incomingLcf.principal != null
						&& principal.equals(incomingLcf.principal));
		if (!isPrincipalsEqual) {
			return false;
		}
		boolean isCredentialsEqual = (credentials == null && incomingLcf.credentials == null)
				|| (credentials != null && incomingLcf.credentials != null
						&& credentials.equals(incomingLcf.credentials));
		if (!isCredentialsEqual) {
			return false;
		}
		return true;
	}

}
