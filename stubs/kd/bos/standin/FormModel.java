// Stand-in for the host platform: the in-memory form model over a bill object; entry fields are read and written on the row given, or the current row of each entry above it.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {

    private final DynamicObject bill;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(DynamicObject bill) {
        this.bill = bill;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(Locale.ROOT), row);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) bill.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        DynamicObject owner = owner(key, -1);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner != null) {
            // Sets the value without raising a property-change event, which the platform model
            // raises on setValue.
            owner.set(key, value);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(Locale.ROOT), 0);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        return rows == null ? 0 : rows.size();
    }

    /**
     * Empty in this stub, like endInit. The platform model uses the pair to hold back change
     * events while data is loaded, and this stub raises none.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /** The rows of an entry: those of the bill, or under the current row of the entry that holds it. */
    private DynamicObjectCollection rows(String entryKey) {
        IDataEntityType entry = getDataEntityType().getAllEntities().get(entryKey.toLowerCase(Locale.ROOT));
        if (!(entry instanceof EntryType)) {
            return null;
        }
        IDataEntityType parent = entry.getParent();
        DynamicObject owner = parent instanceof EntryType ? row(parent.getName(), getEntryCurrentRowIndex(parent.getName())) : bill;
        return owner == null ? null : owner.getDynamicObjectCollection(entry.getName());
    }

    private DynamicObject row(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    /** The object that holds the field: the bill, or the entry row (row below 0: the entry's current row). */
    private DynamicObject owner(String key, int row) {
        IDataEntityProperty prop = getProperty(key);
        if (prop == null || !(prop.getParent() instanceof EntryType)) {
            return bill;
        }
        String entryKey = prop.getParent().getName();
        return row(entryKey, row < 0 ? getEntryCurrentRowIndex(entryKey) : row);
    }
}
