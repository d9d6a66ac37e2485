package kd.fi.cal.common.file.parquet.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoManager;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.read.ParquetFileReader;
import kd.fi.cal.common.file.parquet.write.SyncFileWriter;

/**
 * Parquet文件助手类
 * 提供统一的API接口进行Parquet文件的读写操作
 * 采用工具类设计模式，不允许实例化
 */
public class FileHelper {
    
    /**
     * Every write and append call, from any caller, goes through this one static writer instance.
     */
    private static final SyncFileWriter WRITER = new SyncFileWriter();
    
    // 私有构造函数
    private FileHelper() {
        // Utility class should not be instantiated
    }
    
    /**
     * 同步写入DataSet到Parquet文件
     * @param dataSet 要写入的数据集
     * @param fileInfo 文件信息
     * @throws IOException 写入异常
     */
    public static void write(DataSet dataSet, FileInfoDTO fileInfo) throws IOException {
        WRITER.write(dataSet, fileInfo);
    }
    
    /**
     * 同步写入DynamicObject到Parquet文件
     * @param dynamicObject 要写入的单个对象
     * @param fileInfo 文件信息
     * @throws IOException 写入异常
     */
    public static void write(DynamicObject dynamicObject, FileInfoDTO fileInfo) throws IOException {
        WRITER.write(dynamicObject, fileInfo);
    }
    
    /**
     * 同步写入DynamicObjectCollection到Parquet文件
     * @param collection 要写入的对象集合
     * @param fileInfo 文件信息
     * @throws IOException 写入异常
     */
    public static void write(DynamicObjectCollection collection, FileInfoDTO fileInfo) throws IOException {
        WRITER.write(collection, fileInfo);
    }

    /**
     * 将List<Object[]>格式的数据写入Parquet文件
     * @param dataRows 数据行列表
     * @param fileInfo 文件信息
     * @param rowMeta 行元数据
     * @throws IOException 写入异常
     */
    public static void write(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta) throws IOException {
        WRITER.write(dataRows, fileInfo, rowMeta);
    }

    /**
     * 追加写入List<Object[]>格式的数据到Parquet文件，返回文件路径
     * @param dataRows 数据行列表
     * @param fileInfo 原文件信息
     * @param rowMeta 行元数据
     * @return 文件路径
     * @throws IOException 写入异常
     */
    public static String append(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta) throws IOException {
        // Unlike the write overloads, this returns the file path that the writer reports.
        return WRITER.append(dataRows, fileInfo, rowMeta);
    }
    
    /**
     * 读取Parquet文件为DataSet
     * @param filepath 文件路径
     * @param rowMeta 行元数据
     * @return 读取的DataSet
     */
    public static DataSet readAsDataSet(String filepath, RowMeta rowMeta) {
        return ParquetFileReader.readAsDataSet(filepath, rowMeta);
    }
    
    /**
     * 读取Parquet文件为Input
     * @param filepath 文件路径
     * @param rowMeta 行元数据
     * @return 读取的Input
     */
    public static Input readAsInput(String filepath, RowMeta rowMeta) {
        return ParquetFileReader.readAsInput(filepath, rowMeta);
    }
    
    /**
     * 设置文件为删除状态（软删除）
     * 通过查询符合条件的文件，批量将删除标记设为1
     * 
     * @param queryFilter 查询条件
     */
    public static void setFileDelete(FileInfoQuery queryFilter) {
        // Each call creates its own manager, unlike the shared instance in FileInfoHelper.
        FileInfoManager manager = new FileInfoManager();
        // 先查询符合条件的文件列表
        List<FileInfoDTO> fileInfoList = manager.queryFileInfoList(queryFilter);
        // A null or empty match means there is nothing to flag, so no update is issued.
        if (fileInfoList == null || fileInfoList.isEmpty()) {
            return;
        }
        // 收集所有文件ID
        List<Long> ids = new ArrayList<>(fileInfoList.size());
        // Records without an id are skipped. If none has an id, nothing is flagged.
        for (FileInfoDTO fileInfo : fileInfoList) {
            if (fileInfo.getId() != null) {
                ids.add(fileInfo.getId());
            }
        }
        // Matching and flagging are two separate manager calls. A file that starts to match after
        // the query is not flagged by this call.
        if (!ids.isEmpty()) {
            // 批量将删除标记设为1（删除状态）
            manager.batchSetDeleteFlag(ids, "1");
        }
    }
}
