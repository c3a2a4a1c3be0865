/*
 * Wraps a cached game record. The constructor numbers the instance and creates a GameFrame, then
 * reads the record's cache file into the record, the frame and this panel together. Only after
 * that read does it give the frame the record and set both players from the loaded version. A
 * failure part way through keeps whatever was set before it.
 */
package com.tt365.board2;

import com.tt365.Book;
import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

public final class FilterPanel {
	/**
	 * Shared by all panels and increased in each constructor, so the first panel gets id 1.
	 */
	public static int instanceCount = 0;
	public int instanceId = 0;
	public byte headerTag = 0;
	public byte flags = 1;
	public byte version = 1;
	public GameFrame game = null;
	public GameRecord record = null;

	public FilterPanel(FileCacheItem item) {
		this.record = ((GameRecord) item);
		instanceCount += 1;
		this.instanceId = instanceCount;
		this.game = new GameFrame((short) -1, true);
		// Must run before setPlayer, which reads record.version as filled in by loadConfig.
		loadConfig(this.record);

		game.setRecord(record);
		game.setPlayer(0, record.version, false);
		game.setPlayer(1, record.version, false);
	}

	/**
	 * The header is 19 bytes: tag, version, flags, then four ints at offsets 3, 7, 11 and 15.
	 * These give the lengths of two names, a third string and the move block. Any read or range
	 * failure keeps earlier defaults and skips the rest.
	 */
	private void loadConfig(GameRecord context) {
		if ((context == null) || (context.cacheFile == null)) {
			return;
		}
		RandomAccessFile rnd = null;
		try {
			rnd = new RandomAccessFile(context.cacheFile, "rw");
			rnd.seek(0L);//定位文件指针在文件中的位置
			byte[] buffer1 = new byte[19];
			rnd.read(buffer1, 0, buffer1.length);//读入19字节的文件头
			int i = ByteCodec.decodeInt(buffer1, 3);
			int j = ByteCodec.decodeInt(buffer1, 7);
			int k = ByteCodec.decodeInt(buffer1, 11);
			int m = ByteCodec.decodeInt(buffer1, 15);
			// Accepted ranges are a first length of 1 to 200, a second and third length of 0 to
			// 200, and a move block of 0 to 5000 bytes; anything else throws before any header
			// byte is stored.
			if ((i <= 0) || (j < 0) || (k < 0) || (i > 200) || (j > 200)
					|| (k > 200) || (m < 0) || (m > 5000)) {
				FileUtil.syncAndClose(rnd);
				throw new Exception();
			}
			// Header bytes 0 to 2 go to this panel and to the record as state, version and flags;
			// bytes 1 and 2 also go to the frame's dirD, dirB and dirC.
			this.headerTag = buffer1[0];
			this.version = buffer1[1];
			this.flags = buffer1[2];
			context.state = buffer1[0];
			context.version = buffer1[1];
			context.flags = buffer1[2];
			this.game.dirD = buffer1[1];
			this.game.dirC = buffer1[2];
			this.game.dirB = buffer1[1];
			// The body starts at 19: string (i bytes), long, string (j bytes), long, string (k
			// bytes); with i=5, j=3, k=0 it is 24 bytes.
			byte[] buffer2 = new byte[8 + i + 8 + j + k];
			rnd.seek(19L);
			rnd.read(buffer2, 0, buffer2.length);
			int n = 0;
			String str1 = ByteCodec.decodeUtf8(buffer2, n, i);
			n += i;
			long l1 = ByteCodec.decodeLong(buffer2, n);
			n += 8;
			String str2 = ByteCodec.decodeUtf8(buffer2, n, j);
			n += j;
			long l2 = ByteCodec.decodeLong(buffer2, n);
			n += 8;
			ByteCodec.decodeUtf8(buffer2, n, k);
			this.game.books[0] = new Book();
			this.game.books[0].title = str1;
			this.game.books[0].timestamp = l1;

			this.game.books[3] = new Book();
			this.game.books[3].title = str2;
			this.game.books[3].timestamp = l2;

			byte[] moveData = new byte[m];
			if (m > 0) {
				// The move block starts at 19+i+8+j+8+k, which is 43 for i=5, j=3, k=0. Its first
				// two bytes give the entry count, and a count of 0 or less leaves moveList
				// unchanged.
				rnd.seek(19 + i + 8 + j + 8 + k);
				rnd.read(moveData, 0, moveData.length);
				short s = ByteCodec.decodeShort(moveData, 0);
				n = 2;
				if (s > 0) {
					context.moveList = new MoveEntry[s];
					for (int i1 = 0; i1 < s; i1++) {
						MoveEntry entry = new MoveEntry();
						// Each entry is a type byte, a two-byte length and that many payload
						// bytes, so length 2 moves n on by 5; a length of 0 or less keeps payload
						// null.
						entry.type = moveData[(n++)];
						short s1 = ByteCodec.decodeShort(moveData, n);
						n += 2;
						if (s1 > 0) {
							byte[] data = new byte[s1];
							System.arraycopy(moveData, n, data, 0,
									s1);
							entry.payload = data;
							n += s1;
						}
						context.moveList[i1] = entry;
					}
				}
			}
			context.data = null;
		} catch (Throwable ignored) {
		}
		FileUtil.syncAndClose(rnd);
	}
}
