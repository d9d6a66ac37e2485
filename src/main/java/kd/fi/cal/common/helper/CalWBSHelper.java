/*
 * Form helpers for rows that carry a WBS field and a project field: they disable or clear the WBS
 * cell, fill the project from a chosen WBS, and limit the WBS picker to the current project's WBS
 * entries. Project and WBS data come from the bd BdWbsService through queryBdWbs. The two private
 * convertImWBSParam overloads turn its raw result map into a CalWBSParam that holds the project
 * fields and, on request, a list of WBS entries.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.common.model.CalWBSParam;

/**
 * 取wbs通用方法
 */
public class CalWBSHelper {

    /**
     * Only the given row's cell is disabled, and only when the form's entity has a field named
     * wbsKey, so forms without that field pass through unchanged.
     */
    public static void setWBSEnableIfExist(IDataModel model, IFormView view, String wbsKey, int rowIndex) {
        IDataEntityProperty inWBSProperty = model.getDataEntityType().findProperty(wbsKey);
        if (inWBSProperty != null) {
            view.setEnable(Boolean.FALSE, rowIndex, new String[]{wbsKey});
        }
    }

    /**
     * 清理wbs
     */
    public static void clearWBS(int rowIndex, IFormView view, String wbsKey) {
        IDataModel model = view.getModel();
        // The value is set between beginInit and endInit, and updateView then refreshes just that
        // cell on screen.
        model.beginInit();
        model.setValue(wbsKey, null, rowIndex);
        model.endInit();
        view.updateView(wbsKey, rowIndex);
    }

    /**
     * 切换wbs更新项目
     * @param newValue
     * @param rowIndex
     * @param view
     * @param projectKey
     */
    public static void changeWBSWithProject(Object newValue, int rowIndex, IFormView view, String projectKey){
        IDataModel model = view.getModel();
        // A cleared WBS (null) leaves the project as it is.
        if (newValue != null) {
            DynamicObject wbs = (DynamicObject) newValue;
            String wbsNumber = wbs.getString("number");
            // Looks up by WBS number only and asks for no WBS list, so only the project fields of
            // the result are used.
            CalWBSParam param = queryBdWbs(null, wbsNumber, Boolean.FALSE);
            model.beginInit();
            model.setValue(projectKey, param.getProjectId(), rowIndex);
            model.endInit();
            view.updateView(projectKey, rowIndex);
            StringBuilder stringBuilder = new StringBuilder();
            // Derives the project name field key: "project1" drops its last character and becomes
            // "projectname1", while "project" becomes "projectname".
            if (projectKey.contains("1")){
                projectKey = stringBuilder.append(projectKey)
                        .deleteCharAt(projectKey.length()-1)
                        .append("name").append("1")
                        .toString();
            }else {
                projectKey = stringBuilder
                        .append(projectKey).append("name")
                        .toString();
            }
            IDataEntityProperty property = view.getModel().getProperty(projectKey);
            // The name field is refreshed only if the form has it.
            if (property != null){
                view.updateView(projectKey, rowIndex);
            }
        }
    }

    /**
     * wbs f7前根据项目设置过滤
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int rowIndex, IDataModel model,  String projectKey) {
        DynamicObject project = (DynamicObject) model.getValue(projectKey, rowIndex);
        // When the row has no project, the filter is null.
        QFilter qFilter =  getF7WBSFilter(project);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private static QFilter getF7WBSFilter(DynamicObject project) {
        if (project != null) {
            String projectNumber = project.getString("number");
            CalWBSParam param = queryBdWbs(projectNumber, null, Boolean.TRUE);
            // Limits the picker to the ids of every WBS the service returned for this project
            // number.
            List<Long> wbsIds =  param.getImWBSList().stream().map(CalWBSParam.ImWBS::getWbsId).collect(Collectors.toList());
            return new QFilter("id", "in", wbsIds);
        }
        return null;
    }

    /**
     * 取bd项目wbs信息
     * @param projectNumber 项目编码
     * @param WBSNumber wbs编码
     * @return
     */
    @SuppressWarnings("unchecked")
    public static CalWBSParam queryBdWbs(String projectNumber, String WBSNumber, Boolean isReturnWBS) {
        // The service is called positionally with the project number, the WBS number and three
        // nulls; either of the first two may be null.
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs",
                new Object[]{projectNumber, WBSNumber, null, null, null});
        return convertImWBSParam(resultMap, projectNumber, isReturnWBS);
    }

    /**
     * 封装项目信息
     */
    private static CalWBSParam convertImWBSParam(CalWBSParam param, Map<String, Object> dataMap) {
        if (param == null) {
            param = new CalWBSParam();
        }
        param.setProjectId((Long) dataMap.get("projectId"));
        param.setProjectNumber((String) dataMap.get("projectNumber"));
        param.setProjectName((String) dataMap.get("projectName"));
        return param;
    }


    /**
     * 解析回参
     * resultMap数据结构
     * {
     * success   调用是否成功
     * errorMsg  错误信息
     * data      数据信息
     * }
     * data数据结构
     * {
     * projectId       项目内码
     * projectNumber   项目编码
     * projectName     项目名称
     * wbsId           wbs内码
     * wbsNumber       wbs编码
     * wbsName         wbs名称
     * }
     *
     */
    @SuppressWarnings("unchecked")
    private static CalWBSParam convertImWBSParam(Map<String, Object> resultMap, String projectNum, Boolean isReturnWBS) {
        if (resultMap.isEmpty()) {
            return new CalWBSParam();
        }

        Boolean isSuccess = (Boolean) resultMap.get("success");
        // A failed call yields a param that carries the project number and the service's error
        // message instead of data.
        if (!isSuccess) {
            String errorMsg = (String) resultMap.get("errorMsg");
            return new CalWBSParam(projectNum, errorMsg);
        }

        List<Map<String, Object>> data = (List<Map<String, Object>>) resultMap.get("data");
        if (data == null || data.isEmpty()) {
            return new CalWBSParam();
        }

        CalWBSParam param = new CalWBSParam(projectNum, null);
        List<CalWBSParam.ImWBS> imWBSList = new ArrayList<>(data.size());
        for (Map<String, Object> dataMap : data) {
            // Project fields are copied from a data row only while the param reports no project
            // number, so a number already set is never overwritten. With a WBS-only query, the
            // first row supplies them.
            if (param.getProjectNumber() == null) {
                param = convertImWBSParam(param, dataMap);
            }

            // Without isReturnWBS the loop only fills project fields, and an empty WBS list is
            // still set at the end.
            if (!isReturnWBS) {
                continue;
            }

            CalWBSParam.ImWBS wbs = new CalWBSParam.ImWBS();
            wbs.setWbsId((Long) dataMap.get("wbsId"));
            wbs.setWbsNumber((String) dataMap.get("wbsNumber"));
            wbs.setWbsName((String) dataMap.get("wbsName"));
            imWBSList.add(wbs);

        }
        param.setImWBSList(imWBSList);
        return param;
    }
}
