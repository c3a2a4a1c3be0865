package com.tt365.game2;

import android.graphics.Paint;
import android.util.Log;

import com.tt365.BoardView;
import com.tt365.ChatLayout;
import com.tt365.ListItem;
import com.tt365.LayoutPanel;
import com.tt365.PendingItem;
import com.tt365.PlayerSeat;
import com.tt365.SaveData;
import com.tt365.SavedRecord;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.VisibilityListener;
import com.tt365.Refreshable;
import com.tt365.Updatable;
import com.tt365.ChatInputPanel;
import com.tt365.ContactListView;
import com.tt365.ValueHolder;
import com.tt365.ScrollListener;
import com.tt365.editor.FileCallback;
import com.tt365.game2.settings.SettingsPanel;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.PanelHost;
import com.tt365.album.PhotoAlbumView;
import com.tt365.net.weibo.WeiboEntry;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ArgbColor;
import com.tt365.util.FontTable;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;

/**
 * Board screen that also acts as the listener for its own menus; onItemClick routes each click by
 * which list raised it, then by row index or row text.
 */
public final class GameScreen extends ChatLayout implements FileCallback,ToolbarListener,
	VisibilityListener, Refreshable,LayoutPanel,Updatable,MenuListener,ItemClickListener,
	ValueHolder,TabListener,PanelHost,ScrollListener,PanelListener,Runnable
{
	public int boardPixelWidth;
	public int boardPixelHeight;
	public short[][] cellValues;
	public byte[][] cellFlags;
	public AppContext connection;
	public int cellSize = 22;
	public int stateCode = 0;
	public int subState = 0;
	/**
	 * Cycled through 0, 1, 2 by the "手数" menu entry.
	 */
	public int highlightIndex = 0;
	public int selectedCell = 0;
	public byte sideFlag = 0;
	boolean[] seatFlags = new boolean[2];
	public boolean finished = false;
	public boolean playing = false;
	public PlayerSeat[] players = new PlayerSeat[2];
	boolean flagA = false;
	boolean flagB = false;
	/**
	 * Slots 0, 1, 2, 4 and 5 gate the menu commands below; a command whose slot is false only
	 * closes the menu.
	 */
	boolean[] achievements = new boolean[6];
	public ScrollableList clock = null;
	/**
	 * Seat index of the player the board menu acts on; -1 means none, and the board menu then only
	 * shows the info dialog.
	 */
	public int activePlayer2 = -1;
	public Frame boardRect = new Frame();
	public BoardView boardView = null;
	public boolean autoMenuA = true;
	public boolean autoMenuB = true;
	public SavedRecord panelView = null;
	public short initialState = 0;
	public ListItem currentBoardInfo;
	public boolean hasChat;
	public boolean hasSound;
	public int backgroundIndex;
	public String backgroundFile;
	public boolean backgroundDirty;
	/**
	 * 1 applies filterAmount as brightness, -1 as contrast, 0 applies no filter; any amount of
	 * zero or less forces 0.
	 */
	public int filterMode;
	public int filterAmount;
	public ScrollableList buttonA;
	public BrightnessPopup colorPicker;
	public ScrollableList aboutButton;
	public ScrollableList boardPanel;
	public int contextIndex;
	public boolean flagD;
	public SettingsPanel overlay;
	public MatchScreen banner;
	public ChatInputPanel chatOverlay;
	public ContactListView aboutScreen2;
	public boolean compactMode;
	public ArgbColor buttonRectA;
	public ArgbColor buttonRectB;
	public ArgbColor buttonRectC;
	public ArgbColor buttonRectD;
	public ProfileEditor aboutScreen;
	public WeiboPage chatPanel;
	public PhotoAlbumView emojiPanel;
	public ScrollableList hintLabel;
	public ScrollableList levelSelectPanel;
	public byte handicapStones;

	@Override
	public final void onItemClick(int index, String text, Object source) {
	    // Sources are compared by identity, and rows by their exact label text, so a renamed label
	    // silently stops matching.
	    if (source == clock) {
	      if (text.equals("认负")) {
	    	dismissInfoPanel(true);
	        if (achievements[2] == true) {
	          String hexStr = "" + connection.roomId + ":" + initialState + ":AG:44" + ":0:0";
	          TT365View.sendDBF(hexStr);
	        }
	      } else if (text.equals("提和")) {
	    	dismissInfoPanel(true);
	        if (achievements[1] == true) {
	          String hexStr = "" + connection.roomId + ":" + initialState + ":AG:46" + ":0:0";
	          TT365View.sendDBF(hexStr);
	        }
	      } else if (text.equals("悔棋")) {
	    	dismissInfoPanel(true);
	        if (achievements[0] == true) {
	          String hexStr = "" + connection.roomId + ":" + initialState + ":AG:73" + ":0:0";
	          TT365View.sendDBF(hexStr);
	        }
	      } else if (text.equals("手数")) {
	        // Example: 2 becomes (2 + 1) % 3 = 0.
	        this.highlightIndex = (this.highlightIndex + 1) % 3;
	        dismissInfoPanel(true);
	      } else if (text.equals("保存棋谱")) {
	    	dismissInfoPanel(true);
	        if (achievements[5] == true) {
	        	// A fresh record is written only while playing. Any failure clears panelView, so
	        	// the Save message below is skipped.
	        	if(playing){
		        	try {
		    			this.saveRecord(4);
		    		} catch (Throwable ex) {
		    			panelView = null;
		    			ex.printStackTrace();
		    		}
	        	}
	        	// When not playing, a record left in panelView from earlier is still announced.
	        	if (panelView != null) {
		        	String hexStr = "" + connection.roomId + ":" + initialState + ":AG2:Save:";
		        	TT365View.sendDBF(hexStr);
	        	}
	        }
	      } else if (text.equals("请求点目")) {
	    	dismissInfoPanel(true);
	        if (achievements[4] == true) {
	          // Both point-counting entries share slot 4; clearing it before advancing means a
	          // repeated click does nothing until the slot is set again.
	          achievements[4] = false;
	          advanceDian();
	        }
	      } else if (text.equals("完成点目")) {
	    	dismissInfoPanel(true);
	        if (achievements[4] == true) {
	          achievements[4] = false;
	          advanceDian();
	        }
	      } else if (text.equals("离去")) {
	        // Set before the confirmation is posted, so it stays set even if the player then
	        // declines.
	        flagA = true;
	        // leaving a running, unfinished game costs points
	        String msg = "确认离去吗？";
	        if (playing) {
		        if (finished) {
		          msg = "确认离去吗？";
		        } else {
		        	if(flagB){
		        		msg = "确认离去吗？";
		        	}
		        	else{
		        		msg = "逃跑罚分，退出吗？";
		        	}
		        }
	        } else {
	        	msg = "确认离去吗？";
	        }
	        dismissInfoPanel(true);
	        TT365.mainView.postEvent("TT_AskDia2", "BD_Left:" + connection.roomId + ":" + (int) initialState + ":" + msg);
	      } else if (text.equals("取消")) {
	    	dismissInfoPanel(true);
	      } else if (text.equals("设置")) {
	        dismissInfoPanel(false);
	        // A new panel is built on every click. It covers the board's width from the board's
	        // top edge to the bottom of the screen, and is marked active only if those bounds
	        // differ from its own.
	        this.overlay = new SettingsPanel(this);
	        SettingsPanel overlay = this.overlay;
	        int x = boardRect.left;
	        int y = boardRect.top;
	        int width = boardRect.width;
	        int height = screenHeight - boardRect.top;
	        if ((overlay.leftBounds.left != x) || (overlay.leftBounds.top != y) || (overlay.leftBounds.width != width) || (overlay.leftBounds.height != height)) {
	        	overlay.leftBounds.left = x;
	            overlay.leftBounds.top = y;
	            overlay.leftBounds.width = width;
	            overlay.leftBounds.height = height;
	            overlay.active = true;
	          }
	        this.overlay.paused = true;
	        ListItem selectedPanel = TT365View.getSelectedPanel();
	        // Input to this screen is disabled only when this board is the panel currently
	        // selected.
	        if ((selectedPanel != null) && (selectedPanel == currentBoardInfo)) {
	        	this.setEnabled(false);
	          TT365.isCurrentMark(this);
	        }
	      } else if (text.equals("聊天")) {
	        dismissInfoPanel(false);
	        openChat(true);
	      } else if (text.equals("旁观者")) {
	    	dismissInfoPanel(false);
	    	openReplay(false);
	      } else if (text.equals("查看")) {
	        dismissInfoPanel(false);
	        // Built once; while it exists, this entry only closes the menu.
	        if (banner == null) {
	          banner = new MatchScreen(this);
	          banner.setBounds4(0, TT365.countAp, screenWidth, screenHeight - TT365.countAp);
	          ListItem selectedPanel = TT365View.getSelectedPanel();
	          if ((selectedPanel != null) && (selectedPanel == currentBoardInfo)) {
	        	this.setEnabled(false);
	            TT365.isCurrentMark(this);
	          }
	        }
	      } else if (text.equals("帮助")) {
	        dismissInfoPanel(false);
	        // Built once; while it exists, this entry only closes the menu.
	        if (chatOverlay == null) {
	          StringBuffer message2 = new StringBuffer();
	          message2.append("如何走子？\n");
	          message2.append("当轮您下棋时，用手指点棋子，再点目的地。\n\n");
	          message2.append("只有轮您下棋时，您才能悔棋。\n\n");
	          message2.append("在聊天时，有几个图标按钮，它们是什么功能？\n");
	          message2.append("如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n");
	          message2.append("在聊天时，如何进行文字输入？\n");
	          message2.append("如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n");

	          this.chatOverlay = new ChatInputPanel(this, 0);
	          this.chatOverlay.setText(message2.toString());
	          this.chatOverlay.title = "帮助";

	          ListItem selectedPanel = TT365View.getSelectedPanel();
	          if ((selectedPanel != null) && (selectedPanel == currentBoardInfo)) {
	            this.setEnabled(false);
	            TT365.isCurrentMark(this);
	          }
	        }
	      } else if (text.equals("开声音")) {
	    	  hasSound = !hasSound;
	          if(hasSound == true){
	        	  // The row's check mark mirrors the flag.
	        	  clock.checked[index] = true;
	          }
	          else{
	        	  clock.checked[index] = false;
	          }
	          TT365.isCurrentMark(this);  
	          saveSettings();
	      } else if (text.equals("接受聊天")) {
	    	  hasChat = !hasChat;
	          if(hasChat == true){
	        	  clock.checked[index] = true;
	          }
	          else{
	        	  clock.checked[index] = false;
	          }
	          TT365.isCurrentMark(this);  
	          saveSettings();
	          // This toggle persists through both save paths.
	          saveSetting();
	      } else if (text.equals("背景")) {
	    	dismissInfoPanel(false);
	        showInfoPanel(screenWidth, dividerY);
	        TT365.isCurrentMark(this);
	      } else if (text.equals("半屏模式")) {
		      try {
		    	  // The row is toggled first, and its new state becomes the desired mode.
		    	  clock.checked[index] = !clock.checked[index];
			      if (buttonA != null)
			          buttonA.scrollOffset = 0;
			      if (boardPanel != null)
			          boardPanel.scrollOffset = 0;
			      if (aboutButton != null)
			          aboutButton.scrollOffset = 0;
			      if (clock != null)
			          clock.scrollOffset = 0;
		    	  boolean valueC = clock.checked[index];
		    	  // The reset and re-layout flags apply only on a real change. The layout and hide
		    	  // step below runs on every click while the mode is on.
		    	  if (this.compactMode != valueC) {
		    	    this.compactMode = valueC;
		    	    this.autoMenuA = true;
		    	    this.autoMenuB = true;
		    	    if(this.boardView != null){
		    	    	this.boardView.scrollX = 0;
		    	        this.boardView.scrollY = 0;
		    	    }
		    	    if(this.overlay != null){
		    	    	this.overlay.active = true;
		    	    }
		    	    if(this.banner != null){
		    	    	this.banner.layoutDirty = true;
		    	    } 
		    	    if(this.chatOverlay != null){
		    	    	this.chatOverlay.needsLayout = true;
		    	    }
		            if(this.aboutScreen2 != null){
		            	this.aboutScreen2.needsLayout = true;
		            }
		    	    saveSettings();
		    	  }
		    	  if (this.compactMode) {
		        	  this.layoutViews();
		    		  this.layoutScore();
		    		  this.setVisible(false);
		    	  }
		    	  else{
		    		  this.setEnabled(true);
		    	  } 
		          dismissInfoPanel(true);
		      } catch (Throwable e) {
		    	  Log.i("KKK", "ex2=" + e.toString());
		    	  e.printStackTrace();
		      }
	      }
	    } else if (source == buttonA) {
	      this.consumeFlags();
	      // Background list rows: below 0 redraws only; 0 to n-1 are built-in backgrounds; n opens
	      // the file picker; n+1 opens the brightness popup; n+2 to n+5 pick one of four colours.
	      if (index < 0) {
	        TT365.isCurrentMark(this);
	      } else if (index < TT365.backgroundNames.length) {
	    	// Clearing the file makes the built-in index take effect.
	    	this.backgroundFile = null;
		    this.backgroundIndex = index;
		    this.colorPicker.selectedIndex = 0;
		    this.colorPicker.brightness = 0;
		    this.colorPicker.contrast = 0;
		    int[] colorParts;
		    // A stored theme is used first and the built-in one is the fallback; either needs at
		    // least six ints: mode, amount, then four colours.
		    colorParts = com.tt365.storage.ThemeStore.readTheme("go", TT365.argsList[this.backgroundIndex]);
		    if(colorParts == null || colorParts.length < 6){
		    	colorParts = com.tt365.storage.ThemeStore.getThemeColors(this.backgroundIndex);
		    }
		    if ((colorParts != null) && (colorParts.length > 5)) {
		      this.filterMode = colorParts[0];
		      this.filterAmount = colorParts[1];
		      this.buttonRectA = new ArgbColor(colorParts[2], false);
		      this.buttonRectB = new ArgbColor(colorParts[3], false);
		      this.buttonRectC = new ArgbColor(colorParts[4], false);
		      this.buttonRectD = new ArgbColor(colorParts[5], false);
		      if (this.filterAmount <= 0) {
		        this.filterMode = 0;
		      }
		      if (this.filterMode == 1) {
		        this.colorPicker.selectedIndex = 1;
		        this.colorPicker.brightness = this.filterAmount;
		      } else if (this.filterMode == -1) {
		        this.colorPicker.selectedIndex = 2;
		        this.colorPicker.contrast = this.filterAmount;
		      }
		    } else if (index < 3) {
		      this.filterMode = 0;
		      this.filterAmount = 0;
		    } else {
		      this.filterMode = -1;
		      this.filterAmount = 50;
		    }
		    this.flagD = false;
	        this.backgroundDirty = true;
	        this.buttonA.hoverRow = index;
	        this.buttonA.dragging = false;
	        TT365.isCurrentMark(this);
	      } else if (index == TT365.backgroundNames.length) {
	        this.buttonA.dragging = false;
	        TT365View.openFilePicker(this);
	      } else if (index == TT365.backgroundNames.length + 1) {
	        // Requires a chosen background; a null file together with index -1 means none is set.
	        if ((this.backgroundFile != null) || (this.backgroundIndex != -1)) {
	          // size the brightness popup to its labels and keep it on screen next to the list row
	          int colorPreview = this.lineHeight + this.lineHeight * 2/3;
	          this.colorPicker.itemHeight = colorPreview;
	          int r = colorPreview * this.colorPicker.labels.length + 10;
	          Paint labelPaint = paintBelow1;
	          // The width is at least 120, or 2.5 line heights plus the widest label if that is
	          // larger.
	          int textWidth, paramW = 120;
	          for (textWidth = 0; textWidth < this.colorPicker.labels.length; textWidth++) {
	            int width = this.lineHeight * 2 + this.lineHeight/2 + (int)(labelPaint.measureText(this.colorPicker.labels[textWidth]));
	            if (paramW < width) {
	              paramW = width;
	            }
	          }
	          int i1 = this.buttonA.bounds.left + this.buttonA.bounds.width;
	          // Centred on the clicked row, then raised by a fifth of the height. Example: top
	          // 100, row height 40, index 5, r 160 gives 100 + 3 + 200 + 20 - 80 = 243, then 243 -
	          // 32 = 211.
	          int i2 = this.buttonA.bounds.top +3 + this.buttonA.getRowHeight() * index + this.buttonA.getRowHeight() / 2 - r / 2;
	          if (i1 + paramW > screenWidth) {
	            i1 = screenWidth - paramW;
	          }
	          if (i1 < 0) {
	            i1 = 0;
	          }
	          i2 -= r / 5;
	          if (i2 < TT365.countAp) {
	            i2 = TT365.countAp;
	          }
	          // The bottom clamp comes after the top clamp. If the popup is taller than the space
	          // between countAp and dividerY, the second top check pins it to the top and shrinks
	          // it to fit.
	          if (i2 + r > dividerY) {
	            i2 = dividerY - r;
	          }
	          if (i2 < TT365.countAp) {
	            i2 = TT365.countAp;
	            r = dividerY - i2;
	          }
	          this.colorPicker.selectedIndex = 0;
	          this.colorPicker.brightness = 0;
	          this.colorPicker.contrast = 0;
	          if (this.filterAmount <= 0) {
	            this.filterMode = 0;
	          }
	          if (this.filterMode == 1) {
	            this.colorPicker.selectedIndex = 1;
	            this.colorPicker.brightness = this.filterAmount;
	          } else if (this.filterMode == -1) {
	            this.colorPicker.selectedIndex = 2;
	            this.colorPicker.contrast = this.filterAmount;
	          }
	          this.colorPicker.setBounds(i1, i2, paramW, r);
	          this.colorPicker.pressed = true;
	          this.buttonA.dragging = true;
	          TT365.isCurrentMark(this);
	          // Returning here keeps the "no background" dialog from showing.
	          return;
	        }
	        TT365.mainView.showDialog("未选定背景图片，不需要进行亮度调整！", 0, null);
	      } else if ((index >= TT365.backgroundNames.length + 2) && (index < TT365.backgroundNames.length + 6)) {
	        this.contextIndex = (index - TT365.backgroundNames.length - 2);
	        TT365View.colorSource = this;
	        this.buttonA.dragging = false;
	        TT365.isCurrentMark(this);
	        TT365.mainView.showPanelByName("TT_ColorPDia");
	      } else {
	        this.consumeFlags();
	        TT365.isCurrentMark(this);
	      }
	    } else if (source == aboutButton) {
	      if (this.colorPicker.selectedIndex == 1) {
	        // Row n sets the value 2(n+1); for example, row 4 gives 10.
	        this.colorPicker.setBrightness((index + 1) * 2);
	      } else if (this.colorPicker.selectedIndex == 2) {
	        this.colorPicker.setContrast((index + 1) * 2);
	      }
	      this.aboutButton.dragging = false;
	      TT365.isCurrentMark(this);
	    } else if (source == boardPanel) {
	    	// Only rows 0 to 3 are blocked when there is no send thread; later rows still work
	    	// offline.
	    	if(ChatManager.sendThread == null && index < 4){
	    		this.boardPanel.dragging = false;	
        		TT365.mainView.showDialog("您目前TT已离线，无法执行此操作！", 0, null);
	    	}
	    	else{
	    		PendingItem view = null;
	    		if(activePlayer2 != -1){
		    		view = new PendingItem();
		    		view.text = players[activePlayer2].title;	
		    	}
		    	if (view != null) {
		    		if (text.equals("加为TT好友")) {
		    			this.boardPanel.dragging = false;
	                    TT365.startAddFriend(view);
	    			} else if (text.equals("看资料")) {
		    			this.boardPanel.dragging = false;
	                    SaveData info = ChatManager.getPeerInfo(view.text);
	                    TreeNode archive = new TreeNode();
	                    archive.text = view.text;
	                    // The timestamp comes from the seat, not from the pending item.
	                    archive.timestamp = players[activePlayer2].timestamp;
	                    this.aboutScreen = new ProfileEditor(archive, info, true, this, 0);
	                    this.aboutScreen.setBounds4(0, TT365.countAp, screenWidth, screenHeight - TT365.countAp);
	                    ChatManager.putGroupInfo(archive.text, this.aboutScreen);
	                    this.aboutScreen.loadProfile();
	                } else if (text.equals("看相册")) {
	  		          this.boardPanel.dragging = false;
	  		          this.emojiPanel = new PhotoAlbumView(view.text, view.time, true, this, 0);
	  		          this.emojiPanel.setBounds4(0, TT365.countAp, screenWidth, screenHeight - TT365.countAp);
	  		          ChatManager.putAlbum(view.text, this.emojiPanel);
	  		          this.emojiPanel.loadList();
	  		        } else if (text.equals("看微博")) {
		  		    	this.boardPanel.dragging = false;
		  		    	WeiboEntry archive2 = new WeiboEntry();
		  		    	archive2.title = view.text;
	  		    		this.chatPanel = new WeiboPage(view.text, view.time, archive2, 2, this, 0);
		  		    	this.chatPanel.setBounds4(0, TT365.countAp, screenWidth, screenHeight - TT365.countAp);
		  		        ChatManager.putWeibo(view.text, this.chatPanel);
		  		    	this.chatPanel.loadPage();
	  		        } else if (text.equals("头像动画")) {
		  		        // handicapStones mirrors the row's check mark as 1 or 0 and is persisted
		  		        // at once.
		  		        this.boardPanel.checked[index] = (!this.boardPanel.checked[index]);
		  		        if(this.boardPanel.checked[index] == true){
		  		        	this.handicapStones = 1;
		  		        }
		  		        else{
		  		        	this.handicapStones = 0;  
		  		        }
		  		        this.boardPanel.redraw();
		  		        saveIntSettings();
	  		        } else {
	  		          this.boardPanel.dragging = false;
	  		          TT365.mainView.showInfoDialog();
	  		        }
	              } else {
	                this.boardPanel.dragging = false;
	                TT365.mainView.showInfoDialog();
	              }
	    	}
	    } else if (source == this.hintLabel) {
	        // The font is clamped after it is set and before it is saved. The list is dropped so
	        // resetHint starts without it.
	        TT365.tileCW.fontName = text;
	        FontTable.clampFont(TT365.tileCW);
	        com.tt365.storage.ChatFontStore.saveChatFont();
	        this.hintLabel = null;
	        this.resetHint(false);
	        TT365.isCurrentMark(this);
	    } else if (source == this.levelSelectPanel) {
	        // The row text must be a decimal integer; otherwise parseInt throws and none of the
	        // following lines run.
	        int l =Integer.parseInt(text);
	        TT365.tileCW.fontSize = l;
	        FontTable.clampFont(TT365.tileCW);
	        com.tt365.storage.ChatFontStore.saveChatFont();
	        this.levelSelectPanel = null;
	        this.resetHint(false);
	        TT365.isCurrentMark(this);
	    }
	}
}
