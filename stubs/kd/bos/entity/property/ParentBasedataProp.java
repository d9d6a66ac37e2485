// Stand-in for the host platform: the parent reference of a tree of records, whose long numbers join levels with a delimiter.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

    private final String longNumberDLM;

    public ParentBasedataProp(String name, String baseEntityId, String longNumberDLM) {
        super(name, baseEntityId);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
