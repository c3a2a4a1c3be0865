/*
 * A stand-in for the program's own servers, which cannot be had: the account/list service, the
 * main chat and relay connections, the side services (avatars, albums, moments, chat files), the
 * rank list, the game rooms and the call registration. It listens on 127.0.0.1 only and keeps what
 * the clients send (accounts, contacts, groups, posts, files, tables and seats) in memory, and the
 * accounts also in a data directory when one is given.
 *
 * Start: java com.tt365.server.StandInServer, with the properties
 *   tt365.port (TCP, every path-dispatched service and the Socket2 games; default 81),
 *   tt365.rankPort (TCP rank list, default 2301), tt365.callPort (UDP calls, default 2228; the
 *   call relay takes callPort + 1), tt365.host (the host name the room leaves name, default
 *   www.server.example), tt365.data (optional directory that keeps accounts and files).
 */
package com.tt365.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public final class StandInServer {
	static final String HOST = System.getProperty("tt365.host", "www.server.example");
	static final int PORT = Integer.getInteger("tt365.port", 81);
	static final int RANK_PORT = Integer.getInteger("tt365.rankPort", 2301);
	static final int CALL_PORT = Integer.getInteger("tt365.callPort", 2228);
	static final File DATA = System.getProperty("tt365.data") == null ? null : new File(System.getProperty("tt365.data"));
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	static final Random RND = new Random();

	/** The games (code, name, logo) under the one plaza category; each has one zone of two rooms. */
	static final String[][] GAMES = { { "cchess", "中国象棋", "CChess" }, { "chess", "国际象棋", "Chess" },
			{ "go", "围棋", "Go" }, { "hbq", "黑白棋", "HBQ" }, { "wzq", "五子棋", "WZQ" }, { "junqi", "军棋", "JunQi" },
			{ "sg", "四国军棋", "SG" }, { "tiaoqi", "跳棋", "TiaoQi" }, { "doudz3", "三人斗地主", "DDZ" }, { "walei", "扫雷", "WaLei" } };
	static final int ROOMS = 2, TABLES = 30;

	// ------------------------------------------------------------------ stored state

	static final class Account {
		String name, password, title, hint = "", phone = "";
		int number, face;
		long created = System.currentTimeMillis();
		byte state = 6;
		String statusText = "", signature = "";
		final List<String> friends = new ArrayList<String>();
		final List<byte[]> offline = new ArrayList<byte[]>(); // frames (type + payload) kept for later
		int score = 1000, games, wins, draws;
		long lastGame;
		final Map<String, long[]> ranks = new ConcurrentHashMap<String, long[]>(); // by game code: score, games, wins, draws, last game
		byte[] avatar; long avatarTag;
		byte[] profile; // the record a profile answer (28) carries, from the user's last 29
		String lat = "-1.0", lng = "-1.0"; long active; // position and time of the last chat login
		int sex, marry, age, blood, height, education, job; long nad, had; // from the profile (29), what searches filter by
		final Set<String> blocked = ConcurrentHashMap.newKeySet(); // users this one blocked (110)
		final Map<String, Integer> deny = new ConcurrentHashMap<String, Integer>(); // friend-circle blacklist (75), by friend: 1 I don't see theirs, 2 they don't see mine
	}

	static final class Group {
		String id, title, owner; long number, created = System.currentTimeMillis();
		String news = "";
		long codes, updated = stamp(); int category, max = 100, perms = 8; String keywords = "", intro = "", lat = "-1.0", lng = "-1.0"; byte[] avatar = new byte[0];
		final List<String> members = new ArrayList<String>();
		final Map<String, String> signatures = new ConcurrentHashMap<String, String>(); // 我在本群的签名 (105), by member
	}

	static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	static final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();
	static final Map<String, ChatSession> online = new ConcurrentHashMap<String, ChatSession>();
	static final Map<String, ChatSession> relays = new ConcurrentHashMap<String, ChatSession>();
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** The digits of each captcha handed out, by its key (public: tests read what the user would see). */
	public static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	static final List<byte[]> posts = new ArrayList<byte[]>(); // a deleted post stays as null, so the others keep their index
	/** By post index: who liked it, its comments (i32 id, p-str writer, i64 time, i32 length + text, i32 0, i64 writer's number), its reads. */
	static final Map<Integer, List<String>> likes = new ConcurrentHashMap<Integer, List<String>>();
	static final Map<Integer, List<byte[]>> comments = new ConcurrentHashMap<Integer, List<byte[]>>();
	static final Map<Integer, Integer> reads = new ConcurrentHashMap<Integer, Integer>();
	static <T> List<T> of(Map<Integer, List<T>> m, int id) { return m.computeIfAbsent(id, k -> new ArrayList<T>()); }
	/** i32 likes, i32 comments, i32 reads of a post, as 25 and 26 carry them. */
	static Out counts(Out o, int id) { return o.i(of(likes, id).size()).i(of(comments, id).size()).i(reads.getOrDefault(id, 0)); }
	static final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
	static int nextNumber = 10000;

	static long lastStamp;
	/** The time now, one later than the last stamp given at least: the last-login stamps a search pages by stay apart. */
	static synchronized long stamp() { return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1); }

	static synchronized Account account(String name) { return name == null ? null : accounts.get(name); }

	static synchronized void saveAccounts() {
		if (DATA == null)
			return;
		try {
			DATA.mkdirs();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DATA, "accounts")));
			out.writeInt(accounts.size());
			for (Account a : accounts.values()) {
				out.writeUTF(a.name); out.writeUTF(a.password); out.writeUTF(a.title); out.writeUTF(a.hint);
				out.writeUTF(a.phone); out.writeInt(a.number); out.writeUTF(a.signature);
				out.writeInt(a.friends.size());
				for (String f : a.friends)
					out.writeUTF(f);
				out.writeInt(a.score); out.writeInt(a.games); out.writeInt(a.wins); out.writeInt(a.draws);
				out.writeInt(a.ranks.size());
				for (Map.Entry<String, long[]> r : a.ranks.entrySet()) {
					out.writeUTF(r.getKey());
					for (long v : r.getValue())
						out.writeLong(v);
				}
			}
			out.writeInt(groups.size());
			for (Group g : groups.values()) {
				out.writeUTF(g.id); out.writeUTF(g.title); out.writeUTF(g.owner); out.writeLong(g.number);
				out.writeInt(g.members.size());
				for (String m : g.members)
					out.writeUTF(m);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void loadAccounts() {
		File f = DATA == null ? null : new File(DATA, "accounts");
		if (f == null || !f.exists())
			return;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			for (int n = in.readInt(); n > 0; n--) {
				Account a = new Account();
				a.name = in.readUTF(); a.password = in.readUTF(); a.title = in.readUTF(); a.hint = in.readUTF();
				a.phone = in.readUTF(); a.number = in.readInt(); a.signature = in.readUTF();
				for (int k = in.readInt(); k > 0; k--)
					a.friends.add(in.readUTF());
				a.score = in.readInt(); a.games = in.readInt(); a.wins = in.readInt(); a.draws = in.readInt();
				for (int k = in.readInt(); k > 0; k--) {
					long[] r = new long[5];
					a.ranks.put(in.readUTF(), r);
					for (int i = 0; i < r.length; i++)
						r[i] = in.readLong();
				}
				accounts.put(a.name, a);
				nextNumber = Math.max(nextNumber, a.number + 1);
			}
			for (int n = in.readInt(); n > 0; n--) {
				Group g = new Group();
				g.id = in.readUTF(); g.title = in.readUTF(); g.owner = in.readUTF(); g.number = in.readLong();
				for (int k = in.readInt(); k > 0; k--)
					g.members.add(in.readUTF());
				groups.put(g.id, g);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void putFile(String key, byte[] data) {
		files.put(key, data);
		if (DATA != null)
			try {
				File f = new File(new File(DATA, "files"), Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				out.write(data);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/** Names of the photos kept in a user's album folder (thumbnails, "150_…", left out). */
	static List<String> album(String user, String dir) {
		String prefix = "album/" + user + "/" + dir + "/";
		List<String> r = new ArrayList<String>();
		for (String k : new TreeSet<String>(files.keySet()))
			if (k.startsWith(prefix) && !k.startsWith(prefix + "150_"))
				r.add(k.substring(prefix.length()));
		return r;
	}

	static byte[] getFile(String key) {
		byte[] data = files.get(key);
		if (data == null && DATA != null)
			try {
				File f = new File(new File(DATA, "files"), Integer.toHexString(key.hashCode()) + "_" + key.replaceAll("[^A-Za-z0-9._-]", "_"));
				if (f.exists())
					data = readAll(new FileInputStream(f), (int) f.length());
			} catch (IOException e) {
				e.printStackTrace();
			}
		return data;
	}

	// ------------------------------------------------------------------ framing helpers

	/** Reads the fields of a received body: integers big-endian, p-str = u16 + modified UTF-8, b-str = u8 + bytes. */
	static final class In {
		final byte[] b; int p;
		In(byte[] b, int p) { this.b = b; this.p = p; }
		boolean more() { return p < b.length; }
		int u8() { return b[p++] & 0xFF; }
		int u16() { p += 2; return ((b[p - 2] & 0xFF) << 8) | (b[p - 1] & 0xFF); }
		int i32() { p += 4; return ((b[p - 4] & 0xFF) << 24) | ((b[p - 3] & 0xFF) << 16) | ((b[p - 2] & 0xFF) << 8) | (b[p - 1] & 0xFF); }
		long i64() { return ((long) i32() << 32) | (i32() & 0xFFFFFFFFL); }
		byte[] bytes(int n) { byte[] r = Arrays.copyOfRange(b, p, p + n); p += n; return r; }
		String pstr() {
			try {
				int n = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
				String s = new DataInputStream(new ByteArrayInputStream(b, p, n + 2)).readUTF();
				p += n + 2;
				return s;
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		String bstr() { int n = u8(); return new String(bytes(n)); }
		/** u16 length + shuffled hex of a p-str (HexCodec.encodeShuffled / ShuffleCodec.encodeHexShuffled). */
		String shuf() { return unshuffle(new String(bytes(u16()))); }
	}

	/** Builds a body or a whole frame. */
	static final class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		Out b(int v) { try { writeByte(v); } catch (IOException e) { } return this; }
		Out s(int v) { try { writeShort(v); } catch (IOException e) { } return this; }
		Out i(int v) { try { writeInt(v); } catch (IOException e) { } return this; }
		Out l(long v) { try { writeLong(v); } catch (IOException e) { } return this; }
		Out p(String v) { try { writeUTF(v == null ? "" : v); } catch (IOException e) { } return this; }
		Out bs(String v) { byte[] x = (v == null ? "" : v).getBytes(); b(x.length); return raw(x); }
		Out raw(byte[] v) { try { write(v); } catch (IOException e) { } return this; }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	static String unshuffle(String s) {
		int n = Integer.parseInt(s.substring(0, 4), 16);
		char[] hex = new char[n];
		for (int i = 0; i < n; i++)
			hex[Integer.parseInt(s.substring(4 + 2 * i, 6 + 2 * i), 16)] = s.charAt(4 + 2 * n + i);
		byte[] raw = new byte[n / 4];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2), 16);
		return new In(raw, 0).pstr();
	}

	static String unhex(byte[] hex) {
		byte[] raw = new byte[hex.length / 2];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2), 16);
		return new In(raw, 0).pstr();
	}

	static byte[] readAll(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}

	static byte[] lenPrefixed(byte[] body) { return new Out().s(body.length).raw(body).bytes(); }

	// ------------------------------------------------------------------ start

	public static void main(String[] args) throws Exception {
		loadAccounts();
		listen(PORT);
		if (RANK_PORT != PORT)
			listen(RANK_PORT);
		new CallService().start();
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				for (ChatSession s : online.values())
					s.control(new byte[] { (byte) 0x80 });
				for (ChatSession s : relays.values())
					s.control(new byte[] { (byte) 0x80 });
				for (Room r : rooms.values())
					r.ping();
			}
		}, 60000, 60000);
		System.out.println("stand-in server on 127.0.0.1:" + PORT + " (rank " + RANK_PORT + ", udp " + CALL_PORT + "/" + (CALL_PORT + 1) + ")");
	}

	static void listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, LOCAL);
		Thread t = new Thread("accept " + port) {
			public void run() {
				while (true)
					try {
						final Socket s = server.accept();
						new Thread("conn " + s.getPort()) {
							public void run() { serve(s); }
						}.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		};
		t.start();
	}

	/** Dispatches one connection on its first bytes: the GET preamble and path, "I am Socket2!", or the rank query. */
	static void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			BufferedInputStream in = new BufferedInputStream(s.getInputStream(), 65536);
			OutputStream out = s.getOutputStream();
			in.mark(16);
			byte[] head = new byte[4];
			new DataInputStream(in).readFully(head);
			in.reset();
			if (new String(head, "ISO-8859-1").equals("GET ")) {
				String path = readLine(in).split(" ")[1];
				while (readLine(in).length() > 0)
					;
				out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				out.flush();
				if (path.contains("weibo"))
					new SideService(s, in, out).run();
				else if (path.startsWith("/game/"))
					room(path).serveA(s, in, out);
				else {
					in.mark(8);
					int op = in.read();
					byte[] f = new byte[5];
					if (op == 2 || op == 6) // only these two ops are both a chat frame and a directory request
						new DataInputStream(in).readFully(f, 1, 4);
					in.reset();
					// A chat frame has its seq (00 01 login, 00 00 relogin) at bytes 3-4, a directory
					// request the length of a shuffled name (at least 28) or a level index there.
					int at3 = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
					if ((op == 2 || op == 6) && at3 < 28)
						new ChatSession(s, in, out, !path.equals("/tt365/zz")).run();
					else
						directory(in, out);
				}
			} else if (head[0] == 0 && head[1] == 13)
				room("/game/doudz3/1").serveB(s, in, out);
			else
				rank(in, out);
		} catch (EOFException | SocketException e) {
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ account / list service (/tt365/zz)

	static void directory(InputStream is, OutputStream os) throws IOException {
		DataInputStream in = new DataInputStream(is);
		DataOutputStream out = new DataOutputStream(os);
		int op = in.readUnsignedByte();
		In b = new In(readAll(in, in.readUnsignedShort()), 0);
		if (op == 1) { // register
			String name = b.shuf(), pw = b.shuf();
			int sex = b.u8() + 1; // the dialog's 0 男, 1 女 as the profile's 1, 2
			b.bstr(); b.bstr(); String token = b.bstr(); b.pstr();
			String key = b.pstr(), answer = b.pstr();
			b.pstr(); b.pstr(); b.pstr(); String phone = b.pstr();
			String want = captchas.remove(key);
			if (want == null) { // expired: a new captcha
				String[] c = newCaptcha();
				out.writeInt(2);
				out.write(lenPrefixed(new Out().p(c[0]).raw(captchaImage(c[1])).bytes()));
			} else {
				String msg;
				int t = 0;
				synchronized (StandInServer.class) {
					if (!want.equals(answer))
						msg = "验证码不对！";
					else if (name.length() < 2 || pw.length() < 1)
						msg = "帐号或密码太短！";
					else if (accounts.containsKey(name))
						msg = "帐号" + name + "已被注册！";
					else {
						Account a = new Account();
						a.name = name; a.password = pw; a.title = name; a.phone = phone; a.number = nextNumber++;
						a.sex = sex;
						accounts.put(name, a);
						t = 1;
						msg = "注册成功！您的帐号是" + name;
					}
				}
				saveAccounts();
				out.writeInt(t);
				out.write(new Out().bs(token.length() > 1 ? token : String.valueOf(RND.nextInt(1000000))).bytes());
				byte[] m = new Out().p(msg).bytes();
				out.writeInt(m.length);
				out.write(m);
				if (t == 1)
					out.write(new Out().bs(name).bytes());
			}
		} else if (op == 13) { // captcha
			String[] c = newCaptcha();
			out.write(lenPrefixed(new Out().p(c[0]).i(RND.nextInt(100000)).raw(captchaImage(c[1])).bytes()));
		} else if (op == 2) { // login, root list
			String name = b.shuf(), pw = b.shuf();
			b.bstr(); b.bstr(); String token = b.bstr();
			Account a = account(name);
			String refuse = name.startsWith("sol_") ? null : a == null ? "帐号" + name + "不存在！" : !a.password.equals(pw) ? "密码不对！" : null;
			if (refuse != null) {
				out.writeShort(-1);
				out.write(lenPrefixed(new Out().p(refuse).bytes()));
			} else {
				String version = System.getProperty("tt365.latestVersion"); // when set, the reply first names a newer version and its download
				if (version != null)
					out.write(new Out().s(-123).bs(version).bs(System.getProperty("tt365.downloadUrl", "http://" + HOST + "/tt365.apk")).bytes());
				out.writeShort(2); // root 0 is the user's own section (filled by the chat connection), then the plaza
				out.writeInt((int) (System.currentTimeMillis() / 1000));
				out.write(new Out().bs(a == null ? name : a.title).b(1).bs(token.length() > 1 ? token : String.valueOf(RND.nextInt(1000000)))
						.b(1).bs("backupPath").bs("/tt365/relay").b(0).bytes());
				out.write(lenPrefixed(new Out().p("我的联系人").i(0).bytes()));
				out.write(lenPrefixed(new Out().p("游戏大厅").i(1).bytes()));
			}
		} else if (op == 5 || op == 6 || op == 7) { // levels 2, 3, 4
			int i1, i2 = 0, i3 = 0;
			if (op != 7) {
				b.shuf(); b.shuf();
			}
			i1 = b.u16();
			if (op >= 6)
				i2 = b.u16();
			if (op == 7)
				i3 = b.u16();
			List<byte[]> items = new ArrayList<byte[]>();
			if (op == 5)
				for (String[] g : GAMES)
					items.add(new Out().p(g[1]).i(players(g[0], -1)).i(ROOMS * TABLES * 4).bs(g[2]).bs(g[0]).l(0).i(players(g[0], -1)).bytes()); // count (players) / total (seats)
			else if (op == 6)
				items.add(new Out().p("新手区").i(players(GAMES[i2][0], -1)).i(ROOMS * TABLES * 4).bytes());
			else
				for (int r = 1; r <= ROOMS && i2 < GAMES.length; r++) {
					String code = GAMES[i2][0];
					items.add(new Out().p(r + "号房间").i(players(code, r)).i(TABLES * 4).bs(HOST + ":" + PORT + "/game/" + code + "/" + r)
							.i(TABLES).bs(code).bytes());
				}
			out.writeShort(items.size());
			if (op != 7)
				out.writeInt(0);
			for (byte[] item : items)
				out.write(lenPrefixed(item));
		} else if (op == 9) { // counters: the player counts of the children at a depth
			int depth = b.u8();
			int[] idx = new int[depth];
			for (int i = 0; i < depth; i++)
				idx[i] = b.u16();
			Out o = new Out();
			if (depth == 1) {
				o.s(GAMES.length);
				for (String[] g : GAMES)
					o.s(players(g[0], -1));
			} else if (depth == 2 && idx[1] < GAMES.length) {
				o.s(1).s(players(GAMES[idx[1]][0], -1));
			} else if (depth == 3 && idx[1] < GAMES.length) {
				o.s(ROOMS);
				for (int r = 1; r <= ROOMS; r++)
					o.s(players(GAMES[idx[1]][0], r));
			} else
				o.s(2).s(online.size()).s(players(null, -1));
			out.write(o.bytes());
			out.flush();
			directory(is, os); // the count poller (NetworkThread) asks level after level on one connection
		} else if (op == 14) { // change password
			String name = b.pstr(), old = b.pstr(), pw = b.pstr();
			Account a = account(name);
			if (a == null)
				out.write(lenPrefixed(new Out().b(0).p("帐号不存在！").bytes()));
			else if (!a.password.equals(old))
				out.write(lenPrefixed(new Out().b(0).p("原密码不对！").bytes()));
			else {
				a.password = pw;
				saveAccounts();
				out.write(lenPrefixed(new Out().b(1).bytes()));
			}
		} else if (op == 15) { // recover password: the account and the phone number it was registered with
			String name = b.pstr(), hint = b.pstr();
			Account a = account(name);
			if (a != null && hint.length() > 0 && (hint.equals(a.phone) || hint.equals(a.hint)))
				out.write(lenPrefixed(new Out().b(1).p(a.password).bytes()));
			else
				out.write(lenPrefixed(new Out().b(0).p(a == null ? "帐号不存在！" : "提示不符！").bytes()));
		}
		out.flush();
	}

	static int players(String code, int room) {
		int n = 0;
		for (Room r : rooms.values())
			if ((code == null || r.code.equals(code)) && (room < 0 || r.number == room))
				n += r.users.size();
		return n;
	}

	static String[] newCaptcha() {
		String key = Long.toHexString(RND.nextLong() & Long.MAX_VALUE), digits = String.valueOf(1000 + RND.nextInt(9000));
		captchas.put(key, digits);
		return new String[] { key, digits };
	}

	static byte[] captchaImage(String digits) throws IOException {
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
		for (int i = 0; i < digits.length(); i++) {
			g.setColor(new Color(RND.nextInt(150), RND.nextInt(150), RND.nextInt(150)));
			g.drawString(digits.substring(i, i + 1), 6 + 18 * i, 22 + RND.nextInt(6) - 3);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ main chat and relay connection

	static final class ChatSession {
		final Socket socket; final DataInputStream in; final OutputStream out; final boolean relay;
		String name; Account me; int seq, lastClientSeq;

		ChatSession(Socket s, InputStream in, OutputStream out, boolean relay) {
			this.socket = s; this.in = new DataInputStream(in); this.out = out; this.relay = relay;
		}

		void control(byte[] b) {
			try {
				synchronized (out) {
					out.write(b);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		/** One server frame, written in one write: type | len (u32 for 'J','3','T') | seq | payload. */
		void send(int type, byte[] payload) { send(type, payload, null); }

		void send(int type, byte[] payload, byte[] raw) {
			synchronized (out) {
				seq = seq < 32767 ? seq + 1 : 1;
				Out o = new Out().b(type);
				if (type == 'J' || type == '3' || type == 'T')
					o.i(payload.length);
				else
					o.s(payload.length);
				o.s(seq).raw(payload);
				if (raw != null)
					o.raw(raw);
				control(o.bytes());
			}
		}

		void close() {
			try { socket.close(); } catch (IOException e) { }
		}

		void run() throws IOException {
			try {
				while (true) {
					int type = in.readUnsignedByte();
					if (type == 0x7F)
						continue;
					if (type == 8) {
						control(new Out().b(9).s(lastClientSeq).bytes());
						continue;
					}
					if (type == 9) {
						in.readUnsignedShort();
						continue;
					}
					int len = type == 82 || type == 104 || type == 18 ? in.readInt() : in.readUnsignedShort();
					int cseq = in.readUnsignedShort();
					byte[] payload = readAll(in, len);
					lastClientSeq = cseq;
					if (type != 2 && type != 6)
						control(new Out().b(9).s(cseq).bytes());
					handle(type, cseq, payload);
				}
			} finally {
				if (name != null && (relay ? relays : online).get(name) == this) {
					(relay ? relays : online).remove(name);
					if (!relay && me != null) {
						me.state = 6;
						presence();
					}
				}
			}
		}

		void handle(int type, int cseq, byte[] payload) throws IOException {
			In b = new In(payload, 0);
			switch (type) {
			case 2: { // login
				String n = b.shuf(), pw = b.shuf();
				b.bstr();
				byte state = (byte) b.u8();
				b.bstr();
				String lat = b.bstr(), lng = b.bstr();
				Account a = account(n);
				if (a == null || !a.password.equals(pw)) {
					close();
					return;
				}
				login(a, state, true);
				a.lat = lat; a.lng = lng; a.active = stamp();
				control(new Out().b(9).s(cseq).bytes());
				send(3, new Out().p(a.title).l(a.number).bytes()); // the nickname, then the user's own id
				if (relay)
					return;
				sendContacts();
				sendGroups();
				presence();
				send('9', new Out().p(name).p(a.signature).bytes()); // my own row's signature (22), kept from an earlier login
				Out mine = new Out().p(name);
				contact(mine, a);
				send(46, mine.bytes()); // my own record, as the lists carry a user's: my row's sex
				synchronized (a.offline) {
					for (byte[] f : a.offline)
						send(f[0] & 0xFF, Arrays.copyOfRange(f, 1, f.length));
					a.offline.clear();
				}
				break;
			}
			case 6: { // relogin
				b.bstr(); b.u16();
				String n = b.pstr(); b.pstr(); b.pstr();
				String pw = unhex(b.bytes(b.u16()));
				b.u8(); b.pstr();
				byte state = (byte) b.u8();
				Account a = account(n);
				if (a == null || !a.password.equals(pw)) {
					send('a', new Out().b(6).b(1).p("帐号或密码不对").bytes());
					close();
					return;
				}
				ChatSession old = (relay ? relays : online).get(n);
				login(a, state, false);
				if (old != null) {
					seq = old.seq;
					old.name = null;
					old.close();
				}
				send('a', new Out().b(6).b(0).p(n).s(old != null ? old.lastClientSeq : cseq).bytes());
				break;
			}
			case 7: // logout
				send('{', new byte[0]);
				me.state = 6;
				presence();
				break;
			case 55: // status
				me.state = (byte) b.u8();
				me.statusText = b.pstr();
				presence();
				break;
			case 21: // status text
				me.statusText = b.pstr();
				for (String f : me.friends)
					deliverNow(f, 56, new Out().p(name).p(me.statusText).bytes());
				break;
			case 22: // signature
				me.signature = b.pstr();
				for (String f : me.friends)
					deliver(f, '9', new Out().p(name).p(me.signature).bytes()); // extraInfo: the row's signature
				break;
			case 37:
			case 102:
				message(type, cseq, b);
				break;
			case 59: { // media file of a message
				String sender = b.pstr();
				int mode = b.u8();
				String extra = mode == 1 || mode == 2 ? b.pstr() : null;
				String file = b.pstr();
				byte[] data = getFile(sender + "/" + file);
				int held = data == null ? 0 : 1; // 0: it holds no such file, and the message shows without it
				if (data == null)
					data = new byte[0];
				Out o = new Out().b(held).p(sender).b(mode);
				if (extra != null)
					o.p(extra);
				send(60, o.p(file).p(file).i(data.length).bytes(), data);
				break;
			}
			case 107: { // play a video message: p-str sender | p-str its time | p-str file → 'l' 1 | i64 size | p-str file | i64 time | p-str file, then the file
				String sender = b.pstr(), time = b.pstr(), file = b.pstr();
				byte[] data = getFile(sender + "/" + file);
				if (data == null)
					send('l', new Out().b(0).bytes());
				else
					send('l', new Out().b(1).l(data.length).p(file).l(Long.parseLong(time)).p(file).bytes(), data);
				break;
			}
			case 48: { // sticker: ask its owner
				String owner = b.pstr();
				int mode = b.u8();
				String extra = mode == 1 || mode == 2 ? b.pstr() : null;
				String sticker = b.pstr();
				Out o = new Out().p(sticker).b(mode);
				if (extra != null)
					o.p(extra);
				deliver(owner, 48, o.p(name).bytes());
				break;
			}
			case 49: { // sticker from its owner, on to the one who asked
				String requester = b.pstr();
				deliver(requester, 49, Arrays.copyOfRange(payload, b.p, payload.length));
				break;
			}
			case 'L': { // typing
				String to = b.pstr();
				deliver(to, 'L', new Out().p(name).b(b.more() ? b.u8() : 0).bytes());
				break;
			}
			case 39: { // add friend
				String to = b.pstr(), ask = b.pstr(), msg = b.pstr();
				int head = b.i32(), level = b.i32();
				String nick = b.pstr(), lat = b.bstr(), lng = b.bstr();
				if (account(to) == null) {
					send('a', new Out().b(39).b(0).p("用户" + to + "不存在！").bytes());
					break;
				}
				deliver(to, 40, new Out().b(me.sex).p(name).p(ask).p(nick.length() > 0 ? nick : me.title).i(me.face).i(me.number)
						.p(msg).bs(lat).bs(lng).l(System.currentTimeMillis()).bytes());
				break;
			}
			case 42:
			case 43: { // answer to a friend request (39), join request (77) or invitation (85)
				int what = b.u8();
				String other = b.pstr();
				String ident = b.more() ? b.pstr() : "";
				if (what == 39) {
					Account o = account(other);
					if (o == null)
						break;
					if (type == 42) {
						synchronized (StandInServer.class) {
							if (!o.friends.contains(name))
								o.friends.add(name);
							if (!me.friends.contains(other))
								me.friends.add(other);
						}
						saveAccounts(); // no 96: the client opens every 96 as a group's notice (申请加入群); each side's list (10) shows the new friend
						ChatSession os = online.get(other);
						if (os != null)
							os.sendContacts();
						sendContacts();
						presence();
						if (os != null)
							os.presence();
					} else
						deliver(other, 45, new Out().b(39).p(name).bytes());
				} else if (what == 77 || what == 85 || what == 95) {
					Group g = groups.get(what == 85 ? other : ident);
					String member = what == 77 ? other : name;
					if (g != null && type == 42) {
						join(g, member);
						deliver(member, 'a', new Out().b(89).b(1).p(g.id).bytes());
					} else if (what == 77)
						deliver(other, 45, new Out().b(77).p(name).bytes());
					else if (what == 95) // a refused invitation: the inviter is told
						deliver(other, 45, new Out().b(95).p(name).bytes());
				}
				break;
			}
			case 41: { // delete a friend: 1 to leave the friend's list too | p-str friend | p-str group
				boolean both = b.u8() == 1;
				Account o = account(b.pstr());
				if (o == null)
					break;
				synchronized (StandInServer.class) {
					me.friends.remove(o.name);
					if (both)
						o.friends.remove(name);
				}
				saveAccounts();
				break;
			}
			case 77: { // join a group: p-str group | p-str me | p-str message → the owner is asked (96, kind 77) and answers with 42/43
				Group g = groups.get(b.pstr());
				if (g == null) {
					send('a', new Out().b(77).b(0).b(0).p("群不存在！").p("").bytes());
					break;
				}
				b.pstr();
				send('a', new Out().b(77).b(3).b(0).p(g.id).p(g.title).bytes());
				deliver(g.owner, 96, new Out().b(77).p(name).p(g.id).p(me.title).p(g.title).p(b.more() ? b.pstr() : "").l(System.currentTimeMillis()).i(me.number).bytes());
				break;
			}
			case 81: { // is a group ID free: p-str id | p-str me → 'a' 81 | 0 free, 1 taken | p-str note
				boolean taken = groups.containsKey(b.pstr());
				send('a', new Out().b(81).b(taken ? 1 : 0).p(taken ? "群ID已被使用！" : "").bytes());
				break;
			}
			case 99: { // a group's details: p-str id | flag → 'T' 2 | flag | p-str id | i64 number | the record (BookDetail's fields as handleCommand reads them)
				Group g = groups.get(b.pstr());
				if (g != null)
					send('T', detail(g, b.u8()));
				break;
			}
			case 87: { // group search: "version=2 qID=0005abcde" or "… limitnum minID keywords=…/qtitle=… type=n lat lon latlonR1 latlonR2" → 'X' 1 | u16 n | u16 limitnum | n × (p-str id, u16 members, p-str news, i64 updated, p-str lat, p-str lng, i64 number)
				String q = b.pstr(), id = field(q, "qID"), words = field(q, "keywords") + field(q, "qtitle");
				double lat = number(q, "lat"), lon = number(q, "lon"), r1 = number(q, "latlonR1"), r2 = number(q, "latlonR2");
				int limit = (int) number(q, "limitnum");
				String after = field(q, "minID");
				List<Group> found = new ArrayList<Group>();
				for (Group g : groups.values()) {
					boolean placed = !g.lat.startsWith("-") && !g.lng.startsWith("-"); // the distance rings, as the user search (search) reads them
					double d = placed ? Math.max(Math.abs(Double.parseDouble(g.lat) - lat), Math.abs(Double.parseDouble(g.lng) - lon)) : -1;
					if (id.length() > 0 ? g.id.equals(id) : (g.perms & 8) != 0 && (words.isEmpty() || (g.title + g.keywords + g.intro).contains(words))
							&& (r1 < 0 ? !placed : placed && d >= r1 && (r2 <= 0 || d < r2)) && g.id.compareTo(after) > 0)
						found.add(g);
				}
				Collections.sort(found, new Comparator<Group>() { // a page goes on after the greatest ID of the last (minID)
					public int compare(Group x, Group y) { return x.id.compareTo(y.id); }
				});
				if (limit > 0 && found.size() > limit)
					found = found.subList(0, limit);
				Out o = new Out().b(1).s(found.size()).s(limit); // the page size asked: fewer found widens the ring
				for (Group g : found)
					o.p(g.id).s(g.members.size()).p(g.news).l(g.updated).p(g.lat).p(g.lng).l(g.number);
				send('X', o.bytes());
				break;
			}
			case 104: { // update a group (the owner): as 82 → 'a' 104 | 1 | i64 | p-str id
				In c = new In(payload, b.p);
				c.u8(); c.bstr(); c.bstr();
				Group g = groups.get(c.pstr());
				if (g == null || !name.equals(g.owner)) {
					send('a', new Out().b(104).b(0).p("群不存在！").bytes());
					break;
				}
				fill(g, b);
				send('a', new Out().b(104).b(1).l(g.number).p(g.id).bytes());
				break;
			}
			case 82: { // create a group: 1 | b-str lat | b-str lng | p-str id | 4 × u16 codes | u16 category | p-str keywords | p-str title | p-str intro | u16 max | perms | u16 n × p-str | i32 + avatar
				In c = new In(payload, b.p);
				c.u8(); c.bstr(); c.bstr();
				String id = c.pstr();
				if (id.length() == 0 || groups.containsKey(id)) {
					send('a', new Out().b(82).b(0).p("群ID已被使用！").bytes());
					break;
				}
				Group g = fill(new Group(), b);
				g.owner = name; g.number = nextNumber++;
				g.members.add(name);
				groups.put(id, g);
				saveAccounts();
				send('a', new Out().b(82).b(1).l(g.created).p(id).l(g.number).bytes());
				sendGroups();
				break;
			}
			case 79: { // delete a group (owner) or leave it: i64 the group's number | p-str its owner
				long number = b.i64();
				Group g = null;
				for (Group x : groups.values())
					if (x.number == number)
						g = x;
				if (g == null)
					break;
				if (name.equals(g.owner)) {
					groups.remove(g.id);
					for (String m : g.members)
						if (!m.equals(name))
							deliver(m, 99, new Out().p(g.id).bytes());
				} else
					g.members.remove(name);
				saveAccounts();
				send('a', new Out().b(79).b(1).p(g.id).p(name).bytes());
				sendGroups();
				break;
			}
			case 93: { // the owner removes a member: p-str member | i64 the group's number → 'a' 93 | ok | p-str group | p-str member | p-str reason; the member's and the others' lists follow
				String who = b.pstr();
				long number = b.i64();
				Group g = null;
				for (Group x : groups.values())
					if (x.number == number)
						g = x;
				if (g == null || !name.equals(g.owner) || who.equals(name) || !g.members.remove(who)) {
					send('a', new Out().b(93).b(0).p(g == null ? "" : g.id).p(who).p(g == null ? "群不存在！" : !name.equals(g.owner) ? "只有群主能删除群成员！" : who + "不是本群的成员！").bytes());
					break;
				}
				saveAccounts();
				send('a', new Out().b(93).b(1).p(g.id).p(who).p("").bytes());
				List<String> told = new ArrayList<String>(g.members);
				told.add(who);
				for (String m : told) { // the groups again, with the group's new size
					ChatSession s = online.get(m);
					if (s != null)
						s.sendGroups();
				}
				break;
			}
			case 95: { // add a member (0, the owner) or invite one (1): mode | p-str user | p-str group | p-str group name | p-str owner | p-str message | i32 type
				int mode = b.u8();
				String who = b.pstr();
				Group g = groups.get(b.pstr());
				if (g == null || account(who) == null) {
					send('a', new Out().b(95).b(0).p("用户或群不存在！").bytes());
					break;
				}
				if (mode == 0 && name.equals(g.owner))
					join(g, who);
				else { // an invitation (96, kind 95): the invitee answers with 42/43
					b.pstr(); b.pstr();
					deliver(who, 96, new Out().b(95).p(name).p(g.id).p(g.title).p(g.owner).p(b.pstr()).l(System.currentTimeMillis()).i(g.members.size()).bytes());
				}
				send('a', new Out().b(95).b(1).p(mode == 0 ? who + "已加入本群。" : "邀请已发给" + who + "。").bytes());
				break;
			}
			case 105: { // my signature in a group: p-str me | p-str group, named as its node is (by its owner) | p-str signature
				b.pstr();
				String key = b.pstr(), sign = b.pstr();
				int n = 0;
				for (Group g : groups.values())
					if ((g.id.equals(key) || key.equals(g.owner)) && g.members.contains(name)) {
						g.signatures.put(name, sign);
						n++;
					}
				send('a', new Out().b(105).b(n > 0 ? 1 : 0).p(n > 0 ? "" : "群不存在！").bytes());
				break;
			}
			case 29: { // my profile: p-str me | gender | the record 28 carries, with the 4 location and 4 home-town names after their codes | 1 | b-str lat | b-str lng
				b.pstr(); b.u8();
				int from = b.p;
				b.bytes(8); b.pstr(); b.bytes(4); b.pstr(); b.bytes(2); b.pstr(); b.pstr(); b.bytes(8);
				Out rec = new Out().raw(Arrays.copyOfRange(payload, from, b.p));
				b.pstr(); b.pstr(); b.pstr(); b.pstr();
				rec.raw(b.bytes(8));
				b.pstr(); b.pstr(); b.pstr(); b.pstr();
				from = b.p;
				for (int i = 0; i < 7; i++)
					b.pstr();
				long now = System.currentTimeMillis();
				me.profile = rec.raw(Arrays.copyOfRange(payload, from, b.p)).l(now).b(1).l(me.number).bytes();
				In f = new In(payload, 0); // the fields searches filter by; an address is its province and city codes packed as the search packs them
				f.pstr(); me.sex = f.u8(); me.marry = f.u8(); f.bytes(4); me.age = f.u16(); me.blood = f.u8(); f.pstr(); me.height = f.u16(); f.u16(); f.pstr();
				me.education = f.u8(); me.job = f.u8(); f.pstr(); f.pstr();
				me.nad = (long) f.u16() << 48 | (long) f.u16() << 32; f.bytes(4); f.pstr(); f.pstr(); f.pstr(); f.pstr();
				me.had = (long) f.u16() << 48 | (long) f.u16() << 32;
				send('a', new Out().b(29).b(1).l(now).p("资料已保存。").bytes());
				break;
			}
			case 27: { // a profile: i64 time of the copy kept | p-str user → 28: 1 | i64 now | p-str user | record (0 and no record while none is kept)
				b.i64();
				Account a = account(b.pstr());
				if (a != null)
					send(28, new Out().b(a.profile == null ? 0 : 1).l(System.currentTimeMillis()).p(a.name).raw(a.profile == null ? new byte[0] : a.profile).bytes());
				break;
			}
			case 91: { // group news: p-str me | p-str group | p-str news
				b.pstr();
				Group g = groups.get(b.pstr());
				if (g != null) {
					g.news = b.more() ? b.pstr() : "";
					for (String m : new ArrayList<String>(g.members)) { // the members online see it on the group's row
						ChatSession s = online.get(m);
						if (s != null)
							s.send('T', news(g));
					}
				}
				send('a', new Out().b(91).b(g == null ? 0 : 1).bytes());
				break;
			}
			case 85: { // invite into a chat: p-str, p-str (the two in it) | p-str note | u16 n | n × p-str user | i64 request → 86 to each one online
				String one = b.pstr(), two = b.pstr(), note = b.pstr();
				int n = b.u16(), sent = 0;
				String names = "";
				for (int i = 0; i < n; i++) {
					String who = b.pstr();
					if (deliverNow(who, 86, new Out().p(name).p(one).p(two).p(note).l(System.currentTimeMillis()).bytes())) {
						sent++;
						names += (names.isEmpty() ? "" : "、") + who;
					}
				}
				send('a', new Out().b(85).s(n).s(sent > 0 ? 1 : 0).p(names).bytes());
				break;
			}
			case 64: { // file offer (0), accept (1), refusal or cancel (2-4): state | p-str peer | i64 id [| i64 size | p-str name]
				int state = b.u8();
				String peer = b.pstr();
				long id = b.i64();
				if (state > 1) {
					deliver(peer, 64, new Out().b(state).p(name).l(id).bytes());
					break;
				}
				long size = b.i64(), now = System.currentTimeMillis();
				String file = b.pstr();
				Account other = account(peer);
				if (state == 0) // the echo (65) shows the offer in the sender's window: 0 waits for the receiver online, 1 sends to the server
					send(65, new Out().b(online.containsKey(peer) ? 0 : 1).b(0).l(now).l(id).l(size).p(file).p(peer).l(other == null ? 0 : other.number).bytes());
				deliver(peer, 64, new Out().b(state).b(state).l(now).l(id).l(size).p(file).p(name).l(me.number).bytes());
				break;
			}
			case 121: { // receipt (u16 message id | state | chat type | p-str sender [| p-str room]) → 'z' to the sender
				int id = b.u16(), state = b.u8(), mode = b.u8();
				String to = b.pstr();
				Out o = new Out().s(id).b(state).b(mode).p(name);
				deliver(to, 'z', (mode == 2 ? o.p(b.pstr()) : o).bytes());
				break;
			}
			case 65: case 68: case 69: { // file transfer progress / done: to the peer named first
				String peer = b.pstr();
				if (type == 69 && !online.containsKey(peer) && offlineFile(peer, new In(payload, b.p).i64(), payload, b.p + 16))
					break;
				deliver(peer, type, new Out().p(name).raw(Arrays.copyOfRange(payload, b.p, payload.length)).bytes());
				break;
			}
			case 26: { // a user's posts (pageType | p-str user | i32 offset | i32 count), newest first → p-str user | i64 latest | i32 total | i32 offset | i32 n | n × (i32 id, i32 likes, i32 comments, i32 reads, u16 pictures, i64 time, i64 modified);
				// pageType 1, the friend circle (the user's and the friends' posts) → 110: 1 | 1 | i64 latest | i32 total | i32 offset | i32 n | n × (the same, p-str poster, i64 poster's number)
				int pageType = b.u8();
				String user = b.pstr();
				int offset = b.i32(), count = b.i32();
				Account acc = account(user);
				List<byte[]> heads = new ArrayList<byte[]>();
				long latest = 0;
				synchronized (posts) {
					for (int id = posts.size() - 1; id >= 0; id--) {
						if (posts.get(id) == null)
							continue;
						In x = new In(posts.get(id), 0); // p-str poster | i64 time | the 47 body: type, 1, u16, p-str owner, u16 blocks length, blocks, u16 attachments, u16 image
						x.pstr();
						long time = x.i64();
						x.bytes(4);
						String owner = x.pstr();
						if (!owner.equals(user) && (pageType != 1 || acc == null || !acc.friends.contains(owner)))
							continue;
						if (pageType == 1 && !owner.equals(user) && ((acc.deny.getOrDefault(owner, 0) & 1) != 0
								|| account(owner) != null && (account(owner).deny.getOrDefault(user, 0) & 2) != 0))
							continue; // left out by the friend-circle blacklist (75)
						int skip = x.u16();
						x.p += skip;
						int pictures = x.u16() + x.u16();
						latest = Math.max(latest, time);
						Out h = counts(new Out().i(id), id).s(pictures).l(time).l(time);
						Account w = account(owner);
						heads.add(pageType == 1 ? h.p(owner).l(w == null ? 0 : w.number).bytes() : h.bytes());
					}
				}
				Out o = (pageType == 1 ? new Out().b(1).b(1) : new Out().p(user)).l(latest).i(heads.size()).i(offset).i(Math.max(0, Math.min(count, heads.size() - offset)));
				for (int i = offset; i < heads.size() && i < offset + count; i++)
					o.raw(heads.get(i));
				send(pageType == 1 ? 110 : 26, o.bytes());
				break;
			}
			case 63: // likes of a post (pageType | u16 1 | p-str poster | i32 id | u16 count | i64) → 63: pageType | u16 1 | p-str poster | i32 id | u16 n | n × (p-str name, i64 number, i64 time)
			case 61: { // comments of a post (pageType | u16 1 | p-str poster | i32 id | u16 count | i32 key) → 61: pageType | u16 1 | p-str poster | i32 id | u16 n | n × the comment as kept
				int pageType = b.u8();
				b.u16();
				String poster = b.pstr();
				int id = b.i32();
				Out o = new Out().b(pageType).s(1).p(poster).i(id);
				if (type == 63) {
					List<String> who = new ArrayList<String>(of(likes, id));
					o.s(who.size());
					for (String n : who)
						o.p(n).l(account(n) == null ? 0 : account(n).number).l(0);
				} else {
					List<byte[]> all = new ArrayList<byte[]>(of(comments, id));
					o.s(all.size());
					for (byte[] c : all)
						o.raw(c);
				}
				send(type, o.bytes());
				break;
			}
			case 71: // user search, by name or around a position: the answer (72) has the relay's longer rows
				send(72, search(new String(payload), relay));
				break;
			case 110: // block a user (p-str user | i64 id): kept and left out of this user's searches and nearby chats; 111 has the lists drop it
				me.blocked.add(b.pstr());
				send(111, payload);
				break;
			case 23: { // album list (p-str user | 1 top, 2 folder | p-str folder, "/" on top | i32 from | i32 count) → 24: ok | p-str user | i64 album id | i32 photos | i32 folders | photos × (p-str name, i64 size, i32 size, i32, i32) | folders × (p-str name, p-str question, p-str answer, i32 photos)
				String user = b.pstr();
				b.u8();
				String dir = b.pstr();
				Account a = account(user);
				if (a == null) {
					send(24, new Out().b(0).p(user).p("没有这个用户").bytes());
					break;
				}
				List<String> photos = album(user, dir), folders = new ArrayList<String>();
				for (String k : new TreeSet<String>(files.keySet()))
					if (dir.equals("/") && k.startsWith("albumdir/" + user + "/"))
						folders.add(k.substring(10 + user.length()));
				Out o = new Out().b(1).p(user).l(a.number).i(photos.size()).i(folders.size());
				for (String f : photos) {
					int size = getFile("album/" + user + "/" + dir + "/" + f).length;
					o.p(f).l(size).i(size).i(0).i(0);
				}
				for (String f : folders)
					o.p(f).raw(getFile("albumdir/" + user + "/" + f)).i(album(user, f).size());
				send(24, o.bytes());
				break;
			}
			case 30: { // new album folder: p-str owner | p-str name | 1 free or 0 with p-str question, p-str answer → 'a' 30 | ok | p-str owner | p-str name | p-str reason
				b.pstr();
				String dir = b.pstr();
				String q = "", ans = "";
				if (b.u8() == 0) {
					q = b.pstr();
					ans = b.pstr();
				}
				boolean ok = getFile("albumdir/" + name + "/" + dir) == null && dir.length() > 0 && !dir.contains("/");
				if (ok)
					putFile("albumdir/" + name + "/" + dir, new Out().p(q).p(ans).bytes());
				send('a', new Out().b(30).b(ok ? 1 : 0).p(name).p(dir).p(ok ? "" : "目录名不对或已存在").bytes());
				break;
			}
			case 35: // delete a photo of mine: p-str owner | 1 top, 2 folder | p-str folder, "/" on top | p-str photo → 'a' 35 | ok | p-str owner | the same byte | p-str folder | p-str photo | p-str reason
			case 36: { // delete a folder of mine with its photos: p-str owner | 1 | p-str "/" | p-str folder → 'a' 36 | ok | p-str owner | 1 | p-str "/" | p-str folder | p-str reason
				String owner = b.pstr();
				int level = b.u8();
				String dir = b.pstr(), item = b.pstr();
				String key = type == 35 ? "album/" + name + "/" + dir + "/" + item : "albumdir/" + name + "/" + item;
				boolean ok = owner.equals(name) && getFile(key) != null;
				if (ok) {
					files.remove(key);
					files.remove("album/" + name + "/" + dir + "/150_" + item);
					if (type == 36)
						files.keySet().removeIf(k -> k.startsWith("album/" + name + "/" + item + "/"));
				}
				send('a', new Out().b(type).b(ok ? 1 : 0).p(owner).b(level).p(dir).p(item).p(ok ? "" : "没有这个文件").bytes());
				break;
			}
			case 34: { // album limits (p-str path) → 'a' 34 | ok | i32 photos | i32 most photos | i32 most bytes a photo | i32 folders | i32 most folders
				int photos = album(name, "/").size(), folders = 0;
				for (String k : new TreeSet<String>(files.keySet()))
					if (k.startsWith("albumdir/" + name + "/")) {
						folders++;
						photos += album(name, k.substring(10 + name.length())).size();
					}
				send('a', new Out().b(34).b(1).i(photos).i(200).i(2 << 20).i(folders).i(50).bytes());
				break;
			}
			case 47: { // a new moments post told to my friends: 1 | u16 | i32 n | n × p-str friend → to each online friend 'a' 47 | p-str me | i64 my number | i64 time
				b.u8(); b.u16();
				long now = System.currentTimeMillis();
				for (int i = b.i32(); i > 0; i--) {
					String f = b.pstr();
					if (me.friends.contains(f))
						deliverNow(f, 'a', new Out().b(47).p(name).l(me.number).l(now).bytes());
				}
				break;
			}
			case 18: // avatar
				me.avatar = Arrays.copyOfRange(payload, 4, payload.length);
				me.avatarTag = System.currentTimeMillis();
				send('a', new Out().b(18).b(1).bytes());
				break;
			case 50: { // after 'a' 18, the new avatar asked for: p-str user → '3' u16 150 | u16 150 | p-str user | the picture, to the one who asked and, for one's own, to one's friends online
				Account a = account(b.pstr());
				if (a == null || a.avatar == null)
					break;
				byte[] p = new Out().s(150).s(150).p(a.name).raw(a.avatar).bytes();
				send('3', p);
				if (a == me)
					for (String f : me.friends)
						deliverNow(f, '3', p);
				break;
			}
			default:
				System.out.println("chat: type " + type + " from " + name + " (" + payload.length + " bytes) kept no answer");
			}
		}

		/**
		 * "version=2 name=NNNNkeyword" finds the users whose name or nickname holds the keyword; else
		 * "limitnum lat lon latlonR1 latlonR2 minLastActive maxLastActive" and the criteria (matches), the users whose distance in
		 * degrees is at least R1 and below R2 (R2 0: no bound; R1 -1: users with no position), leaving
		 * out those whose last login lies in [minLastActive, maxLastActive] (pages already sent) and those the searcher blocked.
		 */
		byte[] search(String q, boolean relay) {
			Map<String, String> k = new HashMap<String, String>();
			String key = null;
			int at = q.indexOf(" name=");
			if (at >= 0) {
				int n = Integer.parseInt(q.substring(at + 6, at + 10));
				key = q.substring(at + 10, at + 10 + n);
				q = q.substring(0, at) + q.substring(at + 10 + n);
			}
			for (String kv : q.split(" "))
				if (kv.indexOf('=') > 0)
					k.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			double lat = Double.parseDouble(k.getOrDefault("lat", "-1")), lon = Double.parseDouble(k.getOrDefault("lon", "-1"));
			double r1 = Double.parseDouble(k.getOrDefault("latlonR1", "0")), r2 = Double.parseDouble(k.getOrDefault("latlonR2", "0"));
			long min = Long.parseLong(k.getOrDefault("minLastActive", "0")), max = Long.parseLong(k.getOrDefault("maxLastActive", "0"));
			int limit = Integer.parseInt(k.getOrDefault("limitnum", "30"));
			List<Account> found = new ArrayList<Account>();
			for (Account a : accounts.values()) {
				if (a.name.equals(name) || me.blocked.contains(a.name))
					continue;
				if (key == null && !matches(a, k))
					continue;
				if (key != null) {
					if (a.name.contains(key) || a.title.contains(key))
						found.add(a);
					continue;
				}
				if (max > 0 && a.active >= min && a.active <= max)
					continue;
				boolean placed = !a.lat.startsWith("-") && !a.lng.startsWith("-");
				double d = placed ? Math.max(Math.abs(Double.parseDouble(a.lat) - lat), Math.abs(Double.parseDouble(a.lng) - lon)) : -1;
				if (r1 < 0 ? !placed : placed && d >= r1 && (r2 <= 0 || d < r2))
					found.add(a);
			}
			Collections.sort(found, new Comparator<Account>() {
				public int compare(Account x, Account y) { return Long.compare(y.active, x.active); }
			});
			if (key == null && found.size() > limit)
				found = found.subList(0, limit);
			Out o = new Out().b(1).s(found.size()).s(0);
			for (Account a : found) {
				o.p(a.name).b(a.sex).b(a.marry).s(a.age).b(a.blood).s(a.height).b(a.education).b(a.job).l(a.nad).l(a.had).l(a.active).p(a.lat).p(a.lng)
						.b(online.containsKey(a.name) || relays.containsKey(a.name) ? a.state : 6);
				if (relay)
					o.p(a.title).p(a.statusText).p(a.signature).l(a.created).i(a.number).l(a.number);
				else
					o.l(a.number);
			}
			return o.bytes();
		}

		/**
		 * The criteria a search sends besides the position: sex, marry, AB (blood) and job equal,
		 * education at least, age and height strictly between lowage/highage and lowhigh/highhigh,
		 * nad/had (province and city packed) the same province and, when a city is given, city;
		 * online=0 the users on a chat or relay connection now, online=-1 the others.
		 */
		static boolean matches(Account a, Map<String, String> k) {
			long[] v = new long[12];
			String[] keys = { "sex", "marry", "AB", "job", "education", "lowage", "highage", "lowhigh", "highhigh", "nad", "had", "online" };
			for (int i = 0; i < keys.length; i++)
				v[i] = Long.parseLong(k.getOrDefault(keys[i], i == 11 ? "1" : "0"));
			boolean on = online.containsKey(a.name) || relays.containsKey(a.name);
			return (v[0] == 0 || a.sex == v[0]) && (v[1] == 0 || a.marry == v[1]) && (v[2] == 0 || a.blood == v[2])
					&& (v[3] == 0 || a.job == v[3]) && a.education >= v[4] && (v[5] == 0 || a.age > v[5]) && (v[6] == 0 || a.age < v[6])
					&& (v[7] == 0 || a.height > v[7]) && (v[8] == 0 || a.height < v[8]) && place(a.nad, v[9]) && place(a.had, v[10])
					&& (v[11] == 0 ? on : v[11] == -1 ? !on : true);
		}

		static boolean place(long have, long want) {
			return want == 0 || have >>> 48 == want >>> 48 && ((want & 0xFFFF00000000L) == 0 || have == want);
		}

		void login(Account a, byte state, boolean fresh) {
			me = a; name = a.name;
			ChatSession old = (relay ? relays : online).put(name, this);
			if (fresh && old != null && old != this) {
				old.name = null;
				old.send(5, new byte[0]);
				old.close();
			}
			if (!relay || !online.containsKey(name)) // on the relay alone, its login's state is the user's
				a.state = state >= 0 && state < 6 ? state : 0;
		}

		/** Contact list (10): one group "我的好友" with the stored friends. */
		void sendContacts() {
			Out o = new Out().i(0).s(1).p("我的好友");
			List<String> fs = new ArrayList<String>(me.friends);
			o.s(fs.size());
			for (String f : fs)
				contact(o, account(f));
			send(10, o.bytes());
			Out d = new Out().s(fs.size()); // the friend-circle blacklist (111): every friend with its flags
			for (String f : fs)
				d.p(f).b(me.deny.getOrDefault(f, 0));
			send(111, d.bytes());
		}

		/** My chat-groups (13), then each group's members (16). */
		void sendGroups() {
			List<Group> mine = new ArrayList<Group>();
			for (Group g : groups.values())
				if (g.members.contains(name))
					mine.add(g);
			Out o = new Out().s(mine.size());
			for (Group g : mine)
				o.p(g.id);
			send(13, o.bytes());
			for (int i = 0; i < mine.size(); i++) {
				Group g = mine.get(i);
				List<String> ms = new ArrayList<String>(g.members);
				Out m = new Out().s(0).s(i).p(g.id).s(ms.size()).l(g.created);
				for (String n : ms)
					contact(m, account(n), g.signatures.get(n));
				send(16, m.bytes());
				send('T', detail(g, 1)); // each group's record follows its members: its owner and size reach the tree
				if (!g.news.isEmpty())
					send('T', news(g));
			}
		}

		/** A group's news for its row in the tree: 'T' 1 | 0 | p-str id | i64 time | p-str news | p-str | p-str (the two handleCommand skips). */
		byte[] news(Group g) {
			return new Out().b(1).b(0).p(g.id).l(g.updated).p(g.news).p("").p("").bytes();
		}

		byte[] detail(Group g, int flag) {
			return new Out().b(2).b(flag).p(g.id).l(g.number).l(g.updated).l(g.codes).s(g.category).p(g.keywords).p(g.title).p(g.intro).b(g.perms)
					.s(g.max).s(g.members.size()).i(g.avatar.length).raw(g.avatar).p("").p(g.owner).l(g.created).p(g.lat).p(g.lng).bytes();
		}

		void presence() {
			byte[] p = new Out().p(name).b(me.state).p(me.statusText).bytes();
			for (String f : me.friends)
				deliverNow(f, 58, p);
			if (me.state < 6)
				for (String f : me.friends) {
					Account a = account(f);
					if (a != null)
						send(58, new Out().p(f).b(online.containsKey(f) ? a.state : 6).p(a.statusText).bytes());
				}
		}

		/** 37/102: store the attached files, acknowledge the sender, deliver '&' to the receivers. */
		void message(int type, int cseq, In b) throws IOException {
			int chatType = b.u8();
			String target = "", gid = "", a1 = "", a2 = "";
			if (chatType == 3) {
				a1 = b.pstr(); a2 = b.pstr();
			} else {
				target = b.pstr();
				if (chatType == 2)
					gid = b.pstr();
			}
			b.u8();
			int pid = b.u16(), n = b.u16();
			int info = b.u16();
			byte[][] elems = new byte[n][];
			for (int i = 0; i < n; i++)
				elems[i] = b.bytes(b.u16());
			for (byte[] e : elems) { // attached files follow the frame, in element order
				In x = new In(e, 0);
				int kind = e[0];
				if (kind == 4) {
					x.p = 5;
					int size = x.i32();
					putFile(name + "/" + x.pstr(), readAll(in, size));
				} else if (kind == 14 && e[2] > 0) {
					x.p = 7;
					int size = x.i32();
					putFile(name + "/" + x.pstr(), readAll(in, size));
				} else if (kind == 8) {
					x.p = 5;
					long size = x.i64();
					String local = x.pstr();
					x.u16(); x.u16();
					int thumb = x.i32();
					String thumbName = x.pstr();
					putFile(name + "/" + thumbName, readAll(in, thumb));
					putFile(name + "/" + local, readAll(in, (int) size));
				}
			}
			long now = System.currentTimeMillis();
			send(relay ? 125 : 'a', new Out().b(type).b(0).s(pid).s(cseq).l(now).bytes());
			Out o = new Out().p(name).b(chatType);
			if (chatType == 1)
				o.p(target);
			else if (chatType == 2)
				o.p(gid);
			else if (chatType == 3)
				o.p(a1).p(a2);
			int kind = type == 102 ? 103 : '&'; // a burn-after-reading message goes on as 103, with the sender's two burn delays
			if (type == 102 && !relay)
				o.i(b.i32()).i(b.i32());
			o.l(now).s(n).s(info);
			for (byte[] e : elems)
				o.s(e.length).raw(e);
			byte[] p = o.l(me.number).s(pid).bytes();
			if (chatType == 1) {
				Group g = groups.get(target);
				if (g != null)
					for (String m : new ArrayList<String>(g.members))
						if (!m.equals(name))
							deliver(m, kind, p);
			} else if (chatType == 3)
				deliver(name.equals(a1) ? a2 : a1, kind, p);
			else if (relay) { // a nearby chat goes to the peer's relay connection (38), unless the peer blocked the sender
				ChatSession r = relays.get(target);
				if (r != null && !r.me.blocked.contains(name))
					r.send(38, p);
			} else
				deliver(target, kind, p);
		}

		/** The record 82 and 104 carry, from its leading 1 on. */
		Group fill(Group g, In b) {
			b.u8(); g.lat = b.bstr(); g.lng = b.bstr(); g.id = b.pstr(); g.codes = b.i64(); g.category = b.u16();
			g.keywords = b.pstr(); g.title = b.pstr(); g.intro = b.pstr(); g.max = b.u16(); g.perms = b.u8();
			for (int n = b.u16(); n > 0; n--)
				b.pstr();
			g.avatar = b.bytes(b.i32());
			g.updated = stamp();
			return g;
		}

		/** A number of a group search (key=value up to the next space), 0 when it is not there. */
		static double number(String q, String key) {
			int i = q.indexOf(" " + key + "=");
			return i < 0 ? 0 : Double.parseDouble(q.substring(i + key.length() + 2).split(" ")[0]);
		}

		/** A field of a group search: name=NNNNtext (four digits of length), or "". */
		String field(String q, String key) {
			int i = q.indexOf(" " + key + "=");
			return i < 0 ? "" : q.substring(i + key.length() + 6, i + key.length() + 6 + Integer.parseInt(q.substring(i + key.length() + 2, i + key.length() + 6)));
		}

		void join(Group g, String member) {
			synchronized (g) {
				if (g.members.contains(member))
					return;
				g.members.add(member);
			}
			saveAccounts();
			for (String m : new ArrayList<String>(g.members)) {
				ChatSession s = online.get(m);
				if (s != null)
					s.sendGroups();
			}
		}
	}

	static void contact(Out o, Account a) {
		contact(o, a, null);
	}

	/** A user's record as ReceiveThread reads it (10, 16, 46): the number, the nickname, then the signature (in a group, the one set there if any). */
	static void contact(Out o, Account a, String signature) {
		if (a == null)
			a = new Account();
		boolean on = a.name != null && online.containsKey(a.name);
		o.p(a.name).s(a.face).b(a.sex).b(on ? a.state : 6).bs(String.valueOf(a.number)).p(a.title).p(signature != null ? signature : a.signature)
				.l(a.created).i(a.number).bs("-1.0").bs("-1.0").l(a.avatarTag);
	}

	/**
	 * The file of the offer id, kept for the offline user, is uploaded (69: its stamp at stampAt): the kept offer
	 * (64) becomes one the server holds (state 5, the stamp after it), which the user downloads when saving it.
	 */
	static boolean offlineFile(String to, long id, byte[] done, int stampAt) {
		Account a = account(to);
		if (a == null)
			return false;
		synchronized (a.offline) {
			for (int i = 0; i < a.offline.size(); i++) {
				byte[] f = a.offline.get(i); // 64 | state | state | i64 time | i64 id | …
				if (f[0] == 64 && f[1] == 0 && new In(f, 11).i64() == id) {
					f[1] = 5;
					a.offline.set(i, new Out().raw(f).raw(Arrays.copyOfRange(done, stampAt, stampAt + 8)).bytes());
					return true;
				}
			}
		}
		return false;
	}

	/** Sends a frame to the user's main connection, or keeps it until the user logs in. */
	static void deliver(String to, int type, byte[] payload) {
		if (!deliverNow(to, type, payload)) {
			Account a = account(to);
			if (a != null)
				synchronized (a.offline) {
					a.offline.add(new Out().b(type).raw(payload).bytes());
				}
		}
	}

	static boolean deliverNow(String to, int type, byte[] payload) {
		ChatSession s = to == null ? null : online.get(to);
		if (s == null)
			return false;
		s.send(type, payload);
		return true;
	}

	// ------------------------------------------------------------------ side services (/…/weibo)

	static final class SideService {
		final Socket socket; final DataInputStream in; final DataOutputStream out; String name;

		SideService(Socket s, InputStream in, OutputStream out) {
			socket = s; this.in = new DataInputStream(in); this.out = new DataOutputStream(out);
		}

		void reply(byte[] body) throws IOException { out.write(lenPrefixed(body)); out.flush(); }

		void run() throws IOException {
			while (true) {
				int op;
				try {
					op = in.readUnsignedByte();
				} catch (EOFException e) {
					return;
				}
				int len = op == 47 ? in.readInt() : in.readUnsignedShort();
				In b = new In(readAll(in, len), 0);
				if (op == 2) { // login
					String n = b.shuf(), pw = b.shuf();
					Account a = account(n);
					if (a == null || !a.password.equals(pw)) {
						reply(new Out().b('}').b(2).b(1).p("帐号或密码不对").p("").bytes());
						return;
					}
					name = n;
					reply(new Out().b('}').b(2).b(0).p("OK").p(Long.toHexString(RND.nextLong())).bytes());
				} else if (name == null)
					return;
				else if (op == 73) { // avatar of a user
					Account a = account(b.pstr());
					if (a == null || a.avatar == null) {
						byte[] m = new Out().b(0).p("没有头像").bytes();
						out.writeInt(m.length); out.write(m);
					} else {
						byte[] m = new Out().b(3).l(a.avatarTag).i(Arrays.hashCode(a.avatar)).raw(a.avatar).bytes();
						out.writeInt(m.length); out.write(m);
					}
					out.flush();
				} else if (op == 31) { // album upload: a thumbnail (marks 1,2,1) goes ahead of its original (t,t,0), one reply for both
					boolean thumb = b.bytes(3)[2] != 0;
					int size = b.i32(); b.i32(); b.i32();
					String file = b.pstr(); b.u8(); String dir = b.pstr();
					putFile("album/" + name + "/" + dir + "/" + (thumb ? "150_" : "") + file, readAll(in, size));
					if (!thumb)
						reply(new Out().b(1).l(System.currentTimeMillis()).bytes());
				} else if (op == 32 || op == 33) { // album fetch: 32 the thumbnail (the photo itself when small), 33 the photo
					String user = b.pstr(); int flag = b.u8(); String dir = b.pstr(), file = b.pstr();
					byte[] data = op == 32 ? getFile("album/" + user + "/" + dir + "/150_" + file) : null;
					if (data == null)
						data = getFile("album/" + user + "/" + dir + "/" + file);
					if (data == null)
						reply(new Out().b(0).p("没有这个文件").bytes());
					else {
						reply(new Out().b(1).i(data.length).p(user).b(flag).p(dir).p(file).bytes());
						out.write(data);
						out.flush();
					}
				} else if (op == 47) { // moments post (type 1 new, 2 edit of post u16, 3 comment on post u16 of p-str owner, 9 a shared link): body, then each image's thumbnail and source
					long now = System.currentTimeMillis();
					int kind = b.b[0], target = ((b.b[2] & 0xFF) << 8) | (b.b[3] & 0xFF), index;
					synchronized (posts) {
						if (kind == 2 || kind == 3) { // an edit only of one's own post
							byte[] old = target < posts.size() ? posts.get(target) : null;
							index = old == null || kind == 2 && !new In(old, 0).pstr().equals(name) ? -1 : target;
							if (index >= 0 && kind == 2)
								posts.set(index, new Out().p(name).l(now).raw(b.b).bytes());
						} else {
							posts.add(new Out().p(name).l(now).raw(b.b).bytes());
							index = posts.size() - 1;
						}
					}
					// type, 1, u16, p-str owner, u16 blocks length, blocks, u16 attachments, u16 image, then per
					// attachment i32 + (kind, u16, u16, i32 thumb size, i32 source size, p-str id), the image's i32 + (w, h, i32 size)
					b.bytes(4); b.pstr();
					int skip = b.u16();
					byte[] blocks = b.bytes(skip);
					int n = b.u16(), image = b.u16();
					for (int i = 0; i < n; i++) {
						In x = new In(b.bytes(b.i32()), 5);
						int thumb = x.i32(), source = x.i32();
						String id = x.pstr();
						putFile("weibo/" + index + "/150_" + id, readAll(in, thumb));
						putFile("weibo/" + index + "/" + id, readAll(in, source));
					}
					if (image > 0)
						putFile("weibo/" + index + "/image", readAll(in, new In(b.bytes(b.i32()), 4).i32()));
					Account a = account(name);
					if (index < 0)
						reply(new Out().b(0).p("没有这条微博").bytes());
					else if (kind == 3) {
						List<byte[]> all = of(comments, index);
						synchronized (all) {
							all.add(new Out().i(all.size()).p(name).l(now).i(blocks.length).raw(blocks).i(0).l(a == null ? 0 : a.number).bytes());
							reply(new Out().b(1).i(index).l(now).i(all.size() - 1).bytes());
						}
					} else
						reply(new Out().b(1).i(index).l(now).bytes());
				} else if (op == 53) { // delete a post: p-str owner | u16 id | … → ok | p-str owner | u16 id, or 0 | p-str reason
					String owner = b.pstr();
					int id = b.u16();
					boolean ok;
					synchronized (posts) {
						ok = owner.equals(name) && id < posts.size() && posts.get(id) != null && new In(posts.get(id), 0).pstr().equals(name);
						if (ok)
							posts.set(id, null);
					}
					reply(ok ? new Out().b(1).p(owner).s(id).bytes() : new Out().b(0).p("不能删除这条微博").bytes());
				} else if (op == 64) { // like (flag 1) or take it back (0): flag | p-str poster | p-str id | p-str me | p-str token
					boolean like = b.u8() == 1;
					b.pstr();
					List<String> who = of(likes, Integer.parseInt(b.pstr()));
					synchronized (who) {
						who.remove(name);
						if (like)
							who.add(0, name);
					}
					reply(new Out().b(1).bytes());
				} else if (op == 75) { // friend-circle blacklist: u16 n | n × (2 | flags | p-str friend)
					Account a = account(name);
					for (int i = b.u16(); i > 0; i--) {
						b.u8();
						int flags = b.u8();
						a.deny.put(b.pstr(), flags);
					}
					reply(new Out().b(1).bytes());
				} else if (op == 'B') { // chat file upload
					String file = b.pstr(); long size = b.i64(), from = b.i64();
					String self = b.pstr(), peer = b.pstr();
					String key = "chat/" + self + "/" + peer + "/" + file;
					byte[] old = getFile(key), data = new byte[(int) size];
					if (old != null && from > 0)
						System.arraycopy(old, 0, data, 0, (int) Math.min(from, old.length));
					in.readFully(data, (int) from, (int) (size - from));
					putFile(key, data);
					reply(new Out().b(1).l(System.currentTimeMillis()).bytes());
				} else if (op == 'C') { // chat file download
					String file = b.pstr(); b.i64(); long from = b.i64();
					String self = b.pstr(), peer = b.pstr(); // the sender and the receiver, as in 'B'
					b.i64(); // the upload's stamp (its answer to 'B'); the file is sent from the offset asked for
					byte[] data = getFile("chat/" + self + "/" + peer + "/" + file);
					if (data == null)
						reply(new Out().b(0).p("文件不存在！").bytes());
					else {
						reply(new Out().b(1).l(data.length).bytes());
						out.write(data, (int) from, data.length - (int) from);
						out.flush();
					}
				} else if (op == 'F') // download finished
					;
				else if (op == 25) { // a post: status | p-str | i32 id | i32 likes, comments, reads | u16 pictures | i64 time, modified | u16 length + its blocks | pictures × (p-str name, i32 size), then the thumbnails
					int id = b.i32();
					byte[] post;
					synchronized (posts) {
						post = id >= 0 && id < posts.size() ? posts.get(id) : null;
					}
					if (post == null) {
						byte[] m = new Out().b(0).p("没有这条").i(id).bytes();
						out.writeInt(m.length); out.write(m); out.flush();
						continue;
					}
					In x = new In(post, 0); // as kept by 47
					x.pstr();
					long time = x.i64();
					x.bytes(4); x.pstr();
					byte[] blocks = x.bytes(x.u16());
					int n = x.u16();
					x.u16();
					if (!new In(post, 0).pstr().equals(name))
						reads.merge(id, 1, Integer::sum);
					byte[] image = getFile("weibo/" + id + "/image"); // a shared page's picture (47), sent as one more picture
					Out o = counts(new Out().b(1).p("").i(id), id).s(n + (image == null ? 0 : 1)).l(time).l(time).s(blocks.length).raw(blocks);
					List<byte[]> thumbs = new ArrayList<byte[]>();
					for (int i = 0; i < n; i++) {
						String pid = new In(x.bytes(x.i32()), 13).pstr();
						byte[] t = getFile("weibo/" + id + "/150_" + pid);
						thumbs.add(t == null ? new byte[0] : t);
						o.p(pid).i(thumbs.get(i).length);
					}
					if (image != null) {
						thumbs.add(image);
						o.p("image.jpg").i(image.length);
					}
					byte[] m = o.bytes();
					out.writeInt(m.length); out.write(m);
					for (byte[] t : thumbs)
						out.write(t);
					out.flush();
				} else
					System.out.println("side: op " + op + " from " + name + " (" + b.b.length + " bytes) kept no answer");
			}
		}
	}

	// ------------------------------------------------------------------ rank list (GetPaiMin3)

	static void rank(InputStream is, OutputStream os) throws IOException {
		DataInputStream in = new DataInputStream(is);
		In b = new In(readAll(in, in.readInt()), 0);
		b.pstr();
		String game = b.pstr();
		List<Account> all = new ArrayList<Account>(accounts.values());
		final Map<Account, long[]> of = new HashMap<Account, long[]>(); // each one's ranks in the game asked for
		for (Account a : all)
			of.put(a, a.ranks.getOrDefault(game.toLowerCase(), new long[] { 1000, 0, 0, 0, 0 }));
		Collections.sort(all, new Comparator<Account>() {
			public int compare(Account x, Account y) { return Long.compare(of.get(y)[0], of.get(x)[0]); }
		});
		Out o = new Out();
		for (Account a : all)
			if (of.get(a)[1] > 0 || all.size() <= 50)
				o.i(0).p(a.name).l(of.get(a)[4]).i((int) of.get(a)[0]).i((int) of.get(a)[1]).i((int) of.get(a)[2]).i((int) of.get(a)[3]);
		byte[] body = o.bytes();
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		System.out.println("rank " + game + ": " + all.size());
	}

	// ------------------------------------------------------------------ game rooms

	/** Drops the user's connection to the room of this path as a network would; the room keeps his seat for his resume (28). */
	public static void drop(String path, String name) throws IOException {
		for (Room.Player p : room(path).users.values())
			if (name.equals(p.name)) {
				p.dropped = true;
				p.socket.close();
			}
	}

	static Room room(String path) {
		synchronized (rooms) {
			Room r = rooms.get(path);
			if (r == null) {
				String[] p = path.split("/");
				r = new Room(p.length > 2 ? p[2] : "", p.length > 3 ? Integer.parseInt(p[3].replaceAll("\\D", "0")) : 1);
				rooms.put(path, r);
			}
			return r;
		}
	}

	/** One room: its users (id → player) and tables of seats. Family A frames in serveA, family B ("Socket2") in serveB. */
	static final class Room {
		final String code; final int number;
		final Map<Integer, Player> users = new ConcurrentHashMap<Integer, Player>();
		final int[][] seats = new int[TABLES][4];
		/** Per table: the seats that started (35) and began (25, sg 80) as bits, whether it is open (40),
		 *  the start options (walei: columns, rows) and the move count of the last undo request. */
		final int[] started = new int[TABLES], begun = new int[TABLES], undo = new int[TABLES];
		final boolean[] open = new boolean[TABLES];
		final byte[][] options = new byte[TABLES][], fields = new byte[TABLES][]; // fields: walei's columns and rows as the table opened, dealt again at each begin
		/** Per table: the password its first player set (58), and the moves relayed since its game began (type | payload each) with their count, for a watcher (22). */
		final String[] passwords = new String[TABLES];
		final ByteArrayOutputStream[] moves = new ByteArrayOutputStream[TABLES];
		final int[] moveCount = new int[TABLES];
		/** Per table, for a watcher's 22 in the games that read layouts or deals: each seat's layout (junqi 25, sg 80), the deal (doudz3 71, walei 80) and each seat's bid (doudz3 73). */
		final byte[][][] laid = new byte[TABLES][4][], bids = new byte[TABLES][3][];
		final byte[][] dealt = new byte[TABLES][];
		final int seatCount;
		int nextId = 1;

		Room(String code, int number) {
			this.code = code; this.number = number;
			seatCount = code.equals("sg") ? 4 : code.equals("doudz3") ? 3 : 2;
		}

		final class Player {
			Socket socket; OutputStream out; String name; int id, seq, table = -1, side = -1; Account account; boolean b;
			int lastSeq;
			boolean dropped; // its connection dropped (drop): it keeps its seat until it resumes (28)
			byte[] invited; // the last invitation to him (62: inviter, him, table), which his yes (47) answers

			void frame(int type, byte[] payload) {
				synchronized (out) {
					seq = seq < 32767 ? seq + 1 : 1;
					Out o;
					if (b) { // seq | len | type | payload; len < 128 in one byte with 0x80 added
						int len = payload.length + 1;
						o = new Out().s(seq);
						if (len < 128)
							o.b(len + 0x80);
						else
							o.s(len);
						o.b(type);
					} else
						o = new Out().b(type).s(payload.length).s(seq);
					raw(o.raw(payload).bytes());
				}
			}

			void raw(byte[] bytes) {
				try {
					synchronized (out) {
						out.write(bytes);
						out.flush();
					}
				} catch (IOException e) {
					try { socket.close(); } catch (IOException e2) { }
				}
			}
		}

		void ping() {
			for (Player p : users.values())
				if (!p.b)
					p.raw(new byte[] { (byte) 0x80 });
		}

		void all(int type, byte[] payload, Player except) {
			for (Player p : users.values())
				if (p != except)
					p.frame(type, payload);
		}

		void table(int table, int type, byte[] payload, Player except) {
			if (table < 0 || table >= TABLES)
				return;
			for (Player p : users.values())
				if (p != except && p.table == table)
					p.frame(type, payload);
		}

		Player join(Socket s, OutputStream out, String name, boolean b) {
			Player p = new Player();
			p.socket = s; p.out = out; p.name = name; p.b = b; p.account = account(name);
			synchronized (this) {
				p.id = nextId++;
			}
			users.put(p.id, p);
			return p;
		}

		void leave(Player p) {
			if (p.dropped)
				return;
			if (users.remove(p.id) == null)
				return;
			if (p.side >= 0) // a watcher's going is 42 (stand)
				table(p.table, 24, new Out().s(p.table).s(p.id).bytes(), p);
			stand(p);
		}

		void stand(Player p) {
			if (p.table >= 0 && p.side < 0) { // a watcher holds no seat: the others there learn he left (42: table, his id)
				table(p.table, 42, new Out().s(p.table).s(p.id).bytes(), p);
				p.table = -1;
				return;
			}
			if (p.table >= 0) {
				synchronized (seats) {
					if (p.side >= 0 && seats[p.table][p.side] == p.id) {
						seats[p.table][p.side] = 0;
						started[p.table] &= ~(1 << p.side);
						open[p.table] = false;
						if (Arrays.equals(seats[p.table], new int[4])) // the last one out takes the password with him
							passwords[p.table] = null;
					}
				}
				all(38, new Out().s(p.id).s(p.table).b(Math.max(p.side, 0)).bytes(), null);
				p.table = -1;
				p.side = -1;
			}
		}

		/** Family A: type | u16 len | seq | payload; 7F pong, 0x33 backlog, 0x34 ack. */
		void serveA(Socket s, InputStream is, OutputStream out) throws IOException {
			DataInputStream in = new DataInputStream(is);
			Player p = null;
			try {
				while (true) {
					int type = in.readUnsignedByte();
					if (type == 0x7F)
						continue;
					if (type == 0x33) {
						if (p != null)
							p.raw(new Out().b(0x34).s(p.lastSeq).bytes());
						continue;
					}
					if (type == 0x34) {
						in.readUnsignedShort();
						continue;
					}
					int len = in.readUnsignedShort(), seq = in.readUnsignedShort();
					In b = new In(readAll(in, len), 0);
					if (p != null) {
						p.lastSeq = seq;
						p.raw(new Out().b(0x34).s(seq).bytes());
					}
					if (type == 2 || type == 28) { // login / relogin
						String name = type == 2 ? b.shuf() : null, pw = type == 2 ? b.shuf() : null;
						Player old = null;
						if (type == 28 && code.equals("walei")) { // walei: u16 room | u16 my id (as seat), then as below my id again, seq, title, name
							b.u16();
							old = users.get(b.u16());
						}
						if (type == 28) {
							b.u16(); b.u16(); b.bstr(); name = b.more() ? b.pstr() : "";
						}
						Account a = account(name);
						p = join(s, out, name, false);
						if (old != null && old.dropped && old.name.equals(name)) { // resumed: the dropped player, at its seat, on the new connection
							users.remove(p.id);
							p = old;
							p.socket = s; p.out = out; p.dropped = false;
						}
						p.lastSeq = seq;
						if (type == 2 && !name.startsWith("sol_") && (a == null || !a.password.equals(pw))) {
							p.frame(4, new Out().p("帐号或密码不对！").bytes());
							return;
						}
						if (type == 28)
							p.frame(29, new Out().s(seq).p(a == null ? name : a.title).bytes());
						else
							p.frame(3, new Out().s(TABLES).s(p.id).bs(a == null ? name : a.title).bytes());
						for (Player u : users.values()) {
							p.frame(15, row(u));
							if (u != p)
								u.frame(15, row(p));
						}
						p.frame(16, new byte[0]);
						continue;
					}
					if (p == null)
						return;
					gameA(p, type, b);
				}
			} finally {
				if (p != null)
					leave(p);
			}
		}

		byte[] row(Player u) {
			Account a = u.account;
			Out o = new Out().p(u.name).l(a == null ? 0 : a.created).p("TT").p(a == null ? "" : a.signature)
					.i(a == null ? 1000 : a.score).i(a == null ? 0 : a.wins).i(a == null ? 0 : a.games - a.wins - a.draws).s(u.id);
			if (u.side >= 0)
				o.s(1).s(u.table).b(u.side);
			else
				o.s(0);
			if (u.side < 0 && u.table >= 0) // a watcher: the table watched
				o.s(1).s(u.table);
			else
				o.s(0);
			// the seat: 1 taken, 2 started or playing
			int state = u.side < 0 ? 0 : open[u.table] || (started[u.table] >> u.side & 1) != 0 ? 2 : 1;
			return o.s(u.side < 0 ? -1 : u.table).b(Math.max(u.side, 0)).b(state).b(2).b(0).bs(a == null ? "-1.0" : a.lat).bs(a == null ? "-1.0" : a.lng).bytes(); // where the user last logged in to chat
		}

		/**
		 * A request of type T about the player's table goes to the others there as T + 1 with the same
		 * payload (moves 77/79/81/84 and tiaoqi 78/80, draw 45, undo 72, time settings 70, leave 23…).
		 * The cases below are those whose answer the clients read otherwise.
		 */
		void gameA(Player p, int type, In b) {
			byte[] d = b.b;
			int t = p.table;
			switch (type) {
			case 33: { // sit
				int tb = b.u16(), side = b.u8();
				if (tb >= TABLES || side >= seatCount || asked(p, type, tb, d))
					break;
				synchronized (seats) {
					if (seats[tb][side] != 0 && seats[tb][side] != p.id)
						break;
					if (p.side >= 0 && p.table != tb) // sitting at another table leaves this one, as its 离开 (24) does
						table(p.table, 24, new Out().s(p.table).s(p.id).bytes(), p);
					stand(p);
					seats[tb][side] = p.id;
				}
				p.table = tb;
				p.side = side;
				all(34, new Out().s(p.id).s(tb).b(side).bytes(), null);
				break;
			}
			case 35: { // start: once every seat is taken and started, the table opens (40)
				if (t < 0 || p.side < 0)
					break;
				all(36, new Out().s(p.id).s(t).b(p.side).bytes(), null);
				synchronized (seats) {
					if (d.length > 3) { // walei: columns and rows; the smallest of the players' fit all
						byte[] o = Arrays.copyOfRange(d, 3, d.length);
						if (options[t] != null)
							for (int i = 0; i < o.length && i < options[t].length; i++)
								o[i] = (byte) Math.min(o[i], options[t][i]);
						options[t] = o;
					}
					started[t] |= 1 << p.side;
					if (open[t] || started[t] != (1 << seatCount) - 1)
						break;
					open[t] = true;
					started[t] = begun[t] = 0;
					moves[t] = new ByteArrayOutputStream();
					moveCount[t] = 0;
					laid[t] = new byte[4][];
					dealt[t] = null;
				}
				openTable(t);
				break;
			}
			case 37: // leave the seat ("离座"); sg sends it after its layout while the table is open: no seat change then
				if (t >= 0 && !open[t])
					stand(p);
				break;
			case 15: // leave the table (u16 table), or the info row of an unknown user (u16 user id)
			case 23: // leave the game table: table, my id
			case 24: {
				int x = d.length >= 2 ? b.u16() : t;
				if (type == 15 && x != t) {
					Player u = users.get(x);
					if (u != null)
						p.frame(15, row(u));
					break;
				}
				if (p.side >= 0) // a watcher's going is 42 (stand)
					table(t, 24, new Out().s(t).s(p.id).bytes(), p);
				stand(p);
				break;
			}
			case 121: // quit the room
				leave(p);
				break;
			case 62: { // sg move (table, from, to) at an open table: 78 to everyone there; else an invitation (me, user, table)
				int x = b.u16();
				if (code.equals("sg") && x == t && open[t]) {
					byte[] m = new Out().s(t).b(p.side).raw(Arrays.copyOfRange(d, 2, 6)).b(2).bytes();
					table(t, 78, m, null);
					kept(t, 78, m);
				} else {
					Player u = users.get(b.u16());
					if (u != null)
						u.frame(63, u.invited = d);
				}
				break;
			}
			case 25: { // begin, once the table is open
				if (t < 0 || p.side < 0)
					break;
				if (code.equals("junqi") && d.length >= 35) // my layout to the other side
					table(t, 72, new Out().s(t).b(p.side).raw(laid[t][p.side] = Arrays.copyOfRange(d, 5, 35)).bytes(), p);
				if (code.equals("cchess") || code.equals("go") || code.equals("hbq"))
					synchronized (seats) { // the two sides' begins come on their own threads, maybe at once
						begun[t] |= 1 << p.side; // for a watcher's 22
					}
				if (code.equals("cchess") || code.equals("go") || code.equals("hbq")) // each side's begin: table, side, first side (xiangqi: seat 1, red)
					table(t, 26, new Out().s(t).b(p.side).b(code.equals("cchess") ? 1 : 0).bytes(), null);
				else if (begin(t, p.side)) {
					table(t, 26, code.equals("doudz3") ? new Out().s(t).s(seats[t][0]).bytes() : new Out().s(t).b(0).b(1).bytes(), null);
					if (code.equals("walei") && fields[t] != null) // its next game (开始 at the table): a new field of the same size
						deal(t, fields[t]);
				}
				break;
			}
			case 80: // sg layout (table, seat, 30 ranks) to everyone at the table; all four in, the game begins
				if (!code.equals("sg")) {
					table(t, 81, d, p);
					if (code.equals("tiaoqi")) // its last move
						kept(t, 81, d);
					break;
				}
				if (t >= 0 && d.length >= 33 && d[2] >= 0 && d[2] < 4)
					laid[t][d[2]] = Arrays.copyOfRange(d, 3, 33);
				table(t, 80, d, null);
				if (begin(t, p.side))
					table(t, 26, new Out().s(t).b(0).b(1).bytes(), null);
				break;
			case 70: // doudz3: the first bidder asks for the deal (71: table, first bidder's seat, 3 × 17 cards, 3 bottom cards)
				if (code.equals("doudz3") && t >= 0) {
					synchronized (seats) { // before the deal goes out: the bids that answer it, on their own threads, go into this
						bids[t] = new byte[3][];
					}
					table(t, 71, dealt[t] = new Out().s(t).b(p.side).raw(deck()).bytes(), null);
				} else
					table(t, 71, d, p);
				break;
			case 79: case 81: // junqi: 79 a move, 81 the move that ends the game, read as 78/80
				table(t, code.equals("junqi") ? type - 1 : type + 1, d, p);
				kept(t, code.equals("junqi") ? type - 1 : type + 1, d); // a move (79; 81 with the result), as the watcher reads it
				if (type == 79 && !code.equals("junqi") && !code.equals("go")) // go's 79 asks to count
					result(t, p, d[2]);
				else if (type == 81 && code.equals("junqi"))
					result(t, p, 1);
				break;
			case 43: // resign: the others learn the side (the resigner ends its game itself)
				table(t, 44, new Out().s(t).b(Math.max(p.side, 0)).bytes(), p);
				result(t, p, -1);
				break;
			case 74: // timeout: everyone at the table, the one whose time ran out too (doudz3: cards played, relayed as 75)
				if (code.equals("doudz3")) {
					table(t, 75, d, p);
					kept(t, 75, d);
					break;
				}
				table(t, 75, new Out().s(t).b(Math.max(p.side, 0)).bytes(), null);
				result(t, p, -1);
				break;
			case 72: // undo request: table, side, u16 moves
				if (d.length >= 5)
					undo[Math.max(t, 0)] = ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);
				table(t, 73, d, code.equals("doudz3") ? null : p); // doudz3: a bid (table, seat, bid) goes back to the bidder too
				if (code.equals("doudz3") && t >= 0 && d.length >= 4 && d[2] >= 0 && d[2] < 3)
					synchronized (seats) {
						bids[t][d[2]] = d;
					}
				break;
			case 76: // doudz3: a pass (table, seat) goes back to the passer too
				table(t, 77, d, code.equals("doudz3") ? null : p);
				if (code.equals("doudz3"))
					kept(t, 77, d);
				break;
			case 47: case 49: { // agree / refuse: [request, u16 table, side …] to both players; an invitation's to the inviter
				if (d.length >= 3 && d[0] == 62) {
					if (type == 47 && d.length == 7 && Arrays.equals(Arrays.copyOfRange(d, 1, 7), p.invited)) // his yes to the invitation he got: he sits at the inviter's table, at its first free seat, as his own sit (33) there would
						for (int side = 0, tb = ((d[5] & 0xFF) << 8) | (d[6] & 0xFF); tb < TABLES && side < seatCount; side++)
							if (seats[tb][side] == 0) {
								gameA(p, 33, new In(new Out().s(tb).b(side).bytes(), 0));
								break;
							}
					p.invited = null;
					Player u = users.get(((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
					if (u != null)
						u.frame(type + 1, d);
					break;
				}
				if (type == 47 && d.length >= 4 && d[0] == 44) { // sg: [44, table, seat] resigns; 44 (table, seat) to everyone there
					table(t, 44, new Out().s(t).b(d[3]).bytes(), null);
					result(t, p, -1);
					break;
				}
				if (d.length >= 4 && (d[0] == 72 || d[0] == 73) && t >= 0) // an undo answer carries the requested move count
					d = new Out().raw(Arrays.copyOf(d, 4)).s(undo[t]).bytes();
				table(t, type + 1, d, null);
				if (type == 47 && d.length > 0 && d[0] == 45)
					result(t, p, 0);
				if (type == 47 && d.length >= 4 && d[0] == 84) // go: the count agreed [84, table, result: 0 draw, else the winner's seat + 1 …]
					result(t, p, d[3] == 0 ? 0 : d[3] - 1 == p.side ? 1 : -1);
				break;
			}
			case 17: // room chat
				all(18, new Out().p(p.name).l(System.currentTimeMillis()).raw(Arrays.copyOfRange(d, b.p, d.length)).bytes(), null);
				break;
			case 19: { // table chat
				int tb = b.u16();
				table(tb, 20, new Out().s(tb).p(p.name).l(System.currentTimeMillis()).raw(Arrays.copyOfRange(d, b.p, d.length)).bytes(), null);
				break;
			}
			case 21: { // watch (u16 table | seat) a playing table: 22 (its state and moves), then its relays
				int tb = b.u16();
				if (tb >= TABLES || !open[tb] || asked(p, type, tb, d))
					break;
				stand(p);
				synchronized (seats) { // as a relayed move is kept: the watcher gets each move once, in 22 or after it
					p.table = tb;
					p.frame(22, watched(tb));
				}
				table(tb, 41, new Out().s(tb).s(p.id).bytes(), p); // the others there learn of him (41: table, his id), he of the watchers before him
				for (Player u : users.values())
					if (u != p && u.table == tb && u.side < 0)
						p.frame(41, new Out().s(tb).s(u.id).bytes());
				break;
			}
			case 58: { // the table's password (u16 table | u16 my id | seat | len | text), from a player seated there
				int tb = b.u16();
				b.u16();
				b.u8();
				if (tb == t && p.side >= 0)
					passwords[tb] = new String(Arrays.copyOfRange(d, 6, Math.min(d.length, 6 + (d[5] & 0xFF))));
				break;
			}
			case 53: { // kick (u16 table | my seat | his seat) from my table while it is not playing: he stands up (38 to all)
				int tb = b.u16();
				b.u8();
				int side = b.u8();
				Player u = side < seatCount && tb == t && p.side >= 0 && !open[tb] ? users.get(seats[tb][side]) : null;
				if (u != null && u != p)
					stand(u);
				break;
			}
			case 60: // sound option: no answer
				break;
			default:
				synchronized (seats) {
					table(t, type + 1, d, p);
					if (type == 77 || type == 84 || type == 78 && (code.equals("tiaoqi") || code.equals("doudz3")) || type == 83 && code.equals("walei")) // a move (doudz3 78: the last cards; walei 83: a pass), kept for a watcher
						kept(t, type + 1, d);
				}
			}
		}

		/** Keeps a relayed move of an open table for its watchers' 22. */
		void kept(int t, int type, byte[] d) {
			if (t < 0 || !open[t] || moves[t] == null)
				return;
			synchronized (moves[t]) {
				if (Arrays.asList("junqi", "sg", "doudz3", "tiaoqi").contains(code)) { // these read each move's length first
					moves[t].write(d.length + 1 >> 8);
					moves[t].write(d.length + 1);
				}
				moves[t].write(type);
				moves[t].write(d, 0, d.length);
				moveCount[t]++;
			}
		}

		/** 22: as 40 (table, the two seats' ids, side 0), then scores and clocks (none kept: 0), whether the game runs (both began), the first side (as in 26), whether each side began, and the moves kept. */
		byte[] watched(int t) {
			if (!Arrays.asList("cchess", "chess", "go", "hbq", "wzq").contains(code))
				return watchedOther(t);
			int began = code.equals("chess") ? 3 : begun[t]; // chess begins as its table opens
			Out o = new Out().s(t).s(seats[t][0]).s(seats[t][1]).b(0).s(0).s(0).s(0).s(0).s(0).s(0).b(began == 3 ? 1 : 0)
					.b(code.equals("cchess") ? 1 : 0).b(began & 1).b(began >> 1 & 1);
			synchronized (moves[t]) {
				return o.s(moveCount[t]).raw(moves[t].toByteArray()).bytes();
			}
		}

		/**
		 * 22 of the games whose 22 reads otherwise: table, the seats' ids, side 0, then
		 * junqi and sg: clocks (0), each seat's layout (1 | 30 ranks, or 0), the first side once all began (else -1);
		 * doudz3: no past games (0), the seats' totals (0), whether nothing is dealt, else the deal (u16 len | 71), each seat's bid (len | 73);
		 * tiaoqi: the seats' ids again, the first side, both began (it begins as the table opens);
		 * walei: the field's size, both ready and whether a field is dealt, then the field (u16 len | 80);
		 * then the moves kept (u16 count, each type | payload, in junqi, sg, doudz3 and tiaoqi after its u16 length).
		 */
		byte[] watchedOther(int t) {
			Out o = new Out().s(t);
			for (int s = 0; s < seatCount; s++)
				o.s(seats[t][s]);
			o.b(0);
			int full = (1 << seatCount) - 1;
			if (code.equals("junqi") || code.equals("sg")) {
				for (int s = 0; s < seatCount; s++)
					o.s(0);
				for (int s = 0; s < seatCount; s++)
					if (laid[t][s] != null)
						o.b(1).raw(laid[t][s]);
					else
						o.b(0);
				o.b(begun[t] == full ? 0 : -1);
			} else if (code.equals("doudz3")) {
				o.s(0).s(0).s(0).s(0).b(dealt[t] == null ? 1 : 0);
				if (dealt[t] != null) {
					o.s(dealt[t].length).raw(dealt[t]);
					for (int s = 0; s < 3; s++)
						if (bids[t][s] != null)
							o.b(bids[t][s].length).raw(bids[t][s]);
						else
							o.b(0);
				}
			} else if (code.equals("tiaoqi"))
				o.s(seats[t][0]).s(seats[t][1]).b(0).b(1).b(1);
			else if (code.equals("walei")) {
				byte[] f = fields[t] == null ? new byte[2] : fields[t];
				o.b(f[0]).b(f[1]).b(dealt[t] == null ? 0 : 1).b(dealt[t] == null ? 0 : 1).b(dealt[t] == null ? 0 : 1);
				if (dealt[t] != null)
					o.s(dealt[t].length).raw(dealt[t]);
			}
			synchronized (moves[t]) {
				return o.s(moveCount[t]).raw(moves[t].toByteArray()).bytes();
			}
		}

		/** A table with a password asks for it (59: the request's type, then its payload) unless the request carries it (len | text after its 3 bytes). */
		boolean asked(Player p, int type, int tb, byte[] d) {
			String pw = passwords[tb];
			if (pw == null || p.table == tb || d.length > 3 && pw.equals(new String(Arrays.copyOfRange(d, 4, Math.min(d.length, 4 + (d[3] & 0xFF))))))
				return false;
			p.frame(59, new Out().b(type).raw(Arrays.copyOf(d, 3)).bytes());
			return true;
		}

		/** Marks the side as begun; true when that completes the table (a later round starts afresh). */
		boolean begin(int t, int side) {
			int full = (1 << seatCount) - 1;
			synchronized (seats) {
				if (begun[t] == full)
					begun[t] = 0;
				begun[t] |= 1 << side;
				if (begun[t] == full)
					fresh(t);
				return begun[t] == full;
			}
		}

		/** 40: table, the seats' user ids, the side a watcher sees at the bottom, the start options. Walei's field is dealt (80) at once; games that send no begin (25) begin (26) here. */
		void openTable(int t) {
			Out o = new Out().s(t);
			for (int s = 0; s < seatCount; s++)
				o.s(seats[t][s]);
			byte[] opt = options[t];
			options[t] = null;
			table(t, 40, o.b(0).raw(opt == null ? new byte[0] : opt).bytes(), null);
			if (code.equals("walei") && opt != null && opt.length >= 2)
				deal(t, fields[t] = opt);
			else if (code.equals("chess") || code.equals("tiaoqi"))
				table(t, 26, new Out().s(t).b(0).b(1).bytes(), null);
		}

		/** Walei's field (80): table, first side, u16 n, n mine cells (row * columns + col). */
		void deal(int t, byte[] opt) {
			int cells = opt[0] * opt[1], n = cells / 6 | 1;
			List<Integer> all = new ArrayList<Integer>();
			for (int i = 0; i < cells; i++)
				all.add(i);
			Collections.shuffle(all, RND);
			Out m = new Out().s(t).b(0).s(n);
			for (int i = 0; i < n; i++)
				m.s(all.get(i));
			table(t, 80, dealt[t] = m.bytes(), null);
			fresh(t);
		}

		/** A new game at the table (a new field, or every seat began): its watcher's moves start afresh. */
		void fresh(int t) {
			if (moves[t] != null)
				synchronized (moves[t]) {
					moves[t].reset();
					moveCount[t] = 0;
				}
		}

		/** A shuffled doudizhu deck: card = suit * 17 + rank (3 … 14, 16 the two), jokers 0x57 and 0x58. */
		byte[] deck() {
			List<Byte> cards = new ArrayList<Byte>();
			for (int suit = 0; suit < 4; suit++)
				for (int rank = 3; rank <= 16; rank++)
					if (rank != 15)
						cards.add((byte) (suit * 17 + rank));
			cards.add((byte) 0x57);
			cards.add((byte) 0x58);
			Collections.shuffle(cards, RND);
			byte[] r = new byte[cards.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = cards.get(i);
			return r;
		}

		/** Records a finished game for the rank list: result 1 = the mover won, 0 = draw, -1 = the mover lost. */
		void result(int t, Player mover, int result) {
			if (t < 0 || t >= TABLES)
				return;
			long now = System.currentTimeMillis();
			for (int side = 0; side < 4; side++) {
				Player u = users.get(seats[t][side]);
				if (u == null || u.account == null)
					continue;
				Account a = u.account;
				a.games++;
				a.lastGame = now;
				boolean won = result == 0 ? false : (u == mover) == (result > 0);
				if (result == 0)
					a.draws++;
				else if (won) {
					a.wins++;
					a.score += 10;
				} else
					a.score -= 10;
				long[] r = a.ranks.computeIfAbsent(code, k -> new long[] { 1000, 0, 0, 0, 0 }); // the same in this game's own ranks
				r[1]++;
				r[4] = now;
				if (result == 0)
					r[3]++;
				else if (won) {
					r[2]++;
					r[0] += 10;
				} else
					r[0] -= 10;
			}
			saveAccounts();
		}

		/** Family B ("Socket2"): p-str texts to log in, then seq | len | type | payload frames, relayed to the table. */
		void serveB(Socket s, InputStream is, OutputStream out) throws IOException {
			DataInputStream in = new DataInputStream(is);
			in.readUTF(); // "I am Socket2!"
			String login = in.readUTF();
			Player p;
			if (login.startsWith("UTFLN3Sex ")) {
				String text = login.substring(10);
				int end = shuffledEnd(text, 0), pwAt = end + 1;
				while (pwAt < text.length() && shuffledEnd(text, pwAt) < 0)
					pwAt++; // the separator (TT365.appDataPath) between the two shuffled fields
				String name = unshuffle(text.substring(0, end)), pw = unshuffle(text.substring(pwAt, shuffledEnd(text, pwAt)));
				Account a = account(name);
				p = join(s, out, name, true);
				if (!name.startsWith("sol_") && (a == null || !a.password.equals(pw))) {
					p.frame(4, new Out().p("帐号或密码不对！").bytes());
					users.remove(p.id);
					return;
				}
				p.frame(3, new Out().s(TABLES).s(p.id).bs(a == null ? name : a.title).bytes());
			} else { // SetCK2=… resume
				p = join(s, out, login, true);
			}
			try {
				// the players of a Socket2 room share one table, three seats, in the order they came
				synchronized (seats) {
					for (int side = 0; side < 3 && p.table < 0; side++)
						if (seats[0][side] == 0) {
							seats[0][side] = p.id;
							p.table = 0;
							p.side = side;
						}
				}
				while (true) {
					int seq = in.readUnsignedShort();
					int first = in.readUnsignedByte();
					// a length under 128 is one byte with 0x80 added, a longer one two bytes (high byte 0
					// up to 255); any other byte is a bare control frame (ack, keep-alive) without a body
					if (first > 0 && first < 0x80)
						continue;
					int len = first >= 0x80 ? first - 0x80 : in.readUnsignedByte();
					byte[] frame = readAll(in, len);
					p.lastSeq = seq;
					table(p.table, frame[0] & 0xFF, Arrays.copyOfRange(frame, 1, frame.length), p);
				}
			} finally {
				leave(p);
			}
		}
	}

	/** Where a shuffled field starting at i ends (4 hex length L, 2L index chars, L data chars), or -1. */
	static int shuffledEnd(String s, int i) {
		if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-f]{4}"))
			return -1;
		int n = Integer.parseInt(s.substring(i, i + 4), 16), end = i + 4 + 3 * n;
		return n > 0 && n % 4 == 0 && end <= s.length() && s.substring(i, end).matches("[0-9a-f]*") ? end : -1;
	}

	// ------------------------------------------------------------------ calls (UDP)

	/** Registration (02), dial (12) and its answers on CALL_PORT; the audio relay ("proxy") on CALL_PORT + 1. */
	static final class CallService extends Thread {
		final Map<String, InetSocketAddress> registered = new ConcurrentHashMap<String, InetSocketAddress>();
		final Map<String, InetSocketAddress> relayed = new ConcurrentHashMap<String, InetSocketAddress>();
		final Map<String, String> peer = new ConcurrentHashMap<String, String>(); // caller ↔ callee
		DatagramSocket sip, proxy;

		public void run() {
			try {
				sip = new DatagramSocket(CALL_PORT, LOCAL);
				proxy = new DatagramSocket(CALL_PORT + 1, LOCAL);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			new Thread("call relay") {
				public void run() {
					byte[] buf = new byte[8192];
					while (true)
						try {
							DatagramPacket d = new DatagramPacket(buf, buf.length);
							proxy.receive(d);
							relay(d);
						} catch (Throwable e) {
							e.printStackTrace();
						}
				}
			}.start();
			byte[] buf = new byte[4096];
			while (true)
				try {
					DatagramPacket d = new DatagramPacket(buf, buf.length);
					sip.receive(d);
					handle(Arrays.copyOf(d.getData(), d.getLength()), (InetSocketAddress) d.getSocketAddress());
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}

		void send(DatagramSocket s, byte[] body, InetSocketAddress to) throws IOException {
			if (to != null)
				s.send(new DatagramPacket(body, body.length, to));
		}

		void handle(byte[] d, InetSocketAddress from) throws IOException {
			if (d.length < 3)
				return;
			int op = d[2] & 0xFF;
			In b = new In(d, 3);
			if (op == 2 || op == 12) { // register / dial: the login fields first
				String name = b.shuf(), pw = b.shuf();
				b.bstr(); b.u8(); b.bstr(); b.bstr(); b.bstr(); b.pstr(); b.bstr(); b.u8(); b.bstr();
				String localIp = b.bstr();
				Account a = account(name);
				if (a == null || !a.password.equals(pw)) {
					send(sip, lenPrefixed(new Out().b(124).b(op).b(0).p("帐号或密码不对").bytes()), from);
					return;
				}
				registered.put(name, from);
				if (op == 2) {
					send(sip, lenPrefixed(new Out().b(124).b(2).b(1).p(name).p(a.title).p(from.getAddress().getHostAddress()).i(from.getPort()).bytes()), from);
					return;
				}
				int port = b.i32();
				String callee = b.pstr();
				InetSocketAddress to = registered.get(callee);
				if (to == null) {
					send(sip, lenPrefixed(new Out().b(124).b(12).b(0).p(callee + "不在线").bytes()), from);
					return;
				}
				peer.put(name, callee);
				peer.put(callee, name);
				send(sip, lenPrefixed(new Out().b(124).b(12).b(1).p(callee).p(to.getAddress().getHostAddress()).i(to.getPort())
						.p(from.getAddress().getHostAddress()).i(from.getPort()).p("TT").p("-1.0").p("-1.0").p("1.00").p(name).bytes()), from);
				send(sip, lenPrefixed(new Out().b(13).b(0).p(name).p(localIp).i(port).p(callee).bytes()), to);
			} else if (op == 7) { // heartbeat
				String name = b.shuf();
				registered.put(name, from);
			} else if (op == 18) { // the callee rings: give both the relay
				String caller = b.pstr();
				String callee = peer.get(caller);
				InetSocketAddress c = registered.get(caller), e = callee == null ? null : registered.get(callee);
				if (c == null || e == null)
					return;
				byte[] m = lenPrefixed(new Out().b(19).p(LOCAL.getHostAddress()).i(CALL_PORT + 1).p("speex").b(1)
						.p(caller).p(c.getAddress().getHostAddress()).i(c.getPort()).p(callee).p(e.getAddress().getHostAddress()).i(e.getPort()).bytes());
				send(sip, m, c);
				send(sip, m, e);
			} else if (op == 15 || op == 16 || op == 17 || op == 20 || op == 21) { // busy, hang up, answer, relay ready, ringing: to the other side
				String who = null;
				for (Map.Entry<String, InetSocketAddress> r : registered.entrySet())
					if (r.getValue().equals(from))
						who = r.getKey();
				String other = who == null ? null : peer.get(who);
				if (other != null)
					send(sip, d, registered.get(other));
				if (op == 16 && who != null) {
					peer.remove(who);
					if (other != null)
						peer.remove(other);
				}
			}
		}

		/** The relay: 02 registers the sender's relay address (answer 03 with it); 22 audio goes to the relay address it names. */
		void relay(DatagramPacket d) throws IOException {
			byte[] b = Arrays.copyOf(d.getData(), d.getLength());
			InetSocketAddress from = (InetSocketAddress) d.getSocketAddress();
			if (b.length < 5)
				return;
			if (b[4] == 2) {
				String name = new In(b, 5).shuf();
				relayed.put(name, from);
				send(proxy, lenPrefixed(new Out().b(3).p(from.getAddress().getHostAddress()).i(from.getPort()).bytes()), from);
			} else if (b[4] == 22) { // p-str ip | i32 port | i32 n | audio: forwarded as u32 (1 + n) | 22 | audio
				In x = new In(b, 5);
				String ip = x.pstr();
				int port = x.i32(), n = x.i32();
				send(proxy, new Out().i(1 + n).b(22).raw(x.bytes(n)).bytes(), new InetSocketAddress(ip, port));
			}
		}
	}
}
