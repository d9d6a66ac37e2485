/*
 * Defines the text keys of a set of tunable calculation parameters as static String fields, and in
 * a static initializer fills keyDefaultValueMap with a default text value for most of those keys.
 * Class initialization runs the field initializers top to bottom and then the static block, so
 * every key string and the map exist before the first put. Every default is stored as a string
 * whatever its kind, such as "true", "1000", "B" or "/cal/calculate/", so a caller that wants a
 * number or boolean must parse the text itself. A lookup for a key that has no put, or for a key
 * written in different case, gets null from the map.
 */
package kd.fi.cal.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and the class has no methods, so callers read keys and defaults through
 * the class without creating an instance.
 */
public class CalDbParamConstant {
    //定义默认值集合
    public static Map<String, String> keyDefaultValueMap = new HashMap<>(CommonConstant.INIT_SIZE);

    /**
     * Default "3". This field and the other non-final keys can be reassigned, but the map was
     * keyed with the text each field held when the class initialized, so a reassigned field no
     * longer matches its default entry.
     */
    public static String SYNC_AUTO_RETRYTIMES = "sync_auto_retrytimes";
    //补偿核算维度审核，收发未全部核销审核事件加上活动
    public static String REPAIRUNWRITEOFF = "repairunwriteoff";
    /**
     * No put in the static block uses this key, so keyDefaultValueMap holds no default for it and
     * get returns null.
     */
    public static String IS_23_NOT_13_GROUP = "is_23_not_13_group";//审核所有，根据单据类型生成不同的核算维度
    /**
     * Default "180", the same as NEW_FEESHARE_REDISLOCK_EXPIRETIME's default.
     */
    public static String SYNC_REDISLOCK_EXPIRETIME = "sync_redislock_expiretime";

    //新建账簿策略是否修改为使用新的模式（即同一个资产状态、核算币别、存货计价方法的账簿放到一起）
    public static String ACCOUNTGROUP_NEWMODEL = "enable_accountgroup_newmodel";
    /**
     * Default "false", the same as ACCOUNTGROUP_NEWMODEL above.
     */
    public static String BIZGROUP_MODEL = "enable_bizgroup_model";
    /**
     * Default "60"; EXPCOST_DATASET_TIMEOUT on the next line has the same default.
     */
    public static String INCAL_DATASET_TIMEOUT = "incal_dataset_timeout";
    public static String EXPCOST_DATASET_TIMEOUT = "expcost_dataset_timeout";
    /**
     * Default "1000".
     */
    public static String COMMON_SPLITBATCHNUM = "common_splitbatchnum";
    /**
     * Default "100000", the same as GENACTGROUP_BATCHSIZE, NEW_FEESHARE_ADJ_BATCHSIZE,
     * UN_WRITEOFF_SIZE, AUTOSORT_OLD_QUERY_BATCHSIZE and CHECK_ERROR_LIMIT.
     */
    public static String HUGE_IN_BATCH_SIZE = "huge_in_batch_size";
    /**
     * Default "false".
     */
    public static String STOP_COVER_UPDATE = "stop_cover_update";
    /**
     * Final, unlike most keys here, so it is a compile-time constant and the compiler can inline
     * its text into callers; default "false".
     */
    public static final String CAL_OUT_REBUILD_DOMAIN = "cal_out_rebuild_domain";
    // 重算、批量同步分区读取单据转分区收发单因子时，若收发单总数大于wf_split_mainbill_size，单次同步最大单据量
    public static final String WF_SPLIT_MAINBILL_SIZE = "wf_split_mainbill_size";
    //是否删除判空单据生成的分录
    public static String FIFO_ZERO_APPEND_RPT = "fifo_zero_append_rpt";

    /**
     * Default "0".
     */
    public static String SYNC_AUTO_UPGRADEDELETESUBMITBILL_TIMES = "sync_auto_upgradedeletesubmitbill_times";//自动升级删除提交的单据次数
    //重算按领域更新余额表批量更新的批次大小
    public static String CAL_BALUPDATE_BATCHSIZE = "cal_balupdate_batchsize";
    //核算重算，余额更新按领域更新，是否使用新事务
    public static String BALUPDATE_NEWTX = "balupdate_newtx";
    //保存余额表时需不需要保存余额表记录表 true:保存 false:不保存
    public static String SAVE_BAL_RECORD = "save_bal_record";

    /**
     * Like IS_23_NOT_13_GROUP, this key gets no put, so the map holds no default for it.
     */
    public static String NOT_NEG_QTY = "not_neg_qty";//重算签字时不允许负库存
    /**
     * Default "1"; PRICE_FLUCT_COUNT on the next line defaults to "1000".
     */
    public static String PRICE_FLUCT_THRESHOLD = "price_fluct_threshold";//杂收杂发定价均价波动预警阈值
    public static String PRICE_FLUCT_COUNT = "price_fluct_count";//杂收杂发相同物料相同仓库杂收单价大于当期杂发单价平均值的数据条数
    /**
     * Default "false".
     */
    public static String CAL_MOVE_PRE_CAL = "cal_move_pre_cal";//核算，重算：当期无成本发生，在当期先算，再走期初成本计算

    /**
     * Default "4999", one less than the "5000" used by QUERY_IN_SPRITSIZE and
     * CAL_ACCOUNT4FRM_SPLIT_SIZE.
     */
    public static String DOMAIN_DELETE_SIZE = "domain_delete_size";//领域结转分批删除批次大小
    /**
     * The three PROCESS_MQ_SPLIT keys use dotted text, and their defaults are "false", "org" and
     * "false" in that order.
     */
    public static String PROCESS_MQ_SPLIT = "process.mq.split";//批量同步是否使用分批处理
    public static String PROCESS_MQ_SPLIT_FIELD = "process.mq.split.field";//批量同步分批处理时排序的字段
    public static String PROCESS_MQ_SPLIT_SALWF = "process.mq.split.salwf";//批量同步是否分区查询
    /**
     * The key text has no underscores ("splitbookdatesize"), so a lookup must use it exactly;
     * default "10".
     */
    public static String SPILT_BOOKDATE_SIZE = "splitbookdatesize";//生成外购、委外、退货同步批量大小
    /**
     * Default "100"; the key text is "pagesizeint".
     */
    public static String PAGE_SIZE_INT = "pagesizeint";//生成外购、委外、退货同步分页大小
    /**
     * Default "-1", the only negative default in the map.
     */
    public static String REBUILD_DOMAIN_SIZE = "rebuild_domain_size";
    /**
     * Default "20".
     */
    public static String PROCESS_MQ_COUNT = "process.mq.count";
    /**
     * This key gets no put, so the map holds no default for it, although the neighbouring
     * PROCESS_MQ_COUNT and PROCESS_MQ_RANDOM both have one.
     */
    public static String PROCESS_MQ_OFFSET = "process.mq.offset";
    /**
     * Default "false".
     */
    public static String PROCESS_MQ_RANDOM = "process.mq.random";

    //存货核算，存货核算报表，核算结果报表，先进先出，移动平均，加权平均，标准成本核算分录写入策略，明细 B|汇总 C
    public static String MOVEADDAVCAL_CALPRT_WRITEMODEL = "moveaddaverage_calrpt_write_model";

    //实时核算是否检查负库存，重算是否检查负库存
    public static String CALINTIME_CHECK_NEG_QTY = "calintime_check_neg_qty";
    /**
     * Default "true", while CALINTIME_CHECK_NEG_QTY defaults to "false".
     */
    public static String CALINTIME_DEAL_NEG_PRICE = "calintime_deal_neg_price";
    /**
     * Default "3"; the key text is "lockretrytimes" with no separators.
     */
    public static String LOCK_RETRY_TIMES = "lockretrytimes";
    /**
     * Default "false", the same as GET_SCM_PRICE_NULL2ZERO on the next line.
     */
    public static String GET_PRICE_INVORG_SPLIT = "get_price_invorg_split";
    public static String GET_SCM_PRICE_NULL2ZERO = "get_scm_price_null2zero";
    //计划价初始化信息表，核算财务组织个数，批量处理大小（一次处理1个批次的组织个数，推荐不设置太大2就行，如果设置过大要考虑每个组织的处理量减少超时风险）
    public static final String COSTPRICE_BOOKDATE_SPLIT_SIZE = "costprice_bookdate_split_size";
    /**
     * Defaults are "false" here and for INQUEUEWEIGHTEDCOSTPRICE, "true" for COSTPRICE_SCM_NEW and
     * "500" for COSTPRICE_SCM_SIZE.
     */
    public static final String COSTPRICE_FILTER_SUBELEMENT = "costprice_filter_subelement";//是否按成本要素初始化信息表算计划价
    public static final String INQUEUEWEIGHTEDCOSTPRICE = "inqueueweightedcostprice";//是否使用初始化成本计算计划价功能计算计划价
    public static final String COSTPRICE_SCM_NEW = "costprice_scm_new";//计划价同步范式
    public static final String COSTPRICE_SCM_SIZE = "costprice_scm_size";//计划价同步批量大小
    //标准成本核算生成期初单据策略，自动审核 false, true
    public static String CALINITBILL_AUTO_AUDIT = "calinitbill_auto_audit";
    //已执行重算日志，是否控制重新执行不记录老的核算期间
    public static String REEXCUTE_LOG_FILTER_BOOKDATE = "reexcute_log_filter_bookdate";
    //生成存货核算业务组生成业务组核算维度，一次性处理的数量
    public static String GENACTGROUP_BATCHSIZE = "genactgroup_batchsize";
    //生成业务组查询单据的时间范围（天）
    public static final String GEN_GROUP_SPLIT_DAY = "gen_group_split_day";
    /**
     * Default "0". GEN_GROUP_SPLIT_DAY defaults to "10" and GEN_GROUP_START_BEFORE_DAY to "60";
     * the comment above GEN_GROUP_SPLIT_DAY gives its unit as days.
     */
    public static final String GEN_GROUP_BEFORE_DAY = "gen_group_before_day";
    public static final String GEN_GROUP_START_BEFORE_DAY = "gen_group_start_before_day";

    //auto_sort 存货核算排单批次大小
    public static String AUTOSORT_BATCHSIZE = "autosort_batchsize";
    //auto_sort 延迟sort的时间，sort完成后delete key
    public static String AUTOSORT_REDIS_EXPIRE_TIME = "autosort_redis_expire_time";
    /**
     * Default "false".
     */
    public static String FALLPRICE_ONLY_CLEAR_SCALE = "fallprice_only_clear_scale";

    /**
     * Default "true".
     */
    public static String DAILY_SORT = "daily_sort";//存货核算：成本核算，重算类型，日以上精度重算计划排表，排序排表 false, true
    /**
     * Default "true".
     */
    public static String NEED_AFTER_GROUP = "need_after_group";//存货核算：排单原来移动平均，，后分组统计核算
    //存货核算：不含标准成本的核算方案，标准成本核算类型，排序排表 flase, true
    public static String NOT_SORT_STANDARDCOST = "not_sort_standardcost";
    /**
     * Default "true".
     */
    public static String DAILY_BAL = "daily_bal";//存货核算：是，日期排序后是否日结余额
    //存货核算：生成凭证sql，根据单据修改时间和凭证修改时间筛选单据，true or false 默认true，false则关闭该功能重新执行凭证生成，修复修改凭证后，范围当天单据生成的凭证被覆盖
    public static String VOUCHER_MODIFYTIME = "voucher_modifytime";
    //存货核算：生成凭证sql，根据单据修改时间和凭证修改时间筛选单据，true or false 默认true，true则生成凭证时算上条件：存在相同id+单据状态不一致，且单据状态为审核完成
    public static String VOUCHER_INV_BILLSTATUS = "voucher_inv_billstatus";
    //存货核算余额表是否压缩，是否压缩余额表bal_compression
    public static String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    //fallprice, 降价调整单核算，核算时ThreadLocal的InvOrgId切割
    public static final String FALLPRICE_SPLIT_INVORG = "fallprice_split_invorg";

    /**
     * The key text is mixed case ("settleAccount_model"). HashMap keys are case-sensitive, so
     * looking up "settleaccount_model" would not find the default "A".
     */
    public static String SETTLEACCOUNT_MODEL = "settleAccount_model";
    //claim_defer, preproccess_cal，entry_intime_cal，是否按实时核算简单配置来生成信任任务
    public static String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";
    /**
     * The key text is mixed case, "calInTimeRemoveAllErr"; default "true".
     */
    public static String CAL_INTIME_REMOVE_ALL_ERR = "calInTimeRemoveAllErr";
    //组织间核算实时核算核算顺序（B，A，C; 从核心，消耗单据的单据编号升序，生产，消耗，生产单据编号，轮换领料单；消耗，投料单优先，毛利后调入，在调入单毛利后调出；）
    public static String INTIME_CAL_ORDER = "intime_cal_order";

    /**
     * Default "100".
     */
    public static String ESTIMATE_QUERY_RETRYTIME = "estimate_query_retrytime";//物料预核算查询重试时间
    /**
     * Default "10", with CALINTIME_MAXTIMEOUT_MIN at "120", so the maximum is 12 steps of 10
     * minutes.
     */
    public static String CALINTIME_TIMEOUT_MIN = "calintime_timeout_min";//实时核算超时时间，10分钟到10分钟整数倍数
    public static String CALINTIME_MAXTIMEOUT_MIN = "calintime_maxtimeout_min";//实时核算最大超时时间（分钟）
    //业务单据是否显示存货核算的分录0不显示，1显示
    public static String BILL_SHOW_SUBELEMENTENTRY = "bill_show_subelemententry";
    /**
     * Default "true".
     */
    public static String REDIS_CHECK_ALIVE = "redis_check_alive";//true or false;

    //过账后是否自动审核组织间移库单 false, true
    public static String INV_SUBMIT_CAL_AUDIT = "inv_submit_cal_audit";
    //集团下所有组织是否在一个单里边
    public static String ISGROUPDIFFBILL = "isgroupdiffbill";

    // 移动平均核算或重算时，是否对于汇总信息表数据生成矩阵分录、写入核算结果报表明细
    public static String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";

    /**
     * Final. Its default is set through the literal "fallprice_period_check", which equals this
     * text, so both refer to the same entry.
     */
    public static final String FALLPRICE_PERIOD_CHECK = "fallprice_period_check";
    /**
     * Default "true".
     */
    public static String FALLPRICE_SCALE_CHECK = "fallprice_scale_check";
    /**
     * Defaults are "1000" for the interval here and "1200" for the count on the next line.
     */
    public static String EXCECOST_QUERY_RETRYSECOND = "excecost_query_retrysecond";//再报表查询重试间隔
    public static String EXCECOST_QUERY_RETRYTIME = "excecost_query_retrytime";//再报表查询重试次数
    /**
     * Default "false", the same as EXCECOST_QUERY_ASYNC_NOCHECK on the next line.
     */
    public static String EXCECOST_QUERY_ASYNC = "excecost_query_async";//设置为true,后台查询失败后不再重试
    public static String EXCECOST_QUERY_ASYNC_NOCHECK = "excecost_query_async_nocheck";//后台查询的时候，单据状态为已执行的可不要求主线程核算，也重新执行
    /**
     * The default put in the static block is "5000", the same figure the trailing comment names.
     */
    public static String EXCECOST_EXPORT_LIMIT = "excecost_export_limit";//设置导出数据限制,否则为5000
    /**
     * Default "1000".
     */
    public static String EXCECOST_EXPORT_JOB_BATCH = "excecost_export_job_batch";
    /**
     * Default "10".
     */
    public static String CALINTIME_NOCALTIMES = "calintime_nocaltimes";//实时核算无成本重算次数，超过次数就复制物料重算的核算数据
    /**
     * Default "C".
     */
    public static String DBLOG_LEVEL = "dblog_level";//记录物料重算日全日志的等级，A记录日志；B记录打印，C租户，D三方开发者
    /**
     * Default "1000000", the same as BALUPDATE_CAL_BATCHSIZE.
     */
    public static String DYNFORM_QUERY_MAXSIZE = "dynform_query_maxsize";//动态实体查询最大数量，超过则本地同步
    /**
     * Default "false".
     */
    public static String ENABLE_HOME_PAGE = "enable_home_page";//设置默认首页，false,true
    //物料分摊使用新写法的临时开关,false/true
    public static String NEW_FEESHARE = "new_feeshare";
    /**
     * Default "false".
     */
    public static String BACKWRITEOFFSHARE = "backwriteoffshare";//true false 有值的情况 (frommatrix != null and frommatrixid != null and frommatrixid not like '0' and fromtype = 'B')
    /**
     * Default "180", like SYNC_REDISLOCK_EXPIRETIME. NEW_FEESHARE_BATCHSIZE defaults to "500",
     * NEW_FEESHARE_ADJ_BATCHSIZE to "100000" and NEW_FEESHARE_USE_DBLOCK to "true".
     */
    public static String NEW_FEESHARE_REDISLOCK_EXPIRETIME = "new_feeshare_redislock_expiretime";//外购分摊，redislock过期时间
    public static String NEW_FEESHARE_BATCHSIZE = "new_feeshare_batchsize";//外购分摊一次申领条数
    public static String NEW_FEESHARE_ADJ_BATCHSIZE = "new_feeshare_adj_batchsize";//外购分摊指定运费单，一次性处理的数据条数
    public static String NEW_FEESHARE_USE_DBLOCK = "new_feeshare_use_dblock";//外购分摊是否使用dblock,默认true=物量分摊都使用dblock
    /**
     * Default "100000".
     */
    public static String UN_WRITEOFF_SIZE = "un_writeoff_size";

    // 通知审核修改批次大小
    public static String COST_UPDATE_NOTICE_BATCHSIZE = "cost_update_notice_batchsize";
    /**
     * Default "10000", the threshold named in the trailing comment; COST_UPDATE_NOTICE_BATCHSIZE
     * defaults to "1000".
     */
    public static String COST_UPDATE_NOTICE_OPENDETAIL_COUNT = "cost_update_notice_opendetail_count";//通知审核单据查看链接物料大于10000就不显示明细核算报表
    /**
     * Default "true", while CAL_MOVE_NOT_LOCK on the next line defaults to "false".
     */
    public static String CAL_LOCK_RANGE_DIV = "cal_lock_range_div";//重算的范围过滤是否分人员切割
    public static String CAL_MOVE_NOT_LOCK = "cal_move_not_lock";//移动平均核算是否使用锁

    /**
     * Default "300000".
     */
    public static String BIZFININT_REDIS_TIMEOUT = "bizfinint_redis_timeout";
    //成本状态发布锁模式：lock_type--selectx（包含查询操作），insert，redis（默认），dblock，update
    public static String LOCK_TYPE = "lock_type";
    /**
     * Default "5000", matching the split size given in the trailing comment.
     */
    public static String QUERY_IN_SPRITSIZE = "query_in_spritsize";//自动排单查询in条件拆分，5000一次
    //生成业务组，手动触发生成，业务事件触发生成，执行成功后是否存储日志，false，true
    public static String HAND_GROUPBILL_SETTING = "hand_groupbill_setting";
    //手工生成业务组后，从单据信息重新生成核算维度，0=全量匹配，n=动态设置右推右推的范围
    public static String HAND_BIZGROUPBILL_SPLITDAY = "hand_bizgroupbill_splitday";
    //手工生成业务组后，从单据信息重新生成核算维度，false，true,终止审核时修正核算维度
    public static String BIZGROUPBILL_ISBYSRC = "bizgroupbill_isbysrc";
    //账期筛选，true，false
    public static String BALANCE_PERIOD_FILTER = "balance_period_filter";

    /**
     * Default "true".
     */
    public static String SYNC_LOCK_GROUP_BILL = "sync_lock_group_bill";//同步时是否锁业务组
    //调拨单的调拨差异率范围，默认10
    public static String ALLOC_DIFF_RANGE = "alloc_diff_range";

    // 重算是否开启debug详细模式，true，false
    public static String CAL_DEBUG_MODEL = "cal_debug_model";

    // 自然感知 业务组缓存超时时间  单位秒
    public static String BIZGROUP_CACHE_TIMEOUT = "bizgroup_cache_timeout";
    // 自然感知 库存状态缓存超时时间  单位秒
    public static String STOCKTYPE_CACHE_TIMEOUT = "stocktype_cache_timeout";
    //自定义物料类别缓存超时时间
    public static String MATERIAL_CATEGORY_TIMEOUT = "material_category_timeout";
    //自定义计划价缓存超时时间
    public static String COSTPRICE_CACHE_TIMEOUT = "costprice_cache_timeout";

    /**
     * Default "1000"; COSTSUBELEMENT_FILTER_MAX_SIZE on the next line defaults to "50".
     */
    public static String MATERIAL_BATCH_SIZE = "material_batch_size"; //自然感知批量物料的数量
    public static final String COSTSUBELEMENT_FILTER_MAX_SIZE = "costsubelement_filter_max_size"; //自然感知成本要素过滤物料数量
    //重算按领域更新余额表批量更新的批次大小
    public static String BALUPDATE_CAL_BATCHSIZE = "balupdate_cal_batchsize";
    //核算按领域批量更新余额表的线程数
    public static String BALUPDATE_CAL_THREADNUM = "balupdate_cal_threadnum";
    //单据引用重算的时候，等待时间，默认5000毫秒
    public static final String CAL_BAL_WAITTYPE_TIMEOUT = "cal_bal_waittype_timeout";
    /**
     * Default "false".
     */
    public static final String CAL_MOVE_LOCK_MAT = "cal_move_lock_mat"; //重算是否锁物料

    /**
     * Default "A", as for STDCOSTDIFF_JSON_DEALMODEL and COSTRECORDLIST_ORDER_MODEL;
     * UPDATE_DOMAIN_BAL defaults to "false" and REPAIR_STANDARD_MODEL to "1".
     */
    public static String CALCULATEOUT_MODEL = "calculateout_model";
    public static String UPDATE_DOMAIN_BAL = "update_domain_bal";
    public static String REPAIR_STANDARD_MODEL = "repair_standard_model";//标准成本核算方案修改重算策略
    public static String STDCOSTDIFF_JSON_DEALMODEL = "stdcostdiff_json_dealmodel";//标准成本差异json处理方式
    /**
     * Defaults are "5000" for this split size and "3600" for CAL_ACCOUNT4FRM_CACHE_TIMEOUT on the
     * next line.
     */
    public static String CAL_ACCOUNT4FRM_SPLIT_SIZE = "cal_account4frm_split_size";
    public static String CAL_ACCOUNT4FRM_CACHE_TIMEOUT = "cal_account4frm_cache_timeout";
    //查询重算列表排序方式
    public static String COSTRECORDLIST_ORDER_MODEL = "costrecordlist_order_model";

    /**
     * Default "100000".
     */
    public static String AUTOSORT_OLD_QUERY_BATCHSIZE = "autosort_old_query_batchsize";

    /**
     * Both COST_SHCEME_SHOW keys default to "false"; BALUNCOMPRESS_CACHE_TIMEOUT defaults to
     * "3600".
     */
    public static String COST_SHCEME_SHOW_SUBLEMENT = "cost_shceme_show_sublement";
    public static String COST_SHCEME_SHOW_COSTPRICE = "cost_shceme_show_costprice";
    public static String BALUNCOMPRESS_CACHE_TIMEOUT = "baluncompress_cache_timeout";

    /**
     * Default "false"; NEWREPORT_EXPORT_QUERYDATA on the next line defaults to "true".
     */
    public static String EXCECOST_EXPORT_NEW = "excecost_export_new";//成本核算执行报表导出sheet的sql合库
    public static String NEWREPORT_EXPORT_QUERYDATA = "newreport_export_querydata";//终止后再报表导出

    /**
     * Default "false"; COMPANY_PROFIT_MODEL on the next line defaults to "true".
     */
    public static String SYNC_SUBELEMENT_CHECKFLAG = "sync_subelement_checkflag";
    public static String COMPANY_PROFIT_MODEL = "company_profit_model";

    /**
     * Default "false". The three STOCK_AGEQUERY keys default to "240", "0" and "2" in the order
     * they are declared.
     */
    public static String BIZGROUPRECORD_GEN_BY_FLOW = "bizgrouprecord_gen_by_flow";
    public static String STOCK_AGEQUERY_LARGE_SIZE = "stock_agequery_large_size";
    public static String STOCK_AGEQUERY_LARGE_FLAG = "stock_agequery_large_flag";
    public static String STOCK_AGEQUERY_SPLIT_SIZE = "stock_agequery_split_size";

    /**
     * This key and ACCOUNTRANGE_NEWUSER both default to "false".
     */
    public static String ENABLE_CALUNIT = "enable_calunit";
    public static String ACCOUNTRANGE_NEWUSER = "accountrange_newuser";

    //分区同步批量大小
    public static String EAS_SYNC_SPLIT_DAY = "eas_sync_split_day";
    /**
     * Defaults are "10" for EAS_SYNC_SPLIT_DAY, "100" for this key and "true" for
     * EAS_SYNC_HANDLE_CATRANGE.
     */
    public static String EAS_SYNC_BATCH_SIZE = "eas_sync_batch_size";
    public static String EAS_SYNC_HANDLE_CATRANGE = "eas_sync_handle_catrange";
    //供应链批量同步不走MQ的类型
    public static final String SYNC_NO_MQ_TYPE = "sync_no_mq_type";

    /**
     * Defaults are "10" for the page size and "10000" for the row size on the next line.
     */
    public static String CHECKITEM_LINK_PAGESIZE = "checkitem_link_pagesize";
    public static String CHECKITEM_LINK_PAGE_ROWSIZE = "checkitem_link_page_rowsize";
    //excelcost 移动平均加权平均源字段填物料档案还是现存量
    public static String EXPCOST_MOVE_AVG_WEIGHT_FILTER = "expcost_move_avg_weight_filter";
    /**
     * Default "true".
     */
    public static String CALCULATEINCOST_OM_QUERY = "calculateincost_om_query";
    //销售出库校验投入、抵扣时，根据参数判断产生损益/资本化生成时使用调入结存（且是是否调入能满足核算分录：true），false，使用的是库存组织结存
    public static String SALE_ISSUE_VOUCHER_ADJFILTER = "sale_issue_voucher_adjfilter";
    /**
     * Default "false".
     */
    public static String PROFITCENTER_SHOW = "profitcenter_show";

    //当利润中心模式=利润中心及以下时，会计主体下若有跨利润中心条目是否过账。false不过账 true过账
    public static String PROFITCENTER_ORG_All = "profitcenter_org_filter";
    /**
     * Default "false", the same as PROFITCENTER_SHOW_CURRENT_AVG on the next line.
     */
    public static String ACCOUNTRANGE_ENABLE = "accountrange_enable";
    public static String PROFITCENTER_SHOW_CURRENT_AVG = "profitcenter_show_current_avg";
    //采购重算列表已执行单据包含日期范围重算条件筛选为：1为重算后期初成本创bookdate，2为原先逻辑掐错仓库组织的createptime
    public static String QUERY_PUR_BOOKDATE_MODEL = "query_pur_bookdate_model";
    //零库存 当使用零库存时，切换为利润中心核算模式。无物料库存，核算维度不唯一，多订单，出库跨利润中心可结转系数重算时 0:不允许，1:允许
    public static String CROSS_PROFIT_CENTER_MODEL = "cross_profit_center_model";
    //新版领域模型重算和实时核算逻辑   是否会计主体无成本会更新余额表
    public static String UPDATEBAL_AT_CALEND = "updatebal_at_calend";
    /**
     * Default "false".
     */
    public static String CAL_VALUE_METRICS_2SIT = "cal_value_metrics_2sit";
    //账簿级 生成所有业务组
    public static String IS_REGEN_BIZGROUP = "isReGenBizGroup";
    //队列成本模型变化，更新队列成本，跨期成本，现存量的分页批量
    public static String QUEUESETTING_CHANGED_UPDATE_COSTRECORD = "queuesetting_changed_update_costrecord";
    //单据编辑：核算单据检查资产状态等条件——委外出库
    public static String WFMANUAL_CHECK_ASSTACT_CUR = "wfmanual_check_asstact_cur";
    /**
     * Default "1", the same as LOAD_FROM_CACHE_QUERY on the next line.
     */
    public static String UPDATE_CALCRD_ISMULTHRD = "update_calcrd_ismulthrd";
    public static String LOAD_FROM_CACHE_QUERY = "load_from_cache_query";
    /**
     * Default "true"; ALLOW_CURRENT_PERIOD_PRICE_REV on the next line defaults to "false".
     */
    public static String PRICE_REVBIL_CHECK_DIMENSION = "price_revbil_check_dimension";
    public static String ALLOW_CURRENT_PERIOD_PRICE_REV = "allow_current_period_price_rev";//是否允许当期调价

    /**
     * Default "true".
     */
    public static String PRICE_PROV_BEGINDATE_USE_CUSMAPPING = "price_prov_begindate_use_cusmapping";//单据用期初可用量做调价校验
    /*价调单核算-调价单是否校验维度*/
    public static String PRICE_PROVBIL_CHECK_DIMENSION = "price_provbil_check_dimension";

    /**
     * Default "100"; COSTRECORDUPDATE_BATCHSIZE on the next line defaults to "1000".
     */
    public static String CLOSE_ACCOUNT_BATCH_SIZE = "close_account_batch_size";
    public static String COSTRECORDUPDATE_BATCHSIZE = "costrecordupdate_batchsize";
    //true:校验插入数据的期间<=当前期间 false：不校验当前期间
    public static String HISPERI_TOCURENTPERI_VOUCHER = "hisperi_tocurentperi_voucher";
    //采购重算设置错误日志数量上限
    public static String CHECK_ERROR_LIMIT = "check_error_limit";
    /**
     * Default "false"; CAL_IN_EXP_OUT_BATCH_SIZE on the next line defaults to "200".
     */
    public static String PURWRITEOFF_UPDATE_HISDATA = "purwriteoff_update_hisdata";
    public static String CAL_IN_EXP_OUT_BATCH_SIZE = "cal_in_exp_out_batch_size";

    //核算后台作业是否记录业务事件日志 false,false(重算不记，不作业) true,false(重算记，不作业) false,true(重算不记，作业) true,true(重算记，作业)
    public static String BEFOREACTIONLOG_DIAG = "beforeactionlog_diag";
    /**
     * Default "false".
     */
    public static String ESTIMATEADJUST_MODEL = "estimateadjust_model";

    /**
     * Default "true", the same as ISDO_DOWNLOAD_SERVERFILE.
     */
    public static String ISDO_DELETE_LOCALFILE = "isdo_delete_localfile";
    //是否需要从文件服务http下载文件到服务器本地路径/cal/calculate/
    public static String ISDO_DOWNLOAD_SERVERFILE = "isdo_download_serverfile";
    /**
     * Default "DB".
     */
    public static final String CALRPT_ENTRY_WRITE_MODE = "calrpt_entry_write_mode";
    /**
     * Default "/cal/calculate/", the path given in the comment above ISDO_DOWNLOAD_SERVERFILE.
     */
    public static String CAL_LOCAL_FILE_PATH = "cal_local_file_path";
    /**
     * Default "true"; CAL_SUBELEMENT_OPENABLE on the next line defaults to "false".
     */
    public static String GROUP_ACCTDATA_MODEL = "group_acctdata_model";
    public static String CAL_SUBELEMENT_OPENABLE = "cal_subelement_openable";
    //余额更新是否通知业务组成本状态锁变化
    public static final String CAL_BAL_UPDATE_WAIT = "cal_bal_update_wait";
    /**
     * Default "biz".
     */
    public static String CAL_TASK_TYPE = "cal_task_type";
    //强制通知余额表更新线程过期时间，单位min
    public static final String BAL_UPDATE_WAIT_TIMEOUT_MINUTES = "bal_update_wait_timeout_minutes";
    //排表算法 OLD 老版本的排表算法、新版键表算法
    public static final String CAL_SORT_ALGORITHM = "cal_sort_algorithm";
    //采购 核算按表达提取数据加锁redis
    public static final String PURWRITE_LOCK = "purwrite_lock";
    /**
     * Default "false", the same as PURWRITE_LOCK.
     */
    public static final String SALEWRITE_LOCK = "salewrite_lock";   //销售 核算按表达提取数据加锁redis
    //老版本，按期初成本类型查询当期成本（true and false）
    public static final String IGNORE_COSTTYPECHECK = "ignore_costtypecheck";

    /**
     * Default "false".
     */
    public static final String SETTLE_IS_BALPARQUET = "settle_is_balparquet";
    /**
     * 移动平均加权平均标准成本重算时，写计入成本的日志
     */
    public static final String MOVORSTD_WRITE_COSTLOG = "movestd_write_costlog";

    /**
     * Final key whose default, "true", is set through the literal "materialcalinfo_model", which
     * equals this text.
     */
    public static final String MATERIALCALINFO_MODEL = "materialcalinfo_model";

    static {
        // These puts run once, when the class initializes. A later put of an existing key replaces
        // its value, and the order of the puts has no effect on lookups.
        keyDefaultValueMap.put(SYNC_AUTO_RETRYTIMES, "3");
        keyDefaultValueMap.put(REPAIRUNWRITEOFF, "true");
        keyDefaultValueMap.put(SYNC_REDISLOCK_EXPIRETIME, "180");
        keyDefaultValueMap.put(ACCOUNTGROUP_NEWMODEL, "false");
        keyDefaultValueMap.put(BIZGROUP_MODEL, "false");
        keyDefaultValueMap.put(INCAL_DATASET_TIMEOUT, "60");
        keyDefaultValueMap.put(EXPCOST_DATASET_TIMEOUT, "60");
        keyDefaultValueMap.put(COMMON_SPLITBATCHNUM, "1000");
        keyDefaultValueMap.put(HUGE_IN_BATCH_SIZE, "100000");
        keyDefaultValueMap.put(CAL_OUT_REBUILD_DOMAIN, "false");
        keyDefaultValueMap.put(WF_SPLIT_MAINBILL_SIZE, "500");
        keyDefaultValueMap.put(STOP_COVER_UPDATE, "false");
        keyDefaultValueMap.put(FIFO_ZERO_APPEND_RPT, "false");
        keyDefaultValueMap.put(SYNC_AUTO_UPGRADEDELETESUBMITBILL_TIMES, "0");
        keyDefaultValueMap.put(CAL_BALUPDATE_BATCHSIZE, "1000");
        keyDefaultValueMap.put(BALUPDATE_NEWTX, "false");
        keyDefaultValueMap.put(SAVE_BAL_RECORD, "true");
        keyDefaultValueMap.put(DOMAIN_DELETE_SIZE, "4999");
        keyDefaultValueMap.put(PROCESS_MQ_SPLIT, "false");
        keyDefaultValueMap.put(PROCESS_MQ_SPLIT_FIELD, "org");
        keyDefaultValueMap.put(PROCESS_MQ_SPLIT_SALWF, "false");
        keyDefaultValueMap.put(PROCESS_MQ_COUNT, "20");
        keyDefaultValueMap.put(PAGE_SIZE_INT, "100");
        // The "-1" is stored as text like every other default, so a reader that parses it gets a
        // negative number.
        keyDefaultValueMap.put(REBUILD_DOMAIN_SIZE, "-1");
        keyDefaultValueMap.put(SPILT_BOOKDATE_SIZE, "10");
        keyDefaultValueMap.put(PROCESS_MQ_RANDOM, "false");
        // Per the comment above MOVEADDAVCAL_CALPRT_WRITEMODEL, "B" selects the detail write mode
        // rather than "C" for summary; the key text is "moveaddaverage_calrpt_write_model".
        keyDefaultValueMap.put(MOVEADDAVCAL_CALPRT_WRITEMODEL, "B");
        keyDefaultValueMap.put(CALINTIME_CHECK_NEG_QTY, "false");
        keyDefaultValueMap.put(CALINTIME_DEAL_NEG_PRICE, "true");
        keyDefaultValueMap.put(LOCK_RETRY_TIMES, "3");
        keyDefaultValueMap.put(GET_PRICE_INVORG_SPLIT, "false");

        keyDefaultValueMap.put(GET_SCM_PRICE_NULL2ZERO, "false");
        // "2" is the organization batch size that the comment above COSTPRICE_BOOKDATE_SPLIT_SIZE
        // recommends.
        keyDefaultValueMap.put(COSTPRICE_BOOKDATE_SPLIT_SIZE, "2");
        keyDefaultValueMap.put(COSTPRICE_FILTER_SUBELEMENT, "false");
        keyDefaultValueMap.put(INQUEUEWEIGHTEDCOSTPRICE, "false");
        keyDefaultValueMap.put(COSTPRICE_SCM_NEW, "true");
        keyDefaultValueMap.put(COSTPRICE_SCM_SIZE, "500");
        keyDefaultValueMap.put(CALINITBILL_AUTO_AUDIT, "false");
        keyDefaultValueMap.put(REEXCUTE_LOG_FILTER_BOOKDATE, "false");
        keyDefaultValueMap.put(GENACTGROUP_BATCHSIZE, "100000");
        keyDefaultValueMap.put(GEN_GROUP_SPLIT_DAY, "10");
        keyDefaultValueMap.put(GEN_GROUP_BEFORE_DAY, "0");
        keyDefaultValueMap.put(GEN_GROUP_START_BEFORE_DAY, "60");
        keyDefaultValueMap.put(AUTOSORT_BATCHSIZE, "300");
        keyDefaultValueMap.put(AUTOSORT_REDIS_EXPIRE_TIME, "30");

        keyDefaultValueMap.put(FALLPRICE_ONLY_CLEAR_SCALE, "false");
        keyDefaultValueMap.put(DAILY_SORT, "true");
        keyDefaultValueMap.put(NEED_AFTER_GROUP, "true");
        keyDefaultValueMap.put(NOT_SORT_STANDARDCOST, "false");
        keyDefaultValueMap.put(DAILY_BAL, "true");
        keyDefaultValueMap.put(VOUCHER_MODIFYTIME, "true");
        keyDefaultValueMap.put(VOUCHER_INV_BILLSTATUS, "true");
        keyDefaultValueMap.put(CAL_BAL_DATA_COMPRESSION, "false");
        // Stored under "settleAccount_model", cased exactly as that field's text.
        keyDefaultValueMap.put(SETTLEACCOUNT_MODEL, "A");
        keyDefaultValueMap.put(ENTRY_SPLIT_INTIME_CAL, "false");
        keyDefaultValueMap.put(CAL_INTIME_REMOVE_ALL_ERR, "true");
        keyDefaultValueMap.put(INTIME_CAL_ORDER, "B");
        keyDefaultValueMap.put(ESTIMATE_QUERY_RETRYTIME, "100");
        // With the maximum at "120" on the next line, the maximum timeout is 12 times this
        // 10-minute base.
        keyDefaultValueMap.put(CALINTIME_TIMEOUT_MIN, "10");
        keyDefaultValueMap.put(CALINTIME_MAXTIMEOUT_MIN, "120");
        // "0" is the value the comment above BILL_SHOW_SUBELEMENTENTRY gives for not showing the
        // entries.
        keyDefaultValueMap.put(BILL_SHOW_SUBELEMENTENTRY, "0");
        keyDefaultValueMap.put(REDIS_CHECK_ALIVE, "true");

        keyDefaultValueMap.put(PRICE_FLUCT_THRESHOLD, "1");
        keyDefaultValueMap.put(PRICE_FLUCT_COUNT, "1000");
        keyDefaultValueMap.put(CAL_MOVE_PRE_CAL, "false");
        keyDefaultValueMap.put(INV_SUBMIT_CAL_AUDIT, "false");
        keyDefaultValueMap.put(ISGROUPDIFFBILL, "false");
        keyDefaultValueMap.put(MATRIX_WRITE_DTLRPT, "true");
        keyDefaultValueMap.put(CALINTIME_NOCALTIMES, "10");
        // Per the trailing comment on DBLOG_LEVEL, "C" is the tenant level.
        keyDefaultValueMap.put(DBLOG_LEVEL, "C");
        keyDefaultValueMap.put(DYNFORM_QUERY_MAXSIZE, "1000000");
        keyDefaultValueMap.put(ENABLE_HOME_PAGE, "false");
        keyDefaultValueMap.put(NEW_FEESHARE, "true");
        keyDefaultValueMap.put(BACKWRITEOFFSHARE, "false");
        keyDefaultValueMap.put(NEW_FEESHARE_REDISLOCK_EXPIRETIME, "180");
        keyDefaultValueMap.put(NEW_FEESHARE_BATCHSIZE, "500");
        keyDefaultValueMap.put(NEW_FEESHARE_ADJ_BATCHSIZE, "100000");
        keyDefaultValueMap.put(NEW_FEESHARE_USE_DBLOCK, "true");
        keyDefaultValueMap.put(UN_WRITEOFF_SIZE, "100000");

        keyDefaultValueMap.put(COST_UPDATE_NOTICE_BATCHSIZE, "1000");
        keyDefaultValueMap.put(COST_UPDATE_NOTICE_OPENDETAIL_COUNT, "10000");
        keyDefaultValueMap.put(CAL_LOCK_RANGE_DIV, "true");
        keyDefaultValueMap.put(CAL_MOVE_NOT_LOCK, "false");
        keyDefaultValueMap.put(BIZFININT_REDIS_TIMEOUT, "300000");
        // "redis" is the mode that the comment above LOCK_TYPE marks as the default.
        keyDefaultValueMap.put(LOCK_TYPE, "redis");
        keyDefaultValueMap.put(QUERY_IN_SPRITSIZE, "5000");
        keyDefaultValueMap.put(HAND_GROUPBILL_SETTING, "true");
        // Per the comment above HAND_BIZGROUPBILL_SPLITDAY, "0" means full matching.
        keyDefaultValueMap.put(HAND_BIZGROUPBILL_SPLITDAY, "0");
        keyDefaultValueMap.put(BIZGROUPBILL_ISBYSRC, "true");
        keyDefaultValueMap.put(BALANCE_PERIOD_FILTER, "true");
        keyDefaultValueMap.put(SYNC_LOCK_GROUP_BILL, "true");
        // "10" is the default stated in the comment above ALLOC_DIFF_RANGE.
        keyDefaultValueMap.put(ALLOC_DIFF_RANGE, "10");
        keyDefaultValueMap.put(CAL_DEBUG_MODEL, "false");
        // 3600 seconds is one hour, given the seconds unit in the comments above
        // BIZGROUP_CACHE_TIMEOUT and STOCKTYPE_CACHE_TIMEOUT.
        keyDefaultValueMap.put(BIZGROUP_CACHE_TIMEOUT, "3600");
        keyDefaultValueMap.put(STOCKTYPE_CACHE_TIMEOUT, "3600");

        keyDefaultValueMap.put(BALUPDATE_CAL_BATCHSIZE, "1000000");
        keyDefaultValueMap.put(BALUPDATE_CAL_THREADNUM, "1");
        keyDefaultValueMap.put(MATERIAL_CATEGORY_TIMEOUT, "3600");
        keyDefaultValueMap.put(COSTPRICE_CACHE_TIMEOUT, "3600");
        keyDefaultValueMap.put(MATERIAL_BATCH_SIZE, "1000");
        // "5000" is the 5000-millisecond wait named in the comment above CAL_BAL_WAITTYPE_TIMEOUT.
        keyDefaultValueMap.put(CAL_BAL_WAITTYPE_TIMEOUT, "5000");
        keyDefaultValueMap.put(CAL_MOVE_LOCK_MAT, "false");

        keyDefaultValueMap.put(CALCULATEOUT_MODEL, "A");
        keyDefaultValueMap.put(UPDATE_DOMAIN_BAL, "false");
        keyDefaultValueMap.put(REPAIR_STANDARD_MODEL, "1");
        keyDefaultValueMap.put(COSTSUBELEMENT_FILTER_MAX_SIZE, "50");
        keyDefaultValueMap.put(STDCOSTDIFF_JSON_DEALMODEL, "A");

        keyDefaultValueMap.put(CAL_ACCOUNT4FRM_SPLIT_SIZE, "5000");
        keyDefaultValueMap.put(CAL_ACCOUNT4FRM_CACHE_TIMEOUT, "3600");
        keyDefaultValueMap.put(COSTRECORDLIST_ORDER_MODEL, "A");
        // The literal equals FALLPRICE_PERIOD_CHECK's text, so this sets that key's default to
        // "true". If the field's text were edited, this entry would stay under the old key.
        keyDefaultValueMap.put("fallprice_period_check", "true");
        keyDefaultValueMap.put(FALLPRICE_SCALE_CHECK, "true");
        keyDefaultValueMap.put(FALLPRICE_SPLIT_INVORG, "false");

        keyDefaultValueMap.put(AUTOSORT_OLD_QUERY_BATCHSIZE, "100000");
        keyDefaultValueMap.put(COST_SHCEME_SHOW_SUBLEMENT, "false");
        keyDefaultValueMap.put(COST_SHCEME_SHOW_COSTPRICE, "false");
        // Same key and value as the earlier put for STDCOSTDIFF_JSON_DEALMODEL, so HashMap
        // replaces "A" with "A" and the map's size is unchanged.
        keyDefaultValueMap.put(STDCOSTDIFF_JSON_DEALMODEL, "A");
        keyDefaultValueMap.put(BALUNCOMPRESS_CACHE_TIMEOUT, "3600");

        keyDefaultValueMap.put(EXCECOST_EXPORT_NEW, "false");
        keyDefaultValueMap.put(NEWREPORT_EXPORT_QUERYDATA, "true");

        keyDefaultValueMap.put(EAS_SYNC_SPLIT_DAY, "10");
        keyDefaultValueMap.put(EAS_SYNC_BATCH_SIZE, "100");
        keyDefaultValueMap.put(EAS_SYNC_HANDLE_CATRANGE, "true");

        keyDefaultValueMap.put(EXCECOST_QUERY_RETRYSECOND, "1000");
        keyDefaultValueMap.put(EXCECOST_QUERY_RETRYTIME, "1200");
        keyDefaultValueMap.put(EXCECOST_QUERY_ASYNC, "false");
        keyDefaultValueMap.put(EXCECOST_QUERY_ASYNC_NOCHECK, "false");

        keyDefaultValueMap.put(CHECKITEM_LINK_PAGESIZE, "10");
        keyDefaultValueMap.put(CHECKITEM_LINK_PAGE_ROWSIZE, "10000");
        keyDefaultValueMap.put(EXPCOST_MOVE_AVG_WEIGHT_FILTER, "true");
        keyDefaultValueMap.put(CALCULATEINCOST_OM_QUERY, "true");
        keyDefaultValueMap.put(BIZGROUPRECORD_GEN_BY_FLOW, "false");
        keyDefaultValueMap.put(STOCK_AGEQUERY_LARGE_SIZE, "240");
        keyDefaultValueMap.put(STOCK_AGEQUERY_LARGE_FLAG, "0");
        keyDefaultValueMap.put(STOCK_AGEQUERY_SPLIT_SIZE, "2");

        keyDefaultValueMap.put(SYNC_NO_MQ_TYPE, "");
        keyDefaultValueMap.put(SALE_ISSUE_VOUCHER_ADJFILTER, "false");
        keyDefaultValueMap.put(PROFITCENTER_SHOW, "false");

        // Stored under "profitcenter_org_filter", the field's text rather than its name, so a
        // lookup must use that string.
        keyDefaultValueMap.put(PROFITCENTER_ORG_All, "false");
        keyDefaultValueMap.put(ACCOUNTRANGE_ENABLE, "false");
        keyDefaultValueMap.put(PROFITCENTER_SHOW_CURRENT_AVG, "false");
        keyDefaultValueMap.put(QUERY_PUR_BOOKDATE_MODEL, "0");
        // Per the comment above CROSS_PROFIT_CENTER_MODEL, "0" means not allowed.
        keyDefaultValueMap.put(CROSS_PROFIT_CENTER_MODEL, "0");
        keyDefaultValueMap.put(UPDATEBAL_AT_CALEND, "true");
        keyDefaultValueMap.put(UPDATE_CALCRD_ISMULTHRD, "1");
        keyDefaultValueMap.put(LOAD_FROM_CACHE_QUERY, "1");
        keyDefaultValueMap.put(SYNC_SUBELEMENT_CHECKFLAG, "false");
        keyDefaultValueMap.put(ENABLE_CALUNIT, "false");
        keyDefaultValueMap.put(COMPANY_PROFIT_MODEL, "true");
        keyDefaultValueMap.put(ACCOUNTRANGE_NEWUSER, "false");
        keyDefaultValueMap.put(CAL_VALUE_METRICS_2SIT, "false");
        keyDefaultValueMap.put(WFMANUAL_CHECK_ASSTACT_CUR, "true");

        keyDefaultValueMap.put(IS_REGEN_BIZGROUP, "true");
        keyDefaultValueMap.put(QUEUESETTING_CHANGED_UPDATE_COSTRECORD, "5");
        keyDefaultValueMap.put(PRICE_PROV_BEGINDATE_USE_CUSMAPPING, "true");
        keyDefaultValueMap.put(PRICE_PROVBIL_CHECK_DIMENSION, "true");
        keyDefaultValueMap.put(PRICE_REVBIL_CHECK_DIMENSION, "true");
        keyDefaultValueMap.put(ALLOW_CURRENT_PERIOD_PRICE_REV, "false");

        keyDefaultValueMap.put(CLOSE_ACCOUNT_BATCH_SIZE, "100");
        keyDefaultValueMap.put(COSTRECORDUPDATE_BATCHSIZE, "1000");

        keyDefaultValueMap.put(HISPERI_TOCURENTPERI_VOUCHER, "false");
        keyDefaultValueMap.put(CHECK_ERROR_LIMIT, "100000");

        keyDefaultValueMap.put(CAL_SUBELEMENT_OPENABLE, "false");
        keyDefaultValueMap.put(PURWRITEOFF_UPDATE_HISDATA, "false");
        keyDefaultValueMap.put(CAL_IN_EXP_OUT_BATCH_SIZE, "200");
        keyDefaultValueMap.put(BEFOREACTIONLOG_DIAG, "false");
        keyDefaultValueMap.put(ESTIMATEADJUST_MODEL, "false");
        keyDefaultValueMap.put(ISDO_DELETE_LOCALFILE, "true");
        keyDefaultValueMap.put(ISDO_DOWNLOAD_SERVERFILE, "true");

        keyDefaultValueMap.put(CALRPT_ENTRY_WRITE_MODE, "DB");
        // Kept with its leading and trailing slashes, so the full directory path "/cal/calculate/"
        // is stored.
        keyDefaultValueMap.put(CAL_LOCAL_FILE_PATH, "/cal/calculate/");
        // "5000" matches the fallback limit named in the trailing comment on
        // EXCECOST_EXPORT_LIMIT.
        keyDefaultValueMap.put(EXCECOST_EXPORT_LIMIT, "5000");
        keyDefaultValueMap.put(CAL_BAL_UPDATE_WAIT, "0");
        keyDefaultValueMap.put(CAL_TASK_TYPE, "biz");
        keyDefaultValueMap.put(BAL_UPDATE_WAIT_TIMEOUT_MINUTES, "120");
        // "OLD" selects the old sort algorithm named in the comment above CAL_SORT_ALGORITHM.
        keyDefaultValueMap.put(CAL_SORT_ALGORITHM, "OLD");

        keyDefaultValueMap.put(GROUP_ACCTDATA_MODEL, "true");
        keyDefaultValueMap.put(PURWRITE_LOCK, "false");   //采购 核算按表达提取数据加锁redis
        keyDefaultValueMap.put(SALEWRITE_LOCK, "false");//销售 核算按表达提取数据加锁redis
        keyDefaultValueMap.put(IGNORE_COSTTYPECHECK, "false");   //老版本，按期初成本类型查询当期成本（true and false）
        keyDefaultValueMap.put(SETTLE_IS_BALPARQUET, "false");
        // Stored under the field's text, "movestd_write_costlog".
        keyDefaultValueMap.put(MOVORSTD_WRITE_COSTLOG, "false");
        // The literal equals MATERIALCALINFO_MODEL's text, so this sets that key's default to
        // "true".
        keyDefaultValueMap.put("materialcalinfo_model", "true");
        keyDefaultValueMap.put(EXCECOST_EXPORT_JOB_BATCH, "1000");

    }
}
