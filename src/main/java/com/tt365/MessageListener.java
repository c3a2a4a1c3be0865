/*
 * Callback interface that receives a single string through showMessage.
 */
package com.tt365;

public interface MessageListener {
	void showMessage(String str);
}
