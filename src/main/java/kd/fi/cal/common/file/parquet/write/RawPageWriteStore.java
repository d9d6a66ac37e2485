/*
 * Buffers one row group's pages in memory as the parquet-column writers produce them. The record
 * writer gets a ColPages for each column through getPageWriter. Each page, data or dictionary, is
 * serialised straight away as a thrift header followed by its raw bytes. RawParquetWriter then
 * takes each column from colPagesMap, and flushTo writes the column's pages as one chunk and
 * returns the sizes and counts the footer needs. Only V1 data pages are accepted. Nothing is
 * compressed, so compressed and uncompressed sizes are always equal.
 */
package kd.fi.cal.common.file.parquet.write;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageWriteStore;
import org.apache.parquet.column.page.PageWriter;
import org.apache.parquet.column.statistics.SizeStatistics;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.format.DataPageHeader;
import org.apache.parquet.format.DictionaryPageHeader;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.PageType;
import org.apache.parquet.format.Util;
import org.apache.parquet.schema.MessageType;

/**
 * RawPageWriteStore
 * 一个 RowGroup 的页缓存：每列一个 ColPages，按页保存 thrift 页头 + 原始字节（V1 数据页，未压缩），
 * 由 RawParquetWriter 逐列 flushTo 到文件。
 */
class RawPageWriteStore implements PageWriteStore {

    // The key is the column path joined with dots, the same key RawParquetWriter looks up.
    final Map<String, ColPages> colPagesMap = new HashMap<>();

    /**
     * Every schema column gets an entry up front, so a column with no pages still flushes as an
     * empty chunk, with size 0 and 0 values.
     */
    RawPageWriteStore(MessageType schema) {
        for (ColumnDescriptor col : schema.getColumns()) {
            colPagesMap.put(String.join(".", col.getPath()), new ColPages());
        }
    }

    @Override
    public PageWriter getPageWriter(ColumnDescriptor path) {
        // A path outside the schema gets a new entry instead of null.
        return colPagesMap.computeIfAbsent(String.join(".", path.getPath()), k -> new ColPages());
    }

    /**
     * footer 所需的一个 column chunk 的数字。两个绝对 offset 由 RawParquetWriter 按文件位置回填。
     */
    static class ColChunkInfo {
        final ColumnDescriptor descriptor;
        // Values of all data pages, nulls included.
        final long totalValues;
        // Every byte of the chunk, page headers included.
        final long totalCompressedSize;
        // Offset of the dictionary page inside the chunk, or -1 when there is none.
        final long dictionaryPageOffset;
        /**
         * Left mutable because flushTo only knows positions inside the chunk; the file positions
         * become known only once the chunk has been written.
         */
        long absoluteStartOffset;
        long dataPageOffset;

        ColChunkInfo(ColumnDescriptor descriptor, long totalValues, long totalCompressedSize,
                     long dictionaryPageOffset) {
            this.descriptor = descriptor;
            this.totalValues = totalValues;
            this.totalCompressedSize = totalCompressedSize;
            this.dictionaryPageOffset = dictionaryPageOffset;
        }
    }

    /**
     * 一列的页：每页是页头字节 + 页字节。字典页在 close 时最后到达，但 flushTo 把它写在最前。
     */
    static class ColPages implements PageWriter {

        /**
         * The dictionary's header and bytes as one array. A second writeDictionaryPage replaces
         * the first.
         */
        private byte[] dictionaryPage;
        private final List<byte[]> dataPages = new ArrayList<>();
        /**
         * Counts data page values only. Dictionary entries are not included.
         */
        private long totalValues = 0L;
        /**
         * Bytes copied so far, headers and the dictionary included. flushTo does not reset it.
         */
        private long memSize = 0L;

        ColChunkInfo flushTo(OutputStream out, ColumnDescriptor col) throws IOException {
            // The size includes every page header. With a dictionary, the chunk starts with it, so
            // the first data page sits at dictionaryPage.length. Example: a 120-byte dictionary
            // and data pages of 300 and 280 bytes give size 700 and dictionary offset 0.
            long size = 0L;
            long dictionaryOffset = -1L;
            if (dictionaryPage != null) {
                dictionaryOffset = 0L;
                out.write(dictionaryPage);
                size += dictionaryPage.length;
            }
            // The pages stay buffered after writing, so a second call would write them again.
            for (byte[] page : dataPages) {
                out.write(page);
                size += page.length;
            }
            return new ColChunkInfo(col, totalValues, size, dictionaryOffset);
        }

        @Deprecated
        @Override
        public void writePage(BytesInput bytesInput, int valueCount, Statistics<?> statistics,
                              Encoding rlEncoding, Encoding dlEncoding, Encoding valuesEncoding) throws IOException {
            // This overload, like the others, ignores the statistics and the row count.
            addDataPage(bytesInput, valueCount, rlEncoding, dlEncoding, valuesEncoding);
        }

        @Override
        public void writePage(BytesInput bytesInput, int valueCount, int rowCount, Statistics<?> statistics,
                              Encoding rlEncoding, Encoding dlEncoding, Encoding valuesEncoding) throws IOException {
            addDataPage(bytesInput, valueCount, rlEncoding, dlEncoding, valuesEncoding);
        }

        // ColumnWriterV1 calls this overload; the interface default throws.
        @Override
        public void writePage(BytesInput bytesInput, int valueCount, int rowCount, Statistics<?> statistics,
                              SizeStatistics sizeStatistics, Encoding rlEncoding, Encoding dlEncoding,
                              Encoding valuesEncoding) throws IOException {
            addDataPage(bytesInput, valueCount, rlEncoding, dlEncoding, valuesEncoding);
        }

        @Override
        public void writePageV2(int rowCount, int nullCount, int valueCount, BytesInput repetitionLevels,
                                BytesInput definitionLevels, Encoding dataEncoding, BytesInput data,
                                Statistics<?> statistics) {
            // Any writer that emits V2 pages fails here. The store can only be paired with the V1
            // column writer.
            throw new UnsupportedOperationException("RawPageWriteStore writes V1 data pages only");
        }

        @Override
        public void writeDictionaryPage(DictionaryPage page) throws IOException {
            // Math.toIntExact rejects pages over Integer.MAX_VALUE bytes.
            int size = Math.toIntExact(page.getBytes().size());
            PageHeader header = new PageHeader(PageType.DICTIONARY_PAGE, size, size);
            header.setDictionary_page_header(new DictionaryPageHeader(page.getDictionarySize(),
                    toFormat(page.getEncoding())));
            dictionaryPage = toPage(header, page.getBytes());
        }

        @Override
        public long getMemSize() {
            // getMemSize and allocatedSize both report the same running total of copied bytes.
            return memSize;
        }

        @Override
        public long allocatedSize() {
            return memSize;
        }

        @Override
        public String memUsageString(String prefix) {
            return prefix + " ColPages " + memSize + " bytes";
        }

        private void addDataPage(BytesInput bytes, int valueCount,
                                 Encoding rlEncoding, Encoding dlEncoding, Encoding valuesEncoding) throws IOException {
            int size = Math.toIntExact(bytes.size());
            // The header sizes count the page body only, not the header bytes that toPage puts in
            // front of it.
            PageHeader header = new PageHeader(PageType.DATA_PAGE, size, size);
            // The thrift constructor's order is value count, values encoding, definition level
            // encoding, repetition level encoding, which is why dlEncoding comes before
            // rlEncoding.
            header.setData_page_header(new DataPageHeader(valueCount,
                    toFormat(valuesEncoding), toFormat(dlEncoding), toFormat(rlEncoding)));
            dataPages.add(toPage(header, bytes));
            totalValues += valueCount;
        }

        /**
         * Copies the page now: the column writer reuses its buffers after the call.
         */
        private byte[] toPage(PageHeader header, BytesInput bytes) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The header is written first so the array reads back as header then body. Example: a
            // 20-byte header and a 100-byte body give a 120-byte array and add 120 to memSize.
            Util.writePageHeader(header, buf);
            bytes.writeAllTo(buf);
            memSize += buf.size();
            return buf.toByteArray();
        }

        private static org.apache.parquet.format.Encoding toFormat(Encoding encoding) {
            // Converts between the column and format Encoding enums by constant name.
            return org.apache.parquet.format.Encoding.valueOf(encoding.name());
        }
    }
}
