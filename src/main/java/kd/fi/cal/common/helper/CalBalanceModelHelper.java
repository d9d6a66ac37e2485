/*
 * Supplies the dimension field names of the cost balance tables, and enables or disables balance
 * update rules. The field getters ask a remote service whether the new period balance is active;
 * if it is, they read the columns of the balance table, and otherwise they read the older balance
 * model metadata. When the source gives no fields, the getters fall back to hard-coded names.
 * Variants add costaccount, strip the cost element dimensions, or join the names into sorted,
 * comma-separated select strings; the string builders and getBalanceDimField each read one source
 * without checking which is active.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * @Description 动态模型取数辅助类
 */
public class CalBalanceModelHelper {

	/**
	 * @desc 查询启用的模型中的维度相关字段,不含costelement,costsubelement
	 */
	@SdkDeprecated
	public static Set<String> getDimField() {
		Set<String> dimFieldSet = new HashSet<>();
		// One remote isNewBalance call per invocation decides which metadata source to read.
		if (isNewBalance()) {
			BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
			Set<String> dimFields = tb.getColsByDataType(BizDataType.DIM);
			// The cost element dimensions are removed from both branches, so callers get only the
			// non-element dimensions.
			dimFields.remove("costelement");
			dimFields.remove("costsubelement");
			dimFieldSet.addAll(dimFields);
		} else {
			Set<BizDataType> bizDataTypeSet = new HashSet<>();
			bizDataTypeSet.add(BizDataType.DIM);
			Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
			dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
			dimFieldSet.remove("costelement");
			dimFieldSet.remove("costsubelement");
		}
		// The fallback is 16 fixed names and is used only when the chosen source returns no
		// dimension fields at all.
		if (dimFieldSet.isEmpty()) {
			dimFieldSet.add("storageorgunit");
			dimFieldSet.add("lot");
			dimFieldSet.add("owner");
			dimFieldSet.add("invtype");
			dimFieldSet.add("material");
			dimFieldSet.add("ownertype");
			dimFieldSet.add("project");
			dimFieldSet.add("assist");
			dimFieldSet.add("location");
			dimFieldSet.add("invstatus");
			dimFieldSet.add("warehouse");
			dimFieldSet.add("mversion");
			dimFieldSet.add("configuredcode");
			dimFieldSet.add("tracknumber");
			dimFieldSet.add("wbs");
			dimFieldSet.add("profitcenter");
		}
		return dimFieldSet;
	}

	/**
	 * 获取扩展字段
	 * @return
	 */
	public static Set<String> getExDimField(){
		// The result is the dimension set minus the 16 standard names, so only extra model-defined
		// dimensions remain. If getDimField fell back to its defaults, the result is empty. For
		// example, a model with material, owner and a custom "color" yields {"color"}.
		Set<String> exDimFieldSet = new HashSet<>(16);
		Set<String> dimFieldSet = getDimField();
		exDimFieldSet.addAll(dimFieldSet);
		exDimFieldSet.remove("storageorgunit");
		exDimFieldSet.remove("lot");
		exDimFieldSet.remove("owner");
		exDimFieldSet.remove("invtype");
		exDimFieldSet.remove("material");
		exDimFieldSet.remove("ownertype");
		exDimFieldSet.remove("project");
		exDimFieldSet.remove("assist");
		exDimFieldSet.remove("location");
		exDimFieldSet.remove("invstatus");
		exDimFieldSet.remove("warehouse");
		exDimFieldSet.remove("mversion");
		exDimFieldSet.remove("tracknumber");
		exDimFieldSet.remove("configuredcode");
		exDimFieldSet.remove("wbs");
		exDimFieldSet.remove("profitcenter");
		return exDimFieldSet;
	}

	/**
	 * @desc 查询启用的标准成本表维度动态字段
	 */
	public static Set<String> getStdDimField() {
		Set<String> dimFieldSet = new HashSet<>();
		// Reads the standard cost tables: cal_standcost_bal when the new balance is active,
		// cal_purpricediffmodel otherwise. Only the new-balance branch removes the cost element
		// fields.
		if (isNewBalance()) {
			BalanceTB tb = BalanceTB.getBalanceTB("cal_standcost_bal");
			Set<String> dimFields = tb.getColsByDataType(BizDataType.DIM);
			dimFields.remove("costelement");
			dimFields.remove("costsubelement");
			dimFieldSet.addAll(dimFields);
		} else {
			Set<BizDataType> bizDataTypeSet = new HashSet<>();
			bizDataTypeSet.add(BizDataType.DIM);
			Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_purpricediffmodel", bizDataTypeSet);
			dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
		}
		// This fallback has 13 names; it lacks tracknumber, wbs and profitcenter, unlike the one
		// in getDimField.
		if (dimFieldSet.isEmpty()) {
			dimFieldSet.add("storageorgunit");
			dimFieldSet.add("lot");
			dimFieldSet.add("owner");
			dimFieldSet.add("invtype");
			dimFieldSet.add("material");
			dimFieldSet.add("ownertype");
			dimFieldSet.add("project");
			dimFieldSet.add("assist");
			dimFieldSet.add("location");
			dimFieldSet.add("invstatus");
			dimFieldSet.add("warehouse");
			dimFieldSet.add("mversion");
			dimFieldSet.add("configuredcode");
		}
		return dimFieldSet;
	}

	/**
	 * @desc 获取维度字段，包含成本账簿字段
	 * 
	 * @return
	 */
	public static Set<String> getAllDimField() {
		Set<String> dimFieldSet = getDimField();
		// getDimField builds a new set on each call, so adding costaccount here affects only this
		// result.
		dimFieldSet.add("costaccount");
		return dimFieldSet;
	}
	
	/**
	 * 
	 * 获取标准成本表所有维度字段
	 */
	public static Set<String> getAllStdDimField() {
		Set<String> dimFieldSet = getStdDimField();
		dimFieldSet.add("costaccount");
		return dimFieldSet;
	}
	
	/**
	 * 
	 * 判断是否新余额表
	 */
	@SdkDeprecated
	public static boolean isNewBalance() {
		// The Boolean comes from the isNewPeriodBal method of the fi/cal CalBalanceService,
		// reached through the dispatch service, and is unboxed for the caller.
		return (Boolean)DispatchServiceHelper.invokeBizService("fi", "cal","CalBalanceService", "isNewPeriodBal");
				
	}
	
	/**
	 * 
	 * 获取维度字段
	 * 
	 * @param hasElement 是否包含成本要素相关维度  false-不包含,true-含
	 * @return
	 */
	@SdkDeprecated
	public static String getDimFields(boolean hasElement) {
		BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
		// Both MAIN and DIM columns of cal_bal are taken, whichever balance mode is active.
		Set<String> dimFields = tb.getColsByDataType(BizDataType.DIM, BizDataType.MAIN);
		List<String> dimList = new ArrayList<>(dimFields);
		// Sorting makes the string order stable between calls.
		Collections.sort(dimList);
		StringBuilder fields = new StringBuilder();
		for (String field : dimList) {
			if (!hasElement && ("costelement".equals(field) || "costsubelement".equals(field))) {
				continue;
			}
			fields.append(field).append(",");
		}
		// The trailing comma is cut off. For example, sorted [costaccount, costelement, material]
		// with hasElement false gives "costaccount,material".
		return fields.substring(0, fields.length() - 1);
	}
	
	/**
	 * 获取维度字段列表
	 */
	public static List<String> getDimFieldList(boolean hasElement){
		// Wrapping the result in a new ArrayList gives callers a list they can resize, which the
		// fixed-size list from Arrays.asList would not allow.
		return new ArrayList<>(Arrays.asList(getDimFields(hasElement).split(",")));
	}

	/**
	 * 
	 * 获取分组用维度字段,成本要素相关维度取0
	 * 
	 * @return
	 */
	public static String getDimFields4Group() {
		BalanceTB tb = BalanceTB.getBalanceTB("cal_bal");
		Set<String> dimFields = tb.getColsByDataType(BizDataType.DIM, BizDataType.MAIN);
		List<String> dimList = new ArrayList<>(dimFields);
		Collections.sort(dimList);
		StringBuilder fields = new StringBuilder();
		for (String field : dimList) {
			if ("costelement".equals(field) || "costsubelement".equals(field)) {
				// Element columns become constant zero aliases, so a grouping over these fields
				// merges all element rows while still outputting the columns. For example, the
				// result is "costaccount,0 as costelement,material".
				fields.append("0 as ").append(field).append(",");
			} else {
				fields.append(field).append(",");
			}
		}
		return fields.substring(0, fields.length() - 1);
	}

	/**
	 * 获取余额模型维度字段,包含成本账簿字段
	 *
	 * @return
	 */
	public static Set<String> getBalanceDimField() {
		Set<String> dimFieldSet = new HashSet<>(16);
		Set<BizDataType> bizDataTypeSet = new HashSet<>();
		bizDataTypeSet.add(BizDataType.DIM);
		// This always reads cal_balancemodel, does not check isNewBalance, and keeps any element
		// fields the model defines.
		Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
		dimFieldSet.addAll(fieldMap.get(BizDataType.DIM));
		if (dimFieldSet.isEmpty()) {
			dimFieldSet.add("storageorgunit");
			dimFieldSet.add("lot");
			dimFieldSet.add("owner");
			dimFieldSet.add("invtype");
			dimFieldSet.add("material");
			dimFieldSet.add("ownertype");
			dimFieldSet.add("project");
			dimFieldSet.add("assist");
			dimFieldSet.add("location");
			dimFieldSet.add("invstatus");
			dimFieldSet.add("warehouse");
			dimFieldSet.add("mversion");
			dimFieldSet.add("configuredcode");
			dimFieldSet.add("tracknumber");
			dimFieldSet.add("wbs");
			dimFieldSet.add("profitcenter");
		}
		// costaccount is added after the fallback check, so it is present in every result.
		dimFieldSet.add("costaccount");
		return dimFieldSet;
	}


	/**
	 * @return void
	 * @MethodName updateBalRuleStatus
	 * @description 启用禁用操作
	 */
	public static void updateBalRuleStatus(String operater, List<String> pks) {
		OperateOption option = OperateOption.create();
		// operater is used as the operation key run on the bal_balanceupdaterule records
		// identified by pks.
		OperationResult operResult = OperationServiceHelper.executeOperate(operater, "bal_balanceupdaterule", pks.toArray(), option);
		// On failure only a generic localized message is thrown; the details in the operation
		// result are not passed on.
		if(!operResult.isSuccess()){
			String errorMsg = ResManager.loadKDString("启用/禁用余额更新规则出现异常，请联系管理员。", "CalBalanceModelHelper_0", "fi-cal-common");
			throw new KDBizException(errorMsg);
		}
	}
}
