/*
 * Tests bill numbering from code rules, the gray licence check, metric recording into
 * bos_bizmetrics, and unit conversion rates read from bd_muconv.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.ParamsHelperTest.rec;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/** Bill numbers, gray licence, metrics and unit rates: helpers that hand on to one host service each. */
class ServiceCallHelpersTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void billNoFromCodeRule() {
        // With prefix CA, length 6 and counter 0, each call raises the counter and pads it to six
        // digits. The static and instance calls share the rule, so the second number is CA000002.
        rec("bos_coderule", "bizobject", "cal_costadjustbill", "prefix", "CA", "length", 6, "counter", 0);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        assertEquals("CA000001", BillNoHelper.getBillNo("cal_costadjustbill", bill, "100"));
        assertEquals("CA000002", new BillNoHelper().getBillNo("cal_costadjustbill"));
        long before = System.currentTimeMillis();
        // cal_initbill has no code rule. The static variant then returns the current time in
        // milliseconds as a string, and the instance variant returns null.
        long fallback = Long.parseLong(BillNoHelper.getBillNo("cal_initbill", bill, "100"));
        assertTrue(fallback >= before && fallback <= System.currentTimeMillis());
        assertNull(new BillNoHelper().getBillNo("cal_initbill"));
    }

    @Test
    void grayLicenceIsNeverGranted() {
        assertFalse(LicenseCheckHelper.checkGrayLicense("cal_feature_x"));
        assertFalse(LicenseCheckHelper.checkGrayLicense(null));
    }

    @Test
    void metricIsKeptAndFailureSwallowed() {
        Date day = new Date(1_700_000_000_000L);
        CalBizMetricsHelper.record("costcalc", day, Map.of("org", "1"), 3.0);
        CalBizMetricsHelper.record("costcalc", Map.of("org", "2"), 1.0);
        // A null date makes this call fail, and the failure is swallowed without an exception, so
        // only the first two metrics are kept.
        CalBizMetricsHelper.record("costcalc", null, Map.of("org", "3"), 5.0);
        DynamicObjectCollection kept = QueryServiceHelper.query("bos_bizmetrics", "app,form,number,bizdate,labels,value", null);
        assertEquals(2, kept.size());
        DynamicObject m = kept.get(0);
        // app is "cal", form is the metric name, number is "fi_cal_" plus the name, labels is the
        // map's toString form, and value is the double as a string.
        assertEquals("cal|costcalc|fi_cal_costcalc|" + day.getTime() + "|{org=1}|3.0", String.join("|", m.getString("app"),
                m.getString("form"), m.getString("number"), "" + m.getDate("bizdate").getTime(), m.getString("labels"), m.getString("value")));
        // When no date is passed, the metric is dated today with milliseconds cut to zero.
        Date today = kept.get(1).getDate("bizdate");
        assertEquals(java.time.LocalDate.now(), today.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        assertEquals(0, today.getTime() % 1000);
    }

    @Test
    void unitRate() {
        rec("bd_muconv", "material", 1L, "srcunit", 10L, "desunit", 11L, "numerator", 12, "denominator", 1);
        rec("bd_muconv", "material", 1L, "srcunit", 11L, "desunit", 12L, "numerator", 2, "denominator", 3);
        // The rate is numerator divided by denominator at scale 10: 12/1 gives 12.0000000000 and
        // 2/3 rounds to 0.6666666667.
        assertEquals(new BigDecimal("12.0000000000"), BillUnitAndQtytHelper.getUnitRateConv(1L, 10L, 11L));
        assertEquals(new BigDecimal("0.6666666667"), BillUnitAndQtytHelper.getUnitRateConv(1L, 11L, 12L));
        // A conversion saved only for the opposite direction gives zero, as does a null material,
        // while equal source and target units give one.
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(1L, 11L, 10L));
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(null, 10L, 11L));
        assertEquals(BigDecimal.ONE, BillUnitAndQtytHelper.getUnitRateConv(2L, 10L, 10L));
    }
}
