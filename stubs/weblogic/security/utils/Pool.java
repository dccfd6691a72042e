/*
 * Stand-in for the host server's pool: idle instances are handed out again, new ones come from
 * the factory.
 */
package weblogic.security.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;

public class Pool {

    private final Factory factory;
    private final int size;
    private final ArrayDeque<Object> idle = new ArrayDeque<Object>();

    public Pool(Factory factory, int size) {
        this.factory = factory;
        this.size = size;
    }

    /**
     * An idle instance, or a new one from the factory when none is idle.
     */
    public Object getInstance() throws InvocationTargetException {
        synchronized (idle) {
            if (!idle.isEmpty()) {
                return idle.pop();
            }
        }
        return factory.newInstance();
    }

    /**
     * Keeps the instance for later unless size instances are idle already; then it is destroyed.
     */
    public void returnInstance(Object instance) {
        synchronized (idle) {
            if (idle.size() < size) {
                idle.push(instance);
                return;
            }
        }
        factory.destroyInstance(instance);
    }

    /**
     * Destroys the idle instances; the pool stays usable and builds new ones on demand.
     */
    public void close() {
        Object[] closing;
        synchronized (idle) {
            closing = idle.toArray();
            idle.clear();
        }
        for (Object instance : closing) {
            factory.destroyInstance(instance);
        }
    }
}
