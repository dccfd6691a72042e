/*
 * Stand-in for the host server's platform proxy: it names the domain the server runs in and
 * hands out the in-process LDAP connection.
 */
package com.bea.common.security.utils;

import netscape.ldap.LDAPConnection;

public class CSSPlatformProxy {

    private static final CSSPlatformProxy INSTANCE = new CSSPlatformProxy();

    private volatile String domainName = "mydomain";

    public static CSSPlatformProxy getInstance() {
        return INSTANCE;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * The host's setting of the domain name.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * The host has no embedded directory here, so this is a plain new connection.
     */
    public LDAPConnection getLDAPConnection() {
        return new LDAPConnection();
    }
}
