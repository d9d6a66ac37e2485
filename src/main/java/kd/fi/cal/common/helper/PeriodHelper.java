/*
 * Reads cost account periods from the period settings (cal_sysctrlentity) and compares periods.
 * Every query goes through queryPeriods, which adds a non-empty current period condition and
 * selects the same aliased fields. Callers can therefore read costaccount, id, begindate, enddate,
 * periodyear and periodnumber by those names. Only the current-period methods also require
 * isenabled.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

/**
 * 成本账簿期间帮助类：当前期间取自核算期间设置（cal_sysctrlentity），分录的 isenabled 表示已结束初始化
 */
public class PeriodHelper {

    /**
     * The aliases flatten the entry fields into the names that getCurrentPeriods and
     * compare2period read.
     */
    private static final String PERIOD_FIELDS = "entry.costaccount as costaccount,entry.currentperiod as id,"
            + "entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate,"
            + "entry.currentperiod.periodyear as periodyear,entry.currentperiod.periodnumber as periodnumber";

    /**
     * 已结束初始化的成本账簿的当前期间，按成本账簿ID分组；未结束初始化或未设置当前期间的账簿不在其中
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> periods = new HashMap<>(CommonConstant.INIT_SIZE);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return periods;
        }
        QFilter q = new QFilter("entry.costaccount", "in", costAccountIds);
        q.and("entry.isenabled", "=", true);
        for (DynamicObject period : queryPeriods(q)) {
            // If an account has several matching rows, the last one returned wins.
            periods.put(period.getLong("costaccount"), period);
        }
        return periods;
    }

    /**
     * 成本账簿的当前期间，未结束初始化时为null
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        if (costAccountId == null) {
            return null;
        }
        QFilter q = new QFilter("entry.costaccount", "=", costAccountId);
        q.and("entry.isenabled", "=", true);
        DynamicObjectCollection periods = queryPeriods(q);
        // With several rows, the first one returned is used.
        return periods.isEmpty() ? null : periods.get(0);
    }

    public static boolean isEndInit(long costAccountId) {
        return getCurrentPeriod(costAccountId) != null;
    }

    /**
     * 成本账簿的启用期间：未结束初始化前设置的当前期间即启用期间；未设置当前期间时为null
     */
    public static DynamicObject getStartPeriod(long costAccountId) {
        // There is no isenabled condition, so a row is returned whether or not initialization has
        // ended.
        DynamicObjectCollection periods = queryPeriods(new QFilter("entry.costaccount", "=", costAccountId));
        return periods.isEmpty() ? null : periods.get(0);
    }

    /**
     * 按年度、期间号比较两个期间：p1早于p2返回-1，相同返回0，晚于返回1；任一为空返回0
     */
    public static int compare2period(DynamicObject p1, DynamicObject p2) {
        // A null on either side counts as equal, so callers cannot tell "same period" from
        // "missing".
        if (p1 == null || p2 == null) {
            return 0;
        }
        // The year decides first and the period number only breaks ties. Example: year 5 period 12
        // against year 6 period 1 gives -1.
        int result = Integer.compare(p1.getInt("periodyear"), p2.getInt("periodyear"));
        if (result == 0) {
            result = Integer.compare(p1.getInt("periodnumber"), p2.getInt("periodnumber"));
        }
        return Integer.signum(result);
    }

    private static DynamicObjectCollection queryPeriods(QFilter q) {
        // This adds to the caller's QFilter itself, so the filter passed in is changed. Rows with
        // no current period (id 0) are dropped.
        q.and("entry.currentperiod", "!=", 0L);
        return QueryServiceHelper.query("cal_sysctrlentity", PERIOD_FIELDS, new QFilter[]{q});
    }
}
