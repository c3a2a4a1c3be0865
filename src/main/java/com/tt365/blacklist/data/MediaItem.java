/*
 * Record of a saved media file: its path, modification time and loaded image.
 */
package com.tt365.blacklist.data;

import com.tt365.util.FrameCursor;

public final class MediaItem {

	/** 保存路径 */
	public String path = "";

	/** 修改时间 */
	public long timestamp = 0l;
	
	/* 图片 */
	public FrameCursor image = null;
}
