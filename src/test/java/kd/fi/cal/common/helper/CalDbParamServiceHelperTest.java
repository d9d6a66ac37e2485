/*
 * Checks CalDbParamServiceHelper reads of cal_dbparam key/value rows, each optionally scoped to a
 * bos_org. Setup saves org 100 and two p_rate rows: a global one holding 1.5 and one for org 100
 * holding 2.5. One test covers defaults for missing keys and conversion to each type. The other
 * covers org precedence, the key-plus-org map, and an update becoming visible to a later read.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.constant.CalDbParamConstant;

class CalDbParamServiceHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100L);
        SaveServiceHelper.save(new DynamicObject[] {org});
        // A row with no org; the key-org map lists it with org suffix 0.
        param("p_rate", "1.5", null);
        param("p_rate", "2.5", org);
    }

    private static void param(String key, String value, DynamicObject org) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("cal_dbparam");
        p.set("key", key);
        p.set("value", value);
        if (org != null) {
            p.set("org", org);
        }
        SaveServiceHelper.save(new DynamicObject[] {p});
    }

    @Test
    void missingKeyIsSavedWithItsDefault() {
        String key = CalDbParamConstant.COMMON_SPLITBATCHNUM;
        // COMMON_SPLITBATCHNUM has no row, so the first read returns its default of 1000 and
        // stores it. The exists check proves the write, and getLong then reads the stored value.
        assertEquals(Integer.valueOf(1000), CalDbParamServiceHelper.getInteger(key));
        assertTrue(QueryServiceHelper.exists("cal_dbparam", new QFilter("key", "=", key).toArray()));
        assertEquals(Long.valueOf(1000), CalDbParamServiceHelper.getLong(key));
        // An unknown key with a null default yields null, and getBoolean on an unknown key yields
        // false.
        assertNull(CalDbParamServiceHelper.getString("no_such_key", null));
        assertFalse(CalDbParamServiceHelper.getBoolean("no_such_key"));
    }

    @Test
    void orgRecordWinsAndUpdateClearsTheCache() {
        // Asking for org "100" returns the org row's 2.5 rather than the global 1.5.
        assertEquals(new BigDecimal("2.5"), CalDbParamServiceHelper.getBigDecimal("p_rate", "100"));
        // Map keys join the key and the org id, using 0 for the global row, which gives "p_rate0"
        // and "p_rate100".
        assertEquals("1.5", CalDbParamServiceHelper.getKeyOrgValueMap("p_rate").get("p_rate0"));
        assertEquals("2.5", CalDbParamServiceHelper.getKeyOrgValueMap("p_rate").get("p_rate100"));
        // The next read must see "true" instead of the 2.5 read above, so any value kept from that
        // earlier read has to be dropped by the update.
        CalDbParamServiceHelper.updateParam("p_rate", "true", 100L);
        assertTrue(CalDbParamServiceHelper.getBoolean("p_rate", "100"));
        assertEquals("true", QueryServiceHelper.queryOne("cal_dbparam", "value",
                new QFilter("org", "=", 100L).toArray()).getString("value"));
    }
}
