/*
 * Mutable holder for one rule that links a business bill entity to its costing entity. It carries
 * a rule id, both entity names, a map from bill fields to costing-bill fields, bill-level query
 * filters and the rule's DynamicObject. There is no logic, only getters and setters over these
 * fields.
 */
package kd.fi.cal.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.constant.CommonConstant;
import kd.sdk.annotation.SdkDeprecated;

/**
 * restore 单据唯一码和核算单据字段对应规则
 */
public class CalBillRule {

    /**
     * Boxed, so it stays null until setRuleId is called; the entity names and ruleDyn likewise
     * start as null.
     */
    private Long ruleId;
    /** 单据实体名称 **/
    private String entity;
    /** 核算实体名称 **/
    private String calEntity;
    /** 单据字段和核算单据字段对应关系 **/
    private Map<String, String> calBizFieldMap = new HashMap<>(CommonConstant.INIT_SIZE);
    /** 单据级筛选条件 **/
    private List<QFilter> billFilters = new ArrayList<>(16);
    /**  restore单据唯一码匹配规则 **/
    private DynamicObject ruleDyn = null;

    public CalBillRule() {
    }

    @SdkDeprecated
    public Map<String, String> getCalBizFieldMap() {
        return calBizFieldMap;
    }

    /**
     * Replaces the reference instead of copying it, so later changes the caller makes to the
     * passed map show through getCalBizFieldMap; the field starts as an empty map, not null.
     */
    public void setCalBizFieldMap(Map<String, String> calBizFieldMap) {
        this.calBizFieldMap = calBizFieldMap;
    }

    @SdkDeprecated
    public List<QFilter> getBillFilters() {
        return billFilters;
    }

    /**
     * Stores the given list as is, including null, which getBillFilters then returns unchanged;
     * before any call the field holds an empty list.
     */
    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getCalEntity() {
        return calEntity;
    }

    public void setCalEntity(String calEntity) {
        this.calEntity = calEntity;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public DynamicObject getRuleDyn() {
        return ruleDyn;
    }

    public void setRuleDyn(DynamicObject ruleDyn) {
        this.ruleDyn = ruleDyn;
    }

}
