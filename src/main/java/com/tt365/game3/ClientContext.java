package com.tt365.game3;


import com.tt365.AppBase;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.util.ByteCodec;


/**
 * The reversi (hbq) room: its connection thread, the lobby (session) and the open tables (games).
 * The lobby is built when the room's login is answered; packets go out through onPacket.
 */
public final class ClientContext extends AppBase {
	public ConnectionThread worker = null;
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
		loadOptions("HBQB_Set", true);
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
		newLogin();
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void refreshAfterLogin() {
		buildLobby("hbq");
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void completeLogin() {
		loginDone();
	}

	public final ChessGame findGame(short tableId) {
		return (ChessGame) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((ChessGame) table).userId;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((ChessGame) table).currentPage;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		ChessGame g = (ChessGame) table;
		return g.clockRunning && !g.gameOver2 && !g.endFlag;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open gets the seats' players.
	 */
	public final ChessGame parseGame(byte[] buf, boolean watching) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		ChessGame game = findGame(tableId);
		for (int i = 0; game != null && i < 2; i++)
			game.players[i] = seatPlayer(buf, i);
		if (game != null)
			return game;
		try {
			game = new ChessGame(this, tableId, false);
			game.currentSide = buf[6];
			for (int i = 0; i < 2; i++) {
				game.players[i] = seatPlayer(buf, i);
				if (game.players[i].index == myId)
					game.currentSide = (byte) i;
			}
			game.currentPage = new ListItem(game, "桌" + (tableId + 1));
			addTable(game, game.currentPage);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	/** The file fileName of account arrived: it no longer holds up the requests waiting for it. */
	public final void fileReceived(String account, String fileName, ReaderThread reader) {
		fileArrived(account, fileName, reader);
	}

	/** The server has no more files of account: its waiting requests go on without them. */
	public final void requestFileFrom(String account, ReaderThread reader) {
		filesMissing(account, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((ReaderThread) reader).handleChat(chat.data, chat.valid);
	}

	public final void queueFileRequest(com.tt365.util.Packet chat) {
		queueChat(chat);
	}

	public final int pendingFileCount() {
		return pendingCount();
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		exiting = true;
		super.onGameEnd();
	}
}
