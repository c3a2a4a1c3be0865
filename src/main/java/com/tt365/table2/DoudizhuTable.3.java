package com.tt365.table2;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BaseView;
import com.tt365.ChatInputPanel;
import com.tt365.ContactListView;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.MenuListener;
import com.tt365.Refreshable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.capture.TabListener;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.util.PanelListener;
import com.tt365.chat.frame.event.GameEvent;
import com.tt365.editor.FileCallback;
import com.tt365.anim.Piece;
import com.tt365.strings.StringSplitter;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.ScrollListener;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.Sizable;
import java.util.Vector;

public final class DoudizhuTable extends BaseView implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, MenuListener, ItemClickListener, Sizable, TabListener, GameEvent, PanelListener, Updatable, ScrollListener, Runnable {
    public static BitmapHolder curGuide = null;
    public int xLeft;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int cardsLeft;
    public FrameCursor[] avatars = new FrameCursor[3];
    public HitBox[] avatarBounds = new HitBox[3];
    public int avatarWidth = 60;
    public int dealerSeat = -1;
    public CardRenderer cardRenderer = null;
    public Card[] handCards = new Card[0];
    /**
     * One byte per card of the active hand, where 1 means raised. It is resized to the hand size
     * while drawing.
     */
    public byte[] cardFlags = new byte[0];
    public int drawnCount = 0;
    public int bidRound2 = 0;
    public int backCount = 0;
    public int flagCount = 0;
    /**
     * Maximum number of cards in one row.
     */
    public int cardSpacing = 12;
    public int cardGap = 18;
    public int cardHeightHalf = 10;
    public int bottomGap = 26;
    public CellView[] seatPanels = new CellView[4];
    public int activeBidIndex = -1;
    public byte[] bidValues = new byte[3];
    public byte bidSeat = -1;
    public String[] bidLabels = new String[3];
    private Vector history = new Vector<>();
    public byte currentTurn = -1;
    public byte dealer = -1;
    public byte bidRound = 0;
    public byte phase = 0;
    public byte lastCaller = -1;
    public boolean dirty = false;
    public int[] customOrder = new int[0];
    public int handSize = 0;
    public byte bombCount = 0;
    public byte meldType = 0;
    /**
     * Holds "size*run" fields, "x", "y" or "1*1", and is compared as exact text against the next
     * play.
     */
    public String meldPattern = "";
    public byte meldRank = 3;
    public Vector messages = new Vector<>();
    public short lastScore = -1;
    public Card[] groupA = null;
    public Card[] groupB = null;
    public Card[] groupC = null;
    public Card[] groupD = null;
    public Card[] groupE = null;
    public Card[] groupF = null;
    public short[] counts;
    public byte activeSeat;
    public boolean autoPlay;
    public CardTable bidTable;
    private StringBuffer buffer;
    public short multiplier;
    public byte animStep;
    public boolean bidAccepted;
    public Frame boardArea;
    public Frame clipBounds;
    public int dialogMode;
    public Frame dialogRect;
    public int dragDirection;
    public int dragX;
    public int dragY;
    public boolean cardSelectMode;
    public BitmapHolder backdrop;
    public int bankerType;
    public int bankerCount;
    public ChatInputPanel popup;
    public ContactListView overlay;
    public ProfileEditor menu;
    public WeiboPage aboutScreen;
    public PhotoAlbumView albumDialog;
    public ChatInputEditor buttonRowA;
    public Frame centerRect;
    public InputToolbar anchor;
    public ChatInputEditor buttonRowB;
    public int bitmapIndex;
    public byte avatarAnimFlag;

    /**
     * Draws the board backdrop and the active seat's hand in up to two rows of cardSpacing cards.
     * When cardSelectMode is set, an avatar is drawn to the left of the cards. When autoPlay is
     * set, z is false and phase is below 4, every face is drawn as a card back.
     */
    private void drawSeats(Canvas canvas, boolean z) {
        try {
            this.bidTable.getHand(this.activeSeat);
            int cardCount;
            // When dirty, the hand is read through customOrder and handSize instead of the table's
            // own order and count.
            if (this.dirty) {
                cardCount = this.handSize;
            } else {
                cardCount = this.bidTable.countCards((int) this.activeSeat);
            }
            Paint[] paintArr = BaseView.paints;
            int paintIndex = BaseView.lowIndex1;
            if (this.backdrop != null && this.backdrop.bitmap != null) {
                ColorMatrixColorFilter colorMatrixColorFilter = null;
                // bankerType 1 brightens by bankerCount percent and any other type darkens by it.
                // Example: bankerCount 20 gives scale 1.2 or 0.8.
                if (this.bankerType != 0 && this.bankerCount != 0) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    float scale;
                    if (this.bankerType == 1) {
                        scale = this.bankerCount / 100.0f + 1.0f;
                    } else {
                        scale = 1.0f - this.bankerCount / 100.0f;
                    }
                    // Scales the red, green and blue channels by the same factor and leaves alpha
                    // unchanged.
                    colorMatrix.set(new float[]{scale, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, scale, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, scale, 0.0f,
                            0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
                    colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
                }
                TT365.drawTiledClipped(canvas, this.backdrop, this.boardArea.left, this.boardArea.top, this.boardArea.left, this.areaTop, this.areaWidth, this.areaHeight, colorMatrixColorFilter);
            } else {
                paint.setARGB(255, 0, 64, 0);
                canvas.drawRect(this.boardArea.left, this.areaTop, this.areaWidth, this.areaTop + this.areaHeight, paint);
            }
            // Row counts and widths are cleared on every draw, so an empty hand leaves them at 0
            // rather than the previous frame's values.
            this.backCount = 0;
            this.drawnCount = 0;
            this.flagCount = 0;
            this.bidRound2 = 0;
            int rowCount;
            if (cardCount >= this.cardSpacing) {
                rowCount = this.cardSpacing;
            } else {
                rowCount = cardCount;
            }
            int rowWidth;
            // Row width is (n - 1) * cardGap + cardWidth. Example: 12 cards at gap 18 take 198
            // pixels plus one card width.
            if (rowCount > 0) {
                rowCount--;
                rowWidth = rowCount * this.cardGap + this.cardRenderer.cardWidth;
            } else {
                rowWidth = 0;
            }
            if (this.cardSelectMode) {
                BitmapHolder currentFrame = null;
                if (!FrameCursor.isEmpty(this.avatars[this.activeSeat])) {
                    currentFrame = this.avatars[this.activeSeat].currentFrame();
                }
                if (currentFrame == null || currentFrame.drawable == null) {
                    currentFrame = TT365.getDicon150();
                }
                // A hand of at most one row centres the avatar on a card height. A longer hand
                // centres it on the full area minus the raise.
                int avatarSpace = this.areaHeight - 1 - this.cardHeightHalf;
                if (cardCount <= this.cardSpacing) {
                    avatarSpace = this.cardRenderer.cardHeight;
                }
                int avatarX = this.boardArea.left + (this.boardArea.width - this.avatarWidth - BaseView.lineHeight / 2 - rowWidth) / 2;
                int avatarY;
                // The bidSeat avatar reserves 32 pixels above for curGuide. It is then pushed down
                // 37 pixels, which is the 32 plus a 5 pixel gap.
                if (this.activeSeat == this.bidSeat) {
                    int top = this.areaTop + 1 + this.cardHeightHalf;
                    avatarSpace -= 32;
                    avatarY = (avatarSpace - 5 - this.avatarWidth) / 2 + top;
                    if (avatarY < this.areaTop) {
                        avatarY = this.areaTop;
                    }
                    if (curGuide != null && curGuide.bitmap != null) {
                        canvas.drawBitmap(curGuide.bitmap, (this.avatarWidth - 32) / 2 + avatarX, avatarY, null);
                    }
                    avatarY += 37;
                } else {
                    int top = this.areaTop + 1 + this.cardHeightHalf;
                    avatarY = (avatarSpace - this.avatarWidth) / 2 + top;
                    if (avatarY < this.areaTop) {
                        avatarY = this.areaTop;
                    }
                }
                try {
                    if (currentFrame != null && currentFrame.drawable != null) {
                        currentFrame.drawable.setBounds(avatarX, avatarY, this.avatarWidth + avatarX, this.avatarWidth + avatarY);
                        currentFrame.drawable.draw(canvas);
                        // bitmapIndex advances on each sprite obtained, so avatars drawn in one
                        // pass get separate sprites.
                        if (this.avatarAnimFlag > 0 && FrameCursor.isValid(this.avatars[this.activeSeat])) {
                            Piece obtainSprite = obtainSprite(this.bitmapIndex);
                            this.bitmapIndex++;
                            obtainSprite.area = this.boardArea;
                            obtainSprite.cursor = this.avatars[this.activeSeat];
                            obtainSprite.setBounds(avatarX, avatarY, this.avatarWidth + avatarX, this.avatarWidth + avatarY);
                            obtainSprite.active = true;
                        }
                    }
                    // Hit bounds are recorded even when no avatar image was drawn.
                    this.avatarBounds[this.activeSeat].left = avatarX;
                    this.avatarBounds[this.activeSeat].top = avatarY;
                    this.avatarBounds[this.activeSeat].width = this.avatarWidth;
                    this.avatarBounds[this.activeSeat].height = this.avatarWidth;
                    // Marks dealerSeat with a red outline 2 pixels outside the avatar. Style is
                    // returned to FILL because the paint is shared with later drawing.
                    if (this.dealerSeat == this.activeSeat) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setARGB(255, 255, 0, 0);
                        canvas.drawRect(avatarX - 2, avatarY - 2, this.avatarWidth + avatarX + 2, avatarY + this.avatarWidth + 2, paint);
                        paint.setStyle(Paint.Style.FILL);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                this.cardsLeft = this.avatarWidth + avatarX + BaseView.lineHeight / 2;
            } else {
                this.cardsLeft = this.boardArea.left + (this.boardArea.width - rowWidth) / 2;
            }
            // The card rows never start left of one pixel inside the board.
            if (this.cardsLeft < this.boardArea.left + 1) {
                this.cardsLeft = this.boardArea.left + 1;
            }
            if (cardCount > 0) {
                if (cardCount >= this.cardSpacing) {
                    this.drawnCount = this.cardSpacing;
                } else {
                    this.drawnCount = cardCount;
                }
                this.bidRound2 = (this.drawnCount - 1) * this.cardGap + this.cardRenderer.cardWidth;
                int cardX = this.cardsLeft + this.boardArea.left;
                computeCellBounds();
                int raise = this.cardHeightHalf;
                int top = this.areaTop;
                for (int index = 0; index < this.drawnCount; index++) {
                    Card card;
                    if (this.dirty) {
                        card = this.bidTable.getCard(this.activeSeat, this.customOrder[index]);
                    } else {
                        card = this.bidTable.getCard(this.activeSeat, index);
                    }
                    if (card != null) {
                        int cardY = this.areaTop + (this.cardHeightHalf + 1);
                        // A size change replaces cardFlags with zeros, which drops every raised
                        // mark from the earlier hand.
                        if (this.cardFlags.length != cardCount) {
                            this.cardFlags = new byte[cardCount];
                        }
                        // A flag of 1 lifts that card by cardHeightHalf.
                        if (this.cardFlags[index] == 1) {
                            cardY -= this.cardHeightHalf;
                        }
                        // hidden hands show the card back
                        if (this.autoPlay && !z && this.phase < 4) {
                            this.cardRenderer.drawCard(canvas, cardX, cardY, "BG", 0);
                        } else {
                            this.cardRenderer.drawCard(canvas, cardX, cardY, card.suitName, card.value);
                        }
                        // Only cards actually drawn move the x position.
                        cardX += this.cardGap;
                    }
                }
                // The second row holds the cards beyond cardSpacing, capped at cardSpacing.
                // Example: with spacing 12, a hand of 20 splits 12 and 8, and a hand of 30 shows
                // 12 and 12.
                if (cardCount > this.cardSpacing) {
                    if (cardCount >= this.cardSpacing * 2) {
                        this.backCount = this.cardSpacing;
                    } else {
                        this.backCount = cardCount - this.cardSpacing;
                    }
                    int secondX = this.cardsLeft + this.boardArea.left;
                    this.flagCount = (this.backCount - 1) * this.cardGap + this.cardRenderer.cardWidth;
                    for (int index = this.drawnCount; index < this.drawnCount + this.backCount; index++) {
                        Card card;
                        if (this.dirty) {
                            card = this.bidTable.getCard(this.activeSeat, this.customOrder[index]);
                        } else {
                            card = this.bidTable.getCard(this.activeSeat, index);
                        }
                        if (card != null) {
                            // The second row sits bottomGap pixels lower than the first.
                            int cardY = this.areaTop + (this.bottomGap + 1 + this.cardHeightHalf);
                            if (this.cardFlags[index] == 1) {
                                cardY -= this.cardHeightHalf;
                            }
                            if (this.autoPlay && !z && this.phase < 4) {
                                this.cardRenderer.drawCard(canvas, secondX, cardY, "BG", 0);
                            } else {
                                this.cardRenderer.drawCard(canvas, secondX, cardY, card.suitName, card.value);
                            }
                            secondX += this.cardGap;
                        }
                    }
                }
            }
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
    }

    /**
     * Fits the list inside the screen width and between minY and maxY. Height is cut to the band
     * first so the y clamps can hold. Example: band 100 to 400 with height 350 gives height 300,
     * and y 150 then moves to 100.
     */
    private static void placeClipped(ScrollableList scrollableList, int x, int y, int width, int height, int minY, int maxY) {
        if (x + width > screenWidth) {
            x = screenWidth - width;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + width > screenWidth) {
            width = screenWidth;
        }
        if (height > maxY - minY) {
            height = maxY - minY;
        }
        if (y < minY) {
            y = minY;
        }
        if (y + height > maxY) {
            y = maxY - height;
        }
        scrollableList.setBounds(x, y >= minY ? y : minY, width, height);
    }

    /**
     * Checks whether seat may play cards over the current meld. On success it updates meldType,
     * meldPattern and meldRank, and may double multiplier. When seat is dealer and bidRound is 0,
     * any accepted shape sets a new meld. Otherwise the cards must match meldPattern and beat
     * meldRank. Whatever the result, cards is reordered in place and each card's groupSize is
     * overwritten.
     */
    private boolean evaluateMeld(byte seat, Card[] cards) {
        boolean valid = false;
        // A single card is stored as pattern "1*1", the same text the single-field path would
        // produce.
        if (cards.length == 1) {
            if (seat == this.dealer && this.bidRound == 0) {
                valid = true;
                this.meldType = 0;
                this.meldPattern = "1*1";
                this.meldRank = cards[0].rank;
            } else if (this.meldType == 0 && this.meldPattern.equals("1*1") && cards[0].rank > this.meldRank) {
                valid = true;
                this.meldRank = cards[0].rank;
            }
        } else {
            boolean isRocket;
            // Two cards both of suit "w" are accepted for any seat and doubled. They set meldType
            // 3, which no other branch accepts as a base, so after this only the dealer case with
            // bidRound 0 can play again.
            if (cards.length == 2 && cards[0].suitName.equals("w") && cards[1].suitName.equals("w")) {
                valid = true;
                this.meldType = 3;
                this.meldPattern = "y";
                this.meldRank = 18;
                this.multiplier *= 2;
                isRocket = true;
            } else {
                valid = false;
                isRocket = false;
            }
            if (!isRocket) {
                int length = cards.length;
                String summary;
                if (length > 0) {
                    for (int index = 0; index < length; index++) {
                        cards[index].groupSize = 1;
                    }
                    // mark runs of equal rank with their group size
                    Vector group = new Vector<>();
                    // Only adjacent cards of equal rank join a group, because the scan breaks at
                    // the first different rank. The input must keep equal ranks together.
                    for (int first = 0; first < length; first++) {
                        group.removeAllElements();
                        Card card = cards[first];
                        byte size = 1;
                        if (card.groupSize == 1) {
                            for (int next = first + 1; next < length; next++) {
                                Card other = cards[next];
                                if (other.groupSize == 1) {
                                    if (card.rank != other.rank) {
                                        break;
                                    }
                                    size++;
                                    group.addElement(other);
                                }
                            }
                            if (size > 1) {
                                card.groupSize = size;
                                for (int index = 0; index < group.size(); index++) {
                                    ((Card) group.elementAt(index)).groupSize = size;
                                }
                            }
                        }
                    }
                    // larger groups first, then by card order
                    for (int first = 0; first < length; first++) {
                        for (int second = first + 1; second < length; second++) {
                            Card left = cards[first];
                            Card right = cards[second];
                            if (left.groupSize < right.groupSize) {
                                Card swap = cards[first];
                                cards[first] = cards[second];
                                cards[second] = swap;
                            } else if (left.groupSize == right.groupSize) {
                                if (CardTable.compare(left, right) < 0) {
                                    Card swap = cards[first];
                                    cards[first] = cards[second];
                                    cards[second] = swap;
                                }
                            }
                        }
                    }
                    // one representative per group
                    group.removeAllElements();
                    for (int index = 0; index < length; index++) {
                        Card card = cards[index];
                        group.addElement(card);
                        // Skips the other members of this group so each group adds exactly one
                        // card to the vector.
                        for (; index + 1 < length; index++) {
                            Card next = cards[index + 1];
                            if (card.groupSize != next.groupSize || card.rank != next.rank) {
                                break;
                            }
                        }
                    }
                    int size = group.size();
                    int[] groupSizes = new int[size];
                    int[] groupRuns = new int[size];
                    int last = -1;
                    // Consecutive representatives of the same group size form one run while
                    // CardTable.compare returns 1 between neighbours. Each entry is "size, run
                    // length", and last indexes the final filled entry.
                    for (int index = 0; index < size; index++) {
                        Card card = (Card) group.elementAt(index);
                        last++;
                        groupSizes[last] = card.groupSize;
                        int run = 1;
                        while (index + 1 < size) {
                            Card next = (Card) group.elementAt(index + 1);
                            if (card.groupSize != next.groupSize) {
                                break;
                            }
                            if (CardTable.compare(card, next) != 1) {
                                break;
                            }
                            index++;
                            run++;
                            card = next;
                        }
                        groupRuns[last] = run;
                    }
                    // Sorts by group size, then by run length, largest first, so field 0 is always
                    // the main group.
                    for (int first = 0; first <= last; first++) {
                        for (int second = first + 1; second <= last; second++) {
                            int firstSize = groupSizes[first];
                            int secondSize = groupSizes[second];
                            boolean swap = false;
                            if (firstSize < secondSize) {
                                swap = true;
                            } else if (firstSize == secondSize && groupRuns[first] < groupRuns[second]) {
                                swap = true;
                            }
                            if (swap) {
                                groupSizes[first] = secondSize;
                                groupSizes[second] = firstSize;
                                int firstRun = groupRuns[first];
                                int secondRun = groupRuns[second];
                                groupRuns[second] = firstRun;
                                groupRuns[first] = secondRun;
                            }
                        }
                    }
                    // Builds one "size*run" field per entry, each followed by TT365.separator.
                    // Example: three consecutive pairs give "2*3".
                    this.buffer.setLength(0);
                    for (int index = 0; index <= last; index++) {
                        this.buffer.append(String.valueOf(groupSizes[index]));
                        this.buffer.append("*");
                        this.buffer.append(String.valueOf(groupRuns[index]));
                        this.buffer.append(TT365.separator);
                    }
                    summary = this.buffer.toString();
                } else {
                    summary = "";
                }
                String[] splitFields = StringSplitter.splitFields(summary, 1);
                if (splitFields.length != 1) {
                    int[] sizes = new int[splitFields.length];
                    int[] runs = new int[splitFields.length];
                    for (int index = 0; index < splitFields.length; index++) {
                        // 42 is '*', the divider between group size and run length in each field.
                        int indexOf = splitFields[index].indexOf(42);
                        sizes[index] = Integer.parseInt(splitFields[index].substring(0, indexOf));
                        runs[index] = Integer.parseInt(splitFields[index].substring(indexOf + 1));
                    }
                    // A main group of three accepts attachments only if they all have the same
                    // size of at most 2 and their run lengths add up to the main run. The stored
                    // pattern is "3*run*total". Example: two consecutive triples with two separate
                    // singles give fields "3*2", "1*1", "1*1", so attached is 2 and the pattern is
                    // "3*2*2".
                    if (sizes[0] == 3) {
                        boolean matches = true;
                        int attached = 0;
                        for (int index = 1; index < splitFields.length; index++) {
                            if (sizes[index] != sizes[1] || sizes[index] > 2) {
                                matches = false;
                            }
                            attached += runs[index];
                        }
                        if (matches && attached != runs[0]) {
                            matches = false;
                        }
                        if (matches) {
                            int total = 0;
                            if (matches) {
                                for (int index = 1; index < splitFields.length; index++) {
                                    total += sizes[index] * runs[index];
                                }
                            }
                            if (seat == this.dealer && this.bidRound == 0) {
                                this.meldType = 0;
                                this.meldPattern = splitFields[0] + "*" + total;
                                this.meldRank = cards[0].rank;
                                return true;
                            }
                            if (this.meldPattern.equals(splitFields[0] + "*" + total) && cards[0].rank > this.meldRank) {
                                valid = true;
                                this.meldType = 0;
                                this.meldRank = cards[0].rank;
                                return valid;
                            }
                        }
                    } else if (sizes[0] == 4) {
                        boolean matches = true;
                        int attached = 0;
                        for (int index = 1; index < splitFields.length; index++) {
                            if (sizes[index] != sizes[1] || sizes[index] > 2) {
                                matches = false;
                            }
                            attached += runs[index];
                        }
                        if (matches && attached != 2) {
                            matches = false;
                        }
                        if (matches) {
                            int total = 0;
                            if (matches) {
                                for (int index = 1; index < splitFields.length; index++) {
                                    total += sizes[index] * runs[index];
                                }
                            }
                            if (seat == this.dealer && this.bidRound == 0) {
                                this.meldType = 0;
                                this.meldPattern = splitFields[0] + "*" + total;
                                this.meldRank = cards[0].rank;
                                return true;
                            }
                            if (this.meldPattern.equals(splitFields[0] + "*" + total) && cards[0].rank > this.meldRank) {
                                valid = true;
                                this.meldType = 0;
                                this.meldRank = cards[0].rank;
                                return valid;
                            }
                        }
                    }
                } else {
                    int indexOf = splitFields[0].indexOf(42);
                    String sizeText = splitFields[0].substring(0, indexOf);
                    String runText = splitFields[0].substring(indexOf + 1);
                    int parseInt = Integer.parseInt(sizeText);
                    int parseInt2 = Integer.parseInt(runText);
                    // A single group with run 1 is a plain set of 1 to 4 equal cards. Four of a
                    // kind becomes meldType 1 "x" and doubles multiplier.
                    if (parseInt2 == 1) {
                        if (seat == this.dealer && this.bidRound == 0) {
                            valid = true;
                            if (parseInt <= 4) {
                                if (parseInt == 4) {
                                    this.meldType = 1;
                                    this.meldPattern = "x";
                                    this.multiplier *= 2;
                                } else {
                                    this.meldType = 0;
                                    this.meldPattern = splitFields[0];
                                }
                            }
                            this.meldRank = cards[0].rank;
                        } else if (parseInt <= 4) {
                            // Four of a kind beats any meldType 0 meld whatever its rank, and
                            // beats an earlier type 1 only with a higher rank.
                            if (parseInt == 4) {
                                if (this.meldType == 0) {
                                    valid = true;
                                } else if (this.meldType == 1 && cards[0].rank > this.meldRank) {
                                    valid = true;
                                }
                                if (valid) {
                                    this.meldType = 1;
                                    this.meldPattern = "x";
                                    this.meldRank = cards[0].rank;
                                    this.multiplier *= 2;
                                }
                            } else if (this.meldType == 0 && this.meldPattern.equals(splitFields[0]) && cards[0].rank > this.meldRank) {
                                valid = true;
                                this.meldRank = cards[0].rank;
                            }
                        }
                    } else if (parseInt2 * parseInt >= 5) {
                        if (seat == this.dealer && this.bidRound == 0) {
                            valid = true;
                            this.meldType = 0;
                            this.meldPattern = splitFields[0];
                            this.meldRank = cards[0].rank;
                        } else if (this.meldType == 0 && this.meldPattern.equals(splitFields[0]) && cards[0].rank > this.meldRank) {
                            valid = true;
                            this.meldRank = cards[0].rank;
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Returns every per-round field to its starting value, with a fresh CardTable. With
     * meldPattern empty, only the dealer case with bidRound 0, four of a kind, or the "w" pair can
     * be accepted by evaluateMeld. counts must already hold at least three entries.
     */
    private void resetRound() {
        this.animStep = 0;
        this.bidTable = new CardTable(this);
        this.bidValues = new byte[3];
        this.bidSeat = -1;
        this.bidLabels = new String[3];
        for (int seat = 0; seat < 3; seat++) {
            this.counts[seat] = 0;
        }
        this.cardFlags = new byte[0];
        this.history = new Vector<>();
        this.currentTurn = -1;
        this.dealer = -1;
        this.bidRound = 0;
        setStage(17);
        this.phase = 0;
        this.lastCaller = -1;
        this.bombCount = 0;
        this.meldType = 0;
        this.meldPattern = "";
        this.meldRank = 3;
        // Starts at 1 because four of a kind and the "w" pair double it.
        this.multiplier = 1;
        this.messages = new Vector<>();
        this.lastScore = -1;
        this.groupA = null;
        this.groupB = null;
        this.groupC = null;
        this.groupD = null;
        this.groupE = null;
        this.groupF = null;
        this.seatPanels[1].enabled = true;
        this.seatPanels[2].enabled = true;
        this.bidAccepted = false;
    }

    /**
     * Redraws only the surround inside clipBounds: both button rows, the anchor, and the left side
     * rect. The right rect and drag arrow are added only in dialogMode 3. Nothing runs while the
     * view is not ready or still loading.
     */
    private void renderFrame() {
        if (TT365.instance != null && isReady() && !isLoading()) {
            Canvas canvas = null;
            boolean z = false;
            try {
                // A null canvas means the surface is not available, and nothing is posted.
                canvas = TT365.mainView.holder.lockCanvas(new Rect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height));
                if (canvas != null) {
                    // Set before drawing, so a throw during drawing still unlocks and posts the
                    // canvas.
                    z = true;
                    this.buttonRowA.drawContent(canvas);
                    // Each union widens the clip back to cover clipBounds before the next part
                    // draws.
                    canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.UNION);
                    this.buttonRowB.drawContent(canvas);
                    canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.UNION);
                    this.anchor.drawContent(canvas);
                    canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.UNION);
                    TT365View.fillLeftRect(canvas, this.centerRect);
                    if (this.dialogMode == 3) {
                        canvas.clipRect(this.clipBounds.left, this.clipBounds.top, this.clipBounds.left + this.clipBounds.width, this.clipBounds.top + this.clipBounds.height, Region.Op.UNION);
                        TT365View.fillRightRect(canvas, this.dialogRect);
                        if (this.dragDirection != -1) {
                            TT365View.drawArrowButton(canvas, this.dragX, this.dragY, this.dragDirection);
                        }
                    }
                } else {
                    z = false;
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (z) {
                try {
                    TT365.mainView.holder.unlockCanvasAndPost(canvas);
                } catch (Throwable e) {
                }
            }
            // After each redraw, any open edit or paste menu on either button row is hidden.
            try {
                if (this.buttonRowA != null && this.buttonRowA.editMenu != null && this.buttonRowA.editMenu.shown) {
                    this.buttonRowA.editMenu.hide();
                }
                if (this.buttonRowA != null && this.buttonRowA.pasteMenu != null && this.buttonRowA.pasteMenu.shown) {
                    this.buttonRowA.pasteMenu.hide();
                }
                if (this.buttonRowB != null && this.buttonRowB.editMenu != null && this.buttonRowB.editMenu.shown) {
                    this.buttonRowB.editMenu.hide();
                }
                if (this.buttonRowB != null && this.buttonRowB.pasteMenu != null && this.buttonRowB.pasteMenu.shown) {
                    this.buttonRowB.pasteMenu.hide();
                }
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * True only when no popup, overlay, live menu, unfinished aboutScreen, open album or global
     * overlay is in the way.
     */
    private boolean canAct() {
        return this.popup == null && this.overlay == null && (this.menu == null || this.menu.destroyed) && (this.aboutScreen == null || this.aboutScreen.finished)
                && (this.albumDialog == null || this.albumDialog.closed) && !TT365View.hasOverlay();
    }

    private void resetSeatFlags() {
        this.seatPanels[1].enabled = true;
        this.seatPanels[2].enabled = true;
    }
}
