// Stand-in for the host platform: a data object holding values by property name (ignoring case); its type grows from what is set.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * This always reads the value stored under id. The platform instead reads the type's primary
     * key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The values set on this object, by lower-case property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A name that is neither a property of the type nor a value already set gives null here. The
     * platform instead throws when a property the type lacks is read.
     */
    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        DynamicProperty prop = type.getProperty(key);
        if (prop != null || values.containsKey(key)) {
            return read(key, prop);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            return Values.plain(get(key.substring(0, key.length() - 3)));
        }
        return null;
    }

    private Object read(String key, DynamicProperty prop) {
        Object v = values.get(key);
        if (v == null) {
            if (prop != null && prop.getItemType() != null) {
                return getDynamicObjectCollection(key);
            }
            return prop == null ? null : prop.getDefaultValue();
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            // A reference that holds only its id is read as the stored record of that id.
            if (ref.values.size() == 1 && ref.getPkValue() != null) {
                DynamicObject stored = Store.load(ref.type.getName(), ref.getPkValue());
                if (stored != null) {
                    values.put(key, stored);
                    return stored;
                }
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        if (value instanceof Character) {
            value = value.toString();
        }
        DynamicProperty prop = type.getProperty(key);
        if (prop == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            set(key.substring(0, key.length() - 3), value);
            return;
        }
        // A name that is not yet a property is added to the type, which every object of that type
        // shares. The platform instead throws when a missing property is set.
        if (prop == null) {
            prop = type.addProperty(newProperty(key, value));
        }
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Values.isEmptyId(value) ? null : reference(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.parent = this;
            }
        }
        values.put(key, value);
    }

    private DynamicProperty newProperty(String key, Object value) {
        if (value instanceof DynamicObject) {
            return new BasedataProp(key, ((DynamicObject) value).type.getName());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicProperty p = new DynamicProperty(key, DynamicObjectCollection.class);
            p.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
            return p;
        }
        return new DynamicProperty(key, value == null ? null : value.getClass());
    }

    /** An object of that entity holding just the id. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        DynamicProperty idProp = ref.type.getProperty("id");
        Object pk = idProp != null && idProp.getPropertyType() == String.class ? String.valueOf(id) : Values.normalizeId(id);
        ref.values.put("id", pk);
        if (idProp == null) {
            ref.type.addProperty(new DynamicProperty("id", pk.getClass()));
        }
        return ref;
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        if (Values.isEmptyId(v)) {
            return null;
        }
        DynamicObject holder = new DynamicObject(new EntityType(name, null));
        holder.set("id", Values.normalizeId(v));
        return holder;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        EntityType entry = ((EntityType) type).getOrCreateEntry(key);
        DynamicObjectCollection rows = new DynamicObjectCollection(entry, this);
        values.put(key, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
