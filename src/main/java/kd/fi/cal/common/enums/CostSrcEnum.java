/*
 * Holds the single cost source code "A", for expense bills, read through getValue.
 */
package kd.fi.cal.common.enums;

/**
 * @description 成本来源枚举
 * The value is written to the cost record entry's cost source (fcostsrc) when a child bill's cost
 * is updated from an expense bill.
 */
public enum CostSrcEnum {

    EXPBILL("A");

    private String value;

    /**
     * 获取成本来源值
     * @return 成本来源值
     */
    public String getValue(){
        return value;
    }

    CostSrcEnum(String value){
        this.value = value;
    }
}
