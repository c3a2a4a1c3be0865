package com.tt365.browser;

import android.view.KeyEvent;
import android.view.View;

final class HtmlEditKeyListener implements android.view.View.OnKeyListener
{
	final HtmlEdit edit;
	
	HtmlEditKeyListener(HtmlEdit hedit) {
		this.edit = hedit;
	}
	
	public final boolean onKey(View arg0, int arg1, KeyEvent key)
	{
		boolean handled = false;
		if(key.getAction() == KeyEvent.ACTION_UP)
		{
			if(arg1 == KeyEvent.KEYCODE_DEL) //Del
			{
				try
				{
					if(HtmlEdit.listener != null) HtmlEdit.listener.deleteChar();
				}
				catch(Throwable t) {t.printStackTrace();}
			}
			else if(arg1 == KeyEvent.KEYCODE_ENTER)
			{
				if(HtmlEdit.listener != null) HtmlEdit.listener.appendText("\n", true);
			}
			else
			{
				handled = false;
			}
		} else {
			handled = (arg1 == KeyEvent.KEYCODE_DEL || arg1 == KeyEvent.KEYCODE_ENTER);
		}
		return handled;
	}
}
