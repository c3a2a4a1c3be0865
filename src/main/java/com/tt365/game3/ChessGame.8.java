package com.tt365.game3;

import android.graphics.Paint;

import com.tt365.ChatBox;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ChatView;
import com.tt365.GameRecord;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MenuListener;
import com.tt365.PendingItem;
import com.tt365.Player;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.SaveData;
import com.tt365.SettingsView;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;

import com.tt365.editor.FileCallback;
import com.tt365.board.ui.BoardScreen;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.social.weibo.WeiboItem;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.FontTable;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;

/**
 * 对局窗口：处理菜单操作与对局结束
 * 
 */
public final class ChessGame extends ChatLayout implements FileCallback,
		ToolbarListener, VisibilityListener, Refreshable, LayoutPanel,
		Updatable, com.tt365.widget.MenuListener, ItemClickListener, Sizable,
		TabListener, PanelHost, MenuListener, PanelListener, Runnable {

	public int stage;

	public byte[][] history;

	public ClientContext connection;

	public int cellSize = 22;

	public int moveCount = 0;

	boolean paused = false;

	boolean[] flags2 = new boolean[2];

	public boolean gameOver2 = false;

	public boolean clockRunning = false;

	boolean paused2 = false;

	Thread worker = null;

	public boolean finished = false;

	public byte colorTurn = -1;

	public byte selectedPiece = -1;

	public Player[] players = new Player[2];
	/** 双方得分 */
	public short[] scores = new short[2];
	
	int[] animRow = new int[2];
	int[] configCounts = new int[2];
	
	boolean leaving = false;
	
	boolean endFlag = false;

	ChatBox chatPanel = null;

	boolean[] flags = new boolean[4];

	public ScrollableList menuPanel = null;

	public int selectedSeat = -1;

	/** 是否保存到本地 */
	public boolean saveLocal = true;

	public Frame boardRect = new Frame();

	public ChatView chatPanel2 = null;

	public boolean boardDirty = true;

	public boolean frameDirty = true;

	public GameRecord gameRecord = null;

	public short userId = 0;

	public ListItem currentPage;

	public boolean chatEnabled;

	public boolean soundEnabled;

	public int bgChoice;

	public String backgroundName;

	public boolean backgroundDirty;

	public int backgroundMode;

	public int backgroundValue;

	public ScrollableList backgroundMenu;

	public BrightnessPopup actionButton;

	public ScrollableList brightMenu;

	public ScrollableList alertDialog;

	public int colorIndex;

	public boolean needsRedraw;

	public BoardScreen dialogA;

	public MatchPanel boardView;

	public ChatInputPanel helpView;

	public SettingsView boardSettingsView;

	public boolean fullScreenSetting;

	public ArgbColor timerA;
	public ArgbColor timerB;
	public ArgbColor timerC;
	public ArgbColor timerD;

	/** 走子动画 */
	public boolean animateWalk;

	public ProfileEditor boardPanel;

	public WeiboPage blogDialog;

	public PhotoAlbumView aboutScreen;

	public ScrollableList dialogPanelA;

	public ScrollableList clockPanel;

	public boolean aiMode;

	public byte avatarAnimation;

	public Frame gameRect;

	/**
	 * 设置窗口边界
	 * 
	 * @param left
	 *            区域左边界
	 * @param top
	 *            区域顶边界
	 * @param width
	 *            区域宽度
	 * @param height
	 *            区域高度
	 */
	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		// Children are marked for layout only when the bounds actually change, so repeated calls
		// with the same rectangle do nothing.
		if (gameRect.left != left || gameRect.top != top || gameRect.width != width
				|| gameRect.height != height) {
			gameRect.left = left;
			gameRect.top = top;
			gameRect.width = width;
			gameRect.height = height;

			boardDirty = true;
			frameDirty = true;

			if (this.dialogA != null) this.dialogA.enabled = true;
			if (this.boardView != null) this.boardView.needsLayout = true; 
			if (helpView != null) helpView.needsLayout = true;
			if (boardSettingsView != null) boardSettingsView.needsLayout = true;
		}
	}

	/**
	 * 游戏结束
	 * 
	 * @param color
	 *            结果：0为和棋，否则为获胜方序号加一
	 * @param body
	 *            结果提示的前缀
	 */
	public final void endGame(int color, String body) {
		// The check and reset of clockRunning happen under the lock so only the first caller ends
		// the game; later calls return before scores change or any dialog appears.
		synchronized (this) {
			if (!clockRunning) {
				return;
			}
			
			clockRunning = false;

			// 对局结束
			colorTurn = -1;
			selectedPiece = -1;

			finished = false;
			this.flags2[0] = false;
			this.flags2[1] = false;			
			
		}

		String text = body + "本局结果：";
		if (color == 0) {
			text += "和棋！";
			// Scoring: a draw gives each side 1 point and a win gives the winner 2. Color 2 adds
			// to scores[1].
			scores[0]++;
			scores[1]++;
		} else {
			// nameOf takes a 0-based side index, hence color - 1.
			text += SideNames.nameOf(color - 1) + "胜！";
			scores[color - 1] += 2;
		}

		// Any failure while saving is printed and swallowed, so the result dialog below is still
		// shown.
		try {
			// In AI mode nothing is saved, either locally or on the server.
			if (!aiMode) {
				saveRecord();
				if (saveLocal) {
					// 存入文件
					File directory = new File(TT365.rootDir, "hbq");
					File folder2 = new File(directory, "qipus");
					boolean flag = true;
					// The 1000-file limit is checked only when both folders already exist. A null
					// from listFiles counts as room to save.
					if (directory.exists() && folder2.exists()){
						File[] files = folder2.listFiles();					
						if (files != null && files.length > 1000){
							TT365.mainView.showDialog("未保存！保存文件数已满，请先删除一些！", 0, null);
							flag = false;
						}
					}
					
					if (flag) {
						File file;
						if ((file = saveGameFile()) == null) {
							TT365.mainView.showDialog("保存失败！", 0, null);
						} else {
							TT365.mainView.showDialog("本局棋谱成功保存于[" + file.getName()
									+ "]，请在大厅里点棋谱菜单打开。", 0, null);
						}
					}
				} else if (gameRecord != null) {
					// 保存
					TT365.mainView.sendDBF(connection.roomId + ":"
							+ userId + ":AG2:Save:");
				}
			}
		} catch (Throwable b) {
			b.printStackTrace();
		}
		
		TT365.mainView.showDialog(text, 0, this);

		if (!gameOver2) {
			if (chatPanel != null)
				chatPanel.visible = true;
		
			// Only flags[0..2] are cleared, which gate undo, draw offer and resign. flags[3] keeps
			// its value, so 保存棋谱 keeps its state after the game ends.
			for (int i = 0; i < flags.length - 1; i++)
				flags[i] = false;
		}

		if (soundEnabled)
			TT365.instance.recordStat(R.raw.cch_gameover, 1000L, 0L);

	}

	@Override
	public final void onItemClick(int index, String text, Object sender) {

		if (sender == menuPanel) {

			if (text.equals("悔棋")) {
				finishPendingDialog(true);
				// Each game action closes the menu first and sends its request only when its flag
				// in flags is set.
				if (flags[0])
					TT365.mainView.sendDBF(connection.roomId
							+ ":" + userId+ ":AG:73"+":0:0");

			} else if (text.equals("提和")) {
				finishPendingDialog(true);
				if (flags[1])
					TT365.mainView.sendDBF(connection.roomId
							+ ":" + userId + ":AG:46"+":0:0");

			} else if (text.equals("认负")) {
				finishPendingDialog(true);
				if (flags[2])
					TT365.mainView.sendDBF(connection.roomId
							+ ":" + userId + ":AG:44"+":0:0");

			} else if (text.equals("保存棋谱")) {
				finishPendingDialog(true);
				if (flags[3]){
					// The record is rebuilt only while the clock runs. If that throws, gameRecord
					// is cleared so no save request is sent.
					if (clockRunning){
						try {
							saveRecord();
						} catch (Throwable b) {
							gameRecord = null;
							b.printStackTrace();
						}
					}
					if (gameRecord != null){
						// 保存
						TT365.mainView.sendDBF(connection.roomId
							+ ":" + userId + ":AG2:Save:");
					}
				}
					

			} else if (text.equals("查看")) {
				finishPendingDialog(false);

				// The view is built only once; later clicks keep the existing one.
				if (boardView == null) {
					boardView = new MatchPanel(this);
					boardView
							.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
									ChatLayout.screenHeight - TT365.titleBarHeight);
					ListItem w = TT365View.getSelectedPanel();
					if (w != null && w == currentPage) {
						this.setEnabled(false);
						TT365.instance.isCurrentMark(this);
					}
				}

			} else if (text.equals("聊天")) {
				finishPendingDialog(false);
				requestMove(true);
			} else if (text.equals("旁观者")) {
				finishPendingDialog(false);
				showFriendList(false);
			} else if (text.equals("接受聊天")) {
				// Each toggle keeps the menu check mark in step with its field and persists the
				// settings at once.
				chatEnabled = !chatEnabled;
				if (chatEnabled) {
					menuPanel.checked[index] = true;
				} else {
					menuPanel.checked[index] = false;
				}
				TT365.instance.isCurrentMark(this);
				persistSettings();
				this.sendSoundState();

			} else if (text.equals("开声音")) {
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					menuPanel.checked[index] = true;
				} else {
					menuPanel.checked[index] = false;
				}
				TT365.instance.isCurrentMark(this);
				persistSettings();

			} else if (text.equals("走子动画")) {
				animateWalk = !animateWalk;
				if (animateWalk) {
					menuPanel.checked[index] = true;
				} else {
					menuPanel.checked[index] = false;
				}
				TT365.instance.isCurrentMark(this);
				persistSettings();
			
			} else if (text.equals("背景")) {
				finishPendingDialog(false);

				drawSeatMenu(screenWidth, dividerY);
				TT365.instance.isCurrentMark(this);
			} else if (text.equals("设置")) {
				finishPendingDialog(false);

				// A new BoardScreen is made on every 设置. It spans the board's width from the
				// board's top to the bottom of the screen.
				this.dialogA = new BoardScreen(this);
				BoardScreen screen = this.dialogA;
				int left = boardRect.left;
				int top = boardRect.top;
				int width = boardRect.width;
				int height = ChatLayout.screenHeight - boardRect.top;
				if (screen.bounds.left != left || screen.bounds.top != top
						|| screen.bounds.width != width || screen.bounds.height != height) {
					screen.bounds.left = left;
					screen.bounds.top = top;
					screen.bounds.width = width;
					screen.bounds.height = height;
					screen.enabled = true;
				}
				this.dialogA.visible = true;
				ListItem w = TT365View.getSelectedPanel();
				if (w != null && w == currentPage) {
					this.setEnabled(false);
					TT365.instance.isCurrentMark(this);
				}

			} else if (text.equals("帮助")) {
				finishPendingDialog(false);

				if (helpView == null) {
					StringBuffer buf = new StringBuffer();
					buf.append("如何走子？\n");
					buf.append("当轮您下棋时，用手指点棋子，再点目的地。\n\n"
								);
					buf.append("只有轮您下棋时，您才能悔棋。\n\n"
								);
					buf
							.append("在聊天时，有几个图标按钮，它们是什么功能？\n如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n"
								);
					buf
							.append("在聊天时，如何进行文字输入？\n如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n"
								);
					helpView = new ChatInputPanel(this, 0);
					helpView.setText(buf.toString());
					helpView.title = "帮助";

					ListItem w = TT365View.getSelectedPanel();
					if (w != null && w == currentPage) {
						this.setEnabled(false);
						TT365.instance.isCurrentMark(this);
					}
				}
			} else if (text.equals("半屏模式")) {
				// The row's check state is copied into fullScreenSetting. Dirty flags, resetting
				// chatPanel2's scroll and saving happen only when the setting changes. The menu
				// scroll reset and the layout calls run every time.
				menuPanel.checked[index] = !menuPanel.checked[index];
				if (backgroundMenu != null)
					backgroundMenu.scrollOffset = 0;
				if (alertDialog != null)
					alertDialog.scrollOffset = 0;
				if (this.brightMenu != null)
					brightMenu.scrollOffset = 0;
				if (menuPanel != null)
					menuPanel.scrollOffset = 0;

				boolean fullScreenSetting2 = menuPanel.checked[index];

				if (fullScreenSetting != fullScreenSetting2) {
					fullScreenSetting = fullScreenSetting2;
					
					boardDirty = true;
					frameDirty = true;
					
					if (chatPanel2 != null) {
						chatPanel2.scrollX = 0;
						chatPanel2.scrollY = 0;
					}
					
					if (this.dialogA != null) this.dialogA.enabled = true;
					if (this.boardView != null) this.boardView.needsLayout = true; 
					if (helpView != null) helpView.needsLayout = true;
					if (boardSettingsView != null) boardSettingsView.needsLayout = true;
					persistSettings();
				}
				
				// 设置全屏/半屏
				if (fullScreenSetting) {
					this.layoutBoard();
					this.layoutClock();
					setVisible(false);
				} else {
					setEnabled(true);
				}
				finishPendingDialog(true);
			} else if (text.equals("取消")) {
				finishPendingDialog(true);
			} else if (text.equals("离去")) {
				this.leaving = true;
				String question = "确认离去吗？";
				// Leaving while the clock runs and the game is not yet over asks about the escape
				// penalty instead.
				if (clockRunning && !gameOver2 && !endFlag) {
					question = "逃跑罚分，退出吗？";
				}
				finishPendingDialog(true);
				TT365.mainView.postEvent("TT_AskDia2", "BD_Left:" + connection.roomId + ":"
						+ userId + ":" + question);
			}
		} else if (sender == this.backgroundMenu) {
			clearDirtyFlags();
			// With n = TT365.backgroundNames.length, rows 0..n-1 pick a background, row n opens a
			// file choice, n+1 adjusts brightness, and n+2..n+5 set colorIndex 0..3. A negative or
			// larger index only redraws.
			if (index < 0) {
				TT365.instance.isCurrentMark(this);

			} else if (index < TT365.backgroundNames.length) {
				this.backgroundName = null;
				this.bgChoice = index;
				this.actionButton.mode = 0;
				this.actionButton.brightness = 0;
				this.actionButton.contrast = 0;

				// 按设置调整亮度
				int[] backs = ThemeStore.readTheme(
						"hbq", TT365.argsList[bgChoice]);
				// A theme needs at least six ints: mode, value and four colors. A missing or
				// shorter saved theme falls back to ThemeStore.getThemeColors.
				if (backs == null || backs.length < 6) {
					backs = ThemeStore.getThemeColors(bgChoice);
				}
				if (backs != null && backs.length > 5) {
					backgroundMode = backs[0];
					backgroundValue = backs[1];
					this.timerA = new ArgbColor(backs[2], false);
					this.timerB = new ArgbColor(backs[3], false);
					this.timerC = new ArgbColor(backs[4], false);
					this.timerD = new ArgbColor(backs[5], false);

					// A value of zero or less turns adjustment off. Mode 1 becomes button mode 1
					// (brightness) and mode -1 becomes button mode 2 (contrast).
					if (backgroundValue <= 0)
						backgroundMode = 0;
					if (backgroundMode == 1) {
						this.actionButton.mode = 1;
						this.actionButton.brightness = backgroundValue;
					} else if (backgroundMode == -1) {
						this.actionButton.mode = 2;
						this.actionButton.contrast = backgroundValue;
					}
				} else {
					// With no theme data at all, the first three backgrounds stay unadjusted and
					// the rest get contrast 50.
					if (index < 3) {
						backgroundMode = 0;
						backgroundValue = 0;
					} else {
						backgroundMode = -1;
						backgroundValue = 50;
					}
				}

				this.needsRedraw = false;
				this.backgroundDirty = true;
				backgroundMenu.focusedRow = index;
				backgroundMenu.dragging = false;
				TT365.instance.isCurrentMark(this);
			} else if (index == TT365.backgroundNames.length) {
				backgroundMenu.dragging = false;
				TT365.mainView.setFileCallback(this);
			} else if (index == TT365.backgroundNames.length + 1) {
				if (this.backgroundName != null || this.bgChoice != -1) {
					// 调整亮度

					actionButton.itemHeight = ChatLayout.lineHeight
							+ (ChatLayout.lineHeight * 2) / 3;
					
					int popupHeight = actionButton.itemHeight
							* actionButton.labels.length + 10;
					// Width is the larger of 120 and two and a half lines plus the widest label.
					// With lineHeight 30 and a 40-pixel label that gives 115, so 120 is kept.
					int w = 120;
					Paint paint = ChatLayout.paintBelow1;
					for (int i = 0; i < actionButton.labels.length; i++) {
						int w2 = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2
								+ (int) paint.measureText(actionButton.labels[i]);
						if (w < w2) w = w2;
					}

					int popupX = backgroundMenu.bounds.left
							+ backgroundMenu.bounds.width;
					// The popup is centred on the chosen row, then raised by a fifth of its
					// height.
					int popupY = backgroundMenu.bounds.top + 3
							+ backgroundMenu.getRowHeight() * index
							+ backgroundMenu.getRowHeight() / 2
							- popupHeight / 2;

					if (popupX + w > screenWidth)
						popupX = screenWidth - w;
					if (popupX < 0)
						popupX = 0;

					popupY -= popupHeight / 5;

					// The popup is clamped between the title bar and dividerY. If it still does
					// not fit, it is pinned under the title bar and shrunk to the space left.
					if (popupY < TT365.titleBarHeight)
						popupY = TT365.titleBarHeight;
					if (popupY + popupHeight > dividerY)
						popupY = dividerY - popupHeight;
					if (popupY < TT365.titleBarHeight) {
						popupY = TT365.titleBarHeight;
						popupHeight = dividerY - popupY;
					}

					actionButton.mode = 0;
					actionButton.brightness = 0;
					actionButton.contrast = 0;
					// This uses the same mode mapping as picking a background, so the popup opens
					// on the current setting.
					if (backgroundValue <= 0)
						backgroundMode = 0;
					if (backgroundMode == 1) {
						actionButton.mode = 1;
						actionButton.brightness = backgroundValue;
					} else if (backgroundMode == -1) {
						actionButton.mode = 2;
						actionButton.contrast = backgroundValue;
					}

					actionButton.setBounds(popupX, popupY, w,
							popupHeight);
					actionButton.pressed = true;

					backgroundMenu.dragging = true;
					TT365.instance.isCurrentMark(this);
					return;
				} else {
					TT365.mainView.showDialog(
								"未选定背景图片，不需要进行亮度调整！", 0, null);
				}
			} else if (index >= TT365.backgroundNames.length + 2
					&& index < TT365.backgroundNames.length + 6) {
				colorIndex = index - TT365.backgroundNames.length - 2;
				TT365View.colorSource = this;
				backgroundMenu.dragging = false;
				TT365.instance.isCurrentMark(this);
				TT365.mainView.openDialog( "TT_ColorPDia");
			} else {
				clearDirtyFlags();
				TT365.instance.isCurrentMark(this);
			}
		} else if (sender == this.brightMenu) {
			if (actionButton.mode == 1) {
				// Row i sets a level of 2*(i+1): row 0 gives 2 and row 4 gives 10.
				actionButton.setBrightness((index + 1) * 2);
			} else if (actionButton.mode == 2) {
				actionButton.setContrast((index + 1) * 2);
			}

			brightMenu.dragging = false;

			TT365.instance.isCurrentMark(this);
		} else if (sender == this.alertDialog) {
			// Only the first four rows need a live session. Later rows such as 头像动画 still work
			// offline.
			if (ChatManager.session == null && index < 4) {
				alertDialog.dragging = false;
				TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！",
							0, null);
				return;

			}

			PendingItem entry = null;
			// selectedSeat -1 means no player is chosen, and then every row just closes the
			// dialogs.
			if (this.selectedSeat != -1) {
				entry = new PendingItem();
				entry.text = players[selectedSeat].peerId;
			}

			// 联系人
			if (entry != null) {

				if (text.equals("加为TT好友")) {
					alertDialog.dragging = false;

					TT365.startAddFriend(entry);

				} else if (text.equals("看资料")) {

					alertDialog.dragging = false;

					SaveData data = ChatManager.getPeerInfo(entry.text);
					TreeNode item = new TreeNode();
					item.peerId = entry.text;
					item.sessionKey = this.players[selectedSeat].sessionKey;
					boardPanel = new ProfileEditor(item, data, true, this, 0);
					boardPanel.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.titleBarHeight);
					ChatManager.putGroupInfo(item.peerId, boardPanel);

					boardPanel.loadProfile();

				} else if (text.equals("看相册")) {

					alertDialog.dragging = false;

					aboutScreen = new PhotoAlbumView(entry.text, entry.time,
							true, this, 0 );
					aboutScreen.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.titleBarHeight);
					ChatManager.putProfile(entry.text, aboutScreen);
					aboutScreen.loadList();

				} else if (text.equals("看微博")) {

					alertDialog.dragging = false;
					WeiboItem item = new WeiboItem();
					item.title = entry.text;
					blogDialog = new WeiboPage(entry.text,
							entry.time, item, 2, this, 0 );
					blogDialog.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.titleBarHeight);
					ChatManager.putContact(entry.text, blogDialog);
					blogDialog.refresh();

				} else if (text.equals("头像动画")) {
					alertDialog.checked[index] = !alertDialog.checked[index];
					if (alertDialog.checked[index]) {
						avatarAnimation = 1;
					} else {
						avatarAnimation = 0;
					}
					this.alertDialog.redraw();
					this.saveSettings();

				} else {
					alertDialog.dragging = false;
					TT365.mainView.resetDialogs();
				}
			} else {
				alertDialog.dragging = false;
				TT365.mainView.resetDialogs();

			}

		} else if (sender == this.dialogPanelA) {

			TT365.chatFont.name = text;
			// The name is clamped before it is stored, and the size is handled the same way below.
			FontTable.clampFont(TT365.chatFont);

			ChatFontStore.saveChatFont();

			dialogPanelA = null;
			this.confirm(false);

			TT365.instance.isCurrentMark(this);
		} else if (sender == this.clockPanel) {

			// Rows of clockPanel must be numbers; other text makes parseInt throw
			// NumberFormatException.
			int val = Integer.parseInt(text);

			TT365.chatFont.size = val;
			FontTable.clampFont(TT365.chatFont);
			ChatFontStore.saveChatFont();

			clockPanel = null;
			this.confirm(false);

			TT365.instance.isCurrentMark(this);
		}
	}
	
}
