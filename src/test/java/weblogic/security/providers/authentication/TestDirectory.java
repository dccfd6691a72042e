package weblogic.security.providers.authentication;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.schema.Schema;
import example.LDAPAtnExample;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import weblogic.management.security.ProviderConfig;
import weblogic.security.principal.WLSPrincipal;

/**
 * The tests' shared setup, joined as the example joins it: the in-memory directory on localhost,
 * the provider's settings through the host's configuration stand-in, and the delegate.
 */
class TestDirectory<T extends LDAPAuthenticatorMBean> implements AutoCloseable {

    final InMemoryDirectoryServer server;
    final ProviderConfig<T> config;
    private LDAPAtnDelegate delegate;

    /**
     * The directory starts at once; close shuts it down.
     */
    TestDirectory(Class<T> type, Schema... extraSchemas) throws Exception {
        server = LDAPAtnExample.startDirectory(extraSchemas);
        // The settings point at the port the directory actually listens on.
        config = LDAPAtnExample.configure(type, server.getListenPort());
    }

    static TestDirectory<LDAPAuthenticatorMBean> start() throws Exception {
        return new TestDirectory<LDAPAuthenticatorMBean>(LDAPAuthenticatorMBean.class);
    }

    /**
     * The delegate built from the settings made so far, with its hierarchy created.
     */
    LDAPAtnDelegate delegate() {
        // Built and created on first use only, so the hierarchy is made once and later calls share
        // this instance and its caches.
        if (delegate == null) {
            delegate = new LDAPAtnDelegate(config.getMBean());
            delegate.create();
        }
        return delegate;
    }

    Subject login(String user, String password, Map<String, ?> options) throws LoginException {
        javax.security.auth.login.LoginContext context =
            LDAPAtnExample.loginContext(delegate(), options, LDAPAtnExample.credentials(user, password));
        context.login();
        return context.getSubject();
    }

    Subject login(String user, String password) throws LoginException {
        return login(user, password, Map.of());
    }

    /**
     * The names of the subject's user (group false) or group (group true) principals.
     */
    static Set<String> names(Subject subject, boolean group) {
        Set<String> names = new TreeSet<String>();
        for (WLSPrincipal p : subject.getPrincipals(WLSPrincipal.class)) {
            // Keeps only the principals whose isGroup equals the flag.
            if (p.isGroup() == group) {
                names.add(p.getName());
            }
        }
        return names;
    }

    @Override
    public void close() {
        // true also closes connections still open, such as those in the delegate's pool.
        server.shutDown(true);
    }
}
