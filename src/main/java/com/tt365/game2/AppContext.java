package com.tt365.game2;


import com.tt365.AppBase;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.util.ByteCodec;

import java.util.ArrayList;

/**
 * The go room: its connection thread, the lobby (session) and the open tables. The lobby is built
 * when the room's login is answered; packets go out through sendPacket.
 */
public final class AppContext extends AppBase {
	public ServerConnection worker = null;
	public ArrayList tables = games;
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
		loadOptions("GoB_Set", true);
		hasDTChat = enabled;
		allowInvites = visible;
	}

	@Override
	public final void reset() {
		loginName = serverAddress;
		worker = new ServerConnection(this);
		worker.start();
	}

	public final void sendPacket(Packet p) {
		onPacket(p);
	}

	@Override
	public final boolean linked() {
		return worker != null && !worker.stopped;
	}

	@Override
	public final void deliver(Packet p) {
		worker.enqueue(p);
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
		newLogin();
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void showZone() {
		buildLobby("go");
	}

	/** After login the server learns the lobby chat option (type 60). */
	public final void finishLogin() {
		loginDone();
	}

	public final GameScreen findTable(short tableId) {
		return (GameScreen) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((GameScreen) table).initialState;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((GameScreen) table).currentBoardInfo;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		GameScreen g = (GameScreen) table;
		return g.playing && !g.finished && !g.flagB;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open gets the seats' players.
	 */
	public final GameScreen openTable(byte[] buf, boolean started) {
		short tableId = ByteCodec.decodeShort(buf, 0);
		GameScreen game = findTable(tableId);
		for (int i = 0; game != null && i < 2; i++)
			game.players[i] = seatPlayer(buf, i);
		if (game != null) // a new game at the open table: the last game's 开始 goes
			game.actionButton.visible = false;
		if (game != null)
			return game;
		try {
			game = new GameScreen(this, tableId, false);
			game.currentPlayer = buf[6];
			for (int i = 0; i < 2; i++) {
				game.players[i] = seatPlayer(buf, i);
				if (game.players[i].index == myId)
					game.currentPlayer = (byte) i;
			}
			game.initBoard(); // an empty board to draw until the game begins
			game.currentBoardInfo = new ListItem(game, "桌" + (tableId + 1));
			addTable(game, game.currentBoardInfo);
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

	/** The file fileName of account arrived: it no longer holds up the chats waiting for it. */
	public final void onFileReceived(String account, String fileName, MessageReader reader) {
		fileArrived(account, fileName, reader);
	}

	/** The server has no more files of account: its waiting chats are shown without them. */
	public final void onFileMissing(String account, MessageReader reader) {
		filesMissing(account, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((MessageReader) reader).handleChat(chat.data, chat.valid);
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		willExit = true;
		super.onGameEnd();
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		super.onTurnPass();
		hasDTChat = enabled;
		allowInvites = visible;
	}
}
