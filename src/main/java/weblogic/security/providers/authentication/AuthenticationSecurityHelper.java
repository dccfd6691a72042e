package weblogic.security.providers.authentication;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.service.LDAPSSLSocketFactoryLookupService;
import com.bea.common.security.service.ValidationFailedException;

import weblogic.descriptor.BeanUpdateListener;
import weblogic.management.utils.InvalidParameterException;

/**
 * Services an LDAP provider gets from its environment: loggers, the SSL socket factory,
 * password validation and a holder for its configuration listeners. There is one helper per
 * provider name.
 */
public class AuthenticationSecurityHelper {

    /**
     * Helpers are keyed by provider name, so two providers with the same name share one helper and
     * its listeners.
     */
    private static final ConcurrentMap<String, AuthenticationSecurityHelper> INSTANCES =
        new ConcurrentHashMap<>();

    /**
     * These loggers are static, so every helper hands out the same two.
     */
    private static final LoggerSpi ATN_LOGGER =
        new JulLogger("weblogic.security.providers.authentication.LDAPAtn");
    private static final LoggerSpi IA_LOGGER =
        new JulLogger("weblogic.security.providers.authentication.LDAPIA");

    private static final LDAPSSLSocketFactoryLookupService SSL_LOOKUP =
        () -> (SSLSocketFactory) SSLSocketFactory.getDefault();

    private final List<BeanUpdateListener> listeners = new CopyOnWriteArrayList<>();

    private AuthenticationSecurityHelper() {
    }

    /**
     * Returns the helper of the provider, creating it on first use.
     */
    public static AuthenticationSecurityHelper getInstance(LDAPAuthenticatorMBean mbean) {
        // computeIfAbsent creates at most one helper per name, even when threads race.
        return INSTANCES.computeIfAbsent(mbean.getName(), name -> new AuthenticationSecurityHelper());
    }

    /** Logger of authentication. */
    public LoggerSpi getATNServiceLogger() {
        return ATN_LOGGER;
    }

    /** Logger of identity assertion. */
    public LoggerSpi getIAServiceLogger() {
        return IA_LOGGER;
    }

    /**
     * Keeps the listener for as long as this helper lives.
     */
    public void addBeanUpdateListenerToHolder(BeanUpdateListener listener) {
        // Listeners are only added. Nothing in this class reads or removes them.
        listeners.add(listener);
    }

    /**
     * Rejects a password that contains the user name, ignoring case.
     */
    public void validatePassword(String user, String password) throws InvalidParameterException {
        // Locale.ROOT keeps case folding the same on every default locale. For example, user
        // "Alice" with password "xALICE1" is rejected. A null user or password throws
        // NullPointerException.
        if (password.toLowerCase(Locale.ROOT).contains(user.toLowerCase(Locale.ROOT))) {
            throw new InvalidParameterException(new ValidationFailedException(
                "The password of user " + user + " must not contain the user name"));
        }
    }

    /**
     * Returns the lookup service answering with the JSSE default SSL socket factory.
     */
    public LDAPSSLSocketFactoryLookupService getLDAPSSLSocketFactoryLookupService() {
        return SSL_LOOKUP;
    }

    /**
     * LoggerSpi over java.util.logging; debug output goes at FINE.
     */
    private static final class JulLogger implements LoggerSpi {
        private final Logger logger;

        JulLogger(String name) {
            logger = Logger.getLogger(name);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public void debug(Object msg) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            logger.log(Level.FINE, String.valueOf(msg));
        }

        @Override
        public void debug(Object msg, Throwable t) {
            logger.log(Level.FINE, String.valueOf(msg), t);
        }
    }
}
