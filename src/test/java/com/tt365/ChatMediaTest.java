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
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tt365.browser.TTBrowser;
import com.tt365.capture.FrameGrid;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.FileTransferPanel;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.chat.msg.VoicePlayerView;
import com.tt365.chess3.XiangqiRoomTest;
import com.tt365.filetree.TreeNode;
import com.tt365.media.AudioRecorder;
import com.tt365.net.ChatManager;
import com.tt365.net.ContactPicker;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.HitBox;
import com.tt365.util.StreamUtils;
import com.tt365.util.TextStyle;
import com.tt365.widget.ScrollableList;

/** Chat beyond plain text (jobs 46–53): the program is user A, this test user B (as in ChatTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ChatMediaTest {
	public String a;
	public ChatTest.Peer peerB;
	public ChatFrame chat;
	public String b, c;
	public ChatTest.Peer peerC;
	/** B's connection to the chat file service. */
	Socket side;
	/** The message id of the last message B got. */
	short pid;

	@After
	public void logOut() throws Exception {
		if (peerB != null)
			peerB.close();
		if (peerC != null)
			peerC.close();
		if (side != null)
			side.close();
		new ChatTest().logOut();
	}

	/** A's friends are B and C, A is logged in and has the chat window with B open. */
	public void openChat() throws Exception {
		Start.launch();
		long n = System.nanoTime() % 100000;
		a = "ma" + n;
		b = "mb" + n;
		c = "mc" + n;
		ChatTest.register(a, "pa");
		ChatTest.Peer peerA = new ChatTest.Peer(a, "pa");
		for (String friend : new String[] { b, c }) {
			ChatTest.register(friend, "pb");
			ChatTest.Peer peer = new ChatTest.Peer(friend, "pb");
			peerA.send(39, pstr(friend), pstr(""), pstr("hi"), ByteCodec.encodeInt(0), ByteCodec.encodeInt(0), pstr(""), ChatTest.bstr(""), ChatTest.bstr(""));
			peer.expect(40);
			peer.send(42, new byte[] { 39 }, pstr(a), pstr(""));
			peer.expect(10); // the friend's list with A: the friendship is kept
			if (peerB == null)
				peerB = peer;
			else
				peerC = peer;
		}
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

	public void tap(HitBox box) throws Exception {
		Start.tap(box.left + box.width / 2, box.top + box.height / 2);
		Start.run(300);
	}

	void tap(CellView button) throws Exception {
		Start.tap(button.left + button.width / 2, button.top + button.height / 2);
		Start.run(300);
	}

	/** Taps send; returns the elements of the message B gets. */
	public byte[][] sendAndReceive() throws Exception {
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
		got.readLong();
		pid = got.readShort();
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
		until(() -> chat.stickerPanel != null && chat.stickerPanel.defaultPage.bounds.width > 0); // opened by the touch worker, then laid out
		ChatTest.handled(); // the touch worker draws the grid after laying it out
		FrameGrid grid = chat.stickerPanel.defaultPage;
		Start.run(300);
		DisplayShadow.save("target/chat-sticker-grid.png");
		HashSet<Integer> shown = new HashSet<>(); // the middle of each whole cell drawn: a shape of a colour of its own
		int cells = 0;
		for (int y = grid.bounds.top + grid.margin; y + grid.cellSize <= grid.bounds.top + grid.bounds.height; y += grid.cellSize + grid.gap)
			for (int x = grid.bounds.left + grid.margin, column = 0; column < grid.columns && cells < grid.frameTotal; x += grid.cellSize + grid.gap, column++, cells++)
				shown.add(DisplayShadow.screen.getPixel(x + grid.cellSize / 2, y + grid.cellSize / 2));
		shown.remove(Color.WHITE); // the cell's ground
		assertEquals("cells showing stickers of their own", cells, shown.size());
		int sticker = DisplayShadow.screen.getPixel(grid.bounds.left + grid.margin + grid.cellSize / 2, grid.bounds.top + grid.margin + grid.cellSize / 2);
		Start.tap(grid.bounds.left + grid.margin + grid.cellSize / 2, grid.bounds.top + grid.margin + grid.cellSize / 2);
		Start.run(300);
		byte[][] sent = sendAndReceive();
		assertEquals(1, sent.length);
		assertEquals(MessageBlock.TYPE_COMMAND, sent[0][0]);
		int before = count(chat.leftPanel, MessageBlock.parse(sent[0]).getClass());
		receive(MessageBlock.parse(sent[0]));
		until(() -> count(chat.leftPanel, MessageBlock.parse(sent[0]).getClass()) > before);
		Start.run(300);
		DisplayShadow.save("target/chat-sticker-sent.png");
		int middle = chat.leftPanel.bounds.left + chat.leftPanel.bounds.width / 2;
		assertWhole("the friend's", sticker, chat.leftPanel.bounds.left, middle);
		assertWhole("mine", sticker, middle, chat.leftPanel.bounds.left + chat.leftPanel.bounds.width);
	}

	/** The sticker's colour covers a whole cell's shape (at least 3/4 of a line each way) between x left and right of the history. */
	void assertWhole(String whose, int colour, int left, int right) {
		int x0 = right, x1 = left, y0 = Integer.MAX_VALUE, y1 = 0;
		for (int x = left; x < right; x++)
			for (int y = chat.leftPanel.bounds.top; y < chat.leftPanel.bounds.top + chat.leftPanel.bounds.height; y++)
				if (DisplayShadow.screen.getPixel(x, y) == colour) {
					x0 = Math.min(x0, x);
					x1 = Math.max(x1, x);
					y0 = Math.min(y0, y);
					y1 = Math.max(y1, y);
				}
		assertTrue(whose + " sticker drawn whole: " + (x1 - x0 + 1) + "x" + (y1 - y0 + 1), x1 - x0 + 1 >= ChatLayout.lineHeight * 3 / 4 && y1 - y0 + 1 >= ChatLayout.lineHeight * 3 / 4);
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
		until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null);
		Intent opened = shadowOf(TT365.instance).getNextStartedActivity();
		assertEquals(TTBrowser.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://www.example.com/x", opened.getStringExtra("url"));
	}

	/** An address typed without http:// goes to the friend as that link, its first letter with it. */
	@Test
	public void anAddressTypedInAMessageGoesAsThatLink() throws Exception {
		openChat();
		ChatToolsTest.tap(chat.rightPanel.bounds.left, chat.rightPanel.bounds.top, chat.rightPanel.bounds.width, chat.rightPanel.bounds.height);
		ChatTest.handled();
		Start.box().onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("看看hao123.com", 1); // as the soft keyboard types
		Start.run(300);
		byte[][] sent = sendAndReceive();
		assertEquals(2, sent.length);
		assertEquals("看看", ((ProfilePacket) MessageBlock.parse(sent[0])).nickname);
		assertEquals("hao123.com", ((LinkPacket) MessageBlock.parse(sent[1])).label);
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
		until(() -> chat.menuPanel != null && chat.menuPanel.buttons[5].width > 0); // the tool menu, drawn
		tap(chat.menuPanel.buttons[4]);
		until(() -> chat.historyPage != null);
		until(() -> ChatTest.shown(chat.historyPage.chatList).contains("存档一") && ChatTest.shown(chat.historyPage.chatList).contains("存档二"));
	}

	@Test
	public void aRecordedVoiceMessageReachesTheFriend() throws Exception {
		openChat();
		tap(chat.toolPanel.buttons[4]);
		until(() -> chat.recordPanel != null && chat.recordPanel.recordButton.width > 0);
		tap(chat.recordPanel.recordButton);
		until(() -> AudioRecorder.recordedSeconds > 0);
		byte[] voice = { 35, 33, 65, 77, 82, 10, 1, 2, 3 }; // what the microphone gave (the host's recorder writes nothing)
		java.nio.file.Files.write(AudioRecorder.outputFile.toPath(), voice);
		tap(chat.recordPanel.recordButton);
		until(() -> count(chat.rightPanel, VoicePlayerView.class) == 1);
		byte[] element = sendAndReceive()[0];
		assertEquals(MessageBlock.TYPE_AUDIO, element[0]);
		assertArrayEquals(voice, Arrays.copyOfRange(element, element.length - voice.length, element.length));
	}

	static DataInputStream in(byte[] payload) {
		return new DataInputStream(new ByteArrayInputStream(payload));
	}

	static byte[] l(long v) {
		return ByteCodec.encodeLong(v);
	}

	/** B's request to the chat file service (/tt365/weibo, as FileUploadThread and FileDownloader): op | u16 length | body, data; returns the answer. */
	byte[] fileService(int op, byte[] body, byte[] data) throws Exception {
		if (side == null) {
			side = new Socket(InetAddress.getLoopbackAddress(), ChatTest.PORT);
			side.setSoTimeout(20000);
			side.getOutputStream().write("GET /tt365/weibo HTTP/1.1\r\n\r\n".getBytes());
			StreamUtils.skipLine(side.getInputStream());
			assertArrayEquals(new byte[] { '}', 2, 0 }, Arrays.copyOf(fileService(2, concat(ChatTest.shuf(b), ChatTest.shuf("pb")), new byte[0]), 3));
		}
		side.getOutputStream().write(concat(new byte[] { (byte) op }, ByteCodec.encodeUnsignedShort(body.length), body, data));
		DataInputStream got = new DataInputStream(side.getInputStream());
		byte[] answer = new byte[got.readUnsignedShort()];
		got.readFully(answer);
		return answer;
	}

	/** The header of A's message with the given id in the history. */
	TextInputMessage header(short id) {
		synchronized (chat.leftPanel.elementLock) {
			for (int i = 0; i < chat.leftPanel.elementCount; i++)
				if (chat.leftPanel.elements[i] instanceof TextInputMessage && ((TextInputMessage) chat.leftPanel.elements[i]).column == id)
					return (TextInputMessage) chat.leftPanel.elements[i];
		}
		return null;
	}

	Bitmap title() {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		chat.chatPanel.drawTitle(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void typingAndDeliveredAndReadReceiptsReachTheOtherSide() throws Exception {
		openChat();
		tap(chat.toolPanel.buttons[0]); // the keyboard: A types
		DataInputStream typing = in(peerB.expect('L'));
		assertEquals(a, typing.readUTF());
		assertEquals(1, typing.readByte());
		Bitmap idle = title();
		peerB.send('L', pstr(a), new byte[] { 1 });
		until(() -> chat.chatPanel.state == 1);
		assertFalse(idle.sameAs(title())); // 正在输入...

		chat.rightPanel.appendText("回执", true);
		Start.run(300);
		sendAndReceive();
		until(() -> header(pid) != null);
		peerB.send(121, ByteCodec.encodeShort(pid), new byte[] { 2, 0 }, pstr(a)); // delivered
		until(() -> header(pid).mode == 2);
		peerB.send(121, ByteCodec.encodeShort(pid), new byte[] { 3, 0 }, pstr(a)); // read
		until(() -> header(pid).mode == 3);

		ProfilePacket answer = new ProfilePacket();
		answer.nickname = "好";
		answer.profile = new TextStyle(ChatLayout.textSize);
		receive(answer);
		DataInputStream receipt = in(peerB.expect('z'));
		assertEquals(1, receipt.readShort());
		assertTrue(receipt.readByte() >= 2);
		assertEquals(0, receipt.readByte());
		assertEquals(a, receipt.readUTF());
		assertEquals(0, chat.chatPanel.state); // the message ends the typing
	}

	@Test
	public void aFileOfferedToTheFriendGoesThroughTheFileServiceWhenAcceptedAndStopsWhenRefused() throws Exception {
		openChat();
		byte[] content = new byte[30000];
		new Random(1).nextBytes(content);
		File file = new File(TT365.instance.getCacheDir(), "doc" + System.nanoTime() + ".bin");
		Files.write(file.toPath(), content);
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			if (chat.menuPanel == null)
				tap(chat.toolPanel.buttons[5]);
			until(() -> chat.menuPanel != null && chat.menuPanel.buttons[5].width > 0); // the tool menu, drawn
			tap(chat.menuPanel.buttons[1]); // 发送文件: the file picker
			until(() -> ChatFrame.activePanel != null); // opened by the touch worker, for onItem to offer the file
			chat.onItem(file.getPath(), 0, false);
			chat.onDone();
			DataInputStream offer = in(peerB.expect(64));
			assertEquals(0, offer.readShort());
			offer.readLong();
			long id = ids[i] = offer.readLong();
			assertEquals(content.length, offer.readLong());
			assertEquals(file.getName(), offer.readUTF());
			assertEquals(a, offer.readUTF());
			until(() -> chat.findMessage(id) != null);
		}
		peerB.send(64, new byte[] { 1 }, pstr(a), l(ids[0]), l(content.length), pstr(file.getName())); // B accepts the first
		DataInputStream done = in(peerB.expect(69));
		assertEquals(a, done.readUTF());
		assertEquals(ids[0], done.readLong());
		assertEquals(content.length, done.readLong());
		long stamp = done.readLong();
		assertEquals(1, fileService('C', concat(pstr(file.getName()), l(content.length), l(0), pstr(a), pstr(b), l(stamp)), new byte[0])[0]);
		byte[] got = new byte[content.length];
		new DataInputStream(side.getInputStream()).readFully(got);
		assertArrayEquals(content, got);
		peerB.send(69, pstr(a), l(ids[0]), l(content.length), l(stamp));
		until(() -> chat.findMessage(ids[0]).state == 6);

		peerB.send(64, new byte[] { 2 }, pstr(a), l(ids[1])); // and refuses the second
		until(() -> chat.findMessage(ids[1]).state == 2);
	}

	@Test
	public void aFileFromTheFriendIsSavedIntactWithSaveAndRefusedWithCancel() throws Exception {
		openChat();
		byte[] content = new byte[20000];
		new Random(2).nextBytes(content);
		long id = System.currentTimeMillis();
		peerB.send(64, new byte[] { 0 }, pstr(a), l(id), l(content.length), pstr("b.bin"));
		until(() -> chat.findMessage(id) != null);
		Start.run(300);
		FileTransferPanel offer = chat.findMessage(id);
		assertEquals(2, offer.role);
		tap(offer.saveButton); // 保存: the save panel, its name filled in; its 保存 takes the place it shows
		until(() -> chat.savePanel != null && chat.savePanel.saveButton.width > 0);
		DisplayShadow.save("target/chat-file-save.png");
		tap(chat.savePanel.saveButton);
		File saved = new File(FileSavePanel.currentDir, "b.bin");
		accepted(id, "b.bin", content);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
		assertEquals(6, offer.state);

		peerB.send(64, new byte[] { 0 }, pstr(a), l(id + 1), l(content.length), pstr("b.bin"));
		until(() -> chat.findMessage(id + 1) != null);
		Start.run(300);
		tap(chat.findMessage(id + 1).cancelButton); // 取消: B hears of the refusal
		DataInputStream refusal = in(peerB.expect(64));
		assertEquals(2, refusal.readByte());
		assertEquals(a, refusal.readUTF());
		assertEquals(id + 1, refusal.readLong());
		assertEquals(2, chat.findMessage(id + 1).state);
		DisplayShadow.save("target/chat-file-refused.png");
	}

	/** A's download of B's file loses its connection after its first bytes: it connects again, gets the rest and saves the file intact. */
	@Test
	public void aDownloadCutOffMidwayResumesAndSavesTheFileIntact() throws Exception {
		openChat();
		byte[] content = new byte[300000];
		new Random(6).nextBytes(content);
		long id = System.currentTimeMillis();
		FileTransferPanel offer = saved(id, "cut.bin", content.length);
		in(peerB.expect(64));
		byte[] answer = fileService('B', concat(pstr("cut.bin"), l(content.length), l(0), pstr(b), pstr(a)), content);
		synchronized (DisplayShadow.class) { // the downloader's first progress drawing waits for the screen, its first bytes written
			peerB.send(69, pstr(a), l(id), l(content.length), l(ByteCodec.decodeLong(answer, 1)));
			until(() -> offer.downloadTask != null && offer.downloadTask.getState() == Thread.State.BLOCKED && offer.file.length() > 0);
			offer.downloadTask.socket.close(); // the connection drops
		}
		in(peerB.expect(69));
		assertArrayEquals(content, Files.readAllBytes(offer.file.toPath()));
	}

	/** B tells A its file is sent, but the file service has no such file: A's download fails and the file is not shown as received. */
	@Test
	public void aDownloadTheFileServiceDeclinesIsNotShownAsReceived() throws Exception {
		openChat();
		long id = System.currentTimeMillis();
		FileTransferPanel offer = saved(id, "gone.bin", 1000);
		in(peerB.expect(64));
		peerB.send(69, pstr(a), l(id), l(1000), l(0)); // nothing was uploaded: the service answers 文件不存在！
		until(() -> offer.downloadTask != null && !offer.downloadTask.isAlive());
		assertEquals(1, offer.state); // still 正在接收, not 您已成功接收
	}

	/** After A's yes to B's offer (the accept B gets), B sends the file through the file service and tells A it is done. */
	void accepted(long id, String name, byte[] content) throws Exception {
		DataInputStream accept = in(peerB.expect(64));
		assertEquals(0x0101, accept.readShort());
		accept.readLong();
		assertEquals(id, accept.readLong());
		byte[] answer = fileService('B', concat(pstr(name), l(content.length), l(0), pstr(b), pstr(a)), content);
		assertEquals(1, answer[0]);
		peerB.send(69, pstr(a), l(id), l(content.length), l(ByteCodec.decodeLong(answer, 1)));
		DataInputStream done = in(peerB.expect(69));
		assertEquals(a, done.readUTF());
		assertEquals(id, done.readLong());
	}

	/** B offers A a file and A saves it with 保存 and the save panel's 保存 to the place it shows; returns the offer. */
	FileTransferPanel received(long id, String name, byte[] content) throws Exception {
		FileTransferPanel offer = saved(id, name, content.length);
		accepted(id, name, content);
		until(() -> offer.state == 6 && chat.savePanel == null);
		Start.run(300);
		return offer;
	}

	/** B offers A a file and A takes it with 保存 and the save panel's 保存, before B sends it; returns the offer. */
	FileTransferPanel saved(long id, String name, long length) throws Exception {
		peerB.send(64, new byte[] { 0 }, pstr(a), l(id), l(length), pstr(name));
		until(() -> chat.findMessage(id) != null);
		Start.run(300);
		FileTransferPanel offer = chat.findMessage(id);
		tap(offer.saveButton);
		until(() -> chat.savePanel != null && chat.savePanel.saveButton.width > 0);
		tap(chat.savePanel.saveButton);
		return offer;
	}

	/** Opens the offer's 另存为 save panel and taps the file's row in its list. */
	void saveAsPicking(FileTransferPanel offer, String name) throws Exception {
		tap(offer.saveAsButton);
		until(() -> chat.savePanel != null && chat.savePanel.saveButton.width > 0);
		ChatTest.handled(); // the touch worker draws the list's rows after placing the panel
		Start.run(300);
		TreeNode row = row(chat.savePanel.browser.treeRoot, name);
		Start.tap(row.x + row.width / 2, row.y + row.height / 2);
		Start.run(300);
		ChatTest.handled(); // the touch worker has taken the row's tap
		assertEquals(name, FileSavePanel.inputName);
	}

	/** Taps the save panel's 保存 and answers its 确定吗 with the button. */
	void saveAnswering(int answer) throws Exception {
		tap(chat.savePanel.saveButton);
		until(() -> XiangqiRoomTest.asked("确定吗") != null);
		XiangqiRoomTest.asked("确定吗").getButton(answer).performClick();
		Start.run(300);
	}

	/** The drawn row of the save panel's list that names the file, or null. */
	static TreeNode row(TreeNode node, String name) {
		if (node.type == 0 && name.equals(node.name) && node.height > 0)
			return node;
		TreeNode found = null;
		for (int i = 0; found == null && node.children != null && i < node.children.length; i++)
			found = row(node.children[i], name);
		return found;
	}

	/** 另存为 onto a file the program saved asks 确定吗; 取消 leaves it, 确定 writes the received bytes and closes the save panel. */
	@Test
	public void savingAsOntoAnExistingFileAsksAndYesOverwritesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card: the save panel lists it
		openChat();
		long id = System.currentTimeMillis();
		byte[] content = new byte[12345];
		new Random(4).nextBytes(content);
		received(id, "old.bin", new byte[30]);
		saveAsPicking(received(id + 1, "new.bin", content), "old.bin");
		File old = new File(FileSavePanel.currentDir, "old.bin");
		for (int answer : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			saveAnswering(answer);
			if (answer == DialogInterface.BUTTON_NEGATIVE)
				assertEquals("取消 leaves the old file", 30, old.length());
		}
		DisplayShadow.save("target/chat-file-overwritten.png");
		assertEquals("the save panel closes", null, chat.savePanel);
		assertArrayEquals(content, Files.readAllBytes(old.toPath()));
	}

	/** 另存为 kept on the received file's own name, 保存 and 确定, leaves that file with all its bytes. */
	@Test
	public void savingAsOntoTheReceivedFileItselfKeepsItsBytes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openChat();
		byte[] content = new byte[12345];
		new Random(5).nextBytes(content);
		FileTransferPanel offer = received(System.currentTimeMillis(), "same.bin", content);
		saveAsPicking(offer, "same.bin");
		saveAnswering(DialogInterface.BUTTON_POSITIVE);
		DisplayShadow.save("target/chat-file-saved-onto-itself.png");
		assertEquals("the save panel closes", null, chat.savePanel);
		CellView saveAs = offer.saveAsButton; // the file's panel is drawn again, its 另存为 on it
		assertTrue("另存为 drawn", DisplayShadow.screen.getPixel(saveAs.left + 4, saveAs.top - 3) != DisplayShadow.screen.getPixel(saveAs.left + 4, saveAs.top + 4));
		assertArrayEquals(content, Files.readAllBytes(offer.file.toPath()));
	}

	/** The save panel's 删除 on a file the program saved, then 确定, removes it from the disk and from the panel's list. */
	@Test
	public void theSavePanelsDeleteRemovesTheFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openChat();
		long id = System.currentTimeMillis();
		saveAsPicking(received(id, "gone.bin", new byte[30]), "gone.bin");
		File gone = new File(FileSavePanel.currentDir, "gone.bin");
		assertTrue(chat.savePanel.deleteButton.visible);
		tap(chat.savePanel.deleteButton);
		until(() -> XiangqiRoomTest.asked("确定吗") != null);
		XiangqiRoomTest.asked("确定吗").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		DisplayShadow.save("target/chat-file-deleted.png");
		assertFalse("gone from the disk", gone.exists());
		assertEquals("gone from the list", null, row(chat.savePanel.browser.treeRoot, "gone.bin"));
	}

	@Test
	public void aFileOfferedToAnOfflineFriendIsSentWithSendAndReachesTheFriendAfterLogin() throws Exception {
		openChat();
		peerB.close(); // B goes offline
		until(() -> "离线".equals(TT365.findItemInRoot(b).statusText));
		byte[] content = new byte[30000];
		new Random(3).nextBytes(content);
		File file = new File(TT365.instance.getCacheDir(), "off" + System.nanoTime() + ".bin");
		Files.write(file.toPath(), content);
		tap(chat.toolPanel.buttons[5]);
		until(() -> chat.menuPanel != null && chat.menuPanel.buttons[5].width > 0); // the tool menu, drawn
		tap(chat.menuPanel.buttons[1]); // 发送文件: the file picker
		until(() -> ChatFrame.activePanel != null);
		chat.onItem(file.getPath(), 0, false);
		chat.onDone();
		until(() -> chat.transfers.size() == 1);
		FileTransferPanel offer = (FileTransferPanel) chat.transfers.get(0);
		Start.run(300);
		DisplayShadow.save("target/chat-file-offline.png");
		assertTrue("发送 shows", offer.sendButton.visible);
		tap(offer.sendButton); // the file goes to the file service
		until(() -> offer.state == 5);
		peerB = new ChatTest.Peer(b, "pb"); // B logs in: the offer, the file on the server
		DataInputStream kept = in(peerB.expect(64));
		assertEquals(5, kept.readByte());
		kept.readByte();
		kept.readLong();
		assertEquals(offer.fileId, kept.readLong());
		assertEquals(content.length, kept.readLong());
		assertEquals(file.getName(), kept.readUTF());
		assertEquals(a, kept.readUTF());
		kept.readLong();
		long stamp = kept.readLong();
		assertEquals(1, fileService('C', concat(pstr(file.getName()), l(content.length), l(0), pstr(a), pstr(b), l(stamp)), new byte[0])[0]);
		byte[] got = new byte[content.length];
		new DataInputStream(side.getInputStream()).readFully(got);
		assertArrayEquals(content, got);
	}

	@Test
	public void aHistoryPageIsDeleted() throws Exception {
		openChat();
		chat.rightPanel.appendText("存档三", true);
		Start.run(300);
		sendAndReceive();
		until(() -> ChatTest.shown(chat.leftPanel).contains("存档三"));
		tap(chat.toolPanel.buttons[5]);
		until(() -> chat.menuPanel != null && chat.menuPanel.buttons[5].width > 0); // the tool menu, drawn
		tap(chat.menuPanel.buttons[4]);
		until(() -> chat.historyPage != null && ChatTest.shown(chat.historyPage.chatList).contains("存档三"));
		ChatTest.handled(); // the touch worker lays the page's buttons out after filling it
		int pages = chat.historyPage.pageCount;
		tap(chat.historyPage.deleteButton); // 删除本页, then OK
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)); // its question
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(pages - 1, chat.historyPage.pageCount);
		assertEquals("", ChatTest.shown(chat.historyPage.chatList));
	}

	@Test
	public void theChatIsClearedFromTheHistoryMenu() throws Exception {
		openChat();
		chat.rightPanel.appendText("清掉我", true);
		Start.run(300);
		sendAndReceive();
		until(() -> ChatTest.shown(chat.leftPanel).contains("清掉我"));
		int x = chat.leftPanel.bounds.left + chat.leftPanel.bounds.width / 2, y = chat.leftPanel.bounds.top + chat.leftPanel.bounds.height - 10;
		long now = SystemClock.uptimeMillis(); // a long press opens the history's menu
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		Start.run(700);
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, y, 0));
		until(() -> chat.leftPanel.editMenu != null && chat.leftPanel.editMenu.dragging);
		ScrollableList menu = chat.leftPanel.editMenu;
		Start.tap(menu.bounds.left + menu.bounds.width / 2, menu.bounds.top + 2 + menu.getRowHeight() * 5 / 2); // 清屏
		until(() -> ChatTest.shown(chat.leftPanel).isEmpty());
	}

	@Test
	public void anotherFriendIsInvitedIntoTheChat() throws Exception {
		openChat();
		tap(chat.toolPanel.buttons[5]);
		until(() -> chat.menuPanel != null && chat.menuPanel.buttons[5].width > 0); // the tool menu, drawn
		tap(chat.menuPanel.buttons[5]); // 邀请: A's friends but B
		until(() -> chat.contactPicker != null && chat.contactPicker.addAllButton.width > 0);
		ContactPicker picker = chat.contactPicker;
		assertEquals(1, picker.allList.items.size());
		tap(picker.addAllButton);
		tap(picker.okButton);
		DataInputStream invitation = in(peerC.expect(86));
		assertEquals(a, invitation.readUTF());
		assertEquals(a, invitation.readUTF());
		assertEquals(b, invitation.readUTF());
		until(() -> String.valueOf(AccountTest.lastMessage()).startsWith("消息已发给了")); // the answer, not the 连接中... box the tap's handling shows
		assertEquals("消息已发给了" + c + "。", AccountTest.lastMessage());
	}
}
