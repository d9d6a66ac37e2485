/*
 * Checks CommonUtils. It covers list splitting sized by the common_splitbatchnum parameter,
 * material lookup through a group and its descendants, field paths built from entity metadata,
 * error-message formatting and several small helpers. Everything runs in the in-memory host, which
 * is reset before each test, and save stores one new object of any entity name.
 */
package kd.fi.cal.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CommonUtilsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * keyValues alternates field name and value, and with no pairs an empty object is saved.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            d.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {d});
        return d;
    }

    @Test
    void splitsBySplitBatchNumParameter() {
        // Sets the batch size to 2, so five rows split into batches of 2, 2 and 1.
        save("cal_dbparam", "key", "common_splitbatchnum", "value", "2");
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(new Object[] {i});
        }
        List<List<Object[]>> batches = CommonUtils.getSplitList(rows);
        assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(batches.get(0).size(), batches.get(1).size(), batches.get(2).size()));
        // Three ids in batches of 2 give two batches.
        assertEquals(2, CommonUtils.getSplitList(new HashSet<>(Arrays.asList(1L, 2L, 3L))).size());
        // Three separately saved objects stay distinct in the set and also split into two batches.
        Set<DynamicObject> objects = new HashSet<>(Arrays.asList(save("x"), save("x"), save("x")));
        assertEquals(2, CommonUtils.getSplitDynList(objects).size());
        // An empty list still gives one empty batch, not an empty result.
        assertEquals(1, CommonUtils.getSplitList(new ArrayList<>()).size());
    }

    @Test
    void materialsOfGroupAndDescendants() {
        // "01.02" is a descendant of "01" through the dot, while "012" only shares the prefix.
        DynamicObject root = save("bd_materialgroup", "longnumber", "01");
        DynamicObject child = save("bd_materialgroup", "longnumber", "01.02");
        DynamicObject sibling = save("bd_materialgroup", "longnumber", "012");
        save("bd_materialgroupdetail", "material", 1L, "group", root, "standard", 9L);
        save("bd_materialgroupdetail", "material", 2L, "group", child, "standard", 9L);
        save("bd_materialgroupdetail", "material", 3L, "group", sibling, "standard", 9L);
        // Material 4 sits under the root but in standard 8, so the query for standard 9 leaves it
        // out.
        save("bd_materialgroupdetail", "material", 4L, "group", root, "standard", 8L);
        assertEquals("\\.", CommonUtils.getMaterialGroupSplit());
        // The result is {1, 2}: the root and its child match, the sibling "012" does not, and
        // material 4 is excluded by its standard.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), CommonUtils.getMaterialIdsByMatGroups(new HashSet<>(List.of("01")), 9L));
    }

    @Test
    void fieldPathsFromMetadata() {
        // Setting fields on a new bill and its entry and sub-entry is what gives the metadata its
        // fields.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("billno", "CR1");
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.set("material", 1L);
        entry.getDynamicObjectCollection("subentryentity").addNew().set("costsubelement", 2L);
        assertEquals("billentry.material", CommonUtils.getFieldPath("im_purinbill", "material"));
        assertEquals("billentry.subentryentity.costsubelement", CommonUtils.getFieldPath("im_purinbill", "costsubelement"));
        assertEquals("billno", CommonUtils.getFieldPath("im_purinbill", "billno"));
        // Entry fields are aliased back to their short names, and the unknown "nope" is dropped
        // without an error here.
        assertEquals("billno,billentry.material as material",
                CommonUtils.getSelectFieldByEntity("im_purinbill", new String[] {"billno", "material", "nope"}));
        assertEquals("billno,material,costsubelement", CommonUtils.getAllFields("im_purinbill"));
        // getFieldPath, unlike getSelectFieldByEntity, throws for an unknown field and names it.
        KDBizException e = assertThrows(KDBizException.class, () -> CommonUtils.getFieldPath("im_purinbill", "nope"));
        assertTrue(e.getMessage().contains("nope"));
    }

    @Test
    void messagesFromErrors() {
        // A KDBizException gives its bare message. Other exceptions start with the class name, and
        // the second argument caps the length at 10.
        assertEquals("bad", CommonUtils.getLogMessage(new KDBizException("bad")));
        assertTrue(CommonUtils.getLogMessage(new IllegalStateException("boom")).startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(10, CommonUtils.getLogMessage(new IllegalStateException("boom"), 10).length());
        assertEquals("no org", CommonUtils.getCodeErrorMessage(new ErrorCode("c1", "no org")));
        // The extra arguments fill the %s placeholders in the error code's message.
        assertEquals("no org 7", CommonUtils.getCodeErrorMessage(new ErrorCode("c1", "no org %s"), 7));
        OperationResult failed = new OperationResult(List.of(new OperateInfo("物料为空")), "保存失败");
        // Each info message is followed by the result's own message, and each ends with a newline.
        // An empty result gives "".
        assertEquals("物料为空\n保存失败\n", CommonUtils.getOpErrorMsg(failed));
        assertEquals("", CommonUtils.getOpErrorMsg(new OperationResult(new ArrayList<>(), null)));
    }

    @Test
    void smallUtilities() {
        assertTrue(CommonUtils.getUUID().matches("[0-9a-f]{32}"));
        // The bill number is "EXP-" followed by eleven digits and then the argument.
        assertTrue(CommonUtils.createEXPBillNo(5).matches("EXP-\\d{11}5"));
        // A leading full-width comma and a trailing comma are both stripped.
        assertEquals("a,b", CommonUtils.trimComma("，a,b,"));
        assertEquals("a#b", CommonUtils.trimBySign("#a#b#", "#"));
        assertTrue(CommonUtils.isSetEqual(new HashSet<>(List.of(1, 2)), new LinkedHashSet<>(List.of(2, 1))));
        // Two empty sets count as not equal, while two nulls count as equal.
        assertFalse(CommonUtils.isSetEqual(new HashSet<>(), new HashSet<>()));
        assertTrue(CommonUtils.isSetEqual(null, null));
        assertTrue(CommonUtils.isNull4List(null));
        // A SHA-256 digest is 32 bytes, which Base64 with padding turns into 44 characters.
        assertEquals(44, CommonUtils.getSHA256Base64Str("x").length());
        DynamicObject acct = save("cal_bd_costaccount", "id", 5L);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(acct);
        assertEquals(List.of(5L), CommonUtils.getIdList(rows));
        DynamicObject bill = save("cal_costrecord", "costaccount", acct, "bizentityobject", "im_purinbill");
        assertEquals(Long.valueOf(5L), CommonUtils.getBaseId(bill, "costaccount"));
        // Setting costaccount_id directly changes what getBaseId returns, so it reads that id
        // field and not the referenced object.
        bill.set("costaccount_id", 7L);
        assertEquals(Long.valueOf(7L), CommonUtils.getBaseId(bill, "costaccount"));
        assertEquals("im_purinbill", CommonUtils.getBaseIdStr(bill, "bizentityobject"));
        // A field the bill does not have gives null instead of throwing.
        assertNull(CommonUtils.getBaseIdStr(bill, "nothing"));
    }
}
