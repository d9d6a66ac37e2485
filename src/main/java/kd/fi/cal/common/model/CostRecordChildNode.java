/*
 * Groups one cost record with two lists of related records, A and B, each kept in the order added
 * and keeping duplicates. The getters hand back the live lists, so changes made through them show
 * in the node.
 */
package kd.fi.cal.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本记录子单节点：祖先记录及其核销状态为A、B的下层记录，按加入顺序保存
 */
public class CostRecordChildNode {

    private DynamicObject bill;
    private List<DynamicObject> billAList = new ArrayList<>(16);
    private List<DynamicObject> billBList = new ArrayList<>(16);

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public void addBillA(DynamicObject billA) {
        billAList.add(billA);
    }

    public void addBillB(DynamicObject billB) {
        billBList.add(billB);
    }

    public List<DynamicObject> getBillAList() {
        return billAList;
    }

    public List<DynamicObject> getBillBList() {
        return billBList;
    }
}
