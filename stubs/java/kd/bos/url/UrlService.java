package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

/** Stand-in for the platform's url service: the full url of a file in the store is its local file url. */
public class UrlService {

    public static String getAttachmentFullUrl(String url) {
        return url.startsWith("file:") ? url : FileServiceFactory.file(url).toUri().toString();
    }
}
