/*
 * Stand-in for the host server's user name qualified by its identity domain.
 */
package weblogic.security.auth.callback;

public class IdentityDomainNames {

    private final String name;
    private final String identityDomain;

    public IdentityDomainNames(String name, String identityDomain) {
        this.name = name;
        this.identityDomain = identityDomain;
    }

    public String getName() { return name; }

    public String getIdentityDomain() { return identityDomain; }
}
