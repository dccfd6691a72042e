/*
 * Stand-in for the host server's configuration of one security provider: it serves the
 * provider's MBean interface over a map of settings (getX and isX read setting X; an unset
 * setting reads as null, 0 or false) and hands each change to the listeners the provider added,
 * prepareUpdate first and then activateUpdate.
 */
package weblogic.management.security;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;

public class ProviderConfig<T extends ProviderMBean> {

    private final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();
    private final List<BeanUpdateListener> listeners = new CopyOnWriteArrayList<BeanUpdateListener>();
    private final T mbean;

    public ProviderConfig(Class<T> type, final String name, final String realmName) {
        final RealmMBean realm = () -> realmName;
        mbean = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                String m = method.getName();
                switch (m) {
                    case "getName": return name;
                    case "getRealm": return realm;
                    case "addBeanUpdateListener": listeners.add((BeanUpdateListener) args[0]); return null;
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return type.getSimpleName() + " " + name;
                }
                Object value = settings.get(m.substring(m.startsWith("is") ? 2 : 3));
                if (value == null && method.getReturnType() == boolean.class) return Boolean.FALSE;
                if (value == null && method.getReturnType() == int.class) return 0;
                return value;
            }));
    }

    public T getMBean() {
        return mbean;
    }

    /**
     * Changes one setting (null unsets it) and tells the listeners. A listener that refuses the
     * change in prepareUpdate leaves the old value in place.
     */
    public ProviderConfig<T> set(String property, Object value) {
        Object old = value == null ? settings.remove(property) : settings.put(property, value);
        BeanUpdateEvent event = new BeanUpdateEvent(mbean,
            new BeanUpdateEvent.PropertyUpdate[] {new BeanUpdateEvent.PropertyUpdate(property, true)});
        try {
            for (BeanUpdateListener listener : listeners) {
                listener.prepareUpdate(event);
            }
        } catch (BeanUpdateRejectedException e) {
            if (old == null) settings.remove(property); else settings.put(property, old);
            throw new IllegalStateException(e);
        }
        for (BeanUpdateListener listener : listeners) {
            listener.activateUpdate(event);
        }
        return this;
    }
}
