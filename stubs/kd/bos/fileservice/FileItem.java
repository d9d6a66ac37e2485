// Stand-in for the host platform: a file to upload, its path on the file service and its content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;

    /**
     * The name is dropped in this stub, while the platform's FileItem keeps it as the file's name.
     */
    public FileItem(String name, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        // Callers rebuild a stored file's path from their own data, so the service keeps the
        // requested path and replaces what is there instead of making a new name.
    }
}
