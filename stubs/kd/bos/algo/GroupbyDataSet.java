// Stand-in for the host platform: a grouping in progress; finish() gives one row per group (distinct rows without aggregates).
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}
