package com.tt365;

/** A touch followed across screens: whether one is under way, and when it began. */
public final class TouchTracker {
	public boolean tracking = false;
	public long startTime = 0L;

	public void reset() {
		tracking = false;
		startTime = System.currentTimeMillis();
	}
}
