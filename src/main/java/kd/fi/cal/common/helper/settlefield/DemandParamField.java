/*
 * Singleton implementation of ISettleParamField for demand columns. Its suffix "_d" turns the
 * interface keys into names such as "datainfo_d", and it reports the column type "dem".
 */
package kd.fi.cal.common.helper.settlefield;

/**
 * 需求单据表单与参数设置基础资料参数转换类
 * **/
public class DemandParamField implements ISettleParamField{
	/**
	 * Created eagerly when the class loads, and the private constructor keeps this the only
	 * instance.
	 */
	private static ISettleParamField instance = new DemandParamField();
	private final static String SUFFIX = "_d";
	private DemandParamField() {
		
	}

	public static ISettleParamField getInstance() {
		return instance;
	}
	
	@Override
	public String columnTypeValue() {
		return "dem";
	}

	@Override
	public String getSuffix() {
		return SUFFIX;
	}

}
