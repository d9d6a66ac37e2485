/*
 * Serves the column page readers of one row group to the parquet-column record reader. The readers
 * are registered by dotted column path, and getPageReader looks a reader up by the descriptor's
 * path joined the same way.
 */
package kd.fi.cal.common.file.parquet.read;

import java.util.HashMap;
import java.util.Map;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.io.ParquetDecodingException;

/**
 * The pages of one row group, one RawPageReader per column, keyed by the column path joined with
 * dots.
 */
public class RawPageReadStore implements PageReadStore {

    /**
     * The row count from the footer. The record reader reads it through getRowCount.
     */
    private final long rowCount;
    private final Map<String, RawPageReader> pageReaders = new HashMap<>();

    public RawPageReadStore(long rowCount) {
        this.rowCount = rowCount;
    }

    public void addPageReader(String dotPath, RawPageReader pageReader) {
        // Registering the same path again replaces the earlier reader.
        pageReaders.put(dotPath, pageReader);
    }

    @Override
    public PageReader getPageReader(ColumnDescriptor descriptor) {
        // For example, path ["a", "b"] becomes "a.b", which must match the key given to
        // addPageReader.
        String dotPath = String.join(".", descriptor.getPath());
        RawPageReader pageReader = pageReaders.get(dotPath);
        // buildPageReadStore skips chunks it cannot read, so a schema column may have none.
        if (pageReader == null) {
            throw new ParquetDecodingException("No column chunk in this row group for column: " + dotPath);
        }
        return pageReader;
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }
}
