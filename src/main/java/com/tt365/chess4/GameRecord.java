/*
 * Describes one saved game in the file cache: two player labels with timestamps, a title, state,
 * version and flags bytes, two int pairs and the moves. getFileName turns the labels and state
 * into a display name. loadFrom reads only the header and names from a file laid out as GameLoader
 * reads it; moves and the int pairs are filled by GameLoader.
 */
package com.tt365.chess4;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 棋局记录对象
 */
public final class GameRecord extends FileCacheItem {

	/**
	 * Filled by GameLoader from the start of the record body, interleaved with secondValues.
	 */
	public int[] firstValues = new int[2];

	public int[] secondValues = new int[2];

	public MoveRecord[] moves = null;

	/**
	 * Two empty labels and zero timestamps give getFileName valid strings to index before any
	 * load.
	 */
	public GameRecord() {
		labels = new String[2];
		timestamps = new long[2];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = "";
			timestamps[i] = 0;
		}
	}

	@Override
	public final String getFileName() {
		String desc = "";
		try {
			StringBuffer sb = new StringBuffer();
			// flags (black's seat) picks which label comes first; an index outside 0..1 throws and
			// yields an empty name.
			String name = labels[flags];
			sb.append(name);

			// States 1 and 2 are results (the winner's seat + 1); black won when state - 1 equals
			// flags, e.g. state 2, flags 1.
			if (state == 1 || state == 2) {
				if (state - 1 == flags) {
					sb.append(" 黑先胜 ");
				} else {
					sb.append(" 黑先负 ");
				}
			} else if (state == 3) {
				sb.append(" 和 ");
			} else {
				sb.append(" vs ");
			}
			// The other seat's label follows; for example, flags 1 gives labels[1] then labels[0].
			name = labels[1 - flags];
			sb.append(name);
			desc = sb.toString();
		} catch (Throwable e) {
		}
		return desc;
	}

	@Override
	public final void loadFrom(File f) {
		RandomAccessFile raf = null;

		int pos = 0;
		int len, len1, len2, len3, len4;

		try {
			// The file is opened read-only, and readFully makes a short file throw instead of
			// leaving zeros.
			raf = new RandomAccessFile(f, "r");
			raf.seek(0);

			byte[] bt = new byte[19];
			raf.readFully(bt, 0, bt.length);
			pos = 0;

			byte newState = bt[pos++]; // 棋局状态
			byte newVersion = bt[pos++]; // 玩家角色
			byte newFlags = bt[pos++]; // 先手标志

			len1 = ByteCodec.decodeInt(bt, pos);
			pos += 4;

			len2 = ByteCodec.decodeInt(bt, pos);
			pos += 4;

			// 棋局名称长度
			len3 = ByteCodec.decodeInt(bt, pos);
			pos += 4;

			// 记录体长度
			len4 = ByteCodec.decodeInt(bt, pos);

			// On rejection, state, version, flags and labels all stay unchanged.
			if (len1 <= 0 || len2 < 0 || len3 < 0 || len1 > 200 || len2 > 200
					|| len3 > 200 || len4 < 0 || len4 > 5000) {
				FileUtil.syncAndClose(raf);
				throw new Exception();
			}

			// 读取头信息
			len = len1 + 8 + len2 + 8 + len3;
			bt = new byte[len];
			raf.seek(19);
			raf.readFully(bt, 0, bt.length);

			pos = 0;
			String str1 = ByteCodec.decodeUtf8(bt, pos, len1);
			pos += len1;

			long tick1 = ByteCodec.decodeLong(bt, pos);
			pos += 8;

			String str2 = ByteCodec.decodeUtf8(bt, pos, len2);
			pos += len2;

			long tick2 = ByteCodec.decodeLong(bt, pos);
			pos += 8;

			String str3 = ByteCodec.decodeUtf8(bt, pos, len3);

			label = str3; // 棋局标题
			labels = new String[2]; // 玩家姓名
			timestamps = new long[2]; // 时间戳

			labels[0] = str1;
			timestamps[0] = tick1;
			labels[1] = str2;
			timestamps[1] = tick2;
			// All reads and decodes finish before any field is assigned, so an exception anywhere
			// above leaves the record unchanged.
			this.state = newState;
			version = newVersion;
			flags = newFlags;
		} catch (Throwable e) {
		}
		FileUtil.syncAndClose(raf);
	}
}
