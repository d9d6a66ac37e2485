// Stand-in for the host platform: the DataSet column type BooleanType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
}
