/*
 * Produces bill numbers from the platform code rule service. The static method numbers a given
 * bill for an organization and falls back to a time-based value when no number comes back. The
 * instance method numbers a blank object of the entity type, with no organization.
 */
package kd.fi.cal.common.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * @Description 单据编号辅助类
 */
public class BillNoHelper {

	/**
	 * 获取单据编码
	 *
	 * @param entityName
	 * @param bill
	 * @param orgId
	 * @return
	 */
	@SdkDeprecated
	public static String getBillNo(final String entityName, final DynamicObject bill, final String orgId) {

		String billNo = CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
		// A null result, an empty string or a whitespace-only string all fall back to the current
		// time in milliseconds. Such a number is not guaranteed to be unique when two calls fall
		// in the same millisecond.
		if (StringUtils.isEmpty(billNo) || "".equals(billNo.trim())) {
			billNo = String.valueOf(System.currentTimeMillis());
		}
		return billNo;
	}

	/**
	 * 获取单据编码
	 *
	 * @param entityid
	 * @return
	 */
	public String getBillNo(final String entityid) {
		return getCodeRuleNumber(entityid);
	}

	/**
	 * 调用api组件获取编号
	 *
	 * @param entityId
	 * @return
	 */
	private String getCodeRuleNumber(final String entityId) {
		final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		// The service factory may return null; in that case the implementation class is
		// instantiated by name so numbering still works.
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		if (codeRuleService == null) {
			codeRuleService = (ICodeRuleService) TypesContainer
					.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
		}
		// The new object has the entity's type but no field values, and the organization argument
		// is null. Code rules that depend on bill fields or on an organization therefore see empty
		// inputs.
		final DynamicObject obj = new DynamicObject(dataEntityType);
		return codeRuleService.getNumber(entityId, obj, null);
	}
}
