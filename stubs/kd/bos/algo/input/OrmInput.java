// Stand-in for the host platform: an input whose rows come from an ORM query.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.MemDataSet;

public class OrmInput implements Input {

    private final String algoKey;
    private final String entity;
    private final String fields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entity, String fields, QFilter[] filters) {
        this(algoKey, entity, fields, filters, null);
    }

    public OrmInput(String algoKey, String entity, String fields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    /** Runs the query; with a RowMeta given, its columns name the result. */
    public DataSet query() {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
        return rowMeta == null ? ds : new MemDataSet(rowMeta, ((MemDataSet) ds).rows());
    }
}
