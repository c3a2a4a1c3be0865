/*
 * Callback receiving an AnimatedImage, six integers and a boolean on each notification.
 */
package com.tt365;

import com.tt365.util.AnimatedImage;

public interface PositionListener {
	void onPositionChanged(AnimatedImage animatedImage, int i, int i2, int i3, int i4, int i5, int i6, boolean z);
}
