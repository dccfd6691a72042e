/*
 * Tests the LDAP login module against an in-memory directory. Each test starts a TestDirectory,
 * sets provider settings through its config, and fills users and groups through the delegate or
 * straight through the server. It then logs in with a JAAS LoginContext, or calls the module's
 * login, commit, abort and logout phases itself. Tests that need a delegate with nothing cached
 * build a new LDAPAtnDelegate from the config's MBean instead of reusing dir.delegate(). stop
 * shuts down whatever directory the test started.
 */
package weblogic.security.providers.authentication;

import static example.LDAPAtnExample.credentials;
import static example.LDAPAtnExample.loginContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.common.security.SecurityLogger;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.schema.Schema;
import example.LDAPAtnExample;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import weblogic.security.auth.callback.IdentityDomainNames;
import weblogic.security.auth.callback.IdentityDomainUserCallback;
import weblogic.security.utils.PartitionUtils;

class LDAPAtnLoginModuleImplTest {

    /**
     * The password of every user the tests create; inDomain also answers the password callback
     * with it.
     */
    private static final String PW = "Wonder-2026";
    private static final String GROUPS = "ou=groups,ou=myrealm,dc=mydomain";
    private static final String PEOPLE = "ou=people,ou=myrealm,dc=mydomain";
    /** What the in-memory directory lacks: Oracle's account flags, memberUid, and Active Directory's SIDs. */
    private static final String EXTRA = String.join("\n", "dn: cn=schema", "objectClass: subschema", "cn: schema",
        "attributeTypes: ( t-1 NAME 'orclisenabled' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
        "attributeTypes: ( t-2 NAME 'orclaccountenabled' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
        "attributeTypes: ( t-3 NAME 'orcluseraccountlocked' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
        "attributeTypes: ( t-4 NAME 'memberUid' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
        "attributeTypes: ( t-5 NAME 'tokenGroups' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 )",
        "attributeTypes: ( t-6 NAME 'objectSid' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 )",
        "objectClasses: ( t-7 NAME 'extra' SUP top AUXILIARY MAY ( orclisenabled $ orclaccountenabled $ "
            + "orcluseraccountlocked $ memberUid $ tokenGroups ) )",
        "objectClasses: ( t-8 NAME 'group' SUP top STRUCTURAL MUST cn MAY objectSid )");

    /**
     * JUnit Jupiter makes a new test instance for each method by default, so this starts null in
     * every test and holds only that test's directory.
     */
    private TestDirectory<?> dir;

    @AfterEach
    void stop() {
        // directoryDownIsLoginServerUnavailable never assigns dir, so without this check stop
        // would fail with a NullPointerException there.
        if (dir != null) {
            dir.close();
        }
    }

    /**
     * Parses EXTRA as LDIF text of a subschema entry; the result goes to the TestDirectory
     * constructor to widen the in-memory server's schema.
     */
    private static Schema extra() throws Exception {
        return Schema.getSchema(new ByteArrayInputStream(EXTRA.getBytes(StandardCharsets.UTF_8)));
    }

    /** alice, in G1; with depth 3, G1 in G2 in G3. */
    private void alice(int depth) throws Exception {
        // The delegate is built on first use, so every setting that must exist at construction has
        // to be made before alice is called.
        LDAPAtnDelegate delegate = dir.delegate();
        delegate.createUser("alice", PW, "user");
        // For depth 3: i=1 puts alice in G1, i=2 puts G1 in G2, i=3 puts G2 in G3. Depth 0 creates
        // the user alone.
        for (int i = 1; i <= depth; i++) {
            delegate.createGroup("G" + i, "group");
            delegate.addMemberToGroup("G" + i, i == 1 ? "alice" : "G" + (i - 1));
        }
    }

    /** Adds the values to the entry, with the auxiliary class of EXTRA when asked. */
    private void add(String dn, boolean aux, String attribute, byte[]... values) throws Exception {
        // EXTRA's attributes are allowed only by the auxiliary class, so the class goes in its own
        // modification before the values. Each entry is passed with aux true at most once, because
        // adding the class a second time would fail.
        if (aux) {
            dir.server.modify(dn, new Modification(ModificationType.ADD, "objectClass", "extra"));
        }
        // All the values become one multi-valued attribute; tokenGroups, for example, gets all
        // three SIDs in a single modification.
        dir.server.modify(dn, new Modification(ModificationType.ADD, attribute, values));
    }

    /** alice's groups on a password login through the delegate. */
    private static Set<String> groups(LDAPAtnDelegate delegate) throws LoginException {
        // The delegate is a parameter so tests can log in through a delegate other than
        // dir.delegate(), such as one with empty caches.
        LoginContext context = loginContext(delegate, Map.of(), credentials("alice", PW));
        context.login();
        // Only group names are returned; the user principal is dropped.
        return TestDirectory.names(context.getSubject(), true);
    }

    /**
     * Compares principals by their toString form, such as "user alice@east", which shows the
     * identity domain that names alone do not.
     */
    private static Set<String> strings(Collection<?> objects) {
        Set<String> strings = new TreeSet<String>();
        objects.forEach(o -> strings.add(o.toString()));
        return strings;
    }

    /** Answers the identity-domain user callback, and the password one. */
    private static CallbackHandler inDomain(String user, String domain) {
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof IdentityDomainUserCallback) {
                    ((IdentityDomainUserCallback) callback).setUser(new IdentityDomainNames(user, domain));
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(PW.toCharArray());
                } else {
                    // Any other callback, a NameCallback among them, is refused, so a login that
                    // succeeds with this handler asked for no name by that route.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
    }

    /** The login module as the host's login context initializes it, to drive its phases one by one. */
    private LDAPAtnLoginModuleImpl module(Subject subject, CallbackHandler handler, Map<String, ?> options) {
        // The options are copied because callers pass immutable Map.of maps. The delegate goes
        // under its class name, which is the key the module reads; without it, login refuses (see
        // the last part of the commit test).
        Map<String, Object> all = new HashMap<String, Object>(options);
        all.put(LDAPAtnDelegate.class.getName(), dir.delegate());
        LDAPAtnLoginModuleImpl module = new LDAPAtnLoginModuleImpl();
        // An empty shared-state map; the phases then run only when the test calls them.
        module.initialize(subject, handler, new HashMap<String, Object>(), all);
        return module;
    }

    private Subject login(Map<String, ?> options, CallbackHandler handler) throws LoginException {
        LoginContext context = loginContext(dir.delegate(), options, handler);
        context.login();
        return context.getSubject();
    }

    @Test
    void passwordLoginGivesUserAndNestedGroups() throws Exception {
        dir = TestDirectory.start();
        alice(2);

        // dir.login answers with the name and password callbacks of LDAPAtnExample.credentials.
        Subject subject = dir.login("alice", PW);
        assertEquals(Set.of("alice"), TestDirectory.names(subject, false));
        assertEquals(Set.of("G1", "G2"), TestDirectory.names(subject, true));

        // A wrong password and an unknown user both give FailedLoginException.
        assertThrows(FailedLoginException.class, () -> dir.login("alice", "wrong"));
        assertThrows(FailedLoginException.class, () -> dir.login("nobody", PW));
        // An empty password is only required to fail with some LoginException, not with
        // FailedLoginException in particular.
        assertThrows(LoginException.class, () -> dir.login("alice", ""));
    }

    @Test
    void oracleUserDisabledLockedOrNotEnabledCannotLogIn() throws Exception {
        dir = new TestDirectory<>(OracleInternetDirectoryAuthenticatorMBean.class, extra());
        // CheckUserEnabledAttribute turns on the account-flag checks this test depends on.
        dir.config.set("CheckUserEnabledAttribute", true).set("GuidAttribute", "entryUUID");
        alice(0);
        // alice's flag says ENABLED, so she shows that an enabled flag still lets a user through.
        add("uid=alice," + PEOPLE, true, "orclisenabled", "ENABLED".getBytes());
        // Each row gives a user named after one flag attribute, and the value that marks that
        // account off, e.g. user orclaccountenabled with orclaccountenabled 0.
        String[][] off = {{"orclisenabled", "DISABLED"}, {"orclaccountenabled", "0"}, {"orcluseraccountlocked", "1"}};
        for (String[] flag : off) {
            dir.delegate().createUser(flag[0], PW, "user");
            add("uid=" + flag[0] + "," + PEOPLE, true, flag[0], flag[1].getBytes());
        }

        assertEquals(Set.of("alice"), TestDirectory.names(dir.login("alice", PW), false));
        for (String[] flag : off) {
            // The third argument puts the flag's name in any failure message.
            assertThrows(FailedLoginException.class, () -> dir.login(flag[0], PW), flag[0]);
        }
    }

    @Test
    void identityAssertionAsksOnlyTheName() throws Exception {
        dir = TestDirectory.start();
        alice(1);
        Map<String, String> assertion = Map.of("IdentityAssertion", "true");

        // No password: the handler refuses a password callback.
        Subject subject = dir.login("alice", null, assertion);
        assertEquals(Set.of("alice"), TestDirectory.names(subject, false));
        assertEquals(Set.of("G1"), TestDirectory.names(subject, true));
        // Under assertion, an unknown name still fails.
        assertThrows(LoginException.class, () -> dir.login("nobody", null, assertion));

        // The lookup matches ALICE to alice, but the principal keeps the name as given. After
        // UseRetrievedUserNameAsPrincipal is set on the same delegate, the next login uses the
        // stored name. The setting therefore takes effect without a new delegate.
        assertEquals(Set.of("ALICE"), TestDirectory.names(dir.login("ALICE", null, assertion), false));
        dir.config.set("UseRetrievedUserNameAsPrincipal", true);
        assertEquals(Set.of("alice"), TestDirectory.names(dir.login("ALICE", null, assertion), false));
    }

    @Test
    void identityDomainsComeFromCallbackOptionOrPartition() throws Exception {
        dir = TestDirectory.start();
        alice(1);
        // east configures one domain; list configures several, as a String array. Both allow the
        // name callback.
        Map<String, String> east = Map.of("IdentityDomain", "east", "NameCallbackAllowed", "true");
        Map<String, Object> list = Map.of("IdentityDomains", new String[] {"east", "north"}, "NameCallbackAllowed", "true");

        // The domain from the identity-domain callback is carried into both the user and group
        // principals.
        assertEquals(Set.of("group G1@east", "user alice@east"), strings(login(east, inDomain("alice", "east")).getPrincipals()));
        assertEquals(Set.of("group G1@north", "user alice@north"), strings(login(list, inDomain("alice", "north")).getPrincipals()));
        // Another domain's user: the module stands aside.
        assertFalse(module(new Subject(), inDomain("alice", "west"), east).login());
        // alice@west is outside both configured domains, so login returns false rather than
        // throwing.
        assertFalse(module(new Subject(), inDomain("alice", "west"), list).login());

        // A handler that knows only names is asked again with a name callback.
        assertEquals(Set.of("group G1@east", "user alice@east"), strings(login(east, credentials("alice", PW)).getPrincipals()));
        // credentials supplies no domain. With the list option, the domain here comes from
        // PartitionUtils' current identity domain, north.
        PartitionUtils.setCurrentIdentityDomain("north");
        try {
            assertEquals(Set.of("group G1@north", "user alice@north"), strings(login(list, credentials("alice", PW)).getPrincipals()));
        } finally {
            // Reset in finally, so a failed assertion still leaves later tests with no current
            // domain.
            PartitionUtils.setCurrentIdentityDomain(null);
        }
    }

    @Test
    void groupSearchingUnlimitedLimitedOrOff() throws Exception {
        dir = TestDirectory.start();
        alice(3);
        // Unlimited by default: the whole chain G1, G2, G3 is found.
        assertEquals(Set.of("G1", "G2", "G3"), groups(dir.delegate()));
        dir.config.set("GroupMembershipSearching", "limited").set("MaxGroupMembershipSearchLevel", 1);
        // A level limit of 1 gives the direct group plus one level above it: G1 and G2.
        assertEquals(Set.of("G1", "G2"), groups(dir.delegate()));
        dir.config.set("MaxGroupMembershipSearchLevel", 0);
        // A limit of 0 stops at the direct group G1.
        assertEquals(Set.of("G1"), groups(dir.delegate()));
        dir.config.set("GroupMembershipSearching", "off");
        // Off finds no groups at all, not even the direct one.
        assertEquals(Set.of(), groups(dir.delegate()));
    }

    @Test
    void cycleOfGroupsEnds() throws Exception {
        dir = TestDirectory.start();
        // Needed for the limited case below, where the duplicate rule is what ends the loop.
        dir.config.set("IgnoreDuplicateMembership", true);
        alice(3);
        // The delegate refuses a cycle, so G1 is put in G3 in the directory itself.
        add("cn=G1," + GROUPS, false, "uniqueMember", ("cn=G3," + GROUPS).getBytes());
        // Unlimited searching does not descend again into a group on its own path.
        assertEquals(Set.of("G1", "G2", "G3"), groups(dir.delegate()));
        // Limited, only the duplicate rule ends the descent: without it, it goes round until the stack overflows.
        dir.config.set("GroupMembershipSearching", "limited").set("MaxGroupMembershipSearchLevel", Integer.MAX_VALUE);
        // Integer.MAX_VALUE makes the level limit never end the descent.
        assertEquals(Set.of("G1", "G2", "G3"), groups(dir.delegate()));
    }

    @Test
    void groupHierarchyCacheAnswersTheSecondLogin() throws Exception {
        dir = TestDirectory.start();
        dir.config.set("EnableGroupMembershipLookupHierarchyCaching", true).set("EnableCacheStatistics", true);
        // alice(3) creates the entries through dir.delegate(), so the delegate below starts with
        // empty caches.
        alice(3);
        // A host started on this directory: a delegate that has edited nothing.
        LDAPAtnDelegate restarted = new LDAPAtnDelegate(dir.config.getMBean());
        // The first login reads the hierarchy from the directory and fills the cache.
        assertEquals(Set.of("G1", "G2", "G3"), groups(restarted));
        // Behind the provider's back, G2 leaves G3; the cached hierarchy still holds it.
        dir.server.modify("cn=G3," + GROUPS, new Modification(ModificationType.DELETE, "uniqueMember", "cn=G2," + GROUPS));
        // The second login still reports G3 although the directory no longer has the link, which
        // shows the answer came from the cache.
        assertEquals(Set.of("G1", "G2", "G3"), groups(restarted));
        // The test expects exactly one hit, from the second login's lookup.
        assertEquals(1, restarted.getGrpCacheStats().getHits());
    }

    @Test
    void matchGroupBaseDNLeavesOutAGroupOutsideTheBase() throws Exception {
        dir = TestDirectory.start();
        dir.config.set("MatchGroupBaseDN", true);
        alice(1);
        // Outside sits directly under ou=myrealm, so it is outside the group base GROUPS.
        dir.server.add("dn: cn=Outside,ou=myrealm,dc=mydomain", "objectClass: groupOfUniqueNames", "cn: Outside");
        // alice's own entry names Outside, so only the base check keeps it out of the result; G1
        // is still found.
        add("uid=alice," + PEOPLE, false, "wlsMemberOf", "cn=Outside,ou=myrealm,dc=mydomain".getBytes());
        assertEquals(Set.of("G1"), groups(dir.delegate()));
    }

    @Test
    void memberuidGroupsOfAnIPlanetDirectory() throws Exception {
        dir = new TestDirectory<>(IPlanetAuthenticatorMBean.class, extra());
        dir.config.set("UseMemberuidForGroupSearch", true)
            .set("GroupFromUserFilterForMemberuid", "(&(memberUid=%M)(objectclass=groupOfUniqueNames))");
        // alice(0) gives no uniqueMember groups, so P1 below can only be found through its
        // memberUid value.
        alice(0);
        dir.delegate().createGroup("P1", "posix group");
        add("cn=P1," + GROUPS, true, "memberUid", "alice".getBytes());
        // P1 was created with no members, so the memberUid filter is what finds it.
        assertEquals(Set.of("P1"), groups(dir.delegate()));
    }

    @Test
    void activeDirectoryTokenGroupsResolveBySid() throws Exception {
        dir = new TestDirectory<>(ActiveDirectoryAuthenticatorMBean.class, extra());
        dir.config.set("UseTokenGroupsForGroupMembershipLookup", true).set("EnableSIDtoGroupLookupCaching", true);
        alice(0);
        // Only the first two SIDs get group entries below; the third matches no group and so adds
        // nothing to the result.
        byte[][] sids = {{1, 2, 0, 0, 0, 0, 0, 5, 32, 0, 0, 0}, {1, 2, 0, 0, 0, 0, 0, 5, 33, 0, 0, 0}, {1, 1, 0, 0, 0, 0, 0, 5}};
        for (int i = 0; i < 2; i++) {
            dir.server.add(new Entry("cn=AD" + i + "," + GROUPS, new Attribute("objectClass", "group"),
                new Attribute("cn", "AD" + i), new Attribute("objectSid", sids[i])));
        }
        // All three SIDs go into alice's tokenGroups in one multi-valued modification.
        add("uid=alice," + PEOPLE, true, "tokenGroups", sids);

        assertEquals(Set.of("AD0", "AD1"), groups(dir.delegate()));
        // Once AD0 is gone, only the SID cache still knows it.
        dir.server.delete("cn=AD0," + GROUPS);
        // AD0's entry is gone, yet it is still reported because the SID cache answers for it.
        assertEquals(Set.of("AD0", "AD1"), groups(dir.delegate()));
        dir.config.set("EnableSIDtoGroupLookupCaching", false);
        // A new delegate built after caching is turned off, so it holds no cached SIDs.
        LDAPAtnDelegate uncached = new LDAPAtnDelegate(dir.config.getMBean());
        // Without the cache, the deleted AD0 drops out.
        assertEquals(Set.of("AD1"), groups(uncached));

        // Without tokenGroups the lookup ends early, and hands its connection back to the pool once.
        uncached.createUser("bob", PW, "no token groups");
        loginContext(uncached, Map.of(), credentials("bob", PW)).login();
        // bob has no tokenGroups. The test takes two distinct connections from the pool as the
        // sign that the early exit returned its connection only once.
        assertNotSame(uncached.getConnection(), uncached.getConnection());
    }

    @Test
    void commitAddsAbortAndLogoutRemoveFailedLoginCommitsNothing() throws Exception {
        dir = TestDirectory.start();
        alice(1);
        Subject subject = new Subject();
        LDAPAtnLoginModuleImpl module = module(subject, credentials("alice", PW), Map.of());
        assertTrue(module.login());
        // login alone leaves the subject untouched; principals appear only at commit.
        assertEquals(Set.of(), subject.getPrincipals());
        assertTrue(module.commit());
        assertEquals(Set.of("group G1", "user alice"), strings(subject.getPrincipals()));
        // The private credential has the same string form as the user principal.
        assertEquals(Set.of("user alice"), strings(subject.getPrivateCredentials()));
        // abort after commit removes both the principals and the credential.
        assertTrue(module.abort());
        assertEquals(Set.of(), subject.getPrincipals());
        assertEquals(Set.of(), subject.getPrivateCredentials());

        LDAPAtnLoginModuleImpl failed = module(subject, credentials("alice", "wrong"), Map.of());
        assertThrows(FailedLoginException.class, failed::login);
        // commit after a failed login reports false and adds nothing to the subject.
        assertFalse(failed.commit());
        assertEquals(Set.of(), subject.getPrincipals());

        // Logout takes out what commit put in, and the same login context logs in again.
        LoginContext context = loginContext(dir.delegate(), Map.of(), credentials("alice", PW));
        context.login();
        context.logout();
        assertEquals(Set.of(), context.getSubject().getPrincipals());
        assertEquals(Set.of(), context.getSubject().getPrivateCredentials());
        // After logout, the same LoginContext can log in again, and the groups come back.
        context.login();
        assertEquals(Set.of("G1"), TestDirectory.names(context.getSubject(), true));

        // Without the delegate in its options, login refuses.
        LDAPAtnLoginModuleImpl none = new LDAPAtnLoginModuleImpl();
        // Both maps are empty, so there is no delegate key in the options.
        none.initialize(subject, credentials("alice", PW), new HashMap<String, Object>(), new HashMap<String, Object>());
        // The message is compared with the catalog text, so this checks which failure was raised,
        // not just its type.
        assertEquals(SecurityLogger.getNoDelegateSpecified(),
            assertThrows(LoginException.class, none::login).getMessage());
    }

    @Test
    void directoryDownIsLoginServerUnavailable() throws Exception {
        int port;
        // Binds an ephemeral loopback port and closes it at once, so the port is known to be free
        // and nothing listens there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        LDAPAtnDelegate down = new LDAPAtnDelegate(LDAPAtnExample.configure(LDAPAuthenticatorMBean.class, port).getMBean());
        // An unreachable directory must give LoginServerUnavailableException, not a plain login
        // failure.
        assertThrows(LoginServerUnavailableException.class,
            () -> loginContext(down, Map.of(), credentials("alice", PW)).login());
    }
}
