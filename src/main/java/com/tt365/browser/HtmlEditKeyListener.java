/*
 * Forwards Delete and Enter key releases to HtmlEdit.listener as deleteChar and a newline append.
 * It consumes the matching key-down events so the field itself doesn't act on them.
 */
package com.tt365.browser;

import android.view.KeyEvent;
import android.view.View;

final class HtmlEditKeyListener implements android.view.View.OnKeyListener
{
	final HtmlEdit edit;
	
	HtmlEditKeyListener(HtmlEdit hedit) {
		this.edit = hedit;
	}
	
	public final boolean onKey(View view, int keyCode, KeyEvent key)
	{
		boolean handled = false;
		if(key.getAction() == KeyEvent.ACTION_UP)
		{
			if(keyCode == KeyEvent.KEYCODE_DEL) //Del
			{
				try
				{
					if(HtmlEdit.listener != null) HtmlEdit.listener.deleteChar();
				}
				catch(Throwable t) {t.printStackTrace();}
			}
			else if(keyCode == KeyEvent.KEYCODE_ENTER)
			{
				if(HtmlEdit.listener != null) HtmlEdit.listener.appendText("\n", true);
			}
			else
			{
				handled = false;
			}
		} else {
			// Non-up events are consumed only for Delete and Enter; up events always return false.
			handled = (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_ENTER);
		}
		return handled;
	}
}
