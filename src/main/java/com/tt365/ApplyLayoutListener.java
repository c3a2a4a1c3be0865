/*
 * Dialog confirm handler that closes the dialog, builds a panel for the stored position from the
 * game cached under the stored name, and fixes up which list panel is selected. It then clears
 * that position's page and mark for the current-turn player, calls the game's leave hook and
 * refreshes. Once the try block is entered, the finally block releases the wake lock whatever
 * happens.
 */
package com.tt365;

import android.content.DialogInterface;

final class ApplyLayoutListener implements DialogInterface.OnClickListener {
	final TT365 app;
	private final String layoutName;
	private final short position;

	ApplyLayoutListener(TT365 app, String layoutName, short position) {
		this.app = app;
		this.layoutName = layoutName;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			// Captured before createPanel so it can be compared with the selection afterwards.
			ListItem item0 = TT365View.getSelectedPanel();
			// 获取游戏对象。
			AppBase game = TT365.getImageFromCache(layoutName);
			LayoutPanel select0_panel = game.createPanel(position, true);
			TT365View.clampSelectedIndex();
			// 重新获取当前面板。
			ListItem item1 = TT365View.getSelectedPanel();
			// Only when creating the panel moved the selection is the old panel disabled and the
			// new one hidden.
			if (item0 != null && item0 != item1) {
				if (item0.panel != null) {
					item0.panel.setEnabled(false);
				}
				if (item1 != null && item1.panel != null) {
					item1.panel.setVisible(false);
				}
			}
			// A failure here is logged and does not stop onLeave and the refresh.
			try {
				Book player = game.findInfoById(game.currentTurn);
				Book.removePage(player, position);
				Book.removeMark(player, position);
			} catch (Throwable e0) {
				e0.printStackTrace();
			}
			game.onLeave(position);
			TT365.mainView.isReady2();
			if (select0_panel != null) {
				select0_panel.reset2();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			TT365.releaseWakeLock();
		}
	}
}
