/*
 * Mirrors edits of the text field into HtmlEdit.listener by comparing the new text with the
 * previous snapshot in HtmlEdit.placeholder. That snapshot is replaced on every non-empty change
 * and cleared when the field empties.
 */
package com.tt365.browser;

import android.text.Editable;
import android.text.TextWatcher;

final class HtmlEditTextWatcher implements android.text.TextWatcher
{
	final HtmlEdit edit;

	HtmlEditTextWatcher(HtmlEdit hedit) {
		this.edit = hedit;
	}

	public final void afterTextChanged(Editable paramEditable)
	{
	}

	public final void beforeTextChanged(CharSequence cs, int start, int count, int after)
	{
	}

	public final void onTextChanged(CharSequence cs, int start, int count, int after)
	{
		if(cs != null) {
			String text = cs.toString();
			if(text != null && text.length() > 0) {
				String oldchars = HtmlEdit.placeholder;
				HtmlEdit.placeholder = text;
				if(oldchars == null) { //从空字符串变成非空
					HtmlEdit.listener.appendText(text, true);
				} else {
					// A shrink is forwarded as one delete only when a single old character was
					// replaced; larger removals are not forwarded.
					if(text.length() < oldchars.length()) //去掉字符了
					{
						if(count == 1) HtmlEdit.listener.deleteChar();
					}
					else if(text.length() > oldchars.length())
					{
						// Only the tail past the old length is appended: old "ab" and new "abcd"
						// append "cd".
						text = text.substring(oldchars.length());
						HtmlEdit.listener.appendText(text, true);
					}
					else if(!text.equals(oldchars)) //内容发生变更
					{
						// Same length but different text counts as replacing the last character:
						// "ab" to "ac" sends 'c'.
						char ch = text.charAt(text.length() - 1);
						HtmlEdit.listener.replaceCharWith(ch, true);
					}
				}
			} else if(HtmlEdit.placeholder != null) { //变成空字符串
				// Emptying the field sends a delete only when one character was replaced.
				if(count == 1) HtmlEdit.listener.deleteChar();
				HtmlEdit.placeholder = null;
			}
		}
	}
}
