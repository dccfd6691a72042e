package weblogic.security.providers.authentication;

import static example.LDAPAtnExample.ADMIN_DN;
import static example.LDAPAtnExample.ADMIN_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.common.security.utils.LDAPServerInfo;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import example.LDAPAtnExample;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connections and live settings: LDAPS, several servers, lost connections, settings changed
 * through the configuration while the delegate runs, referrals.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LDAPAtnDelegateConnectionTest {

    private static final String PASSWORD = "Wonder-2026";

    private TestDirectory<LDAPAuthenticatorMBean> dir;
    /**
     * Shut down in stop before the fixture's directory closes.
     */
    private final List<InMemoryDirectoryServer> twins = new ArrayList<InMemoryDirectoryServer>();

    @BeforeEach
    void start() throws Exception {
        dir = TestDirectory.start();
    }

    @AfterEach
    void stop() {
        // The flag closes the connections still open to each twin.
        twins.forEach(twin -> twin.shutDown(true));
        dir.close();
    }

    /**
     * A second in-memory directory with the fixture's settings and its entries so far, on the
     * given listener, the interceptor (if any) watching its requests.
     */
    private InMemoryDirectoryServer twin(InMemoryListenerConfig listener, InMemoryOperationInterceptor interceptor)
            throws Exception {
        // Copying the fixture's config gives the twin the same schema and base DNs; only the
        // listeners are replaced.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(dir.server.getConfig());
        config.setListenerConfigs(listener);
        if (interceptor != null) {
            config.addInMemoryOperationInterceptor(interceptor);
        }
        InMemoryDirectoryServer twin = new InMemoryDirectoryServer(config);
        twins.add(twin);
        // The snapshot holds only the entries present now, so entries the test needs must exist
        // before this call or be added to the twin itself.
        twin.restoreSnapshot(dir.server.createSnapshot());
        twin.startListening();
        return twin;
    }

    private static InMemoryListenerConfig ldap() throws Exception {
        // Port 0 lets the system pick a free port, read back with getListenPort.
        return InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null);
    }

    private static int freePort() throws Exception {
        // The port is free once this socket closes, so nothing answers on it. Another process
        // could take it in between.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void keytool(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(args));
        // keytool from the running JDK, so the PATH does not matter.
        command.add(0, Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        // Output goes to a file because an unread pipe can fill and stall the process.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("keytool.log").toFile()).start();
        // A hung keytool fails the test instead of waiting out the class timeout.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /** With SSLEnabled the login goes through the JSSE default factory to an LDAPS listener. */
    @Test
    void sslLoginThroughLdapsListener(@TempDir Path tmp) throws Exception {
        keytool(tmp, "-genkeypair", "-keyalg", "RSA", "-alias", "ldap", "-dname", "CN=localhost", "-validity", "2",
            "-keystore", "keys.p12", "-storepass", ADMIN_PASSWORD);
        keytool(tmp, "-exportcert", "-alias", "ldap", "-keystore", "keys.p12", "-storepass", ADMIN_PASSWORD,
            "-file", "ldap.cer");
        // The trust store holds only the self-signed certificate, so the client trusts this one
        // server.
        keytool(tmp, "-importcert", "-noprompt", "-alias", "ldap", "-file", "ldap.cer", "-keystore", "trust.p12",
            "-storepass", ADMIN_PASSWORD);
        // Read once, when the default SSL socket factory is first asked for (only the SSL path asks).
        System.setProperty("javax.net.ssl.trustStore", tmp.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", ADMIN_PASSWORD);
        SSLUtil keys = new SSLUtil(new KeyStoreKeyManager(tmp.resolve("keys.p12").toFile(),
            ADMIN_PASSWORD.toCharArray(), "PKCS12", "ldap"), null);
        InMemoryDirectoryServer ldaps = twin(InMemoryListenerConfig.createLDAPSConfig("ldaps",
            InetAddress.getLoopbackAddress(), 0, keys.createSSLServerSocketFactory(), null), null);
        // Both settings change on the running configuration, after the delegate was built.
        dir.config.set("Port", ldaps.getListenPort()).set("SSLEnabled", true);

        dir.delegate().createUser("alice", PASSWORD, "user");
        assertEquals(Set.of("alice"), TestDirectory.names(dir.login("alice", PASSWORD), false));
        assertThrows(FailedLoginException.class, () -> dir.login("alice", "wrong"));
    }

    /**
     * The configured server does not answer, the added one does, and connections reach it;
     * with neither answering the login ends as the lost connection it is.
     */
    @Test
    void secondServerAnswersWhenTheFirstIsDown() throws Exception {
        // The configured server never answers, so every connection has to reach the added one.
        dir.config.set("Port", freePort());
        LDAPAtnDelegate delegate = new LDAPAtnDelegate(dir.config.getMBean());
        delegate.addServerInfo(new LDAPServerInfo(false, "localhost", dir.server.getListenPort(), false,
            ADMIN_DN, ADMIN_PASSWORD, false, 0, 0, 1));
        // create is called after the second server is added so that its connections can use it.
        delegate.create();
        delegate.createUser("alice", PASSWORD, "user");
        LoginContext login =
            LDAPAtnExample.loginContext(delegate, Map.of(), LDAPAtnExample.credentials("alice", PASSWORD));
        login.login();
        assertEquals(Set.of("alice"), TestDirectory.names(login.getSubject(), false));

        // First a pooled connection is found lost, then new ones reach neither server.
        dir.server.shutDown(true);
        assertThrows(LoginServerUnavailableException.class, () -> login.login());
        assertThrows(LoginServerUnavailableException.class, () -> login.login());
    }

    /**
     * The directory stops, a login meanwhile finds the connection lost, and once the
     * directory listens again on its port the next login succeeds on new connections.
     */
    @Test
    void loginAfterDirectoryRestart() throws Exception {
        // With the cache off, every login has to reach the directory.
        dir.config.set("CacheEnabled", false);
        dir.delegate().createUser("alice", PASSWORD, "user");
        dir.login("alice", PASSWORD);
        int port = dir.server.getListenPort();
        dir.server.shutDown(true);
        assertThrows(LoginServerUnavailableException.class, () -> dir.login("alice", PASSWORD));
        dir.server.startListening();
        // startListening reopens the same port, so the configured Port needs no change.
        assertEquals(port, dir.server.getListenPort());
        assertEquals(Set.of("alice"), TestDirectory.names(dir.login("alice", PASSWORD), false));
    }

    /**
     * Changes through the configuration reach the running delegate: a new Port rebuilds the
     * pools, ResultsTimeLimit reaches user listing, UserBaseDN moves the user search, and a
     * CacheTTL change gives a new user cache.
     */
    @Test
    void liveChangesReachTheRunningDelegate() throws Exception {
        LDAPAtnDelegate delegate = dir.delegate();
        delegate.createUser("alice", PASSWORD, "user");
        // The interceptor runs on server threads while the test reads the list.
        List<Integer> timeLimits = new CopyOnWriteArrayList<Integer>();
        // The twin copies alice's entry, which is why she is created first.
        InMemoryDirectoryServer twin = twin(ldap(), new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                timeLimits.add(request.getRequest().getTimeLimitSeconds());
            }
        });

        dir.config.set("Port", twin.getListenPort()).set("ResultsTimeLimit", 7);
        // The cursor is closed at once; only the search request it sends matters.
        delegate.close(delegate.listUsers("*", 0));
        // Exactly one search reached the twin, and it carried the 7 seconds.
        assertEquals(List.of(7), timeLimits);

        dir.login("alice", PASSWORD);
        // alice's entry is not under the group base.
        dir.config.set("UserBaseDN", dir.config.getMBean().getGroupBaseDN());
        dir.login("alice", PASSWORD); // her DN is still in the user cache
        dir.config.set("CacheTTL", 30);
        // Changing CacheTTL empties the user cache, so her lookup now runs under the group base
        // and finds nothing.
        assertThrows(FailedLoginException.class, () -> dir.login("alice", PASSWORD));
    }

    /**
     * With FollowReferrals a user search meeting a referral goes on at the referred server,
     * bound as the configured principal, or anonymously with BindAnonymouslyOnReferrals.
     */
    @Test
    void userSearchFollowsReferral() throws Exception {
        dir.config.set("FollowReferrals", true);
        // The delegate builds the base entries before the twin copies them, so the partners entry
        // has a parent on the referred server.
        dir.delegate();
        List<String> binds = new CopyOnWriteArrayList<String>();
        InMemoryDirectoryServer referred = twin(ldap(), new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                binds.add(request.getRequest().getBindDN());
            }
        });
        String partners = "ou=partners," + dir.config.getMBean().getUserBaseDN();
        referred.add("dn: " + partners, "objectClass: organizationalUnit", "ou: partners");
        referred.add("dn: uid=bob," + partners, "objectClass: inetOrgPerson", "uid: bob", "cn: bob", "sn: bob");
        // On the main server the partners entry is only a referral to the same DN on the referred
        // server.
        dir.server.add("dn: " + partners, "objectClass: referral", "objectClass: extensibleObject", "ou: partners",
            "ref: ldap://localhost:" + referred.getListenPort() + "/" + partners);

        // Identity assertion means there is no password bind for bob, so only the user search goes
        // to the referred server.
        Map<String, String> assertion = Map.of("IdentityAssertion", "true");
        assertEquals(Set.of("bob"), TestDirectory.names(dir.login("bob", null, assertion), false));
        // Every bind on the referred server used the configured principal.
        assertEquals(Set.of(ADMIN_DN), Set.copyOf(binds));

        binds.clear();
        dir.config.set("BindAnonymouslyOnReferrals", true);
        // A new delegate, built from the changed configuration.
        LoginContext anonymous = LDAPAtnExample.loginContext(new LDAPAtnDelegate(dir.config.getMBean()), assertion,
            LDAPAtnExample.credentials("bob", null));
        anonymous.login();
        assertEquals(Set.of("bob"), TestDirectory.names(anonymous.getSubject(), false));
        // An anonymous bind has no DN, so the principal must not appear.
        assertFalse(binds.contains(ADMIN_DN));
    }
}
