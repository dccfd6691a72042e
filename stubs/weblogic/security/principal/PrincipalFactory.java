/*
 * Stand-in for the host server's principal factory.
 */
package weblogic.security.principal;

public class PrincipalFactory {

    private static final PrincipalFactory INSTANCE = new PrincipalFactory();

    public static PrincipalFactory getInstance() {
        return INSTANCE;
    }

    public WLSPrincipal createWLSUser(String name, String identityDomain, String guid, String dn) {
        return new WLSPrincipal(false, name, identityDomain, guid, dn);
    }

    public WLSPrincipal createWLSGroup(String name, String identityDomain, String guid, String dn) {
        return new WLSPrincipal(true, name, identityDomain, guid, dn);
    }

    public WLSPrincipal createWLSGroup(String name, String guid, String dn) {
        return new WLSPrincipal(true, name, null, guid, dn);
    }
}
