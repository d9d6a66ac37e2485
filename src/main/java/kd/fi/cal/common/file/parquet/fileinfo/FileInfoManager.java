/*
 * Persists and reads data-file records in table t_cal_datafile, passing values as positional ?
 * parameters on the "cal" route. createFileInfo and updateFileInfo map FileInfoDTO fields to
 * columns in a fixed order. Reads run a SELECT through MapListResultSetHandler, which turns each
 * row into a label-keyed map that mapToDTO converts. deleteFileInfo and queryFileInfoList share
 * appendConditions to build their filters. uploadToRemote and downloadFromRemote load a record by
 * id, call the doUpload or doDownload hook, then write the new path and storage type back through
 * updateFileInfo.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 文件信息管理（增：增/改/删文件信息；查：查文件信息）
 * 使用 DB.xxx 执行SQL
 *
 */
public class FileInfoManager {

    /**
     * The table name is concatenated into every statement; only values go in as ? parameters.
     */
    private static final String TABLE = "t_cal_datafile";
    private static final DBRoute ROUTE = new DBRoute("cal");

    // ==================== 增删改 ====================

    /** 创建文件信息（自动生成ID和创建时间） */
    public void createFileInfo(FileInfoDTO file) {
        // Only a null or zero id triggers generation, which takes one id from the cal_datafile
        // sequence. Any other caller-set id is inserted as is. The DTO is updated in place, so the
        // caller sees the id.
        if (file.getId() == null || file.getId() == 0) {
            Long id = DBServiceHelper.genLongIds("cal_datafile", 1)[0];
            file.setId(id);
        }
        // Creation time is always set here, replacing any value the caller put on the DTO.
        file.setCreatetime(new Date());

        String sql = "INSERT INTO " + TABLE +
                " (fid, fbizkey, fbizmonth, ffilepath, ffilemeta_tag, ffiletype, fdozipdate,  fcreatetime, fzipdate, fstoragetype, fenabledel, ftaskkey, fdescr, ffilename)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Parameters follow the column list position by position: isdelete goes to fenabledel and
        // filemeta to ffilemeta_tag. Adding a column means editing both lists in the same order.
        DB.execute(ROUTE, sql, new Object[]{
                file.getId(),
                file.getBizkey(),
                file.getBizmonth(),
                file.getFilepath(),
                file.getFilemeta(),
                file.getFiletype(),
                file.getDozipdate(),
                file.getCreatetime(),
                file.getZipdate(),
                file.getStoragetype(),
                file.getIsdelete(),
                file.getTaskkey(),
                file.getDescr(),
                file.getFileName()
        });
    }

    /** 更新文件信息（根据主键更新除ID和创建时间外所有字段） */
    public void updateFileInfo(FileInfoDTO file) {
        // fcreatetime and fid are not in the SET list, so the creation time stays as inserted, and
        // the id is the last parameter, for the WHERE clause. Every other column is overwritten,
        // with null where the DTO field is null.
        String sql = "UPDATE " + TABLE +
                " SET fbizkey=?, fbizmonth=?, ffilepath=?, ffilemeta_tag=?, ffiletype=?, " +
                "    fdozipdate=?, fzipdate=?, fstoragetype=?, fenabledel=?, ftaskkey=?, fdescr=?, ffilename=? " +
                " WHERE fid=?";

        DB.execute(ROUTE, sql, new Object[]{
                file.getBizkey(),
                file.getBizmonth(),
                file.getFilepath(),
                file.getFilemeta(),
                file.getFiletype(),
                file.getDozipdate(),
                file.getZipdate(),
                file.getStoragetype(),
                file.getIsdelete(),
                file.getTaskkey(),
                file.getDescr(),
                file.getFileName(),
                file.getId()
        });
    }

    /** 删除文件信息（根据查询条件批量删除，若需逻辑删除请调用 batchSetDeleteFlag ） */
    public void deleteFileInfo(FileInfoQuery query) {
        // WHERE 1=1 lets appendConditions add each condition with AND. When every query field is
        // null no condition is added, and the statement covers all rows of the table.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(TABLE).append(" WHERE 1=1");
        List<Object> params = new ArrayList<>(16);
        appendConditions(sql, params, query);
        DB.execute(ROUTE, sql.toString(), params.toArray());
    }

    /** 批量设置删除标识（逻辑删除，推荐） */
    public void batchSetDeleteFlag(List<Long> ids, String deleteFlag) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // 为防止参数过多，分批处理（每批最多1000个）
        int batchSize = 1000;
        // For example, 2500 ids give the batches [0,1000), [1000,2000) and [2000,2500). Each batch
        // runs its own UPDATE, with the flag as the first parameter followed by up to 1000 ids.
        for (int i = 0; i < ids.size(); i += batchSize) {
            List<Long> batch = ids.subList(i, Math.min(i + batchSize, ids.size()));
            StringBuilder sql = new StringBuilder("UPDATE ").append(TABLE)
                    .append(" SET fenabledel = ? WHERE fid IN (");
            List<Object> params = new ArrayList<>(batch.size() + 1);
            params.add(deleteFlag);
            for (int j = 0; j < batch.size(); j++) {
                if (j > 0) sql.append(",");
                sql.append("?");
                params.add(batch.get(j));
            }
            sql.append(")");
            DB.execute(ROUTE, sql.toString(), params.toArray());
        }
    }

    // ==================== 查询 ====================

    /** 批量查询文件信息（根据查询条件返回列表） */
    public List<FileInfoDTO> queryFileInfoList(FileInfoQuery query) {
        StringBuilder sql = new StringBuilder("SELECT fid, fbizkey, fbizmonth, ffilepath, ffilemeta_tag, ffiletype, fdozipdate, fcreatetime, fzipdate, fstoragetype, fenabledel, ftaskkey, fdescr, ffilename FROM ").append(TABLE).append(" WHERE 1=1");
        List<Object> params = new ArrayList<>(16);
        appendConditions(sql, params, query);

        // Rows come back as column-label maps and are converted one by one. An empty result gives
        // an empty list, never null.
        List<Map<String, Object>> rows = DB.query(ROUTE, sql.toString(), params.toArray(), new MapListResultSetHandler());
        List<FileInfoDTO> list = new ArrayList<>(16);
        for (Map<String, Object> row : rows) {
            list.add(mapToDTO(row));
        }
        return list;
    }

    /** 查询单个文件信息（返回第一条结果，无结果时返回 null） */
    public FileInfoDTO getFileInfo(FileInfoQuery query) {
        List<FileInfoDTO> list = queryFileInfoList(query);
        // The SQL has no ORDER BY, so with several matches the row returned is whichever the
        // database lists first.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<FileInfoDTO> getFileInfos(FileInfoQuery query) {
        return queryFileInfoList(query);
    }

    // ==================== 远程存储辅助方法 ====================

    /**
     * 上传文件到远程存储并更新记录
     */
    public void uploadToRemote(Long fileId) {
        FileInfoDTO file = getFileInfo(FileInfoQuery.builder().id(fileId).build());
        if (file == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("文件信息不存在: %1$s", "FileCompressService_1", "fi-calx-algox", fileId));
        }
        // doUpload runs before any change to the record, so if it throws, the row keeps its old
        // path and storage type.
        String remotePath = doUpload(file.getFilepath());
        file.setFilepath(remotePath);
        file.setStoragetype("1"); // 远程存储
        updateFileInfo(file);
    }

    /**
     * 从远程存储下载文件，将记录的存储类型更新为本地并返回文件路径
     */
    public String downloadFromRemote(Long fileId) {
        FileInfoDTO file = getFileInfo(FileInfoQuery.builder().id(fileId).build());
        if (file == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("文件信息不存在: %1$s", "FileCompressService_1", "fi-calx-algox", fileId));
        }
        // The record is updated only after doDownload returns, so an exception leaves the row
        // unchanged. filepath then holds the local path.
        String localPath = doDownload(file.getFilepath());
        file.setFilepath(localPath);
        file.setStoragetype("0"); // 动态空间（本地）
        updateFileInfo(file);
        return localPath;
    }

    // ==================== 内部方法 ====================

    /**
     * 根据 FileInfoQuery 动态于SQL追加 WHERE 条件
     */
    private void appendConditions(StringBuilder sql, List<Object> params, FileInfoQuery query) {
        // Clauses and parameters are appended in the same order, which keeps each ? aligned with
        // its value. Only id, bizkey, bizmonth, filepath, taskkey, filetype, storagetype,
        // isdelete, descr and fileName can be filtered on, all by equality; dates and filemeta
        // cannot.
        if (query.getId() != null) {
            sql.append(" AND fid = ?");
            params.add(query.getId());
        }
        if (query.getBizkey() != null) {
            sql.append(" AND fbizkey = ?");
            params.add(query.getBizkey());
        }
        if (query.getBizmonth() != null) {
            sql.append(" AND fbizmonth = ?");
            params.add(query.getBizmonth());
        }
        if (query.getFilepath() != null) {
            sql.append(" AND ffilepath = ?");
            params.add(query.getFilepath());
        }

        if (query.getTaskkey() != null) {
            sql.append(" AND ftaskkey = ?");
            params.add(query.getTaskkey());
        }
        if (query.getFiletype() != null) {
            sql.append(" AND ffiletype = ?");
            params.add(query.getFiletype());
        }

        if (query.getStoragetype() != null) {
            sql.append(" AND fstoragetype = ?");
            params.add(query.getStoragetype());
        }
        if (query.getIsdelete() != null) {
            sql.append(" AND fenabledel = ?");
            params.add(query.getIsdelete());
        }
        if (query.getDescr() != null) {
            sql.append(" AND fdescr = ?");
            params.add(query.getDescr());
        }
        if (query.getFileName() != null) {
            sql.append(" AND ffilename = ?");
            params.add(query.getFileName());
        }

    }

    /**
     * 将 Map（ResultSet 行）转换为 FileInfoDTO
     */
    private FileInfoDTO mapToDTO(Map<String, Object> row) {
        FileInfoDTO dto = new FileInfoDTO();
        // Keys are the lowercase column labels from the SELECT list; a label returned in another
        // case yields null. Each cast requires the driver's object type for that column to match
        // the field type, for example Long for fid and Integer for fbizmonth; a different type
        // raises ClassCastException.
        dto.setId((Long) row.get("fid"));
        dto.setBizkey((String) row.get("fbizkey"));
        dto.setBizmonth((Integer) row.get("fbizmonth"));
        dto.setFilepath((String) row.get("ffilepath"));
        dto.setFilemeta((String) row.get("ffilemeta_tag"));
        dto.setFiletype((String) row.get("ffiletype"));
        dto.setDozipdate((Date) row.get("fdozipdate"));
        dto.setCreatetime((Date) row.get("fcreatetime"));
        dto.setZipdate((Date) row.get("fzipdate"));
        dto.setStoragetype((String) row.get("fstoragetype"));
        dto.setIsdelete((String) row.get("fenabledel"));
        dto.setTaskkey((String) row.get("ftaskkey"));
        dto.setDescr((String) row.get("fdescr"));
        dto.setFileName((String) row.get("ffilename"));
        return dto;
    }

    /**
     * 将 ResultSet 转换为 List<Map<String, Object>> 的结果集处理器
     */
    private static class MapListResultSetHandler implements ResultSetHandler<List<Map<String, Object>>> {
        @Override
        public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
            List<Map<String, Object>> list = new ArrayList<>(16);
            ResultSetMetaData meta = rs.getMetaData();
            // The column count is read once from the metadata. JDBC columns are 1-based, so the
            // loop runs from 1 to columnCount.
            int columnCount = meta.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    // Uses the label rather than the name, so SQL aliases become the keys. Two
                    // columns with the same label leave only the later value in the map.
                    String columnLabel = meta.getColumnLabel(i);
                    Object value = rs.getObject(i);
                    row.put(columnLabel, value);
                }
                list.add(row);
            }
            return list;
        }
    }

    // ==================== 远程上传/下载接口（需实现） ====================

    protected String doUpload(String localPath) {
        // The base version throws UnsupportedOperationException with a localized message.
        // uploadToRemote therefore completes only in a subclass that overrides this method to
        // return the remote path.
        throw new UnsupportedOperationException(ResManager.loadKDString("请实现 doUpload，对接实际远程存储。", "FileInfoManager_1", "fi-calx-algox", new Object[0]));
    }

    protected String doDownload(String remotePath) {
        // Also throws in the base class. An override must return the local path that
        // downloadFromRemote stores in the record.
        throw new UnsupportedOperationException(ResManager.loadKDString("请实现 doDownload，对接实际远程存储。", "FileInfoManager_2", "fi-calx-algox", new Object[0]));
    }
}
