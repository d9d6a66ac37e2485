/*
 * Checks CommonSettingHelper's static getters over one cal_setting record saved with id
 * CommonSettingHelper.ID. It also checks extension-field handling driven by cal_calbillrule field
 * maps. The first test stores comma-joined column lists, base-data references and multi-select
 * entries, then checks how each getter parses them. The second saves an enabled and a disabled
 * rule and checks that only the enabled rule's extension fields are collected. It then copies
 * those fields from an im_purinbill onto a cal_costrecord.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CommonSettingHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Adds one multi-select row per value, holding the value in fbasedataid.
     */
    private static void multi(DynamicObject o, String entry, DynamicObject... values) {
        for (DynamicObject v : values) {
            o.getDynamicObjectCollection(entry).addNew().set("fbasedataid", v);
        }
    }

    @Test
    void settingGettersReadTheSettingRecord() {
        DynamicObject bt11 = rec("bos_billtype", "id", 11L, "number", "im_OtherOut");
        DynamicObject bt12 = rec("bos_billtype", "id", 12L, "number", "im_SalOutBill_STD_BT_S");
        rec("bos_billtype", "id", 13L, "number", "im_PurInBill_STD_BT_S");
        DynamicObject biz21 = rec("bd_biztype", "id", 21L, "number", "110");
        DynamicObject biz22 = rec("bd_biztype", "id", 22L, "number", "120");
        rec("cal_dbparam", "key", "load_from_cache_query", "value", "0");
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("cal_setting");
        s.set("id", CommonSettingHelper.ID);
        // Leading, trailing and doubled commas yield empty pieces, and the expected arrays show
        // they are dropped: ",material,lot," and "material,,lot" both give [material, lot].
        s.set("dividebasiscols", ",material,lot,");
        s.set("caldimensioncols", ",material,");
        s.set("calgroupcols", "material,,lot");
        // An empty filter string reads back as null, not "".
        s.set("calculateincostfilter", "");
        s.set("esstandards", ",A,B,");
        s.set("escurrency", rec("bd_currency", "id", 1L));
        s.set("usenewplan", true);
        multi(s, "caloutbilltypes", bt11, bt12);
        multi(s, "calinbilltypes", bt11);
        multi(s, "expensebilltype", bt12);
        // biz21 appears twice, but getNotUpdBalBizType returns a Set, so the result is {21, 22}.
        multi(s, "notupdatebalance", biz21, biz22, biz21);
        multi(s, "purbiztype", biz21, biz22);
        multi(s, "checkobject", biz22);
        // A row with no fbasedataid, which getZeroInOutBizTypeIds returns as an array holding one
        // null.
        s.getDynamicObjectCollection("zeroinoutbiztype").addNew();
        SaveServiceHelper.save(new DynamicObject[]{s});

        assertArrayEquals(new String[]{"material", "lot"}, CommonSettingHelper.getDivideBasis());
        assertArrayEquals(new String[]{"material"}, CommonSettingHelper.getCalDimension());
        assertArrayEquals(new String[]{"material", "lot"}, CommonSettingHelper.getGroupCol());
        assertNull(CommonSettingHelper.getCalculateInCostFilter());
        assertArrayEquals(new String[]{"A", "B"}, CommonSettingHelper.getEstimatestandards());
        assertEquals(1L, CommonSettingHelper.getEsCurrency().getPkValue());
        assertTrue(CommonSettingHelper.isUseNewPlan());
        // The record never sets the account range flag, so it reads false.
        assertFalse(CommonSettingHelper.accountrange_enable());
        // Of the out bill types 11 and 12, bill type 12 is returned; the in bill type comes from
        // calinbilltypes.
        assertEquals(12L, CommonSettingHelper.getCostAdjustOutBillType().getPkValue());
        assertEquals(11L, CommonSettingHelper.getCostAdjustInBillType().getPkValue());
        assertArrayEquals(new Object[]{12L}, CommonSettingHelper.getExpenseBillTypeIDs());
        assertArrayEquals(new Object[]{null}, CommonSettingHelper.getZeroInOutBizTypeIds());
        assertEquals(Set.of(21L, 22L), CommonSettingHelper.getNotUpdBalBizType());
        // The named multi-select field is read and the biztype numbers are returned, not their
        // ids.
        assertEquals(Set.of("110", "120"), CommonSettingHelper.getBizEntityNumbers("purbiztype"));
        // Check objects come back as id strings, so 22 becomes "22".
        assertEquals(Set.of("22"), CommonSettingHelper.getCheckObject());
    }

    @Test
    void extensionFieldsAreCopiedFromTheInboundBill() {
        DynamicObject purin = rec("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill");
        // The disabled rule names its fields with "_off", so the expected set shows that only the
        // enabled rule counts.
        for (String enable : new String[]{"1", "0"}) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cal_calbillrule");
            rule.set("sourcebill", purin);
            rule.set("enable", enable);
            for (String f : new String[]{"ext_f1", "ext_mat", "ext_src", "material"}) {
                DynamicObject row = rule.getDynamicObjectCollection("fieldmap").addNew();
                row.set("calfield", "1".equals(enable) ? f : f + "_off");
                // The material row is not an extension field, so it is left out of the set.
                row.set("isextendfield", !"material".equals(f));
            }
            SaveServiceHelper.save(new DynamicObject[]{rule});
        }
        assertEquals(Set.of("ext_f1", "ext_mat", "ext_src"), CommonSettingHelper.getExFieldSet());

        DynamicObject mat7 = rec("bd_material", "id", 7L);
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        src.set("ext_f1", "abc");
        src.set("ext_mat", mat7);
        src.set("ext_src", "only on source");
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        // The empty ext_f1 and ext_mat 8 on dest are overwritten by the source's "abc" and
        // material 7.
        dest.set("ext_f1", "");
        dest.set("ext_mat", rec("bd_material", "id", 8L));
        CommonSettingHelper.setExFieldValue(EntityMetadataCache.getDataEntityType("cal_costrecord"),
                EntityMetadataCache.getDataEntityType("im_purinbill"), dest, src);

        assertEquals("abc", dest.getString("ext_f1"));
        // getLong on the reference field yields the referenced id, 7.
        assertEquals(7L, dest.getLong("ext_mat"));
        // ext_src was set only on the source, and dest still has no such property after the copy.
        assertFalse(dest.containsProperty("ext_src"));
    }
}
