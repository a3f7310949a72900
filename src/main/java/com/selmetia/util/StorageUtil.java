/*
 * Defines fixed folders under external storage for the app's files, with helpers to copy, rename
 * and delete files within them. Each directory getter creates its folder on demand and returns its
 * absolute path. importToMedia, copyFile and renameImage build on the media getter. Failures are
 * printed and swallowed, so callers learn of them only through return values, where there are any.
 */
package com.selmetia.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtil {
	
	/**
	 * These paths are built once at class load from the storage root returned at that moment.
	 */
	private static final String downloadedDir = Environment.getExternalStorageDirectory() + "/Howfar/Downloaded/";
	private static final String mediaDir = Environment.getExternalStorageDirectory() + "/Howfar/Media/";
	private static final String imagesDir = Environment.getExternalStorageDirectory() + "/Howfar/Images/";	
	private static final String logsDir = Environment.getExternalStorageDirectory() + "/Howfar/Logs/";
	public static final String filesDir = Environment.getExternalStorageDirectory() + "/Howfar/Files/";
	/**
	 * Holds the same string as filesDir.
	 */
	public static final String filesDirPath = Environment.getExternalStorageDirectory() + "/Howfar/Files/";

	public static String getFilesDir() {
		File directory = new File(filesDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// File drops the trailing slash, so the result has none; the mkdirs result is not checked.
		return directory.getAbsolutePath();
	}

	public static String getImagesDir() {
		File directory = new File(imagesDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}

	public static String getDownloadedDir() {
		File directory = new File(downloadedDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}

	public static String getLogsDir() {
		File directory = new File(logsDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}

	public static String getMediaDir() {
		File directory = new File(mediaDir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}

	public static String importToMedia(String absolutePath) {
		String newPath = "";
		// A path already under the media folder comes back unchanged. Otherwise the file is copied
		// in under its own name, replacing any file with that name, and an empty string is
		// returned if the copy fails.
		if (!absolutePath.startsWith(getMediaDir())) {
			try {
				File inputFile = new File(absolutePath);
				File outputFile = new File(StorageUtil.getMediaDir(), inputFile
						.getName());
				if (!outputFile.exists()) {
					outputFile.createNewFile();
				}

				if (copyFile(inputFile, outputFile))
					newPath = outputFile.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return newPath;
		}
		return absolutePath;
	}

	public static boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		boolean status = false;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst, false);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening src failed, in is still null and close throws, which this catch
				// absorbs; the same holds for out.
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;

	}

	public static void renameImage(String oldPath, String newPath) {
		try {
			// Extract the file name
			if (oldPath.contains("/")) {
				// Only the name after the last '/' is kept, so a/b/old.jpg and old.jpg both name
				// the same file in the media folder.
				oldPath = oldPath.substring(oldPath.lastIndexOf("/") + 1);
			}
			if (newPath.contains("/")) {
				newPath = newPath.substring(newPath.lastIndexOf("/") + 1);
			}

			// Rename the file
			File oldFile = new File(getMediaDir(), oldPath);
			if (oldFile.exists()) {
				File newFile = new File(getMediaDir(), newPath);
				// The result of renameTo is not checked, so a failed rename is silent.
				oldFile.renameTo(newFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteFile(String path) {
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
