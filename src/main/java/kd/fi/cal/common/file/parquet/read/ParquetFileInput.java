/*
 * Streams rows out of a local Parquet file for the kd.bos.algo engine without loading the whole
 * file. The constructor reads the schema from the file footer and keeps it as text, so the object
 * can be serialized and the schema reparsed lazily afterwards. Each createIterator call may first
 * download the remote copy to the local path, then checks the header magic and opens a
 * ParquetRowIterator. That iterator reads the footer again, builds a page store for one row group
 * at a time and converts each record with ParquetConverter.getGroupValue. Every iterator owns an
 * open RandomAccessFile, and close releases those not yet closed.
 */
package kd.fi.cal.common.file.parquet.read;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.file.FileUtils;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.format.ColumnChunk;
import org.apache.parquet.format.ColumnMetaData;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.RowGroup;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.Util;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetFileInput implements CustomizedInput, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ParquetFileInput.class);

    /**
     * Parquet files start and end with these four bytes; validateParquetFile checks the header
     * copy and readFooter checks the trailing copy.
     */
    private static final byte[] MAGIC = new byte[]{'P', 'A', 'R', '1'};
    private static final int MAGIC_LEN = 4;

    private static final int FOOTER_LEN_SIZE = 4;
    /**
     * The last eight bytes of a file are a four-byte little-endian footer length followed by the
     * magic.
     */
    private static final int FOOTER_TAIL = MAGIC_LEN + FOOTER_LEN_SIZE;

    /**
     * The schema is read from localFilePath in the constructor, so that file must already exist
     * when the object is created, even though createIterator may download it again.
     */
    private final String localFilePath;
    private final String remoteFilePath;
    private final RowMeta rowMeta;
    /**
     * The schema is kept as text instead of as a MessageType so that it survives serialization;
     * getSchema reparses it on demand.
     */
    private final String schemaString;

    /**
     * Because this field is transient, it is null after deserialization and is rebuilt from
     * schemaString on first use.
     */
    private transient MessageType cachedSchema;

    /**
     * The iterators this input created, so that close releases the file handles of those not
     * read to the end.
     */
    private transient List<ParquetRowIterator> iterators;

    public ParquetFileInput(String remoteFilePath, String localFilePath, RowMeta rowMeta) {
        this.localFilePath = localFilePath;
        this.remoteFilePath = remoteFilePath;
        MessageType schema = readSchemaFromFile(localFilePath);
        this.schemaString = schema.toString();
        // A null rowMeta is replaced by one derived from the file's schema. A supplied rowMeta is
        // used as given, while rows are still built with one slot per schema field.
        this.rowMeta = (rowMeta != null) ? rowMeta : ParquetConverter.schemaToRowMeta(schema);
    }


    private MessageType getSchema() {
        if (cachedSchema == null) {
            cachedSchema = MessageTypeParser.parseMessageType(schemaString);
        }
        return cachedSchema;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        try {
            // A database parameter decides whether each iterator first refreshes the local file
            // from remoteFilePath; when the parameter is false, the local file is read as it is.
            Boolean isDownLoadServerFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DOWNLOAD_SERVERFILE);
            if (isDownLoadServerFile ) {
                FileUtils.downLoadFile(remoteFilePath, localFilePath);
            }
            // 创建 Iterator 前先验证文件完整性
            validateParquetFile(localFilePath);
            ParquetRowIterator iterator = new ParquetRowIterator(localFilePath, getSchema());
            if (iterators == null) {
                iterators = new ArrayList<>();
            }
            iterators.add(iterator);
            return iterator;
        } catch (IOException e) {
            // Failures from download, validation or opening are logged and rethrown unchecked,
            // because createIterator cannot declare IOException.
            logger.error("创建 Parquet 迭代器失败: " + localFilePath, e);
            throw new RuntimeException(ResManager.loadKDString("创建 Parquet 迭代器失败:%1$s", "ParquetFileInput_1", "fi-calx-algox", new Object[]{localFilePath}), e);
        }
    }

    /**
     * 验证 Parquet 文件的基本完整性（魔数校验）
     */
    private void validateParquetFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException(ResManager.loadKDString("Parquet 文件不存在:%1$s", "ParquetFileInput_6", "fi-calx-algox", new Object[]{filePath}));
        }
        // Twelve bytes is the minimum: four for the header magic plus the eight-byte tail, and a
        // smaller file cannot hold both.
        if (file.length() < MAGIC_LEN + FOOTER_TAIL) {
            throw new IOException(ResManager.loadKDString("文件大小不足，不是有效的 Parquet 文件:%1$s（大小:%2$s字节）", "ParquetFileInput_7", "fi-calx-algox", new Object[]{filePath, String.valueOf(file.length())}));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // 验证文件头魔数
            byte[] header = new byte[MAGIC_LEN];
            raf.readFully(header);
            // Only the header is checked here; the footer magic is verified when the iterator
            // reads the footer.
            for (int i = 0; i < MAGIC_LEN; i++) {
                if (header[i] != MAGIC[i]) {
                    throw new IOException(ResManager.loadKDString("文件头部魔数不匹配，不是有效的 Parquet 文件:%1$s（可能是文本文件或文件已损坏）", "ParquetFileInput_8", "fi-calx-algox", new Object[]{filePath}));
                }
            }
        }
    }

    /**
     * Closes the file handles of the iterators created here that are still open.
     */
    @Override
    public void close() {
        if (iterators != null) {
            iterators.forEach(ParquetRowIterator::closeQuietly);
            iterators.clear();
        }
    }


    /**
     * The iterator owns its RandomAccessFile. The file is closed when hasNext reaches the end, a
     * row group fails to load or the input is closed.
     */
    private static class ParquetRowIterator implements Iterator<Object[]> {

        private transient RandomAccessFile raf;
        private transient MessageType schema;
        private transient ColumnIOFactory ioFactory;
        private transient List<RowGroup> rowGroups;

        /**
         * This is the index of the next row group to load, not the one being read. The constructor
         * already loads group 0, so the index is 1 once the first rows are available.
         */
        private int currentRowGroupIndex = 0;
        private RecordReader<Group> currentRecordReader;
        /**
         * Counts the rows still unread in the loaded group; hasNext returns true immediately while
         * this is positive.
         */
        private long rowsRemainingInGroup = 0;
        /**
         * Set once the file is closed; after that, hasNext returns false and closeQuietly does
         * nothing.
         */
        private boolean closed = false;

        ParquetRowIterator(String filePath, MessageType schema) throws IOException {
            this.raf = new RandomAccessFile(filePath, "r");
            this.schema = schema;
            this.ioFactory = new ColumnIOFactory();
            // If reading the footer or loading the first group fails, the newly opened file is
            // closed before the exception propagates, since no caller holds the iterator to close
            // it.
            try {
                FileMetaData fileMeta = readFooter(raf);
                this.rowGroups = fileMeta.getRow_groups();
                advanceToNextRowGroup();
            } catch (IOException | RuntimeException e) {
                raf.close();
                throw e;
            }
        }

        @Override
        public boolean hasNext() {
            if (closed) {
                return false;
            }
            if (rowsRemainingInGroup > 0) {
                return true;
            }
            // Row groups with zero rows are skipped. Example: with groups of 0, 3 and 0 rows, once
            // the 3 rows are read the loop loads the last group, finds 0 rows, leaves the loop and
            // closes the file. A file with no row groups ends on the first call.
            while (currentRowGroupIndex < rowGroups.size()) {
                try {
                    advanceToNextRowGroup();
                } catch (IOException e) {
                    closeQuietly();
                    throw new RuntimeException(ResManager.loadKDString("读取 Parquet row group 失败。", "ParquetFileInput_2", "fi-calx-algox", new Object[0]), e);
                }
                if (rowsRemainingInGroup > 0) {
                    return true;
                }
            }
            // 到达流尾：自动关闭文件句柄
            closeQuietly();
            return false;
        }

        @Override
        public Object[] next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // next calls hasNext first, so it also advances across row groups. Each row has one
            // slot per schema field, in schema order.
            Group group = currentRecordReader.read();
            rowsRemainingInGroup--;
            int fieldCount = schema.getFieldCount();
            Object[] row = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                row[i] = ParquetConverter.getGroupValue(group, schema.getType(i), i);
            }
            return row;
        }

        private void advanceToNextRowGroup() throws IOException {
            if (currentRowGroupIndex >= rowGroups.size()) {
                return;
            }
            RowGroup rowGroup = rowGroups.get(currentRowGroupIndex++);
            // A fresh page store and record reader are built for each row group, and reading stops
            // by count through rowsRemainingInGroup.
            RawPageReadStore pageStore = buildPageReadStore(raf, rowGroup, schema);
            MessageColumnIO columnIO = ioFactory.getColumnIO(schema);
            currentRecordReader = columnIO.getRecordReader(pageStore, new GroupRecordConverter(schema));
            rowsRemainingInGroup = rowGroup.getNum_rows();
        }

        private void closeQuietly() {
            if (!closed) {
                closed = true;
                try {
                    raf.close();
                } catch (IOException e) {
                    logger.error("关闭 Parquet 文件失败", e);
                }
            }
        }
    }

    /**
     * Opens the file only long enough to read the footer, so a missing file or bad footer surfaces
     * as an unchecked exception from the constructor.
     */
    private static MessageType readSchemaFromFile(String filePath) {
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            FileMetaData fileMeta = readFooter(raf);
            return schemaFromFooter(fileMeta);
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("读取 Parquet schema 失败:%1$s", "ParquetFileInput_3", "fi-calx-algox", new Object[]{filePath}), e);
        }
    }

    /**
     * Registers one page reader per primitive column chunk under its dotted path; for example,
     * path [a, b] becomes "a.b". Chunks without metadata, chunks with paths the schema does not
     * contain, and chunks of group type are skipped.
     */
    public static RawPageReadStore buildPageReadStore(RandomAccessFile raf,
                                                      RowGroup rowGroup,
                                                      MessageType schema) throws IOException {
        RawPageReadStore store = new RawPageReadStore(rowGroup.getNum_rows());
        for (ColumnChunk chunk : rowGroup.getColumns()) {
            ColumnMetaData meta = chunk.getMeta_data();
            if (meta == null) continue;
            List<String> pathList = meta.getPath_in_schema();
            String[] pathArr = pathList.toArray(new String[0]);
            String dotPath = String.join(".", pathArr);

            if (!schema.containsPath(pathArr)) continue;
            Type fieldType = schema.getType(pathArr);
            if (!fieldType.isPrimitive()) continue;

            PrimitiveType primitiveType = fieldType.asPrimitiveType();
            // When a dictionary page is present it comes first, so the chunk starts at its offset;
            // otherwise the chunk starts at the first data page. The reader covers the chunk's
            // total compressed size from that point.
            long chunkStart = meta.isSetDictionary_page_offset()
                    ? meta.getDictionary_page_offset()
                    : meta.getData_page_offset();

            RawPageReader pageReader = new RawPageReader(
                    raf, chunkStart,
                    meta.getTotal_compressed_size(),
                    meta.getNum_values(),
                    primitiveType);
            store.addPageReader(dotPath, pageReader);
        }
        return store;
    }

    /**
     * Reads the Thrift-encoded FileMetaData from the end of the file. Example: a 1000-byte file
     * has its tail at bytes 992 to 999, and if the length field reads 200, the footer spans bytes
     * 792 to 991.
     */
    public static FileMetaData readFooter(RandomAccessFile raf) throws IOException {
        long fileLen = raf.length();
        // 至少需要：header(4) + 至少一个 row group(0字节) + footer内容(0字节) + 尾部(8字节)
        if (fileLen < MAGIC_LEN + FOOTER_TAIL) {
            throw new IOException(ResManager.loadKDString("Parquet 文件大小不足（%1$s字节），可能是写入未完成或文件已损坏。",
                    "ParquetFileInput_9", "fi-calx-algox", new Object[]{String.valueOf(fileLen)}));
        }
        raf.seek(fileLen - FOOTER_TAIL);
        byte[] tail = new byte[FOOTER_TAIL];
        raf.readFully(tail);
        for (int i = 0; i < MAGIC_LEN; i++) {
            if (tail[FOOTER_LEN_SIZE + i] != MAGIC[i]) {
                throw new IOException(ResManager.loadKDString("Parquet 文件尾部魔数不匹配（文件大小:%1$s字节），可能是写入未完成或文件已损坏。",
                        "ParquetFileInput_4", "fi-calx-algox", new Object[]{String.valueOf(fileLen)}));
            }
        }
        int footerLen = ByteBuffer.wrap(tail, 0, FOOTER_LEN_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        long footerStart = fileLen - FOOTER_TAIL - footerLen;
        byte[] footerBytes = new byte[footerLen];
        raf.seek(footerStart);
        raf.readFully(footerBytes);
        return Util.readFileMetaData(new ByteArrayInputStream(footerBytes));
    }

    /**
     * Rebuilds a MessageType by writing schema text and parsing it. Element 0 is the message root,
     * and every later element is written as one field line of that message, using only its
     * repetition, physical type, length and name. Example: an OPTIONAL DOUBLE element named amount
     * becomes "  optional double amount;", and a FIXED_LEN_BYTE_ARRAY of length 16 named id with
     * no repetition becomes "  required fixed_len_byte_array(16) id;".
     */
    public static MessageType schemaFromFooter(FileMetaData fileMeta) {
        List<SchemaElement> elements = fileMeta.getSchema();
        if (elements == null || elements.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("Parquet footer 中没有 schema 信息。", "ParquetFileInput_5", "fi-calx-algox", new Object[0]));
        }
        SchemaElement root = elements.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("message ").append(root.getName()).append(" {\n");
        for (int i = 1; i < elements.size(); i++) {
            SchemaElement se = elements.get(i);
            String repetition = se.isSetRepetition_type()
                    ? se.getRepetition_type().name().toLowerCase()
                    : "required";
            // An element with no physical type is written as binary. A fixed-length byte array
            // carries its length.
            String typeName = se.isSetType() ? formatTypeName(se.getType()) : "binary";
            sb.append("  ").append(repetition).append(" ")
                    .append(typeName).append(se.isSetType_length() ? "(" + se.getType_length() + ")" : "").append(" ")
                    .append(se.getName()).append(";\n");
        }
        sb.append("}");
        return MessageTypeParser.parseMessageType(sb.toString());
    }

    /**
     * Any other unlisted type falls through to binary.
     */
    private static String formatTypeName(org.apache.parquet.format.Type t) {
        switch (t) {
            case INT32:
                return "int32";
            case INT64:
                return "int64";
            case FLOAT:
                return "float";
            case DOUBLE:
                return "double";
            case BOOLEAN:
                return "boolean";
            case BYTE_ARRAY:
                return "binary";
            case INT96:
                return "int96";
            case FIXED_LEN_BYTE_ARRAY:
                return "fixed_len_byte_array";
            default:
                return "binary";
        }
    }
}
