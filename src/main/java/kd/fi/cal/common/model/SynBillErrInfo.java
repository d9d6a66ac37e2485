/*
 * Immutable, serializable result of a failed bill sync, carrying a code, a message and an optional
 * link. The two-argument constructor leaves the link null, so callers must check getLinkInfo
 * before using it.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;

/**
 * 单据同步错误信息：错误码（见 SynBillStatusConstant，如 "3" 业务失败、"4" 停止同步）、错误信息及可选的联查链接。
 */
public class SynBillErrInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    // 错误码
    private String errCode;
    // 错误信息
    private String errMsg;
    // 联查链接
    private LogLinkInfo linkInfo;

    public SynBillErrInfo(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public SynBillErrInfo(String errCode, String errMsg, LogLinkInfo linkInfo) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.linkInfo = linkInfo;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public LogLinkInfo getLinkInfo() {
        return linkInfo;
    }
}
