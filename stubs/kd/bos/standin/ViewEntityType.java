// Stand-in for the host platform: an entity that is a view of another entity's records; named after the view, it shares the other entity's fields, entries and table.
package kd.bos.standin;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class ViewEntityType extends MainEntityType {

    private final MainEntityType base;

    public ViewEntityType(String name, MainEntityType base) {
        super(name);
        this.base = base;
    }

    /** The entity whose records the view shows. */
    public MainEntityType getBase() {
        return base;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return base.getProperties();
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return base.getProperty(name);
    }

    @Override
    public DynamicProperty addProperty(DynamicProperty property) {
        return base.addProperty(property);
    }

    @Override
    public EntityType getOrCreateEntry(String key) {
        return base.getOrCreateEntry(key);
    }

    @Override
    public String getPath() {
        return base.getPath();
    }
}
