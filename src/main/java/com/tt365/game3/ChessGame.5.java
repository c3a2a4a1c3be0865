package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.Player;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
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

/**
 * Every per-side array has slots 0 and 1. currentSide picks the slot drawn at the bottom or lower
 * column, and the other slot is drawn on top.
 */
public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
	 public int boardX, boardY, moveCount, clockHeight, gridSize = 22, gridMargin = 15;
	 public int moveCount2 = 0;
	 boolean useChess = false;
	 public byte currentSide = 0;
	 public boolean clockRunning = false;
	 boolean soundNotice = false;
	 Thread worker = null;
	 public byte activeSide = -1;
	 public Player[] players = new Player[2];
	 public short[] scores = new short[2];
	 int[] animRow = new int[2], animCol = new int[2], animStep = new int[2];
	 boolean autoMark = false;
	 int[] animFrom = new int[2];
	 public FrameCursor[] avatars = new FrameCursor[2];
	 public HitBox[] hitRects = new HitBox[2];
	 /**
	  * Avatar edge length in pixels. Layout 2 may lower it.
	  */
	 public int frameRate = 60;
	 public int bgIndex = -1;
	 public Frame colorBlack = new Frame(), colorWhite = new Frame(), boardRect = new Frame();
	 public byte layoutMode = 0, iconMode = 0;
	 public int minLevel = 2, fontIndex = 3;
	 public BitmapHolder background;
	 public boolean backgroundDirty;
	 public int backgroundMode, backgroundValue;
	 public ArgbColor timerA, timerB, timerC, timerD;
	 public int overlayIndex;
	 public byte avatarAnimation;

	private void drawBoard2(final Canvas canvas) {
		if(background == null || backgroundDirty) {
			loadBackground();
			if(background!=null) {
				// Once a background bitmap exists, the main view's margin is set to 0.
				TT365.mainView.margin = 0;
			}
		}
		if(background != null && background.bitmap != null) {
			ColorMatrixColorFilter cmff = null;
			if(backgroundMode != 0 && backgroundValue != 0) {
				// scale the RGB channels: mode 1 brightens, any other mode darkens
				final float[] arrayOfFloat = { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
				// A value of 20 gives a factor of 1.2 in mode 1 and 0.8 in any other mode. Only
				// the three RGB diagonal entries change, so alpha is left as it is.
				final float k = backgroundMode == 1 ? 1.0f + backgroundValue / 100.0f : 1.0f - backgroundValue / 100.0f;
				arrayOfFloat[0] = k;
				arrayOfFloat[6] = k;
				arrayOfFloat[12] = k;
				final ColorMatrix cma = new ColorMatrix();
				cma.set(arrayOfFloat);
				cmff = new ColorMatrixColorFilter(cma);
			}
			TT365.tiled(canvas, background, boardRect.left, boardRect.top, boardRect.width, boardRect.height, cmff);
		} else {
			sizePaint.setARGB(255, 0, 64, 0);
			canvas.drawRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, sizePaint);
		}
		drawBoard(canvas);
		// Region.Op.UNION with the full screen widens the clip back out after drawBoard, so the
		// player panels can draw outside the board. The same call undoes each INTERSECT clip
		// below.
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
		if(sizeLevel>=3 && layoutMode>0) {
			if(iconMode == 3) {
				// opponent avatar and score above, own avatar and score below, round in the middle
				byte ss = (byte) ((currentSide + 1) % 2);
				// Centre the avatar in the gap left of the board. Example: boardRect.left 0,
				// boardX 200, frameRate 60 gives ix 70.
				int ix = boardRect.left + (boardX - boardRect.left - frameRate) / 2;
				int iy = boardY;
				BitmapHolder bh = null;
				if(!FrameCursor.isEmpty(avatars[ss])) {
					bh = avatars[ss].currentFrame();
				}
				if(bh == null || bh.drawable == null) {
					bh = TT365.getDicon150();
				}
				if(bh != null && bh.drawable != null) {
					bh.drawable.setBounds(ix, iy, ix + frameRate, iy + frameRate);
					bh.drawable.draw(canvas);
					if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss])) {
						// Each animated avatar takes the next overlay slot in draw order. The
						// static drawable is still drawn underneath it.
						final Piece p2 = overlayAt(overlayIndex);
						overlayIndex++;
						p2.area = boardRect;
						p2.frames = avatars[ss];
						p2.setBounds(ix, iy, ix + frameRate, iy + frameRate);
						p2.circle = true;
					}
				}
				// The hit box is updated even when no drawable was found, so touches follow the
				// layout.
				hitRects[ss].left = ix;
				hitRects[ss].top = iy;
				hitRects[ss].width = frameRate;
				hitRects[ss].height = frameRate;
				// The side equal to bgIndex gets a red outline 2 px outside its avatar.
				if(bgIndex == ss) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(hitRects[ss].left - 2, hitRects[ss].top - 2, hitRects[ss].left + frameRate + 2, hitRects[ss].top + frameRate + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
				}

				// Pick the largest font at which a two-digit score label fits the gap left of the
				// board, minus 10 px. It is then capped by screen size.
				int k = fitTextIndex("比分：10", boardX - boardRect.left - 10, 1);
				// The font cap goes up a step once either screen side reaches 600, 800 or 1024.
				// All three must be below 600 for indexBelow1.
				final int idx3 = (screenWidth < 1024 && screenHeight < 1024) ? ((screenWidth < 800 && screenHeight < 800) ? ((screenWidth < 600 && screenHeight < 600) ? indexBelow1 : indexBelow2) : indexBelow3) : indexBelow4;
				if(k >= idx3) {
					k = idx3;
				}
				Paint paint = paints[k];
				paint.setColor(timerC.toArgb());
				final String text = "比分：" + scores[ss];
				final int textWidth = (int) paint.measureText(text) + 1;
				int textStartX = boardRect.left + (boardX - boardRect.left - textWidth) / 2;
				String text2;
				// If the labelled score would cross boardX - 2, only the number is drawn, centred
				// again.
				if (textWidth + textStartX > boardX - 2) {
					text2 = "" + scores[ss];
					final int textWidth2 = (int) paint.measureText(text2) + 1;
					textStartX = boardRect.left + (boardX - boardRect.left - textWidth2) / 2;
				}
				else {
					text2 = text;
				}
				canvas.drawText(text2, textStartX, iy + frameRate + 5 + ascents[k], paint);
				ss = currentSide;
				ix = boardRect.left + (boardX - boardRect.left - frameRate) / 2;
				// The own avatar's bottom lines up with boardY + clockHeight.
				iy = boardY + clockHeight - frameRate;
				bh = null;
				if(!FrameCursor.isEmpty(avatars[ss])) {
					bh = avatars[ss].currentFrame();
				}
				if(bh == null || bh.drawable == null) {
					bh = TT365.getDicon150();
				}
				if(bh != null && bh.drawable != null) {
					bh.drawable.setBounds(ix, iy, ix + frameRate, iy + frameRate);
					bh.drawable.draw(canvas);
					if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss])) {
						final Piece p2 = overlayAt(overlayIndex);
						overlayIndex++;
						p2.area = boardRect;
						p2.frames = avatars[ss];
						p2.setBounds(ix, iy, ix + frameRate, iy + frameRate);
						p2.circle = true;
					}
				}
				hitRects[ss].left = ix;
				hitRects[ss].top = iy;
				hitRects[ss].width = frameRate;
				hitRects[ss].height = frameRate;
				if(bgIndex == ss) {
					sizePaint.setStyle(Paint.Style.STROKE);
					sizePaint.setARGB(255, 255, 0, 0);
					canvas.drawRect(hitRects[ss].left - 2, hitRects[ss].top - 2, hitRects[ss].left + frameRate + 2, hitRects[ss].top + frameRate + 2, sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
				}

				// The same paint and font index k from the opponent's label are reused, so both
				// scores and the round share one size.
				paint.setColor(timerC.toArgb());
				String text2_1 = "比分：" + scores[ss];
				final int textWidth2_1 = (int) paint.measureText(text2_1) + 1;
				int textStartX2 = boardRect.left + (boardX - boardRect.left - textWidth2_1) / 2;
				String text3_1;
				if (textWidth2_1 + textStartX2 > boardX - 2) {
					text3_1 = "" + scores[ss];
					final int textWidth3_1 = (int) paint.measureText(text3_1) + 1;
					textStartX2 = boardRect.left + (boardX - boardRect.left - textWidth3_1) / 2;
				}
				else {
					text3_1 = text2_1;
				}
				// The own score sits 4 px above the own avatar, while the opponent's sits 5 px
				// below theirs.
				canvas.drawText(text3_1, textStartX2, iy - 4 - lineHeights[k] + ascents[k], paint);
				paint.setColor(timerB.toArgb());
				text2_1 = "回合：" + moveCount2;
				int textWidth2_p = (int) paint.measureText(text2_1) + 1;
				int textStartX2_p = boardRect.left + (boardX - boardRect.left - textWidth2_p) / 2;
				String text3_p;
				if (textWidth2_p + textStartX2_p > boardX - 2) {
					text3_p = "" + moveCount2;
					final int textWidth3_p = (int) paint.measureText(text3_p) + 1;
					textStartX2_p = boardRect.left + (boardX - boardRect.left - textWidth3_p) / 2;
				}
				else {
					text3_p = text2_1;
				}
				canvas.drawText(text3_p, textStartX2_p, boardRect.top + (boardRect.height - lineHeights[k]) / 2 + ascents[k], paint);
			}
			// This is a separate if, not an else, so iconMode 3 together with layoutMode 1 draws
			// both sets of panels.
			if(layoutMode == 1) {
				// player rows above and below the board
				final int rh = boardY - boardRect.top;
				boolean bh_p = false;
				if(rh >= 2 * lineHeights[minLevel] + 10) {
					bh_p = true;
				}
				Paint paint = paints[minLevel];
				int lineHeight = lineHeights[minLevel];
				// Keep lineHeight at least 10 px smaller than the strip, but not below 9 unless
				// the strip itself is smaller. Example: rh 15 gives 9, rh 6 gives 6.
				if(lineHeight > rh - 10) {
					lineHeight = rh - 10;
				}
				if(lineHeight < 9) {
					if(rh >= 9) {
						lineHeight = 9;
					} else {
						lineHeight = rh;
					}
				}
				// Example: lineHeight 9 gives an arrow size of 6.
				final int icon_h = 2 * lineHeight / 3;
				// An arrow points at activeSide only while the clock runs or autoMark is set.
				if(clockRunning || autoMark) {
					final byte ss2 = (byte) ((currentSide + 1) % 2);
					if(activeSide == ss2) {
						int x2 = boardX;
						if(x2<boardRect.left+2) {
							x2 = boardRect.left+2;
						}
						int y2 = (boardY + boardRect.top) / 2;
						drawArrow(canvas, x2, y2, icon_h, lineHeight, timerB, 2);
					}
					if(activeSide == currentSide) {
						int x2 = boardX;
						if(x2<boardRect.left+2) {
							x2 = boardRect.left+2;
						}
						int y2 = (boardY + clockHeight + boardRect.top + boardRect.height) / 2;
						drawArrow(canvas, x2, y2, icon_h, lineHeight, timerB, 2);
					}
				}
				final int j = (currentSide + 1) % 2;
				// x2 is the pen position that moves right past each item in the row.
				int x2 = lineHeight + boardX;
				if(iconMode == 1) {
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[j])) {
						bh_p2 = avatars[j].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int y3 = boardRect.top + (boardY - boardRect.top - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[j])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.area = boardRect;
							p2.frames = avatars[j];
							p2.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
							p2.circle = true;
						}
					}
					hitRects[j].left = x2;
					hitRects[j].top = y3;
					hitRects[j].width = frameRate;
					hitRects[j].height = frameRate;
					if(bgIndex == j) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[j].left - 2, hitRects[j].top - 2, hitRects[j].left + frameRate + 2, hitRects[j].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					x2 += frameRate + lineHeights[minLevel] / 2;
				}
				final Paint paint1 = paints[fontIndex];
				int textY = boardRect.top + (boardY - boardRect.top - lineHeights[fontIndex]) / 2;
				paint1.setColor(timerA.toArgb());
				// Each side's time is animRow - animFrom. Its count is animCol - animStep, shown
				// as 0 when negative.
				final String timeText = TimeFormat.formatDuration(animRow[j] - animFrom[j]);
				// colorBlack keeps where the opponent's timer was drawn, and colorWhite the own
				// one.
				colorBlack.left = x2;
				colorBlack.width = (int) paint1.measureText(timeText) + 1;
				colorBlack.top = textY;
				colorBlack.height = lineHeights[fontIndex];
				canvas.drawText(timeText, x2, colorBlack.top + ascents[fontIndex], paint1);
				x2 += colorBlack.width + lineHeights[fontIndex] / 2;
				paint1.setColor(timerB.toArgb());
				final int drawY = animCol[j] - animStep[j];
				canvas.drawText(""+(drawY < 0 ? 0 : drawY), x2, colorBlack.top + ascents[fontIndex], paint1);
				x2 += (int) paint1.measureText(""+(drawY < 0 ? 0 : drawY)) + lineHeights[minLevel];

				// with room for two rows the name goes on its own row
				if(bh_p) {
					textY = boardRect.top + (boardY - boardRect.top - lineHeights[minLevel] * 2) / 2;
					x2 += lineHeights[minLevel];
				}else {
					textY = boardRect.top + (boardY - boardRect.top - lineHeights[minLevel]) / 2;
				}
				int nameX = x2;
				if(iconMode == 1) {
					paint.setColor(timerC.toArgb());
					final String text = "比分：" + scores[j];
					canvas.drawText(text, x2, textY + ascents[minLevel], paint);
					nameX = (int) paint.measureText(text) + lineHeights[minLevel] + x2;
				}

				int x3 = boardRect.left + boardRect.width;

				if(iconMode == 1) {
					x3 = (int) paint.measureText(players[j].name) + lineHeights[minLevel] + nameX;
					int k2 = (int) paint.measureText(""+moveCount2) + 1;
					// The move count ends no further left than boardX + moveCount and no further
					// right than 2 px inside the board edge. The 5 px taken off afterwards is the
					// gap kept before the name clip.
					if (x3 + k2 < boardX + moveCount) {
						x3 = boardX + moveCount - k2;
					}
					if (x3 + k2 > boardRect.left + boardRect.width - 2) {
						x3 = boardRect.left + boardRect.width - 2 - k2;
					}
					paint.setColor(timerB.toArgb());
					canvas.drawText(""+moveCount2, x3, colorBlack.top + ascents[minLevel], paint);
					x3 -= 5;
				}
				// Clip at x3 so a long name cannot run into the move count. The clip is widened
				// again after the name is drawn.
				canvas.clipRect(boardRect.left, boardRect.top, x3, boardRect.top + boardRect.height, Region.Op.INTERSECT);
				// shorten the name with ".." until it fits
				String name = players[j].name;
				int k2 = name.length();
				// Drop one character at a time until name + ".." fits between nameX and x3. If
				// even one character does not fit, the name becomes just "..". An empty name is
				// left alone.
				if (k2 > 0 && paint.measureText(name) > x3 - nameX) {
					while (k2 > 0 && paint.measureText(name + "..") > x3 - nameX) {
						if (k2 > 1) {
							k2--;
							name = name.substring(0, k2);
							k2 = name.length();
							continue;
						}
						name = "";
						break;
					}
					name = name + "..";
				}
				paint.setColor(timerD.toArgb());
				if(!bh_p) {
					canvas.drawText(name, nameX, textY + ascents[minLevel], paint);
				}else {
					canvas.drawText(name, x2, textY + lineHeights[minLevel] + ascents[minLevel], paint);
				}
				canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
				// The own side mirrors the opponent, centred in the strip between boardY +
				// clockHeight and the board's bottom edge.
				final byte ss = currentSide;
				x2 = boardX + lineHeight;
				if(iconMode == 1) {
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[ss])) {
						bh_p2 = avatars[ss].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int y3 = (boardRect.top + boardRect.height + boardY + clockHeight - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.area = boardRect;
							p2.frames = avatars[ss];
							p2.setBounds(x2, y3, x2 + frameRate, y3 + frameRate);
							p2.circle = true;
						}
					}
					hitRects[ss].left = x2;
					hitRects[ss].top = y3;
					hitRects[ss].width = frameRate;
					hitRects[ss].height = frameRate;
					if(bgIndex == ss) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[ss].left - 2, hitRects[ss].top - 2, hitRects[ss].left + frameRate + 2, hitRects[ss].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					x2 += frameRate + lineHeights[minLevel] / 2;
				}
				textY = (boardRect.top + boardRect.height + boardY + clockHeight - lineHeights[fontIndex]) / 2;
				paint1.setColor(timerA.toArgb());
				String s4 = TimeFormat.formatDuration(animRow[ss] - animFrom[ss]);
				colorWhite.left = x2;
				colorWhite.width = (int) paint1.measureText(s4) + 1;
				colorWhite.top = textY;
				colorWhite.height = lineHeights[fontIndex];
				canvas.drawText(s4, x2, colorWhite.top + ascents[fontIndex], paint1);
				x2 += colorWhite.width + lineHeights[fontIndex] / 2;

				paint1.setColor(timerB.toArgb());
				final int drawX = animCol[ss] - animStep[ss];
				canvas.drawText(""+(drawX < 0 ? 0 : drawX), x2, colorWhite.top + ascents[fontIndex], paint1);
				x2 += (int) paint1.measureText(""+(drawX < 0 ? 0 : drawX)) + lineHeights[minLevel];

				if(bh_p) {
					textY = (boardRect.top + boardRect.height + boardY + clockHeight - lineHeights[minLevel] * 2) / 2;
					x2 += lineHeights[minLevel];
				}else {
					textY = (boardRect.top + boardRect.height + boardY + clockHeight - lineHeights[minLevel]) / 2;
				}
				nameX = x2;
				if(iconMode == 1) {
					paint.setColor(timerC.toArgb());
					final String text = "比分：" + scores[ss];
					canvas.drawText(text, x2, textY + ascents[minLevel], paint);
					nameX = (int) paint.measureText(text) + lineHeights[minLevel] + x2;
				}

				paint.setColor(timerD.toArgb());
				if(!bh_p) {
					canvas.drawText(players[ss].name, nameX, textY + ascents[minLevel], paint);
				}else {
					canvas.drawText(players[ss].name, x2, textY + lineHeights[minLevel] + ascents[minLevel], paint);
				}
			}else if(layoutMode == 2) {
				// player columns to the right of the board
				canvas.clipRect(boardX + moveCount, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
				int w = boardRect.left + boardRect.width - boardX - moveCount;
				Paint paint = paints[minLevel];
				// This overwrites the fontIndex field, so a later draw in layout 1 sizes its timer
				// text with minLevel too.
				fontIndex = minLevel;
				int lineHeight = lineHeights[minLevel] - 2;
				if(lineHeight > w - 10) {
					lineHeight = w - 10;
				}
				if(lineHeight < 9) {
					if(w >= 9) {
						lineHeight = 9;
					} else {
						lineHeight = w;
					}
				}
				// This floor applies even when w is under 5, so the arrow may be wider than the
				// column.
				if(lineHeight < 5) {
					lineHeight = 5;
				}
				final int icon_h = 2 * lineHeight / 3;
				if(clockRunning || autoMark) {
					final byte ss2 = (byte) ((currentSide + 1) % 2);
					if(activeSide == ss2) {
						int y2 = boardY;
						if(y2<boardRect.top+2) {
							y2 = boardRect.top+2;
						}
						drawArrow(canvas, (boardRect.left + boardRect.width + boardX + moveCount) / 2, y2, lineHeight, icon_h, timerB, 1);
					}
					if(activeSide == currentSide) {
						int y2 = boardY + clockHeight;
						if(y2>boardRect.top+boardRect.height-3) {
							y2 = boardRect.top+boardRect.height-3;
						}
						drawArrow(canvas, (boardRect.left + boardRect.width + boardX + moveCount) / 2, y2 - icon_h, lineHeight, icon_h, timerB, 4);
					}
				}
				byte ss2 = (byte) ((currentSide + 1) % 2);
				int y2 = boardY + lineHeight;
				// room left for the avatars once both text columns are placed
				int dhh = lineHeight * 2;
				dhh += lineHeights[minLevel] / 4 * 2;
				dhh += (colorBlack.height + lineHeights[minLevel] / 4) * 2;
				dhh += (lineHeights[minLevel] + lineHeights[minLevel] / 4) * 2;
				dhh += (lineHeights[minLevel] + lineHeights[minLevel] / 4) * 2;
				dhh += (lineHeights[minLevel] + lineHeights[minLevel] / 4) * 2;
				dhh += lineHeights[minLevel];
				dhh = (clockHeight - dhh) / 2;
				// This lowers the frameRate field itself and nothing here raises it again, so
				// every later draw in any layout uses the smaller avatar.
				if(frameRate > dhh) {
					frameRate = dhh;
				}
				// Avatars are drawn only when at least 16 px remain. The own column uses the same
				// threshold below.
				if(frameRate > 15) {
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[ss2])) {
						bh_p2 = avatars[ss2].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int x3 = (boardRect.left + boardRect.width + boardX + moveCount - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x3, y2, x3 + frameRate, y2 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss2])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.area = boardRect;
							p2.frames = avatars[ss2];
							p2.setBounds(x3, y2, x3 + frameRate, y2 + frameRate);
							p2.circle = true;
						}
					}
					hitRects[ss2].left = x3;
					hitRects[ss2].top = y2;
					hitRects[ss2].width = frameRate;
					hitRects[ss2].height = frameRate;
					if(bgIndex == ss2) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[ss2].left - 2, hitRects[ss2].top - 2, hitRects[ss2].left + frameRate + 2, hitRects[ss2].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					y2 += frameRate + lineHeights[minLevel] / 4;
				}
				paint.setColor(timerA.toArgb());
				final String text = TimeFormat.formatDuration(animRow[ss2] - animFrom[ss2]);
				colorBlack.width = (int) paint.measureText(text) + 1;
				// Centre the timer in the column, but pull it left to stay 3 px inside the right
				// edge.
				int x_cc = boardX + moveCount + (w - colorBlack.width) / 2;
				if (x_cc + colorBlack.width > boardRect.left + boardRect.width - 3) {
					x_cc = boardRect.left + boardRect.width - 3 - colorBlack.width;
				}
				colorBlack.left = x_cc;
				colorBlack.top = y2;
				colorBlack.height = lineHeights[minLevel];
				canvas.drawText(text, x_cc, y2 + ascents[minLevel], paint);
				y2 += lineHeights[minLevel] + lineHeights[minLevel] / 4;

				paint.setColor(timerB.toArgb());
				final int drawY = animCol[ss2] - animStep[ss2];
				final String text2 = "" + (drawY < 0 ? 0 : drawY);
				int x3 = boardX + moveCount + (w - (int) paint.measureText(text2)) / 2;
				if(x3 < boardX + moveCount + 2) {
					x3 = boardX + moveCount + 2;
				}
				canvas.drawText(text2, x3, y2 + ascents[minLevel], paint);
				y2 += lineHeights[minLevel] + lineHeights[minLevel] / 4;
				String text3 = scores[ss2] + ": 比分";
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text3)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(timerC.toArgb());
				canvas.drawText(text3, x_cc, y2 + ascents[minLevel], paint);
				y2 += lineHeights[minLevel] + lineHeights[minLevel] / 4;

				String text2_1 = players[ss2].name;
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text2_1)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(timerD.toArgb());
				canvas.drawText(text2_1, x_cc, y2 + ascents[minLevel], paint);

				text2_1 = ""+moveCount2;
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text2_1)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				// The move count is centred on the board's height, apart from both columns.
				y2 = boardRect.top + (boardRect.height - lineHeights[minLevel])/2;
				paint.setColor(timerB.toArgb());
				canvas.drawText(text2_1, x_cc, y2 + ascents[minLevel], paint);

				// own column is laid out upwards from the bottom of the board
				ss2 = currentSide;
				if(frameRate < 16) {
					y2 = boardY + clockHeight - lineHeight;
				}else {
					y2 = boardY + clockHeight - lineHeight - frameRate;
					BitmapHolder bh_p2 = null;
					if(!FrameCursor.isEmpty(avatars[ss2])) {
						bh_p2 = avatars[ss2].currentFrame();
					}
					if(bh_p2 == null || bh_p2.drawable == null) {
						bh_p2 = TT365.getDicon150();
					}
					int x4 = (boardRect.left + boardRect.width + boardX + moveCount - frameRate) / 2;
					if(bh_p2 != null && bh_p2.drawable != null) {
						bh_p2.drawable.setBounds(x4, y2, x4 + frameRate, y2 + frameRate);
						bh_p2.drawable.draw(canvas);
						if (avatarAnimation > 0 && FrameCursor.isValid(avatars[ss2])) {
							final Piece p2 = overlayAt(overlayIndex);
							overlayIndex++;
							p2.area = boardRect;
							p2.frames = avatars[ss2];
							p2.setBounds(x4, y2, x4 + frameRate, y2 + frameRate);
							p2.circle = true;
						}
					}
					hitRects[ss2].left = x4;
					hitRects[ss2].top = y2;
					hitRects[ss2].width = frameRate;
					hitRects[ss2].height = frameRate;
					if(bgIndex == ss2) {
						sizePaint.setStyle(Paint.Style.STROKE);
						sizePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(hitRects[ss2].left - 2, hitRects[ss2].top - 2, hitRects[ss2].left + frameRate + 2, hitRects[ss2].top + frameRate + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
					}
					y2 -= lineHeights[minLevel] / 4;
				}
				paint.setColor(timerA.toArgb());
				final String text2_p = TimeFormat.formatDuration(animRow[ss2] - animFrom[ss2]);
				colorWhite.width = (int) paint.measureText(text2_p) + 1;
				x_cc = boardX + moveCount + (w - colorWhite.width) / 2;
				if (x_cc + colorWhite.width > boardRect.left + boardRect.width - 3) {
					x_cc = boardRect.left + boardRect.width - 3 - colorWhite.width;
				}
				colorWhite.left = x_cc;
				colorWhite.height = lineHeights[minLevel];
				// Both timer heights were set to lineHeights[minLevel] in this pass, so
				// subtracting colorBlack.height steps up one row.
				y2 -= colorBlack.height;
				colorWhite.top = y2;
				canvas.drawText(text2_p, x_cc, y2 + ascents[minLevel], paint);
				// The own column is stacked upwards, so its name ends up on top, mirroring the
				// opponent's column.
				y2 -= lineHeights[minLevel] + lineHeights[minLevel] / 4;

				paint.setColor(timerB.toArgb());
				final int drawXX = animCol[ss2] - animStep[ss2];
				final String text2_pp = "" + (drawXX < 0 ? 0 : drawXX);
				x3 = boardX + moveCount + (w - (int) paint.measureText(text2_pp)) / 2;
				if(x3 < boardX + moveCount + 2) {
					x3 = boardX + moveCount + 2;
				}
				canvas.drawText(text2_pp, x3, y2 + ascents[minLevel], paint);
				y2 -= lineHeights[minLevel] + lineHeights[minLevel] / 4;
				text3 = scores[ss2] + ": 比分";
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text3)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(timerC.toArgb());
				canvas.drawText(text3, x_cc, y2 + ascents[minLevel], paint);
				y2 -= lineHeights[minLevel] + lineHeights[minLevel] / 4;

				text2_1 = players[ss2].name;
				x_cc = boardX + moveCount + (w - (int) paint.measureText(text2_1)) / 2;
				if(x_cc < boardX + moveCount + 2) {
					x_cc = boardX + moveCount + 2;
				}
				paint.setColor(timerD.toArgb());
				canvas.drawText(text2_1, x_cc, y2 + ascents[minLevel], paint);
				canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
			}
		}
	}

}
