/*
 * Writes rows to local Parquet files: it takes the schema from the DTO's filemeta text or infers
 * one from the data, converts each value to its column's primitive type, and hands one Group per
 * row to RawParquetWriter. The four write overloads accept a DataSet, a single DynamicObject, a
 * DynamicObjectCollection or positional Object[] rows; of these, only the Object[] overload
 * uploads the file afterwards. append handles Object[] rows according to the existing local file.
 * A missing file gets the plain write. A file at or over appendFileSizeThreshold gets a sibling
 * file with an _N suffix. A smaller file is read back, merged with the new rows and rewritten
 * under a newly generated id, after which the old file and its record are deleted. Schema
 * resolution, value conversion and path building are shared helpers, and appendFileSizeThreshold
 * is the only mutable field.
 */
package kd.fi.cal.common.file.parquet.write;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.fi.cal.common.file.FileUtils;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.file.parquet.read.ParquetFileReader;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

/**
 * 同步写入接口
 * <p>
 * 支持 DataSet / DynamicObject / DynamicObjectCollection / List<Object[]> 写入 Parquet，
 * 均通过 RawParquetWriter 逐行写入 Group。
 * <p>
 * append 模式：文件小于阈值时读已有文件 + 内存合并覆盖写，否则新建带序号后缀的文件写入。
 */
public class SyncFileWriter
{
    /**
     * 写入 DataSet（优先使用 fileInfoDTO 中的 schema，否则由 buildSchemaFromDataSet 构建）
     *
     * @param dataSet 数据集
     * @param fileInfoDTO 文件元信息
     */
    public Boolean write(DataSet dataSet, FileInfoDTO fileInfoDTO) throws IOException
    {
        // A filemeta text starting with message is parsed as the schema; anything else yields the
        // single-column data placeholder. This call runs before the try, so a parse error escapes
        // without the localized wrapper.
        MessageType schema = resolveSchema(fileInfoDTO);
        // 如果 fileInfoDTO 未指定 schema，尝试从 DataSet 自动构建
        if (isDefaultSchema(schema))
        {
            // isDefaultSchema also matches a filemeta that declares just one column named data, so
            // such a schema is replaced by one inferred from the DataSet's RowMeta, with every
            // column required.
            schema = buildSchemaFromDataSet(dataSet);
        }
        // The path is getFilepath() and getFileName() joined with no separator, and missing local
        // parent directories are created before the writer opens the file.
        String filePath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(filePath);
        // One factory per call builds an empty Group for each row against the final schema.
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        RawParquetWriter writer = null;
        try
        {
            writer = new RawParquetWriter(filePath, schema);
            // Values are read by column name, so the DataSet's column order need not match the
            // schema's; the names are fetched once and reused for every row.
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet)
            {
                Group group = factory.newGroup();
                for (String col : fieldNames)
                {
                    Object value = row.get(col);
                    // A null value leaves the column unset in this row's Group instead of writing
                    // a placeholder.
                    if (value == null)
                    {
                        continue;
                    }
                    // The lookup is a linear scan over the schema's columns, repeated for each
                    // non-null value of each row.
                    Type field = findField(schema, col);
                    if (field == null)
                    {
                        // A column that the filemeta schema lacks has no place in the file and is
                        // left out, as values past the schema width are in the other writers.
                        continue;
                    }
                    // Primitive columns go through addPrimitiveValue for type conversion, while a
                    // group column from a filemeta schema receives the value's toString() as is.
                    if (field.isPrimitive())
                    {
                        addPrimitiveValue(group, col,
                                field.asPrimitiveType().getPrimitiveTypeName(), value);
                    }
                    else
                    {
                        group.add(col, value.toString());
                    }
                }
                // Each DataSet row becomes exactly one Group, including a row whose values are all
                // null.
                writer.write(group);
            }
            // Closing inside the try lets a close failure be wrapped like any other write error;
            // setting the writer to null keeps finally from closing it a second time.
            writer.close();
            writer = null;
        }
        catch (UnsupportedOperationException e)
        {
            // UnsupportedOperationException is rethrown as is. Every other exception is wrapped
            // with a localized message naming the file path, including a NumberFormatException
            // from value parsing.
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    ResManager.loadKDString("DataSet 写入 Parquet 失败:%1$s", "SyncFileWriter_1",
                            "fi-calx-algox", filePath), e);
        }
        finally
        {
            // The writer is still non-null here only when writing failed before the explicit
            // close, and an IOException from this close takes the place of the exception already
            // being thrown.
            if (writer != null)
            {
                writer.close();
            }
        }
        // Returns TRUE whenever no exception escaped, even when the DataSet had no rows.
        return Boolean.TRUE;
    }

    /**
     * 写入 DynamicObject 到 Parquet 文件
     *
     * @param dynamicObject 动态对象
     * @param fileInfoDTO   文件元信息
     * @throws IOException 关闭写入器失败时抛出
     */
    public void write(DynamicObject dynamicObject, FileInfoDTO fileInfoDTO) throws IOException
    {
        MessageType schema = resolveSchema(fileInfoDTO);
        // 如果 fileInfoDTO 未指定 schema，尝试从 DynamicObject 自动构建
        if (isDefaultSchema(schema))
        {
            // Types come from this object's current values, so a property whose value is null
            // becomes a BINARY column.
            schema = buildSchemaFromDynamicObject(dynamicObject);
        }

        String filePath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        RawParquetWriter writer = null;
        try
        {
            writer = new RawParquetWriter(filePath, schema);
            // The file holds exactly this one row; unlike the Object[] overload, nothing is
            // uploaded.
            writer.write(dynamicObjectToGroup(dynamicObject, schema, factory));
            writer.close();
            writer = null;
        }
        catch (Exception e)
        {
            // Every exception is wrapped here, UnsupportedOperationException included, unlike the
            // DataSet and Object[] overloads.
            throw new RuntimeException(
                    ResManager.loadKDString("DynamicObject 写入 Parquet 失败:%1$s", "SyncFileWriter_2",
                            "fi-calx-algox", filePath), e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * 写入 DynamicObjectCollection 到 Parquet 文件
     *
     * @param collection 动态对象集合
     * @param fileInfoDTO 文件元信息
     * @throws IOException 关闭写入器失败时抛出
     */
    public void write(DynamicObjectCollection collection, FileInfoDTO fileInfoDTO)
            throws IOException
    {
        // A null or empty collection returns before any directory or file is touched, so a file
        // already at the path is left as it was.
        if (collection == null || collection.isEmpty())
        {
            return;
        }
        MessageType schema = resolveSchema(fileInfoDTO);
        // 如果 fileInfoDTO 未指定 schema，尝试从 DynamicObjectCollection 的第一行自动构建
        if (isDefaultSchema(schema) && collection != null && !collection.isEmpty())
        {
            // Inference uses only the first element. A property that is null there becomes BINARY
            // for all rows, so a later numeric value in that column is written as its string form.
            schema = buildSchemaFromDynamicObject(collection.get(0));
        }
        String filePath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        RawParquetWriter writer = null;
        try
        {
            writer = new RawParquetWriter(filePath, schema);
            for (DynamicObject obj : collection)
            {
                // Each element is converted against the shared schema by property name; properties
                // the schema lacks are not written.
                writer.write(dynamicObjectToGroup(obj, schema, factory));
            }
            writer.close();
            writer = null;
        }
        catch (Exception e)
        {
            throw new RuntimeException(ResManager.loadKDString(
                    "DynamicObjectCollection 写入 Parquet 失败:%1$s", "SyncFileWriter_3",
                    "fi-calx-algox", filePath), e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * 写入 List<Object[]> 到 Parquet 文件，写完后上传。
     * <p>
     * 按 schema 字段顺序将每行的值写入 Group。
     *
     * @param dataRows    Object[] 行集合
     * @param fileInfoDTO 文件元信息
     * @param rowMeta     行元数据
     */
    public Boolean write(List<Object[]> dataRows, FileInfoDTO fileInfoDTO, RowMeta rowMeta) throws IOException
    {
        // Null or empty input returns FALSE without touching disk, so a caller can tell a no-op
        // from a completed write.
        if (dataRows == null || dataRows.isEmpty())
        {
            return Boolean.FALSE;
        }
        MessageType schema = resolveSchema(fileInfoDTO);
        if (isDefaultSchema(schema))
        {
            // The inferred schema follows RowMeta's field order, which is also the order the
            // positional loop below expects inside each Object[].
            schema = buildSchemaFromRowMeta(rowMeta);
        }
        String filePath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        int fieldCount = schema.getFieldCount();
        RawParquetWriter writer = null;
        try
        {
            writer = new RawParquetWriter(filePath, schema);
            for (Object[] row : dataRows)
            {
                Group group = factory.newGroup();
                // Values are matched to columns by position, and the loop stops at the shorter of
                // schema width and row length. With 5 columns, a 3-element row fills only the
                // first 3 columns, and a 7-element row has its last 2 values dropped.
                for (int i = 0; i < fieldCount && i < row.length; i++)
                {
                    Object value = row[i];
                    if (value == null)
                    {
                        continue;
                    }
                    Type field = schema.getType(i);
                    String colName = field.getName();
                    if (field.isPrimitive())
                    {
                        addPrimitiveValue(group, colName,
                                field.asPrimitiveType().getPrimitiveTypeName(), value);
                    }
                    else
                    {
                        group.add(colName, value.toString());
                    }
                }
                writer.write(group);
            }
            writer.close();
            writer = null;
            // The upload runs only after the writer is closed and receives the file name, the
            // local path and the target directory. No file-info record is created here, unlike
            // writeToPath.
            FileUtils.uploadFile(fileInfoDTO.getFileName(),filePath,fileInfoDTO.getFilepath());
        }
        catch (UnsupportedOperationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    ResManager.loadKDString("List<Object[]> 写入 Parquet 失败:%1$s", "SyncFileWriter_4",
                            "fi-calx-algox", filePath), e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 写入 List&lt;Object[]&gt; 到 Parquet 文件。
     * <p>
     * <b>文件大小判断：</b>
     * <ul>
     *   <li>文件不存在 → 新建写</li>
     *   <li>文件大小 &lt; 阈值 → 读已有数据 + 内存合并，写入新文件并删除旧文件</li>
     *   <li>文件大小 &ge; 阈值 → 新建文件追加写（同路径 {@code _1}, {@code _2} 后缀）</li>
     * </ul>
     *
     * @param dataRows    数据行集合
     * @param fileInfoDTO 文件元信息
     * @param rowMeta     行元数据
     * @return 写入的文件路径；合并覆盖写时为新文件的 id
     */
    public String append(List<Object[]> dataRows, FileInfoDTO fileInfoDTO, RowMeta rowMeta)
            throws IOException
    {
        // Returns null when there are no rows. Otherwise the result is the original path, the
        // suffixed file's path or the new id, depending on the branch taken.
        if (dataRows == null || dataRows.isEmpty())
        {
            return null;
        }
        String originalPath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(originalPath);
        // Existence and size are both checked on the local file at the resolved path.
        File originalFile = new File(originalPath);
        // 文件不存在，直接新建写
        if (!originalFile.exists())
        {
            // The boolean from write is discarded. This branch uploads the file but creates no
            // file-info record, and it returns the path.
            write(dataRows, fileInfoDTO, rowMeta);
            return originalPath;
        }
        // 文件大小 >= 阈值，新建文件追加写
        long originalFileSize = originalFile.length();
        // With the default threshold of 134,217,728 bytes, a 200 MB file takes this branch and a
        // 10 MB file is merged instead.
        if (originalFileSize >= appendFileSizeThreshold)
        {
            // Only a file name comes back, not a full path. resolveFilePath later joins it to
            // getFilepath(). This changes the caller's DTO: it names the new file, and its id is
            // cleared so that the new file's record gets a new id.
            String newFileName = generateAppendFileName(originalPath);
            fileInfoDTO.setFileName(newFileName);
            fileInfoDTO.setId(null);
            // Returns the full path of the suffixed file, which writeToPath resolves from the
            // updated DTO.
            return writeToPath(dataRows, fileInfoDTO, rowMeta);
        }
        // 文件大小 < 阈值，读已有数据 + 内存合并后重新写入
        return mergeAndRewrite(dataRows, fileInfoDTO, rowMeta, originalPath);
    }

    /**
     * 读取已有文件数据，与新数据内存合并后，用 RawParquetWriter 写入新文件。
     */
    private String mergeAndRewrite(List<Object[]> dataRows, FileInfoDTO fileInfoDTO,
            RowMeta rowMeta, String filePath)
    {
        // 1. 读取已有数据（用 ParquetFileReader.readAsDataSet 并逐行收集）
        List<Object[]> existingRows = readExistingRows(filePath, rowMeta);
        // 2. 合并新数据
        List<Object[]> mergedRows = new ArrayList<>(existingRows.size() + dataRows.size());
        // Existing rows come first and new rows after, so the rewritten file keeps the old order
        // with the new rows at the end. The whole old file is held in memory, and only files under
        // the threshold reach this method.
        mergedRows.addAll(existingRows);
        mergedRows.addAll(dataRows);

        // Both lists must use the RowMeta column order, because readExistingRows lays old values
        // out by RowMeta names and overWriteToPath writes them by position.
        return overWriteToPath(mergedRows, fileInfoDTO, rowMeta);
    }

    /**
     * 将 List<Object[]> 写入指定路径的 Parquet 文件（追加模式专用，内部调用）。
     * <p>
     * 写入完成后触发上传并登记文件信息。
     */
    private String writeToPath(List<Object[]> dataRows,
            FileInfoDTO fileInfoDTO, RowMeta rowMeta) throws IOException
    {
        // The schema still comes from the DTO's filemeta, so when one is declared the suffixed
        // file shares the original file's schema.
        MessageType schema = resolveSchema(fileInfoDTO);
        if (isDefaultSchema(schema))
        {
            schema = buildSchemaFromRowMeta(rowMeta);
        }

        String filePath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        int fieldCount = schema.getFieldCount();
        RawParquetWriter writer = null;
        try
        {
            writer = new RawParquetWriter(filePath, schema);
            for (Object[] row : dataRows)
            {
                Group group = factory.newGroup();
                // The positional mapping is the same as in the Object[] write: extra values are
                // dropped and missing trailing columns stay unset.
                for (int i = 0; i < fieldCount && i < row.length; i++)
                {
                    Object value = row[i];
                    if (value == null)
                    {
                        continue;
                    }
                    Type field = schema.getType(i);
                    String colName = field.getName();
                    if (field.isPrimitive())
                    {
                        addPrimitiveValue(group, colName,
                                field.asPrimitiveType().getPrimitiveTypeName(), value);
                    }
                    else
                    {
                        group.add(colName, value.toString());
                    }
                }
                writer.write(group);
            }
            writer.close();
            writer = null;

            //上传文件
            FileUtils.uploadFile(fileInfoDTO.getFileName(),filePath,fileInfoDTO.getFilepath());
            // Unlike the plain write, this branch creates a file-info record for the new file,
            // using the DTO whose id append set to null.
            FileInfoHelper.createFileInfo(fileInfoDTO);
        }
        catch (UnsupportedOperationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    ResManager.loadKDString("List<Object[]> 追加写入 Parquet 失败:%1$s", "SyncFileWriter_5",
                            "fi-calx-algox", filePath), e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
        // Returns the local path of the new file, not an id.
        return filePath;
    }

    /**
     * 将 List<Object[]> 写入以新 id 命名的 Parquet 文件（追加模式专用，内部调用）。
     * <p>
     * 写入完成后上传并登记新文件信息，再删除旧文件及其文件信息。
     *
     * @return 新文件的 id
     */
    private String overWriteToPath(List<Object[]> dataRows, FileInfoDTO oldFileInfoDTO, RowMeta rowMeta)
    {
        // Only a copy is changed, so the caller's DTO keeps the old name and id that are needed
        // below to delete the old file and its record.
        FileInfoDTO fileInfoDTO = oldFileInfoDTO.deepCopy();
        //新建一个dto对象，文件名为新生成的 id
        Long id = DB.genLongId("t_cal_datafile");
        fileInfoDTO.setFileName(id + ".txt");
        fileInfoDTO.setId(id);

        MessageType schema = resolveSchema(fileInfoDTO);
        if (isDefaultSchema(schema))
        {
            schema = buildSchemaFromRowMeta(rowMeta);
        }

        String filePath = resolveFilePath(fileInfoDTO);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        int fieldCount = schema.getFieldCount();
        RawParquetWriter writer = null;
        try
        {
            writer = new RawParquetWriter(filePath, schema);
            for (Object[] row : dataRows)
            {
                Group group = factory.newGroup();
                for (int i = 0; i < fieldCount && i < row.length; i++)
                {
                    Object value = row[i];
                    if (value == null)
                    {
                        continue;
                    }
                    Type field = schema.getType(i);
                    String colName = field.getName();
                    if (field.isPrimitive())
                    {
                        addPrimitiveValue(group, colName,
                                field.asPrimitiveType().getPrimitiveTypeName(), value);
                    }
                    else
                    {
                        group.add(colName, value.toString());
                    }
                }
                writer.write(group);
            }
            writer.close();
            writer = null;

            //上传文件
            FileUtils.uploadFile(fileInfoDTO.getFileName(),filePath,fileInfoDTO.getFilepath());
            FileInfoHelper.createFileInfo(fileInfoDTO);
            // The new file is uploaded and registered before the old one is removed, so a failure
            // in the upload or the registration leaves the old file and its record in place.
            FileUtils.deleteServerFile(resolveFilePath(oldFileInfoDTO));
            // The old record is matched by its path and name as well, so a DTO without an id
            // does not turn this into a delete of every record.
            FileInfoHelper.deleteFileInfo(FileInfoQuery.builder().id(oldFileInfoDTO.getId())
                    .filepath(oldFileInfoDTO.getFilepath()).fileName(oldFileInfoDTO.getFileName()).build());
        }
        catch (UnsupportedOperationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    ResManager.loadKDString("List<Object[]> 追加写入 Parquet 失败:%1$s", "SyncFileWriter_5",
                            "fi-calx-algox", filePath), e);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    // Close errors are swallowed here only on the failure path; the explicit close
                    // inside the try still reports them through the wrapper.
                    writer.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }
        // Returns the new id as text, which callers must not treat as a path.
        return id.toString();
    }

    /**
     * 读取已有 Parquet 文件的全部行到内存 List<Object[]>
     */
    private List<Object[]> readExistingRows(String filePath, RowMeta rowMeta)
    {
        List<Object[]> rows = new ArrayList<>();
        // ParquetFileReader reads the file with the caller's RowMeta, and try-with-resources
        // closes the DataSet once every row is copied.
        try (DataSet ds = ParquetFileReader.readAsDataSet(filePath, rowMeta))
        {
            // A null DataSet yields an empty list, so the merge then writes only the new rows.
            if (ds != null)
            {
                String[] fieldNames = rowMeta.getFieldNames();
                for (Row row : ds)
                {
                    Object[] rowData = new Object[fieldNames.length];
                    for (int i = 0; i < fieldNames.length; i++)
                    {
                        // Values are copied by RowMeta field name into fixed positions, which
                        // gives the column order the positional writers rely on.
                        rowData[i] = row.get(fieldNames[i]);
                    }
                    rows.add(rowData);
                }
            }
        }
        catch (Exception e)
        {
            // 读取失败时，放弃合并并报错，旧文件及其文件信息保持不变
            throw new RuntimeException(
                    ResManager.loadKDString("List<Object[]> 追加写入 Parquet 失败:%1$s", "SyncFileWriter_5",
                            "fi-calx-algox", filePath), e);
        }
        return rows;
    }

    /**
     * 生成追加写入的新文件名（原文件名加 _N 序号后缀）
     */
    private String generateAppendFileName(String originalPath)
    {
        File originalFile = new File(originalPath);
        File parentDir = originalFile.getParentFile();
        String fileName = originalFile.getName();

        // 分离文件名和扩展名
        int dotIndex = fileName.lastIndexOf('.');
        // The split uses the last dot and only when it lies past index 0. So 100.txt gives base
        // 100 and extension .txt, while .data keeps the whole name as base with no extension.
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";

        // 查找已有的 _N 文件
        int nextSeq = 1;
        // Only local files in the original's directory are scanned for existing suffixes.
        if (parentDir != null && parentDir.exists())
        {
            String prefix = baseName + "_";
            File[] existingFiles = parentDir.listFiles(
                    (dir, name) -> name.startsWith(prefix) && name.endsWith(extension));
            if (existingFiles != null)
            {
                for (File f : existingFiles)
                {
                    String fName = f.getName();
                    // The sequence is the text between prefix and extension. With 100_1.txt and
                    // 100_3.txt present, the highest is 3 and the result is 100_4.txt; with none
                    // present, the result is 100_1.txt.
                    String seqStr = fName.substring(prefix.length(),
                            fName.length() - extension.length());
                    try
                    {
                        // Names such as 100_1_1.txt match the prefix but have the suffix 1_1,
                        // which fails to parse and so never counts.
                        int seq = Integer.parseInt(seqStr);
                        if (seq >= nextSeq)
                        {
                            nextSeq = seq + 1;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // 非数字后缀，忽略
                    }
                }
            }
        }
        // The base is the current file name as given, so when that name already carries a suffix,
        // as in 100_2.txt, the next name is 100_2_1.txt.
        return baseName + "_" + nextSeq + extension;
    }

    /** 追加判断的文件大小阈值（字节），默认 128MB */
    private long appendFileSizeThreshold = 128 * 1024 * 1024;

    /**
     * 设置追加判断的文件大小阈值
     *
     * @param thresholdBytes 阈值（字节）
     */
    public void setAppendFileSizeThreshold(long thresholdBytes)
    {
        // No range check is made. A value of 0 or less sends every existing file to the
        // suffixed-file branch, because length() is never negative, and a very large value makes
        // every existing file merge.
        this.appendFileSizeThreshold = thresholdBytes;
    }

    // ==================== Schema 构建 ====================

    /**
     * 根据 RowMeta 构建 Parquet schema
     */
    private static MessageType buildSchemaFromRowMeta(RowMeta rowMeta)
    {
        // Each RowMeta field becomes a required primitive column in RowMeta order, typed by
        // mapToParquetType, inside a message named schema.
        Types.MessageTypeBuilder builder = Types.buildMessage();
        String[] fieldNames = rowMeta.getFieldNames();
        for (String fieldName : fieldNames)
        {
            int idx = rowMeta.getFieldIndex(fieldName);
            // The names come from the same RowMeta, and a name whose index does not resolve is
            // left out of the schema.
            if (idx >= 0)
            {
                Field field = rowMeta.getField(idx);
                builder.required(mapToParquetType(field.getDataType())).named(fieldName);
            }
        }
        return builder.named("schema");
    }

    /**
     * 解析 schema（优先使用 fileInfoDTO，回落到默认单列）
     */
    private MessageType resolveSchema(FileInfoDTO fileInfoDTO)
    {
        // The text is trimmed before the check, and text not starting with message falls back to
        // the placeholder.
        if (fileInfoDTO.getFilemeta() != null && !fileInfoDTO.getFilemeta().isEmpty())
        {
            String filemeta = fileInfoDTO.getFilemeta().trim();
            if (filemeta.startsWith("message"))
            {
                return MessageTypeParser.parseMessageType(filemeta);
            }
        }
        // The placeholder has one required BINARY column named data; callers detect it with
        // isDefaultSchema and replace it with an inferred schema.
        return Types.buildMessage()
                .required(PrimitiveType.PrimitiveTypeName.BINARY).named("data")
                .named("schema");
    }

    /**
     * Matches by shape, not identity: any schema with exactly one field named data counts,
     * including one parsed from filemeta.
     */
    private boolean isDefaultSchema(MessageType schema)
    {
        return schema.getFields().size() == 1
                && schema.getFields().get(0).getName().equals("data");
    }

    /**
     * 从 DataSet 的 RowMeta 自动推导 Parquet schema
     */
    public static MessageType buildSchemaFromDataSet(DataSet dataSet)
    {
        // Builds the same schema as buildSchemaFromRowMeta from the DataSet's RowMeta; it is
        // public and static, so it needs no writer instance.
        Types.MessageTypeBuilder builder = Types.buildMessage();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (String fieldName : fieldNames)
        {
            int idx = dataSet.getRowMeta().getFieldIndex(fieldName);
            if (idx >= 0)
            {
                Field field = dataSet.getRowMeta().getField(idx);
                builder.required(mapToParquetType(field.getDataType())).named(fieldName);
            }
        }
        return builder.named("schema");
    }

    /**
     * 将 DataSet DataType 映射为 Parquet PrimitiveTypeName
     */
    private static PrimitiveType.PrimitiveTypeName mapToParquetType(DataType dataType)
    {
        // Dates map to INT64 so that addPrimitiveValue can store them as epoch milliseconds.
        // BigDecimal maps to BINARY and is stored as its plain string, keeping every digit, and no
        // Parquet decimal annotation is added.
        if (dataType == DataType.IntegerType)
        {
            return PrimitiveType.PrimitiveTypeName.INT32;
        }
        if (dataType == DataType.LongType)
        {
            return PrimitiveType.PrimitiveTypeName.INT64;
        }
        if (dataType == DataType.DoubleType)
        {
            return PrimitiveType.PrimitiveTypeName.DOUBLE;
        }
        if (dataType == DataType.BooleanType)
        {
            return PrimitiveType.PrimitiveTypeName.BOOLEAN;
        }
        if (dataType == DataType.BigDecimalType)
        {
            return PrimitiveType.PrimitiveTypeName.BINARY;
        }
        if (dataType == DataType.DateType)
        {
            return PrimitiveType.PrimitiveTypeName.INT64;
        }
        return PrimitiveType.PrimitiveTypeName.BINARY; // 其余类型（如 StringType）
    }

    /**
     * 从 DynamicObject 自动推导 Parquet schema
     */
    private MessageType buildSchemaFromDynamicObject(DynamicObject dynamicObject)
    {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        // A null object yields the single-column placeholder schema.
        if (dynamicObject == null)
        {
            return builder
                    .required(PrimitiveType.PrimitiveTypeName.BINARY).named("data")
                    .named("schema");
        }
        // Columns follow the property order of the object's type, and each column is required.
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType()
                .getProperties())
        {
            String fieldName = property.getName();
            Object value = dynamicObject.get(fieldName);
            PrimitiveType.PrimitiveTypeName type;
            if (value instanceof Double || value instanceof Float)
            {
                type = PrimitiveType.PrimitiveTypeName.DOUBLE;
            }
            else if (value instanceof Long || value instanceof Integer)
            {
                type = PrimitiveType.PrimitiveTypeName.INT64;
            }
            else if (value instanceof Boolean)
            {
                type = PrimitiveType.PrimitiveTypeName.BOOLEAN;
            }
            else if (value instanceof Date)
            {
                type = PrimitiveType.PrimitiveTypeName.INT64;
            }
            else if (value instanceof BigDecimal)
            {
                type = PrimitiveType.PrimitiveTypeName.BINARY;
            }
            else
            {
                // Null values and any other runtime type fall to BINARY and are later written via
                // toString().
                type = PrimitiveType.PrimitiveTypeName.BINARY;
            }
            builder.required(type).named(fieldName);
        }
        return builder.named("schema");
    }

    // ==================== 通用辅助 ====================

    private Type findField(MessageType schema, String name)
    {
        // The match is exact and case-sensitive, and null comes back when no column has the name.
        for (Type f : schema.getFields())
        {
            if (f.getName().equals(name))
            {
                return f;
            }
        }
        return null;
    }

    /**
     * 将 Java 值添加到 Group（根据 PrimitiveTypeName 类型转换）
     */
    private void addPrimitiveValue(Group group, String col,
            PrimitiveType.PrimitiveTypeName typeName, Object value)
    {
        // Conversion follows the column's declared type, not the value's class.
        switch (typeName)
        {
        case INT32:
            if (value instanceof Number)
            {
                // Numbers are narrowed with intValue(), so 3.9 becomes 3 and a long outside int
                // range wraps.
                group.add(col, ((Number) value).intValue());
            }
            else
            {
                // Strings must be plain integers; 3.0 throws NumberFormatException, which the
                // calling writer wraps.
                group.add(col, Integer.parseInt(value.toString()));
            }
            break;
        case INT64:
            if (value instanceof Date)
            {
                // A Date, including its subclass java.sql.Timestamp, is stored as epoch
                // milliseconds.
                group.add(col, ((Date) value).getTime());
            }
            else if (value instanceof Number)
            {
                group.add(col, ((Number) value).longValue());
            }
            else
            {
                // Any other value goes through date-string parsing, which also accepts plain
                // digits, so the text 42 is stored as 42.
                group.add(col, parseDateStringToMillis(value.toString()));
            }
            break;
        // No schema built in this class uses FLOAT, so this branch serves only schemas parsed from
        // filemeta.
        case FLOAT:
            if (value instanceof Number)
            {
                group.add(col, ((Number) value).floatValue());
            }
            else
            {
                group.add(col, Float.parseFloat(value.toString()));
            }
            break;
        case DOUBLE:
            if (value instanceof Number)
            {
                group.add(col, ((Number) value).doubleValue());
            }
            else
            {
                group.add(col, Double.parseDouble(value.toString()));
            }
            break;
        case BOOLEAN:
            if (value instanceof Boolean)
            {
                group.add(col, (Boolean) value);
            }
            else
            {
                // Boolean.parseBoolean gives true only for true in any letter case, so 1 or yes is
                // stored as false.
                group.add(col, Boolean.parseBoolean(value.toString()));
            }
            break;
        case BINARY:
        // BINARY and any type without its own branch, such as INT96, receive the value's string
        // form.
        default:
            if (value instanceof BigDecimal)
            {
                // toPlainString avoids exponent notation, so 1E+3 is stored as 1000.
                group.add(col, ((BigDecimal) value).toPlainString());
            }
            else
            {
                group.add(col, value.toString());
            }
            break;
        }
    }

    /** 将字符串解析为毫秒时间戳（支持 Timestamp、yyyy-MM-dd 格式及 long 数值） */
    private long parseDateStringToMillis(String text)
    {
        // Three attempts are made in order and the first success wins; when all fail, the
        // NumberFormatException from the last attempt propagates.
        try
        {
            // 尝试 java.sql.Timestamp 格式（yyyy-MM-dd HH:mm:ss[.fffffffff]）
            return Timestamp.valueOf(text).getTime();
        }
        catch (IllegalArgumentException e)
        {
            // Timestamp.valueOf needs a time part, so a day-only text lands here and is read as
            // midnight in the JVM's default time zone.
            try
            {
                // 尝试 yyyy-MM-dd 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // A new SimpleDateFormat per call means no instance is shared between threads. It
                // is lenient by default and parses a leading match only, so any text after the day
                // part is ignored.
                return sdf.parse(text).getTime();
            }
            catch (Exception e2)
            {
                // 回退：尝试解析为 long
                return Long.parseLong(text);
            }
        }
    }

    /**
     * Builds one Group by walking the schema's columns and reading each one by name from the
     * object. Null values stay unset, and every column goes through addPrimitiveValue as a
     * primitive.
     */
    private Group dynamicObjectToGroup(DynamicObject obj, MessageType schema,
            SimpleGroupFactory factory)
    {
        Group group = factory.newGroup();
        for (Type field : schema.getFields())
        {
            String name = field.getName();
            Object value = obj.get(name);
            if (value == null)
            {
                continue;
            }
            addPrimitiveValue(group, name, field.asPrimitiveType().getPrimitiveTypeName(), value);
        }
        return group;
    }

    /**
     * Joins directory and name with no separator added, so getFilepath must end with one: dir/
     * plus 100.txt gives dir/100.txt. A null or empty name returns the directory text alone.
     */
    private String resolveFilePath(FileInfoDTO fileInfoDTO)
    {
        String path = fileInfoDTO.getFilepath();
        String name = fileInfoDTO.getFileName();
        if (name != null && !name.isEmpty())
        {
            return path+name;
        }
        return path;
    }

    /**
     * A path with no parent part, such as a bare file name, skips directory creation, and the
     * boolean from mkdirs is not checked.
     */
    private void ensureParentDirs(String filePath)
    {
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
    }
}
