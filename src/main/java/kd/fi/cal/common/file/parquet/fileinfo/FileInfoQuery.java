/*
 * Holds optional filter values for file-information queries: ten nullable fields, each with a
 * getter and setter, and a nested Builder that fills them by chaining. The Builder writes straight
 * into one FileInfoQuery it creates up front, so build hands back that same instance rather than a
 * copy. Calling build twice, or calling builder methods after build, changes the query already
 * returned. A field that is never set stays null.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * 文件信息查询参数
 * 使用Builder模式构建，所有字段可为null
 */
public class FileInfoQuery {
    private Long id;
    private String bizkey;
    private Integer bizmonth;
    private String filepath;
    private String taskkey;
    private String filetype;
    private String storagetype;
    /**
     * The delete marker is kept as a String rather than a boolean; FileHelper.setFileDelete marks
     * files deleted by passing "1" as the flag.
     */
    private String isdelete;
    private String descr;
    private String fileName;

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

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getTaskkey() {
        return taskkey;
    }

    public void setTaskkey(String taskkey) {
        this.taskkey = taskkey;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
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

    public void setIsdelete(String isdelete) {
        this.isdelete = isdelete;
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

    /**
     * 获取Builder实例
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder类
     */
    public static class Builder {
        /**
         * The single query instance that every builder method mutates and build returns; it is
         * final, so one builder never produces a second object.
         */
        private final FileInfoQuery query;

        public Builder() {
            this.query = new FileInfoQuery();
        }

        /**
         * Each builder method forwards to the matching setter and returns this, so calls chain;
         * setting a field twice keeps the last value, and passing null clears it.
         */
        public Builder id(Long id) {
            query.setId(id);
            return this;
        }

        public Builder bizkey(String bizkey) {
            query.setBizkey(bizkey);
            return this;
        }

        public Builder bizmonth(Integer bizmonth) {
            query.setBizmonth(bizmonth);
            return this;
        }

        public Builder filepath(String filepath) {
            query.setFilepath(filepath);
            return this;
        }

        public Builder taskkey(String taskkey) {
            query.setTaskkey(taskkey);
            return this;
        }

        public Builder filetype(String filetype) {
            query.setFiletype(filetype);
            return this;
        }

        public Builder storagetype(String storagetype) {
            query.setStoragetype(storagetype);
            return this;
        }

        public Builder isdelete(String isdelete) {
            query.setIsdelete(isdelete);
            return this;
        }

        public Builder descr(String descr) {
            query.setDescr(descr);
            return this;
        }

        public Builder fileName(String fileName) {
            query.setFileName(fileName);
            return this;
        }

        public FileInfoQuery build() {
            return query;
        }
    }
}
