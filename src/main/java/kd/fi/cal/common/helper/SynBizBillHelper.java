/*
 * Supports synchronizing business bills into cost accounting. It checks cost accounts before
 * initial accounting bills are built, fills standard cost, price, amount and cost difference on
 * those bills, and filters write-off information rows against accounting rules and existing cost
 * records. It also maps cost accounts to the bill ids and entry ids taking part in a sync, and
 * lets ISyncBizBillEx extension plugins narrow those maps or reset fields. Cost accounts per owner
 * are looked up once by getAllCostAccount and cached in a map the caller supplies, which the
 * mapping methods reuse. Failures are reported as a SynBillErrInfo stored under the business bill
 * id in a caller-supplied errMap, and later steps of handleInitBillStdCost skip bills already
 * listed there.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.constant.SynBillStatusConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.common.model.CostAccountInfo;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.sdk.fi.cal.extpoint.costrecord.ISyncBizBillEx;

/**
 * Holds only static methods; its single field is the select list shared by the cost account
 * queries, so all working state lives in maps and collections that callers pass in.
 */
public class SynBizBillHelper {

    /**
     * Select list for cal_bd_costaccount queries in getAllCostAccount and, extended with the
     * profit center column, in getAllProfitCenterCostAccount; callers reading calpolicy currency
     * precision, conversion mode or exchange rate table from a returned account depend on these
     * paths being selected here.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number,accountcosttype";

    /**
     * <p>判断当前成本账簿是否结束初始化</p>
     *
     * @param costAccColl 成本账簿集合
     * @param ownerId 成本组织id
     * @param billId 单据id
     * @param ownerMap 存放货主集合
     * @param AccEndInitMap 存放成本账簿的结束初始化情况
     * @param idSet 单据id集合，后续单据校验会减少
     * @param errMap 报错集合
     * @param costAcc2StartPeriod 成本账簿对应的核算期间集合
     * @param billentry 单据行
     * @return 校验是否通过
     */
    public static boolean verifyCostAccount(DynamicObjectCollection costAccColl, long ownerId, long billId, Map<Long,DynamicObject> ownerMap, Map<Long, Boolean> AccEndInitMap, Set<Long> idSet, Map<Long, SynBillErrInfo> errMap,Map<Long, DynamicObject> costAcc2StartPeriod, DynamicObject billentry) {
        // 判断是否有成本账簿
        if (costAccColl.isEmpty()) {
            // No cost account exists for this owner. The owner is taken from ownerMap if cached,
            // otherwise loaded from cache by id, and is used only to put its name into the error
            // message.
            DynamicObject owner = ownerMap.get(ownerId);
            if (owner == null) {
                owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org",
                        "id,number,name");
            }
            // Caches the loaded owner for later bills of the same owner; a null lookup is stored
            // as null, which the next get treats as absent and loads again.
            ownerMap.put(ownerId, owner);

            // A missing owner yields an empty name in the message instead of a failure.
            String ownerName = owner == null ? "" : owner.getString("name");
            String content = String.format(ResManager.loadKDString("货主%1$s没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该货主建立相应的成本账簿。",
                    "SynBizBillHelper_14","fi-cal-common",
                    new Object[0]), ownerName);
            // The log link opens the cost account list filtered with this owner as calorg, so the
            // user lands where the missing account can be created.
            LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list",
                    "{\"calorg\":" + ownerId + "}");
            // Every failure in this method records the error under billId and removes the bill
            // from the caller's idSet, which is how a failed bill is excluded from the rest of the
            // sync.
            errMap.put(billId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, content,linkInfo));
            idSet.remove(billId);
            return false;
        }

        // Each cost account of the owner is checked in turn, and the first failure stops the loop.
        // A bill fails when an account has already finished initialization, when an account has no
        // start period, or when the bill's business time is not before the start period's begin
        // date. A bill that passes every account leaves the loop with isEndInit false and
        // bizDateVerify true.
        boolean isEndInit = false;
        boolean bizDateVerify = true;
        for (DynamicObject costAcc : costAccColl) {
            long costAccId = costAcc.getLong("id");
            // 判断是否有结束初始化的账簿
            if (AccEndInitMap.get(costAccId) == null) {
                // End-of-initialization status is cached per account id in AccEndInitMap, so a
                // batch asks PeriodHelper only once per account.
                isEndInit = PeriodHelper.isEndInit(costAcc.getLong("id"));
                AccEndInitMap.put(costAccId, isEndInit);
            } else {
                isEndInit = AccEndInitMap.get(costAccId);
            }
            // Initial accounting bills are only generated for accounts still in initialization, so
            // one finished account fails the whole bill.
            if (isEndInit) {
                String msg = String.format(ResManager.loadKDString("成本账簿“%1$s（%2$s）”已结束初始化，同步生成初始核算单失败。",
                        "SynBizBillHelper_18","fi-cal-common",
                        new Object[0]),costAcc.getString("number"),costAcc.getString("name"));
                errMap.put(billId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, msg));
                idSet.remove(billId);
                break;
            }

            // 单据业务日期要早于启用期间的开始日期

            DynamicObject startPeriod = costAcc2StartPeriod.get(costAccId);
            // Start periods are cached per account in costAcc2StartPeriod. A null from
            // PeriodHelper means no current period is set; the bill then fails with a link to the
            // period settings list filtered by the account's calorg.
            if (startPeriod == null) {
                startPeriod = PeriodHelper.getStartPeriod(costAccId);
                if (startPeriod == null) {
                    String msg = String.format(ResManager.loadKDString("成本账簿“%1$s（%2$s）”未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。",
                            "SynBizBillHelper_19","fi-cal-common",
                            new Object[0]),
                            costAcc.getString("number"),costAcc.getString("name"));
                    LogLinkInfo startPeriodLinkInfo = new LogLinkInfo("cal_sysctrlentity", "cal", "list",
                            "{\"org\":" + costAcc.getLong("calorg") + "}");
                    errMap.put(billId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, msg,startPeriodLinkInfo));
                    idSet.remove(billId);
                    bizDateVerify = false;
                    break;
                }
                // Only found periods are cached, so an account without a period is queried again
                // for the next bill.
                costAcc2StartPeriod.put(costAccId, startPeriod);
            }

            Date beginDate = startPeriod.getDate("begindate");
            // The bill is valid for this account only if its business time lies strictly before
            // the begin date. A biztime exactly equal to begindate fails, because before is
            // strict.
            if (billentry.getDate("biztime").before(beginDate)) {
                continue;
            }


            // Reaching here means biztime is on or after the begin date; the begin date is shown
            // in the message in yyyy-MM-dd form.
            String msg = String.format(ResManager.loadKDString("单据业务日期必须小于成本账簿“%1$s（%2$s）”启用期间的开始日期“%3$s”，同步生成初始核算单失败。",
                    "SynBizBillHelper_20","fi-cal-common",
                    new Object[0]),costAcc.getString("number"),costAcc.getString("name"), new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
            errMap.put(billId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, msg));
            idSet.remove(billId);
            bizDateVerify = false;
            break;

        }
        // isEndInit holds the status of the last account examined, which is the failing account
        // when the loop broke on it, so both flags together give the overall result.
        return !isEndInit  && bizDateVerify;
    }




    /**
     * 按是否计算到成本要素拆分成两类处理初始核算单的标准成本、单价、金额和成本差异
     *
     * @param billarr 业务单据
     * @param costAcc2Std k成本账簿,v成本账簿的是否启用标准成本,计算到成本要素级别
     * @param errMap 校验不通过的单据id : 准备放具体错误信息
     * @param billCurrencyMap 单据ID对应的币别ID
     * @param calBillExratetableMap 单据ID对应的汇率表ID
     */
    public static void handleInitBillStdCost(DynamicObject[] billarr,Map<Long, CostAccountInfo> costAcc2Std, Map<Long, SynBillErrInfo> errMap,Map<Long, Long> billCurrencyMap,Map<Long, Long> calBillExratetableMap) {

        // Bills are split by whether their cost account calculates by cost element, because the
        // two groups fill entry amounts differently below. costAcc2Std is filled here for the
        // caller as well, keyed by cost account id.
        int billSize = billarr.length;
        Set<DynamicObject> calByCostEleInfos = new HashSet<DynamicObject>(billSize);
        Set<DynamicObject> unCalByCostEleInfos = new HashSet<DynamicObject>(billSize);
        Set<Long> costAccIdSet = new HashSet<>(16);
        Set<Long> stdMaterialIdSet = new HashSet<>(billSize);
        for (DynamicObject bill : billarr) {
            costAccIdSet.add(bill.getLong("costaccount_id"));
        }
        // One query loads every distinct cost account of the batch instead of one query per bill.
        DynamicObjectCollection costAccColl = QueryServiceHelper.query(
                "cal_bd_costaccount",
                "id,calorg,costtype,costtype.name,enablestandardcost",
                new QFilter[] { new QFilter("id", "in", costAccIdSet) });
        for (DynamicObject costAcc : costAccColl) {
            long costAccId = costAcc.getLong("id");
            boolean isEnableStd = costAcc.getBoolean("enablestandardcost");
            // Whether to calculate by cost element is read per account from the parameter service,
            // not from the account row queried above.
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccId);
            CostAccountInfo accInfo = new CostAccountInfo(isEnableStd,calByCostElement,costAcc.getLong("costtype"),costAcc.getString("costtype.name"));
            costAcc2Std.put(costAccId,accInfo);
        }
        for(DynamicObject bill : billarr){
            long costAccId = bill.getLong("costaccount_id");
            //获得成本账簿对应标准成本启用
            CostAccountInfo accInfo = costAcc2Std.get(costAccId);
            boolean isEnableStd = accInfo.isEnableStd();
            // 获得成本账簿对应的按核算计是否支持成本要素进行按成本要素计算
            boolean calByCostElement = accInfo.isCalBySubElement();
            // The groups are HashSets of DynamicObject, so bills are processed below in no
            // particular order rather than in billarr order.
            if(calByCostElement){
                calByCostEleInfos.add(bill);
            } else {
                unCalByCostEleInfos.add(bill);
            }

            // 收集需要取标准成本的物料
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entrys){
                long materialId = entry.getLong("material_id");
                // 先判断启用标准成本还是核算是否用标准成本页签
                if(isEnableStd || AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))){
                    stdMaterialIdSet.add(materialId);
                }
            }
        }
        int initMapSize = stdMaterialIdSet.size();
        Map<Long, String> materialMap = new HashMap<Long, String>(initMapSize);
        // 存放所有物料计划价的信息
        Map<String, List<MaterialCostInfo>> costInfoMap = new HashMap<String, List<MaterialCostInfo>>(initMapSize);
        // costInfoMap stays empty when no entry needs standard cost; queryCostInfo receives the
        // whole bill array, not the collected material ids.
        if(!stdMaterialIdSet.isEmpty()){
            costInfoMap = InitCalBillHelper.queryCostInfo(billarr);
        }
        // 得到单据关联的成本类型id
        Map<Long, Long> bill2CostTypeMap =
                CostTypeHelper.getCostTypeByBillAndBookDate(billarr, new String[] { "bizdate", "costaccount",
                        "calorg", "storageorgunit", "bookdate" }, 1);

        // bill2CostTypeMap is keyed by the accounting bill's own id, not by bizbillid; its
        // distinct cost type ids are loaded once so error messages can name the cost type.
        Set<Long> costTypeIds = new HashSet<Long>(16);
        for (Map.Entry<Long, Long> entry : bill2CostTypeMap.entrySet()) {
            costTypeIds.add(entry.getValue());
        }

        // k成本类型id,v成本类型
        Map<Long, DynamicObject> costTypeInfos = CostTypeHelper.getCostTypeInfos(costTypeIds);

        // Amount precision per currency id, shared by all bills through getAmtprecision.
        Map<Long, Integer> currencyMap = new HashMap<>(8);

        // 缺少物料成本信息时的错误提示格式
        String matErrFormat =  ResManager.loadKDString("物料“%1$s”没有维护成本类型为“%2$s”的物料成本信息。","SynBizBillHelper_21","fi-cal-common",new Object[] { });
        // Each missing material number is wrapped by tag and followed by a comma, e.g.
        // 【M01】,【M02】, and matErrFormat later receives that list without the trailing comma plus
        // the cost type as "number [name]".
        String tag = ResManager.loadKDString("【%1$s】","SynBizBillHelper_22","fi-cal-common",new Object[] { });

        // 计算到成本要素的单据：金额需要显示到成本要素维度
        if (!calByCostEleInfos.isEmpty()) {
            // Cost elements for initial bills are loaded once and shared by every bill calculated
            // by cost element.
            List<Long[]> costElementList = CostElementHelper.getAllCostEle4InitBill();
            // Declared outside the loop: a bill whose currencies match leaves it as the previous
            // bill set it, and passes currencyTag true alongside it.
            Map<String, Object> exchangeRateMap = null;
            for(DynamicObject bill : calByCostEleInfos){
                // errMap and billCurrencyMap are keyed by bizbillid, the source business bill id,
                // while the cost type map uses the accounting bill id.
                long bizbillid = bill.getLong("bizbillid");
                //已有错误信息的单据跳过
                if (errMap.containsKey(bizbillid)) {
                    continue;
                }
                //期初的成本账簿本位币
                long currencyId = bill.getLong("localcurrency");
                // Amounts are rounded to the amount precision of the cost account's local
                // currency.
                Integer amtprecision = getAmtprecision(currencyMap, currencyId);
                //业务单据金额币
                long bizCurrencyId = billCurrencyMap.get(bizbillid);
                boolean currencyTag;
                // Matching currencies need no rate. Otherwise getInitExchangeRateMap may throw
                // KDBizException when no rate path exists, which ends the whole method call rather
                // than just this bill.
                if (currencyId == bizCurrencyId) {
                    currencyTag = true;
                } else {
                    exchangeRateMap = getInitExchangeRateMap(currencyId, bizCurrencyId, calBillExratetableMap, bill);
                    currencyTag = false;
                }
                long orgId = bill.getLong("calorg_id");
                long costAccId = bill.getLong("costaccount_id");
                CostAccountInfo accInfo = costAcc2Std.get(costAccId);
                //如果成本类型为空则跳过
                if (bill2CostTypeMap.get(bill.getLong("id")) == null) {
                    continue;
                }
                boolean enableStd = accInfo.isEnableStd();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                StringBuilder matNumbers = new StringBuilder();
                for(DynamicObject entry : entrys){
                    long materialId = entry.getLong("material_id");
                    // InitCalBillHelper.isStd decides per entry from the account's standard cost
                    // flag and the entry's accounttype.
                    if(InitCalBillHelper.isStd(enableStd, entry.getString("accounttype"))){
                        // 关联初始化成本信息表
                        List<MaterialCostInfo> costInfList = InitCalBillHelper.getStdCostInfFromMap(costInfoMap, entry);
                        // 查询不到计划价的时候,返回错误信息,
                        if (costInfList == null){
                            String matNum = materialMap.get(materialId);
                            // Material numbers are cached in materialMap across bills, so each
                            // material is loaded at most once per call.
                            if(matNum == null){
                                DynamicObject materialDyn = BusinessDataServiceHelper
                                        .loadSingleFromCache("bd_material", "id, number", new QFilter[] { new QFilter("id", "=", materialId) });
                                matNum = materialDyn.getString("number");
                                materialMap.put(materialId, matNum);
                            }
                            // The material is listed only when the bill's cost type resolved to a
                            // loaded cost type, so the message below can always name that cost
                            // type.
                            if(bill2CostTypeMap.get(bill.getLong("id")) != null && costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))) != null){
                                matNumbers.append(String.format(tag, String.join(",", matNum)));
                                matNumbers.append(",");
                            }
                        } else {
                            // The difference rule is read from the cost org's app parameters, with
                            // A as the fallback when the parameter is unset.
                            String diffAmtRule = "A";// 默认情况下
                            if(ParamsHelper.getAppParam(orgId, "initdiffamtrule") != null){// 取参数
                                diffAmtRule = (String)ParamsHelper.getAppParam(orgId, "initdiffamtrule");
                            }
                            InitCalBillHelper.setSynSubEntry4StdEntry(costInfList, amtprecision, entry, costElementList, currencyTag, exchangeRateMap, diffAmtRule, orgId);
                        }
                    } else {// 非标准成本按成本要素赋值子分录
                        // Entries not using standard cost get sub entries per cost element from
                        // their own amount, converted when currencyTag is false.
                        InitCalBillHelper.setSynSubEntry4NotStdCalByEle(entry, costElementList, amtprecision, currencyTag, exchangeRateMap, orgId);
                    }
                }
                // An error here marks the bill as failed after some of its entries may already
                // have been filled.
                if(matNumbers.length() > 0 ){
                    // matNumbers is non-empty only when the cost type lookups above succeeded, so
                    // these gets find a value.
                    String costTypeName = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("name");
                    String costTypeNum = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("number");
                    errMap.put(bill.getLong("bizbillid"),
                            new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, String.format(
                                    matErrFormat, matNumbers.substring(0, matNumbers.length() - 1), costTypeNum+" ["+costTypeName+"]")));
                }
            }
        }

        // 不计算到成本要素的单据
        if(!unCalByCostEleInfos.isEmpty()){
            // Bills not calculated by cost element get one price and amount per entry, which are
            // then spread over the default material elements.
            for (DynamicObject bill : unCalByCostEleInfos) {
                long bizbillid = bill.getLong("bizbillid");
                // 已有错误信息的单据跳过
                if (errMap.containsKey(bizbillid)) {
                    continue;
                }
                long costAccId = bill.getLong("costaccount_id");
                //获得成本账簿对应标准成本启用
                CostAccountInfo accInfo = costAcc2Std.get(costAccId);
                boolean enableStd = accInfo.isEnableStd();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                // 单据转换币别是否一致
                long currencyId = bill.getLong("localcurrency");
                Map<String, Object> exchangeRateMap = null;
                long bizCurrencyId = billCurrencyMap.get(bizbillid);
                Integer amtprecision = getAmtprecision(currencyMap, currencyId);
                boolean currencyTag;
                if (currencyId == bizCurrencyId) {
                    currencyTag = true;
                } else {
                    exchangeRateMap = getInitExchangeRateMap(currencyId, bizCurrencyId, calBillExratetableMap, bill);
                    currencyTag = false;
                }
                StringBuilder matNumbers = new StringBuilder();
                for(DynamicObject entry : entrys){
                    long materialId = entry.getLong("material_id");
                    BigDecimal resultAmount = entry.getBigDecimal("amount");
                    // The default material elements are fetched again for every entry.
                    Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
                    BigDecimal qty = entry.getBigDecimal("baseqty");
                    // 启用标准成本或使用标准成本页签
                    if(enableStd || AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))){
                        List<MaterialCostInfo> costInfos = InitCalBillHelper.getStdCostInfFromMap(costInfoMap, entry);
                        if (costInfos == null ){
                            // 获取物料编码
                            String matNum = materialMap.get(materialId);
                            if(matNum == null){
                                DynamicObject materialDyn = BusinessDataServiceHelper
                                        .loadSingleFromCache("bd_material", "id, number", new QFilter[] { new QFilter("id", "=", materialId) });
                                matNum = materialDyn.getString("number");
                                materialMap.put(materialId, matNum);
                            }
                            if(bill2CostTypeMap.get(bill.getLong("id")) != null && costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))) != null){
                                matNumbers.append(String.format(tag, String.join(",", matNum)));
                                matNumbers.append(",");
                            }
                        } else {// 按各子要素的标准成本累计标准单价
                            // Standard cost per sub element; a later cost info for the same sub
                            // element replaces the earlier one, so duplicates are not summed.
                            Map<Long, BigDecimal> subEle4StdCost = new HashMap<Long, BigDecimal>(8);
                            for (MaterialCostInfo costInfo : costInfos) {
                                subEle4StdCost.put(costInfo.getSubElementId(),costInfo.getStandardCost());
                            }
                            // Null standard costs are skipped, so a material whose costs are all
                            // null gets price 0.
                            BigDecimal stdPrice = BigDecimal.ZERO;
                            // 所有成本项目都没有计划价才会走为0的逻辑
                            for(BigDecimal standardcost : subEle4StdCost.values()){
                                if(standardcost != null){
                                    stdPrice = stdPrice.add(standardcost);
                                }
                            }
                            // Price uses DEFAULT_PRICEPRECISION and amount the currency's amount
                            // precision. Example: standard costs 1.5 and 2.25 give price 3.75;
                            // with qty 4 and precision 2 the amount is 15.00.
                            entry.set("price",stdPrice.setScale(CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP));
                            BigDecimal amount = BigDecimal.ZERO;
                            // With zero quantity the amount stays 0 and amount, costdiff and
                            // createtype are not set; the sub entries then receive 0.
                            if(qty.compareTo(BigDecimal.ZERO) != 0){
                                amount = stdPrice.multiply(qty).setScale(amtprecision, RoundingMode.HALF_UP);
                                entry.set("amount",amount);
                                // The bill's own amount is in the business currency, so it is
                                // converted to the local currency before it is compared with the
                                // standard amount.
                                if(!currencyTag){
                                    //原币金额转换到本位币
                                    resultAmount = InitCalBillHelper.getResultAmount(resultAmount, amtprecision, exchangeRateMap);
                                }
                                // costdiff is actual minus standard: actual 16.20 against standard
                                // 15.00 gives 1.20, and createtype marks the entry with the
                                // ORDER_DIFF value.
                                entry.set("costdiff", resultAmount.subtract(amount).setScale(amtprecision, RoundingMode.HALF_UP));
                                entry.set("createtype", CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue());
                            }
                            InitCalBillHelper.setSubEntry4NotCalByEle(entry, defaultElements, amount);
                        }
                    } else {// 按执行核算计算：按结果金额（币别不一致时转换为本位币）计算单价
                        // Non-standard entries keep their actual amount, converted to the local
                        // currency only when currencies differ and qty is non-zero, and derive
                        // price as amount divided by qty, rounded half up to
                        // DEFAULT_PRICEPRECISION decimals.
                        if(!currencyTag && qty.compareTo(BigDecimal.ZERO) != 0){
                            resultAmount = InitCalBillHelper.getResultAmount(resultAmount, amtprecision, exchangeRateMap);
                            entry.set("amount", resultAmount);
                        }
                        // With zero quantity the price is not touched, and the sub entries receive
                        // the unconverted amount.
                        if(qty.compareTo(BigDecimal.ZERO) != 0){
                            entry.set("price",resultAmount.divide(qty, CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP));
                        }
                        InitCalBillHelper.setSubEntry4NotCalByEle(entry, defaultElements, resultAmount);
                    }
                }
                // Same bill-level error as in the element branch, built from the collected
                // material numbers and the bill's cost type.
                if(matNumbers.length() > 0 ){
                    String costTypeName = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("name");
                    String costTypeNum = costTypeInfos.get(bill2CostTypeMap.get(bill.getLong("id"))).getString("number");
                    errMap.put(bill.getLong("bizbillid"),
                            new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, String.format(
                                    matErrFormat, matNumbers.substring(0, matNumbers.length() - 1), costTypeNum+" ["+costTypeName+"]")));
                }
            }
        }
    }



    /**
     * <p>核销记录校验，适当过滤,去除已生成有效核销记录的单据</p>
     *
     * @param writeOffInfos
     *            核销信息表单据
     */
    public static DynamicObject[] checkBillsSync(DynamicObject[] writeOffInfos) {
        // Delegates with isCalCharge false, so write-off rows that already have cost records are
        // also excluded.
        return checkBillsSync(writeOffInfos, false);
    }

    /**
     * <p>
     * 核销记录校验，按核算规则过滤核销信息
     * </p>
     * @param writeOffInfos
     *            核销信息表单据
     * @param isCalCharge 是否制费核算
     * @return 符合条件的核销信息
     */
    public static DynamicObject[] checkBillsSync(DynamicObject[] writeOffInfos, boolean isCalCharge) {
        // 单据类型 => 单据id集合
        Map<String, Set<Long>> writeOffBillTypeMap = new HashMap<String, Set<Long>>(writeOffInfos.length);
        // wfIds holds the ids of the write-off info rows and bizBillIds their billid values; both
        // feed the cost record lookup in removeHasWfIds.
        Set<Object> wfIds = new HashSet<>(16);//wo单据id集合
        Set<Long> bizBillIds = new HashSet<>(16);//入库单据id集合
        for (DynamicObject writeOffInfo : writeOffInfos) {
            Long purID = writeOffInfo.getLong("billid");
            Object wfId = writeOffInfo.get("id");
            wfIds.add(wfId);
            bizBillIds.add(purID);
            // Rows are grouped by billtype, the entity name of the write-off bill, with the bill
            // ids of each type.
            String bizObjectNumber = writeOffInfo.getString("billtype");// 核销信息表中的billType字段值为核销单据的实体标识
            Set<Long> purIdSet = writeOffBillTypeMap.get(bizObjectNumber);
            if (purIdSet != null) {
                purIdSet.add(purID);
            } else {
                purIdSet = new HashSet<Long>(16);
                purIdSet.add(purID);
            }
            writeOffBillTypeMap.put(bizObjectNumber, purIdSet);
        }

        // 进行核销单据校验
        Set<String> legalPurIdSet = getValitePurId(writeOffBillTypeMap);

        // 存放符合核销单据的核销信息行
        Set<DynamicObject> writeOffInfoSet = new HashSet<>(legalPurIdSet.size());
        // No legal bill entry means no row can pass, so an empty array is returned without
        // querying cost records.
        if (legalPurIdSet.isEmpty()){
            // 直接返回结果集合
            return writeOffInfoSet.toArray(new DynamicObject[0]);
        }

        Set<Long> hasWfIds = new HashSet<>(16);
        // For charge accounting, existing cost records are not checked and hasWfIds stays empty.
        if(!isCalCharge){
            // 根据核销记录实体，获取已生成核销记录的wo单据id集合(cal_costrecord),排除掉已生成的
            hasWfIds = removeHasWfIds(wfIds,bizBillIds);
        }
        // 过滤出合法且未生成核销记录的核销信息
        for(DynamicObject writeOffInfo : writeOffInfos){
            // The key is built the same way as in getValitePurId: billid 100 with billentryid 7
            // gives "100_7". A row passes only if that pair is legal and its own id has no cost
            // record yet.
            Long purID = writeOffInfo.getLong("billid");
            Long purEntryId = writeOffInfo.getLong("billentryid");
            String key = purID + "_" + purEntryId;
            // 核销单据相同的才能匹配上对应的生成核算的单据
            if (!legalPurIdSet.contains(key) || hasWfIds.contains(writeOffInfo.getLong("id"))) {
                continue;
            }
            //不存在有效的核销记录
            writeOffInfoSet.add(writeOffInfo);
        }
        // The result comes from a HashSet, so its order is not the input order.
        return writeOffInfoSet.toArray(new DynamicObject[0]);
    }

    /**
     * 移除已生成核销记录的wo单据id,同时更新日志状态为5
     * @param billIds wo单据id集合
     * @param bizBillIds 业务单据id集合
     * @return 已生成核销记录的wo单据id
     */
    public static Set<Long> removeHasWfIds(Set<Object> billIds, Set<Long> bizBillIds) {
        // Either set empty means no query and an empty result.
        if (billIds.isEmpty() || bizBillIds.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<Long> hasWfIds = new HashSet<>(16);
        // A cost record matches when one of its entries has a writeoffid among the given ids and
        // its bizbillid is among the business bills.
        QFilter cosRecFilter = new QFilter("entry.writeoffid", "in", billIds);
        cosRecFilter.and("bizbillid", "in", bizBillIds);
        DataSet cosRecDs = QueryServiceHelper.queryDataSet(
                SynBizBillHelper.class.getName(), "cal_costrecord",
                "entry.writeoffid as writeoffid", cosRecFilter.toArray(), null);
        for(Row row : cosRecDs){
            hasWfIds.add(row.getLong("writeoffid"));
        }
        cosRecDs.close();

        // 移除
        billIds.removeAll(hasWfIds);
        // billIds is changed in place, so the caller's set loses the ids that already have
        // records. Sorting gives a stable id order for the IN list.
        ArrayList<Long> hasWfIdList=new ArrayList<>(hasWfIds);
        Collections.sort(hasWfIdList);
        if(hasWfIdList.size()>0) {
            String msg = ResManager.loadKDString("核销记录已拆单。", "PurWriteOffServiceProcess_4", "fi-cal-business",
                    new Object[0]);
            // Business log rows whose fbizbillid is one of those write-off ids get fsuccess '5',
            // the split message as log and log tag, fisclose '0' and a blank fcalstatus; the
            // message text is placed into the SQL through String.format.
            SqlBuilder builder = new SqlBuilder();
            String format="update t_cal_businesslog set fsuccess = '5',flog='%1$s',flog_tag='%1$s',fisclose='0',fcalstatus=' ' where ";
            builder.append(String.format(format,msg));
            builder.appendIn("fbizbillid", hasWfIdList.toArray());
            // The update runs on the cal route inside a new transaction scope opened by
            // TX.requiresNew, separate from the caller's transaction.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.execute(new DBRoute("cal"), builder);
            }
        }
        return hasWfIds;

    }

    /**
     * <p>获取合法的核销记录集合</p>
     *
     * @param writeOffBillTypeMap K
     *     核销单据类型,V核销单据id集合
     * @return 有效核销单id集合
     */
    private static Set<String> getValitePurId(Map<String, Set<Long>> writeOffBillTypeMap) {
        // Returns "billId_entryId" keys for bill entries that satisfy at least one accounting rule
        // of the bill type.
        Set<String> legalPurIdSet = new HashSet<String>(writeOffBillTypeMap.size());

        // 仅按其中一种单据类型处理
        if(writeOffBillTypeMap.size() < 1 ){
            return legalPurIdSet;
        }
        Iterator<Map.Entry<String, Set<Long>>> entries = writeOffBillTypeMap.entrySet().iterator();

        String bizObjectNumber = null;
        Set<Long> purIdSet = null;

        // After the loop bizObjectNumber and purIdSet belong to the last entry the HashMap
        // iterator returns; other bill types in the map are not queried.
        while (entries.hasNext()) {
            Map.Entry<String, Set<Long>> entry = entries.next();
            bizObjectNumber = entry.getKey();
            purIdSet = entry.getValue();
        }
        // 获取单据实体 BillEntityType 结构定义信息
        MainEntityType bizbillentitytype = EntityMetadataCache.getDataEntityType(bizObjectNumber);

        // 根据回调单据实体,获取业务核算对其分录的过滤条件
        Collection<DynamicObject> rules = CalBillRuleHelper.getCalBillRulesWithFieldMap(bizObjectNumber);
        // Without any accounting rule for this entity nothing is legal, so every write-off row
        // will be dropped by the caller.
        if (rules.isEmpty()) {
            return legalPurIdSet;
        }
        // 先获取到物料字段所在的分录标识
        String entryName = SCMHelper.getEntryKey(bizObjectNumber) + ".id";

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectNumber);
        Map<String, IDataEntityProperty> billAllFields = entityType.getAllFields();
        for (DynamicObject rule : rules) {
            // entryName carries over between rules: once a rule's field map points to another
            // entry, that path stays until a later rule changes it.
            entryName = getMatEntryId(entryName, billAllFields, rule);

            String filter = rule.getString("filter_tag");
            QFilter[] qs = null;
            // A rule with filter_tag combines its deserialized filter with the id restriction; a
            // rule without one is limited only by the bill ids.
            if (StringUtils.isNotEmpty(filter)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(bizbillentitytype,filterCondition);
                filterBuilder.buildFilter();
                List<QFilter> list = new ArrayList<>(16);
                list.add(filterBuilder.getQFilter());
                // 取核销单据id，去查询是否存在于过滤条件下
                QFilter qf = new QFilter("id", "in", purIdSet);
                list.add(qf);
                qs = list.toArray(new QFilter[0]);
            } else {
                qs = new QFilter[] {new QFilter("id", "in", purIdSet) };
            }

            // 核销信息中的核销单据 去 过滤掉不能创建核销记录的单据
            DynamicObjectCollection bizBills = QueryServiceHelper.query(bizObjectNumber, "id," + entryName, qs);
            // A rule that matches no bill adds nothing, and the next rule is tried.
            if(bizBills == null || bizBills.isEmpty()){
                continue;
            }
            // 对存在的单据id进行保存
            for (DynamicObject bizBill : bizBills) {
                Long purID = bizBill.getLong("id");
                Long purEntryId = bizBill.getLong(entryName);
                legalPurIdSet.add(purID + "_" + purEntryId);// 核销单可能存在多次，要同时满足单据和分录
            }
        }
        return legalPurIdSet;
    }

    /**
     * Searches the rule's field map for the first row whose calfield is material, whose
     * sourcefield is not empty and whose first path segment is a known bill field; the parent
     * entity of that field gives the entry path. For sourcefield material.number the part before
     * the first dot, material, is looked up.
     */
    private static String getMatEntryId(String entryName, Map<String, IDataEntityProperty> billAllFields, DynamicObject rule) {
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizFieldName)) {
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");
            if(!"material".equals(calFieldName)){
                continue;
            }
            IDataEntityProperty prop = billAllFields.get(bizFieldName.split("\\.")[0]);
            if (prop == null) {
                continue;
            }
            IDataEntityType parentProp = prop.getParent();

            String entryFieldPatch = CommonUtils.getFieldPath(parentProp.getName(), parentProp.getParent());
            // An empty path leaves entryName unchanged, but the loop still stops at this row.
            if(StringUtils.isNotEmpty(entryFieldPatch)){
                entryName = entryFieldPatch+".id";
            }
            break;
        }
        return entryName;
    }

    /**
     * 根据物料字段获取第一级先分录key，多个取第一个即可
     * @param entityName
     * @param rules
     * @return
     */
    public static String getFirstEntryKeyByMatField(String entityName, Collection<DynamicObject> rules){
        // Returns an empty string when no entry is found.
        String firstEntryKey = "";
        if (rules == null || rules.isEmpty()) {
            // 业务单据无核算规则取主体实体下的第一个分录实体为标准
            MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // Without rules, the first plain entry in the entity map's iteration order wins; link
            // entries and sub entries are passed over.
            for (Map.Entry<String, EntityType> entryItem : bizEntityType.getAllEntities().entrySet()) {
                EntityType entityType = entryItem.getValue();
                // 仅需要第一分录
                if ((entityType instanceof EntryType) && !(entityType instanceof LinkEntryType)
                        && !(entityType instanceof SubEntryType)) {
                    firstEntryKey = entityType.getName();
                    break;
                }
            }
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, IDataEntityProperty> billAllFields = entityType.getAllFields();
            for (DynamicObject rule : rules) {
                for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
                    String bizFieldName = ruleEntry.getString("sourcefield");
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizFieldName)) {
                        continue;
                    }
                    String calFieldName = ruleEntry.getString("calfield");
                    if(!"material".equals(calFieldName)){
                        continue;
                    }
                    IDataEntityProperty prop = billAllFields.get(bizFieldName.split("\\.")[0]);
                    if (prop == null) {
                        continue;
                    }
                    IDataEntityType parentProp = prop.getParent();
                    //由内往外推，直到主实体为止
                    while (parentProp instanceof EntryType) {
                        firstEntryKey = parentProp.getName();
                        parentProp = parentProp.getParent();
                    }
                    // Only the first matching field map row of a rule is used, and the first rule
                    // that yields a key ends the search.
                    break;
                }
                if(StringUtils.isNotEmpty(firstEntryKey)){
                    break;
                }
            }
        }
        return firstEntryKey;
    }

    /**
     * 获取单据实体集合下的所有分录
     * @param entityName
     * @return
     */
    public static Set<String> getAllEntryKeys(String entityName, boolean isFieldPath){
        // Sub entries are included and link entries excluded; an entry without an alias, the table
        // name, is skipped.
        Set<String> entryKeys = new HashSet<>(16);
        // 遍历业务实体全部实体元素 : 第一行是没用的,主文件找不到表名
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityName);
        for (Map.Entry<String, EntityType> entryItem : bizEntityType.getAllEntities().entrySet()) {
            EntityType entityType = entryItem.getValue();
            // 仅需要分录
            if ((entityType instanceof EntryType) && !(entityType instanceof LinkEntryType)) {
                // 别名拿表名
                String tableName = entityType.getAlias();

                if (StringUtils.isEmpty(tableName)) {
                    continue;
                }
                String entryKey =  entityType.getName();
                IDataEntityType parentProp = entityType.getParent();
                // isFieldPath chooses between the full path built by CommonUtils.getFieldPath from
                // the entry's parent and the bare entry name.
                if(isFieldPath){
                    String entryFieldPatch = CommonUtils.getFieldPath(entityType.getName(), parentProp);
                    entryKeys.add(entryFieldPatch);
                } else {
                    entryKeys.add(entryKey);
                }
            }
        }
        return entryKeys;
    }

    /**
     * <p>
     * 由不同币别计算到成本账簿的本位币，需要考虑业务情况
     * </p>
     * @param currencyId 币别id
     * @param bizCurrencyId 业务单据的币别id
     * @param calBillExratetableMap 业务单据ID对应汇率表id
     * @param bill 单据行
     * @return 汇率信息
     */
    public static Map<String,Object> getInitExchangeRateMap(long currencyId,long bizCurrencyId,Map<Long, Long> calBillExratetableMap,DynamicObject bill){
        // The rate runs from the business currency to the cost account's local currency on the
        // bill's bookdate, using the exchange rate table recorded for the business bill.
        long bizBillId =  bill.getLong("bizbillid");
        Date bookdate = bill.getDate("bookdate");
        // The exchange rate table is looked up by the business bill id, as billCurrencyMap is.
        // A missing entry passes null on to the rate service.
        Long exratetable =  calBillExratetableMap.get(bizBillId);
    	Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(bizCurrencyId, currencyId,exratetable,bookdate);
        // quoteType is kept so that the cross-rate lookups below use the same quotation direction
        // as the direct lookup.
        Boolean quoteType = (Boolean)exchangeRateMap.get("quoteType");
        BigDecimal exchangeRate = (BigDecimal)exchangeRateMap.get("exchangeRate");

        //1.如果单据币别为0，则不用取汇率表直接用1
        if (bizCurrencyId == 0L) {
            exchangeRate = BigDecimal.ONE;
        }

        // Without a direct rate, a cross rate through currency id 6, named the US dollar in the
        // messages, is tried; if either side already is that currency, the bill fails at once.
        if(exchangeRate == null){
            // 2.使用美元作为中间币别
            DynamicObject bizCurrency = BusinessDataServiceHelper.loadSingleFromCache(bizCurrencyId, "bd_currency");
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            String bizCurrencyName = bizCurrency.getString("name");
            String currencyName = currency.getString("name");
            if(bizCurrencyId == 6L || currencyId == 6L){
                String content = String.format(ResManager.loadKDString("单据本位币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，请先维护汇率表。",
                        "SynBizBillHelper_15","fi-cal-common",
                        new Object[0]), bizCurrencyName ,currencyName);
                throw new KDBizException(content);
            } else {
                // Both legs are looked up separately so that each missing leg gets its own
                // message; when both exist they are added to the map under exchangeRateTargetUSD
                // and exchangeRatesourceUSD for the amount conversion.
                BigDecimal exchangeRateTargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(bizCurrencyId, 6L,exratetable,bookdate,quoteType);
                BigDecimal exchangeRatesourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, currencyId,exratetable,bookdate,quoteType);
                if(exchangeRateTargetUSD == null){
                    String content = String.format(ResManager.loadKDString("单据本位币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，并且单据本位币“%3$s”与“美元”没有汇率关系，请先维护汇率表。",
                            "SynBizBillHelper_16","fi-cal-common",
                            new Object[0]), bizCurrencyName, currencyName, bizCurrencyName);
                    throw new KDBizException(content);
                }
                if(exchangeRatesourceUSD == null){
                    String content = String.format(ResManager.loadKDString("单据本位币“%1$s”与成本账簿本位币“%2$s”没有汇率关系，并且“美元”与成本账簿本位币“%3$s”没有汇率关系，请先维护汇率。",
                            "SynBizBillHelper_17","fi-cal-common",
                            new Object[0]), bizCurrencyName, currencyName, currencyName);
                    throw new KDBizException(content);
                }
                exchangeRateMap.put("exchangeRateTargetUSD",exchangeRateTargetUSD);
                exchangeRateMap.put("exchangeRatesourceUSD",exchangeRatesourceUSD);
            }
        }
        
        return exchangeRateMap;
    }

    /**
     * Looks up the amount precision once per currency id and then serves it from currencyMap.
     */
    private static Integer getAmtprecision(Map<Long, Integer> currencyMap, long currencyId) {
        Integer amtprecision = currencyMap.get(currencyId);
        if (amtprecision == null) {
            DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("id", "=", currencyId)});
            amtprecision = currencyDyn.getInt("amtprecision");
            currencyMap.put(currencyId, amtprecision);
        }
        return amtprecision;
    }

    /**
     * 根据参与同步的单据ID集合查找出对应的成本账簿与参与同步单据ID集合映射
     * @param costAccountMap key - 成本核算主体, value - <成本核算主体对应的成本账簿集合>
     * @param calBillMap key - "bizbillid,ownerId", value -<同步生成的核算单集合>
     * @return <成本账簿，参与同步的单据集合>
     */
    public static Map<Long,Set<Long>> getAcctIdBillIdsMap(Map<Long, DynamicObjectCollection> costAccountMap, Map<String, List<DynamicObject>> calBillMap) {
        // Keys of calBillMap have the form "billId,ownerId": "1001,55" adds bill 1001 to every
        // cost account of owner 55. Accounts come from getAllCostAccount, which also fills
        // costAccountMap.
        Map<Long,Set<Long>> acctIdBillIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        for(Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            String key = mapEntry.getKey();
            long billId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);

            Collection<DynamicObject> costAccounts = getAllCostAccount(costAccountMap,ownerId);
            for(DynamicObject costAccount : costAccounts) {
                Set<Long> tmpBillIds = acctIdBillIdsMap.computeIfAbsent(costAccount.getLong("id"), k -> new HashSet<>(16));
                tmpBillIds.add(billId);
            }
        }
        return acctIdBillIdsMap;
    }

    /**
     * <p>根据执行同步的单据信息，构建出成本账簿与参与同步单据的分录ID集合映射
     * </p>
     * @param costAccountMap key - 成本核算主体，value - <成本核算主体对应的成本账簿集合>
     * @param calBillMap key - "单据ID,货主ID"，value - <同步到成本核算的核算单>
     * @return 集合：key - 成本账簿, value - 所有参与同步的业务单据的分录ID集合
     */
    public static Map<Long, Set<Long>> buildAcctIdBillEntryIdsMap(Map<Long, DynamicObjectCollection> costAccountMap, Map<String, List<DynamicObject>> calBillMap) {
        // Same key form as getAcctIdBillIdsMap, but the bizbillentryid of every entry of every
        // accounting bill is collected, and each cost account of the owner receives all of them.
        Map<Long,Set<Long>> acctIdBillEntryIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        for(Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            String key = mapEntry.getKey();
            Long ownerId = Long.valueOf(key.split(",")[1]);
            Collection<DynamicObject> costAccounts = getAllCostAccount(costAccountMap,ownerId);

            List<DynamicObject> calBillList = mapEntry.getValue();
            for(DynamicObject calBill : calBillList){
               DynamicObjectCollection entries = calBill.getDynamicObjectCollection("entry");
                if(entries == null){
                    continue;
                }
                for(DynamicObject entry : entries){
                    Long bizBillEntryId = entry.getLong("bizbillentryid");
                    // Entries without a business entry id, null or 0, are not linked to any
                    // account.
                    if (bizBillEntryId == null || bizBillEntryId == 0){
                        continue;
                    }
                    // 获取成本账簿集合，将成本账簿列中关联的业务单据ID集合找出
                    for(DynamicObject costAccount : costAccounts){
                        Set<Long> entryIds = acctIdBillEntryIdsMap.computeIfAbsent(costAccount.getLong("id"), k -> new HashSet<>(16));
                        entryIds.add(bizBillEntryId);
                    }
                }
            }
        }
        return acctIdBillEntryIdsMap;
    }

    /**
     * <p>根据实体类型，调用扩展插件，以及<成本账簿与参与同步的单据ID集合映射>数据，返回可生成核算单的成本账簿与单据映射
     * {@link ISyncBizBillEx#getGenCoRecordAcctIdBillIdsMap(String, Map)}接口
     * </p>
     * @param entityName 实体标识
     * @param acctIdBillIdsMap 成本账簿与参与同步的单据ID集合映射
     * @return Map<Long,Set<Long>>
     */
    public static Map<Long,Set<Long>> getAcctIdBillIdsMap4Ex(String entityName, Map<Long,Set<Long>> acctIdBillIdsMap){
        // Calls each extension plugin registered under FI_CAL_SYNCBIZBILLEX for ISyncBizBillEx
        // through callReplace, each inside its own trace span named after the plugin class.
        PluginProxy<ISyncBizBillEx> pluginProxy = PluginProxy.create(null, ISyncBizBillEx.class, "FI_CAL_SYNCBIZBILLEX", null);
        // 调用扩展插件前先深复制一份map，防止扩展插件调用影响到原map，且考虑到在调用多个扩展插件的获取acctIdBillIdsMapList
        List<Map<Long,Set<Long>>> acctIdBillIdsMapList = pluginProxy.callReplace(plugin -> {
            String extPluginName = plugin.getClass().getName();
            String traceType = "getAcctIdBillIdsMap4Ex-ISyncBizBillEx-" + extPluginName;
            try (TraceSpan span = Tracer.create(traceType, traceType)){
                // Each plugin gets its own copy of the map with copied sets, so changes a plugin
                // makes to its argument do not reach acctIdBillIdsMap.
                Map<Long,Set<Long>> copyAcctIdBillIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);
                acctIdBillIdsMap.forEach((k, v) -> copyAcctIdBillIdsMap.put(k, new HashSet<>(v)));

                // 调用接口获取新的数据
                Map<Long,Set<Long>> tmpAcctIdBillIdsMap = plugin.getGenCoRecordAcctIdBillIdsMap(entityName,copyAcctIdBillIdsMap);
                // A plugin returning null is treated as returning an empty map, which changes
                // nothing below.
                tmpAcctIdBillIdsMap = tmpAcctIdBillIdsMap == null ? Collections.emptyMap() : tmpAcctIdBillIdsMap;
                return tmpAcctIdBillIdsMap;
            }
        });

        // 处理获得多个数据情况，取交集替换传入的参数值
        acctIdBillIdsMapList.forEach(o -> {
            // Each plugin result narrows acctIdBillIdsMap in place by intersection, and accounts a
            // plugin omits keep their bills. Example: account 9 with bills {1,2,3}, plugin A
            // returning {1,2} and plugin B returning {2,3} leaves {2}.
            for (Map.Entry<Long, Set<Long>> entry : o.entrySet()) {
                Long entryAcctId = entry.getKey();
                Set<Long> entryBillIdsValue = entry.getValue();
                // A null set for a listed account counts as empty and removes all of that
                // account's bills.
                entryBillIdsValue = entryBillIdsValue == null ? Collections.emptySet() : entryBillIdsValue;

                // 将结果与acctIdBillIdsMap作交集，保证作为实际数据传递到生成核算单处理流程中
                Set<Long> entryBillIds = acctIdBillIdsMap.get(entryAcctId);
                // Accounts a plugin returns that are not in the input map are ignored, since
                // retaining in an empty set changes nothing.
                entryBillIds = entryBillIds == null ? Collections.emptySet() : entryBillIds;
                entryBillIds.retainAll(entryBillIdsValue);
            }
        });
        // The same map instance passed in is returned, now narrowed.
        return acctIdBillIdsMap;
    }

    /**
     * 处理星瀚成本账簿与参与同步的单据ID集合映射，根据实体类型，调用扩展插件，去除不需要生成核算单单据
     * @param entityName 实体类型
     * @param acctIdBillEntryIdsMap 成本账簿与参与同步的单据分录ID集合映射
     * @return 集合：key - 成本账簿, value - 生成核算单剔除的不需要生成的单据分录ID集合
     */
    public static Map<Long, Set<Long>> getAcctIdBillEntryIdsMap4Ex(String entityName, Map<Long, Set<Long>> acctIdBillEntryIdsMap) {
        // Unlike getAcctIdBillIdsMap4Ex, results are combined by union: every entry id that any
        // plugin marks as not to generate is collected per cost account.
        PluginProxy<ISyncBizBillEx> pluginProxy = PluginProxy.create(null, ISyncBizBillEx.class, "FI_CAL_SYNCBIZBILLEX", null);
        // 不需要被同步的所有成本账簿与业务单据分录ID集合映射
        Map<Long, Set<Long>> noGenAcctIdBillEntryIdsMap = new HashMap<>(CommonConstant.INIT_SIZE);

        // 将所有扩展插件获得的数据统一收集到一个map
        pluginProxy.callReplace(plugin -> {
            String extPluginName = plugin.getClass().getName();
            String traceType = "getAcctIdBillEntryIdsMap4Ex-ISyncBizBillEx-" + extPluginName;
            try (TraceSpan span = Tracer.create(traceType, traceType)){
                // Plugins receive a copy with copied sets, so the caller's map is not altered.
                Map<Long, Set<Long>> copyMap = new HashMap<>(CommonConstant.INIT_SIZE);
                acctIdBillEntryIdsMap.forEach((k, v) -> copyMap.put(k, new HashSet<>(v)));

                // 调用接口获取不需要生成核算单的数据
                Map<Long, Set<Long>> noGenMap = plugin.getNoGenCoRecordAcctIdBillEntryIdsMap(entityName,copyMap);
                // Null maps and null or empty sets from a plugin are skipped.
                if(noGenMap != null){
                    for(Map.Entry<Long, Set<Long>> entry : noGenMap.entrySet()){
                        Long acctId = entry.getKey();
                        Set<Long> noGenEntryIds = entry.getValue();
                        if(noGenEntryIds != null && !noGenEntryIds.isEmpty()){
                            noGenAcctIdBillEntryIdsMap.computeIfAbsent(acctId, k -> new HashSet<>(16)).addAll(noGenEntryIds);
                        }
                    }
                }
                // callReplace's return value is not used; results are gathered in
                // noGenAcctIdBillEntryIdsMap.
                return null;
            }
        });
        return noGenAcctIdBillEntryIdsMap;
    }

    /**
     * 根据实体类型，成本账簿与参与同步的业务单据ID集合映射，将不需要同步到成本核算的成本账簿从成本账簿集合中移除
     * @param costAccounts 成本账簿集合
     * @param acctIdBillIdsMap 成本账簿与参与同步的业务单据ID集合映射
     * @param billId 参与同步的业务单据ID
     */
    public static void removeNotSyncAcct4Ex(Collection<DynamicObject> costAccounts, Map<Long, Set<Long>> acctIdBillIdsMap, long billId){
        // 将不需要同步的的成本账簿从成本账簿集合中移除
        Iterator<DynamicObject> acctDycIter = costAccounts.iterator();
        // Removes accounts from costAccounts in place. An account absent from acctIdBillIdsMap is
        // kept, while one present whose set lacks billId is removed: with account 9 mapped to {2},
        // bill 1 loses account 9 and bill 2 keeps it.
        while(acctDycIter.hasNext()){
            DynamicObject costAccount = acctDycIter.next();
            long acctId = costAccount.getLong("id");
            Set<Long> billIds = acctIdBillIdsMap.get(acctId);
            if(billIds != null && !billIds.contains(billId)){
                acctDycIter.remove();
            }
        }
    }

    /**
     * 获取货主对应的成本账簿信息，并缓存到costAccountMap中
     * @param costAccountMap key - 成本核算主体, value - <成本核算主体对应的成本账簿集合>
     * @param ownerId : 查询的成本账簿所属的组织ownerId 和参数中的owner一样的
     */
    public static DynamicObjectCollection getAllCostAccount(Map<Long, DynamicObjectCollection> costAccountMap, long ownerId) {
    	// Cached per owner in costAccountMap, so each owner is queried once. The cached collection
    	// itself is returned, so a caller that removes accounts from it also changes the cache.
    	DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
    	if(accountcoll == null) {
    		//按货主对应的会计系统及核算组织查询成本账簿
    		DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
    		//拼接账簿系统 并且会计主体是org
    		QFilter q = QFilter.of("1 <> 1");//总是返回false
    		for (DynamicObject info : coll) {
                long calSystemId = info.getLong("id"); //会计系统id
    			long calOrgId = info.getLong("calorgid"); // 会计主体id
    			QFilter q1 = new QFilter("calsystem", "=", calSystemId);
                q1.and("calorg", "=", calOrgId);
                q.or(q1);
    		}
    		// Only accounts with status C and enable 1 are taken, in both queries.
    		QFilter commonqfilter = new QFilter("status", "=", "C");
    		commonqfilter.and("enable", "=", "1");
    		q.and(commonqfilter);
    		// 增加分账过滤
    		new CalGroupAccountHelper().addNotGroupAcctFilterSelf(q);
    		DynamicObjectCollection resultAccountColl = new DynamicObjectCollection();
    		DynamicObjectCollection accountcollsys = QueryServiceHelper.query("cal_bd_costaccount",
    				COSTACCOUNTFIELDS,
    				q.toArray());
    		
    		Set<Long> exitAcctIds = new HashSet<Long>(16);
    		//跳过核算范围类型为C的账簿
    		for(DynamicObject costaccount : accountcollsys) {
    			String accountcosttype = costaccount.getString("accountcosttype");
    			if("C".equals(accountcosttype)) {
    				continue;
    			} 
    			Long costaccountId = costaccount.getLong("id");
    			if(!exitAcctIds.contains(costaccountId)) {
    				resultAccountColl.add(costaccount);
    			}
    			exitAcctIds.add(costaccountId);
    		}
    		// Second source: accounts whose orgentry lists the owner directly; accounts already
    		// found above are not added again.
    		QFilter orgqfilter = new QFilter("orgentry.org", "=", ownerId);
    		orgqfilter.and(commonqfilter);
    		DynamicObjectCollection accountcollorg = QueryServiceHelper.query("cal_bd_costaccount",
    				COSTACCOUNTFIELDS,
    				orgqfilter.toArray());
    		for(DynamicObject costaccount : accountcollorg) {
    			Long costaccountId = costaccount.getLong("id");
    			if(!exitAcctIds.contains(costaccountId)) {
    				resultAccountColl.add(costaccount);
    			}
    			exitAcctIds.add(costaccountId);
    		}
    		costAccountMap.put(ownerId, resultAccountColl);
    		accountcoll = resultAccountColl;
    	}
        return accountcoll;
    }

    /**
     * 调用扩展插件，获得无需处理的字段，将集合中的核算记录（单据头和分录）对应字段值赋默认值
     * @param costRecordMap 参与同步的业务单据所对应的核算记录集合
     */
    public static void clearNoDealFields4Ex(Map<Long, Set<DynamicObject>> costRecordMap) {
        // Records are grouped by their bizentityobject id, together with their cost account ids,
        // so each plugin is asked once per entity with all of that entity's accounts.
        Map<String, Set<DynamicObject>> entityCostRecDycMap = new HashMap<>(CommonConstant.INIT_SIZE);
        Map<String, Set<Long>> entityAcctIdMap = new HashMap<>(CommonConstant.INIT_SIZE);
        // 遍历处理，按照实体标识为key将核算记录进行划分
        for (Set<DynamicObject> costRecordDycs : costRecordMap.values()) {
            for (DynamicObject costRecordDyc : costRecordDycs) {
                String entityName = CommonUtils.getBaseIdStr(costRecordDyc, "bizentityobject");
                Long acctId = CommonUtils.getBaseId(costRecordDyc, "costaccount");
                Set<DynamicObject> tmpDycs = entityCostRecDycMap.computeIfAbsent(entityName, k -> new HashSet<>(16));
                tmpDycs.add(costRecordDyc);

                Set<Long> acctIds = entityAcctIdMap.computeIfAbsent(entityName, k -> new HashSet<>(16));
                acctIds.add(acctId);
            }
        }

        PluginProxy<ISyncBizBillEx> pluginProxy =
                PluginProxy.create(null, ISyncBizBillEx.class, "FI_CAL_SYNCBIZBILLEX", null);
        Map<String, Set<String>> entityAcctIdNoDealFieldsMap = new HashMap<>(CommonConstant.INIT_SIZE);
        pluginProxy.callReplace(plugin -> {
            String extPluginName = plugin.getClass().getName();
            String traceType = "clearNoDealFields4Ex-ISyncBizBillEx-" + extPluginName;
            try (TraceSpan span = Tracer.create(traceType, traceType)) {
                Map<Long, Set<String>> tmpCoRecordNoDealFields = new HashMap<>(CommonConstant.INIT_SIZE);
                for (Map.Entry<String, Set<Long>> entry : entityAcctIdMap.entrySet()) {
                    String exEntityName = entry.getKey();
                    Set<Long> extAcctIds = entry.getValue();
                    // Plugin results are merged by union under keys "entity,accountId", so fields
                    // named by any plugin for an account are all reset.
                    tmpCoRecordNoDealFields = plugin.getCoRecordNoDealFields(exEntityName, extAcctIds);
                    tmpCoRecordNoDealFields = tmpCoRecordNoDealFields == null ? Collections.emptyMap() : tmpCoRecordNoDealFields;
                    // 放入到map中进行保存
                    for (Map.Entry<Long, Set<String>> tmpEntry : tmpCoRecordNoDealFields.entrySet()) {
                        Set<String> tmpNoDealFields = entityAcctIdNoDealFieldsMap.computeIfAbsent(exEntityName + ","  + tmpEntry.getKey(), k -> new HashSet<>(16));
                        tmpNoDealFields.addAll(tmpEntry.getValue());
                    }
                }
                // The value returned to callReplace is not used afterwards; the merged map carries
                // the results.
                return tmpCoRecordNoDealFields;
            }
        });

        // 循环遍历全部传入的核算记录，根据成本账簿，取查询结果获得各个核算记录中的无需处理的字段，并赋上默认值
        for (Map.Entry<String, Set<DynamicObject>> entityCostRecDycEnt : entityCostRecDycMap.entrySet()) {
            String entityKey = entityCostRecDycEnt.getKey();
            Set<DynamicObject> costRecDycs = entityCostRecDycEnt.getValue();
            if (costRecDycs == null || costRecDycs.isEmpty()) {
                continue;
            }
            // 先取其中一条主表来构建，主表不会随分录变化
            DynamicObject firstCostRecDyc = costRecDycs.iterator().next();
            DataEntityPropertyCollection headProps = firstCostRecDyc.getDataEntityType().getProperties();

            for (DynamicObject costRecDyc : costRecDycs) {
                long costAcctId = CommonUtils.getBaseId(costRecDyc, "costaccount");
                Set<String> noDealFields = entityAcctIdNoDealFieldsMap.get(entityKey + "," + costAcctId);
                noDealFields = noDealFields == null ? Collections.emptySet() : noDealFields;

                // 对主表中各个字段进行匹配
                for (String field : noDealFields) {
                    IDataEntityProperty property = headProps.get(field);
                    if (!(property instanceof DynamicProperty)) {
                        continue;
                    }
                    Object defValue = ((DynamicProperty) property).getDefaultValue();
                    costRecDyc.set(field, defValue);
                }

                // The same field names are then applied to each entry, using the first entry's
                // property collection, so a name present on both head and entry is reset in both.
                DynamicObjectCollection entryDycs = costRecDyc.getDynamicObjectCollection("entry");
                if (entryDycs == null || entryDycs.isEmpty()) {
                    continue;
                }

                // 分录化在一起处理,同样根据第一条分录
                DataEntityPropertyCollection entryProps = entryDycs.get(0).getDataEntityType().getProperties();
                for (DynamicObject entryDyc : entryDycs) {
                    for (String field : noDealFields) {
                        IDataEntityProperty entryProperty = entryProps.get(field);
                        if (!(entryProperty instanceof DynamicProperty)) {
                            continue;
                        }
                        Object defValue = ((DynamicProperty) entryProperty).getDefaultValue();
                        entryDyc.set(field, defValue);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * 校验核算单分录上的利润中心是否存在可用的成本账簿
     * </p>
     *
     * @param allProfitcenterIds 记录全部的利润中心
     * @param calBillMap 存放多个组信息汇总
     * @param errMap 报错集合中转站
     */
    public static void checkProfitcenterAccount(Set<Long> allProfitcenterIds, Map<String, List<DynamicObject>> calBillMap, Map<Long, SynBillErrInfo> errMap) {
        // 获取参与同步的货主ID
        Set<Long> ownerIds = new HashSet<Long>(16);
        // billId ends as the bill of the last key visited and is used only for the error recorded
        // when the profit center service call fails.
        Long billId = 0L;

        Set<Long> balanceSupplierIds = new HashSet<Long>(16);//结算供应商
        Set<Long> balanceCustomerIds = new HashSet<Long>(16);//结算客户
        //采购入库单 对应 结算供应商 是否是利润中心内部
        Map<Long, Boolean> bizbillIdSupplierMap = new HashMap<Long, Boolean>(CommonConstant.INIT_SIZE);
        //销售出库单 对应 结算客户 是否是利润中心内部
        Map<Long, Boolean> bizbillIdCustomerMap = new HashMap<Long, Boolean>(CommonConstant.INIT_SIZE);
        // First pass collects settlement supplier ids from purchase-in accounting bills
        // (im_purinbill into cal_incalbill) and settlement customer ids from sales-out ones
        // (im_saloutbill into cal_outcalbill), skipping 0.
        for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            String key = mapEntry.getKey();
            billId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);
            ownerIds.add(ownerId);
            List<DynamicObject> calBills = mapEntry.getValue();
            if(calBills != null && calBills.size() > 0){
                for(DynamicObject calBill : calBills){
                    String bizentityobjectName = null;
                    DynamicObject bizentityobject = calBill.getDynamicObject( "bizentityobject");
                    if (bizentityobject != null){
                        bizentityobjectName = bizentityobject.getString("id");
                    }
                    String calbillEntityName = calBill.getDataEntityType().getName();
                    DynamicObjectCollection entries = calBill.getDynamicObjectCollection("entry");
                    for( DynamicObject entry : entries){
                        //采购入库同步到采购入库的核算单的时候才能获取是否利润中心内部：单据结算供应商
                        if("im_purinbill".equals(bizentityobjectName) && "cal_incalbill".equals(calbillEntityName)){
                            long balancesupplier = entry.getLong("balancesupplier_id");
                            // A zero supplier skips only this entry.
                            if (balancesupplier == 0){
                                continue;
                            }
                            balanceSupplierIds.add(balancesupplier);
                        }
                        //销售出库同步到销售出库的核算单的时候才能获取是否利润中心内部：单据结算客户
                        if("im_saloutbill".equals(bizentityobjectName) && "cal_outcalbill".equals(calbillEntityName)){
                            long balancecustomer = entry.getLong("balancecustomer_id");
                            if (balancecustomer == 0){
                                continue;
                            }
                            balanceCustomerIds.add(balancecustomer);
                        }
                    }
                }
            }
        }

        // The helper fills bizbillIdSupplierMap and bizbillIdCustomerMap per group from the
        // collected ids; checkIsOutProfitCenter reads them below.
        for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            List<DynamicObject> calBills = mapEntry.getValue();
            if(calBills != null && calBills.size() > 0){
                ProfitCenterCommomHelper.setBizbillIdSupplierCustomerMap(balanceSupplierIds,balanceCustomerIds,calBills.toArray(new DynamicObject[0]),bizbillIdSupplierMap,bizbillIdCustomerMap);
            }
        }

        // 判断货主是否开启了算到利润中心
        Map<Long, Boolean> orgIdCalProfitCenterMap = new HashMap<Long,Boolean>(CommonConstant.INIT_SIZE);
        if(!ownerIds.isEmpty()) {
            List<Long> ownerIdsList = new ArrayList<Long>(16);
            ownerIdsList.addAll(ownerIds);
            try{
                // One remote call gives per owner whether calculation to profit center is enabled.
                // Any exception records a BIZFAIL under billId and returns without further checks.
                orgIdCalProfitCenterMap = (Map<Long,Boolean>) DispatchServiceHelper.invokeBizService("fi", "cal", "ProfitCenterService","batchEnableCalProfitCenter", new Object[] { ownerIdsList });
            }catch (Exception e){
                String msg = ResManager.loadKDString("调用服务ProfitCenterService的方法batchEnableProfitCenter,batchEnableCalProfitCenter失败。",
                        "ProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]);
                errMap.put(billId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, msg));
                return;
            }
        }
        //校验开启算到利润中心时利润中心是否有对应的成本账簿
        for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            Set<Long> profitcenterIds = new HashSet<Long>(16);
            String key = mapEntry.getKey();
            long curBillId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);
            List<DynamicObject> calBills = mapEntry.getValue();
            if(calBills != null && calBills.size() > 0){
                for(DynamicObject calBill : calBills){
                    String bizentityobjectName = null;
                    DynamicObject bizentityobject = calBill.getDynamicObject( "bizentityobject");
                    if (bizentityobject != null){
                        bizentityobjectName = bizentityobject.getString("id");
                    }
                    boolean isvirtualbill = calBill.getBoolean("isvirtualbill");
                    long bizbillId = calBill.getLong("bizbillid");
                    DynamicObjectCollection entries = calBill.getDynamicObjectCollection("entry");
                    for( DynamicObject entry : entries){
                        long profitcenter = entry.getLong("profitcenter_id");
                        long cprofitcenter = entry.getLong("cprofitcenter_id");
                        //根据利润中心，出库原因，核算单是否是重分账核算单
                        boolean isOutProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter, cprofitcenter,isvirtualbill, bizentityobjectName,bizbillIdSupplierMap,bizbillIdCustomerMap,bizbillId);
                        // Only non-zero profit centers that checkIsOutProfitCenter does not treat
                        // as outside are checked.
                        if (profitcenter != 0L && !isOutProfitCenter){
                            profitcenterIds.add(profitcenter);
                        }
                    }
                }
            }
            if(profitcenterIds.size() > 0){
                Map<Long, Boolean> profitcenterCalMap = new HashMap<Long,Boolean>(CommonConstant.INIT_SIZE);
                Map<Long, String> profitcenterNumberMap = new HashMap<Long,String>(CommonConstant.INIT_SIZE);
                Set<Long> resultCalIdSet = new HashSet<Long>(16);
                QFilter filter = new QFilter("profitcenter", "in", profitcenterIds);
                // resultCalIdSet keeps profit centers whose mapping row has cal true;
                // profitcenterCalMap records every mapping row, including a null cal.
                DataSet dataSet = QueryServiceHelper.queryDataSet(SynBizBillHelper.class.getName(), "bd_profitcentermapping", "cal,profitcenter", filter.toArray(), null);
                for(Row row : dataSet){
                    Boolean isCal = row.getBoolean("cal");
                    if(isCal != null && isCal){
                        resultCalIdSet.add(row.getLong("profitcenter"));
                    }
                    profitcenterCalMap.put(row.getLong("profitcenter"),row.getBoolean("cal"));
                }
                dataSet.close();
                QFilter filterPro = new QFilter("id", "in", profitcenterIds);
                DataSet dataSetPro = QueryServiceHelper.queryDataSet(SynBizBillHelper.class.getName(), "bd_profitcenter", "id,number", filterPro.toArray(), null);
                for(Row row : dataSetPro){
                    profitcenterNumberMap.put(row.getLong("id"),row.getString("number"));
                }
                dataSetPro.close();
                // allProfitcenterIds gathers, across keys, the profit centers with cal set, for
                // getAllProfitCenterCostAccount.
                allProfitcenterIds.addAll(resultCalIdSet);

                //判断算到利润中心的账簿有没有同时勾选这些利润中心
                Set<Long> accountExistProfitcenterIds = new HashSet<>(16);
                //查询有没有同时勾选利润中心和作为算到利润中心账簿
                QFilter q = new QFilter("profitcenterentry.profitcenter", "in", profitcenterIds);
                // Accounts count only when status is C and enabled, as in getAllCostAccount.
                q.and("status", "=", "C");
                q.and("enable", "=", "1");
                DataSet accountDataSet = QueryServiceHelper.queryDataSet(SynBizBillHelper.class.getName(), "cal_bd_costaccount", "profitcenterentry.profitcenter as profitcenter", q.toArray(), null);
                for(Row account : accountDataSet){
                    Long profitcenterId = account.getLong("profitcenter");
                    if(profitcenterId == null || profitcenterId == 0L){
                        continue;
                    }
                    accountExistProfitcenterIds.add(profitcenterId);
                }
                accountDataSet.close();
                // An error arises only when the owner enables profit center calculation and no
                // such account lists the profit center. Then a profit center without a mapping row
                // fails, while one with a mapping row fails only if its cal flag is true. With
                // profit center calculation enabled, a mapping row with cal false and no account
                // gives no error.
                Boolean calProfitCenter = orgIdCalProfitCenterMap.get(ownerId);
                for(Long profitcenterId : profitcenterIds){
                    if(!accountExistProfitcenterIds.contains(profitcenterId) && calProfitCenter != null && calProfitCenter){
                        if(!profitcenterCalMap.containsKey(profitcenterId)){
                            String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。",
                                    "SyncBizBill4AuditServiceProcess_1","fi-cal-common",
                                    new Object[0]), profitcenterNumberMap.get(profitcenterId));
                            LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list", "{\"calorg\":" + ownerId + "}");
                            // A later failing profit center of the same bill replaces this message
                            // in errMap.
                            errMap.put(curBillId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, msg,linkInfo));

                        }else{
                            Boolean openCal = profitcenterCalMap.get(profitcenterId);
                            if(openCal != null && openCal){
                                String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。",
                                        "SyncBizBill4AuditServiceProcess_1","fi-cal-common",
                                        new Object[0]), profitcenterNumberMap.get(profitcenterId));
                                LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list", "{\"calorg\":" + ownerId + "}");
                                errMap.put(curBillId, new SynBillErrInfo(SynBillStatusConstant.BIZFAIL, msg,linkInfo));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * 查询这些利润中心的成本账簿 利润中心做为key 成本账簿作为对应的value值
     * </p>
     * @param allProfitcenterIds 全部有算到利润中心的利润中心
     * @return 返回利润中心-成本账簿集合Map
     */
    public static Map<Long, Set<DynamicObject>> getAllProfitCenterCostAccount(Set<Long> allProfitcenterIds) {
        // A null or empty input gives an empty map without querying.
        Map<Long, Set<DynamicObject>> resultMap = new HashMap<Long,Set<DynamicObject>>(CommonConstant.INIT_SIZE);
        String selectfields = COSTACCOUNTFIELDS + ",profitcenterentry.profitcenter as profitcenter";
        if(allProfitcenterIds != null && !allProfitcenterIds.isEmpty()){
            QFilter commonqfilter = new QFilter("status", "=", "C");
            commonqfilter.and("enable", "=", "1");
            //根据利润中心来查询
            QFilter profitqfilter = new QFilter("profitcenterentry.profitcenter", "in", allProfitcenterIds);
            profitqfilter.and(commonqfilter);
            DynamicObjectCollection accountcollpro = QueryServiceHelper.query("cal_bd_costaccount",
                    selectfields,
                    profitqfilter.toArray());
            // Each returned row is filed under its profitcenter value, so an account listing
            // several of the requested profit centers appears under each of them.
            for(DynamicObject costaccount : accountcollpro) {
                long profitcenterid =costaccount.getLong("profitcenter");
                Set<DynamicObject> accountSet =  resultMap.get(profitcenterid);
                if(null == accountSet){
                    // Sets are created on first use and put back after each add.
                    accountSet = new HashSet<DynamicObject>(16);
                }
                accountSet.add(costaccount);
                resultMap.put(profitcenterid,accountSet);
            }
        }
        return resultMap;
    }


}
