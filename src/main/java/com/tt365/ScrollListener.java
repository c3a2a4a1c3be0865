package com.tt365;

import com.tt365.util.Layout;

/**
 * Receives the drag and release events that EventDispatcher hands on from the touch thread.
 */
public interface ScrollListener {
	void onDrag(Layout event);

	void onRelease(Layout event);
}
