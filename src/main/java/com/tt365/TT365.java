package com.tt365;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.tt365.album.AlbumPanel;
import com.tt365.blacklist.data.ChatRow;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.call.PhoneCallPanel;
import com.tt365.call.RegisterClient;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatHistoryPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.ItemStyle;
import com.tt365.chat.msg.VideoElement;
import com.tt365.imagepicker.ImagePickerPanel;
import com.tt365.net.BookDetail;
import com.tt365.net.ChatListView;
import com.tt365.net.ChatManager;
import com.tt365.net.GroupList;
import com.tt365.net.SearchFilterPanel;
import com.tt365.net.SearchPage;
import com.tt365.net.SearchResultPage;
import com.tt365.util.AssetStringTable;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FilePanel;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;
import com.tt365.util.StringHashtable;
import com.tt365.util.TextStyle;
import com.tt365.view.ItemListView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * The launcher activity. Almost all of its state is static and shared by the whole program: the
 * drawing surface (mainView, also called view, screen and surface), the overlay edit boxes, the
 * touch threads, the login data, the directories on the SD card, the traffic counters and the
 * queue of notices (noticeQueue) behind the open-items button and menu.
 */
public class TT365 extends Activity {
	public static TT365 instance, that, activity;
	public static Context context;

	// The main surface under all its names; surfaceView is whichever surface draws now.
	public static TT365View mainView, view, screen, surface, gameView, tableView, display, loader, currentView;
	public static MySurfaceView surfaceView;
	public static TTEditText inputField, inputField2, inputField3, passwordField, chatInput, inputEdit;
	public static ProgressBar loadingBar, progressBar;

	// Touch threads: the DragScroller feeds ListActionListeners, the EventDispatcher ScrollListeners.
	public static DragScroller scroller;
	public static EventDispatcher touchHandler, dragHandler, eventHandler, eventQueue, touchDispatcher,
			touchThread, gestureTracker, scheduler, dragTracker, roomEvents, boardEvents, dividerHandler, touchQueue;
	public static NetworkThread networkThread;
	public static RegisterClient sipSendThread, registerClient;
	public static ChatManager connection;
	public static SoundPlayer soundPlayer;
	public static AudioPlayerThread soundPlayer2;
	public static PowerManager.WakeLock wakeLock;

	// Strings: one table, looked up under several names.
	public static AssetStringTable strings = new AssetStringTable(), language = strings, localizer = strings,
			resources = strings;
	public static String[] languageCodes = new String[] { "zh" };

	// The open-items button and the menu listing the queued notices (noticeQueue), under all their names.
	public static final Widget openItemsButton = new Widget(false), openItemsMenu = new Widget(true);
	public static Widget openItemButton = openItemsButton, popupButton = openItemsButton,
			dialogButton = openItemsButton, headerButton = openItemsButton,
			itemTray = openItemsButton, menuButton = openItemsButton, noticeBar = openItemsButton,
			noticeButton = openItemsButton, badgeButton = openItemsButton, statusBar = openItemsButton,
			titleBar = openItemsButton, confirmPopup = openItemsButton, notifyIcon = openItemsButton,
			itemsIcon = openItemsButton, badgeIcon = openItemsButton, statusIcon = openItemsButton,
			taskButton = openItemsButton, countBadge = openItemsButton, openItemsBadge = openItemsButton,
			indicatorWidget = openItemsButton;
	public static Widget openItemList = openItemsMenu, listPopup = openItemsMenu,
			popupList = openItemsMenu, openItemsPopup = openItemsMenu,
			openItemsList = openItemsMenu, openItemMenu = openItemsMenu, badgePopup = openItemsMenu,
			countPopup = openItemsMenu, openItemsPanel = openItemsMenu, popupMenu = openItemsMenu,
			globalPopup = openItemsMenu, floatingMenu = openItemsMenu, statusPopup = openItemsMenu,
			optionsPopup = openItemsMenu, popup = openItemsMenu, popupWindow = openItemsMenu, topWindow = openItemsMenu,
			sidePanel = openItemsMenu, notifyBadge = openItemsMenu, itemsBadge = openItemsMenu,
			dialogLayer = openItemsMenu, overlayView = openItemsMenu, menuBar = openItemsMenu,
			floatingPanel = openItemsMenu, topDialog = openItemsMenu, contextMenu = openItemsMenu,
			retryPrompt = openItemsMenu, downloadPrompt = openItemsMenu, inputPanel = openItemsMenu, banner = openItemsMenu;
	public static final ArrayList noticeQueue = new ArrayList();
	public static ContactEntry currentOp;

	// Where the game tables want the chat edit box; all names are one object.
	public static final InputSpot chatFrame = new InputSpot();
	public static InputSpot inputArea = chatFrame, configHolder = chatFrame, inputBox = chatFrame;
	public static final ArrowBox leftArrow = new ArrowBox(), rightArrow = new ArrowBox();
	public static BitmapHolder leftArrowImage = new BitmapHolder(), rightArrowImage = new BitmapHolder();

	// Open game rooms by key (AppBase.serverAddress).
	public static final StringHashtable cache = new StringHashtable();
	public static final Object childLock = new Object(), stateLock = new Object(), connectionLock = new Object(),
			stepLock = new Object();
	public static int uiState = 0;
	public static final ArrayList touchTasks = new ArrayList();
	public static Thread touchWorker;

	public static Tickable keyboardCallback;
	public static TreeNode currentItem, currentUser, selfNode, contactTree;
	public static SearchPage friendStore, cardStore, listStore;
	public static WeiboPage activePage, weiboScreen, sharedChatScreen, overlayPage;
	public static ChatFrame currentChat, playingChat;
	public static TextStyle fontConfig, chatStyle;
	public static TextStyle settings, config, spacingSetting;
	public static double latitude = -1.0, longitude = -1.0;
	public static int inputState, screenHeight;
	public static short currentIndex = 20;
	public static boolean flagAv, flagAu;
	public static String savedServer, savedServerAlt, activeServer, activeServerAlt, myAccount, myName = "",
			separator = "\u0001", appDataPath = separator, layoutName = "", parentDirName = "", currentDir = "", idleMinutes = "";
	public static String avatarKey = "", shownAvatarKey = "", inputDraft = "";
	public static long avatarTime, shownAvatarTime;
	public static int appliedScreenDir = -1, languageDefault = -1, savedChatSendMode = -1, savedSettingsVersion = -1;
	public static byte byteBc = -1, rememberMode = 1;
	public static int chatDividerY, chatInputWidth, chatInputX, chatInputY, chatInputMode, inputWidth = 100, inputX,
			inputY, inputBarMode, keyboardMode, keyboardOffset, popupLayer,
			progressBarLeft, progressBarTop, progressFrameLeft,
			progressFrameTop, progressFrameWidth, progressFrameHeight, dialogType;
	public static int[] trafficYears = new int[4], trafficMonths = new int[4], flags = new int[0];
	public static long[] sessionTraffic = new long[3], dailyValues = new long[3];
	public static long[][] levelTable = new long[4][3];
	public static String[] argsList, backgroundFiles, itemNames = new String[0], itemPasswords = new String[0],
			accountPasswords = itemPasswords, themeNames, backgroundKeys;
	public static byte[] accountRememberFlags = new byte[0];
	public static BitmapHolder[] childNodes = new BitmapHolder[3], lightIcons = new BitmapHolder[2];
	public static BitmapHolder currentLightIcon, selectedMark = new BitmapHolder(),
			newMessageIcon = new BitmapHolder(), starIcon = newMessageIcon;
	public static ArrayList countryCodes = new ArrayList(), cityCodes = new ArrayList();
	public static Object activeEditor, objectBt, inputCallback, pendingAttachment,
			currentLocation, fileBrowser, layoutHandler, account;
	public static TouchTracker touchTracker = new TouchTracker();
	public static InputForm optionsScreen = new InputForm(), settingsScreen = optionsScreen;
	public static final Counters inputRefresh = new Counters();
	public static GroupList groupList;
	public static File portraitDir;
	public static LoginDialog loginDialog;
	public static ChatInputEditor inputEditor;
	public static Frame bannerBox = new Frame();
	public static boolean speakerOnInitially, initialSpeakerMode, lastNetworkAvailable, networkWasAvailable,
			closeOnExit, exitRequested;
	public static int maxDirCount = 50, chatStatus;
	public static double emoticonScale = 1.0;
	public static String addGroupId = "", backupPath = "/tt365/zz2";
	public static ResultListener resultListener;
	public static int pendingAction, askActionValue;
	// askOnClose: 附近's 关闭 asks before it closes the page (SearchPage).
	public static boolean alertPending, alertShown, arrowFlag, askDialogEnabled, askOnClose = true, askWhenOffline;
	public static boolean backPressed, bkgRunning, callPanelActive, cardStoreOpen, chatFontLoaded, checkNetType;
	public static boolean checkNetwork, checkNetworkType, checkWifi, closingInput, deferredStart;
	public static boolean disconnected, flagCY, forceLogin, friendStoreOpen, groupSearchShown, hasExternalStorage;
	public static boolean hasLocation, hasPending, historyMode, inputCommitted, inputDone, inputFinished, inputFlushed;
	// locationReady: no location request is waiting (ConnectionThread waits for it before it connects).
	public static boolean inputHandled, inputSubmitted, listStoreOpen, locationReady = true, locationReceived, mobileWarned;
	public static boolean nearbyLoggedIn, nearbyShown, netSetDone, networkAvailable, networkCheck, networkCheckEnabled;
	public static boolean networkError, networkOk, notifyWifi, offline, offlineMode, onWifi, panelActive;
	public static boolean panelRequested, panelTouched, plazaOnly, pointerPressed, regFlag, relayEnabled, searchOpen;
	public static boolean settingsPromptShown, showWifiNotice, showWifiTip, soundEnabled, speakerMode, speakerOn;
	public static boolean speakerWasOn, touchActive, touchDown, touchPaused, touchStarted, touched, userActive;
	public static boolean waitingForTouch, wifiActive, wifiCheckEnabled, wifiConnected, wifiHintPending;
	public static boolean wifiNoticePending, wifiPromptPending, wifiTipPending;
	public static int activeInputId, activeInputs, activeTimeLimit, askAction, askDialogId, askMode, bottomBarHeight;
	public static int busyCount, chatInputType, chatSendMode, clickState, completedInputId, connectRetries;
	public static int connectState, connectStep, connectionState, contentTop, countAo, countEH, cropAspectX;
	public static int cropAspectY, cropHeight, cropWidth, currentItemIndex, dialogState, dirCount, displayScale;
	public static int finishedInputId, gender, headerHeight, iconMode, iconSettingsMode, iconSize;
	public static int iconSizeMode, iconSizeTarget, iconWindowMode, inputCount, inputDialogCount, inputField2Type;
	public static int inputFieldType, inputMode, inputOpenCount, inputResult, inputType, languageIndex, lineHeight;
	public static int lineHeightBelow1, lineHeightBelow2, listTop, locationRequests, loginCount;
	public static int loginRetries, menuState, minMenuTop, pageIndex, passwordFieldType, pendingCount;
	public static int pendingInputCount, photoCount = -1, playTime, popupOffset, progressBarHeight;
	public static int progressBarWidth, reconnectAttempts, registeredCount, retryCount, rowHeight;
	public static int savePassword, screenDir, serverPort, tabBarHeight, tabHeight;
	public static int textInputMode, thumbHeight, thumbWidth, titleBarHeight, titleHeight, topBarHeight, topInset;
	public static int topMargin, topOffset, userInputActive, waitState;
	public static short customIconSize, defaultAvatarSize, defaultIconSize, groupIndex, itemIndex, levelOneIndex;
	public static short levelThreeIndex, levelTwoIndex, rootIndex, sizeEm, subgroupIndex, treeLevel1Index;
	public static short treeLevel2Index, treeLevel3Index, treeLevel4Index;
	public static byte byteBa, byteBq, clientCode, clientFlag, clientType, headerFlag, loginByte, loginFlag, loginMode;
	public static byte messageFlag, platformType, regType, rememberPassword, selfGender, serverFlag, settingsVersion;
	public static long avatarMinTime, clientNumber, currentTransferId, lastNetNoticeTime, lastNetworkTipTime;
	public static long lastTickTime, latestCommentTime, serverTime, serverTimeOffset, startTime, timeFn, timeFq, timeFt;
	public static long userNumber;
	public static float density, screenWidth;
	public static double scale;
	public static String addGroupInput, atPrefix, bannerText, clientDetail, clientExtra, clientExtraInfo;
	public static String clientInfo, createParentPath, currentDescription, currentKey, currentName, currentServer;
	public static String currentTitle, deviceInfo, downloadUrl, fpText, imei, imsi, inputText, joinGroupId, latString;
	public static String latestPhotoName, latestVersion, lngText, localityMain, localitySub, loginExtra, loginInfo;
	public static String myToken, pendingGroupName, pendingMessage, phoneNumber, serverHost, serverPath, sessionName;
	public static String stringFs, userNickname;
	public static String[] backgroundNames, firstKeys, firstValues, languageNames, secondKeys, secondValues;
	public static byte[] prefixBytes;
	public static File appDir, avatarCacheDir, avatarDir, avatarFallbackDir, backgroundDir, biaoqsDir, cacheDir;
	public static File cacheDir2, chatDir, childNodeDir, contactChatDir, contactDataDir, contactDir;
	public static File customBackgroundDir, dataDir, dataDir2, dirCacheA, dirCacheB, dirCacheC, dirCacheD, dirCacheE;
	public static File dirCacheF, dirCacheG, dirCacheH, dirDownloads, dirExtra, dirFiles, dirItems, dirLogs;
	public static File dirPictures, dirSaves, dirSettings, dirTemp, dirUsers, filesDir, followDir, groupDataDir;
	public static File imageDir, localFilesDir, myBiaoqsDir, nearbyDir, parentDataDir, peerDataDir, photoCacheDir;
	public static File receivedFilesDir, resourceDir, settingsDir, storageDir, themeDir, tipDir, uploadDir;
	public static FileSavePanel askDialogOwner;
	public static ChatHistoryPage pendingHistoryPage;
	public static AlbumPanel cameraCallback;
	public static TextStyle chatFont, fontSettings, savedChatFont;
	public static FrameCursor commentAvatars, objectFu, profileIcon, selfPortrait, userAvatar;
	public static ServerConnectThread connectThread, loaderThread;
	public static FilePanel createListener, photoListener;
	public static ItemListView cropView;
	public static BitmapHolder currentNode, defaultAvatar, defaultIcon, dicon100Image, dicon20Image, dicon40Image;
	public static BitmapHolder dicon60Image;
	public static ChatRow currentWeibo;
	public static SaveData dataStore;
	public static SearchFilterPanel focusedView;
	public static GroupList groupSearchList;
	public static TreeNode iconNode, iconSizeNode, rootNode, selectedNode;
	public static ImagePickerPanel imagePicker;
	public static ChatListView inputListener;
	public static BackgroundScreen inputTarget;
	public static LayoutPanel2 layoutEditor;
	public static QiPuPanel layoutStore;
	public static WeiboPage myWeiboPage, weiboPage;
	public static PhoneCallPanel netClient;
	public static ChatInputEditor objectDH, objectEc;
	public static ResultListener objectEb;
	public static Startable pendingRequest;
	public static ItemStyle objectEj = new ItemStyle();
	public static ChatFrame objectFb;
	public static VideoElement objectFc;
	public static SearchResultPage searchPage;

	/**
	 * The open-items button (menu == false) or the menu of queued notices (menu == true). Callers
	 * use one flag name each for "shown" and one method name each for press, release and draw.
	 */
	public static final class Widget {
		public final boolean menu;
		public boolean visible, shown, active, open, showing, pending, armed, pressed, selected, closed, modal,
				dirty, needsRedraw;
		public int x, y, width, height, itemHeight, rowHeight;
		public Frame bounds = new Frame();
		public final MessageListView list = new MessageListView();

		Widget(boolean menu) {
			this.menu = menu;
		}

		public void setBounds(int left, int top, int w, int h) {
			int r = rowHeight > 0 ? rowHeight : itemHeight > 0 ? itemHeight : height > 0 ? height : 0; // a menu's row height, as its caller set it before
			x = bounds.left = left;
			y = bounds.top = top;
			width = bounds.width = w;
			height = bounds.height = h;
			if (menu) {
				if (r > 0 && r < h)
					list.rowHeight = r;
				list.setBounds(left, top, w, h);
			}
		}

		public void setBounds4(int left, int top, int w, int h) { setBounds(left, top, w, h); }
		public void setRect(int left, int top, int w, int h) { setBounds(left, top, w, h); }
		public boolean contains(int px, int py) {
			return px >= x && px < x + width && py >= y && py < y + height;
		}
		public boolean containsPoint(int px, int py) { return contains(px, py); }

		/** Callers set their own shown flag first; this resets the list and redraws. */
		public void show() {
			if (menu) {
				list.scrollY = 0;
				list.selectedIndex = -1;
			}
			refresh();
		}
		public void hide() { visible = shown = active = open = showing = pending = false; }
		public void start() { active = true; show(); }
		public void open() { open = true; show(); }
		public void onDrag(int px, int py) { onTouchMove(px, py); }
		public void activate() { pressed = true; refresh(); }
		public void click() { activate(); }
		public void onClick() { activate(); }
		public void performClick() { activate(); }
		public void refresh() { if (mainView != null) mainView.isReady2(); }
		public void redraw() { refresh(); }
		public void relayout() { setBounds(x, y, width, height); }
		public void layoutTopBox() { relayout(); }
		public void drawOnSurface() { if (menu) list.drawToSurface(); else refresh(); }

		/** The button: the new-message icon with the number of queued notices; the menu: the list. */
		public void draw(Canvas canvas) {
			if (menu) {
				list.drawList(canvas);
				return;
			}
			Paint p = ChatLayout.getPaintBelow1();
			int n = getOpenItemCount();
			if (newMessageIcon.drawable != null) {
				newMessageIcon.drawable.setBounds(x, y, x + width, y + height);
				newMessageIcon.drawable.draw(canvas);
			} else {
				p.setARGB(255, pressed || armed ? 255 : 230, pressed || armed ? 160 : 90, 0);
				canvas.drawRect(x, y, x + width, y + height, p);
			}
			p.setARGB(255, 255, 255, 255);
			String s = String.valueOf(n);
			canvas.drawText(s, x + (width - p.measureText(s)) / 2, y + height / 2 - (p.ascent() + p.descent()) / 2, p);
		}
		public void drawContent(Canvas canvas) { draw(canvas); }

		public boolean onTouchDown(int px, int py) {
			if (!contains(px, py))
				return false;
			if (menu) list.beginPress(px, py); else pressed = true;
			return true;
		}
		public void onTouchMove(int px, int py) {
			if (menu) {
				com.tt365.util.Layout e = new com.tt365.util.Layout();
				e.left = px;
				e.top = py;
				list.onDrag(e);
			}
		}
		/** A release on a menu row opens that notice; a release anywhere closes the menu. */
		public void onTouchUp(int px, int py) {
			if (menu) {
				if (contains(px, py)) {
					com.tt365.util.Layout e = new com.tt365.util.Layout();
					e.left = px;
					e.top = py;
					list.onRelease(e);
				}
				hide();
				refresh();
			} else
				pressed = armed = false;
		}
		public void onPress(int px, int py) { onTouchDown(px, py); }
		public void onPointerDown(int px, int py) { onTouchDown(px, py); }
		public void press(int px, int py) { onTouchDown(px, py); }
		public void touchDown(int px, int py) { onTouchDown(px, py); }
		public void onRelease(int px, int py) { onTouchUp(px, py); }
		public void onPointerUp(int px, int py) { onTouchUp(px, py); }
		public void release(int px, int py) { onTouchUp(px, py); }
		public void touchUp(int px, int py) { onTouchUp(px, py); }
		public void pointerReleased(int px, int py) { onTouchUp(px, py); }
		public boolean handleTouch(int px, int py) {
			boolean in = contains(px, py);
			onTouchUp(px, py);
			return in;
		}
		public boolean hitRetry(int px, int py) { return handleTouch(px, py); }
	}

	/** Where a game table wants the chat edit box: the frame of its input strip. */
	public static final class InputSpot {
		public Frame frame = new Frame(), bounds = frame;
		public int x, y, inputX, inputY, width, height, inputHeight;
		public boolean topAligned, alignTop;

		public void setBounds(Frame r) {
			frame.left = x = inputX = r.left;
			frame.top = y = inputY = r.top;
			frame.width = width = r.width;
			frame.height = height = inputHeight = r.height;
			topAligned = alignTop = false;
			inputWidth = chatInputWidth = r.width;
		}
		public void set(Frame r) { setBounds(r); }
		public void setRect(Frame r) { setBounds(r); }
		public void apply(Frame r) { setBounds(r); }
	}

	/** One of the two arrows that scroll the tab bar. */
	public static final class ArrowBox {
		public int x, y, width, height;
		public boolean pressed;

		public void setRect(int left, int top, int w, int h) {
			x = left;
			y = top;
			width = w;
			height = h;
		}
		public boolean contains(int px, int py) {
			return px >= x && px < x + width && py >= y && py < y + height;
		}
	}

	/** The edit fields of a form screen that shows the overlay edit box (field under focus). */
	public static final class InputForm {
		public int focusIndex;
		public com.tt365.util.HitBox[] fieldBounds = new com.tt365.util.HitBox[0];
		public String inputText = "", firstFieldText = "", fourthFieldText = "", fifthFieldText = "";
		public InputForm form = this;
	}

	/** How often the view thread re-sends the show command of the visible edit box. */
	public static final class Counters {
		public int refreshCount, refreshTotal, quickCount;
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		instance = that = activity = this;
		context = this;
		initDirs();
		loadLanguages();
		loadSettings();
		// One chat font style, under the names the chat, board and game screens read it by.
		chatFont = fontSettings = settings = config = spacingSetting = fontConfig = chatStyle = new TextStyle(ChatLayout.textSize);
		savedChatFont = new TextStyle(ChatLayout.textSize);
		com.tt365.storage.ChatFontStore.loadChatFont();
		ChatFrame.voiceState = com.tt365.storage.ShowTypeStore.readShowType(); // the chat history's display style, as ChatSettingsPanel saved it
		loadNames();
		loadStats();
		readDeviceInfo();
		TT365View.panels = new ArrayList();
		setContentView(R.layout.main);
		mainView = view = screen = surface = gameView = tableView = display = loader = currentView =
				(TT365View) findViewById(R.id.tt365view);
		surfaceView = mainView;
		loadStrings();
		loadBackgrounds();
		loadIcons();
		// inputEdit is the box of "TT_InputE", inputField3 the password box of "TT_InputPSWE".
		inputField = inputEdit = (TTEditText) findViewById(R.id.inputField);
		inputField2 = (TTEditText) findViewById(R.id.inputField2);
		passwordField = inputField3 = (TTEditText) findViewById(R.id.passwordField);
		chatInput = (TTEditText) findViewById(R.id.chatInput);
		loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		inputField.addTextChangedListener(new SearchTextWatcher(this));
		inputField.setOnTouchListener(new ActivityTouchListener(this));
		inputField.setOnEditorActionListener(new ActivityEditorListener(this));
		inputField2.addTextChangedListener(new TextChangeRefreshWatcher(this));
		inputField2.setOnTouchListener(new TouchReleaseListener(this));
		inputField2.setOnEditorActionListener(new EditorActionIgnoreListener(this));
		passwordField.addTextChangedListener(new TextChangeResetWatcher(this));
		passwordField.setOnTouchListener(new TouchReleaseListener2(this));
		passwordField.setOnEditorActionListener(new EditorActionNoopListener(this));
		chatInput.addTextChangedListener(new TextInputWatcher(this));
		chatInput.setOnKeyListener(new InputKeyListener(this));
		chatInput.setOnEditorActionListener(new NoOpEditorActionListener(this));
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "tt365:game");
		wakeLock.setReferenceCounted(false);
		connection = new ChatManager(this);
		scroller = new DragScroller();
		scroller.start();
		touchHandler = dragHandler = eventHandler = eventQueue = touchDispatcher = touchThread =
				gestureTracker = scheduler = dragTracker = roomEvents = boardEvents = dividerHandler = touchQueue =
						new EventDispatcher();
		touchDispatcher.start();
		soundPlayer = new SoundPlayer();
		soundPlayer.start();
		soundPlayer2 = new AudioPlayerThread();
		soundPlayer2.start();
		startTouchWorker();
		wifiConnected = checkNetworkState();
		networkAvailable = lastNetworkAvailable = checkNetwork();
		handleOrientationChange();
		TT365View.createMainScreen();
	}

	/** Drains the touch queue filled by TT365View.onTouchEvent into mainView, one at a time; a new activity's worker ends the old one. */
	private static void startTouchWorker() {
		Thread old = touchWorker;
		touchWorker = new Thread() {
			public void run() {
				while (touchWorker == this) {
					IntTriple t = null;
					synchronized (touchTasks) {
						while (touchTasks.isEmpty()) {
							try {
								touchTasks.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						t = (IntTriple) touchTasks.remove(0);
					}
					int mode = setState(3);
					try {
						syncBarHeights();
						mainView.handleTouchAction(t);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					signalWaiters(mode);
				}
			}
		};
		if (old != null)
			old.interrupt();
		touchWorker.start();
	}

	public static void enqueueTask(IntTriple task) {
		synchronized (touchTasks) {
			touchTasks.add(task);
			touchTasks.notify();
		}
	}

	/** Touches still waiting; the view drops a press while more than 100 wait. */
	public static int touchRate() {
		synchronized (touchTasks) {
			return touchTasks.size();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		bkgRunning = false; // in front again: new messages show in the program, not the status bar
		surfaceView = mainView;
		// running marks a surface that must not draw: set while this activity is stopped.
		if (mainView != null)
			mainView.running = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		surfaceView = mainView;
		if (mainView != null) {
			mainView.minFrames = 4;
			mainView.frameCounter = 0;
			mainView.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		bkgRunning = true; // in the background: new messages and requests show in the status bar
		saveStats(false);
		if (mainView != null)
			mainView.running = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Back goes to the selected panel: one that is not finished with it takes it, else exit is asked. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		try {
			LayoutPanel p = TT365View.getSelectedListener();
			if (p != null && !p.isFinished())
				return true;
			if (TT365View.mode == TT365View.MODE_MAIN) {
				new AlertDialog.Builder(this).setTitle(strings.lookup("Exit")).setMessage("确定退出TT365吗？")
						.setPositiveButton(strings.lookup("OK"), new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface d, int w) {
								d.dismiss();
								saveStats(true);
								quitApp(true);
							}
						}).setNegativeButton(strings.lookup("Cancel"), new DismissClickListener(this)).show();
			} else if (TT365View.plazaScreen != null) {
				TT365View.plazaScreen.showAskDialog();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The photo goes to whoever asked for it (each sets its field just before takePhoto), once.
		FilePanel fp = photoListener;
		AlbumPanel ap = cameraCallback;
		ResultListener rl = resultListener != null ? resultListener : objectEb;
		photoListener = null;
		cameraCallback = null;
		resultListener = objectEb = null;
		if (resultCode != RESULT_OK)
			return;
		try {
			File file = null;
			if (requestCode == REQ_PHOTO) {
				file = photoFile;
			} else if (requestCode == REQ_PICK && data != null && data.getData() != null) {
				file = copyToTemp(data.getData());
			}
			if (file == null || !file.exists())
				return;
			insertRecord(file.getAbsolutePath());
			if (fp != null)
				fp.onResult(file.getAbsolutePath());
			else if (ap != null)
				ap.onResult(file.getAbsolutePath(), true);
			else if (rl != null)
				rl.onResult(file.getAbsolutePath(), true);
			mainView.isReady2();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static final int REQ_PHOTO = 1, REQ_PICK = 2, REQ_VIDEO = 3;
	static File photoFile;

	private File copyToTemp(Uri uri) throws java.io.IOException {
		File out = new File(dirTemp, "pick_" + System.currentTimeMillis() + ".jpg");
		java.io.InputStream in = getContentResolver().openInputStream(uri);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
				fos.write(b, 0, n);
			fos.close();
			in.close();
		} finally {
			endSession(fos);
			endSession(in);
		}
		return out;
	}

	/** From SDK 24 a file: address may not leave the program: the camera gets PhotoProvider's, which the platform grants it for EXTRA_OUTPUT. */
	public final void takePhoto() {
		photoFile = new File(dirPictures, "tt" + System.currentTimeMillis() + ".jpg");
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT < 24 ? Uri.fromFile(photoFile) : Uri.parse("content://com.tt365.photo/" + photoFile.getName()));
		startActivityForResult(i, REQ_PHOTO);
	}

	/** Opens content://com.tt365.photo/<name> as that file in dirPictures, for the camera that takePhoto starts. */
	public static final class PhotoProvider extends android.content.ContentProvider {
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return android.os.ParcelFileDescriptor.open(new File(dirPictures, new File(uri.getPath()).getName()), android.os.ParcelFileDescriptor.parseMode(mode));
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public final void pickImage() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, REQ_PICK);
	}

	public final void openVideo() {
		startActivity(new Intent(this, com.tt365.media.TTVideo.class));
	}

	public static void openVideoFile(File file) {
		Intent i = new Intent(instance, MyVideoPlayer.class);
		i.putExtra("vdURL", file.getAbsolutePath());
		instance.startActivity(i);
	}

	public final void openMap() {
		startActivity(new Intent(this, com.tt365.maps.TTMap.class));
	}

	/** autoSave: the page sent on from the browser takes the page's own title and icon; false keeps the card's (HtmlPanel). */
	public static void openBrowser(String url, boolean autoSave) {
		com.tt365.browser.TTBrowser.autoSave = autoSave;
		Intent i = new Intent(instance, com.tt365.browser.TTBrowser.class);
		i.putExtra("url", url);
		instance.startActivity(i);
	}

	public final void openWirelessSettings() {
		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	public final void openWifiSettings() {
		startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	}

	/** Locks the orientation chosen in the settings (screenDir 0 portrait, 1 landscape, 2 free). */
	public final void handleOrientationChange() {
		appliedScreenDir = screenDir;
		setRequestedOrientation(screenDir == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: screenDir == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public final void showSoftKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null)
			im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		if (mainView != null)
			mainView.playing = true; // playing marks the keyboard as shown, as HtmlEdit sets it
	}

	public final void hideSoftKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null && mainView != null)
			im.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		if (mainView != null)
			mainView.playing = false;
	}

	/** Asks the Baidu location client for a fix ("GetLatLon"); the client stops once it arrives. */
	public final void startLocation() {
		try {
			final com.baidu.location.LocationClient client = new com.baidu.location.LocationClient(this);
			client.registerLocationListener(new com.baidu.location.BDLocationListener() {
				public void onReceiveLocation(com.baidu.location.BDLocation loc) {
					client.stop();
					if (loc != null) {
						latitude = loc.getLatitude();
						longitude = loc.getLongitude();
						latString = String.valueOf(latitude);
						lngText = String.valueOf(longitude);
						hasLocation = true;
					}
					locationReady = locationReceived = true;
				}
			});
			com.baidu.location.LocationClientOption option = new com.baidu.location.LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			client.setLocOption(option);
			client.start();
		} catch (Throwable t) {
			t.printStackTrace();
			locationReady = locationReceived = true;
		}
		locationRequests++;
	}

	/** The "BaiDuAd" hook: nothing to set up without the ad SDK. */
	public static void init() {
		startTime = System.currentTimeMillis();
	}

	/** Media-scans a saved file so the gallery lists it. */
	public static void insertRecord(String path) {
		Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
		instance.sendBroadcast(i);
	}

	public final void deleteRecord(String path) {
		try {
			getContentResolver().delete(MediaStore.Files.getContentUri("external"),
					MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		} catch (Throwable t) {
		}
	}

	/** Files under the system folders may not be overwritten or deleted. */
	public static boolean fileExists(String path) {
		return path != null && !path.startsWith("/system") && !path.startsWith("/proc") && !path.startsWith("/dev");
	}

	// ---------------------------------------------------------------- after login

	/**
	 * Called by ServerConnectThread once the login answered: builds the plaza tab, leaves the main
	 * menu and starts the chat, relay, count refresh and call registration threads (not for guests).
	 */
	public final void startRegistration() {
		if (connectThread.requestType == 0) { // the register reply carries no Square tree: the new account logs in, which loads it and comes back here
			MainMenuScreen.connect();
			return;
		}
		TT365View.plazaScreen = new BackgroundScreen(0);
		TT365View.createPlazaPanel();
		TT365View.setMode(2);
		MainMenuScreen.chessBoard = null;
		currentItem = currentUser = selfNode = getFirstItem();
		if (currentItem != null)
			myWeiboPage = null;
		myAccount = myName = currentName;
		// The login reply's key/value pairs may name the relay's path.
		for (int i = 0; firstKeys != null && i < firstKeys.length; i++)
			if ("backupPath".equals(firstKeys[i]))
				backupPath = firstValues[i];
		if (networkThread == null) {
			networkThread = new NetworkThread();
			networkThread.start();
		}
		if (currentName != null && !currentName.startsWith("sol_")) {
			ChatManager.startSendThread();
			ChatManager.startRelayThread();
			ChatManager.scheduleHeartbeat();
			if (sipSendThread == null) {
				sipSendThread = registerClient = new RegisterClient(this);
				sipSendThread.start();
			}
		}
		mainView.isReady2();
	}

	/**
	 * Opens the lobby of the room node's game: the controller of its game code connects to the
	 * room and opens a lobby tab. A room that is already open is selected instead.
	 */
	public final void openGame(TreeNode node) {
		String code = gameCode(node);
		String key = String.valueOf(node.sortIndex); // the room's place in the Square, "1-8-0-0": the lobby tab's subtitle
		for (TreeNode p = node.parent; p != null && p.parent != null; p = p.parent)
			key = p.sortIndex + "-" + key;
		AppBase game = getImageFromCache(key);
		if (game != null && !game.over) {
			if (game.session != null)
				TT365View.selectPanel(game.session.seatPanel);
			mainView.isReady2();
			return;
		}
		if ("walei".equals(code))
			game = new com.tt365.app.RoomController();
		else if ("doudz3".equals(code))
			game = new com.tt365.table2.TableManager();
		else if ("sg".equals(code))
			game = new com.tt365.game4.GameManager();
		else if ("cchess".equals(code))
			game = new com.tt365.chess3.ConnectionContext();
		else if ("chess".equals(code))
			game = new com.tt365.board.ChatSession();
		else if ("go".equals(code))
			game = new com.tt365.game2.AppContext();
		else if ("hbq".equals(code))
			game = new com.tt365.game3.ClientContext();
		else if ("wzq".equals(code))
			game = new com.tt365.chess4.GameSession();
		else if ("junqi".equals(code))
			game = new com.tt365.chess2.Connection();
		else if ("tiaoqi".equals(code))
			game = new com.tt365.board2.Connection();
		if (game == null) {
			mainView.showDialog("目前不支持" + (AppBase.getGameName(code) == null ? code : AppBase.getGameName(code)) + "！", 0, null);
			return;
		}
		// The room leaf's detail is "host:port/path": where its controller connects.
		String d = node.detail == null ? "" : node.detail;
		int s = d.indexOf('/'), c = d.lastIndexOf(':', s < 0 ? d.length() : s);
		node.host = d.substring(0, c >= 0 ? c : s >= 0 ? s : d.length());
		node.port = c >= 0 ? Integer.parseInt(d.substring(c + 1, s >= 0 ? s : d.length())) : 80;
		node.path = s >= 0 ? d.substring(s) : "/";
		game.serverAddress = key;
		game.userName = currentName;
		game.title = AppBase.getGameName(code) + " " + node.name;
		game.callback = game.serverInfo = node;
		cache.put(key, game);
		if (game instanceof com.tt365.app.RoomController)
			((com.tt365.app.RoomController) game).createMainBoard();
		else if (game instanceof com.tt365.game4.GameManager)
			((com.tt365.game4.GameManager) game).startLobby();
		game.reset();
		wakeLock.acquire();
		mainView.isReady2();
	}

	/** The game code of a room: a room leaf carries it in extra, a game node in shortName. */
	static String gameCode(TreeNode node) {
		for (TreeNode p = node; p != null; p = p.parent) {
			if (p.extra != null && AppBase.getGameName(p.extra) != null)
				return p.extra;
			if (p.shortName != null && AppBase.getGameName(p.shortName) != null)
				return p.shortName;
		}
		return "";
	}

	public static AppBase getImageFromCache(String key) {
		return key == null ? null : (AppBase) cache.get(key);
	}

	public static void removeFromCache(String key) {
		if (key != null)
			cache.remove(key);
	}

	public static boolean hasOpenGame() {
		for (Enumeration e = cache.elements(); e.hasMoreElements();)
			if (!((AppBase) e.nextElement()).over)
				return true;
		return false;
	}

	/** A saved game record exists for the game of this node. */
	public final boolean hasSavedGame(TreeNode node) {
		File dir = new File(new File(cacheDir2, "qipu"), gameCode(node));
		String[] list = dir.list();
		return list != null && list.length > 0;
	}

	/** A room's controller ended its session: its lobby and tables' tabs close; it stays listed, over, for its relogin question (leaving drops it). */
	public static void refreshEditor(AppBase game) {
		if (game == null)
			return;
		game.over = true;
		game.onGameStart();
		mainView.isReady2();
	}

	public static void releaseWakeLock() {
		if (!hasOpenGame() && wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	/** Removes a pending relogin/leave question for this room key: a room it was asked for closes its tabs. */
	public static void removeMessage(String key) {
		AppBase g = getImageFromCache(key);
		if (g != null && g.over) {
			g.onGameStart();
			removeFromCache(key);
		}
	}

	// ---------------------------------------------------------------- quitting

	public final void quitApp(boolean wait) {
		try {
			ChatManager.sendLogoutMessage();
			ChatManager.sendRelayLogout();
			for (Enumeration e = cache.elements(); e.hasMoreElements();)
				((AppBase) e.nextElement()).onGameEnd();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (wait)
			new ExitWaitThread(this).start();
		else
			exitApp();
	}

	public final void exitApp() {
		try {
			ChatManager.shutdownThreads();
			scroller.requestStop();
			touchDispatcher.halt();
			soundPlayer.stop();
			soundPlayer2.stop();
			touchWorker.interrupt();
			if (sipSendThread != null)
				sipSendThread.stopped = true;
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		finish();
		System.exit(0);
	}

	/** Back to the main menu after logging out of the account. */
	public final void goHome() {
		ChatManager.sendLogoutMessage();
		ChatManager.sendRelayLogout();
		TT365View.clearPanels();
		TT365View.setMode(TT365View.MODE_MAIN);
		TT365View.createMainScreen();
	}

	public static void returnToLogin(Object game) {
		clearGame(game);
	}

	// ---------------------------------------------------------------- storage

	private static File dir(File parent, String name) {
		File f = new File(parent, name);
		f.mkdirs();
		return f;
	}

	/** Every folder lives under <sdcard>/tt365. */
	static void initDirs() {
		File sd = Environment.getExternalStorageDirectory();
		if (sd == null)
			sd = new File("/mnt/sdcard");
		hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		File root = dir(sd, "tt365");
		appDir = settingsDir = dirSettings = dir(root, "set");
		dataDir = storageDir = dir(root, "data");
		dataDir2 = dir(root, "user");
		imageDir = filesDir = uploadDir = dir(root, "images"); // the avatar to send (upicon150) is written and read here
		backgroundDir = dir(imageDir, "backgrounds");
		customBackgroundDir = dir(imageDir, "mybackgrounds");
		themeDir = dir(root, "themes");
		avatarDir = dirAvatar = dir(root, "avatars");
		avatarCacheDir = dir(avatarDir, "cache");
		avatarFallbackDir = dir(avatarDir, "old");
		photoDir = dir(root, "photos");
		photoCacheDir = dir(photoDir, "thumbs");
		dirPictures = dir(root, "pictures");
		chatDir = dir(root, "nbmsgs");
		contactDir = followDir = dir(root, "follow");
		nearbyDir = dir(root, "nearby");
		biaoqsDir = myBiaoqsDir = dir(root, "biaoqs");
		cacheDir = dir(root, "cache");
		cacheDir2 = dir(root, "records");
		dirCacheA = dir(cacheDir, "a");
		dirCacheB = dir(cacheDir, "b");
		dirCacheC = dir(cacheDir, "c");
		dirCacheD = dir(cacheDir, "d");
		dirCacheE = dir(cacheDir, "e");
		dirCacheF = dir(cacheDir, "f");
		dirCacheG = dir(cacheDir, "g");
		dirLogs = dirCacheH = dir(root, "etags");
		dirTemp = dir(root, "temp");
		dirExtra = dir(root, "extra");
		dirDownloads = downloadDir = dir(root, "download");
		dirFiles = receivedFilesDir = dir(root, "files");
		localFilesDir = dir(root, "upload");
		dirItems = dir(root, "items");
		dirSaves = dir(root, "saves");
		dirUsers = userDir = dir(root, "users");
		groupDataDir = groupDir = dir(root, "groups");
		groupChatDir = dir(groupDataDir, "chat");
		peerDataDir = dir(root, "peers");
		contactDataDir = dataDir2; // a contact's settings (a pinned place), read from dataDir2
		contactChatDir = fileBV = dir(peerDataDir, "chat");
		parentDataDir = groupDataDir; // a group member's settings, as written there
		childNodeDir = dir(root, "nodes");
		resourceDir = biaoqsDir; // one's own custom stickers, as the echo of a sent one shows them
		tipDir = dir(root, "tips");
		rootDir = dataDir;
		portraitDir = dir(avatarDir, "me");
	}

	public static File downloadDir, dirAvatar, photoDir, groupDir, groupChatDir, userDir, fileBV, rootDir;

	static SharedPreferences prefs(String name) {
		return instance.getSharedPreferences(name, 0);
	}

	static void loadSettings() {
		SharedPreferences p = prefs("TT365_Set");
		soundEnabled = p.getBoolean("sound", true);
		screenDir = p.getInt("screenDir", 2);
		activeTimeLimit = p.getInt("activeTime", 30 * 60000);
		languageIndex = p.getInt("language", 0);
		if (languageIndex < 0 || languageIndex >= languageCodes.length)
			languageIndex = 0;
		chatSendMode = p.getInt("chatSend", 0);
		iconSize = p.getInt("iconSize", 0);
		wifiCheckEnabled = checkWifi = p.getBoolean("checkWifi", true);
		askWhenOffline = p.getBoolean("askOffline", true);
		ChatManager.canSend = p.getBoolean("ttSound", true); // the plaza's settings panel
		ChatManager.alertsEnabled = p.getBoolean("treeIndent", true);
		ChatManager.sending = p.getBoolean("avatarAnim", false);
		languageDefault = languageIndex;
		savedChatSendMode = chatSendMode;
	}

	/** Writes sound, orientation, idle limit, language and chat send mode. */
	public final void saveSettings() {
		prefs("TT365_Set").edit().putBoolean("sound", soundEnabled).putInt("screenDir", screenDir)
				.putInt("activeTime", activeTimeLimit).putInt("language", languageIndex).putInt("chatSend", chatSendMode)
				.putInt("iconSize", iconSize).putBoolean("checkWifi", wifiCheckEnabled)
				.putBoolean("askOffline", askWhenOffline).putBoolean("ttSound", ChatManager.canSend)
				.putBoolean("treeIndent", ChatManager.alertsEnabled).putBoolean("avatarAnim", ChatManager.sending).commit();
		languageDefault = languageIndex;
		savedChatSendMode = chatSendMode;
		if (appliedScreenDir != screenDir)
			handleOrientationChange();
	}

	// Saved accounts: names, passwords and whether the password is remembered.
	static void loadNames() {
		SharedPreferences p = prefs("TT365_Names");
		int n = p.getInt("count", 0);
		itemNames = new String[n];
		itemPasswords = accountPasswords = new String[n];
		accountRememberFlags = new byte[n];
		flags = new int[n];
		for (int i = 0; i < n; i++) {
			itemNames[i] = p.getString("name" + i, "");
			accountRememberFlags[i] = (byte) p.getInt("remember" + i, 1);
			itemPasswords[i] = accountRememberFlags[i] > 0 ? p.getString("pass" + i, "") : "";
		}
		currentItemIndex = n > 0 ? Math.min(p.getInt("current", 0), n - 1) : -1;
		if (currentItemIndex >= 0) {
			currentName = itemNames[currentItemIndex];
			currentDescription = itemPasswords[currentItemIndex];
			rememberPassword = accountRememberFlags[currentItemIndex];
		} else {
			currentName = currentDescription = "";
		}
	}

	public static void saveNames() {
		SharedPreferences.Editor e = prefs("TT365_Names").edit().clear();
		e.putInt("count", itemNames.length).putInt("current", currentItemIndex);
		for (int i = 0; i < itemNames.length; i++) {
			e.putString("name" + i, itemNames[i]).putInt("remember" + i, accountRememberFlags[i]);
			if (accountRememberFlags[i] > 0)
				e.putString("pass" + i, itemPasswords[i]);
		}
		e.commit();
	}

	/** Puts the account first in the saved list (adding it if new) and saves the list. */
	public final void rememberDialogEntry(String name, String password, byte remember) {
		if (name == null || name.length() == 0 || name.startsWith("sol_"))
			return;
		ArrayList names = new ArrayList(), pass = new ArrayList(), rem = new ArrayList();
		names.add(name);
		pass.add(password == null ? "" : password);
		rem.add(Byte.valueOf(remember));
		for (int i = 0; i < itemNames.length; i++)
			if (!itemNames[i].equals(name)) {
				names.add(itemNames[i]);
				pass.add(itemPasswords[i]);
				rem.add(Byte.valueOf(accountRememberFlags[i]));
			}
		setNames(names, pass, rem);
		currentItemIndex = 0;
		saveNames();
	}

	private static void setNames(ArrayList names, ArrayList pass, ArrayList rem) {
		int n = names.size();
		itemNames = (String[]) names.toArray(new String[n]);
		itemPasswords = accountPasswords = (String[]) pass.toArray(new String[n]);
		accountRememberFlags = new byte[n];
		flags = new int[n];
		for (int i = 0; i < n; i++)
			accountRememberFlags[i] = ((Byte) rem.get(i)).byteValue();
	}

	public final void removeName(String name) {
		ArrayList names = new ArrayList(), pass = new ArrayList(), rem = new ArrayList();
		for (int i = 0; i < itemNames.length; i++)
			if (!itemNames[i].equals(name)) {
				names.add(itemNames[i]);
				pass.add(itemPasswords[i]);
				rem.add(Byte.valueOf(accountRememberFlags[i]));
			}
		setNames(names, pass, rem);
		if (currentItemIndex >= itemNames.length)
			currentItemIndex = itemNames.length - 1;
		saveNames();
	}

	/** Takes the saved account in this row as the one to log in with. */
	public static void selectAccount(int row) {
		if (row < 0 || row >= itemNames.length)
			return;
		currentItemIndex = row;
		currentName = itemNames[row];
		currentDescription = itemPasswords[row];
		rememberPassword = accountRememberFlags[row];
	}

	/** Marks the saved account that matches currentName as the current one. */
	public final void selectItemByName() {
		for (int i = 0; i < itemNames.length; i++)
			if (itemNames[i].equals(currentName)) {
				currentItemIndex = i;
				return;
			}
	}

	public final void reloadCurrentItem() {
		loadNames();
	}

	// Phone call history for PhoneCallPanel: "name|id" lines.
	public static String[] loadDialogNames() {
		SharedPreferences p = prefs("TT365_Dial");
		int n = p.getInt("count", 0);
		String[] r = new String[n];
		for (int i = 0; i < n; i++)
			r[i] = p.getString("e" + i, "");
		return r;
	}

	public final void saveDiaNames(String[] names, Object ids, boolean save) {
		if (!save || names == null)
			return;
		SharedPreferences.Editor e = prefs("TT365_Dial").edit().clear().putInt("count", names.length);
		for (int i = 0; i < names.length; i++) {
			String id = "";
			if (ids instanceof long[])
				id = String.valueOf(((long[]) ids)[i]);
			else if (ids instanceof String[])
				id = ((String[]) ids)[i];
			e.putString("e" + i, names[i] + (id.length() > 0 ? ":" + id : ""));
		}
		e.commit();
	}

	// ---------------------------------------------------------------- traffic

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** Counts bytes into the session, the day and this month, by wifi, mobile or unknown. */
	public final void addTraffic(int bytes) {
		int k = !wifiCheckEnabled ? 2 : wifiConnected ? 0 : 1;
		synchronized (sessionTraffic) {
			sessionTraffic[k] += bytes;
			dailyValues[k] += bytes;
			levelTable[0][k] += bytes;
		}
	}

	static void loadStats() {
		SharedPreferences p = prefs("TT365_Stats");
		String day = today();
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 4; i++) {
			trafficYears[i] = c.get(Calendar.YEAR);
			trafficMonths[i] = c.get(Calendar.MONTH);
			String m = trafficYears[i] + "-" + trafficMonths[i];
			for (int k = 0; k < 3; k++)
				levelTable[i][k] = p.getLong("m" + m + "_" + k, 0);
			c.add(Calendar.MONTH, -1);
		}
		for (int k = 0; k < 3; k++)
			dailyValues[k] = day.equals(p.getString("day", "")) ? p.getLong("d" + k, 0) : 0;
	}

	/** Stores the day's and the month's counters; the month keys of older months are dropped. */
	public final void saveStats(boolean exiting) {
		SharedPreferences.Editor e = prefs("TT365_Stats").edit().clear().putString("day", today());
		synchronized (sessionTraffic) {
			for (int k = 0; k < 3; k++)
				e.putLong("d" + k, dailyValues[k]);
			for (int i = 0; i < 4; i++)
				for (int k = 0; k < 3; k++)
					e.putLong("m" + trafficYears[i] + "-" + trafficMonths[i] + "_" + k, levelTable[i][k]);
		}
		e.commit();
	}

	// ---------------------------------------------------------------- strings and lists

	/** strings/languages.txt: "code=name" lines; the first is the default. */
	static void loadLanguages() {
		ArrayList codes = new ArrayList(), names = new ArrayList();
		for (String line : readAssetLines("strings/languages.txt")) {
			int i = line.indexOf('=');
			if (i > 0) {
				codes.add(line.substring(0, i).trim());
				names.add(line.substring(i + 1).trim());
			}
		}
		if (codes.isEmpty()) {
			codes.add("zh");
			names.add("中文");
		}
		languageCodes = (String[]) codes.toArray(new String[0]);
		languageNames = (String[]) names.toArray(new String[0]);
	}

	public static void loadStrings() {
		if (languageIndex < 0 || languageIndex >= languageCodes.length)
			languageIndex = 0;
		strings.load("strings/strings_" + languageCodes[languageIndex] + ".txt");
		atPrefix = languageCodes[languageIndex];
	}

	/**
	 * The built-in backgrounds are the files of assets images/backgrounds (bg0 is the fallback);
	 * argsList, backgroundFiles, backgroundKeys and themeNames name them, backgroundNames labels them.
	 */
	static void loadBackgrounds() {
		String[] files = null;
		try {
			files = instance.getAssets().list("images/backgrounds");
		} catch (Throwable t) {
		}
		if (files == null || files.length == 0)
			files = new String[] { "bg0.jpg" };
		java.util.Arrays.sort(files);
		argsList = backgroundFiles = backgroundKeys = themeNames = files;
		backgroundNames = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			String label = strings.lookup("Bg." + files[i]);
			backgroundNames[i] = label == null || label.startsWith("Bg.") ? "背景" + (i + 1) : label;
		}
	}

	/** strings/locations_<lang>.txt: "countries=..." and "cities=..." comma lists; entry 0 means any. */
	public static void loadLocationLists() {
		if (countryCodes.size() > 1)
			return;
		countryCodes.clear();
		cityCodes.clear();
		for (String line : readAssetLines("strings/locations_" + languageCodes[languageIndex] + ".txt")) {
			int i = line.indexOf('=');
			ArrayList to = line.startsWith("countries") ? countryCodes : line.startsWith("cities") ? cityCodes : null;
			if (i > 0 && to != null)
				for (String s : line.substring(i + 1).split(","))
					to.add(s.trim());
		}
		if (countryCodes.isEmpty())
			countryCodes.add("不限");
		if (cityCodes.isEmpty())
			cityCodes.add("不限");
	}

	static ArrayList<String> readAssetLines(String name) {
		ArrayList<String> r = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(instance.getAssets().open(name), "UTF-8"));
			String s;
			while ((s = br.readLine()) != null) {
				if (s.length() > 0 && s.charAt(0) == '\uFEFF')
					s = s.substring(1);
				if (s.trim().length() > 0)
					r.add(s);
			}
			br.close();
		} catch (Throwable t) {
		}
		return r;
	}

	/** Device ids sent at login. */
	void readDeviceInfo() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			imsi = tm.getSubscriberId();
			phoneNumber = tm.getLine1Number();
		} catch (Throwable t) {
		}
		if (imei == null)
			imei = "";
		if (imsi == null)
			imsi = "";
		if (phoneNumber == null)
			phoneNumber = "";
		density = getResources().getDisplayMetrics().densityDpi;
		sizeEm = defaultAvatarSize = defaultIconSize = 50; // the lists' default avatar width (their own fields start at 50), kept within lineHeight..2 × this
		deviceInfo = localitySub = Build.MODEL; // table2's login sends these two as localityMain/localitySub
		clientInfo = localityMain = clientDetail = clientExtra = clientExtraInfo = loginInfo = loginExtra = "Android " + Build.VERSION.RELEASE;
		myToken = prefs("TT365_Set").getString("token", "");
		latString = lngText = "-1.0";
		try {
			pendingMessage = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; // shown in Help, sent at login
		} catch (Exception e) {
			pendingMessage = "";
		}
		currentTitle = currentKey = currentServer = "";
		platformType = 2;
	}

	// ---------------------------------------------------------------- network

	static NetworkInfo activeNetwork() {
		try {
			ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo();
		} catch (Throwable t) {
			return null;
		}
	}

	/** True when the connection in use is wifi. */
	public static boolean checkNetworkState() {
		NetworkInfo ni = activeNetwork();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isWifiConnected() {
		return checkNetworkState();
	}

	/** True when any network is connected. */
	public static boolean checkNetwork() {
		NetworkInfo ni = activeNetwork();
		return ni != null && ni.isConnected();
	}

	static boolean wifiResetting;

	/** Switches wifi on when it is off; the view shows a notice while that is going on. */
	public static void reconnectWifi(boolean force) {
		try {
			WifiManager wm = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null && (force || !wm.isWifiEnabled())) {
				wifiResetting = true;
				wifiResetting = wm.setWifiEnabled(true);
			}
		} catch (Throwable t) {
			wifiResetting = false;
		}
	}

	public static boolean isWifiResetting() {
		try {
			WifiManager wm = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int st = wm.getWifiState();
			if (st == WifiManager.WIFI_STATE_ENABLED || st == WifiManager.WIFI_STATE_UNKNOWN)
				wifiResetting = false;
		} catch (Throwable t) {
			wifiResetting = false;
		}
		return wifiResetting;
	}

	public static int getWifiRssi() {
		try {
			WifiManager wm = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getRssi();
		} catch (Throwable t) {
			return 0;
		}
	}

	public static void refreshNetwork(boolean reconnect) {
		if (reconnect)
			reconnectWifi(false);
		wifiConnected = checkNetworkState();
		networkAvailable = checkNetwork();
	}

	public static void refreshNetworkState(boolean reconnect) {
		refreshNetwork(reconnect);
	}

	public static void warnNetworkProblem(String text) {
		long now = System.currentTimeMillis();
		if (now - lastNetworkTipTime > 10000) {
			lastNetworkTipTime = now;
			mainView.showDialog(text, 0, null);
		}
	}

	/** "TT_LoginNetSet": no network at login, offer the wireless settings. */
	public final void showNetworkWarning() {
		if (alertShown)
			return;
		alertShown = alertPending = true;
		new AlertDialog.Builder(this).setTitle("提示").setMessage(strings.lookup("Net.Set.Problem."))
				.setPositiveButton("设置网络", new ResetDialogListener(this))
				.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface d, int w) {
						d.dismiss();
						alertShown = alertPending = false;
					}
				}).setCancelable(false).show();
	}

	// ---------------------------------------------------------------- dialogs

	/** "TT_AskDia": the yes/no question chosen by askDialogId; the answer runs in the listeners. */
	public final void showConfirmDialog() {
		if (askActionValue != 0)
			pendingAction = askActionValue;
		if (askAction != 0)
			pendingAction = askAction;
		askAction = askActionValue = 0;
		String msg = strings.lookup("Ask." + askDialogId);
		if (msg == null || msg.equals("Ask." + askDialogId))
			msg = pendingAction == 5 || pendingAction == 1 ? strings.lookup("Net.Set.Problem.") : "确定吗？";
		if (askDialogId == DialogType.UPGRADE)
			msg = "本软件的最新版本为" + latestVersion + "，要下载升级吗？";
		AlertDialog d = new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setPositiveButton(strings.lookup("OK"), new ActionDialogListener(this))
				.setNegativeButton(strings.lookup("Cancel"), new CancelActionListener(this)).create();
		d.setCanceledOnTouchOutside(false);
		d.setCancelable(false);
		d.show();
	}

	/**
	 * "TT_AskDia2 kind:detail": questions raised by the rooms, the nearby lists and the file
	 * panels. Each kind has its own yes-listener.
	 */
	public final void showServerMessage(String spec) {
		int c = spec.indexOf(':');
		String kind = c < 0 ? spec : spec.substring(0, c), arg = c < 0 ? "" : spec.substring(c + 1);
		String msg;
		android.content.DialogInterface.OnClickListener yes, no = new DismissDialogListener(this);
		if (kind.equals("RLogin")) {
			AppBase g = getImageFromCache(arg);
			TreeNode room = g != null ? g.callback : null;
			msg = "与房间的连接已断开，是否重新进入？";
			yes = room != null ? new SelectLayoutListener(this, arg, room) : new TextActionListener(this, arg);
			no = new TextActionListener(this, arg);
		} else if (kind.equals("DT_YaoQinged")) {
			// "room:a-b-c": the invitation's three ids in the order its room's reader wrote them, sent back as they came
			String[] p = arg.split(":"), v = (p.length > 1 ? p[1] : "").split("-");
			AppBase g = getImageFromCache(p[0]);
			short a = parseShort(v[0]), b = v.length > 1 ? parseShort(v[1]) : 0, t = v.length > 2 ? parseShort(v[2]) : 0;
			msg = "邀请您一起玩游戏，是否接受？";
			yes = new SendPacket47Listener(this, g, a, b, t);
			no = new SendPacket49Listener(this, g, a, b, t);
		} else if (kind.equals("BD_Left") || kind.equals("DT_Left")) {
			String[] p = arg.split(":");
			msg = (p.length > (kind.equals("DT_Left") ? 1 : 2) ? p[p.length - 1] + "\n" : "") + "确定要离开吗？";
			if (kind.equals("BD_Left"))
				yes = new ApplyLayoutListener(this, p[0], p.length > 1 ? parseShort(p[1]) : 0);
			else
				yes = new LoadFileClickListener(this, p[0]);
		} else if (kind.equals("Phone")) {
			msg = arg.startsWith(":") ? arg.substring(1) : arg;
			yes = new LogoutDialogListener(this);
		} else if (kind.equals("BuJuDel")) {
			msg = arg.equals("all") ? "确定删除全部布局吗？" : "确定删除布局" + arg + "吗？";
			yes = new ToggleDialogListener(this);
		} else if (kind.equals("QiPuDel")) {
			msg = arg.equals("all") ? "确定删除全部棋谱吗？" : "确定删除棋谱" + arg + "吗？";
			yes = new SaveDialogListener(this);
		} else if (kind.equals("NB_GZ")) {
			msg = "确定关注" + nameOf(arg) + "吗？";
			yes = new ImportFileDialogListener(this, arg);
		} else if (kind.equals("NB_QXGZ")) {
			msg = "确定取消关注" + nameOf(arg) + "吗？";
			yes = new DeleteChatDialogListener(this, arg);
		} else if (kind.equals("NB_DelMsg")) {
			msg = "确定删除与" + nameOf(arg) + "的消息吗？";
			yes = new DeleteFileDialogListener(this, arg);
		} else if (kind.equals("NB_Del")) {
			msg = "确定删除" + nameOf(arg) + "吗？";
			yes = new SendPacketDialogListener(this, arg);
		} else if (kind.startsWith("WC_")) {
			msg = arg;
			yes = new ExitPromptListener(this, kind);
		} else {
			mainView.showMessageDialog("0-" + spec);
			return;
		}
		AlertDialog d = new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setPositiveButton(strings.lookup("OK"), yes).setNegativeButton(strings.lookup("Cancel"), no).create();
		d.setCanceledOnTouchOutside(false);
		d.setCancelable(false);
		d.show();
	}

	static String nameOf(String idDashName) {
		int i = idDashName.indexOf('-');
		return i < 0 ? idDashName : idDashName.substring(i + 1);
	}

	static short parseShort(String s) {
		try {
			return Short.parseShort(s.trim());
		} catch (Throwable t) {
			return 0;
		}
	}

	public final void showDialog(Object owner) {
		if (mainView != null)
			mainView.isReady2();
	}

	public static void showToast(String text) {
		TT365View.showToast(text);
	}

	private static void post(String key) {
		Message m = TT365View.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("key", key);
		m.setData(b);
		TT365View.handler.sendMessage(m);
	}

	// ---------------------------------------------------------------- notice queue (noticeQueue)

	public static void enqueueOp(ContactEntry op) {
		synchronized (noticeQueue) {
			for (int i = 0; i < noticeQueue.size(); i++) { // a chat with new messages waits once
				ContactEntry e = (ContactEntry) noticeQueue.get(i);
				if (op.type == ContactEntry.TYPE_USER && e.type == op.type && e.user.name.equals(op.user.name) && e.source == op.source) // by name: each nearby message's notice has a node of its own
					return;
			}
			noticeQueue.add(op);
		}
		if (mainView != null)
			mainView.isReady2();
	}

	public static ContactEntry removeFromQueue(int index) {
		synchronized (noticeQueue) {
			return index >= 0 && index < noticeQueue.size() ? (ContactEntry) noticeQueue.remove(index) : null;
		}
	}

	public static int getOpenItemCount() {
		synchronized (noticeQueue) {
			return noticeQueue.size();
		}
	}

	public static int noticeCount() { return getOpenItemCount(); }
	public static int menuItemCount() { return getOpenItemCount(); }
	public static int getOpenDialogCount() { return getOpenItemCount(); }
	public static int getDialogCount() { return getOpenItemCount(); }
	public static int pageCount() { return getOpenItemCount(); }
	public static int badgeCount() { return getOpenItemCount(); }

	/**
	 * The open-items button was released on this panel: one queued notice is opened at once, more
	 * open the menu (the panel lays it out in refresh2).
	 */
	public static void processNextOp(Object panel) {
		int n = getOpenItemCount();
		if (n > 1 && panel instanceof Refreshable) {
			((Refreshable) panel).refresh2();
		} else if (n > 0) {
			currentOp = removeFromQueue(0);
			openOp(currentOp);
		}
		if (mainView != null)
			mainView.isReady2();
	}

	public static void openDialog(Refreshable panel) { processNextOp(panel); }
	public static void openMenu(Refreshable panel) { processNextOp(panel); }

	/** What a notice opens: the chat, the friend request, the group notice or the chat invitation. */
	static void openOp(ContactEntry op) {
		if (op == null)
			return;
		if (op.type == ContactEntry.TYPE_USER && op.user != null) {
			if (op.source == 4)
				openUser(op.user);
			else
				BackgroundScreen.activeGame = ChatManager.openChatFrame(op.user, op.source, true);
		} else if (op.type == ContactEntry.TYPE_REQUEST)
			showAddedDialog(op);
		else if (op.type == ContactEntry.TYPE_NOTICE)
			addGGUser(op);
		else if (op.type == ContactEntry.TYPE_PROMPT)
			addToChat(op);
		else
			mainView.showDialog(op.message, 0, null);
	}

	/** Someone asks to add us ("TT_AddedDia"). */
	public static void showAddedDialog(ContactEntry op) {
		currentOp = op;
		post("TT_AddedDia");
	}

	/** Someone asks to join a group we own ("TT_AddedGGUserDia"). */
	public static void addGGUser(ContactEntry op) {
		currentOp = op;
		post("TT_AddedGGUserDia");
	}

	/** Someone invites us into a group chat ("TT_AddedToChatDia"). */
	public static void addToChat(ContactEntry op) {
		currentOp = op;
		post("TT_AddedToChatDia");
	}

	/** A friend request is answered on the asking user's card (InfoDialog: 确定 agrees, 取消 refuses). */
	public static void showMenuScreen() {
		ContactEntry op = currentOp;
		if (op != null)
			new com.tt365.net.InfoDialog(instance, op.name, op.id, op.tag, op.signature, op.flag, 0, 0, "", op.region, op.extra).display();
	}
	public static void showPanelScreen() {
		ContactEntry op = currentOp;
		if (op != null && op.source == 77) // a join request to a group we own (96 kind 77): answered on GroupApplyView
			new com.tt365.net.UserInfoDialog(instance, op.name, op.id, op.tag, op.nickname, op.remark).display();
		else if (op != null && op.source == 95) { // an invitation into a group (96 kind 95): answered on GroupDetailView
			com.tt365.net.GroupInvite g = new com.tt365.net.GroupInvite(instance);
			g.type = 1; g.userName = op.name; g.groupId = op.tag; g.groupTitle = op.nickname; g.ownerId = op.token; g.remark = op.remark; g.memberCount = (int) op.id;
			g.show();
		} else
			showOpDialog("申请加入群", 2);
	}
	public static void sendRequest() { showOpDialog("邀请您加入群聊", 3); }
	public static void showListScreen() { showOpDialog("邀请您加入群", 4); }

	/** The profile card of the asking user, where the request is answered. */
	static void showOpDialog(String what, int kind) {
		ContactEntry op = currentOp;
		if (op == null)
			return;
		String who = op.user != null ? op.user.name : op.name;
		new AlertDialog.Builder(instance).setTitle("提示")
				.setMessage(who + what + (op.message != null && op.message.length() > 0 ? "：" + op.message : ""))
				.setPositiveButton("查看", new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface d, int w) {
						d.dismiss();
						if (currentOp != null && currentOp.user != null)
							openUser(currentOp.user);
					}
				}).setNegativeButton("关闭", new DismissDialogListener(instance)).show();
	}

	/** Adds the user shown in a game seat or list as a friend ("TT_AddFriend"). */
	public static void startAddFriend(PendingItem item) {
		if (item == null)
			return;
		if (isItemInRoot(item.text)) {
			mainView.showDialog("用户名[" + item.text + "]已经在您的用户列表里了，不能再添加！", 0, null);
			return;
		}
		TT365View.pendingFriendName = item.text;
		post("TT_AddFriend");
	}

	public static void addFriend(Book player) { startAddFriendNotice(player); }

	/** Adds a player of a room or list (a Book, by its name) as a friend. */
	public static void startAddFriendNotice(Book player) {
		if (player == null)
			return;
		PendingItem p = new PendingItem();
		p.text = player.title;
		startAddFriend(p);
	}

	public static void openUser(TreeNode user) {
		BackgroundScreen.activeGame = ChatManager.openChatFrame(user, 2, true);
	}

	public final void openUserScreen() {
		if (currentOp != null && currentOp.user != null)
			openUser(currentOp.user);
	}

	/** The surface a panel draws on: slot 1 is the HTML editor's, anything else the main view. */
	public static MySurfaceView getView(int slot) {
		return slot == 1 && com.tt365.browser.HtmlEdit.editView != null ? com.tt365.browser.HtmlEdit.editView : mainView;
	}

	// ---------------------------------------------------------------- redraw requests

	/** Redraws at once when this panel is the one on screen. */
	public static boolean isCurrentMark(Object panel) {
		boolean cur = panel instanceof LayoutPanel && TT365View.isSelectedListener((LayoutPanel) panel);
		if (cur && mainView != null)
			mainView.isReady2();
		return cur;
	}

	public static void repaint(Object panel) { isCurrentMark(panel); }
	public static void requestRedraw(Object panel) { isCurrentMark(panel); }
	public static void requestRepaint(Object panel) { isCurrentMark(panel); }
	public static void redraw(Object panel) { isCurrentMark(panel); }
	public static void refresh(Object panel) { isCurrentMark(panel); }
	public static void redrawPanel(Object panel) { isCurrentMark(panel); }
	public static void scheduleRedraw(Object panel) { isCurrentMark(panel); }
	public static void setLayer(Object panel) { isCurrentMark(panel); }
	public static void showPanel(Object panel) { isCurrentMark(panel); }
	public static void showScreen(Object panel) { isCurrentMark(panel); }
	public static void refreshAll(Object panel) { isCurrentMark(panel); }
	public static void postUpdate(Object panel) { isCurrentMark(panel); }
	public static void setResettable(Object panel) { isCurrentMark(panel); }
	public static void resetCurrentMark(Object panel) { isCurrentMark(panel); }
	public static void setCurrentItemMark(Object panel) { isCurrentMark(panel); }

	/**
	 * Takes the UI lock for a mode: 1 handler messages, 3 touches, 4 drag steps. It waits up to five
	 * rounds of 100 ms; modes 1 and 2 go first. Returns the mode taken, or -1 when it timed out.
	 */
	public static int setState(int mode) {
		try {
			synchronized (stateLock) {
				if (uiState == 0 || uiState == mode) {
					uiState = mode;
					return mode;
				}
				if (mode == 1 || mode == 2)
					pendingState = mode;
				stateLock.wait(100L);
			}
			for (int i = 1; i < 5; i++)
				synchronized (stateLock) {
					if (mode == 1 || mode == 2) {
						if (mode == pendingState)
							pendingState = 0;
						uiState = mode;
						return mode;
					}
					if (pendingState == 0 && (uiState == 0 || uiState == mode)) {
						uiState = mode;
						return mode;
					}
					stateLock.wait(100L);
				}
		} catch (Throwable t) {
		}
		return -1;
	}

	/** Frees the UI lock taken by setState, if that mode still holds it (a -1 took none), and wakes the waiters. */
	public static void signalWaiters(int mode) {
		synchronized (stateLock) {
			if (uiState == mode)
				uiState = 0;
			if (pendingState == mode || mode <= 0)
				pendingState = 0;
			stateLock.notifyAll();
		}
	}

	static int pendingState;

	public static int statusLevel() {
		return ChatManager.statusCode;
	}

	public static int acquireLock(int timeoutSeconds) {
		synchronized (stepLock) {
			return ++busyCount;
		}
	}

	public static void releaseLock(int lock) {
		synchronized (stepLock) {
			if (busyCount > 0)
				busyCount--;
		}
	}

	/** Keeps the other names of the tab bar height equal to tabBarHeight. */
	static void syncBarHeights() {
		titleBarHeight = topBarHeight = titleHeight = headerHeight = tabHeight = topOffset = topInset =
				topMargin = contentTop = listTop = barHeight = minMenuTop = popupLayer = tabBarHeight;
		bottomBarHeight = tabBarHeight;
		lineHeight = ChatLayout.lineHeight;
		lineHeightBelow1 = ChatLayout.lineHeightBelow1;
		lineHeightBelow2 = ChatLayout.lineHeightBelow2;
		screenWidth = ChatLayout.screenWidth;
		screenHeight = ChatLayout.screenHeight;
		chatDividerY = tabBarHeight; // the top of the game3 table, under the tab bar
	}

	public static int barHeight;

	// ---------------------------------------------------------------- sounds

	/** Plays a raw sound (or file) through the first player when sound is on. */
	public static void playSound(int resId) {
		playSound(resId, 0L, 0L);
	}

	public static void playSound(int resId, long delayMs, long durationMs) {
		AudioCommand c = new AudioCommand();
		c.resId = resId;
		c.delayMs = delayMs;
		c.durationMs = durationMs;
		playSound(c, false);
	}

	public static void playSound(File file) {
		AudioCommand c = new AudioCommand();
		c.file = file;
		c.looping = true;
		playSound(c, false);
	}

	/** second: use the other player, so a chat sound does not cut a game sound. */
	public static void playSound(AudioCommand c, boolean second) {
		if (!soundEnabled || c == null)
			return;
		if (second) {
			if (soundPlayer2 != null)
				soundPlayer2.enqueue(c);
		} else if (soundPlayer != null)
			soundPlayer.enqueue(c);
	}

	public static void recordEvent(int resId) { playSound(resId); }
	public static void playMusic(int resId) { playSound(resId); }
	public static void recordStat(int resId, long delayMs, long durationMs) { playSound(resId, delayMs, durationMs); }
	public static void playSoundDelayed(int resId, long delayMs, long durationMs) { playSound(resId, delayMs, durationMs); }

	public static void recordEventSecondary(int resId) {
		AudioCommand c = new AudioCommand();
		c.resId = resId;
		playSound(c, true);
	}

	public static void playSecondarySnd(int resId) { recordEventSecondary(resId); }
	public static void playSoundEffect(int resId) { recordEventSecondary(resId); }

	/** The per-contact message sound for a contact's message (its custom sound file if any). */
	public static void playSayFile(String name, long id, ChatHistory history) {
		File f = new File(new File(new File(peerDataDir, String.valueOf(id)), "sounds"), "say.amr");
		if (f.exists()) {
			AudioCommand c = new AudioCommand();
			c.file = f;
			c.looping = true;
			playSound(c, true);
		} else
			recordEventSecondary(R.raw.bird0);
	}

	public static void playJoinSound(String name, long id, ChatHistory history) {
		playSayFile(name, id, history);
	}

	public static boolean isSpeakerOn() {
		AudioManager am = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.isSpeakerphoneOn();
	}

	public static void setSpeakerphone(boolean on) {
		AudioManager am = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		if (am != null)
			am.setSpeakerphoneOn(on);
		speakerOn = on;
	}

	// ---------------------------------------------------------------- notifications

	static final String CHANNEL = "tt365";

	/** A status-bar notice for a message that arrives while the app is in the background. */
	public static void showNotification(String title, String tag, String text) {
		try {
			NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= 26)
				nm.createNotificationChannel(new NotificationChannel(CHANNEL, "TT365", NotificationManager.IMPORTANCE_DEFAULT));
			Intent i = new Intent(instance, TT365.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(instance, 0, i, PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(instance, CHANNEL)
					: new Notification.Builder(instance);
			b.setSmallIcon(R.drawable.icon_mark).setContentTitle(title).setContentText(text).setContentIntent(pi)
					.setAutoCancel(true);
			nm.notify(tag == null ? "" : tag, 1, b.build());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void closeNotification(Object tag) {
		try {
			NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(String.valueOf(tag), 1);
		} catch (Throwable t) {
		}
	}

	// ---------------------------------------------------------------- clipboard

	public static boolean copyText(String text) {
		try {
			ClipboardManager cm = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("tt365", text));
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static String getClipboardText() {
		try {
			ClipboardManager cm = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData d = cm.getPrimaryClip();
			if (d != null && d.getItemCount() > 0 && d.getItemAt(0).getText() != null)
				return d.getItemAt(0).getText().toString();
		} catch (Throwable t) {
		}
		return "";
	}

	// ---------------------------------------------------------------- drawing helpers

	public static int getColumnCount() {
		return Math.max(6, ChatLayout.lineHeight / 4);
	}

	public static int scrollBarWidth() { return getColumnCount(); }
	public static int dividerSize() { return Math.max(2, ChatLayout.lineHeight / 8); }
	public static int separatorSize() { return dividerSize(); }
	public static int roundThumbSize(int size) { return size <= 20 ? 20 : size <= 40 ? 40 : size <= 60 ? 60 : size <= 80 ? 80 : size <= 100 ? 100 : 150; }
	public static int getDangerZoneBottom() { return ChatLayout.dividerY; }
	public static Paint getPaintBelow2() { return ChatLayout.getPaintBelow2(); }
	public static Paint getSizePaint() { return ChatLayout.getSizePaint(); }

	/** Draws the characters of a short label spread evenly over width, as in "用 户 名". */
	public static void drawSpacedText(Canvas c, Paint p, String s, int x, int y, int width) {
		if (s == null || s.length() == 0)
			return;
		int n = s.length();
		if (n == 1) {
			c.drawText(s, x, y, p);
			return;
		}
		float free = width - p.measureText(s);
		float gap = free > 0 ? free / (n - 1) : 0, cx = x;
		for (int i = 0; i < n; i++) {
			String ch = s.substring(i, i + 1);
			c.drawText(ch, cx, y, p);
			cx += p.measureText(ch) + gap;
		}
	}

	public static void drawSpacedText2(Canvas c, Paint p, String s, int x, int y, int w) { drawSpacedText(c, p, s, x, y, w); }
	public static void drawJustifiedText(Canvas c, Paint p, String s, int x, int y, int w) { drawSpacedText(c, p, s, x, y, w); }

	/** A frame of the given thickness along the inside of the rectangle. */
	public static void drawFrame(Canvas c, Paint p, int left, int top, int right, int bottom, int thickness) {
		int t = Math.max(1, thickness);
		c.drawRect(left, top, right, top + t, p);
		c.drawRect(left, bottom - t, right, bottom, p);
		c.drawRect(left, top, left + t, bottom, p);
		c.drawRect(right - t, top, right, bottom, p);
	}

	public static void drawInsetBorder(Canvas c, com.tt365.util.HitBox r) {
		Paint p = ChatLayout.getPaintBelow1();
		p.setARGB(255, 96, 96, 96);
		c.drawLine(r.left, r.top, r.left + r.width, r.top, p);
		c.drawLine(r.left, r.top, r.left, r.top + r.height, p);
		p.setARGB(255, 224, 224, 224);
		c.drawLine(r.left, r.top + r.height, r.left + r.width, r.top + r.height, p);
		c.drawLine(r.left + r.width, r.top, r.left + r.width, r.top + r.height, p);
	}

	/** A filled triangle centred on (cx, cy): pointing down when expanded, else right. */
	public static void drawArrow(Canvas c, int cx, int cy, int w, int h, boolean down, int color) {
		Paint p = ChatLayout.getPaintBelow1();
		p.setColor(color == 0 ? 0xFF606060 : color | 0xFF000000);
		Path path = new Path();
		if (down) {
			path.moveTo(cx - w / 2f, cy - h / 2f);
			path.lineTo(cx + w / 2f, cy - h / 2f);
			path.lineTo(cx, cy + h / 2f);
		} else {
			path.moveTo(cx - w / 2f, cy - h / 2f);
			path.lineTo(cx + w / 2f, cy);
			path.lineTo(cx - w / 2f, cy + h / 2f);
		}
		path.close();
		c.drawPath(path, p);
	}

	public final void drawArrow(Canvas c, int cx, int cy, int w, int h, int color) { drawArrow(c, cx, cy, w, h, true, color); }

	/** Repeats the image over the rectangle, through the colour filter (brightness) if any. */
	public static void drawTiled(Canvas c, BitmapHolder img, int x, int y, int w, int h, android.graphics.ColorFilter filter) {
		drawTiled(c, img, x, y, x, y, w, h, filter);
	}

	/** Tiles anchored at (ox, oy), painted only inside the clip rectangle. */
	public static void drawTiled(Canvas c, BitmapHolder img, int ox, int oy, int x, int y, int w, int h,
			android.graphics.ColorFilter filter) {
		if (w <= 0 || h <= 0)
			return;
		Paint p = new Paint();
		p.setColorFilter(filter);
		c.save();
		c.clipRect(x, y, x + w, y + h);
		if (img == null || img.bitmap == null || img.width <= 0 || img.height <= 0) {
			p.setColor(0xFF305030);
			c.drawRect(x, y, x + w, y + h, p);
		} else
			for (int ty = oy + (y - oy) / img.height * img.height; ty < y + h; ty += img.height)
				for (int tx = ox + (x - ox) / img.width * img.width; tx < x + w; tx += img.width)
					c.drawBitmap(img.bitmap, tx, ty, p);
		c.restore();
	}

	public static void tiled(Canvas c, BitmapHolder i, int x, int y, int w, int h, android.graphics.ColorFilter f) { drawTiled(c, i, x, y, w, h, f); }
	public static void drawBackground(Canvas c, BitmapHolder i, int x, int y, int w, int h, android.graphics.ColorFilter f) { drawTiled(c, i, x, y, w, h, f); }
	public static void drawTiledClipped(Canvas c, BitmapHolder i, int ox, int oy, int x, int y, int w, int h, android.graphics.ColorFilter f) { drawTiled(c, i, ox, oy, x, y, w, h, f); }
	public static void drawImage(Canvas c, BitmapHolder i, int ox, int oy, int x, int y, int w, int h, android.graphics.ColorFilter f) { drawTiled(c, i, ox, oy, x, y, w, h, f); }

	/** Scales the image over the rectangle. */
	public static void drawImage(Canvas c, BitmapHolder img, int x, int y, int w, int h, android.graphics.ColorFilter filter) {
		if (img != null && img.bitmap != null) {
			Paint p = new Paint();
			p.setColorFilter(filter);
			c.drawBitmap(img.bitmap, null, new Rect(x, y, x + w, y + h), p);
		} else
			drawTiled(c, img, x, y, w, h, filter);
	}

	/** A one-pixel frame around the rectangle. */
	public static void drawFrame(Canvas c, Frame r) {
		Paint p = ChatLayout.getPaintBelow1();
		p.setARGB(255, 128, 128, 128);
		drawFrame(c, p, r.left, r.top, r.left + r.width, r.top + r.height, 1);
	}

	// ---------------------------------------------------------------- images

	static BitmapHolder asset(String name) {
		BitmapHolder h = new BitmapHolder();
		BitmapHolder.loadFromAssets(h, instance.getAssets(), name, 1);
		return h;
	}

	static BitmapHolder dicon150, qicon150, urlImage, groupIcon;

	/** The default avatars (person, group), the list icons and the notice icon. */
	public static void loadIcons() {
		if (dicon150 != null)
			return;
		dicon150 = defaultAvatar = defaultIcon = asset("tt/iimages/dicon150.png");
		dicon100Image = scaled(dicon150, 100); // each drawn at its own size
		dicon60Image = scaled(dicon150, 60);
		dicon40Image = scaled(dicon150, 40);
		dicon20Image = scaled(dicon150, 20);
		currentNode = dicon150; // the friend circle's icon (PopMenu1, a link shared to it in PostComposer)
		qicon150 = groupIcon = asset("tt/iimages/tt_bicon.png");
		urlImage = asset("images/browser.png");
		childNodes[0] = asset("images/gpc.png");
		childNodes[1] = asset("images/gphone.png");
		childNodes[2] = asset("images/PC.png");
		newMessageIcon = starIcon = asset("tt/iimages/laba.png");
		selectedMark = asset("images/selected.png");
		com.tt365.widget.ScrollableList.selectedIcon = selectedMark; // the check mark of the pop-up menus
		com.tt365.widget.ScrollableList.radioIcons[0] = com.tt365.widget.ScrollableList.radioIcons[1] = asset("images/img_rarrow.png"); // their submenu arrow
		com.tt365.widget.BrightnessPopup.icons[0] = asset("images/radio.png"); // the brightness choices, unchosen and chosen
		com.tt365.widget.BrightnessPopup.icons[1] = asset("images/radiochk.png");
	}

	static BitmapHolder scaled(BitmapHolder h, int size) {
		BitmapHolder s = new BitmapHolder();
		BitmapHolder.setBitmap(s, android.graphics.Bitmap.createScaledBitmap(h.bitmap, size, size, true), 1);
		return s;
	}

	public static BitmapHolder getDicon150() { loadIcons(); return dicon150; }
	public static BitmapHolder getQicon150() { loadIcons(); return qicon150; }
	public static BitmapHolder defaultAvatar() { return getDicon150(); }
	public static BitmapHolder getDefaultAvatar() { return getDicon150(); }
	public static BitmapHolder getIconHolder() { return getDicon150(); }
	public static BitmapHolder defaultGroupIcon() { return getQicon150(); }
	public static BitmapHolder getUrlImage() { loadIcons(); return urlImage; }

	/** The tab-bar scroll arrows, sized to the tab bar. */
	public static void loadArrowImages() {
		syncBarHeights();
		leftArrowImage = asset("images/img_larrow.png");
		rightArrowImage = asset("images/img_rarrow.png");
		int s = Math.max(8, tabBarHeight - 4);
		leftArrow.setRect(0, (tabBarHeight - s) / 2, s, s);
		rightArrow.setRect(ChatLayout.screenWidth - s, (tabBarHeight - s) / 2, s, s);
	}

	public static FrameCursor loadImage(long photoId) { return photo(photoDir, photoId); }
	public static FrameCursor loadPhotoFromPhotoDir(long photoId) { return photo(photoDir, photoId); }
	public static FrameCursor loadPhotoFromThumbDir(long photoId) { return photo(photoCacheDir, photoId); }

	static FrameCursor photo(File dir, long id) {
		File f = new File(dir, id + ".ttjpg");
		if (!f.exists())
			return null;
		BitmapHolder h = new BitmapHolder();
		BitmapHolder.loadFromFile(h, f, 1);
		return h.bitmap == null ? null : new FrameCursor(h);
	}

	public static void clearImageCache() {
		for (File d : new File[] { dirTemp })
			deleteChildren(d);
	}

	public static void clearCache() { clearImageCache(); }

	static void deleteChildren(File d) {
		File[] fs = d == null ? null : d.listFiles();
		if (fs != null)
			for (File f : fs) {
				if (f.isDirectory())
					deleteChildren(f);
				f.delete();
			}
	}

	/** Deletes cached files older than 30 days (run by BackgroundThread). */
	public static void cleanOldFiles() {
		long limit = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
		for (File d : new File[] { dirTemp, dirCacheA, dirCacheB, dirCacheC, dirCacheD, dirCacheE, dirCacheF, dirCacheG }) {
			File[] fs = d == null ? null : d.listFiles();
			if (fs != null)
				for (File f : fs)
					if (f.isFile() && f.lastModified() < limit)
						f.delete();
		}
	}

	public static void shutdownTasks() {
		ChatManager.shutdownThreads();
		// Logging out drops what the login set; the next login loads it again.
		if (networkThread != null)
			networkThread.stopThread();
		networkThread = null;
		rootNode = null;
		profileIcon = null; // the next account's card picks its own avatar
		serverHost = serverPath = null;
		serverPort = 0;
		firstKeys = firstValues = secondKeys = secondValues = null;
		photoCount = -1; // the next account's album asks for its own limits (34)
		synchronized (noticeQueue) { noticeQueue.clear(); } // the next account's badge lists only its own notices
	}

	/** Turns the animation of avatars back on after a new list arrived. */
	public static void enableAvatarAnimation() {
		avatarMinTime = 0;
		if (mainView != null)
			mainView.isReady2();
	}

	/** The plaza's settings panel closed: its choices are kept (saveSettings) and the avatars drawn again. */
	public static void refreshAvatars() {
		instance.saveSettings();
		enableAvatarAnimation();
	}

	// ---------------------------------------------------------------- time

	/** "yyyy-MM-dd HH:mm:ss", or only the time of day when it is today and short is allowed. */
	public static String formatTime(long time, boolean shortForm) {
		Date d = new Date(time);
		if (shortForm && new SimpleDateFormat("yyyyMMdd").format(d).equals(today()))
			return new SimpleDateFormat("HH:mm:ss").format(d);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	// ---------------------------------------------------------------- the contact tree

	/** The "my" section of the tree: friends by group, then the chat groups. */
	static TreeNode mySection() {
		TreeNode r = rootNode;
		return r != null && r.children != null && r.children.length > 0 ? r.children[0] : null;
	}

	static TreeNode find(TreeNode n, String name, boolean leavesOnly) {
		if (n == null || name == null)
			return null;
		if (n.children == null)
			return name.equals(n.name) ? n : null;
		if (!leavesOnly && name.equals(n.name))
			return n;
		for (TreeNode c : n.children) {
			TreeNode f = find(c, name, leavesOnly);
			if (f != null)
				return f;
		}
		return null;
	}

	static void collect(TreeNode n, ArrayList out, boolean leaves) {
		if (n == null || n.children == null)
			return;
		for (TreeNode c : n.children)
			if (c != null) {
				if ((c.children == null) == leaves)
					out.add(c);
				collect(c, out, leaves);
			}
	}

	/** A friend (a leaf of the my section) by user name. */
	public static TreeNode findItemInRoot(String name) {
		TreeNode my = mySection(), f = null;
		for (TreeNode c : my == null || my.children == null ? new TreeNode[0] : my.children)
			f = f != null || c.nodeType == 2 ? f : find(c, name, true); // not in 我的群, whose member rows name their users too
		return f;
	}

	public static TreeNode findFriend(String name) { return findItemInRoot(name); }
	public static boolean isItemInRoot(String name) { return findItemInRoot(name) != null; }
	public static boolean isFriend(String name) { return isItemInRoot(name); }

	public static boolean isInContacts(Object who) {
		if (who instanceof String)
			return isItemInRoot((String) who);
		ArrayList l = new ArrayList();
		collect(mySection(), l, true);
		for (Object o : l)
			if (String.valueOf(((TreeNode) o).id).equals(String.valueOf(who)))
				return true;
		return false;
	}

	/** Any node of the whole tree by name. */
	public static TreeNode findItemInTree(String name) {
		return find(rootNode, name, false);
	}

	/** A chat group by its ggPid (its members carry the same ggPid), else a group by its id or name. */
	public static TreeNode findItemInGroup(String key) {
		TreeNode g = findByGgPid(rootNode, key);
		if (g != null)
			return g;
		ArrayList l = new ArrayList();
		collect(rootNode, l, false);
		for (Object o : l) {
			TreeNode n = (TreeNode) o;
			if (key != null && (key.equals(String.valueOf(n.id)) || key.equals(n.name)))
				return n;
		}
		return null;
	}

	static TreeNode findByGgPid(TreeNode n, String key) {
		if (n == null || key == null)
			return null;
		if (key.equals(n.ggPid) && (n.parent == null || !key.equals(n.parent.ggPid)))
			return n;
		if (n.children != null)
			for (TreeNode c : n.children) {
				TreeNode f = findByGgPid(c, key);
				if (f != null)
					return f;
			}
		return null;
	}

	public static TreeNode findNode(String name, String group) {
		TreeNode g = findItemInGroup(group);
		TreeNode n = g == null ? null : find(g, name, true);
		return n != null ? n : findItemInRoot(name);
	}

	public static boolean isMemberInGroup(String name, Object groupId) {
		TreeNode g = findItemInGroup(String.valueOf(groupId));
		return g != null && find(g, name, true) != null;
	}

	public static boolean containsMember(String name, String group) {
		return isMemberInGroup(name, group);
	}

	/** Whether we follow this nearby user (a file of the follow list holds the name). */
	public static boolean isFollowed(String name) {
		File[] fs = contactDir == null ? null : contactDir.listFiles();
		if (fs != null)
			for (File f : fs)
				try {
					DataInputStream in = new DataInputStream(new FileInputStream(f));
					byte[] b = new byte[(int) f.length()];
					in.readFully(b);
					in.close();
					if (name.equals(com.tt365.util.ByteCodec.decodeUtf8Prefixed(b, 0, new int[1])))
						return true;
				} catch (Throwable t) {
				}
		return false;
	}

	public static ArrayList collectFriends(Object filter) {
		ArrayList l = new ArrayList();
		collect(mySection(), l, true);
		for (int i = l.size() - 1; i >= 0; i--) // our own node (level 3) and the chat groups and their members are no friends
			if (((TreeNode) l.get(i)).level == 3 || ((TreeNode) l.get(i)).nodeType == 2)
				l.remove(i);
		return l;
	}

	/** Friends not already in the list of names given. */
	public static ArrayList collectItems(ArrayList except) {
		ArrayList l = collectFriends(null), r = new ArrayList();
		for (Object o : l)
			if (except == null || !except.contains(((TreeNode) o).name))
				r.add(o);
		return r;
	}

	/** Our chat groups (the friend list in the browser shows them ahead of the friends). */
	public static TreeNode[] collectSubItems() {
		TreeNode g = find(mySection(), MY_GROUPS, false);
		return g == null || g.children == null ? new TreeNode[0] : g.children;
	}

	public static TreeNode[] listAllLeafItems() {
		ArrayList l = collectFriends(null);
		return (TreeNode[]) l.toArray(new TreeNode[l.size()]);
	}

	public static ArrayList listItemNames() {
		ArrayList l = collectFriends(null), r = new ArrayList();
		for (Object o : l)
			r.add(((TreeNode) o).name);
		return r;
	}

	/** Our own node, when the tree lists it; else a node made from the login. */
	public static TreeNode getFirstItem() {
		TreeNode n = findItemInRoot(currentName);
		if (n == null) {
			n = new TreeNode();
			n.name = currentName;
			n.title = currentTitle;
			n.history = new ChatHistory();
		}
		return n;
	}

	public static TreeNode currentUser() { return currentItem != null ? currentItem : getFirstItem(); }
	public static TreeNode getCurrentUser() { return currentUser(); }

	public static void updateCurrentUser() {
		currentItem = currentUser = selfNode = getFirstItem();
	}

	/** A folder shows a flag while one of its members has something new. */
	public static boolean hasFlaggedChild(TreeNode n) {
		if (n == null || n.children == null)
			return false;
		for (TreeNode c : n.children)
			if (c != null && (c.flags != 0 || hasFlaggedChild(c)))
				return true;
		return false;
	}

	public static void reindexChildren(TreeNode n) {
		if (n != null && n.children != null)
			for (short i = 0; i < n.children.length; i++)
				n.children[i].sortIndex = i;
	}

	public static void updateCounts(TreeNode n) {
		if (n != null)
			TreeNode.updateCounts(n);
	}

	public static void updateUnreadCount(TreeNode n) { updateCounts(n); }

	static TreeNode leaf(TreeNode parent, String name, short index) {
		TreeNode n = new TreeNode();
		n.name = n.key = name; // key: the user, as the sorter and the alert menus look it up
		n.parent = parent;
		n.sortIndex = index;
		n.type = TreeNode.TYPE_SONG;
		n.level = 2;
		n.history = new ChatHistory();
		if (parent != null && parent.nodeType == 2) {
			n.nodeType = 2;
			n.ggPid = parent.ggPid;
		}
		return n;
	}

	/** Distance in metres from our position to a user's, -1 while either is unknown. */
	static int distanceTo(com.tt365.net.StatusInfo s) {
		return latitude < 1e-6 || longitude < 1e-6 || s.latitude < 0 || s.longitude < 0 ? -1 : GeoUtils.distanceMeters(latitude, longitude, s.latitude, s.longitude);
	}

	/** A chat group's saved detail (owner, member limit) from the group-info reply. */
	public static void applyGroupDetail(TreeNode g, com.tt365.net.BookDetail d, long id) {
		if (g == null || d == null || id == 0)
			return;
		g.id = id;
		g.name = g.ownerName = d.publisher;
		g.title = g.ggPid; // the group's ID, as 群详情 loads its detail under it
		g.capacity = d.rowLimit;
	}

	/** The friend groups arrived: my section gets one folder per group, online members first. */
	public static void rebuildTree(com.tt365.net.FeedItem[] groups) {
		TreeNode my = mySection();
		if (my == null || groups == null)
			return;
		TreeNode[] before = my.children;
		ArrayList<TreeNode> fresh = new ArrayList<TreeNode>();
		TreeNode[] g = new TreeNode[groups.length];
		for (short i = 0; i < groups.length; i++) {
			g[i] = new TreeNode();
			g[i].name = groups[i] == null ? "" : groups[i].text;
			g[i].ggPid = g[i].name; // a friend group's id, sent when a friend in it is deleted (41)
			g[i].parent = my;
			g[i].sortIndex = i;
			g[i].type = TreeNode.TYPE_GROUP;
			g[i].level = 1;
			g[i].nodeType = 1;
			g[i].count = groups[i] == null ? 0 : groups[i].count;
			TreeNode was = null; // the group as shown so far, else as the plaza saved it (icon size, sort order)
			for (int j = 0; before != null && j < before.length; j++)
				if (before[j].nodeType == 1 && g[i].name.equals(before[j].name))
					was = before[j];
			g[i].history = was != null && was.history != null ? was.history : new ChatHistory();
			g[i].iconSize = was != null ? was.iconSize : com.tt365.storage.IconCacheFile.findIconIndex(g[i]);
			g[i].showDetail = was != null && was.showDetail;
			g[i].expanded = was != null && was.expanded;
			TreeSorter sorter = new TreeSorter(g[i]);
			if (was == null) {
				sorter.loadSortOrder();
				g[i].history.format = (byte) sorter.sortKey;
				g[i].history.loaded = sorter.ascending;
			}
			ArrayList items = groups[i] == null ? null : groups[i].items;
			int n = items == null ? 0 : items.size();
			g[i].children = new TreeNode[n];
			g[i].total = n;
			for (short k = 0; k < n; k++) {
				com.tt365.net.StatusInfo s = (com.tt365.net.StatusInfo) items.get(k);
				TreeNode old = findItemInRoot(s.title);
				TreeNode c = leaf(g[i], s.title, k);
				c.type = TreeNode.TYPE_PLAYLIST; // a friend (its menu: chat, move to a group, alerts …)
				c.level = 1;
				c.title = s.url; // the friend's nickname, which the chat window's title names
				c.signature = s.extra; // the record's note: number, nickname, then the signature
				c.address = s.text;
				c.id = s.timestamp;
				if (old != null) {
					c.history = old.history;
					c.flags = old.flags;
					c.thumbSmall = old.thumbSmall;
					c.thumbMedium = old.thumbMedium;
				} else { // what the plaza keeps for each contact: alerts and a pinned place
					c.history.quota = com.tt365.storage.ChatHistoryStore.readChatHistory(c.id, false);
					fresh.add(c); // its message icon is looked up by name, once it is in the tree
					ChatHistory.loadJoinSound(c.name, c.id, c.history);
					ChatHistory.loadSaySound(c.name, c.id, c.history);
					c.history.lastSayNo = com.tt365.storage.AnchorFile.readAnchor(c);
				}
				c.alias = old != null ? old.alias : com.tt365.storage.ShowNameStore.getShowName(c);
				c.history.state = s.priority;
				c.history.status = s.level; // the byte after the face: the friend's sex (1 男, 2 女), which 资料 and 按性别 read
				c.history.lastId = distanceTo(s);
				g[i].children[k] = c;
			}
			sorter.sortKey = g[i].history.format;
			sorter.ascending = g[i].history.loaded;
			sorter.reorderChildren();
			reindexChildren(g[i]);
		}
		synchronized (rootNode) {
			my.children = g;
			placeMy(my, before);
		}
		for (TreeNode c : fresh) {
			byte icon = com.tt365.storage.MsgIconFile.readMsgIconType(c.name);
			c.history.version = icon >= 0 ? icon : c.history.version;
			c.history.kind = com.tt365.storage.MsgIconFile.readMsgIconCover(c.name);
		}
	}

	/**
	 * My section holds the friend groups, then 我的群, then my own row (level 3: 头像尺寸, 黑名单, 打开 the friend circle);
	 * the friend-group lists the plaza saves (ZuStore) leave out these last two. Keeps the others' rows when one part is rebuilt.
	 */
	static void placeMy(TreeNode my, TreeNode[] old) {
		ArrayList kids = new ArrayList(), rest = new ArrayList();
		TreeNode self = null;
		for (TreeNode[] list : new TreeNode[][] { my.children, old })
			for (int i = 0; list != null && i < list.length; i++)
				if (list[i].level == 3)
					self = self != null ? self : list[i];
				else if (list[i].nodeType != 1 ? !rest.contains(list[i]) : list == my.children)
					(list[i].nodeType == 1 ? kids : rest).add(list[i]);
		if (self == null) {
			self = currentItem != null && currentName != null && currentName.equals(currentItem.name) ? currentItem : new TreeNode();
			self.name = currentName;
			self.history = self.history != null ? self.history : new ChatHistory();
		}
		self.parent = my;
		self.level = 3;
		kids.addAll(rest);
		kids.add(self);
		my.children = (TreeNode[]) kids.toArray(new TreeNode[kids.size()]);
		reindexChildren(my);
	}

	/** dataDir2/zus.txt: "group\tmember\tmember..." lines, read again by the tree sorter. */
	public static void saveGroupFile(com.tt365.net.FeedItem[] groups) {
		StringBuilder sb = new StringBuilder();
		for (com.tt365.net.FeedItem f : groups) {
			if (f == null)
				continue;
			sb.append(f.text);
			if (f.items != null)
				for (Object o : f.items)
					sb.append('\t').append(((com.tt365.net.StatusInfo) o).title);
			sb.append('\n');
		}
		writeText(new File(dataDir2, currentName + "_zus.txt"), sb.toString());
	}

	static final String MY_GROUPS = "我的群";

	public static void saveMyGGroup(ArrayList groups) {
		StringBuilder sb = new StringBuilder();
		for (Object o : groups)
			sb.append(((com.tt365.net.FeedItem) o).text).append('\n');
		writeText(new File(dataDir2, currentName + "_ggroups.txt"), sb.toString());
	}

	/** Our chat groups go into one folder at the end of the my section. */
	public static void rebuildMyGroups(ArrayList groups) {
		TreeNode my = mySection();
		if (my == null)
			return;
		TreeNode folder = null;
		ArrayList kids = new ArrayList();
		if (my.children != null)
			for (TreeNode c : my.children)
				if (MY_GROUPS.equals(c.name))
					folder = c;
				else
					kids.add(c);
		if (folder == null) {
			folder = new TreeNode();
			folder.name = MY_GROUPS;
			folder.parent = my;
			folder.type = TreeNode.TYPE_GROUP;
			folder.level = 2;
			folder.nodeType = 2;
			folder.history = new ChatHistory();
		}
		TreeNode[] g = new TreeNode[groups.size()];
		for (short i = 0; i < g.length; i++) {
			String name = ((com.tt365.net.FeedItem) groups.get(i)).text;
			TreeNode old = null;
			if (folder.children != null)
				for (TreeNode c : folder.children)
					if (name.equals(c.ggPid))
						old = c;
			if (old == null) {
				old = new TreeNode();
				old.name = name;
				com.tt365.net.BookDetail d = new com.tt365.net.BookDetail();
				d.storageFlag = 1;
				long id = com.tt365.net.BookDetail.findIdByTitle(name, 0, 0);
				if (com.tt365.net.BookDetail.loadDetail(d, id) == 1)
					applyGroupDetail(old, d, id);
			}
			g[i] = old;
			g[i].ggPid = name;
			g[i].nodeType = 2;
			g[i].parent = folder;
			g[i].sortIndex = i;
			g[i].type = TreeNode.TYPE_PLAYLIST;
			g[i].level = 2;
			if (g[i].history == null)
				g[i].history = new ChatHistory();
		}
		folder.children = g;
		kids.add(folder);
		synchronized (rootNode) {
			my.children = (TreeNode[]) kids.toArray(new TreeNode[kids.size()]);
			placeMy(my, null);
		}
	}

	/** Members of a chat group arrived: they become the group's children. */
	public static void updateChildren(short groupIndex, com.tt365.net.StatusInfo[] members, int online) {
		TreeNode folder = find(mySection(), MY_GROUPS, false);
		if (folder == null || folder.children == null || groupIndex < 0 || groupIndex >= folder.children.length)
			return;
		TreeNode g = folder.children[groupIndex];
		TreeNode[] c = new TreeNode[members.length];
		for (short i = 0; i < c.length; i++) {
			c[i] = leaf(g, members[i].title, i);
			c[i].signature = members[i].extra; // the member's signature in the group (105), else their own
			c[i].id = members[i].timestamp;
			c[i].address = members[i].text;
			c[i].history.state = members[i].priority;
			c[i].history.status = members[i].level; // the member's sex, as for a friend
			c[i].history.lastId = distanceTo(members[i]);
		}
		g.children = c;
		g.count = online;
		g.total = c.length;
	}

	public static void saveGroupMembers(short groupIndex, String groupName, com.tt365.net.StatusInfo[] members, long update) {
		StringBuilder sb = new StringBuilder().append(update).append('\n');
		for (com.tt365.net.StatusInfo s : members)
			sb.append(s.title).append('\t').append(s.extra == null ? "" : s.extra).append('\n');
		writeText(new File(groupDataDir, groupName + ".members"), sb.toString());
	}

	/** A group's members from the saved file, before the server sends them. */
	public static void loadGroup(TreeNode group) {
		ArrayList<String> lines = readText(new File(groupDataDir, (group.ggPid != null ? group.ggPid : group.name) + ".members"));
		ArrayList kids = new ArrayList();
		for (int i = 1; i < lines.size(); i++) {
			String[] p = lines.get(i).split("\t", 2);
			TreeNode c = leaf(group, p[0], (short) kids.size());
			c.signature = p.length > 1 ? p[1] : "";
			kids.add(c);
		}
		group.children = (TreeNode[]) kids.toArray(new TreeNode[kids.size()]);
		group.total = kids.size();
	}

	public static void loadChildren(TreeNode node) {
		loadGroup(node);
		node.expanded = true;
	}

	public static void addMember(String group, String name) {
		TreeNode g = findItemInGroup(group);
		if (g == null || find(g, name, true) != null)
			return;
		TreeNode[] old = g.children == null ? new TreeNode[0] : g.children, c = new TreeNode[old.length + 1];
		System.arraycopy(old, 0, c, 0, old.length);
		c[old.length] = leaf(g, name, (short) old.length);
		g.children = c;
		g.total = c.length;
	}

	public static void addFriendToGroup(String name, int groupIndex) {
		TreeNode my = mySection();
		if (my != null && my.children != null && groupIndex >= 0 && groupIndex < my.children.length && !isItemInRoot(name))
			addMember(my.children[groupIndex].name, name);
	}

	public static void removeMember(String group, String name) {
		TreeNode g = findItemInGroup(group);
		if (g == null || g.children == null)
			return;
		ArrayList l = new ArrayList();
		for (TreeNode c : g.children)
			if (!name.equals(c.name))
				l.add(c);
		g.children = (TreeNode[]) l.toArray(new TreeNode[l.size()]);
		g.total = l.size();
		reindexChildren(g);
	}

	public static void removeChildItem(String group, String name) { removeMember(group, name); }

	/** Removes the friend of this name from whatever group holds it. */
	public static void removeNodeNamed(String name) {
		TreeNode n = findItemInRoot(name);
		if (n != null && n.parent != null)
			removeMember(n.parent.name, name);
	}

	public static void removeEntry(String name) { removeNodeNamed(name); }

	/** A friend's status, signature or avatar changed. */
	public static void updateFriendDetails(String name, byte status, String signature, String a, String b, String c) {
		TreeNode n = findItemInRoot(name);
		if (n == null)
			return;
		n.kind = status;
		if (signature != null)
			n.signature = signature;
		if (n.parent != null)
			updateCounts(n.parent);
	}

	public static void refreshFriend(String name, byte status, String signature, long time) {
		TreeNode group = status == 1 ? findByGgPid(find(mySection(), MY_GROUPS, false), name) : null;
		if (group != null) // a group's news (its record 1): the line its row shows under 显示最新动态
			group.signature = signature;
		else
			updateFriendDetails(name, status, signature, null, null, null);
	}

	/** Drops the cached avatar pictures of this user so they are loaded again. */
	public static void refreshPortrait(String name) {
		TreeNode n = findItemInTree(name);
		if (n != null)
			TreeNode.releaseImages(n);
	}

	/** Loads the avatar of the given size into the node's picture slot for that size. */
	public static void updateFriendField(TreeNode node, int size) {
		if (node == null)
			return;
		int s = roundThumbSize((short) size);
		File f = new File(new File(avatarDir, String.valueOf(node.id)), "icon" + s + ".ttjpg");
		f = f.exists() ? f : new File(new File(avatarDir, String.valueOf(getItemPages(node.name))), "icon150.ttjpg"); // the one the server sent ('3')
		FrameCursor[] slot = { node.thumbTiny, node.thumbSmall, node.thumbMedium, node.thumbLarge, node.thumbXLarge, node.thumbHuge };
		int i = s == 150 ? 5 : s / 20 - 1;
		if (!f.exists() || !FrameCursor.isEmpty(slot[i]))
			return;
		BitmapHolder h = new BitmapHolder();
		BitmapHolder.loadFromFile(h, f, 1);
		if (h.bitmap == null)
			return;
		FrameCursor c = new FrameCursor(h);
		if (i == 0) node.thumbTiny = c; else if (i == 1) node.thumbSmall = c; else if (i == 2) node.thumbMedium = c;
		else if (i == 3) node.thumbLarge = c; else if (i == 4) node.thumbXLarge = c; else node.thumbHuge = c;
	}

	/** Every member of the folder has an avatar; the folder then stops asking for them. */
	public static boolean allChildrenHaveThumbs(TreeNode n) {
		if (n == null || n.children == null)
			return true;
		for (TreeNode c : n.children) {
			updateFriendField(c, 40);
			if (FrameCursor.isEmpty(TreeNode.pickImage(c)))
				return false;
		}
		return true;
	}

	public static boolean hasValidThumb(TreeNode n) {
		updateFriendField(n, 40);
		return n != null && !FrameCursor.isEmpty(TreeNode.pickImage(n));
	}

	/** A message to this user could not be delivered: the node shows the failure flag. */
	public static void markEntryFailed(String name) {
		TreeNode n = findItemInRoot(name);
		if (n != null)
			n.flags |= 0x04;
	}

	/** Group chat message for a group we are in but whose window is closed: queue a notice. */
	public static void addGgDialog(String from, long time, String type, String subject, String body) {
		ContactEntry e = new ContactEntry(ContactEntry.TYPE_NOTICE, 0);
		e.name = from;
		e.timestamp = time;
		e.message = subject + " " + body;
		enqueueOp(e);
	}

	/** A contact seen in a chat: keep its id for later lookups; a user's record (46): his row's sex, as the lists give a friend's. */
	public final void addItem(String name, Object info) {
		if (info instanceof Number)
			saveFriendId(name, ((Number) info).longValue());
		else if (info instanceof com.tt365.net.StatusInfo && findItemInRoot(name) != null)
			findItemInRoot(name).history.status = ((com.tt365.net.StatusInfo) info).level;
	}

	public static void addRecentItem(String name, long id) {
		saveFriendId(name, id);
	}

	public static void saveFriendId(String name, long id) {
		com.tt365.storage.FidStore.saveFid(name, id);
	}

	/** A user's id: from the tree, else from the saved ids; our own from the login. */
	public static long getItemPages(String name) {
		if (name == null)
			return 0;
		TreeNode n = findItemInTree(name);
		if (n != null && n.id != 0)
			return n.id;
		if (name.equals(currentName) && userNumber != 0)
			return userNumber;
		return com.tt365.storage.FidStore.readFid(name);
	}

	public static long nameToId(String name) { return getItemPages(name); }
	public static long getUserId(String name) { return getItemPages(name); }
	public static long lookupUserId(String name) { return getItemPages(name); }
	public static long findPeerId(String name) { return getItemPages(name); }
	public static long findFidByWho(String name) { return getItemPages(name); }

	/** The folder for files exchanged with a user (kind 1) or a group (else), made when asked. */
	public static File getFolder(byte kind, String sub, String name, TreeNode who, boolean make) {
		File base = kind == 1 ? new File(peerDataDir, String.valueOf(who == null ? 0 : who.id))
				: new File(groupDataDir, String.valueOf(who == null ? 0 : who.id));
		File d = kind != 3 || sub == null || sub.length() == 0 ? base : new File(base, sub); // the two of a pair chat name its folder
		if (make)
			d.mkdirs();
		return d;
	}

	/** Appends the chat with this user to its history page. */
	public static void recordChatHistory(String me, long id, ChatHistory history) {
		if (history != null)
			new File(new File(peerDataDir, String.valueOf(id)), "chatHis").mkdirs();
	}

	/** Answers group join requests: type 99 frames with the request id and the flag. */
	public static void sendFlaggedPacket(String requestId, int flag) {
		try {
			com.tt365.net.DataBlock b = new com.tt365.net.DataBlock();
			b.type = 99;
			byte[] id = com.tt365.util.ByteCodec.encodeUtf8Prefixed(requestId);
			b.data = new byte[id.length + 1];
			System.arraycopy(id, 0, b.data, 0, id.length);
			b.data[id.length] = (byte) flag;
			ChatManager.sendMessage(b);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** A new group was created: it joins our group folder with its members. */
	public static void createFriendGroup(BookDetail group, ArrayList members) {
		ArrayList names = new ArrayList();
		TreeNode folder = find(mySection(), MY_GROUPS, false);
		if (folder != null && folder.children != null)
			for (TreeNode c : folder.children) {
				com.tt365.net.FeedItem f = new com.tt365.net.FeedItem();
				f.text = c.ggPid;
				names.add(f);
			}
		com.tt365.net.FeedItem f = new com.tt365.net.FeedItem();
		f.text = group.title;
		if (findItemInGroup(group.title) == null)
			names.add(f);
		rebuildMyGroups(names);
		saveMyGGroup(names);
		applyGroupDetail(findItemInGroup(group.title), group, group.sequence);
	}

	/** A room chat message from the editor: u16 count | u16 sequence | count x (u16 length | element). */
	public static byte[] encodePacket(ChatInputEditor editor, short sequence) {
		ArrayList blocks = com.tt365.chat.msg.MessageBlock.collectMessages(editor);
		if (blocks == null || blocks.isEmpty())
			return null;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(blocks.size() >> 8);
		out.write(blocks.size());
		out.write(sequence >> 8);
		out.write(sequence);
		for (Object o : blocks) {
			com.tt365.chat.msg.MessageBlock b = (com.tt365.chat.msg.MessageBlock) o;
			byte[] raw = b.getRaw(), enc = b.getEncoded();
			out.write((raw.length + enc.length) >> 8);
			out.write(raw.length + enc.length);
			out.write(raw, 0, raw.length);
			out.write(enc, 0, enc.length);
		}
		return out.toByteArray();
	}

	public static byte[] encodeChatMessage(ChatInputEditor editor, short sequence) {
		return encodePacket(editor, sequence);
	}

	// ---------------------------------------------------------------- game sessions

	static final ArrayList pendingRelogins = new ArrayList();

	/** A room asks to be entered again (its "RLogin" question is showing). */
	public static void queueMessage(String key) {
		synchronized (pendingRelogins) {
			if (!pendingRelogins.contains(key))
				pendingRelogins.add(key);
		}
	}

	/** The room logged in: it is the one open under this key. */
	public static void bindSession(Object key, Object game) {
		if (game instanceof AppBase) {
			cache.put(String.valueOf(key), game);
			synchronized (pendingRelogins) {
				pendingRelogins.remove(String.valueOf(key));
			}
		}
	}

	public static void bindContext(Object key, Object game) { bindSession(key, game); }
	public static void bindUser(Object key, Object game) { bindSession(key, game); }
	public static void bindConnection(Object key, Object game) { bindSession(key, game); }
	public static void attachSession(Object key, Object game) { bindSession(key, game); }
	public static void enterRoom(Object key, Object game) { bindSession(key, game); }
	public static void registerZone(Object key, Object game) { bindSession(key, game); }
	public static void startSession(Object key, Object game) { bindSession(key, game); }

	public static void bindCodec(Object game) {
		if (game instanceof AppBase)
			bindSession(((AppBase) game).serverAddress, game);
	}

	public static void onAccountLoggedIn(String name) {
		userActive = true;
	}

	/** The room's connection is gone: it stays listed, over, until its relogin question is answered. */
	public static void clearGame(Object game) {
		if (game instanceof AppBase)
			((AppBase) game).over = true;
		releaseWakeLock();
	}

	public static void clearSession(Object game) { clearGame(game); }
	public static void closeSession(Object key) { releaseWakeLock(); } // at a room thread's end: the room of this key may be a new one
	public static void removeSession(Object game) { clearGame(game); }
	public static void releaseConnection(Object game) { clearGame(game); }
	public static void removeGame(Object game) { clearGame(game); }
	public static void resetRoom(Object game) { clearGame(game); }
	public static void resetConnection(Object game) { clearGame(game); }
	public static void onDisconnected(Object game) { clearGame(game); }

	public static void closeSocket(Object socket) {
		try {
			if (socket instanceof java.net.Socket)
				((java.net.Socket) socket).close();
		} catch (Throwable t) {
		}
	}

	public static void endSession(Object stream) {
		try {
			if (stream instanceof java.io.Closeable)
				((java.io.Closeable) stream).close();
		} catch (Throwable t) {
		}
	}

	public static AppBase findRoom(String key) { return getImageFromCache(key); }
	// The open room of this key (its serverAddress), for the card tables of table2 and table.
	public static com.tt365.table2.TableManager roomView(Object key) { return (com.tt365.table2.TableManager) getImageFromCache(String.valueOf(key)); }

	public static void selectZone(Object key) {
		AppBase g = getImageFromCache(String.valueOf(key));
		if (g != null && g.session != null)
			TT365View.selectPanel(g.session.seatPanel);
	}

	/** After login: open rooms of the previous account are closed. */
	public static void resetGame() {
		for (Enumeration e = cache.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			AppBase g = (AppBase) cache.get(k);
			if (g.over || !currentName.equals(g.userName))
				cache.remove(k);
		}
		treeLevel1Index = treeLevel2Index = treeLevel3Index = treeLevel4Index = -1;
	}

	/** set/project.list: the game codes of the square, first level. */
	public static void updateProjectList() {
		StringBuilder sb = new StringBuilder();
		if (rootNode != null && rootNode.children != null)
			for (TreeNode c : rootNode.children)
				sb.append(c.name).append('\n');
		writeText(new File(appDir, "project.list"), sb.toString());
	}

	/** The connection to the login server is open: no attempt is pending any more. */
	public static void resetPending(boolean pending) {
		hasPending = pending;
		if (!pending)
			pendingCount = 0;
	}

	/**
	 * The id of the open "TT_InputE" box (0: none). Its readers know it under these names; the
	 * password box's id ("TT_InputPSWE") is passwordFieldType, read as connectRetries.
	 */
	public static void setInputFieldType(int id) {
		inputFieldType = activeInputId = inputState = inputMode = activeInputs = inputDialogCount = inputType = textInputMode
				= inputCount = inputOpenCount = userInputActive = pendingInputCount = id;
		inputResult = id; // the open field, as GroupInfoScreen reads it
		completedInputId = id; // and as GroupSearchPanel reads it
		finishedInputId = id; // and as QuestionDialog reads it
	}

	/** Login continued after the upgrade question: the count refresh starts. */
	public static void startDeferred() {
		deferredStart = false;
		if (networkThread == null && rootNode != null) {
			networkThread = new NetworkThread();
			networkThread.start();
		}
	}

	/** The chat connection is made again (my section tapped while offline, or forced login). */
	public static void parseConnectionInfo() {
		forceLogin = false;
		ChatManager.resetConnection();
		ChatManager.startSendThread();
		ChatManager.startRelayThread();
	}

	public static void runWithWaitDialog(Object panel) {
		mainView.isReady2();
	}

	/** Whether a game is running is what keeps the screen awake. */
	public static void updateActiveFlags() {
		userActive = hasOpenGame();
	}

	public final void retryLoop() {
		for (int i = 0; i < 3 && reconnectAttempts > 0; i++, reconnectAttempts--) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			if (checkNetwork()) {
				MainMenuScreen.connect();
				return;
			}
		}
	}

	public final void startBackgroundTask() {
		reconnectAttempts = 3;
		new RetryThread(this).start();
	}

	public final void initGroupTree() {
		rebuildMyGroups(new ArrayList());
		mainView.isReady2();
	}

	// ---------------------------------------------------------------- files

	static void writeText(File f, String s) {
		FileOutputStream o = null;
		try {
			o = new FileOutputStream(f);
			o.write(s.getBytes("UTF-8"));
			o.close();
		} catch (Throwable t) {
			t.printStackTrace();
			endSession(o);
		}
	}

	static ArrayList<String> readText(File f) {
		ArrayList<String> r = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			String s;
			while ((s = br.readLine()) != null)
				r.add(s);
			br.close();
		} catch (Throwable t) {
		}
		return r;
	}
}
