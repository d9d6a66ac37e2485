package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.cal.common.constant.CommonConstant;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Serializable parameter object for settlement: cost account, current, previous and next period,
 * and the bill update flags. All fields are plain values except checkItems, so serialization only
 * works if the map contents are serializable too.
 */
public class SimpleSettleAccountParam implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -6954499050824554277L;
	// 功能校验项目的缓存
	private Map<String, Map<Long, String>> checkItems = new HashMap<>(CommonConstant.INIT_SIZE);
	// 财务核算体系标识
	private long costAccountId;
	// 财务核算体系的编码
	private String costAccountNum;
	// 财务核算体系的名称
	private String costAccountName;
	// 当前期间标识
	private long currentPeriodId;
	// 当前期间编码
	private String currentPeriodNum;
	// 下一期间标识
	private long nextPeriodId;
	// 下一期间编码
	private String nextPeriodNum;
	// 上一期间标识
	private long previousPeriodId;
	// 上一期间编码
	private String previousPeriodNum;
	// 是否启用单据功能状态检查
	private boolean isCheckStatus;
	// 是否更新暂存单据
	private boolean isUpdateSaveBill;
	// 是否更新提交单据
	private boolean isUpdateSubmitBill;
	
	/**
	 * Boxed, unlike the period ids: it stays null until set, while unset ids read as 0.
	 */
	private Long querSchemeId;

	public boolean isUpdateSaveBill() {
		return isUpdateSaveBill;
	}

	public void setUpdateSaveBill(boolean isUpdateSaveBill) {
		this.isUpdateSaveBill = isUpdateSaveBill;
	}

	public boolean isUpdateSubmitBill() {
		return isUpdateSubmitBill;
	}

	public void setUpdateSubmitBill(boolean isUpdateSubmitBill) {
		this.isUpdateSubmitBill = isUpdateSubmitBill;
	}

	/**
	 * 是否需要单据状态判断
	 *
	 * @return 如果是true，表示需要判断，否则不需要判断，默认不判断
	 */
	public boolean isCheckStatus() {
		// Defaults to false because the field is never initialised.
		return isCheckStatus;
	}

	/**
	 * 设置需要进行单据状态判断
	 *
	 * @param isCheckStatus 如果是true，表示需要判断，否则不需要判断，默认不判断
	 */
	@SdkDeprecated
	public void setCheckStatus(boolean isCheckStatus) {
		this.isCheckStatus = isCheckStatus;
	}

	/**
	 * 获取功能校验的项目
	 *
	 * @return 功能项目缓存
	 */
	public Map<String, Map<Long, String>> getCheckItems() {
		// Returns the live map, not a copy, so callers that add entries change this object's
		// state.
		return checkItems;
	}

	/**
	 * 设置功能校验的项目
	 *
	 * @param checkItems 功能项目缓存
	 */
	public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
		// Stores the given reference as is; passing null makes later getCheckItems calls return
		// null instead of the default empty map.
		this.checkItems = checkItems;
	}

	/**
	 * 成本核算体系ID
	 *
	 * @return 核算体系Id
	 */
	@SdkDeprecated
	public long getCostAccountId() {
		return costAccountId;
	}

	/**
	 * 成本核算体系ID
	 *
	 * @param costAccountId 核算体系Id
	 */
	@SdkDeprecated
	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}

	/**
	 * 成本核算体系编码
	 *
	 * @return 核算体系编码
	 */
	@SdkDeprecated
	public String getCostAccountNum() {
		return costAccountNum;
	}

	/**
	 * 成本核算体系编码
	 *
	 * @param costAccountNum 核算体系编码
	 */
	@SdkDeprecated
	public void setCostAccountNum(String costAccountNum) {
		this.costAccountNum = costAccountNum;
	}

	/**
	 * 成本核算体系名称
	 *
	 * @return 核算体系名称
	 */
	@SdkDeprecated
	public String getCostAccountName() {
		return costAccountName;
	}

	/**
	 * 成本核算体系名称
	 *
	 * @param costAccountName 核算体系名称
	 */
	@SdkDeprecated
	public void setCostAccountName(String costAccountName) {
		this.costAccountName = costAccountName;
	}

	/**
	 * 当前期间
	 *
	 * @return 当前期间
	 */
	public long getCurrentPeriodId() {
		// Returns 0 when no current period has been set.
		return currentPeriodId;
	}

	/**
	 * 当前期间
	 *
	 * @param currentPeriodId 当前期间
	 */
	@SdkDeprecated
	public void setCurrentPeriodId(long currentPeriodId) {
		this.currentPeriodId = currentPeriodId;
	}

	/**
	 * 当前期间编码
	 *
	 * @return 当前期间编码
	 */
	@SdkDeprecated
	public String getCurrentPeriodNum() {
		return currentPeriodNum;
	}

	/**
	 * 当前期间编码
	 *
	 * @param currentPeriodNum 当前期间编码
	 */
	@SdkDeprecated
	public void setCurrentPeriodNum(String currentPeriodNum) {
		this.currentPeriodNum = currentPeriodNum;
	}

	/**
	 * 下一期间
	 *
	 * @return 下一期间
	 */
	public long getNextPeriodId() {
		return nextPeriodId;
	}

	/**
	 * 下一期间
	 *
	 * @param nextPeriodId 下一期间
	 */
	@SdkDeprecated
	public void setNextPeriodId(long nextPeriodId) {
		this.nextPeriodId = nextPeriodId;
	}

	/**
	 * 下一期间编码
	 *
	 * @return 下一期间编码
	 */
	@SdkDeprecated
	public String getNextPeriodNum() {
		return nextPeriodNum;
	}

	/**
	 * 下一期间编码
	 *
	 * @param nextPeriodNum 下一期间编码
	 */
	@SdkDeprecated
	public void setNextPeriodNum(String nextPeriodNum) {
		this.nextPeriodNum = nextPeriodNum;
	}

	/**
	 * 上一期间
	 *
	 * @return 上一期间
	 */
	public long getPreviousPeriodId() {
		return previousPeriodId;
	}

	/**
	 * 上一期间
	 *
	 * @param previousPeriodId 上一期间
	 */
	@SdkDeprecated
	public void setPreviousPeriodId(long previousPeriodId) {
		this.previousPeriodId = previousPeriodId;
	}

	/**
	 * 上一期间编码
	 *
	 * @return 上一期间编码
	 */
	@SdkDeprecated
	public String getPreviousPeriodNum() {
		return previousPeriodNum;
	}

	/**
	 * 上一期间编码
	 *
	 * @param previousPeriodNum 上一期间编码
	 */
	@SdkDeprecated
	public void setPreviousPeriodNum(String previousPeriodNum) {
		this.previousPeriodNum = previousPeriodNum;
	}

	public void setQuerSchemeId(Long querSchemeId) {
		this.querSchemeId = querSchemeId;
	}

	public Long getQuerSchemeId() {
		return querSchemeId;
	}

}
