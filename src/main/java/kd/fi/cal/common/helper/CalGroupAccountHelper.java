/*
 * Narrows the caller's QFilter in place to exclude group ledgers. One method checks the booktype
 * reached through a cost record's costaccount, the other the cost account's own booktype. Nothing
 * is returned, so the caller must pass the filter it will query with.
 */
package kd.fi.cal.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 组合核算（集团账簿）过滤：集团账簿的账簿类型标记为 isingroup。
 */
public class CalGroupAccountHelper {

    public CalGroupAccountHelper() {
    }

    /**
     * 成本记录过滤：排除集团账簿的单据
     */
    public void addNotGroupAcctFilter4Bill(QFilter q) {
        q.and("costaccount.booktype.isingroup", "=", Boolean.FALSE);
    }

    /**
     * 成本账簿过滤：排除集团账簿本身
     */
    public void addNotGroupAcctFilterSelf(QFilter q) {
        q.and("booktype.isingroup", "=", Boolean.FALSE);
    }
}
