// Stand-in for the host platform: the metadata of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The field that names a record: "name" where the records hold one. */
    public String getNameProperty() {
        return getProperty("name") != null ? "name" : null;
    }
}
