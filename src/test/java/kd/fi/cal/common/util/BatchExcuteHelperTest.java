/*
 * Exercises BatchExcuteHelper on cost record details in the in-memory host. It covers saving lists
 * in batches, deleting by filter, running a named operation and reading its errors, plus which
 * materials pass the MulSelectBasisHelper audit filters. Each test starts from an empty host, and
 * counts are taken with a query on costaccount.
 */
package kd.fi.cal.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.helper.MulSelectBasisHelper;

class BatchExcuteHelperTest {

    private static final String ENTITY = "cal_costrecord_detail";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds unsaved details that are tagged only with the account, so count can tell the groups
     * apart.
     */
    private static List<DynamicObject> details(int count, long account) {
        List<DynamicObject> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DynamicObject d = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            d.set("costaccount", account);
            list.add(d);
        }
        return list;
    }

    private static int count(long account) {
        return QueryServiceHelper.query(ENTITY, "id", new QFilter("costaccount", "=", account).toArray()).size();
    }

    @Test
    void saveThenDeleteByFilterInBatches() {
        // Twenty-five records with a batch size of 10 take three batches, and saving gives the
        // returned objects ids.
        DynamicObject[] saved = BatchExcuteHelper.batchSave(details(25, 1L), 10, 2);
        assertTrue(saved[0].getLong("id") > 0);
        BatchExcuteHelper.batchSave(details(3, 2L), 10, 2);
        // The delete by filter removes only account 1's rows and leaves account 2's three.
        BatchExcuteHelper.batchDelete(ENTITY, new QFilter("costaccount", "=", 1L), 10, true);
        assertEquals(0, count(1L));
        assertEquals(3, count(2L));
        // With 0 as the third argument and false as the fourth, all matching rows are still
        // removed.
        BatchExcuteHelper.batchDelete(ENTITY, new QFilter("costaccount", "=", 2L), 0, false);
        assertEquals(0, count(2L));
    }

    @Test
    void operationOnRecords() {
        DynamicObject[] saved = BatchExcuteHelper.batchSave(details(2, 1L), 10, 1);
        OperationResult result = BatchExcuteHelper.batchOperationexecuteOperate("delete", ENTITY, saved, OperateOption.create(), 10, 1);
        assertTrue(result.isSuccess());
        assertEquals(0, count(1L));
        // Deleting records that are already gone fails, and getOpErrorMsg then returns a non-empty
        // text.
        result = BatchExcuteHelper.batchOperationexecuteOperate("delete", ENTITY, saved, OperateOption.create(), 10, 1);
        assertFalse(result.isSuccess());
        assertFalse(CommonUtils.getOpErrorMsg(result).isEmpty());
    }

    @Test
    void auditFiltersPickMatchingRecords() {
        // Each row holds status and enable. Only the first passes both filters, and the first two
        // have status C.
        Object[][] rows = {{"C", true}, {"C", false}, {"A", true}};
        for (Object[] row : rows) {
            DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bd_material");
            d.set("status", row[0]);
            d.set("enable", row[1]);
            BatchExcuteHelper.batchSave(List.of(d), 1, 1);
        }
        assertEquals(1, QueryServiceHelper.query("bd_material", "id", MulSelectBasisHelper.auditAndEnableFilter().toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bd_material", "id", MulSelectBasisHelper.auditFilter().toArray()).size());
    }
}
