/*
 * Loads a saved game into a new GameState. The constructor runs readSave, which parses the header,
 * player titles, board tiles and dynamic data blocks from the cached file into both the SaveFile
 * and the GameState. It then passes the SaveFile to state.load, calls initialize, resets the click
 * state and flags, and copies the parsed tiles into the board. readSave must come first because
 * the tile copy reads the tiles it stores.
 */
package com.tt365.game4;

import com.tt365.Book;
import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

public final class SaveLoader {

	/**
	 * Counts constructed loaders; each instance takes the count after incrementing as its id, so
	 * the first loader gets id 1.
	 */
	public static int instanceCount = 0;

	public int instanceId = 0;

	/**
	 * Taken from header byte 0; sizeCode and levelCode take bytes 1 and 2.
	 */
	public byte kindCode = 0;

	public byte levelCode = 0;

	public byte sizeCode = 0;

	public GameState state = null;

	public SaveFile saveFile = null;

	/** 创建存档读取实例，以缓存的存档信息为基础创建 */
	public SaveLoader(FileCacheItem _missage) {
		// The item must be a SaveFile; any other FileCacheItem makes this cast throw
		// ClassCastException.
		saveFile = (SaveFile) _missage;
		instanceCount++;
		// 初始化实例id
		instanceId = instanceCount;
		// 初始化游戏状态对象
		state = new GameState((short) -1, true);
		// 读取存档文件的游戏数据
		readSave(saveFile);
		// 将存档信息载入游戏状态对象
		state.load(saveFile);
		// 初始化游戏状态对象
		state.initialize();
		state.clickState = 1;
		// Every flag is cleared after initialize has run.
		for (int i = 0; i < state.flags.length; i++) {
			state.flags[i] = false;
		}

		// 数据放入游戏对象内
		for (int m = 0; saveFile.tiles != null && m < 4; m++) {
			// Reached only while saveFile.tiles is non-null, which holds only if readSave got as
			// far as its tile step; each of the four boards is copied cell by cell, 5 by 6.
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 6; j++) {
					state.boardTiles[m][i][j] = saveFile.tiles[m][i][j];
				}
			}
		}
	}

	/** 读取存档文件的游戏数据 */
	private void readSave(SaveFile saveLoadFile) {
		// Without a cache file nothing is read, and tiles and blocks keep whatever values they
		// had.
		if (saveLoadFile != null && saveLoadFile.cacheFile != null) {
			// 打开文件
			RandomAccessFile randomFile = null;
			try {
				randomFile = new RandomAccessFile(saveLoadFile.cacheFile, "rw");
				randomFile.seek(0L);
				byte[] headData = new byte[27]; // 固定头部信息长度
                randomFile.read(headData, 0, headData.length);
				int[] bookTitleLens = new int[4]; // 标题长度
				// 读取标题长度
				bookTitleLens[0] = ByteCodec.decodeInt(headData, 3);
                bookTitleLens[1] = ByteCodec.decodeInt(headData, 7);
                bookTitleLens[2] = ByteCodec.decodeInt(headData, 11);
                bookTitleLens[3] = ByteCodec.decodeInt(headData, 15);
				int labelLen = ByteCodec.decodeInt(headData, 19);// 存档标注文字长度
				int dataLen = ByteCodec.decodeInt(headData, 23);// 动态数据段长度
				// 检查数据合法性
				boolean valid = bookTitleLens[0] > 0 && bookTitleLens[1] >= 0
						&& bookTitleLens[2] >= 0 && bookTitleLens[3] >= 0
						&& labelLen >= 0
						&& bookTitleLens[0] <= 200 && bookTitleLens[1] <= 200
						&& bookTitleLens[2] <= 200 && bookTitleLens[3] <= 200
						&& labelLen <= 200
						&& dataLen >= 0 && dataLen <= 5000;
				// Same limits as SaveFile.loadFrom; an invalid header throws into the empty catch,
				// so tiles are never set.
				if (!valid) {
					// 数据不合法，关闭文件
					FileUtil.syncAndClose(randomFile);
					throw new Exception();
				}
				// 解析头部信息
				kindCode = headData[0];
				// Header byte 1 feeds sizeCode, version, saveSize and saveMode; byte 2 feeds
				// levelCode, flags and saveLevel.
				sizeCode = headData[1];
				levelCode = headData[2];
				saveLoadFile.state = headData[0];
				saveLoadFile.version = headData[1];
				saveLoadFile.flags = headData[2];
				state.saveSize = headData[1];
				state.saveLevel = headData[2];
				state.saveMode = headData[1];
				byte[] varData = new byte[bookTitleLens[0] + bookTitleLens[1]
						+ bookTitleLens[2] + bookTitleLens[3] + 32 + labelLen];
                randomFile.seek(27L);
				randomFile.read(varData, 0, varData.length);
				byte[] bookNameBytes = null;
				String[] bookNameStrs = new String[4]; // 标题
				long[] bookNameLongs = new long[4]; // 时间戳
				// 读取4个标题
				int startPos = 0;
				// Titles and timestamps alternate: title i takes bookTitleLens[i] bytes, then its
				// 8-byte timestamp follows.
				for (int i = 0; i < 4; i++) {
					bookNameBytes = varData;
					bookNameStrs[i] = ByteCodec.decodeUtf8(bookNameBytes,
							startPos, bookTitleLens[i]);
					startPos += bookTitleLens[i];
					bookNameLongs[i] = ByteCodec.decodeLong(bookNameBytes,
							startPos);
					startPos += 8;
				}
				int labelOffset = startPos;
				bookNameBytes = varData;
				ByteCodec.decodeUtf8(bookNameBytes, labelOffset, labelLen);
				// One Book per player slot, holding the decoded title and timestamp.
				for (int i = 0; i < 4; i++) {
					state.players[i] = new Book();
					state.players[i].title = bookNameStrs[i];
					state.players[i].timestamp = bookNameLongs[i];
				}
				// 分配棋盘块数组
				int bookCount = 4;
				int gridX = 5;
				int gridY = 6;
				// Four boards of 5 by 6 cells; the loops below zero every cell.
				byte[][][] tileData = new byte[bookCount][gridX][gridY];
				// 清零棋盘块数据
				for (int i = 0; i < bookCount; i++) {
					for (int boardX = 0; boardX < gridX; boardX++) {
						for (int boardY = 0; boardY < gridY; boardY++) {
							tileData[i][boardX][boardY] = 0;
						}
					}
				}
				int tileDataLen = 100;
				byte[] bookTileData = new byte[tileDataLen];
			
				// Tile bytes start right after the variable section: with the 47-byte example
				// above that is offset 74, and 100 bytes are read.
				randomFile.seek(27 + bookTitleLens[0] + bookTitleLens[1]
						+ bookTitleLens[2] + bookTitleLens[3] + 32 + labelLen);
				randomFile.read(bookTileData, 0, tileDataLen);
				// 每组25字节，按固定顺序填入棋盘块
				int tileDataPos = 0;
				// Board b takes the 25 bytes starting at 25*b, filled row by row in the second
				// index; cells (1,1), (3,1), (2,2), (1,3) and (3,3) are never read, so they stay
				// 0.
				for (int by1 = 0; by1 < 4; by1++) {
					tileData[by1][0][0] = bookTileData[tileDataPos++];
					tileData[by1][1][0] = bookTileData[tileDataPos++];
					tileData[by1][2][0] = bookTileData[tileDataPos++];
					tileData[by1][3][0] = bookTileData[tileDataPos++];
					tileData[by1][4][0] = bookTileData[tileDataPos++];
					tileData[by1][0][1] = bookTileData[tileDataPos++];
					tileData[by1][2][1] = bookTileData[tileDataPos++];
					tileData[by1][4][1] = bookTileData[tileDataPos++];
					tileData[by1][0][2] = bookTileData[tileDataPos++];
					tileData[by1][1][2] = bookTileData[tileDataPos++];
					tileData[by1][3][2] = bookTileData[tileDataPos++];
					tileData[by1][4][2] = bookTileData[tileDataPos++];
					tileData[by1][0][3] = bookTileData[tileDataPos++];
					tileData[by1][2][3] = bookTileData[tileDataPos++];
					tileData[by1][4][3] = bookTileData[tileDataPos++];
					tileData[by1][0][4] = bookTileData[tileDataPos++];
					tileData[by1][1][4] = bookTileData[tileDataPos++];
					tileData[by1][2][4] = bookTileData[tileDataPos++];
					tileData[by1][3][4] = bookTileData[tileDataPos++];
					tileData[by1][4][4] = bookTileData[tileDataPos++];
					tileData[by1][0][5] = bookTileData[tileDataPos++];
					tileData[by1][1][5] = bookTileData[tileDataPos++];
					tileData[by1][2][5] = bookTileData[tileDataPos++];
					tileData[by1][3][5] = bookTileData[tileDataPos++];
					tileData[by1][4][5] = bookTileData[tileDataPos++];
				}
				saveLoadFile.tiles = tileData;

				// 读取动态数据块
				int blockCount = 0;
				byte[] blockBuf = new byte[dataLen];
				if (dataLen > 0) {
					// 127 is the 27-byte header plus the 100 tile bytes, so the blocks follow the
					// tiles directly.
					int blockOffset = 127 + bookTitleLens[0] + bookTitleLens[1]
							+ bookTitleLens[2] + bookTitleLens[3] + 32 + labelLen;
					randomFile.seek(blockOffset);
					randomFile.read(blockBuf, 0, blockBuf.length);
					int idx = 0;
					// 读取动态块数量(short)
					blockCount = ByteCodec.decodeShort(blockBuf, idx);
					idx += 2;
					if (blockCount > 0) {
						// A count or length running past the end of blockBuf throws into the empty
						// catch, leaving the remaining entries of blocks null.
						saveLoadFile.blocks = new DataBlock[blockCount];
						for (int b = 0; b < blockCount; b++) {
							DataBlock db = new DataBlock();
							db.kind = blockBuf[idx++];
							int dataLength = ByteCodec.decodeShort(blockBuf, idx);
							idx += 2;
							// A block whose length is zero or negative keeps data null and
							// consumes no data bytes.
							if (dataLength > 0) {
								db.data = new byte[dataLength];
								System.arraycopy(blockBuf, idx, db.data, 0, dataLength);
								idx += dataLength;
							}
							saveLoadFile.blocks[b] = db;
						}
					}
				}

				// Reached only when every step above succeeded; any exception skips it.
				saveLoadFile.data = null;
			} catch (Throwable t) {
			}
			// 关闭文件
			FileUtil.syncAndClose(randomFile);
		}
	}
}
