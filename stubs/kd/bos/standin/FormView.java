// Stand-in for the host platform: the in-memory form view; it records the setEnable and updateView calls made on it.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final IDataModel model;
    private final List<String> calls = new ArrayList<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // Only records the call, where the platform view would lock or unlock those fields.
        calls.add("setEnable(" + enable + "," + row + "," + String.join(",", keys) + ")");
    }

    @Override
    public void updateView(String key, int row) {
        calls.add("updateView(" + key + "," + row + ")");
    }

    /** The calls made, in order, e.g. "updateView(project,0)". */
    public List<String> getCalls() {
        return calls;
    }
}
