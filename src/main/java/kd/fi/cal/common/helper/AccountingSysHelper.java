/*
 * Resolves links between accounting systems, cost-account books, calculation orgs and owner
 * (business) orgs for cost calculation. Most lookups read the ACCOUNTRANGE_ENABLE parameter: when
 * it is on they query cal_bd_costaccount books through orgentry and calorg, and when it is off
 * they query bd_accountingsys through its bizorgentry rows. Many public methods only build a
 * QFilter and pass it to getAccountingSysColls(QFilter, String, boolean), which picks the entity
 * and default select list and renames fields through getTranslateField. The other helpers reshape
 * those rows into owner sets, book id arrays or calculation-org arrays, read current-period begin
 * dates from cal_sysctrlentity, or check whether range, dimension or account-type records exist.
 * The only cross-call state is the per-thread map cache in getCostAcctIdTypeMap.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.CommonConstant;
import kd.sdk.annotation.SdkDeprecated;

public class AccountingSysHelper {

	private static final Log logger = LogFactory.getLog(AccountingSysHelper.class);

	/**
	 * 根据核算组织id获取财务核算体系信息，为null时表示所有财务核算体系
	 * 
	 * @param orgList
	 * @param accountSysSelects
	 * @return
	 */
	public static DynamicObjectCollection getAccountingSysColls(List<Long> orgList, String accountSysSelects) {
		QFilter bizOrgQf;
		// 判断开关 0旧、1新（账簿范围）
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		// With the switch on, the filter targets books by calorg; with it off, it targets
		// bd_accountingsys by bizorgentry, where bizacctorg is the calculation org. A null orgList
		// adds no org condition, so every system with a non-zero org is returned.
		if (accountrange_enable) {
			bizOrgQf = new QFilter("calorg", "<>", 0L);
			if (orgList != null) {
				bizOrgQf.and("calorg", "in", orgList);
			}
		} else {
			bizOrgQf = new QFilter("bizorgentry.bizorg", "<>", 0L);
			if (orgList != null) {
				bizOrgQf.and("bizorgentry.bizacctorg", "in", orgList);
			}
		}
		// Passing true leaves the choice of data model to the switch alone.
		return getAccountingSysColls(bizOrgQf, accountSysSelects, true);
	}

	/**
	 * Unlike the method above, this one ignores the switch and always uses the bizorgentry model
	 * of bd_accountingsys.
	 */
	public static DynamicObjectCollection getGroupAccountingSysColls(List<Long> orgList, String accountSysSelects) {
		QFilter bizOrgQf = new QFilter("bizorgentry.bizorg", "<>", 0L);
		if (orgList != null) {
			bizOrgQf.and("bizorgentry.bizacctorg", "in", orgList);
		}
		return getGroupAccountingSysColls(bizOrgQf, accountSysSelects);
	}

	/**
	 * 根据核算组织id获取核算组织对应的所有业务组织id,calorgIds必须有值
	 * 
	 * @param calorgIds
	 * @return
	 */
	public static Map<Long, Set<Long>> getOwnersByCalorgIds(Set<Long> calorgIds) {
		// calorgIds must not be null because toArray is called on it. A null select list takes the
		// default fields, which in both models alias calorgid and ownerid, the two columns read
		// below.
		DynamicObjectCollection coll = getAccountingSysColls(Arrays.asList(calorgIds.toArray(new Long[0])), null);
		Map<Long, Set<Long>> calorg2OwneridMap = new HashMap<>(CommonConstant.INIT_SIZE);
		for (DynamicObject dy: coll) {
			Long calorgid = dy.getLong("calorgid");
			Long ownerid = dy.getLong("ownerid");
			// Owners are grouped per calculation org, and repeats collapse in the set. For
			// example, rows (10, 1), (10, 2), (10, 1) give {10: {1, 2}}.
			Set<Long> ownerids = calorg2OwneridMap.computeIfAbsent(calorgid, k -> new HashSet<>(16));
			ownerids.add(ownerid);
		}
		return calorg2OwneridMap;
	}

	/**
	 * 根据核算组织id获取核算组织对应的所有业务组织id
	 * 
	 * @param calorgIds
	 *            ，calOrgId必须有值
	 * @return
	 */
	public static Map<Long, Set<Long>> getGroupAccount_OwnersByCalOrgIds(Set<Long> calorgIds) {
		// This is the same grouping as getOwnersByCalorgIds, but the rows always come from the
		// bizorgentry model, whatever the switch says.
		DynamicObjectCollection coll = getGroupAccountingSysColls(Arrays.asList(calorgIds.toArray(new Long[0])), null);
		Map<Long, Set<Long>> calorg2OwneridMap = new HashMap<>(CommonConstant.INIT_SIZE);
		for (DynamicObject dy: coll) {
			Long calorgid = dy.getLong("calorgid");
			Long ownerid = dy.getLong("ownerid");
			Set<Long> ownerids = calorg2OwneridMap.computeIfAbsent(calorgid, k -> new HashSet<>(16));
			ownerids.add(ownerid);
		}
		return calorg2OwneridMap;
	}

	/**
	 * 根据业务组织id获取对应的核算维度信息集合
	 * 
	 * @param ownerId
	 *            不能为空
	 * @param accountSysSelects
	 * @return
	 */
	@SdkDeprecated
	public static DynamicObjectCollection getAccountingSysCollsByOwner(Long ownerId, String accountSysSelects) {
		// The owner is matched by equality on orgentry.org for books or on bizorgentry.bizorg for
		// accounting systems. The result then goes through the shared query path with its default
		// fields.
		QFilter bizOrgQf;
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		if (accountrange_enable) {
			bizOrgQf = new QFilter("orgentry.org", "=", ownerId);
		} else {
			bizOrgQf = new QFilter("bizorgentry.bizorg", "=", ownerId);
		}
		return getAccountingSysColls(bizOrgQf, accountSysSelects, true);
	}

	/**
	 * Both branches return a DataSet with the columns id, number, name, owner, ownernumber,
	 * ownername, calorgid, calorgname and calorgnumber, so callers read the same names in either
	 * model.
	 */
	public static DataSet getAccountingSysDataSetByOwners(Collection<Long> ownerIds) {
		QFilter bizOrgQf;
		DataSet ds;
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		if (accountrange_enable) {
			QFilter q = new QFilter("enable", "=", true);
			// An empty ownerIds adds no owner condition here, so every enabled book is returned.
			// The else branch uses ownerIds directly in its 'in' condition.
			if (!ownerIds.isEmpty()) {
				q.and("orgentry.org", "in", ownerIds);
			}
			// The two old-style number columns are filled from the owner number, so code that
			// reads bizorgentry.* numbers still finds values in range mode.
			ds = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
					"calsystem.id as id,calsystem.number as number,calsystem.name as name,orgentry.org as owner," +
							"orgentry.org.number as ownernumber,orgentry.org.name as ownername,calorg.id as calorgid," +
							"calorg.name as calorgname,calorg.number as calorgnumber,orgentry.org.number as bizorgentry.bizacctorg.number," +
							"orgentry.org.number as bizorgentry.bizorg.number", new QFilter[] { q }, null);
		} else {
			bizOrgQf = new QFilter("bizorgentry.bizorg", "in", ownerIds);
			String accountSysSelects = "id,number,name,bizorgentry.bizorg as owner,bizorgentry.bizorg.number as ownernumber," +
					"bizorgentry.bizorg.name as ownername,bizorgentry.bizacctorg as calorgid," +
					"bizorgentry.bizacctorg.number as calorgnumber,bizorgentry.bizacctorg.name as calorgname," +
					"bizorgentry.bizacctorg.number,bizorgentry.bizorg.number";
			ds = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "bd_accountingsys", accountSysSelects, new QFilter[]{bizOrgQf}, "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");
		}
		return ds;
	}

	/**
	 * Returns one row per owner and book, with owner, costaccount, booktype and isingroup.
	 */
	public static DataSet getAccountingSysCostaccountDataSetByOwners(Collection<Long> ownerIds) {
		DataSet costAccountDS;
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		if (accountrange_enable) {
			QFilter q = new QFilter("enable", "=", true);
			if (!ownerIds.isEmpty()) {
				q.and(new QFilter("orgentry.org", "in", ownerIds));
			}
			costAccountDS = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
					"id as costaccount,calorg,booktype,booktype.isingroup as isingroup,orgentry.org as owner", new QFilter[] { q }, null);
		} else {
			DataSet accSysDS = getAccountingSysDataSetByOwners(ownerIds);
			Set<Long> calorgids = new HashSet<>(16);
			// Iterating a DataSet consumes it, so a copy is read here and accSysDS stays available
			// for the join below.
			for (Row row : accSysDS.copy()) {
				calorgids.add(row.getLong("calorgid"));
			}
			QFilter filter = new QFilter("calorg", "in", calorgids);
			filter.and("enable", "=", true);
			costAccountDS = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
					"id as costaccount,calorg,booktype,booktype.isingroup as isingroup", new QFilter[] { filter }, null);
			// The inner join gives each owner every enabled book of its calculation org. Owners
			// whose org has no enabled book drop out of the result.
			costAccountDS = accSysDS.join(costAccountDS, JoinType.INNER).on("calorgid", "calorg")
					.select(new String[] { "owner" }, new String[] { "costaccount", "booktype", "isingroup" }).finish();
		}
		return costAccountDS;
	}

	/**
	 * Looks up by a single accounting-system id and leaves the data model to the switch by passing
	 * true.
	 */
	public static DynamicObjectCollection getAccountingSysColls(Long id, String accountSysSelects) {
		// In range mode the books are read, so their accounting system is matched, not their own id.
		QFilter q = new QFilter(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE) ? "calsystem" : "id", "=", id);
		return getAccountingSysColls(q, accountSysSelects, true);
	}

	/**
	 * 根据过滤条件获取财务核算体系对应的维度数据
	 * 
	 * @param q
	 * @param accountSysSelects
	 * @return
	 */
	public static DynamicObjectCollection getAccountingSysColls(QFilter q, String accountSysSelects, boolean profitcenterEnable) {
		DynamicObjectCollection accSysColl;
		// Range mode needs both the switch and profitcenterEnable. A false flag forces the
		// bd_accountingsys model even when the switch is on.
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE) &&
				profitcenterEnable;
		if (accountrange_enable) {
			// A null select list takes a default with old-style aliases. A given list is rewritten
			// by getTranslateField, because its bizorgentry paths do not exist on
			// cal_bd_costaccount.
			if (accountSysSelects == null) {
				accountSysSelects = "calsystem.id as id,calsystem.number as number,calsystem.name as name,"+
						"orgentry.org as ownerid,orgentry.org.number as ownernumber," +
						"orgentry.org.name as ownername,calorg.id as calorgid,calorg.name as calorgname," +
						"calorg.number as calorgnumber,orgentry.org.number as bizorgentry.bizacctorg.number," +
						"orgentry.org.number as bizorgentry.bizorg.number";
			} else {
				accountSysSelects = getTranslateField(accountSysSelects);
			}
			// Only enabled books whose book type has groupcosttype "A" are returned in range mode.
			// These conditions are added to q through and.
			q.and(new QFilter("booktype.groupcosttype", "=", "A"));
			q.and(new QFilter("enable", "=", Boolean.TRUE));
			accSysColl = QueryServiceHelper.query("cal_bd_costaccount", accountSysSelects, new QFilter[] { q }, null);
		} else {
			if (accountSysSelects == null) {
				accountSysSelects = "id,number,name,bizorgentry.bizorg as ownerid,bizorgentry.bizorg.number as ownernumber," +
						"bizorgentry.bizorg.name as ownername,bizorgentry.bizacctorg as calorgid," +
						"bizorgentry.bizacctorg.number as calorgnumber,bizorgentry.bizacctorg.name as calorgname," +
						"bizorgentry.bizacctorg.number,bizorgentry.bizorg.number";
			}
			// In the old model, rows are ordered by system number, then calculation-org number,
			// then owner number.
			accSysColl = QueryServiceHelper.query("bd_accountingsys", accountSysSelects, new QFilter[] { q }, "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");
		}
		return accSysColl;
	}

	/**
	 * Always queries bd_accountingsys with the given filter. No field translation or range-mode
	 * conditions are applied.
	 */
	public static DynamicObjectCollection getGroupAccountingSysColls(QFilter q, String accountSysSelects) {
		if (accountSysSelects == null) {
			accountSysSelects = "id,number,name,bizorgentry.bizorg as ownerid,bizorgentry.bizorg.number as ownernumber," +
					"bizorgentry.bizorg.name as ownername,bizorgentry.bizacctorg as calorgid," +
					"bizorgentry.bizacctorg.number as calorgnumber,bizorgentry.bizacctorg.name as calorgname,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number";
		}
		return QueryServiceHelper.query("bd_accountingsys", accountSysSelects, new QFilter[] { q }, "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number");
	}

	/**
	 * 根据核算账簿获取到co（业务组织）
	 * 
	 * @param costAccountId
	 * @return
	 */
	@SdkDeprecated
	public static Long[] getOwners(Long costAccountId) {
		// 获取owners
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
				"id,calsystem,calorg,booktype,booktype.groupcosttype", new QFilter[] { new QFilter("id", "=", costAccountId) });
		Long[] array = null;
		String costtype = costAccount.getString("booktype.groupcosttype");// 集团成本法规类型
		// 判断开关 0旧、1新（账簿范围）
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		// Range mode applies only to books of groupcosttype A or C. Any other type, or the switch
		// being off, falls through to the system-and-org lookup in the else branch.
		if (accountrange_enable == true && !StringUtils.isEmpty(costtype) && ("A".equals(costtype) || "C".equals(costtype))) {
			// 获取所有账簿范围
			String selectField = "orgentry.org";

			QFilter q = null;
			// 集团核算账簿根据源账簿找账簿范围
			if ("C".equals(costtype)) {
				// A type-C book takes its owners from every type-A book of the same calculation
				// org. A type-A book takes them from its own orgentry rows.
				q = new QFilter("calorg", "in", costAccount.getLong("calorg"));
				q.and(new QFilter("booktype.groupcosttype", "=", "A"));
			}
			// 账簿范围根据自身找账簿范围
			if ("A".equals(costtype)) {
				q = new QFilter("id", "=", costAccountId);
			}
			// 公共参数：账簿范围
			QFilter q1 = new QFilter("enable", "=", true);
			// Only enabled books with status "C" add owners.
			QFilter q2 = new QFilter("status", "=", "C");

			if (StringUtils.isEmpty(selectField)) {
				return array;
			}
			Set<Long> ids = new HashSet<>();
			DynamicObjectCollection querys = QueryServiceHelper.query("cal_bd_costaccount", selectField, new QFilter[] { q, q1, q2 }, null);
			if (querys != null && !querys.isEmpty()) {
				for (DynamicObject query : querys) {
					// Rows with a zero org id are skipped. This branch returns ids in set order,
					// with no sorting.
					if (query.containsProperty("orgentry.org") && query.getLong("orgentry.org") != 0 ) {
						ids.add(query.getLong("orgentry.org"));
					}
				}
			}
			array = ids.toArray(new Long[0]);
		} else {// 非账簿范围
			long accSysId = costAccount.getLong("calsystem");
			long calOrgId = costAccount.getLong("calorg");

			// The owners are the business orgs that the base-data service links to the book's
			// accounting system and calculation org.
			DynamicObjectCollection accSysColl = BaseDataServiceHelper.getAccountingSysBizOrg(accSysId, new Long[] { calOrgId });
			List<Long> ownerList = new ArrayList<>();
			for (DynamicObject info : accSysColl) {
				ownerList.add(info.getLong("bizorg"));
			}
			// Owner ids are sorted ascending, so [30, 12, 25] becomes [12, 25, 30].
			ownerList.sort(Comparator.naturalOrder());
			array = ownerList.toArray(new Long[0]);
		}

		return array;
	}

	/**
	 * 根据业务组织获取对应的核算账簿
	 * 
	 * @param ownerId
	 */
	public static Long[] getCostAccounts(Long ownerId) {
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		// Books are first searched by owner in orgentry. Only when none match is ownerId tried as
		// a profit center.
		DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costaccount", "id,orgentry.org",
				new QFilter[] { new QFilter("orgentry.org", "=", ownerId), new QFilter("enable", "=", true) });
		// 按业务组织未找到账簿时，取关联的利润中心
		if (query == null || query.isEmpty()){
			query = QueryServiceHelper.query("cal_bd_costaccount", "id,profitcenterentry.profitcenter",
					new QFilter[] { new QFilter("profitcenterentry.profitcenter", "=", ownerId), new QFilter("enable", "=", true) });
		}
	
		Long[] arr;
		// In range mode the ids of the rows found above are returned, with repeats removed. The
		// else branch ignores those rows.
		if (accountrange_enable) {
			Set<Long> ids = new HashSet<>();
			if (query != null) {
				for (DynamicObject dynamicObject: query) {
					ids.add(dynamicObject.getLong("id"));
				}
			}
			arr = ids.toArray(new Long[0]);
		} else {
			// 通过ownerId获取过滤的核算体系和核算组织
			DynamicObjectCollection coll = getAccountingSysCollsByOwner(ownerId, null);
			Set<Long> costAccountIdSet = new HashSet<>();
			// The filter starts always-false and is ORed with one clause per (system, calculation
			// org) pair of the owner. For example, pairs (5, 10) and (6, 10) give (calsystem=5 and
			// calorg=10) or (calsystem=6 and calorg=10), and no pairs match no books.
			QFilter q = QFilter.of(" 1 <> 1 ");
			for (DynamicObject info : coll) {
				long calSystemId = info.getLong("id");
				long calOrgId = info.getLong("calorgid");
				QFilter q1 = new QFilter("calsystem", "=", calSystemId);
				q1.and(new QFilter("calorg", "=", calOrgId));
				q.or(q1);
			}
			// 根据计算组织核算体系获取到核算维度
			DynamicObjectCollection costAccountColl = QueryServiceHelper.query("cal_bd_costaccount", "id,calsystem,calorg", new QFilter[] { q });
			for (DynamicObject info : costAccountColl) {
				costAccountIdSet.add(info.getLong("id"));
			}
			arr = costAccountIdSet.toArray(new Long[0]);
		}

		return arr;
	}

	/**
	 * 根据业务组织查询到相对应的计量组织
	 * 
	 * @param ownerId
	 * @return
	 */
	public static Long[] getCalOrgIds(Long ownerId) {
		// A null or zero owner returns an empty array without querying.
		if (ownerId == null || ownerId.equals(0L)) {
			return new Long[0];
		}
		Set<Long> calOrgIds = new HashSet<>(16);
		// Delegating to getCostAccounts means the same switch and profit-center fallback apply
		// here.
		Long[] costAccountIds = AccountingSysHelper.getCostAccounts(ownerId);
		if (costAccountIds.length > 0) {
			QFilter costAccoutIdFilter = new QFilter("id", "in", costAccountIds);
			DynamicObjectCollection costAccountDycs = QueryServiceHelper.query("cal_bd_costaccount", "calorg", new QFilter[] { costAccoutIdFilter }, null);
			for (DynamicObject costAccountDyc : costAccountDycs) {
				calOrgIds.add(costAccountDyc.getLong("calorg"));
			}
		}
		return calOrgIds.toArray(new Long[0]);
	}

	/**
	 * Returns the subset of the given calculation orgs that have at least one cost-account book,
	 * whatever its enable state. Null or empty input gives an empty array.
	 */
	public static Long[] getCalOrgIds(Set<Long> calOrgIds) {
		if (calOrgIds == null || calOrgIds.isEmpty()) {
			return new Long[0];
		}
		Set<Long> hasAccountCalOrgIds = new HashSet<>(16);
		QFilter costAccoutIdFilter = new QFilter("calorg", "in", calOrgIds);
		DynamicObjectCollection costAccountDycs = QueryServiceHelper.query("cal_bd_costaccount", "calorg", new QFilter[] { costAccoutIdFilter }, null);
		for (DynamicObject costAccountDyc : costAccountDycs) {
			hasAccountCalOrgIds.add(costAccountDyc.getLong("calorg"));
		}
		return hasAccountCalOrgIds.toArray(new Long[0]);
	}

	/**
	 * 根据组织信息查询出最大的当前期间开始日期
	 * 
	 * @param ownerId
	 * @return
	 */
	public static Date getCurrentPeriodMaxDateByOwner(long ownerId) {
		DynamicObjectCollection accSysColl = getAccountingSysCollsByOwner(ownerId, null);

		// The always-false base ORed with each (system, calculation org) pair of the owner limits
		// the query to that owner's books. An owner with no systems matches nothing and gets null.
		QFilter q = QFilter.of(" 1 <> 1 ");
		for (DynamicObject accSysInfo : accSysColl) {
			QFilter q1 = new QFilter("entry.costaccount.calsystem", "=", accSysInfo.get("id"));
			q1.and("entry.costaccount.calorg", "=", accSysInfo.get("calorgid"));
			q.or(q1);
		}
		String fields = "org,entry.currentperiod,entry.currentperiod.begindate,entry.currentperiod.enddate";
		// Sorting by begin date descending with a row limit of 1 leaves only the latest
		// current-period begin date.
		DynamicObjectCollection sysPeriodColl = QueryServiceHelper.query("cal_sysctrlentity", fields, new QFilter[] { q }, "entry.currentperiod.begindate desc", 1);
		if (sysPeriodColl.size() > 0) {
			return sysPeriodColl.get(0).getDate("entry.currentperiod.begindate");
		}
		return null;
	}

	@SdkDeprecated
	public static Date getCurrentPeriodMaxDateByOrg(long orgId) {
		// Only enabled entries for books of this calculation org count, and the latest begin date
		// is returned, or null if none.
		QFilter q = new QFilter("entry.costaccount.calorg", "=", orgId);
		q.and("entry.isenabled", "=", true);
		String fields = "org,entry.currentperiod,entry.currentperiod.begindate,entry.currentperiod.enddate";
		DynamicObjectCollection sysPeriodColl = QueryServiceHelper.query("cal_sysctrlentity", fields, new QFilter[] { q }, "entry.currentperiod.begindate desc", 1);
		if (sysPeriodColl.size() > 0) {
			return sysPeriodColl.get(0).getDate("entry.currentperiod.begindate");
		}
		return null;
	}

	public static Map<Long, Date> getCurrentPeriodsMaxDateByOrg(long orgId) {
		QFilter q = new QFilter("entry.costaccount.calorg", "=", orgId);
		q.and("entry.isenabled", "=", true);
		String fields = "entry.currentperiod.begindate,entry.costaccount";
		// One begin date is kept per book. When several rows share a book, the later row
		// overwrites the earlier one, and no dates are compared.
		DynamicObjectCollection sysPeriodColl = QueryServiceHelper.query("cal_sysctrlentity", fields, new QFilter[] { q }, null);
		Map<Long, Date> maxBeginDates = new HashMap<>(CommonConstant.INIT_SIZE);
		for (DynamicObject sysPeriod : sysPeriodColl) {
			Date maxBeginDate = sysPeriod.getDate("entry.currentperiod.begindate");
			maxBeginDates.put(sysPeriod.getLong("entry.costaccount"), maxBeginDate);
		}
		return maxBeginDates;
	}

	/**
	 * 根据核算组织查询到对应的业务组织集合
	 * 
	 * @param calorgid
	 * @return
	 */
	public static Set<Long> getOwnerIdsByCalOrg(Long calorgid) {
		QFilter bizOrgQf;
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
		if (accountrange_enable) {
			bizOrgQf = new QFilter("calorg", "=", calorgid);
		} else {
			bizOrgQf = new QFilter("bizorgentry.bizacctorg", "=", calorgid);
		}
		// The select list uses old field names. In range mode getTranslateField turns
		// "bizorgentry.bizorg as ownerid" into "orgentry.org as ownerid", so ownerid is readable
		// in both models.
		DynamicObjectCollection accountSysColls = getAccountingSysColls(bizOrgQf,
				"number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid", true);

		Set<Long> ownerids = new HashSet<>(16);
		if (accountSysColls != null) {
			for (DynamicObject accountSysColl: accountSysColls) {
				ownerids.add(accountSysColl.getLong("ownerid"));
			}
		}
		return ownerids;
	}
	/**
	 * 根据计量组织和财务核算体系查询业务组织集合
	 * 
	 * @param calorgid
	 * @return
	 */
	public static Set<Long> getOwnerIdsByCalOrgAndCalSys(Long calorgid, Long calSystemId, boolean profitcenterEnable) {
		QFilter bizOrgQf;
		// The same flag that picks the filter fields below is passed on to getAccountingSysColls,
		// so the filter always matches the entity being queried.
		Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE) &&
				profitcenterEnable;
		if (accountrange_enable) {
			bizOrgQf = new QFilter("calorg", "=", calorgid);
			bizOrgQf.and(new QFilter("calsystem", "=", calSystemId));
		} else {
			bizOrgQf = new QFilter("bizorgentry.bizacctorg", "=", calorgid);
			bizOrgQf.and(new QFilter("id", "=", calSystemId));
		}
		DynamicObjectCollection accountSysColls = getAccountingSysColls(bizOrgQf,
				"number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid", profitcenterEnable);

		Set<Long> ownerids = new HashSet<>(16);
		if (accountSysColls != null) {
			for (DynamicObject accountSysColl: accountSysColls) {
				ownerids.add(accountSysColl.getLong("ownerid"));
			}
		}
		return ownerids;
	}

	/**
	 * 获取成本核算表正式账簿名称、如果是集团总账簿,则获取集团总账簿及其下属源账簿名称
	 * 
	 * @param costAccountids
	 * @return
	 */
	public static Map<Long, String> getAssociationCostAccountNameMap(Set<Long> costAccountids) {
		// An always-true base lets the id condition be optional, so null or empty ids list every
		// book.
		QFilter filter = QFilter.of("1=1", new Object[0]);
		if (costAccountids != null && !costAccountids.isEmpty()) {
			filter.and("id", "in", costAccountids);
		}
		Map<Long, String> map = new HashMap<>(4);
		Set<Long> booktypes = new HashSet<>(6);
		try (DataSet costAccountDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
				"id,name,booktype,booktype.isingroup as isingroup",
				filter.toArray(), null)) {
			for (Row row : costAccountDs) {
				Long id = row.getLong("id");
				String name = row.getString("name");
				map.put(id, name);
				boolean isingroup = row.getBoolean("isingroup");
				// Book types of group books are collected to find their related books in a second
				// pass.
				if (isingroup) {
					booktypes.add(row.getLong("booktype"));
				}
			}
		}

		// The second pass runs only when ids were given and at least one of them is a group book.
		// It adds every enabled book sharing a collected book type, and a name is overwritten
		// under the same id. For example, ids {7}, where 7 is a group book of type 3, yields 7
		// plus all enabled books of type 3.
		if (costAccountids != null && !costAccountids.isEmpty() && !booktypes.isEmpty()) {
			filter = new QFilter("enable", "=", true);
			filter.and("booktype", "in", booktypes);
			try (DataSet costAccountDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
					"id,name",
					filter.toArray(), null)) {
				for (Row row : costAccountDs) {
					Long id = row.getLong("id");
					String name = row.getString("name");
					map.put(id, name);
				}
			}
		}
		return map;
	}

	/**
	 * 获取参数设置的全部启用的核算账簿
	 * 
	 * @return
	 */
	public static Set<Long> getAllEnableAcctIds() {
		// Collects the ids of every enabled cost-account book.
		Set<Long> acctIds = new HashSet<>(16);
		QFilter acctF = new QFilter("enable", "=", Boolean.TRUE);

		try (DataSet acctDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
				"id", acctF.toArray(), null)) {
			for (Row row : acctDs) {
				acctIds.add(row.getLong("id"));
			}
		}
		return acctIds;
	}

	/**
	 * 是否有特定成本核算类型
	 * 
	 * @param acctIds
	 *            参数设置的全部启用的核算账簿id
	 * @return
	 */
	public static boolean isHasAcctType(Set<Long> acctIds, Set<String> accTypes) {
		boolean hasAcctType = false;
		// 先查核算范围
		QFilter rangeAcctIdF = new QFilter("costaccount", "in", acctIds);
		rangeAcctIdF.and("accounttype", "in", accTypes);
		rangeAcctIdF.and("status", "=", "C");
		rangeAcctIdF.and("enable", "=", true);

		boolean existCalRange = QueryServiceHelper.exists("cal_bd_calrange", rangeAcctIdF.toArray());
		if (existCalRange) {
			hasAcctType = true;
		}

		// 再查材料科目范围-》材料科目档案
		QFilter matAcctAcctIdF = new QFilter("calrange.costaccount", "in", acctIds);
		matAcctAcctIdF.and("entry.accounttype", "in", accTypes);
		matAcctAcctIdF.and("status", "=", "C");
		matAcctAcctIdF.and("enable", "=", true);

		boolean existMatAcct = QueryServiceHelper.exists("cal_bd_accounttype", matAcctAcctIdF.toArray());

		if (existMatAcct) {
			hasAcctType = true;
		}
		return hasAcctType;
	}

	/**
	 * 是否有hasMatDim或hasMat
	 * 
	 * @param acctIds
	 *            参数设置的全部启用的核算账簿id
	 * @return
	 */
	public static boolean isHasMatDimOrMat(Set<Long> acctIds) {
		boolean hasMatDimOrMat = false;
		// 先查材料维度范围-》材料维度表
		QFilter calDimF = new QFilter("calrange.costaccount", "in", acctIds);
		calDimF.and("status", "=", "C");
		calDimF.and("enable", "=", true);
		boolean existMatDim = QueryServiceHelper.exists("cal_bd_materialdimension", calDimF.toArray());
		// 有材料维度表，hasMatDim是true
		if (existMatDim) {
			hasMatDimOrMat = true;
		}

		// 再查材料科目范围-》材料科目档案
		QFilter matAcctAcctIdF = new QFilter("calrange.costaccount", "in", acctIds);
		matAcctAcctIdF.and("status", "=", "C");
		matAcctAcctIdF.and("enable", "=", true);

		boolean existMatAcct = QueryServiceHelper.exists("cal_bd_accounttype", matAcctAcctIdF.toArray());

		// 有材料科目档案，hasMat是true
		if (existMatAcct) {
			hasMatDimOrMat = true;
		}
		return hasMatDimOrMat;
	}

	public static Map<Long, Long> getRangeAcctIdOrgIdMap(Long groupAcctId) {
		Map<Long, Long> rangeAcctIdOrgIdMap = new HashMap<>(CommonConstant.INIT_SIZE);
		QFilter groupAcctF = new QFilter("costaccount", "=", groupAcctId);
		// Maps each range book in the group book's cost settings to its organization. If a book
		// appears twice, the last row's org wins.
		String selectFields = "costaccount,grpcostentry.corporg corporg,grpcostentry.corpcostaccount as corpcostaccount";
		try (DataSet grpCostDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cad_grpcostsetting",
				selectFields, groupAcctF.toArray(), null)) {
			for (Row row : grpCostDs) {
				Long rangeMainOrgId = row.getLong("corporg");
				Long rangeMainAcctId = row.getLong("corpcostaccount");
				rangeAcctIdOrgIdMap.put(rangeMainAcctId, rangeMainOrgId);
			}
		}
		return rangeAcctIdOrgIdMap;
	}

	/**
	 * 获取账簿id和核算类型的映射关系
	 * 
	 * @param accTypes
	 * @return
	 */
	public static Map<Long, String> getCostAcctIdTypeMap(Set<String> accTypes) {
		String cacheKey = "AccountingSysHelper_CostAcctIdTypeMap";
		// The key embeds accTypes.toString(), so the same types iterated in a different order give
		// a different entry. A null accTypes gives key suffix "null" and no filter, so every book
		// is mapped.
		cacheKey = cacheKey + "-" + accTypes;
		Map<Long, String> costAcctIdTypeMap = (Map<Long, String>) ThreadCache.get(cacheKey);
		if (costAcctIdTypeMap == null) {
			costAcctIdTypeMap = new HashMap<>(4);
			QFilter[] filter = null;
			if (accTypes != null) {
				filter = new QFilter("accountcosttype", "in", accTypes).toArray();
			}
			try (DataSet costAcctDs = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount", "id,accountcosttype", filter, null)) {
				for (Row row : costAcctDs) {
					Long id = row.getLong("id");
					String type = row.getString("accountcosttype");
					costAcctIdTypeMap.put(id, type);
				}
			}
			// The map is cached for the current thread. Later calls in that thread with an equal
			// key get this same instance without querying again.
			ThreadCache.put(cacheKey, costAcctIdTypeMap);
		}

		return costAcctIdTypeMap;
	}

	public static String getTranslateField(String accountSysSelects) {
		// Null or empty input is returned unchanged.
		if (StringUtils.isEmpty(accountSysSelects)) {
			return accountSysSelects;
		}
		StringBuilder sb = new StringBuilder();
		// Fields are split on commas and matched exactly, so surrounding spaces stop a rewrite.
		// For example, "id,bizorgentry.bizorg as ownerid" becomes "id,orgentry.org as ownerid",
		// and "number" stays as it is.
		String[] fields = accountSysSelects.split(",");
		for (int i = 0; i < fields.length; i++) {
			String curField = fields[i];
			if ("bizorgentry.bizacctorg.number".equals(curField)) {
				curField = "orgentry.org.number as bizorgentry.bizacctorg.number";
			}
			if ("bizorgentry.bizorg.number".equals(curField)) {
				curField = "orgentry.org.number as bizorgentry.bizorg.number";
			}
			if ("bizorgentry.bizorg as ownerid".equals(curField)) {
				curField = "orgentry.org as ownerid";
			}
			if ("bizorgentry.bizorg".equals(curField)) {
				curField = "orgentry.org as bizorgentry.bizorg";
			}
			sb.append(curField);
			if (i < fields.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * 根据利润中心查询启用且已审核的核算账簿
	 * @param profitCenterIds
	 * @return
	 */
	public static DataSet getCostaccountDataSetByProfitCenters(Set<Long> profitCenterIds) {
		DataSet costAccountDS = null;
		// Null or empty input returns null instead of a DataSet. Otherwise, only enabled books
		// with status "C" linked to the given profit centers are returned, one row per book and
		// profit center.
		if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
			QFilter q = new QFilter("enable", "=", "1");
			q.and(new QFilter("status", "=", "C"));
			q.and(new QFilter("profitcenterentry.profitcenter", "in", profitCenterIds));
			costAccountDS = QueryServiceHelper.queryDataSet(AccountingSysHelper.class.getName(), "cal_bd_costaccount",
					"id as costaccount,calorg,booktype,booktype.isingroup as isingroup,profitcenterentry.profitcenter as profitcenter",
					new QFilter[] { q }, null);
		}
		return costAccountDS;
	}

}
