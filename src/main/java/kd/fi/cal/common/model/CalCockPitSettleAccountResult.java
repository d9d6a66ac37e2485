/*
 * Serializable record of one settle-account outcome for a cost account. It holds the account's id,
 * name and number, the operation time, a success flag with its display string, and the settle type
 * with its display string. The class has plain getters and setters only.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.Date;

public class CalCockPitSettleAccountResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long costaccountId;
	private String costaccountName;
	private String costaccountNumber;
	private Date operationtime;
	/**
	 * Primitive boolean, so an unset result reads as not successful; costaccountId is boxed and
	 * reads as null until it is set.
	 */
	private boolean success;
	private String successStr;
	private String settletype;
	/**
	 * Set independently of settletype; nothing here derives one from the other, so both must be
	 * filled.
	 */
	private String settletypeStr;
	
	public Long getCostaccountId() {
		return costaccountId;
	}
	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}
	public String getCostaccountName() {
		return costaccountName;
	}
	public void setCostaccountName(String costaccountName) {
		this.costaccountName = costaccountName;
	}
	public String getCostaccountNumber() {
		return costaccountNumber;
	}
	public void setCostaccountNumber(String costaccountNumber) {
		this.costaccountNumber = costaccountNumber;
	}
	public Date getOperationtime() {
		return operationtime;
	}
	public void setOperationtime(Date operationtime) {
		this.operationtime = operationtime;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getSuccessStr() {
		return successStr;
	}
	public void setSuccessStr(String successStr) {
		this.successStr = successStr;
	}
	public String getSettletype() {
		return settletype;
	}
	public void setSettletype(String settletype) {
		this.settletype = settletype;
	}
	public String getSettletypeStr() {
		return settletypeStr;
	}
	public void setSettletypeStr(String settletypeStr) {
		this.settletypeStr = settletypeStr;
	}
	
}
