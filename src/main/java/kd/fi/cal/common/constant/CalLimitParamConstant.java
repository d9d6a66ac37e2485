/*
 * Keeps default values for limit parameters, filled by the static block when the class loads; both
 * keys default to the text "10000", not a number.
 */
package kd.fi.cal.common.constant;

import java.util.HashMap;
import java.util.Map;

public class CalLimitParamConstant {

    private static Map<String, String> keyDefaultValueMap = new HashMap<>(CommonConstant.INIT_SIZE);

    public static final String LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST = "LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST";
    public static final String LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE = "LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE";
    static {
        keyDefaultValueMap.put(LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST,"10000");
        keyDefaultValueMap.put(LIMITS_ENTRY_QUERY_CAL_IN_CALCULATE,"10000");
    }

    /**
     * Returns the shared map itself, not a copy, so a caller's put changes the defaults for every
     * later caller.
     */
    public static Map<String, String> getKeyDefaultValueMap() {
        return keyDefaultValueMap;
    }

}
