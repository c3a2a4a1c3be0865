/*
 * Dialog key hook that reports the back key (code 4) as handled, so back cannot dismiss the
 * dialog; other keys pass through.
 */
package com.tt365.game3;

import android.content.DialogInterface;
import android.view.KeyEvent;

 final class DialogBackKeyListener implements DialogInterface.OnKeyListener {
		final ChessGame owner;
		
		DialogBackKeyListener(ChessGame paramGameBoard) {
			this.owner = paramGameBoard;
		}

		@Override
		public final boolean onKey(DialogInterface paramDialogInterface,
				int paramInt, KeyEvent ev) {
			return paramInt == 4;
		}
	}
