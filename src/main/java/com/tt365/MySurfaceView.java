/*
 * Declares the surface-view state and callbacks that the other classes use: tips, dialogs, event
 * posting, logging and pause/resume. Its public fields are read and written directly elsewhere,
 * with stage, playing and the frame counters deciding whether drawing happens.
 */
package com.tt365;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class MySurfaceView extends SurfaceView {
	public SurfaceHolder holder = null;
	public int stage = 0;
	public boolean running = false;
	/**
	 * Starting frameCounter above both minFrames and maxFrames lets frame-gated drawing such as
	 * ArrowButton.drawToSurface run from the start.
	 */
	public int frameCounter = 20;
	public int minFrames = 2;
	public int maxFrames = 2;
	public boolean playing = false;
	public long startTime = -1;

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void showTip(String tip);

	public abstract void showDialog(String prompt, int style, Resettable who);

	public abstract void postEvent(String event, String sender);

	public abstract void postEventWithLevel(String event, String sender, int level);

	public abstract boolean isReady2();

	public abstract void release();

	public abstract void log(String s);

	public abstract void pause2();

	public abstract void resume();
}
