/*
 * Saves three bills and three group records whose entry rows point at bill entries, then calls
 * cleanUpBizGroupRecord with record ids, bill ids per entity and entry ids per entity. Entries of
 * bill 1, in status A, are removed, while those of bill 2, in status C, stay. A record left with a
 * single entry is deleted as a whole, as record 500 shows.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class BizGroupRecordHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        bill("im_purinbill", 1L, "A", 11L);
        bill("im_purinbill", 2L, "C", 21L, 22L);
        bill("im_adjustbill", 3L, "A", 31L);
        record(500L, 11L, "0", 21L, "1");
        record(501L, 21L, "0", 22L, "1", 11L, "1");
        record(502L, 31L, "0", 22L, "1");
    }

    /**
     * Entry ids are set explicitly so that group records can refer to them through bizentryid.
     */
    private static void bill(String entity, long id, String status, long... entryIds) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(entity);
        b.set("id", id);
        b.set("billstatus", status);
        for (long e : entryIds) {
            b.getDynamicObjectCollection("billentry").addNew().set("id", e);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
    }

    /** A group record; rows are bizentryid, type pairs. */
    private static void record(long id, Object... rows) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
        r.set("id", id);
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
            row.set("bizentryid", rows[i]);
            row.set("type", rows[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
    }

    /**
     * Reloads from storage, so the count reflects what the helper saved rather than the objects
     * built in setUp.
     */
    private static DynamicObjectCollection entries(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "im_bgrecord").getDynamicObjectCollection("entryentity");
    }

    @Test
    void entriesOfUnapprovedBillsAreRemoved() {
        // Entry 99 is asked for but not found: it is removed too. Bill 3 is of an entity not checked.
        assertTrue(BizGroupRecordHelper.cleanUpBizGroupRecord(Set.of(500L, 501L, 502L),
                Map.of("im_purinbill", Set.of(1L, 2L), "im_adjustbill", Set.of(3L)),
                Map.of("im_purinbill", new HashSet<>(Set.of(11L, 21L, 22L, 99L)), "im_adjustbill", new HashSet<>(Set.of(31L)))));
        // Record 500 loses entry 11 of bill 1 and keeps only 21, after which the whole record is
        // gone. 501 drops 11 and keeps 21 and 22. 502 keeps 31 because adjust bills are not
        // checked.
        assertNull(BusinessDataServiceHelper.loadSingle(500L, "im_bgrecord"));
        assertEquals(2, entries(501L).size());
        assertEquals(2, entries(502L).size());
        // The caller's entry id set is changed in place; any failure comes back as a KDBizException.
        assertThrows(KDBizException.class, () -> BizGroupRecordHelper.cleanUpBizGroupRecord(Set.of(501L), Map.of("im_purinbill", Set.of(2L)),
                Map.of("im_purinbill", Set.of(21L))));
    }
}
