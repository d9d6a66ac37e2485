/*
 * Appends one sub-entry row to a JSON array held as text, using fastjson. Each call parses the
 * whole array, adds a row object built from CostAdjustDetailParams with keys in a fixed order, and
 * serialises the whole array again.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Builds the JSON text of a bill's sub-entry rows (subentryentity), one object a row, keyed by the
 * sub-entry field names.
 */
public class JSONDataHelper {

    /**
     * 追加一行细项分录到JSON数组，原值为空时新建数组
     * @param oldValueStr JSON array text, or null or blank
     * @param param the row's element, sub-element, adjust amount and differences
     * @param seq the row's sequence number
     * @return the array text with the new row at its end
     */
    public static String JsonFieldData(String oldValueStr, CostAdjustDetailParams param, int seq) {
        // Null, empty or whitespace-only text starts a new array. Any other text must parse as a
        // JSON array.
        JSONArray rows = (oldValueStr == null || oldValueStr.trim().isEmpty()) ? new JSONArray() : JSON.parseArray(oldValueStr);
        // The true argument makes the object keep insertion order, so the keys are written in the
        // order they are put.
        JSONObject row = new JSONObject(true);
        // seq comes from the caller, not from the array size, so two calls with the same seq add
        // two rows with the same number.
        row.put("seq", seq);
        row.put("costelement", param.getCostElementId());
        row.put("costsubelement", param.getCostSubElementId());
        row.put("sub_adjustamt", param.getAdjustAmt());
        row.put("ddiff_g", param.getDdiff_g());
        row.put("ddiff_h", param.getDdiff_h());
        row.put("ddiff_k", param.getDdiff_k());
        row.put("ddiff_p", param.getDdiff_p());
        row.put("ddiff_q", param.getDdiff_q());
        row.put("ddiff_r", param.getDdiff_r());
        row.put("ddiff_m", param.getDdiff_m());
        row.put("ddiff_s", param.getDdiff_s());
        row.put("ddiff_t", param.getDdiff_t());
        row.put("ddiff_c", param.getDdiff_c());
        row.put("ddiff_x", param.getDdiff_x());
        row.put("ddiff_w", param.getDdiff_w());
        row.put("ddiff_y", param.getDdiff_y());
        rows.add(row);
        return rows.toJSONString();
    }
}
