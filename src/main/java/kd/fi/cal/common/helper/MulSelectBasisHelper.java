/*
 * Builds reusable query filters for base data whose status is "C", with a second variant that also
 * requires the enable flag to be '1'.
 */
package kd.fi.cal.common.helper;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class MulSelectBasisHelper {

    /**
     * 已审核的数据过滤条件
     * @deprecated use auditAndEnableFilter()
     * @see #auditAndEnableFilter()
     */
    @SdkDeprecated
    public static QFilter auditFilter(){
        return new QFilter("status", "=", "C");
    }

    /**
     * 已审核且启用的数据过滤条件
     */
    public static QFilter auditAndEnableFilter(){
        QFilter qFilter = new QFilter("status", "=", "C");
        // The enable flag is compared with the character '1', not a number or boolean.
        qFilter.and("enable","=",'1');
        return qFilter;
    }
}
