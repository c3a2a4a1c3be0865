package com.tt365.chess3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.tt365.AppCallback;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.UiWidget;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.MenuListener;
import com.tt365.chat.frame.PanelHost;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.IntBytes;
import com.tt365.util.IoUtil;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.ValueHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public final class ChessGame extends ChatLayout implements TabListener, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, ValueHolder, ItemClickListener, ScrollListener, PanelHost, MenuListener, AppCallback, PanelListener, Runnable {
    byte colorB;
    public int cellSize = 22;
    public ArrayList history2 = new ArrayList<>();
    public Position board2 = null;
    int selX = -1;
    int selY = -1;
    boolean boardFlipped = true;
    short[] scores = new short[2];
    UiWidget activePopup = null;
    public boolean fixedSize = true;
    public boolean fullScreen = true;
    public Rect2 boardRect = new Rect2();
    public Rect2 infoRect = new Rect2();
    public Rect2 tableRect = new Rect2();
    public Rect2 chatRect = new Rect2();
    public boolean portraitLayout = false;
    public Rect2 boardDividerRect = new Rect2();
    public Rect2 tableDividerRect = new Rect2();
    public GridTable infoTable = null;
    public boolean needsLayout = true;
    public int themeIndex;
    public String customThemeName;
    public int themeMode;
    public int themeValue;
    public BrightnessPopup brightnessPopup;
    public ArgbColor boardLineColor;
    public boolean useSplitLayout;
    public ArgbColor firstThemeColor;
    public ArgbColor secondThemeColor;
    public ArgbColor thirdThemeColor;
    public ArgbColor fourthThemeColor;
    public ChatInputEditor upperChatPanel;
    public Rect2 chatDividerRect;
    public InputToolbar inputToolbar;
    public ChatInputEditor lowerChatPanel;
    public boolean tableLayoutFixed;
    public Vector events;
    public byte animLevel;

    // Reads the saved cchess theme: either four newline-prefixed colors or a named theme with brightness settings
    private void loadConfig() {
        try {
            String theme = ThemeStore.readBackground("cchess");
            if (theme != null) {
                // A leading newline marks the custom-color form, where each color is a decimal int
                // followed by a newline. Parsing stops at the first color without a closing
                // newline. A bad number throws into the catch below, and colors already parsed
                // stay set.
                if (theme.startsWith("\n")) {
                    int i = 1;
                    int j = theme.indexOf('\n', i);
                    if (j != -1) {
                        int k = Integer.parseInt(theme.substring(1, j));
                        firstThemeColor = new ArgbColor(k, false);
                        i = j + 1;
                        j = theme.indexOf('\n', i);
                        if (j != -1) {
                            k = Integer.parseInt(theme.substring(i, j));
                            secondThemeColor = new ArgbColor(k, false);
                            i = j + 1;
                            j = theme.indexOf('\n', i);
                            if (j != -1) {
                                k = Integer.parseInt(theme.substring(i, j));
                                thirdThemeColor = new ArgbColor(k, false);
                                i = j + 1;
                                j = theme.indexOf('\n', i);
                                if (j != -1) {
                                    k = Integer.parseInt(theme.substring(i, j));
                                    fourthThemeColor = new ArgbColor(k, false);
                                }
                            }
                        }
                    }
                } else {
                    int[] values = ThemeStore.readTheme("cchess", theme);
                    // Six values are needed: mode, value, then four colors. Shorter arrays leave
                    // every field as it was.
                    if (values != null && values.length > 5) {
                        themeMode = values[0];
                        themeValue = values[1];
                        firstThemeColor = new ArgbColor(values[2], false);
                        secondThemeColor = new ArgbColor(values[3], false);
                        thirdThemeColor = new ArgbColor(values[4], false);
                        fourthThemeColor = new ArgbColor(values[5], false);
                        int i = 0;
                        // A zero or negative value forces mode 0, so neither brightness nor
                        // contrast is applied to the popup.
                        if (themeValue <= 0) {
                            themeMode = 0;
                        }
                        if (themeMode == 1) {
                            brightnessPopup.selectedIndex = 1;
                            brightnessPopup.brightness = themeValue;
                        } else if (themeMode == -1) {
                            brightnessPopup.selectedIndex = 2;
                            brightnessPopup.contrast = themeValue;
                        }
                        while (true) {
                            if (i >= TT365.themeNames.length) {
                                i = -1;
                                break;
                            } else if (theme.equals(TT365.themeNames[i])) {
                                break;
                            } else {
                                i++;
                            }
                        }
                        // Only one of themeIndex and customThemeName is set here; the other keeps
                        // its previous value.
                        if (i == -1) {
                            customThemeName = theme;
                        } else {
                            themeIndex = i;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void drawCorners(Canvas canvas, int x, int y, int foc, int green, int blue) {
        // Both sizes grow with the cell and are at least 1, and thick is then raised by one.
        // Example: cellSize 22 gives cornerLen 2 and thick 2; cellSize 60 gives cornerLen 7 and
        // thick 3.
        int cornerLen = cellSize / 8;

        if (cornerLen <= 0) {
            cornerLen = 1;
        }

        int thick = cellSize / 30;

        if (thick <= 0) {
            thick = 1;
        }

        thick++;

        int right = x + cellSize;
        int bottom = y + cellSize;
        // These are the last pixel columns and rows inside the cell, so the marks stay within
        // x..x+cellSize-1.
        int width = right - 1;
        int height = bottom - 1;

        int offset = 0;

        // This changes the shared paint, so callers that draw with it afterwards must set their
        // own color.
        sizePaint.setARGB(255, 0, green, blue);

        // Each pass draws one stroke of each corner mark, stepped one pixel further inward.
        for (int i = 0; i < thick; i++, offset++) {
            canvas.drawLine(x + offset, y, x + offset, y + cornerLen, sizePaint);
            canvas.drawLine(x, y + offset, x + cornerLen, y + offset, sizePaint);

            canvas.drawLine(width - offset, height - offset, width, height - cornerLen, sizePaint);
            canvas.drawLine(width, height - offset, width - cornerLen, height - offset, sizePaint);

            canvas.drawLine(x + offset, height, x + offset, height - cornerLen, sizePaint);
            canvas.drawLine(x, height - offset, x + cornerLen, height - offset, sizePaint);

            canvas.drawLine(width - offset, y, width - offset, y + cornerLen, sizePaint);
            canvas.drawLine(width, y + offset, width - cornerLen, y + offset, sizePaint);
        }

    }

    // Filled triangle pointing down (1), right (2), left (3) or up (4)
    private static void drawArrow(Canvas canvas, int x, int y, int width, int height, ArgbColor colorBase, int dir) {
        Paint paint = ChatLayout.sizePaint;
        paint.setColor(colorBase.getArgb());
        Path path = new Path();
        // For down and up, x is the horizontal center and the base spans width. For right and
        // left, y is the vertical center and the base spans height. Any other dir draws nothing.
        if (dir == 1) {
            path.moveTo(x, (y + height) - 1);
            path.lineTo(x - width / 2, y);
            path.lineTo((width / 2) + x, y);
            path.lineTo(x, (y + height) - 1);
            canvas.drawPath(path, paint);
        } else if (dir == 2) {
            path.moveTo((x + width) - 1, y);
            path.lineTo(x, y - (height / 2));
            path.lineTo(x, y + (height / 2));
            path.lineTo((x + width) - 1, y);
            canvas.drawPath(path, paint);
        } else if (dir == 3) {
            path.moveTo(x, y);
            path.lineTo((x + width) - 1, y - (height / 2));
            path.lineTo((x + width) - 1, y + (height / 2));
            path.lineTo(x, y);
            canvas.drawPath(path, paint);
        } else if (dir == 4) {
            path.moveTo(x, y);
            path.lineTo(x - width / 2, y + (height - 1));
            path.lineTo(x + (width / 2), y + (height - 1));
            path.lineTo(x, y);
            canvas.drawPath(path, paint);
        }
    }

    // Keeps the list inside the screen width and between miny and maxy
    private static void fitViewport(ScrollableList sc, int ax, int ay, int cx, int cy, int miny, int maxy) {
        // The horizontal clamps run in order: shift left to fit, stop at 0, then shrink to the
        // screen width if the list is still too wide.
        if (ax + cx > screenWidth) {
            ax = screenWidth - cx;
        }
        if (ax < 0) {
            ax = 0;
        }
        if (ax + cx > screenWidth) {
            cx = screenWidth;
        }
        // The list height is capped at the allowed band. The top is then pulled into the band,
        // pushed up if the bottom overflows, and clamped to miny again. Example: miny 40, maxy
        // 400, ay 380, cy 100 gives ay 300.
        if (cy > maxy - miny) {
            cy = maxy - miny;
        }
        if (ay < miny) {
            ay = miny;
        }
        if (ay + cy > maxy) {
            ay = maxy - cy;
        }
        if (ay < miny) {
            ay = miny;
        }
        sc.setBounds(ax, ay, cx, cy);
    }

    private void setGame(Position arrayOfByte, boolean checkSession) {
        // The position is copied into the existing board2, so board2 must already exist.
        board2.copyFrom(arrayOfByte);
        returnToMenu(false);
    }

    /**
     * The queue has its own lock. The monitor of this is taken separately because notify requires
     * it, and that wakes the thread waiting on this object.
     */
    private void postEvent(GameEvent event) {
        synchronized (events) {
            events.addElement(event);
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * A null event is ignored.
     */
    private void dispatchEvent(GameEvent event, boolean flag) {
        if (event != null) {
            handleEvent(event.type, event.data, flag);
        }
    }

    // Packs the record into 14 bytes: six head bytes followed by two 4-byte values
    private static byte[] encodeRecord(MoveRecord record) {
        // Layout: bytes 0-5 are the head bytes, 6-9 are lead and 10-13 are trail, in whatever byte
        // order IntBytes.toBytes uses.
        byte[] data = new byte[14];
        data[0] = record.head.first;
        data[1] = record.head.second;
        data[2] = record.head.third;
        data[3] = record.head.fourth;
        data[4] = record.head.fifth;
        data[5] = record.head.sixth;
        byte[] lead = IntBytes.toBytes(record.lead);
        byte[] trail = IntBytes.toBytes(record.trail);
        for (int i = 0; i < 4; i++) {
            data[i + 6] = lead[i];
        }
        for (int i = 0; i < 4; i++) {
            data[i + 10] = trail[i];
        }
        return data;
    }

    // Piece image: a stored file under cchess/qizis, else a bundled asset
    private static BitmapHolder loadPieceImage() {
        File dir;
        String name = null;
        byte source = 1;
        try {
            dir = new File(TT365.dataDir, "cchess");
            File stores = new File(dir, "stores");
            File setting = new File(stores, "qiziset.tt");
            int length;
            // The settings file is read only when it is 4 to 1023 bytes long. Byte 0 selects the
            // source and the name string starts at byte 1.
            if (dir.exists() && stores.exists() && setting.exists()
                    && (length = (int) setting.length()) > 3 && length < 1024) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(setting);
                    byte[] data = new byte[length];
                    stream.read(data);
                    source = data[0];
                    name = ByteCodec.readString(data, 1, new int[1]);
                } catch (Throwable e) {
                    name = null;
                }
                IoUtil.closeQuietly(stream);
            }
            // A source other than 1 needs a name of at least four characters. Otherwise the
            // bundled default is used.
            if (source != 1 && (name == null || name.length() < 4)) {
                name = null;
                source = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        BitmapHolder holder;
        try {
            if (source != 1) {
                holder = new BitmapHolder();
                BitmapHolder.loadFromFile(holder, new File(new File(dir, "qizis"), name), 1);
            } else {
                holder = null;
            }
            if (source == 1 || holder == null) {
                // With source 1, a stored name is used as an asset path. Without a name, the
                // default piece image is used.
                String assetName = name == null ? "cchess/iimages/qz10.png" : name;
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), assetName, 1);
            }
        } catch (Throwable e) {
            holder = null;
        }
        try {
            // When the bitmap did not load, the bundled default is tried as a last resort.
            if (holder != null && holder.bitmap != null) {
                return holder;
            }
            holder = new BitmapHolder();
            BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "cchess/iimages/qz10.png", 1);
            return holder;
        } catch (Throwable e) {
            e.printStackTrace();
            return holder;
        }
    }

    // Board image: a stored file under cchess/boards, else a bundled asset
    private static BitmapHolder loadBoardImage() {
        File dir;
        String name = null;
        byte source = 1;
        try {
            dir = new File(TT365.dataDir, "cchess");
            File stores = new File(dir, "stores");
            File setting = new File(stores, "qpset.tt");
            int length;
            if (dir.exists() && stores.exists() && setting.exists()
                    && (length = (int) setting.length()) > 3 && length < 1024) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(setting);
                    byte[] data = new byte[length];
                    stream.read(data);
                    source = data[0];
                    name = ByteCodec.readString(data, 1, new int[1]);
                } catch (Throwable e) {
                    e.printStackTrace();
                    name = null;
                }
                IoUtil.closeQuietly(stream);
            }
            // The same rules as for the piece image apply here: a source other than 1 needs a name
            // of at least four characters, or the default asset is used.
            if (source != 1 && (name == null || name.length() < 4)) {
                name = null;
                source = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        BitmapHolder holder;
        try {
            if (source != 1) {
                holder = new BitmapHolder();
                BitmapHolder.loadFromFile(holder, new File(new File(dir, "boards"), name), 1);
            } else {
                holder = null;
            }
            if (source == 1 || holder == null) {
                String assetName = name == null ? "images/bbg1.gif" : name;
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), assetName, 1);
            }
        } catch (Throwable e) {
            holder = null;
        }
        try {
            if (holder != null && holder.bitmap != null) {
                return holder;
            }
            holder = new BitmapHolder();
            BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "images/bbg1.gif", 1);
            return holder;
        } catch (Throwable e) {
            e.printStackTrace();
            return holder;
        }
    }

    // Writes two flags, the board line color and the animation level to cchess/stores/ints.tt
    private void saveIntSettings() {
        try {
            File dir = new File(TT365.dataDir, "cchess");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File stores = new File(dir, "stores");
            if (!stores.exists()) {
                stores.mkdir();
            }
            File file = new File(stores, "ints.tt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                // Seven bytes: fixedSize flag, fullScreen flag, four bytes of board line ARGB,
                // then animLevel. Any failure is dropped silently.
                byte[] data = new byte[7];
                if (fixedSize) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                if (fullScreen) {
                    data[1] = 1;
                } else {
                    data[1] = 0;
                }
                System.arraycopy(ByteCodec.intToBytes(boardLineColor.getArgb()), 0, data, 2, 4);
                data[6] = animLevel;
                stream.write(data);
                stream.flush();
            } catch (Throwable ignored) {
            }
            IoUtil.closeQuietly(stream);
        } catch (Throwable ignored) {
        }
    }

    // Splits the screen into board, info, table and chat areas once per layout request
    private void layoutPanels() {
        // The flag is cleared before the work starts. Each layout request therefore runs this
        // once, and the editors and toolbar are created only on the first run.
        if (needsLayout) {
            needsLayout = false;
            if (upperChatPanel == null) {
                upperChatPanel = new ChatInputEditor(0, this, 0);
                lowerChatPanel = new ChatInputEditor(1, this, 0);
                inputToolbar = new InputToolbar(this, 0);
            }
            if (useSplitLayout) {
                boardRect.x = 0;
                boardRect.y = TT365.titleBarHeight;
                // Portrait: the board is on top, then a divider. Below that, chat takes the left
                // three fifths and the table and info sit at the right, with info at the very
                // bottom.
                if (screenWidth < screenHeight) {
                    portraitLayout = true;
                    boardRect.width = screenWidth;
                    boardRect.height = screenHeight * 3 / 4;
                    boardDividerRect.x = 0;
                    boardDividerRect.y = boardRect.y + boardRect.height;
                    boardDividerRect.width = screenWidth;
                    boardDividerRect.height = TT365.separatorSize();
                    chatRect.x = 0;
                    chatRect.width = screenWidth * 3 / 5;
                    chatRect.y = boardDividerRect.y + boardDividerRect.height;
                    chatRect.height = screenHeight - chatRect.y;
                    tableDividerRect.x = chatRect.x + chatRect.width;
                    tableDividerRect.width = TT365.separatorSize();
                    tableDividerRect.y = boardDividerRect.y + boardDividerRect.height;
                    tableDividerRect.height = screenHeight - tableDividerRect.y;
                    tableRect.x = tableDividerRect.x + tableDividerRect.width;
                    tableRect.y = tableDividerRect.y;
                    tableRect.width = screenWidth - tableRect.x;
                    infoRect.width = tableRect.width;
                    infoRect.x = tableRect.x;
                    // On screens shorter than 500 the info strip is one and a half lines high
                    // (lineHeight 20 gives 30). Otherwise it takes whatever screenHeight has
                    // beyond viewHeight.
                    if (ChatLayout.screenHeight < 500) {
                        infoRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                    } else {
                        infoRect.height = ChatLayout.screenHeight - ChatLayout.viewHeight;
                    }
                    infoRect.y = screenHeight - infoRect.height;
                    tableRect.height = infoRect.y - tableRect.y;
                } else {
                    // Landscape: the board takes three quarters of the width. To the right are
                    // stacked info, the table (a third of the screen height), a divider and chat.
                    portraitLayout = false;
                    boardRect.width = screenWidth * 3 / 4;
                    boardRect.height = screenHeight - boardRect.y;
                    boardDividerRect.x = boardRect.x + boardRect.width;
                    boardDividerRect.y = TT365.titleBarHeight;
                    boardDividerRect.width = TT365.separatorSize();
                    boardDividerRect.height = screenHeight - boardDividerRect.y;
                    infoRect.x = boardDividerRect.x + boardDividerRect.width;
                    infoRect.width = screenWidth - infoRect.x;
                    infoRect.y = boardDividerRect.y;
                    if (ChatLayout.screenHeight < 500) {
                        infoRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                    } else {
                        infoRect.height = ChatLayout.screenHeight - ChatLayout.viewHeight;
                    }
                    tableRect.x = infoRect.x;
                    tableRect.width = infoRect.width;
                    tableRect.y = infoRect.y + infoRect.height;
                    tableRect.height = screenHeight / 3;
                    tableDividerRect.x = tableRect.x;
                    tableDividerRect.width = tableRect.width;
                    tableDividerRect.y = tableRect.y + tableRect.height;
                    tableDividerRect.height = TT365.separatorSize();
                    chatRect.x = tableDividerRect.x;
                    chatRect.width = tableDividerRect.width;
                    chatRect.y = tableDividerRect.y + tableDividerRect.height;
                    chatRect.height = screenHeight - chatRect.y;
                }
            } else {
                boardRect.x = 0;
                boardRect.y = TT365.titleBarHeight;
                boardRect.width = screenWidth;
                boardRect.height = viewHeight - boardRect.y;
                chatRect.x = 0;
                chatRect.width = screenWidth;
                // Without the split layout, chat starts two thirds of the way down viewHeight and
                // runs to the bottom of the screen.
                chatRect.y = viewHeight * 2 / 3;
                chatRect.height = screenHeight - chatRect.y;
            }
            int chatTop = chatRect.y;
            int toolbarHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4 + 4;
            chatDividerRect.x = chatRect.x;
            chatDividerRect.width = chatRect.width;
            chatDividerRect.height = TT365.separatorSize();
            // The space left after the toolbar and divider is split between the two editors. The
            // lower editor gets a third of it, held between one and two line heights, and the
            // upper editor gets the rest. Example: chat height 300, lineHeight 20, separator 2
            // gives toolbar 29, free 269, lower 89 held to 40, upper 229.
            int free = chatRect.height - toolbarHeight - chatDividerRect.height;
            int lowerHeight = free / 3;
            if (lowerHeight < ChatLayout.lineHeight) {
                lowerHeight = ChatLayout.lineHeight;
            } else if (lowerHeight > ChatLayout.lineHeight * 2) {
                lowerHeight = ChatLayout.lineHeight * 2;
            }
            int upperHeight = free - lowerHeight;
            // From top to bottom: upper editor, divider, toolbar, lower editor. Each top is
            // computed from the one above it, so changing one height shifts everything below it.
            upperChatPanel.setBounds(chatRect.x, chatTop, chatRect.width, upperHeight);
            int dividerTop = chatTop + upperHeight;
            chatDividerRect.y = dividerTop;
            int toolbarTop = dividerTop + chatDividerRect.height;
            inputToolbar.setBounds(chatRect.x, toolbarTop, chatRect.width, toolbarHeight);
            lowerChatPanel.setBounds(chatRect.x, toolbarTop + toolbarHeight, chatRect.width, lowerHeight);
            if (!tableLayoutFixed && infoTable != null) {
                infoTable.fontIndex = ChatLayout.defaultFontIndex;
                infoTable.textColor = ChatLayout.defaultTextColor;
                // Each row is four pixels taller than the chosen font.
                infoTable.rowHeight = ChatLayout.fontHeights[infoTable.fontIndex] + 4;
                // Column width weights; wide columns must fit three characters, narrow ones two
                int[] weights = {3, 5, 3, 4};
                int totalWeight = 0;
                for (int i = 0; i < weights.length; i++) {
                    totalWeight += weights[i];
                }
                int[] widths = new int[4];
                // Two pixels are kept back from the table width before the columns are shared out.
                int available = tableRect.width - 2;
                int used = 0;
                for (int i = 0; i < widths.length; i++) {
                    widths[i] = weights[i] * available / totalWeight;
                    used += widths[i];
                }
                // Integer division can leave a few pixels unused, and they all go to column 1.
                // Example: available 98 gives 19, 32, 19, 26 (total 96), so column 1 grows to 34.
                if (used < available) {
                    widths[1] += available - used;
                }
                Paint paint = ChatLayout.fontPaints[infoTable.fontIndex];
                int twoChars = (int) paint.measureText("\u6211\u6211") + 1;
                int threeChars = (int) paint.measureText("\u6211\u6211\u6211") + 1;
                // The minimums are applied after the leftover is shared out, so on a narrow table
                // the columns together can be wider than the table.
                for (int i = 0; i < weights.length; i++) {
                    if (weights[i] > 3) {
                        if (widths[i] < threeChars + 7) {
                            widths[i] = threeChars + 7;
                        }
                    } else if (widths[i] < twoChars + 7) {
                        widths[i] = twoChars + 7;
                    }
                }
                infoTable.columns = new IntArraySum(widths);
                // This assigns the same Rect2 object, not a copy, so later changes to tableRect
                // also move the table.
                infoTable.bounds = tableRect;
            }
        }
    }
}
