// Stand-in for the host platform: the DataSet column type BigDecimalType.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
}
