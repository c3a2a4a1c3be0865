/*
 * Converts between Java primitives or strings and byte arrays, always high byte first. Strings use
 * a UTF-8 form whose length prefix is two bytes long. Every method is static and shares no state.
 * Decoders take an array and an offset and read a fixed number of bytes from it.
 * decodeUtf8Prefixed also reports how many bytes it consumed, through a one-slot array, so the
 * caller can advance its own offset to the next field.
 */
package com.tt365.util;

/**
 * 字节码编解码
 */
public final class ByteCodec {

	/**
	 * 编码Unsigned Short, 2byte, signed(0x8000~0x7FFF)  + unsigned(0x0000~0xFFFF)
	 */
	public static byte[] encodeUnsignedShort(int v) {
		// Only the low 16 bits are kept, high byte first. For example, 70000 (0x11170) becomes
		// 0x11 0x70, which reads back as 4464.
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((v >> 8) & 0xFF);
		bytes[1] = (byte) ((v >> 0) & 0xFF);
		return bytes;
	}

	/**
	 * 编码Short, 2byte, (0x8000~0x7FFF)
	 */
	public static byte[] encodeShort(short v) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((v >> 8) & 0xFF);
		bytes[1] = (byte) ((v >> 0) & 0xFF);
		return bytes;
	}

	/**
	 * 解码Short, 2byte, (0x8000~0x7FFF)
	 */
	public static short decodeShort(byte[] bytes, int start) {
		// Each byte is masked with 0xFF so its sign does not spread into the other byte. The cast
		// back to short then makes 0xFF 0xFE read as -2.
		short v = (short) (
				( (bytes[start + 1] & 0xFF) << 0) + 
				( (bytes[start + 0] & 0xFF) << 8) ); //转成高位在前
		return v;
	}

	/**
	 * 编码Int, 4byte, signed(0x80000000~0x7FFFFFFF)  + unsigned(0x00000000~0xFFFFFFFF)
	 */
	public static byte[] encodeInt(int v) {
		byte[] bytes = new byte[4]; //int转bytes
		bytes[0] = (byte) ((v >> 24) & 0xFF); //转成高位在前
		bytes[1] = (byte) ((v >> 16) & 0xFF);
		bytes[2] = (byte) ((v >> 8) & 0xFF);
		bytes[3] = (byte) ((v >> 0) & 0xFF);
		return bytes;
	}

	/**
	 * 解码Int, 4byte, signed(0x80000000~0x7FFFFFFF)  + unsigned(0x00000000~0xFFFFFFFF)
	 */
	public static int decodeInt(byte[] bytes, int startIndex) {
		// Needs four bytes from startIndex. Masking keeps each byte in 0..255, so the shifted
		// parts never overlap and + behaves like |.
		int v = ( (bytes[startIndex + 3] & 0xFF) << 0) + 
		( (bytes[startIndex + 2] & 0xFF) << 8) + 
		( (bytes[startIndex + 1] & 0xFF) << 16) + 
		( (bytes[startIndex + 0] & 0xFF) << 24); //转成高位在前
		return v;
	}
	
	/**
	 * 解码Long, 8byte, signed(0x8000000000000000~0x7FFFFFFFFFFFFFFF) + unsigned(0x00000000~0xFFFFFFFF)
	 */
	public static long decodeLong(byte[] bytes, int startIndex) {
		// Each half is assembled as an int from four bytes, with the high half first.
		int left = ( (bytes[startIndex + 0] & 0xFF) << 24) + ( (bytes[startIndex + 1] & 0xFF) << 16) + 
				( (bytes[startIndex + 2] & 0xFF) << 8) + ( (bytes[startIndex + 3] & 0xFF) << 0); //转成高位在前
		// The low half is masked with 0xFFFFFFFFL when it is widened. Without the mask, a low half
		// of 0x80000000 would fill the upper 32 bits of the long with ones.
		int right = ( (bytes[startIndex + 4] & 0xFF) << 24) + ( (bytes[startIndex + 5] & 0xFF) << 16) + 
				( (bytes[startIndex + 6] & 0xFF) << 8) + ( (bytes[startIndex + 7] & 0xFF) << 0); //转成高位在前
		// convert to long
		long v = (((long) left) << 32) | (((long) right) & 0xFFFFFFFFL);
		return v;
	}

	/**
	 * 编码Long, 8byte, signed(0x8000000000000000~0x7FFFFFFFFFFFFFFF)
	 */
	public static byte[] encodeLong(long v) {
		byte[] bytes = new byte[8];
		// The unsigned shift moves the high 32 bits down without sign fill, and the int casts keep
		// each half. Writing the high half first lets decodeLong read back the same value.
		int left = (int) (v >>> 32);
		int right = (int) v;
		//
		bytes[0] = (byte) ((left >> 24) & 0xFF); //转成高位在前
		bytes[1] = (byte) ((left >> 16) & 0xFF);
		bytes[2] = (byte) ((left >> 8) & 0xFF);
		bytes[3] = (byte) ((left >> 0) & 0xFF);
		//
		bytes[4] = (byte) ((right >> 24) & 0xFF);
		bytes[5] = (byte) ((right >> 16) & 0xFF);
		bytes[6] = (byte) ((right >> 8) & 0xFF);
		bytes[7] = (byte) ((right >> 0) & 0xFF);
		return bytes;
	}

	/**
	 * 解码Shorts(固定从下标2开始)
	 */
	public static short[] decodeShorts(byte[] bytes, int start) {
		short[] data1 = null;
		// Decoding starts at index 2 and yields (length - 2) / 2 shorts. A 7-byte array gives two
		// shorts from bytes 2 to 5, and its odd last byte is not read. Null input or an array
		// shorter than 4 bytes gives an empty array.
		if ((bytes != null) && (bytes.length - 2 >= 2)) {
			data1 = new short[(bytes.length - 2) / 2];
			for (int k = 0,i = 2; k < data1.length; k++) {
				data1[k] = decodeShort(bytes, i);
				i = i + 2;
			}
		} else {
			data1 = new short[0];
		}
		return data1;
	}

	/**
	 * 解码Utf8(长度以字节为单位的)(UTF-16BE: 0x0000 ~ 0xFFFF(0 ~ 65535))
	 * <p>
	 * CODE(hex)UTF-8(binary) <br>
	 * 0000-007F 0xxxxxxx <br>
	 * 0080-07FF 110xxxxx 10xxxxxx <br>
	 * 0800-FFFF 1110xxxx 10xxxxxx 10xxxxxx
	 */
	public static String decodeUtf8(byte[] bytes, int start, int utflen) {
		String str = null;
		if (bytes != null && bytes.length > 0) {
			// utflen counts encoded bytes, not characters, so utflen chars is always enough room.
			// The loop stops once that many bytes are consumed, so bytes must hold start + utflen
			// bytes.
			char[] cBuf = new char[utflen];
			int utfLen = 0;
			int i = start;
			int cChar1, cChar2, cChar3, cCount = 0;
			while (utfLen < utflen) {
				cChar1 = ((int) bytes[i++]) & (0xFF);
				//
				switch (cChar1 >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 0xxxxxxx
					utfLen++;
					cBuf[cCount] = (char) cChar1;
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					// 110x xxxx 10xx xxxx
					utfLen += 2;
					cChar2 = (int) bytes[i++];
					cBuf[cCount] = (char) (((cChar1 & 0x1F) << 6) | ((cChar2 & (0x3F))));
					break;
				case 14:
				case 15:
					// 1110 xxxx 10xx xxxx 10xx xxxx
					utfLen += 3;
					cChar2 = (int) bytes[i++];
					cChar3 = (int) bytes[i++];
					cBuf[cCount] = (char) (((cChar1 & 0x0F) << 12) | ((cChar2 & (0x3F)) << 6)
							| ((cChar3 & (0x3F))));
					break;
				}
				cCount++;
			}
			// Zero decoded characters give an empty string; only null or empty input returns null.
			str = "";
			if (cCount > 0) {
				str = new String(cBuf, 0, cCount);
			}
		}
		return str;
	}

	/**
	 * 字串转Utf8Bytes(unsigned short为容量)
	 */
	public static byte[] encodeUtf8Prefixed(String string1) {
		byte[] bytes = null;
		{ //字符串转byteVector
			if (string1 != null) {
				int strLength = string1.length();
				// This first pass sizes the array. It counts two prefix bytes plus one byte per
				// character, one more for NUL and 0x0080-0x07FF, and two more for 0x0800 and
				// above.
				int utflen = strLength + 2; //2为前导大小
				for (int i = 0; i < strLength; i++) {
					char c = string1.charAt(i);
					if ((c <= 0x0000) || (c >= 0x0080)) { //非单字节
						if (c >= 0x0800) { //0800~FFFF: 3字节
							utflen += 2;
						} else {
							utflen++;
						}
					}
				}
				bytes = new byte[utflen];
				int c1 = 2; //ByteArray参数起点(2为前导大小)
				for (int i = 0; i < strLength; i++) {
					char c = string1.charAt(i);
					// NUL fails this test and takes the two-byte branch, written as 0xC0 0x80 as
					// in Java's modified UTF-8, so no encoded character is a zero byte. Surrogate
					// halves each take the three-byte branch.
					if ((c > 0x0000) && (c < 0x0080)) {
						bytes[c1++] = (byte) c;
					} else if (c >= 0x0800) { //0800~FFFF: 3字节
						bytes[c1++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
						bytes[c1++] = (byte) (0x80 | ((c >> 6) & 0x3F));
						bytes[c1++] = (byte) (0x80 | ((c >> 0) & 0x3F));
					} else {
						bytes[c1++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
						bytes[c1++] = (byte) (0x80 | ((c >> 0) & 0x3F));
					}
				}
				// The prefix holds only the body length, high byte first. Above 65535 only the low
				// 16 bits survive, so a 70000-byte body is prefixed with 4464.
				utflen = utflen - 2;
				//写前导
				bytes[0] = (byte) ((utflen >> 8) & 0xFF);
				bytes[1] = (byte) ((utflen >> 0) & 0xFF);
			}
		}
		return bytes;
	}

	/**
	 * 字串转Utf8Bytes(无前导)
	 */
	public static byte[] encodeUtf8(String string1) {
		// Uses the same two-pass sizing and encoding as encodeUtf8Prefixed but writes no length
		// bytes. Null gives null.
		byte[] bytes = null;
		if (string1 != null) {
			int strLength = string1.length();
			int utflen = strLength;
			for (int i = 0; i < strLength; i++) {
				char c = string1.charAt(i);
				if ((c <= 0x0000) || (c >= 0x0080)) { //非单字节
					if (c >= 0x0800) { //0800~FFFF: 3字节
						utflen += 2;
					} else {
						utflen++;
					}
				}
			}
			bytes = new byte[utflen];
			int c1 = 0;
			for (int i = 0; i < strLength; i++) {
				char c = string1.charAt(i);
				if ((c > 0x0000) && (c < 0x0080)) {
					bytes[c1++] = (byte) c;
				} else if (c >= 0x0800) { //0800~FFFF: 3字节
					bytes[c1++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
					bytes[c1++] = (byte) (0x80 | ((c >> 6) & 0x3F));
					bytes[c1++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				} else {
					bytes[c1++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
					bytes[c1++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				}
			}
		}
		return bytes;
	}

	/**
	 * 解码Utf8Prefixed(返回编解码字长度)
	 */
	public static String decodeUtf8Prefixed(byte[] bytes, int start, int[] returnCount) {
		String result1 = null;
		if (bytes != null && bytes.length - start >= 2) {
			//utflen数据长度
			int utflen = ((bytes[start++] & 0xFF) << 8) + (bytes[start++] & 0xFF);
			// returnCount needs at least one slot. It first holds the body length and becomes body
			// plus 2 only on success. If too few bytes remain, it keeps the declared length and
			// null is returned.
			returnCount[0] = utflen;
			if (utflen < 0) {
				throw sneakyThrow(new Exception("utflen=" + utflen));
			}
			//起始加前导后, 剩下数据量够不够utflen
			if (bytes.length - start >= utflen) {
				char[] cBuf = new char[utflen];
				int utfLen = 0; // default 0
				int cChar1, cChar2, cChar3, cCount = 0;
				while (utfLen < utflen) { //进入循环体
					cChar1 = (int) bytes[start++] & 0xFF;
					switch (cChar1 >> 4) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// 0xxxxxxx
						utfLen++;
						cBuf[cCount] = (char) cChar1;
						break;
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						// 110x xxxx 10xx xxxx
						utfLen += 2;
						cChar2 = (int) bytes[start++];
						cBuf[cCount] = (char) (((cChar1 & 0x1F) << 6) | ((cChar2 & (0x3F))));
						break;
					case 14:
					case 15:
						// 1110 xxxx 10xx xxxx 10xx xxxx
						utfLen += 3;
						cChar2 = (int) bytes[start++];
						cChar3 = (int) bytes[start++];
						cBuf[cCount] = (char) (((cChar1 & 0x0F) << 12) | ((cChar2 & (0x3F)) << 6)
								| ((cChar3 & (0x3F))));
						break;
					}
					cCount++;
				}
				//set the output
				result1 = "";
				if (cCount > 0) {
					result1 = new String(cBuf, 0, cCount);
				}
				// Example: bytes 00 03 61 62 63 read from start 0 give "abc" with returnCount 5,
				// which the caller adds to its offset.
				returnCount[0] = utflen + 2;
			}
		} else {
        	// Null input, or fewer than two bytes after start, gives null with a count of 0.
        	returnCount[0] = 0;		
        }
		return result1;
	}

	/**
	 * 不声明受检异常直接抛出
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure means the cast does nothing at runtime, so a checked exception is thrown
		// without being declared. The RuntimeException return type lets callers write throw
		// sneakyThrow(...), so the compiler treats that branch as ending.
		throw (T) thrown;
	}

}
