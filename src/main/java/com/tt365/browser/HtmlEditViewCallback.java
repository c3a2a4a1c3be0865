/*
 * Passes a color picked in the picker to HtmlEditView.colorProvider.
 */
package com.tt365.browser;

import com.tt365.OnColorSelectedListener;

final class HtmlEditViewCallback implements OnColorSelectedListener
{
	public final void onColorSelected(int color)
	{
		HtmlEditView.colorProvider.setValue(color);
	}
}
