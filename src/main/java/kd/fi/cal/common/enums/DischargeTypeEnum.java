/*
 * Lists the estimate write-back methods by code: A is adjust by difference, B is write back once
 * at the start of the period, and C is write back when the invoice arrives. Each description is
 * loaded from localized resources in fi-cal-common while the enum is initialised. Only the code is
 * exposed, through getValue.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 暂估冲回方式枚举
 */
public enum DischargeTypeEnum {

    UNCLEAR("A", getUnclear()),
    BEGINPERIODCLEAR("B", getBeginPeriodClear()),
    BILLCOMECLEAR("C", getBillComeClear());

    /**
     * The constants' arguments cannot read static fields, so each description comes from its own
     * static method.
     */
    private static String getUnclear() {
        return ResManager.loadKDString("差额调整","DischargeTypeEnum_0","fi-cal-common",new Object[0]);
    }

    private static String getBeginPeriodClear() {
        return ResManager.loadKDString("月初一次冲回","DischargeTypeEnum_1","fi-cal-common",new Object[0]);
    }

    private static String getBillComeClear() {
        return ResManager.loadKDString("单到冲回","DischargeTypeEnum_2","fi-cal-common",new Object[0]);
    }

    private String value;
    private String desc;

    /**
     * 获取冲回方式值
     * @return 冲回方式值
     */
    public String getValue(){
        return value;
    }

    DischargeTypeEnum(String value, String desc){
        this.value = value;
        this.desc = desc;
    }
}
