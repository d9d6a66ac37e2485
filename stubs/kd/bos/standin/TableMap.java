// Stand-in for the host platform: which table stands behind an entity or entry, from the table map beside the schema file.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class TableMap {

    private static final Properties TABLES = new Properties();

    static {
        try (InputStream in = TableMap.class.getResourceAsStream("/db/tables.properties")) {
            TABLES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TableMap() {
    }

    /** The table of "entity[.entry[.subentry]]"; one not in the map is named after the path. */
    public static String tableOf(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        return TABLES.getProperty(key, "t_" + key.replace('.', '_'));
    }

    /** The mapped paths and their tables. */
    static Map<String, String> all() {
        Map<String, String> all = new LinkedHashMap<>();
        for (String key : TABLES.stringPropertyNames()) {
            all.put(key, TABLES.getProperty(key));
        }
        return all;
    }
}
