/*
 * A serializable parameter holder for a balance recalculation run. It carries id sets for cost
 * accounting system, owner, storage organization, warehouse and materials, a period id, a material
 * number range, and three sizing values for splitting and running the work. Each setter stores the
 * reference it is given and each getter returns that same reference, so a caller that changes a
 * set after passing it in also changes what this object holds. Nothing is validated here.
 */
package kd.fi.cal.common.helper;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * @Description 余额重算参数实体
 */
public class BalanceReCalParams implements Serializable {

	/**
	 * Fixed serialization id, so serialized instances stay readable across builds as long as the
	 * field layout is compatible.
	 */
	private static final long serialVersionUID = 6161371177371180330L;

	private Set<Long> costAccColl;// 成本核算体系
	private Set<Long> owner;// 货主
	private Set<Long> storageOrg;// 库存组织
	private Set<Long> warehouse;// 仓库
	/**
	 * Unlike the other bound, the lower material bound is a set of ids while the upper bound below
	 * is a single id.
	 */
	private Set<Long> materialFrom;// 物料起始
	private Long materialTo;// 物料截至
	private Long period;// 计算期间
	/**
	 * The material range can also be given by material number, alongside the id-based bounds
	 * above.
	 */
	private String startMatNum; // 物料编码起始
	private String endMatNum; // 物料编码截止
	private Set<Long> materialIdSet;// 计算的物料id

	/**
	 * These three int sizing values default to 0 when no setter is called, so any consumer has to
	 * treat 0 as not set.
	 */
	private int accountnum; // 任务拆分数量
	private int concurrency;// 并发数
	private int batchmatsize;// 每批物料数量

	public Set<Long> getCostAccColl() {
		return costAccColl;
	}

	@SdkDeprecated
	public void setCostAccColl(Set<Long> costAccColl) {
		this.costAccColl = costAccColl;
	}

	public Set<Long> getOwner() {
		return owner;
	}

	@SdkDeprecated
	public void setOwner(Set<Long> owner) {
		this.owner = owner;
	}

	public Set<Long> getStorageOrg() {
		return storageOrg;
	}

	@SdkDeprecated
	public void setStorageOrg(Set<Long> storageOrg) {
		this.storageOrg = storageOrg;
	}

	public Set<Long> getWarehouse() {
		return warehouse;
	}

	@SdkDeprecated
	public void setWarehouse(Set<Long> warehouse) {
		this.warehouse = warehouse;
	}

	public Set<Long> getMaterialFrom() {
		return materialFrom;
	}

	@SdkDeprecated
	public void setMaterialFrom(Set<Long> materialFrom) {
		this.materialFrom = materialFrom;
	}

	public Long getMaterialTo() {
		return materialTo;
	}

	@SdkDeprecated
	public void setMaterialTo(Long materialTo) {
		this.materialTo = materialTo;
	}

	public Long getPeriod() {
		return period;
	}

	@SdkDeprecated
	public void setPeriod(Long period) {
		this.period = period;
	}

	public String getStartMatNum() {
		return startMatNum;
	}

	public void setStartMatNum(String startMatNum) {
		this.startMatNum = startMatNum;
	}

	public String getEndMatNum() {
		return endMatNum;
	}

	public void setEndMatNum(String endMatNum) {
		this.endMatNum = endMatNum;
	}

	public Set<Long> getMaterialIdSet() {
		return materialIdSet;
	}

	public void setMaterialIdSet(Set<Long> materialIdSet) {
		this.materialIdSet = materialIdSet;
	}

	public int getAccountnum() {
		return accountnum;
	}

	@SdkDeprecated
	public void setAccountnum(int accountnum) {
		this.accountnum = accountnum;
	}

	public int getConcurrency() {
		return concurrency;
	}

	@SdkDeprecated
	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	public int getBatchmatsize() {
		return batchmatsize;
	}

	@SdkDeprecated
	public void setBatchmatsize(int batchmatsize) {
		this.batchmatsize = batchmatsize;
	}

	/**
	 * Static accessor that exposes the serialization id; it reads no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
