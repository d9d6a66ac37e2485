package kd.fi.cal.common.constant;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SynBillStatusConstant {
    // 同步状态
    public static final String FAIL = "0";// 失败
    public static final String SUCCESS = "1";// 成功
    public static final String RUNNING = "2";// 正在处理
    public static final String BIZFAIL = "3";// 业务失败
    public static final String SYSTEMFAIL = "4";// 系统失败
	public static final String WARN = "5";// 警告
	public static final String IGNORE = "6";// 忽略
	//关闭状态
	public static final String CLOSE = "1"; //关闭
	public static final String UNCLOSE = "0"; //未关闭


}
