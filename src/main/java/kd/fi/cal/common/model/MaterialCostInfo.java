/*
 * Immutable, serializable standard cost of a material for one cost sub-element, with the element
 * that owns it. The ids are stored as primitives, so the getters box them and never return null.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 物料标准成本信息：一个成本子要素的单位标准成本（按基本单位）
 */
public class MaterialCostInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long elementId;
    private final long subElementId;
    private final BigDecimal standardCost;

    public MaterialCostInfo(long elementId, long subElementId, BigDecimal standardCost) {
        this.elementId = elementId;
        this.subElementId = subElementId;
        this.standardCost = standardCost;
    }

    public Long getElementId() {
        return elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public BigDecimal getStandardCost() {
        return standardCost;
    }
}
