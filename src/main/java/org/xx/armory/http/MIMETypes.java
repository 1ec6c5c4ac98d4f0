/*
 * Holds one fixed lookup from file extension to MIME type, keyed by the lower-case extension with
 * its leading dot, so callers must lower-case the extension and keep the dot: ".PNG" or "png"
 * finds nothing. Map.ofEntries builds an unmodifiable map and throws during class initialization
 * if an extension appears twice, so a repeated entry stops the class from loading.
 */
package org.xx.armory.http;

import java.util.Map;

/**
 * MIME types.
 *
 */
public final class MIMETypes {

    /**
     * Lower-case file extensions, with their dots, mapped to their MIME types.
     */
    public static final Map<String, String> EXT_MIME_MAP = Map.ofEntries(
        Map.entry(".txt", "text/plain"),
        Map.entry(".htm", "text/html"),
        Map.entry(".html", "text/html"),
        Map.entry(".css", "text/css"),
        Map.entry(".csv", "text/csv"),
        Map.entry(".xml", "application/xml"),
        Map.entry(".js", "application/javascript"),
        Map.entry(".json", "application/json"),
        Map.entry(".pdf", "application/pdf"),
        Map.entry(".zip", "application/zip"),
        Map.entry(".doc", "application/msword"),
        Map.entry(".xls", "application/vnd.ms-excel"),
        Map.entry(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        Map.entry(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        Map.entry(".png", "image/png"),
        Map.entry(".jpg", "image/jpeg"),
        Map.entry(".jpeg", "image/jpeg"),
        Map.entry(".gif", "image/gif"),
        Map.entry(".bmp", "image/bmp"),
        Map.entry(".svg", "image/svg+xml"),
        Map.entry(".ico", "image/x-icon"));

    /**
     * No instances: the class only carries the static map.
     */
    private MIMETypes() {
    }

}
