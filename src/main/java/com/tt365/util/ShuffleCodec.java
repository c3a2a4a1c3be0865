/*
 * Turns bytes into a scrambled hex string. encodeHexShuffled appends random padding of equal
 * length to the data, hex-encodes the result and reorders the characters by a random permutation.
 * That permutation is written ahead of the body so the order can be restored. The other methods
 * are big-endian helpers, a prefixed UTF-8 codec, and a compact short encoding whose packShorts
 * and decodeShorts read the same high-bit marker. The only shared state is the two static tables.
 */
package com.tt365.util;

import java.util.Random;

/**
 * Shuffle编解码<br>
 */
public final class ShuffleCodec {

	public static byte bitMasks[] = // 128以上用
		{ (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01 };
	public static byte hexDigits[] = //
		{ '0', '1', '2', '3', '4', '5', '6', '7', //
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 编码: 数据加随机扰码, 16进制编码后打乱
	 */
	public static String encodeHexShuffled(byte[] data2) {
		//
		Random random1 = new Random();
		// data2 must be non-null. The string is built in four stages: padding, hex, permutation
		// and assembly.
		int bLen = data2.length;
		//生成扰码
		byte[] padding1 = new byte[bLen];
		// One random padding byte is made per data byte, which doubles the payload before hex
		// encoding.
		for (int i = 0; i < padding1.length; i++) {
			int rand = random1.nextInt();
			if (rand < 0) {
				rand = -rand;
			}
			padding1[i] = (byte) (rand % 256);
		}
		// 数据 + 扰码
		byte[] data3 = new byte[2 * bLen];
		System.arraycopy(data2, 0, data3, 0, data2.length); 
		System.arraycopy(padding1, 0, data3, bLen, padding1.length);
		//16进制编码
		byte[] data4 = new byte[data3.length * 2];
		// Each byte becomes two lowercase hex characters, high nybble first, so data4 holds four
		// characters per input byte.
		for (int i = 0; i < data3.length; i++) {
			int lowByte = (int) data3[i] & 0xF;
			// high nybble
			int highByte = ((int) data3[i] & 0xF0) >> 4;
			data4[2 * i] = hexDigits[highByte];
			data4[2 * i + 1] = hexDigits[lowByte];
		}
		// 打乱
		int[] a = new int[data4.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = i;
		}
		byte[] b = new byte[a.length];
		// Draws a permutation of all indices without repeats. i counts the indices still left, and
		// k is picked below i. a[k] is recorded and then removed from a. Entries are stored as
		// bytes and read back with & 0xFF.
		for (int i = b.length, j = 0; i > 0; i--, j++) { // note this is i>0 not i>=0
			int rand = random1.nextInt();
			if (rand < 0) {
				rand = -rand;
			}
			int k = rand % i;
			b[j] = (byte) a[k];
			// remove element k by shifting the rest left
			for (int l = k; l < i - 1; l++) {
				a[l] = a[l + 1];
			}
		}
		//打乱的头部(长度)
		byte[] data6 = new byte[4 + b.length * 2 + data4.length];
		short len = (short) b.length;
		byte[] len2 = { (byte) (len >> 8), (byte) (len >> 0) };
		int lowByte = (int) len2[0] & 0xF;
		int highByte = ((int) len2[0] & 0xF0) >> 4; // high nybble
		data6[0] = hexDigits[highByte];
		data6[1] = hexDigits[lowByte];
		//
		lowByte = (int) len2[1] & 0xF;
		highByte = ((int) len2[1] & 0xF0) >> 4; // high nybble
		data6[2] = hexDigits[highByte];
		data6[3] = hexDigits[lowByte];
		//报文头部
		int offset2 = 4;
		for (int i = 0; i < b.length; i++) {
			int lowByte1 = (int) b[i] & 0xF;
			// high nybble
			int highByte1 = ((int) b[i] & 0xF0) >> 4;
			data6[offset2++] = hexDigits[highByte1];
			data6[offset2++] = hexDigits[lowByte1];
		}
		//报文内容
		for (int i = 0; i < b.length; i++) {
			// Output slot i takes the hex character at index b[i], so a reader puts each body
			// character back at the index given in the header.
			data6[offset2++] = data4[b[i] & 0xFF];
		}
		//未打乱部份
		if (data4.length > b.length) {
			for (int i = b.length; i < data4.length; i++) {
				data6[offset2++] = data4[i];
			}
		}
		String result1 = new String(data6);
		return result1;
	}

	/**
	 * 编码Int, 4byte, 高位在前
	 */
	public static byte[] encodeInt(int i) {
		// High byte first; each byte cast keeps the low eight bits of its shift.
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) (i >> 0) };
	}

	/**
	 * 编码2byte, 0x8000~0x7FFF
	 */
	public static byte[] encodeShort(short s) {
		short data[] = {s};
		// Packed by packShorts, so 0 to 0x7F takes one byte and any other value two.
		return packShorts(data);
	}

	/**
	 * 编码2byte * 2, 0x8000~0x7FFF
	 */
	public static byte[] encodeShortPair(short val1, short val2) {
		short data[] = {val1,val2};
		return packShorts(data);
	}

	/**
	 * 字串转Utf8Bytes(unsigned short为容量)
	 */
	public static byte[] encodeUtf8Prefixed(String string1) {
		// Same sizing and encoding as ByteCodec.encodeUtf8Prefixed: a two-byte big-endian length,
		// NUL written as 0xC0 0x80, and null giving null.
		byte[] bytes = null;
		if (string1 != null) {
			int strLength = string1.length();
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
			utflen = utflen - 2;
			//写前导
			bytes[0] = (byte) ((utflen >> 8) & 0xFF);
			bytes[1] = (byte) ((utflen >> 0) & 0xFF);
		}
		return bytes;
	}

	/**
	 * 解码Utf8Prefixed
	 */
	public static String decodeUtf8Prefixed(byte[] bytes, int start, int[] returnCount) {
		String result1 = null;
		// If the declared length is longer than the remaining bytes, null is returned and
		// returnCount[0] is left as the caller set it. Fewer than two bytes sets it to 0.
		if (bytes != null && bytes.length - start >= 2) {
			//utflen数据长度
			int utflen = ((bytes[start++] & 0xFF) << 8) + (bytes[start++] & 0xFF);
			//起始加前导后, 剩下数据量够不够utflen
			if (utflen >= 0 && bytes.length - start >= utflen) {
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
				// The count is the body length plus the two prefix bytes consumed.
				returnCount[0] = utflen + 2;
			}
		} else {
			returnCount[0] = 0;
		}
		return result1;
	}

	/**
	 * 解码Short, 2byte, 高位在前
	 */
	public static short decodeShort(byte[] payload2, int loc4) {
		// Big-endian and signed, so bytes 0x80 0x00 give -32768.
		return (short) (((payload2[loc4] & 0xFF) << 8) + (payload2[loc4 + 1] & 0xFF));
	}

	/**
	 * 解码Int, 4byte, 高位在前
	 */
	public static int decodeInt(byte[] payload2, int loc4) {
		// Four masked bytes, with the high byte at loc4.
		int inT = (payload2[loc4 + 3] & 0xFF) + ((payload2[loc4 + 2] & 0xFF) << 8)
				+ ((payload2[loc4 + 1] & 0xFF) << 16) + ((payload2[loc4] & 0xFF) << 24);
		return inT;
	}

	/**
	 * 解码packShorts数据
	 */
	public static short[] decodeShorts(byte[] pk2, int pky) {
		short[] outp = null;
		// Null or empty input returns null, while a start at or past the end returns an empty
		// array.
		if (pk2 != null && pk2.length > 0) {
			outp = new short[2];
			int vSum = 0;
			int sIx = 0;
			for (int i = pky; i < pk2.length; i++) {
				// A byte with the high bit set is a one-byte value. Subtracting bitMasks[0] (-128)
				// clears that bit, so 0x85 gives 5. Otherwise this byte and the next form a
				// big-endian value, so 0x01 0x2C gives 300.
				if ((pk2[i] & bitMasks[0]) == bitMasks[0]) {
					vSum = (short) (pk2[i] - bitMasks[0]);
					// The output starts with two slots, doubles when full and is trimmed to the
					// count at the end.
					if (sIx >= outp.length) {
						short[] buf = new short[outp.length * 2];
						System.arraycopy(outp, 0, buf, 0, outp.length);
						outp = buf;
					}
					outp[sIx++] = (short) vSum;
				} else {
					short v1 = pk2[i];
					// A last byte without the high bit has no partner and is skipped.
					if (i < pk2.length - 1) {
						vSum = (v1 & 0xFF) * 256 + (pk2[i + 1] & 0xFF);
						if (sIx >= outp.length) {
							short[] buf = new short[outp.length * 2];
							System.arraycopy(outp, 0, buf, 0, outp.length);
							outp = buf;
						}
						outp[sIx++] = (short) vSum;
						i += 1;
					}
				}
			}
			//截去多余长度
			if (sIx != outp.length) {
				short[] buf = new short[sIx];
				System.arraycopy(outp, 0, buf, 0, sIx);
				outp = buf;
			}
		}
		return outp;
	}

	/**
	 * 编码Shorts: 0~0x7F占1byte(加高位标记), 其余占2byte
	 */
	private static byte[] packShorts(short[] shorts1) {
		int bytesL = 0;
		for (int i = 0; i < shorts1.length; i++) {
			bytesL++;
			// Negative values and values from 0x80 up need two bytes; 0 to 0x7F need one.
			if (shorts1[i] >= 0x80 || shorts1[i] < 0) {
				bytesL++;
			}
		}
		byte[] outp = new byte[bytesL];
		int bIx = 0;
		for (int i = 0; i < shorts1.length; i++) { //packByte
			// Two-byte values are written high byte first, so 300 becomes 0x01 0x2C and -1 becomes
			// 0xFF 0xFF.
			if (shorts1[i] >= 0x80 || shorts1[i] < 0) {
				// ShortHi = v1 >> 8;  
				outp[bIx] = (byte) (shorts1[i] >> 8); 
				bIx++;
				// ShortLo = v1 & 0xFF;
				outp[bIx] = (byte) shorts1[i]; 
				bIx++;
			} else {
				outp[bIx] = (byte) shorts1[i];
				// Adding bitMasks[0], which is -128 as a byte, sets the high bit. For example, 5
				// becomes 0x85, the marker decodeShorts tests for.
				outp[bIx] += bitMasks[0];
				bIx++;
			}
		}
		return outp;
	}

}
