// Stand-in for the host platform: makes DataSets from rows or from inputs (ORM queries, other sets, custom iterators).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.standin.MemDataSet;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of all the inputs, one after another, under the first input's columns. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            DataSet ds;
            if (input instanceof OrmInput) {
                ds = ((OrmInput) input).query();
            } else if (input instanceof DataSetInput) {
                ds = ((DataSetInput) input).getDataSet();
            } else {
                CustomizedInput custom = (CustomizedInput) input;
                List<Object[]> own = new ArrayList<>();
                Iterator<Object[]> it = custom.createIterator();
                while (it.hasNext()) {
                    own.add(it.next());
                }
                custom.close();
                ds = new MemDataSet(custom.getRowMeta(), own);
            }
            meta = meta == null ? ds.getRowMeta() : meta;
            rows.addAll(((MemDataSet) ds).rows());
        }
        return new MemDataSet(meta == null ? new RowMeta(new Field[0]) : meta, rows);
    }

    @Override
    public String toString() {
        return key;
    }
}
