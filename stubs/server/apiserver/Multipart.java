/*
 * stubs/: part of the server replacement apiserver.ApiServer: reads a multipart/form-data body into
 * text fields and file parts. Not the app's code.
 */
package apiserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Multipart {

	/** One uploaded file part. */
	static final class FilePart {
		final byte[] data;

		FilePart(byte[] data) {
			this.data = data;
		}
	}

	final Map<String, String> fields = new HashMap<>();
	final Map<String, FilePart> files = new HashMap<>();

	/**
	 * Parts with a filename become files, the others text fields, decoded in the charset their
	 * Content-Type names (httpmime's text parts say ISO-8859-1) or else UTF-8.
	 */
	static Multipart parse(byte[] body, String contentType) {
		Multipart result = new Multipart();
		String boundary = param(contentType, "boundary");
		if (boundary == null)
			throw new IllegalArgumentException("multipart body without boundary");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			// the part ends with the CRLF that belongs to the next delimiter
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			result.addPart(Arrays.copyOfRange(body, start, Math.max(start, end)));
			pos = next;
		}
		return result;
	}

	private void addPart(byte[] part) {
		int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
		int bodyStart = headerEnd + 4;
		if (headerEnd < 0) {
			headerEnd = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			bodyStart = headerEnd + 2;
		}
		if (headerEnd < 0)
			return;
		String headers = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
		String disposition = null;
		String type = null;
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (key.equals("content-disposition"))
				disposition = value;
			else if (key.equals("content-type"))
				type = value;
		}
		if (disposition == null)
			return;
		String name = param(disposition, "name");
		String filename = param(disposition, "filename");
		if (name == null)
			return;
		byte[] data = Arrays.copyOfRange(part, bodyStart, part.length);
		if (filename != null) {
			files.put(name, new FilePart(data));
		} else {
			Charset charset = StandardCharsets.UTF_8;
			String declared = type == null ? null : param(type, "charset");
			if (declared != null && Charset.isSupported(declared))
				charset = Charset.forName(declared);
			fields.put(name, new String(data, charset));
		}
	}

	/** A parameter of a header value, e.g. boundary of a Content-Type or name of a disposition. */
	static String param(String header, String name) {
		for (String piece : header.split(";")) {
			int eq = piece.indexOf('=');
			if (eq < 0)
				continue;
			if (piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String value = piece.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] body, int pos) {
		if (pos < body.length && body[pos] == '\r')
			pos++;
		if (pos < body.length && body[pos] == '\n')
			pos++;
		return pos;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
