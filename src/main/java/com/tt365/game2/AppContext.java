package com.tt365.game2;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;

import java.util.ArrayList;

/**
 * The go room: its connection thread, the lobby (session) and the open tables. The lobby is built
 * when the room's login is answered; packets go out through sendPacket.
 */
public final class AppContext extends AppBase {
	public ServerConnection worker = null;
	public ArrayList tables = new ArrayList();
	// Chats wait here, in arrival order, until their files are fetched.
	public ArrayList pendingChats = new ArrayList();
	public short tableCount = 0;
	public short myId = -1;
	public String loginName = "";
	public String password = "";
	public String deviceName = "";
	public boolean willExit = false;
	public boolean exitDone = false;
	public boolean exited = false;
	public boolean hasDTChat = true;
	public boolean allowInvites = true;

	public AppContext() {
		timeout = 30;
		waiting = false;
		try {
			SharedPreferences prefs = TT365.instance.getSharedPreferences("GoB_Set", 0);
			paused = prefs.getBoolean("GoB_Set_LobbySound", true);
			hasDTChat = enabled = prefs.getBoolean("GoB_Set_HasDTChat", true);
			allowInvites = visible = prefs.getBoolean("GoB_Set_AllowBeingInvited", true);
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
		loginName = serverAddress;
		worker = new ServerConnection(this);
		worker.start();
	}

	@Override
	public final void onPacket(Packet p) {
		sendPacket(p);
	}

	public final void sendPacket(Packet p) {
		if (p == null)
			return;
		try {
			if (worker != null && !worker.stopped) {
				worker.enqueue(p);
			} else if (p.type == 121) {
				over = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (p.type == 121)
				over = true;
		}
	}

	/** "AG:type:side:arg" asks the table to confirm a request, "AG2:action:text" a save or a count and "ST:mode" opens its time dialog. */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			GameScreen game = findTable((short) tableNo);
			if (game == null)
				return;
			if (line.startsWith("AG:")) {
				String[] f = line.split(":");
				game.showRequestDialog(Byte.parseByte(f[1]), Byte.parseByte(f[2]), Short.parseShort(f[3]));
			} else if (line.startsWith("AG2:")) {
				game.showConfirmPrompt(line.substring(4));
			} else if (line.startsWith("ST:")) {
				game.showTimeDialog(Integer.parseInt(line.substring(3)));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A fresh login: the tables of an earlier login are closed. */
	public final void beginSession() {
		synchronized (tables) {
			while (tables.size() > 0)
				stopTable(((GameScreen) tables.get(0)).initialState);
		}
		synchronized (pendingChats) {
			pendingChats.clear();
		}
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void showZone() {
		if (session != null)
			return;
		session = new BoardView(this, 2, 0, "go");
		ListItem item = new ListItem(session, "大厅");
		item.flag = 3;
		item.subtitle = serverAddress;
		session.seatPanel = item;
		ListItem previous = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		ListItem current = TT365View.getSelectedPanel();
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		current.panel.setVisible(false);
		TT365.isCurrentMark((LayoutPanel) session);
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void finishLogin() {
		soundOn = !enabled;
		onRoundEnd();
	}

	public final GameScreen findTable(short tableId) {
		synchronized (tables) {
			for (int i = 0; i < tables.size(); i++) {
				GameScreen g = (GameScreen) tables.get(i);
				if (g.initialState == tableId)
					return g;
			}
		}
		return null;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open is returned as it is.
	 */
	public final GameScreen openTable(byte[] buf, boolean started) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		GameScreen game = findTable(tableId);
		if (game != null)
			return game;
		try {
			game = new GameScreen(this, tableId, false);
			game.currentPlayer = buf[6];
			for (int i = 0; i < 2; i++) {
				short id = ByteCodec.decodeShort(buf, 2 + i * 2);
				Book info = findInfoById(id);
				if (info == null) {
					info = new Book();
					info.index = id;
				}
				game.players[i] = info;
				if (id == myId)
					game.currentPlayer = (byte) i;
			}
			game.initBoard(); // an empty board to draw until the game begins
			ListItem item = new ListItem(game, "桌" + (tableId + 1));
			item.flag = 4;
			game.currentBoardInfo = item;
			ListItem previous = TT365View.getSelectedPanel();
			TT365View.currentIndex = TT365View.insertPanelAfterKey(item, serverAddress);
			ListItem current = TT365View.getSelectedPanel();
			if (previous != null && previous != current)
				previous.panel.setEnabled(false);
			synchronized (tables) {
				tables.add(game);
			}
			TT365.isCurrentMark((LayoutPanel) game);
			TT365.wakeLock.acquire();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	/** Closes the table with this number, if it is open. */
	public final void stopTable(short tableNo) {
		createPanel(tableNo, false);
	}

	/** Closes the table with this number and returns it, or null if none is open. */
	@Override
	public final LayoutPanel createPanel(int tableNo, boolean notify) {
		GameScreen game = null;
		ListItem previous = TT365View.getSelectedPanel();
		synchronized (tables) {
			for (int i = 0; i < tables.size(); i++) {
				GameScreen g = (GameScreen) tables.get(i);
				if (g.initialState == tableNo) {
					tables.remove(i);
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
			TT365View.removePanel(game.currentBoardInfo);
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
	public final void onFileReceived(String account, String fileName, MessageReader reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (account.equals(chat.name)) {
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(fileName))
							chat.items.remove(j);
				}
			}
		}
		dispatchPendingChats(reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileMissing(String account, MessageReader reader) {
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
	private void dispatchPendingChats(MessageReader reader) {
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
		synchronized (tables) {
			return tables.size();
		}
	}

	private void sendTableShort(byte type, short value, byte extra, boolean withExtra) {
		Packet p = new Packet();
		p.type = type;
		p.payload = new byte[withExtra ? 3 : 2];
		System.arraycopy(ByteCodec.encodeShort(value), 0, p.payload, 0, 2);
		if (withExtra)
			p.payload[2] = extra;
		sendPacket(p);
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
		Packet p = new Packet();
		p.type = 53;
		p.payload = new byte[4];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, p.payload, 0, 2);
		p.payload[2] = action;
		p.payload[3] = extra;
		sendPacket(p);
	}

	@Override
	public final void onMove(short tableNo, short from, short to) {
		Packet p = new Packet();
		p.type = 62;
		p.payload = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, p.payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, p.payload, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, p.payload, 4, 2);
		sendPacket(p);
	}

	@Override
	public final void onLeave(short tableNo) {
		createPanel(tableNo, true);
	}

	/** Leaving the room: every table and the lobby tab are closed. */
	@Override
	public final void onGameStart() {
		synchronized (tables) {
			while (tables.size() > 0)
				createPanel(((GameScreen) tables.get(0)).initialState, false);
		}
		try {
			if (session != null)
				TT365View.removePanel(session.seatPanel);
			TT365View.clampSelectedIndex();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		willExit = true;
		if (worker == null || worker.stopped) {
			over = true;
			return;
		}
		Packet p = new Packet();
		p.type = 121;
		p.payload = new byte[] { 0 };
		sendPacket(p);
	}

	@Override
	public final void onRoundStart() {
		if (privateRoom)
			return;
		privateRoom = true;
		try {
			if (session != null)
				session.reset2();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		session = null;
		synchronized (tables) {
			for (int i = 0; i < tables.size(); i++)
				((GameScreen) tables.get(i)).reset2();
		}
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		if (autoPlay == paused && showHints == enabled && vibrate == visible)
			return;
		try {
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("GoB_Set", 0).edit();
			ed.putBoolean("GoB_Set_LobbySound", paused);
			ed.putBoolean("GoB_Set_HasDTChat", enabled);
			ed.putBoolean("GoB_Set_AllowBeingInvited", visible);
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
		hasDTChat = enabled;
		allowInvites = visible;
	}

	/** Sends the lobby chat option (type 60) when it differs from the last one sent. */
	@Override
	public final void onRoundEnd() {
		if (enabled == soundOn)
			return;
		Packet p = new Packet();
		p.type = 60;
		p.payload = new byte[] { (byte) (enabled ? 1 : 0) };
		sendPacket(p);
		soundOn = enabled;
	}
}
