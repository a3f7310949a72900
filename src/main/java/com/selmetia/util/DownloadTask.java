/*
 * A Runnable that FileDownloader hands to its thread pool. It reads a URL fully into memory,
 * writes the bytes to the given file path, then reports the path or a failure to the optional
 * listener. Whatever the outcome, its finally block removes the URL from FileDownloader's pending
 * map, which lets the same URL be requested again.
 */
package com.selmetia.util;

import com.selmetia.listners.StringResultListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

class DownloadTask implements Runnable {

    String url;
    String path;
    StringResultListener listener;

    public DownloadTask(String url, String filePath, StringResultListener resultListener) {
        this.url = url;
        this.path = filePath;
        this.listener = resultListener;
    }

    @Override
    public void run() {
        try {
            URL downloadUrl = new URL(url);
            URLConnection conn = downloadUrl.openConnection();
            // Returns -1 when the server sends no length, which turns off the truncation check
            // below.
            int contentLength = conn.getContentLength();

            // The body is read over a second connection opened by openStream; conn only supplies
            // the length.
            DataInputStream stream = new DataInputStream(downloadUrl.openStream());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    bytes.write(chunk, 0, read);
                }
            } finally {
                stream.close();
            }
            byte[] buffer = bytes.toByteArray();
            // A known length larger than what arrived counts as a truncated download. For
            // instance, 10000 expected and 9000 read reaches the IOException handler.
            if (contentLength >= 0 && buffer.length < contentLength) {
                throw new EOFException();
            }

            // Create the path including the directories if not exists
            String dirPath = path.substring(0, path.lastIndexOf("/"));
            // dirPath is everything before the last '/', so path must contain one. Otherwise
            // substring throws an unchecked exception that neither catch handles.
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            // Writing the file to storage
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Without append, FileOutputStream truncates, so an existing file at path is replaced
            // rather than extended.
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file));
            fos.write(buffer);
            fos.flush();
            fos.close();

            // Notify the result to the listener
            if (listener != null) {
                listener.onResult(path);
            }

        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onFailed();
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed();
            }
        } finally {
            // under the lock that download() holds while it checks and adds
            synchronized (FileDownloader.getInstance()) {
                // Runs after success, failure and unchecked errors alike.
                FileDownloader.pendingDownloads.remove(url);
            }
        }
    }
}
