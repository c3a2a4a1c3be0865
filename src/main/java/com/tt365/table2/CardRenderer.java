/*
 * Draws playing cards onto an Android Canvas by cutting cells out of sprite sheets held in static
 * BitmapHolder fields. loadImages fills those fields for the current cardWidth and unitSize.
 * drawCard then picks one of three painting paths from the same cardWidth: a scaled face drawn by
 * drawCardFace, an unscaled face at fixed pixel offsets, or a small card built from separate suit,
 * number, back and joker images. The first two paths read only the single bigCard sheet and are
 * used above width 70. Each sprite is placed by clipping the canvas to a small target rect and
 * shifting the whole sheet's bounds so the wanted cell lands inside that rect. The images are
 * static, so every instance shares them, and loadImages has to run again after the size fields
 * change and before the next drawCard.
 */
package com.tt365.table2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.util.BitmapHolder;

/**
 * A card is identified by a name and an int faceValue. The name is BG, w or one of suitKeys, and
 * the per-instance size fields below decide both which sheets are loaded and where each cell is
 * cut from.
 */
public final class CardRenderer {
	/**
	 * Shared sprite holders, all released and reassigned by loadImages. Which of them are non-null
	 * depends on the card size at load time. The small-card path of drawCard reads suitIcons,
	 * numberIcons, cardBack and the two joker holders, while the large paths read only bigCard.
	 */
	public static BitmapHolder suitIcons, numberIcons, cardBack, smallJokerImage, bigJokerImage, bigCard;
	public static String[] suitKeysSmall = {"c1", "d1", "h1", "s1"};
	public static String[] suitKeysLarge = {"c2", "d2", "h2", "s2"};
	/**
	 * Position in this array is the suit index used throughout. It selects the column in each
	 * sprite row (suit*11, suit*15 or suit*47 on bigCard, offsets[suit] on suitIcons), and indices
	 * 1 and 2 take the second cell of each rank pair in the index strips. A name not found here
	 * leaves the suit at -1.
	 */
	public static String[] suitKeys = {"c", "d", "h", "s"};
	public TableManager tableManager = null;

	public CardRenderer(TableManager manager) {
		tableManager = manager;
	}

	/**
	 * Card size in pixels. drawCard compares cardWidth with 70 to choose between the bigCard paths
	 * and the small path, and loadImages also tests it against 21 and 27 to pick sheets, so both
	 * sizes must be set before loadImages runs.
	 */
	public int cardWidth = 36;
	public int cardHeight = 48;

	/**
	 * Step between rank cells on numberIcons; each rank occupies two cells, so rank r starts at
	 * unitSize*2*(r-2). Below 11 it also makes loadImages pick the _2 number and suit sheets.
	 */
	public int unitSize = 11;
	/**
	 * Side of the square suit cell on suitIcons. The offsets array below is computed once from
	 * this field's initial 11 when the instance is built, giving {22, 33, 11, 0}, so changing
	 * indexWidth later does not move those offsets.
	 */
	public int indexWidth = 11;
	/**
	 * Size of the rank cell on numberIcons; pipHeight also pushes the suit cell down so it sits
	 * directly below the rank.
	 */
	public int pipWidth = 11;
	public int pipHeight = 14;
	// horizontal offset of each suit inside the suit icon strip
	public int[] offsets = new int[]{indexWidth*2, indexWidth*3, indexWidth, 0};

	/**
	 * Only consulted when cardWidth is above 70: true sends drawing through drawCardFace, which
	 * scales the sheet offsets, while false uses the same offsets as raw pixels.
	 */
	public boolean useFancyFace = false;

	/**
	 * Multiplier drawCardFace applies to every sheet offset and cell edge. Each product is cast to
	 * int on its own, so fractions truncate; for example, 13*1.5 gives 19.
	 */
	public double scale = 1d;

	/**
	 * Scaled twin of the unscaled bigCard path in drawCard, with the same branches and sheet
	 * coordinates but each offset multiplied by scale. The white body, the black outline and the
	 * BG and w inset clips still use cardWidth, cardHeight and 3 px unscaled. It leaves the Paint
	 * black and in FILL style on return.
	 */
	private void drawCardFace(Canvas canvas, int x, int y, final String name, int faceValue) {
		final Paint p = ChatLayout.getSizePaint();
		p.setARGB(255,255,255,255);
		RectF dst = new RectF(x, y, x + cardWidth, y + cardHeight);
		canvas.drawRoundRect(dst, 3, 3, p);

		// BG and w draw one cell from sheet row 154 inside a 3 px inset: BG from column 0, and the
		// w cards from column 71 for faceValue 17 or column 142 for 18. Any other w value draws
		// nothing between the clip and its reset.
		if (name.equals("BG")) {
			canvas.clipRect(x + 3, y + 3, x + cardWidth - 3, y + cardHeight - 3, Region.Op.INTERSECT);
			bigCard.drawable.setBounds(x, y - (int)(154 * scale), x + (int)(bigCard.thumbWidth * scale), y - (int)(154 * scale) + (int)(bigCard.thumbHeight * scale));
			bigCard.drawable.draw(canvas);
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		}
		else if (name.equals("w")) {	// face values 17 and 18 are taken from the sprite sheet
			canvas.clipRect(x + 3, y + 3, x + cardWidth - 3, y + cardHeight - 3, Region.Op.INTERSECT);
			if(faceValue == 17) {
				bigCard.drawable.setBounds(x - (int)(71 * scale), y - (int)(154 * scale), x - (int)(71 * scale) + (int)(bigCard.thumbWidth * scale), y - (int)(154 * scale) + (int)(bigCard.thumbHeight * scale));
				bigCard.drawable.draw(canvas);

			} else if(faceValue == 18) {
				bigCard.drawable.setBounds(x - (int)(142 * scale), y - (int)(154 * scale), x - (int)(142 * scale) + (int)(bigCard.thumbWidth * scale), y - (int)(154 * scale) + (int)(bigCard.thumbHeight * scale));
				bigCard.drawable.draw(canvas);
			}
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		}
		else {
			// Starts the face from a full-screen clip before the index cells are cut.
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			int suit = -1;
			for(int i = 0; i < suitKeys.length; i++) {
				if(name.equals(suitKeys[i])) {
					suit = i;
					break;
				}
			}
			// 16 reuses the cells of 2, both for the rank index lookup and for the pip layout
			// chosen below.
			if (faceValue == 16) {
				faceValue = 2;
			}

			// Rank cells on sheet row 0 are 11 wide, in pairs of 22 starting at rank 2, and suits
			// 1 and 2 take the second cell of the pair. Example: faceValue 14 of suitKeys[2] gives
			// 12*22 + 11 = 275, so at scale 1 the 11 px window shows sheet columns 275 to 285.
			int offset = (faceValue - 2) * 22;
			if(suit == 1 || suit == 2) {
				offset += 11;
			}
			// pay moves both small suit cells 1 px outward for faceValue 11 to 13: left by 1 at
			// the top-left corner and right by 1 at the bottom-right.
			int pay = 0;
			if (faceValue > 10 && faceValue < 14) {
				pay = 1;
			}
			// Four corner cells are drawn: at the top-left, the rank from sheet row 0 and the suit
			// below it from row 28; at the bottom-right, the rank from row 14 and the suit from
			// row 39.
			canvas.clipRect(x+(int)(2*scale),y+(int)(3*scale),x+(int)(13*scale),y+(int)(17*scale), Region.Op.INTERSECT);
			// At scale 1.5 with offset 275, the left edge is x - (int)(273*1.5) = x - 409 and the
			// clip starts at x + 3, so the window begins at scaled sheet column 412.
			bigCard.drawable.setBounds(x-(int)((offset-2)*scale),y+(int)(3*scale),x+(int)((2-offset+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+3)*scale));
			bigCard.drawable.draw(canvas);
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			canvas.clipRect(x+(int)((2-pay)*scale),y+(int)(17*scale),x+(int)((2-pay+11)*scale),y+(int)(28*scale), Region.Op.INTERSECT);
			bigCard.drawable.setBounds(x-(int)((suit*11-2+pay)*scale),y-(int)(11*scale),x+(int)((2-suit*11-pay+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-11)*scale));
			bigCard.drawable.draw(canvas);
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			canvas.clipRect(x+(int)(58*scale),y+(int)(78*scale),x+(int)(69*scale),y+(int)(92*scale), Region.Op.INTERSECT);
			bigCard.drawable.setBounds(x-(int)((offset-58)*scale),y+(int)(64*scale),x+(int)((58-offset+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+64)*scale));
			bigCard.drawable.draw(canvas);
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			canvas.clipRect(x+(int)((58+pay)*scale),y+(int)(67*scale),x+(int)((58+pay+11)*scale),y+(int)(78*scale), Region.Op.INTERSECT);
			bigCard.drawable.setBounds(x+(int)((58-suit*11+pay)*scale),y+(int)(28*scale),x+(int)((58-suit*11+pay+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+28)*scale));
			bigCard.drawable.draw(canvas);
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			// Centre artwork by rank. 11 to 13 take a 47 by 74 picture from row 80 at column
			// suit*47, and 14 takes a 39 px emblem for suit 3 or one pip otherwise. 2 and above
			// draw 15 px pips at column suit*15: pips whose cell starts at card y 50 or lower come
			// from row 65, the rest from row 50.
			if (faceValue > 10 && faceValue < 14) {
				canvas.clipRect(x+(int)(12*scale),y+(int)(11*scale),x+(int)(59*scale),y+(int)(85*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((12-suit*47)*scale),y+(int)(-69*scale),x+(int)((12-suit*47+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-69)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			} else if (faceValue == 14) {
				if (suit == 3) {
					canvas.clipRect(x+(int)(16*scale),y+(int)(28*scale),x+(int)(55*scale),y+(int)(67*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)(-44*scale),y+(int)(-13*scale),x+(int)((bigCard.thumbWidth-44)*scale),y+(int)((bigCard.thumbHeight-13)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				} else {
					canvas.clipRect(x+(int)(28*scale),y+(int)(40*scale),x+(int)(43*scale),y+(int)(55*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)((28-suit*15)*scale),y+(int)(-10*scale),x+(int)((28-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-10)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				}
			} else if (faceValue == 2 || faceValue == 3) {
				canvas.clipRect(x+(int)(28*scale),y+(int)(8*scale),x+(int)(43*scale),y+(int)(23*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((28-suit*15)*scale),y+(int)(-42*scale),x+(int)((28-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-42)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				canvas.clipRect(x+(int)(28*scale),y+(int)(69*scale),x+(int)(43*scale),y+(int)(84*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((28-suit*15)*scale),y+(int)(4*scale),x+(int)((28-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+4)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				if (faceValue == 3) {
					canvas.clipRect(x+(int)(28*scale),y+(int)(40*scale),x+(int)(43*scale),y+(int)(55*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)((28-suit*15)*scale),y+(int)(-10*scale),x+(int)((28-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-10)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				}
			} else if (faceValue > 3) {
				canvas.clipRect(x+(int)(15*scale),y+(int)(8*scale),x+(int)(30*scale),y+(int)(23*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((15-suit*15)*scale),y+(int)(-42*scale),x+(int)((15-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-42)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				canvas.clipRect(x+(int)(40*scale),y+(int)(8*scale),x+(int)(55*scale),y+(int)(23*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((40-suit*15)*scale),y+(int)(-42*scale),x+(int)((40-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-42)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				canvas.clipRect(x+(int)(15*scale),y+(int)(72*scale),x+(int)(30*scale),y+(int)(87*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((15-suit*15)*scale),y+(int)(7*scale),x+(int)((15-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+7)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				canvas.clipRect(x+(int)(40*scale),y+(int)(72*scale),x+(int)(55*scale),y+(int)(87*scale), Region.Op.INTERSECT);
				bigCard.drawable.setBounds(x+(int)((40-suit*15)*scale),y+(int)(7*scale),x+(int)((40-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+7)*scale));
				bigCard.drawable.draw(canvas);
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				// Ranks 8 and up add four pips at y 29 and 50, which makes 8. Then 9 adds one 11
				// px pip from row 28 at (30, 42), and 10 adds two, at y 21 from row 28 and at y 63
				// from row 39.
				if (faceValue > 7) {
					canvas.clipRect(x+(int)(15*scale),y+(int)(29*scale),x+(int)(30*scale),y+(int)(44*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)((15-suit*15)*scale),y+(int)(-21*scale),x+(int)((15-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-21)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					canvas.clipRect(x+(int)(40*scale),y+(int)(29*scale),x+(int)(55*scale),y+(int)(44*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)((40-suit*15)*scale),y+(int)(-21*scale),x+(int)((40-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-21)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					canvas.clipRect(x+(int)(15*scale),y+(int)(50*scale),x+(int)(30*scale),y+(int)(65*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)((15-suit*15)*scale),y+(int)(-15*scale),x+(int)((15-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-15)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					canvas.clipRect(x+(int)(40*scale),y+(int)(50*scale),x+(int)(55*scale),y+(int)(65*scale), Region.Op.INTERSECT);
					bigCard.drawable.setBounds(x+(int)((40-suit*15)*scale),y+(int)(-15*scale),x+(int)((40-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-15)*scale));
					bigCard.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					if (faceValue == 9) {
						canvas.clipRect(x+(int)(30*scale),y+(int)(42*scale),x+(int)(41*scale),y+(int)(53*scale), Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x+(int)((30-suit*11)*scale),y+(int)(14*scale),x+(int)((30-suit*11+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+14)*scale));
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					} else if(faceValue == 10) {
						canvas.clipRect(x+(int)(30*scale),y+(int)(21*scale),x+(int)(41*scale),y+(int)(32*scale), Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x+(int)((30-suit*11)*scale),y+(int)(-7*scale),x+(int)((30-suit*11+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-7)*scale));
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						canvas.clipRect(x+(int)(30*scale),y+(int)(63*scale),x+(int)(41*scale),y+(int)(74*scale), Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x+(int)((30-suit*11)*scale),y+(int)(24*scale),x+(int)((30-suit*11+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight+24)*scale));
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					}
				} else {
					// For 4 to 7, 5 adds a centre pip, 6 and 7 add a pair at y 40, and 7 adds one
					// more at (28, 25).
					if (faceValue == 5) {
						canvas.clipRect(x+(int)(28*scale),y+(int)(40*scale),x+(int)(43*scale),y+(int)(55*scale), Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x+(int)((28-suit*15)*scale),y+(int)(-10*scale),x+(int)((28-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-10)*scale));
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					} else if (faceValue >= 6) {
						canvas.clipRect(x+(int)(15*scale),y+(int)(40*scale),x+(int)(30*scale),y+(int)(55*scale), Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x+(int)((15-suit*15)*scale),y+(int)(-10*scale),x+(int)((15-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-10)*scale));
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						canvas.clipRect(x+(int)(40*scale),y+(int)(40*scale),x+(int)(55*scale),y+(int)(55*scale), Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x+(int)((40-suit*15)*scale),y+(int)(-10*scale),x+(int)((40-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-10)*scale));
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						if (faceValue == 7) {
							canvas.clipRect(x+(int)(28*scale),y+(int)(25*scale),x+(int)(43*scale),y+(int)(40*scale), Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x+(int)((28-suit*15)*scale),y+(int)(-25*scale),x+(int)((28-suit*15+bigCard.thumbWidth)*scale),y+(int)((bigCard.thumbHeight-25)*scale));
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						}
					}
				}
			}

			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		}
		// The outline is drawn after all sprites so it lies on top of their edges, and the Paint
		// is put back to FILL afterwards.
		p.setARGB(255,0,0,0);
		p.setStyle(Paint.Style.STROKE);
		RectF dst2 = new RectF(x, y, x + cardWidth, y + cardHeight);
		canvas.drawRoundRect(dst2, 3, 3, p);
		p.setStyle(Paint.Style.FILL);
	}

	/**
	 * Recycles all six static holders and nulls them before loading, so any holder not needed at
	 * the new size ends up null rather than stale. Assets are read through TT365.mainView, which
	 * has to be available by the time this runs.
	 */
	public final void loadImages() {
		BitmapHolder.recycle(suitIcons);
		suitIcons = null;
		BitmapHolder.recycle(numberIcons);
		numberIcons = null;
		BitmapHolder.recycle(cardBack);
		cardBack = null;
		BitmapHolder.recycle(smallJokerImage);
		smallJokerImage = null;
		BitmapHolder.recycle(bigJokerImage);
		bigJokerImage = null;
		BitmapHolder.recycle(bigCard);
		bigCard = null;
		// This is the same threshold as drawCard's branch test, so the loaded set matches the path
		// drawCard takes while cardWidth stays unchanged; only bigCard is loaded here.
		if (cardWidth > 70) {
			bigCard = new BitmapHolder();
			BitmapHolder.loadFromAssets(bigCard, TT365.mainView.getResources().getAssets(), "images/ddz_paies_4.png", 1);
		}
		else {
			// Number and suit sheets follow unitSize, the same field drawCard uses as the rank
			// cell step on numberIcons.
			if (unitSize < 11) {
				numberIcons = new BitmapHolder();
				BitmapHolder.loadFromAssets(numberIcons, TT365.mainView.getResources().getAssets(), "images/ddz_num_2.png", 1);
				suitIcons = new BitmapHolder();
				BitmapHolder.loadFromAssets(suitIcons, TT365.mainView.getResources().getAssets(), "images/ddz_hua_2.png", 1);
			} else {
				numberIcons = new BitmapHolder();
				BitmapHolder.loadFromAssets(numberIcons, TT365.mainView.getResources().getAssets(), "images/ddz_num_3.png", 1);
				suitIcons = new BitmapHolder();
				BitmapHolder.loadFromAssets(suitIcons, TT365.mainView.getResources().getAssets(), "images/ddz_hua_3.png", 1);
			}
			// The back image switches at cardWidth 21 and the joker images at 27, each choosing
			// between a _1/_2 asset and a _3 asset.
			if (cardWidth <= 21) {
				cardBack = new BitmapHolder();
				BitmapHolder.loadFromAssets(cardBack, TT365.mainView.getResources().getAssets(), "images/ddz_paibg_1.png", 1);
			} else {
				cardBack = new BitmapHolder();
				BitmapHolder.loadFromAssets(cardBack, TT365.mainView.getResources().getAssets(), "images/ddz_paibg_3.png", 1);
			}
			if (cardWidth <= 27) {
				smallJokerImage = new BitmapHolder();
				bigJokerImage = new BitmapHolder();
				BitmapHolder.loadFromAssets(smallJokerImage, TT365.mainView.getResources().getAssets(), "images/ddz_pai17w_2.png", 1);
				BitmapHolder.loadFromAssets(bigJokerImage, TT365.mainView.getResources().getAssets(), "images/ddz_pai18w_2.png", 1);

			} else {
				smallJokerImage = new BitmapHolder();
				bigJokerImage = new BitmapHolder();
				BitmapHolder.loadFromAssets(smallJokerImage, TT365.mainView.getResources().getAssets(), "images/ddz_pai17w_3.png", 1);
				BitmapHolder.loadFromAssets(bigJokerImage, TT365.mainView.getResources().getAssets(), "images/ddz_pai18w_3.png", 1);
			}
			// Back and joker thumb sizes are set to the card size; drawCard's small path also
			// sizes these images to cardWidth by cardHeight through setBounds.
			cardBack.thumbWidth = cardWidth;
			cardBack.thumbHeight = cardHeight;
			smallJokerImage.thumbWidth = cardWidth;
			smallJokerImage.thumbHeight = cardHeight;
			bigJokerImage.thumbWidth = cardWidth;
			bigJokerImage.thumbHeight = cardHeight;
		}
	}

	/**
	 * Draws one card at (x, y) and returns with nothing drawn when the name is null. Any Throwable
	 * raised while drawing is caught and printed, such as a holder that is null because loadImages
	 * ran at another size. In that case the card may be left partly drawn.
	 */
	public final void drawCard(Canvas canvas, int x, int y, final String name, int faceValue) {
		if(name == null) {
			return;
		}
		try {
			// Above 70 px the face comes from bigCard, and its fixed coordinates reach x+69 and
			// y+92 on the card.
			if (cardWidth > 70) {
				if (useFancyFace) {
					drawCardFace(canvas, x, y, name, faceValue);
				} else {
					Paint p = ChatLayout.getSizePaint();
					p.setARGB(255, 255, 255, 255);
					RectF dst = new RectF(x, y, x + cardWidth, y + cardHeight);
					canvas.drawRoundRect(dst, 3, 3, p);

					// The card back is the cell at sheet row 154, column 0, shown inside a 3 px
					// inset.
					if (name.equals("BG")) {
						// Every INTERSECT clip is followed by a REPLACE with the whole screen, which
						// opens the clip again for the next sprite. A new cut-out has to keep that
						// pairing, or everything drawn after it stays clipped.
						canvas.clipRect(x + 3, y + 3, x + cardWidth - 3, y + cardHeight - 3, Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x, y - 154, x + bigCard.thumbWidth, y - 154 + bigCard.thumbHeight);
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					} else if (name.equals("w")) {
						canvas.clipRect(x + 3, y + 3, x + cardWidth - 3, y + cardHeight - 3, Region.Op.INTERSECT);
						if (faceValue == 17) {
							bigCard.drawable.setBounds(x - 71, y - 154, x - 71 + bigCard.thumbWidth, y - 154 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);

						} else if (faceValue == 18) {
							bigCard.drawable.setBounds(x - 142, y - 154, x - 142 + bigCard.thumbWidth, y - 154 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
						}
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					} else {
						// An unmatched name keeps suit at -1; on this path that only points the
						// suit column math left of column 0 instead of throwing.
						int suit = -1;
						for (int i = 0; i < suitKeys.length; i++) {
							if (name.equals(suitKeys[i])) {
								suit = i;
								break;
							}
						}
						if (faceValue == 16) {
							faceValue = 2;
						}
						// Same rank strip as drawCardFace at scale 1. Example: faceValue 10 of
						// suitKeys[1] gives 8*22 + 11 = 187, so the bounds start at x - 185 and
						// the window x+2 to x+12 shows sheet columns 187 to 197.
						int offset = (faceValue - 2) * 22;


						if(suit == 1 || suit == 2) {
							offset += 11;
						}
						int pay = 0;
						if (faceValue > 10 && faceValue < 14) {
							pay = 1;
						}
						// Bounds are written as card position minus sheet row; for example, y - 28
						// + 17 puts sheet row 28 at card row 17.
						canvas.clipRect(x + 2, y + 3, x + 2 + 11, y + 3 + 14, Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x - offset + 2, y + 3, x - offset + 2 + bigCard.thumbWidth, y + 3 + bigCard.thumbHeight);
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						canvas.clipRect(x + 2 - pay, y + 17, x + 2 - pay + 11, y + 17 + 11, Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x - suit*11 + 2 - pay, y - 28 + 17, x - suit*11 + 2 - pay + bigCard.thumbWidth, y - 28 + 17 + bigCard.thumbHeight);
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						canvas.clipRect(x + 58, y + 78, x + 58 + 11, y + 78 + 14, Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x - offset + 58, y - 14 + 78, x - offset + 58 + bigCard.thumbWidth, y - 14 + 78 + bigCard.thumbHeight);
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						canvas.clipRect(x + 58 + pay, y + 67, x + 58 + pay + 11, y + 67 + 11, Region.Op.INTERSECT);
						bigCard.drawable.setBounds(x - suit*11 + 58 + pay, y - 39 + 67, x - suit*11 + 58 + pay + bigCard.thumbWidth, y - 39 + 67 + bigCard.thumbHeight);
						bigCard.drawable.draw(canvas);
						canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						// Court cards show a 47 by 74 picture cut from row 80, column suit*47,
						// placed at card offset (12, 11).
						if (faceValue > 10 && faceValue < 14) {
							canvas.clipRect(x + 12, y + 11, x + 12 + 47, y + 11 + 74, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*47 + 12, y - 80 + 11, x - suit*47 + 12 + bigCard.thumbWidth, y - 80 + 11 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
						} else if (faceValue == 14) {
							// The ace of suitKeys[3] gets a 39 px square cut from sheet (60, 41);
							// the other aces get one 15 px pip from row 50 at the card centre.
							if (suit == 3) {
								canvas.clipRect(x + 16, y + 28, x + 16 + 39, y + 28 + 39, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x + 16 - 60, y + 28 - 41, x + 16 - 60 + bigCard.thumbWidth, y + 28 - 41 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							} else {
								canvas.clipRect(x + 28, y + 40, x + 28 + 15, y + 40 + 15, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x - suit*15 + 28, y - 50 + 40, x - suit*15 + 28 + bigCard.thumbWidth, y - 50 + 40 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							}
						} else if (faceValue == 2 || faceValue == 3) {
							canvas.clipRect(x + 28, y + 8, x + 28 + 15, y + 8 + 15, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*15 + 28, y - 50 + 8, x - suit*15 + 28 + bigCard.thumbWidth, y - 50 + 8 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							canvas.clipRect(x + 28, y + 69, x + 28 + 15, y + 69 + 15, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*15 + 28, y - 65 + 69, x - suit*15 + 28 + bigCard.thumbWidth, y - 65 + 69 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							if (faceValue == 3) {
								canvas.clipRect(x + 28, y + 40, x + 28 + 15, y + 40 + 15, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x - suit*15 + 28, y - 50 + 40, x - suit*15 + 28 + bigCard.thumbWidth, y - 50 + 40 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							}
						} else if (faceValue > 3) {
							canvas.clipRect(x + 15, y + 8, x + 15 + 15, y + 8 + 15, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*15 + 15, y - 50 + 8, x - suit*15 + 15 + bigCard.thumbWidth, y - 50 + 8 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							canvas.clipRect(x + 40, y + 8, x + 40 + 15, y + 8 + 15, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*15 + 40, y - 50 + 8, x - suit*15 + 40 + bigCard.thumbWidth, y - 50 + 8 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							canvas.clipRect(x + 15, y + 72, x + 15 + 15, y + 72 + 15, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*15 + 15, y - 65 + 72, x - suit*15 + 15 + bigCard.thumbWidth, y - 65 + 72 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							canvas.clipRect(x + 40, y + 72, x + 40 + 15, y + 72 + 15, Region.Op.INTERSECT);
							bigCard.drawable.setBounds(x - suit*15 + 40, y - 65 + 72, x - suit*15 + 40 + bigCard.thumbWidth, y - 65 + 72 + bigCard.thumbHeight);
							bigCard.drawable.draw(canvas);
							canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							// For 4 to 7, 5 adds one centre pip, 6 and 7 add a pair at y 40, and 7
							// adds one more at (28, 25), giving faceValue pips in each case.
							if (faceValue < 8) {
								if (faceValue == 5) {
									canvas.clipRect(x + 28, y + 40, x + 28 + 15, y + 40 + 15, Region.Op.INTERSECT);
									bigCard.drawable.setBounds(x - suit*15 + 28, y - 50 + 40, x - suit*15 + 28 + bigCard.thumbWidth, y - 50 + 40 + bigCard.thumbHeight);
									bigCard.drawable.draw(canvas);
									canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								} else if (faceValue >= 6) {
									canvas.clipRect(x + 15, y + 40, x + 15 + 15, y + 40 + 15, Region.Op.INTERSECT);
									bigCard.drawable.setBounds(x - suit*15 + 15, y - 50 + 40, x - suit*15 + 15 + bigCard.thumbWidth, y - 50 + 40 + bigCard.thumbHeight);
									bigCard.drawable.draw(canvas);
									canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
									canvas.clipRect(x + 40, y + 40, x + 40 + 15, y + 40 + 15, Region.Op.INTERSECT);
									bigCard.drawable.setBounds(x - suit*15 + 40, y - 50 + 40, x - suit*15 + 40 + bigCard.thumbWidth, y - 50 + 40 + bigCard.thumbHeight);
									bigCard.drawable.draw(canvas);
									canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
									if (faceValue == 7) {
										canvas.clipRect(x + 28, y + 25, x + 28 + 15, y + 25 + 15, Region.Op.INTERSECT);
										bigCard.drawable.setBounds(x - suit*15 + 28, y - 50 + 25, x - suit*15 + 28 + bigCard.thumbWidth, y - 50 + 25 + bigCard.thumbHeight);
										bigCard.drawable.draw(canvas);
										canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
									}
								}
							} else {
								// For 8 and up, four more pips at y 29 (row 50) and y 50 (row 65)
								// make 8. Then 9 adds an 11 px pip from row 28 at (30, 42), and 10
								// adds two from rows 28 and 39 at y 21 and 63.
								canvas.clipRect(x + 15, y + 29, x + 15 + 15, y + 29 + 15, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x - suit*15 + 15, y - 50 + 29, x - suit*15 + 15 + bigCard.thumbWidth, y - 50 + 29 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								canvas.clipRect(x + 40, y + 29, x + 40 + 15, y + 29 + 15, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x - suit*15 + 40, y - 50 + 29, x - suit*15 + 40 + bigCard.thumbWidth, y - 50 + 29 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								canvas.clipRect(x + 15, y + 50, x + 15 + 15, y + 50 + 15, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x - suit*15 + 15, y - 65 + 50, x - suit*15 + 15 + bigCard.thumbWidth, y - 65 + 50 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								canvas.clipRect(x + 40, y + 50, x + 40 + 15, y + 50 + 15, Region.Op.INTERSECT);
								bigCard.drawable.setBounds(x - suit*15 + 40, y - 65 + 50, x - suit*15 + 40 + bigCard.thumbWidth, y - 65 + 50 + bigCard.thumbHeight);
								bigCard.drawable.draw(canvas);
								canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								if (faceValue == 9) {
									canvas.clipRect(x + 30, y + 42, x + 30 + 11, y + 42 + 11, Region.Op.INTERSECT);
									bigCard.drawable.setBounds(x - suit*11 + 30, y - 28 + 42, x - suit*11 + 30 + bigCard.thumbWidth, y - 28 + 42 + bigCard.thumbHeight);
									bigCard.drawable.draw(canvas);
									canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								} else if (faceValue == 10) {
									canvas.clipRect(x + 30, y + 21, x + 30 + 11, y + 21 + 11, Region.Op.INTERSECT);
									bigCard.drawable.setBounds(x - suit*11 + 30, y - 28 + 21, x - suit*11 + 30 + bigCard.thumbWidth, y - 28 + 21 + bigCard.thumbHeight);
									bigCard.drawable.draw(canvas);
									canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
									canvas.clipRect(x + 30, y + 63, x + 30 + 11, y + 63 + 11, Region.Op.INTERSECT);
									bigCard.drawable.setBounds(x - suit*11 + 30, y - 39 + 63, x - suit*11 + 30 + bigCard.thumbWidth, y - 39 + 63 + bigCard.thumbHeight);
									bigCard.drawable.draw(canvas);
									canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								}
							}
						}
					}
					// The outline is stroked over the finished face, and the Paint goes back to
					// FILL.
					p.setARGB(255, 0, 0, 0);
					p.setStyle(Paint.Style.STROKE);
					RectF dst2 = new RectF(x, y, x + cardWidth, y + cardHeight);
					canvas.drawRoundRect(dst2, 3, 3, p);
					p.setStyle(Paint.Style.FILL);
				}
			}else {
				// Small cards use corner radius 3, or 1 below 36 px, and the back and joker clips
				// are inset by the same radius.
				int radius = 3;
				if (cardWidth < 36) {
					radius = 1;
				}
				Paint p = ChatLayout.getSizePaint();
				p.setARGB(255, 255, 255, 255);
				RectF dst = new RectF(x, y, x + cardWidth, y + cardHeight);
				canvas.drawRoundRect(dst, radius, radius, p);

				// The back and joker images are stretched to the whole card rect, so they need no
				// cell offsets; a w card with another faceValue shows only the white body and the
				// outline.
				if (name.equals("BG")) {
					canvas.clipRect(x + radius, y + radius, x + cardWidth - radius, y + cardHeight - radius, Region.Op.INTERSECT);
					cardBack.drawable.setBounds(x, y, x + cardWidth, y + cardHeight);
					cardBack.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				} else if (name.equals("w")) {
					canvas.clipRect(x + radius, y + radius, x + cardWidth - radius, y + cardHeight - radius, Region.Op.INTERSECT);
					if (faceValue == 17) {
						smallJokerImage.drawable.setBounds(x, y, x + cardWidth, y + cardHeight);
						smallJokerImage.drawable.draw(canvas);

					} else if (faceValue == 18) {
						bigJokerImage.drawable.setBounds(x, y, x + cardWidth, y + cardHeight);
						bigJokerImage.drawable.draw(canvas);
					}
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				} else {
					// On this path an unmatched name reaches offsets[-1] and throws, so the catch
					// below reports it after the white body has been drawn.
					int suit = -1;
					for (int i = 0; i < suitKeys.length; i++) {
						if (name.equals(suitKeys[i])) {
							suit = i;
							break;
						}
					}
					// The top-left suit cell is an indexWidth square at (2, 3 + pipHeight), taken
					// from suitIcons row 0 at column offsets[suit]. The bottom-right copy comes
					// from row indexWidth; with the defaults (36 by 48, unitSize 11, pipHeight 14)
					// its window spans x+23 to x+34 and y+19 to y+30.
					canvas.clipRect(x + 2, y + 3 + pipHeight, x + 2 + indexWidth, y + 3 + pipHeight + indexWidth, Region.Op.INTERSECT);
					suitIcons.drawable.setBounds(x + 2 - offsets[suit], y + 3 + pipHeight, x + 2 - offsets[suit] + suitIcons.thumbWidth, y + 3 + pipHeight + suitIcons.thumbHeight);
					suitIcons.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					canvas.clipRect(cardWidth + x - (2 + unitSize), cardHeight + y - 1 - 3 - pipHeight - indexWidth, cardWidth + x - (2 + unitSize) + indexWidth, cardHeight + y - 1 - 3 - pipHeight - indexWidth + indexWidth, Region.Op.INTERSECT);
					suitIcons.drawable.setBounds(cardWidth + x - (2 + unitSize) - offsets[suit], cardHeight + y - 1 - 3 - pipHeight - indexWidth - indexWidth, cardWidth + x - (2 + unitSize) - offsets[suit] + suitIcons.thumbWidth, cardHeight + y - 1 - 3 - pipHeight - indexWidth - indexWidth + suitIcons.thumbHeight);
					suitIcons.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

					// As on the large paths, 16 shares the cells of 2.
					if (faceValue == 16) {
						faceValue = 2;
					}
					// Example with unitSize 11: faceValue 12 of suitKeys[2] gives 11*2*10 + 11 =
					// 231, so the top-left window shows numberIcons columns 231 to 241.
					int offset = unitSize * 2 * (faceValue - 2);
					if (suit == 1 || suit == 2) {
						offset += unitSize;
					}
					canvas.clipRect(x + 2, y + 3, x + 2 + pipWidth, y + 3 + pipHeight, Region.Op.INTERSECT);
					numberIcons.drawable.setBounds(x + 2 - offset, y + 3, x + 2 - offset + numberIcons.thumbWidth, y + 3 + numberIcons.thumbHeight);
					numberIcons.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					// With the defaults, the bottom-right rank window spans x+23 to x+34 and y+30
					// to y+44. The sheet is raised by pipHeight, so row 14 of numberIcons shows
					// there.
					canvas.clipRect(cardWidth + x - 2 - pipWidth, cardHeight + y - 1 - 3 - pipHeight, cardWidth + x - 2 - pipWidth + pipWidth, cardHeight + y - 1 - 3 - pipHeight + pipHeight, Region.Op.INTERSECT);
					numberIcons.drawable.setBounds(x - offset + cardWidth - 2 - pipWidth, y - pipHeight + cardHeight - 1 - 3 - pipHeight, x - offset + cardWidth - 2 - pipWidth + numberIcons.thumbWidth, y - pipHeight + cardHeight - 1 - 3 - pipHeight + numberIcons.thumbHeight);
					numberIcons.drawable.draw(canvas);
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

					// Face cards also get a square black frame and zero-length green lines at the
					// four corner pixels, drawn before the rounded outline that every small card
					// receives.
					p.setARGB(255, 0, 0, 0);
					p.setStyle(Paint.Style.STROKE);
					canvas.drawRect(x, y, x + cardWidth, y + cardHeight, p);
					p.setStyle(Paint.Style.FILL);
					p.setARGB(255, 0, 128, 0);
					canvas.drawLine(x, y, x, y, p);
					canvas.drawLine(x + cardWidth - 1, y, x + cardWidth - 1, y, p);
					canvas.drawLine(x, y + cardHeight - 1, x, y + cardHeight - 1, p);
					canvas.drawLine(x + cardWidth - 1, y + cardHeight - 1, x + cardWidth - 1, y + cardHeight - 1, p);
				}
				// The rounded outline reuses dst, the rect filled white at the start, with the
				// radius chosen above.
				p.setARGB(255, 0, 0, 0);
				p.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(dst, radius, radius, p);
				p.setStyle(Paint.Style.FILL);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
