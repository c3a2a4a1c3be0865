package com.tt365;

import static com.tt365.ChatTest.concat;
import static com.tt365.ChatTest.pstr;
import static com.tt365.ChatTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.MediaStore;

import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.capture.CaptureController;
import com.tt365.capture.ExpressionEditor;
import com.tt365.capture.StickerPanel;
import com.tt365.capture.TabBar;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatPanel;
import com.tt365.chat.frame.ChatSettingsPanel;
import com.tt365.chat.msg.BurnImageWidget;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileAttachment;
import com.tt365.chat.msg.VoicePlayerView;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.HtmlPanel;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.browser.TTBrowser;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.ImagePanel;
import com.tt365.util.ImagePreview;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.message.element.Cell;
import com.tt365.net.ChatManager;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ShowTypeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.FileSavePanel;
import com.tt365.util.ByteCodec;
import com.tt365.util.TextStyle;
import com.tt365.widget.ScrollableList;

/** The chat window's tools (jobs 45–47, 52–54): the program is user A, this test user B (as in ChatMediaTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ChatToolsTest {
	final ChatMediaTest m = new ChatMediaTest();

	@After
	public void logOut() throws Exception {
		TT365.chatFont.bold = TT365.chatFont.italic = TT365.chatFont.underline = 0; // the next test's text is plain again
		TT365.chatFont.foreColor = new ArgbColor(0, 0, 0);
		TT365.chatFont.backColor = new ArgbColor(255, 255, 255);
		new File(TT365.appDir, "TT365_ChatFont.txt").delete();
		new File(TT365.dataDir2, "showtype.txt").delete();
		ChatPanel.leftSeconds = 30;
		ChatPanel.rightSeconds = 10;
		while (TT365.removeFromQueue(0) != null)
			; // no notice waits for the next test
		TT365.openItemsMenu.hide();
		VoicePlayerView.stopPlayer(); // its animation thread ends with the player
		TabBar.selected = 0; // the stickers open on the default tab again
		for (int i = 0; i < 9 && BackgroundScreen.activeGame != null && BackgroundScreen.activeGame.visible; i++)
			BackgroundScreen.activeGame.goBack(); // the open panels close, then the chat gives the screen back
		m.logOut();
	}

	/** The style of the first character of text in the editor, or null. */
	static TextStyle styleOf(ChatInputEditor editor, String text) {
		int at = ChatTest.shown(editor).indexOf(text);
		synchronized (editor.elementLock) {
			for (int i = 0, n = 0; at >= 0 && i < editor.elementCount; i++)
				if (editor.elements[i] instanceof Cell && n++ == at)
					return editor.styles[((Cell) editor.elements[i]).index];
		}
		return null;
	}

	static void tap(int left, int top, int width, int height) throws Exception {
		Start.tap(left + width / 2, top + height / 2);
		Start.run(300);
	}

	static void tapRow(ScrollableList list, int row) throws Exception {
		Start.tap(list.bounds.left + list.bounds.width / 2, list.bounds.top + 2 + list.getRowHeight() * row + list.getRowHeight() / 2);
		Start.run(300);
	}

	@Test
	public void boldItalicUnderlinedColouredTextInAChosenFontArrivesWithItsStyleBothWays() throws Exception {
		m.openChat();
		m.tap(m.chat.toolPanel.buttons[1]); // the font bar
		until(() -> m.chat.stylePanel != null); // the touch worker handles the tap
		ChatTest.handled(); // the touch worker lays the bar out as it draws it, after making it
		for (int i = 2; i <= 4; i++)
			m.tap(m.chat.stylePanel.buttons[i]); // bold, italic, underline
		int[] colours = { 0xFFC00000, 0xFFFFFF80 };
		for (int i = 0; i < 2; i++) {
			m.tap(m.chat.stylePanel.buttons[5 + i]); // text colour, background colour: the colour picker
			until(() -> TT365View.colorPicker != null && TT365View.colorPicker.isShowing());
			TT365View.colorPicker.listener.onColorSelected(colours[i]);
			TT365View.colorPicker.dismiss();
			TT365View.colorPicker = null;
		}
		m.tap(m.chat.stylePanel.buttons[0]); // the fonts
		until(() -> m.chat.groupPanel != null);
		ChatTest.handled(); // the touch worker places the list after making it
		tapRow(m.chat.groupPanel, 2);
		until(() -> m.chat.groupPanel == null); // picked
		m.tap(m.chat.stylePanel.buttons[1]); // the sizes
		until(() -> m.chat.groupPanel != null);
		ChatTest.handled(); // the touch worker places the list after making it
		tapRow(m.chat.groupPanel, 4);
		until(() -> m.chat.groupPanel == null);
		m.chat.rightPanel.appendText("格式文字", true);
		Start.run(300);
		ProfilePacket sent = (ProfilePacket) MessageBlock.parse(m.sendAndReceive()[0]);
		assertEquals("格式文字", sent.nickname);
		TextStyle s = sent.profile;
		assertEquals("1 1 1 monospace " + (ChatLayout.minSpacing + 4) + " " + colours[0] + " " + colours[1],
				s.bold + " " + s.italic + " " + s.underline + " " + s.fontName + " " + s.fontSize + " " + s.foreColor.getArgb() + " " + s.backColor.getArgb());

		TT365.chatFont.bold = 0; // the font is kept in TT365_ChatFont.txt
		TT365.chatFont.fontName = "serif";
		ChatFontStore.loadChatFont();
		assertEquals(1, TT365.chatFont.bold);
		assertEquals("monospace", TT365.chatFont.fontName);

		ProfilePacket answer = new ProfilePacket();
		answer.nickname = "斜体回答";
		answer.profile = new TextStyle(ChatLayout.textSize);
		answer.profile.italic = 1;
		answer.profile.foreColor = new ArgbColor(0xFF0000C0, false);
		m.receive(answer);
		until(() -> ChatTest.shown(m.chat.leftPanel).contains("斜体回答"));
		TextStyle got = styleOf(m.chat.leftPanel, "斜体回答");
		assertEquals(1, got.italic);
		assertEquals(0, got.bold);
		assertEquals(0xFF0000C0, got.foreColor.getArgb());
		assertEquals(1, styleOf(m.chat.leftPanel, "格式文字").bold); // A's own text shows bold in the history
	}

	/** B's message of one element with its raw file: a burn-after-reading photo (102) with its two delays. */
	void sendBurnPhoto(File photo, int openSeconds, int readSeconds) throws Exception {
		sendPhoto(102, photo, ByteCodec.encodeInt(openSeconds), ByteCodec.encodeInt(readSeconds));
	}

	/** B's message (37, or 102 with the delays) of one photo, its raw file after the frame. */
	void sendPhoto(int type, File photo, byte[]... delays) throws Exception {
		ImagePacket image = new ImagePacket();
		image.sourceFile = photo;
		image.imageId = photo.getName();
		byte[] element = concat(image.getRaw(), image.getEncoded());
		m.peerB.send(type, new byte[] { 0 }, pstr(m.a), new byte[] { 0 }, ByteCodec.encodeShort((short) 7), ByteCodec.encodeShort((short) 1),
				ByteCodec.encodeShort((short) 0), ByteCodec.encodeShort((short) element.length), element, concat(delays));
		m.peerB.out.write(Files.readAllBytes(photo.toPath()));
	}

	static File photo(int width, int height) throws Exception {
		File photo = new File(TT365.instance.getCacheDir(), "photo" + System.nanoTime() + ".png");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return photo;
	}

	/** The burn-after-reading photo A sent (state 20, 已发送) or got, in A's history. */
	BurnImageWidget burnPhoto(boolean sent) {
		synchronized (m.chat.leftPanel.elementLock) {
			for (int i = 0; i < m.chat.leftPanel.elementCount; i++)
				if (m.chat.leftPanel.elements[i] instanceof BurnImageWidget && (((BurnImageWidget) m.chat.leftPanel.elements[i]).state == 20) == sent)
					return (BurnImageWidget) m.chat.leftPanel.elements[i];
		}
		return null;
	}

	@Test
	public void aBurnAfterReadingPhotoGoesWithItsDelaysAndBurnsAfterItIsRead() throws Exception {
		m.openChat();
		File photo = new File(TT365.instance.getCacheDir(), "burn" + System.nanoTime() + ".png");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		m.tap(m.chat.toolPanel.buttons[5]);
		until(() -> m.chat.menuPanel != null && m.chat.menuPanel.buttons[0].width > 0); // the touch worker handles the tap; laid out as it is drawn
		m.tap(m.chat.menuPanel.buttons[3]); // 阅后即焚: the burn panel and the picture picker
		until(() -> m.chat.burnPanel != null);
		ChatTest.handled(); // the touch worker sets the picture's target and places the panel after making it
		m.chat.onItem(photo.getPath(), 1, false);
		m.chat.onDone();
		ChatPanel burn = m.chat.burnPanel;
		tap(burn.burnIcons[0].left, burn.burnIcons[0].top, burn.burnIcons[0].width, burn.burnIcons[0].height); // seconds to open: 15
		until(() -> burn.picker.dragging);
		tapRow(burn.picker, 2);
		until(() -> !burn.picker.dragging);
		tap(burn.burnIcons[1].left, burn.burnIcons[1].top, burn.burnIcons[1].width, burn.burnIcons[1].height); // seconds to read: 5
		until(() -> burn.picker.dragging);
		tapRow(burn.picker, 0);
		m.tap(burn.sendButton);
		DataInputStream got = new DataInputStream(new ByteArrayInputStream(m.peerB.expect(103)));
		assertEquals(m.a, got.readUTF());
		assertEquals(0, got.readByte());
		assertEquals(15, got.readInt());
		assertEquals(5, got.readInt());
		got.readLong();
		assertEquals(1, got.readShort());
		got.readShort();
		got.skipBytes(2);
		assertEquals(MessageBlock.TYPE_IMAGE_PACKET, got.readByte());
		until(() -> m.chat.burnPanel == null);
		until(() -> burnPhoto(true) != null);

		sendBurnPhoto(photo, 20, 1); // B's burn photo: A shows it, counting down to open
		until(() -> burnPhoto(false) != null && burnPhoto(false).state == 0);
		BurnImageWidget w = burnPhoto(false);
		assertTrue(w.openSecondsLeft <= 20 && w.openSecondsLeft > 10);
		File kept = w.file;
		assertTrue(kept.exists());
		m.tap(w.openButton); // 打开: the full view, read for one second, then burned
		DataInputStream receipt;
		do { // delivered, then read
			receipt = new DataInputStream(new ByteArrayInputStream(m.peerB.expect('z')));
			assertEquals(7, receipt.readShort());
		} while (receipt.readByte() != 3);
		until(() -> w.state == 1000 && w.file == null);
		assertFalse(kept.exists());
		assertTrue(w.pendingTransfer == null);
	}

	@Test
	public void aNumberInAMessageGoesAsANumberAndDialsWhenTapped() throws Exception {
		m.openChat();
		m.chat.rightPanel.appendText("请拨13812345678", true);
		Start.run(300);
		byte[][] sent = m.sendAndReceive();
		assertEquals(2, sent.length);
		assertEquals(MessageBlock.TYPE_CONTACT, sent[1][0]);
		ContactPacket number = (ContactPacket) MessageBlock.parse(sent[1]);
		assertEquals("13812345678", number.label);
		m.receive(number);
		until(() -> ChatMediaTest.count(m.chat.leftPanel, CallItem.class) > 1);
		Start.run(300);
		CallItem item = null;
		synchronized (m.chat.leftPanel.elementLock) {
			for (int i = 0; i < m.chat.leftPanel.elementCount; i++)
				if (m.chat.leftPanel.elements[i] instanceof CallItem)
					item = (CallItem) m.chat.leftPanel.elements[i];
		}
		tap(item.bounds.left, item.bounds.top, item.bounds.width, item.bounds.height);
		until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null); // the touch worker handles the tap
		Intent call = shadowOf(TT365.instance).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13812345678", call.getDataString());
	}

	@Test
	public void theFriendsLinkCardShowsItsTitleAndOpensThePageWhenTapped() throws Exception {
		m.openChat();
		ImageMessage card = new ImageMessage();
		card.url = "www.example.com/card";
		card.title = "名片标题";
		card.summary = "摘要";
		card.description = "card.jpg";
		m.receive(card);
		until(() -> ChatMediaTest.count(m.chat.leftPanel, HtmlPanel.class) > 0);
		Start.run(300);
		HtmlPanel item = null;
		synchronized (m.chat.leftPanel.elementLock) {
			for (int i = 0; i < m.chat.leftPanel.elementCount; i++)
				if (m.chat.leftPanel.elements[i] instanceof HtmlPanel)
					item = (HtmlPanel) m.chat.leftPanel.elements[i];
		}
		assertEquals("www.example.com/card 名片标题 摘要 card.jpg", item.message.url + " " + item.message.title + " " + item.message.summary + " " + item.message.description);
		assertEquals("名片标题", String.join("", item.lines)); // drawn on the card
		tap(item.bounds.left, item.bounds.top, item.bounds.width, item.bounds.height);
		until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null); // the touch worker handles the tap
		Intent opened = shadowOf(TT365.instance).getNextStartedActivity();
		assertEquals(TTBrowser.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://www.example.com/card", opened.getStringExtra("url"));
		TTBrowser browser = Robolectric.buildActivity(TTBrowser.class, opened).setup().get();
		TTBrowser.openEditor(0); // sent on from the browser, the page goes as the same card
		assertEquals("http://www.example.com/card 名片标题 摘要 card.jpg", TTBrowser.saveRequest.url + " " + TTBrowser.saveRequest.title + " "
				+ TTBrowser.saveRequest.summary + " " + TTBrowser.saveRequest.description);
		browser.closeBrowser();
	}

	static ProfilePacket text(String s) {
		ProfilePacket p = new ProfilePacket();
		p.nickname = s;
		p.profile = new TextStyle(ChatLayout.textSize);
		return p;
	}

	@Test
	public void theSettingsSwitchTheDisplayStyleAndStopKeepingTheHistory() throws Exception {
		m.openChat();
		m.receive(text("还存着"));
		until(() -> ChatTest.shown(m.chat.leftPanel).contains("还存着"));
		byte style = ChatFrame.voiceState;
		m.tap(m.chat.toolPanel.buttons[5]);
		until(() -> m.chat.menuPanel != null && m.chat.menuPanel.buttons[0].width > 0); // the touch worker handles the tap; laid out as it is drawn
		m.tap(m.chat.menuPanel.buttons[6]); // 设置
		until(() -> m.chat.settingsPanel != null);
		ChatTest.handled(); // the touch worker places the panel after making it
		ChatSettingsPanel settings = m.chat.settingsPanel;
		m.tap(settings.regions[1 - style]); // the other display style (normal or SMS)
		m.tap(settings.regions[2]); // keep the history: off
		tap(settings.bounds.left, settings.bounds.top + settings.bounds.height - ChatLayout.lineHeight * 2, settings.bounds.width, ChatLayout.lineHeight * 2); // 确定
		until(() -> m.chat.settingsPanel == null);
		assertEquals(1 - style, ChatFrame.voiceState);
		assertEquals(1 - style, ShowTypeStore.readShowType()); // kept for the next start
		assertEquals(0, m.chat.session.history.quota);
		m.receive(text("不存了"));
		until(() -> ChatTest.shown(m.chat.leftPanel).contains("不存了"));
		m.tap(m.chat.menuPanel.buttons[4]); // 历史: the first message only
		until(() -> m.chat.historyPage != null);
		until(() -> ChatTest.shown(m.chat.historyPage.chatList).contains("还存着"));
		assertFalse(ChatTest.shown(m.chat.historyPage.chatList).contains("不存了"));
	}

	@Test
	public void theOpenItemsMenuAndTheChatTitlesBadgeSwitchBetweenTheChatsWaiting() throws Exception {
		m.openChat();
		ChatFrame withB = m.chat;
		withB.goBack(); // A is on the contact list
		Start.run(300);
		m.receive(text("B的消息"));
		until(() -> TT365.getOpenItemCount() == 1);
		byte[] raw = concat(text("C的消息").getRaw(), text("C的消息").getEncoded());
		m.peerC.send(37, new byte[] { 0 }, pstr(m.a), new byte[] { 0 }, ByteCodec.encodeShort((short) 1), ByteCodec.encodeShort((short) 1),
				ByteCodec.encodeShort((short) 0), ByteCodec.encodeShort((short) raw.length), raw);
		until(() -> TT365.getOpenItemCount() == 2);
		Start.run(300);
		PlazaTest.tapBadge(); // the menu of both
		until(() -> TT365.openItemsMenu.visible); // the touch worker handles the tap
		MessageListView menu = TT365.openItemsMenu.list;
		Start.run(300);
		DisplayShadow.save("target/chat-badge-list.png");
		boolean named = false; // the row's white name starts after a default avatar of the row's size, not under a 150-pixel one
		for (int x = menu.bounds.left + 5 + menu.rowHeight; x < menu.bounds.left + 35 + menu.rowHeight; x++)
			for (int y = menu.bounds.top + 2; y < menu.bounds.top + 2 + menu.rowHeight; y++)
				named |= (DisplayShadow.screen.getPixel(x, y) & 0xC0C0C0) == 0xC0C0C0;
		assertTrue("the name shows beside a row-sized avatar", named);
		Start.tap(menu.bounds.left + menu.bounds.width / 2, menu.bounds.top + 2 + menu.rowHeight * 3 / 2); // C's chat
		until(() -> TT365.getOpenItemCount() == 1 && BackgroundScreen.activeGame != withB && BackgroundScreen.activeGame.visible);
		ChatFrame withC = BackgroundScreen.activeGame;
		assertEquals(m.c, withC.session.name);
		assertTrue(withC.visible);
		assertTrue(ChatTest.shown(withC.leftPanel).contains("C的消息"));
		assertEquals(1, TT365.getOpenItemCount());
		until(() -> TT365.countBadge.y < withC.chatArea.top); // the badge is laid out in C's title as the title is drawn
		PlazaTest.tapBadge(); // the badge in C's title: B's chat
		until(() -> TT365.getOpenItemCount() == 0 && BackgroundScreen.activeGame == withB && withB.visible && !withC.visible);
		assertTrue(ChatTest.shown(withB.leftPanel).contains("B的消息"));
		assertEquals(0, TT365.getOpenItemCount());
	}

	@Test
	public void aCustomStickerIsMadeFromAPhotoSizedAndSavedAndAtMostSixGoInAMessage() throws Exception {
		m.openChat();
		m.tap(m.chat.toolPanel.buttons[2]); // stickers, 自创 tab, 编辑, 创建
		until(() -> m.chat.stickerPanel != null); // the touch worker handles the tap
		ChatTest.handled(); // the touch worker lays the tabs out as it draws them, after making them
		m.tap(m.chat.stickerPanel.tabRects[1]);
		StickerPanel mine = m.chat.stickerPanel.customPage;
		until(() -> TabBar.selected == 1 && mine.editButton.width > 0); // the 自创 tab, laid out as it is drawn
		int before = mine.items.length;
		m.tap(mine.editButton);
		until(() -> mine.editing);
		m.tap(mine.createButton);
		until(() -> mine.pendingTouch != null);
		ChatTest.handled(); // the touch worker lays the capture screen out after making it
		CaptureController capture = mine.pendingTouch;
		ExpressionEditor editor = capture.panel;
		m.tap(editor.takeButton); // 拍照: the camera's picture comes back
		until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null);
		Intent camera = shadowOf(TT365.instance).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (java.io.OutputStream o = TT365.instance.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(TT365.instance).receiveResult(camera, Activity.RESULT_OK, null);
		until(() -> editor.animation != null);
		Start.run(300);
		m.tap(editor.valueBoxes[0]); // the width: 22
		until(() -> editor.popupMenu != null && editor.popupMenu.dragging);
		tapRow(editor.popupMenu, 0);
		until(() -> editor.widthValue == 22);
		assertEquals(22, editor.widthValue);
		m.tap(editor.saveButton);
		until(() -> mine.items.length == before + 1);
		assertEquals(before + 1, mine.items.length);
		File saved = null;
		for (int i = 0; i < mine.items.length; i++)
			if (saved == null || mine.items[i].file.lastModified() > saved.lastModified())
				saved = mine.items[i].file;
		assertEquals(TT365.biaoqsDir, saved.getParentFile());
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(22 + "x" + editor.heightValue, picture.getWidth() + "x" + picture.getHeight());
		m.tap(editor.cancelButton);
		m.tap(mine.finishButton);
		ChatTest.handled(); // 取消 and 结束编辑 are handled before the panel closes
		m.chat.close();

		for (int n = 0; n < 7; n++) { // the sticker seven times: the seventh is refused
			m.tap(m.chat.toolPanel.buttons[2]);
			until(() -> m.chat.stickerPanel != null);
			ChatTest.handled(); // the touch worker lays the tabs out as it draws them, after making them
			StickerPanel page = m.chat.stickerPanel.customPage;
			for (int i = 0; i < page.items.length; i++)
				if (page.items[i].file.equals(saved))
					tap(page.items[i].state.left, page.items[i].state.top, page.items[i].state.width, page.items[i].state.height);
		}
		until(() -> ChatMediaTest.count(m.chat.rightPanel, FileElement.class) == 6);
		assertEquals(6, ChatMediaTest.count(m.chat.rightPanel, FileElement.class));
		byte[][] sent = m.sendAndReceive();
		assertEquals(6, sent.length);
		for (byte[] e : sent)
			assertEquals(MessageBlock.TYPE_FILE_ELEMENT, e[0]);
		until(() -> ChatMediaTest.count(m.chat.leftPanel, FileElement.class) == 6); // A's history shows them
		String name = ((FileElement) MessageBlock.parse(sent[0])).fileName;
		m.peerB.send(48, pstr(m.a), new byte[] { 0 }, pstr(name)); // B asks A for the sticker
		DataInputStream got = new DataInputStream(new ByteArrayInputStream(m.peerB.expect(49)));
		assertEquals(1, got.readByte());
		assertEquals(m.a, got.readUTF());
		got.readByte();
		assertEquals(name, got.readUTF());
		got.readLong();
		byte[] bytes = new byte[got.readInt()];
		got.readFully(bytes);
		assertArrayEquals(Files.readAllBytes(saved.toPath()), bytes);
	}

	/** Taps the voice message's bubble away from its play area: its menu opens. */
	static void openMenu(VoicePlayerView v) throws Exception {
		int x = v.durationBounds.containsPoint(v.bounds.left + 3, v.bounds.top + v.bounds.height / 2) ? v.bounds.left + v.bounds.width - 3 : v.bounds.left + 3;
		Start.tap(x, v.bounds.top + v.bounds.height / 2);
		Start.run(300);
		until(() -> v.menu != null && v.menu.dragging); // the touch worker handles the tap
	}

	@Test
	public void theFriendsVoiceMessagePlaysThroughTheSpeakerOrTheEarpieceAndIsSaved() throws Exception {
		m.openChat();
		byte[] voice = { 35, 33, 65, 77, 82, 10, 9, 8, 7 };
		File recorded = new File(TT365.instance.getCacheDir(), "v" + System.nanoTime() + ".amr");
		Files.write(recorded.toPath(), voice);
		FileAttachment sound = new FileAttachment();
		sound.file = recorded;
		m.receive(sound);
		until(() -> ChatMediaTest.count(m.chat.leftPanel, VoicePlayerView.class) == 1);
		Start.run(300);
		VoicePlayerView v = null;
		synchronized (m.chat.leftPanel.elementLock) {
			for (int i = 0; i < m.chat.leftPanel.elementCount; i++)
				if (m.chat.leftPanel.elements[i] instanceof VoicePlayerView)
					v = (VoicePlayerView) m.chat.leftPanel.elements[i];
		}
		AudioManager audio = (AudioManager) TT365.instance.getSystemService(Context.AUDIO_SERVICE);
		openMenu(v);
		tapRow(v.menu, 1); // 扬声器模式
		until(() -> audio.isSpeakerphoneOn());
		tapRow(v.menu, 2); // 听筒模式
		until(() -> !audio.isSpeakerphoneOn());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		tapRow(v.menu, 0); // 播放
		VoicePlayerView voice0 = v;
		until(() -> voice0.playing);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(VoicePlayerView.player).getState());
		assertArrayEquals(voice, Files.readAllBytes(v.file.file.toPath()));
		openMenu(v);
		tapRow(v.menu, 3); // 另存为: the save panel, then its 保存 to the place it shows
		until(() -> m.chat.savePanel != null);
		m.tap(m.chat.savePanel.saveButton);
		until(() -> new File(FileSavePanel.currentDir, FileSavePanel.inputName).length() == voice.length);
		assertArrayEquals(voice, Files.readAllBytes(new File(FileSavePanel.currentDir, FileSavePanel.inputName).toPath()));
	}

	@Test
	public void theFriendsPhotoIsShownFullAndSavedAs() throws Exception {
		m.openChat();
		File sent = photo(64, 48);
		sendPhoto(37, sent);
		until(() -> ChatMediaTest.count(m.chat.leftPanel, ImagePanel.class) == 1);
		Start.run(300);
		ImagePanel got = null;
		synchronized (m.chat.leftPanel.elementLock) {
			for (int i = 0; i < m.chat.leftPanel.elementCount; i++)
				if (m.chat.leftPanel.elements[i] instanceof ImagePanel)
					got = (ImagePanel) m.chat.leftPanel.elements[i];
		}
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.source.sourceFile.toPath()));
		tap(got.bounds.left, got.bounds.top, got.bounds.width, got.bounds.height);
		ImagePanel photo = got;
		until(() -> photo.menu != null && photo.menu.dragging); // the touch worker handles the tap
		tapRow(got.menu, 0); // 全图
		until(() -> TT365View.overlay instanceof ImagePreview);
		TT365View.popOverlay(true);
		Start.run(300);
		tap(got.bounds.left, got.bounds.top, got.bounds.width, got.bounds.height);
		until(() -> photo.menu.dragging);
		tapRow(got.menu, 1); // 另存为: the save panel, then its 保存 to the place it shows
		until(() -> m.chat.savePanel != null);
		m.tap(m.chat.savePanel.saveButton);
		until(() -> new File(FileSavePanel.currentDir, FileSavePanel.inputName).length() == sent.length());
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(FileSavePanel.currentDir, FileSavePanel.inputName).toPath()));
	}

	/** The painted line of the history or input box that holds the text: its left, middle and right. */
	static int[] lineOf(ChatInputEditor editor, String text) {
		synchronized (editor.elementLock) {
			for (int n = 0; n <= editor.lineIndex; n++) {
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < editor.lines[n].size; i++)
					if (editor.lines[n].items[i] instanceof Cell)
						s.append(((Cell) editor.lines[n].items[i]).symbol);
				if (s.toString().contains(text))
					return new int[] { editor.lines[n].mark, editor.lines[n].depth + editor.lines[n].height / 2,
							editor.lines[n].mark + (int) editor.lines[n].ratio };
			}
		}
		return null;
	}

	@Test
	public void textCopiedFromTheHistoryIsPastedIntoTheInputAndSent() throws Exception {
		m.openChat();
		m.receive(text("抄这一句"));
		until(() -> ChatTest.shown(m.chat.leftPanel).contains("抄这一句"));
		Start.run(300);
		int[] line = lineOf(m.chat.leftPanel, "抄这一句");
		long now = SystemClock.uptimeMillis(); // a finger drawn along the line, held, then lifted: the history's menu
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, line[0] + 1, line[1], 0));
		Start.run(100);
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, line[2] - 1, line[1], 0));
		Start.run(600);
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, line[2] - 1, line[1], 0));
		until(() -> m.chat.leftPanel.editMenu != null && m.chat.leftPanel.editMenu.dragging); // the touch worker handles the touches
		DisplayShadow.save("target/chat-copy.png");
		tapRow(m.chat.leftPanel.editMenu, 0); // 复制
		until(() -> !m.chat.leftPanel.editMenu.dragging);
		tap(m.chat.rightPanel.bounds.left, m.chat.rightPanel.bounds.top, m.chat.rightPanel.bounds.width, m.chat.rightPanel.bounds.height);
		until(() -> m.chat.rightPanel.pasteMenu != null && m.chat.rightPanel.pasteMenu.dragging); // the input's menu
		DisplayShadow.save("target/chat-paste.png");
		tapRow(m.chat.rightPanel.pasteMenu, 0); // 粘贴
		until(() -> ChatTest.shown(m.chat.rightPanel).length() > 0);
		assertEquals("抄这一句", ChatTest.shown(m.chat.rightPanel));
		byte[][] sent = m.sendAndReceive();
		assertEquals("抄这一句", ((ProfilePacket) MessageBlock.parse(sent[0])).nickname);
	}

	/** Typed text is sent, the box empties for the next text; after 关闭 and 离去 the typed password logs in, round after round. */
	@Test
	public void theTypedTextLeavesTheBoxWhenSentAndTheBoxLeavesWithTheChat() throws Exception {
		m.openChat();
		for (int round = 0; round < 3; round++) {
			tap(m.chat.rightPanel.bounds.left, m.chat.rightPanel.bounds.top, m.chat.rightPanel.bounds.width, m.chat.rightPanel.bounds.height);
			ChatTest.handled();
			for (String said : new String[] { "第" + "一二三".charAt(round) + "轮", "再见" }) {
				Start.type(said);
				assertEquals(said, ChatTest.shown(m.chat.rightPanel));
				assertEquals(said, ((ProfilePacket) MessageBlock.parse(m.sendAndReceive()[0])).nickname);
				until(() -> TT365.chatInput.getText().length() == 0); // the box is empty for the next text
			}
			m.tap(m.chat.chatPanel.closeButton); // 关闭
			AccountTest.plazaMenu(3); // 离去
			AccountTest.login(m.a, "pa");
			assertEquals("the typed password logs in", 2, TT365View.getMode());
			until(() -> TT365.findItemInRoot(m.b) != null);
			m.chat = BackgroundScreen.activeGame = ChatManager.openChatFrame(TT365.findItemInRoot(m.b), 0, true);
			m.chat.show();
			Start.run(300);
		}
	}

	/** The size picked first in a run is the size sent, and its box keeps showing it. */
	@Test
	public void theFirstSizePickedIsTheSizeSent() throws Exception {
		m.openChat();
		TT365.flagCY = false; // as a started program has it: no text typed yet (earlier tests in this JVM typed)
		m.tap(m.chat.toolPanel.buttons[1]); // the font bar
		until(() -> m.chat.stylePanel != null);
		ChatTest.handled(); // the touch worker lays the bar out as it draws it, after making it
		com.tt365.util.HitBox box = m.chat.stylePanel.buttons[1];
		m.tap(box); // the sizes
		until(() -> m.chat.groupPanel != null);
		ChatTest.handled(); // the touch worker places the list after making it
		tapRow(m.chat.groupPanel, 2);
		until(() -> m.chat.groupPanel == null);
		Bitmap picked = Bitmap.createBitmap(DisplayShadow.screen, box.left, box.top, box.width, box.height);
		tap(m.chat.rightPanel.bounds.left, m.chat.rightPanel.bounds.top, m.chat.rightPanel.bounds.width, m.chat.rightPanel.bounds.height);
		ChatTest.handled();
		Start.type("字号");
		TextStyle sent = ((ProfilePacket) MessageBlock.parse(m.sendAndReceive()[0])).profile;
		assertEquals("the friend's size", ChatLayout.minSpacing + 2, sent.fontSize);
		m.tap(box); // the sizes again: the bar is drawn anew
		until(() -> m.chat.groupPanel != null);
		DisplayShadow.save("target/chat-first-size.png");
		assertTrue("the box shows the picked size", picked.sameAs(Bitmap.createBitmap(DisplayShadow.screen, box.left, box.top, box.width, box.height)));
	}

	@Test
	public void aMessageWhileTheProgramIsInTheBackgroundShowsInTheStatusBarAndSounds() throws Exception {
		m.openChat();
		StringBuffer log = ChatTest.log();
		TT365.instance.onStop(); // the user left the program
		m.receive(text("后台来信"));
		NotificationManager bar = (NotificationManager) TT365.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(bar).size() == 1);
		until(() -> AudioPlayerThread.player1 != null && shadowOf(AudioPlayerThread.player1).getSourceResId() == R.raw.bird0
				&& shadowOf(AudioPlayerThread.player1).getState() == ShadowMediaPlayer.State.STARTED); // the friend's alert sound
		assertFalse(log.toString().contains("NullPointerException"));
		Notification shown = shadowOf(bar).getAllNotifications().get(0);
		assertEquals(m.b, shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("后台来信"));
		TT365.instance.onStart();
		m.receive(text("前台来信")); // in front again: no more
		until(() -> ChatTest.shown(m.chat.leftPanel).contains("前台来信"));
		assertEquals(1, shadowOf(bar).size());
	}

	/** What the display shows of the chat's input area. */
	static Bitmap drawn(ChatInputEditor input) {
		return Bitmap.createBitmap(DisplayShadow.screen, input.bounds.left, input.bounds.top, input.bounds.width, input.bounds.height);
	}

	/** The rightmost column where two drawings differ, or -1. */
	static int lastDiffering(Bitmap a, Bitmap b) {
		for (int x = a.getWidth() - 1; x >= 0; x--)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					return x;
		return -1;
	}

	/** 发送 draws the input area empty at once, and the next text shows there alone. */
	@Test
	public void theSentTextLeavesTheDrawnInputAtOnce() throws Exception {
		m.openChat();
		ChatInputEditor input = m.chat.rightPanel;
		tap(input.bounds.left, input.bounds.top, input.bounds.width, input.bounds.height);
		ChatTest.handled();
		Bitmap empty = drawn(input);
		Start.type("一句长长的话");
		until(() -> lastDiffering(drawn(input), empty) >= 0); // the text is drawn
		int longEnd = lastDiffering(drawn(input), empty);
		m.sendAndReceive();
		ChatTest.handled(); // the tap on 发送 is handled
		assertEquals("the input area is drawn empty", -1, lastDiffering(drawn(input), empty));
		Start.type("短");
		until(() -> lastDiffering(drawn(input), empty) >= 0);
		assertTrue("only the new text is drawn", lastDiffering(drawn(input), empty) < longEnd);
	}

	/** A tap on the input's top edge, above its typed line, leaves the caret there: the next text follows the old. */
	@Test
	public void aTapAboveTheTypedLineKeepsTheCaretForTheNextText() throws Exception {
		m.openChat();
		ChatInputEditor input = m.chat.rightPanel;
		tap(input.bounds.left, input.bounds.top, input.bounds.width, input.bounds.height);
		ChatTest.handled();
		Bitmap empty = drawn(input);
		Start.type("你好");
		until(() -> lastDiffering(drawn(input), empty) >= 0); // the text is drawn
		Start.tap(input.bounds.left + input.bounds.width / 2, input.bounds.top + 1);
		ChatTest.handled();
		Start.type("吗");
		assertEquals("你好吗", ChatTest.shown(input));
	}
}
