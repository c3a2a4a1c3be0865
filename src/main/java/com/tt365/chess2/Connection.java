package com.tt365.chess2;


import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;


/**
 * The army chess room: its connection thread, the lobby (mySlotPanel) and the open tables. The
 * lobby is built when the room's login is answered; packets go out through sendPacket.
 */
public final class Connection extends AppBase {
	public ConnectionThread worker = null;
	public BoardView mySlotPanel = null;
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
		loadOptions("JQ_Set", true);
		hasDTChat = enabled;
	}

	@Override
	public final void reset() {
		worker = new ConnectionThread(this);
		worker.start();
	}

	public final void sendPacket(Packet p) {
		onPacket(p);
	}

	@Override
	public final boolean linked() {
		return worker != null && !worker.canceled && !exited;
	}

	@Override
	public final void deliver(Packet p) {
		worker.enqueuePacket(p);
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
		newLogin();
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void initBoard() {
		mySlotPanel = buildLobby("junqi");
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void openLobby() {
		loginDone();
	}

	public final ChessGame findGame(short tableId) {
		return (ChessGame) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((ChessGame) table).tableTag;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((ChessGame) table).listItem;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		return ((ChessGame) table).mySeat >= 0 && ((ChessGame) table).mode == 2;
	}

	/**
	 * Opens the table of a match (started false: the layouts are set up first) or of a watch or
	 * resume (started true): table id at 0, the two seats' ids at 2 and 4 and, for a watcher, the
	 * side shown at the bottom at 6. A table already open is closed first and built afresh from
	 * the packet in a new tab: its set-up, buttons and player rows are made here only.
	 */
	public final ChessGame findGameByRecord(byte[] buf, boolean started) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		createPanel(tableId, false);
		ChessGame game = null;
		try {
			game = new ChessGame(tableId, false);
			game.connection = this;
			game.mySeat = -1;
			game.colorOffset = buf[6] == 1 ? 1 : 0;
			for (int i = 0; i < 2; i++) {
				game.players[i] = seatPlayer(buf, i);
				if (game.players[i].index == userId) {
					game.mySeat = (byte) i;
					game.colorOffset = i;
				}
			}
			game.awaitingMatch = !started && game.mySeat >= 0;
			game.initialize();
			game.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			if (started)
				game.startPlay();
			game.activePanel = game;
			game.listItem = new ListItem(game, "桌" + (tableId + 1));
			addTable(game, game.listItem);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	/** The file fileName of account arrived: it no longer holds up the chats waiting for it. */
	public final void onFileReceived(String account, String fileName, MessageReceiver reader) {
		fileArrived(account, fileName, reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileMissing(String account, MessageReceiver reader) {
		filesMissing(account, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((MessageReceiver) reader).showChatMessage(chat.data, chat.valid);
	}

	public final void addFileAsking(com.tt365.util.Packet chat) {
		queueChat(chat);
	}

	public final int sizeFileAsking() {
		return pendingCount();
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		quitRequested = true;
		super.onGameEnd();
	}

	@Override
	public final void onRoundStart() {
		super.onRoundStart();
		mySlotPanel = null;
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		super.onTurnPass();
		hasDTChat = enabled;
		isLoged = visible;
	}
}
