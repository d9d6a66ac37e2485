/*
 * Reads tenant information from the ctsy_tenant entity and CtsyBaseServiceHelper. The two boolean
 * checks log any Throwable and return false, so a query error looks the same as "no".
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

public class CalCtsyHelper {

    private static Log logger = LogFactory.getLog(CalCtsyHelper.class);

    private static final String CTSY_TENANT = "ctsy_tenant";

    /**
     * True only when more than one enabled tenant row exists. A single tenant, no tenants or a
     * failed query all give false.
     */
    public boolean isEnableCtsy() {
        boolean enableCtsy = false;
        try {
            QFilter enableF = new QFilter("enable", "=", Boolean.TRUE);
            // The query is capped at two rows, which is enough to tell whether more than one
            // exists.
            int size = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    CTSY_TENANT, "id", enableF.toArray(), null, 2).count("id", false);
            if (size > 1) {
                enableCtsy = true;
            }

        } catch (Throwable e) {
            logger.error("CalCtsyHelper-isEnableCtsy", e);
        }
        return enableCtsy;
    }

    /**
     * Compares the current request's tenant code with the tenantid of the row whose tenanttype is
     * "0". If no such row exists, or an error occurs, it returns false.
     */
    public boolean isMainTenant() {
        boolean isMainTenant = false;
        try {
            String tenantCode = RequestContext.get().getTenantCode();
            QFilter mainTenantF = new QFilter("tenanttype", "=", "0");
            DynamicObject mainTenantDyc = QueryServiceHelper.queryOne(CTSY_TENANT, "tenantid",
                    mainTenantF.toArray());
            // queryOne returns a single row, so if several rows have type "0", only the one
            // returned is compared.
            if (mainTenantDyc != null && tenantCode.equals(mainTenantDyc.get("tenantid"))) {
                isMainTenant = true;
            }

        } catch (Throwable e) {
            logger.error("CalCtsyHelper-isMainTenant", e);
        }
        return isMainTenant;
    }

    public Map<Long, CtsyTenant> getCtsyTenantByOrgIds(Set<Long> orgIds) {
        return CtsyBaseServiceHelper.getCtsyTenant(new ArrayList<>(orgIds));
    }

    /**
     * Removes duplicate tenants shared by several organizations, using tenantId plus accountId as
     * the key. For example, orgs 1 and 2 that both map to tenant t1 with account 5 give one entry
     * under "t1,5", and the later one kept. HashMap order is used for the result.
     */
    public List<CtsyTenant> getCtsyTenants(Set<Long> orgIds) {
        Map<Long, CtsyTenant> ctsyTenantByOrgIdsMap = this.getCtsyTenantByOrgIds(orgIds);
        Collection<CtsyTenant> ctsyTenants = ctsyTenantByOrgIdsMap.values();
        Map<String, CtsyTenant> tenantIdAcctIdCtsyTenantMap = new HashMap<>(CommonConstant.INIT_SIZE);
        for (CtsyTenant ctsyTenant : ctsyTenants) {
            String tenantId = ctsyTenant.getTenantId();
            Long accountId = ctsyTenant.getAccountId();
            String key = tenantId + "," + accountId;
            tenantIdAcctIdCtsyTenantMap.put(key, ctsyTenant);
        }
        return new ArrayList<>(tenantIdAcctIdCtsyTenantMap.values());
    }
}
