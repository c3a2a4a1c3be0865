/*
 * Runs TTBrowser.downloadIcon on its own thread so the network read stays off the caller's thread.
 */
package com.tt365.browser;

final class DownloadThread extends Thread
{
	final TTBrowser browser;
	
	DownloadThread(TTBrowser browser1)
	{
		this.browser = browser1;
	}

	public final void run()
	{
		TTBrowser.downloadIcon();
	}
}
