package org.nortavik.unixadmin.util;

import java.net.URLConnection;

public class MimeUtils {

    /**
     * The MIME type for a file extension such as "txt", or null when it is unknown.
     */
    public static String guessMimeTypeFromExtension(String extension) {
        return URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
    }
}
