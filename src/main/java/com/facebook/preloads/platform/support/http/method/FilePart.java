package com.facebook.preloads.platform.support.http.method;

import com.google.errorprone.annotations.Immutable;

import java.io.File;

@Immutable
public class FilePart {
    public final String fieldName;
    public final File file;
    public final String contentType;

    public FilePart(String str, File file, String str2) {
        this.fieldName = str;
        this.file = file;
        this.contentType = str2;
    }
}
