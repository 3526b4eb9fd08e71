/* Stand-in for the host's SDK: the connection settings of an LDAP data store. */
package org.sourceid.saml20.domain.datasource.info;

public class LdapInfo {

    private final String serverUrl;
    private final String authenticationMethod;
    private final String principal;
    private final String credentials;

    /** Host side. */
    public LdapInfo(String serverUrl, String authenticationMethod, String principal, String credentials) {
        this.serverUrl = serverUrl;
        this.authenticationMethod = authenticationMethod;
        this.principal = principal;
        this.credentials = credentials;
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
}
