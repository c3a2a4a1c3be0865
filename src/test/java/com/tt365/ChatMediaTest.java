package com.tt365;

import static com.tt365.ChatTest.concat;
import static com.tt365.ChatTest.pstr;
import static com.tt365.ChatTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tt365.browser.TTBrowser;
import com.tt365.capture.FrameGrid;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.VoicePlayerView;
import com.tt365.media.AudioRecorder;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;
import com.tt365.util.HitBox;
import com.tt365.util.TextStyle;

/** Chat beyond plain text (jobs 46–53): the program is user A, this test user B (as in ChatTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ChatMediaTest {
	String a;
	ChatTest.Peer peerB;
	ChatFrame chat;

	@After
	public void logOut() throws Exception {
		if (peerB != null)
			peerB.close();
		new ChatTest().logOut();
	}

	/** A and B are friends, A is logged in and has the chat window with B open. */
	void openChat() throws Exception {
		Start.launch();
		long n = System.nanoTime() % 100000;
		a = "ma" + n;
		String b = "mb" + n;
		ChatTest.register(a, "pa");
		ChatTest.register(b, "pb");
		peerB = new ChatTest.Peer(b, "pb");
		ChatTest.Peer peerA = new ChatTest.Peer(a, "pa");
		peerA.send(39, pstr(b), pstr(""), pstr("hi"), ByteCodec.encodeInt(0), ByteCodec.encodeInt(0), pstr(""), ChatTest.bstr(""), ChatTest.bstr(""));
		peerB.expect(40);
		peerB.send(42, new byte[] { 39 }, pstr(a), pstr(""));
		peerA.expect(96);
		peerA.close();
		ChatManager.shutdownThreads();
		TT365.currentName = a;
		TT365.currentDescription = "pa";
		MainMenuScreen.connect();
		until(() -> TT365.findItemInRoot(b) != null);
		chat = BackgroundScreen.activeGame = ChatManager.openChatFrame(TT365.findItemInRoot(b), 0, true);
		chat.show();
		Start.run(300);
	}

	void tap(HitBox box) throws Exception {
		Start.tap(box.left + box.width / 2, box.top + box.height / 2);
		Start.run(300);
	}

	void tap(CellView button) throws Exception {
		Start.tap(button.left + button.width / 2, button.top + button.height / 2);
		Start.run(300);
	}

	/** Taps send; returns the elements of the message B gets. */
	byte[][] sendAndReceive() throws Exception {
		tap(chat.toolPanel.sendButton);
		DataInputStream got = new DataInputStream(new ByteArrayInputStream(peerB.expect('&')));
		assertEquals(a, got.readUTF());
		got.readByte();
		got.readLong();
		byte[][] elements = new byte[got.readShort()][];
		got.readShort();
		for (int i = 0; i < elements.length; i++) {
			elements[i] = new byte[got.readShort()];
			got.readFully(elements[i]);
		}
		return elements;
	}

	/** B sends A a message of one element. */
	void receive(MessageBlock block) throws Exception {
		byte[] raw = concat(block.getRaw(), block.getEncoded());
		peerB.send(37, new byte[] { 0 }, pstr(a), new byte[] { 0 }, ByteCodec.encodeShort((short) 1), ByteCodec.encodeShort((short) 1),
				ByteCodec.encodeShort((short) 0), ByteCodec.encodeShort((short) raw.length), raw);
	}

	static int count(ChatInputEditor editor, Class<?> type) {
		int n = 0;
		synchronized (editor.elementLock) {
			for (int i = 0; i < editor.elementCount; i++)
				if (type.isInstance(editor.elements[i]))
					n++;
		}
		return n;
	}

	@Test
	public void aStickerFromTheDefaultTabIsSentAndTheFriendsStickerShows() throws Exception {
		openChat();
		tap(chat.toolPanel.buttons[2]);
		FrameGrid grid = chat.stickerPanel.defaultPage;
		Start.tap(grid.bounds.left + grid.margin + grid.cellSize / 2, grid.bounds.top + grid.margin + grid.cellSize / 2);
		Start.run(300);
		byte[][] sent = sendAndReceive();
		assertEquals(1, sent.length);
		assertEquals(MessageBlock.TYPE_COMMAND, sent[0][0]);
		int before = count(chat.leftPanel, MessageBlock.parse(sent[0]).getClass());
		receive(MessageBlock.parse(sent[0]));
		until(() -> count(chat.leftPanel, MessageBlock.parse(sent[0]).getClass()) > before);
	}

	@Test
	public void aPhotoFromAFileReachesTheFriend() throws Exception {
		openChat();
		File photo = new File(TT365.instance.getCacheDir(), "photo" + System.nanoTime() + ".png");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		chat.onItem(photo.getPath(), 1, false);
		Start.run(300);
		byte[][] sent = sendAndReceive();
		assertEquals(MessageBlock.TYPE_IMAGE_PACKET, sent[0][0]);
		DataInputStream e = new DataInputStream(new ByteArrayInputStream(sent[0], 5, sent[0].length - 5));
		assertEquals(photo.length(), e.readInt());
		String name = e.readUTF();
		peerB.send(59, pstr(a), new byte[] { 0 }, pstr(name));
		DataInputStream head = new DataInputStream(new ByteArrayInputStream(peerB.expect(60)));
		head.readByte();
		head.readUTF();
		head.readByte();
		head.readUTF();
		head.readUTF();
		byte[] bytes = new byte[head.readInt()];
		peerB.in.readFully(bytes);
		assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), bytes);
	}

	@Test
	public void aLinkFromTheFriendOpensTheBrowser() throws Exception {
		openChat();
		LinkPacket link = new LinkPacket();
		link.label = "www.example.com/x";
		link.info = new TextStyle(ChatLayout.textSize);
		receive(link);
		until(() -> count(chat.leftPanel, LinkItem.class) > 0);
		Start.run(300);
		LinkItem item = null;
		synchronized (chat.leftPanel.elementLock) {
			for (int i = 0; i < chat.leftPanel.elementCount; i++)
				if (chat.leftPanel.elements[i] instanceof LinkItem)
					item = (LinkItem) chat.leftPanel.elements[i];
		}
		int x = item.bounds.left + item.bounds.width / 2, y = item.bounds.top + item.bounds.height / 2;
		Start.tap(x, y);
		Start.run(300);
		Intent opened = shadowOf(TT365.instance).getNextStartedActivity();
		assertEquals(TTBrowser.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://www.example.com/x", opened.getStringExtra("url"));
	}

	@Test
	public void theChatIsSavedAndShownInTheHistoryPage() throws Exception {
		openChat();
		chat.rightPanel.appendText("存档一", true);
		Start.run(300);
		sendAndReceive();
		ProfilePacket answer = new ProfilePacket();
		answer.nickname = "存档二";
		answer.profile = new TextStyle(ChatLayout.textSize);
		receive(answer);
		until(() -> ChatTest.shown(chat.leftPanel).contains("存档二"));
		tap(chat.toolPanel.buttons[5]);
		tap(chat.menuPanel.buttons[4]);
		assertTrue(chat.historyPage != null);
		until(() -> ChatTest.shown(chat.historyPage.chatList).contains("存档一") && ChatTest.shown(chat.historyPage.chatList).contains("存档二"));
	}

	@Test
	public void aRecordedVoiceMessageReachesTheFriend() throws Exception {
		openChat();
		tap(chat.toolPanel.buttons[4]);
		tap(chat.historyPanel.recordButton);
		until(() -> AudioRecorder.recordedSeconds > 0);
		byte[] voice = { 35, 33, 65, 77, 82, 10, 1, 2, 3 }; // what the microphone gave (the host's recorder writes nothing)
		java.nio.file.Files.write(AudioRecorder.outputFile.toPath(), voice);
		tap(chat.historyPanel.recordButton);
		until(() -> count(chat.rightPanel, VoicePlayerView.class) == 1);
		byte[] element = sendAndReceive()[0];
		assertEquals(MessageBlock.TYPE_AUDIO, element[0]);
		assertArrayEquals(voice, Arrays.copyOfRange(element, element.length - voice.length, element.length));
	}
}
