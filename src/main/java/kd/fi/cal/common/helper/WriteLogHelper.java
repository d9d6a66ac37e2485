/*
 * Logs an exception's stack trace text at error level; any exception raised while logging, even
 * from a null logger, is swallowed.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;
import kd.bos.util.ExceptionUtils;

/**
 * 异常日志帮助类
 */
public class WriteLogHelper {

    /**
     * 记录异常及其堆栈，记录失败也不向外抛出
     */
    public static void writeErrorLog(Log logger, Exception e) {
        try {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } catch (Exception ex) {
            // 写日志失败不影响业务
        }
    }
}
