package com.tt365.chess2;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.ChatLayout;
import com.tt365.Book;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;

import java.util.ArrayList;

/**
 * The army chess room: its connection thread, the lobby (mySlotPanel) and the open tables. The
 * lobby is built when the room's login is answered; packets go out through sendPacket.
 */
public final class Connection extends AppBase {
	public ConnectionThread worker = null;
	public BoardView mySlotPanel = null;
	public ArrayList games = new ArrayList();
	// Chats (com.tt365.util.Packet) wait here, in arrival order, until their files are fetched.
	public ArrayList fileAsking = new ArrayList();
	public short tableCount = 0;
	public short userId = -1;
	public boolean isLoged = false;
	public boolean hasDTChat = true;
	// quitRequested: the user leaves the room; exited: the server closed the room.
	public boolean quitRequested = false;
	public boolean exited = false;
	// Sent again on a reconnect (type 28). No message in the tree fills them.
	public String userCode = "";
	public String sessionToken = "";

	public Connection() {
		timeout = 30;
		waiting = false;
		try {
			SharedPreferences prefs = TT365.instance.getSharedPreferences("JQ_Set", 0);
			paused = prefs.getBoolean("JQ_Set_LobbySound", true);
			enabled = prefs.getBoolean("JQ_Set_HasDTChat", true);
			visible = prefs.getBoolean("JQ_Set_AllowBeingInvited", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		hasDTChat = enabled;
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
		nextSequence();
	}

	@Override
	public final void reset() {
		worker = new ConnectionThread(this);
		worker.start();
	}

	public final void sendPacket(Packet p) {
		onPacket(p);
	}

	public final void send(byte type, byte[] payload) {
		Packet p = new Packet();
		p.type = type;
		p.payload = payload;
		onPacket(p);
	}

	@Override
	public final void onPacket(Packet p) {
		if (p == null)
			return;
		if (worker != null && !worker.canceled && !exited)
			worker.enqueuePacket(p);
		else if (p.type == 121)
			over = true;
	}

	/**
	 * "AG:code:arg:0" asks the table to confirm the opponent's request (e.g. a draw), "AG2:text" a
	 * save.
	 */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			ChessGame game = findGame((short) tableNo);
			if (game == null)
				return;
			if (line.startsWith("AG:")) {
				String[] f = line.split(":");
				game.showRequest(Byte.parseByte(f[1]), Byte.parseByte(f[2]));
			} else if (line.startsWith("AG2:")) {
				game.showSaveDialog(line.substring(4));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A fresh login: the tables of an earlier login are closed. */
	public final void onLogin() {
		isLoged = visible;
		synchronized (games) {
			while (games.size() > 0)
				createPanel(((ChessGame) games.get(0)).tableTag, false);
		}
		synchronized (fileAsking) {
			fileAsking.clear();
		}
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void initBoard() {
		if (mySlotPanel != null)
			return;
		session = mySlotPanel = new BoardView(this, 2, 0, "junqi");
		ListItem item = new ListItem(mySlotPanel, "大厅");
		item.flag = 3;
		item.subtitle = serverAddress;
		mySlotPanel.seatPanel = item;
		ListItem previous = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		ListItem current = TT365View.getSelectedPanel();
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		current.panel.setVisible(false);
		TT365.isCurrentMark((LayoutPanel) mySlotPanel);
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void openLobby() {
		soundOn = !enabled;
		onRoundEnd();
	}

	public final ChessGame findGame(short tableId) {
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				ChessGame g = (ChessGame) games.get(i);
				if (g.tableTag == tableId)
					return g;
			}
		}
		return null;
	}

	/**
	 * Opens the table of a match (started false: the layouts are set up first) or of a watch or
	 * resume (started true): table id at 0, the two seats' ids at 2 and 4 and, for a watcher, the
	 * side shown at the bottom at 6. A table already open is returned as it is.
	 */
	public final ChessGame findGameByRecord(byte[] buf, boolean started) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		ChessGame game = findGame(tableId);
		if (game != null)
			return game;
		try {
			game = new ChessGame(tableId, false);
			game.connection = this;
			game.mySeat = -1;
			game.colorOffset = buf[6] == 1 ? 1 : 0;
			for (int i = 0; i < 2; i++) {
				short id = ByteCodec.decodeShort(buf, 2 + i * 2);
				Book info = findInfoById(id);
				if (info == null) {
					info = new Book();
					info.index = id;
				}
				game.players[i] = info;
				if (id == userId) {
					game.mySeat = (byte) i;
					game.colorOffset = i;
				}
			}
			game.awaitingMatch = !started && game.mySeat >= 0;
			game.initialize();
			game.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			if (started)
				game.startPlay();
			ListItem item = new ListItem(game, "桌" + (tableId + 1));
			item.flag = 4;
			game.activePanel = game;
			game.listItem = item;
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

	/** Closes the table with this number and returns it, or null if none is open. */
	@Override
	public final LayoutPanel createPanel(int tableNo, boolean notify) {
		ChessGame game = null;
		ListItem previous = TT365View.getSelectedPanel();
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				ChessGame g = (ChessGame) games.get(i);
				if (g.tableTag == tableNo) {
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
			TT365View.removePanel(game.listItem);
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
	public final void onFileReceived(String account, String fileName, MessageReceiver reader) {
		synchronized (fileAsking) {
			for (int i = 0; i < fileAsking.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) fileAsking.get(i);
				if (account.equals(chat.name))
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(fileName))
							chat.items.remove(j);
			}
		}
		showReadyChats(reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileMissing(String account, MessageReceiver reader) {
		synchronized (fileAsking) {
			for (int i = 0; i < fileAsking.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) fileAsking.get(i);
				if (account.equals(chat.name))
					chat.items = new ArrayList();
			}
		}
		showReadyChats(reader);
	}

	/** Shows waiting chats from the head while the head waits for no file, so none overtakes. */
	private void showReadyChats(MessageReceiver reader) {
		while (true) {
			com.tt365.util.Packet chat = null;
			synchronized (fileAsking) {
				if (fileAsking.size() > 0 && ((com.tt365.util.Packet) fileAsking.get(0)).items.size() <= 0)
					chat = (com.tt365.util.Packet) fileAsking.remove(0);
			}
			if (chat == null)
				return;
			try {
				reader.showChatMessage(chat.data, chat.valid);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void addFileAsking(com.tt365.util.Packet chat) {
		synchronized (fileAsking) {
			fileAsking.add(chat);
		}
	}

	public final int sizeFileAsking() {
		synchronized (fileAsking) {
			return fileAsking.size();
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
		send(type, payload);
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
		send((byte) 53, payload);
	}

	@Override
	public final void onMove(short tableNo, short from, short to) {
		byte[] payload = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, payload, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, payload, 4, 2);
		send((byte) 62, payload);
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
				createPanel(((ChessGame) games.get(0)).tableTag, false);
		}
		try {
			if (mySlotPanel != null)
				TT365View.removePanel(mySlotPanel.seatPanel);
			TT365View.clampSelectedIndex();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		quitRequested = true;
		if (worker == null || worker.canceled) {
			over = true;
			return;
		}
		send((byte) 121, new byte[] { 0 });
	}

	@Override
	public final void onRoundStart() {
		if (privateRoom)
			return;
		privateRoom = true;
		try {
			if (mySlotPanel != null)
				mySlotPanel.reset2();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		session = mySlotPanel = null;
		synchronized (games) {
			for (int i = 0; i < games.size(); i++)
				((ChessGame) games.get(i)).reset2();
		}
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		if (autoPlay == paused && showHints == enabled && vibrate == visible)
			return;
		try {
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("JQ_Set", 0).edit();
			ed.putBoolean("JQ_Set_LobbySound", paused);
			ed.putBoolean("JQ_Set_HasDTChat", enabled);
			ed.putBoolean("JQ_Set_AllowBeingInvited", visible);
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
		hasDTChat = enabled;
		isLoged = visible;
	}

	/** Sends the lobby chat option (type 60) when it differs from the last one sent. */
	@Override
	public final void onRoundEnd() {
		if (enabled == soundOn)
			return;
		send((byte) 60, new byte[] { (byte) (enabled ? 1 : 0) });
		soundOn = enabled;
	}
}
