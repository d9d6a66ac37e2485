/*
 * Reads standard cost prices per cost sub-element for bill entries, and picks out which accounting
 * dimensions live on the initial accounting bill's entry. getStandardCost walks the parameter map
 * grouped by org and cost account, resolves each account's cost type, asks InitCalBillHelper for
 * the material's cost info rows and appends one output row per sub-element into an in-memory
 * DataSet. Nothing is shared between calls.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料标准成本查询：按成本账簿的成本类型取物料成本信息（cad_matcostinfo）的子要素标准单价
 */
public class StandardCostHelper {

    /**
     * The aliases are the names getStandardCost reads back from each cost info row; the entry's
     * standardcost column is exposed as standardprice.
     */
    private static final String MATCOSTINFO_FIELDS = "entryentity.element as element,entryentity.subelement as subelement,entryentity.standardcost as standardprice";

    /**
     * 核算维度字符串中初始核算单分录上存在的维度，按字符串中的顺序
     * @param calDimensionStr 逗号分隔的核算维度
     * @return
     */
    public static Set<String> getCalDimensionSet(String calDimensionStr) {
        Set<String> calDimensionSet = new LinkedHashSet<>(16);
        if (StringUtils.isEmpty(calDimensionStr)) {
            return calDimensionSet;
        }
        MainEntityType initcalbillEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        // Names are split on commas and trimmed, so "material, lot" keeps both; a name the bill
        // does not define adds nothing, and a repeated name is kept once by the set.
        for (String calDimension : calDimensionStr.split(",")) {
            calDimension = calDimension.trim();
            IDataEntityProperty property = initcalbillEntityType.findProperty(calDimension);
            // Header fields such as costaccount are left out: the caller reads each dimension on the entry.
            if (property != null && property.getParent() != null && "entryentity".equals(property.getParent().getName())) {
                calDimensionSet.add(calDimension);
            }
        }
        return calDimensionSet;
    }

    /**
     * 查询分录的物料标准成本
     * @param paramsMap key = 核算组织id_成本账簿id，value = 各分录的参数（uniqueID、invorg、date、material 及核算维度）
     * @param isAllDim 调用方传 false，此处不区分
     * @return 每个子要素一行：element、subelement、entryid、material、standardprice
     */
    public DataSet getStandardCost(Map<String, List<Map<String, Object>>> paramsMap, boolean isAllDim) {
        // The column order here must match the order of values appended below.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
                new Field("entryid", DataType.LongType), new Field("material", DataType.LongType), new Field("standardprice", DataType.BigDecimalType)});
        DataSetBuilder builder = Algo.create(StandardCostHelper.class.getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<String, List<Map<String, Object>>> entry : paramsMap.entrySet()) {
            // The key has the form orgId_costAccountId and everything after the first underscore
            // is the account id, so "10_20" gives "20"; a key with no underscore gives the whole
            // key because indexOf returns -1.
            String costAccountId = entry.getKey().substring(entry.getKey().indexOf('_') + 1);
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
                    new QFilter("id", "=", toLong(costAccountId)).toArray());
            // An account that cannot be found skips every entry grouped under it, so those entries
            // get no rows.
            if (costAccount == null) {
                continue;
            }
            long costTypeId = costAccount.getLong("costtype");
            for (Map<String, Object> param : entry.getValue()) {
                // A missing material reads as 0 through toLong; the date parameter must already be
                // a Date or the cast below throws ClassCastException.
                long materialId = toLong(param.get("material"));
                // Dimensions the parameters do not carry match cost records without version or auxiliary property.
                for (DynamicObject costInfo : InitCalBillHelper.queryOneMatCostInfo(costTypeId, materialId, toLong(param.get("mversion")),
                        toLong(param.get("assist")), MATCOSTINFO_FIELDS, (Date) param.get("date"))) {
                    // One row per cost info record, so an entry whose material has three
                    // sub-elements yields three rows sharing its uniqueID as entryid.
                    builder.append(new Object[]{costInfo.getLong("element"), costInfo.getLong("subelement"),
                            toLong(param.get("uniqueID")), materialId, costInfo.getBigDecimal("standardprice")});
                }
            }
        }
        // With no matches the DataSet is empty but still carries the five-column row meta.
        return builder.build();
    }

    /**
     * A Number is truncated with longValue, null or an empty string gives 0, and any other string
     * must parse as a long or NumberFormatException is thrown.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || StringUtils.isEmpty(value.toString()) ? 0L : Long.parseLong(value.toString());
    }
}
