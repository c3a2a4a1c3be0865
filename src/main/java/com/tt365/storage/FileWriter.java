package com.tt365.storage;

import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Replaces the contents of a file with the given bytes. A null file is a
 * silent no-op; errors are swallowed.
 */
public final class FileWriter {
	public static void writeBytes(File f, byte[] b) {
		if(f != null) {
			try {
				// Delete and recreate. Even if that fails, opening the stream still truncates the
				// file before writing.
				if(f.exists()) {// In case the file already exists
					f.delete();
				}
				f.createNewFile();
			}
			catch(Throwable e) {
				
			}
			FileOutputStream fStream = null;
			try {
				fStream = new FileOutputStream(f);
				fStream.write(b);
			}
			catch(Throwable e) {
				
			}
			FileUtil.syncAndClose(fStream);
		}
	}
}
