/*
 * Stand-in for the host server's security realm configuration.
 */
package weblogic.management.security;

public interface RealmMBean {

    String getName();
}
