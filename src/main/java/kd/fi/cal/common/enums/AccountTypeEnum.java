/*
 * Enumerates costing methods, pairing each one-letter code A to G with a display name loaded
 * through ResManager. The desc field is filled once when the constants are built, while
 * getDesEveryTime loads the name again on every call. getName and getEnumByValue scan values() to
 * map a code back to a name or a constant, and return null when no code matches.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 成本核算方法枚举
 */
public enum AccountTypeEnum {

    /**
     * Each constant fetches its name through a static helper; enum constants may call static
     * methods declared later in the body.
     */
    ADD_AVERAGE("A", getAddAverage()),
    MOVE_WEIGHTED_AVERAGE("B", getMoveWeightedAverage()),
    MOVE_ADD_AVERAGE("C", getMoveAddAverage()),
    STANDARDCOST("D", getStandardCost()),
    FIN_FOUT("E", getFinFout()),
    SPECIAL_ACCT("F", getSpecialAcct()),
    FIN_FOUT_PERIOD("G", getFinFoutPeriod());

    private static String getAddAverage() {
        return ResManager.loadKDString("加权平均法","AccountTypeEnum_0","fi-cal-common",new Object[0]);
    }

    private static String getMoveWeightedAverage() {
        return ResManager.loadKDString("移动加权平均法","AccountTypeEnum_1","fi-cal-common",new Object[0]);
    }

    private static String getMoveAddAverage() {
        return ResManager.loadKDString("实时移动加权平均法","AccountTypeEnum_2","fi-cal-common",new Object[0]);
    }

    private static String getStandardCost() {
        return ResManager.loadKDString("标准成本法","AccountTypeEnum_3","fi-cal-common",new Object[0]);
    }

    private static String getFinFout() {
        return ResManager.loadKDString("先进先出法（实时）","AccountTypeEnum_4","fi-cal-common",new Object[0]);
    }

    private static String getSpecialAcct() {
        return ResManager.loadKDString("个别计价法","AccountTypeEnum_5","fi-cal-common",new Object[0]);
    }

    private static String getFinFoutPeriod() {
        return ResManager.loadKDString("先进先出法（月末）","AccountTypeEnum_6","fi-cal-common",new Object[0]);
    }

    /**
     * Set only by the constructor and never reassigned in this enum.
     */
    private String value;
    private String desc;

    /**
     * 获取成本核算方法值
     * @see AccountTypeEnum
     * @return 方法值
     */
    @SdkDeprecated
    public String getValue(){
        return value;
    }

    public String getDesc(){
        return desc;
    }

    AccountTypeEnum(String value, String desc){
        this.value = value;
        this.desc = desc;
    }

    /**
     * Compares each constant's code to value with equals, so a null or unknown value returns null
     * without throwing; e.g. "B" gives MOVE_WEIGHTED_AVERAGE's desc and "Z" gives null.
     */
    public static String getName(String value) {
        String name = null;
        for (AccountTypeEnum type : AccountTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.desc;
                break;
            }
        }
        return name;
    }

    public String getDesEveryTime() {
        String desc;
        // The keys and texts here repeat the static helpers above, so a changed name text must
        // change in both places; the default branch yields an empty string, but no constant
        // reaches it, since all seven codes have a case.
        switch (value) {
            case "A":
                desc = ResManager.loadKDString("加权平均法","AccountTypeEnum_0","fi-cal-common",new Object[0]);
                break;
            case "B":
                desc = ResManager.loadKDString("移动加权平均法","AccountTypeEnum_1","fi-cal-common",new Object[0]);
                break;
            case "C":
                desc = ResManager.loadKDString("实时移动加权平均法","AccountTypeEnum_2","fi-cal-common",new Object[0]);
                break;
            case "D":
                desc = ResManager.loadKDString("标准成本法","AccountTypeEnum_3","fi-cal-common",new Object[0]);
                break;
            case "E":
                desc = ResManager.loadKDString("先进先出法（实时）","AccountTypeEnum_4","fi-cal-common",new Object[0]);
                break;
            case "F":
                desc = ResManager.loadKDString("个别计价法","AccountTypeEnum_5","fi-cal-common",new Object[0]);
                break;
            case "G":
                desc = ResManager.loadKDString("先进先出法（月末）","AccountTypeEnum_6","fi-cal-common",new Object[0]);
                break;
            default:
                desc = "";
        }
        return desc;
    }

    /**
     * Same scan and null-on-miss rule as getName, but returns the constant, so callers must
     * null-check the result.
     */
    public static AccountTypeEnum getEnumByValue(String value) {
        for (AccountTypeEnum type : AccountTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
