/*
 * Maps each bill sync action to the lowercase interface name returned by getValue.
 */
package kd.fi.cal.common.enums;

/**
 * @description 单据同步接口名称枚举（audit/unaudit/submit/unsubmit）
 */
public enum ActionEnum {

    AUDIT("audit"),
    UN_AUDIT("unaudit"),
    SUBMIT("submit"),
    UN_SUBMIT("unsubmit");

    private String value;

    public String getValue(){
        return value;
    }

    ActionEnum(String value){
        this.value = value;
    }
}
