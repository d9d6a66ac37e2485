// Stand-in for the host platform: the type of a DataSet column; the constants are singletons of the datatype classes.
package kd.bos.algo;

import java.io.Serializable;

public abstract class DataType implements Serializable {

    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType DoubleType = new kd.bos.algo.datatype.DoubleType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();

    /** The column type of values of that class. */
    public static DataType of(Class<?> c) {
        if (c == Long.class) {
            return LongType;
        }
        if (c == Integer.class || c == Short.class || c == Byte.class) {
            return IntegerType;
        }
        if (c == java.math.BigDecimal.class) {
            return BigDecimalType;
        }
        if (c == Double.class || c == Float.class) {
            return DoubleType;
        }
        if (c == Boolean.class) {
            return BooleanType;
        }
        if (c == java.sql.Timestamp.class) {
            return TimestampType;
        }
        if (c != null && java.util.Date.class.isAssignableFrom(c)) {
            return DateType;
        }
        return StringType;
    }

    protected Object readResolve() {
        for (DataType t : new DataType[] {StringType, IntegerType, LongType, DoubleType, BooleanType, BigDecimalType, DateType, TimestampType}) {
            if (t.getClass() == getClass()) {
                return t;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
