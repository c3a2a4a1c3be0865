package com.tt365.filetree;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts tree rows in place: directories and files apart, each group by name ignoring case.
 */
final class NodeSorter {
	private final TreeNode[] nodes;

	NodeSorter(TreeNode[] nodes) {
		this.nodes = nodes;
	}

	final void sort(final boolean dirsFirst) {
		Arrays.sort(nodes, new Comparator<TreeNode>() {
			@Override
			public int compare(TreeNode a, TreeNode b) {
				boolean da = a.type > 0, db = b.type > 0;
				if (da != db) {
					return da == dirsFirst ? -1 : 1;
				}
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}
}
