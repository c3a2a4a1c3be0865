/*
 * Plain record for one photo with its paths, size, ordering and state fields plus frame cursors
 * for the image and its thumbnail; recycle releases both cursors and ignores a null item.
 */
package com.tt365.album;

import com.tt365.util.FrameCursor;

import java.io.File;

public final class PhotoItem {
	public String title = "";
	public String path = "";
	public long size = 0L;
	public int order = 0;
	public int groupId = 0;
	public int priority = 0;
	public int loadState = 0;
	public File file = null;
	public File thumbFile = null;
	public FrameCursor entry = null;
	public FrameCursor thumb = null;
	public boolean checked = false;

	public PhotoItem() {
		super();
	}

	public static void recycle(PhotoItem item) {
		if(item == null) {
			return;
		}

		FrameCursor.release(item.thumb);
		FrameCursor.release(item.entry);
	}
}
