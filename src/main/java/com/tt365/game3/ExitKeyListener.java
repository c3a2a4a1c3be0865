/*
 * Key hook for a dialog: it consumes the back key (code 4) so back cannot close it, and lets other
 * keys through.
 */
package com.tt365.game3;

import android.content.DialogInterface;
import android.view.KeyEvent;

 final class ExitKeyListener implements DialogInterface.OnKeyListener {
		final ChessGame owner;
		
		ExitKeyListener(ChessGame paramGameBoard) {
			this.owner = paramGameBoard;
		}

		@Override
		public final boolean onKey(DialogInterface paramDialogInterface,
				int paramInt, KeyEvent ev) {
			return paramInt == 4;
		}
	}
