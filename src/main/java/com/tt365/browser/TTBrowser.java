/*
 * Activity that hosts an in-app WebView and gathers what is needed to save the current page as an
 * image message. BrowserWebViewClient and BrowserChromeClient write the page state into public
 * static fields: title, progress, favicon and the first image URL loaded. downloadFirstIcon
 * fetches that image on a DownloadThread into TT365.dataDir and loads it via
 * BitmapHolder.loadScaled. openEditor builds saveRequest from either the downloaded image or the
 * favicon (autoSave), or else from the last-saved values, and starts HtmlEdit. closeBrowser frees
 * the toolbar bitmaps, finishes the activity and points TT365.surfaceView back at the main view.
 */
package com.tt365.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.tt365.ChatLayout;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TTBrowser extends Activity {

	/**
	 * Set in onCreate; openEditor and openInBrowser start activities through it, so they need
	 * onCreate to have run.
	 */
	public static TTBrowser instance = null;
	public static ChatFrame host = null;
	public static String lastSaveDir = "";
	public static String lastSaveName = "";
	public static BitmapHolder defaultImage = null;
	public static String lastFileName = "";
	public static WebView webView = null;
	public static String currentUrl = "";
	public static String pageTitle = "";
	public static String saveFolder = "";
	/**
	 * First image resource of the page, set by BrowserWebViewClient and reset to null in onCreate;
	 * getSiteName, getFileName and downloadIcon read it.
	 */
	public static String firstIconUrl = null;
	public static BitmapHolder favIcon = null;
	public static BitmapHolder downloadedIcon = null;
	public static String tempText = "";
	/**
	 * Chooses the source of saveRequest in openEditor, and gates downloadFirstIcon and the
	 * recycling of downloadedIcon in closeBrowser.
	 */
	public static boolean autoSave = true;
	public static ProgressBar progressBar = null;
	/**
	 * Last value shown on progressBar; -100 means nothing has been reported yet for the current
	 * page.
	 */
	public static int progress = -100;
	public static BitmapHolder copyIcon = null;
	public static BitmapHolder browserIcon = null;
	public static BitmapHolder closeIcon = null;
	/**
	 * Built by openEditor; downloadIcon updates its image and description if it exists when a
	 * download completes.
	 */
	public static ImageMessage saveRequest = null;
	public static TreeNode[] pageItems = new TreeNode[0];

	/**
	 * Stored by openEditor from its argument.
	 */
	public static int saveMode = 0;

	public TTBButView buttonView = null;
	public boolean resumed = true;
	public PopupWindow iconPopup = null;
	public PopupWindow listPopup = null;
	public PopupWindow extraPopup = null;

	public static void openEditor(int mode) {
		try {
			saveMode = mode;
			saveRequest = new ImageMessage();
			
			String siteName = getSiteName();
			String fileName = getFileName();
			System.out.println("sitename="+siteName+", filename="+fileName);

			saveRequest.url = currentUrl;
			
			if(autoSave) {
				// Prefers the downloaded image. If the download hasn't finished, the favicon is
				// used with a fixed fav.jpg suffix, and downloadIcon may swap the image in later.
				if(downloadedIcon != null) {
					saveRequest.image = downloadedIcon;
					saveRequest.description = siteName + (System.currentTimeMillis()%10000) + fileName;
				}
				else {
					saveRequest.image = favIcon;
					saveRequest.description = siteName + (System.currentTimeMillis()%10000) + "fav.jpg";
				}
				saveRequest.title = pageTitle;
				saveRequest.summary = saveFolder;
			} else {
				saveRequest.image = defaultImage;
				saveRequest.description = lastFileName;
				saveRequest.title = lastSaveDir;
				saveRequest.summary = lastSaveName;
			}
			
			Intent intent = new Intent(instance, HtmlEdit.class);
			instance.startActivity(intent);
			// startActivity returns before the new activity is created.
			TT365.surfaceView = HtmlEdit.editView;
			
		} catch(Throwable t) {t.printStackTrace(); }
	}
	
	/**
	 * Hands currentUrl to another app through an ACTION_VIEW intent started from instance.
	 */
	public static void openInBrowser() {
		Uri uri = Uri.parse(currentUrl);
		Intent intentbs = new Intent(Intent.ACTION_VIEW, uri);
		instance.startActivity(intentbs);
	}
	
	/**
	 * Downloads firstIconUrl into TT365.dataDir under the URL's last path segment, then loads it
	 * into downloadedIcon and refreshes saveRequest. A failure before the load leaves
	 * downloadedIcon unchanged, and every exception is swallowed.
	 */
	public static void downloadIcon() {
		try {
			boolean done = true;
			File fo = null;
			URL url = new URL(firstIconUrl);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = conn.getInputStream();
				if(is == null) throw new RuntimeException("stream is null");
				int total = 0;
				int length = conn.getContentLength();
				System.out.println("length="+length);
				int idx = firstIconUrl.lastIndexOf("/");
				if(idx != -1) {
					String fileName = firstIconUrl.substring(idx+1);
					System.out.println("fileName="+fileName);
					fo = new File(TT365.dataDir, fileName);
					fos = new FileOutputStream(fo);
					byte[] buffer = new byte[5120];
					// With a known length, the loop stops once total reaches it, and an early end
					// of stream marks the download incomplete. With length -1, it reads to end of
					// stream and counts as done: 12000 bytes arrive as reads of 5120, 5120 and
					// 1760, then -1.
					do {
						int k = is.read(buffer);
						System.out.println("numread="+k);
						if(k < 0) {
							done = length < 0;
							break;
						}
						fos.write(buffer, 0, k);
						total += k;
					} while(length < 0 || total < length);
				} else {
					// With no slash there is no file name to save under.
					done = false;
				}
			} catch(Throwable t) {
				t.printStackTrace();
				done = false;
			}
			// Both streams are closed on success and on failure.
			FileUtil.closeQuietly(is);
			FileUtil.syncAndClose(fos);
			if(done) {
				downloadedIcon = new BitmapHolder();
				BitmapHolder.loadScaled(downloadedIcon, fo.getAbsolutePath(), 150, 150, 1);
				// The editor may already be open from openEditor; its request gets the new image
				// and a description built the same way.
				if(saveRequest != null) {
					saveRequest.image = downloadedIcon;
					String siteName = getSiteName();
					String fileName = getFileName();
					System.out.println("sitename="+siteName+", filename="+fileName);
					saveRequest.description = siteName + (System.currentTimeMillis()%10000) + fileName;
				}
			}
		} catch(Throwable t) {}
	}
	
	private static String getSiteName() {
		String siteName = "";
		if(firstIconUrl == null) {
			return siteName;
		}
		siteName = firstIconUrl;
		siteName = siteName.replace('\\', '/');
		int lastidx = siteName.lastIndexOf('/');
		if(lastidx != -1) siteName = siteName.substring(0, lastidx);
		lastidx = siteName.indexOf("://");
		if(lastidx != -1) siteName = siteName.substring(lastidx + 3);
		lastidx = siteName.lastIndexOf(".");
		if(lastidx != -1) siteName = siteName.substring(0, lastidx);
		lastidx = siteName.indexOf('.');
		if(lastidx != -1) siteName = siteName.substring(lastidx + 1);

		return siteName;
	}
	
	/**
	 * Text after the last slash, with backslashes counted as slashes, or the whole URL when there
	 * is none; empty when firstIconUrl is null.
	 */
	private static String getFileName() {
		String fileName = "";
		if(firstIconUrl == null) {
			return fileName;
		}
		fileName = firstIconUrl;
		fileName = fileName.replace('\\', '/');
		int lastidx = fileName.lastIndexOf('/');
		if(lastidx != -1) fileName = fileName.substring(lastidx + 1);
		lastidx = fileName.indexOf("://");
		if(lastidx != -1) fileName = fileName.substring(lastidx + 3);

		return fileName;
	}

	/**
	 * Closes the icon popup if shown. Otherwise it inflates one 8 by 10 line heights in size and
	 * drops it below buttonView, shifted right by screenWidth - width. With lineHeight 30 and
	 * screenWidth 480, that is 240x300 at x offset 240.
	 */
	public final void togglePopup() {
		if(iconPopup != null) {
			iconPopup.dismiss();
			iconPopup = null;
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View popView = inflater.inflate(R.layout.popview_item, null, false);
			int width = ChatLayout.lineHeight * 8;
			int height = ChatLayout.lineHeight * 2 * 5;
			iconPopup = new PopupWindow(popView, width, height);
			int btnvw = this.buttonView.getLayoutParams().width;
			System.out.println("btnvw="+btnvw);
			iconPopup.showAsDropDown(this.buttonView, ChatLayout.screenWidth - width, 0);
		}
	}
	
	/**
	 * Shows a full-screen list popup; a y offset of -buttonHeight lifts it over buttonView. Later
	 * calls do nothing while listPopup is set.
	 */
	public final void showFrList() {
		if(listPopup == null) {
			LayoutInflater inflater = getLayoutInflater();
			View popView = inflater.inflate(R.layout.frlist, null, false);
			int width = ChatLayout.screenWidth;
			int height = ChatLayout.screenHeight;
			
			listPopup = new PopupWindow(popView, width, height);
			System.out.println("btnView.height="+TTBButView.buttonHeight);
			listPopup.showAsDropDown(this.buttonView, 0, 0 - TTBButView.buttonHeight);
		}
	}
	
	/**
	 * Dismisses the icon popup, recycles the three toolbar icons loaded in onCreate and finishes
	 * the activity.
	 */
	public final void closeBrowser() {
		try {
			if(iconPopup != null) {
				iconPopup.dismiss();
				iconPopup = null;
			}
			try {if(closeIcon != null) BitmapHolder.recycle(closeIcon);} catch(Throwable t) {}
			closeIcon = null;
			try {if(browserIcon != null) BitmapHolder.recycle(browserIcon);} catch(Throwable t) {}
			browserIcon = null;
			try {if(copyIcon != null) BitmapHolder.recycle(copyIcon);} catch(Throwable t) {}
			copyIcon = null;
			finish();
		} catch(Throwable t) {}
		// Runs even if the cleanup above threw; downloadedIcon is recycled only under autoSave.
		if(autoSave && downloadedIcon != null) {
			BitmapHolder.recycle(downloadedIcon);
		}
		TT365.surfaceView = TT365.mainView;
	}
	
	/**
	 * Starts the background download only with autoSave on and an image URL already seen on this
	 * page.
	 */
	public final void downloadFirstIcon() {
		System.out.println("download, firstIconURL="+firstIconUrl);
		if(!autoSave || firstIconUrl == null) return;
		 new DownloadThread(this).start();
	}
	
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("=======TTVideo onCreate!");
		
		super.onCreate(savedInstanceState);
		//leave fullscreen mode
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// Clears the fullscreen and no-limits flags so the status bar shows while browsing.
		params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setAttributes(params);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// Must precede setContentView, which otherwise makes the feature request throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ttbrowser_main);

		webView = (WebView) this.findViewById(R.id.ttbrowserview);
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		this.buttonView = (TTBButView) this.findViewById(R.id.ttbutview);
		// Gives the button view a static reference to this activity.
		TTBButView.setBrowser(this);

		progressBar = (ProgressBar)this.findViewById(R.id.brprogressBar);
		// Max 100 matches the clamp in BrowserChromeClient.onProgressChanged.
		progressBar.setMax(100);
		progressBar.setProgress(0);

		try {
			closeIcon = new BitmapHolder();
			// A failure skips the remaining icons, leaving them null or unloaded, while earlier
			// ones stay loaded.
			BitmapHolder.loadFromAssets(closeIcon, TT365.mainView.getResources().getAssets(), "images/browserclose.png", 1);
			browserIcon = new BitmapHolder();
			BitmapHolder.loadFromAssets(browserIcon, TT365.mainView.getResources().getAssets(), "images/browser.png", 1);
			copyIcon = new BitmapHolder();
			BitmapHolder.loadFromAssets(copyIcon, TT365.mainView.getResources().getAssets(), "images/copy.png", 1);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Set before the page loads so callbacks and static helpers reach this activity.
		TTBrowser.instance = this;
		try {
			// These fields are static and outlive the previous activity, so the old page's state
			// is cleared here.
			pageTitle = "";
			saveFolder = "";
			firstIconUrl = null;
			downloadedIcon = null;
			favIcon = null;

			webView.setWebViewClient(new BrowserWebViewClient());
			webView.setWebChromeClient(new BrowserChromeClient());
			// Opens the url extra from the starting intent, or a default start page when it is
			// absent.
			currentUrl = getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : "http://www.startpage.example/index.html";
			webView.loadUrl(currentUrl);
			
		} catch(Throwable t) {t.printStackTrace();}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** 
	 * @see android.app.Activity#onKeyDown(int, KeyEvent) 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			System.out.println("TTBrowser, onKeyDown!");
			// Back closes the browser rather than stepping back in the WebView, and is reported as
			// handled even if closing threw.
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				closeBrowser();
			}
		} catch(Throwable t) {}
		if(keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// resumed is true after a resume and false once state has been saved.
		this.resumed = true;
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		this.resumed = false;
	}

}
