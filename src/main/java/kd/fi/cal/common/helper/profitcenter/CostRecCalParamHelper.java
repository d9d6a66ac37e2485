/*
 * Stores cost-recognition calculation parameters as JSON arrays whose values are identified by
 * position, and reads them back by name. A comma-separated key list is mapped through a fixed
 * table of typed fields into a row layout. A field's position in that layout is the index into the
 * value list, and the value found there is converted to the field's declared type. Several lists
 * can be joined with "##" into one string, and getParamValuesByFailStr rewrites the tail of each
 * list to record a failed head and entry id.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cal.common.constant.CommonConstant;

public class CostRecCalParamHelper {
    /**
     * Built once when the class loads and only read afterwards; keys absent from this table are
     * ignored when a key list is turned into a row layout.
     */
    private static Map<String, Field> keyFieldMap = getStringFieldMap();

    public static String serParamValues2Str(List<Object> paramValues) {
        return SerializationUtils.toJsonString(paramValues);
    }

    public static List<Object> fromStr2ParamValues(String paramValuesStr) {
        // Null or empty text yields an empty list rather than null, so callers can test isEmpty
        // directly.
        if (StringUtils.isEmpty(paramValuesStr)) {
            return new ArrayList<Object>(0);
        }
        return SerializationUtils.fromJsonString(paramValuesStr, List.class);
    }

    public static <T> T getParamValue(String paramKey, List<Object> paramValuesList, String fieldKey) {

        // The list is pushed through the same JSON round trip used for stored strings, so
        // in-memory lists and deserialized ones reach the type conversions below in the same form.
        paramValuesList = fromStr2ParamValues(serParamValues2Str(paramValuesList));
        if (paramValuesList.isEmpty()) {
            return null;
        }

        // Field positions come from the key list, not from the order of keyFieldMap. Example:
        // paramKey "isvirtual,xyz,pricetype" gives the fields isvirtual and pricetype, because xyz
        // is not in the table, so pricetype reads element 1 of the list.
        RowMeta rowMeta = createRowMeta(paramKey);
        Field field = rowMeta.getField(fieldKey, false);
        int fieldIndex = rowMeta.getFieldIndex(fieldKey, false);

        // A field index past the end of the value list, or a negative one, gives null instead of
        // an exception.
        if (fieldIndex > paramValuesList.size() - 1 || fieldIndex < 0) {
            return null;
        }

        Object paramValue = paramValuesList.get(fieldIndex);
        T value;
        DataType fieldType = field.getDataType();
        // Numbers may arrive as Integer or Long regardless of the field's type, so they are
        // converted to match it. A Long for a date or timestamp field is taken as epoch
        // milliseconds, and any other combination is returned as is through an unchecked cast.
        if (fieldType instanceof LongType && paramValue instanceof Integer) {
            value = (T) Long.valueOf(((Integer) paramValue).intValue());

        } else if (fieldType instanceof IntegerType && paramValue instanceof Long) {
            value = (T) Integer.valueOf(((Long) paramValue).intValue());

        } else if (fieldType instanceof BigDecimalType && paramValue instanceof Integer) {
            value = (T) new BigDecimal((Integer) paramValue);

        } else if (fieldType instanceof BigDecimalType && paramValue instanceof Long) {
            value = (T) new BigDecimal((Long) paramValue);

        } else if ((fieldType instanceof DateType || fieldType instanceof TimestampType)
                && paramValue instanceof Long) {
            value = (T) new Date((Long) paramValue);

        } else {
            value = (T) paramValue;
        }

        return value;
    }

    private static RowMeta createRowMeta(String paramKey) {

        String[] paramKeys = paramKey.split(",");
        List<Field> fields = new ArrayList<Field>(16);

        for (String key : paramKeys) {
            // Empty keys, such as those left by doubled commas, are skipped.
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            Field curField = keyFieldMap.get(key);
            if (curField != null) {
                fields.add(curField);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));

    }

    private static Map<String, Field> getStringFieldMap() {
        Map<String, Field> keyFieldMap = new HashMap<String, Field>(CommonConstant.INIT_SIZE);
        keyFieldMap.put("isvirtual", new Field("isvirtual", DataType.BooleanType));
        keyFieldMap.put("intercompany",
                new Field("intercompany", DataType.BooleanType));
        keyFieldMap.put("pricetype", new Field("pricetype", DataType.StringType));
        keyFieldMap.put("settlepricesrc",
                new Field("settlepricesrc", DataType.StringType));
        keyFieldMap.put("ratio", new Field("ratio", DataType.BigDecimalType));
        keyFieldMap.put("fixedprice",
                new Field("fixedprice", DataType.BigDecimalType));
        keyFieldMap.put("currency", new Field("currency", DataType.LongType));
        keyFieldMap.put("unit", new Field("unit", DataType.LongType));
        keyFieldMap.put("addPrice",
                new Field("addPrice", DataType.BigDecimalType));
        keyFieldMap.put("addtaxandprice",
                new Field("addtaxandprice", DataType.BigDecimalType));
        keyFieldMap.put("costpricesource",
                new Field("costpricesource", DataType.StringType));
        keyFieldMap.put("ismaterialcost",
                new Field("ismaterialcost", DataType.BooleanType));
        keyFieldMap.put("isintersettle",
                new Field("isintersettle", DataType.BooleanType));
        keyFieldMap.put("failheadid",
                new Field("failheadid", DataType.LongType));
        keyFieldMap.put("failentryid",
                new Field("failentryid", DataType.LongType));
        keyFieldMap.put("failtype",
                new Field("failtype", DataType.StringType));
        return keyFieldMap;
    }


    public static void getProOrgParamList(String calparamstr, List<Object> paramOrgValuesList,
            List<Object> paramProValuesList) {
        // The third comma-separated token is the price type. The whole token list, minus empty
        // tokens, is appended as strings to the organisation list for "0" or to the profit-center
        // list for "1"; any other type adds nothing.
        String[] calparamstrs = calparamstr.split(",");
        if (calparamstrs != null && calparamstrs.length > 0) {
            String pricetype = calparamstrs[2];
            // 内部组织的结算价格
            if ("0".equals(pricetype)) {
                for (String calparam : calparamstrs) {
                    if (!kd.bos.util.StringUtils.isEmpty(calparam)) {
                        paramOrgValuesList.add(calparam);
                    }
                }
            } 
            // 利润中心的虚拟结算价格
            else if ("1".equals(pricetype)) {
                for (String calparam : calparamstrs) {
                    if (!kd.bos.util.StringUtils.isEmpty(calparam)) {
                        paramProValuesList.add(calparam);
                    }
                }
            }

        }
    }

    public static boolean isInnerOrgSettlePrice(String calParamKey, List<Object> profitPriceCalParamValues) {
        String priceType = CostRecCalParamHelper.getParamValue(calParamKey, profitPriceCalParamValues,
                "pricetype");
        // A missing price type gives null and so false.
        return "0".equals(priceType);
    }


    public static boolean isProfitPrice(String calParamKey, List<Object> profitPriceCalParamValues) {
        String priceType = CostRecCalParamHelper.getParamValue(calParamKey, profitPriceCalParamValues,
                "pricetype");
        return "1".equals(priceType);
    }

    public static boolean isAcpSettleprice(String calParamKey, List<Object> profitPriceCalParamValues) {
        String settlepricesrc = CostRecCalParamHelper.getParamValue(calParamKey, profitPriceCalParamValues,
                "settlepricesrc");
        // True only for the settlement price source "acp"; a missing value gives false.
        return "acp".equals(settlepricesrc);
    }
    
    /**
     * Parameter lists end with four reserved slots: a boolean, the failed head id, the failed
     * entry id and a status where 2 marks an exception. failStr has the form head_entry; for
     * example, "100_200" writes 100 and 200 into the id slots and false into the boolean slot.
     * Returns null for empty input.
     */
    public static String getParamValuesByFailStr(String failStr,String calparamstr) {
        String resultStr = null;
        if (!StringUtils.isEmpty(calparamstr)) {
            // 多组参数以##分隔
            if (calparamstr.contains("##")) {
                String[] calparamGroups = calparamstr.split("##");
                StringBuilder calparamstrBuilder = new StringBuilder();
                // Java's split drops trailing empty strings, so "abc##" yields a single group and
                // falls outside this branch, leaving the result null.
                if (calparamGroups != null && calparamGroups.length > 1) {
                    for (String calparamGroup : calparamGroups) {
                        if (!StringUtils.isEmpty(calparamGroup)) {
                            List<Object> calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamGroup);

                            // Groups that parse to empty lists are dropped. In this branch the
                            // tail is changed only when failStr is given; otherwise the group is
                            // re-serialized unchanged.
                            if (!calparamstrList.isEmpty()) {
                                // 有失败信息时，在参数末尾写入失败标识
                                if (!StringUtils.isEmpty(failStr)) {
                                    // 记录是异常状态
                                    calparamstrList.set(calparamstrList.size() - 1, 2);
                                    // 失败信息格式：头id_分录id
                                    String[] failStrArr = failStr.split("_");
                                    // 设置失败分录id
                                    calparamstrList.set(calparamstrList.size() - 2, Long.parseLong(failStrArr[1]));
                                    // 设置失败头id
                                    calparamstrList.set(calparamstrList.size() - 3, Long.parseLong(failStrArr[0]));
                                    // 倒数第四位置为false
                                    calparamstrList.set(calparamstrList.size() - 4, false);
                                }

                                String calParamValueStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                                calparamstrBuilder.append(calParamValueStr);
                                calparamstrBuilder.append("##");
                            }
                        }
                    }
                    if (calparamstrBuilder.length() > 0) {
                        // Removes the final "##" separator appended after the last group.
                        resultStr = calparamstrBuilder.substring(0, calparamstrBuilder.length() - 2);
                    }
                }
            }
            // 单组参数
            else {
                List<Object> calparamstrList = CostRecCalParamHelper.fromStr2ParamValues(calparamstr);
                if (!calparamstrList.isEmpty()) {
                    // 记录是异常状态
                    calparamstrList.set(calparamstrList.size() - 1, 2);
                    if (!StringUtils.isEmpty(failStr)) {
                        // 失败信息格式：头id_分录id
                        String[] failStrArr = failStr.split("_");
                        // 设置失败分录id
                        calparamstrList.set(calparamstrList.size() - 2, Long.parseLong(failStrArr[1]));
                        // 设置失败头id
                        calparamstrList.set(calparamstrList.size() - 3, Long.parseLong(failStrArr[0]));
                        // 倒数第四位置为false
                        calparamstrList.set(calparamstrList.size() - 4, false);
                    }
                    resultStr = CostRecCalParamHelper.serParamValues2Str(calparamstrList);
                }
            }
        }
        return resultStr;
    }
}
