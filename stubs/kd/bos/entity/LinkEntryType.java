// Stand-in for the host platform: the type of a bill's link (source tracking) entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
