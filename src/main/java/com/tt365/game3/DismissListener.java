/*
 * Button handler that only dismisses the dialog it belongs to, leaving game state and any stored
 * dialog reference untouched.
 */
package com.tt365.game3;

import android.content.DialogInterface;

 final class DismissListener implements DialogInterface.OnClickListener {
		final ChessGame owner;
		
		DismissListener(ChessGame paramGameBoard) {
			this.owner = paramGameBoard;
		}

		@Override
		public final void onClick(DialogInterface paramDialogInterface,
				int paramInt) {
			paramDialogInterface.dismiss();
		}
	}
