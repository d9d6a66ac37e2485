/*
 * Loads one cost account's settings once, in the constructor, and serves them to costing code
 * through read methods. The constructor reads the account record and its current period from the
 * platform caches and copies the policy, currency and exchange-rate table values. It then fills
 * the calculation ranges, the special account-type and calculation-dimension maps, and finally the
 * group-number delimiter. getSpAccountType and getSpCaldimension first try an exact
 * range-and-material key, then fall back to the longest matching material group under the same
 * range. Apart from setGroupEnddate, no method of this class writes state after construction.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.helper.PeriodHelper;

public class CostAccount implements Serializable{

	private static final long serialVersionUID = 6198166738021791347L;
	private String costAccountNum;
	private Long id;
	private Long costAccountId;
	private Long currentPeriod;
	private String costAccountName;
	private Long calSystemId;
	private Long calPolicyId;
	private Long calOrgId;
	private Long bookTypeId;
	/**
	 * Ranges whose CalRange.isEmpty() is false, in the order the cache map yields them.
	 */
	private List<CalRange> notEmptyCalRange = new ArrayList<CalRange>();
	/**
	 * Stays null when no loaded range is empty; if several are empty, the last one iterated
	 * replaces the earlier ones.
	 */
	private CalRange emptyCalRange = null;
	//分摊系数
	private Long divideBasisID;
	/**
	 * The comma-separated dividebasis text split into parts, so "a,b" gives two elements; it is
	 * handed to every CalRange built in initCalRanges.
	 */
	private String[] divideBasis;
	private Map<Long,CalRange> rangeMap = new HashMap<Long,CalRange>(CommonConstant.INIT_SIZE);

	//用于描述物料分组编号的分隔符
	private String longNumberDLM=".";
	//Key格式为：核算范围ID___物料ID,value格式为：核算类型
	private Map<String,String> spMaterialAccountType =  new HashMap<String,String>(CommonConstant.INIT_SIZE);
	//Key格式为：核算范围ID___物料分组长编码,value格式为：核算类型
	private Map<String,String> spMGroupAccountType =  new HashMap<String,String>(CommonConstant.INIT_SIZE);
	
	/**
	 * Key is range ID___material ID; value is the calculation dimension's primary key and its
	 * caldimension text joined by @.
	 */
	private Map<String,String> spMaterialCaldimension =  new HashMap<String,String>();
	/**
	 * Same value format, keyed by range ID___material group long number.
	 */
	private Map<String,String> spMGroupCaldimension =  new HashMap<String,String>();
	/**以下是从核算策略获取的字段*/
	//本位币ID
	private Long currencyId;
	//真分批按成本要素核算
	private Boolean calbycostelement;
	//币别精度
	private int amtPrecision;
	//汇率表
	private Long exratetable;
	private String currencyName;
	//当前期间结束日期
	private Date groupEnddate;

	public CostAccount(Long costAccountId) {
		this.costAccountId = costAccountId;
		//成本账簿定义 cal_bd_costaccount
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		
		/*
		 * 这里需要判断成本账簿是否已经结束初始化，如果未结束初始化，则提示无法参与出库核算。
		 */
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		// Without a current period the account has not finished initialisation, so construction
		// fails with a business exception naming the account instead of yielding a half-filled
		// object.
		if(currentPeriod==null){
			String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。",
					"CalCulateOutParamEntry_3", "fi-calx-algox"), costAccount.getString("name"));
			throw new KDBizException(msg);
		}
		this.currentPeriod  = currentPeriod.getLong("id");
		
		id = costAccount.getLong("id");
		costAccountName = costAccount.getString("name");
		costAccountNum = costAccount.getString("number");
		DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
		this.divideBasisID = divideBasisObj.getLong("id");
		this.divideBasis = divideBasisObj.getString("dividebasis").split(",");
		this.calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
		this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
		this.calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
		this.bookTypeId = costAccount.getDynamicObject("booktype").getLong("id");
		// The currency, calbycostelement flag, amount precision and exchange-rate table all come
		// from the account's policy, not from the account itself.
		this.currencyId = costAccount.getDynamicObject("calpolicy").getDynamicObject("currency").getLong("id");
		this.currencyName = costAccount.getDynamicObject("calpolicy").getDynamicObject("currency").getString("name");
		this.calbycostelement = costAccount.getDynamicObject("calpolicy").getBoolean("calbycostelement");
		this.amtPrecision = costAccount.getDynamicObject("calpolicy").getDynamicObject("currency").getInt("amtprecision");
		this.exratetable = costAccount.getDynamicObject("calpolicy").getDynamicObject("exratetable").getLong("id");
		this.groupEnddate = currentPeriod.getDate("enddate");
		
		// Order matters: initCalRanges needs divideBasis and costAccountName (for its error text)
		// already set, and both special-rule loaders filter on the costAccountId field assigned at
		// the top.
		initCalRanges(costAccountId);
		initSpAccountType();
		initSpCaldimension();
		
		// The delimiter is only read by the group lookups, so loading it last is enough.
		initlongNumberDLM();
	}
	
	/**
	 * 用于描述物料分组编号的分隔符
	 */
	private void initlongNumberDLM(){
		// Reads the delimiter from the parent property metadata of the material group entity; when
		// that property is not a ParentBasedataProp the default "." stays.
		DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
		GroupProp group = (GroupProp) property;
		if(group instanceof ParentBasedataProp) {
			this.longNumberDLM = ((ParentBasedataProp)group).getLongNumberDLM();
		}
	}
	/**
	 * 加载核算范围
	 * @param costAccountId
	 */
	private void initCalRanges(Long costAccountId){
		// Only enabled (enable = 1) ranges of this account with status C are loaded; the two
		// special-rule loaders apply the same enable and status conditions.
		QFilter filter = new QFilter("costaccount","=",costAccountId);
		filter.and("enable","=","1");
		filter.and("status","=","C");
		//成本核算范围定义 cal_bd_calrange
		Map<Object,DynamicObject> calRangeMap =  BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",filter.toArray());
		// An account with no such range cannot be costed, so an empty result stops construction
		// with a message naming the account.
		if(calRangeMap.isEmpty()){
			String msg = String.format(ResManager.loadKDString("请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围", 
					"CostAccount_3", "fi-calx-algox"), this.costAccountName);
			throw new KDBizException(msg);
		}
		for (DynamicObject calRangeDym : calRangeMap.values()) {
			CalRange calRange = new CalRange(calRangeDym,divideBasis);
			if(calRange.isEmpty()) {
				//空范围
				this.emptyCalRange = calRange;
			}else{
				//非空范围集合
				this.notEmptyCalRange.add(calRange);
			}
			// Empty and non-empty ranges both go into rangeMap, so getAllCalRangeId covers every
			// loaded range.
			this.rangeMap.put(calRange.getRangeId(), calRange);			
		}
	}
	
	/**
	 * 处理有特殊规则的核算范围和核算类型
	 */
	private void initSpAccountType(){
		
		QFilter filter = new QFilter("calrange.costaccount.id","=",costAccountId);
		filter.and("enable","=","1");
		filter.and("status","=","C");
		//特殊的核算类型定义 cal_bd_accounttype
		DataSet spAcctTypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_accounttype", 
				"calrange,entry.accounttype as accounttype,entry.material as material,entry.materialgroup as materialgroup,entry.materialgroup.longnumber as longnumber", 
				filter.toArray(),null);

		for(Row row:spAcctTypeDs) {
			Object calRangeId = row.get("calrange");
			String accountType = row.getString("accounttype");
			Long material  = row.getLong("material");
			// A row counts as a material rule only when its material is neither null nor 0;
			// otherwise it is stored under the group long number. A later row with the same key
			// overwrites an earlier one.
			if(material!=null && material != 0) {
				spMaterialAccountType.put(calRangeId+"___"+material, accountType);
			}else {
				spMGroupAccountType.put(calRangeId+"___"+row.getString("longnumber"), accountType);
			}
		}
		spAcctTypeDs.close();
	}
	
	/**
	 * 处理有特殊规则的核算范围和核算维度
	 */
	private void initSpCaldimension(){
		
		QFilter filter = new QFilter("calrange.costaccount.id","=",costAccountId);
		filter.and("enable","=","1");
		filter.and("status","=","C");
		//物料核算维度定义 cal_bd_materialdimension
		Map<Object,DynamicObject> caldimensionMap = BusinessDataServiceHelper.loadFromCache("cal_bd_materialdimension", filter.toArray());

		for (DynamicObject caldimensionMapObj : caldimensionMap.values()) {
			// Here a rule is material-level whenever the material reference is non-null, whereas
			// initSpAccountType also treats ID 0 as missing.
			Object calRangeId = caldimensionMapObj.getDynamicObject("calrange").getPkValue();
			for (DynamicObject entry : caldimensionMapObj.getDynamicObjectCollection("entry")) {
				DynamicObject caldimension = entry.getDynamicObject("caldimension");
				DynamicObject material = entry.getDynamicObject("material");
				if(material!=null) {
					spMaterialCaldimension.put(calRangeId+"___"+material.getPkValue(), caldimension.getPkValue()+"@"+caldimension.getString("caldimension"));

				}else {
					DynamicObject mGroup = entry.getDynamicObject("materialgroup");
					spMGroupCaldimension.put(calRangeId+"___"+mGroup.getString("longnumber"), caldimension.getPkValue()+"@"+caldimension.getString("caldimension"));
				}
			}
		}
		
	}
	
	/**
	 * Returns the account type for a material in a range, or null. An exact range___material rule
	 * wins outright. Otherwise group rules of the same range are scanned, and the longest long
	 * number that equals mGroupNo or is a prefix of it followed by the delimiter is used. Example
	 * with delimiter ".": for mGroupNo 01.02.03 with rules for 01 and 01.02, both match and 01.02
	 * (length 5) beats 01 (length 2).
	 */
	public String getSpAccountType(String calRangeId,String materialId,String mGroupNo) {
		String accountType = this.spMaterialAccountType.get(calRangeId+"___"+materialId);
		if(accountType==null) {
			if(mGroupNo==null) {
				return null;
			}
			
			//说明未找到物料对应的核算类型，那么在物料分组层面找
			int beforeLongNoLenth = 0;
			for (Entry<String, String> entry : spMGroupAccountType.entrySet()) {
				
				// Keys split on ___ back into range ID and group long number; calRangeId must be
				// passed as the ID's string form to match.
				String[] key = entry.getKey().split("___");
				//如果是同一个范围下，判断是否在分组的长编码范围内
				//匹配多个时，以长编码最长的为准
				if(calRangeId.equals(key[0])) {
					// Appending the delimiter keeps sibling codes apart: group 01.02 matches 01.02
					// and 01.02.05 but not 01.020.
					if((mGroupNo.startsWith(key[1]+this.longNumberDLM)||mGroupNo.equals(key[1]))){
						//如果匹配的分组长编码的长度大于已存的分组长编码长度
						//那么直接赋值就好
						if(beforeLongNoLenth < key[1].length()) {
							accountType = entry.getValue();
							beforeLongNoLenth = key[1].length();
						}
					}

				}
			}
		}
		return accountType;
	}
	
	/**
	 * Same lookup as getSpAccountType, run over the calculation-dimension maps; a hit comes back
	 * as primary key@caldimension text.
	 */
	public String getSpCaldimension(String calRangeId,String materialId,String mGroupNo) {
		String caldimension = this.spMaterialCaldimension.get(calRangeId+"___"+materialId);
		if(caldimension==null) {
			if(mGroupNo==null) {
				return null;
			}
			int beforeLongNoLenth = 0;
			for (Entry<String, String> entry : spMGroupCaldimension.entrySet()) {
				
				String[] key = entry.getKey().split("___");
				if(calRangeId.equals(key[0])) {
					// As in getSpAccountType, a group matches itself or its descendants only.
					if((mGroupNo.startsWith(key[1]+this.longNumberDLM)||mGroupNo.equals(key[1]))){
						if(beforeLongNoLenth < key[1].length()) {
							caldimension = entry.getValue();
							beforeLongNoLenth = key[1].length();
						}
					}
				}
			}
		}
		return caldimension;
	}
	
	public Long getDivideBasisID() {
		return divideBasisID;
	}

	public CalRange getEmptyCalRange() {
		return emptyCalRange;
	}

	public List<CalRange> getNotEmptyCalRange() {
		return notEmptyCalRange;
	}

	public String[] getDivideBasis() {
		return divideBasis;
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers are seen by this object.
	 */
	public Map<Long, CalRange> getRangeMap() {
		return rangeMap;
	}

	/**
	 * A view of rangeMap's keys; removing an ID from it also removes that range from rangeMap.
	 */
	public Set<Long> getAllCalRangeId() {
		return rangeMap.keySet();
	}

	public Long getCalSystemId() {
		return calSystemId;
	}

	public Long getCalPolicyId() {
		return calPolicyId;
	}

	public Long getCalOrgId() {
		return calOrgId;
	}

	public Long getId() {
		return id;
	}

	public String getCostAccountName() {
		return costAccountName;
	}

	public Long getBookTypeId() {
		return bookTypeId;
	}

	public Long getCurrentPeriod() {
		return currentPeriod;
	}
	public Long getCurrencyId() {
		return currencyId;
	}

	public Boolean getCalbycostelement() {
		return calbycostelement;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public String getCostAccountNum() {
		return costAccountNum;
	}

	public Long getExratetable() {
		return exratetable;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public Date getGroupEnddate() {
		return groupEnddate;
	}

	/**
	 * Replaces the end date taken from the current period in the constructor.
	 */
	public void setGroupEnddate(Date groupEnddate) {
		this.groupEnddate = groupEnddate;
	}

}
