/*
 * Exercises Parquet writing and reading through FileUtils, FileHelper, ParquetFileInput and
 * SyncFileWriter, with the file service rooted in a temp directory. A write uploads the file and
 * by default removes the local copy, so reads first download it; keepLocalFiles turns that removal
 * off. The tests cover typed columns, schemas given as filemeta text, files of several row groups,
 * serialized and closed inputs, unreadable files, and append, which either writes a new file or
 * merges old and new rows into a file named after a new record id and drops the old record.
 */
package kd.fi.cal.common.file.parquet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.parquet.format.ConvertedType;
import org.apache.parquet.format.SchemaElement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.file.FileUtils;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.file.parquet.read.ParquetFileInput;
import kd.fi.cal.common.file.parquet.write.SyncFileWriter;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class ParquetFileTest {

    /**
     * One column of each supported type; the first test shows how each comes back on read.
     */
    static final RowMeta META = new RowMeta(new Field[]{new Field("fid", DataType.LongType),
            new Field("qty", DataType.IntegerType), new Field("amt", DataType.BigDecimalType),
            new Field("price", DataType.DoubleType), new Field("flag", DataType.BooleanType),
            new Field("bizdate", DataType.DateType), new Field("name", DataType.StringType)});
    /**
     * Two-column meta shared by the bulk, append and threshold tests.
     */
    static final RowMeta ID_QTY_META = new RowMeta(new Field[]{new Field("fid", DataType.LongType),
            new Field("qty", DataType.IntegerType)});

    @TempDir
    Path dir;
    String w;

    @BeforeEach
    void setUp() {
        Host.reset();
        // The working path ends in a slash, so file names are joined by plain concatenation.
        w = dir + "/w/";
        System.setProperty(FileServiceFactory.ROOT_PROPERTY, dir + "/srv");
    }

    /**
     * Copies each row of a DataSet into an array, reading values by column index.
     */
    static List<Object[]> rows(DataSet ds) {
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[ds.getRowMeta().getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    /**
     * Builds n rows with consecutive ids starting at from and qty of id mod 7; from 1 with n 3
     * gives ids 1, 2 and 3.
     */
    static List<Object[]> idQtyRows(long from, int n) {
        List<Object[]> rows = new ArrayList<>();
        for (long i = from; i < from + n; i++) {
            rows.add(new Object[]{i, (int) i % 7});
        }
        return rows;
    }

    /**
     * Sums the id column so a read can be checked for every row; ids 1 to 5 sum to 15.
     */
    static long sum(List<Object[]> rows) {
        return rows.stream().mapToLong(r -> (Long) r[0]).sum();
    }

    /**
     * Reads the delete-local-file parameter and then sets it false, so later writes and uploads
     * leave the local file in place.
     */
    static void keepLocalFiles() {
        CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DELETE_LOCALFILE);
        CalDbParamServiceHelper.updateParam(CalDbParamConstant.ISDO_DELETE_LOCALFILE, "false", null);
    }

    @Test
    void writesTypedRowsUploadsAndReadsBack() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(new Object[]{100L + i, i, new BigDecimal("12.50"), i * 1.5, i == 0, new Date(1700000000000L + i),
                    i == 0 ? null : "n" + i});
        }
        FileInfoDTO dto = FileInfoDTO.builder().filepath(w).fileName("t1.parquet").build();
        // With default parameters the write returns true, uploads the file and removes the local
        // copy.
        assertTrue(FileUtils.writeFileAsParquet(dto, rows, META));
        assertFalse(new File(w + "t1.parquet").exists());
        // Downloads onto the same local path the write used, since the service mirrors that path.
        FileUtils.downLoadFile(w + "t1.parquet", w + "t1.parquet");
        List<Object[]> back = rows(FileHelper.readAsDataSet(w + "t1.parquet", null));
        assertEquals(5, back.size());
        // On read a BigDecimal comes back as its string 12.50, a Date as epoch milliseconds, and a
        // null string as empty.
        assertArrayEquals(new Object[]{100L, 0, "12.50", 0.0, true, 1700000000000L, ""}, back.get(0));
        assertArrayEquals(new Object[]{104L, 4, "12.50", 6.0, false, 1700000000004L, "n4"}, back.get(4));
        // An empty row list writes nothing and returns false.
        assertFalse(FileUtils.writeFileAsParquet(dto, new ArrayList<>(), META));
    }

    @Test
    void floatFixedWidthAndAnnotatedColumnsReadBackAsDeclared() throws Exception {
        // The filemeta schema text sets the column types, so no RowMeta is passed to the write.
        FileInfoDTO dto = FileInfoDTO.builder().filepath(w).fileName("f.parquet").filemeta("message m { required float ratio;"
                + " required fixed_len_byte_array(3) code; required binary name (UTF8); required int64 amt (DECIMAL(18,2)); }").build();
        FileHelper.write(Arrays.asList(new Object[]{1.5f, "abc", "n1", 1250L}, new Object[]{2.5f, "xyz", "n2", 7L}), dto, null);
        FileUtils.downLoadFile(w + "f.parquet", w + "f.parquet");
        List<Object[]> back = rows(FileHelper.readAsDataSet(w + "f.parquet", null));
        // The float comes back widened to double, the fixed-length and UTF8 columns as strings,
        // and the DECIMAL(18,2) int64 as its raw long 1250, not 12.50.
        assertArrayEquals(new Object[]{1.5d, "abc", "n1", 1250L}, back.get(0));
        assertArrayEquals(new Object[]{2.5d, "xyz", "n2", 7L}, back.get(1));
        try (RandomAccessFile raf = new RandomAccessFile(w + "f.parquet", "r")) {
            // Schema index 0 is the message root, so index 3 is name with UTF8 and index 4 is amt
            // with DECIMAL precision 18 and scale 2.
            List<SchemaElement> schema = ParquetFileInput.readFooter(raf).getSchema();
            assertEquals(ConvertedType.UTF8, schema.get(3).getConverted_type());
            assertEquals(ConvertedType.DECIMAL, schema.get(4).getConverted_type());
            assertEquals(2, schema.get(4).getScale());
            assertEquals(18, schema.get(4).getPrecision());
        }
    }

    @Test
    void fileOfMoreThanOneRowGroupReadsBackWhole() throws Exception {
        // 10,001 rows are written so the file holds more than one row group.
        List<Object[]> rows = idQtyRows(1, 10_001);
        FileHelper.write(rows, FileInfoDTO.builder().filepath(w).fileName("big.parquet").build(), ID_QTY_META);
        String local = dir + "/l/big.parquet";
        FileUtils.downLoadFile(w + "big.parquet", local);
        List<Object[]> back = rows(FileHelper.readAsDataSet(local, ID_QTY_META));
        assertEquals(10_001, back.size());
        assertEquals(sum(rows), sum(back));
        // The last row has id 10001 and qty 10001 mod 7 = 5.
        assertArrayEquals(new Object[]{10_001L, 5}, back.get(10_000));

        // The input streams the row groups; it downloads the server copy first while the switch is on.
        ParquetFileInput input = new ParquetFileInput(w + "big.parquet", local, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(input);
        // Round-trips the input through Java serialization to show it still reads after being
        // shipped.
        input = (ParquetFileInput) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Spoiling the local copy shows the read below takes its data from a fresh download, not
        // from this file.
        Files.write(Path.of(local), new byte[20]);
        assertEquals(sum(rows), sum(rows(Algo.create("t").createDataSet(input))));
        // Closing the input releases an iterator that was not read to the end.
        Iterator<Object[]> it = input.createIterator();
        assertEquals(1L, it.next()[0]);
        input.close();
        // After close the partly read iterator reports no more rows.
        assertFalse(it.hasNext());

        CalDbParamServiceHelper.updateParam(CalDbParamConstant.ISDO_DOWNLOAD_SERVERFILE, "false", null);
        FileUtils.deleteServerFile(w + "big.parquet");
        // With downloading off, deleting the server copy changes nothing: the intact local file
        // still gives all 10,001 rows.
        assertEquals(10_001, rows(Algo.create("t").createDataSet(input)).size());
        Files.write(Path.of(local), new byte[20]);
        // Once the local copy is garbage, creating an iterator fails and the message names the
        // local path.
        RuntimeException e = assertThrows(RuntimeException.class, input::createIterator);
        assertTrue(e.getMessage().contains(local));
    }

    @Test
    void writesDataSetsAndDataObjects() throws Exception {
        for (int i = 1; i <= 3; i++) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bd_material");
            o.set("number", "M" + i);
            o.set("qty", (long) i);
            SaveServiceHelper.save(new DynamicObject[]{o});
        }
        DataSet ds = QueryServiceHelper.queryDataSet("t", "bd_material", "number, qty", null, "number");
        // A DataSet is written with its own columns into the d subfolder.
        assertTrue(FileUtils.writeFileAsParquet(w + "d", "ds.parquet", ds));
        Input in = FileHelper.readAsInput(w + "d/ds.parquet", null);
        // Rows come back in the query's number order, M1 first.
        assertEquals("[M1, 1]", Arrays.toString(rows(Algo.create("t").createDataSet(in)).get(0)));

        // A filemeta schema decides the columns.
        FileInfoDTO dto = FileInfoDTO.builder().filepath(w).fileName("o.parquet")
                .filemeta("message m { optional binary number; optional int32 qty; }").build();
        // Plain data objects are written using the columns of the filemeta schema.
        FileHelper.write(QueryServiceHelper.query("bd_material", "number, qty", null, "number"), dto);
        assertEquals("[M3, 3]", Arrays.toString(rows(FileHelper.readAsDataSet(w + "o.parquet", null)).get(2)));
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject("bd_material");
        one.set("number", "M9");
        FileHelper.write(one, dto);
        // After writing the single object its first row is M9, and the qty it never set reads back
        // as 0.
        assertEquals("[M9, 0]", Arrays.toString(rows(FileHelper.readAsDataSet(w + "o.parquet", null)).get(0)));
        // A column the filemeta schema does not declare is left out.
        FileHelper.write(ds.copy(), FileInfoDTO.builder().filepath(w).fileName("ds1.parquet")
                .filemeta("message m { optional binary number; }").build());
        assertEquals("[M1]", Arrays.toString(rows(FileHelper.readAsDataSet(w + "ds1.parquet", null)).get(0)));
        FileHelper.write(ds.copy(), FileInfoDTO.builder().filepath(w).fileName("ds2.parquet").build());
        // Passing the source RowMeta to readAsInput reads the columns back under those fields.
        DataSet back = Algo.create("t").createDataSet(FileHelper.readAsInput(w + "ds2.parquet", ds.getRowMeta()));
        assertEquals("[M2, 2]", Arrays.toString(rows(back).get(1)));
    }

    @Test
    void readingANonParquetFileFailsWithItsPath() throws Exception {
        String txt = w + "a.txt";
        FileUtils.appentWriteFile(w, "a.txt", "not a parquet file at all");
        // Opening a text file as Parquet already fails in the constructor.
        assertThrows(RuntimeException.class, () -> new ParquetFileInput(txt, txt, null));
        RuntimeException e = assertThrows(RuntimeException.class, () -> FileHelper.readAsDataSet(w + "none", null));
        // A missing file fails too, with its path in the message.
        assertTrue(e.getMessage().contains(w + "none"));
    }

    @Test
    void appendWritesANewFileThenMergesIntoANewOne() throws Exception {
        FileInfoDTO other = FileInfoDTO.builder().bizkey("other").build();
        FileInfoHelper.createFileInfo(other);
        // Appending no rows returns null; the record saved for other is there to show that later
        // merges leave unrelated records alone.
        assertNull(FileHelper.append(new ArrayList<>(), other, ID_QTY_META));
        FileInfoDTO dto = FileInfoDTO.builder().filepath(w).fileName("a.parquet").build();
        // With no existing file, append writes the rows to the given path, returns that path and
        // creates no record.
        assertEquals(w + "a.parquet", FileHelper.append(idQtyRows(1, 3), dto, ID_QTY_META));
        assertNull(FileInfoHelper.getFileInfo(FileInfoQuery.builder().fileName("a.parquet").build()));

        // Local copies are kept so the merge below can read the first file locally.
        keepLocalFiles();
        FileHelper.write(idQtyRows(1, 3), dto, ID_QTY_META);
        Long oldId = FileInfoHelper.createFileInfo(dto);
        // Appending onto a recorded file merges old and new rows into a file named after a new
        // record's id plus .txt and returns that id.
        String newId = FileHelper.append(idQtyRows(4, 2), dto, ID_QTY_META);
        // Ids 1 to 5 sum to 15, so both the three old rows and the two new ones are present.
        assertEquals(15, sum(rows(FileHelper.readAsDataSet(w + newId + ".txt", ID_QTY_META))));
        assertNull(FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(oldId).build()));
        assertEquals(newId + ".txt", FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(Long.valueOf(newId)).build()).getFileName());
        // The old record is gone, the new record names the merged file, and the old server file is
        // deleted.
        assertFalse(new File(dir + "/srv" + w + "a.parquet").exists());

        // A file without a record merges too, and leaves the other records alone.
        FileInfoDTO loose = FileInfoDTO.builder().filepath(w).fileName(newId + ".txt").build();
        String thirdId = FileHelper.append(idQtyRows(6, 1), loose, ID_QTY_META);
        // Ids 1 to 6 sum to 21, so all earlier rows were carried into the third file.
        assertEquals(21, sum(rows(FileHelper.readAsDataSet(w + thirdId + ".txt", ID_QTY_META))));
        // Still two records: other and the one from the latest merge.
        assertEquals(2, FileInfoHelper.getFileInfoList(FileInfoQuery.builder().build()).size());
        assertNotNull(FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(other.getId()).build()));

        // A local copy that cannot be read fails the append and keeps the stored file and its record.
        Files.write(Path.of(w + thirdId + ".txt"), new byte[20]);
        FileInfoDTO third = FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(Long.valueOf(thirdId)).build());
        assertThrows(RuntimeException.class, () -> FileHelper.append(idQtyRows(7, 1), third, ID_QTY_META));
        assertTrue(new File(dir + "/srv" + w + thirdId + ".txt").exists());
        assertEquals(2, FileInfoHelper.getFileInfoList(FileInfoQuery.builder().build()).size());
    }

    @Test
    void appendAtTheSizeThresholdWritesANumberedSibling() throws Exception {
        keepLocalFiles();
        FileInfoDTO dto = FileInfoDTO.builder().filepath(w).fileName("s.parquet").build();
        FileHelper.write(idQtyRows(1, 2), dto, ID_QTY_META);
        FileInfoHelper.createFileInfo(dto);
        SyncFileWriter writer = new SyncFileWriter();
        // With the threshold at zero the existing file counts as full, so append writes the new
        // rows to a numbered sibling instead of merging.
        writer.setAppendFileSizeThreshold(0);
        assertEquals(w + "s_1.parquet", writer.append(idQtyRows(3, 1), dto, ID_QTY_META));
        // The sibling holds only the new row, id 3.
        assertEquals(3, sum(rows(FileHelper.readAsDataSet(w + "s_1.parquet", ID_QTY_META))));
        // Both the original file and the sibling now have records under the same path.
        assertEquals(2, FileInfoHelper.getFileInfoList(FileInfoQuery.builder().filepath(w).build()).size());
    }
}
