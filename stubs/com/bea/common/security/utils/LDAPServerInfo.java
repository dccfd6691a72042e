/*
 * Stand-in for the host server's class that holds one LDAP server's connection settings.
 */
package com.bea.common.security.utils;

public class LDAPServerInfo {

    private final boolean useLocalConnection;
    private final String host;
    private final int port;
    private final boolean sslEnabled;
    private final String principal;
    private final String credential;
    private final boolean cacheEnabled;
    private final int cacheSize;
    private final int cacheTTL;
    private final int connectionRetryLimit;

    public LDAPServerInfo(boolean useLocalConnection, String host, int port, boolean sslEnabled,
            String principal, String credential, boolean cacheEnabled, int cacheSize, int cacheTTL,
            int connectionRetryLimit) {
        this.useLocalConnection = useLocalConnection;
        this.host = host;
        this.port = port;
        this.sslEnabled = sslEnabled;
        this.principal = principal;
        this.credential = credential;
        this.cacheEnabled = cacheEnabled;
        this.cacheSize = cacheSize;
        this.cacheTTL = cacheTTL;
        this.connectionRetryLimit = connectionRetryLimit;
    }

    public boolean getUseLocalConnection() { return useLocalConnection; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean isSSLEnabled() { return sslEnabled; }
    public String getPrincipal() { return principal; }
    public String getCredential() { return credential; }
    public int getConnectionRetryLimit() { return connectionRetryLimit; }

    /**
     * Names every setting but the credential.
     */
    @Override
    public String toString() {
        return "\tserver: " + host + ":" + port + ", ssl: " + sslEnabled + ", local: " + useLocalConnection
            + ", principal: " + principal + ", cache: " + cacheEnabled + "," + cacheSize + "," + cacheTTL
            + ", retry limit: " + connectionRetryLimit + "\n";
    }
}
