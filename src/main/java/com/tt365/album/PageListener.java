/*
 * Callbacks through which a PageViewer loads page images and then releases them.
 */
package com.tt365.album;

import com.tt365.util.TaskCallback;

import java.util.ArrayList;

public interface PageListener {
	void loadPages(ArrayList batch, TaskCallback callback);
	boolean loadPage(PhotoItem item);
	void clearCache();
}
