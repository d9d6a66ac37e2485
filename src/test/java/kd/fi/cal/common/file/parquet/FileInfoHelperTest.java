/*
 * Exercises FileInfoHelper's file record store: creating records with generated or given ids,
 * querying by any mix of builder fields, updating, flagging deletion by task and deleting. It also
 * checks FileInfoManager moving a record's file path to a remote store and back through its
 * overridable upload and download hooks. Host is reset before each test so records do not carry
 * over.
 */
package kd.fi.cal.common.file.parquet;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoManager;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;

class FileInfoHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Creates a record with path /d/, a name of bizkey plus month, isdelete 0 and a zip date at
     * epoch zero, and returns the new id.
     */
    static Long create(String bizkey, Integer month, String task) {
        return FileInfoHelper.createFileInfo(FileInfoDTO.builder().bizkey(bizkey).bizmonth(month).taskkey(task)
                .filepath("/d/").fileName(bizkey + month).isdelete("0").dozipdate(new Date(0)).build());
    }

    @Test
    void registersUpdatesFlagsAndDeletesFileRecords() {
        Long id = create("bal", 202401, "task1");
        Long id2 = create("bal", 202402, "task1");
        Long id3 = create("cost", 202401, "task2");
        assertNotNull(id);
        assertNotEquals(id, id2);

        // A query matches on every field set in the builder; bizkey bal with month 202401 picks
        // exactly the first record.
        FileInfoDTO one = FileInfoHelper.getFileInfo(FileInfoQuery.builder().bizkey("bal").bizmonth(202401).build());
        assertEquals(id, one.getId());
        assertEquals("bal202401", one.getFileName());
        // Create time is filled on save and comes back as a Timestamp.
        assertInstanceOf(Timestamp.class, one.getCreatetime());
        assertEquals(0L, one.getDozipdate().getTime());

        one.setStoragetype("1");
        one.setDescr("zipped");
        FileInfoHelper.updateFileInfo(one);
        // The update is stored: a query on the new storage type finds the record with its new
        // description.
        assertEquals("zipped", FileInfoHelper.getFileInfo(FileInfoQuery.builder().storagetype("1").build()).getDescr());

        FileHelper.setFileDelete(FileInfoQuery.builder().taskkey("task1").build());
        FileHelper.setFileDelete(FileInfoQuery.builder().taskkey("none").build());
        // Flagging by task1 marks both of its records with isdelete 1, while the unknown task
        // changes nothing, leaving the task2 record alone at 0.
        assertEquals(2, FileInfoHelper.getFileInfoList(FileInfoQuery.builder().isdelete("1").build()).size());
        assertEquals(id3, FileInfoHelper.getFileInfo(FileInfoQuery.builder().isdelete("0").build()).getId());

        FileInfoHelper.deleteFileInfo(FileInfoQuery.builder().bizkey("bal").bizmonth(202402).build());
        // Deleting by bizkey and month removes just that record, so two of the three remain.
        assertNull(FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(id2).build()));
        assertEquals(2, FileInfoHelper.getFileInfoList(FileInfoQuery.builder().build()).size());
    }

    @Test
    void downloadFetchesTheRemoteFileAndPointsTheRecordAtIt() {
        // These hooks map a local path to remote: plus the path and back, so the record can be
        // followed without a real remote store.
        FileInfoManager remote = new FileInfoManager() {
            @Override
            protected String doUpload(String localPath) {
                return "remote:" + localPath;
            }

            @Override
            protected String doDownload(String remotePath) {
                return remotePath.substring("remote:".length());
            }
        };
        Long id = create("bal", 202401, "task1");
        remote.uploadToRemote(id);
        // Upload replaces the record's file path with what doUpload returned.
        assertEquals("remote:/d/", FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(id).build()).getFilepath());
        assertEquals("/d/", remote.downloadFromRemote(id));
        FileInfoDTO back = FileInfoHelper.getFileInfo(FileInfoQuery.builder().id(id).build());
        assertEquals("/d/", back.getFilepath());
        // Download restores the local path and sets the storage type back to 0.
        assertEquals("0", back.getStoragetype());
    }

    @Test
    void keepsAGivenIdAndReplacesZero() {
        // A non-zero id in the DTO is kept as the record id, while 0 is treated as unset and
        // replaced by a generated one.
        assertEquals(77L, FileInfoHelper.createFileInfo(FileInfoDTO.builder().id(77L).bizkey("k").build()));
        Long id = FileInfoHelper.createFileInfo(FileInfoDTO.builder().id(0L).bizkey("k").build());
        assertNotEquals(0L, id);
        assertEquals(2, FileInfoHelper.getFileInfoList(FileInfoQuery.builder().bizkey("k").build()).size());
    }
}
