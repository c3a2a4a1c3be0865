/*
 * Mutable record of one download: name, size, url and status, plus bytes done, target file, open
 * stream and retry count.
 */
package com.tt365.util;

import java.io.File;
import java.io.FileOutputStream;

public final class DownloadEntry {
	public String name = null;
	public long size = 0L;
	public String url = null;
	public byte status = 0;
	public String tag = "";

	public long bytesDone = 0L;
	public File file = null;
	public FileOutputStream output = null;
	public int retryCount = 0;
	public boolean cancelled = false;
}
