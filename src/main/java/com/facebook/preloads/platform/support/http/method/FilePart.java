/*
 * Describes one multipart file upload: the form field name, the file whose name and contents are
 * sent, and the media type string for the part.
 */
package com.facebook.preloads.platform.support.http.method;

import com.google.errorprone.annotations.Immutable;

import java.io.File;

@Immutable
public class FilePart {
    public final String fieldName;
    public final File file;
    public final String contentType;

    public FilePart(String fieldName, File file, String contentType) {
        this.fieldName = fieldName;
        this.file = file;
        this.contentType = contentType;
    }
}
