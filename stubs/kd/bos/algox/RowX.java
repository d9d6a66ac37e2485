// Stand-in for the host platform: a detached row of values read by index.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.standin.Values;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        return Values.toLongOrNull(values[index]);
    }

    public Integer getInteger(int index) {
        Long l = Values.toLongOrNull(values[index]);
        return l == null ? null : l.intValue();
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }
}
