package kd.fi.cal.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.write.SyncFileWriter;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class FileUtils {

	/***
	 * 创建文件夹路径
	 * @param path
	 */
	public static void makeDir(String path){
		File tmpDir = new File(path);
		tmpDir.mkdirs();
	}
	
	/**
	 * Deletes only the direct children of path. Files inside subdirectories stay, and so does any
	 * non-empty subdirectory, because File.delete fails on it. A path that does not exist or is
	 * not a directory has nothing to clear.
	 */
	public static void clearPath(String path) {
		File tmpDir = new File(path);
		File[] listFiles = tmpDir.listFiles();
		if (listFiles == null) {
			return;
		}
		for (int i = 0;i<listFiles.length;i++) {
			listFiles[i].delete();
		}
	}
	
	/***
	 * 上传文件
	 * @param fileName 直接写文件名
	 * @param localFilePath 绝对路径
	 * @param serverPath 服务路径
	 * @return
	 * @throws IOException 
	 */
	public static String uploadFile(String fileName,String localFilePath,String serverPath) throws IOException{
		FileService fs = FileServiceFactory.getAttachmentFileService();
		
		// The stream is opened before the server path is built and is closed in the finally block
		// whether or not the upload succeeds.
		FileInputStream in = new FileInputStream(localFilePath);
		//服务器上的完整路径
		if(!serverPath.endsWith("/")) {
			serverPath = serverPath+"/"+fileName;
		}else {
			serverPath = serverPath+fileName;
		}
		FileItem fileItem = new FileItem(fileName,serverPath,in);
		fileItem.setCreateNewFileWhenExists(true);
		String serverUrl = "";
		try{
			//上传
			serverUrl = fs.upload(fileItem);
		}finally{
			in.close();
		}
		// Runs only after the stream is closed and the upload has returned, so a failed upload
		// always keeps the local file.
		Boolean isDelLocalFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DELETE_LOCALFILE);
		if(isDelLocalFile){// 删除本地文件
			File file = new File(localFilePath);
			file.delete();
		}
		return serverUrl;
	}
	
	/**
	 * 按行写文件，每行字段以分号分隔
	 * @param filePath
	 * @param fileName
	 * @param fileValues
	 * @return
	 * @throws Exception
	 */
	public static boolean writeFile(String filePath, String fileName, List<Object[]> fileValues) throws Exception{
		boolean flag = false;
		int lineCount=0;
		
		StringBuilder fileContent = new StringBuilder();
		
		for(Object[] values : fileValues){
			StringBuilder contentLine = new StringBuilder();
			
			for (int i = 0; i < values.length; i++) {
				// Every value, the last included, is followed by ';', and null prints as "null":
				// {1, null} gives "1;null;".
				contentLine.append(values[i]).append(";");
			}
			// A flush happens when lineCount reaches 20. The first write holds 21 lines and later
			// writes 20. Leftover lines are written after the loop.
			if(lineCount<20) {
				fileContent.append(contentLine).append("\n");
				
			}else {
				fileContent.append(contentLine).append("\n");
				
				appentWriteFile(filePath, fileName, fileContent.toString());
				fileContent.setLength(0); // 复用 StringBuilder
				lineCount=0;
				flag=true;
			}
			lineCount++;
		}
		
	    // False only when nothing was written, which means empty input.
	    if (fileContent.length() > 0) {
	        appentWriteFile(filePath, fileName, fileContent.toString());
	        fileContent.setLength(0);
	        flag = true;
	    }
		return flag;
	}

	/**
	 * 写内部数据文件 parquet
	 * @param fileDTO
	 * @param data
	 * @param rowMeta
	 * @return
	 * @throws IOException
	 */
	public static boolean writeFileAsParquet(FileInfoDTO fileDTO, List<Object[]> data, RowMeta rowMeta) throws IOException {
		// Null or empty data returns false without creating a writer, so no file is produced.
		if(data == null || data.isEmpty()){
            return false;
        }
		SyncFileWriter syncFileWriter = new SyncFileWriter();
		return syncFileWriter.write(data, fileDTO, rowMeta);
	}
/**
	 * 写内部数据文件
	 * @param filePath
	 * @param fileName
	 * @param data
	 * @return
	 * @throws IOException 
	 */
	public static boolean writeFileAsParquet(final String filePath, String fileName, DataSet data) throws IOException{
		if(data == null){
			return false;
		}
		// The full path is the directory and the name joined with "/".
		FileInfoDTO fileDTO = FileInfoDTO.builder().filepath(filePath+"/"+fileName).build();
		SyncFileWriter syncFileWriter = new SyncFileWriter();
		return syncFileWriter.write(data, fileDTO);
	}
	/**
	 * 写文件
	 * @param filePath
	 * @param fileName
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static boolean writeFile(String filePath, String fileName, DataSet data) throws Exception{
		boolean flag = false;
		int lineCount=0;
		String[] fieldNames = data.getRowMeta().getFieldNames();
		int buffSize = 20;
		StringBuilder fileContent = new StringBuilder();
		// Same batching as the list overload, with every field read as a string in row-meta order.
		for(Row dr : data){
			StringBuilder contentLine = new StringBuilder();
			
			for (String fieldName : fieldNames) {
				contentLine.append(getValue(dr, fieldName)).append(";");
			}
			
			if(lineCount<buffSize) {
				fileContent.append(contentLine).append("\n");
				
			}else {
				fileContent.append(contentLine).append("\n");
				appentWriteFile(filePath, fileName, fileContent.toString());
				fileContent.setLength(0); // 复用 StringBuilder
				lineCount=0;
				flag=true;
			}
			lineCount++;
		}
		
	    if (fileContent.length() > 0) {
	        appentWriteFile(filePath, fileName, fileContent.toString());
	        fileContent.setLength(0);
	        flag = true;
	    }
		return flag;
	}

	private static String getValue(Row dr, String fieldName) {
		return dr.getString(fieldName);
	}
	
	/***
	 * 生成文件
	 * @param filePath
	 * @param fileName
	 * @param content
	 * @throws Exception
	 */
	public static void appentWriteFile(String filePath,String fileName,String content) throws Exception{
		File file = new File(filePath);
		// Missing directories are created. Append mode keeps existing content, so repeated calls
		// accumulate and a fresh file needs the old one removed first.
		file.mkdirs();
		try (FileWriter writer = new FileWriter(filePath + "/" + fileName,true)) {
            writer.write(content);
        } catch (IOException e) {
			throw new Exception(e);
		}
	}
	/***
	 * 下载文件
	 * @param fileUrl
	 * @param tmpDirPath
	 * @throws IOException 
	 */
	public static void downLoadFile(String fileUrl,String tmpDirPath) throws IOException{
		if(fileUrl ==null){
			return;
		}
		FileService fs = FileServiceFactory.getAttachmentFileService();
		//下载到本地的路径
		File file = new File(tmpDirPath);
		// tmpDirPath is the target file path. mkdirs creates the parents and the leaf as a
		// directory, and delete then removes that leaf, or an older file, so the stream can create
		// a file there.
		file.mkdirs();
		file.delete();
		try (OutputStream out = new FileOutputStream(tmpDirPath)){
			try(InputStream in = fs.getInputStream(fileUrl);) {
				byte[] b = new byte[4096]; 
				int len = 0;
				while ((len = in.read(b)) != -1){
					out.write(b, 0, len);
        		}
			}
		}
	}
	/**
	 * 删除在动态或静态空间存储的文件
	 * @param costaccount
	 * @param period
	 */
	public static void deleteServerFile(Long costaccount,Long period){
		QFilter filter = new QFilter("costaccount.id","=",costaccount);
		filter.and("period.id","=",period);
		try (DataSet dc = QueryServiceHelper.queryDataSet("","calx_datafile","entry.remotepath as remotepath",filter.toArray(),null)) {
			FileService fs = FileServiceFactory.getAttachmentFileService();
			for(Row r: dc){
				// Entries with a null or empty remotepath are skipped.
				if(r.getString("remotepath")==null||r.getString("remotepath").isEmpty() ){
					continue;
				}
				fs.delete(r.getString("remotepath"));
			}
		}
	}
	/**
	 * 删除文件
	 * @param fileFullName
	 */
	public static void deleteServerFile(String fileFullName){
		if(StringUtils.isEmpty(fileFullName)){
			return;
		}
		FileService fs = FileServiceFactory.getAttachmentFileService();
		fs.delete(fileFullName);
	}
}
