package com.tt365.gif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF frame by frame: setOutput, then setDelay/addFrame per frame, then
 * finish. Colours are mapped to a fixed 6x6x6 palette; pixels less than half opaque become
 * transparent. The first frame sets the image size.
 */
public final class GifEncoder {
	private static final int TRANSPARENT = 255;
	private OutputStream out;
	private int repeat = -1;
	private int delay = 0;
	private int width, height;
	private boolean started;

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	/** Delay of the following frames in ms. */
	public void setDelay(int ms) {
		delay = ms;
	}

	public void setOutput(String path) throws IOException {
		out = new BufferedOutputStream(new FileOutputStream(path));
	}

	public void addFrame(Bitmap bitmap) throws IOException {
		if (!started) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			out.write("GIF89a".getBytes("US-ASCII"));
			u16(width);
			u16(height);
			out.write(0xf7); // global table of 256 colours
			out.write(0);
			out.write(0);
			for (int i = 0; i < 256; i++) {
				out.write(i < 216 ? i / 36 * 51 : 0);
				out.write(i < 216 ? i / 6 % 6 * 51 : 0);
				out.write(i < 216 ? i % 6 * 51 : 0);
			}
			if (repeat >= 0) {
				out.write(new byte[] {0x21, (byte) 0xff, 11});
				out.write("NETSCAPE2.0".getBytes("US-ASCII"));
				out.write(new byte[] {3, 1});
				u16(repeat);
				out.write(0);
			}
			started = true;
		}
		int w = Math.min(width, bitmap.getWidth()), h = Math.min(height, bitmap.getHeight());
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] indices = new byte[width * height];
		java.util.Arrays.fill(indices, (byte) TRANSPARENT);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				if ((c >>> 24) >= 128) {
					int r = ((c >> 16 & 0xff) + 25) / 51, g = ((c >> 8 & 0xff) + 25) / 51, b = ((c & 0xff) + 25) / 51;
					indices[y * width + x] = (byte) (r * 36 + g * 6 + b);
				}
			}
		}
		out.write(new byte[] {0x21, (byte) 0xf9, 4, 9}); // restore to background, transparency on
		u16(Math.round(delay / 10f));
		out.write(TRANSPARENT);
		out.write(0);
		out.write(0x2c);
		u16(0);
		u16(0);
		u16(width);
		u16(height);
		out.write(0);
		out.write(8);
		lzw(indices);
	}

	public void finish() throws IOException {
		if (out != null) {
			out.write(0x3b);
			out.close();
			out = null;
		}
	}

	private void u16(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private byte[] block = new byte[255];
	private int blockLen, acc, accBits;

	private void code(int code, int size) throws IOException {
		acc |= code << accBits;
		accBits += size;
		while (accBits >= 8) {
			put(acc & 0xff);
			acc >>= 8;
			accBits -= 8;
		}
	}

	private void put(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		if (blockLen > 0) {
			out.write(blockLen);
			out.write(block, 0, blockLen);
			blockLen = 0;
		}
	}

	/** Writes a code; the code size grows once the next free code no longer fits it. */
	private int emit(int code, int size, int next) throws IOException {
		code(code, size);
		return next >= (1 << size) && size < 12 ? size + 1 : size;
	}

	/** LZW with 8-bit roots; the table starts over once 4096 codes are used. */
	private void lzw(byte[] pixels) throws IOException {
		final int clear = 256, end = 257;
		java.util.HashMap<Integer, Integer> table = new java.util.HashMap<Integer, Integer>();
		int size = 9, next = 258;
		acc = accBits = blockLen = 0;
		code(clear, size);
		int prefix = pixels[0] & 0xff;
		for (int i = 1; i < pixels.length; i++) {
			int c = pixels[i] & 0xff;
			Integer found = table.get((prefix << 8) | c);
			if (found != null) {
				prefix = found;
				continue;
			}
			size = emit(prefix, size, next);
			if (next < 4096) {
				table.put((prefix << 8) | c, next++);
			} else {
				code(clear, size);
				table.clear();
				size = 9;
				next = 258;
			}
			prefix = c;
		}
		size = emit(prefix, size, next);
		code(end, size);
		if (accBits > 0) put(acc & 0xff);
		flushBlock();
		out.write(0);
	}
}
