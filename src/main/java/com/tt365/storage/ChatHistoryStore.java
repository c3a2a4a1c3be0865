/*
 * Keeps a one-byte chat-history flag per contact in <base>/<docl>/chatHis/<key>_hashis.txt. The
 * base is parentDataDir when itsMycom is set and dataDir2 otherwise, and the key is the page key
 * of TT365.currentName. Reading falls back to 1 when anything is missing, while writing creates
 * the folders and replaces the file.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Read/write of the per-contact chat-history flag file
 * {@code <id>/chatHis/<key>_hashis.txt}, which holds a single byte.
 */
public final class ChatHistoryStore {
	public static byte readChatHistory(long docl, boolean itsMycom) {
		// The value 1 is returned for a zero docl, a missing folder or file, a zero key, or a
		// failed read.
		byte chs = 1;
		byte[] b = null;

		try {
			if(docl == 0L) {
				return chs;
			}
			File shopFile = null;
			if(itsMycom) {
				shopFile = new File(TT365.parentDataDir, docl + "");
			}
			else {
				shopFile = new File(TT365.dataDir2, docl + "");
			}
			if(!shopFile.exists()) {
				return chs;
			}
			File etagFile = new File(shopFile, "chatHis");
			if(!etagFile.exists()) {
				return chs;
			}
			long lr = TT365.getItemPages(TT365.currentName);
			if(lr == 0L) {
				return chs;
			}
			File f = new File(etagFile, lr + "_hashis.txt");
			if(!f.exists()) {
				return chs;
			}
			b = new byte[1];
			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(f);
				fInputStream.read(b, 0, b.length);
				chs = b[0];
			}
			catch(Throwable e) {

			}
			FileUtil.syncAndClose(fInputStream);
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		return chs;
	}

	public static void writeChatHistory(long docl, byte chatH, boolean itsMycom) {
		if(docl == 0L) {
			return;
		}

		File f;
		try {
			File shopFile = new File(itsMycom ? TT365.parentDataDir : TT365.dataDir2, docl + "");
			if(!shopFile.exists()) {
				// Only one directory level is created here, so the base directory must already
				// exist.
				shopFile.mkdir();
			}
			File etagFile = new File(shopFile, "chatHis");
			if(!etagFile.exists()) {
				etagFile.mkdir();
			}
			long lr = TT365.getItemPages(TT365.currentName);
			if(lr == 0L) {
				return;
			}
			f = new File(etagFile, lr + "_hashis.txt");
			if(f.exists()) {// In case the record already exists
				// The old file is deleted first so the file ends up holding only the new byte.
				f.delete();
			}
			if(!f.exists()) {
				f.createNewFile();
			}
		}
		catch(Throwable e) {
			// Any failure while building the path skips the write entirely.
			return;
		}
		FileOutputStream fOutputStream = null;
		try {
			fOutputStream = new FileOutputStream(f);
			byte[] b = new byte[1];
			b[0] = chatH;
			fOutputStream.write(b);
			fOutputStream.flush();
		}
		catch(Throwable e) {

		}
		FileUtil.syncAndClose(fOutputStream);
	}
}
