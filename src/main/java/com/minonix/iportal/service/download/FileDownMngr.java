/*
 * Keeps at most one running HTTP download per key and passes each task's events to every
 * registered listener. downLoadTask starts the request and stores its handle in tasks. The
 * response handler removes the key again on success or failure before it tells the listeners, and
 * stopTask removes the key and cancels the request early. isDownloading reads the same map, so it
 * turns false as soon as a task ends. A DownloadCallBack runs only on success, after the
 * listeners.
 */
package com.minonix.iportal.service.download;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs file downloads, one task per key, and tells the registered listeners of their progress
 * (percent), success and failure. Calls arrive on the main thread.
 */
public class FileDownMngr {

    /** Progress of every task, by its key. */
    public interface ProgressChange {
        void onSuccess(String key);

        void onFailure(String key);

        void onProgressChange(String key, int percent);
    }

    /** Told once the task's file is complete. */
    public interface DownloadCallBack {
        void onDownloaded(String key, String url, File file);
    }

    private static FileDownMngr instance;

    private final List<ProgressChange> listeners = new ArrayList<>();
    /**
     * Maps each key to the request handle of a task still running. A key present here makes a
     * second downLoadTask under it return at once.
     */
    private final Map<String, RequestHandle> tasks = new ConcurrentHashMap<>();

    public static synchronized FileDownMngr getInstance() {
        if (instance == null) {
            instance = new FileDownMngr();
        }
        return instance;
    }

    public void addListenner(ProgressChange listener) {
        // The contains check keeps a listener from being added twice, which would tell it of every
        // event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListenner(ProgressChange listener) {
        listeners.remove(listener);
    }

    public boolean isDownloading(String key) {
        return tasks.containsKey(key);
    }

    /** Downloads url into file; a task already running under the key is left to go on. */
    public void downLoadTask(final String key, final String url, final File file, final DownloadCallBack callBack) {
        if (tasks.containsKey(key)) {
            return;
        }
        RequestHandle handle = SeuHttpClient.getClient().get(url, new RequestParams(), new SudyFileHttpResponseHandler(file) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    // Example: 512 of 2048 bytes gives 512*100/2048 = 25. The multiply is done in
                    // long before the cast. A totalSize of 0 or less (an unknown length) sends no
                    // progress at all.
                    int percent = (int) (bytesWritten * 100 / totalSize);
                    // Iterating over a copy lets a listener remove itself, or add another, from
                    // inside its callback without breaking the loop.
                    for (ProgressChange l : new ArrayList<>(listeners)) {
                        l.onProgressChange(key, percent);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File f) {
                // The key is removed before the listeners run, so isDownloading is already false
                // inside them and the same key can be downloaded again.
                tasks.remove(key);
                for (ProgressChange l : new ArrayList<>(listeners)) {
                    l.onSuccess(key);
                }
                if (callBack != null) {
                    callBack.onDownloaded(key, url, f);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File f) {
                tasks.remove(key);
                SeuLogUtil.error("FileDownMngr", "download failed " + statusCode + " " + url);
                // The partly written file is dropped. The DownloadCallBack is not called on
                // failure.
                f.delete();
                for (ProgressChange l : new ArrayList<>(listeners)) {
                    l.onFailure(key);
                }
            }
        });
        tasks.put(key, handle);
    }

    /** Stops the task of the key; the caller deletes what was written. */
    public void stopTask(String key) {
        // Removing first makes isDownloading false at once. An unknown key does nothing.
        RequestHandle handle = tasks.remove(key);
        if (handle != null) {
            SeuHttpClient.getClient().cancel(handle);
        }
    }
}
