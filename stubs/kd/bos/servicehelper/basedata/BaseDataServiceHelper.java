// Stand-in for the host platform: base data services, answered from records in the store (accounting-system business orgs from bd_accountingsys).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rows (bizorg, bizacctorg) of the accounting system whose accounting org is one of those given. */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long accountingSysId, Long[] acctOrgIds) {
        QFilter q = new QFilter("id", "=", accountingSysId).and("bizorgentry.bizacctorg", "in", acctOrgIds);
        return QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg as bizorg,bizorgentry.bizacctorg as bizacctorg", q.toArray());
    }
}
