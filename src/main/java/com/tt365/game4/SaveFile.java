/*
 * Cached save-file entry. The constructor sets four empty labels and zero timestamps, and loadFrom
 * reads a file's fixed header and variable section into the inherited state, version, flags,
 * labels, timestamps and label fields. The tiles and blocks fields are filled by
 * SaveLoader.readSave, not here.
 */
package com.tt365.game4;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

public final class SaveFile extends FileCacheItem {

	public byte[][][] tiles = null;

	public DataBlock[] blocks = null;

	public SaveFile() {
		labels = new String[4];
		timestamps = new long[4];
		int i = 0;
		for (; i < labels.length; i++) {
			labels[i] = "";
			timestamps[i] = 0L;
		}
	}

	/** 获取文件名称（不含扩展名） */
	@Override
	public final String getFileName() {
		String str = "";
		try {
			str = cacheFile.getName();
			// Cuts at the first dot, so "game.v2.sav" gives "game"; a name with no dot is returned
			// whole, and any failure, such as a missing cacheFile, returns "".
			int index = str.indexOf(".");
			if (index != -1) {
				str = str.substring(0, index);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return str;
	}

	/** 读取文件 */
	@Override
	public final void loadFrom(File target) {
		// 打开文件
		RandomAccessFile IMissage = null;
		try {
			IMissage = new RandomAccessFile(target, "r");
			IMissage.seek(0L);
			// Bytes 0-2 hold state, version and flags, followed by six ints at offsets 3, 7, 11,
			// 15, 19 and 23: four title lengths, the label length and the dynamic data length.
			byte[] headData = new byte[27]; // 固定头部数据
			IMissage.read(headData, 0, headData.length);
			// 读取头部信息的可变数据的长度
			int[] bookTitleLens = new int[4]; // 标题长度
			// 读取标题长度
			bookTitleLens[0] = ByteCodec.decodeInt(headData, 3);
			bookTitleLens[1] = ByteCodec.decodeInt(headData, 7);
			bookTitleLens[2] = ByteCodec.decodeInt(headData, 11);
			bookTitleLens[3] = ByteCodec.decodeInt(headData, 15);
			int labelLen = ByteCodec.decodeInt(headData, 19); // 存档标注文字长度
			int dataLen = ByteCodec.decodeInt(headData, 23); // 动态数据段长度
			// 检查数据合法性
			boolean valid = bookTitleLens[0] > 0 && bookTitleLens[1] >= 0
					&& bookTitleLens[2] >= 0 && bookTitleLens[3] >= 0
					&& labelLen >= 0
					&& bookTitleLens[0] <= 200 && bookTitleLens[1] <= 200
					&& bookTitleLens[2] <= 200 && bookTitleLens[3] <= 200
					&& labelLen <= 200
					&& dataLen >= 0 && dataLen <= 5000;
			// The first title must be 1-200 bytes, the other titles and the label 0-200, and the
			// data length 0-5000; otherwise the thrown exception is swallowed by the empty catch
			// and the file is closed below.
			if (!valid) {
				// 数据不合法，关闭文件
				FileUtil.syncAndClose(IMissage);
				throw new Exception();
			}
			// 解析头部信息
			state = headData[0];
			version = headData[1];
			flags = headData[2];
			// Each title is followed by an 8-byte timestamp, hence 32 for four of them; with title
			// lengths 10, 0, 0, 0 and a 5-byte label this reads 47 bytes starting at offset 27.
			byte[] varData = new byte[bookTitleLens[0] + bookTitleLens[1]
					+ bookTitleLens[2] + bookTitleLens[3] + 32 + labelLen];
			IMissage.seek(27L);
			IMissage.read(varData, 0, varData.length);

			labels = new String[4];
			timestamps = new long[4];
			int startPos = 0;
			for (int i = 0; i < 4; i++) {
				labels[i] = ByteCodec.decodeUtf8(varData, startPos,
						bookTitleLens[i]);
				startPos += bookTitleLens[i];
				timestamps[i] = ByteCodec.decodeLong(varData, startPos);
				startPos += 8;
			}

			// Any read or decode error is swallowed, so fields set before the failure keep their
			// new values and later ones keep their old ones.
			label = ByteCodec.decodeUtf8(varData, startPos, labelLen);
		} catch (Throwable e) {
		}
		// 关闭文件
		FileUtil.syncAndClose(IMissage);
	}
}
