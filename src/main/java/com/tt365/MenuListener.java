/*
 * Drag and release callbacks; MessageListView scrolls and opens rows through them.
 */
package com.tt365;

import com.tt365.util.Layout;

public interface MenuListener {
	public void onDrag(Layout event);
	public void onRelease(Layout event);
}
