/*
 * Holds the values of one cost adjustment line: the bill entry row to change, the cost element and
 * sub-element hit, and the adjustment amount. It can also carry thirteen ddiff amounts used to
 * write off differences on inbound bills that have no cost element. Values arrive through one of
 * two constructors; the setters of the four core fields are marked @SdkDeprecated, while the ddiff
 * fields have plain getters and setters. The class has no logic, so any meaning of signs or of
 * null versus zero is left to the code that reads it.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 每个核算维度凭证行需要调整的分录、成本项目、成本子项信息
 */
public class CostAdjustDetailParams implements Serializable {

	private static final long serialVersionUID = -5576315422258977031L;
	/**
	 * A public key string; nothing in this class reads it.
	 */
	public static final String DETAILPARMS_OP_KEY ="CostAdjustDetailParms";
	// 入库单、实际单或者调整单的行ID
	private Object entryid = null;
	// 被调整的成本项目
	private Object costElementId = null;
	// 被调整的成本子项
	private Object costSubElementId = null;
	// 调整金额（为0相当于不调整该分录），该金额字段含义结合被作用的单据自行确定
	private BigDecimal adjustAmt = null;
	
	// 以下字段用于无成本项目入库单差异的冲销处理，以冲销参考凭证借贷方的凭证金额分录来存储
	/**
	 * 期初 存货
	 */
	private BigDecimal ddiff_g = null;
	/**
	 * 入库 存货
	 */
	private BigDecimal ddiff_h = null;
	/**
	 * 入库 委外加工采购
	 */
	private BigDecimal ddiff_k = null;
	/**
	 * 领用 本行成本调整单 领用 存货
	 */
	private BigDecimal ddiff_p = null;
	/**
	 * 领用 P以外的核算范围 存货 （做蓝冲）
	 */
	private BigDecimal ddiff_q = null;
	/**
	 * 领用 P以外的核算范围 现金折扣
	 */
	private BigDecimal ddiff_r = null;
	/**
	 * 其他减少 存货
	 */
	private BigDecimal ddiff_m = null;
	/**
	 * 调拨 存货（做蓝冲）
	 */
	private BigDecimal ddiff_s = null;
	/**
	 * 暂估 存货
	 */
	private BigDecimal ddiff_t = null;
	/**
	 * 期末结平 存货（做蓝冲）
	 */
	private BigDecimal ddiff_c = null;
	/**
	 * 销售 存货（做蓝冲）
	 */
	private BigDecimal ddiff_x = null;
	/**
	 * 销售 现金折扣
	 */
	private BigDecimal ddiff_w = null;
	/**
	 * 盘亏毁损 存货
	 */
	private BigDecimal ddiff_y = null;
	
	
	/**
	 * Leaves every field null, adjustAmt included.
	 */
	public CostAdjustDetailParams() {}
	
	/**
	 * 可只获取面向入库单调整情况下，向采购入库单（财务入库）的调整行数据
	 * @param entryid 影响到面向的单据的分录行ID
	 * @param costElementId 成本项目ID，一般暂估入库可只考虑差异金额在直接材料成本项目的下的成本子项
	 * @param costSubElementId 成本子项ID，一般暂估材料可只考虑差异金额在“原材料成本”的成本子项
	 * @param adjustAmt 调整行金额，为0相当于不调整该分录行，由于调整行关注的是成本的补调金额，因此该值可正负
	 */
	public CostAdjustDetailParams(Object entryid,Object costElementId,Object costSubElementId,BigDecimal adjustAmt) {
		// All ddiff fields stay null here; only the longer constructor or the ddiff setters fill
		// them.
		super();
		this.entryid = entryid;
		this.costElementId = costElementId;
		this.costSubElementId = costSubElementId;
		this.adjustAmt = adjustAmt;
	}
	
	/**
	 * 带各类差异冲销金额的调整行数据
	 */
	public CostAdjustDetailParams(Object entryid,Object costElementId,Object costSubElementId,BigDecimal adjustAmt,
			BigDecimal ddiff_g,BigDecimal ddiff_h,BigDecimal ddiff_k,BigDecimal ddiff_p,BigDecimal ddiff_q
			,BigDecimal ddiff_r,BigDecimal ddiff_m,BigDecimal ddiff_s,BigDecimal ddiff_t,BigDecimal ddiff_c
			,BigDecimal ddiff_x,BigDecimal ddiff_w,BigDecimal ddiff_y) {
		// Parameters follow the order g, h, k, p, q, r, m, s, t, c, x, w, y, which is not
		// alphabetical, and all are BigDecimal, so a misplaced argument still compiles; callers
		// must match this order.
		super();
		this.entryid = entryid;
		this.costElementId = costElementId;
		this.costSubElementId = costSubElementId;
		this.adjustAmt = adjustAmt;
		this.ddiff_g = ddiff_g;
		this.ddiff_h = ddiff_h;
		this.ddiff_k = ddiff_k;
		this.ddiff_p = ddiff_p;
		this.ddiff_q = ddiff_q;
		this.ddiff_r = ddiff_r;
		this.ddiff_m = ddiff_m;
		this.ddiff_s = ddiff_s;
		this.ddiff_t = ddiff_t;
		this.ddiff_c = ddiff_c;
		this.ddiff_x = ddiff_x;
		this.ddiff_w = ddiff_w;
		this.ddiff_y = ddiff_y;
	}
	
	public Object getEntryid() {
		return entryid;
	}
	
	@SdkDeprecated	
	public void setEntryid(Object entryid) {
		this.entryid = entryid;
	}
	public Object getCostElementId() {
		return costElementId;
	}
	
	@SdkDeprecated
	public void setCostElementId(Object costElementId) {
		this.costElementId = costElementId;
	}
	public Object getCostSubElementId() {
		return costSubElementId;
	}
	
	@SdkDeprecated
	public void setCostSubElementId(Object costSubElementId) {
		this.costSubElementId = costSubElementId;
	}
	public BigDecimal getAdjustAmt() {
		return adjustAmt;
	}
	@SdkDeprecated	
	public void setAdjustAmt(BigDecimal adjustAmt) {
		this.adjustAmt = adjustAmt;
	}

	public BigDecimal getDdiff_g() {
		return ddiff_g;
	}

	/**
	 * Unlike the core fields, the ddiff amounts have unmarked setters and may be filled one by one
	 * after construction.
	 */
	public void setDdiff_g(BigDecimal ddiff_g) {
		this.ddiff_g = ddiff_g;
	}

	public BigDecimal getDdiff_h() {
		return ddiff_h;
	}

	public void setDdiff_h(BigDecimal ddiff_h) {
		this.ddiff_h = ddiff_h;
	}

	public BigDecimal getDdiff_k() {
		return ddiff_k;
	}

	public void setDdiff_k(BigDecimal ddiff_k) {
		this.ddiff_k = ddiff_k;
	}

	public BigDecimal getDdiff_p() {
		return ddiff_p;
	}

	public void setDdiff_p(BigDecimal ddiff_p) {
		this.ddiff_p = ddiff_p;
	}

	public BigDecimal getDdiff_q() {
		return ddiff_q;
	}

	public void setDdiff_q(BigDecimal ddiff_q) {
		this.ddiff_q = ddiff_q;
	}

	public BigDecimal getDdiff_r() {
		return ddiff_r;
	}

	public void setDdiff_r(BigDecimal ddiff_r) {
		this.ddiff_r = ddiff_r;
	}

	public BigDecimal getDdiff_m() {
		return ddiff_m;
	}

	public void setDdiff_m(BigDecimal ddiff_m) {
		this.ddiff_m = ddiff_m;
	}

	public BigDecimal getDdiff_s() {
		return ddiff_s;
	}

	public void setDdiff_s(BigDecimal ddiff_s) {
		this.ddiff_s = ddiff_s;
	}

	public BigDecimal getDdiff_t() {
		return ddiff_t;
	}

	public void setDdiff_t(BigDecimal ddiff_t) {
		this.ddiff_t = ddiff_t;
	}

	public BigDecimal getDdiff_c() {
		return ddiff_c;
	}

	public void setDdiff_c(BigDecimal ddiff_c) {
		this.ddiff_c = ddiff_c;
	}

	public BigDecimal getDdiff_x() {
		return ddiff_x;
	}

	public void setDdiff_x(BigDecimal ddiff_x) {
		this.ddiff_x = ddiff_x;
	}

	public BigDecimal getDdiff_w() {
		return ddiff_w;
	}

	public void setDdiff_w(BigDecimal ddiff_w) {
		this.ddiff_w = ddiff_w;
	}
	
	public BigDecimal getDdiff_y() {
		return ddiff_y;
	}

	public void setDdiff_y(BigDecimal ddiff_y) {
		this.ddiff_y = ddiff_y;
	}

}
