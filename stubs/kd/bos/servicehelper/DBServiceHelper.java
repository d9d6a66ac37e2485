// Stand-in for the host platform: ids from the one sequence the stand-in shares.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
