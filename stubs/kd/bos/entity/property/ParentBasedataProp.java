// Stand-in for the host platform: the parent reference of a tree of records, whose long numbers join levels with a delimiter.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

    public ParentBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
