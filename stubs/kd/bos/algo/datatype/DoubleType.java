// Stand-in for the host platform: the DataSet column type DoubleType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DoubleType extends DataType {
}
