package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.message.element.Cell;
import com.tt365.net.ChatManager;
import com.tt365.net.ConnectionThread;
import com.tt365.net.DataBlock;
import com.tt365.net.ReceiveThread;
import com.tt365.server.StandInServer;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;
import com.tt365.util.TextStyle;

/**
 * One-to-one chat (job 43): the program is user A on the main chat connection; user B is this test,
 * a raw client of the stand-in server speaking the chat protocol.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ChatTest {
	static final int PORT = Integer.getInteger("tt365.port", 81);

	@After
	public void logOut() {
		if (BackgroundScreen.activeGame != null)
			BackgroundScreen.activeGame.goBack(); // the chat window gives the screen back
		ChatManager.shutdownThreads();
		TT365.currentName = null;
		System.setErr(ERR);
	}

	static final PrintStream ERR = System.err;

	/** From now on, what the program prints to its log (System.err), as it prints it. */
	public static StringBuffer log() {
		StringBuffer log = new StringBuffer();
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				ERR.write(b);
				log.append((char) b);
			}
		}, true));
		return log;
	}

	@Test
	public void aTextReachesTheFriendAndTheFriendsAnswerShowsInTheChatWindow() throws Exception {
		Start.launch();
		long n = System.nanoTime() % 100000;
		String a = "ca" + n, b = "cb" + n;
		register(a, "pa");
		register(b, "pb");
		Object accountB = ((Map) field("accounts").get(null)).get(b);
		Field title = accountB.getClass().getDeclaredField("title");
		title.setAccessible(true);
		title.set(accountB, "小" + b); // B's nickname
		Peer peerB = new Peer(b, "pb");
		Peer peerA = new Peer(a, "pa");
		peerA.send(39, pstr(b), pstr(""), pstr("hi"), ByteCodec.encodeInt(0), ByteCodec.encodeInt(0), pstr(""), bstr(""), bstr(""));
		peerB.expect(40);
		peerB.send(42, new byte[] { 39 }, pstr(a), pstr(""));
		peerB.expect(10); // B's list with A: the friendship is kept
		peerA.close();

		ChatManager.shutdownThreads();
		TT365.currentName = a;
		TT365.currentDescription = "pa";
		MainMenuScreen.connect();
		until(() -> TT365.findItemInRoot(b) != null);

		ChatFrame chat = BackgroundScreen.activeGame = ChatManager.openChatFrame(TT365.findItemInRoot(b), 0, true);
		chat.show();
		Start.run(300);
		assertEquals("小" + b, chat.chatPanel.chatInfo.title); // the title names the friend
		DisplayShadow.save("target/chat-title.png");
		chat.rightPanel.appendText("你好，B", true);
		Start.run(300);
		Start.tap(chat.toolPanel.sendButton.left + chat.toolPanel.sendButton.width / 2,
				chat.toolPanel.sendButton.top + chat.toolPanel.sendButton.height / 2);
		DataInputStream got = new DataInputStream(new ByteArrayInputStream(peerB.expect('&')));
		assertEquals(a, got.readUTF());
		assertEquals(0, got.readByte());
		got.readLong();
		assertEquals(1, got.readShort());
		got.readShort();
		byte[] element = new byte[got.readShort()];
		got.readFully(element);
		assertEquals("你好，B", ((ProfilePacket) MessageBlock.parse(element)).nickname);
		ChatInputEditor history = chat.leftPanel;
		until(() -> shown(history).contains("你好，B"));

		ProfilePacket answer = new ProfilePacket();
		answer.nickname = "收到了";
		answer.profile = new TextStyle(ChatLayout.textSize);
		byte[] raw = concat(answer.getRaw(), answer.getEncoded());
		peerB.send(37, new byte[] { 0 }, pstr(a), new byte[] { 0 }, ByteCodec.encodeShort((short) 1), ByteCodec.encodeShort((short) 1),
				ByteCodec.encodeShort((short) 0), ByteCodec.encodeShort((short) raw.length), raw);
		until(() -> shown(history).contains("收到了"));
		assertTrue(shown(history).indexOf("你好，B") < shown(history).indexOf("收到了"));
		peerB.close();
	}

	/**
	 * The main connection's rules for server frames (protocol §2.3): a ping is answered, each new
	 * frame is acknowledged once, a repeated or older sequence is dropped unless it is 1 (a new
	 * session), a heartbeat is answered with the last sequence, an acknowledgement drops the sent
	 * frames it covers, and a frame that arrives in pieces is read once it is whole.
	 */
	@Test
	public void serverFramesAreAcknowledgedOnceAndRepeatsDropped() throws Exception {
		ConnectionThread connection = new ConnectionThread();
		for (int count = 3; count <= 4; count++) {
			DataBlock sent = new DataBlock();
			sent.type = 55;
			sent.count = count;
			connection.sentMsgs.add(sent);
		}
		byte[] frame2 = frame(126, 2);
		new ReceiveThread(connection, new SequenceInputStream(new ByteArrayInputStream(concat(new byte[] { (byte) 0x80 },
				frame(126, 5), frame(126, 5), frame(126, 4), new byte[] { 9, 0, 3, 8 }, frame(126, 1), Arrays.copyOf(frame2, 3))),
				new ByteArrayInputStream(Arrays.copyOfRange(frame2, 3, frame2.length)))).run();

		StringBuilder answers = new StringBuilder();
		for (Object o : connection.pendingMsgs) {
			DataBlock d = (DataBlock) o;
			answers.append(d.type).append(d.data == null ? "" : ":" + ByteCodec.decodeShort(d.data, 0)).append(' ');
		}
		assertEquals("127 9:5 9:5 9:1 9:2 ", answers.toString());
		assertEquals(1, connection.sentMsgs.size());
		assertEquals(4, ((DataBlock) connection.sentMsgs.get(0)).count);
	}

	/** A server frame of a type the client does not act on: type | u16 len | seq | one byte. */
	static byte[] frame(int type, int seq) {
		return concat(new byte[] { (byte) type }, ByteCodec.encodeUnsignedShort(1), ByteCodec.encodeShort((short) seq), new byte[] { 0 });
	}

	/** The text of the history or input box: the characters of its text cells, in order. */
	public static String shown(ChatInputEditor editor) {
		StringBuilder s = new StringBuilder();
		synchronized (editor.elementLock) {
			for (int i = 0; i < editor.elementCount; i++)
				if (editor.elements[i] instanceof Cell)
					s.append(((Cell) editor.elements[i]).symbol);
		}
		return s.toString();
	}

	/** Lets the program run until the condition holds, for at most 20 s. */
	public static void until(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Start.run(100))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Lets the program run until the touch worker has handled every touch queued: it waits in its loop for the next. */
	public static void handled() throws Exception {
		until(() -> {
			int queued = TT365.touchRate(); // before the stack: a worker seen waiting after that has handled what it took (the other order saw it waiting, then it took the last touch)
			StackTraceElement[] s = TT365.touchWorker.getStackTrace();
			int i = 0;
			while (i < s.length && s[i].getClassName().equals("java.lang.Object"))
				i++;
			return queued == 0 && i > 0 && i < s.length && s[i].getClassName().startsWith("com.tt365.TT365$");
		});
	}

	// ---------------------------------------------------------------- user B's side of the protocol

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	public static byte[] pstr(String s) {
		return ByteCodec.encodeUtf8Prefixed(s);
	}

	static byte[] bstr(String s) {
		return concat(new byte[] { (byte) s.length() }, s.getBytes());
	}

	static byte[] shuf(String s) {
		byte[] h = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(s)).getBytes();
		return concat(ByteCodec.encodeUnsignedShort(h.length), h);
	}

	static Socket open() throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT);
		s.setSoTimeout(20000);
		s.getOutputStream().write("GET /tt365/zz HTTP/1.1\r\n\r\n".getBytes());
		StreamUtils.skipLine(s.getInputStream());
		return s;
	}

	/** A directory request (protocol §2.1): op | u16 len | body; the answer is read from the stream returned. */
	static DataInputStream directory(Socket s, int op, byte[] body) throws IOException {
		s.getOutputStream().write(concat(new byte[] { (byte) op }, ByteCodec.encodeUnsignedShort(body.length), body));
		return new DataInputStream(s.getInputStream());
	}

	static Field field(String name) throws Exception {
		Field f = StandInServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Registers an account, answering the captcha with the digits its picture shows. */
	static void register(String name, String pw) throws Exception {
		Socket s = open();
		DataInputStream in = directory(s, 13, new byte[0]);
		in.readUnsignedShort();
		String key = in.readUTF();
		s.close();
		String digits = (String) ((Map) field("captchas").get(null)).get(key);
		s = open();
		in = directory(s, 1, concat(shuf(name), shuf(pw), new byte[] { 0 }, bstr("AT"), bstr("TT365"), bstr("0"), pstr("中文"),
				pstr(key), pstr(digits), pstr(""), pstr(""), pstr(""), pstr("")));
		assertEquals(1, in.readInt());
		s.close();
	}

	/** A user on the main chat connection (protocol §2.3, §3.2). */
	public static final class Peer {
		final Socket socket;
		public final DataInputStream in;
		public final OutputStream out;
		short seq;

		Peer(String name, String pw) throws IOException {
			socket = open();
			out = socket.getOutputStream();
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			send(2, shuf(name), shuf(pw), bstr("0"), new byte[] { 0 }, bstr("AT"), bstr("-1.0"), bstr("-1.0"), pstr("中文"), bstr(""),
					new byte[] { 0 }, bstr(name), pstr(""));
			expect(3);
		}

		public void send(int type, byte[]... parts) throws IOException {
			byte[] payload = concat(parts);
			out.write(concat(new byte[] { (byte) type }, ByteCodec.encodeUnsignedShort(payload.length), ByteCodec.encodeShort(++seq), payload));
		}

		/** Reads server frames, answering pings, up to the first one of the given type; returns its payload. */
		public byte[] expect(int type) throws IOException {
			while (true) {
				int t = in.readUnsignedByte();
				if (t == 0x80 || t == 8) {
					out.write(t == 8 ? new byte[] { 9, 0, 0 } : new byte[] { 0x7F });
					continue;
				}
				if (t == 9) {
					in.readUnsignedShort();
					continue;
				}
				byte[] payload = new byte[t == 'J' || t == '3' || t == 'T' ? in.readInt() : in.readUnsignedShort()];
				in.readUnsignedShort();
				in.readFully(payload);
				if (t == type)
					return payload;
			}
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
