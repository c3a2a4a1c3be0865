/*
 * Shows one file transfer inside a chat as a card with the file name, size, status, a progress bar
 * and action buttons, and drives the transfer behind it. The owner sets the file fields, calls
 * layout to size the card and wrap its text, then calls drawContent or paintToSurface to render
 * it. The wrapped lines and button positions computed there are what the touch handlers later
 * hit-test. A touch marks a button pressed on down and acts on release through onTouchMove, which
 * may open a save page, start an upload or send a cancel block. Upload and download run in
 * FileUploadThread and FileDownloader with this panel as listener; their callbacks add to
 * bytesDone, repaint, and report progress (type 68) and completion (type 69) to the peer, while
 * accept and cancel go out as type 64.
 */
package com.tt365.chat.msg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;
import android.view.SurfaceHolder;

import com.tt365.Bevel;
import com.tt365.CellView;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.FileDownloader;
import com.tt365.net.FileUploadThread;
import com.tt365.net.Frame;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Tokens;
import com.tt365.message.element.Widget;
import com.tt365.util.ArgbColor;
import com.tt365.util.AudioFormats;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.ItemListener;
import com.tt365.util.TaskCallback;
import com.tt365.util.TaskListener;
import com.tt365.util.TextWrapper;

import java.io.File;

/**
 * A chat widget that is also its own task callback, task listener and item listener, so the
 * transfer threads and the save panel report straight back into the fields that drawContent reads.
 */
public final class FileTransferPanel extends Widget
    implements TaskCallback, TaskListener, ItemListener
{
    /**
     * 1 is the sending side and 2 the receiving side, as the status texts show; only role 2 gets a
     * save path, the save, save-as and open buttons and the media icon.
     */
    public int role = 0;

    /**
     * Style index passed to every button and to the save panel.
     */
    public int theme = 0;

    /**
     * Static, so all panels share one icon pair; the first constructor call creates both holders
     * before loading, so a failed load is not retried, and drawContent skips a holder whose
     * drawable is null.
     */
    public static BitmapHolder audioIcon = null;

    public static BitmapHolder videoIcon = null;

    /**
     * Chat window whose host supplies the bounds, chat info, settings slot and connection type
     * used by every draw and send.
     */
    public ChatInputEditor chatWindow = null;

    /**
     * Screen rectangle of the card; drawing and button placement are relative to it, clipped to
     * the chat window's bounds.
     */
    public com.tt365.util.Frame bounds = new com.tt365.util.Frame();

    /**
     * Transfer id written as a long into every block this panel sends, and the cache key used by
     * restoreTask.
     */
    public long fileId = -1L;

    /**
     * Local file: the source for uploads and the target for downloads; on the receiving side
     * onItem replaces it with the chosen path, and state 6 shows its absolute path.
     */
    public File file = null;
    /**
     * Name announced for the transfer; wrapped into nameLines, sent in the accept block, and used
     * for media detection when the local file's name gives none.
     */
    public String fileName = "";
    /**
     * Filled by layout; drawContent draws these lines as they stand, so layout must run again
     * after fileName changes.
     */
    public String[] nameLines = new String[0];

    /**
     * Byte count shown in the size row and used as the progress total; drawContent lifts any value
     * below 1 to 1.
     */
    public long fileSize = 89007L;

    /**
     * Bytes counted so far, summed from the count passed to onStart and onProgress and sent back
     * in progress and completion blocks.
     */
    public long bytesDone = 0L;
    /**
     * Progress denominator set by startSending and startDownload; a sending mode above 0 makes it
     * twice fileSize.
     */
    public long totalBytes = 0L;

    /**
     * Mode given to startSending; a value above 0 doubles totalBytes, and onFinish moves to state
     * 5 only when it is 0 or below.
     */
    public int transferMode = 1;

    /**
     * Each button's pressed state is kept in its disabled flag: onTouchDown sets it, onTouchMove
     * and onTouchCancel clear it.
     */
    public CellView sendButton = null;
    public CellView saveButton = null;

    /**
     * Shown while a transfer waits or runs; releasing it sends a type 64 block whose lead byte
     * becomes the new state.
     */
    public CellView cancelButton = null;

    /**
     * Save-as and open appear only for a finished received file (state 6, role 2); save-as is a
     * quarter wider than the other buttons.
     */
    public CellView saveAsButton = null;
    public CellView openButton = null;
    /**
     * Square where the play icon of a received audio or video file is drawn; drawContent sets it
     * over the open button's spot and the touch handlers hit-test it.
     */
    public com.tt365.util.Frame iconBounds = new com.tt365.util.Frame();

    /**
     * True between a touch down on the media icon and its release or cancel; passed to Bevel so
     * the frame is drawn sunken.
     */
    public boolean iconPressed = false;

    /**
     * -1 means not yet known; at state 6 drawContent sets 1 for video or 2 for audio, and a name
     * that matches neither leaves -1, so it is checked again on the next draw.
     */
    public int mediaType = -1;

    /**
     * Together with state 5 on the receiving side, brings back the save and cancel buttons; onItem
     * clears it and resumes the download from resumePosition.
     */
    public boolean resendPending = false;
    public long resumePosition = 0L;

    /**
     * 0 waiting, 1 in transfer, 2 refused by the receiver, 3 cancelled by the sender, 4 cancelled
     * by the receiver, 5 uploaded and waiting for the receiver, 6 received; these meanings follow
     * the status texts drawContent picks for each value.
     */
    public int state = 0;
    public String pendingPath = null;
    /**
     * Own and peer ids, encoded with ByteCodec.encodeUtf8Prefixed at the start of sent blocks;
     * which one leads depends on the block and the role.
     */
    public String selfId = "x";
    public String peerId = "y";
    /**
     * Names the subfolder of TT365.dirSettings in which layout places the receiver's default save
     * path.
     */
    public long taskId = 0L;

    /**
     * Wrapped save path for role 2, built by layout; when taller than the button strip, its height
     * replaces that strip's height.
     */
    public String[] pathLines = new String[0];

    /**
     * Pixel width of the label text, measured in the constructor; every row's value column starts
     * this far to the right of its label.
     */
    public int labelWidth = 40;

    /**
     * startDownload and startSending each create their task once, and nothing here clears it, so
     * later calls do not start a second thread.
     */
    public FileDownloader downloadTask = null;
    public FileUploadThread uploadTask = null;

    /**
     * Plain text of the last drawn card (labels, values and newlines), rebuilt at the end of each
     * drawContent that gets past its visibility check.
     */
    public String summary = "";
    /**
     * When set, the card is drawn with a blue background and white text instead of the pale
     * background with black labels and palette-colored values.
     */
    public boolean selected = false;

    /**
     * Creates the five buttons at fixed starting positions that drawContent overwrites (it sets
     * every top and, depending on the state, the lefts), and loads the shared media icons on first
     * use.
     */
    public FileTransferPanel(int role, ChatInputEditor chatWindow, int theme)
    {
        this.role = role;
        this.chatWindow = chatWindow;
        this.theme = theme;

        // restoreTask records 2 - kind as part of the history entry, so this value reaches the
        // stored record.
        this.kind = Tokens.CODE_6;

        this.sendButton = new CellView("发送", this.theme);
        this.saveButton = new CellView("保存", this.theme);
        this.cancelButton = new CellView("取消", this.theme);

        this.sendButton.paintSlot = ChatLayout.indexBelow1;
        this.saveButton.paintSlot = ChatLayout.indexBelow1;
        this.cancelButton.paintSlot = ChatLayout.indexBelow1;

        this.saveAsButton = new CellView("另存为", this.theme);
        this.openButton = new CellView("打开", this.theme);

        this.saveAsButton.paintSlot = ChatLayout.indexBelow1;
        this.openButton.paintSlot = ChatLayout.indexBelow1;

        // Buttons are 3 line heights wide and 1.5 high, so a line height of 20 gives 60 by 30, and
        // save-as gets 75 by 30.
        int width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
        int height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        this.sendButton.setBounds(40, 95, width, height);
        this.sendButton.visible = false;
        this.saveButton.setBounds(40, 95, width, height);
        this.saveButton.visible = false;
        this.cancelButton.setBounds(110, 95, width, height);

        this.openButton.setBounds(40, 95, width, height);
        this.openButton.visible = false;
        this.saveAsButton.setBounds(40, 95, width + width / 4, height);
        this.saveAsButton.visible = false;

        int sizeIndex = ChatLayout.getSizeIndex();
        Paint paint = ChatLayout.paints[sizeIndex];
        int[] lineHeights = ChatLayout.lineHeights;
        int[] ascents = ChatLayout.ascents;
        // Measured once, with the paint for the text size in effect when the panel is built.
        this.labelWidth = (int)paint.measureText("文件：");

        // The holders are assigned before loading, so if loading throws they stay non-null and
        // later panels skip the load.
        if (audioIcon == null)
            try
            {
                audioIcon = new BitmapHolder();
                videoIcon = new BitmapHolder();

                BitmapHolder.loadFromAssets(audioIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/audioplay.png", 1);
                BitmapHolder.loadFromAssets(videoIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/videoplay.png", 1);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
    }

    /** Returns 1 for a video file, 2 for an audio file and -1 otherwise, judged by the extension. */
    private static int detectMediaType(String name)
    {
        // Example: "clip.mp4" gives dot 4 and extension MP4, which AudioFormats then classifies; a
        // name with no dot, an empty or null name, or any thrown error leaves -1.
        int type = -1;
        try
        {
            if ((name != null) && (name.length() > 0))
            {
                int dot = name.lastIndexOf('.');
                String extension = null;
                if (dot != -1)
                    extension = name.substring(dot + 1).toUpperCase();
                // Video is tested first, so an extension that both checks accept counts as video.
                if (extension != null)
                    if (AudioFormats.isVideoFormat(extension))
                        type = 1;
                    else if (AudioFormats.isAudioFormat(extension))
                        type = 2;
            }
        }
        catch (Throwable t)
        {
        }
        return type;
    }

    /** Returns the last path component of a received file name, so that it names an entry of the folder it is placed in. */
    private static String localName(String name)
    {
        if (name == null)
            return "";
        // Example: a/b/c.txt gives c.txt and ../x gives x, so the save target stays inside the
        // chosen folder; a bare . or .. gives an empty name.
        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
            return "";
        return base;
    }

    /**
     * Opens a save page with this panel as its listener, so the chosen path comes back through
     * onItem; the name field starts from the last path component of fileName.
     */
    private void showSavePage()
    {
        FileSavePanel savePanel = new FileSavePanel(this, FileSavePanel.MODE_SAVE, this.theme);
        FileSavePanel.inputName = localName(this.fileName);
        this.chatWindow.host.setSettings(savePanel);
        com.tt365.util.Frame area = this.chatWindow.host.getController();
        // The page runs from the area's top to the chat window's bottom but is never shorter than
        // five sixths of the area: with top 100, height 600 and a window bottom at 500 the value
        // is 400, raised to 500.
        int height = this.chatWindow.bounds.top + this.chatWindow.bounds.height - area.top;
        if (height < area.height * 5 / 6)
            height = area.height * 5 / 6;
        savePanel.setBounds4(area.left, area.top, area.width, height);
        TT365.mainView.isReady2();
    }

    /**
     * Measures the card for the given mode without drawing it, storing nameLines and, for role 2,
     * pathLines as side effects that drawContent and the caller rely on; the returned frame
     * carries only width and height.
     */
    public final com.tt365.util.Frame layout(byte mode)
    {
        int sizeIndex = ChatLayout.getSizeIndex();
        Paint paint = ChatLayout.paints[sizeIndex];
        int lineHeight = ChatLayout.lineHeights[sizeIndex];
        int[] ascents = ChatLayout.ascents;

        int maxWidth = ChatLayout.screenWidth - lineHeight;

        String savePath = "";
        // For the receiver, the default save path is the file's last name component inside a
        // folder named by taskId, and that folder is created here if absent, even though this
        // method only measures.
        if (this.role == 2)
        {
            File taskDir = new File(TT365.dirSettings, String.valueOf(this.taskId));
            if (!taskDir.exists())
                taskDir.mkdir();
            savePath = new File(taskDir, localName(this.fileName)).getAbsolutePath();
        }

        com.tt365.util.Frame result = new com.tt365.util.Frame();

        // Mode 0 uses the screen width less one line; any other mode leaves 4.5 layout line
        // heights.
        if (mode == 0)
            result.width = maxWidth;
        else
            result.width = (ChatLayout.screenWidth - ChatLayout.lineHeight * 4 - ChatLayout.lineHeight / 2);
        // The same text width drawContent uses for wrapping: card width minus two 5-pixel
        // paddings, the label, and 3 more pixels.
        int nameWidth = result.width - 5 - this.labelWidth - 5 - 3;
        this.nameLines = TextWrapper.wrapText(this.fileName, nameWidth, paint);
        // Name rows plus 5 pixels and two rows for size and status; sizeHeight then adds a third
        // of a line and 13 pixels for the progress bar. With lineHeight 20 and two name lines:
        // 40+5+40 = 85, then 6+13+85 = 104.
        int nameHeight = this.nameLines.length * lineHeight + 5 + lineHeight * 2;
        int sizeHeight = lineHeight / 3 + 13 + nameHeight;
        // Button strip: one small line height, 30 pixels and half a small line; with 18 that is
        // 18+30+9 = 57, or the path height if taller, giving 104+57 = 161 in all.
        int statusHeight = ChatLayout.lineHeightBelow1 + 30 + ChatLayout.lineHeightBelow1 / 2;

        if (this.role == 2)
        {
            this.pathLines = TextWrapper.wrapText(savePath, nameWidth, paint);
            int pathHeight = this.pathLines.length * lineHeight + 5;
            if (statusHeight < pathHeight)
                statusHeight = pathHeight;
        }
        result.height = (statusHeight + sizeHeight);

        return result;
    }

    /**
     * Redraws only this card straight onto the surface, locking just its visible part; until the
     * surface view passes its frame thresholds and stage 3, it calls isReady2 on that view
     * instead. Every error is swallowed, and the canvas is posted and the host refreshed only when
     * the lock returned a canvas.
     */
    public final void paintToSurface()
    {
        try
        {
            if ((TT365.surfaceView != null) && (this.chatWindow.host.isReady()))
            {
                // Direct drawing starts once frameCounter reaches the smaller of maxFrames and
                // minFrames and stage is at least 3.
                if ((TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames) && (TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames))
                {
                    TT365.surfaceView.isReady2();
                }
                else if (TT365.surfaceView.stage < 3)
                {
                    TT365.surfaceView.isReady2();
                }
                else
                {
                    Canvas canvas = null;
                    boolean locked = false;
                    try
                    {
                        // Intersected with the host's bounds; nothing has been locked yet when the
                        // card is out of view, so the early return needs no unlock.
                        com.tt365.util.Frame visibleArea = com.tt365.util.Frame.intersect(this.bounds, this.chatWindow.host.getBounds());
                        if ((visibleArea == null) || (visibleArea.width <= 0) || (visibleArea.height <= 0))
                            return;
                        SurfaceHolder holder = TT365.surfaceView.holder;
                        canvas = holder.lockCanvas(new Rect(visibleArea.left, visibleArea.top, visibleArea.left + visibleArea.width, visibleArea.top + visibleArea.height));
                        if (canvas != null)
                        {
                            locked = true;
                            drawContent(canvas);
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                    // Unlocking sits outside the drawing try, so a throw inside drawContent still
                    // posts the locked canvas.
                    if (locked)
                        try
                        {
                            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                            this.chatWindow.host.refresh();
                        }
                        catch (Throwable t)
                        {
                        }
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Starts the upload unless a limit blocks it; a refusal only shows a dialog and leaves state
     * and totals untouched. Mode 0 caps the file at 102400 bytes, and the static running flags of
     * both transfer classes allow one transfer at a time in either direction.
     */
    public final void startSending(int mode)
    {
        if ((mode == 0) && (this.fileSize > 102400L))
        {
            TT365.mainView.showDialog("接收方离线。不允许发送超过100K的离线文件！", 0, null);
            return;
        }
        if (FileDownloader.running)
        {
            TT365.mainView.showDialog("一次只能发送接收一个文件。您目前正在接收另外一个文件。", 0, null);
            return;
        }
        if (FileUploadThread.running)
        {
            TT365.mainView.showDialog("一次只能发送接收一个文件。您目前正在发送另外一个文件。", 0, null);
            return;
        }
        this.transferMode = mode;
        // With a mode above 0, progress is measured against twice the size: a 1000-byte file needs
        // 2000 counted bytes before the bar shows 100%.
        if (mode > 0)
            this.totalBytes = (2L * this.fileSize);
        else
            this.totalBytes = this.fileSize;
        // Only the first call creates and starts the thread; later calls just reset the mode and
        // total.
        if (this.uploadTask == null)
        {
            this.uploadTask = new FileUploadThread();
            this.uploadTask.file = this.file;
            this.uploadTask.fileName = this.fileName;
            this.uploadTask.fileSize = this.fileSize;
            this.uploadTask.headerA = this.selfId;
            this.uploadTask.headerB = this.peerId;
            this.uploadTask.listener = this;
            this.uploadTask.start();
        }
    }

    /**
     * Marks each visible button under the point as pressed by setting disabled and redrawing it.
     * Save-as and open are tested by state and role instead of visibility, and a touch on the
     * media icon sets iconPressed and repaints the card to sink its bevel.
     */
    @Override
    public final void onTouchDown(int x, int y)
    {
        // Clears the widget's own flags; only a hit below sets pressed again.
        this.focused = false;
        this.visible = false;
        this.pressed = false;

        if ((this.saveButton != null) && (this.saveButton.visible))
        {
            if (this.saveButton.containsPoint(x, y))
            {
                this.saveButton.disabled = true;
                this.saveButton.drawToSurface();
                pressed = true;
            }
        }

        if ((this.sendButton != null) && (this.sendButton.visible))
        {
            if (this.sendButton.containsPoint(x, y))
            {
                this.sendButton.disabled = true;
                this.sendButton.drawToSurface();
                pressed = true;
            }
        }
        if ((this.cancelButton != null) && (this.cancelButton.visible))
        {
            if (this.cancelButton.containsPoint(x, y))
            {
                this.cancelButton.disabled = true;
                this.cancelButton.drawToSurface();
                pressed = true;
            }
        }
        if ((this.state == 6) && (this.role == 2) && 
            (this.saveAsButton.containsPoint(x, y)))
        {
            this.saveAsButton.disabled = true;
            this.saveAsButton.drawToSurface();
            pressed = true;
        }

        // Open applies only to files that are not media; media files use the icon test below.
        if ((this.state == 6) && (this.role == 2) && (this.mediaType <= 0) && 
            (this.openButton.containsPoint(x, y)))
        {
            this.openButton.disabled = true;
            this.openButton.drawToSurface();
            pressed = true;
        }

        if ((this.state == 6) && (this.role == 2) && (this.mediaType > 0) && 
            (this.iconBounds.containsPoint(x, y)))
        {
            this.iconPressed = true;
            paintToSurface();
            pressed = true;
        }
    }

    /**
     * Starts the download at offset bytes, with the same one-transfer-at-a-time check as
     * startSending; progress is measured against the plain file size.
     */
    public final void startDownload(long offset)
    {
        System.out.println("beginDownload!");
        if (FileDownloader.running)
        {
            TT365.mainView.showDialog("一次只能发送接收一个文件。您目前正在接收另外一个文件。", 0, null);
            return;
        }
        if (FileUploadThread.running)
        {
            TT365.mainView.showDialog("一次只能发送接收一个文件。您目前正在发送另外一个文件。", 0, null);
            return;
        }
        this.totalBytes = this.fileSize;
        // Created once; a later call only resets totalBytes, so a new offset is not applied.
        if (this.downloadTask == null)
        {
            this.downloadTask = new FileDownloader();
            this.downloadTask.targetFile = this.file;
            this.downloadTask.fileName = this.fileName;
            this.downloadTask.totalSize = this.fileSize;
            this.downloadTask.token = this.selfId;
            this.downloadTask.userName = this.peerId;
            this.downloadTask.resumeOffset = offset;
            this.downloadTask.listener = this;
            this.downloadTask.start();
        }
    }

    /**
     * Paints the whole card: background, name, size and status rows, the save path once received,
     * a progress bar while state is below 2, and the buttons that fit the state. It also moves,
     * shows and hides buttons, so the touch handlers act on what the last draw laid out, and it
     * rebuilds summary.
     */
    public final void drawContent(Canvas canvas)
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            // Clipped to the chat window; an empty intersection returns before any clip is set and
            // leaves summary as it was.
            com.tt365.util.Frame visibleArea = com.tt365.util.Frame.intersect(this.bounds, this.chatWindow.bounds);
            if ((visibleArea == null) || (visibleArea.width <= 0) || (visibleArea.height <= 0))
                return;
            canvas.clipRect(visibleArea.left, visibleArea.top, visibleArea.left + visibleArea.width, visibleArea.top + visibleArea.height, Region.Op.INTERSECT);
            int sizeIndex = ChatLayout.getSizeIndex();
            Paint paint = ChatLayout.paints[sizeIndex];
            int lineHeight = ChatLayout.lineHeights[sizeIndex];
            int ascent = ChatLayout.ascents[sizeIndex];
            if (this.selected)
                paint.setARGB(255, 0, 0, 255);
            else
                paint.setARGB(255, 255, 255, 208);
            canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);
            int x = this.bounds.left + 5;
            int y = this.bounds.top + 5;
            if (this.selected)
                paint.setARGB(255, 255, 255, 255);
            else
                paint.setARGB(255, 0, 0, 0);
            canvas.drawText("文件：", x, y + ascent, paint);
            buffer.append("文件：");
            // Values use the first palette color unless the card is selected.
            ArgbColor valueColor = new ArgbColor(ArgbColor.PALETTE_1, true);
            if (this.selected)
                paint.setARGB(255, 255, 255, 255);
            else
                paint.setColor(valueColor.getArgb());
            x += this.labelWidth;
            // With no wrapped lines, as before layout has run, the row still takes one line
            // height.
            if ((this.nameLines != null) && (this.nameLines.length > 0))
                for (int line = 0; line < this.nameLines.length; line++)
                {
                    canvas.drawText(this.nameLines[line], x, y + ascent, paint);
                    buffer.append(this.nameLines[line]);
                    y += lineHeight;
                }
            else
                y += lineHeight;
            buffer.append("\n");
            x = this.bounds.left + 5;
            if (this.selected)
                paint.setARGB(255, 255, 255, 255);
            else
                paint.setARGB(255, 0, 0, 0);
            canvas.drawText("体积：", x, y + ascent, paint);
            if (this.selected)
                paint.setARGB(255, 255, 255, 255);
            else
                paint.setColor(valueColor.getArgb());
            x += this.labelWidth;
            // Whole kilobytes plus one truncated decimal: 89007 bytes gives 86 and 943*10/1024 =
            // 9, so 86.9K.
            String sizeText = this.fileSize / 1024L + "." + this.fileSize % 1024L * 10L / 1024L + "K";
            canvas.drawText(sizeText, x, y + ascent, paint);
            y += lineHeight;
            buffer.append(sizeText);
            buffer.append("\n");
            x = this.bounds.left + 5;
            if (this.selected)
                paint.setARGB(255, 255, 255, 255);
            else
                paint.setARGB(255, 0, 0, 0);
            canvas.drawText("状态：", x, y + ascent, paint);
            if (this.selected)
                paint.setARGB(255, 255, 255, 255);
            else
                paint.setColor(valueColor.getArgb());
            x += this.labelWidth;
            // The status text depends on state and role; a state outside 0 to 6 leaves it as the
            // empty string.
            String statusText = "";
            if (this.state == 0)
            {
                if (this.role == 1)
                    statusText = "等待对方接收";
                else
                    statusText = "等待您接收";
            }
            else if (this.state == 1)
            {
                if (this.role == 1)
                    statusText = "正在发送";
                else
                    statusText = "正在接收";
            }
            else if (this.state == 2)
            {
                if (this.role == 1)
                    statusText = "对方已拒绝接收";
                else
                    statusText = "您已拒绝接收";
            }
            else if (this.state == 3)
            {
                if (this.role == 1)
                    statusText = "您已取消";
                else
                    statusText = "对方已取消";
            }
            else if (this.state == 4)
            {
                if (this.role == 1)
                    statusText = "对方已取消接收";
                else
                    statusText = "您已取消接收";
            }
            else if (this.state == 5)
            {
                if (this.role == 1)
                    statusText = "上传完成，等待接收。将在服务器保存2天。2天内如果对方没接收，服务器将删除该文件！";
                else
                    statusText = "等待您接收";
            }
            else if (this.state == 6)
            {
                if (this.role == 1)
                    statusText = "对方已成功接收";
                else
                    statusText = "您已成功接收";
            }
            // Wrapped at draw time because the text changes with state.
            String[] statusLines = TextWrapper.wrapText(statusText, this.bounds.width - 5 - this.labelWidth - 5 - 3, paint);
            for (int line = 0; line < statusLines.length; line++)
            {
                canvas.drawText(statusLines[line], x, y + ascent, paint);
                y += lineHeight;
            }

            buffer.append(statusText);
            buffer.append("\n");
            // Shows the received file's actual path (file, as set by onItem), which can differ
            // from the default path that layout measured.
            if ((this.state == 6) && (this.role == 2))
            {
                String path = this.file.getAbsolutePath();
                String[] savedPathLines = TextWrapper.wrapText(path, this.bounds.width - 5 - this.labelWidth - 5 - 3, paint);
                int panelHeight = this.bounds.height;
                x = this.bounds.left + 5;
                if (this.selected)
                    paint.setARGB(255, 255, 255, 255);
                else
                    paint.setARGB(255, 0, 0, 0);
                canvas.drawText("存于：", x, y + ascent, paint);
                if (this.selected)
                    paint.setARGB(255, 255, 255, 255);
                else
                    paint.setColor(valueColor.getArgb());
                x += this.labelWidth;
                for (int line = 0; line < savedPathLines.length; line++)
                {
                    canvas.drawText(savedPathLines[line], x, y + ascent, paint);
                    y += lineHeight;
                }

                buffer.append("存于：");
                buffer.append(path);
                buffer.append("\n");
            }
            y += lineHeight / 3;
            if (this.state < 2)
            {
                // The bar width is what remains right of the value column less 20, capped at 200
                // pixels; the bar is 9 pixels high with a one-pixel border.
                int barWidth = this.bounds.width - 20 - x;
                if (barWidth > 200)
                    barWidth = 200;
                paint.setARGB(255, 250, 250, 250);
                canvas.drawRect(x, y, x + barWidth, y + 9, paint);
                paint.setARGB(255, 0, 0, 0);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(x, y, x + barWidth, y + 9, paint);
                paint.setStyle(Paint.Style.FILL);
                int percent;
                // Example: with barWidth 200, bytesDone 50 and totalBytes 200, percent is 25 and
                // the fill is 50 pixels; any bytesDone at or above the total draws 100% with a
                // fill of 199, so a zero total never reaches the division.
                if (this.bytesDone > 0L)
                {
                    int fillWidth;
                    if (this.bytesDone >= this.totalBytes)
                    {
                        percent = 100;
                        fillWidth = barWidth - 1;
                    }
                    else
                    {
                        percent = (int)(this.bytesDone * 100L / this.totalBytes);
                        fillWidth = (int)(this.bytesDone * barWidth / this.totalBytes);
                        if (fillWidth > barWidth - 1)
                            fillWidth = barWidth - 1;
                    }
                    paint.setARGB(255, 0, 0, 255);
                    canvas.drawRect(x + 1, y + 1, fillWidth + (x + 1), y + 1 + 9 - 1, paint);
                }
                else
                    percent = 0;
                y += 11;
                if (this.fileSize < 1L)
                    this.fileSize = 1L;
                String percentText = percent + "%";
                // Centred under the bar, since bounds.left + 5 + labelWidth is the bar's own left
                // edge.
                int textX = this.bounds.left + 5 + this.labelWidth + (barWidth - (int)paint.measureText(percentText)) / 2;
                paint.setARGB(255, 255, 0, 0);
                canvas.drawText(percentText, textX, y + ascent, paint);
            }
            else
                y += 11;
            y += lineHeight;
            // Buttons are centred vertically in the space left below the text but kept a quarter
            // line above the card's bottom; if centring would pass that line, the top moves up to
            // fit.
            int buttonTop = y + (this.bounds.top + this.bounds.height - y - this.cancelButton.height) / 2;
            if (this.cancelButton.height + buttonTop + ChatLayout.lineHeight / 4 > this.bounds.top + this.bounds.height)
                buttonTop = this.bounds.top + this.bounds.height - this.cancelButton.height - ChatLayout.lineHeight / 4;
            this.sendButton.top = buttonTop;
            this.saveButton.top = buttonTop;
            this.cancelButton.top = buttonTop;

            this.openButton.top = buttonTop;
            this.saveAsButton.top = buttonTop;
            // Save and cancel are hidden on each draw and shown again only by the branch that fits
            // the state; send keeps whatever visibility it had.
            this.saveButton.visible = false;
            this.cancelButton.visible = false;
            // Sender in transfer: send and cancel side by side with a gap of one line height; with
            // card width 300, buttons 60 wide and lineHeight 20, the margin is 80, so send starts
            // 80 and cancel 160 pixels from the left.
            if ((this.state == 1) && (this.role == 1))
            {
                int margin = (this.bounds.width - this.sendButton.width - this.cancelButton.width - ChatLayout.lineHeight) / 2;
                this.sendButton.left = (this.bounds.left + margin);
                this.cancelButton.left = (margin + this.bounds.left + this.sendButton.width + ChatLayout.lineHeight);
            }

            // Receiver before accepting, or asked to resume after the upload: save and cancel,
            // laid out the same way.
            if (((this.state == 0) && (this.role == 2)) || ((this.state == 5) && (this.resendPending) && (this.role == 2)))
            {
                this.saveButton.visible = true;
                this.cancelButton.visible = true;
                int margin = (this.bounds.width - this.saveButton.width - this.cancelButton.width - ChatLayout.lineHeight) / 2;
                this.saveButton.left = (this.bounds.left + margin);
                this.cancelButton.left = (margin + this.bounds.left + this.saveButton.width + ChatLayout.lineHeight);
            }
            else if ((this.state == 6) && (this.role == 2))
            {
                // Detected from the saved file's name, falling back to the announced name.
                if (this.mediaType == -1)
                {
                    this.mediaType = detectMediaType(this.file.getName());
                    if (this.mediaType <= 0)
                        this.mediaType = detectMediaType(this.fileName);
                }
                // The margin counts save's width plus a quarter for save-as; save's width stands
                // in for open's because the constructor gave both the same size.
                int margin = (this.bounds.width - this.saveButton.width - this.saveButton.width / 4 - this.cancelButton.width - ChatLayout.lineHeight) / 2;
                this.openButton.left = (this.bounds.left + margin);
                this.saveAsButton.left = (margin + this.bounds.left + this.saveButton.width + ChatLayout.lineHeight);
                this.saveAsButton.visible = true;
                if (this.mediaType <= 0)
                    this.openButton.visible = true;
                else
                {
                    // The icon is 1.25 line heights square, centred where the open button would
                    // be.
                    this.iconBounds.width = (ChatLayout.lineHeight + ChatLayout.lineHeight / 4);
                    this.iconBounds.height = this.iconBounds.width;
                    this.iconBounds.left = (this.openButton.left + (this.openButton.width - this.iconBounds.width) / 2);
                    this.iconBounds.top = (this.openButton.top + (this.openButton.height - this.iconBounds.height) / 2);
                }

            }
            else if ((this.state == 1) && (this.role == 1))
            {
                this.cancelButton.visible = true;
            }
            else if (this.state < 2)
            {
                this.cancelButton.visible = true;
                this.cancelButton.left = (this.bounds.left + (this.bounds.width - this.cancelButton.width) / 2);
            }
            if (this.saveButton.visible)
                this.saveButton.draw(canvas);
            if (this.sendButton.visible)
                this.sendButton.draw(canvas);
            if (this.cancelButton.visible)
                this.cancelButton.draw(canvas);

            // Only one of the open button and the media icon is drawn, chosen by mediaType; the
            // bevel frames the icon and sinks while iconPressed is set.
            if ((this.state == 6) && (this.role == 2))
            {
                if (this.saveAsButton.visible)
                    this.saveAsButton.draw(canvas);
                if (this.mediaType <= 0)
                {
                    if (this.openButton.visible)
                        this.openButton.draw(canvas);
                }
                else if ((this.mediaType == 1) || (this.mediaType == 2))
                {
                    if (this.mediaType == 1)
                    {
                        if ((videoIcon != null) && (videoIcon.drawable != null))
                        {
                            videoIcon.drawable.setBounds(this.iconBounds.left, this.iconBounds.top, this.iconBounds.left + this.iconBounds.width, this.iconBounds.top + this.iconBounds.height);
                            videoIcon.drawable.draw(canvas);
                        }
                    }
                    else if ((audioIcon != null) && (audioIcon.drawable != null))
                    {
                        audioIcon.drawable.setBounds(this.iconBounds.left, this.iconBounds.top, this.iconBounds.left + this.iconBounds.width, this.iconBounds.top + this.iconBounds.height);
                        audioIcon.drawable.draw(canvas);
                    }
                    Bevel.drawBevel(canvas, this.iconBounds.left - 1, this.iconBounds.top - 1, this.iconBounds.width + 2, this.iconBounds.height + 2, false, this.iconPressed);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        // The clip is replaced by the full screen even after an error, so later drawing on the
        // same canvas is not confined to this card.
        canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
        this.summary = buffer.toString();
    }

    @Override
    public final void onError(String message)
    {
    }

    /**
     * Receives a path chosen on the save page. When the receiver has not yet accepted, or is
     * resuming, that path becomes the download target; otherwise a copy of the finished file is
     * saved there. Any error shows a save-failed dialog with the exception text.
     */
    @Override
    public final void onItem(String path, int option, boolean flag)
    {
        try
        {
            if (((this.state == 0) && (this.role == 2)) || ((this.state == 5) && (this.resendPending) && (this.role == 2)))
            {
                // Any existing file at the path is replaced by a new empty one before the path is
                // recorded.
                this.file = new File(path);
                if (this.file.exists())
                    this.file.delete();
                Log.i("KKK", "1, file=" + this.file.getAbsolutePath());
                this.file.createNewFile();

                TT365.insertRecord(this.file.getAbsolutePath());

                // Accepting moves the state to 1, matching the lead byte 1 of the type 64 block
                // that follows: lead byte, selfId, fileId, size, then name.
                if (this.state == 0)
                {
                    this.state = 1;
                    paintToSurface();
                    DataBlock block = new DataBlock();
                    block.type = 64;
                    byte[] selfIdBytes = ByteCodec.encodeUtf8Prefixed(this.selfId);
                    byte[] fileIdBytes = ByteCodec.encodeLong(this.fileId);
                    byte[] sizeBytes = ByteCodec.encodeLong(this.fileSize);
                    byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(this.fileName);
                    // One extra byte for the lead byte; the rest take whatever lengths the
                    // encoders return.
                    block.data = new byte[selfIdBytes.length + 1 + fileIdBytes.length + sizeBytes.length + nameBytes.length];
                    block.data[0] = 1;
                    System.arraycopy(selfIdBytes, 0, block.data, 1, selfIdBytes.length);
                    int offset = selfIdBytes.length + 1;
                    System.arraycopy(fileIdBytes, 0, block.data, offset, fileIdBytes.length);
                    offset += fileIdBytes.length;
                    System.arraycopy(sizeBytes, 0, block.data, offset, sizeBytes.length);
                    offset += sizeBytes.length;
                    System.arraycopy(nameBytes, 0, block.data, offset, nameBytes.length);
                    // Host type 4 sends through the relay as a Frame with the same kind and data,
                    // and every other host sends the block directly; the other senders in this
                    // class branch the same way.
                    if (this.chatWindow.host.getType() == 4)
                    {
                        Frame frame = new Frame();
                        frame.kind = block.type;
                        frame.data = block.data;
                        ChatManager.sendRelayMessage(frame);
                    }
                    else
                    {
                        ChatManager.sendMessage(block);
                    }
                }
                else
                {
                    // Resume after state 5: the flag is cleared first so the next draw stops
                    // showing save and cancel, then the download starts at resumePosition.
                    this.resendPending = false;
                    startDownload(this.resumePosition);
                }
            }
            else
            {
                // Saving a copy of a finished file: the target is recreated empty and then filled
                // by copying.
                File target = new File(path);
                // The received file itself already holds its bytes: nothing to copy.
                if (target.equals(this.file))
                    return;
                if (target.exists())
                    target.delete();
                Log.i("KKK", "2, ofile=" + target + ", file=" + this.file);
                target.createNewFile();

                TT365.insertRecord(target.getAbsolutePath());

                FileUtil.copyFile(this.file, target);
                Log.i("KKK", "save ok!");
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            TT365.mainView.showDialog("保存失败！原因：" + t.toString(), 0, null);
        }
    }

    /**
     * Completion callback: with a mode of 0 or below, the card moves to state 5 and the history
     * entry is written; in every mode a type 69 block of peerId, fileId, bytesDone and the given
     * token is sent. A send failure shows a dialog after the state change has already happened.
     */
    @Override
    public final void onFinish(String name, long token)
    {
        if (this.transferMode <= 0)
        {
            this.cancelButton.visible = false;
            this.state = 5;
            paintToSurface();
            restoreTask();
        }
        try
        {
            DataBlock block = new DataBlock();
            block.type = 69;
            byte[] peerIdBytes = ByteCodec.encodeUtf8Prefixed(this.peerId);
            byte[] fileIdBytes = ByteCodec.encodeLong(this.fileId);
            byte[] doneBytes = ByteCodec.encodeLong(this.bytesDone);
            byte[] tokenBytes = ByteCodec.encodeLong(token);
            block.data = new byte[peerIdBytes.length + fileIdBytes.length + doneBytes.length + tokenBytes.length];
            System.arraycopy(peerIdBytes, 0, block.data, 0, peerIdBytes.length);
            int offset = peerIdBytes.length + 0;
            System.arraycopy(fileIdBytes, 0, block.data, offset, fileIdBytes.length);
            offset += fileIdBytes.length;
            System.arraycopy(doneBytes, 0, block.data, offset, doneBytes.length);
            offset += doneBytes.length;
            System.arraycopy(tokenBytes, 0, block.data, offset, tokenBytes.length);
            if (this.chatWindow.host.getType() == 4)
            {
                Frame frame = new Frame();
                frame.kind = block.type;
                frame.data = block.data;
                ChatManager.sendRelayMessage(frame);
            }
            else
            {
                ChatManager.sendMessage(block);
            }

        }
        catch (Throwable t)
        {
            TT365.mainView.showDialog("发送文件失败！原因：ex=" + t.toString(), 0, null);
        }
    }

    @Override
    public final void onTouchUp(int x, int y)
    {
        onTouchMove(x, y); // the editor moves only a pressed item, so a release on a button acts
    }

    @Override
    public final void onProgress2(long value)
    {
    }

    /**
     * Reports a failed download to the user and leaves state and buttons as they are.
     */
    @Override
    public final void onStatus(String reason)
    {
        TT365.mainView.showDialog("下载文件失败！原因：" + reason, 0, null);
    }

    /**
     * Writes the history record for this transfer only when the chat history's quota is 1 and
     * ChatFrame still caches a block for fileId; that block is removed before the record is
     * written. The message id is a long read at offset 2 of the cached bytes, and the record
     * carries the current state and file.
     */
    public final void restoreTask()
    {
        try
        {
            boolean clientSide = true;
            if (this.chatWindow.host.getChatInfo().history.quota == 1)
            {
                byte[] cached = ChatFrame.findCached(this.fileId);
                if (cached != null)
                {
                    ChatFrame.removeCached(this.fileId);

                    long messageId = ByteCodec.decodeLong(cached, 2);
                    String target = this.chatWindow.host.getChatInfo().name;
                    // inputType 1 records against the group id and marks the record client side;
                    // otherwise it uses the peer's name.
                    if (this.chatWindow.inputType == 1)
                        target = this.chatWindow.host.getChatInfo().ggPid;
                    else
                        clientSide = false;

                    ChatHistory.appendFileRecord(target, this.chatWindow.host.getChatInfo().id, messageId, 2, 2 - this.kind, this.chatWindow.host.getChatInfo().history, cached, clientSide, this.state, this.file);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Handles the release of whichever control onTouchDown pressed; the else-if chain lets only
     * the first match act. Each branch redraws its control unpressed and acts only if the point is
     * still inside it, so sliding off before release drops the action.
     */
    @Override
    public final void onTouchMove(int x, int y)
    {
        try
        {
            if ((this.saveButton != null) && (this.saveButton.visible) && (this.saveButton.disabled))
            {
                this.saveButton.disabled = false;
                this.saveButton.drawToSurface();
                if (this.saveButton.containsPoint(x, y))
                    showSavePage();
            }
            else if ((this.sendButton != null) && (this.sendButton.visible) && (this.sendButton.disabled))
            {
                this.sendButton.disabled = false;
                this.sendButton.drawToSurface();
                if (this.sendButton.containsPoint(x, y))
                {
                    this.sendButton.visible = false;
                    paintToSurface();
                    startSending(0);
                }
            }
            else if ((this.cancelButton != null) && (this.cancelButton.visible))
            {
                this.cancelButton.disabled = false;
                this.cancelButton.drawToSurface();
                if (this.cancelButton.containsPoint(x, y))
                {
                    // The cancel block is type 64 with a lead byte, an id and fileId; the sender
                    // names peerId and the receiver names selfId.
                    DataBlock block = new DataBlock();
                    block.type = 64;
                    byte[] idBytes;

                    if (this.role == 1)
                        idBytes = ByteCodec.encodeUtf8Prefixed(this.peerId);
                    else
                        idBytes = ByteCodec.encodeUtf8Prefixed(this.selfId);
                    byte[] fileIdBytes = ByteCodec.encodeLong(this.fileId);
                    block.data = new byte[idBytes.length + 1 + fileIdBytes.length];
                    // The lead byte is also the new state: 3 when the sender cancels, 2 when the
                    // receiver refuses before accepting, 4 when the receiver stops later.
                    if (this.role == 1)
                        block.data[0] = 3;
                    else if (this.state == 0)
                        block.data[0] = 2;
                    else
                        block.data[0] = 4;
                    System.arraycopy(idBytes, 0, block.data, 1, idBytes.length);
                    System.arraycopy(fileIdBytes, 0, block.data, idBytes.length + 1, fileIdBytes.length);
                    if (this.chatWindow.host.getType() == 4)
                    {
                        Frame frame = new Frame();
                        frame.kind = block.type;
                        frame.data = block.data;
                        ChatManager.sendRelayMessage(frame);
                    }
                    else
                    {
                        ChatManager.sendMessage(block);
                    }

                    this.sendButton.visible = false;
                    this.saveButton.visible = false;
                    this.cancelButton.visible = false;

                    // The state is set after sending, and the history record is then written with
                    // it.
                    this.state = block.data[0];
                    paintToSurface();

                    restoreTask();
                }
            }
            else if ((this.state == 6) && (this.role == 2) && 
                (this.saveAsButton.disabled))
            {
                this.saveAsButton.disabled = false;
                this.saveAsButton.drawToSurface();
                if (this.saveAsButton.containsPoint(x, y))
                    showSavePage();
            }
            else if ((this.state == 6) && (this.role == 2) && (this.mediaType <= 0) && 
                (this.openButton.disabled))
            {
                this.openButton.disabled = false;
                this.openButton.drawToSurface();
                if (this.openButton.containsPoint(x, y))
                    TT365.mainView.showDialog("本功能暂不支持！", 0, null);
            }
            else if ((this.state == 6) && (this.role == 2) && (this.mediaType > 0) && 
                (this.iconPressed))
            {
                // A release inside the icon opens a video file in a player or plays an audio file
                // through TT365; a release outside does nothing.
                this.iconPressed = false;
                paintToSurface();
                if (this.iconBounds.containsPoint(x, y))
                    if (this.mediaType == 1)
                        TT365.openVideoFile(this.file);
                    else if (this.mediaType == 2)
                        TT365.playSound(this.file);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Adds count to bytesDone, repaints the bar and reports the new total to the peer as a type 68
     * block of peerId, fileId and bytesDone; errors are only printed.
     */
    @Override
    public final void onStart(long count)
    {
        try
        {
            this.bytesDone += count;
            paintToSurface();
            DataBlock block = new DataBlock();
            block.type = 68;
            byte[] peerIdBytes = ByteCodec.encodeUtf8Prefixed(this.peerId);
            byte[] fileIdBytes = ByteCodec.encodeLong(this.fileId);
            byte[] doneBytes = ByteCodec.encodeLong(this.bytesDone);
            block.data = new byte[peerIdBytes.length + fileIdBytes.length + doneBytes.length];
            System.arraycopy(peerIdBytes, 0, block.data, 0, peerIdBytes.length);
            int offset = peerIdBytes.length + 0;
            System.arraycopy(fileIdBytes, 0, block.data, offset, fileIdBytes.length);
            offset += fileIdBytes.length;
            System.arraycopy(doneBytes, 0, block.data, offset, doneBytes.length);

            if (this.chatWindow.host.getType() == 4)
            {
                Frame frame = new Frame();
                frame.kind = block.type;
                frame.data = block.data;
                ChatManager.sendRelayMessage(frame);
            }
            else
            {
                ChatManager.sendMessage(block);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Clears every pressed marker, so the release branches of onTouchMove that need one do
     * nothing.
     */
    @Override
    public final void onTouchCancel()
    {
        this.active = false;

        this.saveButton.disabled = false;
        this.cancelButton.disabled = false;
        this.sendButton.disabled = false;

        this.saveAsButton.disabled = false;
        this.openButton.disabled = false;
        this.iconPressed = false;
        this.pressed = false;
    }

    /**
     * Works like onStart, but the block leads with selfId; bytesDone and the repaint come before
     * the try, so the count is kept even if the send fails, and send errors are dropped silently.
     */
    @Override
    public final void onProgress(long count)
    {
        this.bytesDone += count;
        paintToSurface();

        try
        {
            DataBlock block = new DataBlock();
            block.type = 68;
            byte[] selfIdBytes = ByteCodec.encodeUtf8Prefixed(this.selfId);
            byte[] fileIdBytes = ByteCodec.encodeLong(this.fileId);
            byte[] doneBytes = ByteCodec.encodeLong(this.bytesDone);
            block.data = new byte[selfIdBytes.length + fileIdBytes.length + doneBytes.length];
            System.arraycopy(selfIdBytes, 0, block.data, 0, selfIdBytes.length);
            int offset = selfIdBytes.length + 0;
            System.arraycopy(fileIdBytes, 0, block.data, offset, fileIdBytes.length);
            offset += fileIdBytes.length;
            System.arraycopy(doneBytes, 0, block.data, offset, doneBytes.length);

            if (this.chatWindow.host.getType() == 4)
            {
                Frame frame = new Frame();
                frame.kind = block.type;
                frame.data = block.data;
                ChatManager.sendRelayMessage(frame);
            }
            else
            {
                ChatManager.sendMessage(block);
            }

        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Marks the transfer received (state 6), hides cancel, repaints and writes the history record,
     * then reports completion as a type 69 block led by selfId with fileId, bytesDone and token;
     * on failure it shows a dialog after the state has already changed.
     */
    @Override
    public final void onTimeout(long token)
    {
        try
        {
            this.cancelButton.visible = false;
            this.state = 6;
            paintToSurface();

            restoreTask();
            DataBlock block = new DataBlock();
            block.type = 69;
            byte[] selfIdBytes = ByteCodec.encodeUtf8Prefixed(this.selfId);
            byte[] fileIdBytes = ByteCodec.encodeLong(this.fileId);
            byte[] doneBytes = ByteCodec.encodeLong(this.bytesDone);
            byte[] tokenBytes = ByteCodec.encodeLong(token);
            block.data = new byte[selfIdBytes.length + fileIdBytes.length + doneBytes.length + tokenBytes.length];
            System.arraycopy(selfIdBytes, 0, block.data, 0, selfIdBytes.length);
            int offset = selfIdBytes.length + 0;
            System.arraycopy(fileIdBytes, 0, block.data, offset, fileIdBytes.length);
            offset += fileIdBytes.length;
            System.arraycopy(doneBytes, 0, block.data, offset, doneBytes.length);
            offset += doneBytes.length;
            System.arraycopy(tokenBytes, 0, block.data, offset, tokenBytes.length);

            if (this.chatWindow.host.getType() == 4)
            {
                Frame frame = new Frame();
                frame.kind = block.type;
                frame.data = block.data;
                ChatManager.sendRelayMessage(frame);
            }
            else
            {
                ChatManager.sendMessage(block);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            TT365.mainView.showDialog("发送消息失败！原因：ex=" + t.toString(), 0, null);
        }
    }

    /**
     * Closes the save page: takes the panel out of the host's settings slot, calls isReady2 on the
     * main view, then resets the removed panel.
     */
    @Override
    public final void onDone()
    {
        FileSavePanel savePanel = this.chatWindow.host.getSettings();
        this.chatWindow.host.setSettings(null);
        TT365.mainView.isReady2();
        if (savePanel != null)
            savePanel.reset2();
    }
}
