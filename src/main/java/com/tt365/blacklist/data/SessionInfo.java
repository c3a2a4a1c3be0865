/*
 * Per-row session state holding a buffer frame, flags, a version string and a time whose relative
 * text is kept in step by setTime.
 */
package com.tt365.blacklist.data;

import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;

public final class SessionInfo {

	public ChatRow owner = null;

	/** 缓冲尺寸 */
	public Frame buffer = new Frame();

	/** 状态 */
	public boolean dirty = false;

	/** 时间 */
	private long time = System.currentTimeMillis();

	public String dateText = "";

	/** 版本号 */
	public String version = "5.76";

	public boolean saved = false;

	public SessionInfo(ChatRow owner) {
		this.owner = owner;
	}

	/**
	 * set timestamp milliseconds
	 */
	public final void setTime(long millis) {
		// Sets time and dateText together; dateText stays empty until the first call, because the
		// initial time is never formatted.
		this.time = millis;
		this.dateText = TimeFormat.formatRelative(millis);
	}

}
