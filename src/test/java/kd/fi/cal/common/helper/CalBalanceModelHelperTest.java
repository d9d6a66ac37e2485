/*
 * Saves balance tables or balance models whose column rows carry a field name and a data type,
 * then checks the dimension field sets CalBalanceModelHelper derives from them. A bal_balancetb
 * record numbered cal_bal switches it to new-balance mode, where cal_bal and cal_standcost_bal
 * supply the dimensions. Without one it reads enabled bal_balancemodel records, and with nothing
 * saved it falls back to fixed lists. The last test toggles enable on balance update rules by id.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CalBalanceModelHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** A balance table (bal_balancetb) or an enabled model (bal_balancemodel) with "col:TYPE" columns. */
    private static void model(String entity, String number, String... cols) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("enable", true);
        for (String c : cols) {
            DynamicObject row = o.getDynamicObjectCollection("cols").addNew();
            row.set("col", c.split(":")[0]);
            row.set("datatype", c.split(":")[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Test
    void newPeriodBalanceReadsTheBalanceTables() {
        model("bal_balancetb", "cal_bal", "material:DIM", "lot:DIM", "warehouse:DIM", "costelement:DIM", "ext_dim1:DIM", "costaccount:MAIN");
        model("bal_balancetb", "cal_standcost_bal", "material:DIM", "costsubelement:DIM", "ext_s:DIM");
        model("bal_balancemodel", "cal_balancemodel", "owner:DIM", "ext_m:DIM");

        assertTrue(CalBalanceModelHelper.isNewBalance());
        // Only DIM columns count, and costelement is left out. The MAIN column costaccount joins
        // only the All variants, and the Ex set keeps only ext_dim1 of these.
        assertEquals(Set.of("material", "lot", "warehouse", "ext_dim1"), CalBalanceModelHelper.getDimField());
        assertEquals(Set.of("ext_dim1"), CalBalanceModelHelper.getExDimField());
        assertEquals(Set.of("material", "ext_s"), CalBalanceModelHelper.getStdDimField());
        assertEquals(Set.of("material", "lot", "warehouse", "ext_dim1", "costaccount"), CalBalanceModelHelper.getAllDimField());
        assertEquals(Set.of("material", "ext_s", "costaccount"), CalBalanceModelHelper.getAllStdDimField());
        // The string forms sort names alphabetically and include costaccount. Passing true adds
        // costelement, and the group form puts the constant "0 as costelement" in its place.
        assertEquals("costaccount,ext_dim1,lot,material,warehouse", CalBalanceModelHelper.getDimFields(false));
        assertEquals("costaccount,costelement,ext_dim1,lot,material,warehouse", CalBalanceModelHelper.getDimFields(true));
        assertEquals(List.of("costaccount", "ext_dim1", "lot", "material", "warehouse"), CalBalanceModelHelper.getDimFieldList(false));
        assertEquals("costaccount,0 as costelement,ext_dim1,lot,material,warehouse", CalBalanceModelHelper.getDimFields4Group());
        // Balance dimensions come from cal_balancemodel even in new mode, plus costaccount.
        assertEquals(Set.of("owner", "ext_m", "costaccount"), CalBalanceModelHelper.getBalanceDimField());
    }

    @Test
    void oldBalanceReadsTheEnabledModelsWithoutCostElements() {
        // No cal_bal table exists, so the enabled model is read. Its DIM columns minus costelement
        // give owner and ext_m, the QTY column is ignored, and the disabled cal_purpricediffmodel
        // adds nothing.
        model("bal_balancemodel", "cal_balancemodel", "owner:DIM", "ext_m:DIM", "costelement:DIM", "costaccount:MAIN", "periodbeginqty:QTY");
        model("bal_balancemodel", "cal_purpricediffmodel", "ext_off:DIM");
        DynamicObject off = BusinessDataServiceHelper.loadSingle("bal_balancemodel", new QFilter("number", "=", "cal_purpricediffmodel").toArray());
        off.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{off});

        assertFalse(CalBalanceModelHelper.isNewBalance());
        assertEquals(Set.of("owner", "ext_m"), CalBalanceModelHelper.getDimField());
        assertEquals(Set.of("ext_m"), CalBalanceModelHelper.getExDimField());
        // The standard set here is a fixed list of 13, not read from any model.
        assertEquals(13, CalBalanceModelHelper.getStdDimField().size());
        assertEquals(Set.of("owner", "ext_m", "costelement", "costaccount"), CalBalanceModelHelper.getBalanceDimField());
        // With every record cleared, the dimension set is a fixed list of 16 fields and there are
        // no extension dimensions.
        Host.reset();
        assertEquals(16, CalBalanceModelHelper.getDimField().size());
        assertTrue(CalBalanceModelHelper.getExDimField().isEmpty());
    }

    @Test
    void balanceRuleStatusChangesOrFailsAsOne() {
        rec("bal_balanceupdaterule", "id", 1L, "enable", true);
        rec("bal_balanceupdaterule", "id", 2L, "enable", true);

        // Ids are passed as strings; "disable" clears enable on both rules.
        CalBalanceModelHelper.updateBalRuleStatus("disable", List.of("1", "2"));
        assertFalse(QueryServiceHelper.exists("bal_balanceupdaterule", new QFilter("enable", "=", true).toArray()));
        CalBalanceModelHelper.updateBalRuleStatus("enable", List.of("2"));
        assertTrue(BusinessDataServiceHelper.loadSingle(2L, "bal_balanceupdaterule").getBoolean("enable"));
        // Id 9 does not exist, and the call fails with a fixed message.
        KDBizException e = assertThrows(KDBizException.class, () -> CalBalanceModelHelper.updateBalRuleStatus("enable", List.of("1", "9")));
        assertEquals("启用/禁用余额更新规则出现异常，请联系管理员。", e.getMessage());
    }
}
