/*
 * Stand-in for the host server's security provider configuration.
 */
package weblogic.management.security;

import weblogic.descriptor.BeanUpdateListener;

public interface ProviderMBean {

    String getName();

    RealmMBean getRealm();

    void addBeanUpdateListener(BeanUpdateListener listener);
}
