/*
 * Paints one playing card onto an Android Canvas from bitmap sprite sheets held in static
 * BitmapHolder fields. The card can be a face-down back, a joker (rank 17 or 18), or a suited card
 * whose corner numbers and centre pips come from its rank. loadImages picks which sheets to load
 * from cardWidth and suitSpacing, so it must run after those sizes are set and before drawCard.
 * drawCard takes one of three routes. Cards wider than 70 px cut every glyph from one large sheet,
 * either at fixed pixel offsets or, when useScaledDraw is set, through drawCardScaled with offsets
 * multiplied by scale. Smaller cards stretch a back or joker bitmap, or place number and suit
 * glyphs from separate sheets.
 */
package com.tt365.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region.Op;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.util.BitmapHolder;

public final class CardRenderer {
	public static String[] suitFileKeysA = { "c1", "d1", "h1", "s1" };
	public static String[] suitFileKeysB = { "c2", "d2", "h2", "s2" };
	/**
	 * Position in this array is the suit index s used in every sheet offset: c=0, d=1, h=2, s=3.
	 * Indices 1 and 2 select the red number column. A code not found here leaves s at -1.
	 */
	public static String[] suitCodes = { "c", "d", "h", "s" };
	/**
	 * Chooses the drawing route and the sheets. Above 70 the single wide sheet is used. Otherwise
	 * the back sheet switches at 21, the joker sheets at 27 and the corner radius at 36. Change it
	 * only before calling loadImages again.
	 */
	public int cardWidth = 36;
	/**
	 * Height of the white card face and of the stretched back and joker bitmaps on the small path.
	 */
	public int cardHeight = 48;
	/**
	 * Column pitch of the small number sheet: each rank spans two columns of this width, black
	 * then red. A value below 11 also selects the "_2" number and suit sheets, and it sets the
	 * bottom-right suit's inset from the right edge.
	 */
	public int suitSpacing = 11;
	/**
	 * Width and height of a small suit cell, and the row step between the top and bottom suit
	 * glyphs in the suit sheet. It also seeds rankOffsets, but only at construction time.
	 */
	public int digitWidth = 11;
	/**
	 * Width of a small number cell, both for the top-left number and for the mirrored bottom-right
	 * one.
	 */
	public int digitWidthLarge = 11;
	/**
	 * Height of a small number cell and the row step to the bottom-corner digits in the number
	 * sheet. The top-left suit cell starts right below it.
	 */
	public int digitHeight = 14;
	public DoudizhuGame host = null;
	/**
	 * The sprite holders are static, so every CardRenderer shares them. A loadImages call on any
	 * instance recycles and replaces them for all instances, whatever their own sizes.
	 */
	public static BitmapHolder suitSprite;
	public static BitmapHolder numberSprite;
	public static BitmapHolder cardBackSprite;
	public static BitmapHolder jokerSprite17;
	public static BitmapHolder jokerSprite18;
	/**
	 * Sheet used for cards wider than 70 px. Going by the offsets drawCard applies, top digits sit
	 * at row 0, bottom digits at 14, small suits at 28 and 39, pips at 50 and 65, face art at 80.
	 * Backs and jokers sit at row 154, in columns 0, 71 and 142.
	 */
	public static BitmapHolder wideCardBackSprite;
	/**
	 * Evaluated once while the object is built, when digitWidth is 11, giving {22, 33, 11, 0}.
	 * Later changes to digitWidth do not update it. It is indexed by suit, so clubs show
	 * suit-sheet columns 22 to 33.
	 */
	public int[] rankOffsets = new int[] { digitWidth * 2, digitWidth * 3,
			digitWidth, 0 };
	/**
	 * Read only on the cardWidth > 70 route; smaller cards ignore it.
	 */
	public boolean useScaledDraw = false;
	/**
	 * Multiplier for every sheet and cell offset in drawCardScaled. Each product is truncated by
	 * its own int cast: at 1.5 the back's row offset 154 becomes 231.
	 */
	public double scale = 1D;

	/**
	 * Only stores the host. No sheets are loaded here, so loadImages must run before the first
	 * drawCard.
	 */
	public CardRenderer(DoudizhuGame host) {
		this.host = host;
	}

	/**
	 * Lays out the same glyphs as the unscaled wide route in drawCard, with each constant offset
	 * pre-merged (y - 28 + 17 becomes y - 11) and multiplied by scale. The card rectangle, its 3
	 * px corner radius and the 3 px inset on the back and joker clips are not scaled. Only
	 * drawCard calls it, when cardWidth > 70 and useScaledDraw is set.
	 */
	private void drawCardScaled(Canvas g, int x, int y, String cardCode,
			int cardRank) {
		// White fill for the blank face; every glyph below is painted over it.
		Paint p = ChatLayout.getSizePaint();
		p.setARGB(255, 255, 255, 255);
		int borderRadius = 3;
		RectF rect = new RectF(x, y, cardWidth + x, cardHeight + y);
		g.drawRoundRect(rect, borderRadius, borderRadius, p);
		// Back: sheet origin column 0, row 154 is placed at the card's top-left corner, inside a
		// clip inset 3 px from the edge.
		if (cardCode.equals("BG")) {
			g.clipRect(x + 3, y + 3, x + cardWidth - 3, y + cardHeight - 3,
					Op.INTERSECT);
			// With scale 2 and x = 100, y = 50, the sheet's left edge is at 100 and its top at 50
			// - 308 = -258.
			wideCardBackSprite.drawable.setBounds(x, y - (int) (154 * scale), x
					+ (int) (wideCardBackSprite.thumbWidth * scale), y
					+ (int) (wideCardBackSprite.thumbHeight * scale) - (int) (154 * scale));
			wideCardBackSprite.drawable.draw(g);
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);
		} else if (cardCode.equals("w")) {
			g.clipRect(x + 3, y + 3, x + cardWidth - 3, y + cardHeight - 3,
					Op.INTERSECT);
			// Rank 17 shows sheet column 71 (scaled) and rank 18 column 142. Any other rank with
			// code "w" leaves the face blank apart from the border.
			if (cardRank == 17) {
				wideCardBackSprite.drawable.setBounds(x - (int) (71 * scale),
						y - (int) (154 * scale), x - (int) (71 * scale)
								+ (int) (wideCardBackSprite.thumbWidth * scale),
						y + (int) (wideCardBackSprite.thumbHeight * scale)
								- (int) (154 * scale));
				wideCardBackSprite.drawable.draw(g);
			} else if (cardRank == 18) {
				wideCardBackSprite.drawable.setBounds(x - (int) (142 * scale),
						y - (int) (154 * scale), x - (int) (142 * scale)
								+ (int) (wideCardBackSprite.thumbWidth * scale),
						y + (int) (wideCardBackSprite.thumbHeight * scale)
								- (int) (154 * scale));
				wideCardBackSprite.drawable.draw(g);
			}

			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);
		} else {
			// Resets the clip to the full screen before the first INTERSECT, so the first glyph
			// cell is not combined with a clip the canvas already had.
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);
			// Linear search through suitCodes; s stays -1 when the code is not a suit letter.
			int s = -1;
			for (int i = 0; i < suitCodes.length; i++) {
				if (cardCode.equals(suitCodes[i])) {
					s = i;
					break;
				}
			}
			// Rank 16 reuses the digit of rank 2, so both start at sheet column 0.
			int n = cardRank;
			if (n == 16) {
				n = 2;
			}
			// Each rank occupies 22 sheet pixels: 11 black, then 11 red. Queen of hearts (n = 12,
			// s = 2): 22 * 10 + 11 = 231.
			int x_offset = 22 * (n - 2);
			int shifted = 0;
			if (s == 1 || s == 2) {
				x_offset += 11;
			}

			// draw number
			if (n > 10 && n < 14) {
				shifted = 1;
			}
			// Top-left number cell, 11 x 14 at (2, 3). The sheet is drawn so column x_offset of
			// row 0 starts at the cell's left edge.
			g.clipRect(x + (int) (2 * scale), y + (int) (3 * scale), x + (int) (13 * scale), y
					+ (int) (17 * scale), Op.INTERSECT);
			wideCardBackSprite.drawable.setBounds(x - (int) ((x_offset - 2) * scale),
					y + (int) (3 * scale), x
							+ (int) ((2 - x_offset + wideCardBackSprite.thumbWidth) * scale), y
							+ (int) ((wideCardBackSprite.thumbHeight + 3) * scale));
			wideCardBackSprite.drawable.draw(g);
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);

			// draw suit
			g.clipRect(x + (int) ((2 - shifted) * scale), y
					+ (int) (17 * scale), x + (int) ((2 - shifted + 11) * scale), y
					+ (int) (28 * scale), Op.INTERSECT);
			wideCardBackSprite.drawable.setBounds(x
					- (int) ((s * 11 - 2 + shifted) * scale), y - (int) (11 * scale),
					x
							+ (int) ((2 - s * 11 - shifted + wideCardBackSprite.thumbWidth) * scale),
					y
							+ (int) ((wideCardBackSprite.thumbHeight - 11) * scale));
			wideCardBackSprite.drawable.draw(g);
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);

			// draw number
			g.clipRect(x + (int) (58 * scale), y + (int) (78 * scale), x
					+ (int) (69 * scale), y + (int) (92 * scale), Op.INTERSECT);
			wideCardBackSprite.drawable.setBounds(x
					- (int) ((x_offset - 58) * scale), y + (int) (64 * scale), x
					+ (int) ((58 - x_offset + wideCardBackSprite.thumbWidth) * scale),
					y + (int) ((wideCardBackSprite.thumbHeight + 64) * scale));
			wideCardBackSprite.drawable.draw(g);
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);

			// draw suit
			g.clipRect(x + (int) ((58 + shifted) * scale), y + (int) (67 * scale), x
					+ (int) ((58 + shifted + 11) * scale), y + (int) (78 * scale),
					Op.INTERSECT);
			wideCardBackSprite.drawable.setBounds(x
					+ (int) ((58 - s * 11 + shifted) * scale), y + (int) (28 * scale), x
					+ (int) ((58 - s * 11 + shifted + wideCardBackSprite.thumbWidth) * scale),
					y + (int) ((wideCardBackSprite.thumbHeight + 28) * scale));
			wideCardBackSprite.drawable.draw(g);
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);

			// Face cards clip a 47 x 74 area at (12, 11). The sheet is raised 69 px so sheet row
			// 80 meets y + 11, and the column is s * 47.
			if (n > 10 && n < 14) {
				g.clipRect(x + (int) (12 * scale), y + (int) (11 * scale), x
						+ (int) (59 * scale), y + (int) (85 * scale), Op.INTERSECT);
				wideCardBackSprite.drawable.setBounds(x + (int) ((12 - s * 47) * scale),
						y - (int) (69 * scale), x
								+ (int) ((12 - s * 47 + wideCardBackSprite.thumbWidth) * scale),
						y + (int) ((wideCardBackSprite.thumbHeight - 69) * scale));
				wideCardBackSprite.drawable.draw(g);
				g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
						Op.REPLACE);
			} else {
				// Ace: spades get a 39 x 39 emblem from sheet position (60, 41) placed at (16,
				// 28). Other suits get one 15 x 15 pip from column s * 15, row 50, centred at (28,
				// 40).
				if (n == 14) {
					if (s == 3) {
						g.clipRect(x + (int) (16 * scale), y + (int) (28 * scale), x
								+ (int) (55 * scale), y + (int) (67 * scale),
								Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x - (int) (44 * scale), y
								- (int) (13 * scale), x
								+ (int) ((wideCardBackSprite.thumbWidth - 44) * scale),
								y + (int) ((wideCardBackSprite.thumbHeight - 13) * scale));
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
					} else {
						g.clipRect(x + (int) (28 * scale), y + (int) (40 * scale),
								x + (int) (43 * scale), y + (int) (55 * scale),
								Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x
								+ (int) ((28 - s * 15) * scale), y - (int) (10 * scale), x
								+ (int) ((28 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
								y + (int) ((wideCardBackSprite.thumbHeight - 10) * scale));
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
					}
				} else {
					// Ranks 2 and 3 go to the else branch below with a single centre column.
					// Larger ranks lay pips in two columns, at x offsets 15 and 40.
					if (!(n == 2 || n == 3)) {
						// Four corner pips, at rows 8 and 72. The upper pair uses sheet row 50 and
						// the lower pair row 65 (y - 42 + 50 = 8, y + 7 + 65 = 72).
						if (n > 3) {
							g.clipRect(x + (int) (15 * scale), y + (int) (8 * scale), x
									+ (int) (30 * scale), y + (int) (23 * scale),
									Op.INTERSECT);
							wideCardBackSprite.drawable.setBounds(x
									+ (int) ((15 - s * 15) * scale), y - (int) (42 * scale),
									x
											+ (int) ((15 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
									y + (int) ((wideCardBackSprite.thumbHeight - 42) * scale));
							wideCardBackSprite.drawable.draw(g);
							g.clipRect(0, 0, ChatLayout.screenWidth,
									ChatLayout.screenHeight, Op.REPLACE);
							g.clipRect(x + (int) (40 * scale),
									y + (int) (8 * scale), x + (int) (55 * scale),
									y + (int) (23 * scale), Op.INTERSECT);
							wideCardBackSprite.drawable.setBounds(x
									+ (int) ((40 - s * 15) * scale), y - (int) (42 * scale),
									x
											+ (int) ((40 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
									y + (int) ((wideCardBackSprite.thumbHeight - 42) * scale));
							wideCardBackSprite.drawable.draw(g);
							g.clipRect(0, 0, ChatLayout.screenWidth,
									ChatLayout.screenHeight, Op.REPLACE);
							g.clipRect(x + (int) (15 * scale),
									y + (int) (72 * scale), x + (int) (30 * scale),
									y + (int) (87 * scale), Op.INTERSECT);
							wideCardBackSprite.drawable.setBounds(x
									+ (int) ((15 - s * 15) * scale), y + (int) (7 * scale),
									x
											+ (int) ((15 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
									y + (int) ((wideCardBackSprite.thumbHeight + 7) * scale));
							wideCardBackSprite.drawable.draw(g);
							g.clipRect(0, 0, ChatLayout.screenWidth,
									ChatLayout.screenHeight, Op.REPLACE);
							g.clipRect(x + (int) (40 * scale),
									y + (int) (72 * scale), x + (int) (55 * scale),
									y + (int) (87 * scale), Op.INTERSECT);
							wideCardBackSprite.drawable.setBounds(x
									+ (int) ((40 - s * 15) * scale), y + (int) (7 * scale),
									x
											+ (int) ((40 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
									y + (int) ((wideCardBackSprite.thumbHeight + 7) * scale));
							wideCardBackSprite.drawable.draw(g);
							g.clipRect(0, 0, ChatLayout.screenWidth,
									ChatLayout.screenHeight, Op.REPLACE);
							// Ranks 4 to 7 add middle pips to the four corners. Ranks from 8 up
							// use the two-row layout in the else branch.
							if (n < 8) {
								// Five adds one centre pip at (28, 40).
								if (n == 5) {
									g.clipRect(x + (int) (28 * scale),
											y + (int) (40 * scale), x + (int) (43 * scale),
											y + (int) (55 * scale), Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x
											+ (int) ((28 - s * 15) * scale),
											y - (int) (10 * scale), x
													+ (int) ((28 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
											y
													+ (int) ((wideCardBackSprite.thumbHeight - 10) * scale));
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
								} else if (n >= 6) {
									g.clipRect(x + (int) (15 * scale),
											y + (int) (40 * scale), x + (int) (30 * scale),
											y + (int) (55 * scale), Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x
											+ (int) ((15 - s * 15) * scale), y - (int) (10 * scale),
											x
													+ (int) ((15 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
											y
													+ (int) ((wideCardBackSprite.thumbHeight - 10) * scale));
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
									g.clipRect(x + (int) (40 * scale),
											y + (int) (40 * scale), x + (int) (55 * scale),
											y + (int) (55 * scale), Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x
											+ (int) ((40 - s * 15) * scale), y - (int) (10 * scale),
											x
													+ (int) ((40 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
											y
													+ (int) ((wideCardBackSprite.thumbHeight - 10) * scale));
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
									// Seven adds one more pip centred between the top pair and the
									// middle row, at (28, 25).
									if (n == 7) {
										g.clipRect(x + (int) (28 * scale),
												y + (int) (25 * scale),
												x + (int) (43 * scale),
												y + (int) (40 * scale), Op.INTERSECT);
										wideCardBackSprite.drawable.setBounds(x
												+ (int) ((28 - s * 15) * scale),
												y - (int) (25 * scale), x
														+ (int) ((28 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
												y
														+ (int) ((wideCardBackSprite.thumbHeight - 25) * scale));
										wideCardBackSprite.drawable.draw(g);
										g.clipRect(0, 0, ChatLayout.screenWidth,
												ChatLayout.screenHeight, Op.REPLACE);
									}
								}
							} else {
								// Eight to ten add two more rows inside the corners: row 29 from
								// sheet row 50, and row 50 from the lower sheet row 65.
								g.clipRect(x + (int) (15 * scale),
										y + (int) (29 * scale), x + (int) (30 * scale),
										y + (int) (44 * scale), Op.INTERSECT);
								wideCardBackSprite.drawable.setBounds(x
										+ (int) ((15 - s * 15) * scale),
										y - (int) (21 * scale), x
												+ (int) ((15 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
										y
												+ (int) ((wideCardBackSprite.thumbHeight - 21) * scale));
								wideCardBackSprite.drawable.draw(g);
								g.clipRect(0, 0, ChatLayout.screenWidth,
										ChatLayout.screenHeight, Op.REPLACE);
								g.clipRect(x + (int) (40 * scale),
										y + (int) (29 * scale), x + (int) (55 * scale),
										y + (int) (44 * scale), Op.INTERSECT);
								wideCardBackSprite.drawable.setBounds(x
										+ (int) ((40 - s * 15) * scale),
										y - (int) (21 * scale), x
												+ (int) ((40 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
										y
												+ (int) ((wideCardBackSprite.thumbHeight - 21) * scale));
								wideCardBackSprite.drawable.draw(g);
								g.clipRect(0, 0, ChatLayout.screenWidth,
										ChatLayout.screenHeight, Op.REPLACE);
								g.clipRect(x + (int) (15 * scale),
										y + (int) (50 * scale), x + (int) (30 * scale),
										y + (int) (65 * scale), Op.INTERSECT);
								wideCardBackSprite.drawable.setBounds(x
										+ (int) ((15 - s * 15) * scale),
										y - (int) (15 * scale), x
												+ (int) ((15 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
										y
												+ (int) ((wideCardBackSprite.thumbHeight - 15) * scale));
								wideCardBackSprite.drawable.draw(g);
								g.clipRect(0, 0, ChatLayout.screenWidth,
										ChatLayout.screenHeight, Op.REPLACE);
								g.clipRect(x + (int) (40 * scale),
										y + (int) (50 * scale), x + (int) (55 * scale),
										y + (int) (65 * scale), Op.INTERSECT);
								wideCardBackSprite.drawable.setBounds(x
										+ (int) ((40 - s * 15) * scale),
										y - (int) (15 * scale), x
												+ (int) ((40 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
										y
												+ (int) ((wideCardBackSprite.thumbHeight - 15) * scale));
								wideCardBackSprite.drawable.draw(g);
								g.clipRect(0, 0, ChatLayout.screenWidth,
										ChatLayout.screenHeight, Op.REPLACE);
								// Nine adds an 11 x 11 centre mark taken from the small-suit row
								// 28 (14 + 28 = 42), not from the 15 px pip rows.
								if (n == 9) {
									g.clipRect(x + (int) (30 * scale),
											y + (int) (42 * scale), x + (int) (41 * scale),
											y + (int) (53 * scale), Op.INTERSECT);
									wideCardBackSprite.drawable
											.setBounds(x
													+ (int) ((30 - s * 11) * scale),
													y + (int) (14 * scale),
													x + (int) ((30 - s * 11 + wideCardBackSprite.thumbWidth) * scale),
													y
															+ (int) ((wideCardBackSprite.thumbHeight + 14) * scale));
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
								} else if (n == 10) {
									g.clipRect(x + (int) (30 * scale),
											y + (int) (21 * scale), x + (int) (41 * scale),
											y + (int) (32 * scale), Op.INTERSECT);
									wideCardBackSprite.drawable
											.setBounds(x
													+ (int) ((30 - s * 11) * scale),
													y - (int) (7 * scale),
													x + (int) ((30 - s * 11 + wideCardBackSprite.thumbWidth) * scale),
													y
															+ (int) ((wideCardBackSprite.thumbHeight - 7) * scale));
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
									g.clipRect(x + (int) (30 * scale),
											y + (int) (63 * scale), x + (int) (41 * scale),
											y + (int) (74 * scale), Op.INTERSECT);
									wideCardBackSprite.drawable
											.setBounds(x
													+ (int) ((30 - s * 11) * scale),
													y + (int) (24 * scale),
													x + (int) ((30 - s * 11 + wideCardBackSprite.thumbWidth) * scale),
													y
															+ (int) ((wideCardBackSprite.thumbHeight + 24) * scale));
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
								}
							}
						}
					} else {
						// Ranks 2 and 3: one pip at (28, 8) from sheet row 50, one at (28, 69)
						// from row 65, and a centre pip at (28, 40) for 3.
						g.clipRect(x + (int) (28 * scale), y + (int) (8 * scale), x
								+ (int) (43 * scale), y + (int) (23 * scale),
								Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x
								+ (int) ((28 - s * 15) * scale), y - (int) (42 * scale),
								x
										+ (int) ((28 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
								y + (int) ((wideCardBackSprite.thumbHeight - 42) * scale));
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
						g.clipRect(x + (int) (28 * scale), y + (int) (69 * scale),
								x + (int) (43 * scale), y + (int) (84 * scale),
								Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x
								+ (int) ((28 - s * 15) * scale), y + (int) (4 * scale), x
								+ (int) ((28 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
								y + (int) ((wideCardBackSprite.thumbHeight + 4) * scale));
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
						if (n == 3) {
							g.clipRect(x + (int) (28 * scale),
									y + (int) (40 * scale), x + (int) (43 * scale),
									y + (int) (55 * scale), Op.INTERSECT);
							wideCardBackSprite.drawable.setBounds(x
									+ (int) ((28 - s * 15) * scale), y - (int) (10 * scale),
									x
											+ (int) ((28 - s * 15 + wideCardBackSprite.thumbWidth) * scale),
									y + (int) ((wideCardBackSprite.thumbHeight - 10) * scale));
							wideCardBackSprite.drawable.draw(g);
							g.clipRect(0, 0, ChatLayout.screenWidth,
									ChatLayout.screenHeight, Op.REPLACE);
						}
					}
				}
			}
			// Final reset so the caller receives a full-screen clip even when no branch drew a
			// glyph.
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Op.REPLACE);
		}

		// Black rounded outline over the finished face. The paint goes back to FILL afterwards,
		// the style used when the white face was drawn.
		p.setARGB(255, 0, 0, 0);
		p.setStyle(Paint.Style.STROKE);
		g.drawRoundRect(rect, borderRadius, borderRadius, p);
		p.setStyle(Paint.Style.FILL);
	}

	/**
	 * Swaps the shared sprite sheets for ones matching this instance's current sizes. The outcome
	 * depends on cardWidth and suitSpacing at call time, so set them first.
	 */
	public final void loadImages() {
		// Each old holder is recycled and the field nulled before new sheets are loaded, so sheets
		// not reloaded below stay null.
		BitmapHolder.recycle(suitSprite);
		suitSprite = null;
		BitmapHolder.recycle(numberSprite);
		numberSprite = null;
		BitmapHolder.recycle(cardBackSprite);
		cardBackSprite = null;
		BitmapHolder.recycle(jokerSprite17);
		jokerSprite17 = null;
		BitmapHolder.recycle(jokerSprite18);
		jokerSprite18 = null;
		BitmapHolder.recycle(wideCardBackSprite);
		wideCardBackSprite = null;

		// Large cards are cut from a single sprite sheet; smaller cards use
		// separate sheets for suits, numbers, backs and jokers.
		if (cardWidth > 70) {
			wideCardBackSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(wideCardBackSprite,
					TT365.mainView.getResources().getAssets(),
					"images/ddz_paies_4.png", 1);
			return;
		}

		// The "_2" number and suit sheets go with a column pitch below 11 and the "_3" sheets with
		// 11 or more, matching the x_offset arithmetic in drawCard.
		if (suitSpacing < 11) {
			numberSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(numberSprite, TT365.mainView
					.getResources().getAssets(), "images/ddz_num_2.png", 1);
			suitSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(suitSprite, TT365.mainView.getResources()
					.getAssets(), "images/ddz_hua_2.png", 1);
		} else {
			numberSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(numberSprite, TT365.mainView
					.getResources().getAssets(), "images/ddz_num_3.png", 1);
			suitSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(suitSprite, TT365.mainView.getResources()
					.getAssets(), "images/ddz_hua_3.png", 1);
		}
		// Card back: the "_1" sheet for widths up to 21, "_3" above.
		if (cardWidth <= 21) {
			cardBackSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(cardBackSprite, TT365.mainView
					.getResources().getAssets(), "images/ddz_paibg_1.png", 1);
		} else {
			cardBackSprite = new BitmapHolder();
			BitmapHolder.loadFromAssets(cardBackSprite, TT365.mainView
					.getResources().getAssets(), "images/ddz_paibg_3.png", 1);
		}
		// Joker art: the "_2" sheets for widths up to 27, "_3" above.
		if (cardWidth <= 27) {
			jokerSprite17 = new BitmapHolder();
			jokerSprite18 = new BitmapHolder();
			BitmapHolder.loadFromAssets(jokerSprite17, TT365.mainView
					.getResources().getAssets(), "images/ddz_pai17w_2.png", 1);
			BitmapHolder.loadFromAssets(jokerSprite18, TT365.mainView
					.getResources().getAssets(), "images/ddz_pai18w_2.png", 1);
		} else {
			jokerSprite17 = new BitmapHolder();
			jokerSprite18 = new BitmapHolder();
			BitmapHolder.loadFromAssets(jokerSprite17, TT365.mainView
					.getResources().getAssets(), "images/ddz_pai17w_3.png", 1);
			BitmapHolder.loadFromAssets(jokerSprite18, TT365.mainView
					.getResources().getAssets(), "images/ddz_pai18w_3.png", 1);
		}
		// drawCard stretches these three to the card rectangle, and their thumb sizes are set to
		// the same card size. The number and suit sheets keep their loaded sizes because drawCard
		// shifts them rather than scaling them.
		cardBackSprite.thumbWidth = cardWidth;
		cardBackSprite.thumbHeight = cardHeight;
		jokerSprite17.thumbWidth = cardWidth;
		jokerSprite17.thumbHeight = cardHeight;
		jokerSprite18.thumbWidth = cardWidth;
		jokerSprite18.thumbHeight = cardHeight;
	}

	/**
	 * Draws one card with its top-left corner at (x, y). cardCode "BG" is a back, "w" a joker
	 * chosen by cardRank 17 or 18, and otherwise a suit letter from suitCodes with cardRank as the
	 * rank.
	 */
	public final void drawCard(Canvas g, int x, int y, String cardCode,
			int cardRank) {
		// A null code draws nothing, not even the blank face.
		if (cardCode != null) {

			// Any Throwable raised while drawing is printed and swallowed. An example is a null
			// sheet when loadImages ran for a different width range. Whatever was painted before
			// the failure stays on the canvas.
			try {
				// Large cards take this whole branch and return at its end, so the small-card code
				// below is never reached for them.
				if (cardWidth > 70) {
					// Scaled drawing leaves the large layout to drawCardScaled and returns at
					// once.
					if (useScaledDraw) {
						drawCardScaled(g, x, y, cardCode, cardRank);
						return;
					}
					Paint p = ChatLayout.getSizePaint();
					p.setARGB(255, 255, 255, 255);
					int borderRadius = 3;
					RectF rect = new RectF(x, y, cardWidth + x, cardHeight + y);
					g.drawRoundRect(rect, borderRadius, borderRadius, p);
					if (cardCode.equals("BG")) {
						// Every glyph follows the same three steps. First the clip is narrowed to
						// the target cell. Then the whole sheet is drawn, offset so the wanted
						// sheet region lands in that cell. Then the clip is widened again with a
						// REPLACE of the full screen. Dropping that last step would make each later
						// INTERSECT compound with the previous cell and hide the following glyphs.
						g.clipRect(x + 3, y + 3, x + cardWidth - 3, y
								+ cardHeight - 3, Op.INTERSECT);
						// The sheet's origin is shifted 154 px up, so its back image at row 154
						// starts at the card's top edge.
						wideCardBackSprite.drawable.setBounds(x, y - 154, x
								+ wideCardBackSprite.thumbWidth, y
								+ wideCardBackSprite.thumbHeight - 154);
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
					} else if (cardCode.equals("w")) {
						g.clipRect(x + 3, y + 3, x + cardWidth - 3, y
								+ cardHeight - 3, Op.INTERSECT);
						// Rank 17 shows sheet column 71 and rank 18 column 142. Other ranks get
						// the blank face and border only.
						if (cardRank == 17) {
							wideCardBackSprite.drawable.setBounds(x - 71, y
									- 154, x - 71
									+ wideCardBackSprite.thumbWidth, y - 154
									+ wideCardBackSprite.thumbHeight);
							wideCardBackSprite.drawable.draw(g);
						} else if (cardRank == 18) {
							wideCardBackSprite.drawable.setBounds(x - 142, y
									- 154, x - 142
									+ wideCardBackSprite.thumbWidth, y - 154
									+ wideCardBackSprite.thumbHeight);
							wideCardBackSprite.drawable.draw(g);
						}
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
					} else {
						// Same suit lookup as in drawCardScaled; an unknown code keeps s = -1.
						int s = -1;
						for (int i = 0; i < suitCodes.length; i++) {
							if (cardCode.equals(suitCodes[i])) {
								s = i;
								break;
							}
						}
						int n = cardRank;
						if (n == 16) {
							n = 2;
						}
						// Black digits of rank n start at 22 * (n - 2) and red ones 11 px further
						// right. Seven of diamonds: 22 * 5 + 11 = 121.
						int x_offset = 22 * (n - 2);
						int shifted = 0;
						if (s == 1 || s == 2) {
							x_offset += 11;
						}

						if (n > 10 && n < 14) {
							shifted = 1;
						}
						// Top-left number, 11 x 14 cell at (2, 3), from sheet row 0 at column
						// x_offset.
						g.clipRect(x + 2, y + 3, x + 2 + 11, y + 3 + 14,
								Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x - x_offset + 2,
								y + 3, x - x_offset + 2
										+ wideCardBackSprite.thumbWidth, y + 3
										+ wideCardBackSprite.thumbHeight);
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
						// Top-left suit, 11 x 11 at (2 - shifted, 17). y - 28 + 17 lines sheet row
						// 28 up with the cell top, and column s * 11 picks the suit.
						g.clipRect(x + 2 - shifted, y + 17, x + 2 - shifted
								+ 11, y + 17 + 11, Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x - s * 11 + 2
								- shifted, y - 28 + 17, x - s * 11 + 2
								- shifted + wideCardBackSprite.thumbWidth, y
								- 28 + 17 + wideCardBackSprite.thumbHeight);
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
						// Bottom-right number at (58, 78). y - 14 + 78 brings the lower digit row
						// 14 into the cell.
						g.clipRect(x + 58, y + 78, x + 58 + 11, y + 78 + 14,
								Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x - x_offset + 58,
								y - 14 + 78, x - x_offset + 58
										+ wideCardBackSprite.thumbWidth, y - 14
										+ 78 + wideCardBackSprite.thumbHeight);
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);
						// Bottom-right suit at (58 + shifted, 67), read from sheet row 39.
						g.clipRect(x + 58 + shifted, y + 67, x + 58 + shifted
								+ 11, y + 67 + 11, Op.INTERSECT);
						wideCardBackSprite.drawable.setBounds(x - s * 11 + 58
								+ shifted, y - 39 + 67, x - s * 11 + 58
								+ shifted + wideCardBackSprite.thumbWidth, y
								- 39 + 67 + wideCardBackSprite.thumbHeight);
						wideCardBackSprite.drawable.draw(g);
						g.clipRect(0, 0, ChatLayout.screenWidth,
								ChatLayout.screenHeight, Op.REPLACE);

						// Face card art: a 47 x 74 window at (12, 11) onto sheet row 80, column s
						// * 47.
						if (n > 10 && n < 14) {
							g.clipRect(x + 12, y + 11, x + 12 + 47, y + 11 + 74,
									Op.INTERSECT);
							wideCardBackSprite.drawable.setBounds(x - s * 47
									+ 12, y - 80 + 11, x - s * 47 + 12
									+ wideCardBackSprite.thumbWidth, y - 80
									+ 11 + wideCardBackSprite.thumbHeight);
							wideCardBackSprite.drawable.draw(g);
							g.clipRect(0, 0, ChatLayout.screenWidth,
									ChatLayout.screenHeight, Op.REPLACE);
						} else {
							if (n == 14) {
								// The ace of spades uses a 39 x 39 emblem at sheet (60, 41), drawn
								// at card offset (16, 28).
								if (s == 3) {
									g.clipRect(x + 16, y + 28, x + 16 + 39, y
											+ 28 + 39, Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x
											- 60 + 16, y - 41 + 28, x - 60 + 16
											+ wideCardBackSprite.thumbWidth, y
											- 41 + 28
											+ wideCardBackSprite.thumbHeight);
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
								} else {
									// The ace of the other suits uses one 15 x 15 pip at the card
									// centre (28, 40), from sheet column s * 15, row 50.
									g.clipRect(x + 28, y + 40, x + 28 + 15, y
											+ 40 + 15, Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x
											- s * 15 + 28, y - 50 + 40, x
											- s * 15 + 28
											+ wideCardBackSprite.thumbWidth, y
											- 50 + 40
											+ wideCardBackSprite.thumbHeight);
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
								}
							} else {
								// Numbered ranks from 4 up use a two-column pip grid at x = 15 and
								// 40. Ranks 2 and 3 use the single centre column in the else
								// branch.
								if (!(n == 2 || n == 3)) {
									if (n > 3) {
										// Top-left corner pip from pip row 50. The following three
										// calls fill the other corners, the bottom pair from row
										// 65.
										g.clipRect(x + 15, y + 8, x + 15 + 15,
												y + 8 + 15, Op.INTERSECT);
										wideCardBackSprite.drawable.setBounds(
												x - s * 15 + 15, y - 50 + 8, x
														- s * 15 + 15
														+ wideCardBackSprite.thumbWidth,
												y - 50 + 8
														+ wideCardBackSprite.thumbHeight);
										wideCardBackSprite.drawable.draw(g);
										g.clipRect(0, 0,
												ChatLayout.screenWidth,
												ChatLayout.screenHeight, Op.REPLACE);

										g.clipRect(x + 40, y + 8, x + 40 + 15,
												y + 8 + 15, Op.INTERSECT);
										wideCardBackSprite.drawable.setBounds(
												x - s * 15 + 40, y - 50 + 8, x
														- s * 15 + 40
														+ wideCardBackSprite.thumbWidth,
												y - 50 + 8
														+ wideCardBackSprite.thumbHeight);
										wideCardBackSprite.drawable.draw(g);
										g.clipRect(0, 0,
												ChatLayout.screenWidth,
												ChatLayout.screenHeight, Op.REPLACE);

										g.clipRect(x + 15, y + 72, x + 15 + 15,
												y + 72 + 15, Op.INTERSECT);
										wideCardBackSprite.drawable.setBounds(
												x - s * 15 + 15, y - 65 + 72, x
														- s * 15 + 15
														+ wideCardBackSprite.thumbWidth,
												y - 65 + 72
														+ wideCardBackSprite.thumbHeight);
										wideCardBackSprite.drawable.draw(g);
										g.clipRect(0, 0,
												ChatLayout.screenWidth,
												ChatLayout.screenHeight, Op.REPLACE);

										g.clipRect(x + 40, y + 72, x + 40 + 15,
												y + 72 + 15, Op.INTERSECT);
										wideCardBackSprite.drawable.setBounds(
												x - s * 15 + 40, y - 65 + 72, x
														- s * 15 + 40
														+ wideCardBackSprite.thumbWidth,
												y - 65 + 72
														+ wideCardBackSprite.thumbHeight);
										wideCardBackSprite.drawable.draw(g);
										g.clipRect(0, 0,
												ChatLayout.screenWidth,
												ChatLayout.screenHeight, Op.REPLACE);
										// Four has only the corner pips; five to seven add pips at
										// row 40, and from eight up the else branch adds rows 29
										// and 50.
										if (n < 8) {
											// Five: single centre pip at (28, 40).
											if (n == 5) {
												g.clipRect(x + 28, y + 40, x
														+ 28 + 15, y + 40 + 15,
														Op.INTERSECT);
												wideCardBackSprite.drawable
														.setBounds(x - s * 15
																+ 28, y - 50
																+ 40, x - s
																* 15 + 28
																+ wideCardBackSprite.thumbWidth,
																y - 50 + 40
																		+ wideCardBackSprite.thumbHeight);
												wideCardBackSprite.drawable
														.draw(g);
												g.clipRect(
														0,
														0,
														ChatLayout.screenWidth,
														ChatLayout.screenHeight,
														Op.REPLACE);
											} else if (n >= 6) {
												// Six and seven: a pip on each side at row 40.
												g.clipRect(x + 15, y + 40, x
														+ 15 + 15, y + 40 + 15,
														Op.INTERSECT);
												wideCardBackSprite.drawable
														.setBounds(x - s * 15
																+ 15, y - 50
																+ 40, x - s
																* 15 + 15
																+ wideCardBackSprite.thumbWidth,
																y - 50 + 40
																		+ wideCardBackSprite.thumbHeight);
												wideCardBackSprite.drawable
														.draw(g);
												g.clipRect(
														0,
														0,
														ChatLayout.screenWidth,
														ChatLayout.screenHeight,
														Op.REPLACE);

												g.clipRect(x + 40, y + 40, x
														+ 40 + 15, y + 40 + 15,
														Op.INTERSECT);
												wideCardBackSprite.drawable
														.setBounds(x - s * 15
																+ 40, y - 50
																+ 40, x - s
																* 15 + 40
																+ wideCardBackSprite.thumbWidth,
																y - 50 + 40
																		+ wideCardBackSprite.thumbHeight);
												wideCardBackSprite.drawable
														.draw(g);
												g.clipRect(
														0,
														0,
														ChatLayout.screenWidth,
														ChatLayout.screenHeight,
														Op.REPLACE);

												// Seven: extra pip centred at (28, 25), between the
												// top corners and the middle pair.
												if (n == 7) {
													g.clipRect(x + 28, y + 25, x
															+ 28 + 15, y + 25
															+ 15, Op.INTERSECT);
													wideCardBackSprite.drawable
															.setBounds(x - s
																	* 15 + 28,
																	y - 50
																			+ 25,
																	x - s
																			* 15
																			+ 28
																			+ wideCardBackSprite.thumbWidth,
																	y - 50
																			+ 25
																			+ wideCardBackSprite.thumbHeight);
													wideCardBackSprite.drawable
															.draw(g);
													g.clipRect(
															0,
															0,
															ChatLayout.screenWidth,
															ChatLayout.screenHeight,
															Op.REPLACE);
												}
											}
										} else {
											// Eight to ten: pips at rows 29 and 50 in both
											// columns, the second row from the lower pip row 65.
											g.clipRect(x + 15, y + 29, x + 15
													+ 15, y + 29 + 15,
													Op.INTERSECT);
											wideCardBackSprite.drawable
													.setBounds(x - s * 15 + 15,
															y - 50 + 29, x - s
																	* 15 + 15
																	+ wideCardBackSprite.thumbWidth,
															y - 50
																	+ 29
																	+ wideCardBackSprite.thumbHeight);
											wideCardBackSprite.drawable.draw(g);
											g.clipRect(0, 0,
													ChatLayout.screenWidth,
													ChatLayout.screenHeight,
													Op.REPLACE);

											g.clipRect(x + 40, y + 29, x + 40
													+ 15, y + 29 + 15,
													Op.INTERSECT);
											wideCardBackSprite.drawable.setBounds(
													x - s * 15 + 40, y - 50
															+ 29,
													x - s * 15 + 40
															+ wideCardBackSprite.thumbWidth,
													y - 50
															+ 29
															+ wideCardBackSprite.thumbHeight);
											wideCardBackSprite.drawable.draw(g);
											g.clipRect(0, 0,
													ChatLayout.screenWidth,
													ChatLayout.screenHeight,
													Op.REPLACE);

											g.clipRect(x + 15, y + 50, x + 15
													+ 15, y + 50 + 15,
													Op.INTERSECT);
											wideCardBackSprite.drawable.setBounds(
													x - s * 15 + 15, y - 65
															+ 50,
													x - s * 15 + 15
															+ wideCardBackSprite.thumbWidth,
													y - 65
															+ 50
															+ wideCardBackSprite.thumbHeight);
											wideCardBackSprite.drawable.draw(g);
											g.clipRect(0, 0,
													ChatLayout.screenWidth,
													ChatLayout.screenHeight,
													Op.REPLACE);

											g.clipRect(x + 40, y + 50, x + 40
													+ 15, y + 50 + 15,
													Op.INTERSECT);
											wideCardBackSprite.drawable.setBounds(
													x - s * 15 + 40, y - 65
															+ 50,
													x - s * 15 + 40
															+ wideCardBackSprite.thumbWidth,
													y - 65
															+ 50
															+ wideCardBackSprite.thumbHeight);
											wideCardBackSprite.drawable.draw(g);
											g.clipRect(0, 0,
													ChatLayout.screenWidth,
													ChatLayout.screenHeight,
													Op.REPLACE);
											// Nine: one 11 x 11 small-suit glyph at (30, 42) from
											// sheet row 28, giving nine marks in all.
											if (n == 9) {
												g.clipRect(x + 30, y + 42, x
														+ 30 + 11, y + 42 + 11,
														Op.INTERSECT);
												wideCardBackSprite.drawable
														.setBounds(x - s * 11
																+ 30, y - 28
																+ 42, x - s
																* 11 + 30
																+ wideCardBackSprite.thumbWidth,
																y - 28 + 42
																		+ wideCardBackSprite.thumbHeight);
												wideCardBackSprite.drawable
														.draw(g);
												g.clipRect(
														0,
														0,
														ChatLayout.screenWidth,
														ChatLayout.screenHeight,
														Op.REPLACE);
											} else if (n == 10) {
												// Ten: two small-suit glyphs at (30, 21) and (30,
												// 63), from sheet rows 28 and 39.
												g.clipRect(x + 30, y + 21, x
														+ 30 + 11, y + 21 + 11,
														Op.INTERSECT);
												wideCardBackSprite.drawable
														.setBounds(x - s * 11
																+ 30, y - 28
																+ 21, x - s
																* 11 + 30
																+ wideCardBackSprite.thumbWidth,
																y - 28 + 21
																		+ wideCardBackSprite.thumbHeight);
												wideCardBackSprite.drawable
														.draw(g);
												g.clipRect(
														0,
														0,
														ChatLayout.screenWidth,
														ChatLayout.screenHeight,
														Op.REPLACE);

												g.clipRect(x + 30, y + 63, x
														+ 30 + 11, y + 63 + 11,
														Op.INTERSECT);
												wideCardBackSprite.drawable
														.setBounds(x - s * 11
																+ 30, y - 39
																+ 63, x - s
																* 11 + 30
																+ wideCardBackSprite.thumbWidth,
																y - 39 + 63
																		+ wideCardBackSprite.thumbHeight);
												wideCardBackSprite.drawable
														.draw(g);
												g.clipRect(
														0,
														0,
														ChatLayout.screenWidth,
														ChatLayout.screenHeight,
														Op.REPLACE);
											}
										}
									}
								} else {
									// Two and three: top pip at (28, 8) from row 50 and bottom pip
									// at (28, 69) from row 65.
									g.clipRect(x + 28, y + 8, x + 28 + 15, y
											+ 8 + 15, Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x - s
											* 15 + 28, y - 50 + 8, x - s * 15
											+ 28
											+ wideCardBackSprite.thumbWidth, y
											- 50 + 8
											+ wideCardBackSprite.thumbHeight);
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);

									g.clipRect(x + 28, y + 69, x + 28 + 15, y
											+ 69 + 15, Op.INTERSECT);
									wideCardBackSprite.drawable.setBounds(x - s
											* 15 + 28, y - 65 + 69, x - s * 15
											+ 28
											+ wideCardBackSprite.thumbWidth, y
											- 65 + 69
											+ wideCardBackSprite.thumbHeight);
									wideCardBackSprite.drawable.draw(g);
									g.clipRect(0, 0, ChatLayout.screenWidth,
											ChatLayout.screenHeight, Op.REPLACE);
									// Three adds the centre pip at (28, 40).
									if (n == 3) {
										g.clipRect(x + 28, y + 40, x + 28 + 15,
												y + 40 + 15, Op.INTERSECT);
										wideCardBackSprite.drawable.setBounds(
												x - s * 15 + 28, y - 50 + 40, x
														- s * 15 + 28
														+ wideCardBackSprite.thumbWidth,
												y - 50 + 40
														+ wideCardBackSprite.thumbHeight);
										wideCardBackSprite.drawable.draw(g);
										g.clipRect(0, 0,
												ChatLayout.screenWidth,
												ChatLayout.screenHeight, Op.REPLACE);
									}
								}
							}
						}
					}
					// Closes the large card with a black rounded outline and returns before the
					// small-card code.
					p.setARGB(255, 0, 0, 0);
					p.setStyle(Paint.Style.STROKE);
					g.drawRoundRect(rect, borderRadius, borderRadius, p);
					p.setStyle(Paint.Style.FILL);
					return;
				}

				// Cards narrower than 36 px get a 1 px radius, others 3 px. The same radius insets
				// the back and joker clips below.
				int maxCornerRadius = 3;
				if (cardWidth < 36) {
					maxCornerRadius = 1;
				}
				int cornerRadius = maxCornerRadius;
				Paint p = ChatLayout.getSizePaint();
				p.setARGB(255, 255, 255, 255);
				RectF rect = new RectF(x, y, cardWidth + x, cardHeight + y);
				g.drawRoundRect(rect, cornerRadius, cornerRadius, p);
				// Back: the back sheet is stretched to the full card rectangle, and the clip hides
				// the part outside the rounded corners.
				if (cardCode.equals("BG")) {
					g.clipRect(x + cornerRadius, y + cornerRadius, x
							+ cardWidth - cornerRadius, y + cardHeight
							- cornerRadius, Op.INTERSECT);
					cardBackSprite.drawable.setBounds(x, y, x + cardWidth, y
							+ cardHeight);
					cardBackSprite.drawable.draw(g);
					g.clipRect(0, 0, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Op.REPLACE);
				} else if (cardCode.equals("w")) {
					g.clipRect(x + cornerRadius, y + cornerRadius, x
							+ cardWidth - cornerRadius, y + cardHeight
							- cornerRadius, Op.INTERSECT);

					// Joker: the bitmap for rank 17 or 18 is stretched to the card. Any other rank
					// leaves only the white face.
					if (cardRank == 17) {
						jokerSprite17.drawable.setBounds(x, y, x + cardWidth, y
								+ cardHeight);
						jokerSprite17.drawable.draw(g);
					} else if (cardRank == 18) {
						jokerSprite18.drawable.setBounds(x, y, x + cardWidth, y
								+ cardHeight);
						jokerSprite18.drawable.draw(g);
					}
					g.clipRect(0, 0, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Op.REPLACE);
				} else {
					// If the code matches no suit, s stays -1 and rankOffsets[s] below throws. The
					// catch then prints it and the card is left as a white face without its
					// outline.
					int s = -1;
					for (int i = 0; i < suitCodes.length; i++) {
						if (cardCode.equals(suitCodes[i])) {
							s = i;
							break;
						}
					}
					// suit glyph below the top-left number and mirrored in the
					// bottom-right corner
					g.clipRect(x + 2, y + 3 + digitHeight,
							x + 2 + digitWidth, y + 3
									+ digitHeight + digitWidth, Op.INTERSECT);
					// Clubs with default sizes: rankOffsets[0] = 22, so the sheet's left edge is
					// at x - 20 and columns 22 to 33 fill the cell (x + 2, y + 17).
					suitSprite.drawable.setBounds(x + 2
							- rankOffsets[s], y + 3 + digitHeight, x
							+ 2 - rankOffsets[s]
							+ suitSprite.thumbWidth, y + 3
							+ digitHeight + suitSprite.thumbHeight);
					suitSprite.drawable.draw(g);
					g.clipRect(0, 0, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Op.REPLACE);
					// Bottom-right suit cell. With the default 36 x 48 card it spans (x + 23, y +
					// 19) to (x + 34, y + 30). The sheet is placed one digitWidth higher, so its
					// second glyph row (row 11) is the one shown.
					g.clipRect(x + cardWidth - 2 - suitSpacing, y
							+ cardHeight - 1 - 3 - digitHeight
							- digitWidth, x + cardWidth - 2
							- suitSpacing + digitWidth, y + cardHeight
							- 1 - 3 - digitHeight - digitWidth
							+ digitWidth, Op.INTERSECT);
					suitSprite.drawable.setBounds(x + cardWidth - 2
							- suitSpacing - rankOffsets[s], y + cardHeight
							- 1 - 3 - digitHeight - digitWidth
							- digitWidth, x + cardWidth - 2
							- suitSpacing - rankOffsets[s]
							+ suitSprite.thumbWidth, y + cardHeight
							- 1 - 3 - digitHeight - digitWidth
							- digitWidth + suitSprite.thumbHeight);
					suitSprite.drawable.draw(g);
					g.clipRect(0, 0, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Op.REPLACE);
					// As on the large route, rank 16 is drawn with the digit of rank 2.
					int n = cardRank;
					if (n == 16) {
						n = 2;
					}
					// red suits use the second number column
					int x_offset = 2 * suitSpacing * (n - 2);
					if (s == 1 || s == 2) {
						x_offset += suitSpacing;
					}
					// Top-left number cell, digitWidthLarge x digitHeight at (2, 3), showing sheet
					// row 0 from column x_offset. Jack of clubs with suitSpacing 11: x_offset = 22
					// * 9 = 198.
					g.clipRect(x + 2, y + 3, x
							+ 2 + digitWidthLarge, y + 3
							+ digitHeight, Op.INTERSECT);
					numberSprite.drawable.setBounds(x + 2 - x_offset,
							y + 3,
							x + 2 - x_offset
									+ numberSprite.thumbWidth, y
									+ 3 + numberSprite.thumbHeight);
					numberSprite.drawable.draw(g);
					g.clipRect(0, 0, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Op.REPLACE);
					// Bottom-right number cell. For a 36 x 48 card it spans (x + 23, y + 30) to (x
					// + 34, y + 44). The sheet is raised by digitHeight, so its second row shows.
					g.clipRect(x + cardWidth - 2 - digitWidthLarge, y
							+ cardHeight - 1 - 3 - digitHeight, x
							+ cardWidth - 2 - digitWidthLarge
							+ digitWidthLarge, y + cardHeight - 1 - 3
							- digitHeight + digitHeight, Op.INTERSECT);
					numberSprite.drawable.setBounds(x - x_offset + cardWidth
							- 2 - digitWidthLarge, y - digitHeight
							+ cardHeight - 1 - 3 - digitHeight, x
							- x_offset + cardWidth - 2
							- digitWidthLarge + numberSprite.thumbWidth, y
							- digitHeight + cardHeight - 1 - 3
							- digitHeight + numberSprite.thumbHeight);
					numberSprite.drawable.draw(g);
					g.clipRect(0, 0, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Op.REPLACE);
					// Suited small cards get a square black frame. The rounded outline after this
					// block is drawn as well.
					p.setARGB(255, 0, 0, 0);
					p.setStyle(Paint.Style.STROKE);
					g.drawRect(x, y, x + cardWidth, y + cardHeight, p);
					p.setStyle(Paint.Style.FILL);
					// Each drawLine here has equal start and end points, one at each of the four
					// corner pixels, painted green.
					p.setARGB(255, 0, 128, 0);
					g.drawLine(x, y, x, y, p);
					g.drawLine(x + cardWidth - 1, y, x + cardWidth - 1, y, p);
					g.drawLine(x, y + cardHeight - 1, x, y + cardHeight - 1, p);
					g.drawLine(x + cardWidth - 1, y + cardHeight - 1, x
							+ cardWidth - 1, y + cardHeight - 1, p);
				}
				// Rounded black outline for every small card kind, then the paint is put back to
				// FILL.
				p.setARGB(255, 0, 0, 0);
				p.setStyle(Paint.Style.STROKE);
				g.drawRoundRect(rect, cornerRadius, cornerRadius, p);
				p.setStyle(Paint.Style.FILL);
			} catch (Throwable e) {
				// The stack trace is printed and drawing simply stops; the caller gets no error
				// signal.
				e.printStackTrace();
			}
		}
	}
}
