/*
 * Dialog handler that removes the pending message for the stored name and records the sort indices
 * of the chosen node and its three ancestors as the four tree-level selections. It then opens the
 * game for that node.
 */
package com.tt365;

import android.content.DialogInterface;

final class SelectLayoutListener implements DialogInterface.OnClickListener {
	final TT365 app;
	private final String layoutName;
	private final TreeNode node;

	SelectLayoutListener(TT365 app, String layoutName, TreeNode node) {
		this.app = app;
		this.layoutName = layoutName;
		this.node = node;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TT365.removeMessage(layoutName);
		dialog.dismiss();
		// The node needs three ancestors, since three parent links are followed.
		TT365.treeLevel1Index = this.node.parent.parent.parent.sortIndex;
		TT365.treeLevel2Index = this.node.parent.parent.sortIndex;
		TT365.treeLevel3Index = this.node.parent.sortIndex;
		TT365.treeLevel4Index = this.node.sortIndex;
		TT365.instance.openGame(node);
	}
}
