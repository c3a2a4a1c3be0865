/*
 * Timer job that marks the view, calls isReady2 on it and clears pending state on
 * HtmlEdit.editView, all on the Timer's thread.
 */
package com.tt365.browser;

import java.util.TimerTask;

final class HtmlEditViewTimerTask extends java.util.TimerTask
{
	final HtmlEditView view;
	
	HtmlEditViewTimerTask(HtmlEditView view1)
	{
		this.view = view1;
	}
	
	public final void run()
	{
		this.view.marked = true;
		this.view.isReady2();
		
		HtmlEdit.editView.clearPending();
	}
}
