package com.tt365.chat.frame;

import android.graphics.Canvas;

import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.call.PhoneCallPanel;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileAttachment;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.FilePacket;
import com.tt365.chat.msg.FileTransferPanel;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.ImagePanel;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.media.TTVideo;
import com.tt365.net.ChatManager;
import com.tt365.net.ContactPicker;
import com.tt365.net.DataBlock;
import com.tt365.net.Frame;
import com.tt365.net.ReceiveThread;
import com.tt365.net.ServerReceiveThread;
import com.tt365.storage.ChatFontStore;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileInfo;
import com.tt365.util.FilePanel;
import com.tt365.util.FontTable;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.ItemListener;
import com.tt365.util.Packet;
import com.tt365.util.PanelListener;
import com.tt365.util.ProgressView;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat window for one conversation. chatType: 0 friend, 1 group, 2 temporary chat with a group
 * member, 3 chat between two others (pair), 4 nearby user over the relay connection.
 *
 * From top to bottom: title bar (chatPanel), history (leftPanel), an optional bar (font StyleBar,
 * tool ColorBar or voice RecordPanel), the input box (rightPanel) and the tool bar (toolPanel).
 * Help, settings, history pages, the burn-after-reading panel, stickers, the invite list and file
 * pickers open over the history area (chatArea). Send builds a type 37 (102 for burn-after-reading
 * pictures) message; the echo from the server is what puts it into the history.
 */
public final class ChatFrame implements PanelHost, PanelListener, ItemListener, TabListener, ItemClickListener {

	/** Display mode for the history: 0 normal, 1 SMS style. ChatSettingsPanel changes it. */
	public static byte voiceState = 0;
	/** Tool bar: keyboard, font, stickers, photo, voice, tool menu. */
	public static BitmapHolder[] toolIcons = new BitmapHolder[6];
	/** Bold, italic, underline, colour. */
	public static BitmapHolder[] formatIcons = new BitmapHolder[4];
	/** Location, file, video, burn-after-reading photo, history, invite, settings. */
	public static BitmapHolder[] menuIcons = new BitmapHolder[7];
	/** The one open file picker of all chat windows. */
	public static FilePanel activePanel = null;
	/** Transfer headers by file id, kept until the transfer panel takes them. */
	private static HashMap cached = new HashMap();

	public TreeNode session = null;
	public int chatType = 0;
	/** Pair chats: the two members and the chat id. */
	public String groupOwner = "";
	public String groupName = "";
	public long groupId = 0;
	/** Message number (pid) of the last message sent from here. */
	public short messageSeq = 0;
	/** Sequence of the last own message the server echoed. */
	public short lastSeq = 0;
	/** Set by the readers when messages were added while the window was not shown. */
	public boolean hasNewMessages = false;
	/** The chat group was dissolved; nothing more can be sent. */
	public boolean dissolved = false;
	/** Shown in place of the current screen. */
	public boolean visible = false;
	public int sendTarget = 0;
	public int toolbarLeft = 0;

	public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
	public com.tt365.util.Frame chatArea = new com.tt365.util.Frame();
	public ChatTitlePanel chatPanel = null;
	public ChatInputEditor leftPanel = null;
	public ChatInputEditor rightPanel = null;
	public ChatToolPanel toolPanel = null;
	public StyleBar stylePanel = null;
	public ColorBar menuPanel = null;
	public RecordPanel recordPanel = null;
	public ProgressView recordProgress = null;
	public ChatMenuPanel helpPanel = null;
	public ChatSettingsPanel settingsPanel = null;
	public ChatHistoryPage historyPage = null;
	public ChatPanel burnPanel = null;
	public TabBar stickerPanel = null;
	public ContactPicker contactPicker = null;
	public FilePanel filePanel = null;
	/** Popup list: the participants of group and pair chats, or the font bar's choices. */
	public ScrollableList groupPanel = null;
	/** What groupPanel lists: 0 the participants, 1 the fonts, 2 the font sizes. */
	private int listKind = 0;
	public ArrayList members = new ArrayList();
	public ArrayList memberIds = new ArrayList();
	public FileSavePanel savePanel = null;
	/** Messages waiting for their stickers and files (48/59 requests). */
	public ArrayList pending = new ArrayList();
	public ArrayList transfers = new ArrayList();
	public boolean layoutDirty = true;
	public boolean inputShown = false;
	public int touchTarget = 0;
	private int lastY = 0;

	public ChatFrame(TreeNode session, int chatType) {
		this.session = session;
		this.chatType = chatType;
		chatPanel = new ChatTitlePanel(chatType, this, 0);
		chatPanel.chatInfo = session;
		leftPanel = new ChatInputEditor(0, this, 0);
		rightPanel = new ChatInputEditor(1, this, 0);
		toolPanel = new ChatToolPanel(this, 0);
		// A group's members are its children in the contact tree.
		for (int i = 0; chatType == 1 && session.children != null && i < session.children.length; i++) {
			if (session.children[i] != null && !session.children[i].name.equals(TT365.currentName)) {
				addContact(session.children[i].name, session.children[i].id);
			}
		}
		if (toolIcons[0] == null) {
			loadToolIcons();
		}
	}

	private static void loadIcons(BitmapHolder[] icons, String[] names) {
		for (int i = 0; i < icons.length; i++) {
			icons[i] = new BitmapHolder();
			BitmapHolder.loadFromAssets(icons[i], TT365.mainView.getResources().getAssets(), "tt/iimages/" + names[i], 1);
		}
	}

	public static void loadToolIcons() {
		loadIcons(toolIcons, new String[] { "keyboard.png", "font.png", "biaoqin.png", "photo.png", "audioplay.png", "tools.png" });
	}

	public static void loadFormatIcons() {
		loadIcons(formatIcons, new String[] { "b.png", "i.png", "u.png", "c.png" });
	}

	public static void loadMenuIcons() {
		loadIcons(menuIcons, new String[] { "location.png", "file.png", "videoplay.png", "burn.png", "history.png", "invite.png", "set.png" });
	}

	public static void cacheBytes(long fileId, byte[] data) {
		synchronized (cached) {
			cached.put(Long.valueOf(fileId), data);
		}
	}

	public static byte[] findCached(long fileId) {
		synchronized (cached) {
			return (byte[]) cached.get(Long.valueOf(fileId));
		}
	}

	public static void removeCached(long fileId) {
		synchronized (cached) {
			cached.remove(Long.valueOf(fileId));
		}
	}

	/** Puts a picture into an editor as an image element. */
	public static void sendImageFile(ChatInputEditor editor, File file, boolean refresh) {
		ImagePacket image = new ImagePacket();
		image.sourceFile = file;
		image.imageId = file.getName();
		image.mediaSource = FrameCursor.load(file);
		editor.insertElement(new ImagePanel(image, editor, editor.ownerId), refresh);
	}

	/** Puts a sound file into an editor as a voice element. */
	public static void sendAudioFile(ChatInputEditor editor, File file, boolean refresh) {
		FileAttachment voice = new FileAttachment();
		voice.file = file;
		voice.fileName = file.getName();
		voice.size = file.length();
		editor.insertVoice(voice, refresh);
	}

	public final void setLayout(int x, int y, int width, int height) {
		bounds.left = x;
		bounds.top = y;
		bounds.width = width;
		bounds.height = height;
		refreshLayout();
	}

	/** Places the parts after a size change or after a bar or panel opened or closed. */
	public final void refreshLayout() {
		int line = ChatLayout.lineHeight;
		int titleHeight = line * 2 + line / 4;
		int toolHeight = line * 2 + line / 2;
		int inputHeight = line * 2 + line / 2;
		int barHeight = (stylePanel != null || menuPanel != null || recordPanel != null) ? line * 2 : 0;
		int bottom = bounds.top + bounds.height;
		chatPanel.bounds = new com.tt365.util.Frame(bounds.left, bounds.top, bounds.width, titleHeight);
		toolPanel.bounds = new com.tt365.util.Frame(bounds.left, bottom - toolHeight, bounds.width, toolHeight);
		rightPanel.setBounds(bounds.left, bottom - toolHeight - inputHeight, bounds.width, inputHeight);
		int barTop = bottom - toolHeight - inputHeight - barHeight;
		com.tt365.util.Frame bar = new com.tt365.util.Frame(bounds.left, barTop, bounds.width, barHeight);
		if (stylePanel != null) {
			stylePanel.setBounds(bar.left, bar.top, bar.width, bar.height);
		} else if (menuPanel != null) {
			menuPanel.bounds = bar;
		} else if (recordPanel != null) {
			recordPanel.bounds = bar;
			recordPanel.recordButton.setBounds(bar.left + line / 2, bar.top + line / 4, line * 5, line * 3 / 2);
			recordPanel.fileButton.setBounds(bar.left + bar.width - line * 7 / 2, bar.top + line / 4, line * 3, line * 3 / 2);
		}
		chatArea = new com.tt365.util.Frame(bounds.left, bounds.top + titleHeight, bounds.width, barTop - bounds.top - titleHeight);
		leftPanel.setBounds(chatArea.left, chatArea.top, chatArea.width, chatArea.height);
		if (helpPanel != null) {
			helpPanel.bounds = chatArea;
			helpPanel.needsLayout = true;
		}
		if (settingsPanel != null) {
			settingsPanel.setBounds(chatArea.left, chatArea.top, chatArea.width, chatArea.height);
		}
		if (historyPage != null) {
			historyPage.bounds = chatArea;
			historyPage.layoutControls();
		}
		if (burnPanel != null) {
			burnPanel.setBounds(chatArea.left, chatArea.top, chatArea.width, chatArea.height);
		}
		if (stickerPanel != null) {
			stickerPanel.setBounds(chatArea.left, chatArea.top + chatArea.height / 3, chatArea.width, chatArea.height - chatArea.height / 3);
		}
		if (contactPicker != null) {
			contactPicker.setBounds(chatArea.left, chatArea.top, chatArea.width, chatArea.height);
		}
		if (activePanel != null) {
			activePanel.setBounds4(chatArea.left, chatArea.top, chatArea.width, chatArea.height);
		}
		layoutDirty = false;
		refresh();
	}

	/** Makes this the shown window and clears its new-message mark. */
	public final void show() {
		if (TT365.currentChat != null && TT365.currentChat != this) {
			TT365.currentChat.hide(); // another open chat gives up the screen
		}
		visible = true;
		hasNewMessages = false;
		TT365.currentChat = this;
		TT365.inputEditor = rightPanel;
		leftPanel.scrollDirty = true;
		leftPanel.onShow();
		rightPanel.onShow(); // the text box shows with its window
		refreshLayout();
	}

	/** Back key: closes the top panel, else the window. */
	public final void goBack() {
		if (!closeTopPanel()) {
			hide();
		}
	}

	/** Gives the screen back; the window and its history stay for the next show. */
	private void hide() {
		visible = false;
		hidePanels();
		leftPanel.onHide();
		rightPanel.onHide(); // and the text box hides with it ("N")
		if (TT365.currentChat == this) {
			TT365.currentChat = null;
		}
		TT365.instance.hideSoftKeyboard();
		TT365.mainView.isReady2();
	}

	private boolean closeTopPanel() {
		if (activePanel != null) {
			activePanel = null;
		} else if (contactPicker != null) {
			contactPicker = null;
		} else if (stickerPanel != null) {
			stickerPanel.dispose();
			stickerPanel = null;
		} else if (burnPanel != null) {
			burnPanel.dispose();
		} else if (historyPage != null) {
			historyPage.release();
		} else if (settingsPanel != null) {
			settingsPanel = null;
		} else if (helpPanel != null) {
			helpPanel = null;
		} else if (groupPanel != null) {
			groupPanel = null;
		} else {
			return false;
		}
		refreshLayout();
		return true;
	}

	/** Closes the popups, pickers and bars when the window loses the screen. */
	public final void hidePanels() {
		groupPanel = null;
		stylePanel = null;
		menuPanel = null;
		if (activePanel != null) {
			activePanel = null;
		}
		if (stickerPanel != null) {
			stickerPanel.dispose();
			stickerPanel = null;
		}
		layoutDirty = true;
	}

	/** Frees the editors when the window is dropped for good. */
	public final void dispose() {
		visible = false;
		hidePanels();
		if (burnPanel != null) {
			burnPanel.dispose();
		}
		if (historyPage != null) {
			historyPage.release();
		}
		leftPanel.close();
		rightPanel.close();
		if (TT365.inputEditor == rightPanel) {
			TT365.inputEditor = null;
		}
	}

	/** Soft keyboard shown: the input box takes the typed text. */
	public final void onInputShown() {
		inputShown = true;
		TT365.inputEditor = rightPanel;
		refreshLayout();
	}

	public final void onInputHidden() {
		inputShown = false;
		refreshLayout();
	}

	public final void draw(Canvas canvas) {
		if (!visible) {
			return;
		}
		if (layoutDirty) {
			refreshLayout();
		}
		chatPanel.drawTitle(canvas);
		if (historyPage != null) {
			historyPage.draw(canvas);
		} else if (settingsPanel != null) {
			settingsPanel.draw(canvas);
		} else if (helpPanel != null) {
			helpPanel.draw(canvas);
		} else if (burnPanel != null) {
			burnPanel.drawContent(canvas);
		} else if (contactPicker != null) {
			contactPicker.draw(canvas);
		} else {
			leftPanel.draw(canvas);
			if (stickerPanel != null) {
				stickerPanel.draw(canvas);
			}
		}
		if (stylePanel != null) {
			stylePanel.drawPanel(canvas);
		} else if (menuPanel != null) {
			menuPanel.drawPanel(canvas);
		} else if (recordPanel != null) {
			recordPanel.drawPanel(canvas);
		}
		if (recordProgress != null) {
			recordProgress.drawProgress(canvas);
		}
		rightPanel.draw(canvas);
		toolPanel.drawControls(canvas);
		if (rightPanel.pasteMenu != null && rightPanel.pasteMenu.dragging) {
			rightPanel.pasteMenu.draw(canvas); // the input's menu, over the tools it reaches
		}
		if (groupPanel != null) {
			groupPanel.draw(canvas);
		}
		if (activePanel != null) {
			activePanel.draw(canvas);
		}
		if (savePanel != null) {
			savePanel.draw(canvas); // a message's save panel (保存, 另存为) over the window
		}
	}

	public final void pointerPressed(int x, int y) {
		touchTarget = 0;
		lastY = y;
		if (activePanel != null) {
			touchTarget = 1;
			activePanel.setSize(x, y);
		} else if (savePanel != null) {
			touchTarget = 9;
			savePanel.setSize(x, y);
		} else if (leftPanel.editMenu != null && leftPanel.editMenu.dragging) {
			touchTarget = 4; // an editor's open menu takes the touch wherever it lies
			leftPanel.onTouchDown(x, y);
		} else if (rightPanel.pasteMenu != null && rightPanel.pasteMenu.dragging) {
			touchTarget = 6;
			rightPanel.onTouchDown(x, y);
		} else if (groupPanel != null && groupPanel.contains(x, y)) {
			touchTarget = 2;
			groupPanel.onTouchDown(x, y);
		} else if (y < chatArea.top && TT365.getOpenItemCount() > 0 && TT365.countBadge.contains(x, y)) {
			touchTarget = 8; // the open-items badge the title shows
			TT365.countBadge.pressed = true;
		} else if (y < chatArea.top) {
			groupPanel = null;
			touchTarget = 3;
			chatPanel.onPointerPressed(x, y);
		} else if (y < chatArea.top + chatArea.height) {
			groupPanel = null;
			touchTarget = 4;
			if (historyPage != null) {
				press(x, y, historyPage.deleteButton, historyPage.firstButton, historyPage.prevButton, historyPage.nextButton, historyPage.lastButton, historyPage.closeButton);
			} else if (settingsPanel != null) {
				settingsPanel.handlePress(x, y);
			} else if (helpPanel != null) {
				helpPanel.closeButton.disabled = helpPanel.closeButton.containsPoint(x, y);
			} else if (burnPanel != null) {
				burnPanel.onPointerDown(x, y);
			} else if (contactPicker != null) {
				contactPicker.handleDown(x, y);
			} else if (stickerPanel != null && y >= stickerPanel.bounds.top) {
				stickerPanel.onPress(x, y);
			} else {
				leftPanel.onTouchDown(x, y);
			}
		} else if (y < rightPanel.bounds.top) {
			touchTarget = 5;
			if (stylePanel != null) {
				stylePanel.onPress(x, y);
			} else if (menuPanel != null) {
				menuPanel.selected = hit(menuPanel.buttons, x, y);
				menuPanel.redraw();
			} else if (recordPanel != null) {
				press(x, y, recordPanel.recordButton, recordPanel.fileButton);
			}
		} else if (y < toolPanel.bounds.top) {
			touchTarget = 6;
			TT365.inputEditor = rightPanel;
			rightPanel.onTouchDown(x, y);
		} else {
			touchTarget = 7;
			toolPanel.onPointerPressed(x, y);
		}
	}

	/** Marks the first widget under the point as pressed; release handlers check that mark. */
	private static void press(int x, int y, CellView... widgets) {
		for (int i = 0; i < widgets.length; i++) {
			if (widgets[i].containsPoint(x, y)) {
				widgets[i].disabled = true;
				widgets[i].drawToSurface();
				return;
			}
		}
	}

	private static int hit(com.tt365.util.HitBox[] boxes, int x, int y) {
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i] != null && boxes[i].width > 0 && boxes[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	public final void pointerDragged(int x, int y) {
		if (touchTarget == 1) {
			activePanel.setPosition(x, y);
		} else if (touchTarget == 9 && savePanel != null) {
			savePanel.setPosition(x, y);
		} else if (touchTarget == 2 && groupPanel != null) {
			groupPanel.onDrag(x, y);
		} else if (touchTarget == 4) {
			// The help and settings panels scroll by the finger's vertical steps.
			com.tt365.util.Layout step = new com.tt365.util.Layout();
			step.height = y - lastY;
			lastY = y;
			if (historyPage != null) {
				return;
			} else if (settingsPanel != null) {
				settingsPanel.onItemAction(step, 2);
			} else if (helpPanel != null) {
				helpPanel.onItemAction(step, 2);
			} else if (burnPanel != null) {
				burnPanel.onPointerMove(x, y);
			} else if (contactPicker != null) {
				contactPicker.handleDrag(x, y);
			} else if (stickerPanel != null && leftPanel.touchActive == false) {
				stickerPanel.onDrag(x, y);
			} else if (leftPanel.touchActive) {
				leftPanel.onTouchMove(x, y);
			}
		} else if (touchTarget == 5 && stylePanel != null) {
			stylePanel.onDrag(x, y);
		} else if (touchTarget == 6) {
			rightPanel.onTouchMove(x, y);
		}
	}

	public final void pointerReleased(int x, int y) {
		int target = touchTarget;
		touchTarget = 0;
		if (target == 1 && activePanel != null) {
			activePanel.setScroll(x, y);
		} else if (target == 9 && savePanel != null) {
			savePanel.setScroll(x, y);
		} else if (target == 2 && groupPanel != null) {
			groupPanel.onRelease(x, y);
		} else if (target == 8) {
			TT365.countBadge.pressed = false;
			if (TT365.countBadge.contains(x, y)) {
				TT365.processNextOp(this); // opens the next chat or notice waiting
			}
		} else if (target == 3) {
			releaseTitle(x, y);
		} else if (target == 4) {
			if (historyPage != null) {
				historyPage.onTouch(x, y);
			} else if (settingsPanel != null) {
				settingsPanel.onTouchUp(x, y);
			} else if (helpPanel != null) {
				if (helpPanel.closeButton.disabled) {
					helpPanel.closeButton.disabled = false;
					if (helpPanel.closeButton.containsPoint(x, y)) {
						helpPanel = null;
					}
					refresh();
				}
			} else if (burnPanel != null) {
				burnPanel.onPointerUp(x, y);
			} else if (contactPicker != null) {
				contactPicker.handleUp(x, y);
			} else if (stickerPanel != null && !leftPanel.touchActive) {
				stickerPanel.onRelease(x, y);
			} else {
				leftPanel.onTouchUp(x, y);
			}
		} else if (target == 5) {
			if (stylePanel != null) {
				stylePanel.onRelease(x, y);
			} else if (menuPanel != null) {
				int index = menuPanel.selected;
				menuPanel.selected = -1;
				if (index >= 0 && index == hit(menuPanel.buttons, x, y)) {
					onTool(index);
				}
				refresh();
			} else if (recordPanel != null) {
				recordPanel.onPress(x, y);
			}
		} else if (target == 6) {
			rightPanel.onTouchUp(x, y);
			TT365.instance.showSoftKeyboard();
		} else if (target == 7) {
			releaseTools(x, y);
		}
	}

	private void releaseTitle(int x, int y) {
		chatPanel.pointerDown = false;
		if (chatPanel.closeButton.disabled) {
			chatPanel.closeButton.disabled = false;
			if (chatPanel.closeButton.containsPoint(x, y)) {
				hide();
			}
			return;
		}
		for (int i = 0; i < chatPanel.buttonPressed.length; i++) {
			if (chatPanel.buttonPressed[i]) {
				chatPanel.buttonPressed[i] = false;
				if (chatPanel.buttons[i].contains(x, y)) {
					if (i == 1) {
						helpPanel = helpPanel == null ? new ChatMenuPanel(this, 0) : null;
						refreshLayout();
					} else if (chatType == 1 || chatType == 3) {
						showMembers();
					} else {
						PhoneCallPanel phone = new PhoneCallPanel(true, 0);
						TT365.netClient = phone;
						phone.layoutPanel();
						TT365View.setOverlay(phone, false);
					}
				}
				chatPanel.drawToSurface();
			}
		}
	}

	/** Pops up the list of the other participants, or closes it. */
	private void showMembers() {
		listKind = 0;
		if (groupPanel != null) {
			groupPanel = null;
		} else {
			groupPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
			groupPanel.labels = (String[]) members.toArray(new String[members.size()]);
			groupPanel.listener = this;
			int rowHeight = groupPanel.getRowHeight();
			int height = Math.min(chatArea.height, Math.max(1, members.size()) * rowHeight);
			groupPanel.setBounds(chatArea.left + chatArea.width / 3, chatArea.top, chatArea.width * 2 / 3, height);
			groupPanel.dragging = true;
		}
		refresh();
	}

	private void releaseTools(int x, int y) {
		if (toolPanel.sendButton.disabled) {
			toolPanel.sendButton.disabled = false;
			if (toolPanel.sendButton.containsPoint(x, y)) {
				send(MessageBlock.collectMessages(rightPanel));
			}
			toolPanel.drawToSurface();
			return;
		}
		for (int i = 0; i < toolPanel.buttonPressed.length; i++) {
			if (toolPanel.buttonPressed[i]) {
				toolPanel.buttonPressed[i] = false;
				if (toolPanel.buttons[i].contains(x, y)) {
					onToolbar(i);
				}
				toolPanel.drawToSurface();
			}
		}
	}

	/** The six tool bar cells, in the order ChatMenuPanel explains them. */
	private void onToolbar(int index) {
		if (index == 0) {
			sendTyping(inputShown ? 0 : 1);
			if (inputShown) {
				TT365.instance.hideSoftKeyboard();
			} else {
				TT365.inputEditor = rightPanel;
				TT365.instance.showSoftKeyboard();
			}
			return;
		}
		if (index == 2) {
			if (stickerPanel != null) {
				stickerPanel.dispose();
				stickerPanel = null;
			} else {
				stickerPanel = new TabBar(this, true, 0);
			}
		} else if (index == 3) {
			sendTarget = 1;
			openFilePanel(1);
		} else {
			boolean open = (index == 1 && stylePanel == null) || (index == 4 && recordPanel == null) || (index == 5 && menuPanel == null);
			stylePanel = null;
			menuPanel = null;
			recordPanel = null;
			if (open && index == 1) {
				stylePanel = new StyleBar(this, 0);
			} else if (open && index == 4) {
				recordPanel = new RecordPanel(this, 0);
			} else if (open && index == 5) {
				menuPanel = new ColorBar(this, 0);
			}
		}
		refreshLayout();
	}

	private void openFilePanel(int type) {
		if (activePanel == null) {
			activePanel = new FilePanel(type, this, FilePanel.MODE_BROWSE, 0);
			activePanel.setBounds4(chatArea.left, chatArea.top, chatArea.width, chatArea.height);
			activePanel.drawFrame();
		}
	}

	/** The tool menu (ColorBar) cells. */
	private void onTool(int index) {
		switch (index) {
		case 0:
			TT365.mainView.showBaiduMap();
			break;
		case 1:
			sendTarget = 6;
			openFilePanel(0);
			filePanel = activePanel;
			break;
		case 2:
			TTVideo.targetChat = this;
			TT365.instance.openVideo();
			break;
		case 3:
			if (burnPanel == null) {
				burnPanel = new ChatPanel(this, session.history, null, chatArea.width);
				sendTarget = 5;
				openFilePanel(1);
			}
			break;
		case 4:
			boolean group = chatType == 1;
			int pages = ChatHistory.loadCurrentPageIndex(session.id, group) + 1;
			historyPage = new ChatHistoryPage(this, pages, session.history, 0);
			historyPage.bounds = chatArea;
			historyPage.loadPage(pages - 1);
			break;
		case 5:
			contactPicker = new ContactPicker(this);
			// The two in this chat go with the invitation and are left out of the list.
			contactPicker.extraInfo[0] = TT365.currentName;
			contactPicker.extraInfo[1] = session.name;
			contactPicker.reloadContacts();
			break;
		case 6:
			settingsPanel = new ChatSettingsPanel(this, chatType);
			break;
		default:
			break;
		}
		refreshLayout();
	}

	/** File picked in a FilePanel: 1 picture, 2 video, 3 sound, anything else a file to transfer. */
	@Override
	public final void onItem(String path, int type, boolean ctrl) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (sendTarget == 5 && burnPanel != null && type == 1) {
			sendImageFile(burnPanel.keypad, file, true);
		} else if (sendTarget == 6) {
			sendFile(file);
		} else if (type == 1) {
			sendImageFile(rightPanel, file, true);
		} else if (type == 2) {
			FilePacket video = new FilePacket();
			video.localFile = file;
			video.localName = file.getName();
			video.caption = TT365.currentName;
			video.fileInfo = new BitmapHolder();
			BitmapHolder.loadVideoThumbnail(video.fileInfo, file.getAbsolutePath(), 160, 160, 1);
			video.thumbFile = FileUtil.createTempFile("jpg");
			video.remoteName = video.thumbFile.getName();
			AnimatedImage.saveJpeg(video.fileInfo.bitmap, video.thumbFile);
			rightPanel.insertVideo(video, true);
		} else if (type == 3) {
			sendAudioFile(rightPanel, file, true);
		}
		sendTarget = 0;
	}

	@Override
	public final void onDone() {
		activePanel = null;
		filePanel = null;
		refresh();
	}

	/** Offers a file to the friend (packet 64); the transfer panel appears on the echo (65). */
	private void sendFile(File file) {
		try {
			FileInfo info = new FileInfo();
			info.path = session.name;
			info.length = System.currentTimeMillis();
			info.state = (int) file.length();
			info.name = file.getName();
			info.file = file;
			ChatManager.addFileToSendQueue(info, chatType == 4);
		} catch (ImageException e) {
			TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
		}
	}

	/** A recorded voice message goes into the input box. */
	public final void addAttachment(FileAttachment voice, boolean refresh) {
		recordPanel = null;
		recordProgress = null;
		rightPanel.insertVoice(voice, refresh);
		refreshLayout();
	}

	/** Sends the elements of one message; the raw files go along as the block's children. */
	public final void send(ArrayList blocks) {
		sendBlocks(blocks, (byte) 37);
		rightPanel.clear();
		rightPanel.invalidateView(); // the input area is drawn empty at once
		TT365.surfaceView.postEvent("TT_ChatInputE", "C"); // the text box empties too
	}

	/** Sends the pictures of the burn-after-reading panel as message 102. */
	public final void sendPictures() {
		if (burnPanel != null) {
			sendBlocks(MessageBlock.collectMessages(burnPanel.keypad), (byte) 102);
		}
	}

	private void sendBlocks(ArrayList blocks, byte type) {
		if (blocks == null || blocks.isEmpty() || dissolved) {
			return;
		}
		try {
			ArrayList files = new ArrayList();
			byte[][] elements = new byte[blocks.size()][];
			int length = 0;
			for (int i = 0; i < elements.length; i++) {
				MessageBlock block = (MessageBlock) blocks.get(i);
				// An element is its raw head and its encoded rest (the text of a text run), as UploadTask writes them.
				elements[i] = concat(block.getRaw(), block.getEncoded());
				if (block instanceof ImagePacket) {
					files.add(((ImagePacket) block).sourceFile);
				} else if (block instanceof FilePacket) {
					files.add(((FilePacket) block).thumbFile);
					files.add(((FilePacket) block).localFile);
				} else if (block instanceof ImageMessage) {
					// The echo takes the picture of a trailing link card as the first file.
					if (elements[i][2] > 0) {
						files.add(0, ((ImageMessage) block).file);
					}
				}
				length += 2 + elements[i].length;
			}
			byte[] head;
			if (chatType == 3) {
				head = concat(ByteCodec.encodeUtf8Prefixed(groupOwner), ByteCodec.encodeUtf8Prefixed(groupName));
			} else if (chatType == 1) {
				head = ByteCodec.encodeUtf8Prefixed(session.ggPid);
			} else if (chatType == 2) {
				head = concat(ByteCodec.encodeUtf8Prefixed(session.name), ByteCodec.encodeUtf8Prefixed(session.ggPid));
			} else {
				head = ByteCodec.encodeUtf8Prefixed(session.name);
			}
			if (messageSeq < 32767) {
				messageSeq++;
			} else {
				messageSeq = 1;
			}
			// chatType | target(s) | 1 byte | u16 pid | u16 nElems | u16 infoId | nElems x (u16 len | element)
			// 102 ends with the two burn delays the burn panel set (seconds to open, seconds to read).
			byte[] data = new byte[1 + head.length + 1 + 6 + length + (type == 102 ? 8 : 0)];
			int pos = 0;
			data[pos++] = (byte) (chatType == 4 ? 0 : chatType);
			System.arraycopy(head, 0, data, pos, head.length);
			pos += head.length;
			data[pos++] = 0;
			pos = put(data, pos, ByteCodec.encodeShort(messageSeq));
			pos = put(data, pos, ByteCodec.encodeShort((short) elements.length));
			pos = put(data, pos, ByteCodec.encodeShort((short) 0));
			for (int i = 0; i < elements.length; i++) {
				pos = put(data, pos, ByteCodec.encodeShort((short) elements[i].length));
				pos = put(data, pos, elements[i]);
			}
			if (type == 102) {
				put(data, put(data, pos, ByteCodec.encodeInt(ChatPanel.leftSeconds)), ByteCodec.encodeInt(ChatPanel.rightSeconds));
			}
			ChatHistory.saveSayNo(session.id, chatType == 1, messageSeq);
			if (chatType == 4) {
				Frame frame = new Frame();
				frame.kind = type;
				frame.data = data;
				frame.items = files;
				ChatManager.sendRelayMessage(frame);
			} else {
				DataBlock block = new DataBlock();
				block.type = type;
				block.data = data;
				block.children = files;
				ChatManager.sendMessage(block);
			}
		} catch (ImageException e) {
			TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static int put(byte[] dest, int pos, byte[] src) {
		System.arraycopy(src, 0, dest, pos, src.length);
		return pos + src.length;
	}

	/** Queues a received message until the stickers and files it names have arrived. */
	public final void applyPacket(Packet packet) {
		synchronized (pending) {
			pending.add(packet);
		}
	}

	public final int getPendingCount() {
		synchronized (pending) {
			return pending.size();
		}
	}

	/** A requested file from sender cannot be had: its message stops waiting for one item. */
	public final void acceptFile(String sender, Thread reader) {
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				Packet packet = (Packet) pending.get(i);
				if (packet.name.equals(sender) && (packet.items.size() > 0 || packet.children.size() > 0)) {
					if (packet.items.size() > 0) {
						packet.items.remove(0);
					} else {
						packet.children.remove(0);
					}
					break;
				}
			}
		}
		flushPending();
	}

	/** File fileName from sender arrived. */
	public final void acceptFile(String sender, String fileName, Thread reader) {
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				Packet packet = (Packet) pending.get(i);
				if (packet.items.remove(fileName) || packet.children.remove(fileName)) {
					break;
				}
			}
		}
		flushPending();
	}

	/** Shows the queued messages, oldest first, up to the first one still waiting. */
	public final void flushPending() {
		while (true) {
			Packet packet;
			synchronized (pending) {
				if (pending.isEmpty()) {
					return;
				}
				packet = (Packet) pending.get(0);
				if (packet.valid && (packet.items.size() > 0 || packet.children.size() > 0)) {
					return;
				}
				pending.remove(0);
			}
			try {
				if (chatType == 4 && packet.type == 2) {
					ServerReceiveThread.handleBurnImageBatch(packet.data);
				} else if (chatType == 4) {
					ServerReceiveThread.handleRecordBatch(packet.data);
				} else if (packet.type == 2) {
					ReceiveThread.handleImageRecord(packet.data);
				} else {
					ReceiveThread.handlePacket(packet.data);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void addTransfer(FileTransferPanel transfer) {
		synchronized (transfers) {
			transfers.add(transfer);
		}
	}

	public final FileTransferPanel findMessage(long fileId) {
		synchronized (transfers) {
			for (int i = 0; i < transfers.size(); i++) {
				FileTransferPanel transfer = (FileTransferPanel) transfers.get(i);
				if (transfer.fileId == fileId) {
					return transfer;
				}
			}
		}
		return null;
	}

	/** Turns a friend chat into a pair chat (type 3) of caller and callee. */
	public final void joinGroup(int type, String owner, String name, long id) {
		chatType = type;
		chatPanel.type = type;
		groupOwner = owner;
		groupName = name;
		groupId = id;
	}

	public final void addContact(String name, long id) {
		synchronized (members) {
			if (!members.contains(name)) {
				members.add(name);
				memberIds.add(Long.valueOf(id));
			}
		}
	}

	public final void removeContact(String name) {
		synchronized (members) {
			int index = members.indexOf(name);
			if (index >= 0) {
				members.remove(index);
				memberIds.remove(index);
			}
		}
		if (groupPanel != null) {
			groupPanel = null;
			showMembers();
		}
	}

	@Override
	public final void onItemClick(int index, String text, Object item) {
		if (listKind == 1) {
			TT365.chatFont.fontName = text;
		} else if (listKind == 2) {
			TT365.chatFont.fontSize = Integer.parseInt(text);
		}
		if (listKind != 0) {
			FontTable.clampFont(TT365.chatFont);
			ChatFontStore.saveChatFont();
			confirm(true);
		}
		listKind = 0;
		groupPanel = null;
		refresh();
	}

	/** The font bar's name or size box: its choices in the popup list, above the bar. */
	private void showChoices(int kind, String[] labels, com.tt365.util.HitBox box) {
		listKind = kind;
		groupPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
		groupPanel.labels = labels;
		groupPanel.listener = this;
		int height = Math.min(chatArea.height, labels.length * groupPanel.getRowHeight() + 4);
		groupPanel.setBounds(box.left, stylePanel.bounds.top - height, Math.max(box.width, chatArea.width / 3), height);
		groupPanel.dragging = true;
		refresh();
	}

	// --- StyleBar (font bar) ---

	@Override
	public final void showPopup(String title, int x, int y, int width, int height, boolean update) {
		TT365.mainView.showTip(title);
	}

	/** The chat font changed: later text in the input box uses it. */
	@Override
	public final boolean confirm(boolean yes) {
		if (yes) {
			rightPanel.applyStyle(TT365.chatFont);
		}
		refresh();
		return yes;
	}

	/** The size box: the sizes the chat font may take. */
	@Override
	public final void onClose() {
		String[] sizes = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = "" + (ChatLayout.minSpacing + i);
		}
		showChoices(2, sizes, stylePanel.buttons[1]);
	}

	/** The font name box: the fonts to pick from. */
	@Override
	public final void onBack() {
		showChoices(1, new String[] { "sans", "serif", "monospace" }, stylePanel.buttons[0]);
	}

	// --- stickers (TabBar) ---

	@Override
	public final boolean isOpen() {
		return stickerPanel != null;
	}

	@Override
	public final void setPage(FrameInfo page, boolean refresh) {
		FileElement sticker = new FileElement();
		sticker.title = page.name;
		sticker.file = page.file;
		sticker.header = new FrameCursor(page.image);
		sticker.widthHint = page.width;
		sticker.heightHint = page.height;
		rightPanel.insertFileElement(sticker, true);
	}

	@Override
	public final void setItem(BitmapHolder image, int index, boolean refresh) {
		CommandPacket emoticon = new CommandPacket(index);
		emoticon.attachment = image;
		emoticon.priority = ChatLayout.lineHeight;
		emoticon.channel = ChatLayout.lineHeight;
		rightPanel.insertEmoticon(emoticon, true);
	}

	@Override
	public final void close() {
		if (stickerPanel != null) {
			stickerPanel.dispose();
			stickerPanel = null;
		}
		refreshLayout();
	}

	// --- PanelHost, for the editors and panels inside ---

	@Override
	public final boolean isBusy() {
		return activePanel != null || !visible;
	}

	@Override
	public final boolean isReady() {
		return visible;
	}

	@Override
	public final byte getMode() {
		return voiceState;
	}

	/** Tells a friend that this user is typing (1) or stopped (0): 'L' p-str friend | state. */
	private void sendTyping(int state) {
		if (chatType != 0) {
			return;
		}
		try {
			byte[] peer = ByteCodec.encodeUtf8Prefixed(session.name);
			DataBlock block = new DataBlock();
			block.type = 'L';
			block.data = new byte[peer.length + 1];
			block.data[put(block.data, 0, peer)] = (byte) state;
			ChatManager.sendMessage(block);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A burn-after-reading picture was opened: the sender gets the read receipt 121 (state 3). */
	@Override
	public final void setMode(short messageId) {
		if (chatType != 0 && chatType != 2 && chatType != 4) {
			return;
		}
		try {
			byte[] peer = ByteCodec.encodeUtf8Prefixed(session.name);
			byte[] room = chatType == 2 ? ByteCodec.encodeUtf8Prefixed(session.ggPid) : new byte[0];
			byte[] data = new byte[4 + peer.length + room.length];
			int pos = put(data, 0, ByteCodec.encodeShort(messageId));
			data[pos++] = 3;
			data[pos++] = (byte) chatType;
			put(data, put(data, pos, peer), room);
			DataBlock block = new DataBlock();
			block.type = 121;
			block.data = data;
			ChatManager.sendMessage(block);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final com.tt365.util.Frame getBounds() {
		return bounds;
	}

	@Override
	public final com.tt365.util.Frame getController() {
		return chatArea;
	}

	@Override
	public final TreeNode getChatInfo() {
		return session;
	}

	/** An editor's popup menu: kept inside the window, then shown by the editor that owns it. */
	@Override
	public final void drawSprite(ScrollableList menu, int x, int y, int width, int height, boolean above) {
		int left = Math.max(bounds.left, Math.min(x - width / 2, bounds.left + bounds.width - width));
		int top = above ? y - height : y;
		top = Math.max(bounds.top, Math.min(top, bounds.top + bounds.height - height));
		menu.setBounds(left, top, width, height);
		menu.dragging = true;
		refresh();
	}

	@Override
	public final void refresh() {
		if (visible) {
			TT365.mainView.isReady2();
		}
	}

	@Override
	public final int getType() {
		return chatType;
	}

	@Override
	public final FileSavePanel getSettings() {
		return savePanel;
	}

	@Override
	public final void setSettings(FileSavePanel settings) {
		savePanel = settings;
		refresh();
	}

	/** Avatar of a message's sender: the own one, or the contact's. */
	@Override
	public final FrameCursor findUser(long senderId) {
		if (TT365.currentItem != null && senderId == TT365.currentItem.id) {
			return TreeNode.pickImage(TT365.currentItem);
		}
		return TreeNode.pickImage(session);
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return rightPanel;
	}
}
