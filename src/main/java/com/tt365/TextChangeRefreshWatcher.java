/*
 * Ignores the before and during callbacks; after each edit it sets surfaceView.minFrames to 1,
 * zeroes frameCounter and calls mainView.wakeUpThread.
 */
package com.tt365;

import android.text.Editable;
import android.text.TextWatcher;

final class TextChangeRefreshWatcher implements TextWatcher
{
	final TT365 owner;
	TextChangeRefreshWatcher(TT365 owner2) { owner = owner2; }

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s)
	{
		//文字改变后重新绘制
		TT365.surfaceView.minFrames = 1;
		// While frameCounter stays 0 and maxFrames is above 0, CellView.drawToSurface returns
		// without drawing.
		TT365.surfaceView.frameCounter = 0;
		TT365.mainView.wakeUpThread();
	}
}
