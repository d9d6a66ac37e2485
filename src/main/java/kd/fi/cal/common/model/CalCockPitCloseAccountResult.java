/*
 * Serializable record of one close-account outcome for a costing organisation and owner. It holds
 * the ids, names and numbers of both, the operation time, a success flag with its display string,
 * and the close type with its display string. It has no logic: each field has a plain getter and
 * setter. Nothing keeps the flag and its string, or the type and its string, in agreement, so
 * callers must set both of each pair.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.Date;

public class CalCockPitCloseAccountResult implements Serializable {

    /**
     * An explicit serial version keeps the stream identity of the class stable across recompiles
     * while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private Long calorgId;
	private String calorgName;
	private String calorgNumber;
	private Long ownerId;
	private String ownerName;
	/**
	 * The accessors for this field are getOwneNumber and setOwneNumber, so any property-based
	 * mapping sees the name owneNumber.
	 */
	private String owneNumber;
	private Date operationtime;
	/**
	 * Primitive, so an unset result reads as false (not successful), while the boxed ids read as
	 * null until they are set.
	 */
	private boolean success;
	private String successStr;
	private String closetype;
	private String closetypeStr;
	public Long getCalorgId() {
		return calorgId;
	}
	public void setCalorgId(Long calorgId) {
		this.calorgId = calorgId;
	}
	public String getCalorgName() {
		return calorgName;
	}
	public void setCalorgName(String calorgName) {
		this.calorgName = calorgName;
	}
	public String getCalorgNumber() {
		return calorgNumber;
	}
	public void setCalorgNumber(String calorgNumber) {
		this.calorgNumber = calorgNumber;
	}
	public Long getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public String getOwneNumber() {
		return owneNumber;
	}
	public void setOwneNumber(String owneNumber) {
		this.owneNumber = owneNumber;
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
	public String getClosetype() {
		return closetype;
	}
	public void setClosetype(String closetype) {
		this.closetype = closetype;
	}
	public String getClosetypeStr() {
		return closetypeStr;
	}
	public void setClosetypeStr(String closetypeStr) {
		this.closetypeStr = closetypeStr;
	}
	
}
