/*
 * Serializable carrier for one project with the WBS nodes fetched for it, or for a project number
 * whose lookup failed with a message. The two-argument constructor fills only number and message,
 * leaving id and name null for the setters.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目及其WBS信息（取自基础资料的WBS服务）
 */
public class CalWBSParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long projectId;
    private String projectNumber;
    private String projectName;
    private String errorMsg;
    /**
     * Starts as an empty mutable list and the getter returns this same list, so callers may add
     * nodes in place; it is null only if a caller sets null.
     */
    private List<ImWBS> imWBSList = new ArrayList<>();

    public CalWBSParam() {
    }

    /**
     * Used for a failed lookup: errorMsg has no setter, so only this constructor fills it.
     */
    public CalWBSParam(String projectNumber, String errorMsg) {
        this.projectNumber = projectNumber;
        this.errorMsg = errorMsg;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<ImWBS> getImWBSList() {
        return imWBSList;
    }

    public void setImWBSList(List<ImWBS> imWBSList) {
        this.imWBSList = imWBSList;
    }

    /**
     * One WBS node of the project; id, number and name stay null until set.
     */
    public static class ImWBS implements Serializable {

        private static final long serialVersionUID = 1L;
        private Long wbsId;
        private String wbsNumber;
        private String wbsName;

        public Long getWbsId() {
            return wbsId;
        }

        public void setWbsId(Long wbsId) {
            this.wbsId = wbsId;
        }

        public String getWbsNumber() {
            return wbsNumber;
        }

        public void setWbsNumber(String wbsNumber) {
            this.wbsNumber = wbsNumber;
        }

        public String getWbsName() {
            return wbsName;
        }

        public void setWbsName(String wbsName) {
            this.wbsName = wbsName;
        }
    }
}
