/*
 * Builds a GameSession2 from a cached GameRecord. The constructor numbers the loader and creates
 * the session, then loadRecord reads the record's cache file and fills both the record and the
 * session. The file starts with a 19-byte header of three flag bytes and four ints: two
 * player-name lengths, a title length and a body length. Two names, each followed by an 8-byte
 * time, come next, then the title, then a body of four ints, a move count and the moves. Any read
 * or decode failure is caught, printed, and sets rec.data to null.
 */
package com.tt365.chess4;

import com.tt365.Book;
import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

/**
 * 棋局加载器
 */
public final class GameLoader {

	/**
	 * Incremented for each loader built; each new loader copies it into serial, so the first gets
	 * 1.
	 */
	public static int count = 0;

	public int serial = 0;

	public byte version = 0;

	public byte moveFlag = 1;

	public byte mode = 1;

	public GameSession2 game = null;

	public GameRecord record = null;

	public GameLoader(FileCacheItem item) {
		record = (GameRecord) item;
		count++;
		serial = count;

		game = new GameSession2((short) -1, true);
		// Runs before setRecord and init, so the session already holds the header flags and both
		// books when they are called.
		loadRecord(record);
		game.setRecord(record);
		game.init();
		game.setReady(false);
	}

	/**
	 * 从缓冲文件载入棋谱记录
	 */
	private void loadRecord(GameRecord rec) {
		if (rec == null || rec.cacheFile == null) {
			return;
		}
		RandomAccessFile raf = null;

		int i, len, len1, len2, len3, len4, len5, len6;

		try {
			raf = new RandomAccessFile(rec.cacheFile, "rw");
			raf.seek(0);

			byte[] block = new byte[19];
			raf.read(block, 0, block.length);

			int pos = 0;
			// The first byte is stored as rec.state and the second as rec.version, the same order
			// GameRecord.loadFrom uses.
			version = block[pos++];
			mode = block[pos++];
			moveFlag = block[pos++];
			rec.state = version;
			rec.version = mode;
			rec.flags = moveFlag;
			game.firstFlag = version;
			game.secondFlag = mode;
			game.thirdFlag = moveFlag;
			game.mode = mode;

			len1 = ByteCodec.decodeInt(block, pos);
			pos += 4;

			len2 = ByteCodec.decodeInt(block, pos);
			pos += 4;

			len3 = ByteCodec.decodeInt(block, pos);
			pos += 4;

			len4 = ByteCodec.decodeInt(block, pos);
			pos += 4;

			// Each string may use at most 200 bytes and the body at most 5000; the thrown
			// Exception lands in the catch below.
			if (len1 <= 0 || len2 < 0 || len3 < 0 || len1 > 200 || len2 > 200
					|| len3 > 200 || len4 < 0 || len4 > 5000) {
				FileUtil.syncAndClose(raf);
				throw new Exception();
			}

			// Example: names of 6 and 9 bytes and a 12-byte title give 6+8+9+8+12 = 43 bytes, read
			// from offset 19.
			len = len1 + 8 + len2 + 8 + len3;
			block = new byte[len];

			raf.seek(19);
			raf.read(block, 0, block.length);

			pos = 0;
			String str1 = ByteCodec.decodeUtf8(block, pos, len1);
			pos += len1;

			long tick1 = ByteCodec.decodeLong(block, pos);
			pos += 8;

			String str2 = ByteCodec.decodeUtf8(block, pos, len2);
			pos += len2;

			long tick2 = ByteCodec.decodeLong(block, pos);
			pos += 8;

			// The title is decoded but its value is not kept.
			ByteCodec.decodeUtf8(block, pos, len3);

			game.books[0] = new Book();
			game.books[0].title = str1;
			game.books[0].timestamp = tick1;

			game.books[1] = new Book();
			game.books[1].title = str2;
			game.books[1].timestamp = tick2;

			// The 16 extra bytes hold the four ints written before the moves.
			block = new byte[len4 + 16];

			if (len4 > 0) {
				raf.seek(19 + len1 + 8 + len2 + 8 + len3);
				raf.read(block, 0, block.length);
				pos = 0;

				for (i = 0; i < 2; i++) {
					rec.firstValues[i] = ByteCodec.decodeInt(block, pos);
					pos += 4;
					rec.secondValues[i] = ByteCodec.decodeInt(block, pos);
					pos += 4;
				}

				// The count is read at fixed offset 16, which equals pos after the loop; pos then
				// moves on to 18.
				len5 = ByteCodec.decodeShort(block, 16);
				pos += 2;

				if (len5 < 0) {
					len5 = 0;
				}
				rec.moves = new MoveRecord[len5];

				MoveRecord mr = null;
				// Each move is a kind byte, a 2-byte length and that many payload bytes; a length
				// past the buffer throws and leaves later slots null.
				for (i = 0; i < len5; i++) {
					mr = new MoveRecord();
					mr.kind = block[pos++];
					len6 = ByteCodec.decodeShort(block, pos);
					pos += 2;
					mr.payload = new byte[len6];
					System.arraycopy(block, pos, mr.payload, 0, len6);
					pos += len6;
					rec.moves[i] = mr;
				}
			}

		} catch (Throwable e) {
			rec.data = null;
			e.printStackTrace();
		}
		FileUtil.syncAndClose(raf);
	}
}
