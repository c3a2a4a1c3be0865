package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.AlertView;
import com.tt365.TT365;
import com.tt365.AppView;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.sticker.StickerPanel;
import com.tt365.editor.FileCallback;
import com.tt365.game2.dialog.ResultDialog;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.ImageException;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;
import java.util.Vector;

public final class GameScreen extends AlertView implements FileCallback, ToolbarListener,
		VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener,
		ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener,
		PanelListener, Runnable {

	public short[][] captureCounts;
	public byte[][] cardFlags;
	public GameConnection connection;
	public int cellSize = 22;
	public int boardHeight = 0;
	public int count = 0;
	public int highlightIndex = 0;
	public int moveCount = 0;
	public ArrayList moveHistory = null;
	public boolean finished2 = false;
	public int dianStage = 0;
	public byte firstPlayer = 0;
	public byte currentPlayer = 0;
	boolean[] chainReady = new boolean[2];
	public boolean finished = false;
	/** 是否正在对弈 */
	public boolean playing = false;
	public boolean active = true;
	public Thread timerThread = null;
	public boolean stopRequested = false;
	public boolean gameOver = false;
	/** 当前活动的玩家(-1表示无人) */
	public byte activePlayer = -1;
	/** 最后活动的玩家(-1表示无人) */
	public byte lastActive = -1;
	int[] blackScores = new int[2];
	int[] groupSizes = new int[2];
	int[] bidTotals = new int[2];
	int[] groupLimits = new int[2];
	int[] groupLengths = new int[2];
	boolean aiThinking = false;
	int chainLength = 0;
	int chainLength2 = 0;
	boolean busyLoading = false;
	boolean busySaving = false;
	/** 各方思考时间累计(ms) */
	int[] elapsedMs = new int[2];
	int[] lastSums = new int[2];
	long lastMoveTime = 0L;
	boolean[] achievements = new boolean[6];
	long lastTick = 0L;
	public ScrollableList clock = null;
	public boolean dirty = false;
	public Frame opponentClockRect = new Frame();
	public Frame ownClockRect = new Frame();
	public Frame clockArea = new Frame();
	public Frame boardRect = new Frame();
	public byte clockClipMode = 0;
	public int clockFont = 3;
	public short initialState = 0;
	public boolean hasSound;
	public BitmapHolder backgroundImage2;
	public int filterMode;
	public int filterAmount;
	public ScrollableList contextMenu;
	public ScrollableList optionsMenu;
	public boolean backgroundReady;
	public ResultDialog resultDialog;
	public PlayerPanel playerPanel;
	public ChatLayout chatLayout;
	public ChatInputPanel chatInputPanel;
	public int chatState;
	public boolean compactMode;
	/** 计时文字颜色 */
	public ArgbColor buttonRectA;
	public WeiboPage chatPanel;
	public PhotoAlbumView emojiPanel;
	public StickerPanel stickerPanel;
	public InputToolbar toolbar;
	public ChatInputEditor chatEditor;
	public StyleBar boardLayout;
	public ScrollableList hintLabel;
	public ScrollableList levelSelectPanel;
	public TabBar effect;
	public short messageSeq;
	public boolean compactMode2;
	public boolean queueIdle;
	public Vector eventQueue;

	/** 重置时钟(开始新对局时调用) */
	public final void resetClocks(boolean playStart) {
		synchronized (this) {
			gameOver = false;
			// Each side's budget starts at blackScores[0] and its group limit at groupSizes[0].
			// The second period later switches them to the [1] entries.
			for (int i = 0; i < 2; i++) { elapsedMs[i] = lastSums[i] = 0; bidTotals[i] = blackScores[0]; }
			busyLoading = false; busySaving = false;
			chainLength = 0; chainLength2 = 0;
			for (int i = 0; i < 2; i++) { groupLimits[i] = groupSizes[0]; groupLengths[i] = 0; }
			moveCount = 0;
			dianStage = 0;
			moveHistory = new ArrayList();
			lastMoveTime = System.currentTimeMillis();
			lastTick = lastMoveTime;
			playing = true;
			activePlayer = firstPlayer;
			lastActive = activePlayer;
			if (!finished) {
				if (activePlayer == currentPlayer) achievements[1] = true;
				achievements[2] = true;
				achievements[4] = false;
			}
			achievements[5] = true;
		}
		if (playStart) {
			TT365.instance.isCurrentMark((LayoutPanel) this);
			// lastMoveTime is taken again after the repaint request, so the time spent in that
			// request is not charged to the first move.
			synchronized (this) { lastMoveTime = System.currentTimeMillis(); }
		}
		if (playStart && !compactMode2 && !dirty && hasSound)
			TT365.instance.recordEvent(R.raw.cch_begin);
	}

	@Override
	public final boolean isPlaying() {
		// This is true only when the caller should draw the clock itself. While stage is below 3,
		// a full repaint is requested instead and false is returned.
		boolean drawDirectly = false;
		if (!TT365.mainView.running && isReady()) {
			if (TT365.mainView.stage < 3) {
				TT365.instance.isCurrentMark((LayoutPanel) this);
			} else {
				drawDirectly = true;
			}
		}
		return drawDirectly;
	}

	@Override
	public final void onFilterChanged(int filterMode, int filterAmount) {
		this.filterMode = filterMode;
		this.filterAmount = filterAmount;
		backgroundReady = false;
		reloadBackground();
		// Dropping stage to 0 makes the timer thread request full repaints, instead of drawing the
		// clock directly, until stage reaches 3 again.
		TT365.mainView.stage = 0;
		TT365.instance.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final boolean isReady() {
		// This is true only when no run is in progress, no dialog is open, and this screen is on
		// top.
		return !TT365.mainView.running && AppView.activeDialog == null ? AppView.isTopScreen(this) : false;
	}

	@Override
	public final void onPanelClosed() {
		chatLayout = null;
		showLoading(false);
		TT365.instance.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final void showContextMenu(int x, int y) {
		int itemHeight = lineHeight + lineHeight;
		contextMenu.setItemHeight(itemHeight);
		// The height is two lineHeights per item plus 5. For example, 4 items at lineHeight 20
		// give 165.
		int menuHeight = itemHeight * contextMenu.items.length + 5;
		int menuWidth = 70;
		Paint paint = textPaint;
		for (int i = 0; i < contextMenu.items.length; i++) {
			// Each row is its text width plus two lineHeights of padding, and the menu is never
			// narrower than 70.
			int w = lineHeight * 2 + (int) paint.measureText(contextMenu.items[i]);
			if (menuWidth < w) {
				menuWidth = w;
			}
		}
		// If the menu would reach the right edge it is right-aligned there instead. With
		// screenWidth 480, menuWidth 100 and x 400, left becomes 379.
		int left = screenWidth - x - menuWidth <= 0 ? screenWidth - menuWidth - 1 : x;
		placeMenu(contextMenu, left, y - menuHeight / 5, menuWidth, menuHeight, TT365.titleBarHeight + 1, contentBottom);
		contextMenu.visible = true;
		TT365.instance.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final Frame getController() {
		Frame bounds = new Frame();
		bounds.left = 0;
		bounds.top = TT365.titleBarHeight;
		bounds.width = screenWidth;
		bounds.height = screenHeight - bounds.top;
		return bounds;
	}

	/** 发送聊天消息 */
	@Override
	public final void parsePacket() {
		try {
			byte[] text = TT365.encodeChatMessage(chatEditor, messageSeq);
			if (text != null) {
				// The sequence wraps from 32767 back to 1, so after the first send it is never 0
				// or negative.
				if (messageSeq < 32767) {
					messageSeq++;
				} else {
					messageSeq = 1;
				}
				byte[] codeData = ByteCodec.encodeShort(initialState);
				// The packet is the 2-byte initialState encoding followed by the encoded chat
				// text.
				byte[] toSend = new byte[text.length + 2];
				System.arraycopy(codeData, 0, toSend, 0, 2);
				System.arraycopy(text, 0, toSend, 2, text.length);
				Packet msg = new Packet();
				msg.type = 19;
				msg.payload = toSend;
				connection.enqueue(msg);
				chatEditor.clearText();
				chatEditor.updateLayout();
			}
		} catch (Throwable ex) {
			if (ex instanceof ImageException) {
				TT365.mainView.showDialog("发送失败！原因：您目前已登出。", 0, null);
			} else {
				TT365.mainView.showDialog("发送失败！原因：ex=" + ex.toString(), 0, null);
			}
			ex.printStackTrace();
		}
	}

	@Override
	public final void closeChatInput() {
		if (chatState > 0) {
			// Setting -1 marks the input as closed, and the saved "N" keeps it closed next time.
			chatState = -1;
			TT365.activeEditor = null;
			TT365.inputMode = 0;
			TT365.mainView.saveSetting("TT_ChatInputE", "N");
			TT365.instance.isCurrentMark((LayoutPanel) this);
		}
	}

	@Override
	public final ChatInputEditor getChatEditor() {
		return chatEditor;
	}

	@Override
	public final void showFontMenu() {
		try {
			// Calling this again while the bar is open closes it along with its two popups.
			if (boardLayout != null) {
				boardLayout = null;
				if (hintLabel != null && hintLabel.visible) {
					hintLabel.visible = false;
				}
				if (levelSelectPanel != null && levelSelectPanel.visible) {
					levelSelectPanel.visible = false;
				}
				TT365.instance.isCurrentMark((LayoutPanel) this);
			} else {
				int hr = lineHeight + lineHeight / 2;
				// The width is 6 × (lineHeightBelow1 + hr), capped at the screen width. The bar is
				// shifted left to fit and sits directly above the toolbar at the toolbar's height.
				int w = lineHeightBelow1 * 5 + hr * 5
						+ lineHeightBelow1 + hr;
				if (w > screenWidth)
					w = screenWidth;
				int L = toolbar.bounds.left;
				if (L + w > screenWidth)
					L = screenWidth - w;
				if (L < 0) {
					L = 0;
					w = screenWidth;
				}
				boardLayout = new StyleBar(
						this, 0);
				boardLayout.setBounds(L, toolbar.bounds.top
						- toolbar.bounds.height, w, toolbar.bounds.height);
				TT365.instance.isCurrentMark((LayoutPanel) this);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void showEmojiPanel() {
		try {
			if (effect == null) {
				// Opening this panel clears the style bar, so the two are never shown together.
				boardLayout = null;
				effect = new TabBar(this,
						true, 0);

				int h = toolbar.bounds.top - TT365.titleBarHeight;
				// The height is at least 10 lines but at most 3/5 of the screen. The cap is
				// applied last, so on a short screen it wins.
				if (h < lineHeight * 10) {
					h = lineHeight * 10;
				}
				if (h > screenHeight * 3 / 5) {
					h = screenHeight * 3 / 5;
				}
				int t = toolbar.bounds.top - h;
				if (t < TT365.titleBarHeight) {
					t = TT365.titleBarHeight;
				}
				effect.setBounds(0, t,
						screenWidth, h);

				effect.refresh();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final boolean isLandscape() {
		return compactMode;
	}

	@Override
	public final void showDetail() {
		int lw = lineHeightBelow1 * 7 + 30;
		int itemHeight = lineHeight * 2 / 3 + lineHeight;
		TT365.popupMenu.itemHeight = itemHeight;
		int items = TT365.menuItemCount();
		// The menu always reserves at least 2 rows and is trimmed to fit between the title bar and
		// the bottom edge.
		int menuHeight = (items >= 2 ? items : 2) * itemHeight + 5;
		int bottom;
		if (compactMode) {
			bottom = boardRect.top;
		} else {
			bottom = contentBottom;
		}
		if (menuHeight > bottom - TT365.titleBarHeight) {
			menuHeight = bottom - TT365.titleBarHeight;
		}
		TT365.popupMenu.setBounds(screenWidth - lw, bottom - menuHeight, lw, menuHeight);
		TT365.popupMenu.visible = true;
		TT365.popupMenu.refresh();
	}

	/** 处理事件队列并刷新双方计时 */
	@Override
	public final void run() {
		long lastTime = System.currentTimeMillis();
		int lastBeepSecond = -1;
		int idleTicks = 0;
		while (!stopRequested) {
			try {
				// 处理事件队列
				boolean isEmpty;
				synchronized (eventQueue) {
					isEmpty = eventQueue.isEmpty();
				}
				if (!isEmpty) {
					synchronized (this) {
						queueIdle = false;
					}
				}
				// Each packet is removed under the queue's lock, but handleMove runs outside it,
				// so producers are not blocked while a move is processed.
				while (!isEmpty) {
					Packet msg;
					synchronized (eventQueue) {
						msg = (Packet) (eventQueue.firstElement());
						eventQueue.removeElementAt(0);
					}
					handleMove(msg);
					// 判断是否处理完毕
					synchronized (eventQueue) {
						isEmpty = eventQueue.isEmpty();
					}
				}
				synchronized (this) {
					queueIdle = true;
				}
				if (compactMode2) {
					updateTimerSlots(true);
				}
			} catch (Throwable ignored) {
			}
			try {
				synchronized (this) {
					// The thread ticks roughly three times a second. A notify on this object ends
					// the wait early.
					wait(333L);
				}
			} catch (Throwable ignored) {
			}
			long now;
			byte player;
			boolean clockSwitched;
			int nextBeepSecond;
			try {
				if (!playing || compactMode2) {
					lastTime = System.currentTimeMillis();
					continue;
				}
				now = System.currentTimeMillis();
				// If the wall clock moves backwards, the baseline resets so that no negative time
				// is added this tick.
				if (now < lastTime) {
					lastTime = now;
				}
				clockSwitched = false;
				Packet timeoutPacket = null;
				int secondsLeft;
				synchronized (this) {
					player = activePlayer;
					if (player != -1) {
						elapsedMs[player] += (int) (now - lastTime);
					}
					if (player == currentPlayer) {
						boolean timedOut = false;
						// Once this side's budget is used up, it gets one switch into the second
						// period only if not already in it and chainLength has reached
						// groupSizes[0]. Otherwise the clock stops with activePlayer -1 and a
						// timeout is reported.
						if (elapsedMs[player] > bidTotals[player]) {
							if (!busyLoading) {
								if (chainLength >= groupSizes[0]) {
									// 进入读秒
									bidTotals[currentPlayer] = blackScores[1];
									elapsedMs[currentPlayer] = lastSums[currentPlayer] = 0;
									lastMoveTime = now;
									chainLength = 0;
									busyLoading = true;
									groupLimits[currentPlayer] = groupSizes[1];
									groupLengths[currentPlayer] = 0;
									clockSwitched = true;
								} else {
									timedOut = true;
									activePlayer = -1;
									lastActive = -1;
								}
							} else {
								timedOut = true;
								activePlayer = -1;
								lastActive = -1;
							}
						}
						// 自己超时，通知服务器
						if (timedOut && playing && !finished && !compactMode2) {
							// The payload is 3 bytes: the 2-byte encoding of initialState, then
							// the timed-out player index.
							timeoutPacket = new Packet();
							timeoutPacket.type = 74;
							byte[] cmd = ByteCodec.encodeShort(initialState);
							byte[] data = new byte[3];
							System.arraycopy(cmd, 0, data, 0, 2);
							data[2] = currentPlayer;
							timeoutPacket.payload = data;
						}
					} else if (elapsedMs[player] > bidTotals[player] && !busySaving
							&& chainLength2 >= groupSizes[0]) {
						// 对方进入读秒
						bidTotals[1 - currentPlayer] = blackScores[1];
						elapsedMs[1 - currentPlayer] = lastSums[1 - currentPlayer] = 0;
						chainLength2 = 0;
						busySaving = true;
						groupLimits[1 - currentPlayer] = groupSizes[1];
						groupLengths[1 - currentPlayer] = 0;
						clockSwitched = true;
					}
					// Integer division truncates, so 7999 ms left gives 7 and 999 ms gives 0.
					secondsLeft = (bidTotals[player] - elapsedMs[player]) / 1000;
				}
				// The timeout packet is built under the lock but enqueued after it is released, so
				// the connection call never runs while holding this object's monitor.
				if (timeoutPacket != null) {
					connection.enqueue(timeoutPacket);
				}
				// 剩余不足8秒时，每逢奇数秒提示一声
				if (secondsLeft <= 0 || secondsLeft >= 8
						|| player == currentPlayer && !busyLoading && chainLength >= groupSizes[0]
						|| player == 1 - currentPlayer && !busySaving && chainLength2 >= groupSizes[0]) {
					nextBeepSecond = lastBeepSecond;
				} else if (dirty || !hasSound) {
					nextBeepSecond = -1;
				} else if (secondsLeft == lastBeepSecond || secondsLeft % 2 != 1) {
					nextBeepSecond = lastBeepSecond;
				} else {
					try {
						TT365.instance.playSound(R.raw.di);
					} catch (Throwable ex) {
						lastBeepSecond = secondsLeft;
						continue;
					}
					nextBeepSecond = secondsLeft;
				}
			} catch (Throwable ex) {
				continue;
			}
			idleTicks++;
			// Repaints happen on a clock switch or about every third tick. While mainView.stage is
			// below 3, a full repaint is requested. After that, only the running clock's rectangle
			// is redrawn on this thread.
			if (clockSwitched || idleTicks > 2) {
				boolean drawDirectly = false;
				try {
					if (clockSwitched || TT365.mainView.stage < 3) {
						idleTicks = 0;
						TT365.instance.isCurrentMark((LayoutPanel) this);
					} else {
						drawDirectly = idleTicks > 2;
					}
				} catch (Throwable ignored) {
				}
				if (drawDirectly) {
					idleTicks = 0;
					// 只重绘计时区域
					try {
						if (TT365.display != null && TT365.mainView.loadedCount >= TT365.mainView.totalCount
								&& !(resultDialog != null && resultDialog.showing
										|| AppView.hasPopup()
										|| playerPanel != null
										|| chatLayout != null
										|| chatInputPanel != null
										|| optionsMenu != null && optionsMenu.visible
										|| chatPanel != null && !chatPanel.closed
										|| emojiPanel != null && !emojiPanel.closed
										|| stickerPanel != null && !stickerPanel.closed)
								&& isPlaying()) {
							Canvas canvas = null;
							boolean locked = false;
							try {
								if ((playing || aiThinking) && loadState >= 3 && !clock.visible) {
									Frame rect = opponentClockRect;
									if (player == currentPlayer) {
										rect = ownClockRect;
									}
									if (chatState != 1) {
										int left = rect.left;
										int top = rect.top;
										// The dirty rectangle is the clock rectangle clipped to
										// clockArea. An empty intersection skips locking entirely.
										if (left < clockArea.left) {
											left = clockArea.left;
										}
										if (top < clockArea.top) {
											top = clockArea.top;
										}
										int right = rect.left + rect.width;
										if (right > clockArea.left + clockArea.width) {
											right = clockArea.left + clockArea.width;
										}
										int bottom = rect.top + rect.height;
										if (bottom > clockArea.top + clockArea.height) {
											bottom = clockArea.top + clockArea.height;
										}
										if (left < right && top < bottom) {
											canvas = TT365.mainView.holder.lockCanvas(new Rect(left, top, right, bottom));
											if (canvas != null) {
												locked = true;
												// The state is checked again after the canvas is
												// locked, because other threads may have changed it
												// while the lock was pending.
												if ((playing || aiThinking) && loadState >= 3 && !clock.visible) {
													Frame clockRect = opponentClockRect;
													if (player == currentPlayer) {
														clockRect = ownClockRect;
													}
													if (player >= 0 && player <= bidTotals.length - 1) {
														String s = TimeFormat.format(bidTotals[player] - elapsedMs[player]);
														if (backgroundImage2 != null && backgroundImage2.bitmap != null) {
															ColorMatrixColorFilter filter = null;
															if (filterMode != 0 && filterAmount != 0) {
																ColorMatrix matrix = new ColorMatrix();
																float scale;
																if (filterMode == 1) {
																	// This scales brightness. filterMode 1 with
																	// filterAmount 20 gives 1.2, and any other mode
																	// gives 0.8. The matrix scales R, G and B and leaves
																	// alpha at 1.
																	scale = 1.0F + filterAmount / 100.0F;
																} else {
																	scale = 1.0F - filterAmount / 100.0F;
																}
																matrix.set(new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale,
																		0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F,
																		0.0F, 0.0F, 1.0F, 0.0F});
																filter = new ColorMatrixColorFilter(matrix);
															}
															TT365.drawImage(canvas, backgroundImage2, clockArea.left, clockArea.top,
																	clockRect.left, clockRect.top, clockRect.width, clockRect.height, filter);
														} else {
															textPaint.setARGB(255, 0, 64, 0);
															canvas.drawRect(clockRect.left, clockRect.top, clockRect.left + clockRect.width,
																	clockRect.top + clockRect.height, textPaint);
														}
														Paint paint = fontPaints[clockFont];
														paint.setColor(buttonRectA.toArgb());
														if (clockClipMode == 2) {
															canvas.clipRect(clockRect.left, clockRect.top, clockRect.left + clockRect.width,
																	clockRect.top + clockRect.height, Region.Op.INTERSECT);
														}
														canvas.drawText(s, clockRect.left, clockRect.top + fontAscents[clockFont], paint);
														if (clockClipMode == 2) {
															// UNION with the full screen widens the clip back
															// after the INTERSECT above.
															canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
														}
													}
												}
											}
										}
									}
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
							// unlockCanvasAndPost is called only when lockCanvas returned a
							// canvas. A null canvas has nothing to post.
							if (locked) {
								try {
									TT365.mainView.holder.unlockCanvasAndPost(canvas);
								} catch (Throwable ignored) {
								}
							}
						}
					} catch (Throwable ignored) {
					}
				}
			}
			lastBeepSecond = nextBeepSecond;
			lastTime = now;
		}
		// This is cleared on exit, so a new timer thread can be started.
		timerThread = null;
	}
}
