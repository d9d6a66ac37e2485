// Stand-in for the host platform: the SDK extension point for syncing business bills; plug-ins implement it and register through META-INF/services.
package kd.sdk.fi.cal.extpoint.costrecord;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface ISyncBizBillEx {

    /** Cost account id → the bill ids that may generate cost records; by default all given. */
    default Map<Long, Set<Long>> getGenCoRecordAcctIdBillIdsMap(String entityName, Map<Long, Set<Long>> acctIdBillIdsMap) {
        return acctIdBillIdsMap;
    }

    /** Cost account id → the bill entry ids that generate no cost record; by default none. */
    default Map<Long, Set<Long>> getNoGenCoRecordAcctIdBillEntryIdsMap(String entityName, Map<Long, Set<Long>> acctIdBillEntryIdsMap) {
        return null;
    }

    /** Cost account id → the cost record fields left at their default values; by default none. */
    default Map<Long, Set<String>> getCoRecordNoDealFields(String entityName, Set<Long> acctIds) {
        return Collections.emptyMap();
    }
}
