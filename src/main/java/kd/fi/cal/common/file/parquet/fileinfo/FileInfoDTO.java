/*
 * Holds one data-file record: identity, business key and month, path, metadata tag, type, zip
 * dates, creation time, storage type, delete flag, task key, description and file name.
 * FileInfoManager writes these fields to t_cal_datafile columns and reads them back, storing
 * isdelete in fenabledel and filemeta in ffilemeta_tag. Instances are filled through setters or
 * the nested Builder. deepCopy gives an independent copy whose Date fields are not shared with the
 * source.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

import java.util.Date;

/**
 * Mutable and without validation: any field may be null. FileInfoManager.createFileInfo treats a
 * null or zero id as unset.
 */
public class FileInfoDTO {

    /** 主键ID */
    private Long id;

    /** 业务标识 */
    private String bizkey;

    /** 业务期间 */
    private Integer bizmonth;

    /** 文件路径 */
    private String filepath;

    /** 文件元数据标签 */
    private String filemeta;

    /** 文件类型 */
    private String filetype;

    /** 压缩日期 */
    private Date dozipdate;

    /** 创建时间 */
    private Date createtime;

    /** 压缩日期（压缩完成时间） */
    private Date zipdate;

    /** 存储类型（0:动态空间（本地服务器）；1:静态空间（远程服务器）） */
    private String storagetype;

    /** 是否删除 */
    private String isdelete;

    /** 任务标识 */
    private String taskkey;

    /** 描述 */
    private String descr;

    /** 文件名称 */
    private String fileName;

    // --------------------- Getter / Setter ---------------------

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizkey() {
        return bizkey;
    }

    public void setBizkey(String bizkey) {
        this.bizkey = bizkey;
    }

    public Integer getBizmonth() {
        return bizmonth;
    }

    public void setBizmonth(Integer bizmonth) {
        this.bizmonth = bizmonth;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * Holds the local path while storagetype is "0" and the remote path while it is "1".
     * FileInfoManager's upload and download helpers always replace it together with storagetype.
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilemeta() {
        return filemeta;
    }

    public void setFilemeta(String filemeta) {
        this.filemeta = filemeta;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public Date getDozipdate() {
        return dozipdate;
    }

    public void setDozipdate(Date dozipdate) {
        this.dozipdate = dozipdate;
    }

    public Date getCreatetime() {
        return createtime;
    }

    /**
     * FileInfoManager.createFileInfo overwrites this with the current time, and its update leaves
     * the column out. A value set here before insert is therefore not kept.
     */
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getZipdate() {
        return zipdate;
    }

    public void setZipdate(Date zipdate) {
        this.zipdate = zipdate;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getIsdelete() {
        return isdelete;
    }

    /**
     * Persisted in the fenabledel column. FileInfoManager.batchSetDeleteFlag changes that column
     * for many rows directly, without loading this DTO.
     */
    public void setIsdelete(String isdelete) {
        this.isdelete = isdelete;
    }

    public String getTaskkey() {
        return taskkey;
    }

    public void setTaskkey(String taskkey) {
        this.taskkey = taskkey;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // --------------------- 拷贝工具 ---------------------

    public FileInfoDTO deepCopy() {
        FileInfoDTO dto = new FileInfoDTO();
        dto.setId(this.id);
        dto.setBizkey(this.bizkey);
        dto.setBizmonth(this.bizmonth);
        dto.setFilepath(this.filepath);
        dto.setFilemeta(this.filemeta);
        dto.setFiletype(this.filetype);
        // Date is mutable, so each date is copied by its millisecond value, and null stays null.
        // The String, Long and Integer fields are immutable and are shared as they are.
        dto.setDozipdate(this.dozipdate != null ? new Date(this.dozipdate.getTime()) : null);
        dto.setCreatetime(this.createtime != null ? new Date(this.createtime.getTime()) : null);
        dto.setZipdate(this.zipdate != null ? new Date(this.zipdate.getTime()) : null);
        dto.setStoragetype(this.storagetype);
        dto.setIsdelete(this.isdelete);
        dto.setTaskkey(this.taskkey);
        dto.setDescr(this.descr);
        dto.setFileName(this.fileName);
        return dto;
    }

    //--------------------------------建造者模式
    /**
     * Builder 实现
     */
    public static Builder builder() {
        // Each call returns a fresh Builder wrapping a new, empty DTO.
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder owns one DTO from its creation, and each fluent method writes straight into
         * it. Date arguments are stored by reference, not copied.
         */
        private final FileInfoDTO dto = new FileInfoDTO();

        public Builder id(Long id) {
            dto.setId(id);
            return this;
        }

        public Builder bizkey(String bizkey) {
            dto.setBizkey(bizkey);
            return this;
        }

        public Builder bizmonth(Integer bizmonth) {
            dto.setBizmonth(bizmonth);
            return this;
        }

        public Builder filepath(String filepath) {
            dto.setFilepath(filepath);
            return this;
        }

        public Builder filemeta(String filemeta) {
            dto.setFilemeta(filemeta);
            return this;
        }

        public Builder filetype(String filetype) {
            dto.setFiletype(filetype);
            return this;
        }

        public Builder dozipdate(Date dozipdate) {
            dto.setDozipdate(dozipdate);
            return this;
        }


        public Builder storagetype(String storagetype) {
            dto.setStoragetype(storagetype);
            return this;
        }

        public Builder isdelete(String isdelete) {
            dto.setIsdelete(isdelete);
            return this;
        }

        public Builder taskkey(String taskkey) {
            dto.setTaskkey(taskkey);
            return this;
        }

        public Builder descr(String descr) {
            dto.setDescr(descr);
            return this;
        }

        public Builder fileName(String fileName) {
            dto.setFileName(fileName);
            return this;
        }

        public FileInfoDTO build() {
            // Returns the same instance each time, not a copy. Calling build twice gives one
            // object, and builder calls made after build still change the DTO already handed out.
            // Use deepCopy when a separate instance is needed.
            return dto;
        }
    }
}
