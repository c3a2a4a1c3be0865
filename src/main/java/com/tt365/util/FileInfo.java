/*
 * Mutable holder for a file's length, name, state code, File and path.
 */
package com.tt365.util;

import java.io.File;

/**
 * 文件信息
 */
public final class FileInfo {

	/**
	 * 文件长度
	 */
	public long length = 0;

	/**
	 * 文件名
	 */
	public String name = "";

	/**
	 * 状态
	 */
	public int state = 0;

	public File file = null;
	
	public String path = "";
	
}
