/*
 * Records the outcome of one cost price lookup: whether it succeeded, the error text if not, and
 * otherwise where the price came from and its unit costs. Unit costs go into one of two maps, one
 * keyed by cost sub-element ID and one by cost name. The detail flag decides which map
 * getTotalUnitCost sums. getCostPriceLog, also used by toString, prints the source fields and both
 * maps on success, but only the scheme number and the error on failure.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.cal.common.constant.CommonConstant;

/**
 * 成本价格查询结果类 
 */
public class CostPriceResultInfo {
	private boolean success;
	private String errMsg;
	//找到价格的单据行ID
	private Long entryId = CommonConstant.INVALID_ID;
	/**
	 * True selects costSubElementUnitcostMap in getTotalUnitCost; false selects entryUnitcostMap.
	 */
	private boolean detail;
	private String srcPriceName;

	private String srcSchemeNum;
	private String priceobject;
	/**
	 * 单位成本,key：成本子项ID
	 */
	private Map<Long,BigDecimal> costSubElementUnitcostMap = new HashMap<Long,BigDecimal>();

	/**
	 * 单位成本,key：成本名称
	 */
	private Map<String,BigDecimal> entryUnitcostMap = new HashMap<String,BigDecimal>();
	
	/**
	 * Starts as an empty string, so the success log prints empty brackets rather than null.
	 */
	private String srcBillno = "";
	private Long baseunit = 0L;
	private Long priceschemeId;
	private String pricedimension;
	//用于计算当时的价格最大日期
	private Date srcBookdate;
	//描述当前应该使用的成本价格类型（方案）
	private String currentCostPriceTypeName;
	
	public String getPriceobject() {
		return priceobject;
	}
	
	public void setPriceobject(String priceobject) {
		this.priceobject = priceobject;
	}
	
	public String getSrcSchemeNum() {
		return srcSchemeNum;
	}
	
	public void setSrcSchemeNum(String srcSchemeNum) {
		this.srcSchemeNum = srcSchemeNum;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public String getErrMsg() {
		return errMsg;
	}
	
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	
	public Long getEntryId() {
		return entryId;
	}
	
	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}
	
	public boolean isDetail() {
		return detail;
	}
	
	public void setDetail(boolean detail) {
		this.detail = detail;
	}
	
	public String getSrcPriceName() {
		return srcPriceName;
	}
	
	public void setSrcPriceName(String srcPriceName) {
		this.srcPriceName = srcPriceName;
	}
	
	public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
		return costSubElementUnitcostMap;
	}
	
	/**
	 * Replaces the map instead of adding to it; getTotalUnitCost treats a null map as empty.
	 */
	public void setCostSubElementUnitcostMap(Map<Long, BigDecimal> costSubElementUnitcostMap) {
		this.costSubElementUnitcostMap = costSubElementUnitcostMap;
	}
	
	public void putCostSubElementUnitcostMap(Long costSubElementId,BigDecimal unitCost){
		this.costSubElementUnitcostMap.put(costSubElementId, unitCost);
	}
	
	public Map<String, BigDecimal> getEntryUnitcostMap() {
		return entryUnitcostMap;
	}
	
	public void setEntryUnitcostMap(Map<String, BigDecimal> entryUnitcostMap) {
		this.entryUnitcostMap = entryUnitcostMap;
	}
	
	public void putEntryUnitcostMap(String costName,BigDecimal unitCost){
		this.entryUnitcostMap.put(costName, unitCost);
	}
	
	/**
	 * Both branches share the scheme line; srcBillno, entryId and the two maps appear only when
	 * success is true.
	 */
	public String getCostPriceLog(){
		if(success)
			return "Price Scheme:【"+this.srcSchemeNum+"】"
					+ "\r\nCost Price:【"+this.srcPriceName+"】"
					+"\r\nSrcBillno:【"+this.srcBillno+"】"
					+ "\r\nEntryId:【"+this.entryId+"】"
					+ "\r\ndetail:【"+this.costSubElementUnitcostMap.toString()+"】"
					+ "\r\nentry:【"+this.entryUnitcostMap.toString()+"】"
					+ "\r\n";
		else
			return "Price Scheme:【"+this.srcSchemeNum+"】"
					+ "\r\nerror:【"+this.errMsg+"】"
					+ "\r\n";
	}
	
	@Override
	public String toString() {
		return this.getCostPriceLog();
	}

	public String getSrcBillno() {
		return srcBillno;
	}

	public void setSrcBillno(String srcBillno) {
		this.srcBillno = srcBillno;
	}

	public Long getBaseunit() {
		return baseunit;
	}

	public void setBaseunit(Long baseunit) {
		this.baseunit = baseunit;
	}
	
	/**
	 * Sums the values of the map chosen by detail, starting from zero, so an empty map gives 0.
	 * Example: detail true with sub-element costs 2.50 and 0.75 gives 3.25, whatever
	 * entryUnitcostMap holds.
	 */
	public BigDecimal getTotalUnitCost(){
		BigDecimal total = BigDecimal.ZERO;
		
		if(detail){
			if(costSubElementUnitcostMap != null){
				for(BigDecimal unitCost:costSubElementUnitcostMap.values()){
					total = total.add(unitCost);
				}
			}
		}else{
			if(entryUnitcostMap != null){
				for(BigDecimal unitCost:entryUnitcostMap.values()){
					total = total.add(unitCost);
				}
			}
		}
		
		return total;
	}

	public Long getPriceschemeId() {
		return priceschemeId;
	}

	public void setPriceschemeId(Long priceschemeId) {
		this.priceschemeId = priceschemeId;
	}

	public String getPricedimension() {
		return pricedimension;
	}

	public void setPricedimension(String pricedimension) {
		this.pricedimension = pricedimension;
	}

	public Date getSrcBookdate() {
		return srcBookdate;
	}

	public void setSrcBookdate(Date srcBookdate) {
		this.srcBookdate = srcBookdate;
	}

	public String getCurrentCostPriceTypeName() {
		return currentCostPriceTypeName;
	}

	public void setCurrentCostPriceTypeName(String currentCostPriceTypeName) {
		this.currentCostPriceTypeName = currentCostPriceTypeName;
	}
	
}
