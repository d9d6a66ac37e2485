/*
 * Holds one system parameter key, a lowercase string rather than an ID.
 */
package kd.fi.cal.common.constant;

public class CalSysParamConstant {

    public static final String COST_SUM_BILL_TYPE = "costsumbilltype";

}
