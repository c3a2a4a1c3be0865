package com.tt365;

import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.tt365.anim.Piece;
import com.tt365.editor.FileCallback;
import com.tt365.net.BookDetail;
import com.tt365.net.ChatManager;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.Rect2;
import com.tt365.widget.ItemClickListener;
import com.tt365.MenuItem;
import com.tt365.widget.MenuListener;

/**
 * A view that draws the item tree row by row. drawItem renders one row and writes its measured
 * widths and label position back onto the node.
 */
public final class BackgroundScreen extends BaseView implements FileCallback, Redrawable, Resettable, Tickable, MenuListener, ItemClickListener, Sizable, ListActionListener, com.tt365.net.imagepicker.FileCallback
{
    public static BitmapHolder hbgImage1 = null;
    // Device type icons
    public static BitmapHolder phoneIcon = null;
    public static BitmapHolder pcIcon = null;

    // Filter applied to the icons of offline contacts
    public static ColorMatrixColorFilter colorFilter2 = null;

    public static MenuItem friendItem = null;
    public static MenuItem chatPanel2 = null;

    // Currently active tree item
    public static TreeNode activeItem = null;

    public static int backgroundMode = 0;

    // Label colour and subtitle colour
    public static ArgbColor colorNone = new ArgbColor(0, false);
    public static ArgbColor colorGray = new ArgbColor(64, 64, 64);

    public static boolean backgroundChanged = false;

    // Gap after an avatar icon
    public static int iconGap = 5;

    // Gap after thumbnails and selection marks
    public static int minIconSize = 5;

    public int viewState = 0;

    // Clip rectangle handed to animated item views
    public Rect2 dirtyRect = new Rect2();

    public boolean enabled = true;

    // Horizontal scroll offset
    public int scrollOffset = 0;

    // Pointer position
    public int activePointerId = -1;
    /**
     * activePointerId serves as the pointer x and this as the pointer y. A value of -1 in
     * activePointerId means no pointer, which turns the hover highlight off.
     */
    public int hoverIndex = -1;

    // Whether the pointer is pressed
    public boolean expanded = false;
    public int firstVisibleIndex = 0;
    public boolean dragging = false;
    public boolean busy = false;
    public int cellCount = 0;
    public int pageIndex = 0;

    // Widest row width seen while drawing
    public int columnCount = 0;

    public BitmapHolder loadingIcon = null;

    public BitmapHolder avatarIcon = null;

    // Item under the pointer
    public TreeNode hoverItem = null;

    // Next free animated item view
    public int activeIndex = 0;

    /**
     * Draws one tree item: its thumbnail or icon, selection mark, device and
     * status icons, label, info text and subtitle.
     *
     * Also stores the item's measured and total widths and the label position,
     * and keeps the widest row width in columnCount.
     */
    private void drawItem(TreeNode treeNode, Canvas canvas, int itemHeight) {
        // These paints are shared statics. This method sets their colours for the highlight
        // rectangles and text, and leaves them gray when a subtitle was drawn, so any later
        // drawing must set its own colour.
        Paint textPaint = BaseView.sizePaint;
        int textSizeIndex = BaseView.getSizeIndex();
        Paint smallTextPaint = BaseView.paints[textSizeIndex];
        int smallTextHeight = BaseView.lineHeights[textSizeIndex];

        // imageSize is the size passed when picking and loading item images.
        int imageSize = TT365.roundThumbSize(itemHeight);  // Calculate icon dimensions based on item height

        int currentX = treeNode.left;  // Left edge of the item
        int currentY = treeNode.top;   // Top edge of the item

        // Items at least two lines high show the subtitle on its own line
        boolean tallItem = itemHeight >= BaseView.lineHeight * 2;

        String itemString;  // Info text after the label
        int totalWidth;     // Row width used for the widest-row check

        // Determine if this item is the selected/active item
        boolean isActive = (activeItem != null) && (activeItem == treeNode && chatPanel2.active);

        boolean isSelected = false;  // Whether selection background was drawn

        if (isActive) {
            // Active item draws with blue background
            textPaint.setARGB(255, 0, 0, 255);
            // The active highlight covers only the icon column plus padX on both sides: height 60
            // and depth 5 give a 50-pixel square.
            canvas.drawRect(treeNode.left - treeNode.padX, treeNode.top,
                    treeNode.left + (treeNode.height - 2 * treeNode.depth) + treeNode.padX,
                    treeNode.top + treeNode.height, textPaint);
            isSelected = true;
        }
        // Check if this item is under the pointer
        else if (activePointerId != -1 && hoverItem != null && hoverItem == treeNode &&
                activePointerId >= (treeNode.left + itemHeight)) {
            // Hovered items draw with light background
            textPaint.setARGB(255, 255, 255, 192);
            // activePointerId is compared as an x coordinate, so the hover highlight needs the
            // pointer right of the icon column (left + itemHeight). The width comes from the
            // totalWidth stored by the previous draw, because this draw recomputes it further
            // down.
            canvas.drawRect(treeNode.left - treeNode.padX, treeNode.top,
                    treeNode.left + treeNode.totalWidth + 2,
                    treeNode.top + treeNode.height, textPaint);
            isSelected = true;
        }

        // Build the label and the info text
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        StringBuffer infoBuffer = new StringBuffer();
        infoBuffer.setLength(0);

        // Handle special item types that can have alternative labels
        boolean dummy1 = ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_SONG)) ||
                ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));

        if (dummy1) {
            // Special case: items with altLabel support (defaults to label if no altLabel)
            if (treeNode.altLabel == null || treeNode.altLabel.equals("")) {
                buffer.append(treeNode.label);
            } else {
                buffer.append(treeNode.altLabel);
            }
        } else {
            // Default: use standard label
            buffer.append(treeNode.label);
        }

        // Add item count/status to the info text
        if (treeNode.level > 0) {
            boolean showFull =
                    ((treeNode.level == 2) && ((treeNode.type == TreeNode.TYPE_GROUP) ||
                            (treeNode.type == TreeNode.TYPE_PLAYLIST) ||
                            (treeNode.type == TreeNode.TYPE_SONG))) ||
                            ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));

            if (showFull) {
                // Level 2 group shows child count
                if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_GROUP)) {
                    // A group without a children array counts as 0.
                    if (treeNode.children == null) {
                        infoBuffer.append(" [" + 0);
                    } else {
                        infoBuffer.append(" [" + treeNode.children.length);
                    }
                } else if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_PLAYLIST)) {
                    // Level 2 playlist shows count/total/capacity
                    infoBuffer.append(" [" + treeNode.count + "/" + treeNode.total + "/" + treeNode.capacity);
                }
                // Others show presence status
                else if ((treeNode.presence.mode >= 0) && (treeNode.presence.mode < 6)) {
                    // Presence modes 0 to 5 count as online and show the status text, or the
                    // online string when it is empty. The same range decides the dimming of
                    // contact icons.
                    if (treeNode.statusText == null || treeNode.statusText.equals("")) {
                        infoBuffer.append(" [" + TT365.strings.getString("online"));
                    } else {
                        infoBuffer.append(" [" + treeNode.statusText);
                    }
                } else {
                    infoBuffer.append(" [" + TT365.strings.getString("offline"));
                }

                // Distance in km with two decimals
                if (treeNode.presence.distance >= 0) {
                    // Formats the distance as whole kilometres with two truncated decimals,
                    // reading the value as thousandths of a kilometre: 12345 gives "12.34", 999
                    // gives "0.99", 5 gives "0.00". The int division by 1000 runs before the first
                    // concatenation, so the two later digits are appended as text, not added.
                    String myString = treeNode.presence.distance / 1000 + "." +
                            (treeNode.presence.distance % 1000) / 100 +
                            (treeNode.presence.distance % 100) / 10;
                    // Level-2 playlists put the distance in its own brackets inside the open
                    // counter bracket, e.g. " [3/10/20[1.50km]]". Other rows continue the list
                    // before the closing bracket, e.g. ", 1.50km]".
                    if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_PLAYLIST)) {
                        infoBuffer.append("[" + myString + "km]");
                    } else {
                        infoBuffer.append(", " + myString + "km");
                    }
                }
                infoBuffer.append("]");
            }
            // Files show total count
            else if (treeNode.type == TreeNode.TYPE_FILE) {
                // A total of -1 shows no info.
                if (treeNode.total != -1) infoBuffer.append(" [" + treeNode.total + "]");
            }
            // Other container types show used/total items
            else if (treeNode.total >= 0 && treeNode.count >= 0) {
                // Shown only when both values are non-negative, e.g. " [3/10]".
                infoBuffer.append(" [" + treeNode.count + "/" + treeNode.total + "]");
            }
        } else {
            // Level 0 items: [count] or [count, full]
            infoBuffer.append(" [" + treeNode.count);
            // Playlist and song groups at level 0 read full once count reaches total.
            if ((treeNode.count >= treeNode.total) &&
                    ((treeNode.type == TreeNode.TYPE_PLAYLIST) ||
                            (treeNode.type == TreeNode.TYPE_SONG))) {
                infoBuffer.append(", " + TT365.strings.getString("full") + "]");
            } else {
                infoBuffer.append("]");
            }
        }

        // Calculate measured width (label + info text)
        int measuredWidth = (short) (int) (textPaint.measureText(buffer.toString()) + 1);
        itemString = infoBuffer.toString();
        if (itemString != null && itemString.length() > 0) {
            measuredWidth = measuredWidth + (short) (int) (smallTextPaint.measureText(itemString) + 1);
        }
        treeNode.measuredWidth = (short) measuredWidth;

        // Every row is at least two line heights wide: lineHeight 20 gives 40.
        int dummy2 = (2 * BaseView.lineHeight);
        // Use larger width if current is smaller than 2*lineHeight
        if (treeNode.measuredWidth < dummy2) {
            treeNode.measuredWidth = (short) dummy2;
        }
        treeNode.totalWidth = treeNode.measuredWidth;

        int markWidth = 0;  // Width of the selection mark and status icons before the label
        int labelX;         // X where the mark area before the label starts

        // Handle group items (top-level containers)
        if (treeNode.level <= 0 && treeNode.type == TreeNode.TYPE_GROUP) {
            // Draw group thumbnail or reserve its space
            if (treeNode.thumbnail != null) {
                // The thumbnail is centred vertically. Rows without one reserve 21 pixels so
                // labels still line up.
                canvas.drawBitmap(treeNode.thumbnail.bitmap, currentX,
                        (treeNode.height - treeNode.thumbnail.thumbHeight) / 2 + currentY, null);
                labelX = treeNode.thumbnail.thumbWidth + minIconSize + currentX;
                treeNode.totalWidth += treeNode.thumbnail.thumbWidth + minIconSize;
            } else {
                labelX = currentX + 21;
                treeNode.totalWidth += 21;
            }
        }
        else if (treeNode.level > 0) {
            if (((treeNode.level == 2) && ((treeNode.type == TreeNode.TYPE_PLAYLIST) ||
                    (treeNode.type == TreeNode.TYPE_SONG))) ||
                    ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST))) {
                int iconSize = treeNode.height - 2 * treeNode.depth;

                // Pressed icon gets a blue background
                if (expanded == true && hoverIndex >= treeNode.top &&
                        hoverIndex < (treeNode.top + treeNode.height)
                        && activePointerId >= (treeNode.left - treeNode.padX)
                        && activePointerId < treeNode.left + iconSize + treeNode.padX) {
                    // A press counts when hoverIndex, the pointer y, falls within the row and
                    // activePointerId, the pointer x, falls within the icon column including padX
                    // on each side.
                    textPaint.setARGB(255, 0, 0, 255);
                    canvas.drawRect(treeNode.left - treeNode.padX, treeNode.top,
                            treeNode.left + iconSize + treeNode.padX,
                            treeNode.top + treeNode.height, textPaint);
                }

                int cx = treeNode.left + treeNode.padX;  // Left of the icon area
                int cy = treeNode.top + treeNode.depth;   // Top of the icon area

                // Level 2 playlists: icon and selection mark
                if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_PLAYLIST)) {
                    boolean isSelectedLevel2;
                    // A collapsed playlist with a flagged child is marked as if it were selected.
                    isSelectedLevel2 = treeNode.selected || (!treeNode.expanded && TT365.hasFlaggedChild(treeNode));
                    FrameCursor currentBitmap = pickLevelImage(treeNode, imageSize);
                    BitmapHolder drawable = null;

                    // If no image is ready at this size, a load is requested and the pick
                    // repeated. If there is still none, a default icon is drawn below, so the row
                    // always shows an icon.
                    if (FrameCursor.isEmpty(currentBitmap)) {
                        BookDetail.loadIcon(treeNode, imageSize);
                        currentBitmap = pickLevelImage(treeNode, imageSize);
                    }

                    if (!FrameCursor.isEmpty(currentBitmap)) {
                        drawable = currentBitmap.getBitmapHolder();  // Get icon/thumbnail
                    }

                    if (drawable == null || drawable.bitmap == null) {
                        drawable = TT365.getQicon150();
                    }
                    drawable.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                            treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                    drawable.drawable.draw(canvas);
                    int markX = cx + iconSize;
                    treeNode.totalWidth += iconSize;

                    // Draw selection square indicator
                    if (isSelectedLevel2) {
                        int squareSize = iconSize / 2;
                        if (squareSize < 18) squareSize = 18;
                        // The mark is at least 18 pixels and centred on the icon: iconSize 50
                        // gives a 25-pixel square offset by 12, and iconSize 20 gives 18 offset by
                        // 1.
                        TT365.tileDR.drawable.setBounds(markX, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2,
                                markX + squareSize, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2 + squareSize);
                        TT365.tileDR.drawable.draw(canvas);
                        int gap = minIconSize;
                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    } else {
                        markWidth = 0;
                    }

                    // Register an animated icon view
                    if (ChatManager.sending && FrameCursor.isValid(currentBitmap)) {
                        // Each registered view takes the next slot from obtainItemView, so
                        // activeIndex counts the views used in this drawing pass.
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        // The clip is the dirtyRect object itself, so every view registered here
                        // sees later changes to it.
                        view.clip = dirtyRect;
                        view.frame = currentBitmap;
                        // Unlike the drawable bounds, this call passes iconSize twice after the
                        // top-left corner.
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.visible = true;
                    }
                }
                // Tall contact rows: avatar, selection mark, device and status icons stacked
                else if (tallItem) {
                    iconSize = treeNode.height - 2 * treeNode.depth;
                    boolean isSelectedLevel2 = treeNode.selected;

                    FrameCursor currentBitmap = pickLevelImage(treeNode, imageSize);
                    BitmapHolder drawable = null;

                    if (FrameCursor.isEmpty(currentBitmap)) {
                        TT365.updateFriendField(treeNode, imageSize);
                        currentBitmap = pickLevelImage(treeNode, imageSize);
                    }
                    if (!FrameCursor.isEmpty(currentBitmap)) {
                        drawable = currentBitmap.getBitmapHolder();  // Get icon/thumbnail
                    }

                    if (drawable == null || drawable.bitmap == null) {
                        drawable = TT365.getDicon150();
                    }
                    boolean scaledClipLevel2 = true;

                    // Offline unless the presence mode is 0..5
                    scaledClipLevel2 = treeNode.presence.mode < 0 || treeNode.presence.mode >= 6;

                    // scaledClipLevel2 is true for offline rows. Offline rows get the dimming
                    // filter and have deviceType set from the address. Online rows keep the stored
                    // deviceType, which must be non-null because equals is called on it below.
                    if (!scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else {
                        String label = treeNode.label;
                        if (TT365.copyText(treeNode.address)) {
                            treeNode.presence.deviceType = "PC";
                        } else {
                            treeNode.presence.deviceType = "Phone";
                        }
                        drawable.drawable.setColorFilter(colorFilter2);
                    }

                    drawable.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                            treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                    drawable.drawable.draw(canvas);
                    if (scaledClipLevel2) {
                        // The filter is put back after drawing so the next row drawn with the same
                        // holder, such as the default icon, is not dimmed. Only online rows
                        // register an animated view.
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else if (ChatManager.sending && FrameCursor.isValid(currentBitmap)) {
                        // Register an animated icon view
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.frame = currentBitmap;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.visible = true;
                    }

                    int markX = cx + (iconGap + iconSize);
                    treeNode.totalWidth += iconGap + iconSize;
                    // Draw selection square indicator
                    if (isSelectedLevel2) {
                        int squareSize = iconSize / 2;
                        if (squareSize < 18) squareSize = 18;
                        TT365.tileDR.drawable.setBounds(markX, (iconSize - squareSize) / 2 + cy,
                                markX + squareSize, (iconSize - squareSize) / 2 + cy + squareSize);
                        TT365.tileDR.drawable.draw(canvas);

                        markX += minIconSize + squareSize;
                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    }

                    // Device and status icons, each a third of the icon size, one above the other
                    int iconSize2 = iconSize / 3;
                    // The icons are a third of the icon size, at least 16 pixels, and dy splits
                    // the rest into three equal gaps above, between and below. iconSize 60 gives
                    // 20-pixel icons with dy 6. iconSize 30 gives 16-pixel icons with dy 0, since
                    // -2/3 truncates to 0.
                    if (iconSize2 < 16) iconSize2 = 16;
                    int dy = (iconSize - 2 * iconSize2) / 3;

                    // Draw device type icon
                    if (treeNode.presence.deviceType.equals("PC")) {
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        pcIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        pcIcon.drawable.draw(canvas);
                        // pcIcon and phoneIcon are static and drawn on every contact row, so the
                        // offline filter is removed again after drawing.
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    } else {
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        phoneIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        phoneIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    }

                    // Draw presence status icon
                    int updateWorkerId = mapModeToIndex(treeNode.presence.mode);
                    // The index from mapModeToIndex must lie within ChatManager.workers. The
                    // status icon sits below the device icon, separated by dy.
                    ChatManager.workers[updateWorkerId].drawable.setBounds(markX, cy + dy + iconSize2 + dy,
                            markX + iconSize2, dy + (cy + dy + iconSize2) + iconSize2);
                    ChatManager.workers[updateWorkerId].drawable.draw(canvas);
                    // The device and status column adds to whatever width the selection mark
                    // already took.
                    markWidth = minIconSize + iconSize2 + markWidth;
                    treeNode.totalWidth += iconSize2 + minIconSize;
                } else {
                    // Single-line contact rows: device and status icons at half the icon size
                    iconSize = treeNode.height - 2 * treeNode.depth;
                    boolean isSelectedLevel2 = treeNode.selected;

                    FrameCursor currentBitmap = pickLevelImage(treeNode, imageSize);
                    BitmapHolder drawable = null;

                    if (FrameCursor.isEmpty(currentBitmap)) {
                        TT365.updateFriendField(treeNode, imageSize);
                        currentBitmap = pickLevelImage(treeNode, imageSize);
                    }
                    if (!FrameCursor.isEmpty(currentBitmap)) {
                        drawable = currentBitmap.getBitmapHolder();  // Get icon/thumbnail
                    }

                    if (drawable == null || drawable.bitmap == null) {
                        drawable = TT365.getDicon150();
                    }
                    boolean scaledClipLevel2 = true;

                    // Offline unless the presence mode is 0..5
                    scaledClipLevel2 = treeNode.presence.mode < 0 || treeNode.presence.mode >= 6;

                    if (!scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else {
                        String label = treeNode.label;
                        if (TT365.copyText(treeNode.address)) {
                            treeNode.presence.deviceType = "PC";
                        } else {
                            treeNode.presence.deviceType = "Phone";
                        }
                        drawable.drawable.setColorFilter(colorFilter2);
                    }
                    drawable.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                            treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                    drawable.drawable.draw(canvas);
                    if (scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else if (ChatManager.sending && FrameCursor.isValid(currentBitmap)) {
                        // Register an animated icon view
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.frame = currentBitmap;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.visible = true;
                    }

                    int markX = cx + (iconGap + iconSize);
                    treeNode.totalWidth += iconGap + iconSize;
                    // Draw selection square indicator
                    if (isSelectedLevel2) {
                        int squareSize = iconSize / 2;
                        if (squareSize < 18) squareSize = 18;
                        TT365.tileDR.drawable.setBounds(markX, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2,
                                markX + squareSize, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2 + squareSize);
                        TT365.tileDR.drawable.draw(canvas);

                        markX += minIconSize + squareSize;
                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    }

                    // Device and status icons, each half the icon size
                    int iconSize2 = iconSize / 2;
                    // With two half-size icons dy is always 0: iconSize 41 gives two 20-pixel
                    // icons stacked 40 high from the top of the icon area.
                    int dy = (iconSize - 2 * iconSize2) / 2;

                    // Draw device type icon
                    if (treeNode.presence.deviceType.equals("PC")) {
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        pcIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        pcIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    } else {
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        phoneIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        phoneIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    }

                    // Draw presence status icon
                    int updateWorkerId = mapModeToIndex(treeNode.presence.mode);
                    ChatManager.workers[updateWorkerId].drawable.setBounds(markX, cy + dy + iconSize2 + dy,
                            markX + iconSize2, dy + (cy + dy + iconSize2) + iconSize2);
                    ChatManager.workers[updateWorkerId].drawable.draw(canvas);
                    int gap = minIconSize;
                    markWidth = minIconSize + iconSize2 + markWidth;
                    treeNode.totalWidth += iconSize2 + minIconSize;
                }
                // Text starts after the icon, padX and a gap. markWidth, added when drawing, moves
                // it past any mark and icon column.
                labelX = iconSize + treeNode.padX + minIconSize + currentX;
            }
            // Level 3 items: the user's avatar
            else if (treeNode.level == 3) {
                int iconSize = treeNode.height - 2 * treeNode.depth;
                short left = treeNode.left;
                byte padX = treeNode.padX;
                short top = treeNode.top;
                byte depth = treeNode.depth;
                BitmapHolder avatar = null;

                // Use the user's avatar once it differs from the one last shown
                if ((TT365.avatarTime > TT365.shownAvatarTime || !TT365.avatarKey.equals(TT365.shownAvatarKey))
                        && TT365.userAvatar != null) {
                    // The user's avatar is used only when it exists and is newer, or its key
                    // differs from the one last shown. Otherwise the default avatar is drawn.
                    // avatarKey must be non-null here.
                    avatar = TT365.userAvatar.getBitmapHolder();
                    if (ChatManager.sending && FrameCursor.isValid(TT365.userAvatar)) {
                        // Register an animated icon view
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.frame = TT365.userAvatar;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.visible = true;
                    }
                }
                if (avatar == null) {
                    avatar = TT365.defaultAvatar; // Default avatar icon
                }
                avatar.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                        treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                avatar.drawable.draw(canvas);
                treeNode.totalWidth += iconSize;
                labelX = treeNode.padX + iconSize + minIconSize + currentX;
            }
            // Other items: only a selection mark when collapsed
            else {
                if (!treeNode.expanded) {
                    boolean isSelectedLevel2 = treeNode.selected;

                    // Level 2 groups with flagged children are marked too
                    boolean isPulsingLevel2 = false;
                    if (!isSelectedLevel2 && (treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_GROUP)) {
                        isPulsingLevel2 = TT365.hasFlaggedChild(treeNode);
                        if (isPulsingLevel2) {
                            isSelectedLevel2 = true;
                        }
                    }
                    if ((isSelectedLevel2)) {
                        // Draw selection square indicator
                        int cx = currentX + 3;

                        int squareSize = treeNode.height / 2;
                        if (squareSize < 18) squareSize = 18;
                        // The square is half the row height, at least 18, and centred vertically:
                        // height 60 gives 30 offset by 15.
                        TT365.tileDR.drawable.setBounds(cx, (treeNode.height - squareSize) / 2 + currentY,
                                cx + squareSize, (treeNode.height - squareSize) / 2 + currentY + squareSize);
                        TT365.tileDR.drawable.draw(canvas);

                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    }
                }
                labelX = currentX;
            }
        } else {
            labelX = currentX;
        }

        // Vertically center the label
        int extra = (treeNode.height - BaseView.lineHeight) / 2;

        boolean dummy3 = ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_SONG)) ||
                ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));

        // treeNode.parent is read for these types, so they must have a parent.
        if (dummy3) {
            // Leave room below the label for a subtitle line
            if (treeNode.parent.showSubtitle == true && treeNode.subtitle != null && !treeNode.subtitle.equals("") && tallItem) {
                // Centres the label, a subtitle line and a 2-pixel gap together: height 60,
                // lineHeight 20 and smallTextHeight 16 give an offset of 11.
                extra = (treeNode.height - BaseView.lineHeight - smallTextHeight - 2) / 2;
            } else {
                extra = (treeNode.height - BaseView.lineHeight) / 2;
            }
        } else if (treeNode.level == 3) {
            extra = (treeNode.height - BaseView.lineHeight) / 2;
        }

        // Choose text color
        if (isSelected) {
            // Highlighted item: blue text
            textPaint.setARGB(255, 0, 0, 255);
            smallTextPaint.setARGB(255, 0, 0, 255);
        } else {
            textPaint.setColor(colorNone.getArgb());
            smallTextPaint.setColor(colorNone.getArgb());
        }

        // Save label position
        treeNode.textX = (short) (labelX + markWidth);
        treeNode.textY = (short) (currentY + extra);

        // Draw main text
        canvas.drawText(buffer.toString(), labelX + markWidth,
                currentY + extra + BaseView.ascent, textPaint);
        // From here totalWidth runs from the node's left to the end of the drawn label, with icons
        // and marks included through labelX and markWidth.
        treeNode.totalWidth = (short) (int) (labelX + markWidth + 1 + textPaint.measureText(buffer.toString()) -
                treeNode.left);

        // Draw info text after the label
        itemString = infoBuffer.toString();
        if (itemString != null && itemString.length() > 0) {
            // Level>0 items with a type code above 2 draw the info text with the size-indexed
            // paint. The others use paintBelow2, coloured to match the label.
            if (treeNode.level > 0 && treeNode.type > 2) {
                canvas.drawText(itemString, labelX + markWidth + 1 + textPaint.measureText(buffer.toString()),
                        currentY + extra + (BaseView.ascent + smallTextHeight) / 2, smallTextPaint);
                treeNode.totalWidth = (short) (int) (smallTextPaint.measureText(itemString) + 1.0F +
                        treeNode.totalWidth);
            } else {
                Paint smallTextPaint2 = BaseView.paintBelow2;
                // Choose text color
                if (isSelected) {
                    smallTextPaint2.setARGB(255, 0, 0, 255);
                } else {
                    smallTextPaint2.setColor(colorNone.getArgb());
                }

                canvas.drawText(itemString, labelX + markWidth + 1 + textPaint.measureText(buffer.toString()),
                        currentY + extra + (BaseView.ascent + BaseView.ascentBelow2) / 2, smallTextPaint2);
                treeNode.totalWidth = (short) (int) (smallTextPaint2.measureText(itemString) + 1.0F +
                        treeNode.totalWidth);
            }
        }

        // Adjust total width if current is smaller than 2*lineHeight
        if (treeNode.totalWidth < (2 * BaseView.lineHeight)) {
            // The recomputed width gets the same two-line-height minimum as measuredWidth.
            treeNode.totalWidth = (short) (2 * BaseView.lineHeight);
        }
        // This is the row's right edge in scrolled coordinates. The text starts at labelX +
        // markWidth, measuredWidth is the label plus info width measured above, and 2 pixels are
        // slack. columnCount only grows here.
        totalWidth = labelX + markWidth - scrollOffset + measuredWidth + 2;

        // Keep the widest row
        if (columnCount < totalWidth) {
            columnCount = totalWidth;
        }
        boolean showSubtitle = ((treeNode.level == 2) && ((treeNode.type == TreeNode.TYPE_PLAYLIST) || (treeNode.type == TreeNode.TYPE_SONG))) || ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));
        // Draw the subtitle when the parent shows subtitles
        if (showSubtitle && treeNode.parent.showSubtitle == true) {
            // The subtitle is gray, and the paints keep this colour after the method returns.
            textPaint.setColor(colorGray.getArgb());
            smallTextPaint.setColor(colorGray.getArgb());

            if (tallItem) {
                // Subtitle on the line below the label
                if (treeNode.subtitle != null && !treeNode.subtitle.equals("")) {
                    canvas.drawText(treeNode.subtitle, labelX + markWidth, extra + currentY +
                            BaseView.lineHeight + BaseView.ascentBelow1, smallTextPaint);
                }
                int subtitleWidth = treeNode.subtitle != null
                        ? (int) (smallTextPaint.measureText(treeNode.subtitle) + 1.0F) : 0;
                int ty = labelX + markWidth + subtitleWidth;
                if (treeNode.totalWidth < (ty - treeNode.left)) {
                    treeNode.totalWidth = (short) (ty - treeNode.left);
                }
                // Leaves room for a row-height icon, 3 pixels and the subtitle: height 60 and a
                // 120-pixel subtitle give 183.
                if (treeNode.measuredWidth < (treeNode.height + 3 + subtitleWidth)) {
                    treeNode.measuredWidth = (short) (treeNode.height + 3 + subtitleWidth);
                }
                if (treeNode.totalWidth < (2 * BaseView.lineHeight)) {
                    treeNode.totalWidth = (short) (2 * BaseView.lineHeight);
                }
                if (treeNode.measuredWidth < (2 * BaseView.lineHeight)) {
                    treeNode.measuredWidth = (short) (2 * BaseView.lineHeight);
                }

                // On its own line the subtitle, not the label, sets this row's extent for
                // columnCount.
                totalWidth = labelX + markWidth - scrollOffset + subtitleWidth + 2;
                if (columnCount < totalWidth) {
                    columnCount = totalWidth;
                }
            } else {
                // Subtitle after the label and info text: "label [info] -- subtitle"
                int subtitleWidth = 0;
                if (treeNode.subtitle != null && !treeNode.subtitle.equals("")) {
                    // Drawn after the label and info text using the local measuredWidth, which is
                    // not raised to the two-line minimum. It is centred on lineHeightBelow1.
                    canvas.drawText(" -- " + treeNode.subtitle, labelX + markWidth + measuredWidth,
                            (treeNode.height - BaseView.lineHeightBelow1) / 2 + currentY + BaseView.ascentBelow1,
                            smallTextPaint);
                    subtitleWidth = (int) (smallTextPaint.measureText(" -- " + treeNode.subtitle) + 1.0F);
                }
                int ty = labelX + markWidth + subtitleWidth;
                if (treeNode.totalWidth < (ty - treeNode.left)) {
                    treeNode.totalWidth = (short) (ty - treeNode.left);
                }
                if (treeNode.measuredWidth < (treeNode.height + 3 + subtitleWidth + measuredWidth)) {
                    treeNode.measuredWidth = (short) (treeNode.height + 3 + subtitleWidth + measuredWidth);
                }
                if (treeNode.totalWidth < (2 * BaseView.lineHeight)) {
                    treeNode.totalWidth = (short) (2 * BaseView.lineHeight);
                }
                if (treeNode.measuredWidth < (2 * BaseView.lineHeight)) {
                    treeNode.measuredWidth = (short) (2 * BaseView.lineHeight);
                }
                // Label, info and subtitle share one line here, so all three count, with 4 pixels
                // of slack.
                totalWidth = labelX + markWidth + measuredWidth - scrollOffset + subtitleWidth + 4;
                if (columnCount < totalWidth) {
                    columnCount = totalWidth;
                }
            }
        }
    }
}
