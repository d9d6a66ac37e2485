/*
 * Shared literals for cost accounting: sentinel and default IDs, separators for composite keys,
 * lock keys, service and task identifiers, and write-off type IDs. There is no logic here. Code
 * that joins keys with one separator must split them with the same one, so changing a separator
 * breaks keys already built or stored.
 */
package kd.fi.cal.common.constant;

/**
 * @description 通用属性
 */
public class CommonConstant {

    //成本核算相关常量
    public final static long INVALID_ID = -1L; //无效id
    public final static String APP_CAL_ID = "/KIUHEXROK3D"; //成本核算应用id
    public final static String CAL_VALUE_KEY = "___"; //成本核算 value key 拼接
    public final static String CAL_NAME_KEY = "@@@"; //成本核算 name key 拼接
    public final static String COMMA_TAG = ",";
    public final static long BAL_SETTING_DEFAULT_ID = 1L; //余额表默认方案id
    public final static String CACULATE_PERMISSION_ID = "4730fc9f000025ae";//成本核算权限id
    public final static long BASE_MGS_ID  = 730148448254487552L;//用来默认填充的物料群组根id
    /**
     * '!' is not a regex metacharacter, so String.split("!") splits on it literally.
     */
    public final static String MATERIALGROUP_SPLIT = "!"; //物料群组分组的分离符号



    public final static long DEFAULT_MATERIAL_COSTELEMENT = 773126985240072192L; //成本要素默认值
    public final static long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L; //成本子要素默认值
    public final static long DEFAULT_MATERIAL_FEE_SUBCOSTELEMENT = 773175492709890048L; //成本子要素默认值,材料费用子要素

    public final static long OUTSOURCEPROCESS_COSTELEMENT = 773173574319126528L;//委外加工费成本要素默认值
    public final static long OUTSOURCEPROCESS_SUBCOSTELEMENT = 773176488857077760L;//委外加工费子要素默认值

    /**
     * Ten decimal places; for example, one third kept at this precision is 0.3333333333.
     */
    public static final int DEFAULT_PRICEPRECISION = 10;// 默认单价精度
    //成本要素类型
    public static final String MATERIALCOST = "materialcost";
    public static final String PROCESSCOST = "processcost";
    public static final String FEE = "fee";
    public static final String MANUFACTURECOST = "manufacturecost";
    public static final String RESOURCE = "resource";


    public static final String LOCKKEY_BILLSYNCLOCK_CALMOVE = "fi-cal-billsynclock_calmove";//移动加权按单据同步计算移动存货成本加锁
    public static final String LOCKKEY_BILLSYNCLOCK_UPDATEBAL = "fi-cal-billsynclock_updatebal";//移动加权按单据同步计算余额表加锁
    public static final String LOCKKEY_BILLSYNCLOCK_WRITEOFF = "fi-cal-billsynclock_writeoff";//移动加权按单据同步时核销加锁


    public final static String KEY_SPRIT="@";//参数拼接符
    /**
     * Sixteen equals HashMap's default capacity, so it sizes a map like the no-argument
     * constructor.
     */
    public final static int INIT_SIZE=16; //通用默认map长度


    /**
     * Write-off type IDs are strings, unlike the long cost element IDs above, so compare them to
     * string values with equals.
     */
    public final static String WRITEOFFTYPE_CGHX = "1363765058710014976"; //核销类型：采购核销
    public final static String WRITEOFFTYPE_RKHC = "1363768884041091072"; //核销类型：入库核查
    public final static String WRITEOFFTYPE_XSHX = "1363792412954068992"; //核销类型：销售核销
    public final static String WRITEOFFTYPE_CKHC = "1363799584391826432"; //核销类型：出库核查

    //应用服务名称
    public static final String CAL_BALANCERECAL = "2TEDDALLDB2J";       //余额重算
    /**
     * Service identifiers are opaque strings to match exactly; several contain '+', a regex
     * metacharacter, so using one as a regex pattern would not match it literally.
     */
    public static final String CAL_SETTLEACCOUNT = "2TEDX/U6F3VT";      //结账
    public static final String CAL_FEESHAREVERIFY = "2TEE+G+UFBFB";     //费用分摊
    public static final String CAL_FALLPRICEEXTRACT = "2TEE2R//S16Z";   //跌价提取
    public static final String CAL_CALCULATEINCOST = "2TEE7NSZK++W";    //入库成本计算
    public static final String CAL_EXPBILLCOST = "2TEEAQXS80X3";        //出库成本计算
    public static final String CAL_ACCOUNTGROUPRECORDUPDATE = "2TEEIEMLTG4X";
    public static final String CAL_BILLGROUPSETTINGHANDLE = "2TEENXPOQMPO";     //单据分组设置处理
    public static final String CAL_CALAUTOSYNC = "2TEER8HX7T67";        //自动同步
    public static final String CAL_EXCEDELETEBILL = "2TEEYV6GH2DP";     //删除单据
    public static final String CAL_EXCEEXPORTBILL = "2TEEVQD2PH05";     //导出单据
    public static final String CAL_BALANCERECALPARTITION = "2TEF27NJEF/N";      //余额重算分区
    public static final String CAL_CALSUBELEMENTUPDATE = "2TEF54P37QZY";        //成本子要素更新
    public static final String CAL_REGROUPDIFFBILL = "2ZRAJIJMNP0A";    //差异单据重新分组


    /**
     * These IDs are boxed Long; compare them with equals, because == on Long objects is only
     * reliable for values cached from -128 to 127.
     */
    public static final Long HXLB_ACTUALFEE_SHARE = 1560135649820937216L;   //实际费用分摊
    public static final Long HXLB_ESTFEE_SHARE = 1543570053495091200L;      //估计费用分摊

    //任务型服务标识
    public static final String CAL_QUEUESETTINGCHANGED = "5DNN88MRSQLX";        //队列设置变化
    public static final String CAL_STOCKTYPECHANGEDUPDATE = "5EIPKDI3ZEOB";     //库存类型变化更新
    public static final String CAL_CLOSEACCOUNTBATCHTASK = "5HYS=FMT3S1Q";      //批量关账


    /**
     * The three balance-table separators are distinct and none is a substring of another, so a
     * string joined with them can be split on each in turn; each contains a comma, so splitting on
     * COMMA_TAG would cut inside them.
     */
    public static final String DIMENSION_CONNECTOR = "_@,";  //余额表固定维度之间的分隔符
    public static final String OUT_CONNECTOR = "&@,";       //余额表固定维度和要素之间的分隔符
    public static final String KEY_CONNECTOR = ",@#";       //余额表维度要素之间的分隔符

}
