/*
 * Keys for the internal settlement parameter entity: entity identifiers, entry field names,
 * value-type codes and separators. The two _tag keys are built by concatenation, giving
 * "billfilterstr_tag" and "constants_tag".
 */
package kd.fi.cal.common.constant;

/**
 * 内部结算相关常量
 */
public class SettleParamConsts {
    /**
     * 内部结算参数类型
     */
    public static final String DT = "cal_innersettle_param";

    /**
     * 核算成本记录子实体标识
     */
    public static final String CAL_RECORD = "cal_costrecord_subentity";

    /**
     * 分录行类型
     */
    public static final String COLUMN_TYPE = "columntype";

    /**
     * 分录行类型 -供应方
     */
    public static final String COLUMN_TYPE_SUP = "sup";

    /**
     * 分录行类型-需求方
     */
    public static final String COLUMN_TYPE_DEM = "dem";

    /**
     * 单据过滤条件
     */
    public static final String BILLFILTER_STR = "billfilterstr";

    /**
     * 单据过滤条件标签
     */
    public static final String BILLFILTER_STR_TAG = BILLFILTER_STR+"_tag";

    /**
     * 字段info中 字段值类型 常量
     */
    public static final String VALUE_TYPE_CONSTS = "e";

    /**
     * 字段info中 字段值类型 条件
     */
    public static final String VALUE_TYPE_CONDITON = "c";

    public static final String ENTRY_DATA_INFO = "datainfo";

    public static final String TARGET_FIELD_NAME = "targetfieldname";
    public static final String TARGET_FIELD_KEY = "targetfieldkey";
    public static final String VALUE_TYPE = "valuetype";
    public static final String CONSTANTS_DESC = "constantsdesc";

    public static final String CONSTANTS = "constants";

    /**
     * 常量值标签
     * @see SettleParamConsts#CONSTANTS
     */
    public static final String CONSTANTS_TAG = CONSTANTS+"_tag";

    public static final String PROFIT_CENTER = "profitcenter";

    public static final String CP_PROFIT_CENTER = "cpprofitcenter";

    /**
     * A regex for a literal dot, for String.split; a bare "." matches every character, so
     * "a.b".split(".") returns an empty array, while splitting with this constant gives [a, b].
     */
    public static final String SPLIT_ESC = "\\.";

    public static final char UNDER_LINE = '_';

    /**
     * One comma-separated list of sixteen field names; splitting on a comma yields them in order,
     * and addPrice is the only one with an uppercase letter.
     */
    public static final String CAL_PARAM_KEY="isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency," +
            "unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype";
}
