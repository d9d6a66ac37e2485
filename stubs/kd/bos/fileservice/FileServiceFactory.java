// Stand-in for the host platform: hands out the file service over the local folder named by the system property kd.standin.fileservice.root (default: kd-standin-files under the system temp dir).
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {

    public static final String ROOT_PROPERTY = "kd.standin.fileservice.root";

    public static FileService getAttachmentFileService() {
        String defaultRoot = new File(System.getProperty("java.io.tmpdir"), "kd-standin-files").getPath();
        return new FileService(new File(System.getProperty(ROOT_PROPERTY, defaultRoot)));
    }
}
