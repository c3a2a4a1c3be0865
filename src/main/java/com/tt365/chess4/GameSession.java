package com.tt365.chess4;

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
 * The gomoku (wzq) room: its connection, the lobby (board) and the open tables (games). The lobby
 * is built when the room's login is answered; packets go out through sendPacket.
 */
public final class GameSession extends AppBase {
	public ServerConnection link = null;
	public BoardView board = null;
	public ArrayList games = new ArrayList();
	// Chats (com.tt365.util.Packet) wait here, in arrival order, until their files are fetched.
	public ArrayList pendingChats = new ArrayList();
	public short tableCount = 0;
	public short myUserId = -1;
	public boolean exiting = false;

	public GameSession() {
		timeout = 30;
		waiting = false;
		try {
			SharedPreferences prefs = TT365.instance.getSharedPreferences("WZQB_Set", 0);
			paused = prefs.getBoolean("WZQB_Set_LobbySound", true);
			enabled = prefs.getBoolean("WZQB_Set_HasDTChat", true);
			visible = prefs.getBoolean("WZQB_Set_AllowBeingInvited", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
		nextSequence();
	}

	@Override
	public final void reset() {
		link = new ServerConnection(this);
		link.start();
	}

	public final void sendPacket(Packet p) {
		if (p == null)
			return;
		try {
			if (link != null && !link.stopped)
				link.queuePacket(p);
			else if (p.type == 121)
				over = true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (p.type == 121)
				over = true;
		}
	}

	public final void sendCommand(byte type, byte[] payload) {
		sendPacket(new Packet(type, payload));
	}

	@Override
	public final void onPacket(Packet p) {
		sendPacket(p);
	}

	/**
	 * "AG:type:side:count" asks the table to confirm an action, "AG2:text" a save and "ST:mode"
	 * opens its time-setting dialog.
	 */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			GameSession2 game = getGame((short) tableNo);
			if (game == null)
				return;
			if (line.startsWith("AG:")) {
				String[] f = line.split(":");
				game.showConfirm(Byte.parseByte(f[1]), Byte.parseByte(f[2]), Short.parseShort(f[3]));
			} else if (line.startsWith("AG2:")) {
				game.showSaveDialog(line.substring(4));
			} else if (line.startsWith("ST:")) {
				game.showTimeDialog(Integer.parseInt(line.substring(3)));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A fresh login: the tables of an earlier login are closed. */
	public final void onLoggedIn() {
		synchronized (games) {
			while (games.size() > 0)
				createPanel(((GameSession2) games.get(0)).tableId, false);
		}
		synchronized (pendingChats) {
			pendingChats.clear();
		}
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void afterLogin() {
		if (board != null)
			return;
		timeout = tableCount;
		session = board = new BoardView(this, 2, 0, "wzq");
		ListItem item = new ListItem(board, "大厅");
		item.flag = 3;
		item.subtitle = serverAddress;
		board.seatPanel = item;
		ListItem previous = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		ListItem current = TT365View.getSelectedPanel();
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		current.panel.setVisible(false);
		TT365.isCurrentMark((LayoutPanel) board);
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void startGame() {
		soundOn = !enabled;
		onRoundEnd();
	}

	public final Book findPlayer(short id) {
		return findInfoById(id);
	}

	public final void addPlayer(Book player) {
		cacheInfo(player);
	}

	public final long getDirName(String name) {
		return getTimestamp(name);
	}

	public final GameSession2 getGame(short tableId) {
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				GameSession2 g = (GameSession2) games.get(i);
				if (g.tableId == tableId)
					return g;
			}
		}
		return null;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open is returned as it is.
	 */
	public final GameSession2 findGame(byte[] buf, boolean watching) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		GameSession2 game = getGame(tableId);
		if (game != null)
			return game;
		try {
			game = new GameSession2(tableId, false);
			game.link = this;
			game.mySeat = buf.length > 6 ? buf[6] : 0;
			for (int i = 0; i < 2; i++) {
				short id = ByteCodec.decodeShort(buf, 2 + i * 2);
				Book info = findInfoById(id);
				if (info == null) {
					info = new Book();
					info.index = id;
				}
				game.seats[i] = info;
				if (id == myUserId) {
					game.mySeat = (byte) i;
					game.playing = true;
				}
			}
			game.init();
			game.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			ListItem item = new ListItem(game, "桌" + (tableId + 1));
			item.flag = 4;
			game.selectedPanel = item;
			ListItem previous = TT365View.getSelectedPanel();
			TT365View.currentIndex = TT365View.insertPanelAfterKey(item, serverAddress);
			ListItem current = TT365View.getSelectedPanel();
			if (previous != null && previous != current)
				previous.panel.setEnabled(false);
			synchronized (games) {
				games.add(game);
			}
			TT365.isCurrentMark((LayoutPanel) game);
			TT365.wakeLock.acquire();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	public final void stopGame(short tableId) {
		createPanel(tableId, false);
	}

	/** Closes the table with this number and returns it, or null if none is open. */
	@Override
	public final LayoutPanel createPanel(int tableNo, boolean notify) {
		GameSession2 game = null;
		ListItem previous = TT365View.getSelectedPanel();
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				GameSession2 g = (GameSession2) games.get(i);
				if (g.tableId == tableNo) {
					games.remove(i);
					game = g;
					break;
				}
			}
		}
		if (game == null)
			return null;
		try {
			if (notify)
				onUserLeft((short) tableNo);
			TT365View.removePanel(game.selectedPanel);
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

	/** The file fileName of account arrived: it no longer holds up the chats waiting for it. */
	public final void fileReceived(String account, String fileName, ReceiveThread reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (account.equals(chat.name))
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(fileName))
							chat.items.remove(j);
			}
		}
		dispatchPendingChats(reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileUnavailable(String account, ReceiveThread reader) {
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
	private void dispatchPendingChats(ReceiveThread reader) {
		while (true) {
			com.tt365.util.Packet chat = null;
			synchronized (pendingChats) {
				if (pendingChats.size() > 0 && ((com.tt365.util.Packet) pendingChats.get(0)).items.size() <= 0)
					chat = (com.tt365.util.Packet) pendingChats.remove(0);
			}
			if (chat == null)
				return;
			try {
				reader.handleChatLog(chat.data, chat.valid);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void addPendingChat(com.tt365.util.Packet chat) {
		synchronized (pendingChats) {
			pendingChats.add(chat);
		}
	}

	public final int pendingFileCount() {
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
		byte[] payload = new byte[withExtra ? 3 : 2];
		System.arraycopy(ByteCodec.encodeShort(value), 0, payload, 0, 2);
		if (withExtra)
			payload[2] = extra;
		sendCommand(type, payload);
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
		byte[] payload = new byte[4];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, payload, 0, 2);
		payload[2] = action;
		payload[3] = extra;
		sendCommand((byte) 53, payload);
	}

	@Override
	public final void onMove(short tableNo, short from, short to) {
		byte[] payload = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, payload, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, payload, 4, 2);
		sendCommand((byte) 62, payload);
	}

	@Override
	public final void onLeave(short tableNo) {
		createPanel(tableNo, true);
	}

	/** Leaving the room: every table and the lobby tab are closed. */
	@Override
	public final void onGameStart() {
		synchronized (games) {
			while (games.size() > 0)
				createPanel(((GameSession2) games.get(0)).tableId, false);
		}
		try {
			if (board != null)
				TT365View.removePanel(board.seatPanel);
			TT365View.clampSelectedIndex();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		exiting = true;
		if (link == null || link.stopped) {
			over = true;
			return;
		}
		sendCommand((byte) 121, new byte[] { 0 });
	}

	@Override
	public final void onRoundStart() {
		if (privateRoom)
			return;
		privateRoom = true;
		try {
			if (board != null)
				board.reset2();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		session = board = null;
		synchronized (games) {
			for (int i = 0; i < games.size(); i++)
				((GameSession2) games.get(i)).reset2();
		}
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		if (autoPlay == paused && showHints == enabled && vibrate == visible)
			return;
		try {
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("WZQB_Set", 0).edit();
			ed.putBoolean("WZQB_Set_LobbySound", paused);
			ed.putBoolean("WZQB_Set_HasDTChat", enabled);
			ed.putBoolean("WZQB_Set_AllowBeingInvited", visible);
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
	}

	/** Sends the lobby chat option (type 60) when it differs from the last one sent. */
	@Override
	public final void onRoundEnd() {
		if (enabled == soundOn)
			return;
		sendCommand((byte) 60, new byte[] { (byte) (enabled ? 1 : 0) });
		soundOn = enabled;
	}
}
