package com.tt365.chess3;

import android.graphics.Paint;
import android.util.Log;

import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.InputToolbar;
import com.tt365.widget.ItemClickListener;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.chat.frame.PanelHost;
import com.tt365.util.PanelListener;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.ScrollListener;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.ValueHolder;
import com.tt365.editor.FileCallback;
import com.tt365.util.ByteCodec;
import com.tt365.util.ImageException;
import com.tt365.util.Rect2;
import com.tt365.Updatable;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.capture.TabListener;
import java.util.ArrayList;
import java.util.Vector;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, PanelHost, TabListener, MenuListener, ItemClickListener, ValueHolder, ScrollListener, PanelListener, Updatable, Runnable
{
	public int boardX;
	int boardY;
	byte colorA;
	byte colorB;
	public ConnectionContext connection;
	public int squareSize = 22;
	public byte playerSide = 1;
	public byte myDirection = 1;
	public boolean paused = false;
	public boolean active = false;
	public ArrayList history = new ArrayList();
	byte animFrame = 0;
	int dragStartY = -1;
	boolean isDragging = false;
	boolean clockPaused = true;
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
	byte minRow = 7;
	byte maxRow = 7;
	byte cursorRow = 7;
	byte cursorCol = 7;
	long gameTimestamp = 0L;
	public boolean flipMode = false;
	public Rect2 boardRect2 = new Rect2();
	public short gameNumber = 0;
	public boolean soundOn;
	public int boardOffsetX;
	public int boardOffsetY;
	public ScrollableList boardSizeMenu;
	public boolean changed;
	public ChatInputPanel helpScreen;
	public int viewState;
	public boolean chatOpen;
	public InputToolbar analysisPanel;
	public ChatInputEditor rightPanel2;
	public StyleBar animator2;
	public ScrollableList alertDialog2;
	public ScrollableList buttonB;
	public TabBar animator;
	public short localRoomId;
	public boolean fullScreen;
	public boolean canUndo2;
	public Vector events;
	public ArrayList pendingMessages;

	public final void sendBeginMsg(boolean showWaiting)
	{
		if (showWaiting)
		{
			TT365.mainView.postEventWithLevel("\u8bf7\u7a0d\u7b49", "\u7b49\u5f85\u5bf9\u624b\u5f00\u59cb", TT365View.waitType);
		}

		Log.i("KKK", "sendBeginMsg, mydir=" + myDirection);
		// Payload: game number (2 bytes), table id (2 bytes), own direction (1 byte)
		Packet packet = new Packet();
		packet.type = 25;
		packet.payload = new byte[5];
		System.arraycopy(ByteCodec.encodeShort(gameNumber), 0, packet.payload, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(connection.tableId), 0, packet.payload, 2, 2);
		packet.payload[4] = myDirection;
		connection.send(packet);
	}

	/**
	 * Resets both clocks to the base period: timeLeft from baseTimes[0] and counts from
	 * limitCounts[0]. It also creates a new board. Timer drawing errors are ignored so the reset
	 * still completes.
	 */
	public final void restart(boolean announce)
	{
		synchronized (this)
		{
			active = true;
			turnSide = playerSide;
			waitingReply = false;
			deadlineA = -1L;
			deadlineB = -1L;

			for (int i = 0; i < 2; ++i)
			{
				elapsedMs[i] = extraUsed[i] = 0;
				timeLeft[i] = baseTimes[0];
			}
		}

		try
		{
			drawTimer(0);
			drawTimer(1);
		} catch (Throwable tr) {}

		synchronized (this)
		{
			lastState = 0;
			extendedA = extendedB = false;
			countA = countB = 0;

			for (int i = 0; i < 2; ++i)
			{
				counts[i] = limitCounts[0];
				baseCounts[i] = 0;
			}

			minRow = maxRow = cursorRow = 7;
			cursorCol = 7;
			lastTime = 0;
			board = new XiangqiBoard();
			board.lastIndex = myDirection;
			pendingMessages = new ArrayList();
		}

		if (!paused)
		{
			setLastMove(7, 7);
		}

		checkAndRedraw(false);

		if (announce)
		{
			TT365.isCurrentMark((LayoutPanel) this);
		}

		synchronized (this)
		{
			// The move clock starts only after the redraw, so setup time is not counted.
			moveStartMs = System.currentTimeMillis();
			gameTimestamp = moveStartMs;
		}

		if (announce && !fullScreen && !flipMode && soundOn)
		{
			TT365.recordEventSecondary(R.raw.cch_begin);
		}
	}

	@Override
	public final boolean isPlaying()
	{
		// A stage below 3 requests a redraw and reports not playing.
		boolean result = false;
		if (!TT365.mainView.running && isReady())
		{
			if (TT365.mainView.stage < 3)
			{
				TT365.isCurrentMark((LayoutPanel) this);
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	@Override
	public final void onOptionSelected(int xDiff, int yOffset)
	{
		boardOffsetX = xDiff;
		boardOffsetY = yOffset;
		changed = false;

		logBoardColors();

		TT365.mainView.stage = 0;
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final boolean isReady()
	{
		// Ready only when the main view is not running, no overlay is shown and this panel is on
		// top.
		return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isOnTop(this) : false;
	}

	@Override
	public final void release()
	{
		helpScreen = null;
		showInputPanel(false);
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final void onValueSelected(int anchorX, int anchorY)
	{
		// Each row is two line heights. E.g. lineHeight 20 with 4 labels gives rows of 40 and a
		// height of 5 + 160 = 165.
		int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		boardSizeMenu.setRowHeight(itemHeight);
		int dialogHeight = 5 + itemHeight * boardSizeMenu.labels.length;
		int maxWidth = 70;
		Paint paint = ChatLayout.paintBelow1;
		int i = 0;

		for (; i < boardSizeMenu.labels.length; ++i)
		{
			// The width is at least 70, or the widest label plus two line heights.
			int led = 2 * ChatLayout.lineHeight + (int) paint.measureText(boardSizeMenu.labels[i]);
			if (maxWidth < led)
			{
				maxWidth = led;
			}
		}

		// If the menu would cross the right edge, it is shifted left to end one pixel inside the
		// screen.
		int x1 = ChatLayout.screenWidth - anchorX - maxWidth > 0 ? anchorX : ChatLayout.screenWidth - maxWidth - 1;
		fitViewport(boardSizeMenu, x1, anchorY - dialogHeight / 5, maxWidth, dialogHeight, TT365.countAp + 1, ChatLayout.dividerY);
		boardSizeMenu.dragging = true;
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final Rect2 getController()
	{
		Rect2 rect = new Rect2();
		rect.left = 0;
		rect.top = TT365.countAp;
		rect.width = ChatLayout.screenWidth;
		rect.height = ChatLayout.screenHeight - rect.top;
		return rect;
	}

	@Override
	public final void onSend()
	{
		try
		{
			byte[] broadcastedData = TT365.encodePacket(rightPanel2, localRoomId);
			if (broadcastedData != null)
			{
				// The counter wraps from Short.MAX_VALUE back to 1, so after the first send it is
				// never 0 or negative.
				localRoomId = localRoomId < Short.MAX_VALUE ? (short) (localRoomId + 1) : 1;
				byte[] numberBytes = ByteCodec.encodeShort(gameNumber);
				// Payload: game number (2 bytes) followed by the encoded input.
				byte[] payload = new byte[broadcastedData.length + 2];
				System.arraycopy(numberBytes, 0, payload, 0, 2);
				System.arraycopy(broadcastedData, 0, payload, 2, broadcastedData.length);
				Packet packet = new Packet();
				packet.type = 19;
				packet.payload = payload;
				connection.send(packet);
				rightPanel2.clear();
				rightPanel2.invalidateView();
			}
		} catch (Throwable e)
		{
			if (e instanceof ImageException)
			{
				TT365.mainView.showDialog("\u53d1\u9001\u5931\u8d25\uff01\u539f\u56e0\uff1a\u60a8\u76ee\u524d\u5df2\u767b\u51fa\u3002", 0, null);
			}
			else
			{
				TT365.mainView.showDialog("\u53d1\u9001\u5931\u8d25\uff01\u539f\u56e0\uff1aex=" + e.toString(), 0, null);
			}

			e.printStackTrace();
		}
	}

	@Override
	public final void onClose2()
	{
		if (viewState > 0)
		{
			viewState = -1;
			TT365.keyboardCallback = null;
			TT365.countAo = 0;
			TT365.mainView.postEvent("TT_ChatInputE", "N");
			TT365.isCurrentMark((LayoutPanel) this);
		}
	}

	@Override
	public final ChatInputEditor getPanel()
	{
		return rightPanel2;
	}

	@Override
	public final void showFontMenu()
	{
		try
		{
			// Toggles the style bar. Closing it also ends any drag on the two menus.
			if (animator2 != null)
			{
				StyleBar winSelect = animator2;
				animator2 = null;
				if (alertDialog2 != null && alertDialog2.dragging)
				{
					alertDialog2.dragging = false;
				}

				if (buttonB != null && buttonB.dragging)
				{
					buttonB.dragging = false;
				}

				TT365.isCurrentMark((LayoutPanel) this);
			}
			else
			{
				int cell = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int gap = ChatLayout.lineHeightBelow1;
				// Six gaps plus six cells, capped at the screen width. The bar sits one toolbar
				// height above the toolbar.
				int width = gap * 5 + cell * 5 + gap + cell;
				if (width > ChatLayout.screenWidth)
				{
					width = ChatLayout.screenWidth;
				}

				int x = analysisPanel.bounds.left;
				if (x + width > ChatLayout.screenWidth)
				{
					x = ChatLayout.screenWidth - width;
				}

				if (x < 0)
				{
					x = 0;
					width = ChatLayout.screenWidth;
				}

				animator2 = new StyleBar(this, 0);
				animator2.setBounds(x, analysisPanel.bounds.top - analysisPanel.bounds.height, width, analysisPanel.bounds.height);
				TT365.isCurrentMark((LayoutPanel) this);
			}
		} catch (Throwable tr)
		{
			tr.printStackTrace();
		}
	}

	@Override
	public final void showEmojiPanel()
	{
		try
		{
			if (animator == null)
			{
				animator2 = null;
				animator = new TabBar(this, true, 0);
				int bottom = analysisPanel.bounds.top;
				int height = bottom - TT365.countAp;
				// Height is at least ten line heights, then capped at 3/5 of the screen; the cap
				// wins when both apply.
				if (height < ChatLayout.lineHeight * 10)
				{
					height = ChatLayout.lineHeight * 10;
				}

				if (height > ChatLayout.screenHeight * 3 / 5)
				{
					height = ChatLayout.screenHeight * 3 / 5;
				}

				int y = bottom - height;
				// The top edge is kept at or below countAp.
				animator.setBounds(0, y < TT365.countAp ? TT365.countAp : y, ChatLayout.screenWidth, height);
				animator.refresh();
			}
		} catch (Throwable tr)
		{
			tr.printStackTrace();
		}
	}

	@Override
	public final boolean isLandscape()
	{
		return chatOpen;
	}

	@Override
	public final void refresh2()
	{
		int width = ChatLayout.lineHeightBelow1 * 7 + 30;
		int height = ChatLayout.lineHeight + (ChatLayout.lineHeight * 2) / 3;
		TT365.objectDS.itemHeight = height;
		int total = TT365.getOpenItemCount();
		// Room for at least two rows is always reserved.
		if (total < 2)
		{
			total = 2;
		}

		int totalHeight = 5 + total * height;
		int bottom;
		if (chatOpen)
		{
			bottom = boardRect2.top;
		}
		else
		{
			bottom = ChatLayout.dividerY;
		}

		// The list is clipped to fit between countAp and its bottom edge.
		if (totalHeight > bottom - TT365.countAp)
		{
			totalHeight = bottom - TT365.countAp;
		}

		TT365.objectDS.setBounds(ChatLayout.screenWidth - width, bottom - totalHeight, width, totalHeight);
		TT365.objectDS.shown = true;
		TT365.objectDS.refresh();
	}

	/**
	 * Clock loop for the game thread; it runs until isDragging is set and then clears gameThread.
	 * Each pass waits up to 333 ms on this object, so a notify on it wakes the loop early.
	 */
	@Override
	public void run()
	{
		long currentTimeMillis = System.currentTimeMillis();
		int lastTick = -1;
		int boardSizeCol = 0;

		while (!isDragging)
		{
			if (fullScreen)
			{
				try
				{
					boolean isEmpty;
					synchronized (events)
					{
						isEmpty = events.isEmpty();
					}

					if (!isEmpty)
					{
						synchronized (this)
						{
							canUndo2 = false;
						}
					}

					// Drains queued boards one at a time, taking the events lock only for each
					// take, so dispatchEvent runs without holding it. canUndo2 stays false until
					// the queue is empty.
					while (!isEmpty)
					{
						SavedBoard board;
						synchronized (events)
						{
							board = (SavedBoard) events.firstElement();
							events.removeElementAt(0);
						}

						dispatchEvent(board, true);
						synchronized (events)
						{
							isEmpty = events.isEmpty();
						}
					}

					synchronized (this)
					{
						canUndo2 = true;
					}

					refreshSoundButtons(true);
				} catch (Throwable tr)
				{
					tr.printStackTrace();
				}
			}

			try
			{
				synchronized (this)
				{
					wait(333L);
				}
			} catch (Throwable ignored)
			{
			}

			// Counts passes since the last timer redraw; capped at 1000 so it cannot overflow.
			if (boardSizeCol < 1000)
			{
				++boardSizeCol;
			}

			long now;
			try
			{
				// While inactive or in full screen the reference time is reset each pass, so that
				// time is never charged to either clock.
				if (!active || fullScreen)
				{
					currentTimeMillis = System.currentTimeMillis();
					continue;
				}

				now = System.currentTimeMillis();
				// If the wall clock steps backwards, the reference is pulled back so the delta
				// added below is never negative.
				if (now < currentTimeMillis)
				{
					currentTimeMillis = now;
				}
			} catch (Throwable tr)
			{
				// Continuing without updating currentTimeMillis keeps the skipped interval, which
				// is then added on the next pass.
				continue;
			}

			boolean redrawBottomPanel = false;
			byte side;
			try
			{
				synchronized (this)
				{
					side = turnSide;
				}

				// Run the clock of the side to move; switch to the extra period or report the timeout
				if (!clockPaused && !waitingReply && side != -1)
				{
					boolean timerExpired = false;
					synchronized (this)
					{
						// Delta since the last pass, e.g. now 10 333 and reference 10 000 adds 333
						// ms to the side to move.
						elapsedMs[side] += (int) (now - currentTimeMillis);
						if (side == myDirection)
						{
							// Own side over its limit: it moves to the extra period only once, and
							// only if countA has reached limitCounts[0]. Otherwise turnSide
							// becomes -1, which stops both clocks.
							if (elapsedMs[side] > timeLeft[side])
							{
								if (!extendedA)
								{
									if (countA >= limitCounts[0])
									{
										timeLeft[myDirection] = baseTimes[1];
										elapsedMs[myDirection] = extraUsed[myDirection] = 0;
										moveStartMs = now;
										countA = 0;
										extendedA = true;
										counts[myDirection] = limitCounts[1];
										baseCounts[myDirection] = 0;
										redrawBottomPanel = true;
									}
									else
									{
										timerExpired = true;
										turnSide = -1;
										waitingReply = false;
									}
								}
								else
								{
									timerExpired = true;
									turnSide = -1;
									waitingReply = false;
								}
							}
						}
						else if (elapsedMs[side] > timeLeft[side] && !extendedB && countB >= limitCounts[0])
						{
							timeLeft[1 - myDirection] = baseTimes[1];
							elapsedMs[1 - myDirection] = extraUsed[1 - myDirection] = 0;
							countB = 0;
							extendedB = true;
							counts[1 - myDirection] = limitCounts[1];
							baseCounts[1 - myDirection] = 0;
							redrawBottomPanel = true;
						}
					}

					if (timerExpired)
					{
						byte[] data = null;
						synchronized (this)
						{
							// The timeout command is sent at most once per expiry, because
							// turnSide is already -1, and only while active and not paused. It is
							// sent outside the lock.
							if (active && !paused)
							{
								data = new byte[] { myDirection };
							}
						}

						if (data != null)
						{
							connection.sendCommand((byte) 74, data);
						}
					}
					else
					{
						int secondsLeft;
						synchronized (this)
						{
							// Whole seconds, rounded down: 7 999 ms left gives 7.
							secondsLeft = (timeLeft[side] - elapsedMs[side]) / 1000;
						}

						// Tick sound on every other second of the last seconds
						if (secondsLeft > 0 && secondsLeft < 8)
						{
							if (side != myDirection || extendedA || countA < limitCounts[0])
							{
								if (side != 1 - myDirection || extendedB || countB < limitCounts[0])
								{
									if (!flipMode && soundOn && secondsLeft != lastTick)
									{
										if (secondsLeft % 2 == 1)
										{
											try
											{
												TT365.recordEvent(R.raw.di);
												// lastTick is set even when the sound fails, so the
												// same second is not retried.
												lastTick = secondsLeft;
											} catch (Throwable tr)
											{
												lastTick = secondsLeft;
												continue;
											}
										}
									}
								}
							}
						}
						else if (lastTick != -1)
						{
							lastTick = -1;
						}
					}
				}
			} catch (Throwable tr)
			{
				continue;
			}

			if (redrawBottomPanel)
			{
				try
				{
					TT365.isCurrentMark((LayoutPanel) this);
				} catch (Throwable tr)
				{
				}
				boardSizeCol = 0;
			}
			else if (boardSizeCol > 2)
			{
				try
				{
					drawTimer(side);
				} catch (Throwable tr)
				{
				}
				boardSizeCol = 0;
			}

			// Reached only after a full pass, so every skipped pass above leaves its time to be
			// counted later.
			currentTimeMillis = now;
		}

		gameThread = null;
	}
}
