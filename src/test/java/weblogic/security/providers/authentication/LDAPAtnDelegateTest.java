/*
 * Runs the LDAPAtnDelegate's public calls against an in-memory directory that TestDirectory starts
 * fresh for each test and closes after it. The delegate is built through dir.delegate(), and tests
 * that need other settings set them on dir.config or the system properties before that call. The
 * tests cover building and destroying the base hierarchy, user and group editing with its name
 * rules, password change and reset, static, nested, dynamic and DN-based membership, cursor
 * listing, user attributes whose types come from the schema, and the GUID served from the user
 * cache. The helpers users, groups and names all work on the field d, so each test assigns d
 * before calling them.
 */
package weblogic.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.schema.Schema;
import example.LDAPAtnExample;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.SimpleType;
import javax.security.auth.login.FailedLoginException;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPExtendedOperation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.utils.CacheStatistics;

/**
 * The delegate's public calls as the host's editors and listers make them, on the delegate built
 * from its MBean as the example builds it.
 */
class LDAPAtnDelegateTest {

    /**
     * The test after creation expects the delegate to have built dc=mydomain, this realm entry and
     * the PEOPLE and GROUPS bases below it, where users are found as uid=<name> and groups as
     * cn=<name>.
     */
    private static final String REALM_DN = "ou=myrealm,dc=mydomain";
    private static final String PEOPLE = "ou=people," + REALM_DN;
    private static final String GROUPS = "ou=groups," + REALM_DN;

    /**
     * Replaced in start for every test and closed in stop, so no entry or setting carries from one
     * test to the next.
     */
    private TestDirectory<LDAPAuthenticatorMBean> dir;
    /**
     * Read by the helpers below; each test sets it first, since a call through a null d would
     * throw NullPointerException.
     */
    private LDAPAtnDelegate d;

    @BeforeEach
    void start() throws Exception {
        dir = TestDirectory.start();
    }

    @AfterEach
    void stop() {
        dir.close();
    }

    /**
     * Every user gets the same password, which the delegate accepts for these names, and the
     * description "user <name>".
     */
    private void users(String... names) throws Exception {
        for (String name : names) {
            d.createUser(name, "Wonder-2026", "user " + name);
        }
    }

    /**
     * The description "group <name>" is what userAttributes later reads back through getGroupAttr.
     */
    private void groups(String... names) throws Exception {
        for (String name : names) {
            d.createGroup(name, "group " + name);
        }
    }

    /** The names the cursor walks; the cursor is closed after. */
    private Set<String> names(String cursor) throws Exception {
        // A TreeSet makes the comparison independent of the order the cursor walks and folds any
        // repeated name.
        Set<String> names = new TreeSet<String>();
        // Check, read, then advance; a cursor that is empty from the start gives an empty set.
        for (; d.haveCurrent(cursor); d.advance(cursor)) {
            names.add(d.getCurrentName(cursor));
        }
        // Closing ends the cursor's id: listingThroughCursors shows any later use of a closed id
        // throws InvalidCursorException.
        d.close(cursor);
        return names;
    }

    @Test
    void createBuildsHierarchyAndDestroyRemovesItWithTheCaches() throws Exception {
        d = dir.delegate();
        for (String dn : List.of("dc=mydomain", REALM_DN, PEOPLE, GROUPS)) {
            assertNotNull(dir.server.getEntry(dn), dn);
        }
        users("alice");
        groups("Ops");
        assertTrue(d.userExists("alice"));
        assertTrue(d.groupExists("Ops"));

        // destroy takes away the people and groups bases but leaves the realm entry in place.
        d.destroy();
        assertNull(dir.server.getEntry(PEOPLE));
        assertNull(dir.server.getEntry(GROUPS));
        assertNotNull(dir.server.getEntry(REALM_DN));
        // the bases back, empty: a cached DN would still answer true
        dir.server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        dir.server.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups");
        // Both answers must come from the directory, so destroy has to have emptied the user and
        // group caches as well.
        assertFalse(d.userExists("alice"));
        assertFalse(d.groupExists("Ops"));
    }

    @Test
    void userEditingAndItsRules() throws Exception {
        d = dir.delegate();
        users("alice");
        assertTrue(d.userExists("alice"));
        assertFalse(d.userExists("bob"));
        // A leading # or a comma in a user name is refused with InvalidParameterException.
        for (String bad : List.of("#bob", "b,ob")) {
            assertThrows(InvalidParameterException.class, () -> d.createUser(bad, "Wonder-2026", "x"), bad);
        }
        // This password is refused for bob, while the helper's password is accepted for other
        // names.
        assertThrows(InvalidParameterException.class, () -> d.createUser("bob", "my-BOB-2026", "x"));
        assertThrows(AlreadyExistsException.class, () -> d.createUser("alice", "Other-2026", "x"));
        groups("Ops");
        // Names are unique across users and groups: a user may not take a group's name, and a
        // later check refuses the reverse.
        assertThrows(AlreadyExistsException.class, () -> d.createUser("Ops", "Other-2026", "x"));

        // The boolean picks the kind of entry: true for a user, false for a group.
        d.setDescription("alice", "changed", true);
        d.setDescription("Ops", "team", false);
        assertEquals("changed", d.getDescription("alice", true));
        assertEquals("team", d.getDescription("Ops", false));
        assertThrows(NotFoundException.class, () -> d.getDescription("nobody", true));

        d.removeUser("alice");
        assertFalse(d.userExists("alice"));
        assertThrows(NotFoundException.class, () -> d.removeUser("alice"));
    }

    /** Asks the directory (Who Am I) under which DN the next pooled connection is bound. */
    private void assertNextConnectionBoundAsPrincipal() throws Exception {
        // The connection comes from the delegate's pool and goes back in finally, so a failed
        // assertion still returns it.
        LDAPConnection conn = d.getConnection();
        try {
            LDAPExtendedOperation whoAmI = conn.extendedOperation(
                new LDAPExtendedOperation("1.3.6.1.4.1.4203.1.11.3", null));
            assertEquals("dn:" + LDAPAtnExample.ADMIN_DN, new String(whoAmI.getValue(), "UTF-8"));
        } finally {
            d.returnConnection(conn);
        }
    }

    @Test
    void changeAndResetPassword() throws Exception {
        d = dir.delegate();
        users("alice");
        // A wrong old password fails with InvalidParameterException; after this rejected change,
        // and after the accepted one below, the next pooled connection must still be bound as the
        // configured admin DN.
        assertThrows(InvalidParameterException.class, () -> d.changeUserPassword("alice", "wrong", "Rabbit-2027"));
        assertNextConnectionBoundAsPrincipal();

        d.changeUserPassword("alice", "Wonder-2026", "Rabbit-2027");
        assertNextConnectionBoundAsPrincipal();
        dir.login("alice", "Rabbit-2027");

        // A reset needs no old password, and afterwards the previous password no longer logs in.
        d.resetUserPassword("alice", "Hatter-2028");
        dir.login("alice", "Hatter-2028");
        assertThrows(FailedLoginException.class, () -> dir.login("alice", "Rabbit-2027"));
        assertThrows(NotFoundException.class, () -> d.resetUserPassword("nobody", "Hatter-2028"));
    }

    @Test
    void groupEditingAndStaticNestedMembership() throws Exception {
        d = dir.delegate();
        // For groups a leading # and a < are refused.
        for (String bad : List.of("#G", "a<b")) {
            assertThrows(InvalidParameterException.class, () -> d.createGroup(bad, "x"), bad);
        }
        // A space in the name is percent-encoded in the group's member URL.
        d.createGroup("Team A", "x");
        assertTrue(d.groupExists("Team A"));
        users("alice");
        groups("First", "Inner", "Outer");
        assertThrows(AlreadyExistsException.class, () -> d.createGroup("Inner", "x"));
        assertThrows(AlreadyExistsException.class, () -> d.createGroup("alice", "x"));
        assertTrue(d.groupExists("Inner"));
        assertFalse(d.groupExists("None"));

        // alice's group attribute lists First before Inner
        d.addMemberToGroup("First", "alice");
        d.addMemberToGroup("Inner", "alice");
        d.addMemberToGroup("Outer", "Inner");
        // Inner is already a member of Outer, so putting Outer into Inner would make a cycle and
        // is refused.
        assertThrows(InvalidParameterException.class, () -> d.addMemberToGroup("Inner", "Outer"));
        // The last argument allows nested membership: alice belongs to Outer only through Inner,
        // so she counts with true and not with false.
        assertTrue(d.isMember("Inner", "alice", false));
        assertTrue(d.isMember("Outer", "Inner", false));
        assertTrue(d.isMember("Outer", "alice", true));
        assertFalse(d.isMember("Outer", "alice", false));

        d.removeMemberFromGroup("Outer", "Inner");
        assertFalse(d.isMember("Outer", "Inner", true));
        d.removeMemberFromGroup("First", "alice");
        assertFalse(d.isMember("First", "alice", true));

        d.addMemberToGroup("Outer", "Inner");
        // Removing Inner also takes its DN out of Outer's uniqueMember and out of alice's
        // wlsMemberOf; First no longer holds alice, so both attributes end up absent.
        d.removeGroup("Inner");
        assertFalse(d.groupExists("Inner"));
        assertFalse(dir.server.getEntry("cn=Outer," + GROUPS).hasAttribute("uniqueMember"));
        assertFalse(dir.server.getEntry("uid=alice," + PEOPLE).hasAttribute("wlsMemberOf"));
    }

    @Test
    void isMemberByMemberURLWithoutUserGroupAttribute() throws Exception {
        // Without a group attribute on the user, membership of Dyn can only come from its
        // memberURL values.
        dir.config.set("UserDynamicGroupDNAttribute", null);
        d = dir.delegate();
        users("alice", "bob");
        groups("Dyn");
        // The first URL searches the subtree under PEOPLE for alice; the second searches just one
        // level below the realm entry for bob.
        dir.server.modify("cn=Dyn," + GROUPS, new Modification(ModificationType.ADD, "memberURL",
            "ldap:///" + PEOPLE + "??sub?(uid=alice)", "ldap:///" + REALM_DN + "??one?(uid=bob)"));
        assertTrue(d.isMember("Dyn", "alice", false));
        // bob matches the second URL's filter but lies below its one level
        assertFalse(d.isMember("Dyn", "bob", false));
        // listMemberGroups also reports a group reached through a member URL.
        assertEquals(Set.of("Dyn"), names(d.listMemberGroups("alice", true)));
    }

    @Test
    void isMemberByDNHierarchyWhenThePropertyIsSet() throws Exception {
        // The property has to be set while the delegate is built, and it is cleared in finally so
        // later tests never see it.
        System.setProperty(LDAPAtnDelegate.ADMIN_HIERARCHY_GROUP_PROP, "true");
        try {
            d = dir.delegate();
        } finally {
            System.clearProperty(LDAPAtnDelegate.ADMIN_HIERARCHY_GROUP_PROP);
        }
        groups("Parent");
        String child = "cn=Child,cn=Parent," + GROUPS;
        // Child and Grand sit below Parent's DN with no uniqueMember values, so membership here
        // comes from the DN nesting alone: Child is a direct member, Grand only a nested one.
        dir.server.add("dn: " + child, "objectClass: groupOfUniqueNames", "objectClass: groupOfURLs", "cn: Child");
        dir.server.add("dn: cn=Grand," + child, "objectClass: groupOfUniqueNames", "objectClass: groupOfURLs",
            "cn: Grand");
        assertTrue(d.isMember("Parent", "Child", false));
        assertTrue(d.isMember("Parent", "Grand", true));
        assertFalse(d.isMember("Parent", "Grand", false));
        assertEquals(Set.of("Parent"), names(d.listMemberGroups("Child", false)));
    }

    @Test
    void listingThroughCursors() throws Exception {
        d = dir.delegate();
        users("alice", "albert", "bob");
        groups("Admins", "Apps", "Staff");
        d.addMemberToGroup("Staff", "bob");
        d.addMemberToGroup("Staff", "Admins");
        d.addMemberToGroup("Admins", "alice");

        // The first argument is a name pattern with * as wildcard, and the second caps the count,
        // 0 meaning no limit; a cap of 1 gives one name.
        assertEquals(Set.of("alice", "albert", "bob"), names(d.listUsers("*", 0)));
        assertEquals(Set.of("alice", "albert"), names(d.listUsers("al*", 0)));
        assertEquals(1, names(d.listUsers("*", 1)).size());
        assertEquals(Set.of("Admins", "Apps", "Staff"), names(d.listGroups("*", 0)));
        assertEquals(Set.of("Admins", "Apps"), names(d.listGroups("A*", 0)));
        assertEquals(2, names(d.listGroups("*", 2)).size());
        // listGroupMembers gives the direct members of both kinds, users and groups, filtered by
        // name.
        assertEquals(Set.of("Admins", "bob"), names(d.listGroupMembers("Staff", "*", 0)));
        assertEquals(Set.of("Admins"), names(d.listGroupMembers("Staff", "A*", 0)));
        assertEquals(Set.of("Admins"), names(d.listMemberGroups("alice", true)));
        assertEquals(Set.of("Staff"), names(d.listMemberGroups("Admins", false)));
        // listAllUsersInGroup gives users only, taking nested groups into account: alice reaches
        // Staff through Admins.
        assertEquals(Set.of("alice", "bob"), Set.of(d.listAllUsersInGroup("Staff", "*", 0)));
        assertEquals(List.of("alice"), Arrays.asList(d.listAllUsersInGroup("Staff", "a*", 0)));
        assertEquals(1, d.listAllUsersInGroup("Staff", "*", 1).length);

        // An exact name used as the pattern matches one entry, whose DN getCurrentDNName reports.
        String cursor = d.listUsers("bob", 0);
        assertTrue(d.haveCurrent(cursor));
        assertEquals("bob", d.getCurrentName(cursor));
        assertEquals("uid=bob," + PEOPLE, d.getCurrentDNName(cursor));
        d.advance(cursor);
        assertFalse(d.haveCurrent(cursor));
        d.close(cursor);
        assertThrows(InvalidCursorException.class, () -> d.haveCurrent(cursor));
        assertThrows(InvalidCursorException.class, () -> d.close(cursor));
        assertThrows(InvalidCursorException.class, () -> d.getCurrentDNName("no-such-cursor"));
    }

    @Test
    void userAttributes() throws Exception {
        // The fixture is rebuilt with a schema that adds two attributes: employeeNumber with the
        // standard Integer syntax and employeeType with the standard Binary syntax, from which the
        // delegate maps the JMX types checked below.
        dir.close();
        dir = new TestDirectory<LDAPAuthenticatorMBean>(LDAPAuthenticatorMBean.class, Schema.getSchema(
            new ByteArrayInputStream(("dn: cn=schema\nobjectClass: subschema\ncn: schema\n"
                + "attributeTypes: ( 2.16.840.1.113730.3.1.3 NAME 'employeeNumber' SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 )\n"
                + "attributeTypes: ( 2.16.840.1.113730.3.1.4 NAME 'employeeType' SYNTAX 1.3.6.1.4.1.1466.115.121.1.5 )\n")
                .getBytes(StandardCharsets.UTF_8))));
        d = dir.delegate();
        users("alice");
        groups("Ops");
        assertTrue(Arrays.asList(d.getSupportedUserAttributeNames()).contains("mail"));
        assertTrue(d.isUserAttributeNameSupported("MAIL"));
        // uid, the attribute that names users here, is not offered as an editable user attribute.
        assertFalse(d.isUserAttributeNameSupported("uid"));
        assertEquals(SimpleType.STRING, d.getSupportedUserAttributeType("mail"));
        assertEquals(SimpleType.INTEGER, d.getSupportedUserAttributeType("employeeNumber"));
        assertEquals(new ArrayType<byte[]>(SimpleType.BYTE, true), d.getSupportedUserAttributeType("employeeType"));
        assertThrows(InvalidParameterException.class, () -> d.getSupportedUserAttributeType("uid"));
        assertThrows(InvalidParameterException.class, () -> d.setUserAttributeValue("alice", "uid", "x"));
        assertThrows(NotFoundException.class, () -> d.getUserAttributeValue("nobody", "mail"));

        d.setUserAttributeValue("alice", "mail", "alice@example.org");
        assertEquals("alice@example.org", d.getUserAttributeValue("alice", "mail"));
        assertEquals("alice@example.org", d.getUserAttr("alice", "mail", false));
        // Values come back in the order the names were asked for.
        assertEquals(List.of("alice", "alice@example.org"), d.getUserAttrs("alice", new String[] {"uid", "mail"}, true));
        // Setting null removes the value, so reading it afterwards gives null.
        d.setUserAttributeValue("alice", "mail", null);
        assertNull(d.getUserAttributeValue("alice", "mail"));

        // The second argument says whether the first is a group name (false) or a DN (true); all
        // three forms give the same description.
        assertEquals("group Ops", d.getGroupAttr("Ops", false, "description", false));
        assertEquals("group Ops", d.getGroupAttr("Ops", false, "description", true));
        assertEquals("group Ops", d.getGroupAttr("cn=Ops," + GROUPS, true, "description", false));
    }

    @Test
    void guidFromTheCacheWithStatistics() throws Exception {
        // GUIDs are read from entryUUID, and cache statistics are switched on so the reads below
        // can be counted.
        dir.config.set("GuidAttribute", "entryUUID").set("EnableCacheStatistics", true);
        d = dir.delegate();
        // The statistics key joins the realm name and the provider name with a colon.
        assertEquals("myrealm:LDAPAuthenticator", d.getStatsKey());
        users("alice");
        String dn = "uid=alice," + PEOPLE;
        // the client's schema knows no syntax for entryUUID (code 0), which the delegate reads as binary
        String guid = LDAPAtnDelegate.convertToString(
            dir.server.getEntry(dn, "entryUUID").getAttributeValueBytes("entryUUID"));
        CacheStatistics stats = d.getUserCacheStats();
        long queries = stats.getQueries();
        long hits = stats.getHits();

        // The first read counts as one cache query and no hit; once the entry is deleted the
        // second read still returns the GUID from the cache, giving two queries and one hit.
        assertEquals(guid, d.getGuidAttrValue(dn, "alice", true));
        assertEquals(queries + 1, stats.getQueries());
        assertEquals(hits, stats.getHits());
        dir.server.delete(dn);
        assertEquals(guid, d.getGuidAttrValue(dn, "alice", true));
        assertEquals(queries + 2, stats.getQueries());
        assertEquals(hits + 1, stats.getHits());
    }
}
