// Stand-in for the host platform: the metadata registry; a type is made when its name is first asked for, with what the metadata file declares for it.
package kd.bos.entity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Metadata;
import kd.bos.standin.ViewEntityType;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** Entity names that are views of another entity's records. */
    private static final Map<String, String> VIEWS = Map.of(
            "cal_costrecord_subentity", "cal_costrecord",
            "cal_costadjust_subentity", "cal_costadjustbill");

    public static MainEntityType getDataEntityType(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        String base = storeName(key);
        if (!base.equals(key)) {
            MainEntityType baseType = getDataEntityType(base);
            return TYPES.computeIfAbsent(key, k -> new ViewEntityType(k, baseType));
        }
        return TYPES.computeIfAbsent(key, k -> Metadata.declare(new BasedataEntityType(k)));
    }

    /** The entity whose records a name reads and writes. */
    public static String storeName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return VIEWS.getOrDefault(key, key);
    }

    public static void reset() {
        TYPES.clear();
    }
}
