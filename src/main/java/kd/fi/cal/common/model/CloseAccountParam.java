/*
 * Serializable parameter set for a close-account run. It carries the owner and its id, the close
 * date and the last close date, a status-check flag, flags for updating saved or submitted bills,
 * a query scheme id, and check items. The check items are grouped by a String key into maps from
 * Long id to String. Apart from setOwner keeping ownerid in step, it holds no logic.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.constant.CommonConstant;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 结账参数实体
 */
public class CloseAccountParam implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty map; setCheckItems swaps in the caller's map reference without copying
	 * it.
	 */
	private Map<String, Map<Long, String>> checkItems = new HashMap<String, Map<Long, String>>(CommonConstant.INIT_SIZE);
	/**
	 * A primitive that reads 0 until setOwner or setOwnerId runs.
	 */
	private long ownerid;
	private DynamicObject owner;
	private Date closeDate;
	private Date lastCloseDate;
	private boolean isCheckStatus;
	private boolean isUpdateSaveBill;
	private boolean isUpdateSubmitBill;
	/**
	 * Starts at 0L rather than null, so an unset scheme reads as zero, though setQuerySchemeId can
	 * still store null.
	 */
	private Long querySchemeId = 0L;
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
	public Map<String, Map<Long, String>> getCheckItems() {
		return checkItems;
	}
	public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
		this.checkItems = checkItems;
	}

	/**
	 * @return the owner
	 */
	public DynamicObject getOwner() {
		return owner;
	}

	public long getOwnerid() {
		return ownerid;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	@SdkDeprecated
	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	public void setOwner(DynamicObject owner) {
		this.owner = owner;
		// Copies the owner's "id" into ownerid so getOwnerid matches the object. setOwnerId
		// changes only the id and leaves owner as it was. A null owner throws NullPointerException
		// here after the owner field has already been set to null.
		this.ownerid = owner.getLong("id");
	}
	
	public void setOwnerId(long ownerid) {
		this.ownerid = ownerid;
	}

	public Date getLastCloseDate() {
		return lastCloseDate;
	}

	@SdkDeprecated
	public void setLastCloseDate(Date lastCloseDate) {
		this.lastCloseDate = lastCloseDate;
	}

	public boolean getIsCheckStatus() {
		return isCheckStatus;
	}

	@SdkDeprecated
	public void setIsCheckStatus(boolean isCheckStatus) {
		this.isCheckStatus = isCheckStatus;
	}
	
	public void setQuerySchemeId(Long querySchemeId) {
		this.querySchemeId = querySchemeId;
	}
	
	public Long getQuerySchemeId(){
		return this.querySchemeId;
	}

}
