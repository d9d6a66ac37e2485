package kd.fi.cal.common.file.parquet.helper;

import java.util.List;

import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoManager;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;

/**
 * 文件信息助手类
 * 提供文件信息的 CRUD 操作API接口
 * 采用工具类设计模式，不允许实例化
 */
public class FileInfoHelper {
    
    /**
     * One manager is shared by all static methods of this class.
     */
    private static final FileInfoManager MANAGER = new FileInfoManager();
    
    // 私有构造函数
    private FileInfoHelper() {
        // Utility class should not be instantiated
    }
    
    /**
     * 创建文件记录
     * 
     * @param fileInfo 文件信息
     * @return 创建后的文件ID
     */
    public static Long createFileInfo(FileInfoDTO fileInfo) {
        // The returned id is read from the passed DTO after the create. It is the id only if
        // createFileInfo sets it on that same object; otherwise it is whatever the DTO held
        // before, possibly null.
        MANAGER.createFileInfo(fileInfo);
        return fileInfo.getId();
    }
    
    /**
     * 更新文件记录
     * 
     * @param fileInfo 文件信息
     */
    public static void updateFileInfo(FileInfoDTO fileInfo) {
        MANAGER.updateFileInfo(fileInfo);
    }
    
    /**
     * 删除文件记录
     * 
     * @param queryFilter 查询条件
     */
    public static void deleteFileInfo(FileInfoQuery queryFilter) {
        // This is not the soft delete in FileHelper.setFileDelete, which only sets the delete
        // flag. This call goes to the manager's delete.
        MANAGER.deleteFileInfo(queryFilter);
    }
    
    /**
     * 查询文件列表
     * 
     * @param queryFilter 查询条件
     * @return FileInfoDTO 列表
     */
    public static List<FileInfoDTO> getFileInfoList(FileInfoQuery queryFilter) {
        return MANAGER.queryFileInfoList(queryFilter);
    }
    
    /**
     * 查询单个文件信息
     * 
     * @param queryFilter 查询条件
     * @return FileInfoDTO
     */
    public static FileInfoDTO getFileInfo(FileInfoQuery queryFilter) {
        return MANAGER.getFileInfo(queryFilter);
    }
}
