/*
 * Holds the one cost adjustment difference type, code "A", with a description loaded from
 * localized resources.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 成本调整差异类型枚举
 */
public enum CostAdjustBillDiffTypeEnum {

    /**
     * A constant's arguments may call a static method but may not read a static field, so the
     * description is fetched through getOrderDiff.
     */
    ORDER_DIFF("A", getOrderDiff());

    private static String getOrderDiff() {
        return ResManager.loadKDString("订单差异","CostAdjustBillDiffTypeEnum_0","fi-cal-common",new Object[0]);
    }

    private String value;
    private String desc;

    /**
     * 获取差异类型值
     * @return 差异类型值
     */
    public String getValue(){
        return value;
    }

    CostAdjustBillDiffTypeEnum(String value, String desc){
        this.value = value;
        this.desc = desc;
    }
}
