/*
 * Stand-in for the host server's user and group principals. Two principals are equal when they
 * are of the same kind and agree on name and identity domain.
 */
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

public class WLSPrincipal implements Principal, Serializable {

    private final boolean group;
    private final String name;
    private final String identityDomain;
    private final String guid;
    private final String dn;

    WLSPrincipal(boolean group, String name, String identityDomain, String guid, String dn) {
        this.group = group;
        this.name = name;
        this.identityDomain = identityDomain;
        this.guid = guid;
        this.dn = dn;
    }

    public String getName() { return name; }

    public boolean isGroup() { return group; }

    public String getIdentityDomain() { return identityDomain; }

    public String getGuid() { return guid; }

    public String getDn() { return dn; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof WLSPrincipal)) {
            return false;
        }
        WLSPrincipal p = (WLSPrincipal) other;
        return group == p.group && Objects.equals(name, p.name) && Objects.equals(identityDomain, p.identityDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name, identityDomain);
    }

    @Override
    public String toString() {
        return (group ? "group " : "user ") + name + (identityDomain == null ? "" : "@" + identityDomain);
    }
}
