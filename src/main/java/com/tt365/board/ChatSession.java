package com.tt365.board;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;

import java.util.ArrayList;

/**
 * The chess room: its connection thread, the lobby (room) and the open tables (games). The lobby
 * is built when the room answers the login; packets go out through send.
 */
public final class ChatSession extends AppBase {
	public ConnectionThread worker = null;
	public BoardView room = null;
	public ArrayList games = new ArrayList();
	// Chats (com.tt365.util.Packet) wait here, in arrival order, until their files are fetched.
	public ArrayList pendingChats = new ArrayList();
	public String sessionId = null;
	public String sessionName = null;
	public short tableCount = 0;
	public short userId = -1;
	public short tableId = -1;
	public boolean gameOvered = false;
	public boolean needLogin = false;
	// Lobby options (CB_Set, toggled by the lobby menu): enabled = table chat shown, visible =
	// invitations asked before they are accepted. The saved* fields hold the last saved values.
	private boolean savedChat = true, savedInvites = true, sentChat = true;

	public ChatSession() {
		timeout = 30;
		waiting = false;
		try {
			SharedPreferences prefs = TT365.instance.getSharedPreferences("CB_Set", 0);
			enabled = prefs.getBoolean("CB_Set_HasDTChat", true);
			visible = prefs.getBoolean("CB_Set_AllowBeingInvited", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		savedChat = enabled;
		savedInvites = visible;
		sentChat = !enabled;
		nextSequence();
	}

	@Override
	public final void reset() {
		sessionId = sessionName = serverAddress;
		worker = new ConnectionThread(this);
		worker.start();
	}

	public final void send(Packet p) {
		onPacket(p);
	}

	public final void sendPacket(byte type, byte[] payload) {
		onPacket(new Packet(type, payload));
	}

	public final void send(byte type, byte[] payload) {
		onPacket(new Packet(type, payload));
	}

	@Override
	public final void onPacket(Packet p) {
		if (p == null)
			return;
		try {
			if (worker != null && !worker.stopped)
				worker.enqueue(p);
			else if (p.type == 121)
				over = true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (p.type == 121)
				over = true;
		}
	}

	/**
	 * "AG:type:side:value" asks the table to confirm an opponent's request and "ST:1" opens its
	 * time-setting dialog.
	 */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			ChessGame game = findGame((short) tableNo);
			if (game == null)
				return;
			if (line.startsWith("AG:")) {
				String[] f = line.split(":");
				game.showRequest(Byte.parseByte(f[1]), Byte.parseByte(f[2]), Short.parseShort(f[3]));
			} else if (line.startsWith("ST:")) {
				game.showTimeSetting(true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A fresh login: the tables of an earlier login are closed. */
	public final void onLogined() {
		synchronized (games) {
			while (games.size() > 0)
				createPanel(((ChessGame) games.get(0)).gameId2, false);
		}
		synchronized (pendingChats) {
			pendingChats.clear();
		}
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void refreshTables() {
		if (room != null)
			return;
		session = room = new BoardView(this, 2, 0, "chess");
		ListItem item = new ListItem(room, "大厅");
		item.flag = 3;
		item.subtitle = serverAddress;
		room.seatPanel = item;
		ListItem previous = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		ListItem current = TT365View.getSelectedPanel();
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		current.panel.setVisible(false);
		TT365.isCurrentMark(room);
	}

	/** After login the server learns the table chat option. */
	public final void onReady() {
		onRoundEnd();
	}

	/** The server stopped the room (type 122): every table is closed. */
	public final void handleStop(short time) {
		synchronized (games) {
			while (games.size() > 0)
				createPanel(((ChessGame) games.get(0)).gameId2, false);
		}
		TT365.mainView.showDialog("服务器已停止本房间！", 0, null);
	}

	public final ChessGame findGame(short tableId) {
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				ChessGame g = (ChessGame) games.get(i);
				if (g.gameId2 == tableId)
					return g;
			}
		}
		return null;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open is returned as it is.
	 */
	public final ChessGame openFrame(byte[] buf, boolean watching) {
		short id = ByteCodec.decodeShort(buf, 0);
		ChessGame game = findGame(id);
		if (game != null)
			return game;
		try {
			game = new ChessGame(id, false);
			game.connection = this;
			game.seat = buf.length > 6 ? buf[6] : 0;
			game.observing = true;
			for (int i = 0; i < 2; i++) {
				short uid = ByteCodec.decodeShort(buf, 2 + i * 2);
				Book info = findInfoById(uid);
				if (info == null) {
					info = new Book();
					info.index = uid;
				}
				game.playerInfos[i] = info;
				if (uid == userId) {
					game.seat = (byte) i;
					game.observing = false;
				}
			}
			game.defaultPerspective = game.seat;
			// Tables opened after the surface is laid out get the area below the tab bar here.
			game.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			// A watched or continued table (22/30) is already being played.
			game.playing = watching;
			ListItem item = new ListItem(game, "桌" + (id + 1));
			item.flag = 4;
			game.connection2 = item;
			ListItem previous = TT365View.getSelectedPanel();
			TT365View.currentIndex = TT365View.insertPanelAfterKey(item, serverAddress);
			ListItem current = TT365View.getSelectedPanel();
			if (previous != null && previous != current)
				previous.panel.setEnabled(false);
			synchronized (games) {
				games.add(game);
			}
			TT365.isCurrentMark(game);
			TT365.wakeLock.acquire();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	/** Closes the table with this number and returns it, or null if none is open. */
	@Override
	public final LayoutPanel createPanel(int tableNo, boolean notify) {
		ChessGame game = null;
		ListItem previous = TT365View.getSelectedPanel();
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				ChessGame g = (ChessGame) games.get(i);
				if (g.gameId2 == tableNo) {
					game = (ChessGame) games.remove(i);
					break;
				}
			}
		}
		if (game == null)
			return null;
		try {
			if (notify)
				onUserLeft((short) tableNo);
			TT365View.removePanel(game.connection2);
			game.reset2();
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
		TT365.releaseWakeLock();
		return game;
	}

	/** The file fileId of account arrived: it no longer holds up the chats waiting for it. */
	public final void onFileReceived(String account, String fileId, MessageReceiver reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (account.equals(chat.name))
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(fileId))
							chat.items.remove(j);
			}
		}
		dispatchPendingChats(reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileMissing(String account, MessageReceiver reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (account.equals(chat.name))
					chat.items = new ArrayList();
			}
		}
		dispatchPendingChats(reader);
	}

	/** Shows waiting chats from the head while the head waits for no file, so none overtakes. */
	private void dispatchPendingChats(MessageReceiver reader) {
		while (true) {
			com.tt365.util.Packet chat = null;
			synchronized (pendingChats) {
				if (pendingChats.size() > 0 && ((com.tt365.util.Packet) pendingChats.get(0)).items.size() <= 0)
					chat = (com.tt365.util.Packet) pendingChats.remove(0);
			}
			if (chat == null)
				return;
			try {
				reader.handleChat(chat.data, chat.valid);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void queueChat(com.tt365.util.Packet chat) {
		synchronized (pendingChats) {
			pendingChats.add(chat);
		}
	}

	public final int pendingCount() {
		synchronized (pendingChats) {
			return pendingChats.size();
		}
	}

	@Override
	public final int getMaxPlayers() {
		return 2;
	}

	@Override
	public final int getPlayerCount() {
		synchronized (games) {
			return games.size();
		}
	}

	private void sendTableShort(byte type, short value, byte extra, boolean withExtra) {
		byte[] d = new byte[withExtra ? 3 : 2];
		System.arraycopy(ByteCodec.encodeShort(value), 0, d, 0, 2);
		if (withExtra)
			d[2] = extra;
		sendPacket(type, d);
	}

	@Override
	public final void onEvent(short tableNo, byte content) {
		sendTableShort((byte) 33, tableNo, content, true);
	}

	@Override
	public final void onNameChanged(String name) {
	}

	@Override
	public final void onSeatTaken(short player, byte seat) {
		sendTableShort((byte) 21, player, seat, true);
	}

	@Override
	public final void onReady(short player, byte ready) {
		sendTableShort((byte) 37, player, ready, true);
	}

	@Override
	public final void onFlag(short id, byte use) {
		sendTableShort((byte) 15, id, use, true);
	}

	@Override
	public final void onStatus(short tableNo, byte status) {
		sendTableShort((byte) 35, tableNo, status, true);
	}

	@Override
	public final void onUserLeft(short tableNo) {
		sendTableShort((byte) 15, tableNo, (byte) 0, false);
	}

	@Override
	public final void onAction(short tableNo, byte action, byte extra) {
		sendPacket((byte) 53, new byte[] { (byte) (tableNo >> 8), (byte) tableNo, action, extra });
	}

	@Override
	public final void onMove(short tableNo, short from, short to) {
		byte[] d = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, d, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, d, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, d, 4, 2);
		sendPacket((byte) 62, d);
	}

	@Override
	public final void onLeave(short tableNo) {
		createPanel(tableNo, true);
	}

	/** Leaving the room: every table and the lobby tab are closed. */
	@Override
	public final void onGameStart() {
		onLogined();
		try {
			if (room != null)
				TT365View.removePanel(room.seatPanel);
			TT365View.clampSelectedIndex();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		gameOvered = true;
		if (worker == null || worker.stopped) {
			over = true;
			return;
		}
		sendPacket((byte) 121, new byte[] { 0 });
	}

	@Override
	public final void onRoundStart() {
		if (privateRoom)
			return;
		privateRoom = true;
		try {
			if (room != null)
				room.reset2();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		session = room = null;
		synchronized (games) {
			for (int i = 0; i < games.size(); i++)
				((ChessGame) games.get(i)).reset2();
		}
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		if (savedChat == enabled && savedInvites == visible)
			return;
		try {
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("CB_Set", 0).edit();
			ed.putBoolean("CB_Set_HasDTChat", enabled);
			ed.putBoolean("CB_Set_AllowBeingInvited", visible);
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		savedChat = enabled;
		savedInvites = visible;
	}

	/** Sends the table chat option (type 60) when it differs from the last one sent. */
	@Override
	public final void onRoundEnd() {
		if (enabled == sentChat)
			return;
		sendPacket((byte) 60, new byte[] { (byte) (enabled ? 1 : 0) });
		sentChat = enabled;
	}
}
