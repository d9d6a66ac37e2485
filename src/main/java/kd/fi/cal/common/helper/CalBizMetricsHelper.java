/*
 * Records a business metric under app "cal", with the metric number "fi_cal_" plus the form. The
 * first overload dates the metric to the start of today. Any exception from recording is logged
 * and swallowed.
 */
package kd.fi.cal.common.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CalBizMetricsHelper {
    private static final Log logger = LogFactory.getLog(CalBizMetricsHelper.class);

    private static final String APP = "cal";
    private static final String NUMBER_PREFIX = "fi_cal_";

    public static void record(String form, Map<String, String> labels, double value){
        // Midnight of the current day in the server's default time zone.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        record(form, today, labels, value);
    }

    public static void record(String form, Date bizDate, Map<String, String> labels, double value){
        // A failed metric write never reaches the caller.
        try {
            BizMetricsServiceHelper.record(APP, form, NUMBER_PREFIX + form, bizDate, labels, value);
        }catch (Exception e){
            logger.error("CalBizMetricsHelper record error, form={}", form, e);
        }
    }

}
