/*
 * Serializable value holder for the dimension fields read from one bill. These are the bill type,
 * customer, organisations, warehouse and location, stock type and status, owner, project and
 * tracking fields, cost and profit centres, bill number, the costing object type identifier and a
 * ratio. Most references are boxed Long ids, so an unset dimension reads as null rather than 0.
 * The lot, owner type, bill number and object type identifier are Strings, and the ratio is a
 * BigDecimal. There is no validation or derivation: each field has a plain getter and setter, and
 * values are stored exactly as passed.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Restore单据字段信息
 */
public class CalRetroActiveInfo implements Serializable {

    /**
     * An explicit serial version keeps previously serialized instances readable after recompiles,
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**单据类型**/
    private Long billtype;
    /**客户**/
    private Long customer;
    /**业务组织**/
    private Long adminorg;
    /**成本域**/
    private Long storageorgunit;
    /**辅助属性**/
    private Long assist;
    /**批号**/
    private String lot;
    /**仓库**/
    private Long warehouse;
    /**仓位**/
    private Long location;
    /**库存类型**/
    private Long invtype;
    /**库存状态**/
    private Long invstatus;
    /**货主类型**/
    private String ownertype;
    /**货主**/
    private Long owner;
    /**项目**/
    private Long project;
    /**跟踪号**/
    private Long tracknumber;
    /**产品配置编码**/
    private Long configuredcode;
    /**产品线**/
    private Long productline;
    /**WBS**/
    private Long wbs;
    /**需求类型**/
    private Long requiretype;
    /**责任成本中心**/
    private Long ecostcenter;
    /**单据编号**/
    private String billno;
    /**利润中心**/
    private Long profitcenter;
    /**协同利润中心**/
    private Long cprofitcenter;
    /**核算单据对象类型标识**/
    private String bizentityobject;
    /**比例**/
    private BigDecimal ratio;
    /**
     * A boxed Long like the other ids, so it stays null until setInvbillid is called.
     */
    private Long invbillid;

    public Long getBilltype() {
        return billtype;
    }

    public void setBilltype(Long billtype) {
        this.billtype = billtype;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(Long customer) {
        this.customer = customer;
    }

    public Long getAdminorg() {
        return adminorg;
    }

    public void setAdminorg(Long adminorg) {
        this.adminorg = adminorg;
    }

    public Long getStorageorgunit() {
        return storageorgunit;
    }

    public void setStorageorgunit(Long storageorgunit) {
        this.storageorgunit = storageorgunit;
    }

    public Long getAssist() {
        return assist;
    }

    public void setAssist(Long assist) {
        this.assist = assist;
    }

    public String getLot() {
        return lot;
    }

    /**
     * The lot is held as text, unlike warehouse and location, which are held as Long ids.
     */
    public void setLot(String lot) {
        this.lot = lot;
    }

    public Long getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Long warehouse) {
        this.warehouse = warehouse;
    }

    public Long getLocation() {
        return location;
    }

    public void setLocation(Long location) {
        this.location = location;
    }

    public Long getInvtype() {
        return invtype;
    }

    public void setInvtype(Long invtype) {
        this.invtype = invtype;
    }

    public Long getInvstatus() {
        return invstatus;
    }

    public void setInvstatus(Long invstatus) {
        this.invstatus = invstatus;
    }

    public String getOwnertype() {
        return ownertype;
    }

    /**
     * The owner type is a String while the owner is a Long id; they are set separately and nothing
     * here checks that they belong together.
     */
    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public Long getProductline() {
        return productline;
    }

    public void setProductline(Long productline) {
        this.productline = productline;
    }

    public Long getWbs() {
        return wbs;
    }

    public void setWbs(Long wbs) {
        this.wbs = wbs;
    }

    public Long getRequiretype() {
        return requiretype;
    }

    public void setRequiretype(Long requiretype) {
        this.requiretype = requiretype;
    }

    public Long getEcostcenter() {
        return ecostcenter;
    }

    public void setEcostcenter(Long ecostcenter) {
        this.ecostcenter = ecostcenter;
    }

    public String getBillno() {
        return billno;
    }

    /**
     * The bill number is free text; the bill type is held separately as a Long id in billtype.
     */
    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getProfitcenter() {
        return profitcenter;
    }

    public void setProfitcenter(Long profitcenter) {
        this.profitcenter = profitcenter;
    }

    public Long getCprofitcenter() {
        return cprofitcenter;
    }

    public void setCprofitcenter(Long cprofitcenter) {
        this.cprofitcenter = cprofitcenter;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    /**
     * Stored as passed, with no scale, range or null check, so a zero, negative or null ratio is
     * kept unchanged.
     */
    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public String getBizentityobject() {
        return bizentityobject;
    }

    /**
     * Held as a String identifier, unlike the Long ids of the other reference fields.
     */
    public void setBizentityobject(String bizentityobject) {
        this.bizentityobject = bizentityobject;
    }

    public Long getInvbillid() {
        return invbillid;
    }

    public void setInvbillid(Long invbillid) {
        this.invbillid = invbillid;
    }
}
