/*
 * Stateless listener; each callback writes to static TT365View.colorSource, which must be non-null
 * by then.
 */
package com.tt365;

//把选中的颜色转交给 TT365View.colorSource
final class IntCallbackForwarder implements OnColorSelectedListener {

	@Override
	public final void onColorSelected(final int color) {
		TT365View.colorSource.setValue(color);
	}
}
