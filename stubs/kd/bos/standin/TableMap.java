// Stand-in for the host platform: which table stands behind an entity or entry, from the table map beside the schema file.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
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

    /** The table of "entity[.entry[.subentry]]", or null. */
    public static String tableOf(String path) {
        return TABLES.getProperty(path.toLowerCase(Locale.ROOT));
    }
}
