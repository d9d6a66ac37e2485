// Stand-in for the host platform: base data services, answered from records in the store (accounting-system business orgs from bd_accountingsys; unit conversions of a material from bd_muconv: material, srcunit, desunit, numerator, denominator; exchange rates from bd_exrate: exratetable, srccurrency, tgtcurrency, effectdate, quotetype (true: target = source / rate), rate).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rows (bizorg, bizacctorg) of the accounting system whose accounting org is one of those given. */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long accountingSysId, Long[] acctOrgIds) {
        QFilter q = new QFilter("id", "=", accountingSysId).and("bizorgentry.bizacctorg", "in", acctOrgIds);
        return QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizorg as bizorg,bizorgentry.bizacctorg as bizacctorg", q.toArray());
    }

    /** The conversion (numerator, denominator) of a material from one unit to another, or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter q = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        return QueryServiceHelper.queryOne("bd_muconv", "numerator,denominator", q.toArray());
    }

    /** The rate in force on the date (exchangeRate, null when none) and its quoteType (false when none). */
    public static Map<String, Object> getExchangeRateMap(long srcCurrency, long tgtCurrency, Long exRateTableId, Date date) {
        DynamicObject rate = getExchangeRate(srcCurrency, tgtCurrency, exRateTableId, date);
        Map<String, Object> map = new HashMap<>();
        map.put("exchangeRate", rate == null ? null : rate.getBigDecimal("rate"));
        map.put("quoteType", rate != null && rate.getBoolean("quotetype"));
        return map;
    }

    /** The rate in force on the date, inverted when stored under the other quote type; null when none. */
    public static BigDecimal getExchangeRateByQuoteType(long srcCurrency, long tgtCurrency, Long exRateTableId, Date date, Boolean quoteType) {
        DynamicObject rate = getExchangeRate(srcCurrency, tgtCurrency, exRateTableId, date);
        if (rate == null || quoteType == null || quoteType == rate.getBoolean("quotetype")) {
            return rate == null ? null : rate.getBigDecimal("rate");
        }
        return BigDecimal.ONE.divide(rate.getBigDecimal("rate"), MathContext.DECIMAL64);
    }

    /** The latest rate effective on or before the date, of the given table (of any table when none is given). */
    private static DynamicObject getExchangeRate(long srcCurrency, long tgtCurrency, Long exRateTableId, Date date) {
        QFilter q = new QFilter("srccurrency", "=", srcCurrency).and("tgtcurrency", "=", tgtCurrency).and("effectdate", "<=", date);
        if (exRateTableId != null) {
            q.and("exratetable", "=", exRateTableId);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate,quotetype", q.toArray(), "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0);
    }
}
