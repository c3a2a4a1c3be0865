package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.PlayerInfo;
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
import com.tt365.anim.Piece;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;

public final class GameScreen extends ChatLayout implements FileCallback,
		ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder,
		TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

	public int offsetX, offsetY;
	public int boardPixelWidth;
	public int boardPixelHeight;

	public short[][] captureCounts;
	public byte[][] cardFlags;

	public int cellSize = 22;
	public int boardPadding = 10;

	public int moveCount = 0;
	public int dianStage = 0;
	/** 当前执子一方 */
	public byte currentPlayer = 0;
	boolean[] chainReady = new boolean[2];
	public boolean playing = false;

	public byte activePlayer = -1;

	public PlayerInfo[] players = new PlayerInfo[2];
	public short[] elapsed = new short[2];
	int[] bidTotals = new int[2];
	int[] playerStats = new int[2];
	int[] groupLimits = new int[2];
	int[] groupLengths = new int[2];
	boolean aiThinking = false;
	int[] elapsedMs = new int[2];

	/** 各玩家的头像 */
	public FrameCursor[] avatars = new FrameCursor[2];
	public HitBox[] cardBounds = new HitBox[2];

	public int cardSize = 60;
	public int hitIndex = -1;

	public Frame leftFrame = new Frame();
	public Frame rightFrame = new Frame();
	public Frame boardRect = new Frame();

	/** 1: 信息显示在棋盘上下, 2: 信息竖排在棋盘右侧 */
	public byte cursorMode = 0;
	/** 1: 显示头像与比分 */
	public byte cursorType = 0;

	public int labelWidth = 2;
	public int largeTextSize = 3;

	public int backgroundIndex;
	public String backgroundFile;
	public BitmapHolder backgroundImage2;
	public boolean backgroundDirty;

	public int filterMode, filterAmount;

	public ScrollableList aboutButton;

	public ArgbColor buttonRectA, buttonRectB, buttonRectC, buttonRectD;

	public boolean backgroundLoaded;

	public int boardOriginX;
	public int boardOriginY;

	public int cardViewCount;
	public byte handicapStones;

	/**
	 * Paints the tiled background into boardRect, then the board, then the player panels for
	 * cursorMode 1 (above and below the board) or 2 (right of the board). Panels are drawn only
	 * when sizeLevel is at least 3. The mode 2 branch writes cardSize and largeTextSize, so later
	 * frames and mode 1 see the changed values.
	 */
	private void drawScene(Canvas canvas) {
		if (backgroundImage2 == null
				|| backgroundDirty) {

			// A reload happens only when backgroundLoaded is false. Otherwise a missing or dirty
			// image is left as it is for this frame.
			if (!backgroundLoaded) {
				backgroundDirty = false;
				BitmapHolder.recycle(backgroundImage2);
				backgroundImage2 = null;

				try {
					if (backgroundFile == null) {
						// An index outside argsList is reset to 1 before use, and saveGame below
						// stores the corrected state.
						if (backgroundIndex < 0
								|| backgroundIndex > TT365.argsList.length - 1) {
							backgroundIndex = 1;
						}

						backgroundImage2 = new BitmapHolder();
						BitmapHolder
								.loadFromAssets(
										backgroundImage2,
										TT365.mainView.getResources()
												.getAssets(),
										"images/backgrounds/"
												+ TT365.argsList[backgroundIndex],
										1);
					} else {

						File bgFile = new File(TT365.userDir,
								backgroundFile);
						if (bgFile.exists()) {
							backgroundImage2 = new BitmapHolder();
							BitmapHolder.loadFromFile(
									backgroundImage2, bgFile,
									1);
						}
					}

					// 加载失败时丢弃
					if (backgroundImage2 != null
							&& backgroundImage2.bitmap == null) {
						BitmapHolder.recycle(backgroundImage2);
						backgroundImage2 = null;
					}
				} catch (Throwable e) {
					backgroundImage2 = null;
				}

				// 回退到默认背景
				if (backgroundImage2 == null) {
					backgroundImage2 = new BitmapHolder();
					BitmapHolder.loadFromAssets(backgroundImage2, TT365.mainView
							.getResources().getAssets(),
							"images/backgrounds/"
									+ TT365.argsList[0],
							1);
				}
				saveGame();
			}

			if (backgroundImage2 != null) {
				TT365.mainView.appDataPath = 0;
			}
		}

		if (backgroundImage2 != null
				&& backgroundImage2.bitmap != null) {
			ColorMatrixColorFilter colorFilter = null;
			// Scales R, G and B by the same factor and leaves alpha unchanged. With filterAmount
			// 20, mode 1 gives 1.2 (brighter) and any other mode gives 0.8. With amount 100 in a
			// non-1 mode the scale is 0 and the tile turns black.
			if (filterMode != 0 && filterAmount != 0) {
				ColorMatrix cm = new ColorMatrix();
				float scale;
				if (filterMode == 1) {
					scale = 1.0f + filterAmount / 100.0f;
				} else {
					scale = 1.0f - filterAmount / 100.0f;
				}
				float[] mat = new float[] { scale, 0, 0, 0, 0, 0, scale, 0,
						0, 0, 0, 0, scale, 0, 0, 0, 0, 0, 1, 0 };
				cm.set(mat);
				colorFilter = new ColorMatrixColorFilter(cm);
			}
			TT365.drawTiled(canvas, backgroundImage2,
					boardRect.left,
					boardRect.top,
					boardRect.width,
					boardRect.height,
					colorFilter);
		} else {
			sizePaint.setARGB(0xff, 0, 0x40, 0);
			canvas.drawRect(boardRect.left,
					boardRect.top, boardRect.left + boardRect.width,
					boardRect.top + boardRect.height,
					sizePaint);
		}

		drawBoard(canvas);

		// UNION with the full screen widens the clip back out after drawBoard, so the panels
		// outside the board area can draw.
		canvas.clipRect(0, 0, screenWidth, screenHeight,
				Region.Op.UNION);

		if (sizeLevel >= 3) {
			if (cursorMode == 1) {

				// Height of the band above the board. The bottom band is laid out as if it had
				// this same height.
				int top = offsetY - boardRect.top;
				// Two label lines fit only with 10 px to spare. Otherwise score and name share one
				// line.
				boolean twoLine = top >= lineHeights[labelWidth]
						* 2 + 10;

				Paint paint = paints[labelWidth];

				int specHeight = lineHeights[labelWidth];
				// Arrow height is one label line, capped so lineHeight/2 stays free, and raised to
				// lineHeight/2 when space allows. For example, with a line height of 20, top 24
				// and lineHeight 16: the cap is 16 and the floor is 8, so the height is 16 and
				// triWidth is 10.
				if (specHeight > top - lineHeight / 2) {
					specHeight = top - lineHeight / 2;
				}
				if (specHeight < lineHeight / 2) {
					if (top >= lineHeight / 2) {
						specHeight = lineHeight / 2;
					} else {
						specHeight = top;
					}
				}
				int triWidth = specHeight * 2 / 3;

				// 绘制落子方提示箭头
				if (this.playing
						|| this.aiThinking) {
					// The top row belongs to the other player and the bottom row to currentPlayer.
					// activePlayer -1 matches neither row, so no arrow is drawn.
					int notPlayer = (currentPlayer + 1) % 2;
					if (activePlayer == notPlayer) {
						int tx = boardOriginX + offsetX;
						int ty = boardOriginY + (offsetY + boardRect.top) / 2;
						int tw = triWidth;
						int th = specHeight;
						// Keeps the arrow at least 2 px inside the left edge of boardRect.
						tx = tx < boardOriginX + boardRect.left + 2 ? boardOriginX
								+ boardRect.left + 2
								: tx;
						drawArrow(canvas,
								tx,
								ty,
								tw,
								th,
								buttonRectB,
								0x02);
					}
					if (activePlayer == currentPlayer) {
						int tx = boardOriginX + offsetX;
						int ty = boardOriginY + offsetY + boardPixelHeight
								+ (offsetY - boardRect.top)
								/ 2;
						int tw = triWidth;
						int th = specHeight;
						tx = tx < boardOriginX + boardRect.left + 2 ? boardOriginX
								+ boardRect.left + 2
								: tx;
						drawArrow(canvas,
								tx,
								ty,
								tw,
								th,
								buttonRectB,
								0x02);
					}
				}

				// 绘制玩家对战信息
				int playerMode = (currentPlayer + 1) % 2;
				int basePos = boardOriginX + offsetX
						+ specHeight;
				if (cursorType == 1) {// 头像样式
					BitmapHolder playerCellTexture = null;

					if (!FrameCursor.isEmpty(avatars[playerMode])) {// 头像
						playerCellTexture = avatars[playerMode]
								.currentFrame();
					}
					if (playerCellTexture == null
							|| playerCellTexture.drawable == null) {
						playerCellTexture = TT365.getDicon150();
					}

					int ty = boardOriginY
							+ boardRect.top
							+ (offsetY - boardRect.top - cardSize)
							/ 2;

					if (playerCellTexture != null
							&& playerCellTexture.drawable != null) {
						playerCellTexture.drawable.setBounds(
								basePos,
								ty,
								basePos + cardSize,
								ty + cardSize);
						playerCellTexture.drawable.draw(canvas);
						if (handicapStones > 0
								&& FrameCursor.isValid(avatars[playerMode])) {
							// Each overlay takes the next index, and the counter is not reset in
							// this method.
							Piece gentaSpriteFrame = obtainFrame(cardViewCount);
							++cardViewCount;
							gentaSpriteFrame.clip = boardRect;

							gentaSpriteFrame.cursor = avatars[playerMode];
							gentaSpriteFrame.setBounds(basePos,
									ty,
									basePos + cardSize,
									ty + cardSize);
							gentaSpriteFrame.visible = true;
						}
					}
					// Written whether or not an image was drawn, so cardBounds always holds this
					// slot. Each cardBounds entry must already be non-null.
					cardBounds[playerMode].left = basePos;
					cardBounds[playerMode].top = ty;
					cardBounds[playerMode].width = cardSize;
					cardBounds[playerMode].height = cardSize;

					// 选中的头像加红框
					if (hitIndex == playerMode) {
						// sizePaint is shared, so its style is set back to FILL after the 2 px
						// outline is drawn outside the avatar.
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(
								0xff,
								0xff,
								0,
								0);
						canvas.drawRect(cardBounds[playerMode].left - 2,
								cardBounds[playerMode].top - 2,
								cardBounds[playerMode].left + cardSize + 2,
								cardBounds[playerMode].top + cardSize + 2,
								sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}

					basePos += cardSize
							+ lineHeights[labelWidth] / 2;
				}

				Paint numPaint = paints[largeTextSize];

				{// 顶部文本信息
					int ty = boardOriginY
							+ boardRect.top
							+ (offsetY - boardRect.top - lineHeights[largeTextSize])
							/ 2;
					numPaint.setColor(buttonRectA.getArgb());

					// Shows the remaining time: bidTotals minus elapsedMs. leftFrame keeps the
					// rectangle this text occupies.
					String s = TimeFormat.formatDuration(
							bidTotals[playerMode]
									- elapsedMs[playerMode]);
					leftFrame.left = basePos;
					leftFrame.width = (int) numPaint.measureText(s) + 1;
					leftFrame.top = ty;
					leftFrame.height = lineHeights[largeTextSize];
					canvas.drawText(
						s,
						basePos,
							leftFrame.top
							+ ascents[largeTextSize], numPaint);
					int countX = leftFrame.width
							+ lineHeights[largeTextSize] / 2
							+ basePos;

					numPaint.setColor(buttonRectB.getArgb());
					int remain = groupLimits[playerMode] - groupLengths[playerMode];
					// A count past the limit shows as 0, never negative.
					if (remain < 0) {
						remain = 0;
					}
					canvas.drawText("" + remain,
							countX,
							leftFrame.top
									+ ascents[largeTextSize],
							numPaint);
					int textX = countX + ((int) numPaint.measureText("" + remain)
							+ lineHeights[labelWidth]);
					int textY;
					if (twoLine) {
						textY = boardOriginY
								+ boardRect.top
								+ (offsetY - boardRect.top - lineHeights[labelWidth] * 2)
								/ 2;
						textX += lineHeights[labelWidth];
					} else {
						textY = boardOriginY
								+ boardRect.top
								+ (offsetY - boardRect.top
										- lineHeights[labelWidth]) / 2;
					}

					int nameX;
					if (cursorType == 1) {// 头像样式
						paint.setColor(buttonRectC.getArgb());
						canvas.drawText("比分：" + (int) elapsed[playerMode],
								textX, ascents[labelWidth] + textY, paint);
						nameX = (int) paint.measureText("比分："
								+ (int) elapsed[playerMode])
								+ lineHeights[labelWidth] + textX;
					} else {
						nameX = textX;
					}

					// 名字右边界, 头像样式下让出步数的位置
					int nameRight = boardOriginX + boardRect.left + boardRect.width;
					if (cursorType == 1) {
						// The move count sits just after the name. It is pushed right so it ends
						// at the board's right edge, but never past 2 px inside boardRect. The
						// name is then clipped 5 px before it.
						nameRight = (int) paint.measureText(players[playerMode].name)
								+ lineHeights[labelWidth] + nameX;
						int moveWidth = (int) paint.measureText("" + moveCount) + 1;
						if (nameRight + moveWidth < boardOriginX + offsetX + boardPixelWidth) {
							nameRight = boardOriginX + offsetX + boardPixelWidth - moveWidth;
						}
						if (nameRight + moveWidth > boardOriginX + boardRect.left + boardRect.width - 2) {
							nameRight = boardOriginX + boardRect.left + boardRect.width - 2 - moveWidth;
						}
						paint.setColor(buttonRectB.getArgb());
						canvas.drawText("" + moveCount, nameRight,
								leftFrame.top + ascents[labelWidth], paint);
						nameRight -= 5;
					}
					// Clips the name at nameRight. The UNION call after the name undoes this.
					canvas.clipRect(boardOriginX + boardRect.left,
							boardOriginY + boardRect.top,
							nameRight,
							boardOriginY + boardRect.top + boardRect.height,
							Region.Op.INTERSECT);

					// 名字过长时截断并加 ".."
					String name = players[playerMode].name;
					int length = name.length();
					// Drops trailing characters until name + ".." fits. If even one character does
					// not fit, only ".." is drawn. An empty name is drawn unchanged.
					if (length > 0 && paint.measureText(name) > nameRight - nameX) {
						while (length > 0
								&& paint.measureText(name + "..") > nameRight - nameX) {
							if (length <= 1) {
								name = "";
								break;
							}
							length--;
							name = name.substring(0, length);
							length = name.length();
						}
						name = name + "..";
					}
					paint.setColor(buttonRectD.getArgb());
					if (!twoLine) {
						canvas.drawText(name, nameX,
								textY + ascents[labelWidth], paint);
					} else {
						canvas.drawText(name, textX,
								textY + lineHeights[labelWidth]
										+ ascents[labelWidth], paint);
					}
					canvas.clipRect(0, 0, screenWidth, screenHeight,
							Region.Op.UNION);
				}

				// Same layout for the bottom row, placed below the board. Here the name is neither
				// truncated nor clipped to a right limit.
				playerMode = currentPlayer;
				basePos = boardOriginX
						+ offsetX + specHeight;
				if (cursorType == 1) {// 头像样式
					BitmapHolder playerCellTexture = null;
					if (!FrameCursor.isEmpty(avatars[playerMode])) {// 头像
						playerCellTexture = avatars[playerMode]
								.currentFrame();
					}
					if (playerCellTexture == null
							|| playerCellTexture.drawable == null) {
						playerCellTexture = TT365.getDicon150();
					}

					int ty2 = boardOriginY
							+ offsetY + boardPixelHeight
							+ (offsetY - boardRect.top - cardSize)
							/ 2;

					if (playerCellTexture != null
							&& playerCellTexture.drawable != null) {
						playerCellTexture.drawable
								.setBounds(
										basePos,
										ty2,
										basePos
												+ cardSize,
										ty2
												+ cardSize);
						playerCellTexture.drawable.draw(canvas);
						if (handicapStones > 0
								&& FrameCursor.isValid(avatars[playerMode])) {
							Piece gentaSpriteFrame = obtainFrame(cardViewCount);
							++cardViewCount;
							gentaSpriteFrame.clip = boardRect;

							gentaSpriteFrame.cursor = avatars[playerMode];
							gentaSpriteFrame
									.setBounds(basePos,
											ty2,
											basePos
													+ cardSize,
											ty2
													+ cardSize);
							gentaSpriteFrame.visible = true;
						}
					}
					cardBounds[playerMode].left = basePos;
					cardBounds[playerMode].top = ty2;
					cardBounds[playerMode].width = cardSize;
					cardBounds[playerMode].height = cardSize;
					if (hitIndex == playerMode) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(
								0xff,
								0xff,
								0,
								0);
						canvas.drawRect(cardBounds[playerMode].left - 2,
								cardBounds[playerMode].top - 2,
								cardBounds[playerMode].left + cardSize + 2,
								cardBounds[playerMode].top
										+ cardSize + 2,
								sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					basePos += cardSize
							+ lineHeights[labelWidth] / 2;
				} // end 头像

				{// 底部文本信息
					int ty = boardOriginY
							+ offsetY + boardPixelHeight
							+ (offsetY - boardRect.top
									- lineHeights[largeTextSize]) / 2;
					numPaint.setColor(buttonRectA.getArgb());

					String s = TimeFormat.formatDuration(
							bidTotals[playerMode]
									- elapsedMs[playerMode]);
					rightFrame.left = basePos;
					rightFrame.width = (int) numPaint.measureText(s) + 1;
					rightFrame.top = ty;
					rightFrame.height = lineHeights[largeTextSize];
					canvas.drawText(s,
							basePos,
							rightFrame.top
									+ ascents[largeTextSize], numPaint);
					int countX = rightFrame.width
							+ lineHeights[largeTextSize] / 2
							+ basePos;

					numPaint.setColor(buttonRectB.getArgb());
					int remain = groupLimits[playerMode] - groupLengths[playerMode];
					if (remain < 0) {
						remain = 0;
					}
					canvas.drawText("" + remain,
							countX,
							rightFrame.top
									+ ascents[largeTextSize],
							numPaint);
					int textX = countX + ((int) numPaint.measureText("" + remain)
							+ lineHeights[labelWidth]);
					int textY;
					if (twoLine) {
						textY = boardOriginY
								+ offsetY + boardPixelHeight
								+ (offsetY - boardRect.top - lineHeights[labelWidth] * 2)
								/ 2;
						textX += lineHeights[labelWidth];
					} else {
						textY = boardOriginY
								+ offsetY + boardPixelHeight
								+ (offsetY - boardRect.top
										- lineHeights[labelWidth]) / 2;
					}

					int nameX;
					if (cursorType == 1) {// 头像样式
						paint.setColor(buttonRectC.getArgb());
						canvas.drawText("比分：" + (int) elapsed[playerMode],
								textX, ascents[labelWidth] + textY, paint);
						nameX = (int) paint.measureText("比分："
								+ (int) elapsed[playerMode])
								+ lineHeights[labelWidth] + textX;
					} else {
						nameX = textX;
					}

					paint.setColor(buttonRectD.getArgb());
					if (!twoLine) {
						canvas.drawText(
							players[playerMode].name,
								nameX,
								textY
										+ ascents[labelWidth], paint);
					} else {
						canvas.drawText(
							players[playerMode].name,
								textX,
								textY
										+ lineHeights[labelWidth]
										+ ascents[labelWidth], paint);
					}
				}
			} else if (cursorMode == 2) {
				// 信息竖排在棋盘右侧
				canvas.clipRect(boardOriginX + offsetX
								+ boardPixelWidth,
						boardOriginY + boardRect.top,
						boardOriginX + boardRect.left
								+ boardRect.width,
						boardOriginY + boardRect.top
								+ boardRect.height,
						Region.Op.INTERSECT);

				Paint paint = paints[labelWidth];
				// This assigns the field, so it stays equal to labelWidth after this frame and
				// mode 1 also draws its large rows at label size.
				largeTextSize = labelWidth;
				int specHeight = lineHeights[labelWidth] - 2;
				int triWidth = specHeight * 2 / 3;

				// 绘制落子方提示箭头
				if (this.playing
						|| this.aiThinking) {
					int notPlayer = (currentPlayer + 1) % 2;
					if (activePlayer == notPlayer) {
						// Top arrow at the board's top edge, held at least 2 px below
						// boardRect.top.
						int ty = boardOriginY + offsetY;
						ty = ty < boardOriginY + boardRect.top + 2 ? boardOriginY
								+ boardRect.top + 2
								: ty;
						int tx = boardOriginX + offsetX + boardPixelWidth;
						drawArrow(canvas,
								lineHeight / 2 + tx,
								ty,
								specHeight,
								triWidth,
								buttonRectB,
								0x01);
					}
					if (activePlayer == currentPlayer) {
						int ty = boardOriginY + offsetY + boardPixelHeight
								+ lineHeight / 2;
						drawArrow(canvas,
								boardOriginX + offsetX + boardPixelWidth,
								triWidth / 2 + ty,
								specHeight,
								triWidth,
								buttonRectB,
								0x04);
					}
				}

				int notCurrent = (currentPlayer + 1) % 2;
				int viewBase = boardOriginY + offsetY + specHeight;

				// 两名玩家信息所需的总高度, 用来限制头像大小
				int specSize = specHeight * 2
						+ lineHeights[labelWidth] / 4 * 2
						+ (leftFrame.height + lineHeights[labelWidth] / 4) * 2
						+ (lineHeights[labelWidth] + lineHeights[labelWidth] / 4) * 2
						+ (lineHeights[labelWidth] + lineHeights[labelWidth] / 4) * 2
						+ (lineHeights[labelWidth] + lineHeights[labelWidth] / 4) * 2
						+ lineHeights[labelWidth];
				int topMargin = (boardPixelHeight - specSize)
						/ 2;

				// Writes the field, so the avatar only shrinks here and never grows back. If
				// topMargin is 15 or less, both avatars are skipped, because the checks below use
				// 15 and 16.
				if (cardSize > topMargin) {
					cardSize = topMargin;
				}

				int textX = boardOriginX + offsetX + boardPixelWidth
						+ lineHeight / 2;

				if (cardSize > 15) {
					BitmapHolder playerCellTexture = null;
					if (!FrameCursor.isEmpty(avatars[notCurrent])) {// 头像
						playerCellTexture = avatars[notCurrent].currentFrame();
					}
					if (playerCellTexture == null
							|| playerCellTexture.drawable == null) {
						playerCellTexture = TT365.getDicon150();
					}

					int tx = textX;

					if (playerCellTexture != null
							&& playerCellTexture.drawable != null) {
						playerCellTexture.drawable
								.setBounds(
										tx,
										viewBase,
										tx + cardSize,
										viewBase + cardSize);
						playerCellTexture.drawable
								.draw(canvas);
						if (handicapStones > 0
								&& FrameCursor.isValid(avatars[notCurrent])) {
							Piece gentaSpriteFrame = obtainFrame(cardViewCount);
							++cardViewCount;
							gentaSpriteFrame.clip = boardRect;

							gentaSpriteFrame.cursor = avatars[notCurrent];
							gentaSpriteFrame
									.setBounds(tx,
											viewBase,
											tx
													+ cardSize,
											viewBase
													+ cardSize);
							gentaSpriteFrame.visible = true;
						}
					}
					cardBounds[notCurrent].left = tx;
					cardBounds[notCurrent].top = viewBase;
					cardBounds[notCurrent].width = cardSize;
					cardBounds[notCurrent].height = cardSize;

					if (hitIndex == notCurrent) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(
										0xff,
										0xff,
										0,
										0);
						canvas.drawRect(
								cardBounds[notCurrent].left - 2,
								cardBounds[notCurrent].top - 2,
								cardBounds[notCurrent].left + cardSize + 2,
								cardBounds[notCurrent].top + cardSize + 2,
								sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}

					viewBase += cardSize + lineHeights[labelWidth] / 4;
				}

				{// 上方玩家, 自上而下排列
					paint.setColor(buttonRectA.getArgb());
					String s = TimeFormat.formatDuration(bidTotals[notCurrent]
							- elapsedMs[notCurrent]);
					leftFrame.width = (int) paint.measureText(s) + 1;
					leftFrame.left = textX;
					leftFrame.top = viewBase;
					leftFrame.height = lineHeights[labelWidth];
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + viewBase, paint);

					// Each row steps down by a line plus a quarter line. With a line height of 20,
					// that is a step of 25 px.
					int countY = leftFrame.height + lineHeights[labelWidth] / 4
							+ viewBase;
					paint.setColor(buttonRectB.getArgb());
					int remain = groupLimits[notCurrent] - groupLengths[notCurrent];
					canvas.drawText("" + (remain < 0 ? 0 : remain),
							textX,
							ascents[labelWidth] + countY, paint);

					int scoreY = lineHeights[labelWidth] + lineHeights[labelWidth] / 4
							+ countY;
					s = String.valueOf(elapsed[notCurrent]) + ": 比分";
					paint.setColor(buttonRectC.getArgb());
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + scoreY, paint);

					int nameY = scoreY + (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					paint.setColor(buttonRectD.getArgb());
					canvas.drawText(players[notCurrent].name,
							textX,
							nameY + ascents[labelWidth], paint);
				}

				// 步数显示在中间
				int moveY = boardOriginY + offsetY
						+ (boardPixelHeight - lineHeights[labelWidth]) / 2;
				paint.setColor(buttonRectB.getArgb());
				canvas.drawText("" + moveCount,
						textX,
						moveY + ascents[labelWidth], paint);

				{// 下方玩家, 自下而上排列
					int bottomY;
					// Same threshold as the top avatar: when it was skipped, the bottom block
					// starts directly above specHeight.
					if (cardSize < 16) {
						bottomY = boardOriginY + offsetY
								+ boardPixelHeight - specHeight;
					} else {
						int ty = boardOriginY + offsetY
								+ boardPixelHeight - specHeight - cardSize;

						BitmapHolder playerCellTexture = null;
						if (!FrameCursor.isEmpty(avatars[currentPlayer])) {// 头像
							playerCellTexture = avatars[currentPlayer].currentFrame();
						}
						if (playerCellTexture == null
								|| playerCellTexture.drawable == null) {
							playerCellTexture = TT365.getDicon150();
						}

						int tx = textX;

						if (playerCellTexture != null
								&& playerCellTexture.drawable != null) {
							playerCellTexture.drawable
									.setBounds(
											tx,
											ty,
											tx + cardSize,
											ty + cardSize);
							playerCellTexture.drawable
									.draw(canvas);
							if (handicapStones > 0
									&& FrameCursor.isValid(avatars[currentPlayer])) {
								Piece gentaSpriteFrame = obtainFrame(cardViewCount);
								++cardViewCount;
								gentaSpriteFrame.clip = boardRect;

								gentaSpriteFrame.cursor = avatars[currentPlayer];
								gentaSpriteFrame
										.setBounds(tx,
												ty,
												tx
														+ cardSize,
												ty
														+ cardSize);
								gentaSpriteFrame.visible = true;
							}
						}
						cardBounds[currentPlayer].left = tx;
						cardBounds[currentPlayer].top = ty;
						cardBounds[currentPlayer].width = cardSize;
						cardBounds[currentPlayer].height = cardSize;

						if (hitIndex == currentPlayer) {
							sizePaint.setStyle(Paint.Style.STROKE);
							sizePaint.setARGB(
											0xff,
											0xff,
											0,
											0);
							canvas.drawRect(
									cardBounds[currentPlayer].left - 2,
									cardBounds[currentPlayer].top - 2,
									cardBounds[currentPlayer].left + cardSize + 2,
									cardBounds[currentPlayer].top + cardSize + 2,
									sizePaint);
							sizePaint.setStyle(Paint.Style.FILL);
						}

						bottomY = ty - lineHeights[labelWidth] / 4;
					}

					paint.setColor(buttonRectA.getArgb());
					String s = TimeFormat.formatDuration(bidTotals[currentPlayer]
							- elapsedMs[currentPlayer]);
					rightFrame.width = (int) paint.measureText(s) + 1;
					rightFrame.left = textX;
					rightFrame.height = lineHeights[labelWidth];
					// leftFrame.height was set to the label line height above, so the time row
					// ends at bottomY.
					int timeY = bottomY - leftFrame.height;
					rightFrame.top = timeY;
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + timeY, paint);

					// The bottom block stacks upward in reverse order: time, count, score, name.
					int countY = timeY - (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					paint.setColor(buttonRectB.getArgb());
					int remain = groupLimits[currentPlayer] - groupLengths[currentPlayer];
					canvas.drawText("" + (remain < 0 ? 0 : remain),
							textX,
							ascents[labelWidth] + countY, paint);

					int scoreY = countY - (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					s = String.valueOf(elapsed[currentPlayer]) + ": 比分";
					paint.setColor(buttonRectC.getArgb());
					canvas.drawText(s,
							textX,
							ascents[labelWidth] + scoreY, paint);

					int nameY = scoreY - (lineHeights[labelWidth] + lineHeights[labelWidth] / 4);
					paint.setColor(buttonRectD.getArgb());
					canvas.drawText(players[currentPlayer].name,
							textX,
							nameY + ascents[labelWidth], paint);
				}
				canvas.clipRect(0, 0, screenWidth, screenHeight,
						Region.Op.UNION);
			}
		}
	}

}
