/*
 * Consumes the back key (code 4) for the dialog it is attached to, keeping back from closing it;
 * other keys are left unhandled.
 */
package com.tt365.game3;

import android.content.DialogInterface;
import android.view.KeyEvent;

 final class GameBackKeyListener implements DialogInterface.OnKeyListener {
		final ChessGame owner;
		
		GameBackKeyListener(ChessGame paramGameBoard) {
			this.owner = paramGameBoard;
		}

		@Override
		public final boolean onKey(DialogInterface paramDialogInterface,
				int paramInt, KeyEvent ev) {
			return paramInt == 4;
		}
	}
