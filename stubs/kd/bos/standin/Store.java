// Stand-in for the host platform: the record store behind its ORM; records are kept as copies by entity and id.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Store {

    private static final long FIRST_ID = 1_000_000L;
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(FIRST_ID);

    private Store() {
    }

    /** The next id of the one sequence that objects, rows and the SQL id generator share. */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized void reset() {
        DATA.clear();
        SEQUENCE.set(FIRST_ID);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(EntityMetadataCache.storeName(entity), k -> new LinkedHashMap<>());
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        if (Values.isEmptyId(pk)) {
            return null;
        }
        DynamicObject stored = table(entity).get(Values.normalizeId(pk));
        return stored == null ? null : copy(stored, typeFor(entity, stored));
    }

    /** Copies of all the records of an entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            out.add(copy(stored, typeFor(entity, stored)));
        }
        return out;
    }

    /** The type of a loaded copy: the view's own type when read under a view's name. */
    private static DynamicObjectType typeFor(String entity, DynamicObject stored) {
        String key = entity.toLowerCase(Locale.ROOT);
        return EntityMetadataCache.storeName(key).equals(key) ? stored.getDynamicObjectType() : EntityMetadataCache.getDataEntityType(key);
    }

    /** Gives ids to the object and its rows where they have none, then stores a copy (replacing one of that id); a table it shares with another entity follows. */
    public static void save(DynamicObject obj) {
        DynamicObject before = put(obj);
        HostDb.written(EntityMetadataCache.storeName(obj.getDataEntityType().getName()), before, obj);
    }

    public static boolean delete(String entity, Object pk) {
        DynamicObject before = remove(entity, pk);
        HostDb.written(EntityMetadataCache.storeName(entity), before, null);
        return before != null;
    }

    /** Stores a copy and returns the copy it replaces, or null. */
    static synchronized DynamicObject put(DynamicObject obj) {
        assignIds(obj);
        DynamicObjectType type = obj.getDynamicObjectType();
        type = type instanceof ViewEntityType ? ((ViewEntityType) type).getBase() : type;
        return table(obj.getDataEntityType().getName()).put(Values.normalizeId(obj.getPkValue()), copy(obj, type));
    }

    static synchronized DynamicObject remove(String entity, Object pk) {
        return table(entity).remove(Values.normalizeId(pk));
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy; a reference to a stored record is copied as just its id, read back as the record then stored. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, src.getDynamicObjectType());
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
                v = copied;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Object pk = ref.getPkValue();
                Map<Object, DynamicObject> refTable = DATA.get(EntityMetadataCache.storeName(ref.getDataEntityType().getName()));
                boolean stored = refTable != null && !Values.isEmptyId(pk) && refTable.containsKey(Values.normalizeId(pk));
                v = stored ? DynamicObject.reference(ref.getDataEntityType().getName(), pk) : copy(ref);
            }
            dst.getValues().put(e.getKey(), v);
        }
        return dst;
    }
}
