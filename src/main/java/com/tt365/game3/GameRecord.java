/*
 * Reads the header of a cached game file into the inherited fields and builds a title from the two
 * player labels and the result byte. The constructor fills both label slots, so a title can be
 * built before any file is loaded.
 */
package com.tt365.game3;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The game record.
 */
public final class GameRecord extends FileCacheItem {
	/**
	 * Start times.
	 */
	public int[] startTimes = new int[2];
	/**
	 * End times.
	 */
	public int[] endTimes = new int[2];
	/**
	 * The encoded records.
	 */
	public MoveRecord[] moves = null;

	/**
	 * Constructs record.
	 */
	public GameRecord() {
		super();
		labels = new String[2];
		timestamps = new long[2];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = "";
			timestamps[i] = 0;
		}
	}

	/**
	 * @return title built from the player labels and the result.
	 */
	@Override
	public final String getFileName() {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(labels[version]);
			if (state == 1 || state == 2) {
				// Worked case: state 1 with version 1 gives 2 - 1 == 1, which picks the first
				// phrase, while state 2 with version 1 picks the second. Any failure, such as a
				// version outside 0 and 1, yields an empty title.
				if (2 - state == version) {
					sb.append(" \u9ed1\u5148\u80dc ");
				} else {
					sb.append(" \u9ed1\u5148\u8d1f ");
				}
			} else if (state == 3) {
				sb.append(" \u548c ");
			} else {
				sb.append(" vs ");
			}
			sb.append(labels[1 - version]);
			return sb.toString();
		} catch (Throwable ex) {
			return "";
		}
	}

	/**
	 * Loads record header.
	 * 
	 * @param f the cache file.
	 */
	@Override
	public final void loadFrom(File f) {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(f, "r");
			in.seek(0);
			byte[] hd = new byte[19];
			in.read(hd, 0, hd.length);
			state = hd[0];
			version = hd[1];
			flags = hd[2];
			int n1 = ByteCodec.decodeInt(hd, 3);
			int n2 = ByteCodec.decodeInt(hd, 7);
			int n3 = ByteCodec.decodeInt(hd, 11);
			int n4 = ByteCodec.decodeInt(hd, 15);
			// Label lengths must be 1..200, 0..200 and 0..200, and the move-section length
			// 0..5000; otherwise the thrown exception is swallowed and labels and timestamps keep
			// their prior values.
			if (n1 <= 0 || n2 < 0 || n3 < 0 || n1 > 200 || n2 > 200 || n3 > 200 || n4 < 0 || n4 > 5000) {
				FileUtil.syncAndClose(in);
				throw new Exception();
			}
			// Body layout is label, 8-byte timestamp, label, 8-byte timestamp, then a third label;
			// with lengths 5, 3 and 4 this is 28 bytes, and the second label starts at offset 13.
			byte[] bs = new byte[n1 + 8 + n2 + 8 + n3];
			in.seek(19);
			in.read(bs, 0, bs.length);
			String s = ByteCodec.decodeUtf8(bs, 0, n1);
			int x = n1;
			long t = ByteCodec.decodeLong(bs, x);
			x += 8;
			String s1 = ByteCodec.decodeUtf8(bs, x, n2);
			x += n2;
			long t1 = ByteCodec.decodeLong(bs, x);
			x += 8;
			label = ByteCodec.decodeUtf8(bs, x, n3);
			labels = new String[2];
			timestamps = new long[2];
			labels[0] = s;
			timestamps[0] = t;
			labels[1] = s1;
			timestamps[1] = t1;
		} catch (Throwable ex) {
		}
		FileUtil.syncAndClose(in);
	}
}
