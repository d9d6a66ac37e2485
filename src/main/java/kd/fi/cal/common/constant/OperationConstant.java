/*
 * Plain lowercase string keys for operations, each distinct; the constants carry no logic.
 */
package kd.fi.cal.common.constant;

import kd.sdk.annotation.SdkDeprecated;

/**
 * SdkDeprecated sits on the class itself, so it marks every constant here at once rather than one
 * by one.
 */
@SdkDeprecated
public class OperationConstant {

    /**
     * 新增
     */
    public final static String OPERATION_NEW = "new";
    /**
     * 保存
     */
    public final static String OPERATION_SAVE = "save";
    /**
     * 修改
     */
    public final static String OPERATION_MODIFY = "modify";
    /**
     * 删除
     */
    public final static String OPERATION_DELETE = "delete";
    /**
     * 刷新
     */
    public final static String OPERATION_TBLREFRESH = "tblrefresh";
    /**
     * 导出Excel
     */
    public final static String OPERATION_EXPORT_EXCEL = "exportexcel";

    /**
     * 余额更新
     */
    public final static String OPERATION_UPDATEBAL = "updatebal";

    /**
     * 余额反向更新
     */
    public final static String OPERATION_UPDATEBAL_REVERSE = "updatebal_reverse";
}
