/*
 * A lazily created singleton that starts each URL's download on a five-thread pool unless that URL
 * is already in flight. DownloadTask clears the URL from the shared pending map when it finishes.
 */
package com.selmetia.util;

import com.selmetia.listners.StringResultListener;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader {

    private static FileDownloader instance = null;

    static HashMap<String, String> pendingDownloads; // to avoid same url downloading again
    ExecutorService executor; // thread pool that performs a number of downloads in parallel

    private FileDownloader() {
        pendingDownloads = new HashMap<String, String>();
        executor = Executors.newFixedThreadPool(5);
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * A repeat request for a pending URL is dropped, so its listener and file path are never used.
     */
    public synchronized void download(String url, String filePath, StringResultListener listener) {
        if (! pendingDownloads.containsKey(url)) {
            pendingDownloads.put(url, filePath);
            executor.execute(new DownloadTask(url, filePath, listener));
        }
    }
}
