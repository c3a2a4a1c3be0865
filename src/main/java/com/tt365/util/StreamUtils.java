/*
 * Blocking helpers for raw input streams: skipLine discards lines up to and including the first
 * one that is exactly CRLF, and readFully fills a buffer or throws EOFException.
 */
package com.tt365.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

	/** Reads lines until an empty "\r\n" line has been consumed. */
	public static void skipLine(InputStream in)
			throws IOException {
		boolean looping;
		do {
			String str;
			looping = false;

			int i = 0;
			byte bytes[] = new byte[1024];
			// Reads one line up to LF or the end of the stream; an end before any byte throws
			// IOException, and a bare LF line does not count as blank.
			while (true) {
				int ch = in.read();
				if (ch == -1)
					break;
				bytes[i++] = (byte) ch;
				if (ch == 10)
					break;
			}
			if (i <= 0)
				str = null;
			else
				str = new String(bytes, 0, i);
			if (str == null)
				throw new IOException("in.read()==-1");
			looping = !str.equals("\r\n");
		} while (looping);
	}

	public static void readFully(InputStream in,
			byte[] buf, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int read = in.read(buf, off, len - off);
			if (read < 0)
				throw new EOFException("socket close!");
			off += read;
		}
	}

}
