package com.tt365.filetree;

/**
 * Told when a tree row is selected, and when a file row is opened.
 */
public interface SelectionListener {
	void onFileSelected(TreeNode node);

	void onFileOpened(TreeNode node);
}
