package com.tt365.board;


import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;


/**
 * The chess room: its connection thread, the lobby (room) and the open tables (games). The lobby
 * is built when the room answers the login; packets go out through send.
 */
public final class ChatSession extends AppBase {
	public ConnectionThread worker = null;
	public BoardView room = null;
	public String sessionId = null;
	public String sessionName = null;
	public short tableCount = 0;
	public short userId = -1;
	public short tableId = -1;
	public boolean gameOvered = false;
	public boolean needLogin = false;

	// Lobby options (CB_Set, toggled by the lobby menu): enabled = table chat shown, visible =
	// invitations asked before they are accepted.
	public ChatSession() {
		timeout = 30;
		waiting = false;
		loadOptions("CB_Set", false);
	}

	@Override
	public final void reset() {
		sessionId = sessionName = serverAddress;
		worker = new ConnectionThread(this);
		worker.start();
	}

	public final void sendPacket(byte type, byte[] payload) {
		send(type, payload);
	}

	@Override
	public final boolean linked() {
		return worker != null && !worker.stopped;
	}

	@Override
	public final void deliver(Packet p) {
		worker.enqueue(p);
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
		newLogin();
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void refreshTables() {
		room = buildLobby("chess");
	}

	/** After login the server learns the table chat option. */
	public final void onReady() {
		loginDone();
	}

	/** The server stopped the room (type 122): every table is closed. */
	public final void handleStop(short time) {
		closeTables();
		TT365.mainView.showDialog("服务器已停止本房间！", 0, null);
	}

	public final ChessGame findGame(short tableId) {
		return (ChessGame) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((ChessGame) table).gameId;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((ChessGame) table).listItem;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		return !((ChessGame) table).observing && ((ChessGame) table).playing;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open gets the seats' players.
	 */
	public final ChessGame openFrame(byte[] buf, boolean watching) {
		short id = ByteCodec.decodeShort(buf, 0);
		ChessGame game = findGame(id);
		for (int i = 0; game != null && i < 2; i++)
			game.playerInfos[i] = seatPlayer(buf, i);
		if (game != null)
			return game;
		try {
			game = new ChessGame(id, false);
			game.connection = this;
			game.seat = buf.length > 6 ? buf[6] : 0;
			game.observing = true;
			for (int i = 0; i < 2; i++) {
				game.playerInfos[i] = seatPlayer(buf, i);
				if (game.playerInfos[i].index == userId) {
					game.seat = (byte) i;
					game.observing = false;
				}
			}
			game.defaultPerspective = game.seat;
			// Tables opened after the surface is laid out get the area below the tab bar here.
			game.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			// A watched or continued table (22/30) is already being played.
			game.playing = watching;
			game.listItem = new ListItem(game, "桌" + (id + 1));
			addTable(game, game.listItem);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return game;
	}

	/** The file fileId of account arrived: it no longer holds up the chats waiting for it. */
	public final void onFileReceived(String account, String fileId, MessageReceiver reader) {
		fileArrived(account, fileId, reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileMissing(String account, MessageReceiver reader) {
		filesMissing(account, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((MessageReceiver) reader).handleChat(chat.data, chat.valid);
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		gameOvered = true;
		super.onGameEnd();
	}

	@Override
	public final void onRoundStart() {
		super.onRoundStart();
		room = null;
	}
}
