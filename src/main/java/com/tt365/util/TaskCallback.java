/*
 * Task callback keyed by a long id: start, progress, finish with a file path, and error text.
 */
package com.tt365.util;

public interface TaskCallback {

	/**
	 * onStart(开始事件)
	 */
	public void onStart(long taskId);

	/**
	 * onProgress2(进度事件)
	 */
	public void onProgress2(long taskId);

	/**
	 * onFinish(结束事件)
	 */
	public void onFinish(String filePath, long taskId);

	/**
	 * onError(出错事件)
	 */
	public void onError(String err);

}
