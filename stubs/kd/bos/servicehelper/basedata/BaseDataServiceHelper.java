// Stand-in for the host platform: base data services, answered from records in the store (accounting-system business orgs from bd_accountingsys; unit conversions of a material from bd_muconv: material, srcunit, desunit, numerator, denominator).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rows (bizorg, bizacctorg) of the accounting system whose accounting org is one of those given. */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long accountingSysId, Long[] acctOrgIds) {
        QFilter q = new QFilter("id", "=", accountingSysId).and("bizorgentry.bizacctorg", "in", acctOrgIds);
        return QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg as bizorg,bizorgentry.bizacctorg as bizacctorg", q.toArray());
    }

    /** The conversion (numerator, denominator) of a material from one unit to another, or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter q = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        return QueryServiceHelper.queryOne("bd_muconv", "numerator,denominator", q.toArray());
    }
}
