/*
 * Builds the cost sub-entries of initial costing bills and turns their amounts into parameter rows
 * for the balance-table updates. queryCostInfo gathers unit standard costs for every bill entry
 * and stores them under "entryid|materialid"; getStdCostInfFromMap reads that map later, so
 * queryCostInfo must run first, because it also gives unsaved entries their ids. The build and set
 * methods pick a path by standard versus actual cost and by whether costing is per cost element,
 * then fill "subentryentity" through an IDataModel or directly on the entry and roll prices and
 * amounts up to the entry. The sync variants convert the entry amount with an exchange-rate map,
 * and the standard-cost one spreads the resulting difference over the sub-entries.
 * handleUpdateBalList and handleUpdateStdBalList build Object[] rows in the exact parameter order
 * of the UPD_* SQL templates, negated on unaudit.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.model.InitCalSubEntryInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * All members are static. The SQL constants expect Object[] rows in the order built by
 * handleUpdateBalList (UPD_BAL_SQL, UPD_BALDETAIL_SQL) and handleUpdateStdBalList
 * (UPD_STD_BAL_SQL, UPD_STD_BALDETAIL_SQL).
 */
public class InitCalBillHelper {
	private static Log log = LogFactory.getLog(InitCalBillHelper.class);

	/**
	 * 更新余额表的期初、本年收入、本年发出及期末数据
	 */
	 public static final String UPD_BAL_SQL = "update t_cal_balance set "
	+ "fperiodbeginqty = fperiodbeginqty + ?,fbeginstandardcost = fbeginstandardcost + ?,fperiodbeginactualcost = fperiodbeginactualcost + ?,fperiodbegincostdiff = fperiodbegincostdiff + ?,"
	+ "fyearinqty = fyearinqty + ?,fyearinstandradcost = fyearinstandradcost + ?,fyearinactualcost = fyearinactualcost + ?,fyearincostdiff = fyearincostdiff + ?,"
	+ "fyearissueqty = fyearissueqty + ?,fyearissuestandradcost = fyearissuestandradcost + ?,fyearissueactualcost = fyearissueactualcost + ?,fyearissuecostdiff = fyearissuecostdiff + ?,"
	+ "fperiodendqty = fperiodendqty + ?,fperiodendstandardcost = fperiodendstandardcost + ?,fperiodendactualcost = fperiodendactualcost + ?,fperiodendcostdiff = fperiodendcostdiff + ? "
	+ "where fid = ?";

	/**
	 * 更新余额明细表（按子要素）的期初、本年收入、本年发出及期末数据
	 */
	public static final String UPD_BALDETAIL_SQL = "update t_cal_balance_detail set "
	+ "fperiodbeginqty = fperiodbeginqty + ?,fbeginstandardcost = fbeginstandardcost + ?,fperiodbeginactualcost = fperiodbeginactualcost + ?,fperiodbegincostdiff = fperiodbegincostdiff + ?,"
	+ "fyearinqty = fyearinqty + ?,fyearinstandradcost = fyearinstandradcost + ?,fyearinactualcost = fyearinactualcost + ?,fyearincostdiff = fyearincostdiff + ?,"
	+ "fyearissueqty = fyearissueqty + ?,fyearissuestandradcost = fyearissuestandradcost + ?,fyearissueactualcost = fyearissueactualcost + ?,fyearissuecostdiff = fyearissuecostdiff + ?,"
	+ "fperiodendqty = fperiodendqty + ?,fperiodendstandardcost = fperiodendstandardcost + ?,fperiodendactualcost = fperiodendactualcost + ?,fperiodendcostdiff = fperiodendcostdiff + ? "
	+ "where fid = ? and fcostsubelementid = ?";
		 /**
	 * 更新是否期末的字段
	 */
	public static final String UPD_BAL_ENDPERIOD_SQL = "update t_cal_balance set fendperiod = ? where fid = ?";
			/**
	 * 更新价差余额表
	 */
	public static final String UPD_STD_BAL_SQL = "update t_cal_purpricediff set fperiodbegincostdiff = fperiodbegincostdiff + ?,fperiodendcostdiff = fperiodendcostdiff + ? where fid = ?";
		
	/**
	 * 更新价差余额明细表（按子要素）
	 */
		public static final String UPD_STD_BALDETAIL_SQL = "update t_cal_purdiff_detail set fperiodbegincostdiff = fperiodbegincostdiff + ?,fperiodendcostdiff = fperiodendcostdiff + ? where fbalid = ? and fcostsubelementid = ?";
				
	
	/**
	 * 更新是否期末字段
	 */
	public static final String UPD_STD_BAL_ENDPERIOD_SQL = "update t_cal_purpricediff set fendperiod = ? where fid = ?";
	
	/**
	 * 拼接分录的维度值字符串
	 * @param initCalEntityType
	 * @param dimFieldSet
	 * @param info
	 * @param entry
	 * @return
	 */
	public static String getEntryDimString(MainEntityType initCalEntityType,Set<String> dimFieldSet,DynamicObject info, DynamicObject entry){
		// Segments follow the iteration order of dimFieldSet, so two keys compare equal only when
		// both were built from sets that iterate in the same order. Each segment ends with '|'.
		// For example, dims {costaccount, material, lot} with account 12, material 34 and a null
		// plain lot field give "12|34||".
		StringBuilder billDimSb = new StringBuilder();
		for(String dimField : dimFieldSet){
			// The cost account comes from the bill header (info), not from the entry, so every
			// entry of one bill shares this segment.
			if("costaccount".equals(dimField)){
				billDimSb.append(info.get("costaccount.id")).append('|');
				continue;
			}
			Object dimFieldValue = entry.get(dimField);
			// Base-data fields contribute their id, and an empty base-data value becomes '0', so
			// it cannot be confused with an empty plain field.
			if (initCalEntityType.findProperty(dimField) instanceof BasedataProp) {
				if(dimFieldValue == null){
					billDimSb.append('0').append('|');
					continue;
				}
				
				billDimSb.append(entry.get(dimField+".id")).append('|');
				continue;
			}else if(dimFieldValue == null){
				billDimSb.append('|');
				continue;
			}
			billDimSb.append(dimFieldValue).append('|');
		
		}
		
		return billDimSb.toString();
	}
	
	/**
	 * A null account counts as not standard. Otherwise either the account's enablestandardcost
	 * flag or a STANDARDCOST account type makes it standard.
	 */
	public static boolean isStd(DynamicObject costaccount,String accountType) {
		if(costaccount == null) {
			return false;
		}
		return costaccount.getBoolean("enablestandardcost") || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
	}
	
	/**
	 * Same rule as the DynamicObject overload, for callers that already hold the flag.
	 */
	public static boolean isStd(boolean enableStd,String accountType) {
		return enableStd ||AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
	}
	
	/**
	 * Adds one price-difference row per balance id to updateList and one row per sub-entry per
	 * balance id to detailUpdateList. Nothing is executed here; the lists are filled for the
	 * caller.
	 */
	public static void handleUpdateStdBalList(Set<Long> balIds,DynamicObject entry
			,List<Object[]> updateList,List<Object[]> detailUpdateList,boolean isAudit) {
		// costdiff is read again from the entry on every iteration, so each balance id gets a
		// single sign flip and not a flip that accumulates.
		for(Long balId :balIds){
			//期初价差
			BigDecimal costdiff = entry.getBigDecimal("costdiff");
			//取消审核逻辑是加减法改为减加法
			if(!isAudit){
				costdiff = costdiff.negate();
			}
			// The same difference is added to both the period-begin and the period-end columns, in
			// the order of UPD_STD_BAL_SQL: begin diff, end diff, fid.
			updateList.add(new Object[]{costdiff, costdiff, balId});
	
			DynamicObjectCollection subEntryColl= entry.getDynamicObjectCollection("subentryentity");
			for(DynamicObject subEntry : subEntryColl){
				long subElementId = subEntry.getLong("costsubelement.id");
				
				BigDecimal subcostdiff = subEntry.getBigDecimal("sub_costdiff");

				//取消审核逻辑是加减法改为减加法
				if(!isAudit){
					subcostdiff = subcostdiff.negate();
				}
				// Order matches UPD_STD_BALDETAIL_SQL: begin diff, end diff, fbalid,
				// fcostsubelementid. Each balance id therefore gets one detail row per cost
				// sub-element of the entry.
				detailUpdateList.add(new Object[]{subcostdiff, subcostdiff,balId,subElementId});
			}
		}
	}
	
	/**
	 * Produces the 17-value rows for UPD_BAL_SQL and the 18-value rows for UPD_BALDETAIL_SQL. The
	 * period-end columns receive the same delta as the period-begin columns, so an initial bill
	 * moves both by equal amounts. Running the same SQL with isAudit false subtracts what auditing
	 * added.
	 */
	public static void handleUpdateBalList(	Set<Long> balIds,DynamicObject entry
			,List<Object[]> updateList,List<Object[]> detailUpdateList,boolean isStd,boolean isAudit) {

		// The entry-level values are read and negated once before the loop. Every balance id and
		// every detail row reuses these already-signed values.
		BigDecimal baseqty = entry.getBigDecimal("baseqty");
		BigDecimal amount = entry.getBigDecimal("amount");
		BigDecimal costdiff = entry.getBigDecimal("costdiff");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearinactualcost = entry.getBigDecimal("yearincost");
		BigDecimal yearincostdiff = entry.getBigDecimal("yearincostdiff");
		
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		BigDecimal yearissueactualcost = entry.getBigDecimal("yearissuecost");
		BigDecimal yearissuecostdiff = entry.getBigDecimal("yearissuecostdiff");
		
		//取消审核逻辑是加减法改为减加法
		if(!isAudit){
			// For unaudit every delta is negated, so the additive SQL reverses the audit. For
			// example, qty 10 becomes -10.
			baseqty = baseqty.negate();
			amount = amount.negate();
			costdiff = costdiff.negate();
			
			yearinqty = yearinqty.negate();
			yearinactualcost = yearinactualcost.negate();
			yearincostdiff = yearincostdiff.negate();
			
			yearissueqty = yearissueqty.negate();
			yearissueactualcost = yearissueactualcost.negate();
			yearissuecostdiff = yearissuecostdiff.negate();
		}
		
		// The sub-entry collection is read before the null check on balIds. A null balIds returns
		// without adding any row.
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		if(balIds==null){
			return;
		}

			// One update row per balance id. An empty set adds nothing.
			for(Long balId :balIds){
				if(isStd) {
					// Under standard cost "amount" is the standard cost, and actual cost is
					// standard plus difference. For example, qty 10, amount 100 and costdiff 5
					// give begin and end values of qty 10, standard 100, actual 105 and diff 5.
					// The year-in and year-issue actual costs are built the same way from their
					// standard and difference parts.
					BigDecimal stdBeginActualcost = amount.add(costdiff);
					updateList.add(new Object[]{
							baseqty,amount,stdBeginActualcost,costdiff
							,yearinqty,yearinactualcost,yearinactualcost.add(yearincostdiff),yearincostdiff
							,yearissueqty,yearissueactualcost,yearissueactualcost.add(yearissuecostdiff),yearissuecostdiff
							,baseqty,amount, stdBeginActualcost, costdiff
								,balId});
				}else {
					// For actual cost the standard-cost columns and the begin and end difference
					// columns get zero, and "amount" goes to the actual-cost column. The year-in
					// and year-issue difference values are still passed through.
					updateList.add(new Object[]{
							baseqty,BigDecimal.ZERO,amount,BigDecimal.ZERO
							,yearinqty,BigDecimal.ZERO,yearinactualcost,yearincostdiff
							,yearissueqty,BigDecimal.ZERO,yearissueactualcost, yearissuecostdiff
							,baseqty,BigDecimal.ZERO, amount, BigDecimal.ZERO
								,balId});
				}

				// Detail rows reuse the entry-level quantities (baseqty, yearinqty, yearissueqty);
				// only the money columns come from the sub-entry.
				for(DynamicObject subEntry : subEntryColl){
					if(isStd) {
						// Sub-entry values are read inside the balance-id loop, so the unaudit
						// negation below applies once per row and does not compound across balance
						// ids.
						BigDecimal subStdAmount = subEntry.getBigDecimal("sub_amount");
						//取消审核逻辑是加减法改为减加法
						if(!isAudit){
							subStdAmount = subStdAmount.negate();
						}
						
						BigDecimal subCostdiff = subEntry.getBigDecimal("sub_costdiff");
						BigDecimal subYearinstdcost = subEntry.getBigDecimal("sub_yearincost");
						BigDecimal subYearincostdiff = subEntry.getBigDecimal("sub_yearincostdiff");
						BigDecimal subYearissuestdcost = subEntry.getBigDecimal("sub_yearissuecost");
						BigDecimal subYearissuecostdiff = subEntry.getBigDecimal("sub_yearissuecostdiff");
						
						if(!isAudit){
							subCostdiff = subCostdiff.negate();
							subYearinstdcost = subYearinstdcost.negate();
							subYearincostdiff = subYearincostdiff.negate();
							subYearissuestdcost = subYearissuestdcost.negate();
							subYearissuecostdiff = subYearissuecostdiff.negate();
						}
						// Sub-level actual cost is standard plus difference, mirroring the
						// entry-level rule. For example, sub_amount 40 and sub_costdiff 2 give 42.
						BigDecimal subActualAmount = subStdAmount.add(subCostdiff);
						BigDecimal subYearinactualcost = subYearinstdcost.add(subYearincostdiff);
						BigDecimal subYearissueactualcost = subYearissuestdcost.add(subYearissuecostdiff);
						
						// Parameter order follows UPD_BALDETAIL_SQL: four begin values, four
						// year-in, four year-issue and four end values, then fid and
						// fcostsubelementid.
						detailUpdateList.add(new Object[]{baseqty, subStdAmount, subActualAmount, subCostdiff
								,yearinqty,subYearinstdcost,subYearinactualcost, subYearincostdiff
								,yearissueqty,subYearissuestdcost,subYearissueactualcost, subYearissuecostdiff
								,baseqty,subStdAmount, subActualAmount, subCostdiff
								,balId,subEntry.getLong("costsubelement.id")});
					}else {
						// The actual-cost path reads no sub-level difference fields; it passes
						// zero in every standard-cost and difference column.
						BigDecimal subAmount = subEntry.getBigDecimal("sub_amount");
						BigDecimal subYearinactualcost = subEntry.getBigDecimal("sub_yearincost");
						BigDecimal subYearissueactualcost = subEntry.getBigDecimal("sub_yearissuecost");
						//取消审核逻辑是加减法改为减加法
						if(!isAudit){
							subAmount = subAmount.negate();
							subYearinactualcost = subYearinactualcost.negate();
							subYearissueactualcost = subYearissueactualcost.negate();
						}
						
						// Same 18-position layout as the standard branch, with sub_amount in the
						// actual-cost slots of begin and end.
						detailUpdateList.add(new Object[]{baseqty, BigDecimal.ZERO, subAmount, BigDecimal.ZERO
								,yearinqty,BigDecimal.ZERO,subYearinactualcost, BigDecimal.ZERO
								,yearissueqty,BigDecimal.ZERO,subYearissueactualcost, BigDecimal.ZERO
								,baseqty,BigDecimal.ZERO, subAmount, BigDecimal.ZERO
								,balId,subEntry.getLong("costsubelement.id")});
					}
						
				}
			}
	}
	
	/**
	 * 查询单个物料对象的成本信息
	 * @param costTypeId
	 * @param stdMaterialId
	 * @param mversionId
	 * @param assistId
	 * @param selectFields
	 * @param bookdate
	 * @return
	 */
	public static DynamicObjectCollection queryOneMatCostInfo(long costTypeId,long stdMaterialId
			,long mversionId, long assistId,String selectFields,Date bookdate){
		// The "in" filter is given a single cost type id, so it matches just that cost type.
		QFilter costInfoQ = new QFilter("costtype","in", costTypeId);
		costInfoQ.and("material","=",stdMaterialId);
		costInfoQ.and("matversion","=",mversionId);
		costInfoQ.and("auxpty", "=", assistId);
		// A cost record applies when effectdate <= bookdate < expdate, so a record that expires on
		// the book date is already excluded.
		costInfoQ.and("effectdate", "<=", bookdate);
		costInfoQ.and("expdate", ">",bookdate);  
		// Only records with status "C" and enable "1" are returned.
		costInfoQ.and("status", "=", "C");  
		costInfoQ.and("enable", "=", "1"); 

		// selectFields is passed through unchanged, so callers decide which columns come back.
		return QueryServiceHelper.query("cad_matcostinfo",selectFields,costInfoQ.toArray());	
	}
	
	 /**
	  * 查询物料成本信息
	  * @param billarr
	  * @return
	  */
	 public static Map<String, List<MaterialCostInfo>> queryCostInfo(DynamicObject[] billarr){
		 // Builds one parameter map per bill entry, grouped by "calorgId_costAccountId", asks
		 // StandardCostHelper for standard costs in one call, and returns the rows as
		 // MaterialCostInfo lists keyed "entryid|materialid".
		 Map<String, List<MaterialCostInfo>> costInfoMap = new HashMap<>(CommonConstant.INIT_SIZE);
		 MainEntityType initcalbillEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		 // The configured costing dimensions decide which extra entry fields go into each
		 // parameter map.
		 Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
		 Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(CommonConstant.INIT_SIZE);
		
		 IDGenerator eIdGenerator = new IDGenerator("t_cal_initbillentry");
		 MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper=new MaterialNoUpdateFieldHelper();
		 // These two maps give, per "storageorg#material" pair, the dimension names that must not
		 // be filled in from the entry.
		 Map<String,Long> unionKeyAndStorageInvId=materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(billarr);
		 Map<Object,String> storageInvIdAndNoUpdateStr=materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId,"cal_initbill","entryentity");
		 for(DynamicObject bill:billarr){
			 Date bookdate = bill.getDate("bookdate");
			 // The book date is moved to the end of its day, so cost records that take effect at
			 // any time on that day match.
			 bookdate = DateUtils.getDayEndTime(bookdate);
			 String costAccountId = bill.getString("costaccount_id");
			 String calorgId = bill.getString("calorg_id");
			 // Entries of bills with the same costing org and cost account share one parameter
			 // list, which the cost service receives as a group.
			 String paramKey = calorgId + "_" + costAccountId;
			 DynamicObjectCollection coll = bill.getDynamicObjectCollection("entryentity");
			 for(DynamicObject entryInfo :coll){
				 Map<String, Object> param = new HashMap<>(CommonConstant.INIT_SIZE);
				 Long materialId = entryInfo.getLong("material_id");
				 Long entryid = entryInfo.getLong("id");
				 // Entries without an id get a generated id, written back into the entry. The
				 // result rows are matched by this id, and getStdCostInfFromMap later builds its
				 // key from it, so both must see the same value.
				 if(null != entryid && entryid != 0){//修改
					 param.put("uniqueID", entryid);
				 }else{//新建
					 Long newEntryId = eIdGenerator.getId();
					 param.put("uniqueID", newEntryId);
					 entryInfo.set("id", newEntryId);
				 }
				 String storageorgunitId = entryInfo.getString("storageorgunit_id");
				 param.put("invorg", storageorgunitId);
				 param.put("date", bookdate);
				 param.put("material", materialId);
				 
				 String curUnionKey = storageorgunitId + "#" + materialId;
				 Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
				 // noupdatecalfields may be null when the pair has no record, in which case no
				 // dimension is skipped.
				 String noupdatecalfields=storageInvIdAndNoUpdateStr.get(storageInvId);
				 if(calDimensionSet != null && calDimensionSet.size() >0){
					 for (String calDimension : calDimensionSet){
						 // The test is a substring check on the configured string, so a dimension
						 // is skipped whenever its name appears anywhere in it.
						 if(StringUtils.isNotEmpty(noupdatecalfields)){//跳过设置为不更新的核算维度
						 	if(noupdatecalfields.contains(calDimension)) {
						 		continue;
						 	}
						 }
						 Object value = null;
						 IDataEntityProperty srcProperty = initcalbillEntityType.findProperty(calDimension);
						 if (srcProperty != null) {
							 // For base-data dimensions the primary key is used. When the object
							 // is not loaded, the raw "<field>_id" value is taken instead.
							 if (srcProperty instanceof BasedataProp) {
								 DynamicObject calDimensionDy = entryInfo.getDynamicObject(calDimension);
								 if (calDimensionDy !=null){
									 value = entryInfo.getDynamicObject(calDimension).getPkValue();
								 }else{
									 value = entryInfo.get(calDimension + "_id");
								 }
							 } else {
								 value = entryInfo.get(calDimension);
							 }
						 }
						 // A dimension missing from the bill metadata is still sent, with a null
						 // value.
						 param.put(calDimension,value);
					 }
				 }
				 
				 // The first entry of a group creates its list; later entries append to it.
				 List<Map<String, Object>> params = paramsMap.get(paramKey);
				 if(null == params || params.size() == 0){
					 params = new ArrayList<>(16);
					 params.add(param);
					 paramsMap.put(paramKey, params);
				 }else{
					 params.add(param);
				 }
			 }
		 }

		 // The DataSet is closed by try-with-resources once every row has been read.
		 try (DataSet matCostDs = new StandardCostHelper().getStandardCost(paramsMap,false)) {
			 for(Row row : matCostDs){
				 long costElementId = row.getLong("element");
				 long costSubElementId = row.getLong("subelement");
				 long entryid = row.getLong("entryid");
				 long materialId = row.getLong("material");
				 BigDecimal unitStandardcost = row.getBigDecimal("standardprice");
				 // The key format "entryid|materialid" must match getStdCostInfFromMap, or lookups
				 // there return null.
				 String dimKey = entryid + "|" + materialId;
				 // Each row is one element/sub-element cost of an entry, so a key collects one
				 // MaterialCostInfo per sub-element returned.
				 List<MaterialCostInfo> costInfList = costInfoMap.get(dimKey);
				 if(costInfList == null){
					 costInfList = new ArrayList<>(8);
				 }
				 costInfList.add(new MaterialCostInfo(costElementId,costSubElementId,unitStandardcost));
				 costInfoMap.put(dimKey, costInfList);
			 }
		 }
		 return costInfoMap;
	 }
	 
	 /**
	  * 查询单据分录的物料成本信息
	  * @param dataEntities
	  */
	 public static Map<String, List<MaterialCostInfo>> cacheMatCostInfoMap(DynamicObject[] dataEntities){
		 // Delegates to queryCostInfo unchanged, including the id assignment for new entries.
		 return InitCalBillHelper.queryCostInfo(dataEntities);
	 }
	 
	 /**
	  * 查询包含物料版本的核算维度id
	  * @param calDimensionIds
	  * @return
	  */
	 public static Set<Long> cacheCalDimSetHasMatVer(Set<Long> calDimensionIds) {
		 // Returns the subset of the given costing-dimension ids whose "caldimension" text
		 // contains "mversion"; ids with no match are simply absent.
		 Set<Long> hasMatVerCalDimIds = new HashSet<Long>(16);
		 QFilter calDimensionFilter = new QFilter("id", "in", calDimensionIds);
		 // A LIKE match with wildcards on both sides finds "mversion" anywhere in the stored
		 // dimension string.
		 calDimensionFilter.and("caldimension", "like", "%mversion%");
		 try (DataSet calDimensionDS = QueryServiceHelper.queryDataSet(InitCalBillHelper.class.getName(), "cal_bd_caldimension", "id",
		 calDimensionFilter.toArray(), null)) {
			 for (Row row : calDimensionDS) {
				 hasMatVerCalDimIds.add(row.getLong("id"));
			 }
		 }
		 return hasMatVerCalDimIds;
	 }

	 /**
	  * 校验计算维度是否包含版本
	  * @param calDimensionId
	  * @return
	  */
	 public static boolean calDimSetHasMatVer(long calDimensionId) {
		 // Same "mversion" test as cacheCalDimSetHasMatVer, for one id; a missing id gives false.
		 QFilter calDimFilter = new QFilter("id", "=", calDimensionId);
		 calDimFilter.and("caldimension", "like", "%mversion%");
		 DynamicObject calDimension = QueryServiceHelper.queryOne("cal_bd_caldimension", "id",
		 new QFilter[]{calDimFilter});
		 if (calDimension != null) {
			 return true;
		 } else {
			 return false;
		 }
	 }

	 /**
	  * 成本核算，按成本要素核算，物料存在标准成本
	  * @param entry
	  * @param model
	  * @param costInfoColl
	  * @param allElement
	  */
	public static BigDecimal buildSubEntry4StdCalbyEle(DynamicObject entry, IDataModel model
			, List<MaterialCostInfo> costInfoColl, List<Long[]> allElement) {
		
		// Adds one sub-entry per pair in allElement through the model and returns the sum of the
		// unit standard costs found. Each pair holds the sub-element at index 0 and the element at
		// index 1.
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		BigDecimal price = BigDecimal.ZERO;
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		//生成单子成本要素分录行
		int elementSize = allElement.size();
		// The local currency's amtprecision sets the rounding scale of every sub_amount.
		DynamicObject localCurrency = (DynamicObject) model.getValue("localcurrency");
		int amtprecision = localCurrency.getInt("amtprecision");
		
		// Keyed by sub-element id. If costInfoColl repeats a sub-element, the later cost replaces
		// the earlier one.
		Map<Long,BigDecimal> subEle4StdCost = new HashMap<Long,BigDecimal>(8);
		if(costInfoColl != null){
			for(MaterialCostInfo costInfo : costInfoColl){
				subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());			
			}	
		}
		
			//setValue待优化
		model.beginInit();
		// Row index i addresses the i-th sub-entry, which is the new row only when the collection
		// was empty before the call.
		for(int i=0;i<elementSize;i++){
			Long[] element = allElement.get(i);
			long elementId = element[1];
			long subelementId = element[0];
			subEntryColl.addNew();
			model.setValue("costelement", elementId, i);
			model.setValue("costsubelement", subelementId, i);
			setSubEntryCommonField4Bill(model,materialId,baseunitId,entryQty,yearinqty,yearissueqty,i);
			BigDecimal standardcost = subEle4StdCost.get(subelementId);
			// A pair without a standard cost still gets a row, with no price or amount set.
			if(standardcost != null){
				model.setValue("sub_price", standardcost, i);
				// With zero quantity the price is set but sub_amount is left untouched. For
				// example, cost 2.5 and qty 4 at precision 2 give 10.00.
				if(entryQty.compareTo(BigDecimal.ZERO)!=0){
					model.setValue("sub_amount", standardcost.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP), i);
				}
				
				// The returned price is the plain sum of unit costs, not amount divided by
				// quantity.
				price = price.add(standardcost);
			}
		}
		model.endInit();
		return price;
	}
	
	 /**
	  * 成本核算，按成本要素核算，物料不存在标准成本
	  * @param entry
	  * @param model
	  * @param elements 
	  */
	public static void buildSubEntry4CalbyEle(DynamicObject entry, IDataModel model, List<Long[]> elements) {
		// Adds a model row for each enabled element pair. Rows are numbered contiguously, so
		// skipped pairs leave no gaps.
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		int elementsSize = elements.size();
		
		//setValue待优化
		model.beginInit();
		// index counts rows actually added and is the model row index, which assumes the
		// collection starts empty.
		int index = 0;
		Map<String, Boolean> allElementInfo = getAllElementInfo();
		for(int i=0;i<elementsSize;i++){
				Long[] curElements = elements.get(i);
				long costSubElement = curElements[0];
				long costElement = curElements[1];
				try {
					// Pairs flagged disabled in getAllElementInfo are skipped. A pair missing from
					// the map makes the unboxing throw; the exception is logged and the row is
					// still created.
					if(!allElementInfo.get(costSubElement + "|" + costElement)) {
						continue;
					}
				} catch (Exception e) {
                    log.info("初始核算单子要素不全:", e);
				}
				subEntryColl.addNew();
				model.setValue("costelement", costElement, index);
				model.setValue("costsubelement", costSubElement, index);
				setSubEntryCommonField4Bill(model,materialId,baseunitId,entryQty,yearinqty,yearissueqty,index);
				//按实际生成的行重新设置分录序号
				DynamicObject subEntry = subEntryColl.get(index);
				index++;
				subEntry.set("seq", index);
			}

		model.endInit();
	}
	 /**
	  * 成本核算, 按单子核算，物料存在标准成本
	  * @param entry
	  * @param model
	  * @param costInfoColl
	  * @param costAcc
	  * @return price
	  */
	public static BigDecimal buildSubEntry4StdNotCalbyEle(DynamicObject entry, IDataModel model
			, List<MaterialCostInfo> costInfoColl, DynamicObject costAcc) {
		
		// Produces a single sub-entry on the default material elements whose unit price is the sum
		// of all standard costs. For example, costs 2.5 and 1.5 with qty 10 give price 4.0 and
		// sub_amount 40.00 at precision 2.
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		
		BigDecimal price = BigDecimal.ZERO;
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		DynamicObject localCurrency = (DynamicObject)model.getValue("localcurrency");
		int amtprecision = localCurrency.getInt("amtprecision");
		// The global default elements are used here, not the org-specific ones; index 1 is the
		// element and index 0 the sub-element.
		Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
		
		model.beginInit();
		if(costInfoColl != null){
			for(MaterialCostInfo costInfo : costInfoColl){
				price = price.add(costInfo.getStandardCost());
			}
				
		}
		// The row is written at index 0, so the collection is expected to be empty.
		subEntryColl.addNew();
		model.setValue("costelement", defaultElements[1], 0);
		model.setValue("costsubelement", defaultElements[0], 0);
		
		setSubEntryCommonField4Bill(model,materialId,baseunitId,entryQty,yearinqty,yearissueqty,0);
		//汇总的标准单价放在唯一的子分录上
		model.setValue("sub_price", price, 0);
			
		// A zero quantity leaves sub_amount unset while the price is still stored.
		if(entryQty.compareTo(BigDecimal.ZERO)!=0){
			model.setValue("sub_amount", price.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP), 0);
		}
		model.endInit();
		
		return price;
	}

	 /**
	  * 成本核算，按单子核算，物料不存在标准成本
	  * @param entry
	  * @param model
	  * @param costAcc
	  */
	public static void buildSubEntry4NotStdNotbyEle(DynamicObject entry, IDataModel model, DynamicObject costAcc) {
		// Adds one default-element sub-entry carrying quantities only. No price or amount is set,
		// because there is no standard cost.
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		DynamicObject calorg = (DynamicObject)model.getValue("calorg");
		//取默认物料成本要素，有核算组织时按核算组织和物料取
		Long[] defaultElements=CostElementHelper.getDefaultMaterialElements();

		// With a costing org on the model, the org- and material-specific defaults replace the
		// global ones.
		if(calorg!=null){
		 defaultElements =CostElementHelper.getImospDefMatEleId4MatWfs(calorg.getLong("id"),materialId);
		}

		try {
			Map<String, Boolean> allElementInfo = getAllElementInfo();
			// If the default pair is disabled, the method returns before adding any row. A missing
			// pair throws, is logged, and the row is still added.
			if(!allElementInfo.get(defaultElements[0] + "|" + defaultElements[1])) {
				return;
			}
		} catch (Exception e) {
            log.info("初始核算单子要素不全:", e);
		}
		// The row is added before beginInit, and values are written at index 0, which assumes no
		// earlier sub-entries.
		subEntryColl.addNew();
		model.beginInit();
		model.setValue("costelement", defaultElements[1], 0);
		model.setValue("costsubelement", defaultElements[0], 0);
		
		setSubEntryCommonField4Bill(model,materialId,baseunitId,entryQty,yearinqty,yearissueqty,0);///此处放入的是当前分录上的数量
        DynamicObject subEntry = subEntryColl.get(0);
        subEntry.set("seq",1);
		model.endInit();
	}
	
	 /**
	  * 按物料标准成本设置分录的子分录
	  * @param stdMaterialMap
	  * @param costAccount
	  * @param amtPrecision
	  * @param entry
	  * @param assistEffectPriceMatIds
	  * @param calByCostElement
	  * @param defaultEleMap
	 * @param importSubEntry 
	 * @param allElement 
	 * @param entityId 
	  */
	public static void setSubEntry4StdEntry(Map<String, List<MaterialCostInfo>> stdMaterialMap
			, DynamicObject costAccount, int amtPrecision, DynamicObject entry
			, Set<Long> assistEffectPriceMatIds, boolean calByCostElement,Map<String
			, Long[]> defaultEleMap, Map<String, InitCalSubEntryInfo> importSubEntry, List<Long[]> allElement
			, Set<Long> hasMatVerCalDimIds, long entityId) {
		// Looks up the entry's standard costs in the map filled by queryCostInfo. With none found
		// the sub-entries stay untouched; otherwise costing per element or the single default row
		// decides which overload fills them.
		long costTypeId = costAccount.getLong("costtype_id");		
		
		List<MaterialCostInfo> costInfList = getStdCostInfFromMap(stdMaterialMap,entry);
		if (costInfList == null || costInfList.isEmpty()) {
			return;
		}
		if(calByCostElement){
			setSubEntry4StdEntry(costInfList, amtPrecision, entry, importSubEntry, allElement, entityId);
		}else{
			setSubEntry4StdNotEle(costInfList, amtPrecision, entry, defaultEleMap,costTypeId);
		}
	}

	 /**
	  * 按成本要素核算，存在标准成本，按导入数据生成子分录
	  * @param costInfList
	  * @param amtPrecision
	  * @param entry
	  * @param importSubEntry
	  * @param allElement
	  * @param entityId
	  */
	public static void setSubEntry4StdEntry(List<MaterialCostInfo> costInfList, int amtPrecision, DynamicObject entry
			, Map<String, InitCalSubEntryInfo> importSubEntry, List<Long[]> allElement, long entityId) {
		// Rebuilds the sub-entries from the standard costs and the imported sub-entry values. Only
		// sub-elements with both a standard cost and an import row keyed
		// "entityId|entrySeq|subElementId" are kept.
		Object entrySeq = entry.get("seq");
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		// Existing sub-entries are discarded, so the result depends only on the inputs.
		subEntryColl.clear();
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		
		BigDecimal price = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal costdiff = BigDecimal.ZERO;
		BigDecimal yearincost = BigDecimal.ZERO;
		BigDecimal yearincostdiff = BigDecimal.ZERO;
		BigDecimal yearissuecost = BigDecimal.ZERO;
		BigDecimal yearissuecostdiff = BigDecimal.ZERO;
		
		
		// Keyed by sub-element id; a repeated sub-element keeps the last cost.
		Map<Long,BigDecimal> subEle4StdCost = new HashMap<Long,BigDecimal>(8);
		for(MaterialCostInfo costInfo : costInfList){
			subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());	
		}
		
		for(int i=0;i<allElement.size();i++){
			Long[] element = allElement.get(i);
			Long subElementId = element[0];			
			BigDecimal standardcost = subEle4StdCost.get(subElementId);
			// Sub-elements without a standard cost get no row at all, unlike
			// buildSubEntry4StdCalbyEle.
			if(standardcost == null){
				continue;
			}
			
			if(importSubEntry==null) {
				continue;
			}
			
			// The key uses the entry's seq, so the import must have been keyed with the same
			// entity id and sequence.
			InitCalSubEntryInfo importInfo = importSubEntry.get(entityId + "|" + entrySeq + "|" + subElementId);
			if(importInfo == null) {
				continue;
			}
			
			// With the difference-sub-element parameter on, a row whose standard cost and imported
			// values are all zero is dropped, unless it is the global default material
			// sub-element.
			if(DiffSubelementsHelper.isEnableDiffSubParam()) {
				boolean subNotBlankLine = standardcost.compareTo(BigDecimal.ZERO)!=0 ||
						importInfo.getCostdiff().compareTo(BigDecimal.ZERO)!=0 || importInfo.getYearincost().compareTo(BigDecimal.ZERO)!=0 || importInfo.getYearincostdiff().compareTo(BigDecimal.ZERO)!=0
						|| importInfo.getYearissuecost().compareTo(BigDecimal.ZERO)!=0 || importInfo.getYearissuecostdiff().compareTo(BigDecimal.ZERO)!=0;
				boolean dftSubNotBlankLine = subElementId.compareTo(CostElementHelper.getDefaultMatSubElementId())==0;
				if(!subNotBlankLine && !dftSubNotBlankLine) {
					continue;
				}	
			}
			
			DynamicObject subEntry = subEntryColl.addNew();
			// seq follows the position in allElement, so dropped pairs leave gaps. For example,
			// dropping the second pair gives seq 1 and 3.
			subEntry.set("seq", i + 1);
			subEntry.set("costelement", element[1]);
			subEntry.set("costsubelement", subElementId);
			setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty,yearinqty,yearissueqty);
			if(standardcost != null){
				subEntry.set("sub_price", standardcost);
				if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
					subEntry.set("sub_amount", standardcost.multiply(entryQty).setScale(amtPrecision,RoundingMode.HALF_UP));
				}
				
				price = price.add(standardcost);
				// The entry amount sums each row's rounded amount, so it equals the sum of the
				// sub_amount values, unlike multiplying the summed price by quantity.
				amount = amount.add(standardcost.multiply(entryQty).setScale(amtPrecision,RoundingMode.HALF_UP));
				
				subEntry.set("sub_costdiff",importInfo.getCostdiff());
				subEntry.set("sub_yearincost",importInfo.getYearincost());
				subEntry.set("sub_yearincostdiff",importInfo.getYearincostdiff());
				subEntry.set("sub_yearissuecost",importInfo.getYearissuecost());
				subEntry.set("sub_yearissuecostdiff",importInfo.getYearissuecostdiff());
				
				costdiff = costdiff.add(importInfo.getCostdiff());
				yearincost = yearincost.add(importInfo.getYearincost());
				yearissuecost = yearissuecost.add(importInfo.getYearissuecost());
				yearincostdiff = yearincostdiff.add(importInfo.getYearincostdiff());
				yearissuecostdiff = yearissuecostdiff.add(importInfo.getYearissuecostdiff());
			}
		}
		// Price is rounded to DEFAULT_PRICEPRECISION and amount to the currency precision.
		entry.set("price", price.setScale(CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP));
		entry.set("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
		// Without import data the loop adds no rows, so price and amount become zero and the
		// difference and year fields keep their earlier values.
		if(importSubEntry==null) {
			return;
		}
		entry.set("costdiff", costdiff.setScale(amtPrecision, RoundingMode.HALF_UP));
		entry.set("yearincost",yearincost.setScale(amtPrecision, RoundingMode.HALF_UP));
		entry.set("yearincostdiff",yearincostdiff.setScale(amtPrecision, RoundingMode.HALF_UP));
		entry.set("yearissuecost",yearissuecost.setScale(amtPrecision, RoundingMode.HALF_UP));
		entry.set("yearissuecostdiff",yearissuecostdiff.setScale(amtPrecision, RoundingMode.HALF_UP));
		
	}

	/**
     * 成本同步：按成本要素核算，存在标准成本
     * 
     * @param costInfList  标准成本
     * @param amtPrecision 币别精度
     * @param entry        初始核算单行信息
     * @param allElement   标准成本核算的成本要素子成本要素
     * @param currencyTag
     * @param exchangeRateMap
     * @param diffAmtRule
     * @param calOrgId
     */
	public static void setSynSubEntry4StdEntry(List<MaterialCostInfo> costInfList, int amtPrecision,
			DynamicObject entry, List<Long[]> allElement, boolean currencyTag, Map<String, Object> exchangeRateMap,
            String diffAmtRule, Long calOrgId) {
		// Builds the standard-cost sub-entries for a synced entry, then sets costdiff to the
		// converted actual amount minus the standard amount and allocates it to the sub-entries by
		// diffAmtRule.
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		subEntryColl.clear();
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");

		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		// The actual amount is captured here because entry "amount" is overwritten with the
		// standard amount further down.
		BigDecimal resultAmount = entry.getBigDecimal("amount");

		BigDecimal price = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		// The org- and material-specific default sub-element decides which rows survive the filter
		// and which row receives the whole difference under the non-"A" rule.
		Long defaultMatSubElementId = CostElementHelper.getImospDefMatEleId4MatWf(calOrgId, materialId);

		Map<Long, BigDecimal> subEle4StdCost = new HashMap<Long, BigDecimal>(8);
		for (MaterialCostInfo costInfo : costInfList) {
			// key是成本子要素id，value是标准成本
			subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());
		}

		// 标准成本的核算要素
		for (int i = 0; i < allElement.size(); i++) {
			Long[] element = allElement.get(i);
			Long subElementId = element[0];

			BigDecimal standardcost = subEle4StdCost.get(subElementId);
			// 启用差异子要素参数时，只保留标准成本非零或默认物料子要素的行
			if(DiffSubelementsHelper.isEnableDiffSubParam()) {
				boolean subNotBlankLine = standardcost!=null && standardcost.compareTo(BigDecimal.ZERO)!=0;
				boolean dftSubNotBlankLine = subElementId.compareTo(defaultMatSubElementId)==0;
				if(!subNotBlankLine && !dftSubNotBlankLine) {
					continue;
				}	
			}
			DynamicObject subEntry = subEntryColl.addNew();
			// seq keeps the allElement position, so filtered pairs leave gaps in numbering.
			subEntry.set("seq", i + 1);
			subEntry.set("costelement", element[1]);
			subEntry.set("costsubelement", subElementId);
			setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty, yearinqty, yearissueqty);
			if (standardcost != null) {
				subEntry.set("sub_price", standardcost);
				if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
					subEntry.set("sub_amount", standardcost.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP));
				}

				price = price.add(standardcost);
				amount = amount.add(standardcost.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP));

			}
			// 参数控制
			DiffSubelementsHelper.removeAllAmtZeroSubEntry4InitBill(subEntryColl, subEntryColl.size() - 1,defaultMatSubElementId);
		}

		//算出差异汇总金额和子分录分配至各个子分录
		entry.set("price", price.setScale(CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP));
		// From here "amount" holds the standard amount; the actual amount survives only in
		// resultAmount.
		entry.set("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
		
		if(!currencyTag) {
			// currencyTag false means the actual amount is in another currency and is converted
			// with the rate map first.
			resultAmount = getResultAmount(resultAmount, amtPrecision, exchangeRateMap);   
		}
		// For example, actual 105.00 and standard 100.00 give costdiff 5.00. A negative result is
		// kept as is.
		BigDecimal costDiffAmt = resultAmount.subtract(amount).setScale(amtPrecision, RoundingMode.HALF_UP);
		entry.set("costdiff", costDiffAmt);
		// The entry is marked with the ORDER_DIFF creation type whenever this method runs.
		entry.set("createtype", CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue());

		// 差异按子分录金额比例分配至各子分录
		if("A".equals(diffAmtRule)) {
			//子分录金额绝对值合计
			BigDecimal sumSubAmt = BigDecimal.ZERO;
			for(DynamicObject subentry : subEntryColl) {
				// Absolute values are summed, so rows with negative amounts still get a positive
				// share.
				sumSubAmt = sumSubAmt.add(subentry.getBigDecimal("sub_amount").abs());
			}
			//当前行号
			int i =1;
			//分配累计
			BigDecimal accrueCostDiff = BigDecimal.ZERO;
			BigDecimal restDiffAmt = BigDecimal.ZERO;
			//记录最后一个不零的子分录行
			int lastDiffIndex = 0;
			for(DynamicObject subentry : subEntryColl) {
				// Every row except the last gets a proportional share. The last row takes the
				// remainder, so the shares add up exactly to costDiffAmt despite rounding.
				if(i!=subEntryColl.size()) {
					i++;
					BigDecimal subAmt = subentry.getBigDecimal("sub_amount");
					if(subAmt.compareTo(BigDecimal.ZERO)==0) {
						continue;
					}
					// The rate keeps 10 decimals. This division only runs for a non-zero subAmt,
					// which makes sumSubAmt non-zero too.
					BigDecimal rate = subAmt.abs().divide(sumSubAmt,10,RoundingMode.HALF_UP);
					// For example, a difference of 1.00 over three rows of 1 each gives 0.33, 0.33
					// and a last row of 1.00 - 0.66 = 0.34.
					BigDecimal subCostDiff = costDiffAmt.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
					subentry.set("sub_costdiff", subCostDiff);
					accrueCostDiff = accrueCostDiff.add(subCostDiff);
					//i已经自增，i-1为当前行的分录号
					lastDiffIndex = i-1;
				}else {
					// lastDiffIndex is the 1-based position of the last non-zero row before the
					// last row; 0 means there was none.
					BigDecimal subAmt = subentry.getBigDecimal("sub_amount");
					if(subAmt.compareTo(BigDecimal.ZERO)==0 && lastDiffIndex > 0) {
						// The last row has zero amount, so the remainder is not written here; it
						// is added to the last non-zero row after the loop. With no such row, the
						// last row takes it.
						restDiffAmt = costDiffAmt.subtract(accrueCostDiff);
					}else {
						// The last row absorbs rounding: its share is the difference minus
						// everything allocated so far.
						subentry.set("sub_costdiff", costDiffAmt.subtract(accrueCostDiff));
					}
					break;
				}
			}
			//最后一行金额为零时，剩余差异调整至最后一个金额不为零的子分录行
			if(restDiffAmt.compareTo(BigDecimal.ZERO)!=0) {
				// lastDiffIndex is 1-based, hence the -1. For example, amounts 30, 70, 0 with diff
				// 10.00 give 3.00 and 7.00 and no remainder; with diff 10.01 the 0.01 is added to
				// the second row.
				BigDecimal lastDiff = (BigDecimal)subEntryColl.get(lastDiffIndex-1).get("sub_costdiff");
				subEntryColl.get(lastDiffIndex-1).set("sub_costdiff", lastDiff.add(restDiffAmt));
			}
		}else {
			//差异优先分配至默认物料子要素，其金额为零时分配至第一个金额不为零的子分录
			boolean isUseMatElement = false;
			// The whole difference goes to a single row: the org's default material sub-element
			// row if its amount is non-zero, otherwise the first row with a non-zero amount.
			for(DynamicObject subentry : subEntryColl) {
				// Only the first row carrying the default material sub-element is examined; the
				// break stops at it either way.
				long sub = subentry.getLong("costsubelement");
				if(sub==defaultMatSubElementId) {
					BigDecimal subAmt = subentry.getBigDecimal("sub_amount");
					if(subAmt==null || BigDecimal.ZERO.compareTo(subAmt)==0) {
						isUseMatElement=false;
					}else {
						subentry.set("sub_costdiff", costDiffAmt);
						isUseMatElement=true;
					}
					break;
				}
			}
			// If neither the default row nor any other row has a non-zero amount, no sub-entry
			// receives the difference, though the entry's costdiff is still set.
			if(!isUseMatElement) {
				for(DynamicObject subentry : subEntryColl) {
					BigDecimal subAmt = subentry.getBigDecimal("sub_amount");
					if(subAmt==null || BigDecimal.ZERO.compareTo(subAmt)==0) {
						continue;
					}else {
						subentry.set("sub_costdiff", costDiffAmt);
						break;
					}
				}
			}
		}
		
	}
	
	 /**
	  * A null or zero source amount returns zero without touching the rate. A null rate also
	  * returns zero, not the source amount.
	  */
	 public static BigDecimal getTargetAmount(BigDecimal exchangeRate,Boolean quoteType,BigDecimal sourceAmount, int amtPrecision) {
		 //四舍五入
		 BigDecimal targetAmount = BigDecimal.ZERO;
		 if(sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO)==0){
			 return targetAmount;
		 }
		 
		 if (exchangeRate != null) {
			 if (quoteType) {
				 // quoteType true divides by the rate and false multiplies, so 100 at rate 7 gives
				 // 14.29 or 700.00 at precision 2. quoteType must be non-null whenever a rate is given.
				 targetAmount = sourceAmount.divide(exchangeRate,amtPrecision,RoundingMode.HALF_UP);
			 } else {
				 targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
			 }
		 }
		 return targetAmount;
	 }

	/**
	 * @description 按成本要素核算的，不存在标准成本，生成子分录
	 * @param entry         初始核算单明细行
	 * @param elements      子成本要素
	 * @param importSubEntry    导入的成本字段
	 * @param amtPrecision      币别精度
	 * @param entityId
	 */
	public static void setSubEntry4NotStdCalByEle(DynamicObject entry, List<Long[]> elements, Map<String, InitCalSubEntryInfo> importSubEntry, int amtPrecision, long entityId) {
		// Fills per-element sub-entries from imported values, reusing existing sub-entries with
		// the same sub-element and adding new ones otherwise. It then sets the entry amount and
		// price from the summed sub amounts.
		Object entrySeq = entry.get("seq");
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal yearincost = BigDecimal.ZERO;
		BigDecimal yearissuecost = BigDecimal.ZERO;
		
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		//已有子分录按子要素缓存，匹配时复用
		Map<String,DynamicObject> subEntryMap = new HashMap<String,DynamicObject>();
		if(subEntryColl != null && !subEntryColl.isEmpty()){
			for(DynamicObject subEntry :subEntryColl){
				// Existing sub-entries are cached under the same "entityId|entrySeq|subElement"
				// key used for the import. Rows without a sub-element (id 0) are never reused.
				long costsubelement = subEntry.getDynamicObject("costsubelement").getLong("id");
				if(costsubelement != 0L){
					// Existing sub-entries whose sub-element gets no import row stay in the
					// collection unchanged.
					subEntryMap.put(entityId + "|" + entrySeq + "|" + costsubelement, subEntry);
				}
			}
		}
		
		//生成单子成本要素分录行
		int elementsSize = elements.size();
		// Loaded once per call and shared by every element in the loop.
		Map<String, Boolean> allElementInfo = getAllElementInfo();
		int index=0;
		for(int i=0;i<elementsSize;i++){
				Long[] curElements = elements.get(i);
				long costSubElement = curElements[0];
				long costElement = curElements[1];
				// Without import data no sub-entry is written, and the entry ends with amount 0
				// and price 0.
				if(importSubEntry==null) {
					continue;
				}
				InitCalSubEntryInfo importInfo = importSubEntry.get(entityId + "|" + entrySeq + "|" + costSubElement);
				if(importInfo==null) {
					continue;
				}
				// Null imported values count as zero for the skip test below; the raw import
				// values are still what is written further down.
				BigDecimal sub_amout = importInfo.getAmount()==null ?BigDecimal.ZERO:importInfo.getAmount();
				BigDecimal sub_costdiff = importInfo.getCostdiff()==null ?BigDecimal.ZERO:importInfo.getCostdiff();
				BigDecimal sub_yearincost = importInfo.getYearincost()==null ?BigDecimal.ZERO:importInfo.getYearincost();
				BigDecimal sub_yearincostdiff = importInfo.getYearincostdiff()==null ?BigDecimal.ZERO:importInfo.getYearincostdiff();
				BigDecimal sub_yearissuecost = importInfo.getYearissuecost()==null ?BigDecimal.ZERO:importInfo.getYearissuecost();
				BigDecimal sub_yearissuecostdiff = importInfo.getYearissuecostdiff()==null ?BigDecimal.ZERO:importInfo.getYearissuecostdiff();
				//子要素未启用且导入数据全为零时跳过
				try {
					// A disabled pair is skipped only when all its imported values are zero, so
					// imported figures on a disabled element are still kept. A missing pair
					// throws, is logged, and the row is built.
					if(!allElementInfo.get(costSubElement + "|" + costElement) 
							&&sub_amout.signum()==0 && sub_costdiff.signum() ==0
							&& sub_yearincost.signum() ==0 && sub_yearincostdiff.signum() ==0
							&& sub_yearissuecost.signum() ==0 && sub_yearissuecostdiff.signum() ==0) {
						continue;
					}
				} catch (Exception e) {
                    log.info("初始核算单子要素不全:", e);
				}
				
				DynamicObject subEntry;
				String subKey = entityId + "|" + entrySeq + "|" + costSubElement;
				// Reuse keeps the existing sub-entry object instead of adding a duplicate row for
				// the same sub-element.
				if(subEntryMap.containsKey(subKey)){
					subEntry = subEntryMap.get(subKey);
				}else{
					subEntry = subEntryColl.addNew();
				}
				// seq counts rows written in this pass, starting at 1.
				index++;
				subEntry.set("seq",index);
				subEntry.set("costelement", costElement);
				subEntry.set("costsubelement", costSubElement);
				setSubEntryCommonField(subEntry,materialId,baseunitId,entryQty,yearinqty,yearissueqty);
				
				BigDecimal importSubprice = importInfo.getPrice(); 
				BigDecimal importSubamout = importInfo.getAmount();
				//优先按导入单价计算金额，否则按导入金额反算单价
				if(importSubprice.compareTo(BigDecimal.ZERO)!=0){
					// A non-zero imported price wins: amount = price × quantity, rounded. For
					// example, 2.5 × 4 = 10.00. With zero quantity the amount is not set and not
					// added to the total.
					subEntry.set("sub_price", importSubprice);
					if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal subamout = importSubprice.multiply(entryQty).setScale(amtPrecision,RoundingMode.HALF_UP);
						subEntry.set("sub_amount",subamout);
						amount = amount.add(subamout);
					}
				}else if(importSubamout.compareTo(BigDecimal.ZERO)!=0){//导入金额有值
					// Otherwise a non-zero imported amount is kept and the price is derived from
					// it. For example, amount 50 with qty 4 gives 12.5, rounded to
					// DEFAULT_PRICEPRECISION.
					subEntry.set("sub_amount", importSubamout);
					if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
						subEntry.set("sub_price", importSubamout.divide(entryQty,CommonConstant.DEFAULT_PRICEPRECISION,RoundingMode.HALF_UP));
					}
					amount = amount.add(importSubamout);
				}	
				// Differences and year values are copied as imported for every written row,
				// whichever pricing branch applied.
				subEntry.set("sub_costdiff",importInfo.getCostdiff());
				subEntry.set("sub_yearincost",importInfo.getYearincost());
				subEntry.set("sub_yearincostdiff",importInfo.getYearincostdiff());
				subEntry.set("sub_yearissuecost",importInfo.getYearissuecost());
				subEntry.set("sub_yearissuecostdiff",importInfo.getYearissuecostdiff());
				yearincost = yearincost.add(importInfo.getYearincost());
				yearissuecost = yearissuecost.add(importInfo.getYearissuecost());

		}
		
		// The entry amount is the sum of the sub amounts and is not rescaled; the price is derived
		// from it, or set to zero for zero quantity.
		entry.set("amount", amount);
		if (entryQty.compareTo(BigDecimal.ZERO) == 0) {
			entry.set("price", BigDecimal.ZERO);
		} else {
			entry.set("price", amount.divide(entryQty, CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP));
		}
		
		// The year totals are written only when non-zero, so a zero sum leaves the entry's earlier
		// values in place.
		if(yearincost.compareTo(BigDecimal.ZERO)!=0) {
			entry.set("yearincost",yearincost.setScale(amtPrecision, RoundingMode.HALF_UP));
		}
		if(yearissuecost.compareTo(BigDecimal.ZERO)!=0) {
			entry.set("yearissuecost",yearissuecost.setScale(amtPrecision, RoundingMode.HALF_UP));
		}
	}

	/**
	 * 成本同步：按成本要素核算，不存在标准成本，生成子分录
	 * @param entry         初始核算单分录
	 * @param elements
	 * @param amtPrecision
	 * @param currencyTag
	 * @param exchangeRateMap
	 * @param calOrgId
	 */
	public static void setSynSubEntry4NotStdCalByEle(DynamicObject entry, List<Long[]> elements, int amtPrecision
			, boolean currencyTag, Map<String, Object> exchangeRateMap,Long calOrgId) {
		// Converts the entry amount when needed, derives the entry price, and rebuilds the
		// sub-entries so that only the default material sub-element row carries price and amount.
		long materialId = entry.getLong("material_id");
		long baseunitId = entry.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");

		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");

		BigDecimal resultAmount = entry.getBigDecimal("amount");
		// currencyTag false triggers conversion with getResultAmount before anything is derived
		// from the amount.
		if (!currencyTag) {
			resultAmount = getResultAmount(resultAmount, amtPrecision, exchangeRateMap);
		}
		// The converted amount replaces the entry amount before the price is computed from it.
		entry.set("amount", resultAmount);
		if (entryQty.compareTo(BigDecimal.ZERO) == 0) {
			entry.set("price", BigDecimal.ZERO);
		} else {
			entry.set("price", resultAmount.divide(entryQty, CommonConstant.DEFAULT_PRICEPRECISION, RoundingMode.HALF_UP));
		}

		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		// All earlier sub-entries are removed; the rows come only from elements.
		subEntryColl.clear();
		// 生成单子成本要素分录行
		int elementsSize = elements.size();
		// The org- and material-specific default sub-element is the one row that receives the
		// amount.
		Long defaultMatSubElementId = CostElementHelper.getImospDefMatEleId4MatWf(calOrgId,materialId);//取默认物料子要素

		// 校验核算要素是否完全
		Map<String, Boolean> allElementInfo = getAllElementInfo();
		int index = 0;
		for (int i = 0; i < elementsSize; i++) {
			Long[] curElements = elements.get(i);
			long costSubElement = curElements[0];
			long costElement = curElements[1];
			// This is the entry total, the same for every element, so the skip below depends on
			// the element's enable flag and on whether the entry amount is zero.
			BigDecimal sub_amount = resultAmount==null?BigDecimal.ZERO:resultAmount;
			try {
				// A disabled pair is skipped only when the entry amount is zero. A missing pair
				// throws, is logged, and the row is added.
				if (!allElementInfo.get(costSubElement + "|" + costElement) && sub_amount.signum() == 0) {
					continue;
				} 
			} catch (Exception e) {
                log.info("初始核算单子要素不全:", e);
			}

			DynamicObject subEntry = subEntryColl.addNew();
			index++;
			subEntry.set("seq", index);
			subEntry.set("costelement", costElement);
			subEntry.set("costsubelement", costSubElement);
			setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty, yearinqty, yearissueqty);
			// Every other row keeps only quantities and the material and unit fields.
			if(costSubElement == defaultMatSubElementId){
				subEntry.set("sub_price", entry.getBigDecimal("price"));
				subEntry.set("sub_amount", resultAmount);
			}
			 DiffSubelementsHelper.removeAllAmtZeroSubEntry4InitBill(subEntryColl,subEntryColl.size()-1, defaultMatSubElementId);
		}

	}


	/**
	 * 不按成本要素核算，存在标准成本，生成默认要素的子分录
	 * @param costInfList
	 * @param amtPrecision
	 * @param entry
	 * @param defaultEleMap
	 * @param costtypeId
	 */
	public static void setSubEntry4StdNotEle(List<MaterialCostInfo> costInfList, int amtPrecision, DynamicObject entry
			, Map<String, Long[]> defaultEleMap, long costtypeId) {
		// Writes one sub-entry on the global default elements, with the summed standard costs as
		// unit price, and copies that price and amount to the entry.
		DynamicObject materialInfo = entry.getDynamicObject("material");
		// The base unit comes from the material record rather than from the entry's baseunit_id.
		long baseunitId = materialInfo.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		subEntryColl.clear();
		DynamicObject subEntry = subEntryColl.addNew();
		long materialId = materialInfo.getLong("id");
		// 不按成本要素核算，标准成本汇总到默认成本要素上
		Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
		BigDecimal price = BigDecimal.ZERO;
		// The price is the plain sum of all unit costs and is not rounded here.
		for(MaterialCostInfo costInfo : costInfList){
			price = price.add(costInfo.getStandardCost());
		}
		
		subEntry.set("costelement", defaultElements[1]);
		subEntry.set("costsubelement", defaultElements[0]);
		subEntry.set("sub_material",materialId );
		subEntry.set("sub_baseunit", baseunitId);
		subEntry.set("sub_baseqty", entryQty);
		subEntry.set("sub_yearinqty", yearinqty);
		subEntry.set("sub_yearissueqty", yearissueqty);
		subEntry.set("sub_price", price);
		// The entry price is overwritten unconditionally, but entry and sub amounts are set only
		// for a non-zero quantity; otherwise their earlier values remain.
		entry.set("price", price);
		
		if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal amount = price.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP);
			entry.set("amount", amount);
			subEntry.set("sub_amount", amount);
		}
        DynamicObject firstSubEntry = subEntryColl.get(0);
        firstSubEntry.set("seq",1);
	}

	/**
	 * 不按成本要素核算，不存在标准成本，生成默认要素的子分录
	 * @param defaultEleMap
	 * @param costAccount
	 * @param entry
	 * @param calorg
	 */
	public static void setSubEntry4NotStdNotEle(Map<String, Long[]> defaultEleMap, DynamicObject costAccount
			, DynamicObject entry, DynamicObject calorg) {
		// Replaces the sub-entries with one default-element row holding only quantities, the
		// material and the unit.
		DynamicObject materialInfo = entry.getDynamicObject("material");
		long baseunitId = materialInfo.getLong("baseunit_id");
		BigDecimal entryQty = entry.getBigDecimal("baseqty");
		
		BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
		BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
		//取默认物料成本要素，有核算组织时按核算组织和物料取
		Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
		long materialId = materialInfo.getLong("id");
		// With a costing org the org- and material-specific defaults replace the global ones.
		if(calorg!=null){
			defaultElements = CostElementHelper.getImospDefMatEleId4MatWfs(calorg.getLong("id"),materialId);
		}
		
		// When the check returns, the existing sub-entries are kept.
		Map<String, Boolean> allElementInfo = getAllElementInfo();
		try {
			if(!allElementInfo.get(defaultElements[0] + "|" + defaultElements[1])) {
				return;
			}
		} catch (Exception e) {
            log.info("初始核算单子要素不全:", e);
		}
		
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		// Clearing happens only after the enable check has passed.
		subEntryColl.clear();
		DynamicObject subEntry = subEntryColl.addNew();
		subEntry.set("costelement", defaultElements[1]);
		subEntry.set("costsubelement", defaultElements[0]);
		subEntry.set("sub_material",materialId );
		subEntry.set("sub_baseunit", baseunitId);
		subEntry.set("sub_baseqty", entryQty);
		subEntry.set("sub_yearinqty", yearinqty);
		subEntry.set("sub_yearissueqty", yearissueqty);
        DynamicObject firstSubEntry = subEntryColl.get(0);
        firstSubEntry.set("seq",1);
	}
	

	/**
	 * 成本核算，不按成本要素核算，生成默认要素的子分录
	 * @param entry
	 * @param defaultElements
	 * @param amount
	 */
	public static void setSubEntry4NotCalByEle(DynamicObject entry, Long[] defaultElements, BigDecimal amount) {
		//子分录默认为默认物料对应的默认成本要素 
		Long defaultSubEle = defaultElements[0];
		// Index 1 is the element and index 0 the sub-element, matching the other methods here.
		Long defaultEle = defaultElements[1];
		DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
		// A new row is appended without clearing, so callers expecting a single sub-entry must
		// pass an entry with none. seq is still set to 1.
		DynamicObject subEntry = subEntryColl.addNew();
		subEntry.set("costelement",defaultEle);
		subEntry.set("costsubelement",defaultSubEle);
		// A null amount leaves the price, amount and difference unset and copies only quantities,
		// the material and the unit.
		if(amount!=null){
			subEntry.set("sub_price", entry.getBigDecimal("price"));
			subEntry.set("sub_amount", amount);
			subEntry.set("sub_costdiff", entry.getBigDecimal("costdiff"));
		}
		subEntry.set("sub_baseqty", entry.getBigDecimal("baseqty"));
		subEntry.set("sub_material", entry.getLong("material_id"));
		subEntry.set("sub_baseunit", entry.getLong("baseunit_id"));
		subEntry.set("sub_yearinqty", entry.getBigDecimal("yearinqty"));
		subEntry.set("sub_yearissueqty", entry.getBigDecimal("yearissueqty"));
		subEntry.set("seq", 1);
	}

	/**
	 * 子分录部分公用字段设值
	 * @param subEntry
	 * @param materialId
	 * @param baseunitId
	 * @param entryQty
	 * @param yearinqty
	 * @param yearissueqty
	 */
	public static void setSubEntryCommonField(DynamicObject subEntry,long materialId,long baseunitId,BigDecimal entryQty,BigDecimal yearinqty,BigDecimal yearissueqty){
		// Both the base-data field and its "_id" field get the id, so the row holds the value
		// under either name.
		subEntry.set("sub_material",materialId );
		subEntry.set("sub_baseunit", baseunitId);
		
		subEntry.set("sub_material_id",materialId );
		subEntry.set("sub_baseunit_id", baseunitId);
		subEntry.set("sub_baseqty", entryQty);
		
		subEntry.set("sub_yearinqty", yearinqty);
		subEntry.set("sub_yearissueqty", yearissueqty);
	}
	
	/**
	 * 子单据分录部分公用字段设值
	 * @param model
	 * @param materialId
	 * @param baseunitId
	 * @param entryQty
	 * @param yearinqty
	 * @param yearissueqty
	 * @param rowIdx
	 */
	public static void setSubEntryCommonField4Bill(IDataModel model,long materialId,long baseunitId,BigDecimal entryQty
			,BigDecimal yearinqty,BigDecimal yearissueqty,int rowIdx){
		// Same fields as setSubEntryCommonField, written through the model at rowIdx, which must
		// already exist.
		model.setValue("sub_material",materialId,rowIdx );
		model.setValue("sub_baseunit",baseunitId,rowIdx);
		
		model.setValue("sub_baseqty", entryQty,rowIdx);
		
		model.setValue("sub_yearinqty", yearinqty,rowIdx);
		model.setValue("sub_yearissueqty", yearissueqty,rowIdx);
	}
	
	
	public static boolean assistAffectMatPrice(long materialId){
			
		// True when the material has at least one auxiliary-property entry flagged isaffectprice;
		// a missing material gives false.
		QFilter qFilter = new QFilter("id", "=", materialId);
		qFilter.and("auxptyentry.isaffectprice","=",true);
		DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id", qFilter.toArray());
		return material !=null;
	}
	
	
	/**
	 * 返回辅助属性影响价格的物料id
	 * @param materialIds
	 * @return
	 */
	public static Set<Long> cacheAssistAffectPriceMatIds(Set<Long> materialIds){
		// Returns the subset of materialIds that have a price-affecting auxiliary property.
		Set<Long> assistEffectPriceMatIds = new HashSet<>(materialIds.size());
		// An empty input returns an empty set without querying.
		if(materialIds.isEmpty()) return assistEffectPriceMatIds;
		QFilter qFilter = new QFilter("id", "in", materialIds);
		qFilter.and("auxptyentry.isaffectprice","=",true);
		
		try(DataSet ds = QueryServiceHelper.queryDataSet(InitCalBillHelper.class.getName(), "bd_material", "id", qFilter.toArray(), null)){
			for (Row row : ds) {
				assistEffectPriceMatIds.add(row.getLong("id"));
			}
		}		
		
		return assistEffectPriceMatIds;
	}
	
	/**
	 * 从缓存中获取物料标准成本信息
	 * @param costInfoMap
	 * @param entry
	 * @return
	 */
	public static List<MaterialCostInfo> getStdCostInfFromMap(Map<String, List<MaterialCostInfo>> costInfoMap,DynamicObject entry){
		// The key must match the "entryid|materialid" format written by queryCostInfo, and the
		// entry id must be the one assigned there. A miss returns null.
		Long entryId = entry.getLong("id");
		Long materialId = entry.getLong("material_id");
		String dimKey = entryId + "|" + materialId;
		return costInfoMap.get(dimKey);
	} 
	
	/**
	 * 获取目标币别的金额值（标准成本转换）
	 * @param resultAmount  结果金额
	 * @param amtPrecision  币别精度
	 * @param exchangeRateMap 汇率map
	 * @return BigDecimal
	 */
 	public static BigDecimal getResultAmount(BigDecimal resultAmount,Integer amtPrecision,Map<String,Object> exchangeRateMap) {
 		// quoteType chooses divide (true) or multiply (false) in getTargetAmount.
 		Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
		BigDecimal exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
		// 有直接汇率时按汇率折算
		if (exchangeRate!=null) {
		    resultAmount = getTargetAmount(exchangeRate,quoteType,resultAmount,amtPrecision);   
        } else if(exchangeRateMap.containsKey("exchangeRateTargetUSD") && exchangeRateMap.containsKey("exchangeRatesourceUSD")) {
            // 无直接汇率时经USD中转折算
            BigDecimal exchangeRateTargetUSD = (BigDecimal) exchangeRateMap.get("exchangeRateTargetUSD");
            BigDecimal exchangeRatesourceUSD = (BigDecimal) exchangeRateMap.get("exchangeRatesourceUSD");
            // Without a direct rate the amount is converted with exchangeRateTargetUSD first and
            // exchangeRatesourceUSD second, both using the same quoteType. With neither key
            // present the amount is returned unchanged.
            resultAmount = getTargetAmount(exchangeRatesourceUSD, quoteType, getTargetAmount(exchangeRateTargetUSD,quoteType, resultAmount, amtPrecision), amtPrecision);
        }
		return resultAmount;
	}

	/**
	 * 查找所有要素信息
	 * 临时方法：为控制是否生成差异金额，需要判断当前要素是否启用
	 * map的key = {subelement}|{element}，值为当前子要素是否启用
	 * @return
	 */
	private static Map<String, Boolean> getAllElementInfo() {
		// Maps "subelementId|elementId" to the sub-element's enable flag. A pair that is absent
		// returns null from get, which makes the callers' unboxing throw into their logging catch
		// blocks.
		Map<String, Boolean> allElementMap = new HashMap<>();
		Set<String> dupSet = new HashSet<String>();
		// Only sub-elements whose syncflag is "1" are included.
		QFilter q = new QFilter("syncflag", "=", "1");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement", "id,number,name,enable", q.toArray(), null);
				DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "id,element,subelement", null, null);
				DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement").select(new String[] { "id as subelement", "number", "name","enable" }, new String[] { "element" }).finish()) {
			for (Row row : joinDataSet) {
				// If a pair appears more than once, the first row read decides its flag.
				if (dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"))) {
					boolean enable = row.getBoolean("enable");
					allElementMap.put(row.getLong("subelement") + "|" + row.getLong("element"), enable);
				}
			}
		}
		// The query runs on every call, so callers fetch the map once and reuse it inside their
		// loops.
		return allElementMap;
	}
	
}
