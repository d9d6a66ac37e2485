// Stand-in for the host platform: the file service, kept in a local folder; a file's path on the service is its path under that folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final File root;

    FileService(File root) {
        this.root = root;
    }

    /** Stores the content at the requested path, replacing a file already there, and returns that path. */
    public String upload(FileItem item) {
        File target = new File(root, item.getPath());
        try {
            target.getParentFile().mkdirs();
            Files.copy(item.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(new File(root, path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes the file if it is there. */
    public void delete(String path) {
        new File(root, path).delete();
    }
}
