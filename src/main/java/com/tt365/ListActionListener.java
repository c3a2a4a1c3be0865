/*
 * Callback interface: one method takes a Layout and an index, and the other takes nothing.
 */
package com.tt365;

import com.tt365.util.Layout;

public interface ListActionListener {
	void onItemAction(Layout event, int index);
	void layoutTopBox();
}
