/*
 * Plain holder for a file: a validity flag, a name, the File, a byte array and a path.
 */
package com.tt365;

import java.io.File;

public final class QiPuFile {
	public boolean valid = true;
	public String name = "";
	public File file = null;
	public byte[] data = null;
	public String path = null;
}
