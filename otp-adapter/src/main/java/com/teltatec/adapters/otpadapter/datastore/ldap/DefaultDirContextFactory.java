package com.teltatec.adapters.otpadapter.datastore.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Default {@link DirContextFactory} creating a JNDI {@link InitialDirContext}
 * from the {@link LdapConnectionFields}.
 *
 */
public class DefaultDirContextFactory implements DirContextFactory {

	/**
	 * The LDAP service provider shipped with the JDK.
	 */
	private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * Creates a new directory context for the server URL of the given fields. The
	 * authentication method, principal and credentials are passed on only where
	 * they are set. Missing fields, or fields without a server URL, give an
	 * {@link LdapException}.
	 */
	@Override
	public DirContext make(LdapConnectionFields ldapFields) throws LdapException, NamingException {
		if (ldapFields == null || ldapFields.getServerUrl() == null) {
			throw new LdapException("No LDAP connection fields or server URL given");
		}

		// InitialDirContext takes its environment as a Hashtable.
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, ldapFields.getServerUrl());
		// A key left out of the environment falls back to the JNDI default for that setting.
		if (ldapFields.getAuthenticationMethod() != null) {
			env.put(Context.SECURITY_AUTHENTICATION, ldapFields.getAuthenticationMethod());
		}
		if (ldapFields.getPrincipal() != null) {
			env.put(Context.SECURITY_PRINCIPAL, ldapFields.getPrincipal());
		}
		if (ldapFields.getCredentials() != null) {
			env.put(Context.SECURITY_CREDENTIALS, ldapFields.getCredentials());
		}

		// The caller owns the returned context and must close it.
		return new InitialDirContext(env);
	}

}
