/*
 * Builds form field keys for one settlement party by appending the implementer's suffix to fixed
 * base names. Each party therefore gets its own parallel set of field keys on the same form, and
 * an implementer only has to supply getSuffix and columnTypeValue.
 */
package kd.fi.cal.common.helper.settlefield;

/**
 * 单据表单与参数设置基础资料参数转换类
 * **/
public interface ISettleParamField {
	String getSuffix();
	String columnTypeValue();
	default String entryKey() {
		return "datainfo" + getSuffix();
	}
	default String targetFieldName(){
		return "targetfieldname" + getSuffix();
	}
	default String targetFieldKey() {
		return "targetfieldkey" + getSuffix();
	}
	default String constantsDescKey() {
		return "constantsdesc" + getSuffix();
	}
	
	default String constantsKey() {
		return "constants" + getSuffix();
	}
	
	default String constantsTagKey() {
		// Builds on constantsKey rather than the base name, so with suffix "_s" this gives
		// "constants_s_tag" and not "constants_tag_s".
		return constantsKey() + "_tag";
	}
	
	default String valueType(){
		return "valuetype" + getSuffix();
	}
	
	default String ownerType(){
		return "ownertype" + getSuffix();
	}
	
	default String tagFieldNameCB(){
		return "tagFieldNameCB" + getSuffix();
	}
	
	default String constantsCB(){
		return "constantsCB" + getSuffix();
	}
}
