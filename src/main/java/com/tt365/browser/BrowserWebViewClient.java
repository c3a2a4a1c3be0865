/*
 * Tracks page loads for the browser activity. onPageStarted resets the favicon holder and progress
 * and shows the bar. onLoadResource records the first loaded resource with an image extension into
 * TTBrowser.firstIconUrl, and onPageFinished hides the bar.
 */
package com.tt365.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tt365.util.BitmapHolder;

final class BrowserWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			System.out.println("onLoadResource, url="+url);
			//从到达的url列表中提取第一个图片的url
			if(url != null && TTBrowser.firstIconUrl == null) {
				// The extension is the text after the last dot, so a URL ending in /a.PNG yields
				// png after lower-casing. A query string after the extension prevents a match.
				int idx = url.lastIndexOf('.');
				if(idx != -1) {
					String suffix = url.substring(idx+1);
					if(suffix != null && (suffix=suffix.toLowerCase()) != null) {
						if(suffix.equals("gif") || suffix.equals("jpg") || suffix.equals("png") ||
								suffix.equals("jpeg") || suffix.equals("bmp")) {
							TTBrowser.firstIconUrl = url;
						}
					}
				}
			}
		}
		public void onPageFinished(WebView view, String url) {
			System.out.println("onPageFinished, url="+url);
			TTBrowser.progressBar.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("onPageStarted, url="+url+", favicon="+favicon);
			TTBrowser.favIcon = new BitmapHolder();
			TTBrowser.favIcon.bitmap = favicon;
			// -100 marks a fresh page, so the next progress report passes BrowserChromeClient's
			// step check.
			TTBrowser.progress = -100;
			TTBrowser.progressBar.setProgress(0);
			TTBrowser.progressBar.setVisibility(View.VISIBLE);
		}
	}
