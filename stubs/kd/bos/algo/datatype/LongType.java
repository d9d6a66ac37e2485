// Stand-in for the host platform: the DataSet column type LongType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
}
