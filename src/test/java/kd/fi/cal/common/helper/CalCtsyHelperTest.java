/*
 * Checks CalCtsyHelper against saved ctsy_tenant records, with the current tenant read from the
 * kd.tenant.code system property. Before each test Host is reset and the property is set to t1; it
 * is cleared after each test so it cannot reach other test classes. The first test covers
 * enablement, main-tenant detection, the org-to-tenant lookup and the tenant-account split. It
 * then switches the current tenant and disables t2. The second test shows that no tenant is main
 * when there is no type "0" row.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CalCtsyHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
        System.setProperty("kd.tenant.code", "t1");
    }

    @AfterEach
    void clearTenant() {
        System.clearProperty("kd.tenant.code");
    }

    /**
     * Saves one ctsy_tenant. orgAccounts is read in pairs (org, account, org, account), so it must
     * hold an even number of values, one orgentry row per pair.
     */
    private static DynamicObject tenant(String id, String type, boolean enable, long... orgAccounts) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        t.set("tenantid", id);
        t.set("tenanttype", type);
        t.set("enable", enable);
        for (int i = 0; i < orgAccounts.length; i += 2) {
            DynamicObject row = t.getDynamicObjectCollection("orgentry").addNew();
            row.set("org", orgAccounts[i]);
            row.set("accountid", orgAccounts[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    @Test
    void tenantsOfOrgsAreOnePerTenantAndAccount() {
        // t1 matches the tenant code set in reset and has tenanttype "0", which the isMainTenant
        // assertion below treats as main.
        tenant("t1", "0", true);
        DynamicObject t2 = tenant("t2", "1", true, 101, 7, 102, 7, 103, 8);
        // t3 is disabled, so its org 104 is dropped from the org lookup and only 101 comes back.
        tenant("t3", "1", false, 104, 9);
        CalCtsyHelper helper = new CalCtsyHelper();

        assertTrue(helper.isEnableCtsy());
        assertTrue(helper.isMainTenant());
        assertEquals(Set.of(101L), helper.getCtsyTenantByOrgIds(Set.of(101L, 104L)).keySet());
        // Orgs 101 and 102 share account 7, so three orgs collapse to two tenant-account pairs.
        assertEquals(Set.of("t2,7", "t2,8"), helper.getCtsyTenants(Set.of(101L, 102L, 103L)).stream()
                .map(t -> t.getTenantId() + "," + t.getAccountId()).collect(Collectors.toSet()));

        // The same helper instance is reused, so the tenant code has to be read on each call, not
        // fixed when the helper is built.
        System.setProperty("kd.tenant.code", "t2");
        assertFalse(helper.isMainTenant());
        // Saving t2 as disabled turns isEnableCtsy false, even though the t1 row stays enabled.
        t2.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{t2});
        assertFalse(helper.isEnableCtsy());
    }

    @Test
    void withoutAMainTenantRowNoTenantIsMain() {
        // Only a type "1" row exists, so both checks expect false.
        rec("ctsy_tenant", "tenantid", "t1", "tenanttype", "1", "enable", true);
        assertFalse(new CalCtsyHelper().isMainTenant());
        assertFalse(new CalCtsyHelper().isEnableCtsy());
    }
}
