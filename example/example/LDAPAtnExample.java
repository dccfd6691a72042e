/*
 * The example, doing the host's part and no more: it starts the in-memory directory on
 * localhost with the provider's schema, configures the provider through the host's configuration
 * stand-in, builds the delegate, creates its hierarchy, a user and a group, and logs the user in
 * through a JAAS LoginContext running the login module; then it fails a login with a wrong
 * password. Its helpers are shared with the tests.
 */
package example;

import com.bea.common.security.utils.CSSPlatformProxy;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import weblogic.management.security.ProviderConfig;
import weblogic.security.providers.authentication.LDAPAtnDelegate;
import weblogic.security.providers.authentication.LDAPAtnLoginModuleImpl;
import weblogic.security.providers.authentication.LDAPAuthenticatorMBean;

/**
 * Runs the host's side end to end against an in-memory directory. The helpers are public static so
 * that tests can reuse them.
 */
public class LDAPAtnExample {

    public static final String ADMIN_DN = "cn=Directory Manager";
    public static final String ADMIN_PASSWORD = "manager-secret";
    public static final String REALM = "myrealm";

    /**
     * The in-memory directory for the host's domain, listening on a free localhost port, with the
     * standard schema and the provider's.
     */
    public static InMemoryDirectoryServer startDirectory(Schema... extraSchemas) throws Exception {
        // The base DN is built from the same domain name that configure uses for the realm DN, so
        // the provider's user and group bases lie under this directory.
        InMemoryDirectoryServerConfig config =
            new InMemoryDirectoryServerConfig("dc=" + CSSPlatformProxy.getInstance().getDomainName());
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        // Port 0 lets the system pick a free port. Callers read the port actually bound with
        // getListenPort.
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // The provider's schema is merged over the standard one, and each extra schema is merged
        // after it in argument order.
        Schema schema = Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
            Schema.getSchema(LDAPAtnExample.class.getResourceAsStream("/ldap-atn-schema.ldif")));
        for (Schema extra : extraSchemas) {
            schema = Schema.mergeSchemas(schema, extra);
        }
        config.setSchema(schema);
        // groupOfURLs and groupOfUniqueNames are both structural, and a group holds both.
        config.setEnforceSingleStructuralObjectClass(false);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // Nothing is served until this call, so the port exists only after it.
        directory.startListening();
        return directory;
    }

    /**
     * The provider's settings, as the host's configuration holds them, for a directory on this
     * machine's port.
     */
    public static <T extends LDAPAuthenticatorMBean> ProviderConfig<T> configure(Class<T> type, int port) {
        // This must lie under the base DN of startDirectory, which uses the same domain name.
        String realmDN = "ou=" + REALM + ",dc=" + CSSPlatformProxy.getInstance().getDomainName();
        ProviderConfig<T> config = new ProviderConfig<T>(type, "LDAPAuthenticator", REALM);
        // StaticGroupDNsfromMemberDNFilter has to name the same member attribute and object class
        // as StaticMemberDNAttribute and StaticGroupObjectClass.
        config.set("Host", "localhost").set("Port", port)
            .set("Principal", ADMIN_DN).set("Credential", ADMIN_PASSWORD)
            .set("ConnectionRetryLimit", 1).set("ConnectionPoolSize", 6)
            .set("CacheEnabled", true).set("CacheSize", 32).set("CacheTTL", 60)
            .set("UserBaseDN", "ou=people," + realmDN).set("UserSearchScope", "subtree")
            .set("UserObjectClass", "person").set("UserNameAttribute", "uid")
            .set("UserDynamicGroupDNAttribute", "wlsMemberOf")
            .set("GroupBaseDN", "ou=groups," + realmDN).set("GroupSearchScope", "subtree")
            .set("StaticGroupObjectClass", "groupOfUniqueNames").set("StaticGroupNameAttribute", "cn")
            .set("StaticMemberDNAttribute", "uniqueMember")
            .set("StaticGroupDNsfromMemberDNFilter", "(&(uniqueMember=%M)(objectclass=groupOfUniqueNames))")
            .set("DynamicGroupObjectClass", "groupOfURLs").set("DynamicGroupNameAttribute", "cn")
            .set("DynamicMemberURLAttribute", "memberURL")
            .set("GroupMembershipSearching", "unlimited");
        return config;
    }

    /**
     * A login context that runs the login module as the host joins it: the delegate travels in
     * the options under its class name.
     */
    public static LoginContext loginContext(LDAPAtnDelegate delegate, Map<String, ?> options,
            CallbackHandler handler) throws LoginException {
        // The caller's map is copied, so adding the delegate leaves it unchanged.
        final Map<String, Object> moduleOptions = new HashMap<String, Object>(options);
        moduleOptions.put(LDAPAtnDelegate.class.getName(), delegate);
        // The configuration ignores the application name and always answers with the one module
        // entry.
        Configuration jaas = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // With REQUIRED, a failure of the module fails the whole login.
                return new AppConfigurationEntry[] {new AppConfigurationEntry(LDAPAtnLoginModuleImpl.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, moduleOptions)};
            }
        };
        return new LoginContext("LDAPAtn", new Subject(), handler, jaas);
    }

    /**
     * Answers the name and password callbacks, as a client's login form would.
     */
    public static CallbackHandler credentials(final String user, final String password) {
        // A PasswordCallback with a null password falls through to the last branch and is
        // rejected. So is any other callback type.
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback && password != null) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
    }

    public static void main(String[] args) throws Exception {
        // The finally block below shuts the directory down even when a step fails.
        InMemoryDirectoryServer directory = startDirectory();
        try {
            ProviderConfig<LDAPAuthenticatorMBean> config =
                configure(LDAPAuthenticatorMBean.class, directory.getListenPort());
            LDAPAtnDelegate delegate = new LDAPAtnDelegate(config.getMBean());
            delegate.create();
            delegate.createUser("alice", "Wonder-2026", "an example user");
            delegate.createGroup("Operators", "an example group");
            delegate.addMemberToGroup("Operators", "alice");

            // The password must equal the one given to createUser above, or this login fails.
            LoginContext login = loginContext(delegate, new HashMap<String, Object>(), credentials("alice", "Wonder-2026"));
            login.login();
            System.out.println("alice logged in; principals: " + new ArrayList<Object>(login.getSubject().getPrincipals()));

            // A fresh context and Subject are built, so the failed attempt cannot touch the first
            // login's principals.
            try {
                // This login is expected to fail. Its LoginException is printed, not rethrown.
                loginContext(delegate, new HashMap<String, Object>(), credentials("alice", "wrong")).login();
            } catch (LoginException e) {
                System.out.println("alice with a wrong password: " + e);
            }
        } finally {
            // Passing true also closes the connections that are still open.
            directory.shutDown(true);
        }
    }
}
