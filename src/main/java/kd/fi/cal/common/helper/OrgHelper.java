/*
 * Static organization lookups: maps organizations between the function codes "10", "05" and "12"
 * through the org-relation service, checks the user's permission on candidate orgs under a fixed
 * app id, and picks enabled cost accounts per organization, preferring the main account.
 * getCalOrgByUserOrg and getInvOrgByUserOrg each try the given org first and fall back to related
 * or permitted orgs, returning the first permitted one or null. Further helpers test warehouse
 * membership, read whether an org is a leaf in the main view of an accounting system, and expand a
 * batch of orgs to their "05" orgs.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.sdk.annotation.SdkDeprecated;

public class OrgHelper {

	private static final Log logger = LogFactory.getLog(OrgHelper.class);

	/**
	 *
	 * @deprecated
	 * @see #getStorageOrgUnitByAllCalOrg(Long, String, String)
	 *
	 * @description: 通过核算组织找对应的库存组织
	 * 
	 */
	@SdkDeprecated
	public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgid) {

		// Starts empty so a failing lookup returns an empty list instead of throwing; the
		// exception is only logged.
		List<Long> list = new ArrayList<>();
		try {
			list = OrgUnitServiceHelper.getAllToOrg("10",
					"05", calOrgid);
		} catch (Exception e) {
			logger.error("OrgHelper getStorageOrgUnitByCalOrg", e);
		}
		return list;
	}

	/**
	 *
	 * @description:  通过用户有权限的核算组织找库存组织，并加上用户有权限的库存组织
	 *
	 */
	public static List<Long> getStorageOrgUnitByAllCalOrg(Long userId, String entityNum, String permItem) {

		// 用户有权限的核算组织
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "10",
				"/KIUHEXROK3D", entityNum, permItem);
		// The "10" orgs the user may access for this entity and permission item drive the lookups
		// below.
		List<Long> calorgids = result.getHasPermOrgs();

		// 核算组织对应的库存组织
		List<Long> invorgIdlist = new ArrayList<>(16);
		// One failing org stops the loop; the ids already collected are kept and the directly
		// permitted "05" orgs are still appended.
		try {
			for (Long calorgid : calorgids) {
				//以核算组织找对应的库存组织
				invorgIdlist.addAll(OrgUnitServiceHelper.getAllToOrg("10",
						"05", calorgid));
			}
		} catch (Exception e) {
			logger.error("OrgHelper getStorageOrgUnitByAllCalOrg", e);
		}
		// 有权限的库存组织
		invorgIdlist.addAll(PermissionServiceHelper
				.getAllPermOrgs(userId, "05", "/KIUHEXROK3D", entityNum, permItem)
				.getHasPermOrgs());

		// The list is not deduplicated, so an org reachable both ways appears twice; ids derived
		// from "10" orgs come before directly permitted ones.
		return invorgIdlist;
	}

    /**
     * @description 按默认权限项找有权限的核算组织id
     * @see #getCalOrgByUserOrg(Long, Long, String, String)
     *
     * @param userId
     *            用户id
     * @param orgId
     *            业务单据组织id
     * @param entityNum
     *            实体编码
     * @return 拥有权限核算组织id
     */
    @SdkDeprecated
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNum){
    	// Delegates to the four-argument version with a fixed permission item.
    	return getCalOrgByUserOrg(userId, orgId, entityNum, "47150e89000000ac");
    }

    /**
     * @description 通过核算组织取启用的成本账户（排除成本类型C、B），优先取主账户
     * @deprecated 
     * @param calOrgId 核算组织id
     * @return 成本账户
     */
    @SdkDeprecated
    public static DynamicObject getCostAccountByCalOrg4Rpt(Long calOrgId) {
        // Excludes accounts whose cost type is C or B; otherwise matches getCostAccountByCalOrg.
        QFilter q = new QFilter("calorg", "=", calOrgId).and(new QFilter("enable", "=", '1'))
                .and(new QFilter("accountcosttype", "not in", new String[]{"C", "B"}));
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        DynamicObject mainCostAccount = null;
        if (costAccounts == null || costAccounts.isEmpty()) {
            return mainCostAccount;
        } else {
            // Falls back to the first enabled account in query order; the first account flagged
            // main, if any, replaces it.
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if(costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }
            return mainCostAccount;
        }
        
    }
    
    
    /**
     * @description 通过核算组织取启用的成本账户，优先取主账户
     * @deprecated
     * @param calOrgId 核算组织id
     * @return 成本账户
     */
    @SdkDeprecated
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        // Only enabled accounts of this org are read.
        QFilter q = new QFilter("calorg", "=", calOrgId).and(new QFilter("enable", "=", '1'));
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        DynamicObject mainCostAccount = null;
        if (costAccounts == null || costAccounts.isEmpty()) {
            return mainCostAccount;
        } else {
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if(costAccount.getBoolean("ismainaccount")) {
                	mainCostAccount = costAccount;
                    break;
                }
            }
            return mainCostAccount;
        }
        
    }

    /**
     * @description 找有权限的库存组织id
     * @param userId 用户id
     * @param orgId 业务单据组织id
     * @param entityNum 实体编码
     * @param permItem 权限项
     * @return 拥有权限库存组织id
     */
    public static Long getInvOrgByUserOrg(Long userId, Long orgId, String entityNum, String permItem) {
    	
        // The given org is returned at once if it has function "05" and the permission check
        // returns 1.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "05")) {
            int hasPermissin = PermissionServiceHelper.checkPermission(userId, orgId, "05", "/KIUHEXROK3D", entityNum, permItem);
            if (hasPermissin == 1) {
                return orgId;
            }
        }

        // 根据有权限的核算组织找库存组织
        List<Long> allInvOrgIds = getStorageOrgUnitByAllCalOrg(userId, entityNum, permItem);
        if (!allInvOrgIds.isEmpty()) {
        	return allInvOrgIds.get(0);
        }

        return null;
    }

  /**
   * @description 通过业务单据组织找有权限的核算组织id
   * @param userId 用户id
   * @param orgId 业务单据组织id
   * @param entityNum 实体编码
   * @param permItem 权限开发点编码
   * @return 拥有权限核算组织id 
   */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNum, String permItem) {
        // Fast path: the bill's own org is returned if it has function "10" and the user passes
        // the permission check (result 1).
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
            int hasPermissin = PermissionServiceHelper.checkPermission(userId, orgId, "10", "/KIUHEXROK3D", entityNum, permItem);
			if (hasPermissin == 1) {
				return orgId;
			}
        }
		// A set, so an org found by several routes is checked once; its iteration order is
		// unspecified, so when several candidates are permitted, which one is returned is not
		// fixed.
		Set<Long> allCalOrgIds = new HashSet<>();

        // 2. 以库存组织反查核算组织
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "05")) {
            List<Long> allFromInvToCalOrgIds = OrgUnitServiceHelper.getFromOrgs("05", orgId, "10");
            if (allFromInvToCalOrgIds != null) {
            	allCalOrgIds.addAll(allFromInvToCalOrgIds);
            }
        }

        // 3. 以成本中心反查核算组织
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "12")) {
            List<Long> allFromSccToCalOrgIds = OrgUnitServiceHelper.getFromOrgs("12", orgId, "10");
            if (allFromSccToCalOrgIds != null) {
            	allCalOrgIds.addAll(allFromSccToCalOrgIds);
            }
        }
        // 4. 通过业务组织找到公司
        Long calOrgByPurOrg = (Long) OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true).get("id");
        if (calOrgByPurOrg != null) {
        	allCalOrgIds.add(calOrgByPurOrg);
        }
        
        // Each candidate gathered in steps 2 to 4 is checked, and the first permitted one is
        // returned.
        if (allCalOrgIds.size() > 0) {
            for (Long CalOrgId : allCalOrgIds) {
                int hasPermissin = PermissionServiceHelper.checkPermission(userId, CalOrgId, "10", "/KIUHEXROK3D", entityNum, permItem);
                if (hasPermissin == 1) {
                    return CalOrgId;
                }
            }
        }
        // 5. 查询用户有权限的组织，当中找到有核算组织职能的组织
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        // Last fallback: any permitted org of the user with function "10" that passes the
        // item-level check; null if none do.
        List<Long> permCalOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (permCalOrgIds.size() > 0) {
            for (Long CalOrgId : permCalOrgIds) {
                int hasPermissin = PermissionServiceHelper.checkPermission(userId, CalOrgId, "10", "/KIUHEXROK3D", entityNum, permItem);
                if (hasPermissin == 1) {
                    return CalOrgId;
                }
            }
        }

        return null;
    }

    // 仓库是否为表体行库存组织下在用的仓库
	public static boolean checkWarehs(DynamicObject info) {

		// Reads the storage org number and warehouse id through the dotted property paths of the
		// row object.
		String number = info.getString("storageorgunit" + ".number");
		long warehsID = info.getLong("warehouse" + ".id");
		Long[] warehsInfos = SCMHelper.getAllInUseWarehouseIDs(number);
		return checkWarehs(warehsInfos, warehsID);
	}
	
	// 仓库id是否在给定的仓库id中
	public static boolean checkWarehs(Long[] warehsInfos, long warehsID) {

		// A null list from the lookup counts as "not in use" rather than an error.
		if (warehsInfos == null) {
			return false;
		}

		boolean hasData = false;
		for (Long value : warehsInfos) {
			// Each Long is unboxed and compared by value, so equal ids match even when they are
			// distinct objects.
			if (warehsID == value) {
				hasData = true;
				break;
			}
		}
		return hasData;
	}
	
	/**
	 * @description 核算组织过滤启用的成本账户，每个核算组织返回一个账户id，优先主账户
	 * @param calOrgIds 业务单据核算组织ids
	 * @return 启用成本账户id 
	 */
    public static Set<Long> getCostAccountIdsByCalOrg(Set<Long> calOrgIds) {
        QFilter q = new QFilter("calorg", "in", calOrgIds).and(new QFilter("enable", "=", '1'));
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        // Returns null, not an empty set, when no enabled account exists, so callers must check
        // for null.
        if (costAccounts == null || costAccounts.isEmpty()) {
            return null;
        } else {
        	Set<Long> idset = new HashSet<>(16);
        	Map<Long, Long> calorgCostAccountMap = new HashMap<>(CommonConstant.INIT_SIZE);
            for (int i = 0; i < costAccounts.size(); i++) {
				boolean ismainaccount = costAccounts.get(i).getBoolean("ismainaccount");
				Long costAccountId = costAccounts.get(i).getLong("id");
				Long calorgId = costAccounts.get(i).getLong("calorg");
                // A main account always overwrites the org's entry; a non-main one is stored only
                // if the org has none yet. Example: org 5 with non-main A then main B, or B then
                // A, gives B either way; with no main account the first row wins.
                if (ismainaccount) {
                    calorgCostAccountMap.put(calorgId, costAccountId);
                } else {
                	if(!calorgCostAccountMap.containsKey(calorgId)) {
                		calorgCostAccountMap.put(calorgId, costAccountId);
                	}
                }
    		}
			// Exactly one account id per org with enabled accounts ends up in the set.
			for (Map.Entry<Long, Long> mapEntry : calorgCostAccountMap.entrySet()) {
				idset.add(mapEntry.getValue());
			}
            return idset;
        }
        
    }
    
	/**
	 * @description 组织是否末级(注：核算体系主视图下的组织是否是末级)
	 * @param orgId 组织Id
	 * @param calSysId 核算体系Id
	 * @return 返回是否末级
	 */
    public static Boolean isOrgLeafNode(Long orgId, Long calSysId) {
    	// Defaults to true, so an org with no structure row in that view is reported as a leaf.
    	Boolean isLeaf = true;
    	Long orgViewId = getOrgViewId(calSysId);
		QFilter q = new QFilter("org.id","=",orgId);
		q.and("view.id","=",orgViewId);
		// If several rows match, the last one read decides the result.
		DataSet dataSet = QueryServiceHelper.queryDataSet("query-bos_org_structure", "bos_org_structure", "isleaf", new QFilter[] { q }, null);
		for (Row row : dataSet) {
			isLeaf = row.getBoolean("isleaf");
		}
		// Closed after the loop has read all rows.
		dataSet.close();
		return isLeaf;
    }
    
    /**
	 * @description 获取核算体系关联的主视图
	 * @param calSysId 核算体系Id
	 * @return 返回视图Id
	 */
    public static Long getOrgViewId(Long calSysId) {
    	// Stays 0 when the accounting system has no main view, and isOrgLeafNode then filters on
    	// view id 0.
    	Long orgViewId = 0L;
    	QFilter q = new QFilter("accountingsys.id","=",calSysId);
		q.and("ismainview","=",Boolean.TRUE);
		DataSet dataSet = QueryServiceHelper.queryDataSet("query-bos_org_view", "bd_accountingsysviewsch", "id", new QFilter[] { q }, null);
		for (Row row : dataSet) {
			orgViewId = row.getLong("id");
		}
		dataSet.close();
		return orgViewId;
    }
    
    /**
     * @description 批量获取核算组织对应的库存组织
     * @param orgs 核算组织ids
     * @return 库存组织ids
     */
    public static List<Long> getBatchStorageOrgUnitByAllCalOrg(List<Long> orgs) {
        List<Long> invlist = new ArrayList<>(16);
        try {
    		// A null or empty input skips the service call and returns an empty list.
    		if (orgs != null && !orgs.isEmpty()) {
    			OrgRelationParam param = new OrgRelationParam();
    			param.setFromViewType("10");
    			param.setToViewType("05");
    			param.setOrgIds(orgs);
    			param.setDirectViewType("toorg");
    			// Relations are looked up in the "toorg" direction from "10" to "05" with
    			// includeSelf set, and only the keys of each inner map are collected as result
    			// ids.
    			param.setIncludeSelf(true);
    			Map<Long, Map<Long, Map<String, Object>>> multiOrgRelation = OrgUnitServiceHelper.getMultiOrgRelation(param);
    			for (Map.Entry<Long, Map<Long, Map<String, Object>>> longMapEntry : multiOrgRelation.entrySet()) {
    				Map<Long, Map<String, Object>> value = longMapEntry.getValue();
    				for (Map.Entry<Long, Map<String, Object>> mapEntry : value.entrySet()) {
    					invlist.add(mapEntry.getKey());
    				}
    			}
    		}
        } catch (Exception e) {
            logger.error("OrgHelper getBatchStorageOrgUnitByAllCalOrg error", e);
            // The error is logged and then rethrown, so callers still see the failure.
            throw e;
        }
        return invlist;
    }
	
}
