// Stand-in for the host platform: an in-memory set of rows; each operation returns a new set and leaves this one usable.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet copy();

    DataSet where(String condition);

    DataSet select(String fields);

    DataSet select(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    /** The number of rows (of distinct values of the field when distinct). */
    int count(String field, boolean distinct);

    @Override
    void close();
}
