/*
 * Stand-in for the host server's event of a configuration change: the changed bean and the
 * properties that changed.
 */
package weblogic.descriptor;

public class BeanUpdateEvent {

    public static class PropertyUpdate {
        private final String propertyName;
        private final boolean dynamic;

        public PropertyUpdate(String propertyName, boolean dynamic) {
            this.propertyName = propertyName;
            this.dynamic = dynamic;
        }

        public String getPropertyName() { return propertyName; }

        public boolean isDynamic() { return dynamic; }
    }

    private final Object sourceBean;
    private final PropertyUpdate[] updateList;

    public BeanUpdateEvent(Object sourceBean, PropertyUpdate[] updateList) {
        this.sourceBean = sourceBean;
        this.updateList = updateList;
    }

    public Object getSourceBean() { return sourceBean; }

    public PropertyUpdate[] getUpdateList() { return updateList; }
}
