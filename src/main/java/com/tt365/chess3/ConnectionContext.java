package com.tt365.chess3;


import com.tt365.AppBase;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.util.ByteCodec;


/**
 * The xiangqi room: its connection thread, the lobby (session) and the open tables (games). The
 * lobby is built when the room's login is answered; packets go out through onPacket.
 */
public final class ConnectionContext extends AppBase {
	public ConnectionThread worker = null;
	public short tableCount = 0;
	public short myId = -1;
	public boolean exiting = false;
	// Sent again on a reconnect (type 28). No message in the tree fills them.
	public long userKey = 0L;
	public String deviceId = "";
	// Referee levels of the room: no message in the tree sets them, so 0 keeps the full
	// long-check and long-chase rulings.
	public int stage = 0;
	public int remaining = 0;

	public ConnectionContext() {
		timeout = 30;
		waiting = false;
		loadOptions("CCB_Set", true);
	}

	@Override
	public final void reset() {
		worker = new ConnectionThread(this);
		worker.start();
	}

	@Override
	public final boolean linked() {
		return worker != null && !worker.stopped;
	}

	@Override
	public final void deliver(Packet p) {
		worker.enqueuePacket(p);
	}

	/**
	 * "AG:type:side:seq" asks the table to confirm an action, "AG2:text" a save and "ST:type" opens
	 * its time-setting dialog.
	 */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			ChessGame game = getGame((short) tableNo);
			if (game == null)
				return;
			if (line.startsWith("AG:")) {
				String[] f = line.split(":");
				game.showConfirmDialog(Byte.parseByte(f[1]), Byte.parseByte(f[2]), Short.parseShort(f[3]));
			} else if (line.startsWith("AG2:")) {
				game.showSaveDialog(line.substring(4));
			} else if (line.startsWith("ST:")) {
				game.showTimeSetting(Integer.parseInt(line.substring(3)));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A fresh login: the tables of an earlier login are closed. */
	public final void onLogin() {
		newLogin();
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void loadLobby() {
		buildLobby("cchess");
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void loadRooms() {
		loginDone();
	}

	public final ChessGame getGame(short tableId) {
		return (ChessGame) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((ChessGame) table).gameNumber;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((ChessGame) table).listItem;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		ChessGame g = (ChessGame) table;
		return g.active && !g.paused && !g.forfeited;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. An open table takes the seats' players and the
	 * user's side anew.
	 */
	public final ChessGame gameFromPacket(byte[] buf, boolean started) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		ChessGame game = getGame(tableId);
		for (int i = 0; game != null && i < 2; i++)
			if ((game.players[i] = seatPlayer(buf, i)).index == myId)
				game.myDirection = (byte) i;
		if (game != null) // a new game at the open table: the last game's 开始 goes, and the sides just taken stay (startGame swaps them after a finished game)
			game.startButton.visible = game.finished = false;
		if (game != null)
			return game;
		try {
			game = new ChessGame(tableId, false);
			game.connection = this;
			game.myDirection = buf[6];
			for (int i = 0; i < 2; i++) {
				game.players[i] = seatPlayer(buf, i);
				if (game.players[i].index == myId)
					game.myDirection = (byte) i;
			}
			game.listItem = new ListItem(game, "桌" + (tableId + 1)); // the table's tab, which its menu's screens check
			addTable(game, game.listItem);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	/** The file fileToken of account arrived: it no longer holds up the chats waiting for it. */
	public final void onFileSaved(String account, String fileToken, MessageReader reader) {
		fileArrived(account, fileToken, reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void requestMissing(String account, MessageReader reader) {
		filesMissing(account, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((MessageReader) reader).handleChat(chat.data, chat.valid);
	}

	public final void queueRequest(com.tt365.util.Packet chat) {
		queueChat(chat);
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		exiting = true;
		super.onGameEnd();
	}
}
