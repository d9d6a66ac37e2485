// Stand-in for the host platform: the metadata of an entity, grown from the data set on its objects.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name, null);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(all);
        return all;
    }

    /** The fields of the entity and of all its entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            type.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The header field that refers to an organisation, or null. */
    public String getMainOrg() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof BasedataProp && "bos_org".equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return null;
    }
}
