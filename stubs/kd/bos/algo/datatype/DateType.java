// Stand-in for the host platform: the DataSet column type DateType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
}
