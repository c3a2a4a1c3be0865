package com.tt365.filetree;

import com.tt365.util.ImageInfo;

/**
 * Told when an image has been picked or loaded for it.
 */
public interface BoardListener {
	void onImageLoaded(ImageInfo image, int slot, int index, boolean repaint);
}
