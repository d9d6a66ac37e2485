/*
 * Serializable snapshot of a cost accounting range: its id, the divide basis handed in by the
 * caller, and whether the range row has no entries.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本核算范围（cal_bd_calrange）快照
 */
public class CalRange implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long rangeId;
    private String[] divideBasis;
    //核算范围是否无分录
    private boolean empty;

    /**
     * Id and entry emptiness are read once here, so the row must carry the entry collection; the
     * divideBasis array is stored as passed, not copied.
     */
    public CalRange(DynamicObject calRangeDyn, String[] divideBasis) {
        this.rangeId = calRangeDyn.getLong("id");
        this.divideBasis = divideBasis;
        this.empty = calRangeDyn.getDynamicObjectCollection("entry").isEmpty();
    }

    public Long getRangeId() {
        return rangeId;
    }

    public boolean isEmpty() {
        return empty;
    }
}
