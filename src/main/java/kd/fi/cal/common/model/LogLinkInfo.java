/*
 * Plain holder of four strings that describe a link to a target form: its form ID, app ID, link
 * type and filter JSON.
 */
package kd.fi.cal.common.model;

public class LogLinkInfo {
	// 目标单据标识
	private String targetFormId;
	// 目标单据所在应用ID
	private String targetAppId;
	// 链接类型,空代表普通链接，刷新表示重刷，传参数表示过滤条件，重点是OLAPFILTER
	private String linkType;
	// 过滤条件
	private String filterJson;
	
	/**
	 * Leaves all four fields null, for callers that fill them through setters.
	 */
	public LogLinkInfo() {}
	
	/**
	 * Arguments are taken in field order: form, app, link type, filter.
	 */
	public LogLinkInfo(String targetFormId, String targetAppId, String linkType, String filterJson) {
		this.targetFormId = targetFormId;
		this.targetAppId = targetAppId;
		this.linkType = linkType;
		this.filterJson = filterJson;
	}

	public String getTargetFormId() {
		return targetFormId;
	}

	public void setTargetFormId(String targetFormId) {
		this.targetFormId = targetFormId;
	}

	public String getTargetAppId() {
		return targetAppId;
	}

	public void setTargetAppId(String targetAppId) {
		this.targetAppId = targetAppId;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getFilterJson() {
		return filterJson;
	}

	public void setFilterJson(String filterJson) {
		this.filterJson = filterJson;
	}

}
