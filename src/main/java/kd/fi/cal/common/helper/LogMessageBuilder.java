/*
 * Packs plain text and optional jump-link data into one JSON string for a log tag, and reads
 * either part back. buildLogTag writes the text under "text" and any link fields under "linkInfo".
 * parseLinkInfo and extractPlainText read those same keys, so the key names must stay in step
 * across all three methods.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.model.LogLinkInfo;

public class LogMessageBuilder {
	private static final Log logger = LogFactory.getLog(LogMessageBuilder.class);
	private static final String KEY_TEXT = "text";
	private static final String KEY_LINK_INFO = "linkInfo";
	
	private LogMessageBuilder() {
	}

    public static String buildLogTag(String plainText, LogLinkInfo linkInfo) {
		JSONObject json = new JSONObject();
		// Null text is stored as an empty string, so the text key is present in every built tag.
		json.put(KEY_TEXT, plainText == null ? "" : plainText);
        if (linkInfo != null) {
            JSONObject linkJson = new JSONObject();
            linkJson.put("targetFormId", linkInfo.getTargetFormId());
            linkJson.put("targetAppId", linkInfo.getTargetAppId());
            linkJson.put("linkType", linkInfo.getLinkType());
            linkJson.put("filterJson", linkInfo.getFilterJson());
            json.put(KEY_LINK_INFO, linkJson);
        }
		return json.toJSONString();
	}
	
	public static LogLinkInfo parseLinkInfo(String logTagContent) {
		if (logTagContent == null || logTagContent.isEmpty()) {
			return null;
		}
		try {
			JSONObject json = JSON.parseObject(logTagContent);
			if (json == null || !json.containsKey(KEY_LINK_INFO)) {
				return null;
			}
			JSONObject linkJson = json.getJSONObject(KEY_LINK_INFO);
            if (linkJson == null) {
                return null;
            }
			return new LogLinkInfo(
				linkJson.getString("targetFormId"),
				linkJson.getString("targetAppId"),
				linkJson.getString("linkType"),
				linkJson.getString("filterJson"));
		} catch (Exception e) {
			// A parse failure is logged and yields null, the same result as a tag with no link.
			logger.warn("解析log_tag中的跳转信息失败", e);
			return null;
		}
	}
	

	public static String extractPlainText(String logTagContent) {
		if (logTagContent == null || logTagContent.isEmpty()) {
			return logTagContent;
		}
		try {
			JSONObject json = JSON.parseObject(logTagContent);
			if (json == null || !json.containsKey(KEY_TEXT)) {
				// Content that lacks the text key, or is not JSON at all (see the catch), is
				// returned unchanged, so a plain non-JSON tag comes back as is.
				return logTagContent;
			}
			return json.getString(KEY_TEXT);
		} catch (Exception e) {
			return logTagContent;
		}
	}
}
