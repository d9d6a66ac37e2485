/*
 * Immutable, serializable view of a cost account's settings: whether standard cost is on, whether
 * costs are calculated per sub-element, and the id and name of its cost type. All four values are
 * fixed in the constructor and only read afterwards.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;

/**
 * 成本账簿信息：是否启用标准成本、是否计算到成本要素及账簿的成本类型
 */
public class CostAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final boolean enableStd;
    private final boolean calBySubElement;
    private final long costTypeId;
    private final String costTypeName;

    public CostAccountInfo(boolean enableStd, boolean calBySubElement, long costTypeId, String costTypeName) {
        this.enableStd = enableStd;
        this.calBySubElement = calBySubElement;
        this.costTypeId = costTypeId;
        this.costTypeName = costTypeName;
    }

    public boolean isEnableStd() {
        return enableStd;
    }

    public boolean isCalBySubElement() {
        return calBySubElement;
    }

    public long getCostTypeId() {
        return costTypeId;
    }

    public String getCostTypeName() {
        return costTypeName;
    }
}
