/*
 * Text watcher that copies changes in a text field into the shared input editor. It compares the
 * new text with the last text it saw, kept in TT365.inputText.
 */
package com.tt365;

import android.text.Editable;
import android.text.TextWatcher;

final class TextInputWatcher implements TextWatcher {
	final TT365 app;

	TextInputWatcher(TT365 app) {
		this.app = app;
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null) {
			String newText = s.toString();
			// Null or empty text is skipped entirely, so the stored copy is not cleared.
			if (newText != null && newText.length() > 0) {
				String oldText = TT365.inputText;
				// 为了判断删除
				TT365.inputText = newText;

				if (oldText == null) {
					// 输入第一个字符
					TT365.inputEditor.appendText(newText, true);
				} else if (newText.length() < oldText.length()) {
					// 减少
					if (before == 1) {
						// 删除一个字符
						TT365.inputEditor.deleteChar();
					}
				} else if (newText.length() > oldText.length()) {
					// 增加
					String insertText = newText.substring(oldText.length());
					TT365.inputEditor.appendText(insertText, true);
				} else {
					// 长度和原来一样
					if (!newText.equals(oldText)) {
						// 变化
						char newChar = newText.charAt(newText.length() - 1);
						TT365.inputEditor.replaceCharWith(newChar, true);
					}
				}
			}
		}
	}
}
