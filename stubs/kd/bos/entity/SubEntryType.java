// Stand-in for the host platform: the type of the rows of an entry inside an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
