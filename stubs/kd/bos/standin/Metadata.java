// Stand-in for the host platform: the entries and fields that the code relies on before any data names them, declared in the metadata file beside the schema file.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * Reads the declarations resource once when the class loads and, in declare, adds to an entity
 * type each declared entry path and its decimal, reference or parent-reference fields, in sorted
 * path order.
 */
public final class Metadata {

    private static final Properties DECLARED = new Properties();

    static {
        try (InputStream in = Metadata.class.getResourceAsStream("/db/metadata.properties")) {
            DECLARED.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Metadata() {
    }

    /** Adds to a new entity type the entries and fields declared under its name ("entity[.entry[.subentry]]"). */
    public static MainEntityType declare(MainEntityType type) {
        for (String path : new TreeSet<>(DECLARED.stringPropertyNames())) {
            String[] keys = path.split("\\.");
            if (!keys[0].equals(type.getName())) {
                continue;
            }
            EntityType owner = type;
            for (int i = 1; i < keys.length; i++) {
                owner = owner.getOrCreateEntry(keys[i]);
            }
            for (String item : DECLARED.getProperty(path).split(",")) {
                String[] words = item.trim().split("\\s+");
                if (words.length > 1) {
                    owner.addProperty(property(words));
                }
            }
        }
        return type;
    }

    /** "key decimal", "key ref entity" or "key parent entity separator". */
    private static DynamicProperty property(String[] words) {
        switch (words[1]) {
            case "ref":
                return new BasedataProp(words[0], words[2]);
            case "parent":
                return new ParentBasedataProp(words[0], words[2], words[3]);
            default:
                return new DynamicProperty(words[0], BigDecimal.class);
        }
    }
}
