/*
 * Buffers the whole input, then walks the GIF blocks in order: the screen descriptor with an
 * optional global colour table, graphic control extensions that set delay, transparency and
 * disposal for the next image only, and images whose LZW data is painted onto one ARGB canvas the
 * size of the screen. After each image the canvas is copied into a Bitmap, so every frame is a
 * full composite. The image area is then cleared or the earlier canvas restored, as its disposal
 * asks.
 */
package com.tt365.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a or 89a) into full-size frames. Returns null when the data is not a GIF, so
 * callers can fall back to a plain bitmap; a damaged file gives the frames read before the damage.
 */
public final class GifDecoder {
	private final byte[] data;
	private int pos;

	private GifDecoder(byte[] data) {
		this.data = data;
	}

	public static GifFrame[] decode(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return decode(in);
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable ignore) {
			}
		}
	}

	/** True when the file starts with the GIF signature. */
	public static boolean isGif(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return in.read() == 'G' && in.read() == 'I' && in.read() == 'F';
		} catch (Throwable t) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable ignore) {
			}
		}
	}

	public static GifFrame[] decode(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return new GifDecoder(out.toByteArray()).read();
		} catch (Throwable t) {
			return null;
		}
	}

	private int u8() {
		return data[pos++] & 0xff;
	}

	private int u16() {
		// Little-endian: bytes 0x40 0x01 give 320.
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
		return table;
	}

	/** The data sub-blocks from pos joined, pos left after the terminator. */
	private byte[] subBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each sub-block is a length byte and that many bytes, and a zero length ends the run. A
		// cut-off block is clipped to the array end, and the next u8 then throws.
		for (int n; (n = u8()) > 0; pos += n) out.write(data, pos, Math.min(n, data.length - pos));
		return out.toByteArray();
	}

	private GifFrame[] read() {
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') return null;
		pos = 6;
		int width = u16(), height = u16(), packed = u8();
		pos += 2;
		// The low three bits n give 2^(n+1) entries: packed 0x87 gives 2 << 7 = 256.
		int[] global = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
		int[] canvas = new int[width * height];
		ArrayList<GifFrame> frames = new ArrayList<GifFrame>();
		int delay = 0, transparent = -1, disposal = 0;
		try {
			while (pos < data.length) {
				int block = u8();
				if (block == 0x3b) break;
				if (block == 0x21) {
					int label = u8();
					byte[] ext = subBlocks();
					if (label == 0xf9 && ext.length >= 4) {
						// Disposal is bits 2-4 of the first byte. Delay is stored in hundredths of
						// a second, so 5 becomes 50 ms.
						disposal = (ext[0] >> 2) & 7;
						delay = ((ext[1] & 0xff) | ((ext[2] & 0xff) << 8)) * 10;
						transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
					}
				} else if (block == 0x2c) {
					int ix = u16(), iy = u16(), iw = u16(), ih = u16(), p = u8();
					// A local table serves this image only; with no table at all, nothing is
					// painted.
					int[] table = (p & 0x80) != 0 ? colorTable(2 << (p & 7)) : global;
					int minCode = u8();
					byte[] pixels = lzw(subBlocks(), minCode, iw * ih);
					// Disposal 3 restores the canvas as it was before this image, so it is copied
					// before painting.
					int[] before = disposal == 3 ? canvas.clone() : null;
					for (int row = 0; row < ih; row++) {
						int y = iy + ((p & 0x40) != 0 ? interlacedRow(row, ih) : row);
						if (y >= height) continue;
						for (int col = 0; col < iw && ix + col < width; col++) {
							int index = pixels[row * iw + col] & 0xff;
							if (index != transparent && table != null && index < table.length) {
								canvas[y * width + ix + col] = table[index];
							}
						}
					}
					// createBitmap copies the pixels, so later painting on canvas leaves this
					// frame alone.
					frames.add(new GifFrame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888), delay));
					// Disposal 2 clears just this image's rectangle to 0, which is transparent.
					if (disposal == 2) {
						for (int y = iy; y < iy + ih && y < height; y++)
							for (int x = ix; x < ix + iw && x < width; x++) canvas[y * width + x] = 0;
					} else if (before != null) {
						canvas = before;
					}
					// An image without its own control extension gets delay 0 and no transparency.
					delay = 0;
					transparent = -1;
					disposal = 0;
				} else {
					// Any other block byte stops parsing and keeps the frames read so far.
					break;
				}
			}
		} catch (Throwable t) {
			// a damaged tail: keep what was read
		}
		return frames.isEmpty() ? null : frames.toArray(new GifFrame[frames.size()]);
	}

	/** Interlaced images store rows 0,8,16..., then 4,12..., then 2,6..., then 1,3,5... */
	private static int interlacedRow(int row, int height) {
		// For height 10 the stored rows 0..9 map to 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		int pass1 = (height + 7) / 8, pass2 = (height + 3) / 8, pass3 = (height + 1) / 4;
		if (row < pass1) return row * 8;
		row -= pass1;
		if (row < pass2) return 4 + row * 8;
		row -= pass2;
		if (row < pass3) return 2 + row * 4;
		return 1 + (row - pass3) * 2;
	}

	private static byte[] lzw(byte[] in, int minCode, int count) {
		byte[] out = new byte[count];
		// For minCode 8: clear is 256, end is 257, codes start 9 bits wide, and the first new
		// entry is 258.
		int clear = 1 << minCode, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		int size = minCode + 1, mask = (1 << size) - 1, next = clear + 2, old = -1, first = 0;
		int bits = 0, datum = 0, bi = 0, n = 0;
		for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
		while (n < count) {
			while (bits < size) {
				// Input ran out; the remaining pixels stay 0.
				if (bi >= in.length) return out;
				datum |= (in[bi++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & mask;
			datum >>= size;
			bits -= size;
			if (code == clear) {
				size = minCode + 1;
				mask = (1 << size) - 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) break;
			if (old == -1) {
				out[n++] = suffix[code];
				old = first = code;
				continue;
			}
			int in0 = code, top = 0;
			// A code not yet defined stands for old's string plus old's first byte.
			if (code >= next) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// With 9-bit codes, adding entry 511 makes next 512, and codes are then read as 10
				// bits. At 4096 entries the table stops growing until a clear code.
				if ((next & mask) == 0 && next < 4096) {
					size++;
					mask = (1 << size) - 1;
				}
			}
			old = in0;
			while (top > 0 && n < count) out[n++] = stack[--top];
		}
		return out;
	}
}
