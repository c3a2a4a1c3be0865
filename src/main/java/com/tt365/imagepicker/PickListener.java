/*
 * Is told the tile sheet and cell index when a grid cell is tapped.
 */
package com.tt365.imagepicker;

import com.tt365.util.BitmapHolder;

public interface PickListener {
	public void onItemSelected(BitmapHolder bh, int i, boolean mte);
}
