package com.selmetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}
}
