/*
 * Handles page-level events from the browser's WebView through TTBrowser's static fields. It
 * stores the page title, keeps a throttled load progress value and pushes it to
 * TTBrowser.progressBar. It answers every JavaScript alert, confirm, prompt and before-unload
 * dialog at once without showing any UI. It returns true from onCreateWindow without using
 * resultMsg.
 */
package com.tt365.browser;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient {
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			System.out.println("*********onReceivedIcon, icon="+icon);
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			System.out.println("onReceivedTitle, title="+title);
			TTBrowser.pageTitle = title;
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			System.out.println("onProgressChanged, newProgress="+newProgress);
			// Updates only when loading completes or the value has risen by more than 4 since the
			// last stored value, which cuts redraws. onPageStarted stores -100, so the first
			// report always passes: 10 - (-100) = 110 > 4. A report of 12 right after 10 is
			// skipped.
			if(newProgress >= 100 || (newProgress - TTBrowser.progress) > 4) {
				TTBrowser.progress = newProgress;
				// Clamps to 100, the bar's max as set in TTBrowser.onCreate.
				if(newProgress > 100) TTBrowser.progress = 100;
				TTBrowser.progressBar.setProgress(TTBrowser.progress);
			}
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			System.out.println("onJsAlert, url="+url+", message="+message);
			// Confirming at once lets the page's script carry on as if the alert was dismissed.
			result.confirm();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			System.out.println("onJsConfirm, url="+url+", message="+message);
			// Cancel makes the page's confirm() return false.
			result.cancel();
			return true;
		}
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			System.out.println("onJsPrompt, url="+url+", message="+message);
			// Cancel makes the page's prompt() return null.
			result.cancel();
			return true;
		}
		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			// Confirming lets the page be left without asking the user.
			result.confirm();
			return true;
		}
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			return true;
		}
		@Override
		public void onCloseWindow(WebView window) {
			System.out.println("onCloseWindow!");
		}
		@Override
		public void onRequestFocus(WebView arg0) {
			
		}
	}
