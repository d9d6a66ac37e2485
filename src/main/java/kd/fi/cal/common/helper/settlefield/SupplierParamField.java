/*
 * Supplier counterpart of the demand field set. It is a single shared instance whose suffix "_s"
 * turns the interface keys into names such as "datainfo_s", and its column type is "sup".
 */
package kd.fi.cal.common.helper.settlefield;

/**
 * 供应商表单与参数设置基础资料参数转换类
 * **/
public class SupplierParamField implements ISettleParamField{
	private static ISettleParamField instance = new SupplierParamField();
	private final static String SUFFIX = "_s";
	private SupplierParamField() {
		
	}

	public static ISettleParamField getInstance() {
		return instance;
	}
	
	@Override
	public String columnTypeValue() {
		return "sup";
	}

	@Override
	public String getSuffix() {
		return SUFFIX;
	}
}
