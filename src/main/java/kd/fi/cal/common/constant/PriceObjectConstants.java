/*
 * One-letter codes A through N for cost calculation objects, each letter used once, plus a test
 * for whether a code is in the inbound group.
 */
package kd.fi.cal.common.constant;

import java.util.HashSet;
import java.util.Set;

/**
 * @description 成本计算对象常量
 */
public class PriceObjectConstants {
    public static final String IN_CALCULATE = "A";//计算入库成本
    public static final String IN_EXPBILLCOST = "B";//出库成本更新
    public static final String SYNC_BIZBILL = "C";//入账单据同步
    public static final String LOOP_IN_BILL = "D";//循环入单据
    public static final String ZERO_PRICE = "E";//零成本调整
    public static final String REWORK_BILL = "F";//返工单据
    public static final String INTER_ORG_TRAN = "G";//组织间调拨
    public static final String BALANCE_NEGATIVEPRICE = "H";//负单价调整
    public static final String NOSRC_OUT_RETURN = "I";//无来源出库退回
    public static final String EXTERNAL_SYSTEM = "J";//外部系统
    public static final String BALANCE_NEGATIVEQTY = "M";//负数量调整

    /**
     * F and K both carry the rework label, and both count as inbound in checkInPriceObject.
     */
    public static final String REWORK_BILL_K = "K";//返工单据
    public static final String AVG_PRICE_L = "L";//均价
    public static final String PROFITCENTER_N = "N";//利润中心
    
    
    /**
     * 根据计算对象判断是否是入库单据
     * @param priceObject 成本计算对象
     * @return 返回true表示是入库单据，否则为false
     */
    public static boolean checkInPriceObject(String priceObject) {
        // A new set of eleven codes is built on each call; G, J and N are left out, so "G" returns
        // false and "A" returns true. A null priceObject returns false, since HashSet.contains
        // accepts null.
        boolean inPriceObject = true;
        Set<String> inPriceObjectSet = new HashSet<String>(16);
        inPriceObjectSet.add(IN_CALCULATE);
        inPriceObjectSet.add(IN_EXPBILLCOST);
        inPriceObjectSet.add(SYNC_BIZBILL);
        inPriceObjectSet.add(LOOP_IN_BILL);
        inPriceObjectSet.add(ZERO_PRICE);
        inPriceObjectSet.add(REWORK_BILL);
        inPriceObjectSet.add(BALANCE_NEGATIVEPRICE);
        inPriceObjectSet.add(NOSRC_OUT_RETURN);
        inPriceObjectSet.add(REWORK_BILL_K);
        inPriceObjectSet.add(AVG_PRICE_L);
        inPriceObjectSet.add(BALANCE_NEGATIVEQTY);

        if (!inPriceObjectSet.contains(priceObject)) {
            inPriceObject = false;
        }
        return inPriceObject;
    }
    
}
