/*
 * Keeps and edits the comma-delimited price source text of a cost record entry. All three edit
 * methods first run the text through splitValues, which trims the parts and drops blanks and
 * repeats. They then add, remove or test a code and join the list again with commas.
 * getDesignatedByCostPriceSource decides the designated flag from the codes present.
 */
package kd.fi.cal.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description 单价来源类型枚举
 * A cost record entry keeps its price sources as one comma-delimited text, each source once, in
 * the order they were added, for example "A,C".
 */
public enum CostPriceSourceTypeEnum {

    PAY_ABLE_SPECIFICATION("A", "1"),
    FEE_TEMP_SPECIFICATION("B", "1"),
    FEE_SHARE_SPECIFICATION("C", "1");

    private static final String SEPARATOR = ",";

    private String value;
    /** "1" when a source of this type makes the entry cost designated, else "0". */
    private String designated;

    CostPriceSourceTypeEnum(String value, String designated){
        this.value = value;
        this.designated = designated;
    }

    public String getValue(){
        return value;
    }

    public String getDesignated(){
        return designated;
    }

    /**
     * 追加单价来源类型，已存在时不重复追加
     */
    public static String getCostPriceSourceValue(String costPriceSource, String addValue) {
        // Example: "A,C" with addValue "B" gives "A,C,B", while "A,C" with "A" comes back as
        // "A,C". A null or blank addValue leaves the list as it is.
        List<String> values = splitValues(costPriceSource);
        if (addValue != null && !addValue.trim().isEmpty() && !values.contains(addValue)) {
            values.add(addValue);
        }
        return String.join(SEPARATOR, values);
    }

    /**
     * 删除单价来源类型
     */
    public static String getDeleteCostPriceSourceValue(String costPriceSource, String deleteValue) {
        List<String> values = splitValues(costPriceSource);
        // splitValues has already removed repeats, so this removes the only match. For example,
        // "A,B,C" less "B" gives "A,C". A null source gives "".
        values.remove(deleteValue);
        return String.join(SEPARATOR, values);
    }

    /**
     * 单价来源类型中任一类型为指定成本时返回"1"，否则返回"0"
     */
    public static String getDesignatedByCostPriceSource(String costPriceSource) {
        List<String> values = splitValues(costPriceSource);
        // All three constants carry "1", so any known code gives "1". For example, "X,Y" gives
        // "0", and null or "" gives "0".
        for (CostPriceSourceTypeEnum type : CostPriceSourceTypeEnum.values()) {
            if (values.contains(type.getValue()) && "1".equals(type.getDesignated())) {
                return "1";
            }
        }
        return "0";
    }

    private static List<String> splitValues(String costPriceSource) {
        List<String> values = new ArrayList<>();
        // Null yields an empty list, which the callers join to "".
        if (costPriceSource == null) {
            return values;
        }
        for (String value : Arrays.asList(costPriceSource.split(SEPARATOR))) {
            // Example: " A, ,A,C" becomes [A, C], keeping the order of first appearance.
            if (!value.trim().isEmpty() && !values.contains(value.trim())) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
