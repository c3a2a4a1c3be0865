package com.tt365.chess3;

import android.app.AlertDialog;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.PanelListener;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener,
		VisibilityListener, Refreshable, LayoutPanel, Updatable,
		MenuListener, ItemClickListener, ValueHolder,
		TabListener, PanelHost, ScrollListener, PanelListener,
		Runnable {
	public int cellSize = 22;
	public int boardHeight;
	public ConnectionContext connection;

	byte colorB;
	public byte playerSide = 1;
	public byte myDirection = 1;
	public boolean paused = false;
	public boolean active = false;
	public ArrayList history = new ArrayList<>();
	public Position board2 = null;
	byte animFrame = 0;
	int dragStartX = -1;
	int dragStartY = -1;
	int dragEndX = -1;
	int dragEndY = -1;
	int fromCol = -1;
	int fromRow = -1;

	int hintRow = -1;
	int hintCol = -1;
	boolean isDragging = false;
	boolean boardFlipped = true;
	Thread gameThread = null;
	boolean waitingReply = false;
	byte turnSide = 1;

	short[] scores = new short[2];

	int[] baseTimes = new int[2];
	int[] limitCounts = new int[2];
	int[] timeLeft = new int[2];
	int[] counts = new int[2];
	int[] baseCounts = new int[2];
	long deadlineA = -1L;

	long deadlineB = -1L;
	int countA = 0;

	int countB = 0;
	boolean extendedA = false;
	boolean extendedB = false;

	int[] elapsedMs = new int[2];
	int[] extraUsed = new int[2];

	long moveStartMs = 0L;
	public XiangqiBoard board = null;
	short lastTime = 0;


	byte lastState = 0;
	boolean[] menuEnabled = new boolean[4];
	public boolean flipMode = false;
	public GameRecord saveData = null;
	public short gameNumber = 0;
	public boolean soundOn;

	public int colorIndex;
	public byte dialogType;
	public byte blackDifficulty;

	public short dialogSeq;
	public ArgbColor buttonUp;
	public ArgbColor buttonDown;

	public ArgbColor buttonLeft;
	public ArgbColor buttonRight;
	public boolean destroyed;
	public boolean canSave;

	public boolean hasLastMove;
	public int lastMovePiece;
	public int captureCount;
	public int checkCount;
	public int lastColDelta;
	public int branchIndex;

	public boolean fullScreen;

	public ArrayList pendingMessages;

	public Timer reconnectTimer;

	public ChessClockTask heartbeatTask;

	public final File saveRecordFile() {
		File result = null;
		if ((saveData != null) && (saveData.slotD != null)
				&& (saveData.slotD.length >= 15)) {
			try {
				if (!saveData.file.exists()) {
					saveData.file.createNewFile();
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(saveData.file);
					fos.write(GameRecord.keyTableA);
					fos.write(GameRecord.keyTableB);
					fos.write(GameRecord.keyTableC);
					fos.write(GameRecord.keyTableD);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.keyTableE);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.keyTableE);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(saveData.slotA);
					fos.write(GameRecord.keyTableE);
					fos.write(saveData.slotB);
					fos.write(saveData.slotC);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.scratchBuffer);
					fos.write(GameRecord.keyTableE);
					fos.write(GameRecord.keyTableE);
					for (int i = 0; i < 33; i++) {
						fos.write(GameRecord.scratchBuffer);
					}
					fos.write(saveData.slotD);
					fos.flush();
				} catch (Throwable t) {
				}
				FileUtil.syncAndClose(fos);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				if (!saveData.backupFile.exists()) {
					saveData.backupFile.createNewFile();
				}
				FileOutputStream fos = null;
				try {
					byte[] follower = ByteCodec.encodeUtf8(saveData.names[0]);
					byte[] secondName = ByteCodec.encodeUtf8(saveData.names[1]);
					byte[] titleBytes = ByteCodec.encodeUtf8(saveData.title);
					// 3 header bytes, 4 length fields, 2 stamps and 2 pairs of time settings
					byte[] data = new byte[19 + follower.length + 8
							+ secondName.length + 8 + titleBytes.length + 16
							+ saveData.extra.length];
					int pos = 0;
					data[pos++] = saveData.gameType;
					data[pos++] = 1;
					data[pos++] = myDirection;
					byte[] len = ByteCodec.encodeInt(follower.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					len = ByteCodec.encodeInt(secondName.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					len = ByteCodec.encodeInt(titleBytes.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					len = ByteCodec.encodeInt(saveData.extra.length);
					System.arraycopy(len, 0, data, pos, len.length);
					pos += 4;
					System.arraycopy(follower, 0, data, pos, follower.length);
					pos += follower.length;
					byte[] time = ByteCodec.encodeLong(saveData.stamps[0]);
					System.arraycopy(time, 0, data, pos, 8);
					pos += 8;
					System.arraycopy(secondName, 0, data, pos, secondName.length);
					pos += secondName.length;
					time = ByteCodec.encodeLong(saveData.stamps[1]);
					System.arraycopy(time, 0, data, pos, 8);
					pos += 8;
					System.arraycopy(titleBytes, 0, data, pos, titleBytes.length);
					pos += titleBytes.length;
					for (int j = 0; j < 2; j++) {
						byte[] baseBytes = ByteCodec.encodeInt(baseTimes[j]);
						byte[] limitBytes = ByteCodec.encodeInt(limitCounts[j]);
						System.arraycopy(baseBytes, 0, data, pos, baseBytes.length);
						pos += baseBytes.length;
						System.arraycopy(limitBytes, 0, data, pos, limitBytes.length);
						pos += limitBytes.length;
					}
					System.arraycopy(saveData.extra, 0, data, pos,
							saveData.extra.length);
					pos += saveData.extra.length;
					fos = new FileOutputStream(saveData.backupFile);
					fos.write(data, 0, data.length);
					fos.flush();
					result = saveData.backupFile;
				} catch (Throwable t) {
					t.printStackTrace();
				}
				FileUtil.syncAndClose(fos);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			saveData = null;
		}
		return result;
	}

	public final void sendTakeback() {
		if ((!paused) && (menuEnabled[2]) && (active)) {
			menuEnabled[1] = false;
			menuEnabled[2] = false;
			byte[] number = ByteCodec.encodeShort(gameNumber);
			byte[] body = new byte[3];
			System.arraycopy(number, 0, body, 0, 2);
			connection.sendPacket((byte) 43, body);
			onGameOver(2 - myDirection, "");
		}
	}

	public final void sendUndoRequest() {
		if ((!paused) && (menuEnabled[0]) && (active)) {
			short moveCount;
			synchronized (board) {
				moveCount = board.fullMoves;
			}
			byte turn;
			byte direction;
			synchronized (this) {
				turn = turnSide;
				direction = myDirection;
			}
			if ((moveCount > 1) || ((direction == 1) && (moveCount > 0))
					|| ((direction == 0) && (moveCount > 0) && (turn == 1))) {
				menuEnabled[0] = false;

				short undoCount;
				if (direction == 1) {
					undoCount = (short) (moveCount * 2 - 2);
				} else if (turn == 1) {
					undoCount = (short) (moveCount * 2 - 1);
				} else {
					undoCount = (short) (moveCount * 2 - 3);
				}
				synchronized (this) {
					waitingReply = true;
				}
				byte[] number = ByteCodec.encodeShort(gameNumber);
				byte[] count = ByteCodec.encodeShort(undoCount);
				byte[] innerBody = new byte[3 + count.length];
				System.arraycopy(number, 0, innerBody, 0, 2);
				innerBody[2] = myDirection;
				System.arraycopy(count, 0, innerBody, 3, count.length);
				connection.sendPacket((byte) 72, innerBody);
			}
		}
	}

	public final void sendDrawAck() {
		if ((!paused) && (menuEnabled[1]) && (active)) {
			menuEnabled[1] = false;
			menuEnabled[2] = false;
			byte[] number = ByteCodec.encodeShort(gameNumber);
			byte[] body = new byte[3];
			System.arraycopy(number, 0, body, 0, 2);
			body[2] = myDirection;
			connection.sendPacket((byte) 45, body);
		}
	}

	public final void stopThinking() {
		if (gameThread != null) {
			isDragging = true;
			boardFlipped = false;
		}
	}

	@Override
	public final FrameCursor findUser(long userId) {
		return null;
	}

	public final void layoutTopBox() {
		if ((!destroyed) && (reconnectTimer == null)) {
			reconnectTimer = new Timer();
			heartbeatTask = new ChessClockTask(this);
			reconnectTimer.schedule(heartbeatTask, 80L);
		}
	}

	public final void showConfirmDialog(byte type, byte difficulty, short winner) {
		dialogType = type;
		blackDifficulty = difficulty;
		dialogSeq = winner;
		String message = "";
		if (type == 73) {
			message = "您确定要悔棋吗？";
		} else if (type == 46) {
			message = "您确定要提和吗？";
		} else if (type == 44) {
			message = "您确定要认负吗？";
		} else if (type == 45) {
			message = "["
					+ MessageReader.sideName(new StringBuilder(
							String.valueOf(difficulty)).toString())
					+ "]提和，您同意吗？";
		} else if (type == 72) {
			message = "["
					+ MessageReader.sideName(new StringBuilder(
							String.valueOf(difficulty)).toString())
					+ "]要悔棋，您同意吗？";
		}
		AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("询问")
				.setMessage(message)
				.setPositiveButton(
						"同意",
						new com.tt365.chess3.ActionDispatchListener(this))
				.setNegativeButton(
						"放弃",
						new com.tt365.chess3.ActionSendListener(
								this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new com.tt365.chess3.BackKeyBlockListener(
				this));
		dialog.show();
	}

	public final void handleMove(byte moveType, byte[] body, boolean updateState2) {
		if (active) {
			byte fromRow, fromCol, toRow, toCol;
			// moves of type 80 carry one extra leading byte
			int pos = 2;
			if (moveType == 80) {
				pos++;
			}
			if ((body == null) || (body.length < pos + 14)) {
				return;
			}
			byte cmd = body[(pos++)];
			byte side = body[(pos++)];
			if ((side < 0) || (side >= timeLeft.length)) {
				return;
			}
			fromRow = body[(pos++)];
			fromCol = body[(pos++)];
			toRow = body[(pos++)];
			toCol = body[(pos++)];
			long movementTime;
			synchronized (this) {
				timeLeft[side] = ByteCodec.decodeInt(body, pos);
				pos += 4;
				elapsedMs[side] = extraUsed[side] = ByteCodec.decodeInt(body, pos);
				movementTime = timeLeft[side] - elapsedMs[side];
			}
			if (updateState2) {
				drawTimer(side);
			}
			byte captured;
			synchronized (board) {
				captured = board.states[board.head][board.side].position
						.getCell(toRow, toCol);
			}
			synchronized (this) {
				if (captured == 0)
					lastState++;
				else {
					lastState = 0;
				}
			}
			board.makeMove(cmd, fromRow, fromCol, toRow, toCol);
			if (updateState2) {
				if ((!flipMode) && (canSave)) {
					try {
						lastMovePiece = cmd;
						captureCount = fromRow;
						checkCount = fromCol;
						lastColDelta = toRow;
						branchIndex = toCol;
						synchronized (this) {
							board2.setCell(fromRow, fromCol, (byte) 0);
						}
						hasLastMove = true;
						redrawIfReady();
					} catch (Throwable t) {
					}
					hasLastMove = false;
				}
			}
			synchronized (this) {
				if (side == 1) {
					lastTime = (short) (lastTime + 1);
				}
				if ((lastTime > 2) && (!menuEnabled[3])) {
					menuEnabled[3] = true;
				}
				moveStartMs = System.currentTimeMillis();
			}
			byte nextSide = side == 0 ? playerSide : (byte) (1 - playerSide);
			if (moveType != 80) {
				synchronized (this) {
					if (nextSide != myDirection) {
						countA++;
						baseCounts[myDirection]++;
						if ((deadlineB != -1L) && (movementTime > deadlineB)
								&& (active)) {
							extendedA = true;
							countA = 0;
							counts[myDirection] = limitCounts[1];
							baseCounts[myDirection] = 0;
						}
					} else {
						countB++;
						baseCounts[(1 - myDirection)]++;
						if ((deadlineB != -1L) && (movementTime > deadlineB)) {
							extendedB = true;
							countB = 0;
							counts[(1 - myDirection)] = limitCounts[1];
							baseCounts[(1 - myDirection)] = 0;
						}
					}
					if (!paused) {
						if (nextSide == myDirection)
							menuEnabled[0] = true;
						else {
							menuEnabled[0] = false;
						}
						menuEnabled[1] = true;
						menuEnabled[2] = true;
					}
				}
			}
			synchronized (this) {
				animFrame = 0;
				dragStartY = -1;
				dragStartX = -1;
				dragEndY = -1;
				dragEndX = -1;
				this.fromCol = -1;
				this.fromRow = -1;
				hintRow = -1;
				hintCol = -1;
				deadlineB = deadlineA;
				deadlineA = movementTime;
			}
			synchronized (this) {
				setSelection(fromRow, fromCol);
				setMarker(toRow, toCol);
				turnSide = nextSide;
			}
			Position p = board.snapshotBoard(lastTime, side);
			board2.copyFrom(p);
			if ((!paused) && (nextSide == myDirection)) {
				updateState();
			}
			if (updateState2) {
				TT365.isCurrentMark((LayoutPanel) this);
				if ((connection == null) || (connection.session == null)
						|| (connection.session.info.count == 0)) {
					if (flipMode)
						flipMode = false;
					if (soundOn) {
						if (captured == 0) {
							TT365.recordEvent(R.raw.cch_luozi);
						} else {
							TT365.recordEvent(R.raw.cch_eat);
						}
					}
				}
			}
			if (moveType == 80)
				onGameOver(body[1], "");
			else if (updateState2) {
				if (moveType == 82) {
					String name = MessageReader.sideLabel(side);
					TT365.mainView.showMessage(name + "长将，必须变着！", 0, this);
					if ((!flipMode) && (soundOn)) {
						TT365.recordStat(R.raw.cch_warning, 750L, 0L);
					}
				} else if (moveType == 85) {
					if (connection.stage < 2) {
						String name = MessageReader.sideLabel(side);
						String material = board.describeMaterial();
						TT365.mainView.showMessage(name + "长打，必须变着！" + material + "。", 0, this);
					}
					if ((!flipMode) && (soundOn)) {
						TT365.recordStat(R.raw.cch_warning, 750L, 0L);
					}
				} else {
					board.countRepeatedChecks();
					if ((board.isCheck()) && (!flipMode) && (soundOn)) {
						TT365.recordStat(R.raw.cch_jiang, 750L, 750L);
					}
				}
			}
			synchronized (this) {
				moveStartMs = System.currentTimeMillis();
			}
			if (!fullScreen) {
				SavedBoard chunk = new SavedBoard();
				chunk.kind = moveType;
				chunk.data = body;
				synchronized (this) {
					pendingMessages.add(chunk);
				}
			}
		}
	}

	@Override
	public final void setValue(int value) {
		if (colorIndex == 0)
			buttonUp = new ArgbColor(value, false);
		else if (colorIndex == 1)
			buttonDown = new ArgbColor(value, false);
		else if (colorIndex == 2)
			buttonLeft = new ArgbColor(value, false);
		else
			buttonRight = new ArgbColor(value, false);
		TT365.isCurrentMark((LayoutPanel) this);
		logBoardColors();
	}
}
