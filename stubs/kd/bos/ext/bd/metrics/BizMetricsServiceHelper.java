// Stand-in for the host platform: business metrics; each one recorded is kept as a record (bos_bizmetrics: app, form, number, bizdate, labels, value).
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class BizMetricsServiceHelper {

    /** Keeps the metric; a metric without a number or business date is refused. */
    public static void record(String app, String form, String number, Date bizDate, Map<String, String> labels, double value) {
        if (StringUtils.isEmpty(number) || bizDate == null) {
            throw new KDBizException("A metric needs a number and a business date.");
        }
        DynamicObject metric = BusinessDataServiceHelper.newDynamicObject("bos_bizmetrics");
        metric.set("app", app);
        metric.set("form", form);
        metric.set("number", number);
        metric.set("bizdate", bizDate);
        metric.set("labels", labels == null ? null : new LinkedHashMap<>(labels));
        metric.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{metric});
    }
}
