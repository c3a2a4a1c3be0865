/*
 * Interface for a panel host that can be reset, paused and asked for its main page body.
 */
package com.tt365.blacklist.data;

import com.tt365.chat.frame.PanelHost;

public interface EditorView extends PanelHost {

	@Override
	boolean isReady();

	void reset();
	
	/**
	 * 暂停
	 */
	void pause();

	/**
	 * 主体部分
	 */
	WeiboPage getBody();
	
}
