/*
 * Computes the factor that converts a quantity of a material from one unit of measure to another,
 * using the platform's unit conversion base data. A null input and an unknown conversion both give
 * zero, so callers must check for zero before they multiply by the result.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 *
 * @Description 单位和数量转换的工具类
 */
public class BillUnitAndQtytHelper {
	private static final Log log = LogFactory.getLog(BillUnitAndQtytHelper.class);

	/**
	 * 根据物料、转换前的单位id、转换后的单位id，获取换算率
	 *
	 * @param materialId
	 * @param srcUnitId
	 * @param desUnitId
	 * @return
	 */
	public static BigDecimal getUnitRateConv(final Long materialId, final Long srcUnitId, final Long desUnitId) {

		BigDecimal unitRate = null;
		// If any of the three ids is null, the result is ZERO and no lookup is made.
		if (materialId == null || srcUnitId == null || desUnitId == null) {
			unitRate = BigDecimal.ZERO;
		} else {
			// Identical unit ids give exactly ONE without a lookup, even when no conversion row
			// exists.
			if (srcUnitId.longValue() == desUnitId.longValue()) {
				unitRate = BigDecimal.ONE;
			} else {
				try {
					final DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId,
							desUnitId);
					// 换算率为分子除以分母
					if (muConv != null && muConv.getInt("numerator") != 0) {
						// The rate is numerator / denominator at 10 decimal places, rounded half
						// up. For example, numerator 1 and denominator 3 give 0.3333333333. A
						// missing conversion row, or a zero numerator, leaves the value null.
						unitRate = new BigDecimal(muConv.getInt("numerator")).divide(
								new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);
					}
				} catch (final Exception e) {
					// Any exception from the lookup or the division is logged and then rethrown
					// unchanged.
					log.error("获取两个单位的换算率出现异常", e);
					throw e;
				}
			}
		}
		// This maps the lookup-miss case to ZERO, so the method never returns null.
		if (unitRate == null) {
			unitRate = BigDecimal.ZERO;
		}
		return unitRate;
	}
}
