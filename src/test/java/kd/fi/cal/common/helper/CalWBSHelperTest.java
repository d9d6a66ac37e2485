/*
 * Checks CalWBSHelper's form hooks and its WBS/project lookups. Each test seeds project P1 (11)
 * with W1 and W2, and P2 (12) with W3. It also builds an im_purinbill whose row 0 pairs W3 with
 * P1, wrapped in a FormModel and a FormView that records each view call as a string. wbsOnForm
 * walks enable, clear, project sync and the F7 filter in order and then checks the recorded calls.
 * wbsLookupBothWays queries by project number and by WBS number, including a miss and a call with
 * neither number.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;
import kd.fi.cal.common.model.CalWBSParam;

class CalWBSHelperTest {

    private FormModel model;
    private FormView view;

    /**
     * kv holds field/value pairs after id and number.
     */
    private static DynamicObject save(String entity, long id, String number, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Project P1 (11) with WBS W1 (21) and W2 (22); project P2 (12) with W3 (23); a bill whose entry row 0 holds wbs, project, projectname. */
    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject p1 = save("bd_project", 11, "P1", "name", "Proj");
        save("bd_wbs", 21, "W1", "name", "a", "project", p1);
        save("bd_wbs", 22, "W2", "name", "b", "project", p1);
        save("bd_wbs", 23, "W3", "name", "c", "project", save("bd_project", 12, "P2", "name", "Other"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        // W3 belongs to P2 while the row's project is P1, a mismatch that changeWBSWithProject
        // later resolves.
        row.set("wbs", BusinessDataServiceHelper.loadSingle(23L, "bd_wbs"));
        row.set("project", BusinessDataServiceHelper.loadSingle(11L, "bd_project"));
        row.set("projectname", "Proj");
        model = new FormModel(bill);
        view = new FormView(model);
    }

    @Test
    void wbsOnForm() {
        // Only wbs exists on the row, so only it yields a setEnable call; the wbs1 call adds
        // nothing to the recorded calls.
        CalWBSHelper.setWBSEnableIfExist(model, view, "wbs", 0);
        CalWBSHelper.setWBSEnableIfExist(model, view, "wbs1", 0);
        // Clears wbs on row 0 and refreshes it, which is the second recorded call.
        CalWBSHelper.clearWBS(0, view, "wbs");
        assertNull(model.getValue("wbs", 0));
        // Passing W3 sets the row's project to W3's project P2 (12), then refreshes project and
        // projectname.
        CalWBSHelper.changeWBSWithProject(BusinessDataServiceHelper.loadSingle(23L, "bd_wbs"), 0, view, "project");
        assertEquals(12L, ((DynamicObject) model.getValue("project", 0)).getPkValue());
        assertEquals(List.of("setEnable(false,0,wbs)", "updateView(wbs,0)", "updateView(project,0)", "updateView(projectname,0)"),
                view.getCalls());
        ListShowParameter sp = new ListShowParameter();
        // With project now P2, the WBS list is limited to P2's only WBS, id 23.
        CalWBSHelper.beforeF7WBS(sp, 0, model, "project");
        QFilter f = sp.getListFilterParameter().getFilter();
        assertEquals("id in [23]", f.toString());
        // With no project, the second call leaves the same parameter with a null filter rather
        // than keeping the earlier one.
        model.setValue("project", null, 0);
        CalWBSHelper.beforeF7WBS(sp, 0, model, "project");
        assertNull(sp.getListFilterParameter().getFilter());
    }

    @Test
    void wbsLookupBothWays() {
        // The flag true lists the project's WBS ids in order, 21 then 22.
        CalWBSParam byProject = CalWBSHelper.queryBdWbs("P1", null, true);
        assertEquals(List.of(21L, 22L), byProject.getImWBSList().stream().map(CalWBSParam.ImWBS::getWbsId).collect(Collectors.toList()));
        assertEquals("P1", byProject.getProjectNumber());
        // By WBS number with the flag false, project id and name come from W2's project P1 and the
        // list stays empty.
        CalWBSParam byWbs = CalWBSHelper.queryBdWbs(null, "W2", false);
        assertEquals(11L, byWbs.getProjectId());
        assertEquals("Proj", byWbs.getProjectName());
        assertTrue(byWbs.getImWBSList().isEmpty());
        CalWBSParam none = CalWBSHelper.queryBdWbs("P9", null, true);
        assertNull(none.getProjectNumber());
        assertTrue(none.getImWBSList().isEmpty());
        // With neither number an error message is set, and the list is still empty rather than
        // null.
        CalWBSParam failed = CalWBSHelper.queryBdWbs(null, null, true);
        assertNotNull(failed.getErrorMsg());
        assertTrue(failed.getImWBSList().isEmpty());
    }
}
