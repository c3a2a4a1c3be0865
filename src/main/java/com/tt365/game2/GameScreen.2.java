package com.tt365.game2;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.util.BitmapHolder;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class GameScreen extends ChatLayout implements com.tt365.editor.FileCallback,
        ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable,
        MenuListener, ItemClickListener,
        ValueHolder, com.tt365.capture.TabListener, com.tt365.chat.frame.PanelHost,
        ScrollListener, com.tt365.util.PanelListener, Runnable {

    private byte[][] board;
    /**
     * Cells set to 3 have already been visited in the current scanGroups pass.
     */
    private byte[][] boardGrid; // 提子检测用的棋盘副本
    public short[][] captureCounts;
    public byte[][] cardFlags;
    public int cellSize = 22;
    public int boardSize = 19; // 棋盘路数
    /**
     * -1 means no single-stone capture is recorded.
     */
    private int lastRow = -1;
    private int lastCol = -1;
    private int groupSize = 0;
    public int dianStage = 0;
    public int currentTurn = -1;
    public byte currentPlayer = 0;
    boolean[] chainReady = new boolean[2];
    public boolean finished = false;
    public boolean active = true;
    /**
     * Enable flags for the first six menu items.
     */
    boolean[] achievements = new boolean[6];
    public ScrollableList clock = null;
    public BitmapHolder backgroundImage = null;
    public boolean musicOn = true;
    public boolean sfxOn = true;
    public com.tt365.util.Frame boardRect = new com.tt365.util.Frame();
    public int maxQp = 1;
    /**
     * savedMaxQp, optionD, optionE, flagI and flagL mirror the stored preferences, so saveSettings
     * can detect changes.
     */
    public int savedMaxQp = 1;
    public boolean hasChat;
    public boolean hasSound;
    public boolean optionD;
    public boolean optionE;
    public int backgroundIndex;
    public String backgroundFile;
    public int filterMode;
    public int filterAmount;
    public com.tt365.widget.BrightnessPopup colorPicker;
    public boolean flagD;
    public com.tt365.util.ArgbColor boardStyle;
    public boolean compactMode;
    public boolean flagI;
    public com.tt365.util.ArgbColor buttonRectA;
    public com.tt365.util.ArgbColor buttonRectB;
    public com.tt365.util.ArgbColor buttonRectC;
    public com.tt365.util.ArgbColor buttonRectD;
    public boolean flagK;
    public boolean flagL;
    public boolean compactMode2;
    public byte handicapStones;

    private void showMenu(int x, int y, boolean preferBelow) {
        try {
            consumeFlags();
            ScrollableList s = clock;
            int menuFontHeight = ChatLayout.lineHeight;
            int itemHeight = ChatLayout.lineHeight + menuFontHeight;
            s.setRowHeight(itemHeight);
            if (compactMode) {
                // labels is the same array object as shortMenuItems or fullMenuItems, so the write
                // to index 4 below changes that shared array. It is rewritten on every call for
                // this reason.
                s.labels = shortMenuItems;
            } else {
                s.labels = fullMenuItems;
            }
            if (!compactMode2 && !finished && dianStage == 2 && currentTurn == currentPlayer) {
                s.labels[4] = "完成点目";
            } else {
                s.labels[4] = "请求点目";
            }
            // Both lists need at least 11 entries, because index 10 is written below. A shorter
            // list throws, the catch logs it, and the menu bounds stay unchanged.
            s.checked = new boolean[s.labels.length];
            s.enabledItems = new boolean[s.labels.length];
            for (int i = 0; i < s.checked.length; i++) {
                s.checked[i] = false;
                s.enabledItems[i] = true;
            }
            // The first six items are enabled only by their achievements entry; every later item
            // stays enabled.
            for (int i = 0; i < achievements.length; i++) {
                s.enabledItems[i] = achievements[i];
            }
            if (compactMode) {
                if (hasChat) {
                    s.checked[6] = true;
                } else {
                    s.checked[6] = false;
                }
                if (hasSound) {
                    s.checked[7] = true;
                } else {
                    s.checked[7] = false;
                }
                s.checked[10] = true;
            } else {
                if (hasChat) {
                    s.checked[9] = true;
                } else {
                    s.checked[9] = false;
                }
                if (hasSound) {
                    s.checked[10] = true;
                } else {
                    s.checked[10] = false;
                }
            }
            int height = s.labels.length * itemHeight + 5;
            int width = 100;
            Paint p = ChatLayout.paintBelow1;
            // Width is at least 100 and otherwise the widest label plus two line heights. Example:
            // a label 80 wide with lineHeight 20 needs 120.
            for (int i = 0; i < s.labels.length; i++) {
                int width0 = ((int) p.measureText(s.labels[i])) + ChatLayout.lineHeight * 2;
                if (width < width0) {
                    width = width0;
                }
            }
            // Centred on x, except in compact mode, where it is pinned to the right edge of the
            // screen.
            int newX = x - width / 2;
            if (compactMode) {
                newX = ChatLayout.screenWidth - width;
            }
            int newY = y - height;
            if (preferBelow) {
                newY = y;
            }
            // 上方空间不足时缩短菜单高度
            if (newY < TT365.countAp + 1) {
                height = y - TT365.countAp - 1;
                newY = TT365.countAp + 1;
            }

            // Allowed vertical range: below the point it is y to dividerY; above the point it is
            // the top bar to y.
            final int minHeight = TT365.countAp + 1;
            int minY = preferBelow ? y : minHeight;
            int maxY = preferBelow ? ChatLayout.dividerY : y;
            clampMenuRect(s, newX, newY, width, height, minY, maxY);
            s.dragging = true;
        } catch (Throwable ex1) {
            Log.i("KKK", "ex1=" + ex1.toString());
            ex1.printStackTrace();
        }
    }

    // 检测一方的所有棋块，无气的棋块被提掉
    private void scanGroups(int color, boolean checkLiberties) {
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                boardGrid[x][y] = board[x][y];
            }
        }
        if (checkLiberties) {
            lastRow = -1;
        }
        // Reset before the loop; the single-stone check at the end reads the value left after
        // every group of this color has been handled.
        groupSize = 0;
        boolean removed = false;
        int lastRemovedY = 0;
        int lastRemovedX = 0;
        for (int x = 0; x < boardSize; x++) {
            for (int y = 0; y < boardSize; y++) {
                if (boardGrid[x][y] == color) {
                    // Mark the start cell before countLiberties runs, so the outer loop never
                    // starts a second scan from it.
                    boardGrid[x][y] = 3;
                    if (countLiberties(x, y, color) == 0) {
                        captureGroup(x, y);
                        removed = true;
                        lastRemovedX = x;
                        lastRemovedY = y;
                    } else {
                        markGroup(x, y, color);
                    }
                }
            }
        }
        // 只提掉一子时记下该点
        if (removed && checkLiberties && groupSize == 1) {
            lastRow = lastRemovedX;
            lastCol = lastRemovedY;
        }
    }

    // 按棋子的值画出图片的左半或右半
    private void drawShadow(Canvas canvas, int stone, int x, int y, int firstStone, int secondStone) {
        if (stone == secondStone) {
            if (backgroundImage != null) {
                canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
                canvas.clipRect(x, y, cellSize + x, cellSize + y, Region.Op.INTERSECT);
                backgroundImage.drawable.setBounds(x - cellSize, y, (x - cellSize) + cellSize * 2, cellSize + y);
                backgroundImage.drawable.draw(canvas);
                // Union with the whole screen widens the clip again, so later drawing is not
                // limited to this cell.
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
            }
        } else if (stone == firstStone) {
            if (backgroundImage != null) {
                canvas.clipRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, Region.Op.INTERSECT);
                canvas.clipRect(x, y, cellSize + x, cellSize + y, Region.Op.INTERSECT);
                backgroundImage.drawable.setBounds(x, y, cellSize * 2 + x, cellSize + y);
                backgroundImage.drawable.draw(canvas);
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
            }
        }
    }

    /**
     * The triangle points down for 1, right for 2, left for 3 and up for 4, with its tip at (x1,
     * y1) or width/height - 1 away. Other values draw nothing. The color set on the shared
     * sizePaint stays on it after the call.
     */
    private static void drawArrow(Canvas canvas, int x1, int y1, int width, int height, com.tt365.util.ArgbColor paramArgb, int quadrant) {
        Paint p = ChatLayout.sizePaint;
        p.setColor(paramArgb.getArgb());
        Path path = new Path();
        if (quadrant == 1) {
            path.moveTo(x1, y1 + height - 1);
            path.lineTo(x1 - width / 2, y1);
            path.lineTo(width / 2 + x1, y1);
            path.lineTo(x1, y1 + height - 1);
            canvas.drawPath(path, p);
        } else if (quadrant == 2) {
            path.moveTo(x1 + width - 1, y1);
            path.lineTo(x1, y1 - height / 2);
            path.lineTo(x1, height / 2 + y1);
            path.lineTo(x1 + width - 1, y1);
            canvas.drawPath(path, p);
        } else if (quadrant == 3) {
            path.moveTo(x1, y1);
            path.lineTo(x1 + width - 1, y1 - height / 2);
            path.lineTo(x1 + width - 1, height / 2 + y1);
            path.lineTo(x1, y1);
            canvas.drawPath(path, p);
        } else if (quadrant == 4) {
            path.moveTo(x1, y1);
            path.lineTo(x1 - width / 2, y1 + height - 1);
            path.lineTo(width / 2 + x1, y1 + height - 1);
            path.lineTo(x1, y1);
            canvas.drawPath(path, p);
        }
    }

    /**
     * Keeps the rectangle on screen horizontally and inside [minY, maxY] vertically. If the range
     * is smaller than the height, the height shrinks to fit. Example: minY 30, maxY 200, y 180,
     * height 50 gives y = 150.
     */
    private static void clampMenuRect(ScrollableList scrollbar, int x, int y, int width, int height, int minY, int maxY) {

        if (x + width > ChatLayout.screenWidth) {
            x = ChatLayout.screenWidth - width;
        }
        if (x < 0) {
            x = 0;
        }
        // Only reached when the menu is wider than the screen, since x is already 0 here.
        if (x + width > ChatLayout.screenWidth) {
            width = ChatLayout.screenWidth;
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
        // Checked again so that minY wins when maxY - height falls below it.
        if (y < minY) {
            y = minY;
        }
        scrollbar.setBounds(x, y, width, height);
    }

    /**
     * Returns 1 on success and 0 if reading failed; fields read before a failure keep their new
     * values. The snapshot copies are taken either way, so saveSettings only writes after a later
     * change.
     */
    private int loadSettings() {
        int ok = 1;
        try {
            SharedPreferences sp = TT365.instance.getSharedPreferences("GoB_Set", Context.MODE_PRIVATE);
            maxQp = sp.getInt("GoB_Set_Maxqp", 1);
            hasChat = sp.getBoolean("GoB_Set_HasChat", true);
            hasSound = sp.getBoolean("GoB_Set_HasSound", true);
            compactMode = sp.getBoolean("GoB_Set_FullScreenMode", false);
            flagK = sp.getBoolean("GoB_Set_HasMoving", true);
        } catch (Throwable ex1) {
            ex1.printStackTrace();
            ok = 0;
        }
        savedMaxQp = maxQp;
        optionD = hasChat;
        optionE = hasSound;
        flagI = compactMode;
        flagL = flagK;
        return ok;
    }


    /**
     * Writes only when one of the five values differs from its snapshot. The snapshots are updated
     * even if the write throws, so a failed write is not retried until a value changes again.
     */
    private void saveSettings() {
        boolean doWrite = savedMaxQp != maxQp
                || optionD != hasChat
                || optionE != hasSound
                || flagI != compactMode
                || flagL != flagK;
        if (doWrite) {
            try {
                SharedPreferences.Editor sp = TT365.instance.getSharedPreferences("GoB_Set", Context.MODE_PRIVATE).edit();
                sp.putInt("GoB_Set_Maxqp", maxQp);
                sp.putBoolean("GoB_Set_HasChat", hasChat);
                sp.putBoolean("GoB_Set_HasSound", hasSound);
                sp.putBoolean("GoB_Set_FullScreenMode", compactMode);
                sp.putBoolean("GoB_Set_HasMoving", flagK);
                sp.commit();
            } catch (Throwable ex1) {
                ex1.printStackTrace();
            }
            savedMaxQp = maxQp;
            optionD = hasChat;
            optionE = hasSound;
            flagI = compactMode;
            flagL = flagK;
        }
    }

    private void saveGame() {
        // flagD skips exactly one save and is cleared here.
        if (flagD) {
            flagD = false;
        } else if (backgroundFile == null && (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length - 1)) {
            // 没有背景图时只存四个颜色值
            com.tt365.storage.ThemeStore.saveBackground("go",
                    "\n" + buttonRectA.getArgb() +
                            "\n" + buttonRectB.getArgb() +
                            "\n" + buttonRectC.getArgb() +
                            "\n" + buttonRectD.getArgb() +
                            "\n");
        } else if (backgroundFile != null) {
            com.tt365.storage.ThemeStore.saveBackground("go", backgroundFile);
            com.tt365.util.ArgbColor[] args2 = {buttonRectA, buttonRectB, buttonRectC, buttonRectD};
            com.tt365.storage.ThemeStore.writeTheme("go", backgroundFile, filterMode, filterAmount, args2);
        } else {
            com.tt365.storage.ThemeStore.saveBackground("go", TT365.argsList[backgroundIndex]);
            com.tt365.util.ArgbColor[] args2 = {buttonRectA, buttonRectB, buttonRectC, buttonRectD};
            com.tt365.storage.ThemeStore.writeTheme("go", TT365.argsList[backgroundIndex], filterMode, filterAmount, args2);
        }
    }

    // 读取保存的背景与颜色设置
    private void loadGame() {
        try {
            String image = com.tt365.storage.ThemeStore.readBackground("go");
            int parseInt = 0;
            if (image != null) {
                if (image.startsWith("\n")) {
                    // 只存了颜色值，以换行分隔
                    int newLinePosition1 = image.indexOf(10, 1);
                    if (newLinePosition1 != -1) {
                        parseInt = Integer.parseInt(image.substring(1, newLinePosition1));
                        buttonRectA = new com.tt365.util.ArgbColor(parseInt, false);
                        int newLinePosition2 = image.indexOf(10, newLinePosition1 + 1);
                        if (newLinePosition2 != -1) {
                            parseInt = Integer.parseInt(image.substring(newLinePosition1 + 1, newLinePosition2));
                            buttonRectB = new com.tt365.util.ArgbColor(parseInt, false);
                            int newLinePosition3 = image.indexOf(10, newLinePosition2 + 1);
                            if (newLinePosition3 != -1) {
                                parseInt = Integer.parseInt(image.substring(newLinePosition2 + 1, newLinePosition3));
                                buttonRectC = new com.tt365.util.ArgbColor(parseInt, false);
                                int newLinePosition4 = image.indexOf(10, newLinePosition3 + 1);
                                if (newLinePosition4 != -1) {
                                    parseInt = Integer.parseInt(image.substring(newLinePosition3 + 1, newLinePosition4));
                                    buttonRectD = new com.tt365.util.ArgbColor(parseInt, false);
                                }
                            }
                        }
                    }
                } else {
                    int[] args = com.tt365.storage.ThemeStore.readTheme("go", image);
                    // Needs at least six ints: filter mode, filter amount, then colors A to D.
                    if (args != null && args.length > 5) {
                        filterMode = args[0];
                        filterAmount = args[1];
                        buttonRectA = new com.tt365.util.ArgbColor(args[2], false);
                        buttonRectB = new com.tt365.util.ArgbColor(args[3], false);
                        buttonRectC = new com.tt365.util.ArgbColor(args[4], false);
                        buttonRectD = new com.tt365.util.ArgbColor(args[5], false);

                        // A non-positive amount turns the filter off. Only modes 1 and -1 update
                        // colorPicker.
                        if (filterAmount <= 0) {
                            filterMode = 0;
                        }
                        if (filterMode == 1) {
                            colorPicker.selectedIndex = 1;
                            colorPicker.brightness = filterAmount;
                        } else if (filterMode == -1) {
                            colorPicker.selectedIndex = 2;
                            colorPicker.contrast = filterAmount;
                        }

                        // A name found in argsList sets backgroundIndex; any other name is kept as
                        // backgroundFile. The other field is not cleared.
                        int i = 0;
                        while (i < TT365.argsList.length) {
                            if (image.equals(TT365.argsList[i])) break;
                            i++;
                        }
                        if (i == TT365.argsList.length) {
                            i = -1;
                        }
                        if (i == -1) {
                            backgroundFile = image;
                        } else {
                            backgroundIndex = i;
                        }
                    }
                }
            }
        } catch (Throwable ex1) {
        }

    }

    /**
     * qiziset.tt must be 4 to 1023 bytes long. Its first byte is the type; the rest is the name
     * read by decodeUtf8Prefixed. Type 1 loads the name as an asset path, or the default asset if
     * there is none. Any other type loads go/qizis/<name>. Returns null only if probing the
     * directories throws.
     */
    private static BitmapHolder loadPieceSet() {
        BitmapHolder holder = null;
        File bag = null;
        File dir = null;
        File f = null;
        String setFileCode = null;
        byte setFileType = 1;
        try {
            File fileBA = TT365.fileBA;
            bag = new File(fileBA, "go");
            if (bag.exists()) {
                dir = new File(bag, "stores");
                if (dir.exists()) {
                    f = new File(dir, "qiziset.tt");
                    if (f.exists()) {
                        int inf_i2_length2 = (int) f.length();
                        if (inf_i2_length2 > 3 && inf_i2_length2 < 1024) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(f);
                                byte[] bytes = new byte[inf_i2_length2];
                                fis.read(bytes);
                                // 首字节为类型，其后为文件名
                                setFileType = bytes[0];
                                setFileCode = com.tt365.util.ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
                            } catch (Throwable ex3) {
                                // The type byte may already be set here; with the name null, the
                                // check below turns it back to 1.
                                setFileCode = null;
                            }
                            com.tt365.util.FileUtil.syncAndClose(fis);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        // A non-1 type needs a name of at least 4 characters; otherwise fall back to assets.
        if (setFileType != 1 && (setFileCode == null || setFileCode.length() < 4)) {
            setFileCode = null;
            setFileType = 1;
        }

        try {
            if (setFileType != 1) {
                File s = new File(bag, "qizis");
                s = new File(s, setFileCode);
                holder = new BitmapHolder();
                BitmapHolder.loadFromFile(holder, s, 1);
            }

            if (setFileType == 1 || holder == null) {
                if (setFileCode == null) setFileCode = "go/iimages/qz1.png";
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), setFileCode, 1);
            }
        } catch (Throwable ex4) {
            holder = null;
        }

        try {
            // Last fallback: if no bitmap was loaded by either path, use the default asset.
            if (holder == null || holder.bitmap == null) {
                holder = new BitmapHolder();
                BitmapHolder.loadFromAssets(holder, TT365.mainView.getResources().getAssets(), "go/iimages/qz1.png", 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return holder;
    }
    /**
     * Same rules as loadPieceSet, using qpset.tt, the boards folder and images/bbg2.gif.
     */
    private static BitmapHolder loadBoardSet() {
        BitmapHolder bmp = null;
        File bag = null;
        File dir = null;
        File f = null;
        String setFileCode = null;
        byte setFileType = 1;
        try {
            File fileBA = TT365.fileBA;
            bag = new File(fileBA, "go");
            if (bag.exists()) {
                dir = new File(bag, "stores");
                if (dir.exists()) {
                    f = new File(dir, "qpset.tt");
                    if (f.exists()) {
                        int inf_i2_length2 = (int) f.length();
                        if (inf_i2_length2 > 3 && inf_i2_length2 < 1024) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(f);
                                byte[] bytes = new byte[inf_i2_length2];
                                fis.read(bytes);
                                setFileType = bytes[0];
                                setFileCode = com.tt365.util.ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
                            } catch (Throwable ex3) {
                                ex3.printStackTrace();
                                setFileCode = null;
                            }
                            com.tt365.util.FileUtil.syncAndClose(fis);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        if (setFileType != 1 && (setFileCode == null || setFileCode.length() < 4)) {
            setFileCode = null;
            setFileType = 1;
        }

        try {
            if (setFileType != 1) {
                File s = new File(bag, "boards");
                s = new File(s, setFileCode);
                bmp = new BitmapHolder();
                BitmapHolder.loadFromFile(bmp, s, 1);
            }

            if (setFileType == 1 || bmp == null) {
                if (setFileCode == null) setFileCode = "images/bbg2.gif";
                bmp = new BitmapHolder();
                BitmapHolder.loadFromAssets(bmp, TT365.mainView.getResources().getAssets(), setFileCode, 1);
            }
        } catch (Throwable ex4) {
            bmp = null;
        }

        try {
            if (bmp == null || bmp.bitmap == null) {
                bmp = new BitmapHolder();
                BitmapHolder.loadFromAssets(bmp, TT365.mainView.getResources().getAssets(), "images/bbg2.gif", 1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bmp;
    }


    // 写入 7 字节：两个开关、四字节颜色值、让子数
    private void saveIntSettings() {
        try {
            // mkdir creates one level only, so TT365.fileBA must already exist.
            File bag = new File(TT365.fileBA, "go");
            if (!bag.exists()) {
                bag.mkdir();
            }
            File dir = new File(bag, "stores");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File f = new File(dir, "ints.tt");
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                final int il = 7;
                byte[] data = new byte[il];
                if (musicOn) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                if (sfxOn) {
                    data[1] = 1;
                } else {
                    data[1] = 0;
                }
                byte[] b2 = com.tt365.util.ByteCodec.encodeInt(boardStyle.getArgb());
                System.arraycopy(b2, 0, data, 2, 4);
                data[6] = handicapStones;
                fos.write(data);
                fos.flush();
            } catch (Throwable t1) {
            }
            com.tt365.util.FileUtil.syncAndClose(fos);
        } catch (Throwable t) {
        }
    }


}
