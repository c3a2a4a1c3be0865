/*
 * Runs UI work requested through messages whose data Bundle holds string entries, checked in a
 * fixed order where the first match wins. A "key" entry selects a chat-input, color-picker or
 * soft-keyboard action. "KillWait" closes the wait dialog. "OK", "MakeText" and "invisAll" show a
 * result dialog, show a toast or hide everything. These run while the mode from
 * HtmlEdit.acquireMode(1) is held. "ShowWait" is parsed only after that mode is released, and the
 * result goes to HtmlEditView.showWait.
 */
package com.tt365.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tt365.TT365;

final class HtmlEditViewHandler extends android.os.Handler
{
	final HtmlEditView view;
	
	HtmlEditViewHandler(HtmlEditView view1)
	{
		this.view = view1;
	}

	public final void handleMessage(Message msg)
	{
		int mode = 0;
		Bundle bundle = null;
		try {
			bundle = msg.getData();
			if(bundle == null) return;
		} catch(Throwable t) {t.printStackTrace(); }

		String waitText = null;
		try {
			// The finally block releases this mode on every path, including each early return.
			mode = HtmlEdit.acquireMode(1);

			String key = bundle.getString("key");
			if(key != null) {
				if(key.startsWith("TT_")) {
					if(key.equals("TT_AskDia")) {
						return;
					} else if(key.startsWith("TT_ChatInputE")) {
						// The text after the first space is the argument, so "TT_ChatInputE Y"
						// passes "Y"; with no space it defaults to "N".
						int idx = key.indexOf(" ");
						String arg = "N";
						if(idx != -1) arg = key.substring(idx + 1);
						HtmlEditView.handleChatInput(arg);
						return;
					} else if(key.equals("TT_ColorPDia")) {
						HtmlEditView.showColorPicker();
						return;
					}
				} else if(key.equals("ShowSoftInput")) {
					HtmlEdit.instance.showSoftKeyboard();
					return;
				} else if(key.equals("HideSoftInput")) {
					HtmlEdit.instance.hideSoftKeyboard();
				}
				// Any other key, including TT_AskDia, is ignored.
				return;
			} else {
				if(bundle.getString("KillWait") != null) {
					view.dismissProgress();
					return;
				}
			}

			waitText = bundle.getString("ShowWait");
			if(waitText == null) {
				String text = bundle.getString("OK");
				if(text != null) {
					this.view.showResultDialog(text);
					return;
				}
				text = bundle.getString("MakeText");
				if(text != null) {
					view.showToast(text);
					return;
				}
				if(bundle.getString("invisAll") != null) {
					view.hideAll();
					return;
				}
			}
		} catch(Throwable t) {t.printStackTrace(); } finally {
			HtmlEdit.releaseMode(mode);
		}

		if(waitText == null) {
			return;
		}

		//"ShowWait" holds three fields separated by TT365.appDataPath, the last one a number
		try {
			// With separator S, "aSbS7" gives infile "a", total "b" and done 7. A missing second
			// separator or a non-numeric tail throws, and the message is dropped silently.
			int idx1 = waitText.indexOf(TT365.appDataPath);
			if(idx1 != -1) {
				int idx2 = waitText.indexOf(TT365.appDataPath, idx1 + TT365.appDataPath.length());
				String infile = waitText.substring(0, idx1);
				String total = waitText.substring(idx1 + TT365.appDataPath.length(), idx2);
				String done = waitText.substring(idx2 + TT365.appDataPath.length());
				HtmlEditView.showWait(this.view, infile, total, Integer.parseInt(done));
			}
		} catch(Throwable t) {}
	}
}
