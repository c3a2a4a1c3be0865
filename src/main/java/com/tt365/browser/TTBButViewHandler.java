/*
 * Performs UI requests sent by message to the button view. A bundle with "key" is ignored.
 * Otherwise "OK" shows a result dialog, "MakeText" a toast and "invisAll" hides everything,
 * checked in that order with only the first match acted on.
 */
package com.tt365.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class TTBButViewHandler extends android.os.Handler
{
	final TTBButView buttonView;

	TTBButViewHandler(TTBButView view)
	{
		buttonView = view;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		Bundle bundle = null;
		try {
			bundle = msg.getData();
			if(bundle == null) return;
		} catch(Throwable t) {t.printStackTrace(); }
		
		try
		{
			String key = bundle.getString("key");
			if(key != null) {
				return;
			}

			String text = bundle.getString("OK");
			if(text != null)
			{
				buttonView.showResultDialog(text);
			} else {
				text = bundle.getString("MakeText");
				if(text != null) {
					TTBButView.showToast(text);
				} else {
					if(bundle.getString("invisAll") != null) {
						TTBButView.hideAll();
					} 
				}
			}
		}
		catch(Throwable t) {t.printStackTrace();}
	}
}
