// Stand-in for the host platform: deletes records of the stand-in store by id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (Store.delete(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }
}
