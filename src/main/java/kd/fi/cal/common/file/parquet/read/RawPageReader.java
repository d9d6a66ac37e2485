/*
 * Gives the parquet-column record reader the pages of one column chunk. The constructor reads the
 * chunk's bytes from the shared file in one go. It then walks the thrift page headers, keeping the
 * dictionary page and queuing the V1 data pages with their encodings taken from the headers. After
 * that the record reader takes the dictionary once through readDictionaryPage and drains the data
 * pages in file order through readPage. The file is not touched again after construction.
 */
package kd.fi.cal.common.file.parquet.read;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.format.DataPageHeader;
import org.apache.parquet.format.DictionaryPageHeader;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.Util;
import org.apache.parquet.schema.PrimitiveType;

/**
 * The pages of one uncompressed column chunk: an optional dictionary page and V1 data pages, each
 * a thrift page header followed by its bytes.
 */
public class RawPageReader implements PageReader {

    /**
     * The value count from the footer, returned as given and not recounted from the pages.
     */
    private final long totalValueCount;
    private DictionaryPage dictionaryPage;
    private final Deque<DataPage> dataPages = new ArrayDeque<>();

    public RawPageReader(RandomAccessFile raf, long chunkStart, long totalCompressedSize,
                         long numValues, PrimitiveType type) throws IOException {
        this.totalValueCount = numValues;
        // The whole chunk is read now: raf is shared by every column of the row group, and the
        // record reader pulls pages from the columns in turn.
        byte[] chunk = new byte[Math.toIntExact(totalCompressedSize)];
        raf.seek(chunkStart);
        raf.readFully(chunk);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunk));
        long valuesRead = 0L;
        // Stops once the data pages hold numValues values or the buffer runs out, so bytes after
        // the last needed page are ignored. Example: numValues 100 and pages of 60 and 40 stop
        // after the second page.
        while (valuesRead < numValues && in.available() > 0) {
            PageHeader header = Util.readPageHeader(in);
            // The page bytes are used exactly as stored, with no decompression.
            byte[] bytes = new byte[header.getCompressed_page_size()];
            in.readFully(bytes);
            switch (header.getType()) {
                case DICTIONARY_PAGE:
                    DictionaryPageHeader dictHeader = header.getDictionary_page_header();
                    // The header's uncompressed size is passed on. A second dictionary page would
                    // replace the first.
                    dictionaryPage = new DictionaryPage(BytesInput.from(bytes), header.getUncompressed_page_size(),
                            dictHeader.getNum_values(), toColumn(dictHeader.getEncoding()));
                    break;
                case DATA_PAGE:
                    DataPageHeader dataHeader = header.getData_page_header();
                    // Statistics are left empty for the column type and are not read from the
                    // header.
                    dataPages.add(new DataPageV1(BytesInput.from(bytes), dataHeader.getNum_values(),
                            header.getUncompressed_page_size(), Statistics.createStats(type),
                            toColumn(dataHeader.getRepetition_level_encoding()),
                            toColumn(dataHeader.getDefinition_level_encoding()),
                            toColumn(dataHeader.getEncoding())));
                    valuesRead += dataHeader.getNum_values();
                    break;
                default:
                    // Index pages and V2 data pages are skipped; RawParquetWriter writes neither.
                    break;
            }
        }
    }

    @Override
    public DictionaryPage readDictionaryPage() {
        return dictionaryPage;
    }

    @Override
    public long getTotalValueCount() {
        return totalValueCount;
    }

    /**
     * Returns null when no data page is left.
     */
    @Override
    public DataPage readPage() {
        return dataPages.poll();
    }

    private static Encoding toColumn(org.apache.parquet.format.Encoding encoding) {
        // Converts between the format and column Encoding enums by constant name. A name missing
        // from the column enum throws IllegalArgumentException.
        return Encoding.valueOf(encoding.name());
    }
}
