/*
 * Base for one game room's client state: a static table from game codes to Chinese names, a
 * process-wide sequence counter, per-room user caches, the open table panels, chats waiting for
 * files, and lobby options kept in SharedPreferences. Every outgoing packet goes through onPacket,
 * which hands it to deliver only while linked() is true; subclasses supply linked, deliver,
 * showChat and the table accessors tableNumber, tableTab and tablePlaying. Lobby options live in
 * paused, enabled and visible, with autoPlay, showHints and vibrate holding the last saved copies,
 * so loadOptions must run before onTurnPass can store them under its name. The table-chat switch
 * reaches the server as packet 60 whenever enabled differs from soundOn, the value last sent.
 */
package com.tt365;

import android.content.SharedPreferences;

import com.tt365.util.ByteCodec;
import com.tt365.util.StringHashtable;

import java.util.ArrayList;

public abstract class AppBase {
	// 序列号计数
	public static int counter = 0;
	/**
	 * Guards the static counter shared by all rooms, so reading it into lastCounter and stepping
	 * it happen together.
	 */
	public static Object sequenceLock = new Object();
	// 游戏代码和中文名称的映射表
	public static StringHashtable nameMap = new StringHashtable();
	static {
		// A Throwable from any put is swallowed so class initialisation still completes.
		try {
			nameMap.put("cchess", "中国象棋");
			nameMap.put("d21", "21点");
			nameMap.put("cdd", "锄大地");
			nameMap.put("chess", "国际象棋");
			nameMap.put("doudz3", "三人斗地主");
			nameMap.put("doudz4", "四人斗地主");
			nameMap.put("go", "围棋");
			nameMap.put("hbq", "黑白棋");
			nameMap.put("mjsh", "上海麻将");
			nameMap.put("mjhb", "湖北麻将");
			nameMap.put("mjsc", "四川麻将");
			nameMap.put("mjdb", "东北麻将");
			nameMap.put("pdk", "跑得快");
			nameMap.put("pig", "拱猪");
			nameMap.put("sdy", "三打一");
			nameMap.put("junqi", "军棋");
			nameMap.put("sg", "四国军棋");
			nameMap.put("sh2", "二人梭哈");
			nameMap.put("sh4", "四人梭哈");
			nameMap.put("tiaoqi", "跳棋");
			nameMap.put("tlj", "拖拉机");
			nameMap.put("walei", "扫雷");
			nameMap.put("wzq", "五子棋");
		} catch (Throwable ex) {
		}
	}

	// 根据游戏代码取中文名称
	public static String getGameName(String id) {
		// Returns null when the code is not in nameMap or when the lookup throws.
		String name = null;
		try {
			name = (String) nameMap.get(id);
		} catch (Throwable ex) {
		}
		return name;
	}

	/**
	 * The lobby view, built once by buildLobby and reset and dropped by onRoundStart.
	 */
	public BoardView session = null;
	public TreeNode callback = null;
	// 房间的服务器：host/port/path 由 TT365.openGame 从房间节点的 detail 取得
	public TreeNode serverInfo = null;
	// 大厅顶栏的标题（游戏名 房间名），由 TT365.openGame 填写
	public String title = "";
	/**
	 * Used as the lobby tab's subtitle and as the key after which addTable inserts each table tab.
	 */
	public String serverAddress = null;
	public String userName = null;
	public short roomId = -1;
	public short seatId = -1;
	/**
	 * enabled, paused and visible are the live options for table chat, lobby sound and accepting
	 * invitations, read by loadOptions from the keys ending _HasDTChat, _LobbySound and
	 * _AllowBeingInvited.
	 */
	public boolean enabled = true;
	/**
	 * soundOn is the table-chat value last sent to the server; onRoundEnd sends packet 60 only
	 * when enabled differs from it.
	 */
	public boolean soundOn = true;
	public boolean paused = false;
	public boolean visible = true;

	public byte level = 1;
	public byte previousLevel = -1;
	public boolean connected = true;
	public boolean loading = false;
	/**
	 * showHints, autoPlay and vibrate mirror enabled, paused and visible as last loaded or saved;
	 * onTurnPass writes only when a pair differs.
	 */
	public boolean showHints = true;
	public boolean autoPlay = true;
	public boolean vibrate = true;
	public byte speed = 1;
	public boolean confirmMoves = true;
	public boolean highlight = true;
	public long startTime = System.currentTimeMillis();
	public boolean finished = false;
	public boolean stopped = false;
	public Object lock = new Object();
	public short currentTurn = 0;
	public short timeout = 40;
	public byte status = 0;
	public boolean waiting = false;
	public String watchLabel = "观   战";
	public String playLabel = "玩牌或观牌";
	public String viewLabel = "观牌";

	// 存储房间用户信息
	// key=用户名，value=Book
	public StringHashtable infoByName = new StringHashtable();
	// key=索引，value=用户名
	public StringHashtable infoById = new StringHashtable();

	public boolean tableLocked = false;
	/**
	 * Set when leaving (packet 121) ends without a live connection, in onPacket or onGameEnd.
	 */
	public boolean over = false;
	public boolean rated = false;
	/**
	 * Guards onRoundStart so its teardown runs once per room object.
	 */
	public boolean privateRoom = false;

	// 序列号，由 nextSequence 从 counter 取得
	public int lastCounter = 0;

	public AppBase() {
	}

	// 取下一个序列号，counter 将要溢出时从 0 重新开始
	public final void nextSequence() {
		try {
			synchronized (sequenceLock) {
				lastCounter = counter;
				// lastCounter takes the value before the step; the test keeps counter * 3 from
				// overflowing: 715827872 * 3 = 2147483616 passes and increments, while 715827873 *
				// 3 = 2147483619 fails and resets counter to 0.
				if (counter * 3 < 2147483617) {
					counter++;
				} else {
					counter = 0;
				}
			}
		} catch (Throwable ex) {
		}
	}

	// 交给本房间的连接线程；连接已断时，离开房间（121）就此结束
	public void onPacket(Packet p) {
		// A null packet is ignored.
		if (p == null)
			return;
		try {
			// With no connection every packet except a leave (121) is dropped, and a leave just
			// sets over; if delivery throws, a leave still sets over so leaving the room
			// completes.
			if (linked())
				deliver(p);
			else if (p.type == 121)
				over = true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (p.type == 121)
				over = true;
		}
	}

	// 连接线程还在（各房间的线程类不同）
	public boolean linked() {
		// The base never has a connection, so without an override every packet sent through
		// onPacket is dropped.
		return false;
	}

	/**
	 * Receives each packet while linked() is true; the base does nothing.
	 */
	public void deliver(Packet p) {
	}

	public final void send(byte type, byte[] payload) {
		// Wraps type and payload in a Packet so both send overloads take the same path through
		// onPacket.
		onPacket(new Packet(type, payload));
	}

	// 发出一个包：各房间的 onPacket 把包交给连接线程
	public void send(Packet p) {
		onPacket(p);
	}

	public abstract void onTextReceived(int type, String text);

	/**
	 * Stores the Book under its title and maps its index to that title; both maps change under the
	 * infoByName lock, which every cache method here takes.
	 */
	public final void cacheInfo(Book info) {
		try {
			synchronized (infoByName) {
				infoByName.put(info.title, info);
				// The index key is its decimal string, e.g. index 7 becomes "7"; removeInfo and
				// findInfoById build the same key.
				infoById.put(new StringBuilder(String.valueOf(info.index)).toString(), info.title);
			}
		} catch (Throwable ex) {
		}
	}

	public final void clearCache() {
		try {
			synchronized (infoByName) {
				infoByName.clear();
				infoById.clear();
			}
		} catch (Throwable ex) {
		}
	}

	public final long getTimestamp(String userName) {
		Book info = null;
		try {
			synchronized (infoByName) {
				if (userName != null) {
					info = (Book) infoByName.get(userName);
				}
			}
		} catch (Throwable ex) {
		}
		// Gives 0 for a null name, an unknown user, or a failed lookup.
		return info != null ? info.timestamp : 0;
	}

	public final void removeInfo(short userIndex) {
		try {
			synchronized (infoByName) {
				// Looks up the title first, then removes both the index entry and the name entry
				// it pointed to.
				String userName = (String) infoById.get(new StringBuilder(String.valueOf(userIndex)).toString());
				infoById.remove(new StringBuilder(String.valueOf(userIndex)).toString());
				if (userName != null) {
					infoByName.remove(userName);
				}
			}
		} catch (Throwable ex) {
		}
	}

	public final Book findInfoById(short roomId) {
		Book info = null;
		try {
			synchronized (infoByName) {
				// The short argument is used as a user index; returns null when no title is cached
				// for it.
				String userName = (String) infoById.get(new StringBuilder(String.valueOf(roomId)).toString());
				if (userName != null) {
					info = (Book) infoByName.get(userName);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return info;
	}

	public abstract void reset();

	// 以下是七个棋类房间（cchess、chess、go、hbq、wzq、junqi、tiaoqi）共用的部分：开着的桌、
	// 等文件的聊天和大厅选项。桌号、桌的标签页和用户在桌上的棋是否未下完在各包的桌类里名字不同，
	// 由 tableNumber/tableTab/tablePlaying 取
	public ArrayList games = new ArrayList();
	// 等文件的聊天（com.tt365.util.Packet），按到达的顺序
	public ArrayList pendingChats = new ArrayList();
	// 大厅选项存在这个名下（如 "CCB_Set"）；lobbySound：大厅声音也存
	private String optionsName = null;
	private boolean lobbySound = false;

	public short tableNumber(LayoutPanel table) {
		// Subclasses return the table's number; getTable, createPanel and closeTables match on it.
		return -1;
	}

	public ListItem tableTab(LayoutPanel table) {
		return null;
	}

	public boolean tablePlaying(LayoutPanel table) {
		return false;
	}

	// 把不再等文件的聊天交给本房间的读线程
	public void showChat(Object reader, com.tt365.util.Packet chat) {
	}

	// 读出大厅选项；autoPlay、showHints、vibrate 记着上次存下的值
	public final void loadOptions(String name, boolean withSound) {
		optionsName = name;
		lobbySound = withSound;
		try {
			// Each option defaults to true when not yet stored; lobby sound is read only when
			// withSound is set.
			SharedPreferences prefs = TT365.instance.getSharedPreferences(name, 0);
			if (withSound)
				paused = prefs.getBoolean(name + "_LobbySound", true);
			enabled = prefs.getBoolean(name + "_HasDTChat", true);
			visible = prefs.getBoolean(name + "_AllowBeingInvited", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Copying after the read means onTurnPass sees no change until an option is edited; if
		// reading failed, the copies take the current field values.
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
		nextSequence();
	}

	// 新的登录：先前登录开的桌都关掉，等文件的聊天不要了
	public final void newLogin() {
		closeTables();
		synchronized (pendingChats) {
			pendingChats.clear();
		}
	}

	// 房间回了登录：建大厅的标签
	public final BoardView buildLobby(String code) {
		// Building is done once; a second call returns the existing lobby view.
		if (session != null)
			return session;
		session = new BoardView(this, 2, 1, code);
		ListItem item = new ListItem(session, "大厅");
		// Flag 3 marks the lobby tab; addTable marks table tabs with 4.
		item.flag = 3;
		item.subtitle = serverAddress;
		session.seatPanel = item;
		ListItem previous = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		ListItem current = TT365View.getSelectedPanel();
		// The previously selected tab's panel is disabled when adding the new tab changed the
		// selection.
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		current.panel.setVisible(false);
		TT365.isCurrentMark((LayoutPanel) session);
		return session;
	}

	// 登录之后把桌聊开关告诉服务器（60）
	public final void loginDone() {
		// Setting soundOn opposite to enabled forces onRoundEnd to send the current switch once.
		soundOn = !enabled;
		onRoundEnd();
	}

	public final LayoutPanel getTable(short tableNo) {
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				LayoutPanel table = (LayoutPanel) games.get(i);
				if (tableNumber(table) == tableNo)
					return table;
			}
		}
		return null;
	}

	// 开桌包里第 i 个座位（2 + i * 2 处的 id）的玩家；房间里没有的，给一个只有 id 的
	public final Book seatPlayer(byte[] buf, int i) {
		// Seat i's id is read at byte 2 + i * 2, e.g. seat 0 at offset 2 and seat 3 at offset 8; a
		// player not cached gets a Book holding only that id.
		short id = ByteCodec.decodeShort(buf, 2 + i * 2);
		Book info = findInfoById(id);
		if (info == null) {
			info = new Book();
			info.index = id;
		}
		return info;
	}

	// 新开的桌：它的标签放在大厅之后
	public final void addTable(LayoutPanel table, ListItem item) {
		item.flag = 4;
		ListItem previous = TT365View.getSelectedPanel();
		// The tab goes after the tab keyed by serverAddress, the lobby's subtitle.
		TT365View.currentIndex = TT365View.insertPanelAfterKey(item, serverAddress);
		ListItem current = TT365View.getSelectedPanel();
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		synchronized (games) {
			games.add(table);
		}
		TT365.isCurrentMark(table);
		// Each added table acquires the wake lock; createPanel calls TT365.releaseWakeLock when it
		// closes one.
		TT365.wakeLock.acquire();
	}

	// 关上这个桌号的桌并返回它，没开着就返回 null
	public LayoutPanel createPanel(int tableNo, boolean notify) {
		// The table leaves games under the lock; the tab removal and view updates run outside it.
		LayoutPanel table = null;
		ListItem previous = TT365View.getSelectedPanel();
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				if (tableNumber((LayoutPanel) games.get(i)) == tableNo) {
					table = (LayoutPanel) games.remove(i);
					break;
				}
			}
		}
		if (table == null)
			return null;
		try {
			// With notify set the server is first told via onUserLeft (packet 15 with only the
			// table number).
			if (notify)
				onUserLeft((short) tableNo);
			TT365View.removePanel(tableTab(table));
			table.reset2();
			TT365View.clampSelectedIndex();
			ListItem current = TT365View.getSelectedPanel();
			if (previous != null && previous != current) {
				if (previous.panel != null)
					previous.panel.setEnabled(false);
				if (current.panel != null)
					current.panel.setVisible(false);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Runs even when the view updates throw, but not when no table matched.
		TT365.releaseWakeLock();
		return table;
	}

	public final void closeTables() {
		synchronized (games) {
			// The lock is reentrant, so createPanel can take it again; each pass removes the table
			// at index 0, because createPanel removes the first table whose number matches and
			// index 0 carries that number.
			while (games.size() > 0)
				createPanel(tableNumber((LayoutPanel) games.get(0)), false);
		}
	}

	// 聊天要的文件到了：等它的聊天不再等它
	public final void fileArrived(String account, String file, Object reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				// Each chat's items list the files it still waits for; scanning backwards keeps
				// removal from skipping entries, and every copy of the file name is removed.
				if (account.equals(chat.name))
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(file))
							chat.items.remove(j);
			}
		}
		dispatchPendingChats(reader);
	}

	// 服务器再没有这个人的文件：他的聊天不等了
	public final void filesMissing(String account, Object reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (account.equals(chat.name))
					chat.items = new ArrayList();
			}
		}
		dispatchPendingChats(reader);
	}

	// 从队头起交出不再等文件的聊天，后到的不会抢先
	private void dispatchPendingChats(Object reader) {
		// Only the head chat is checked, so one whose files are done still waits behind an earlier
		// chat that is not; showChat runs outside the lock and a failure there is logged without
		// stopping the loop.
		while (true) {
			com.tt365.util.Packet chat = null;
			synchronized (pendingChats) {
				if (pendingChats.size() > 0 && ((com.tt365.util.Packet) pendingChats.get(0)).items.size() <= 0)
					chat = (com.tt365.util.Packet) pendingChats.remove(0);
			}
			if (chat == null)
				return;
			try {
				showChat(reader, chat);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void queueChat(com.tt365.util.Packet chat) {
		synchronized (pendingChats) {
			// Queuing does not dispatch; a chat leaves the queue through fileArrived or
			// filesMissing, or is dropped by newLogin.
			pendingChats.add(chat);
		}
	}

	/** Nothing sent from the room (startTime, stamped by its connection on each data frame) for the time set in 请设置. */
	public final boolean idle() {
		return System.currentTimeMillis() - startTime > TT365.activeTimeLimit;
	}

	public final int pendingCount() {
		synchronized (pendingChats) {
			return pendingChats.size();
		}
	}

	// 用户在下、还没下完的桌数（离去/退出时算逃跑的棋）
	public int getMaxPlayers() {
		int count = 0;
		synchronized (games) {
			for (int i = 0; i < games.size(); i++)
				if (tablePlaying((LayoutPanel) games.get(i)))
					count++;
		}
		return count;
	}

	public int getPlayerCount() {
		synchronized (games) {
			// Counts every open table, playing or not.
			return games.size();
		}
	}

	private void sendTableShort(byte type, short value, byte extra, boolean withExtra) {
		// Payload is the encoded short in bytes 0-1, plus extra in byte 2 when withExtra is set,
		// e.g. onSeatTaken(5, 2) sends type 21 with three bytes.
		byte[] payload = new byte[withExtra ? 3 : 2];
		System.arraycopy(ByteCodec.encodeShort(value), 0, payload, 0, 2);
		if (withExtra)
			payload[2] = extra;
		send(type, payload);
	}

	public void onEvent(short tableNo, byte content) {
		sendTableShort((byte) 33, tableNo, content, true);
	}

	public void onNameChanged(String newName) {
	}

	public void onSeatTaken(short player, byte seat) {
		sendTableShort((byte) 21, player, seat, true);
	}

	public void onReady(short player, byte ready) {
		sendTableShort((byte) 37, player, ready, true);
	}

	public void onFlag(short id, byte use) {
		sendTableShort((byte) 15, id, use, true);
	}

	// 离开房间：关上所有的桌和大厅的标签
	public void onGameStart() {
		closeTables();
		try {
			// The lobby tab goes after all tables are closed, then the selected index is clamped
			// to the remaining tabs.
			if (session != null)
				TT365View.removePanel(session.seatPanel);
			TT365View.clampSelectedIndex();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// 告诉服务器离开房间（121）；没有连接就此结束
	public void onGameEnd() {
		if (!linked()) {
			over = true;
			return;
		}
		send((byte) 121, new byte[] { 0 });
	}

	public void onRoundStart() {
		if (privateRoom)
			return;
		// Set before teardown so a repeated call returns at once; tables are reset but stay in
		// games, and session becomes null so buildLobby would build a new lobby.
		privateRoom = true;
		try {
			if (session != null)
				session.reset2();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		session = null;
		synchronized (games) {
			for (int i = 0; i < games.size(); i++)
				((LayoutPanel) games.get(i)).reset2();
		}
	}

	// 大厅选项自上次存过后有变，就存下
	public void onTurnPass() {
		// Lobby sound is written only if loadOptions was called with sound; commit writes
		// synchronously, and the copies are updated even when writing fails.
		if (autoPlay == paused && showHints == enabled && vibrate == visible)
			return;
		try {
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences(optionsName, 0).edit();
			if (lobbySound)
				ed.putBoolean(optionsName + "_LobbySound", paused);
			ed.putBoolean(optionsName + "_HasDTChat", enabled);
			ed.putBoolean(optionsName + "_AllowBeingInvited", visible);
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
	}

	public void onAction(short tableNo, byte action, byte extra) {
		// Payload: table number in bytes 0-1, action in byte 2, extra in byte 3, sent as type 53.
		byte[] payload = new byte[4];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, payload, 0, 2);
		payload[2] = action;
		payload[3] = extra;
		send((byte) 53, payload);
	}

	public void onMove(short tableNo, short from, short to) {
		// Payload: table, from and to as three encoded shorts, sent as type 62.
		byte[] payload = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, payload, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, payload, 4, 2);
		send((byte) 62, payload);
	}

	public void onStatus(short tableNo, byte status) {
		sendTableShort((byte) 35, tableNo, status, true);
	}

	public void onLeave(short tableNo) {
		createPanel(tableNo, true);
	}

	public void onUserLeft(short tableNo) {
		// Same type 15 as onFlag but with a two-byte payload and no extra byte.
		sendTableShort((byte) 15, tableNo, (byte) 0, false);
	}

	// 桌聊开关和上次告诉服务器的不同，就告诉它（60）
	public void onRoundEnd() {
		if (enabled == soundOn)
			return;
		// Sends 1 for on and 0 for off, then records it in soundOn so it is not sent again.
		send((byte) 60, new byte[] { (byte) (enabled ? 1 : 0) });
		soundOn = enabled;
	}

	// 设置菜单关闭：和大厅菜单关闭一样，保存选项（onTurnPass）并把桌聊开关告诉服务器（onRoundEnd）
	public void onSettingsClosed() {
		onTurnPass();
		onRoundEnd();
	}

	// 为发言临时打开的桌聊再关上，并告诉服务器
	public void restoreChatState() {
		// Turns table chat off and sends 60 only if the server last had it on.
		enabled = false;
		onRoundEnd();
	}

}
