/*
 * Mutable, serializable holder of seven decimal figures for one cost sub-element of an initial
 * accounting bill entry. Every field starts at BigDecimal.ZERO, so a reader can add or compare
 * without a null check unless a setter stored null.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 初始核算单导入的子要素数据，按 实体id|分录序号|成本子要素id 缓存；未导入的值为零
 */
public class InitCalSubEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The setters store whatever they get, null included, and nothing here rounds or rescales, so
     * the scale of each value comes from the caller.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal costdiff = BigDecimal.ZERO;
    private BigDecimal yearincost = BigDecimal.ZERO;
    private BigDecimal yearincostdiff = BigDecimal.ZERO;
    private BigDecimal yearissuecost = BigDecimal.ZERO;
    private BigDecimal yearissuecostdiff = BigDecimal.ZERO;

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getCostdiff() {
        return costdiff;
    }

    public void setCostdiff(BigDecimal costdiff) {
        this.costdiff = costdiff;
    }

    public BigDecimal getYearincost() {
        return yearincost;
    }

    public void setYearincost(BigDecimal yearincost) {
        this.yearincost = yearincost;
    }

    public BigDecimal getYearincostdiff() {
        return yearincostdiff;
    }

    public void setYearincostdiff(BigDecimal yearincostdiff) {
        this.yearincostdiff = yearincostdiff;
    }

    public BigDecimal getYearissuecost() {
        return yearissuecost;
    }

    public void setYearissuecost(BigDecimal yearissuecost) {
        this.yearissuecost = yearissuecost;
    }

    public BigDecimal getYearissuecostdiff() {
        return yearissuecostdiff;
    }

    public void setYearissuecostdiff(BigDecimal yearissuecostdiff) {
        this.yearissuecostdiff = yearissuecostdiff;
    }
}
