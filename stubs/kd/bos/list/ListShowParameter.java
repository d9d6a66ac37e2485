// Stand-in for the host platform: how a list (F7) is shown from a form.
package kd.bos.list;

public class ListShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
