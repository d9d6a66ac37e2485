/*
 * Tests ScmBizFinanceParamHelper. The helper reads the business-finance switch on one parameter
 * head record and the enable flags of inter-system call configs by number. It also reads the
 * estimate booking mode of each org from the head's entry rows. It checks that orgs linked to the
 * same general ledger book use one mode and returns one message per book that does not.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class ScmBizFinanceParamHelperTest {

    /**
     * Id under which the parameter head is saved; the helper reads the record with this id.
     */
    private static final long HEAD = 2502499809672311808L;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void linkageNeedsBothSystemCallsAndTheBizFinSwitch() {
        rec("sbs_intersystemcallconf", "number", "KC0001", "enable", true);
        DynamicObject kc5 = rec("sbs_intersystemcallconf", "number", "KC0005", "enable", true);
        // With no head record saved yet, the business-finance switch reads false.
        assertFalse(ScmBizFinanceParamHelper.isBizFinParamEnabled());
        rec("bd_scmbizfin_param", "id", HEAD, "scmbizfin", true, "upgrade", false);

        // Full linkage needs call configs KC0001 and KC0005 enabled and scmbizfin true on the
        // head; disabling KC0005 below turns it false.
        assertTrue(ScmBizFinanceParamHelper.isAllLinkageParamEnabled());
        assertFalse(ScmBizFinanceParamHelper.isUpgraded());
        // A call config number with no saved row reads as not enabled.
        assertFalse(ScmBizFinanceParamHelper.isSystemCallParamEnabled("KC0009"));
        kc5.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{kc5});
        assertFalse(ScmBizFinanceParamHelper.isAllLinkageParamEnabled());
    }

    @Test
    void estimateBookModesAndOneMessagePerDisagreeingGlBook() {
        DynamicObject book = rec("gl_accountbook", "id", 900L, "name", "Main", "number", "001");
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bd_scmbizfin_param");
        head.set("id", HEAD);
        // Each row holds org id, mode and book. Org 104's empty mode is dropped from the result,
        // and org 105 has no row at all.
        Object[][] rows = {{101L, "A", book}, {102L, "B", book}, {103L, "A", null}, {104L, "", null}};
        for (Object[] r : rows) {
            DynamicObject row = head.getDynamicObjectCollection("entry").addNew();
            row.set("org", rec("bos_org", "id", r[0]));
            row.set("estimatebookmode", r[1]);
            row.set("glaccountbook", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{head});

        Map<Long, String> modes = ScmBizFinanceParamHelper.queryEstimateBookMode(List.of(101L, 102L, 103L, 104L, 105L));
        assertEquals(Map.of(101L, "A", 102L, "B", 103L, "A"), modes);
        assertEquals("B", ScmBizFinanceParamHelper.queryEstimateBookMode(102L));
        assertNull(ScmBizFinanceParamHelper.queryEstimateBookMode(0L));
        // Mixed modes A and B give null; when every org has the same mode, that mode is returned.
        assertNull(ScmBizFinanceParamHelper.checkUniformMode(modes));
        assertEquals("A", ScmBizFinanceParamHelper.checkUniformMode(Map.of(101L, "A", 103L, "A")));

        // Orgs 101 and 102 share book 900 but have modes A and B, which gives one message. Org 103
        // has no book, so it is not compared. The message names the book with its number and lists
        // each org with its mode.
        List<String> errors = ScmBizFinanceParamHelper.validateGlAccountBookConsistency(modes);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("会计账簿Main(001)下关联组织的暂估记账模式不一致:"), errors.get(0));
        assertTrue(errors.get(0).contains("org=101→A") && errors.get(0).contains("org=102→B"), errors.get(0));
        assertTrue(ScmBizFinanceParamHelper.validateGlAccountBookConsistency(Map.of(101L, "A", 103L, "B")).isEmpty());
    }
}
