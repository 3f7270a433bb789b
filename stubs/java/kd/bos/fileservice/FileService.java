package kd.bos.fileservice;

import java.io.InputStream;

/** Stand-in for the platform's file service. */
public interface FileService {

    /** Stores the file and returns its url (its path in the store). */
    String upload(FileItem item);

    InputStream getInputStream(String url);
}
