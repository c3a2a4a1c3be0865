/*
 * Single-method callback that receives a result string.
 */
package com.tt365.util;

public interface StringCallback {

	/**
	 * 执行结果回调接口
	 */
	public void onResult(String result);

}
