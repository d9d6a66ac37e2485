/*
 * Recognizes the period comparison type IDs that count as custom.
 */
package kd.fi.cal.common.constant;

public class CalPeriodCustomCompareConst {

    public final static String CAL_PREPERIOD = "1889913855992588288";//核算期间（前一期间）

    public final static String CAL_CURPERIOD = "1889914094103231488";//核算期间（当前期间）

    public final static String CAL_NEXTPERIOD = "1889913486189198336";//核算期间（下一期间）

    public final static String CAL_WF_CURPERIOD = "2092853203011206144";


    /**
     * A string switch over the four ID constants returns true on an exact match and false for any
     * other text; a null compareType throws NullPointerException, since a switch on a String
     * dereferences it.
     */
    public static boolean isCustomCompare(String compareType) {
        boolean isCustom = false;
        switch(compareType){
            case CalPeriodCustomCompareConst.CAL_PREPERIOD:
            case CalPeriodCustomCompareConst.CAL_CURPERIOD:
            case CalPeriodCustomCompareConst.CAL_NEXTPERIOD:
            case CalPeriodCustomCompareConst.CAL_WF_CURPERIOD:
                isCustom = true;
                break;
            default:
                break;
        }
        return isCustom;
    }

}
