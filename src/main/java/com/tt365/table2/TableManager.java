/*
 * Manages the open card tables of a three-seat game client. It builds a table from a server byte
 * frame and inserts its tab into the main view, and it tears tables down by game id or all at
 * once. Outgoing actions are packed into typed Packets and passed to onPacket, which hands them to
 * the connection thread or, with no socket, only marks type 0x79 by setting over. A separate chat
 * queue is drained by processQueue from its head. Settings are read from shared preferences at
 * construction and written back by onTurnPass when the working copies differ. Changes to the
 * tables and queue lists are made while holding the lock on that list.
 */
package com.tt365.table2;

import android.content.Context;
import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.Book;
import com.tt365.ServerSyncThread;
import com.tt365.TT365;
import com.tt365.TimedText;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.util.ArrayList;

public final class TableManager extends AppBase {
	public ConnectionThread connection = null;
	public boolean suspended = false;
	/**
	 * Open tables, searched by gameId; additions, removals and clearing happen under this list's
	 * lock.
	 */
	public ArrayList tables = new ArrayList();// 牌桌
	public short tableCount = 1;
	public short userId = 1;
	/**
	 * Pending chat packets in arrival order; a packet is released only when it reaches the head
	 * with an empty items list.
	 */
	public ArrayList queue = new ArrayList();

	public TableManager() {
		timeout = 30;
		waiting = false;
		watchLabel = "   观  牌";
		playLabel = "玩牌或观牌";
		viewLabel = "观牌";
		// Fills both the stored and the working copies of the settings, so onTurnPass starts with
		// nothing to save.
		loadSettings();
		nextSequence();
	}

	/**
	 * Drains from the front only: the head packet is removed and its chat log handed to the reader
	 * when its items list is empty, and the first head that still has items stops the loop, so
	 * later packets wait even if they are ready. The reader runs outside the queue lock, and its
	 * failures are swallowed so one bad packet does not stall draining.
	 */
	private void processQueue(PacketReader reader) {
		while (true) {
			com.tt365.util.Packet p;
			synchronized (queue) {
				if (queue.size() > 0) {
					p = (com.tt365.util.Packet) queue.get(0);
					if (p.items.size() <= 0) {
						queue.remove(0);
					} else {
						p = null;
					}
				} else {
					p = null;
				}
			}
			if (p == null) {
				break;
			}
			try {
				reader.handleChatLog(p.data, p.valid);
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Returns 1 on success and 0 if reading preferences threw; on failure the fields keep their
	 * prior values and are still copied into the working copies below.
	 */
	private int loadSettings() {
		int result = 1;
		try {
			SharedPreferences shared = TT365.instance.getSharedPreferences("DDZ_Set",
					Context.MODE_PRIVATE);
			paused = shared.getBoolean("DDZ_Set_HasSound", true);
			loading = shared.getBoolean("DDZ_Set_FullScreenMode", loading);
			level = (byte) shared.getInt("DDZ_Set_DTType", 1);
			enabled = shared.getBoolean("DDZ_Set_HasDTChat", true);
			connected = shared.getBoolean("DDZ_Set_HasArrowsDir", true);
			visible = shared.getBoolean("DDZ_Set_AllowBeingInvited", true);
		} catch (Throwable t) {
			t.printStackTrace();
			result = 0;
		}
		// Working copies mirror the stored values; onTurnPass compares the two sets to decide
		// whether to write back.
		showHints = enabled;// 聊天消息
		autoPlay = paused;// 播放声音
		highlight = loading;
		speed = level;
		confirmMoves = connected;// 是否显示方向
		vibrate = visible;// true 允许
		return result;
	}

	/**
	 * Closes every table with this gameId and returns the last one closed, or null if none
	 * matched. With force the table first gets sendMoveMessage; each table's tab is removed and
	 * its game stopped, and each step's failure is logged without stopping the rest.
	 */
	@Override
	public final LayoutPanel createPanel(int gameId, boolean force) {
		DoudizhuTable table = null;
		ListItem text = null;
		try {
			text = TT365.mainView.getSelectedPanel();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			synchronized (tables) {
				for (int i = 0; i < tables.size(); i++) {
					try {
						DoudizhuTable found = (DoudizhuTable) tables.get(i);
						if (found.gameId == gameId) {
							try {
								tables.remove(i);
								// Step back so the element shifted into slot i is not skipped.
								i--;
							} catch (Throwable t) {
								t.printStackTrace();
							}
							if (force) {
								try {
									found.sendMoveMessage();
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							try {
								TT365.mainView.removePanel(found.currentPage);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							found.stopGame();
							table = found;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		}

		try {
			// After tabs were removed the selection is clamped and re-read; if it moved, the
			// previous panel is disabled and the newly selected one gets setVisible(false), the
			// same handoff used in createTable and startLobbyTable.
			TT365.mainView.clampSelectedIndex();
			ListItem panel = TT365.mainView.getSelectedPanel();
			if (text != null && text != panel) {
				if (text.panel != null) {
					text.panel.setEnabled(false);
				}
				if (panel.panel != null) {
					panel.panel.setVisible(false);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return table;
	}

	/**
	 * Reads four shorts from the frame, gameId and then three seat user indices, with byte 8
	 * naming the active seat when the current user holds none of them. Returns null if an
	 * unguarded step throws, in which case the table is never added to the list and the wake lock
	 * is not acquired.
	 */
	public final DoudizhuTable createTable(byte[] data) {
		DoudizhuTable table;
		try {
			short gameId = ByteCodec.decodeShort(data, 0);// gameId
			short[] index = new short[3];

			index[0] = ByteCodec.decodeShort(data, 2);
			index[1] = ByteCodec.decodeShort(data, 4);
			index[2] = ByteCodec.decodeShort(data, 6);

			table = new DoudizhuTable(this, gameId);
			if (session != null) {
				session.dialogShown = false;
			}
			byte role = 0;
			boolean flag = false;
			int seqIndex;
			// A seat whose index equals currentTurn becomes the active seat with autoPlay false;
			// e.g. indices 12, 40, 7 with currentTurn 40 give role 1. With no match, autoPlay is
			// true and the seat comes from byte 8.
			for (seqIndex = 0; seqIndex < 3; seqIndex++) {
				if (index[seqIndex] == currentTurn) {
					role = (byte) seqIndex;
					flag = true;
					break;
				}
			}
			if (!flag) {
				table.activeSeat = data[8];
				table.autoPlay = true;
			} else {
				table.autoPlay = false;
				table.activeSeat = role;
			}
			ArrayList logs = null;// 需要加载头像的
			for (int i = 0; i < 3; i++) {
				Book player = findInfoById(index[i]);
				table.players[i] = player;
				// An unknown seat gets a placeholder Book holding only its index. It gets no
				// info row and no avatar.
				if (table.players[i] == null) {
					table.players[i] = new Book();
					table.players[i].index = index[i];
				}
				if (player != null) {
					boolean fromG = false;
					// Avatar lookup tries the A cache first, then the G cache; a download is
					// queued when neither file exists, or when the G copy is older than
					// TT365.lastTickTime. A file in the A cache is never refetched.
					File file = new File(TT365.dirCacheA, player.title + ".jpg");
					if (!file.exists()) {
						fromG = true;
						file = new File(TT365.dirCacheG, player.title + ".jpg");
					}
					if (file.exists()) {
						table.avatars[i] = FrameCursor.load(file);
					}
					if ((!file.exists() || (fromG && file.lastModified() < TT365.lastTickTime))) {
						if (logs == null) {
							logs = new ArrayList();
						}
						TimedText t = new TimedText();
						t.text = player.title;
						t.time = player.timestamp;
						logs.add(t);
					}
					String[] slots = new String[4];

					// Labels seats relative to activeSeat: the active seat, then (activeSeat + 1)
					// % 3, then the remaining one; e.g. activeSeat 2 labels seat 2, then seat 0,
					// then seat 1.
					synchronized (table) {
						if (i == table.activeSeat) {
							slots[0] = "下家";
						} else if (i == (table.activeSeat + 1) % 3) {
							slots[0] = "左家";
						} else {
							slots[0] = "右家";
						}
					}

					slots[1] = player.title;
					slots[2] = "" + player.score;
					slots[3] = player.note;

					table.handView.tableData.addRow(slots);
				}
			}
			table.handView.tableData.sortOrder();
			TT365.mainView.stage = 0;
			try {
				Book player = findInfoById(currentTurn);
				if (player != null) {
					// Records this game on the current user's Book, as a mark under autoPlay or as
					// a page with the active seat otherwise; failures here are ignored.
					if (table.autoPlay) {
						Book.addMark(player, gameId);// 标记
					} else {
						Book.addPage(player, gameId, table.activeSeat);
					}
				}
			} catch (Throwable tt) {

			}

			ListItem panel2 = new ListItem(table, "桌" + (gameId + 1));
			panel2.flag = 4;
			table.currentPage = table.selectedItem = panel2; // the tab the table redraws under (得分)
			ListItem originPanel = TT365.mainView.getSelectedPanel();
			// The table's tab goes after the entry keyed by serverAddress and becomes the current
			// index.
			TT365.mainView.currentIndex = TT365.mainView.insertPanelAfterKey(panel2, serverAddress);
			TT365.mainView.stage = 0;
			ListItem selectedPanel = TT365.mainView.getSelectedPanel();
			if (originPanel != null && originPanel != selectedPanel) {
				originPanel.panel.setEnabled(false);
			}
			selectedPanel.panel.setVisible(false);
			table.onVisibilityChanged(true, false);

			TT365.isCurrentMark(table);
			// Added only after all UI setup succeeded, so a failed build never leaves a listed
			// table.
			synchronized (tables) {
				tables.add(table);
			}
			// Missing avatars are fetched on a ServerSyncThread that reports back to the table;
			// loadStartTime records when the fetch began.
			if (logs != null) {
				try {
					if (logs.size() > 0) {
						table.loadStartTime = System.currentTimeMillis();
						ServerSyncThread loader = new ServerSyncThread(logs);
						loader.listener = table;
						loader.start();
					}
				} catch (Throwable tt) {
				}
			}

			TT365.wakeLock.acquire();
		} catch (Throwable t) {
			t.printStackTrace();
			table = null;
		}
		return table;
	}

	/**
	 * Queues a packet on the connection. If enqueueing throws, a connection that is not stopped
	 * gets attempts set to 5 and is notified; with a null connection nothing is sent or signalled.
	 */
	public final void sendPacket(byte type, byte[] payload) {
		boolean flag = false;
		try {
			if (connection != null) {
				Packet p = new Packet(type, payload);
				connection.enqueue(p);
			} else {
				flag = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			flag = true;
		}
		if (flag && connection != null) {
			try {
				synchronized (connection) {
					if (!connection.stopped) {
						connection.attempts = 5;
						connection.notify();
					}
				}
			} catch (Throwable tt) {
			}
		}
	}

	@Override
	public final void onTextReceived(int type, String text) {
	}

	/**
	 * With no connection or socket the packet is dropped, except that type 0x79 sets over. If
	 * enqueueing throws, type 0x79 also sets over and any other type shows an error dialog.
	 */
	@Override
	public final void onPacket(Packet t) {
		if (t == null)
			return;
		try {
			if (connection == null || connection.socket == null) {
				if (t.type == 0x79) {
					over = true;
				}
			} else {
				connection.enqueue(t);
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
			if (t.type == 0x79) {
				over = true;
			} else {
				try {
					TT365.mainView.showDialog("发送消息失败，可能内存用光或者程序已崩溃，请重启程序！", 0, null);
				} catch (Throwable ttt) {
				}
			}
		}
	}

	public final void enqueue(com.tt365.util.Packet p) {
		synchronized (queue) {
			queue.add(p);
		}
	}

	public final void resetPending(String name, PacketReader reader) {
		synchronized (queue) {
			for (int i = 0; i < queue.size(); i++) {
				com.tt365.util.Packet p = (com.tt365.util.Packet) queue.get(i);
				if (name.equals(p.name)) {
					p.items = new ArrayList();// 清空
				}
			}
		}
		processQueue(reader);
	}

	public final void removePending(String name, String child, PacketReader reader) {
		synchronized (queue) {
			for (int i = 0; i < queue.size(); i++) {
				com.tt365.util.Packet p = (com.tt365.util.Packet) queue.get(i);
				if (name.equals(p.name)) {
					for (int j = p.items.size() - 1; j >= 0; j--) {
						if (((String) p.items.get(j)).equals(child)) {
							p.items.remove(j);
						}
					}
				}
			}
		}
		processQueue(reader);
	}

	/**
	 * Each builder below puts a big short in the first two payload bytes via
	 * ByteCodec.encodeShort, then its extra bytes; e.g. this one sends type 0x23 with a 3-byte
	 * payload of index then val.
	 */
	@Override
	public final void onStatus(short index, byte val) {
		Packet packet = new Packet();
		packet.type = (byte) 0x23;
		packet.payload = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(index), 0, packet.payload, 0, 2);
		packet.payload[2] = val;
		onPacket(packet);
	}

	@Override
	public final void onAction(short seqNo, byte type, byte value) {
		Packet packet = new Packet();
		packet.type = 0x35;
		packet.payload = new byte[4];
		System.arraycopy(ByteCodec.encodeShort(seqNo), 0, packet.payload, 0, 2);
		packet.payload[2] = type;
		packet.payload[3] = value;
		onPacket(packet);
	}

	@Override
	public final void onMove(short seqNo, short row, short col) {
		// Payload is six bytes: seqNo at 0, row at 2, col at 4.
		Packet packet = new Packet();
		packet.type = (byte) 0x3e;
		packet.payload = new byte[6];
		byte[] seqNoBytes = ByteCodec.encodeShort(seqNo);
		byte[] rowBytes = ByteCodec.encodeShort(row);
		byte[] colBytes = ByteCodec.encodeShort(col);
		System.arraycopy(seqNoBytes, 0, packet.payload, 0, 2);
		System.arraycopy(rowBytes, 0, packet.payload, 2, 2);
		System.arraycopy(colBytes, 0, packet.payload, 4, 2);
		onPacket(packet);
	}

	@Override
	public final void onEvent(short index, byte val) {
		Packet packet = new Packet();
		packet.type = 0x21;
		packet.payload = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(index), 0, packet.payload, 0, 2);
		packet.payload[2] = val;
		onPacket(packet);
	}

	@Override
	public final void reset() {
		// Each call starts a new ConnectionThread and replaces the reference to any earlier one.
		connection = new ConnectionThread(this);
		connection.start();
	}

	@Override
	public final void onNameChanged(String nikeName) {
	}

	@Override
	public final void onLeave(short index) {
		try {
			DoudizhuTable table = findTable(index);
			if (table != null) {
				table.sendMoveMessage();
			}
		} catch (Throwable t) {

		}
	}

	@Override
	public final void onSeatTaken(short index, byte playerIndex) {
		Packet packet = new Packet();
		packet.type = 0x15;
		packet.payload = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(index), 0, packet.payload, 0, 2);
		packet.payload[2] = playerIndex;
		onPacket(packet);
	}

	@Override
	public final int getPlayerCount() {
		// Counts open tables, not players.
		synchronized (tables) {
			return tables.size();
		}
	}

	@Override
	public final void onUserLeft(short userId) {
		Packet packet = new Packet();
		packet.type = 0x0f;
		packet.payload = ByteCodec.encodeShort(userId);
		onPacket(packet);
	}

	@Override
	public final void onReady(short playerId, byte ready) {
		Packet packet = new Packet();
		packet.type = 0x25;
		packet.payload = new byte[3];
		byte[] playerIdBytes = ByteCodec.encodeShort(playerId);
		System.arraycopy(playerIdBytes, 0, packet.payload, 0, 2);
		packet.payload[2] = ready;
		onPacket(packet);
	}

	@Override
	public final int getMaxPlayers() {
		// Counts tables with autoPlay false, the ones where the current user holds a seat, whose
		// phase is at least 2.
		int count = 0;
		synchronized (tables) {
			for (int i = 0; i < tables.size(); i++) {
				DoudizhuTable tb = (DoudizhuTable) tables.get(i);
				if (!tb.autoPlay) {
					if (tb.phase >= 2) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/** A fresh login: the tables of an earlier login are closed and waiting chats dropped. */
	public final void resetTables() {
		// Holding the lock here is allowed because Java monitors are reentrant and createPanel
		// locks the same list; each pass closes the table at index 0.
		synchronized (tables) {
			while (tables.size() > 0)
				createPanel(((DoudizhuTable) tables.get(0)).gameId, false);
		}
		synchronized (queue) {
			queue.clear();
		}
	}

	public final DoudizhuTable findTable(short index) {
		synchronized (tables) {
			// Returns the first table with this gameId, or null.
			for (int i = 0; i < tables.size(); i++) {
				DoudizhuTable tb = (DoudizhuTable) tables.get(i);
				if (tb.gameId == index) {
					return tb;
				}
			}
		}
		return null;
	}

	@Override
	public final void onFlag(short index, byte value) {
		Packet packet = new Packet();
		packet.type = 0x0f;
		packet.payload = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(index), 0, packet.payload, 0, 2);
		packet.payload[2] = value;
		onPacket(packet);
	}

	/**
	 * Removes the lobby tab and closes every table, sending each its move message first, then
	 * clears the list and repeats createPanel's selection handoff. Each failure is skipped
	 * silently.
	 */
	@Override
	public final void onGameStart() {
		ListItem panel;
		try {
			panel = TT365.mainView.getSelectedPanel();
		} catch (Throwable t) {
			panel = null;
		}
		try {
			TT365.mainView.removePanel(session.seatPanel);
		} catch (Throwable t) {

		}

		try {
			synchronized (tables) {
				for (int i = 0; i < tables.size(); i++) {
					try {
						DoudizhuTable table = (DoudizhuTable) tables.get(i);
						try {
							table.sendMoveMessage();
						} catch (Throwable t) {

						}
						try {
							TT365.mainView.removePanel(table.currentPage);
						} catch (Throwable t) {

						}
						table.stopGame();
					} catch (Throwable t) {
					}
				}
				tables.clear();
			}
		} catch (Throwable t) {
		}

		try {
			TT365.mainView.clampSelectedIndex();
			ListItem panel2 = TT365.mainView.getSelectedPanel();
			if (panel != null && panel != panel2) {
				if (panel.panel != null) {
					panel.panel.setEnabled(false);
				}
				if (panel2.panel != null) {
					panel2.panel.setVisible(false);
				}
			}
		} catch (Throwable t) {
		}

	}

	@Override
	public final void onGameEnd() {
		boolean flag = false;
		try {
			if (connection == null || connection.socket == null) {
				flag = true;
			} else {
				Packet packet = new Packet();
				packet.type = 0x79;
				packet.payload = new byte[1];
				packet.payload[0] = 0;
				onPacket(packet);
			}
		} catch (Throwable t) {
			flag = true;
		}

		if (flag) {
			over = true;
		}
	}

	/**
	 * Runs once, guarded by privateRoom: resets the lobby session and drops it, then resets each
	 * table. The loop reads the tables list without taking its lock.
	 */
	@Override
	public final void onRoundStart() {
		if (!privateRoom) {
			privateRoom = true;
			try {
				if (session != null) {
					try {
						session.reset2();
					} catch (Throwable t) {

					}
				}
				session = null;
				for (int i = 0; i < tables.size(); i++) {
					try {
						DoudizhuTable table = (DoudizhuTable) tables.get(i);
						if (table != null) {
							table.reset2();
						}
					} catch (Throwable t) {

					}
				}
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Writes the settings only when some working copy differs from its stored value, then copies
	 * the stored values back, so later calls write nothing until something changes again. The
	 * copies are synced even if the commit threw.
	 */
	@Override
	public final void onTurnPass() {
		boolean flag = false;
		if (autoPlay != paused) {// 音效
			flag = true;
		}
		if (highlight != loading) {// 全屏显示
			flag = true;
		}
		if (speed != level) {
			flag = true;
		}
		if (showHints != enabled) {// 聊天
			flag = true;
		}
		if (confirmMoves != connected) {// 是否显示方向
			flag = true;
		}
		if (vibrate != visible) {
			flag = true;
		}
		if (flag) {
			try {
				SharedPreferences shared = TT365.instance.getSharedPreferences("DDZ_Set",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor ev = shared.edit();
				ev.putBoolean("DDZ_Set_HasSound", paused);
				ev.putInt("DDZ_Set_DTType", level);
				ev.putBoolean("DDZ_Set_FullScreenMode", loading);
				ev.putBoolean("DDZ_Set_HasDTChat", enabled);
				ev.putBoolean("DDZ_Set_HasArrowsDir", connected);
				ev.putBoolean("DDZ_Set_AllowBeingInvited", visible);
				ev.commit();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			autoPlay = paused;
			highlight = loading;
			speed = level;
			showHints = enabled;
			confirmMoves = connected;
			vibrate = visible;
		}
	}

	@Override
	public final void onRoundEnd() {
		syncChatSetting();
	}

	/**
	 * Sends the chat setting only when enabled differs from soundOn, which holds the last value
	 * sent; e.g. enabled true and soundOn false send type 0x3c with payload 1, then set soundOn
	 * true.
	 */
	public final void syncChatSetting() {
		if (enabled != soundOn) {
			byte[] data = new byte[1];
			if (enabled) {
				data[0] = 0x01;// 允许
			} else {
				data[0] = 0x00;// 禁止
			}
			Packet packet = new Packet();
			packet.type = 0x3c;
			packet.payload = data;
			onPacket(packet);
			soundOn = enabled;
		}
	}

	/**
	 * Creates the lobby board and its tab with flag 3 and subtitle serverAddress, appends the tab
	 * and makes it current. The tab is kept in session.seatPanel so onGameStart can remove it.
	 */
	public final void startLobbyTable() {
		session = new BoardView(this, 3, 0, "doudz3");
		ListItem panel = new ListItem(session, "大厅");
		panel.flag = 3;
		panel.subtitle = serverAddress;
		session.seatPanel = panel;
		ListItem originPanel = TT365.mainView.getSelectedPanel();
		TT365.mainView.currentIndex = TT365.mainView.addPanel(panel);
		TT365.mainView.stage = 0;
		ListItem selectedPanel = TT365.mainView.getSelectedPanel();
		if (originPanel != null && originPanel != selectedPanel) {
			originPanel.panel.setEnabled(false);
		}
		selectedPanel.panel.setVisible(false);
		TT365.isCurrentMark(session);
	}

	public final int getQueueSize() {
		synchronized (queue) {
			return queue.size();
		}
	}
}
