// Stand-in for the host platform: a reference to a grouping record.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
