package com.tt365.chess4;


import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;


/**
 * The gomoku (wzq) room: its connection, the lobby (board) and the open tables (games). The lobby
 * is built when the room's login is answered; packets go out through sendPacket.
 */
public final class GameSession extends AppBase {
	public ServerConnection link = null;
	public BoardView board = null;
	public short tableCount = 0;
	public short myUserId = -1;
	public boolean exiting = false;

	public GameSession() {
		timeout = 30;
		waiting = false;
		loadOptions("WZQB_Set", true);
	}

	@Override
	public final void reset() {
		link = new ServerConnection(this);
		link.start();
	}

	public final void sendPacket(Packet p) {
		onPacket(p);
	}

	@Override
	public final boolean linked() {
		return link != null && !link.stopped;
	}

	@Override
	public final void deliver(Packet p) {
		link.queuePacket(p);
	}

	public final void sendCommand(byte type, byte[] payload) {
		send(type, payload);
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
		newLogin();
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void afterLogin() {
		if (board != null)
			return;
		timeout = tableCount;
		board = buildLobby("wzq");
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void startGame() {
		loginDone();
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
		return (GameSession2) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((GameSession2) table).tableId;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((GameSession2) table).selectedPanel;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		return ((GameSession2) table).playing && ((GameSession2) table).started;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open gets the seats' players.
	 */
	public final GameSession2 findGame(byte[] buf, boolean watching) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		GameSession2 game = getGame(tableId);
		for (int i = 0; game != null && i < 2; i++)
			game.seats[i] = seatPlayer(buf, i);
		if (game != null)
			return game;
		try {
			game = new GameSession2(tableId, false);
			game.link = this;
			game.mySeat = buf.length > 6 ? buf[6] : 0;
			for (int i = 0; i < 2; i++) {
				game.seats[i] = seatPlayer(buf, i);
				if (game.seats[i].index == myUserId) {
					game.mySeat = (byte) i;
					game.playing = true;
				}
			}
			game.init();
			game.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			game.selectedPanel = new ListItem(game, "桌" + (tableId + 1));
			addTable(game, game.selectedPanel);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	public final void stopGame(short tableId) {
		createPanel(tableId, false);
	}

	/** The file fileName of account arrived: it no longer holds up the chats waiting for it. */
	public final void fileReceived(String account, String fileName, ReceiveThread reader) {
		fileArrived(account, fileName, reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileUnavailable(String account, ReceiveThread reader) {
		filesMissing(account, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((ReceiveThread) reader).handleChatLog(chat.data, chat.valid);
	}

	public final void addPendingChat(com.tt365.util.Packet chat) {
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

	@Override
	public final void onRoundStart() {
		super.onRoundStart();
		board = null;
	}
}
