package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the platform's file services: files are kept in a local folder (system property
 * {@code pmpt.filestore}, by default {@code pmpt-filestore} in the temp folder); a file's url is its
 * path in the store.
 */
public class FileServiceFactory {

    private static final FileService LOCAL = new FileService() {
        @Override
        public String upload(FileItem item) {
            String url = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
            Path target = file(url);
            try {
                if (item.isCreateNewFileWhenExists()) {
                    for (int i = 1; Files.exists(target); i++) {
                        url = item.getPath().replaceFirst("(\\.[^./]*)?$", "(" + i + ")$1");
                        target = file(url);
                    }
                }
                Files.createDirectories(target.getParent());
                Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                return Files.newInputStream(file(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FileService getAttachmentFileService() {
        return LOCAL;
    }

    /** The local file of a url: a path in the store, or a full url made by {@code UrlService}. */
    public static Path file(String url) {
        String path = url.startsWith("file:") ? Paths.get(java.net.URI.create(url)).toString().substring(root().toString().length()) : url;
        return root().resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
    }

    public static Path root() {
        return Paths.get(System.getProperty("pmpt.filestore", System.getProperty("java.io.tmpdir") + File.separator + "pmpt-filestore"))
                .toAbsolutePath();
    }
}
