/*
 * Stores 12-byte etag files, each holding the 8-byte timestamp and then the 4-byte count of a
 * ChatHistory. Each file is named <key>.etag, where the key is the page key from
 * TT365.getItemPages. saveEtag and readEtagForKey use dirLogs, while readEtag takes the key
 * directly and reads from dirCacheH. The readers return the raw 12 bytes, or null when the key is
 * 0 or the file is missing or shorter than 12 bytes.
 */
package com.tt365.storage;

import android.util.Log;

import com.tt365.ChatHistory;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads/writes the 12-byte {@code .etag} files (8-byte long followed by a
 * 4-byte int).
 */
public final class EtagStore {
	public static void saveEtag(String recipientId, ChatHistory et) {
		if(recipientId == null) {
			return;
		}
		if(et == null) {
			return;
		}
		long ml = et.timestamp;
		int rc = et.count;
		if(recipientId == null) {
			return;
		}
		File f = null;
		try {
			// A page key of 0 means no file name exists for this recipient, so nothing is saved.
			long docl = TT365.getItemPages(recipientId);
			if(docl == 0L) {
				return;
			}
			f = new File(TT365.dirLogs, docl + ".etag");
			if(!f.exists()) {
				f.createNewFile();
			}
			// The timestamp goes in bytes 0..7 and the count in bytes 8..11.
			byte[] b = new byte[12];
			byte[] ml1 = ByteCodec.encodeLong(ml);
			byte[] rc1 = ByteCodec.encodeInt(rc);
			System.arraycopy(ml1, 0, b, 0, 8);
			System.arraycopy(rc1, 0, b, 8, 4);
			FileOutputStream fOutputStream = null;
			try {
				fOutputStream = new FileOutputStream(f);
				fOutputStream.write(b, 0, b.length);
				fOutputStream.flush();
			}
			catch(Throwable e) {
			}
			FileUtil.syncAndClose(fOutputStream);
		}
		catch(Throwable e) {
			e.printStackTrace();
			// Logs the path being written, which is null if the failure came before the File was
			// built.
			Log.i("KKK", "file=" + f);
		}
	}

	public static byte[] readEtag(long docl) {
		byte[] b = null;
		if(docl == 0L) {
			return b;
		}
		try {
			if(docl == 0L) {
				return b;
			}
			File f = new File(TT365.dirCacheH, docl + ".etag");
			if(!f.exists()) {
				return b;
			}
			if(f.length() < 12) {
				return b;
			}
			b = new byte[12];
			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(f);
				// After a failed read, the allocated 12-byte array is still returned, with unread
				// bytes left 0.
				fInputStream.read(b, 0, b.length);
			}
			catch(Throwable e) {
			}
			FileUtil.syncAndClose(fInputStream);
		}
		catch(Throwable e) {

		}
		return b;
	}

	public static byte[] readEtagForKey(String key) {
		byte[] b = null;
		if(key == null) {
			return b;
		}
		try {
			long docl = TT365.getItemPages(key);
			if(docl == 0L) {
				return b;
			}
			File f = new File(TT365.dirLogs, docl + ".etag");
			if(!f.exists()) {
				return b;
			}
			if(f.length() < 12) {
				return b;
			}
			b = new byte[12];
			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(f);
				fInputStream.read(b, 0, b.length);
			}
			catch(Throwable e) {
			}
			FileUtil.syncAndClose(fInputStream);
		}
		catch(Throwable e) {

		}
		return b;
	}
}
