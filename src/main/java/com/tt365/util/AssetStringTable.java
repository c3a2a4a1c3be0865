/*
 * Loads a key=value text asset into a StringHashtable and translates strings through it. load
 * checks the first three bytes against the UTF-8 byte order mark, only logging the result, then
 * decodes CRLF-terminated lines with readLine and splits each one at its first '='. lookup returns
 * the stored value, or the input itself when there is no entry.
 */
package com.tt365.util;

import com.tt365.TT365;

import java.io.InputStream;

public final class AssetStringTable {
	private StringHashtable table = new StringHashtable();

	public String path = "";

	/**
	 * Reads one CRLF-terminated UTF-8 line, turning "\n" escapes into
	 * newlines. Returns null at end of stream.
	 */
	private static String readLine(InputStream is, char[] buf) {
		String result = null;
		try {
			int length = 0;
			int count = 0;
			byte[] buf1 = new byte[1];
			byte[] buf2 = new byte[2];
			// Only CR followed by LF ends a line. Bytes are decoded by their lead: below 128 is
			// one byte, 240 and up four bytes, 224 and up three bytes, otherwise two.
			do {
				count = is.read(buf1);
				int ch = buf1[0] & 0xFF;
				if (count != 1) {
					break;
				}

				// A CR not followed by LF is kept in the line, and the byte after it is decoded as
				// a new lead byte.
				if (ch == 13) {
					count = is.read(buf1);
					if ((count == 1) && ((buf1[0] & 0xFF) == 10)) {
						break;
					}
					if (count == 1) {
						buf[(length++)] = ((char) ch);
						ch = buf1[0] & 0xFF;
					}
				}
				if (ch < 128) {
					// A backslash followed by n becomes a newline; any other escaped byte is kept
					// with its backslash, so \t stays as two characters.
					if (ch == 92) {
						count = is.read(buf1);
						if (count != 1)
							break;
						int escaped = buf1[0] & 0xFF;
						if (escaped == 110)
							buf[(length++)] = '\n';
						else {
							buf[(length++)] = ((char) ch);
							buf[(length++)] = ((char) escaped);
						}
					} else {
						buf[(length++)] = ((char) ch);
					}
				} else if (ch >= 240) {
					int count3 = is.read(buf2);
					if ((count3 != 2) || (is.read(buf1) != 1))
						break;
					// Character.toChars writes a surrogate pair for code points above the basic
					// plane, so length can grow by two.
					length += Character.toChars(((ch & 7) << 18) + ((buf2[0] & 63) << 12) + ((buf2[1] & 63) << 6) + (buf1[0] & 63), buf, length);
				} else if (ch >= 224) {
					int count2 = is.read(buf2);
					if (count2 != 2)
						break;
					buf[(length++)] = ((char) (((ch & 0xF) << 12) + ((buf2[0] & 63) << 6) + (buf2[1] & 0x3F)));
				} else {
					count = is.read(buf1);
					if (count != 1) {
						break;
					}
					buf[(length++)] = ((char) (((ch & 31) << 6) + (buf1[0] & 63)));
				}
			} while (length + 3 <= buf.length);

			// The loop also stops when fewer than three chars of room remain, so a longer line is
			// split and its rest is returned by the next call. An empty CRLF line gives "", while
			// end of stream with nothing read gives null.
			if (length == 0) {
				if (count > 0)
					result = "";
			} else {
				result = new String(buf, 0, length);
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}

		return result;
	}

	public final void load(String aPath) {
		this.path = aPath;
		this.table = new StringHashtable();
		InputStream in = null;
		try {
			in = TT365.mainView.getResources().getAssets()
					.open(aPath);
			byte[] buf3 = new byte[3];
			in.read(buf3);
			if ((buf3[0] == -17) && (buf3[1] == -69)
					&& (buf3[2] == -65))
				System.out.println("It is UTF8");
			else {
				System.out.println("fen.TXT NOT UTF8! error!!!!!");
			}

			String tag = "x";
			char[] strBufferUTF8 = new char[2024];
			// Reading ends at the first null; lines without '=' are skipped, and a value may
			// itself contain '='.
			while (tag != null) {
				tag = readLine(in, strBufferUTF8);
				if (tag == null)
					continue;
				int index = tag.indexOf('=');
				if (index != -1) {
					String key = tag.substring(0, index);
					String value = tag.substring(index + 1);
					if ((key != null) && (value != null))
						this.table.put(key, value);
				}
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		FileUtil.closeQuietly(in);
	}

	public final String lookup(String s) {
		if (s == null)
			return null;

		String str = null;
		try {
			if (this.table != null)
				str = (String) this.table.get(s);
		} catch (Throwable e2) {
			e2.printStackTrace();
		}

		if (str != null)
			return str;
		return s;
	}

}
