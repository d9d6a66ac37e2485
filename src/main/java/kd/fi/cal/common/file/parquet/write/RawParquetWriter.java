/*
 * Parquet files are written by hand: the leading magic goes out in the constructor, rows are
 * buffered and encoded one row group at a time through the parquet-column record writer into a
 * RawPageWriteStore, and the thrift footer is assembled at close. Each column's page bytes are
 * copied straight to the output stream while `position` counts every byte written, so the offsets
 * recorded in the row group metadata are absolute file positions. `pendingRows`, `rowGroups` and
 * `position` are shared by all steps. Callers must construct, call write any number of times, then
 * call close once; nothing is readable as Parquet until close has written the footer.
 */
package kd.fi.cal.common.file.parquet.write;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.ColumnWriteStore;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.format.ColumnChunk;
import org.apache.parquet.format.ColumnMetaData;
import org.apache.parquet.format.CompressionCodec;
import org.apache.parquet.format.ConvertedType;
import org.apache.parquet.format.Encoding;
import org.apache.parquet.format.FieldRepetitionType;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.RowGroup;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.Util;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * RawParquetWriter
 * 直接输出标准 PAR1 Parquet 文件（V1 数据页，PLAIN 编码）。
 *
 * 工作流程：
 *   write(group) -> 积累到 pendingRows 满 → flushRowGroup()
 *                   RawPageWriteStore.ColPages.flushTo() 直接将页字节
 *                   写入 ByteArrayOutputStream → 统一写入文件输出流
 *   close() -> 写 footer（FileMetaData thrift + 4字节长度 + PAR1）
 */
class RawParquetWriter implements Closeable {

    /**
     * The same four bytes open and end the file; only the leading copy is counted into position,
     * since later offsets never need the trailing one.
     */
    private static final byte[] MAGIC = {'P', 'A', 'R', '1'};

    private final MessageType schema;
    /**
     * Owned by this writer and closed only in close; every byte of the file goes through this
     * stream, so position must be advanced after each write to it.
     */
    private final OutputStream out;
    private final ParquetProperties props;
    private final ColumnIOFactory ioFactory;

    // 暂存待 flush 的行，减少 RawPageWriteStore 重复创建
    private final List<Group> pendingRows = new ArrayList<>();
    // 累积写入的 RowGroup 元数据列表
    private final List<RowGroup> rowGroups = new ArrayList<>();

    // 当前文件写入位置（从文件开头算的绝对偏移，包含 PAR1 magic）
    private long position = 0L;

    /** 每积累多少行 flush 一个 RowGroup */
    private static final int ROW_GROUP_SIZE = 10000;

    /**
     * The file is opened and the magic written immediately, so after construction position is 4
     * and the first row group starts at offset 4.
     */
    RawParquetWriter(String filePath, MessageType schema) throws IOException {
        this.schema = schema;
        this.out = new BufferedOutputStream(new FileOutputStream(filePath));
        this.props = ParquetProperties.builder().build(); // V1 data pages
        this.ioFactory = new ColumnIOFactory();
        writeMagic();
    }

    /**
     * 把一行 Group 积累进 pendingRows；积累达到 ROW_GROUP_SIZE 时 flush 一个 RowGroup。
     */
    void write(Group group) throws IOException {
        // The list keeps the Group object itself, and its values are read only when its row group
        // is flushed.
        pendingRows.add(group);
        // With 25,000 writes, flushes happen at the 10,000th and 20,000th rows and close flushes
        // the last 5,000, giving three row groups.
        if (pendingRows.size() >= ROW_GROUP_SIZE) {
            flushRowGroup();
        }
    }

    /**
     * flush 剩余行并写 footer，最后关闭输出流。
     */
    @Override
    public void close() throws IOException {
        // With no rows ever written, no row group is flushed and the footer lists zero row groups
        // and zero rows. If flushing or the footer fails, the finally block still closes the
        // stream, leaving the file without a valid footer.
        try {
            if (!pendingRows.isEmpty()) {
                flushRowGroup();
            }
            writeFooter();
        } finally {
            out.close();
        }
    }

    // ─── 内部实现 ──────────────────────────────────────────────────

    private void writeMagic() throws IOException {
        out.write(MAGIC);
        // position is the running total of bytes handed to out, and every offset in the metadata
        // is read from it, so any write that skips this update would shift all later offsets.
        position += MAGIC.length;
    }

    /**
     * 把 pendingRows 刷成一个 RowGroup：
     *   1. 用 RawPageWriteStore 存页字节
     *   2. 按列顺序把页字节直接写入 out（同时跟踪 position）
     *   3. 构建 thrift RowGroup 元数据并缓存
     *   4. 清空 pendingRows，准备下个 RowGroup
     */
    private void flushRowGroup() throws IOException {
        if (pendingRows.isEmpty()) {
            return;
        }

        // rowGroupStart = 当前文件写入位置
        long rowGroupStart = position;

        // A fresh page store per row group keeps earlier groups' pages out of this one's column
        // chunks.
        RawPageWriteStore pageWriteStore = new RawPageWriteStore(schema);
        ColumnWriteStore writeStore = props.newColumnWriteStore(schema, pageWriteStore);
        MessageColumnIO columnIO = ioFactory.getColumnIO(schema);
        RecordConsumer recordConsumer = columnIO.getRecordWriter(writeStore);

        for (Group group : pendingRows) {
            recordConsumer.startMessage();
            writeGroup(recordConsumer, group, schema);
            // endMessage already calls the store's endRecord, so one record is counted per row.
            recordConsumer.endMessage();
        }
        // Closing the write store flushes buffered values into the page store, so this must come
        // before colPagesMap is read below.
        writeStore.close();

        // 逐列把页字节写到文件，同时跟踪绝对 offset
        List<RawPageWriteStore.ColChunkInfo> colInfos = flushColumnsToFile(pageWriteStore, rowGroupStart);

        // The row count is taken before the list is cleared; reversing these two lines would
        // record zero rows.
        rowGroups.add(buildRowGroupMeta(colInfos, pendingRows.size(), rowGroupStart));
        pendingRows.clear();
    }

    /**
     * 第一阶段：逐列把页字节写入 out，更新 position（不写 footer）。
     *   返回每列的 ColChunkInfo（包含绝对文件位置 startOffset 和 dataPageOffset）。
     */
    private List<RawPageWriteStore.ColChunkInfo> flushColumnsToFile(
            RawPageWriteStore pageWriteStore, long rowGroupStart) throws IOException {

        List<RawPageWriteStore.ColChunkInfo> result = new ArrayList<>();

        for (ColumnDescriptor col : schema.getColumns()) {
            // Keys join the column path with dots, so path [a, b] becomes "a.b"; this must match
            // the keys the page store uses, or every column falls into the empty branch.
            String key = String.join(".", col.getPath());
            RawPageWriteStore.ColPages cp = pageWriteStore.colPagesMap.get(key);

            // colStart = 该列数据在文件中的绝对位置（flush 前记录）
            long colStart = position;

            // A column with no pages still gets a chunk entry, with zero bytes, at the current
            // position, so the chunk list stays in schema column order.
            if (cp == null) {
                // 空列：零字节数据，仍记录 offset
                RawPageWriteStore.ColChunkInfo info = new RawPageWriteStore.ColChunkInfo(col, 0L, 0L, -1L);
                info.absoluteStartOffset = colStart;
                info.dataPageOffset = colStart;
                result.add(info);
                continue;
            }

            // flush 该列所有页到 buf
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Pages are gathered in memory first so the column's whole byte length is known before
            // it reaches the file.
            RawPageWriteStore.ColChunkInfo info = cp.flushTo(buf, col);

            // 回填绝对 offset
            info.absoluteStartOffset = colStart;          // 从文件开头算的绝对位置
            info.dataPageOffset = colStart;               // 数据页起始 = columnChunk 起始

            // 写到文件
            byte[] colBytes = buf.toByteArray();
            out.write(colBytes);
            // The next column starts right after this one: at position 4 with 120 bytes written,
            // this chunk sits at 4 and the next begins at 124.
            position += colBytes.length;

            result.add(info);
        }
        return result;
    }

    /** 第三阶段：构建 RowGroup thrift 对象 */
    private RowGroup buildRowGroupMeta(List<RawPageWriteStore.ColChunkInfo> colInfos,
                                        int rowCount, long rowGroupStart) {
        List<ColumnChunk> chunks = new ArrayList<>(16);
        long totalBytes = 0;
        for (RawPageWriteStore.ColChunkInfo info : colInfos) {
            ColumnDescriptor desc = info.descriptor;
            List<String> pathList = new ArrayList<>();
            for (String p : desc.getPath()) {
                pathList.add(p);
            }
            // Both the uncompressed and compressed size fields get totalCompressedSize, which is
            // consistent with the UNCOMPRESSED codec, and PLAIN is the only encoding declared for
            // the chunk.
            ColumnMetaData meta = new ColumnMetaData(
                    toFormatType(desc.getPrimitiveType().getPrimitiveTypeName()),
                    Collections.singletonList(Encoding.PLAIN),
                    pathList,
                    CompressionCodec.UNCOMPRESSED,
                    info.totalValues,
                    info.totalCompressedSize,
                    info.totalCompressedSize,
                    info.dataPageOffset                         // 绝对文件位置
            );
            // The dictionary offset is set only when the page store reported a non-negative value;
            // otherwise the field is left unset.
            if (info.dictionaryPageOffset >= 0) {
                // dictionary_page_offset = 字典页的绝对文件位置 = columnChunk 起始
                meta.setDictionary_page_offset(info.absoluteStartOffset);
            }
            ColumnChunk chunk = new ColumnChunk(info.absoluteStartOffset);  // 指向 columnChunk 起始
            chunk.setMeta_data(meta);
            chunks.add(chunk);
            totalBytes += info.totalCompressedSize;
        }
        // total_byte_size is the sum of the chunk sizes, and file_offset equals the first column's
        // start, since rowGroupStart was taken before any column was written.
        RowGroup rg = new RowGroup(chunks, totalBytes, rowCount);
        rg.setFile_offset(rowGroupStart);
        return rg;
    }

    private void writeFooter() throws IOException {
        List<SchemaElement> schemaElements = buildSchemaElements();
        // Version 1 with num_rows summed over the row groups; groups of 10,000 and 5,000 rows give
        // 15,000.
        FileMetaData fileMeta = new FileMetaData(
                1,
                schemaElements,
                rowGroups.stream().mapToLong(RowGroup::getNum_rows).sum(),
                rowGroups);
        ByteArrayOutputStream footerBuf = new ByteArrayOutputStream();
        Util.writeFileMetaData(fileMeta, footerBuf);
        byte[] footerBytes = footerBuf.toByteArray();

        out.write(footerBytes);
        // The footer length goes out as a 4-byte little-endian int right before the closing magic,
        // so a reader finds the footer from the last 8 bytes of the file.
        ByteBuffer lenBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        lenBuf.putInt(footerBytes.length);
        out.write(lenBuf.array());
        out.write(MAGIC);
    }

    private List<SchemaElement> buildSchemaElements() {
        List<SchemaElement> elements = new ArrayList<>();
        // The root element carries the message name and its field count as num_children; elements
        // for primitive fields follow in schema order, each with no children.
        SchemaElement root = new SchemaElement(schema.getName());
        root.setNum_children(schema.getFieldCount());
        elements.add(root);
        for (Type field : schema.getFields()) {
            if (field.isPrimitive()) {
                PrimitiveType pt = field.asPrimitiveType();
                SchemaElement se = new SchemaElement(field.getName());
                se.setType(toFormatType(pt.getPrimitiveTypeName()));
                se.setRepetition_type(toRepetition(field.getRepetition()));
                if (pt.getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY) {
                    se.setType_length(pt.getTypeLength());
                }
                // The annotation (string, date, decimal, ...) goes along as its converted type,
                // and a decimal keeps its scale and precision.
                if (pt.getOriginalType() != null) {
                    // This relies on the two enums sharing constant names; a name missing from
                    // ConvertedType makes valueOf throw IllegalArgumentException.
                    se.setConverted_type(ConvertedType.valueOf(pt.getOriginalType().name()));
                }
                if (pt.getDecimalMetadata() != null) {
                    se.setScale(pt.getDecimalMetadata().getScale());
                    se.setPrecision(pt.getDecimalMetadata().getPrecision());
                }
                elements.add(se);
            }
        }
        return elements;
    }

    // ─── Group 序列化到 RecordConsumer ─────────────────────────────

    private void writeGroup(RecordConsumer consumer, Group group, MessageType type) {
        // Fields are visited in schema order, and each one's index is looked up by name in the
        // same schema.
        for (int i = 0; i < type.getFieldCount(); i++) {
            Type field = type.getType(i);
            String name = field.getName();
            int fieldIndex = type.getFieldIndex(name);
            int valueCount = group.getFieldRepetitionCount(fieldIndex);

            boolean isRequired = field.getRepetition() == Type.Repetition.REQUIRED;
            // A missing OPTIONAL field writes no startField, so the record writer stores a null
            // for it through its definition level; a missing REQUIRED field must still get a value
            // to keep the column aligned with the other columns.
            if (valueCount == 0) {
                if (isRequired) {
                    // REQUIRED 字段缺失 → 用类型默认值补上
                    consumer.startField(name, fieldIndex);
                    writeDefaultPrimitive(consumer, field.asPrimitiveType().getPrimitiveTypeName());
                    consumer.endField(name, fieldIndex);
                }
                // OPTIONAL 字段缺失 → 继续，Parquet 正常：不写该列的值
            } else {
                consumer.startField(name, fieldIndex);
                for (int j = 0; j < valueCount; j++) {
                    if (field.isPrimitive()) {
                        writePrimitive(consumer, group, fieldIndex, j, field.asPrimitiveType().getPrimitiveTypeName());
                    }
                }
                consumer.endField(name, fieldIndex);
            }
        }
    }

    /** 为 REQUIRED 字段提供默认值 */
    private void writeDefaultPrimitive(RecordConsumer consumer, PrimitiveType.PrimitiveTypeName typeName) {
        // Numeric types default to zero and BOOLEAN to false; every other type, including BINARY,
        // INT96 and FIXED_LEN_BYTE_ARRAY, gets Binary.EMPTY.
        switch (typeName) {
            case INT32:   consumer.addInteger(0); break;
            case INT64:   consumer.addLong(0L); break;
            case FLOAT:   consumer.addFloat(0f); break;
            case DOUBLE:  consumer.addDouble(0d); break;
            case BOOLEAN: consumer.addBoolean(false); break;
            default:      consumer.addBinary(Binary.EMPTY); break;
        }
    }

    private void writePrimitive(RecordConsumer consumer, Group group, int fieldIndex, int valueIndex,
                                 PrimitiveType.PrimitiveTypeName typeName) {
        // The default branch reads BINARY, INT96 and FIXED_LEN_BYTE_ARRAY values as Binary; the
        // same switch shape as writeDefaultPrimitive keeps each type on a matching consumer call.
        switch (typeName) {
            case INT32:   consumer.addInteger(group.getInteger(fieldIndex, valueIndex)); break;
            case INT64:   consumer.addLong(group.getLong(fieldIndex, valueIndex)); break;
            case FLOAT:   consumer.addFloat(group.getFloat(fieldIndex, valueIndex)); break;
            case DOUBLE:  consumer.addDouble(group.getDouble(fieldIndex, valueIndex)); break;
            case BOOLEAN: consumer.addBoolean(group.getBoolean(fieldIndex, valueIndex)); break;
            default:      consumer.addBinary(group.getBinary(fieldIndex, valueIndex)); break;
        }
    }

    /**
     * Maps the schema-side primitive name to the thrift enum used in both the column metadata and
     * the schema elements, so the two always agree for a given column.
     */
    private static org.apache.parquet.format.Type toFormatType(PrimitiveType.PrimitiveTypeName name) {
        switch (name) {
            case INT32:   return org.apache.parquet.format.Type.INT32;
            case INT64:   return org.apache.parquet.format.Type.INT64;
            case FLOAT:   return org.apache.parquet.format.Type.FLOAT;
            case DOUBLE:  return org.apache.parquet.format.Type.DOUBLE;
            case BOOLEAN: return org.apache.parquet.format.Type.BOOLEAN;
            // Fixed-width values are written without length prefixes, so they keep their own type.
            case INT96:   return org.apache.parquet.format.Type.INT96;
            case FIXED_LEN_BYTE_ARRAY: return org.apache.parquet.format.Type.FIXED_LEN_BYTE_ARRAY;
            // BINARY is declared as BYTE_ARRAY, matching the binary values written for it.
            default:      return org.apache.parquet.format.Type.BYTE_ARRAY;
        }
    }

    /**
     * Any repetition not matched by the three named cases is written as OPTIONAL.
     */
    private static FieldRepetitionType toRepetition(Type.Repetition r) {
        switch (r) {
            case REQUIRED: return FieldRepetitionType.REQUIRED;
            case OPTIONAL: return FieldRepetitionType.OPTIONAL;
            case REPEATED: return FieldRepetitionType.REPEATED;
            default:       return FieldRepetitionType.OPTIONAL;
        }
    }
}
