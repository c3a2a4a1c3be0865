package com.tt365.board2;


import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;

import java.util.ArrayList;

/**
 * The Chinese checkers room: its connection thread, the lobby (board) and the open tables
 * (frames). The lobby is built when the room answers the login; packets go out through
 * sendPacket.
 */
public final class Connection extends AppBase {
	public ServerConnection worker = null;
	public BoardView board = null;
	public ArrayList frames = games;
	public short slotCount = 0;
	public short myId = -1;
	public String loginName = null;
	public boolean shuttingDown = false;
	// Sent again on a reconnect (type 28). No message in the tree fills them.
	public String userKey = "", userTag = "", userSign = "";

	// Lobby options (TQB_Set): enabled = room chat shown, visible = invitations asked first.
	public Connection() {
		timeout = 30;
		waiting = false;
		loadOptions("TQB_Set", false);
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

	/** "AG:code:side:value" asks the table to agree to the other side's request. */
	@Override
	public final void onTextReceived(int tableNo, String line) {
		try {
			GameFrame frame = getFrame((short) tableNo);
			if (frame != null && line.startsWith("AG:")) {
				String[] f = line.split(":");
				frame.showRequest(Byte.parseByte(f[1]), Byte.parseByte(f[2]), Short.parseShort(f[3]));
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
	public final void refreshGame() {
		board = buildLobby("tiaoqi");
	}

	/** After login the server learns the room chat option. */
	public final void startSession() {
		loginDone();
	}

	public final GameFrame getFrame(short tableId) {
		return (GameFrame) getTable(tableId);
	}

	@Override
	public final short tableNumber(LayoutPanel table) {
		return ((GameFrame) table).tableId;
	}

	@Override
	public final ListItem tableTab(LayoutPanel table) {
		return ((GameFrame) table).currentPanel;
	}

	@Override
	public final boolean tablePlaying(LayoutPanel table) {
		return ((GameFrame) table).mySeat >= 0 && ((GameFrame) table).playing;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open gets the seats' players.
	 */
	public final GameFrame findFrame(byte[] buf, boolean watching) {
		short id = ByteCodec.decodeShort(buf, 0);
		GameFrame frame = getFrame(id);
		if (frame != null && (frame.seatIds[0] != ByteCodec.decodeShort(buf, 2) || frame.seatIds[1] != ByteCodec.decodeShort(buf, 4)))
			frame.scores = new int[2]; // new players start at 比分 0
		for (int i = 0; frame != null && i < 2; i++)
			frame.seatIds[i] = (frame.players[i] = seatPlayer(buf, i)).index;
		if (frame != null)
			return frame;
		try {
			frame = new GameFrame(id, false);
			frame.connection = this;
			frame.turnBase = buf.length > 6 && buf[6] == 1 ? 1 : 0;
			for (int i = 0; i < 2; i++) {
				frame.players[i] = seatPlayer(buf, i);
				frame.seatIds[i] = frame.players[i].index;
				if (frame.seatIds[i] == myId) {
					frame.mySeat = (byte) i;
					frame.turnBase = i;
				}
			}
			// Tables opened after the surface is laid out get the area below the tab bar here.
			frame.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			frame.currentPanel = new ListItem(frame, "桌" + (id + 1));
			addTable(frame, frame.currentPanel);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		return frame;
	}

	/** The server stopped the table (122). */
	public final void stopFrame(short tableId) {
		createPanel(tableId, false);
	}

	/** The file fileName of owner arrived: it no longer holds up the chats waiting for it. */
	public final void onFileReceived(String owner, String fileName, ReceiveThread reader) {
		fileArrived(owner, fileName, reader);
	}

	/** The server has no more files of owner: its waiting chats are shown without them. */
	public final void onFileAsked(String owner, ReceiveThread reader) {
		filesMissing(owner, reader);
	}

	@Override
	public final void showChat(Object reader, com.tt365.util.Packet chat) {
		((ReceiveThread) reader).handleMessageList(chat.data, chat.valid);
	}

	public final void requestFiles(com.tt365.util.Packet chat) {
		queueChat(chat);
	}

	public final int getPendingCount() {
		return pendingCount();
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		shuttingDown = true;
		super.onGameEnd();
	}

	@Override
	public final void onRoundStart() {
		super.onRoundStart();
		board = null;
	}
}
