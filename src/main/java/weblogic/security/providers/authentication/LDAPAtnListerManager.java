package weblogic.security.providers.authentication;

import com.bea.common.security.SecurityLogger;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import netscape.ldap.LDAPException;
import weblogic.management.utils.InvalidCursorException;

/**
 * Keeps the open name lists of all delegates, each under its cursor name.
 */
final class LDAPAtnListerManager {

    /**
     * The map is static and shared by all delegates, which is why cursor names carry the
     * delegate's identity.
     */
    private static final ConcurrentMap<String, LDAPAtnNameList> listers =
        new ConcurrentHashMap<String, LDAPAtnNameList>();

    private LDAPAtnListerManager() {
    }

    /**
     * Registers the list and returns its new cursor name. The name holds the identity of the
     * list's delegate and the delegate's next cursor id, so cursors of different delegates differ.
     */
    static String addLister(LDAPAtnNameList list) {
        LDAPAtnDelegate delegate = list.getDelegate();
        // Identity hash codes can collide between delegates. putIfAbsent below then fails, and the
        // loop tries the next id.
        String prefix = "LDAPAtnCursor-" + System.identityHashCode(delegate) + "-";
        while (true) {
            String cursor = prefix + delegate.getNextCursorId();
            if (listers.putIfAbsent(cursor, list) == null) {
                return cursor;
            }
        }
    }

    /**
     * Returns the list of the cursor; never null.
     */
    static LDAPAtnNameList getNameList(String cursor) throws InvalidCursorException {
        // A null cursor is reported with its own message, separate from an unknown one.
        if (cursor == null) {
            throw new InvalidCursorException(SecurityLogger.getCursorIsNull());
        }
        LDAPAtnNameList list = listers.get(cursor);
        if (list == null) {
            throw new InvalidCursorException(SecurityLogger.getCursorNotFound(cursor));
        }
        return list;
    }

    /**
     * An LDAPException from the list is wrapped in LDAPAtnDelegateException.
     */
    static boolean haveCurrent(String cursor) throws InvalidCursorException {
        LDAPAtnNameList list = getNameList(cursor);
        try {
            return list.haveCurrent();
        } catch (LDAPException e) {
            // The checked LDAPException is wrapped in the unchecked LDAPAtnDelegateException for
            // callers.
            throw new LDAPAtnDelegateException(SecurityLogger.getHaveCurrentError(cursor), e);
        }
    }

    static void advance(String cursor) throws InvalidCursorException {
        getNameList(cursor).advance();
    }

    /**
     * Forgets the cursor and closes its list, which returns the list's connection.
     */
    static void close(String cursor) throws InvalidCursorException {
        LDAPAtnNameList list = getNameList(cursor);
        // Only close removes a cursor. A cursor that is never closed keeps its list and connection
        // registered.
        listers.remove(cursor);
        // The list is removed before it is closed, so the cursor cannot be looked up while it is
        // closing.
        list.close();
    }
}
