package com.tt365.util;

import com.tt365.TreeNode;
import com.tt365.net.ScrollListView;

/**
 * Told which contact a ScrollListView row hands over when it is tapped.
 */
public interface FileCallback {
	void deliver(TreeNode item, ScrollListView list);
}
