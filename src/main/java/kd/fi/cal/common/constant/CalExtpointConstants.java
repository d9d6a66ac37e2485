/*
 * String keys naming extension points for cost accounting; each constant's value is the same text
 * as its name, except that the value of CALINTIME_CALMOVEGROUPCOST carries an extra FI_CAL_
 * prefix.
 */
package kd.fi.cal.common.constant;

public class CalExtpointConstants {

    public static final String CALINTIME_CALMOVEGROUPCOST = "FI_CAL_CALINTIME_CALMOVEGROUPCOST";

    /**
     * This key and FI_CAL_GROUPBILLTYPEEX_EXCLUDE both end in _EXCLUDE but are distinct strings,
     * so they select different extension points.
     */
    public static final String FI_CAL_GROUPCOSTACCT_EXCLUDE = "FI_CAL_GROUPCOSTACCT_EXCLUDE";

    public static final String FI_CAL_WRITEOFF ="FI_CAL_WRITEOFF";


    /**
     * 业务单据同步扩展点
     */
    public static final String FI_CAL_SYNCBIZBILLEX = "FI_CAL_SYNCBIZBILLEX";



    public static final String FI_CAL_FALLPRICEEX ="FI_CAL_FALLPRICEEX";



    public static final String FI_CAL_STOCKSUMRPT_PRINT = "FI_CAL_STOCKSUMRPT_PRINT";

    public static final String FI_CAL_STOCKDETAILRPT_PRINT = "FI_CAL_STOCKDETAILRPT_PRINT";


    /**
     * 利润中心扩展
     */

    public static final String FI_CAL_PROFITCENTER_COSTRECORD = "FI_CAL_PROFITCENTER_COSTRECORD";


    /**
     * 核算方案扩展
     */
    public static final String FI_CAL_ACCOUNTFRM_EX = "FI_CAL_ACCOUNTFRM_EX";

    public static final String FI_CAL_GROUPBILLTYPEEX_EXCLUDE = "FI_CAL_GROUPBILLTYPEEX_EXCLUDE";


}
