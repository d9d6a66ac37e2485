// Stand-in for the host platform: the DataSet column type TimestampType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
}
