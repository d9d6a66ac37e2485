// Stand-in for the host platform: an input that wraps a DataSet.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {

    private final transient DataSet dataSet;
    private final RowMeta rowMeta;

    public DataSetInput(DataSet dataSet, RowMeta rowMeta) {
        this.dataSet = dataSet;
        this.rowMeta = rowMeta;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
