/*
 * Turns Parquet example-model records (Group) into the kd.bos.algo row model. It derives a RowMeta
 * from a Parquet MessageType, reads each top-level field of each Group into an Object[] row, and
 * collects the rows into a DataSet, or wraps that DataSet as an Input. The schema-to-RowMeta
 * mapping and the per-value extraction follow the same primitive-type cases, so an IntegerType
 * column receives Integer values, and so on. ParquetFileInput's iterator also calls getGroupValue
 * row by row.
 */
package kd.fi.cal.common.file.parquet.read;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetConverter {

    /**
     * The class name serves as the Algo context name for every DataSetBuilder created here.
     */
    private static final String ALGO_NAME = ParquetConverter.class.getName();

    private ParquetConverter() {
    }
    

    /**
     * Row width comes from the schema's field count, not from rowMeta, so a caller-supplied
     * rowMeta must list the same columns in the same order. When rowMeta is null, one is derived
     * from the schema. An empty groups list yields an empty DataSet.
     */
    public static DataSet groupsToDataSet(List<Group> groups, MessageType schema, RowMeta rowMeta) {
        if (rowMeta == null) {
            rowMeta = schemaToRowMeta(schema);
        }
        DataSetBuilder builder = Algo.create(ALGO_NAME).createDataSetBuilder(rowMeta);
        int fieldCount = schema.getFieldCount();
        for (Group group : groups) {
            Object[] row = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                row[i] = getGroupValue(group, schema.getType(i), i);
            }
            builder.append(row);
        }
        return builder.build();
    }

    public static Input groupsToInput(List<Group> groups, MessageType schema) {
        RowMeta rowMeta = schemaToRowMeta(schema);
        DataSet ds = groupsToDataSet(groups, schema, rowMeta);
        return new DataSetInput(ds, rowMeta);
    }

    public static RowMeta schemaToRowMeta(MessageType schema) {
        Field[] fields = new Field[schema.getFieldCount()];
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Type t = schema.getType(i);
            fields[i] = new Field(t.getName(), parquetTypeToDataType(t));
        }
        return new RowMeta(fields);
    }

    /**
     * Non-primitive fields and primitive types without their own case (BINARY, INT96,
     * FIXED_LEN_BYTE_ARRAY) become StringType, which matches the string values getGroupValue
     * returns for them.
     */
    private static DataType parquetTypeToDataType(Type type) {
        if (!type.isPrimitive()) {
            return DataType.StringType;
        }
        PrimitiveType.PrimitiveTypeName primitiveTypeName = type.asPrimitiveType().getPrimitiveTypeName();
        switch (primitiveTypeName) {
            case INT32:
                return DataType.IntegerType;
            case INT64:
                return DataType.LongType;
            case FLOAT:
            case DOUBLE:
                return DataType.DoubleType;
            case BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }


    /**
     * Only the first value (index 0) of a field is read, and a field with no values, such as an
     * unset optional column, becomes null. Example: an INT32 column holding 7 yields Integer 7,
     * and a BINARY column yields its bytes decoded as UTF-8.
     */
    public static Object getGroupValue(Group group, Type type, int fieldIndex) {
        if (group.getFieldRepetitionCount(fieldIndex) == 0) {
            return null;
        }
        if (!type.isPrimitive()) {
            return group.getValueToString(fieldIndex, 0);
        }
        PrimitiveType.PrimitiveTypeName primitiveTypeName = type.asPrimitiveType().getPrimitiveTypeName();
        switch (primitiveTypeName) {
            case INT32:
                return group.getInteger(fieldIndex, 0);
            case INT64:
                return group.getLong(fieldIndex, 0);
            case FLOAT:
                // FLOAT columns are DoubleType columns, so the value is widened to Double.
                return (double) group.getFloat(fieldIndex, 0);
            case DOUBLE:
                return group.getDouble(fieldIndex, 0);
            case BOOLEAN:
                return group.getBoolean(fieldIndex, 0);
            case BINARY:
                Binary binary = group.getBinary(fieldIndex, 0);
                return binary != null ? binary.toStringUsingUTF8() : null;
            default:
                // INT96 and fixed-length byte arrays land here and are rendered by the Group's own
                // string form.
                return group.getValueToString(fieldIndex, 0);
        }
    }

    /**
     * Names come back in schema order, the same order used for row positions and RowMeta fields.
     */
    public static List<String> getColumnNames(MessageType schema) {
        List<String> names = new ArrayList<>(16);
        for (Type type : schema.getFields()) {
            names.add(type.getName());
        }
        return names;
    }
}
