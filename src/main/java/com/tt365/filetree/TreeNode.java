package com.tt365.filetree;

import com.tt365.util.BitmapHolder;

import java.io.File;

/**
 * A row of the file trees: a directory (type 1, 2 for a storage root, 3 for the invisible top
 * node) or a file (type 0). The views store the row geometry of the last draw in x, y, width and
 * height. The static measures count every row as rowHeight high.
 */
public final class TreeNode {
	public String name = "";
	public File file = null;
	public int type = 0;
	public TreeNode parent = null;
	public TreeNode[] children = null;
	public boolean expanded = false;
	public short x = 0;
	public short y = 0;
	public short width = 0;
	public short height = 0;
	public BitmapHolder image = null;
	public int hasThumbnail = 0;
	public boolean imagesLoaded = false;

	/** True when the node is open and has at least one child row under it. */
	public static boolean hasVisibleChildren(TreeNode node) {
		return node.expanded && node.children != null && node.children.length > 0;
	}

	/** Height of the node's own row. */
	public static int blockTop(TreeNode node, int rowHeight) {
		return rowHeight;
	}

	/** Height of the node's row plus the rows of all its open descendants. */
	public static int blockHeight(TreeNode node, int rowHeight) {
		int h = rowHeight;
		if (hasVisibleChildren(node)) {
			for (int i = 0; i < node.children.length; i++) {
				h += blockHeight(node.children[i], rowHeight);
			}
		}
		return h;
	}

	/** Distance from the node's top to the bottom of its last child's own row. */
	public static int blockBottom(TreeNode node, int rowHeight) {
		if (!hasVisibleChildren(node)) {
			return rowHeight;
		}
		TreeNode last = node.children[node.children.length - 1];
		return blockHeight(node, rowHeight) - blockHeight(last, rowHeight) + rowHeight;
	}

	/** Distance from the top of the tree to the node's row, the invisible top node taking none. */
	public static int rowsHeight(TreeNode node, int rowHeight) {
		int total = 0;
		while (node.parent != null) {
			TreeNode p = node.parent;
			for (int i = 0; p.children != null && i < p.children.length && p.children[i] != node; i++) {
				total += blockHeight(p.children[i], rowHeight);
			}
			if (p.type != 3) {
				total += rowHeight;
			}
			node = p;
		}
		return total;
	}

	/** True when node lies somewhere below ancestor. */
	public static boolean isRelated(TreeNode ancestor, TreeNode node) {
		for (TreeNode p = node.parent; p != null; p = p.parent) {
			if (p == ancestor) {
				return true;
			}
		}
		return false;
	}

	public static TreeNode findChild(TreeNode parent, String name) {
		if (parent.children != null) {
			for (int i = 0; i < parent.children.length; i++) {
				if (parent.children[i].name.equals(name)) {
					return parent.children[i];
				}
			}
		}
		return null;
	}

	public static void addChild(TreeNode parent, TreeNode child) {
		int n = parent.children == null ? 0 : parent.children.length;
		TreeNode[] grown = new TreeNode[n + 1];
		if (n > 0) {
			System.arraycopy(parent.children, 0, grown, 0, n);
		}
		grown[n] = child;
		parent.children = grown;
		child.parent = parent;
	}

	/** The node's path: its file's, else the names from the top joined by '/'. */
	public static String pathOf(TreeNode node) {
		if (node == null) {
			return null;
		}
		if (node.file != null) {
			return node.file.getAbsolutePath();
		}
		if (node.parent == null || node.parent.type == 3) {
			return node.name;
		}
		return pathOf(node.parent) + "/" + node.name;
	}
}
