// Stand-in for the host platform: the cost-accounting app's balance service: the new period balance is in use when the balance table cal_bal is registered (bal_balancetb).
package kd.bos.standin.service;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class CalBalanceService {

    public static Boolean isNewPeriodBal() {
        return !Query.load("bal_balancetb", new QFilter[]{new QFilter("number", "=", "cal_bal")}).isEmpty();
    }
}
