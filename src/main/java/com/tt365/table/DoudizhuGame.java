/*
 * Runs the Doudizhu side of the client. It keeps open tables in a list guarded by the list's
 * monitor and wraps callbacks into Packets that onPacket queues on the connection thread. It also
 * reads and writes game settings in shared preferences. createSeatTable opens the lobby panel,
 * createPlayerFromPacket builds and shows a table from a server payload, and createPanel or
 * onGameStart tear tables down. Settings are mirrored in a second set of fields so onTurnPass can
 * detect changes and save them.
 */
package com.tt365.table;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;
import com.tt365.util.ShuffleCodec;

import java.util.ArrayList;

public final class DoudizhuGame extends AppBase {
	public ConnectionThread socketThread = null;
	public boolean aborted = false;
	public ArrayList tables = new ArrayList();

	public DoudizhuGame() {
		this.timeout = 30;
		this.waiting = true;
		this.watchLabel = "   观  牌";
		this.playLabel = "玩牌或观牌";
		this.viewLabel = "观牌";
		this.loadSettings();
		this.advanceSequence();
	}

	// values in 0..127 take one byte offset by the first key byte, others take two bytes
	public static byte[] encodeShort(short value) {
		// Sizing runs before filling: one byte for 0..127, two for anything else. For 300 the
		// result is {1, 44}, high byte first; for -1 it is {-1, -1}; for 5 it is one byte, 5 plus
		// KEY[0], wrapping within a byte.
		int length = 0;
		short[] values = new short[] { value };
		for (int i = 0; i < values.length; ++i) {
			length++;
			if (values[i] >= 128 || values[i] < 0) {
				length++;
				continue;
			}
		}
		byte[] result = new byte[length];
		int index = 0;
		for (int i = 0; i < values.length; ++i) {
			if (values[i] >= 128 || values[i] < 0) {
				result[index] = (byte) (values[i] >> 8);
				++index;
				result[index] = (byte) values[i];
				++index;
				continue;
			}
			result[index] = (byte) values[i];
			result[index] += Commands.KEY[0];
			++index;
		}
		return result;
	}

	/**
	 * Returns the most recently added table, or null when the list is empty.
	 */
	private DoudizhuTable peekLastPlayer() {
		synchronized (this.tables) {
			int index = this.tables.size();
			if (index > 0)
				return (DoudizhuTable) this.tables.get(index - 1);
		}
		return null;
	}

	private int loadSettings() {
		boolean success = false;
		try {
			// Missing keys fall back to defaults, and full-screen mode keeps its current value as
			// the default.
			SharedPreferences prefs = TT365.instance.getSharedPreferences("DDZ_Set", 0);
			this.paused = prefs.getBoolean("DDZ_Set_HasSound", true);
			this.loading = prefs.getBoolean("DDZ_Set_FullScreenMode", this.loading);
			this.level = (byte) prefs.getInt("DDZ_Set_DTType", 1);
			this.enabled = prefs.getBoolean("DDZ_Set_HasDTChat", true);
			this.connected = prefs.getBoolean("DDZ_Set_HasArrowsDir", true);
			this.visible = prefs.getBoolean("DDZ_Set_AllowBeingInvited", true);
			success = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The shadow copies are taken even when reading failed, so onTurnPass writes only settings
		// that change after this point.
		this.showHints = this.enabled;
		this.soundOn = this.paused;
		this.highlight = this.loading;
		this.speed = this.level;
		this.confirmMoves = this.connected;
		this.vibrate = this.visible;
		return success ? 1 : 0;
	}

	/**
	 * Removes every table whose cursorIndex matches, optionally sending its bid, dropping its
	 * panel and asking it to stop, and returns the last table removed or null. Each step has its
	 * own try, so one failure does not skip the rest.
	 */
	@Override
	public final LayoutPanel createPanel(int cursorIndex, boolean sendBid) {
		ListItem selectedPanel = null;
		DoudizhuTable removedPlayer = null;
		try {
			selectedPanel = TT365View.getSelectedPanel();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			synchronized (this.tables) {
				for (int i = 0; i < this.tables.size(); ++i) {
					try {
						DoudizhuTable player = (DoudizhuTable) this.tables
								.get(i);
						if (player.cursorIndex == cursorIndex) {
							Throwable error = null;
							boolean failed = false;
							try {
								this.tables.remove(i);
								// Steps back so the element shifted into slot i is not skipped.
								--i;
							} catch (Throwable t) {
								error = t;
								failed = true;
							}
							if (failed) {
								error.printStackTrace();
								failed = false;
							}
							error = null;
							failed = false;
							try {
								if (sendBid)
									player.sendBid();
							} catch (Throwable t) {
								error = t;
								failed = true;
							}
							if (failed) {
								error.printStackTrace();
								failed = false;
							}
							try {
								TT365View.removePanel(player.currentScreen);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							player.requestStop();
							removedPlayer = player;
						}

					} catch (Throwable t) {
						t.printStackTrace();
					} 
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Once panels are gone the selection is clamped into range; if it moved, the old panel is
		// disabled and setVisible(false) is called on the new one.
		try {
			TT365View.clampSelectedIndex();
			ListItem currentPanel = TT365View.getSelectedPanel();
			if (selectedPanel != null && selectedPanel != currentPanel) {
				if (selectedPanel.panel != null)
					selectedPanel.panel.setEnabled(false);
				if (currentPanel.panel != null)
					currentPanel.panel.setVisible(false);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return removedPlayer;
	}

	public final DoudizhuTable getTable(int index) {
		// Delegates to peekLastPlayer, so the newest table is returned whatever index is passed.
		return peekLastPlayer();
	}

	public final DoudizhuTable createPlayerFromPacket(byte[] payload) {
		DoudizhuTable player = null;
		try {
			player = new DoudizhuTable(this, (short) 0);
			if (this.session != null)
				this.session.dialogShown = false;
			if (payload != null) {
				// Decoding starts at payload byte 1. The whole array goes to loadSeats; the loop
				// reads entries 2..4 as the three seats and entries from 5 on as watchers, which
				// are also passed to addBlocked.
				short[] shortValues = ShuffleCodec.decodeShorts(payload, 1);
				if (shortValues != null) {
					player.loadSeats(shortValues);
					boolean hasWatcher = false;
					for (int i = 2; i < shortValues.length; ++i) {
						if (i >= 5) 
							player.addBlocked(
									new StringBuilder(String
											.valueOf(shortValues[i])).toString());

						Book player1 = this.getPlayer(shortValues[i]);
						String[] rawData = new String[4];
						if (i < 5) {
							// The label depends on the seat's position relative to m_nOwnerId:
							// with owner 1, seat 1 (i=3) gets the first label, seat 2 (i=4) the
							// second because (1+1)%3 is 2, and seat 0 (i=2) the third.
							if (i - 2 == player.m_nOwnerId)
								rawData[0] = "下家";
							else if (i - 2 == (player.m_nOwnerId + 1) % 3)
								rawData[0] = "左家";
							else
								rawData[0] = "右家";
						} else 
							rawData[0] = "旁观";

						if (player1 != null) {
							rawData[1] = player1.title;
							rawData[2] = new StringBuilder(String.valueOf(player1.pageSize)).toString();
							rawData[3] = player1.note;
						} else {
							// Unknown ids still get a row, with empty text and a count of "0".
							rawData[1] = "";
							rawData[2] = "0";
							rawData[3] = "";
						}
						player.bidPanel.list.addRow(rawData);
						// Records whether currentTurn is among the listed ids, seated or watching.
						if (this.currentTurn == shortValues[i])
							hasWatcher = true;
					}
					// In autoPlay mode a currentTurn that was not listed is added through
					// addBlocked and as an extra watcher row.
					if (player.autoPlay && !hasWatcher) {
						player.addBlocked(
								new StringBuilder(String
										.valueOf(this.currentTurn)).toString());
						Book newbie = this.getPlayer(this.currentTurn);
						if (newbie != null) {
							try {
								String[] playerData = new String[] {
										"旁观",
										newbie.title,
										new StringBuilder(String
												.valueOf(newbie.pageSize))
												.toString(),
										newbie.note };
								player.bidPanel.list.addRow(playerData);
							} catch (Throwable t1) {
							}
						}
					}
					player.bidPanel.list.reset();
				}
			}
			TT365.mainView.stage = 0;
			try {
				Book newbie = this.getPlayer(this.currentTurn);
				if (newbie != null) {
					if (player.autoPlay)
						Book.addMark(newbie, (short) this.session.cursorStart);
					else
						Book.addPage(newbie, (short) this.session.cursorStart,
								player.m_nOwnerId);
				}
				// createPanel later finds this table by cursorIndex. A failure in this block is
				// swallowed, so the table is still shown.
				player.cursorIndex = (short) this.session.cursorStart;
			} catch (Throwable t) {
			}

			// The title appends cursorStart + 1, so cursorStart 0 gives table number 1.
			ListItem j = new ListItem(player,
					"桌" + (this.session.cursorStart + 1));
			j.flag = 4;
			player.currentScreen = j;
			ListItem prevScreen = TT365View.getSelectedPanel();
			TT365View.currentIndex = TT365View.insertPanelAfterKey(j, this.serverAddress);
			TT365.mainView.stage = 0;
			ListItem currentScreen = TT365View.getSelectedPanel();
			if (prevScreen != null && prevScreen != currentScreen)
				prevScreen.panel.setEnabled(false);
			currentScreen.panel.setVisible(false);
			TT365.isCurrentMark(player);
			// The table joins the list only after its panel is in place; an exception before this
			// returns null and leaves it untracked.
			synchronized (this.tables) {
				this.tables.add(player);
			}
			TT365.wakeLock.acquire();
		} catch (Throwable t) {
			t.printStackTrace();
			player = null;
		}
		return player;
	}

	public final void sendPacket(byte cmdType, byte[] payload) {
		boolean connectionFailed = false;
		try {
			if (this.socketThread != null) {
				Packet packet = new Packet(cmdType, payload);
				socketThread.enqueue(packet);
				connectionFailed = false;
			} else {
				connectionFailed = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			connectionFailed = true;
		}
		// If queuing failed and a thread exists that is not stopped, reconnectCount is set to 5
		// and the thread is woken. notify needs the thread's monitor, hence the synchronized
		// block.
		if (connectionFailed) {
			if (this.socketThread != null) {
				try {
					synchronized (this.socketThread) {
						if (!this.socketThread.stopped) {
							this.socketThread.reconnectCount = 5;
							this.socketThread.notify();
						}
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	@Override
	public final void onTextReceived(int playerId, String text) {
	}

	@Override
	public final void onPacket(Packet pkt) {
		// Packets are queued only while the thread has a socket. Without one, QUIT sets over and
		// other packets are dropped. If queuing throws, QUIT again sets over and other types show
		// a restart dialog.
		if (pkt != null) {
			try {
				if (this.socketThread != null
						&& this.socketThread.socket != null)
					this.socketThread.enqueue(pkt);
				else if (pkt.type == Commands.QUIT)
					this.over = true;
			} catch (Throwable th) {
				th.printStackTrace();
				if (pkt.type == Commands.QUIT) {
					this.over = true;
				} else {
					try {
						TT365.mainView.showDialog("发送消息失败，可能内存用光或者程序已崩溃，请重启程序！", 0,
								null);
					} catch (Throwable t) {
					}
				}
			}
		}
	}

	@Override
	public final void onStatus(short playerId, byte status) {
		// Packs the id and value as a short pair and routes them through onPacket; several
		// callbacks below follow this pattern with other command types.
		Packet statusPacket = new Packet();
		byte[] statusPayload = ShuffleCodec.encodeShortPair(playerId,
				(short) status);
		statusPacket.type = Commands.PLAY;
		statusPacket.payload = statusPayload;
		this.onPacket(statusPacket);
	}

	@Override
	public final void onAction(short playerId, byte param,
			byte displayTime) {
		// The 4-byte payload is built by hand: the 2-byte encoded playerId, then param and
		// displayTime.
		Packet event = new Packet();
		event.type = 53;
		event.payload = new byte[4];
		byte[] playerIdBytes = ByteCodec.encodeShort(playerId);
		System.arraycopy(playerIdBytes, 0, event.payload, 0, 2);
		event.payload[2] = param;
		event.payload[3] = displayTime;
		this.onPacket(event);
	}

	@Override
	public final void onMove(short fromSlot, short toSlot, short cardIndex) {
		// Three 2-byte fields, fromSlot, toSlot and cardIndex, make a 6-byte payload.
		Packet movePacket = new Packet();
		movePacket.type = 62;
		movePacket.payload = new byte[6];
		byte[] fromSlotBytes = ByteCodec.encodeShort(fromSlot);
		byte[] toSlotBytes = ByteCodec.encodeShort(toSlot);
		byte[] cardIndexBytes = ByteCodec.encodeShort(cardIndex);
		System.arraycopy(fromSlotBytes, 0, movePacket.payload, 0, 2);
		System.arraycopy(toSlotBytes, 0, movePacket.payload, 2, 2);
		System.arraycopy(cardIndexBytes, 0, movePacket.payload, 4, 2);
		this.onPacket(movePacket);
	}

	@Override
	public final void onEvent(short playerId, byte eventType) {
		Packet eventPacket = new Packet();
		byte[] eventPayload = ShuffleCodec.encodeShortPair(playerId,
				(short) eventType);
		eventPacket.type = Commands.BID;
		eventPacket.payload = eventPayload;
		this.onPacket(eventPacket);
	}

	public final void applyRoomState(byte[] payload) {
		// Fields start at offset 5: timeout in bytes 5..6 and currentTurn in 7..8, both covered by
		// the length check. A 9-byte payload stops after these, since fewer than 4 bytes remain
		// for the string length.
		if (payload != null && payload.length > 8) {
			int leastIdle = 5;
			this.timeout = ByteCodec.decodeShort(payload, leastIdle);
			leastIdle += 2;
			this.currentTurn = ByteCodec.decodeShort(payload, leastIdle);
			leastIdle += 2;
			if (payload.length - leastIdle < 4)
				return;
			int strLen = ByteCodec.decodeInt(payload, leastIdle);
			leastIdle += 4;
			// A negative length or one past the end stops parsing, leaving the token and session
			// fields unchanged.
			if (strLen < 0 || strLen > payload.length - leastIdle)
				return;

			TT365.myToken = new String(payload, leastIdle, strLen);
			leastIdle += strLen;

			// The three session shorts after the token are stored only when a connection thread
			// exists.
			if (this.socketThread != null) 
			{
				this.socketThread.sessionId = ByteCodec.decodeShort(payload,leastIdle);
				leastIdle += 2;
				this.socketThread.sessionSeq = ByteCodec.decodeShort(payload,leastIdle);
				leastIdle += 2;
				this.socketThread.sessionTag = ByteCodec.decodeShort(payload,leastIdle);
			}
		}
	}

	@Override
	public final void reset() {
		// Each call starts a new connection thread and replaces the reference.
		this.socketThread = new ConnectionThread(this);
		this.socketThread.start();
	}

	@Override
	public final void onNameChanged(String newName) {
		try {
			// Errors while encoding or sending are swallowed.
			String chatContent = TT365.currentName + "：" + newName;
			byte[] chatPayload = ByteCodec.encodeUtf8Prefixed(chatContent);
			Packet chatPacket = new Packet();
			chatPacket.type = Commands.CHAT;
			chatPacket.payload = chatPayload;
			this.onPacket(chatPacket);
		} catch (Throwable t) {
		}
	}

	@Override
	public final void onLeave(short playerId) {
	}

	@Override
	public final void onSeatTaken(short playerId, byte ctlCode) {
		Packet seatPacket = new Packet();
		byte[] seatPayload = ShuffleCodec.encodeShortPair(playerId,
				(short) ctlCode);
		seatPacket.type = Commands.PASS;
		seatPacket.payload = seatPayload;
		this.onPacket(seatPacket);
	}

	@Override
	public final int getPlayerCount() {
		synchronized (this.tables) {
			return this.tables.size();
		}
	}

	public final void sendPublicChat(String text) {
		try {
			String displayText = TT365.currentName + "：" + text;
			byte[] chatPayload = ByteCodec.encodeUtf8Prefixed(displayText);
			this.sendPacket(Commands.PUBLIC_CHAT, chatPayload);
		} catch (Throwable t) {
		}
	}

	@Override
	public final void onUserLeft(short userId) {
		Packet leavePacket = new Packet();
		leavePacket.type = Commands.ORDER;
		// Uses the ORDER type like onFlag, but the payload is a single encoded short.
		leavePacket.payload = ShuffleCodec.encodeShort(userId);
		this.onPacket(leavePacket);
	}

	@Override
	public final void onReady(short playerId, byte readyState) {
		Packet readyPacket = new Packet();
		byte[] readyPayload = ShuffleCodec.encodeShortPair(playerId,
				(short) readyState);
		readyPacket.type = Commands.SHOW;
		readyPacket.payload = readyPayload;
		this.onPacket(readyPacket);
	}

	@Override
	public final int getMaxPlayers() {
		int count = 0;
		synchronized (this.tables) {
			for (int i = 0; i < this.tables.size(); ++i) {
				DoudizhuTable player = (DoudizhuTable) this.tables.get(i);
				// Counts tables not in autoPlay whose gamePhase is at least 2.
				if ((!player.autoPlay) && player.gamePhase >= 2)
					++count;
			}
			return count;
		}
	}

	@Override
	public final void onFlag(short playerId, byte marksLeft) {
		Packet playPacket = new Packet();
		byte[] playPayload = ShuffleCodec.encodeShortPair(playerId,
						(short) marksLeft);
		playPacket.type = Commands.ORDER;
		playPacket.payload = playPayload;
		onPacket(playPacket);
	}

	/**
	 * Removes every table panel, stops its table and empties tables.
	 */
	@Override
	public final void onGameStart() {
		ListItem prevScreen = null;
		try {
			prevScreen = TT365View.getSelectedPanel();
		} catch (Throwable t1) {
		}

		try {
			// The lobby's seat panel goes first; every step is wrapped so failures are ignored and
			// the loop goes on.
			TT365View.removePanel(this.session.seatPanel);
		} catch (Throwable t2) {
		}

		try {
			synchronized (this.tables) {
				for (int i = 0; i < this.tables.size(); ++i) {
					try {
						DoudizhuTable player = (DoudizhuTable) this.tables
								.get(i);
						try {
							player.sendBid();
						} catch (Throwable t4) {
						}

						try {
							TT365View.removePanel(player.currentScreen);
						} catch (Throwable t5) {
						}

						player.requestStop();
					} catch (Throwable t3) {
					}
				}
				// Cleared after the loop, even for tables whose teardown threw.
				this.tables.clear();
			}
		} catch (Throwable t6) {
		}

		try {
			TT365View.clampSelectedIndex();
			ListItem selection = TT365View.getSelectedPanel();
			if (prevScreen != null && prevScreen != selection) {
				if (prevScreen.panel != null)
					prevScreen.panel.setEnabled(false);
				if (selection.panel != null)
					selection.panel.setVisible(false);
			}
		} catch (Throwable t7) {
		}
	}

	@Override
	public final void onGameEnd() {
		// With a live socket, QUIT with payload {0} goes through onPacket; otherwise, or if that
		// throws, over is set at once.
		if (this.socketThread != null && this.socketThread.socket != null) {
			try {
				Packet endPacket = new Packet();
				byte[] endPayload = new byte[] { 0 };
				endPacket.type = Commands.QUIT;
				endPacket.payload = endPayload;
				this.onPacket(endPacket);
			} catch (Throwable t1) {
				this.over = true;
			}
		} else {
			this.over = true;
		}
	}

	@Override
	public final void onRoundStart() {
		// privateRoom limits this to one run: the session is reset and dropped, then each table
		// gets reset2, with errors ignored per table.
		if (!this.privateRoom) {
			this.privateRoom = true;
			try {
				if (this.session != null) {
					try {
						this.session.reset2();
					} catch (Throwable t1) {
					}
				}
				this.session = null;
				for (int i = 0; i < this.tables.size(); ++i) {
					try {
						DoudizhuTable player = (DoudizhuTable) this.tables
								.get(i);
						if (player != null)
							player.reset2();
					} catch (Throwable t2) {
					}
				}
			} catch (Throwable t3) {
			}
		}
	}

	@Override
	public final void onTurnPass() {
		// Compares each live setting with the shadow copy from loadSettings or the last save; any
		// difference triggers a write.
		boolean mainStatus = this.soundOn != this.paused
				|| this.highlight != this.loading
				|| this.speed != this.level
				|| this.showHints != this.enabled
				|| this.confirmMoves != this.connected
				|| this.vibrate != this.visible;
		if (mainStatus) {
			try {
				SharedPreferences.Editor editor = TT365.instance
						.getSharedPreferences("DDZ_Set", 0).edit();
				editor.putBoolean("DDZ_Set_HasSound", this.paused);
				editor.putInt("DDZ_Set_DTType", (int) this.level);
				editor.putBoolean("DDZ_Set_FullScreenMode", this.loading);
				editor.putBoolean("DDZ_Set_HasDTChat", this.enabled);
				editor.putBoolean("DDZ_Set_HasArrowsDir", this.connected);
				editor.putBoolean("DDZ_Set_AllowBeingInvited", this.visible);
				// commit writes synchronously; the shadows are then resynced so the same change is
				// not saved again.
				editor.commit();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			this.soundOn = this.paused;
			this.highlight = this.loading;
			this.speed = this.level;
			this.showHints = this.enabled;
			this.confirmMoves = this.connected;
			this.vibrate = this.visible;
		}
	}

	@Override
	public final void onRoundEnd() {
		// chatSent holds the last enabled value sent, so SOUND_ON or SOUND_OFF goes out only when
		// enabled changed since then; the command byte doubles as the payload.
		if (this.chatSent != this.enabled) {
			byte[] payload;
			if (this.enabled) {
				payload = new byte[] { Commands.SOUND_ON };
				this.sendPacket(Commands.SOUND_ON, payload);
			} else {
				payload = new byte[] { Commands.SOUND_OFF };
				this.sendPacket(Commands.SOUND_OFF, payload);
			}
			this.chatSent = this.enabled;
		}
	}

	public final void createSeatTable() {
		// Builds the lobby session and a panel with flag 3 and serverAddress as subtitle;
		// createPlayerFromPacket passes the same serverAddress when inserting table panels.
		this.session = new BoardView(this, 0x03, (byte) 0x00, "doudz3");
		ListItem item = new ListItem(session, "大厅");
		item.flag = 3;
		item.subtitle = this.serverAddress;
		session.seatPanel = item;
		ListItem prevScreen = TT365View.getSelectedPanel();
		TT365View.currentIndex = TT365View.addPanel(item);
		TT365.mainView.stage = 0;
		ListItem currentScreen = TT365View.getSelectedPanel();
		if (prevScreen != null && prevScreen != currentScreen)
			prevScreen.panel.setEnabled(false);
		currentScreen.panel.setVisible(false);
		TT365.isCurrentMark(this.session);
	}
}
