/*
 * Sends one file as a multipart POST to device_info_report and reads back a single string from the
 * reply.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.protocol.common.FileHolder;
import com.facebook.preloads.platform.support.http.method.ApiMethod;
import com.facebook.preloads.platform.support.http.method.ApiRequest;
import com.facebook.preloads.platform.support.http.method.FilePart;
import com.facebook.preloads.platform.support.http.method.ApiResult;

/**
 * Uploads a file to device_info_report and returns the "hash" the server gives it.
 */
public class FileHashMethod implements ApiMethod<FileHolder, String> {
  @Override
  public ApiRequest buildRequest(FileHolder file) {
    // Unlike most of the release methods, this request never calls setRequiresAuth. The file goes
    // in a part named "file", typed as raw bytes.
    return new ApiRequest.Builder()
        .setPath("device_info_report")
        .setMethod(ApiRequest.Method.POST)
        .addFile(new FilePart("file", file.getFile(), "application/octet-stream"))
        .build();
  }

  @Override
  public String parseResponse(FileHolder file, ApiResult result) {
    // The null fallback makes a reply without "hash" return null, not an empty string, so callers
    // must handle null.
    return result.getJson().optString("hash", null);
  }
}
