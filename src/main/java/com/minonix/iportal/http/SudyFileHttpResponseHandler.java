/*
 * A thin subclass that only passes the target file on to the library's file handler; all download
 * behaviour comes from the base class.
 */
package com.minonix.iportal.http;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

/**
 * Downloads a reply into the given file; callers override onSuccess / onFailure / onProgress.
 */
public abstract class SudyFileHttpResponseHandler extends FileAsyncHttpResponseHandler {

    public SudyFileHttpResponseHandler(File file) {
        super(file);
    }
}
