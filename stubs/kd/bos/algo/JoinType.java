// Stand-in for the host platform: how a DataSet join pairs rows.
package kd.bos.algo;

public enum JoinType {
    INNER
}
