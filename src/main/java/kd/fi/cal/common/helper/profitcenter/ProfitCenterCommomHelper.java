/*
 * Supports profit-center cost accounting in several ways. It decides whether a cost record crosses
 * profit centers and builds lookup maps from cost records. It pairs outbound and inbound cost
 * entries into grouped settlement records, loads internal settlement parameters and
 * warehouse/location maps, flags internal suppliers and customers, and expands profit-center
 * groups into profit-center IDs. All methods are static and keep no shared state apart from the
 * logger, and most of them fill maps the caller passes in rather than returning results.
 * setBizbillIdSupplierCustomerMap must run before checkIsOutProfitCenter, because it fills the two
 * supplier/customer maps that checkIsOutProfitCenter reads. getBizBillEntryIdCompanyAmtMap
 * produces a cost-record-entry to business-entry map of the same shape that
 * createAccountGroupRecord expects for its entry-ID remapping.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

/**
 * @Description：利润中心相关：内部结算参数、按段结账记录、仓库仓位、内部供应商/客户判断
 **/
public class ProfitCenterCommomHelper {

    /**
     * Only createAccountGroupRecord writes to this logger, to trace how inbound business entry IDs
     * are remapped.
     */
    private static final Log logger = LogFactory.getLog(ProfitCenterCommomHelper.class);

    /**
     * 判断是否跨利润中心
     *
     * @param bizentityobjectName 业务单据实体
     * @param profitcenter        成本记录表的利润中心
     * @param cprofitcenter       成本记录表的对应利润中心
     * @param isvirtualbill       成本记录表的是否虚单
     * @param bizbillIdSupplierMap 供应商是否内部公司
     * @param bizbillIdCustomerMap 客户是否内部公司
     * @param bizbillId           业务单据ID
     * @return isOutProfitCenter
     */
    public static boolean checkIsOutProfitCenter(long profitcenter,
                                                 long cprofitcenter,
                                                 boolean isvirtualbill,
                                                 String bizentityobjectName,
                                                 Map<Long, Boolean> bizbillIdSupplierMap,
                                                 Map<Long, Boolean> bizbillIdCustomerMap,
                                                 long bizbillId){

        // Starts false, and only the bill types tested below can set it to true, so any other
        // entity name (or null) returns false.
        boolean isOutProfitCenter = false;

        // A bill with no entry in the supplier map counts as internal, which blocks the
        // purchase-inbound branch. For example, im_purinbill with profit centers 10 and 20, not
        // virtual and no map entry, returns false.
        boolean isInnerSupplier = true;
        // Unboxing is done only after the null check, because a missing key would otherwise throw
        // a NullPointerException.
        if(bizbillIdSupplierMap.get(bizbillId) != null){
            isInnerSupplier = bizbillIdSupplierMap.get(bizbillId);
        }

        boolean isInnerCustomer = true;
        if(bizbillIdCustomerMap.get(bizbillId) != null){
            isInnerCustomer = bizbillIdCustomerMap.get(bizbillId);
        }

        // Purchase inbound crosses profit centers only if both centers are nonzero and differ, the
        // bill is not virtual and the supplier is external. For example, 10 and 20, not virtual,
        // supplier flag false gives true.
        if("im_purinbill".equals(bizentityobjectName)){
            if(profitcenter != 0 && cprofitcenter != 0
                    && profitcenter != cprofitcenter && !isvirtualbill && !isInnerSupplier){
                isOutProfitCenter = true;
            }
        }
        // Sales outbound uses the same test, but with the customer flag in place of the supplier
        // flag.
        if("im_saloutbill".equals(bizentityobjectName)){
            if(profitcenter != 0 && cprofitcenter != 0
                    && profitcenter != cprofitcenter && !isvirtualbill && !isInnerCustomer){
                isOutProfitCenter = true;
            }
        }
        // Material requisition and manufacturing order bills ignore the supplier and customer
        // flags entirely, so only the profit centers and the virtual flag decide.
        if("im_materialreqoutbill".equals(bizentityobjectName)
                || "im_mdc_mftproorder".equals(bizentityobjectName)
                || "im_mdc_mftreturnorder".equals(bizentityobjectName)
                || "im_mdc_mftfeedorder".equals(bizentityobjectName)){
            if(profitcenter != 0 && cprofitcenter != 0
                    &&  profitcenter != cprofitcenter && !isvirtualbill){
                isOutProfitCenter = true;
            }
        }
        // Has the same condition as the previous group, kept as a separate branch; an entity name
        // can match at most one branch.
        if("im_mdc_mftmanuinbill".equals(bizentityobjectName)
                || "im_mdc_mftreturnbill".equals(bizentityobjectName)){
            if(profitcenter != 0 && cprofitcenter != 0
                    && profitcenter != cprofitcenter && !isvirtualbill){
                isOutProfitCenter = true;
            }
        }

        return isOutProfitCenter;
    }

    /**
     * 获取核算类型为A的业务单分录ID与成本记录ID、成本记录分录ID的关系，
     * 以及成本记录分录ID和业务单分录ID的关系
     *
     * @param recordDycs               成本记录单据
     * @param accountCosttypeMap       成本核算账簿核算类型
     * @param bizBillEidPurInOutEidMap 业务单分录ID和 "成本记录ID_成本记录分录ID"关系（仅核算类型为A，保留首条）
     * @param costRecordEidBizEidMap   成本记录分录ID和业务单分录ID关系，可为空
     */
    public static void getBizBillEntryIdCompanyAmtMap(DynamicObject[] recordDycs,
                                                      Map<Long, String> accountCosttypeMap,
                                                      Map<Long, String> bizBillEidPurInOutEidMap,
                                                      Map<Long, Long> costRecordEidBizEidMap){

        // Each cost record's entries are walked in order, so the order of recordDycs decides which
        // record wins for a shared business entry.
        for (DynamicObject recordDyc : recordDycs) {
            long costAccountId = recordDyc.getLong("costaccount_id");
            DynamicObjectCollection entryDycs = recordDyc.getDynamicObjectCollection("entry");
            // An account missing from accountCosttypeMap yields null and is treated as not type A,
            // so its entries never enter bizBillEidPurInOutEidMap.
            String accountcosttype = accountCosttypeMap.get(costAccountId);

            // The header ID is combined with the entry ID to form the value, for example header
            // 100 and entry 5 give "100_5".
            Long headId = recordDyc.getLong("id");

            for (DynamicObject entryDyc : entryDycs) {
                long bizbillentryid = entryDyc.getLong("bizbillentryid");
                long entryId = entryDyc.getLong("id");
                if("A".equals(accountcosttype)){
                    // Only the first type-A entry for a business entry is kept, so later records
                    // that point to the same business entry are ignored here.
                    if(!bizBillEidPurInOutEidMap.containsKey(bizbillentryid)){
                        String value = headId + "_" + entryId;
                        bizBillEidPurInOutEidMap.put(bizbillentryid, value);
                    }
                }

                // This map is optional. When it is given, it receives every entry whatever its
                // cost type, keyed by cost record entry ID.
                if(costRecordEidBizEidMap != null){
                    costRecordEidBizEidMap.put(entryDyc.getLong("id"), bizbillentryid);
                }

            }
        }
    }

    /**
     * 根据出库和入库成本记录生成按段结账记录
     *
     * @param recordDycIn 入库成本记录
     * @param recordDycOut 出库成本记录
     * @param accountGroupRecords 按段结账记录
     * @param billGroupSetting 分组规则
     * @param bookType 核算类型
     * @param sourceIddescIdMap 源成本记录分录ID和目标成本记录分录ID关系
     * @param cREntryIdBizEntryIdMap 成本记录分录ID和业务单分录ID关系
     * @param sourceEntryIdBizEntryIdMap 源成本记录分录ID和业务单分录ID关系
     * @param isChargeOff 是否冲销，冲销时按入库分录的源单分录ID匹配
     */
    public static void createAccountGroupRecord(DynamicObject recordDycIn,
                                                DynamicObject recordDycOut,
                                                Set<DynamicObject> accountGroupRecords,
                                                DynamicObject billGroupSetting,
                                                Long bookType,
                                                Map<Long, Long> sourceIddescIdMap,
                                                Map<Long, Long> cREntryIdBizEntryIdMap,
                                                Map<Long, Long> sourceEntryIdBizEntryIdMap,
                                                boolean isChargeOff){

        //生成按段结账记录单和分录
        DynamicObjectCollection outEntrys = recordDycOut.getDynamicObjectCollection("entry");
        // Inbound entries are scanned in full once for every outbound entry, so the cost grows
        // with outbound count times inbound count.
        DynamicObjectCollection inEntrys = recordDycIn.getDynamicObjectCollection("entry");
        // A fresh group record with a new ID is built for every outbound entry, but it reaches
        // accountGroupRecords only if at least one inbound entry matches.
        for (DynamicObject outEntry : outEntrys) {
            String groupValue = null;
            DynamicObject groupRecord = BusinessDataServiceHelper.
                    newDynamicObject("cal_account_grouprecord");
            groupRecord.set("id", DB.genLongId("t_cal_accountgrouprecord"));

            //分组规则
            if (billGroupSetting != null) {
                Long matchSettingId = billGroupSetting.getLong("id");
                groupRecord.set("groupsetting_id", matchSettingId);
                // The setting type stored is the entity type name of the setting object itself.
                String settingtype = billGroupSetting.getDataEntityType()
                        .getName();
                groupRecord.set("groupsettingtype", settingtype);
                String costcolumn = billGroupSetting.getString("costcolumn");
                groupRecord.set("costcolumn", costcolumn);
                String costfields = billGroupSetting.getString("costfields");
                groupRecord.set("costfields", costfields);
            }
            //分组值
            groupRecord.set("groupvalue", null);
            groupRecord.set("createtime", new Date());
            groupRecord.set("updatetime", new Date());
            groupRecord.set("iscompleted", true);
            groupRecord.set("costaccounttype", bookType);

            //结转日期取入库成本记录的记账日期
            Date bookdate = recordDycIn.getDate("bookdate");
            groupRecord.set("destbookdate", bookdate);

            DynamicObjectCollection groupEntryCol = groupRecord.getDynamicObjectCollection("entryentity");
            //出库成本分录
            DynamicObject outEntryInfo = groupEntryCol.addNew();
            outEntryInfo.set("id", DB.genLongId("t_cal_atgrouprecord_entry"));
            // Type "0" marks the outbound side of the pair, and "1" is used for the inbound side
            // below.
            outEntryInfo.set("type", "0");
            //业务单据ID
            Long outbizbillId = recordDycOut.getLong("bizbillid");
            outEntryInfo.set("bizbillid", outbizbillId);
            Long outcalbillId = recordDycOut.getLong("calbillid");
            outEntryInfo.set("calbillid", outcalbillId);
            Long calentryid = outEntry.getLong("calentryid");
            outEntryInfo.set("calentryid", calentryid);
            Long costrecordentryid = outEntry.getLong("id");
            outEntryInfo.set("costrecordentryid", costrecordentryid);
            outEntryInfo.set("costaccount", recordDycOut.getLong("costaccount_id"));
            outEntryInfo.set("billno", recordDycOut.getString("billno"));
            outEntryInfo.set("bookdate", recordDycOut.getDate("bookdate"));
            outEntryInfo.set("period", recordDycOut.getLong("period_id"));
            outEntryInfo.set("material", outEntry.getLong("material_id"));
            // The base quantity is copied into baseqty, occupiedqty and weight alike.
            outEntryInfo.set("baseqty", outEntry.getBigDecimal("baseqty"));
            outEntryInfo.set("occupiedqty", outEntry.getBigDecimal("baseqty"));
            outEntryInfo.set("weight", outEntry.getBigDecimal("baseqty"));
            outEntryInfo.set("groupno", null);
            outEntryInfo.set("islastentry", true);
            outEntryInfo.set("isbeforeperiod", false);
            outEntryInfo.set("ischargeoffed", false);

            // This outbound business entry ID is the key that inbound entries must equal to be
            // paired.
            Long outbizbillentryid = outEntry.getLong("bizbillentryid");

            //入库成本分录
            for (DynamicObject inEntry : inEntrys) {
                Long inbizbillentryid = inEntry.getLong("bizbillentryid");
                // On charge-off, the inbound entry's source bill entry ID is used for matching
                // instead of its own business entry ID.
                if(isChargeOff){
                    inbizbillentryid = inEntry.getLong("srcbillentryid");
                }

                //入库分录是目标成本记录时，换成源成本记录分录对应的业务单分录ID
                if(sourceIddescIdMap != null && !sourceIddescIdMap.isEmpty()){
                    for (Map.Entry<Long, Long> entrydy : sourceIddescIdMap.entrySet()) {
                        Long descCrEntryId = entrydy.getValue();
                        Long descBizEntryId = cREntryIdBizEntryIdMap.get(descCrEntryId);
                        //目标成本记录分录对应的业务单分录与入库分录相同
                        if(null != descCrEntryId && null != descBizEntryId
                                && inbizbillentryid.equals(descBizEntryId)){
                            //找到对应的源成本记录分录ID
                            Long sourceCrEntryId = entrydy.getKey();
                            //再找到源成本记录分录对应的业务单分录ID
                            inbizbillentryid = sourceEntryIdBizEntryIdMap.get(sourceCrEntryId);
                            // The first pair found in map iteration order wins. If the source
                            // entry is missing from sourceEntryIdBizEntryIdMap, the ID becomes
                            // null and the equals test below cannot match.
                            break;
                        }
                    }


                    // Logs once for each inbound entry whenever remapping is active, whether or
                    // not a pair was found.
                    logger.info("createAccountGroupRecord"
                            + " cREntryIdBizEntryIdMap:" + cREntryIdBizEntryIdMap
                            + ",sourceIddescIdMap:" + sourceIddescIdMap
                            + ",sourceEntryIdBizEntryIdMap:" + sourceEntryIdBizEntryIdMap
                            + ",outbizbillentryid:" + outbizbillentryid
                            + ",inbizbillentryid:" + inbizbillentryid);

                }

                //出库的分录和入库的分录如果匹配，生成按段结账记录
                if(outbizbillentryid.equals(inbizbillentryid)){
                    DynamicObject inEntryInfo = groupEntryCol.addNew();
                    inEntryInfo.set("id", DB.genLongId("t_cal_atgrouprecord_entry"));
                    inEntryInfo.set("type", "1");
                    //业务单据ID
                    Long inbizbillId = recordDycIn.getLong("bizbillid");
                    inEntryInfo.set("bizbillid", inbizbillId);
                    Long inCalbillId = recordDycIn.getLong("calbillid");
                    inEntryInfo.set("calbillid", inCalbillId);
                    Long inCalentryid = inEntry.getLong("calentryid");
                    inEntryInfo.set("calentryid", inCalentryid);
                    Long incostrecordentryid = inEntry.getLong("id");
                    // The group value joins the inbound and outbound cost record entry IDs, for
                    // example in 11 and out 22 give "11#22". If several inbound entries match, the
                    // last one ends up stored.
                    groupValue = incostrecordentryid + "#" + costrecordentryid;

                    inEntryInfo.set("costrecordentryid", incostrecordentryid);
                    inEntryInfo.set("costaccount", recordDycIn.getLong("costaccount_id"));
                    inEntryInfo.set("billno", recordDycIn.getString("billno"));
                    inEntryInfo.set("bookdate", recordDycIn.getDate("bookdate"));
                    inEntryInfo.set("period", recordDycIn.getLong("period_id"));
                    inEntryInfo.set("material", inEntry.getLong("material_id"));
                    inEntryInfo.set("baseqty", inEntry.getBigDecimal("baseqty"));
                    inEntryInfo.set("occupiedqty", inEntry.getBigDecimal("baseqty"));
                    inEntryInfo.set("weight", inEntry.getBigDecimal("baseqty"));
                    inEntryInfo.set("groupno", null);
                    inEntryInfo.set("islastentry", true);
                    inEntryInfo.set("isbeforeperiod", false);
                    inEntryInfo.set("ischargeoffed", false);

                    //分组值
                    groupRecord.set("groupvalue", groupValue);

                    // The same group record is handed to the set for each match, and each match
                    // adds another inbound line to that record.
                    accountGroupRecords.add(groupRecord);
                }
            }
        }
    }

    /**
     * 获取内部结算参数
     *
     * @param allProfitcenterIds     利润中心，为空时不按利润中心过滤
     * @param allSettleParamOutMap   "利润中心_对应利润中心" ——>供方参数
     * @param settleParamOutMap      利润中心 ——>供方参数
     * @param allSettleParamInMap    "对应利润中心_利润中心" ——>需方参数
     * @param settleParamInMap       对应利润中心 ——>需方参数
     */
    public static void getSettleParamMap(Set<Long> allProfitcenterIds,
                                         Map<String, List<Map<String, Object>>> allSettleParamOutMap,
                                         Map<Long, List<Map<String, Object>>> settleParamOutMap,
                                         Map<String, List<Map<String, Object>>> allSettleParamInMap,
                                         Map<Long, List<Map<String, Object>>> settleParamInMap){

        // Only enabled settlement parameters are loaded.
        QFilter outfilter = new QFilter("enable", "=", "1");
        // An empty ID set means no profit-center filter, so every enabled parameter is loaded.
        if(!allProfitcenterIds.isEmpty()){
            QFilter profitcenterQf = new QFilter("profitcenter", "in", allProfitcenterIds);
            QFilter cpprofitcenterQf = new QFilter("cpprofitcenter", "in", allProfitcenterIds);
            // A row qualifies if either its profit center or its counterpart profit center is in
            // the set.
            outfilter =outfilter.and(profitcenterQf.or(cpprofitcenterQf));
        }

        // Selecting datainfo sub-entry fields returns one row per detail line, so a single
        // parameter header can produce several rows.
        DataSet allsettleDataSet = QueryServiceHelper.queryDataSet(
                ProfitCenterCommomHelper.class.getName(),
                "cal_innersettle_param",
                "profitcenter,cpprofitcenter,"
                        + "billfilterstr_tag,"
                        + "datainfo.targetfieldname as targetfieldname,"
                        + "datainfo.targetfieldkey as targetfieldkey,"
                        + "datainfo.constantsdesc as constantsdesc,"
                        + "datainfo.constants as constants,"
                        + "datainfo.columntype as columntype",
                outfilter.toArray(), null);

        for (Row row : allsettleDataSet) {
            Long profitcenter = row.getLong("profitcenter");
            Long cpprofitcenter = row.getLong("cpprofitcenter");
            // For example, profit center 1 and counterpart 2 give the key "1_2".
            String outKey = profitcenter + "_" + cpprofitcenter;
            Map<String,Object> paramMap = new HashMap<>();
            // The tag column is stored under the key billfilterstr, the name callers read.
            paramMap.put("billfilterstr",row.get("billfilterstr_tag"));
            paramMap.put("targetfieldname",row.get("targetfieldname"));
            paramMap.put("targetfieldkey",row.get("targetfieldkey"));
            paramMap.put("constantsdesc",row.get("constantsdesc"));
            paramMap.put("constants",row.get("constants"));

            // Rows whose column type is neither "sup" nor "dem" are read but added to no map.
            String columntype = row.getString("columntype");

            // Supplier-side rows are keyed with the profit center first, for example "1_2", and
            // also listed under profit center 1.
            if("sup".equals(columntype)){
                List<Map<String,Object>> allParamList = allSettleParamOutMap.get(outKey);
                if(null == allParamList){
                    // Each new key gets its own list, and every later row for that key is
                    // appended, so lists hold all detail lines in query order.
                    allParamList = new ArrayList<Map<String, Object>>(16);
                    allParamList.add(paramMap);
                }else{
                    allParamList.add(paramMap);
                }
                allSettleParamOutMap.put(outKey, allParamList);

                List<Map<String,Object>> paramList = settleParamOutMap.get(profitcenter);
                if(null == paramList){
                    paramList = new ArrayList<Map<String, Object>>(16);
                    paramList.add(paramMap);
                }else{
                    paramList.add(paramMap);
                }
                settleParamOutMap.put(profitcenter, paramList);

            }

            // Demand-side rows reverse the key, so profit center 1 with counterpart 2 is stored
            // under "2_1" and listed under counterpart 2.
            if("dem".equals(columntype)){
                //需方参数以对应利润中心在前作为键
                String inKey = cpprofitcenter + "_" + profitcenter;
                List<Map<String,Object>> allParamList = allSettleParamInMap.get(inKey);
                if(null == allParamList){
                    allParamList = new ArrayList<Map<String, Object>>(16);
                    allParamList.add(paramMap);
                }else{
                    allParamList.add(paramMap);
                }
                allSettleParamInMap.put(inKey, allParamList);

                List<Map<String,Object>> paramList = settleParamInMap.get(cpprofitcenter);
                if(null == paramList){
                    paramList = new ArrayList<Map<String, Object>>(16);
                    paramList.add(paramMap);
                }else{
                    paramList.add(paramMap);
                }
                settleParamInMap.put(cpprofitcenter, paramList);
            }

        }
        // The dataset is closed only after the loop finishes reading every row.
        allsettleDataSet.close();


    }


    /**
     * 用于获取库存组织和仓库对应关系，
     * 用于获取仓库的仓位,
     * 用于获取仓库是否仓位管理
     *
     * @param storgIdWareHouseIdMap      库存组织和仓库关系
     * @param wareHouseIsOpenLocation    启用仓位的仓库
     * @param wareHouseLocationIdMap     仓库和仓位关系
     *
     */
    public static void getWareHouseLocationMap(Map<Long, Long> storgIdWareHouseIdMap,
                                                 Set<Long> wareHouseIsOpenLocation,
                                                 Map<Long, Long> wareHouseLocationIdMap){

        //先查询出来组织和仓库的关系
        QFilter orgfilter = new QFilter("startstatus", "=", "B");
        // Rows come back newest first, and every row overwrites the map entry for its
        // organization.
        DataSet wareHouseSetupDs = QueryServiceHelper.queryDataSet(
                ProfitCenterCommomHelper.class.getName(),
                "im_warehousesetup",
                "org,warehouse",
                orgfilter.toArray(), "createtime desc");

        //按创建时间倒序，同一组织保留最后一条
        for (Row row : wareHouseSetupDs) {
            // Because rows run from newest to oldest, the last row written for an organization is
            // its oldest setup. For example, with W1 created after W2, organization 5 maps to W2.
            Long storgId = row.getLong("org");
            // Rows with no organization, or organization 0, are skipped so they do not create a 0
            // key.
            if(null == storgId || storgId == 0){
                continue;
            }
            Long warehouse = row.getLong("warehouse");
            storgIdWareHouseIdMap.put(storgId, warehouse);
        }
        wareHouseSetupDs.close();


        //再查询仓库和仓位的关系
        QFilter warefilter = new QFilter("enable", "=", "1");
        // Selecting entryentity.location returns one row per location, so a warehouse can appear
        // several times in the results.
        DataSet warehouseDs = QueryServiceHelper.queryDataSet(
                ProfitCenterCommomHelper.class.getName(),
                "bd_warehouse",
                "id,entryentity.location as locationid,isopenlocation",
                warefilter.toArray(), "createtime desc");

        // Each row overwrites the warehouse's location, so only the location from its last row is
        // kept.
        for (Row row : warehouseDs) {
            Long id = row.getLong("id");
            if(null == id || id == 0){
                continue;
            }

            Boolean isopenlocation = row.getBoolean("isopenlocation");
            // A null flag counts as not location-managed.
            if(isopenlocation != null && isopenlocation){
                wareHouseIsOpenLocation.add(id);
            }

            Long locationid = row.getLong("locationid");
            wareHouseLocationIdMap.put(id, locationid);
        }
        warehouseDs.close();

    }

    /**
     * 按结算供应商/客户是否关联内部公司，设置业务单据是否内部供应商/客户
     *
     * @param balanceSupplierIds   结算供应商ID
     * @param balanceCustomerIds   结算客户ID
     * @param recordDycs           成本记录单据
     * @param bizbillIdSupplierMap 业务单据ID ——>供应商是否内部公司
     * @param bizbillIdCustomerMap 业务单据ID ——>客户是否内部公司
     */
    public static void setBizbillIdSupplierCustomerMap(Set<Long> balanceSupplierIds,
                                                          Set<Long> balanceCustomerIds,
                                                          DynamicObject[] recordDycs,
                                                          Map<Long, Boolean> bizbillIdSupplierMap,
                                                          Map<Long, Boolean> bizbillIdCustomerMap){

        // Local lookup tables map each supplier or customer ID to whether it is linked to an
        // internal company.
        Map<Long, Boolean> balanceSupplierMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Map<Long, Boolean> balanceCustomerMap = new HashMap<>(CommonConstant.INIT_SIZE);


        // The query is skipped for an empty ID set, so every later lookup returns null and the
        // bill is flagged external (false).
        if(!balanceSupplierIds.isEmpty()){
            QFilter filter = new QFilter("id", "in", balanceSupplierIds);
            DataSet supplierDataSet = QueryServiceHelper.queryDataSet(
                    ProfitCenterCommomHelper.class.getName(),
                    "bd_supplier",
                    "id,internal_company",
                    filter.toArray(), null);
            for (Row supplier : supplierDataSet) {
                Long id = supplier.getLong("id");
                Long internalCompanyId = supplier.getLong("internal_company");
                // A nonzero internal_company link marks the partner as internal; a null or 0 link
                // marks it as external.
                if(internalCompanyId != null && internalCompanyId != 0){
                    balanceSupplierMap.put(id, true);
                }else{
                    balanceSupplierMap.put(id, false);
                }
            }
            supplierDataSet.close();
        }
        if(!balanceCustomerIds.isEmpty()){
            QFilter filter = new QFilter("id", "in", balanceCustomerIds);
            DataSet customerDataSet = QueryServiceHelper.queryDataSet(
                    ProfitCenterCommomHelper.class.getName(),
                    "bd_customer",
                    "id,internal_company",
                    filter.toArray(), null);
            for (Row customer : customerDataSet) {
                Long id = customer.getLong("id");
                Long internalCompanyId = customer.getLong("internal_company");
                if(internalCompanyId != null && internalCompanyId != 0){
                    balanceCustomerMap.put(id, true);
                }else{
                    balanceCustomerMap.put(id, false);
                }
            }
            customerDataSet.close();
        }

        for (DynamicObject recordDyc : recordDycs) {
            String bizentityobjectName = null;
            // A record without a business entity leaves the name null, so none of its entries sets
            // either flag.
            DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
            if(bizentityobject != null){
                bizentityobjectName = bizentityobject.getString("id");
            }

            // The name of the cost record's own entity type (outbound or inbound calculation bill)
            // decides which partner is skipped.
            String calbillEntityName = recordDyc.getDataEntityType().getName();

            DynamicObjectCollection entries = recordDyc.getDynamicObjectCollection("entry");
            // Flags are stored per business bill, not per entry.
            long bizbillId = recordDyc.getLong("bizbillid");
            // Each qualifying entry overwrites its bill's flag, so the last one wins. For example,
            // a first entry with an internal supplier and a second with an external one leave
            // false.
            for (DynamicObject entry : entries) {
                if("im_purinbill".equals(bizentityobjectName)){
                    //出库核算单不取供应商
                    if("cal_outcalbill".equals(calbillEntityName)){
                        continue;
                    }
                    long balancesupplier = entry.getLong("balancesupplier_id");
                    // Entries without a settlement supplier leave the flag unset, which
                    // checkIsOutProfitCenter then treats as internal.
                    if(balancesupplier == 0){
                        continue;
                    }
                    Boolean isInnerSupplier = balanceSupplierMap.get(balancesupplier);

                    // A supplier not found by the query is recorded as external.
                    if(null == isInnerSupplier){
                        bizbillIdSupplierMap.put(bizbillId, false);
                    }else{
                        bizbillIdSupplierMap.put(bizbillId, isInnerSupplier);
                    }
                }

                if("im_saloutbill".equals(bizentityobjectName)){
                    //入库核算单不取客户
                    if("cal_incalbill".equals(calbillEntityName)){
                        continue;
                    }
                    long balancecustomer = entry.getLong("balancecustomer_id");
                    if(balancecustomer == 0){
                        // Entries without a settlement customer leave the flag unset, just as for
                        // suppliers.
                        continue;
                    }
                    Boolean isInnerCustomer = balanceCustomerMap.get(balancecustomer);
                    // A customer not found by the query is recorded as external.
                    if(null == isInnerCustomer){
                        bizbillIdCustomerMap.put(bizbillId, false);
                    }else{
                        bizbillIdCustomerMap.put(bizbillId, isInnerCustomer);
                    }
                }
            }
        }

    }

    /**
     * 获取利润中心分组中的利润中心
     * @param mulprofitcentergroup 利润中心分组
     * @param hasBasedata 分组是否为多选基础资料（取fbasedataid）
     * @return 利润中心ID
     */
    public static Set<Long> getProfitcenterByProfitcenterGroup(DynamicObjectCollection mulprofitcentergroup,
                                                                  boolean hasBasedata){
        Set<Long> profitcentergroupIds = new HashSet<>(16);
        Set<Long> profitcenterIds = new HashSet<>(16);

        // A null or empty collection skips the service call, and the method returns an empty set.
        if(mulprofitcentergroup != null && mulprofitcentergroup.size() > 0){
            for (DynamicObject profitcentergroup : mulprofitcentergroup) {
                // Multi-select base-data rows hold the group in fbasedataid, so the ID is read
                // from that nested object, which must not be null.
                if(hasBasedata){
                    profitcentergroupIds.add(profitcentergroup.getDynamicObject("fbasedataid")
                            .getLong("id"));
                }else{
                    profitcentergroupIds.add(profitcentergroup.getLong("id"));
                }
            }
        }

        if(!profitcentergroupIds.isEmpty()){
            // The remote bd ProfitCenterService receives a copy of the group IDs, and its result
            // is cast to a set of IDs.
            Set<Long> groupProfitCenterIds = (Set<Long>)DispatchServiceHelper.invokeBizService("bd",
                    "bd",
                    "ProfitCenterService",
                    "getProfitCenterIdsByGroup",
                    new Object[]{new HashSet<>(profitcentergroupIds)});

            // A null or empty service result leaves the returned set empty rather than null.
            if(groupProfitCenterIds != null && !groupProfitCenterIds.isEmpty()){
                profitcenterIds.addAll(groupProfitCenterIds);
            }
        }

        // Always returns a new set, never null, which the caller may modify.
        return profitcenterIds;

    }

}
