package com.tt365.game3;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.Book;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;

import java.util.ArrayList;

/**
 * The reversi (hbq) room: its connection thread, the lobby (session) and the open tables (games).
 * The lobby is built when the room's login is answered; packets go out through onPacket.
 */
public final class ClientContext extends AppBase {
	public ConnectionThread worker = null;
	public ArrayList games = new ArrayList();
	// Chat and file requests wait here, in arrival order, while their files are fetched.
	public ArrayList pendingFiles = new ArrayList();
	// Number of tables in the room, from the login reply.
	public short limit = 0;
	public short myId = -1;
	public boolean exiting = false;
	// Sent again on a reconnect (type 28); no message fills them.
	public String userId = "";
	public String deviceId = "";
	public String token = "";

	public ClientContext() {
		timeout = 30;
		waiting = false;
		loadSettings();
		nextSequence();
	}

	/** Lobby options from HBQB_Set; the snapshot fields hold the last saved values. */
	private void loadSettings() {
		try {
			SharedPreferences prefs = TT365.instance.getSharedPreferences("HBQB_Set", 0);
			paused = prefs.getBoolean("HBQB_Set_LobbySound", true);
			enabled = prefs.getBoolean("HBQB_Set_HasDTChat", true);
			visible = prefs.getBoolean("HBQB_Set_AllowBeingInvited", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		autoPlay = paused;
		showHints = enabled;
		vibrate = visible;
	}

	@Override
	public final void reset() {
		worker = new ConnectionThread(this);
		worker.start();
	}

	@Override
	public final void onPacket(Packet p) {
		if (p == null)
			return;
		try {
			if (worker != null && !worker.stopped) {
				worker.enqueuePacket(p);
			} else if (p.type == 121) {
				over = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (p.type == 121)
				over = true;
		}
	}

	public final void send(byte type, byte[] payload) {
		onPacket(new Packet(type, payload));
	}

	/** "AG:type:side:seq" asks the table to confirm an action, "AG2:text" a save and "ST:mode" opens its time dialog. */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			ChessGame game = findGame((short) tableNo);
			if (game == null)
				return;
			if (line.startsWith("AG:")) {
				String[] f = line.split(":");
				game.showConfirmDialog(Byte.parseByte(f[1]), Byte.parseByte(f[2]), Short.parseShort(f[3]));
			} else if (line.startsWith("AG2:")) {
				game.showSaveDialog(line.substring(4));
			} else if (line.startsWith("ST:")) {
				game.setTimeMode(Integer.parseInt(line.substring(3)));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A fresh login: the tables of an earlier login are closed. */
	public final void initAfterLogin() {
		synchronized (games) {
			while (games.size() > 0)
				createPanel(((ChessGame) games.get(0)).userId, false);
		}
		synchronized (pendingFiles) {
			pendingFiles.clear();
		}
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void refreshAfterLogin() {
		if (session != null)
			return;
		session = new BoardView(this, 2, 0, "hbq");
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
	public final void completeLogin() {
		soundOn = !enabled;
		onRoundEnd();
	}

	public final ChessGame findGame(short tableId) {
		synchronized (games) {
			for (int i = 0; i < games.size(); i++) {
				ChessGame g = (ChessGame) games.get(i);
				if (g.userId == tableId)
					return g;
			}
		}
		return null;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open is returned as it is.
	 */
	public final ChessGame parseGame(byte[] buf, boolean watching) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		ChessGame game = findGame(tableId);
		if (game != null)
			return game;
		try {
			game = new ChessGame(this, tableId, false);
			game.currentSide = buf[6];
			for (int i = 0; i < 2; i++) {
				short id = ByteCodec.decodeShort(buf, 2 + i * 2);
				Book info = findInfoById(id);
				if (info == null) {
					info = new Book();
					info.index = id;
				}
				game.players[i] = info;
				if (id == myId)
					game.currentSide = (byte) i;
			}
			ListItem item = new ListItem(game, "桌" + (tableId + 1));
			item.flag = 4;
			game.currentPage = item;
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
				if (g.userId == tableNo) {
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
			TT365View.removePanel(game.currentPage);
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

	/** The file fileName of account arrived: it no longer holds up the requests waiting for it. */
	public final void fileReceived(String account, String fileName, ReaderThread reader) {
		synchronized (pendingFiles) {
			for (int i = 0; i < pendingFiles.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingFiles.get(i);
				if (account.equals(chat.name)) {
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(fileName))
							chat.items.remove(j);
				}
			}
		}
		dispatchPending(reader);
	}

	/** The server has no more files of account: its waiting requests go on without them. */
	public final void requestFileFrom(String account, ReaderThread reader) {
		synchronized (pendingFiles) {
			for (int i = 0; i < pendingFiles.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingFiles.get(i);
				if (account.equals(chat.name))
					chat.items = new ArrayList();
			}
		}
		dispatchPending(reader);
	}

	/** Handles waiting requests from the head while the head waits for no file, so none overtakes. */
	private void dispatchPending(ReaderThread reader) {
		while (true) {
			com.tt365.util.Packet chat = null;
			synchronized (pendingFiles) {
				if (pendingFiles.size() > 0 && ((com.tt365.util.Packet) pendingFiles.get(0)).items.size() <= 0)
					chat = (com.tt365.util.Packet) pendingFiles.remove(0);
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

	public final void queueFileRequest(com.tt365.util.Packet chat) {
		synchronized (pendingFiles) {
			pendingFiles.add(chat);
		}
	}

	public final int pendingFileCount() {
		synchronized (pendingFiles) {
			return pendingFiles.size();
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
		Packet p = new Packet();
		p.type = type;
		p.payload = new byte[withExtra ? 3 : 2];
		System.arraycopy(ByteCodec.encodeShort(value), 0, p.payload, 0, 2);
		if (withExtra)
			p.payload[2] = extra;
		onPacket(p);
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
		onPacket(p);
	}

	@Override
	public final void onMove(short tableNo, short from, short to) {
		Packet p = new Packet();
		p.type = 62;
		p.payload = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, p.payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, p.payload, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, p.payload, 4, 2);
		onPacket(p);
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
				createPanel(((ChessGame) games.get(0)).userId, false);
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
		exiting = true;
		if (worker == null || worker.stopped) {
			over = true;
			return;
		}
		Packet p = new Packet();
		p.type = 121;
		p.payload = new byte[] { 0 };
		onPacket(p);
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
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("HBQB_Set", 0).edit();
			ed.putBoolean("HBQB_Set_LobbySound", paused);
			ed.putBoolean("HBQB_Set_HasDTChat", enabled);
			ed.putBoolean("HBQB_Set_AllowBeingInvited", visible);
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
		Packet p = new Packet();
		p.type = 60;
		p.payload = new byte[] { (byte) (enabled ? 1 : 0) };
		onPacket(p);
		soundOn = enabled;
	}
}
