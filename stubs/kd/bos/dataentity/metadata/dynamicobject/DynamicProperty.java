// Stand-in for the host platform: a property whose kind comes from the first value set under it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private final String name;
    private final Class<?> propertyType;
    private IDataEntityType parent;
    /** The row type when this property holds an entry (a collection of rows). */
    private DynamicObjectType itemType;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** What an unset value of this property reads as. */
    public Object getDefaultValue() {
        if (propertyType == String.class) {
            return name.endsWith("_tag") ? null : "";
        }
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
