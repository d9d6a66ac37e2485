// Stand-in for the host platform: what OrgUnitServiceHelper.getMultiOrgRelation is asked for (view types, orgs, direction, self included).
package kd.bos.org.model;

import java.util.List;

public class OrgRelationParam {

    private String fromViewType;
    private String toViewType;
    private List<Long> orgIds;
    private String directViewType;
    private boolean includeSelf;

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /** "toorg": the orgs given are on the from side and their to-side orgs are wanted; else the reverse. */
    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
