// Stand-in for the host platform: a form's view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key, int row);
}
