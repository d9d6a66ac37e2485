/*
 * Exercises FileUtils against a temp directory and a file service rooted under it through a system
 * property: writing rows and DataSets as text lines, appending, clearing a directory's direct
 * children, uploading, downloading and deleting service files, and deleting the stored files
 * recorded for one cost account and period. Before each test Host is reset and the service root
 * points at a fresh srv folder.
 */
package kd.fi.cal.common.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

class FileUtilsTest {

    @TempDir
    Path dir;
    String w;
    File srv;

    @BeforeEach
    void setUp() {
        Host.reset();
        w = dir.resolve("w").toString();
        srv = dir.resolve("srv").toFile();
        // The file service keeps a remote path under this root, so /srv/cal/c.txt lands at
        // srv/srv/cal/c.txt inside the temp dir.
        System.setProperty(FileServiceFactory.ROOT_PROPERTY, srv.getPath());
    }

    /**
     * Builds a record of the given entity from alternating field name and value arguments and
     * saves it; an odd-length list fails on the missing value.
     */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    void writesTextRowsInBatchesAndAppends() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            rows.add(new Object[]{i, i % 2 == 0 ? null : "x"});
        }
        assertTrue(FileUtils.writeFile(w, "a.txt", rows));
        List<String> lines = Files.readAllLines(Path.of(w, "a.txt"));
        // All 45 rows reach the file as one line each, every value followed by a semicolon and a
        // null written as the text null.
        assertEquals(45, lines.size());
        assertEquals("0;null;", lines.get(0));
        assertEquals("44;null;", lines.get(44));

        DataSetBuilder b = Algo.create("t").createDataSetBuilder(new RowMeta(new Field[]{
                new Field("no", DataType.StringType), new Field("qty", DataType.IntegerType)}));
        b.append(new Object[]{"A", 3});
        assertTrue(FileUtils.writeFile(w, "b.txt", b.build()));
        // appentWriteFile adds to the end of the existing file instead of replacing it.
        FileUtils.appentWriteFile(w, "b.txt", "end\n");
        assertEquals(Arrays.asList("A;3;", "end"), Files.readAllLines(Path.of(w, "b.txt")));

        // An empty row list returns false and creates no file.
        assertFalse(FileUtils.writeFile(w, "c.txt", Collections.emptyList()));
        assertFalse(new File(w, "c.txt").exists());
    }

    @Test
    void clearPathRemovesOnlyDirectChildren() throws Exception {
        // makeDir creates the missing parent a as well.
        FileUtils.makeDir(w + "/a/b");
        FileUtils.appentWriteFile(w + "/a", "f.txt", "1");
        FileUtils.appentWriteFile(w + "/a/b", "g.txt", "1");
        // Only the file directly in a is removed; subdirectory b and its contents survive.
        FileUtils.clearPath(w + "/a");
        assertArrayEquals(new String[]{"b"}, new File(w, "a").list());
        assertTrue(new File(w, "a/b/g.txt").exists());
        // A directory not made yet has nothing to clear.
        FileUtils.clearPath(w + "/none");
        assertFalse(new File(w, "none").exists());
    }

    @Test
    void uploadsDownloadsAndDeletesOnFileService() throws Exception {
        FileUtils.appentWriteFile(w, "c.txt", "v1");
        // uploadFile returns the service path joined from directory and name and, by default,
        // deletes the local file afterwards.
        assertEquals("/srv/cal/c.txt", FileUtils.uploadFile("c.txt", w + "/c.txt", "/srv/cal"));
        assertFalse(new File(w, "c.txt").exists());
        // With the parameter off the local file stays, and a second upload replaces the first.
        CalDbParamServiceHelper.updateParam(CalDbParamConstant.ISDO_DELETE_LOCALFILE, "false", null);
        FileUtils.appentWriteFile(w, "c.txt", "v2");
        // The trailing slash on the directory still lands on /srv/cal/c.txt, as the download below
        // reads v2.
        FileUtils.uploadFile("c.txt", w + "/c.txt", "/srv/cal/");
        assertTrue(new File(w, "c.txt").exists());

        String local = w + "/dl/sub/c.txt";
        // Download creates the missing dl/sub folders for the local file.
        FileUtils.downLoadFile("/srv/cal/c.txt", local);
        assertEquals("v2", Files.readString(Path.of(local)));
        // A null remote path and an empty one are ignored without throwing.
        FileUtils.downLoadFile(null, local);
        FileUtils.deleteServerFile("");
        FileUtils.deleteServerFile("/srv/cal/c.txt");
        assertFalse(new File(srv, "srv/cal/c.txt").exists());
        // Deleting the service file leaves the downloaded local copy in place.
        assertTrue(new File(local).exists());
    }

    @Test
    void deletesStoredFilesOfOneAccountAndPeriod() throws Exception {
        DynamicObject acct = save("cal_bd_costaccount", "id", 1L);
        DynamicObject p2 = save("bd_period", "id", 2L);
        DynamicObject p3 = save("bd_period", "id", 3L);
        for (Object[] f : new Object[][]{{p2, "/srv/a"}, {p3, "/srv/b"}}) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("calx_datafile");
            o.set("costaccount", acct);
            o.set("period", f[0]);
            // Each record also gets an entry with a blank remotepath, which deletion passes over
            // without failing.
            o.getDynamicObjectCollection("entry").addNew().set("remotepath", f[1]);
            o.getDynamicObjectCollection("entry").addNew().set("remotepath", "");
            SaveServiceHelper.save(new DynamicObject[]{o});
            // substring(5) drops the /srv/ prefix, so the file for remote path /srv/a lands at
            // srv/srv/a, where the service keeps it.
            FileUtils.appentWriteFile(srv.getPath() + "/srv", ((String) f[1]).substring(5), "x");
        }
        // Only files of records for account 1 and period 2 are removed; the period 3 file stays.
        FileUtils.deleteServerFile(1L, 2L);
        assertFalse(new File(srv, "srv/a").exists());
        assertTrue(new File(srv, "srv/b").exists());
    }
}
