package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Read of {@code showtype.txt}. Returns 0 only if the file holds 0,
 * otherwise 1.
 */
public final class ShowTypeStore {
	public static byte readShowType() {
		byte defDocTh = 1;
		byte sl;
		byte[] b = null;

		File f = null;
		FileInputStream fInputStream = null;
		try {
			f = new File(TT365.dataDir2, "showtype.txt");
			if(!f.exists()) {
				return defDocTh;
			}
			b = new byte[1];
			fInputStream = new FileInputStream(f);
			fInputStream.read(b, 0, b.length);
			sl = b[0];
		}
		catch(Throwable e) {
			// A failed read counts as 1. An empty file leaves b[0] at 0 and so yields 0.
			sl = 1;
		}
		FileUtil.syncAndClose(fInputStream);
		if(sl == 0) {
			defDocTh = sl;
		}
		return defDocTh;
	}
}
