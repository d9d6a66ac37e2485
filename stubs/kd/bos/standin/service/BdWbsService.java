// Stand-in for the host platform: the base-data WBS service; answers from WBS records (bd_wbs: number, name, project -> bd_project with number, name).
package kd.bos.standin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BdWbsService {

    /**
     * The WBS of a project number and/or a WBS number: {success, errorMsg, data: [{projectId, projectNumber,
     * projectName, wbsId, wbsNumber, wbsName}]}; with neither number the call fails. The last three conditions
     * (passed as null by the code) are not used.
     */
    public static Map<String, Object> queryBdWbs(String projectNumber, String wbsNumber, Object cond3, Object cond4, Object cond5) {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isEmpty(projectNumber) && StringUtils.isEmpty(wbsNumber)) {
            result.put("success", Boolean.FALSE);
            result.put("errorMsg", "项目编码和WBS编码不能同时为空。");
            return result;
        }
        QFilter[] filters = {StringUtils.isEmpty(projectNumber) ? null : new QFilter("project.number", "=", projectNumber),
                StringUtils.isEmpty(wbsNumber) ? null : new QFilter("number", "=", wbsNumber)};
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_wbs",
                "id,number,name,project,project.number as projectnumber,project.name as projectname", filters, "number")) {
            Map<String, Object> item = new HashMap<>();
            item.put("projectId", row.getLong("project"));
            item.put("projectNumber", row.getString("projectnumber"));
            item.put("projectName", row.getString("projectname"));
            item.put("wbsId", row.getLong("id"));
            item.put("wbsNumber", row.getString("number"));
            item.put("wbsName", row.getString("name"));
            data.add(item);
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
