package com.tt365.album;

/**
 * One album folder: its name, the access question (password, empty for a public folder), the
 * answer (path) and the photo count, in the order the server lists them.
 */
public final class FolderItem {
	public String name = "";
	public String password = "";
	public String path = "";
	public int count = 0;
}
