// Stand-in for the host platform: collects rows, then builds a DataSet of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.MemDataSet;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new MemDataSet(rowMeta, rows);
    }
}
