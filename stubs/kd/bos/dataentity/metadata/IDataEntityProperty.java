// Stand-in for the host platform: a property (field) of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
