// Stand-in for the host platform: the DataSet column type IntegerType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
}
