package com.tt365.chess3;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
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
import com.tt365.effect.Piece;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import java.util.ArrayList;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener,
		Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost,
		ScrollListener, PanelListener, Runnable {

	public int boardLeft, boardTop, boardWidth, boardHeight;

	byte headLevel;

	public int cellSize = 22;

	public byte myDirection = 1;

	public boolean active = false;

	public ArrayList history = new ArrayList<>();

	int beforeS = -1;

	boolean reversed = true;

	byte turnSide = 1;

	public Book[] players = new Book[2];

	short[] scores = new short[2];// 比赛得分
	int[] timeLeft = new int[2];
	int[] counts = new int[2];
	/**
	 * Subtracted from counts before display.
	 */
	int[] baseCounts = new int[2];
	boolean analysing = false;
	int[] elapsedMs = new int[2];

	short lastTime = 0;

	public FrameCursor[] boardImages = new FrameCursor[2];
	/**
	 * Icon hit areas, indexed by side.
	 */
	public HitBox[] buttons = new HitBox[2];

	public int iconSize = 60;

	/**
	 * The side whose icon gets a red outline. -1 outlines none.
	 */
	public int hitIndex = -1;
	public Rect2 redPaintSet = new Rect2();
	public Rect2 blackPaintSet = new Rect2();

	public Rect2 squareRect = new Rect2();

	public byte viewMode = 0;
	public byte iconMode = 0;

	public int labelSize = 2;
	public int clockSize = 3;
	public BitmapHolder background2;
	public boolean dirty;
	public int boardOffsetX;
	public int boardOffsetY;

	public ArgbColor buttonUp;
	public ArgbColor buttonDown;
	public ArgbColor buttonLeft;
	public ArgbColor buttonRight;
	public boolean fullScreen;
	public int pendingCount;
	public byte animLevel;

	// Draws the board background and the two player panels: icons, clocks, move counts, scores and names.
	private void drawBoard2(Canvas canvas) {

		// The background is reloaded when it is missing or marked dirty. The main view's boardLeft
		// is reset only if the load produced a holder.
		if (background2 == null || dirty) {
			loadBackground();
			if (background2 != null) {
				TT365.mainView.boardLeft = 0;
			}
		}

		// With no bitmap the area is filled with solid dark green instead of tiling.
		if (background2 == null || background2.bitmap == null) {
			sizePaint.setARGB(255, 0, 64, 0);
			if (fullScreen) {
				// The clip is widened to the whole screen first so the fill below topOffset is not
				// cut off by an earlier clip.
				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
				canvas.drawRect(0, TT365.topOffset, screenWidth, screenHeight, sizePaint);
			} else {
				canvas.drawRect(squareRect.left, squareRect.top, squareRect.left + squareRect.width, squareRect.top
						+ squareRect.height, sizePaint);
			}
		} else {
			ColorMatrixColorFilter filter = null;
			// brightens (mode 1) or darkens the background by the given percentage
			if (boardOffsetX != 0 && boardOffsetY != 0) {
				ColorMatrix matrix = new ColorMatrix();
				float v = 1.0f;
				if (boardOffsetX == 1) {
					v += (float) boardOffsetY / 100.0f;
				} else {
					v -= (float) boardOffsetY / 100.0f;
				}
				// The matrix scales R, G and B by v and leaves alpha alone. E.g. boardOffsetY 20
				// gives 1.2 when boardOffsetX is 1 and 0.8 for any other nonzero value.
				matrix.set(new float[] { v, 0, 0, 0, 0, 0, v, 0, 0, 0, 0, 0, v, 0, 0, 0, 0, 0, 1, 0 });
				filter = new ColorMatrixColorFilter(matrix);
			}
			if (fullScreen) {
				TT365.drawTiled(canvas, background2, 0, TT365.topOffset, screenWidth, screenHeight - TT365.topOffset, filter);
			} else {
				TT365.drawTiled(canvas, background2, squareRect.left, squareRect.top, squareRect.width, squareRect.height,
						filter);
			}
		}

		drawBoard(canvas);

		// UNION widens whatever clip drawBoard left, so the panels outside the board can be drawn.
		canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);

		if (sizeLevel >= 3 && viewMode > 0) {

			if (iconMode == 3) {

				// Maps side 1 to 0 and 0 to 1, which gives the opponent's index. The opponent is
				// drawn at the top and myDirection at the bottom, so myDirection must be 0 or 1
				// for the two-element arrays.
				byte s = (byte) ((myDirection + 1) % 2);

				int left = squareRect.left + (boardLeft - squareRect.left - iconSize) / 2;

				int top = boardTop;

				BitmapHolder wood2 = null;
				if (!FrameCursor.isEmpty(boardImages[s])) {
					wood2 = boardImages[s].currentFrame();
					if (animLevel > 0 && FrameCursor.isValid(boardImages[s])) {
						// Each animated icon drawn in this pass takes the next Piece slot.
						// pendingCount is only incremented here, never reset.
						Piece effect = obtainFrame(pendingCount);
						pendingCount++;
						effect.area = squareRect;
						effect.frames = boardImages[s];
						effect.setBounds(left, top, left + iconSize, top + iconSize);
						effect.visible = true;
					}
				}
				if (wood2 == null || wood2.drawable == null) {
					wood2 = TT365.getDicon150();
				}
				if (wood2 != null && wood2.drawable != null) {
					wood2.drawable.setBounds(left, top, left + iconSize, top + iconSize);
					wood2.drawable.draw(canvas);
				}
				// buttons[s] is the icon's hit area for touch tests. It is only written when the
				// icon is drawn, so otherwise it keeps its earlier bounds.
				buttons[s].left = left;
				buttons[s].top = top;
				buttons[s].width = iconSize;
				buttons[s].height = iconSize;


				if (hitIndex == s) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
							buttons[s].top + iconSize + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);

				}


				// Picks the font index at which a sample score label fits the left margin less
				// 10px of padding.
				int mySize = fitTextIndex("比分：10", boardLeft - squareRect.left - 10, 1);

				// the largest font index allowed for this screen size
				int maxIndex;
				// Only when both sides are under a threshold does a smaller cap apply. E.g.
				// 1280x720 counts as huge because the width is 1024 or more, and 700x500 counts as
				// medium.
				if (screenWidth < 1024 && screenHeight < 1024) {
					if (screenWidth < 800 && screenHeight < 800) {
						if (screenWidth < 600 && screenHeight < 600) {
							maxIndex = maxFontIndexSmall;
						} else {
							maxIndex = maxFontIndexMedium;
						}
					} else {
						maxIndex = maxFontIndexLarge;
					}
				} else {
					maxIndex = maxFontIndexHuge;
				}
				if (mySize >= maxIndex) {
					mySize = maxIndex;
				}

				Paint paint = paints[mySize];

				paint.setColor(buttonLeft.getArgb());

				String str = "比分：" + this.scores[s];
				int wi = ((int) paint.measureText(str) + 1);

				int myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;

				// If the labelled score would run past 2px before the board, only the number is
				// drawn.
				if (wi + myLeft > boardLeft - 2) {
					str = "" + scores[s];
					wi = ((int) paint.measureText(str) + 1);

					myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;
				}

				// Adding ascents moves the top edge to the baseline drawText expects. The score
				// sits 5px below the icon.
				canvas.drawText(str, myLeft, top + iconSize + 5 + ascents[mySize], paint);


				s = myDirection;


				left = squareRect.left + (boardLeft - squareRect.left - iconSize) / 2;
				top = boardTop + boardHeight - iconSize;

				wood2 = null;
				if (!FrameCursor.isEmpty(boardImages[s])) {
					wood2 = boardImages[s].currentFrame();
					if (animLevel > 0 && FrameCursor.isValid(boardImages[s])) {
						Piece effect = obtainFrame(pendingCount);
						pendingCount++;
						effect.area = squareRect;
						effect.frames = boardImages[s];
						effect.setBounds(left, top, left + iconSize, top + iconSize);
						effect.visible = true;
					}
				}
				if (wood2 == null || wood2.drawable == null) {
					wood2 = TT365.getDicon150();
				}
				if (wood2 != null && wood2.drawable != null) {
					wood2.drawable.setBounds(left, top, left + iconSize, top + iconSize);
					wood2.drawable.draw(canvas);
				}
				buttons[s].left = left;
				buttons[s].top = top;
				buttons[s].width = iconSize;
				buttons[s].height = iconSize;

				if (hitIndex == s) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
							buttons[s].top + iconSize + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);

				}
				
				paint.setColor(buttonLeft.getArgb());

				str = "比分：" + this.scores[s];
				wi = ((int) paint.measureText(str) + 1);

				myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;

				if (wi + myLeft > boardLeft - 2) {
					str = "" + scores[s];
					wi = ((int) paint.measureText(str) + 1);

					myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;
				}
				// The player's own score goes above their icon, with a 4px gap.
				canvas.drawText(str, myLeft, top - 4 - lineHeights[mySize] + ascents[mySize], paint);

				paint.setColor(buttonDown.getArgb());

				str = "回合：" + this.lastTime;
				wi = 1 + (int) paint.measureText(str);
				myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;

				if (wi + myLeft > boardLeft - 2) {
					str = "" + this.lastTime;
					wi = 1 + (int) paint.measureText(str);
					myLeft = squareRect.left + (boardLeft - squareRect.left - wi) / 2;
				}
				// The round count is centred vertically in the whole area.
				canvas.drawText(str, myLeft, squareRect.top + (squareRect.height - lineHeights[mySize]) / 2
						+ ascents[mySize], paint);

			}

			if (viewMode == 1) {

				boolean small = false;

				// ah is the height of the strip above the board. Two lines plus 10px of padding
				// must fit before the name moves to a second line.
				int ah = boardTop - squareRect.top;

				if (ah >= 2 * lineHeights[labelSize] + 10) {
					small = true;
				}

				int mySize = labelSize;

				Paint paint = paints[mySize];

				// The arrow size is the line height capped at ah - 10, then raised to 9, or to ah
				// if the strip is under 9. E.g. line height 24 and ah 20 give 10, and the arrow's
				// other side is 6.
				int siz2 = lineHeights[mySize];
				if (siz2 > ah - 10)
					siz2 = ah - 10;

				if (siz2 < 9) {
					if (ah < 9)
						siz2 = ah;
					else
						siz2 = 9;
				}
				int exi = siz2 * 2 / 3;

				// A turn arrow is drawn only during a game or analysis, and only beside the side
				// whose turn it is.
				if (active || analysing) {
					byte s = (byte) ((myDirection + 1) % 2);

					if (turnSide == s) {
						int myY = (boardTop + squareRect.top) / 2;

						int startX = boardLeft;
						if (startX < squareRect.left + 2)
							startX = squareRect.left + 2;

						drawArrow(canvas, startX, myY, exi, siz2, buttonDown, 2);
					}

					s = myDirection;

					if (turnSide == s) {
						// This is the midpoint of the strip below the board.
						int myY = (squareRect.top + squareRect.height + boardTop + boardHeight) / 2;

						int startX = boardLeft;
						if (startX < squareRect.left + 2)
							startX = squareRect.left + 2;

						drawArrow(canvas, startX, myY, exi, siz2, buttonDown, 2);
					}
				}

				byte s = (byte) ((myDirection + 1) % 2);

				int startX = boardLeft + siz2;

				if (iconMode == 1) {

					int top = squareRect.top + (boardTop - squareRect.top - iconSize) / 2;
					BitmapHolder wood2 = null;
					if (!FrameCursor.isEmpty(boardImages[s])) {
						wood2 = boardImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(boardImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.area = squareRect;
							effect.frames = boardImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.visible = true;
						}
					}
					if (wood2 == null || wood2.drawable == null) {
						wood2 = TT365.getDicon150();
					}
					if (wood2 != null && wood2.drawable != null) {
						wood2.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						wood2.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;


					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}

					startX += iconSize + lineHeights[mySize] / 2;
				}

				Paint clockPaint = paints[clockSize];
				int myTop = squareRect.top + (boardTop - squareRect.top - lineHeights[clockSize]) / 2;

				String str;

				clockPaint.setColor(buttonUp.getArgb());

				// The shown clock is the allowance minus the time used. It can go below zero.
				str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);

				// Records the top clock's text bounds for this pass. blackPaintSet holds the
				// bottom one.
				redPaintSet.left = startX;
				redPaintSet.width = 1 + (int) clockPaint.measureText(str);
				redPaintSet.top = myTop;
				redPaintSet.height = lineHeights[clockSize];

				canvas.drawText(str, startX, redPaintSet.top + ascents[clockSize], clockPaint);

				startX += redPaintSet.width + lineHeights[clockSize] / 2;

				clockPaint.setColor(buttonDown.getArgb());

				// The count is shown relative to baseCounts and clamped so it never goes below 0.
				int count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				canvas.drawText(str, startX, redPaintSet.top + ascents[clockSize], clockPaint);

				startX += ((int) clockPaint.measureText(str) + lineHeights[mySize]);

				int oneLine = squareRect.top
						+ (boardTop - squareRect.top - lineHeights[mySize]) / 2;

				// with room for two lines the name goes on the second line
				if (small) {
					oneLine = squareRect.top
							+ (boardTop - squareRect.top - 2 * lineHeights[mySize]) / 2;
					startX += lineHeights[mySize];
				}

				int nameX = startX;

				if (iconMode == 1) {

					paint.setColor(buttonLeft.getArgb());

					canvas.drawText("比分：" + this.scores[s], startX, oneLine + ascents[mySize], paint);

					nameX = (int) paint.measureText("比分：" + this.scores[s]) + lineHeights[mySize] + startX;

				}

				// The name's clip edge defaults to the right edge of squareRect.
				int wi = squareRect.left + squareRect.width;

				if (iconMode == 1) {

					// The round number is placed after the name and pushed right to line up with
					// the board's right edge, but it is kept at least 2px inside squareRect.
					wi = nameX + ((int) paint.measureText(players[s].title) + lineHeights[mySize]);

					str = "" + (int) lastTime;
					int exLeft = wi + (1 + (int) paint.measureText(str));

					if (exLeft < boardLeft + boardWidth) {
						wi += (boardLeft + boardWidth - exLeft);
					}

					if (wi + 1 + (int) paint.measureText(str) > squareRect.left + squareRect.width - 2) {
						wi = (squareRect.left + squareRect.width - 2 - (1 + (int) paint.measureText(str)));
					}
					paint.setColor(buttonDown.getArgb());
					canvas.drawText(str, wi, redPaintSet.top + ascents[mySize], paint);
					// This leaves a 5px gap so the clipped name stops short of the round number.
					wi -= 5;
				}

				// This limits the name to the space left of the round number. The UNION clip after
				// the name restores the full screen.
				canvas.clipRect(squareRect.left, squareRect.top, wi, squareRect.top + squareRect.height, Region.Op.INTERSECT);

				str = players[s].title;

				// shorten the name with ".." until it fits
				if (str.length() > 0 && paint.measureText(str) > wi - nameX) {
					// One character is dropped at a time until text plus ".." fits. If only one
					// character is left it is cleared, so just ".." is drawn.
					while (str.length() > 0
							&& (paint.measureText(str + "..") > (wi - nameX))) {
						int len = str.length();
						if (len <= 1) {
							str = "";
							break;
						}
						str = str.substring(0, len - 1);

					}

					str += "..";
				}

				paint.setColor(buttonRight.getArgb());

				if (!small) {
					canvas.drawText(str, nameX, oneLine + ascents[mySize], paint);
				} else {
					canvas.drawText(str, startX, oneLine + lineHeights[mySize] + ascents[mySize], paint);
				}

				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);

				s = myDirection;

				startX = boardLeft + siz2;

				if (iconMode == 1) {

					int top = (squareRect.top + squareRect.height + boardTop + boardHeight - iconSize) / 2;
					BitmapHolder wood2 = null;
					if (!FrameCursor.isEmpty(boardImages[s])) {
						wood2 = boardImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(boardImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.area = squareRect;
							effect.frames = boardImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.visible = true;
						}
					}
					if (wood2 == null || wood2.drawable == null) {
						wood2 = TT365.getDicon150();
					}
					if (wood2 != null && wood2.drawable != null) {
						wood2.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						wood2.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;
					
					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}


					startX += iconSize + lineHeights[mySize] / 2;
				}

				myTop = (squareRect.top + squareRect.height + boardTop + boardHeight - lineHeights[clockSize]) / 2;

				clockPaint.setColor(buttonUp.getArgb());

				str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);

				blackPaintSet.left = startX;
				blackPaintSet.width = 1 + (int) clockPaint.measureText(str);
				blackPaintSet.top = myTop;
				blackPaintSet.height = lineHeights[clockSize];

				canvas.drawText(str, startX, blackPaintSet.top + ascents[clockSize], clockPaint);

				startX += (blackPaintSet.width + lineHeights[clockSize] / 2);

				clockPaint.setColor(buttonDown.getArgb());

				count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				canvas.drawText(str, startX, blackPaintSet.top + ascents[clockSize], clockPaint);

				startX += ((int) paint.measureText(str) + lineHeights[mySize]);

				oneLine = (squareRect.top + squareRect.height + boardTop + boardHeight - lineHeights[mySize]) / 2;

				if (small) {
					oneLine = (squareRect.top + squareRect.height + boardTop + boardHeight - 2 * lineHeights[mySize]) / 2;
					startX += lineHeights[mySize];
				}

				nameX = startX;

				if (iconMode == 1) {

					paint.setColor(buttonLeft.getArgb());

					canvas.drawText("比分：" + this.scores[s], startX, oneLine + ascents[mySize], paint);

					nameX = (int) paint.measureText("比分：" + this.scores[s]) + lineHeights[mySize] + startX;

				}

				paint.setColor(buttonRight.getArgb());

				str = players[s].title;

				if (!small) {
					canvas.drawText(str, nameX, oneLine + ascents[mySize], paint);
				} else {
					canvas.drawText(str, startX, oneLine + lineHeights[mySize] + ascents[mySize], paint);
				}
			} else if (viewMode == 2) {

				canvas.clipRect(boardLeft + boardWidth, squareRect.top, squareRect.left + squareRect.width, squareRect.top
						+ squareRect.height, Region.Op.INTERSECT);

				// The width of the panel to the right of the board.
				int siz = squareRect.left + squareRect.width - boardLeft - boardWidth;

				Paint paint = paints[labelSize];
				// the side panel draws its clocks in the label font
				clockSize = labelSize;

				int mySize = clockSize;

				int siz2 = lineHeights[mySize]-2;
				if (siz2 > siz - 10)
					siz2 = siz - 10;

				if (siz2 < 9) {
					if (siz < 9)
						siz2 = siz;
					else
						siz2 = 9;
				}

				// The arrow is never smaller than 5px, even if the panel is narrower.
				if (siz2 < 5)
					siz2 = 5;

				int exi = siz2 * 2 / 3;

				if (active || analysing) {
					byte s = (byte) ((myDirection + 1) % 2);

					if (turnSide == s) {
						int myY = boardTop;
						if (myY < squareRect.top + 2)
							myY = squareRect.top + 2;
						int startX = (squareRect.left + squareRect.width + boardLeft + boardWidth) / 2;

						drawArrow(canvas, startX, myY, siz2, exi, buttonDown, 1);
					}

					s = myDirection;

					if (turnSide == s) {
						int myY = (boardTop + boardHeight);
						if (myY > squareRect.top + squareRect.height - 3)
							myY = squareRect.top + squareRect.height - 3;

						// Moves the arrow up by its height so it ends inside the area.
						myY -= exi;

						int startX = (squareRect.left + squareRect.width + boardLeft + boardWidth) / 2;

						drawArrow(canvas, startX, myY, siz2, exi, buttonDown, 4);
					}
				}

				byte s = (byte) ((myDirection + 1) % 2);

				int top = boardTop + siz2;

				// height taken by the text lines of both players, used to limit the icon size
				int all = siz2 * 2 + lineHeights[mySize] / 4 * 2 + (redPaintSet.height + lineHeights[mySize] / 4) * 2
						+ (lineHeights[mySize] + lineHeights[mySize] / 4) * 2 + (lineHeights[mySize] + lineHeights[mySize] / 4) * 2
						+ (lineHeights[mySize] + lineHeights[mySize] / 4) * 2 + lineHeights[mySize];

				// Half of the height left after both players' text, so each icon fits in its
				// share. The result is kept in iconSize and only ever lowered here. E.g.
				// boardHeight 400 and all 280 give 60. If the text needs more than boardHeight,
				// the result is negative and no icon is drawn.
				int freeY = (boardHeight - all) / 2;
				if (iconSize > freeY)
					iconSize = freeY;

				int startX;

				// For an int, iconSize > 15 is the same test as !(iconSize < 16) at the bottom
				// panel, so both players either get an icon or both don't.
				if (iconSize > 15) {

					startX = (squareRect.left + squareRect.width + boardLeft + boardWidth - iconSize) / 2;
					BitmapHolder wood2 = null;
					if (!FrameCursor.isEmpty(boardImages[s])) {
						wood2 = boardImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(boardImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.area = squareRect;
							effect.frames = boardImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.visible = true;
						}
					}
					if (wood2 == null || wood2.drawable == null) {
						wood2 = TT365.getDicon150();
					}
					if (wood2 != null && wood2.drawable != null) {
						wood2.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						wood2.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;
					
					

					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}


					top += iconSize + lineHeights[mySize] / 4;
				}

				paint.setColor(buttonUp.getArgb());

				String str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);
				redPaintSet.width = (int) paint.measureText(str) + 1;

				// The clock is centred in the side panel but kept 3px from its right edge.
				int wi = (boardLeft + boardWidth) + (siz - redPaintSet.width) / 2;

				if (wi + redPaintSet.width > squareRect.left + squareRect.width - 3)
					wi = squareRect.left + squareRect.width - 3 - redPaintSet.width;

				redPaintSet.left = wi;
				redPaintSet.top = top;
				redPaintSet.height = lineHeights[mySize];

				canvas.drawText(str, wi, redPaintSet.top + ascents[mySize], paint);

				top += (redPaintSet.height + lineHeights[mySize] / 4);

				paint.setColor(buttonDown.getArgb());

				int count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;
				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top += (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(buttonLeft.getArgb());

				str = String.valueOf(this.scores[s]) + ": 比分";

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;
				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top += (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(buttonRight.getArgb());

				str = players[s].title;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				str = "" + (int) this.lastTime;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;

				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				// The round count is centred vertically on the whole area rather than following
				// the stack.
				top = squareRect.top + (squareRect.height - lineHeights[mySize]) / 2;

				paint.setColor(buttonDown.getArgb());

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				s = myDirection;

				if (iconSize < 16) {
					// Without an icon, the bottom stack starts right at the board bottom minus the
					// arrow size.
					top = boardTop + boardHeight - siz2;
				} else {

					startX = (squareRect.left + squareRect.width + boardLeft + boardWidth - iconSize) / 2;
					top = boardTop + boardHeight - siz2 - iconSize;

					BitmapHolder wood2 = null;
					if (!FrameCursor.isEmpty(boardImages[s])) {
						wood2 = boardImages[s].currentFrame();
						if (animLevel > 0 && FrameCursor.isValid(boardImages[s])) {
							Piece effect = obtainFrame(pendingCount);
							pendingCount++;
							effect.area = squareRect;
							effect.frames = boardImages[s];
							effect.setBounds(startX, top, startX + iconSize, top + iconSize);
							effect.visible = true;
						}
					}
					if (wood2 == null || wood2.drawable == null) {
						wood2 = TT365.getDicon150();
					}
					if (wood2 != null && wood2.drawable != null) {
						wood2.drawable.setBounds(startX, top, startX + iconSize, top + iconSize);
						wood2.drawable.draw(canvas);
					}
					buttons[s].left = startX;
					buttons[s].top = top;
					buttons[s].width = iconSize;
					buttons[s].height = iconSize;

					if (hitIndex == s) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(buttons[s].left - 2, buttons[s].top - 2, buttons[s].left + iconSize + 2,
								buttons[s].top + iconSize + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);

					}

					top -= lineHeights[mySize] / 4;

				}

				paint.setColor(buttonUp.getArgb());

				str = TimeFormat.formatDuration(timeLeft[s] - elapsedMs[s]);
				blackPaintSet.width = (int) paint.measureText(str) + 1;

				wi = (boardLeft + boardWidth) + (siz - redPaintSet.width) / 2;

				if (wi + blackPaintSet.width > squareRect.left + squareRect.width - 3)
					wi = (squareRect.left + squareRect.width - 3 - blackPaintSet.width);

				blackPaintSet.left = wi;
				blackPaintSet.height = lineHeights[mySize];
				// The bottom panel is built from the board bottom upward, so top is lowered before
				// each line is drawn.
				blackPaintSet.top = top -= redPaintSet.height;

				canvas.drawText(str, wi, blackPaintSet.top + ascents[mySize], paint);

				top -= (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(buttonDown.getArgb());
				count = counts[s] - baseCounts[s];
				if (count < 0)
					count = 0;
				str = "" + count;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top -= (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(buttonLeft.getArgb());

				str = String.valueOf(this.scores[s]) + ": 比分";

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;
				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;
				canvas.drawText(str, wi, top + ascents[mySize], paint);

				top -= (lineHeights[mySize] + lineHeights[mySize] / 4);

				paint.setColor(buttonRight.getArgb());

				str = players[s].title;

				wi = (boardLeft + boardWidth) + (siz - (int) paint.measureText(str)) / 2;

				if (wi < boardLeft + boardWidth + 2)
					wi = boardLeft + boardWidth + 2;

				canvas.drawText(str, wi, top + ascents[mySize], paint);

				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);

			}

		}
	}
}
