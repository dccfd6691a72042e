/*
 * Stand-in for the host server's partition helper: the identity domain of the current partition
 * is a setting of the host.
 */
package weblogic.security.utils;

public class PartitionUtils {

    private static volatile String currentIdentityDomain;

    public static String getCurrentIdentityDomain() {
        return currentIdentityDomain;
    }

    public static void setCurrentIdentityDomain(String identityDomain) {
        currentIdentityDomain = identityDomain;
    }
}
