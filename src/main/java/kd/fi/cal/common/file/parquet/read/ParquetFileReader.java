/*
 * Loads a whole local Parquet file into memory and hands it on as a DataSet or an Input.
 * readGroups opens the file read-only and decodes the footer and schema through ParquetFileInput.
 * For each row group it builds a RawPageReadStore and pulls records through the parquet-column
 * record reader, turning each one into a Group. The Groups and the schema then go to
 * ParquetConverter for conversion. Every record is held in the list at once, so memory grows with
 * file size.
 */
package kd.fi.cal.common.file.parquet.read;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.resource.ResManager;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.RowGroup;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;

/**
 * Reads a whole local Parquet file into memory, one row group after another, with the footer and
 * page stores of ParquetFileInput.
 */
public class ParquetFileReader {

    private ParquetFileReader() {
    }

    /**
     * When rowMeta is null, it is derived from the file schema.
     */
    public static DataSet readAsDataSet(String filepath, RowMeta rowMeta) {
        List<Group> groups = new ArrayList<>();
        MessageType schema = readGroups(filepath, groups);
        return ParquetConverter.groupsToDataSet(groups, schema, rowMeta);
    }

    public static Input readAsInput(String filepath, RowMeta rowMeta) {
        List<Group> groups = new ArrayList<>();
        MessageType schema = readGroups(filepath, groups);
        // With no rowMeta, the row layout comes from the schema alone. Otherwise the DataSet is
        // built with the given rowMeta, and the same rowMeta describes the Input.
        if (rowMeta == null) {
            return ParquetConverter.groupsToInput(groups, schema);
        }
        return new DataSetInput(ParquetConverter.groupsToDataSet(groups, schema, rowMeta), rowMeta);
    }

    /**
     * Adds every record of the file to groups and returns the file schema.
     */
    private static MessageType readGroups(String filepath, List<Group> groups) {
        // The file closes when reading ends. The Groups stay usable because each RawPageReader
        // copies its chunk into memory when it is built.
        try (RandomAccessFile raf = new RandomAccessFile(filepath, "r")) {
            FileMetaData fileMeta = ParquetFileInput.readFooter(raf);
            MessageType schema = ParquetFileInput.schemaFromFooter(fileMeta);
            // The column IO depends only on the schema, so one instance serves every row group.
            MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
            for (RowGroup rowGroup : fileMeta.getRow_groups()) {
                RawPageReadStore pageStore = ParquetFileInput.buildPageReadStore(raf, rowGroup, schema);
                RecordReader<Group> recordReader = columnIO.getRecordReader(pageStore, new GroupRecordConverter(schema));
                // Exactly num_rows records are read from each row group, taken from the footer.
                for (long i = 0; i < rowGroup.getNum_rows(); i++) {
                    groups.add(recordReader.read());
                }
            }
            return schema;
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("读取 Parquet 文件失败:%1$s", "ParquetFileReader_1", "fi-calx-algox", new Object[]{filepath}), e);
        }
    }
}
