package com.tt365.app;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * A saved minesweeper game (WaLeiView.saveGame): result (state), viewer side (version), columns,
 * rows and first side as bytes; each player's prefixed name and an 8-byte time; u16 mine count
 * and the mines' cell indexes as u16; u16 move count and the moves as side, row, col (row -1: a
 * pass).
 */
public final class WaLeiRecord extends FileCacheItem {
	public int columns = 0, rows = 0;
	public byte firstSide = 0;
	public short[] mines = new short[0];
	public byte[] moves = new byte[0];

	public WaLeiRecord() {
		labels = new String[] {"", ""};
		timestamps = new long[2];
	}

	@Override
	public final String getFileName() {
		String sep = state == 0 ? " 和 " : state == 1 ? " 胜 " : state == 2 ? " 负 " : " vs ";
		return labels[0] + sep + labels[1];
	}

	@Override
	public final void loadFrom(File f) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "r");
			byte[] b = new byte[(int) raf.length()];
			raf.readFully(b);
			state = b[0];
			version = b[1];
			columns = b[2];
			rows = b[3];
			firstSide = b[4];
			int[] n = new int[1];
			int k = 5;
			for (int i = 0; i < 2; i++) {
				labels[i] = ByteCodec.decodeUtf8Prefixed(b, k, n);
				k += n[0];
				timestamps[i] = ByteCodec.decodeLong(b, k);
				k += 8;
			}
			mines = new short[ByteCodec.decodeShort(b, k)];
			k += 2;
			for (int i = 0; i < mines.length; i++, k += 2)
				mines[i] = ByteCodec.decodeShort(b, k);
			moves = new byte[3 * ByteCodec.decodeShort(b, k)];
			System.arraycopy(b, k + 2, moves, 0, moves.length);
			size = b.length;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		FileUtil.syncAndClose(raf);
	}
}
