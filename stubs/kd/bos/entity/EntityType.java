// Stand-in for the host platform: an entity or entry type; its entries are types of their own.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.TableMap;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, IDataEntityType parent) {
        super(name, parent);
    }

    /** The fields of this type, entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (((DynamicProperty) p).getItemType() == null) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The table behind this entity or entry, from the table map. */
    public String getAlias() {
        return TableMap.tableOf(getPath());
    }

    /** The entity name, followed by the entry keys down to this type. */
    public String getPath() {
        return getParent() instanceof EntityType ? ((EntityType) getParent()).getPath() + "." + getName() : getName();
    }

    /** The entry of that key under this type, made when first asked for. */
    public synchronized EntityType getOrCreateEntry(String key) {
        DynamicProperty prop = getProperty(key);
        if (prop != null && prop.getItemType() != null) {
            return (EntityType) prop.getItemType();
        }
        EntryType entry = this instanceof EntryType ? new SubEntryType(key, this) : new EntryType(key, this);
        DynamicProperty entryProp = new DynamicProperty(key, DynamicObjectCollection.class);
        entryProp.setItemType(entry);
        addProperty(entryProp);
        return entry;
    }

    /** This type and its entries, depth first. */
    public void collectEntities(Map<String, EntityType> into) {
        into.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item instanceof EntityType) {
                ((EntityType) item).collectEntities(into);
            }
        }
    }

    /** A field of this type or of one of its entries, by key. */
    public IDataEntityProperty findProperty(String name) {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(all);
        for (EntityType type : all.values()) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != null && ((DynamicProperty) p).getItemType() == null) {
                return p;
            }
        }
        return null;
    }
}
