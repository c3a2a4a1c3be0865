package com.tt365.board2;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.TT365View;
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
	public ArrayList frames = new ArrayList();
	// Chats (com.tt365.util.Packet) wait here, in arrival order, until their files are fetched.
	public ArrayList pendingChats = new ArrayList();
	public short slotCount = 0;
	public short myId = -1;
	public String loginName = null;
	public boolean shuttingDown = false;
	// Sent again on a reconnect (type 28). No message in the tree fills them.
	public String userKey = "", userTag = "", userSign = "";
	// Lobby options (TQB_Set): enabled = room chat shown, visible = invitations asked first.
	private boolean savedChat = true, savedInvites = true, sentChat = true;

	public Connection() {
		timeout = 30;
		waiting = false;
		try {
			SharedPreferences prefs = TT365.instance.getSharedPreferences("TQB_Set", 0);
			enabled = prefs.getBoolean("TQB_Set_HasDTChat", true);
			visible = prefs.getBoolean("TQB_Set_AllowBeingInvited", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		savedChat = enabled;
		savedInvites = visible;
		sentChat = !enabled;
		nextSequence();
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
		onPacket(new Packet(type, payload));
	}

	@Override
	public final void onPacket(Packet p) {
		if (p == null)
			return;
		try {
			if (worker != null && !worker.stopped)
				worker.enqueue(p);
			else if (p.type == 121)
				over = true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (p.type == 121)
				over = true;
		}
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
		synchronized (frames) {
			while (frames.size() > 0)
				createPanel(((GameFrame) frames.get(0)).tableId, false);
		}
		synchronized (pendingChats) {
			pendingChats.clear();
		}
	}

	/** Builds the lobby tab once the room has answered the login. */
	public final void refreshGame() {
		if (board != null)
			return;
		session = board = new BoardView(this, 2, 0, "tiaoqi");
		ListItem item = new ListItem(board, "大厅");
		item.flag = 3;
		item.subtitle = serverAddress;
		board.seatPanel = item;
		ListItem previous = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		ListItem current = TT365View.getSelectedPanel();
		if (previous != null && previous != current)
			previous.panel.setEnabled(false);
		current.panel.setVisible(false);
		TT365.isCurrentMark(board);
	}

	/** After login the server learns the room chat option. */
	public final void startSession() {
		onRoundEnd();
	}

	public final GameFrame getFrame(short tableId) {
		synchronized (frames) {
			for (int i = 0; i < frames.size(); i++) {
				GameFrame f = (GameFrame) frames.get(i);
				if (f.tableId == tableId)
					return f;
			}
		}
		return null;
	}

	/**
	 * Opens the table of a match or a watch: table id at 0, the two seats' ids at 2 and 4 and, for
	 * a watcher, the side shown at the bottom at 6. A table already open is returned as it is.
	 */
	public final GameFrame findFrame(byte[] buf, boolean watching) {
		short id = ByteCodec.decodeShort(buf, 0);
		GameFrame frame = getFrame(id);
		if (frame != null)
			return frame;
		try {
			frame = new GameFrame(id, false);
			frame.connection = this;
			frame.turnBase = buf.length > 6 && buf[6] == 1 ? 1 : 0;
			for (int i = 0; i < 2; i++) {
				short uid = ByteCodec.decodeShort(buf, 2 + i * 2);
				Book info = findInfoById(uid);
				if (info == null) {
					info = new Book();
					info.index = uid;
				}
				frame.players[i] = info;
				frame.seatIds[i] = uid;
				if (uid == myId) {
					frame.mySeat = (byte) i;
					frame.turnBase = i;
				}
			}
			// Tables opened after the surface is laid out get the area below the tab bar here.
			frame.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.tabBarHeight);
			ListItem item = new ListItem(frame, "桌" + (id + 1));
			item.flag = 4;
			frame.currentPanel = item;
			ListItem previous = TT365View.getSelectedPanel();
			TT365View.currentIndex = TT365View.insertPanelAfterKey(item, serverAddress);
			ListItem current = TT365View.getSelectedPanel();
			if (previous != null && previous != current)
				previous.panel.setEnabled(false);
			synchronized (frames) {
				frames.add(frame);
			}
			TT365.isCurrentMark(frame);
			TT365.wakeLock.acquire();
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

	/** Closes the table with this number and returns it, or null if none is open. */
	@Override
	public final LayoutPanel createPanel(int tableNo, boolean notify) {
		GameFrame frame = null;
		ListItem previous = TT365View.getSelectedPanel();
		synchronized (frames) {
			for (int i = 0; i < frames.size(); i++) {
				if (((GameFrame) frames.get(i)).tableId == tableNo) {
					frame = (GameFrame) frames.remove(i);
					break;
				}
			}
		}
		if (frame == null)
			return null;
		try {
			if (notify)
				onUserLeft((short) tableNo);
			TT365View.removePanel(frame.currentPanel);
			frame.reset2();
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
		return frame;
	}

	/** The file fileName of owner arrived: it no longer holds up the chats waiting for it. */
	public final void onFileReceived(String owner, String fileName, ReceiveThread reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (owner.equals(chat.name))
					for (int j = chat.items.size() - 1; j >= 0; j--)
						if (((String) chat.items.get(j)).equals(fileName))
							chat.items.remove(j);
			}
		}
		dispatchPendingChats(reader);
	}

	/** The sender has no more of its files: its waiting chats are shown without them. */
	public final void onFileAsked(String owner, ReceiveThread reader) {
		synchronized (pendingChats) {
			for (int i = 0; i < pendingChats.size(); i++) {
				com.tt365.util.Packet chat = (com.tt365.util.Packet) pendingChats.get(i);
				if (owner.equals(chat.name))
					chat.items = new ArrayList();
			}
		}
		dispatchPendingChats(reader);
	}

	/** Shows waiting chats from the head while the head waits for no file, so none overtakes. */
	private void dispatchPendingChats(ReceiveThread reader) {
		while (true) {
			com.tt365.util.Packet chat = null;
			synchronized (pendingChats) {
				if (pendingChats.size() > 0 && ((com.tt365.util.Packet) pendingChats.get(0)).items.size() <= 0)
					chat = (com.tt365.util.Packet) pendingChats.remove(0);
			}
			if (chat == null)
				return;
			try {
				reader.handleMessageList(chat.data, chat.valid);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void requestFiles(com.tt365.util.Packet chat) {
		synchronized (pendingChats) {
			pendingChats.add(chat);
		}
	}

	public final int getPendingCount() {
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
		synchronized (frames) {
			return frames.size();
		}
	}

	private void sendTableShort(byte type, short value, byte extra, boolean withExtra) {
		byte[] d = new byte[withExtra ? 3 : 2];
		System.arraycopy(ByteCodec.encodeShort(value), 0, d, 0, 2);
		if (withExtra)
			d[2] = extra;
		sendPacket(type, d);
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
		sendPacket((byte) 53, new byte[] { (byte) (tableNo >> 8), (byte) tableNo, action, extra });
	}

	@Override
	public final void onMove(short tableNo, short from, short to) {
		byte[] d = new byte[6];
		System.arraycopy(ByteCodec.encodeShort(tableNo), 0, d, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(from), 0, d, 2, 2);
		System.arraycopy(ByteCodec.encodeShort(to), 0, d, 4, 2);
		sendPacket((byte) 62, d);
	}

	@Override
	public final void onLeave(short tableNo) {
		createPanel(tableNo, true);
	}

	/** Leaving the room: every table and the lobby tab are closed. */
	@Override
	public final void onGameStart() {
		onLogin();
		try {
			if (board != null)
				TT365View.removePanel(board.seatPanel);
			TT365View.clampSelectedIndex();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Tells the server the room is left (type 121); without a connection it is over at once. */
	@Override
	public final void onGameEnd() {
		shuttingDown = true;
		if (worker == null || worker.stopped) {
			over = true;
			return;
		}
		sendPacket((byte) 121, new byte[] { 0 });
	}

	@Override
	public final void onRoundStart() {
		if (privateRoom)
			return;
		privateRoom = true;
		try {
			if (board != null)
				board.reset2();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		session = board = null;
		synchronized (frames) {
			for (int i = 0; i < frames.size(); i++)
				((GameFrame) frames.get(i)).reset2();
		}
	}

	/** Saves the lobby options when one changed since the last save. */
	@Override
	public final void onTurnPass() {
		if (savedChat == enabled && savedInvites == visible)
			return;
		try {
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("TQB_Set", 0).edit();
			ed.putBoolean("TQB_Set_HasDTChat", enabled);
			ed.putBoolean("TQB_Set_AllowBeingInvited", visible);
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		savedChat = enabled;
		savedInvites = visible;
	}

	/** Sends the room chat option (type 60) when it differs from the last one sent. */
	@Override
	public final void onRoundEnd() {
		if (enabled == sentChat)
			return;
		sendPacket((byte) 60, new byte[] { (byte) (enabled ? 1 : 0) });
		sentChat = enabled;
	}
}
