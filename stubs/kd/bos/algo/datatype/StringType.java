// Stand-in for the host platform: the DataSet column type StringType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
}
