/*
 * Runs the internet phone call panel. It shows a dial form where the user types or picks a peer
 * name, then the dialing, incoming, in-call and ended screens, chosen by callState. Pointer
 * handlers send touches to form widgets, to the recent-caller dropdown through TT365.scroller, or
 * to a vertical drag of the popup through TT365.dragHandler. onDrag turns a long enough drag into
 * answering or hanging up, queues a packet on TT365.sipSendThread, and starts or stops audio. draw
 * lays out each screen and records the hit areas the touch handlers test later. Static caller
 * lists, audio, tone and proxy socket state are shared across instances and torn down in endCall.
 */
package com.tt365.call;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ToneGenerator;

import com.tt365.ArrowButton;
import com.tt365.ChatLayout;
import com.tt365.CanvasRegion;
import com.tt365.DialogType;
import com.tt365.InputIds;
import com.tt365.ScrollListener;
import com.tt365.Tickable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.VolumeBar;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HexCodec;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Receives drawing, per-tick and touch callbacks. onDrag and onRelease take the points that
 * onPointerMove and onPointerUp enqueue on TT365.dragHandler, which onPointerDown resets with this
 * panel. Pointer handlers read hit areas that draw last wrote.
 */
public final class PhoneCallPanel implements CanvasRegion, Tickable, ScrollListener
{
    /**
     * Rectangle of the name input box. Each dial-form draw rewrites it. onPointerDown hit-tests it
     * to open the keyboard, and onPointerUp uses it to place and size the recent list under it.
     */
    public static Frame nameInputArea;
    /**
     * Avatar frames for the current peer. draw loads them from disk when this is null and
     * Settings.timestamp is nonzero. Whenever the peer name changes, the old frames are released
     * and this is set to null so the next draw reloads.
     */
    public static FrameCursor avatarCache;
    /**
     * Set whenever the caller arrays are edited, or when getCallerId gets a nonzero id from
     * TT365.getItemPages for another user. endCall writes the list back only when this is true.
     */
    public static boolean listChanged;
    /**
     * Row picked for deletion in onPointerUp and read by removeCallerId. The value -1 means no
     * row, and removeCallerId then does nothing.
     */
    public static int selectedIndex;
    /**
     * Recent peer names, kept parallel by index with callerIds. The value is null until
     * loadCallerIds runs, and saveCallerId puts new names at index 0.
     */
    public static String[] callerNames;
    /**
     * Id for the name at the same index in callerNames. Zero means no id is known, and getCallerId
     * then asks TT365.getItemPages instead.
     */
    public static long[] callerIds;
    /**
     * Shared check-mark image drawn over the video box while Settings.status > 0. When it is null,
     * the constructor also loads the two radio icons.
     */
    private static BitmapHolder selectedIcon;
    /**
     * Only stopTone stops and releases it. It is null whenever no tone is playing.
     */
    public static ToneGenerator toneGenerator;
    /**
     * startRecording creates this together with player and recPlayController, and stopRecording
     * stops all three and clears them to null.
     */
    public static AudioSender recorder;
    public static AudioReceiver player;
    public static AudioThread recPlayController;
    public int callType;
    /**
     * Dial-form rectangle computed by layoutPanel. draw copies it into screenArea in state 0.
     */
    public Frame panelArea;
    /**
     * Area that draw paints and that redraw locks. It equals panelArea in state 0 and the full
     * screen in every other state.
     */
    public Frame screenArea;
    /**
     * Dropdown arrow next to the name box. draw creates it lazily, and only while callerNames is
     * non-empty. A full tap on it opens recentList.
     */
    public ArrowButton speakerButton;
    public BitmapHolder radioIcon;
    public BitmapHolder radioCheckedIcon;
    public Frame innerArea;
    /**
     * Square card shown in states 1 to 4. Its top follows the finger during a drag and is pinned
     * in states 3 and 4.
     */
    public Frame popupArea;
    /**
     * Pointer Y when a drag starts. onDrag measures distances from it.
     */
    public int touchStartY;
    /**
     * popupArea.top when a drag starts. onRelease snaps the card back to it, and answering moves
     * it to the top so the card stays there.
     */
    public int touchStartTop;
    /**
     * The press highlight uses the disabled flag: it is set on pointer down and cleared on pointer
     * up, and the action runs only if the up point is still inside.
     */
    public CellView dialButton;
    public CellView cancelButton;
    public CellView backButton;
    public VolumeBar volumeBar;
    /**
     * Open recent-caller dropdown. While it is non-null, every dial-form touch goes to it, and a
     * touch outside closes it.
     */
    public ContactList recentList;
    public boolean pressed;
    public boolean touchActive;
    /**
     * When true, the next draw recomputes screenArea and popupArea. dialNumber sets it so the
     * full-screen layout is used for state 1.
     */
    public boolean layoutDirty;
    public boolean finished;
    /**
     * Set when a pointer down only closed the dropdown, so the matching pointer up is swallowed
     * and cannot press anything.
     */
    public boolean ignoreNextUp;
    /**
     * Hit box of the video check box and its label, as positioned by the last dial-form draw.
     */
    public HitBox videoButton;
    // 0 = dial form, 1 = dialing, 2 = incoming, 3 = in call, 4 = ended
    public int callState;
    /**
     * Index 0 is the speaker radio and index 1 the earpiece radio. draw sets their bounds in
     * states 0 and 2 only.
     */
    public HitBox[] speakerButtons;
    public boolean outgoing;
    public int gapX;
    public int gapY;
    /**
     * Last drag Y seen by onDrag. Only onDrag writes it.
     */
    public int lastDragY;
    /**
     * True from a pointer down in states 1 to 3 until onRelease. onDrag and onPointerMove ignore
     * points while it is false.
     */
    public boolean dragging;
    public boolean started;
    public boolean paused;
    /**
     * Start time of the drag. Move and release points carry elapsed milliseconds since this moment
     * in their index field.
     */
    public long dragStartTime;
    
    static {
        // Puts the shared panel state into its empty form. The caller list stays null so the first
        // constructor loads it.
        PhoneCallPanel.nameInputArea = new Frame();
        PhoneCallPanel.avatarCache = null;
        PhoneCallPanel.listChanged = false;
        PhoneCallPanel.selectedIndex = -1;
        PhoneCallPanel.callerNames = null;
        PhoneCallPanel.callerIds = null;
        PhoneCallPanel.selectedIcon = null;
        PhoneCallPanel.toneGenerator = null;
        PhoneCallPanel.recorder = null;
        PhoneCallPanel.player = null;
        PhoneCallPanel.recPlayController = null;
    }
    
    /**
     * Sets up a panel for an outgoing dial or an incoming call. It loads the caller list and icons
     * on first use, acquires the wake lock, and records the speaker state that endCall restores.
     */
    public PhoneCallPanel(final boolean outgoing, final int callType) {
        this.callType = 0;
        this.panelArea = new Frame();
        this.screenArea = new Frame();
        this.speakerButton = null;
        this.radioIcon = null;
        this.radioCheckedIcon = null;
        this.innerArea = new Frame();
        this.popupArea = new Frame();
        this.touchStartY = 0;
        this.touchStartTop = 0;
        this.dialButton = new CellView("拨打", 0);
        this.cancelButton = new CellView("取消", 0);
        this.backButton = new CellView("返回", 0);
        this.volumeBar = null;
        this.recentList = null;
        this.pressed = false;
        this.touchActive = false;
        this.layoutDirty = true;
        this.finished = false;
        this.ignoreNextUp = false;
        this.videoButton = new HitBox();
        this.callState = 0;
        this.speakerButtons = new HitBox[2];
        this.outgoing = true;
        this.gapX = 0;
        this.gapY = 0;
        this.lastDragY = 0;
        this.dragging = false;
        this.started = false;
        this.paused = false;
        this.dragStartTime = 0L;
        // The defaults above are written first; the arguments then replace outgoing and callType.
        this.outgoing = outgoing;
        this.callType = callType;
        // An incoming call opens straight on the swipe-to-answer screen in state 2. An outgoing
        // one opens on the dial form in state 0.
        if (!outgoing) {
            this.callState = 2;
        }
        else {
            this.callState = 0;
        }
        // Settings.status 0 leaves the video box unchecked. draw shows the check mark only for
        // values above 0, and dialNumber sends it as the last packet byte.
        Settings.status = 0;
        // Stays true while the panel is open. endCall sets it back to false.
        Settings.muted = true;
        for (int i = 0; i < this.speakerButtons.length; ++i) {
            this.speakerButtons[i] = new HitBox();
        }
        (this.volumeBar = new VolumeBar(0)).bgColor = new ArgbColor(64, 64, 64);
        this.volumeBar.textColor = new ArgbColor(255, 255, 255);
        this.volumeBar.accentColor = new ArgbColor(0, 255, 255);
        // The static list is loaded only once and reused by later panels until endCall saves it.
        if (PhoneCallPanel.callerNames == null) {
            loadCallerIds();
        }
        // The three images are loaded together, gated on the shared selected icon being null.
        // endCall recycles all three and clears them.
        if (PhoneCallPanel.selectedIcon == null) {
            PhoneCallPanel.selectedIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(PhoneCallPanel.selectedIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
            this.radioIcon = new BitmapHolder();
            this.radioCheckedIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.radioIcon, TT365.mainView.getResources().getAssets(), "images/radio.png", 1);
            BitmapHolder.loadFromAssets(this.radioCheckedIcon, TT365.mainView.getResources().getAssets(), "images/radiochk.png", 1);
        }
        // The wake lock is held for the panel's whole life and released in endCall.
        TT365.wakeLock.acquire();
        // The current speakerphone state is kept so endCall can restore it if the radios changed
        // it.
        TT365.speakerOnInitially = TT365.isSpeakerOn();
        TT365.speakerOn = TT365.speakerOnInitially;
    }
    
    /**
     * Returns the id for a peer name. The local list is searched first, and the first matching
     * entry ends the search. A match with a nonzero id is returned directly. A match with id 0, no
     * match, or an exception during the search all fall through to TT365.getItemPages. A null name
     * returns 0. For example, with names ["amy"] and ids [0], "amy" is resolved through
     * getItemPages.
     */
    public static long getCallerId(final String name) {
        long id = 0L;
        if (name != null) {
            if (PhoneCallPanel.callerNames != null) {
                try {
                    for (int i = 0; i < PhoneCallPanel.callerNames.length; ++i) {
                        if (PhoneCallPanel.callerNames[i] != null) {
                            if (name.equals(PhoneCallPanel.callerNames[i])) {
                                if (PhoneCallPanel.callerIds[i] != 0L) {
                                    return PhoneCallPanel.callerIds[i];
                                }
                                break;
                            }
                        }
                    }
                }
                catch (Throwable t) {}
            }
            id = TT365.getItemPages(name);
            // Only marks the list as changed. No id is written into callerIds here, and the user's
            // own name never sets the flag.
            if (id != 0L && !name.equals(TT365.currentName)) {
                PhoneCallPanel.listChanged = true;
            }
        }
        return id;
    }
    
    /**
     * Adds a new name at the front of the list with its id. Null, empty or own names are ignored.
     * A name already in the list is neither moved nor given the new id. For example, ["b","c"]
     * plus "a" becomes ["a","b","c"]. Errors are logged and leave the list as it was.
     */
    public static void saveCallerId(final String name, final long id) {
        try {
            if (name == null || name.equals("")) {
                return;
            }
            // A list that was never loaded is treated as empty, so the first saved name becomes
            // the only entry.
            if (PhoneCallPanel.callerNames == null) {
                PhoneCallPanel.callerNames = new String[0];
            }
            if (!name.equals(TT365.currentName)) {
                final int length = PhoneCallPanel.callerNames.length;
                int i;
                for (i = 0; i < PhoneCallPanel.callerNames.length; ++i) {
                    if (name.equals(PhoneCallPanel.callerNames[i])) {
                        break;
                    }
                }
                // The loop reached the end without a match, so the name is new.
                if (i >= PhoneCallPanel.callerNames.length) {
                    // new entries go to the front of the list
                    final String[] names = new String[length + 1];
                    final long[] ids = new long[length + 1];
                    // Copying is skipped for an empty list, so callerIds is never read when it
                    // could still be null.
                    if (PhoneCallPanel.callerNames.length > 0) {
                        System.arraycopy(PhoneCallPanel.callerNames, 0, names, 1, length);
                        System.arraycopy(PhoneCallPanel.callerIds, 0, ids, 1, length);
                    }
                    names[0] = name;
                    PhoneCallPanel.callerNames = names;
                    ids[0] = id;
                    PhoneCallPanel.callerIds = ids;
                    PhoneCallPanel.listChanged = true;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Stops any tone and any earlier audio first, so only one sender, receiver and controller set
     * exists at a time. It then creates the three objects, with the controller tied to both, and
     * starts sender, receiver and controller in that order.
     */
    public static void startRecording() {
        stopTone();
        stopRecording();
        System.out.println("******************startRecPlay!");
        PhoneCallPanel.recorder = new AudioSender();
        PhoneCallPanel.player = new AudioReceiver();
        PhoneCallPanel.recPlayController = new AudioThread(PhoneCallPanel.recorder, PhoneCallPanel.player);
        PhoneCallPanel.recorder.start();
        PhoneCallPanel.player.start();
        PhoneCallPanel.recPlayController.start();
    }
    
    /**
     * Stops the controller before the sender and receiver. Each field is set to null, so a second
     * call, or a call with nothing running, does nothing.
     */
    public static void stopRecording() {
        if (PhoneCallPanel.recPlayController != null) {
            PhoneCallPanel.recPlayController.stop();
            PhoneCallPanel.recPlayController = null;
        }
        if (PhoneCallPanel.recorder != null) {
            PhoneCallPanel.recorder.stop();
            PhoneCallPanel.recorder = null;
        }
        if (PhoneCallPanel.player != null) {
            PhoneCallPanel.player.stop();
            PhoneCallPanel.player = null;
        }
    }
    
    /**
     * Replaces any running tone with a new generator. If creating or starting it throws, the error
     * is logged and toneGenerator may stay null, which stopTone accepts.
     */
    public static void playTone() {
        stopTone();
        try {
            System.out.println("*********playTone!");
            (PhoneCallPanel.toneGenerator = new ToneGenerator(0, 80)).startTone(23);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Opens a fresh UDP socket with a 10 second receive timeout and sends a type 2 request to
     * Settings.sessionId on port Settings.retryCount. It then waits for one reply. A reply whose
     * byte 2 is 3 fills Settings.nickname and Settings.mode. On any error, timeout included, the
     * error is logged and both keep the empty defaults set here.
     */
    public static void createProxy() {
        closeProxySocket();
        try {
            System.out.println("******createProxy!");
            // Reset before sending, so a failed or non-matching reply leaves known empty values.
            Settings.nickname = "";
            Settings.mode = 0;
            Settings.socket = new DatagramSocket();
            Settings.socket.setSoTimeout(10000);
            final byte[] accountBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(RegisterClient.account)).getBytes();
            final byte[] passwordBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(RegisterClient.password)).getBytes();
            final byte[] titleBytes = TT365.currentTitle.getBytes();
            final byte[] ipBytes = RegisterClient.localIp.getBytes();
            // The body is a 2-byte account length plus account, a 1-byte type, a 2-byte password
            // length plus password, then a 1-byte length plus bytes for both title and ip. For
            // example, account 10, password 8, title 3 and ip 11 bytes give 13 + 10 + 4 + 12 = 39,
            // in a 43-byte packet.
            final int bodyLength = 2 + accountBytes.length + 1 + (2 + passwordBytes.length) + (1 + titleBytes.length) + (1 + ipBytes.length);
            // 4-byte length, type 2, then the length-prefixed fields
            final byte[] packetData = new byte[bodyLength + 4];
            final byte[] lengthBytes = ByteCodec.encodeInt(bodyLength);
            System.arraycopy(lengthBytes, 0, packetData, 0, lengthBytes.length);
            // Writing starts right after the length prefix. The array was sized for a 4-byte
            // prefix, so encodeInt must return 4 bytes.
            int offset = 0 + lengthBytes.length;
            packetData[offset] = 2;
            offset += 1;
            final byte[] accountLength = ByteCodec.encodeShort((short)accountBytes.length);
            System.arraycopy(accountLength, 0, packetData, offset, accountLength.length);
            offset += 2;
            System.arraycopy(accountBytes, 0, packetData, offset, accountBytes.length);
            offset += accountBytes.length;
            final byte[] passwordLength = ByteCodec.encodeShort((short)passwordBytes.length);
            System.arraycopy(passwordLength, 0, packetData, offset, passwordLength.length);
            offset += 2;
            System.arraycopy(passwordBytes, 0, packetData, offset, passwordBytes.length);
            offset += passwordBytes.length;
            packetData[offset] = (byte)titleBytes.length;
            offset += 1;
            System.arraycopy(titleBytes, 0, packetData, offset, titleBytes.length);
            offset += titleBytes.length;
            // The ip length byte is written at offset and the ip follows at offset + 1, so the
            // packet ends exactly at its allocated length.
            packetData[offset] = (byte)ipBytes.length;
            System.arraycopy(ipBytes, 0, packetData, offset + 1, ipBytes.length);
            System.out.println("*******PhoneData.proxyIP=" + Settings.sessionId + ", PhoneData.proxyPort=" + Settings.retryCount);
            final DatagramPacket request = new DatagramPacket(packetData, packetData.length, InetAddress.getByName(Settings.sessionId), new Integer(Settings.retryCount).intValue());
            Settings.socket.send(request);
            final byte[] buffer = new byte[1024];
            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            Settings.socket.receive(response);
            System.out.println("============after proxySocket.receive!");
            final byte[] data = response.getData();
            // In the reply, byte 2 is the type. Only type 3 is parsed: a prefixed string from
            // index 3, then an int right after the bytes it consumed.
            if (data[2] == 3) {
                final int[] consumed = { 0 };
                Settings.nickname = ByteCodec.decodeUtf8Prefixed(data, 3, consumed);
                Settings.mode = ByteCodec.decodeInt(data, 3 + consumed[0]);
                System.out.println("proxyMeIP=" + Settings.nickname + ", proxyMePort=" + Settings.mode);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Rebuilds both caller arrays from the stored dialog entries. Each entry is split at its last
     * colon, so "bo:b:42" gives the name "bo:b" and the id 42, while an entry with no colon gets
     * id 0. An entry that fails to parse is logged and keeps a null name and id 0. A null result
     * gives two empty arrays.
     */
    public static void loadCallerIds() {
        final TT365 instance = TT365.instance;
        final String[] entries = TT365.loadDialogNames();
        if (entries != null) {
            PhoneCallPanel.callerNames = new String[entries.length];
            PhoneCallPanel.callerIds = new long[entries.length];
            boolean containsSelf = false;
            for (int i = 0; i < entries.length; ++i) {
                try {
                    // entries are stored as "name" or "name:id"
                    final int lastIndex = entries[i].lastIndexOf(":");
                    if (lastIndex == -1) {
                        PhoneCallPanel.callerNames[i] = entries[i];
                        PhoneCallPanel.callerIds[i] = 0L;
                    }
                    else {
                        PhoneCallPanel.callerNames[i] = entries[i].substring(0, lastIndex);
                        // If parseLong throws, the name slot for this index has already been set,
                        // and its id stays 0.
                        PhoneCallPanel.callerIds[i] = Long.parseLong(entries[i].substring(1 + lastIndex));
                    }
                    if (TT365.currentName.equals(PhoneCallPanel.callerNames[i])) {
                        containsSelf = true;
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // The user's own entry is dropped by copying every other entry into arrays one slot
            // shorter, keeping their order.
            if (containsSelf && PhoneCallPanel.callerNames.length > 0) {
                final String[] oldNames = PhoneCallPanel.callerNames;
                PhoneCallPanel.callerNames = new String[PhoneCallPanel.callerNames.length - 1];
                final long[] oldIds = PhoneCallPanel.callerIds;
                PhoneCallPanel.callerIds = new long[PhoneCallPanel.callerIds.length - 1];
                int count = 0;
                for (int j = 0; j < oldNames.length; ++j) {
                    if (!TT365.currentName.equals(oldNames[j])) {
                        PhoneCallPanel.callerNames[count] = oldNames[j];
                        PhoneCallPanel.callerIds[count] = oldIds[j];
                        ++count;
                    }
                }
            }
        }
        else {
            PhoneCallPanel.callerNames = new String[0];
            PhoneCallPanel.callerIds = new long[0];
        }
    }
    
    /**
     * Deletes the entry at selectedIndex from both arrays and marks the list changed. It does
     * nothing when the list is null or empty, or when the index is -1 or past the end. For
     * example, names [a,b,c] with index 1 copy [a] and then [c], giving [a,c].
     */
    public static void removeCallerId() {
        if (PhoneCallPanel.callerNames != null && PhoneCallPanel.callerNames.length > 0 && PhoneCallPanel.selectedIndex != -1) {
            if (PhoneCallPanel.selectedIndex >= 0) {
                if (PhoneCallPanel.selectedIndex <= PhoneCallPanel.callerNames.length - 1) {
                    final String[] oldNames = PhoneCallPanel.callerNames;
                    PhoneCallPanel.callerNames = new String[oldNames.length - 1];
                    if (PhoneCallPanel.selectedIndex > 0) {
                        System.arraycopy(oldNames, 0, PhoneCallPanel.callerNames, 0, PhoneCallPanel.selectedIndex);
                    }
                    // The tail copy is skipped when the last entry is removed, because nothing
                    // follows it.
                    if (PhoneCallPanel.selectedIndex < oldNames.length - 1) {
                        System.arraycopy(oldNames, 1 + PhoneCallPanel.selectedIndex, PhoneCallPanel.callerNames, PhoneCallPanel.selectedIndex, oldNames.length - 1 - PhoneCallPanel.selectedIndex);
                    }
                    // keep the id list aligned with the name list
                    final long[] oldIds = PhoneCallPanel.callerIds;
                    // The id array is rebuilt only if it matched the old name count. Otherwise it
                    // is left as it was.
                    if (oldIds != null && oldIds.length == oldNames.length) {
                        PhoneCallPanel.callerIds = new long[oldIds.length - 1];
                        if (PhoneCallPanel.selectedIndex > 0) {
                            System.arraycopy(oldIds, 0, PhoneCallPanel.callerIds, 0, PhoneCallPanel.selectedIndex);
                        }
                        if (PhoneCallPanel.selectedIndex < oldIds.length - 1) {
                            System.arraycopy(oldIds, 1 + PhoneCallPanel.selectedIndex, PhoneCallPanel.callerIds, PhoneCallPanel.selectedIndex, oldIds.length - 1 - PhoneCallPanel.selectedIndex);
                        }
                    }
                    PhoneCallPanel.listChanged = true;
                }
            }
        }
    }
    
    /**
     * Stops and releases the generator, ignoring any errors, and always clears the field so
     * playTone can start fresh.
     */
    private static void stopTone() {
        if (PhoneCallPanel.toneGenerator != null) {
            try {
                PhoneCallPanel.toneGenerator.stopTone();
                PhoneCallPanel.toneGenerator.release();
            }
            catch (Throwable t) {}
            PhoneCallPanel.toneGenerator = null;
        }
    }
    
    /**
     * Runs first on each pointer down and in endCall and dialNumber. It marks the call panel
     * active, pauses the main view while it plays, then commits any pending keyboard input. It
     * returns true when input was committed, so the caller can repaint.
     */
    private boolean prepareCall() {
        TT365.callPanelActive = true;
        if (TT365.surfaceView != null && TT365.mainView.playing) {
            TT365.mainView.pause2();
        }
        return handleInputName();
    }
    
    /**
     * Commits the active keyboard field, if there is one. Only the call-name field copies its text
     * into Settings.password and resolves the id into Settings.timestamp. It also drops the cached
     * avatar so the next draw loads the new peer's. For any active field it posts TT_InputE "N"
     * and returns true. With activeInputId at 0 it returns false and changes nothing.
     */
    private static boolean handleInputName() {
        boolean handled = false;
        if (TT365.activeInputId > 0) {
            if (TT365.activeInputId == InputIds.callName) {
                FrameCursor.release(PhoneCallPanel.avatarCache);
                PhoneCallPanel.avatarCache = null;
                Settings.password = TT365.inputField.getText().toString();
                Settings.timestamp = getCallerId(Settings.password);
            }
            TT365.mainView.postEvent("TT_InputE", "N");
            handled = true;
        }
        return handled;
    }
    
    /**
     * Closes the panel. It commits input, pops the overlay, marks the panel finished, then frees
     * images, avatar, audio, proxy socket and dropdown. After that it saves the caller list if it
     * changed, restores the starting speaker state, stops any tone, releases the wake lock and
     * clears TT365.netClient.
     */
    private void endCall() {
        prepareCall();
        TT365View.popOverlay(true);
        this.finished = true;
        Settings.muted = false;
        BitmapHolder.recycle(PhoneCallPanel.selectedIcon);
        PhoneCallPanel.selectedIcon = null;
        BitmapHolder.recycle(this.radioIcon);
        this.radioIcon = null;
        BitmapHolder.recycle(this.radioCheckedIcon);
        this.radioCheckedIcon = null;
        FrameCursor.release(PhoneCallPanel.avatarCache);
        PhoneCallPanel.avatarCache = null;
        stopRecording();
        closeProxySocket();
        if (this.recentList != null) {
            try {
                this.recentList.release();
            }
            catch (Throwable t) {}
            this.recentList = null;
        }
        // The list is written only if it was edited while this panel was open. Save errors are
        // ignored so the rest of the teardown still runs.
        if (PhoneCallPanel.listChanged) {
            try {
                TT365.instance.saveDiaNames(PhoneCallPanel.callerNames, PhoneCallPanel.callerIds, true);
            }
            catch (Throwable t) {}
        }
        // setSpeakerphone is called only when the radios left the speaker in a different state
        // than at construction.
        if (TT365.speakerOnInitially != TT365.speakerOn) {
            TT365.setSpeakerphone(TT365.speakerOnInitially);
        }
        stopTone();
        TT365.releaseWakeLock();
        TT365.netClient = null;
    }
    
    /**
     * Closes and clears the shared proxy socket, ignoring close errors, so createProxy and endCall
     * can call it at any time.
     */
    private static void closeProxySocket() {
        if (Settings.socket != null) {
            try {
                Settings.socket.close();
            }
            catch (Throwable t) {}
            Settings.socket = null;
        }
    }
    
    /**
     * Routes one touch by state and position. In states 0 and 2 it checks the open dropdown, the
     * dial and cancel buttons, volume, video, radios, arrow and name box, in that order. In states
     * 1 to 3, when no widget took the touch, it begins a popup drag. In state 4 it presses the
     * back button. Any error is logged and drops the touch.
     */
    @Override
    public final void onPointerDown(final int x, final int y) {
        try {
            this.touchActive = true;
            this.ignoreNextUp = false;
            // A commit of typed input changes the shown name, so the panel is repainted at once.
            if (this.prepareCall()) {
                this.redraw();
            }
            if (this.callState == 0 || this.callState == 2) {
                if (this.callState == 0 && this.recentList != null) {
                    final ContactList recentList = this.recentList;
                    int inside;
                    try {
                        // The inside test is half-open: the right and bottom edges count as
                        // outside.
                        if (x >= recentList.bounds.left && x < recentList.bounds.left + recentList.bounds.width && y >= recentList.bounds.top && y < recentList.bounds.top + recentList.bounds.height) {
                            inside = 1;
                        }
                        else {
                            inside = 0;
                        }
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                        return;
                    }
                    if (inside == 0) {
                        // a touch outside the open list closes it
                        this.recentList.release();
                        this.recentList = null;
                        this.ignoreNextUp = true;
                        this.redraw();
                        return;
                    }
                    final ContactList list = this.recentList;
                    try {
                        list.touchActive = true;
                        // The touch point is recorded so onPointerMove can measure the scroll
                        // threshold from it.
                        list.pendingRow = x;
                        list.lastY = y;
                        list.redrawPending = false;
                        list.needsLayout = false;
                        list.selectedRow = -1;
                        list.pressedDeleteRow = -1;
                        // Row under the finger. Example: bounds.top 100, scrollOffset 0, rowHeight
                        // 30 and y 165 give 63 / 30 = 2. Java division truncates toward zero, so y
                        // from 100 to 101 gives 0 and maps to row 0.
                        final int row = (y - list.bounds.top - list.scrollOffset - 2) / list.rowHeight;
                        int hit;
                        if (row < 0 || row >= PhoneCallPanel.callerNames.length) {
                            hit = 0;
                        }
                        else {
                            hit = 1;
                            // A touch within 15 pixels left of the delete icon, or anywhere right
                            // of that line, counts as the delete zone. Only the name area left of
                            // it selects.
                            if (x <= list.deleteIconLeft - 15) {
                                list.selectedRow = row;
                            }
                            else {
                                list.pressedDeleteRow = row;
                            }
                        }
                        if (hit != 0) {
                            list.redraw();
                        }
                        list.visible = TT365.scroller.beginSession(list);
                        // A scroll session starts only when rows overflow the box. The first point
                        // has flags 0, and onPointerMove and onPointerUp send 1 and 2 for moves
                        // and the release.
                        if (list.bounds.height < list.contentHeight) {
                            list.needsLayout = true;
                            TT365.scroller.setAxis(2);
                            list.lastRedrawMillis = System.currentTimeMillis();
                            final Layout touch = new Layout();
                            touch.flags = 0;
                            touch.left = x;
                            touch.top = y;
                            touch.index = 0;
                            TT365.scroller.addPoint(touch);
                        }
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                    return;
                }
                // Only the press is shown here. The dial action waits for a pointer up inside the
                // button.
                if (this.callState == 0 && this.dialButton.containsPoint(x, y)) {
                    this.dialButton.disabled = true;
                    this.dialButton.drawToSurface();
                    return;
                }
                if (this.callState == 0 && this.cancelButton.containsPoint(x, y)) {
                    this.cancelButton.disabled = true;
                    this.cancelButton.drawToSurface();
                    return;
                }
                if (this.volumeBar != null && this.volumeBar.bounds.containsPoint(x, y)) {
                    this.volumeBar.onDrag(x);
                    return;
                }
                if (this.videoButton.contains(x, y)) {
                    TT365.mainView.showDialog("视频功能暂不支持！但即将在下版支持。", 0, null);
                    return;
                }
                // The speakerphone changes only when the state actually differs, so tapping the
                // already-selected radio does nothing.
                if (this.speakerButtons[0].contains(x, y)) {
                    if (!TT365.speakerOn) {
                        TT365.speakerOn = true;
                        this.redraw();
                        TT365.setSpeakerphone(true);
                    }
                    return;
                }
                if (this.speakerButtons[1].contains(x, y)) {
                    if (TT365.speakerOn) {
                        TT365.speakerOn = false;
                        this.redraw();
                        TT365.setSpeakerphone(false);
                    }
                    return;
                }
                // The arrow exists and can be pressed only while the caller list has entries. The
                // dropdown opens on the matching pointer up.
                if (this.callState == 0 && PhoneCallPanel.callerNames != null && PhoneCallPanel.callerNames.length > 0 && this.speakerButton != null && this.speakerButton.hitTest(x, y)) {
                    this.speakerButton.pressed = true;
                    this.speakerButton.drawToSurface();
                    return;
                }
                // Opens the keyboard for the call-name field. This panel is the keyboard callback,
                // and handleInputName later commits the text.
                if (this.callState == 0 && PhoneCallPanel.nameInputArea.containsPoint(x, y)) {
                    TT365.keyboardCallback = this;
                    TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.callName);
                    TT365.mainView.release();
                    return;
                }
            }
            // States 1 to 3 start a drag from wherever the touch lands, since the widget checks
            // above run only in states 0 and 2. State 4 responds only to its back button.
            if (this.callState != 1 && this.callState != 2 && this.callState != 3) {
                if (this.callState == 4 && this.backButton.containsPoint(x, y)) {
                    this.backButton.disabled = true;
                    this.backButton.drawToSurface();
                }
            }
            else {
                this.touchStartY = y;
                this.touchStartTop = this.popupArea.top;
                TT365.dragHandler.reset(this);
                this.dragStartTime = System.currentTimeMillis();
                this.dragging = true;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    @Override
    public final void draw(final Canvas canvas) {
        try {
            if (this.layoutDirty) {
                this.layoutDirty = false;
                if (this.callState == 0) {
                    this.screenArea.left = this.panelArea.left;
                    this.screenArea.top = this.panelArea.top;
                    this.screenArea.width = this.panelArea.width;
                    this.screenArea.height = this.panelArea.height;
                }
                else {
                    this.screenArea.left = 0;
                    this.screenArea.top = 0;
                    this.screenArea.width = ChatLayout.screenWidth;
                    this.screenArea.height = ChatLayout.screenHeight;
                }
                // The popup is a square 3/5 of the screen width, capped when that is wider than
                // the screen height. A 480x800 screen gives 288. A 1000x480 screen gives 600,
                // which is over 480, so the square becomes 288.
                this.popupArea.width = this.screenArea.width * 3 / 5;
                if (this.popupArea.width > this.screenArea.height) {
                    this.popupArea.width = this.screenArea.height * 3 / 5;
                }
                this.popupArea.height = this.popupArea.width;
                this.popupArea.left = this.screenArea.left + (this.screenArea.width - this.popupArea.width) / 2;
                this.popupArea.top = this.screenArea.top + (this.screenArea.height - this.popupArea.height) / 2;
            }
            // REPLACE widens the clip to the whole screen, so the full-screen background is not
            // limited by an earlier clip.
            canvas.clipRect(0.0f, 0.0f, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
            final Paint sizePaint = ChatLayout.getSizePaint();
            final int sizeIndex = ChatLayout.getSizeIndex();
            final Paint paint = ChatLayout.paints[sizeIndex];
            final int textHeight = ChatLayout.lineHeights[sizeIndex];
            final int lineHeight = ChatLayout.lineHeight;
            final int ascent = ChatLayout.ascent;
            sizePaint.setARGB(255, 32, 32, 32);
            // A dark full-screen fill, then a white rounded panel, then a dark fill inset 2
            // pixels, which leaves a thin white border.
            canvas.drawRect(0.0f, 0.0f, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, sizePaint);
            sizePaint.setARGB(255, 255, 255, 255);
            canvas.drawRoundRect(new RectF((float)this.screenArea.left, (float)this.screenArea.top, (float)(this.screenArea.left + this.screenArea.width), (float)(this.screenArea.top + this.screenArea.height)), 5.0f, 5.0f, sizePaint);
            sizePaint.setARGB(255, 64, 64, 64);
            canvas.drawRect((float)(this.screenArea.left + 2), (float)(this.screenArea.top + 2), (float)(this.screenArea.left - 2 + this.screenArea.width), (float)(this.screenArea.top - 2 + this.screenArea.height), sizePaint);
            if (this.callState == 0) {
                // Example with lineHeight 20: buttons are 60x30 with a 40 gap. On a 300-wide panel
                // the margin is (300 - 160) / 2 = 70. At width 150 the margin would be negative,
                // so margin and gap both become (150 - 120) / 3 = 10. At width 100 the margin is
                // clamped to 0.
                final int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
                final int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                int buttonGap = ChatLayout.lineHeight * 2;
                int buttonMargin = (this.screenArea.width - buttonWidth * 2 - buttonGap) / 2;
                if (buttonMargin < 0) {
                    buttonMargin = (this.screenArea.width - buttonWidth * 2) / 3;
                    buttonGap = buttonMargin;
                }
                if (buttonMargin < 0) {
                    buttonMargin = 0;
                }
                final int labelTop = this.screenArea.top + textHeight / 2;
                final int contentLeft = this.screenArea.left + ChatLayout.lineHeight;
                paint.setARGB(255, 0, 132, 132);
                canvas.drawText("对方TT用户名：", contentLeft, labelTop + textHeight, paint);
                final int inputTop = labelTop + (ChatLayout.lineHeight / 2 + textHeight);
                sizePaint.setARGB(255, 255, 255, 255);
                PhoneCallPanel.nameInputArea.left = contentLeft;
                PhoneCallPanel.nameInputArea.top = inputTop;
                PhoneCallPanel.nameInputArea.width = this.screenArea.width - ChatLayout.lineHeight - ChatLayout.lineHeight * 2;
                PhoneCallPanel.nameInputArea.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                canvas.drawRect(PhoneCallPanel.nameInputArea.left, PhoneCallPanel.nameInputArea.top, PhoneCallPanel.nameInputArea.left + PhoneCallPanel.nameInputArea.width, PhoneCallPanel.nameInputArea.top + PhoneCallPanel.nameInputArea.height, sizePaint);
                sizePaint.setARGB(255, 0, 0, 0);
                // Settings.password holds the peer name typed or picked, and it is drawn inside
                // the white input box.
                canvas.drawText(Settings.password, PhoneCallPanel.nameInputArea.left + 2, PhoneCallPanel.nameInputArea.top + (PhoneCallPanel.nameInputArea.height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent, sizePaint);
                if (PhoneCallPanel.callerNames != null && PhoneCallPanel.callerNames.length > 0) {
                    if (this.speakerButton == null) {
                        this.speakerButton = new ArrowButton(ArrowButton.DIR_DOWN, 0);
                        this.speakerButton.arrowWidth = (ChatLayout.lineHeight + ChatLayout.lineHeight / 2) * 2 / 3;
                        this.speakerButton.arrowHeight = this.speakerButton.arrowWidth * 2 / 3;
                        this.speakerButton.backgroundColor = new ArgbColor(32, 32, 32);
                        this.speakerButton.arrowColor = new ArgbColor(255, 255, 0);
                    }
                    // The arrow sits a quarter line right of the input box, as a square the height
                    // of the box.
                    this.speakerButton.setBounds(PhoneCallPanel.nameInputArea.left + PhoneCallPanel.nameInputArea.width + ChatLayout.lineHeight / 4, PhoneCallPanel.nameInputArea.top, PhoneCallPanel.nameInputArea.height, PhoneCallPanel.nameInputArea.height);
                    this.speakerButton.drawButton(canvas);
                }
                final int volumeHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
                final int volumeTop = PhoneCallPanel.nameInputArea.height + inputTop + ChatLayout.lineHeight;
                this.volumeBar.setBounds(contentLeft, volumeTop, this.screenArea.width - ChatLayout.lineHeight * 2, volumeHeight);
                this.volumeBar.draw(canvas);
                final int videoTop = ChatLayout.lineHeight + (volumeHeight + volumeTop);
                this.videoButton.left = contentLeft;
                this.videoButton.top = videoTop;
                this.videoButton.height = ChatLayout.lineHeight;
                this.videoButton.width = ChatLayout.lineHeight * 5 + ChatLayout.lineHeight / 2;
                sizePaint.setARGB(255, 255, 255, 255);
                canvas.drawRect((float)contentLeft, (float)videoTop, (float)(contentLeft + ChatLayout.lineHeight), (float)(videoTop + ChatLayout.lineHeight), sizePaint);
                // The check mark over the video box follows Settings.status, but tapping the box
                // only shows a dialog, so nothing here changes the value.
                if (Settings.status > 0) {
                    PhoneCallPanel.selectedIcon.drawable.setBounds(contentLeft, videoTop, contentLeft + ChatLayout.lineHeight, videoTop + ChatLayout.lineHeight);
                    PhoneCallPanel.selectedIcon.drawable.draw(canvas);
                }
                sizePaint.setARGB(255, 0, 0, 255);
                sizePaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect((float)contentLeft, (float)videoTop, (float)(contentLeft + ChatLayout.lineHeight), (float)(videoTop + ChatLayout.lineHeight), sizePaint);
                sizePaint.setStyle(Paint.Style.FILL);
                final int videoTextX = contentLeft + (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
                sizePaint.setARGB(255, 0, 255, 255);
                canvas.drawText("视频电话", (float)videoTextX, (float)(videoTop + ChatLayout.ascent), sizePaint);
                final int videoBottom = videoTop + this.videoButton.height;
                final int radioTop = videoBottom + ChatLayout.lineHeight;
                final int speakerIconX = this.screenArea.left + ChatLayout.lineHeight;
                BitmapHolder speakerIcon;
                // Exactly one radio is checked: the speaker radio when the speakerphone is on, the
                // earpiece radio otherwise.
                if (TT365.speakerOn) {
                    speakerIcon = this.radioCheckedIcon;
                }
                else {
                    speakerIcon = this.radioIcon;
                }
                speakerIcon.drawable.setBounds(speakerIconX, radioTop, speakerIconX + ChatLayout.lineHeight, radioTop + ChatLayout.lineHeight);
                speakerIcon.drawable.draw(canvas);
                this.speakerButtons[0].left = speakerIconX;
                this.speakerButtons[0].top = radioTop - ChatLayout.lineHeight / 4;
                this.speakerButtons[0].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                final int speakerTextX = speakerIconX + (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
                sizePaint.setARGB(255, 0, 255, 255);
                canvas.drawText("扬声器", (float)speakerTextX, (float)(radioTop + ChatLayout.ascent), sizePaint);
                int earpieceX = speakerTextX + (int)sizePaint.measureText("扬声器") + ChatLayout.lineHeight * 2;
                // The speaker hit box starts at the icon. This width makes it end one lineHeight
                // past the end of the speaker label.
                this.speakerButtons[0].width = earpieceX - ChatLayout.lineHeight * 2 - this.screenArea.left;
                BitmapHolder earpieceIcon;
                if (!TT365.speakerOn) {
                    earpieceIcon = this.radioCheckedIcon;
                }
                else {
                    earpieceIcon = this.radioIcon;
                }
                earpieceIcon.drawable.setBounds(earpieceX, radioTop, earpieceX + ChatLayout.lineHeight, radioTop + ChatLayout.lineHeight);
                earpieceIcon.drawable.draw(canvas);
                this.speakerButtons[1].left = earpieceX;
                this.speakerButtons[1].top = radioTop - ChatLayout.lineHeight / 4;
                this.speakerButtons[1].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                earpieceX += ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                sizePaint.setARGB(255, 0, 255, 255);
                canvas.drawText("听筒", (float)earpieceX, (float)(radioTop + ChatLayout.ascent), sizePaint);
                // The earpiece hit box runs from its icon to the end of its label.
                this.speakerButtons[1].width = earpieceX + (int)sizePaint.measureText("听筒") - this.speakerButtons[1].left;
                final int radioBottom = radioTop + this.videoButton.height;
                // The buttons are centred vertically in the space below the radios, but never
                // closer than 2 pixels to the panel's bottom edge.
                int buttonTop = radioBottom + (this.screenArea.top + this.screenArea.height - radioBottom - buttonHeight) / 2;
                if (buttonTop + buttonHeight > this.screenArea.top + this.screenArea.height - 2) {
                    buttonTop = this.screenArea.top + this.screenArea.height - 2 - buttonHeight;
                }
                final int buttonLeft = this.screenArea.left + buttonMargin;
                this.dialButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
                this.cancelButton.setBounds(buttonLeft + (buttonWidth + buttonGap), buttonTop, buttonWidth, buttonHeight);
                this.dialButton.draw(canvas);
                this.cancelButton.draw(canvas);
                // The dropdown is drawn last so it covers the widgets below the name box.
                if (this.recentList != null) {
                    this.recentList.drawList(canvas);
                }
            }
            else if (this.callState > 0) {
                // State 4 pins the card above the bottom bar and state 3 pins it one line from the
                // top. States 1 and 2 keep the top set by the drag.
                if (this.callState == 4) {
                    this.popupArea.top = this.screenArea.top + this.screenArea.height - this.popupArea.height - ChatLayout.lineHeight * 2 - ChatLayout.lineHeight / 2;
                }
                else if (this.callState == 3) {
                    this.popupArea.top = ChatLayout.lineHeight;
                }
                sizePaint.setARGB(255, 255, 255, 255);
                canvas.drawRoundRect(new RectF((float)this.popupArea.left, (float)this.popupArea.top, (float)(this.popupArea.left + this.popupArea.width), (float)(this.popupArea.top + this.popupArea.height)), 5.0f, 5.0f, sizePaint);
                sizePaint.setARGB(255, 32, 32, 32);
                canvas.drawRect((float)(this.popupArea.left + 2), (float)(this.popupArea.top + 2), (float)(this.popupArea.left - 2 + this.popupArea.width), (float)(this.popupArea.top - 2 + this.popupArea.height), sizePaint);
                // The avatar is looked up as Settings.timestamp + ".ttjpg", first in avatarDir and
                // then in avatarFallbackDir. A missing file leaves the cache null, so each draw
                // checks again.
                if (PhoneCallPanel.avatarCache == null && Settings.timestamp != 0L) {
                    File file = new File(TT365.avatarDir, String.valueOf(Settings.timestamp) + ".ttjpg");
                    if (!file.exists()) {
                        file = new File(TT365.avatarFallbackDir, String.valueOf(Settings.timestamp) + ".ttjpg");
                    }
                    if (file.exists()) {
                        PhoneCallPanel.avatarCache = FrameCursor.load(file);
                    }
                }
                BitmapHolder avatar = null;
                if (!FrameCursor.isEmpty(PhoneCallPanel.avatarCache)) {
                    avatar = PhoneCallPanel.avatarCache.frames.frames[0];
                }
                // When no avatar loaded, the shared default icon is used. If that is null too, the
                // asset is loaded into avatarCache, so later draws reuse it without reloading.
                if (avatar == null) {
                    avatar = TT365.getDicon150();
                    if (avatar == null) {
                        final BitmapHolder defaultAvatar = new BitmapHolder();
                        BitmapHolder.loadFromAssets(defaultAvatar, TT365.mainView.getResources().getAssets(), "tt/iimages/dicon150.png", 1);
                        PhoneCallPanel.avatarCache = new FrameCursor(new AnimatedImage(defaultAvatar));
                        avatar = PhoneCallPanel.avatarCache.frames.frames[0];
                    }
                }
                if (avatar != null && avatar.drawable != null) {
                    // The avatar is drawn at half the card's size and centred in it.
                    final int avatarSize = this.popupArea.height / 2;
                    final int avatarLeft = this.popupArea.left + (this.popupArea.width - avatarSize) / 2;
                    final int avatarTop = this.popupArea.top + (this.popupArea.height - avatarSize) / 2;
                    avatar.drawable.setBounds(avatarLeft, avatarTop, avatarLeft + avatarSize, avatarTop + avatarSize);
                    avatar.drawable.draw(canvas);
                }
                final Paint smallPaint = ChatLayout.getPaintBelow1();
                final int arrowWidth = ChatLayout.lineHeight / 2;
                final int arrowHeight = arrowWidth * 2 / 3;
                // State 2 gets an up arrow and a down arrow, state 4 only a title, and states 1
                // and 3 a single down arrow.
                if (this.callState != 1 && this.callState != 3) {
                    if (this.callState == 2) {
                        // incoming call: drag up to answer, down to hang up
                        final int upArrowBase = this.popupArea.top - 2;
                        final int upArrowLeft = this.screenArea.left + (this.screenArea.width - arrowWidth) / 2;
                        final Path upArrow = new Path();
                        upArrow.moveTo((float)(arrowWidth / 2 + upArrowLeft), (float)(upArrowBase - arrowHeight));
                        upArrow.lineTo((float)upArrowLeft, (float)(upArrowBase - 1));
                        upArrow.lineTo((float)(upArrowLeft + arrowWidth - 1), (float)(upArrowBase - 1));
                        sizePaint.setARGB(255, 255, 255, 255);
                        canvas.drawPath(upArrow, sizePaint);
                        final int answerTextY = this.popupArea.top - 2 - arrowHeight - ChatLayout.lineHeightBelow1 / 4 - ChatLayout.lineHeightBelow1 / 2;
                        final int answerTextX = this.screenArea.left + (this.screenArea.width - (int)smallPaint.measureText("上拉以接听电话")) / 2;
                        smallPaint.setARGB(255, 255, 255, 255);
                        canvas.drawText("上拉以接听电话", (float)answerTextX, (float)answerTextY, smallPaint);
                        final int downArrowLeft = this.screenArea.left + (this.screenArea.width - arrowWidth) / 2;
                        final int downArrowBase = this.popupArea.top + this.popupArea.height + 2;
                        final Path downArrow = new Path();
                        downArrow.moveTo((float)(arrowWidth / 2 + downArrowLeft), (float)(downArrowBase + arrowHeight));
                        downArrow.lineTo((float)downArrowLeft, (float)(downArrowBase + 1));
                        downArrow.lineTo((float)(arrowWidth + downArrowLeft - 1), (float)(downArrowBase + 1));
                        sizePaint.setARGB(255, 255, 255, 255);
                        canvas.drawPath(downArrow, sizePaint);
                        final int hangUpTextY = arrowHeight + (this.popupArea.top + this.popupArea.height + 2) + ChatLayout.lineHeightBelow1 / 2 + ChatLayout.lineHeightBelow1;
                        final int hangUpTextX = this.screenArea.left + (this.screenArea.width - (int)smallPaint.measureText("下拉以挂断电话")) / 2;
                        smallPaint.setARGB(255, 255, 255, 255);
                        canvas.drawText("下拉以挂断电话", (float)hangUpTextX, (float)hangUpTextY, smallPaint);
                        String title;
                        if (Settings.status > 0) {
                            title = "来视频电话";
                        }
                        else {
                            title = "来电";
                        }
                        // The title is centred in the card's top quarter. Example: top 100, height
                        // 288, lineHeight 20 give 100 + (72 - 20) / 2 + 20 = 146 as the baseline.
                        final int titleY = this.popupArea.top + (this.popupArea.height / 4 - ChatLayout.lineHeight) / 2 + ChatLayout.lineHeight;
                        final int titleX = this.screenArea.left + (this.screenArea.width - (int)sizePaint.measureText(title)) / 2;
                        sizePaint.setARGB(255, 255, 255, 0);
                        canvas.drawText(title, (float)titleX, (float)titleY, sizePaint);
                    }
                    else if (this.callState == 4) {
                        final int titleY = this.popupArea.top + (this.popupArea.height / 4 - ChatLayout.lineHeight) / 2 + ChatLayout.lineHeight;
                        final int titleX = this.screenArea.left + (this.screenArea.width - (int)sizePaint.measureText("通话结束")) / 2;
                        sizePaint.setARGB(255, 255, 255, 0);
                        canvas.drawText("通话结束", (float)titleX, (float)titleY, sizePaint);
                    }
                }
                else {
                    // dialing or talking: only drag down to hang up
                    final int downArrowLeft = this.screenArea.left + (this.screenArea.width - arrowWidth) / 2;
                    final int downArrowBase = this.popupArea.top + this.popupArea.height + 2;
                    final Path downArrow = new Path();
                    downArrow.moveTo((float)(arrowWidth / 2 + downArrowLeft), (float)(downArrowBase + arrowHeight));
                    downArrow.lineTo((float)downArrowLeft, (float)(downArrowBase + 1));
                    downArrow.lineTo((float)(arrowWidth + downArrowLeft - 1), (float)(downArrowBase + 1));
                    sizePaint.setARGB(255, 255, 255, 255);
                    canvas.drawPath(downArrow, sizePaint);
                    final int hangUpTextY = arrowHeight + (this.popupArea.top + this.popupArea.height + 2) + ChatLayout.lineHeightBelow1 / 2 + ChatLayout.lineHeightBelow1;
                    final int hangUpTextX = this.screenArea.left + (this.screenArea.width - (int)smallPaint.measureText("下拉以挂断电话")) / 2;
                    smallPaint.setARGB(255, 255, 255, 255);
                    canvas.drawText("下拉以挂断电话", (float)hangUpTextX, (float)hangUpTextY, smallPaint);
                    String text;
                    if (this.callState == 1) {
                        text = "拨号中...";
                    }
                    else {
                        text = "通话中";
                    }
                    final int titleY = this.popupArea.top + (this.popupArea.height / 4 - ChatLayout.lineHeight) / 2 + ChatLayout.lineHeight;
                    final int titleX = this.screenArea.left + (this.screenArea.width - (int)sizePaint.measureText(text)) / 2;
                    sizePaint.setARGB(255, 255, 255, 0);
                    canvas.drawText(text, (float)titleX, (float)titleY, sizePaint);
                }
                String peer;
                // dialNumber sets autoReconnect, so an outgoing call shows the typed peer in
                // Settings.password. Otherwise Settings.account is shown.
                if (Settings.autoReconnect) {
                    peer = Settings.password;
                }
                else {
                    peer = Settings.account;
                }
                // The peer text is centred in the card's bottom quarter, 2 pixels above its
                // vertical centre.
                final int peerY = this.popupArea.top + this.popupArea.height * 3 / 4 + (this.popupArea.height / 4 - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.lineHeightBelow1 - 2;
                final int peerX = this.screenArea.left + (this.screenArea.width - (int)smallPaint.measureText(peer)) / 2;
                smallPaint.setARGB(255, 0, 255, 255);
                canvas.drawText(peer, (float)peerX, (float)peerY, smallPaint);
                if (this.callState == 4) {
                    sizePaint.setARGB(255, 192, 192, 192);
                    // The ended screen gets a grey bar from dividerY to the bottom, with the back
                    // button centred in it and inset 2 pixels top and bottom.
                    canvas.drawRect(0.0f, (float)ChatLayout.dividerY, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, sizePaint);
                    final int backWidth = ChatLayout.lineHeight * 3 + ChatLayout.lineHeight / 2;
                    final int backHeight = ChatLayout.screenHeight - ChatLayout.dividerY - 4;
                    final int backLeft = (ChatLayout.screenWidth - backWidth) / 2;
                    final int backTop = ChatLayout.dividerY + (ChatLayout.screenHeight - ChatLayout.dividerY - backHeight) / 2;
                    this.backButton.setBounds(backLeft, backTop, backWidth, backHeight);
                    this.backButton.draw(canvas);
                }
                else if (this.callState == 2) {
                    // The incoming screen repeats the volume bar and radios at the bottom, so the
                    // state-2 branch of onPointerDown has hit boxes to test.
                    final int volumeHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
                    final int volumeTop = ChatLayout.screenHeight - ChatLayout.lineHeight * 2 - ChatLayout.lineHeight / 2 - volumeHeight;
                    final int volumeLeft = this.screenArea.left + ChatLayout.lineHeight;
                    this.volumeBar.setBounds(volumeLeft, volumeTop, this.screenArea.width - ChatLayout.lineHeight * 2, volumeHeight);
                    this.volumeBar.draw(canvas);
                    final int radioTop = ChatLayout.screenHeight - ChatLayout.lineHeight * 2;
                    final int speakerIconX = this.screenArea.left + ChatLayout.lineHeight;
                    BitmapHolder speakerIcon;
                    if (TT365.speakerOn) {
                        speakerIcon = this.radioCheckedIcon;
                    }
                    else {
                        speakerIcon = this.radioIcon;
                    }
                    speakerIcon.drawable.setBounds(speakerIconX, radioTop, speakerIconX + ChatLayout.lineHeight, radioTop + ChatLayout.lineHeight);
                    speakerIcon.drawable.draw(canvas);
                    this.speakerButtons[0].left = speakerIconX;
                    this.speakerButtons[0].top = radioTop - ChatLayout.lineHeight / 4;
                    this.speakerButtons[0].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                    final int speakerTextX = speakerIconX + (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
                    sizePaint.setARGB(255, 0, 255, 255);
                    canvas.drawText("扬声器", (float)speakerTextX, (float)(radioTop + ChatLayout.ascent), sizePaint);
                    final int earpieceIconX = speakerTextX + (int)sizePaint.measureText("扬声器") + ChatLayout.lineHeight * 2;
                    this.speakerButtons[0].width = earpieceIconX - ChatLayout.lineHeight * 2 - this.screenArea.left;
                    BitmapHolder earpieceIcon;
                    if (!TT365.speakerOn) {
                        earpieceIcon = this.radioCheckedIcon;
                    }
                    else {
                        earpieceIcon = this.radioIcon;
                    }
                    earpieceIcon.drawable.setBounds(earpieceIconX, radioTop, earpieceIconX + ChatLayout.lineHeight, radioTop + ChatLayout.lineHeight);
                    earpieceIcon.drawable.draw(canvas);
                    this.speakerButtons[1].left = earpieceIconX;
                    this.speakerButtons[1].top = radioTop - ChatLayout.lineHeight / 4;
                    this.speakerButtons[1].height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                    final int earpieceTextX = earpieceIconX + (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
                    sizePaint.setARGB(255, 0, 255, 255);
                    canvas.drawText("听筒", (float)earpieceTextX, (float)(radioTop + ChatLayout.ascent), sizePaint);
                    this.speakerButtons[1].width = earpieceTextX + (int)sizePaint.measureText("听筒") - this.speakerButtons[1].left;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Moves the card with the drag in states 1 to 3. In state 2, pulling down past the card's
     * height or near the bottom bar ends the call, and pulling up past its height or above one
     * line answers. States 1 and 3 react only to downward pulls. Example: card height 288, start Y
     * 400 and touch Y 700 give a distance of 300, which ends the call.
     */
    @Override
    public final void onDrag(final Layout touch) {
        boolean moved = true;
        boolean answered = false;
        if ((this.callState == 1 || this.callState == 2 || this.callState == 3) && this.dragging) {
            int previousState = -1;
            this.lastDragY = touch.top;
            if (this.callState != 1 && this.callState != 3) {
                if (touch.top >= this.touchStartY) {
                    final int distance = touch.top - this.touchStartY;
                    this.popupArea.top = this.touchStartTop + distance;
                    // Either a pull longer than the card, or the card's bottom passing above the
                    // bottom bar's reserved 2.5 lines, counts as a hang-up. The card is then
                    // pinned at that limit.
                    if (distance > this.popupArea.height || this.popupArea.top + this.popupArea.height > this.screenArea.top + this.screenArea.height - ChatLayout.lineHeight * 2 - ChatLayout.lineHeight / 2) {
                        previousState = this.callState;
                        this.callState = 4;
                        this.popupArea.top = this.screenArea.top + this.screenArea.height - this.popupArea.height - ChatLayout.lineHeight * 2 - ChatLayout.lineHeight / 2;
                    }
                }
                else {
                    final int distance = this.touchStartY - touch.top;
                    this.popupArea.top = this.touchStartTop - distance;
                    if (distance > this.popupArea.height || this.popupArea.top < ChatLayout.lineHeight) {
                        this.popupArea.top = ChatLayout.lineHeight;
                        // The new top becomes the drag origin, so onRelease leaves the answered
                        // card pinned instead of snapping back.
                        this.touchStartTop = this.popupArea.top;
                        this.callState = 3;
                        try {
                            // answer notification, packet type 17
                            final byte[] accountBytes = ByteCodec.encodeUtf8Prefixed(RegisterClient.account);
                            final byte[] hostBytes = ByteCodec.encodeUtf8Prefixed(Settings.serverHost);
                            final byte[] ipBytes = ByteCodec.encodeUtf8Prefixed(Settings.localIp);
                            final byte[] portBytes = ByteCodec.encodeInt(Settings.localPort);
                            // The +2 counts the type and state bytes, and the data array adds 2
                            // more for the unsigned-short length. Example: account 7, host 12, ip
                            // 13 and port 4 bytes give a body of 38 in a 40-byte array.
                            final int bodyLength = accountBytes.length + 2 + hostBytes.length + ipBytes.length + portBytes.length;
                            final Packet packet = new Packet();
                            packet.type = 17;
                            packet.data = new byte[bodyLength + 2];
                            final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(bodyLength);
                            System.arraycopy(lengthBytes, 0, packet.data, 0, lengthBytes.length);
                            packet.data[2] = 17;
                            // Byte 3 is 2, the incoming state being left, in the same place where
                            // the hang-up packet puts its left state.
                            packet.data[3] = 2;
                            System.arraycopy(accountBytes, 0, packet.data, 4, accountBytes.length);
                            System.arraycopy(hostBytes, 0, packet.data, 4 + accountBytes.length, hostBytes.length);
                            System.arraycopy(ipBytes, 0, packet.data, 4 + accountBytes.length + hostBytes.length, ipBytes.length);
                            System.arraycopy(portBytes, 0, packet.data, 4 + accountBytes.length + hostBytes.length + ipBytes.length, portBytes.length);
                            TT365.sipSendThread.enqueue(packet);
                        }
                        catch (Throwable t) {
                            TT365.mainView.showTip("ex1=" + t.toString());
                            t.printStackTrace();
                        }
                        answered = true;
                    }
                }
            }
            else if (touch.top > this.touchStartY) {
                final int distance = touch.top - this.touchStartY;
                this.popupArea.top = this.touchStartTop + distance;
                if (distance > this.popupArea.height || this.popupArea.top + this.popupArea.height > this.screenArea.top + this.screenArea.height - ChatLayout.lineHeight * 2 - ChatLayout.lineHeight / 2) {
                    previousState = this.callState;
                    this.callState = 4;
                    this.popupArea.top = this.screenArea.top + this.screenArea.height - this.popupArea.height - ChatLayout.lineHeight * 2 - ChatLayout.lineHeight / 2;
                }
            }
            else {
                moved = false;
            }
            if (moved) {
                // Requests a repaint through the same call redraw uses when it cannot draw
                // directly.
                TT365.mainView.isReady2();
            }
            // previousState is set only when this drag moved the call into state 4. Audio stops
            // after the hang-up packet is queued.
            if (previousState != -1) {
                try {
                    // hang-up notification, packet type 16, carrying the state that was left
                    final byte[] accountBytes = ByteCodec.encodeUtf8Prefixed(RegisterClient.account);
                    final byte[] hostBytes = ByteCodec.encodeUtf8Prefixed(Settings.serverHost);
                    final byte[] ipBytes = ByteCodec.encodeUtf8Prefixed(Settings.localIp);
                    final byte[] portBytes = ByteCodec.encodeInt(Settings.localPort);
                    final int bodyLength = accountBytes.length + 2 + hostBytes.length + ipBytes.length + portBytes.length;
                    final Packet packet = new Packet();
                    packet.type = 16;
                    packet.data = new byte[bodyLength + 2];
                    final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(bodyLength);
                    System.arraycopy(lengthBytes, 0, packet.data, 0, lengthBytes.length);
                    packet.data[2] = 16;
                    packet.data[3] = (byte)previousState;
                    System.arraycopy(accountBytes, 0, packet.data, 4, accountBytes.length);
                    System.arraycopy(hostBytes, 0, packet.data, 4 + accountBytes.length, hostBytes.length);
                    System.arraycopy(ipBytes, 0, packet.data, 4 + accountBytes.length + hostBytes.length, ipBytes.length);
                    System.arraycopy(portBytes, 0, packet.data, 4 + accountBytes.length + hostBytes.length + ipBytes.length, portBytes.length);
                    TT365.sipSendThread.enqueue(packet);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                stopRecording();
            }
            else if (answered) {
                startRecording();
            }
        }
    }
    
    @Override
    public final void tick() {
        if (handleInputName()) {
            TT365.mainView.isReady2();
        }
    }
    
    @Override
    public final void onPointerMove(final int x, final int y) {
        // In state 0, moves go to the open dropdown only when its rows overflow and a scroll
        // session started on pointer down. In states 1 to 3, moves feed the popup drag while
        // dragging.
        if (this.callState == 0) {
            if (this.recentList != null && this.recentList.touchActive) {
                final ContactList recentList = this.recentList;
                try {
                    if (recentList.bounds.height >= recentList.contentHeight) {
                        return;
                    }
                    if (!recentList.needsLayout) {
                        return;
                    }
                    // Scrolling begins only after the finger has moved at least one lineHeight
                    // from the down point. lastY is not updated before that. Example: lineHeight
                    // 20, down at 200, move to 215 leaves the list still; at 221 scrolling starts
                    // and the pending row selection is cleared.
                    if (!recentList.redrawPending) {
                        // start scrolling only after moving at least one line
                        final int distance = y > recentList.lastY ? y - recentList.lastY : recentList.lastY - y;
                        if (distance < ChatLayout.lineHeight) {
                            return;
                        }
                        recentList.redrawPending = true;
                        recentList.selectedRow = -1;
                    }
                    recentList.pendingRow = x;
                    recentList.lastY = y;
                    final Layout touch = new Layout();
                    touch.flags = 1;
                    touch.left = x;
                    touch.top = y;
                    // The time is measured from the moment the session started on pointer down.
                    touch.index = (int)(System.currentTimeMillis() - recentList.lastRedrawMillis);
                    TT365.scroller.addPoint(touch);
                    recentList.visible = false;
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        else if (this.callState == 1 || this.callState == 2 || this.callState == 3) {
            if (this.dragging) {
                final Layout touch = new Layout();
                touch.flags = 1;
                touch.left = x;
                touch.top = y;
                touch.index = (int)(System.currentTimeMillis() - this.dragStartTime);
                // Drag points go to the drag handler, which was reset with this panel on pointer
                // down and hands them to onDrag.
                TT365.dragHandler.enqueue(touch);
            }
        }
    }
    
    @Override
    public final void onRelease(final Layout layout) {
        // Ends the drag. In states 1 to 3 the card returns to touchStartTop: the start position if
        // the call state did not change, or the top after answering. After a hang-up the state is
        // 4, so the card stays where onDrag pinned it.
        if (this.dragging) {
            this.dragging = false;
            if (this.callState == 1 || this.callState == 2 || this.callState == 3) {
                if (this.popupArea.top != this.touchStartTop) {
                    this.popupArea.top = this.touchStartTop;
                    TT365.mainView.isReady2();
                }
            }
        }
    }
    
    /**
     * Completes the gesture begun in onPointerDown, checking widgets in the same order. Dial,
     * cancel, back and the arrow act only when the up point is still inside the widget that was
     * pressed. The dropdown either handles a tap or ends its scroll session. In states 1 to 3 it
     * sends the final drag point.
     */
    @Override
    public final void onPointerUp(final int x, final int y) {
        try {
            this.touchActive = false;
            if (this.callState == 0 || this.callState == 2) {
                if (this.ignoreNextUp) {
                    this.ignoreNextUp = false;
                    return;
                }
                if (this.callState == 0 && this.recentList != null && this.recentList.touchActive) {
                    final ContactList recentList = this.recentList;
                    try {
                        // A touch that never passed the scroll threshold counts as a tap. An
                        // action happens only if the row and zone under the release match those
                        // recorded on pointer down. For example, a press on row 2's name and a
                        // release on row 3 do nothing.
                        if (!recentList.needsLayout || !recentList.redrawPending) {
                            recentList.needsLayout = false;
                            recentList.redrawPending = false;
                            recentList.touchActive = false;
                            final int selectedRow = recentList.selectedRow;
                            final int pressedDeleteRow = recentList.pressedDeleteRow;
                            int pickedRow = -1;
                            int deleteRow = -1;
                            recentList.selectedRow = -1;
                            recentList.pressedDeleteRow = -1;
                            recentList.redraw();
                            final int row = (y - recentList.bounds.top - recentList.scrollOffset - 2) / recentList.rowHeight;
                            if (row >= 0 && row < PhoneCallPanel.callerNames.length) {
                                if (x <= recentList.deleteIconLeft - 15) {
                                    pickedRow = row;
                                }
                                else {
                                    deleteRow = row;
                                }
                            }
                            if (selectedRow != -1) {
                                if (selectedRow == pickedRow) {
                                    FrameCursor.release(PhoneCallPanel.avatarCache);
                                    PhoneCallPanel.avatarCache = null;
                                    // row equals pickedRow here. Choosing a name replaces the
                                    // peer, resolves its id, drops the old avatar, and closes the
                                    // dropdown through its owning panel.
                                    Settings.password = PhoneCallPanel.callerNames[row];
                                    Settings.timestamp = getCallerId(Settings.password);
                                    recentList.dragging = false;
                                    recentList.callPanel.recentList = null;
                                    recentList.callPanel.redraw();
                                    return;
                                }
                            }
                            if (pressedDeleteRow != -1) {
                                if (pressedDeleteRow == deleteRow) {
                                    // Deletion waits for confirmation. The row is stored for
                                    // removeCallerId, and the ask dialog is raised with the
                                    // delete-record type.
                                    PhoneCallPanel.selectedIndex = row;
                                    TT365.askDialogId = DialogType.DELETE_PHONE_RECORD;
                                    TT365.mainView.log("TT_AskDia");
                                }
                            }
                            return;
                        }
                        // The finger scrolled, so the release point ends the scroller session with
                        // flags 2 and no row is chosen.
                        recentList.needsLayout = false;
                        recentList.redrawPending = false;
                        final Layout touch = new Layout();
                        touch.flags = 2;
                        touch.left = x;
                        touch.top = y;
                        touch.index = (int)(System.currentTimeMillis() - recentList.lastRedrawMillis);
                        TT365.scroller.addPoint(touch);
                        return;
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                        return;
                    }
                }
                if (this.callState == 0 && this.dialButton.disabled) {
                    this.dialButton.disabled = false;
                    this.dialButton.drawToSurface();
                    if (this.dialButton.containsPoint(x, y)) {
                        // The checks run in order: a null or empty name prompts for one, the
                        // user's own name is refused, and a name that passes both dials when the
                        // network check passes. Otherwise a confirmation is posted through
                        // TT_AskDia2, with its text chosen by Settings.status.
                        if (Settings.password != null) {
                            if (!Settings.password.equals("")) {
                                if (!Settings.password.equals(TT365.currentName)) {
                                    if (TT365.checkNetworkState()) {
                                        this.dialNumber();
                                        return;
                                    }
                                    String s;
                                    if (Settings.status > 0) {
                                        s = "您现在不是wifi上网，打视频电话流量很大的，您确定要拨打吗？";
                                    }
                                    else {
                                        s = "您现在不是wifi上网，打网络电话每分钟消耗170K流量，您确定要拨打吗？";
                                    }
                                    TT365.mainView.postEvent("TT_AskDia2", "Phone::" + s);
                                    return;
                                }
                                else {
                                    TT365.mainView.showDialog("您不能拨打自己的电话！", 0, null);
                                    return;
                                }
                            }
                        }
                        TT365.mainView.showDialog("请输入对方TT用户名！", 0, null);
                    }
                    return;
                }
                // A full tap on cancel closes the panel from the dial form.
                if (this.callState == 0 && this.cancelButton.disabled) {
                    this.cancelButton.disabled = false;
                    this.cancelButton.drawToSurface();
                    if (this.cancelButton.containsPoint(x, y)) {
                        this.endCall();
                    }
                    return;
                }
                if (this.volumeBar != null && this.volumeBar.dragging) {
                    this.volumeBar.endDrag();
                    return;
                }
                if (this.callState == 0 && PhoneCallPanel.callerNames != null && PhoneCallPanel.callerNames.length > 0 && this.speakerButton.pressed) {
                    this.speakerButton.pressed = false;
                    this.speakerButton.drawToSurface();
                    if (this.speakerButton.hitTest(x, y)) {
                        if (this.recentList == null) {
                            this.recentList = new ContactList(this, 0);
                            this.recentList.rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                            // The list height is the rows times rowHeight plus 4, capped to the
                            // space between the input box and half a line above the dial button.
                            // Example: rowHeight 30, dial top 400, input top 100 and height 30,
                            // lineHeight 20 give a cap of 260. Then 5 names need 154 and fit,
                            // while 10 names need 304 and get 260.
                            int listHeight = PhoneCallPanel.callerNames.length * this.recentList.rowHeight + 4;
                            if (listHeight > this.dialButton.top - ChatLayout.lineHeight / 2 - PhoneCallPanel.nameInputArea.top - PhoneCallPanel.nameInputArea.height) {
                                listHeight = this.dialButton.top - ChatLayout.lineHeight / 2 - PhoneCallPanel.nameInputArea.top - PhoneCallPanel.nameInputArea.height;
                            }
                            final ContactList list = this.recentList;
                            final int listLeft = PhoneCallPanel.nameInputArea.left;
                            final int listTop = PhoneCallPanel.nameInputArea.top + PhoneCallPanel.nameInputArea.height;
                            final int listWidth = PhoneCallPanel.nameInputArea.width;
                            if (list.bounds.left != listLeft || list.bounds.top != listTop || list.bounds.width != listWidth || list.bounds.height != listHeight) {
                                list.bounds.left = listLeft;
                                list.bounds.top = listTop;
                                list.bounds.width = listWidth;
                                list.bounds.height = listHeight;
                            }
                        }
                        this.recentList.dragging = true;
                        this.recentList.redraw();
                    }
                    return;
                }
                // Any other release on the dial form is consumed without action.
                if (this.callState == 0) {
                    return;
                }
            }
            // In state 4 only a full tap on back closes the panel. States 1 to 3 send the release
            // point with flags 2 to the drag handler.
            if (this.callState != 1 && this.callState != 2 && this.callState != 3) {
                if (this.callState == 4 && this.backButton.disabled) {
                    this.backButton.disabled = false;
                    this.backButton.drawToSurface();
                    if (this.backButton.containsPoint(x, y)) {
                        this.endCall();
                    }
                }
            }
            else {
                final Layout touch = new Layout();
                touch.flags = 2;
                touch.left = x;
                touch.top = y;
                touch.index = (int)(System.currentTimeMillis() - this.dragStartTime);
                TT365.dragHandler.enqueue(touch);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Centres the dial form, 13 lines wide and 14 lines tall, each capped at 5/6 of the screen.
     * Example: lineHeight 40 on 480x800 gives width 520, capped to 400, and height 560, which fits
     * under 666, placed at left 40 and top 120. Layout is marked dirty only when the rectangle
     * actually changed.
     */
    public final void layoutPanel() {
        int width;
        if ((width = ChatLayout.lineHeight * 13) > ChatLayout.screenWidth * 5 / 6) {
            width = ChatLayout.screenWidth * 5 / 6;
        }
        int height = ChatLayout.lineHeight * 14;
        if (height > ChatLayout.screenHeight * 5 / 6) {
            height = ChatLayout.screenHeight * 5 / 6;
        }
        final int left = (ChatLayout.screenWidth - width) / 2;
        final int top = (ChatLayout.screenHeight - height) / 2;
        if (this.panelArea.left != left || this.panelArea.top != top || this.panelArea.width != width || this.panelArea.height != height) {
            this.panelArea.left = left;
            this.panelArea.top = top;
            this.panelArea.width = width;
            this.panelArea.height = height;
            this.innerArea.width = this.panelArea.width * 3 / 5;
            if (this.innerArea.width > this.panelArea.height) {
                this.innerArea.width = this.panelArea.height * 3 / 5;
            }
            this.innerArea.height = this.innerArea.width;
            this.innerArea.left = this.panelArea.left + (this.panelArea.width - this.innerArea.width) / 2;
            this.innerArea.top = this.panelArea.top + (this.panelArea.height - this.innerArea.height) / 2;
            this.layoutDirty = true;
        }
    }
    
    /**
     * Repaints only the panel. Nothing happens until frameCounter reaches minFrames or maxFrames.
     * Before stage 3 it calls isReady2 instead of drawing. From stage 3 on it locks just
     * screenArea on the surface, draws, and posts. The canvas is unlocked only if the lock
     * succeeded, and every error is ignored.
     */
    public final void redraw() {
        try {
            if (TT365.surfaceView != null) {
                if (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames) {
                    if (TT365.mainView.stage < 3) {
                        TT365.mainView.isReady2();
                    }
                    else {
                        // draw straight onto the surface, limited to this panel
                        Canvas canvas = null;
                        boolean locked = false;
                        try {
                            canvas = TT365.mainView.holder.lockCanvas(new Rect(this.screenArea.left, this.screenArea.top, this.screenArea.left + this.screenArea.width, this.screenArea.top + this.screenArea.height));
                            if (canvas != null) {
                                locked = true;
                                this.draw(canvas);
                            }
                        }
                        catch (Throwable t) {}
                        if (locked) {
                            try {
                                TT365.mainView.holder.unlockCanvasAndPost(canvas);
                            }
                            catch (Throwable t) {}
                        }
                    }
                }
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Starts an outgoing call. It commits input and saves the peer into the recent list. Then,
     * only when registration has succeeded, it switches to the dialing screen and queues a type 12
     * dial request describing this user, location, language and peer. The peer goes in
     * Settings.password and the video flag in Settings.status.
     */
    public final void dialNumber() {
        try {
            this.prepareCall();
            saveCallerId(Settings.password, Settings.timestamp);
            System.out.println("TT365.sipSendThread=" + TT365.sipSendThread);
            if (TT365.sipSendThread != null) {
                System.out.println("TT365.sipSendThread.regok=" + (int)TT365.sipSendThread.regResult);
            }
            // A dial request goes out only while regResult is 1. Otherwise an error dialog is shown
            // and callState stays 0, so the dial form stays up.
            if (TT365.sipSendThread != null && TT365.sipSendThread.regResult == 1) {
                this.callState = 1;
                this.layoutDirty = true;
                TT365.mainView.isReady2();
                // Makes draw show the typed peer in the call card, and stores the user's own name
                // in Settings.account.
                Settings.autoReconnect = true;
                Settings.account = TT365.currentName;
                final byte[] nameBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                final byte[] descriptionBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                final byte[] tokenBytes = TT365.myToken.getBytes();
                final byte[] prefixBytes = TT365.atPrefix.getBytes();
                // A missing location is sent as "-1.0" and kept in the TT365 fields for later
                // calls.
                if (TT365.latString == null) {
                    TT365.latString = "-1.0";
                }
                if (TT365.lngText == null) {
                    TT365.lngText = "-1.0";
                }
                final byte[] latBytes = TT365.latString.getBytes();
                final byte[] lngBytes = TT365.lngText.getBytes();
                final byte[] languageBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                final byte[] messageBytes = TT365.pendingMessage.getBytes();
                final byte[] titleBytes = TT365.currentTitle.getBytes();
                final byte[] ipBytes = RegisterClient.localIp.getBytes();
                final byte[] portBytes = ByteCodec.encodeInt(RegisterClient.localPort);
                final byte[] peerBytes = ByteCodec.encodeUtf8Prefixed(Settings.password);
                // Each term is one field: 2+name, type, 2+description, 1+token, regFlag, 1+prefix,
                // 1+lat, 1+lng, language, 1+message, client code, 1+title, 1+ip, port, peer and
                // the video byte. Example: with field bytes 20, 20, 16, 2, 4, 4, 6, 0, 3, 11, 4
                // and 7, the body is 112 in a 114-byte array.
                final int bodyLength = 2 + nameBytes.length + 1 + (descriptionBytes.length + 2) + (tokenBytes.length + 1) + 1 + (prefixBytes.length + 1) + (latBytes.length + 1) + (lngBytes.length + 1) + languageBytes.length + (messageBytes.length + 1) + 1 + (titleBytes.length + 1) + (ipBytes.length + 1) + portBytes.length + peerBytes.length + 1;
                // dial request, packet type 12; the last byte is the video flag
                final byte[] packetData = new byte[bodyLength + 2];
                final byte[] lengthBytes = ByteCodec.encodeUnsignedShort(bodyLength);
                System.arraycopy(lengthBytes, 0, packetData, 0, lengthBytes.length);
                int offset = 0 + lengthBytes.length;
                packetData[offset] = 12;
                offset += 1;
                final byte[] nameLength = ByteCodec.encodeShort((short)nameBytes.length);
                System.arraycopy(nameLength, 0, packetData, offset, nameLength.length);
                offset += 2;
                System.arraycopy(nameBytes, 0, packetData, offset, nameBytes.length);
                offset += nameBytes.length;
                final byte[] descriptionLength = ByteCodec.encodeShort((short)descriptionBytes.length);
                System.arraycopy(descriptionLength, 0, packetData, offset, descriptionLength.length);
                offset += 2;
                System.arraycopy(descriptionBytes, 0, packetData, offset, descriptionBytes.length);
                offset += descriptionBytes.length;
                packetData[offset] = (byte)tokenBytes.length;
                offset += 1;
                System.arraycopy(tokenBytes, 0, packetData, offset, tokenBytes.length);
                offset += tokenBytes.length;
                // A single flag byte carries TT365.regFlag as 1 or 0.
                if (TT365.regFlag) {
                    packetData[offset] = 1;
                }
                else {
                    packetData[offset] = 0;
                }
                offset += 1;
                packetData[offset] = (byte)prefixBytes.length;
                offset += 1;
                System.arraycopy(prefixBytes, 0, packetData, offset, prefixBytes.length);
                offset += prefixBytes.length;
                packetData[offset] = (byte)latBytes.length;
                offset += 1;
                System.arraycopy(latBytes, 0, packetData, offset, latBytes.length);
                offset += latBytes.length;
                packetData[offset] = (byte)lngBytes.length;
                offset += 1;
                System.arraycopy(lngBytes, 0, packetData, offset, lngBytes.length);
                offset += lngBytes.length;
                System.arraycopy(languageBytes, 0, packetData, offset, languageBytes.length);
                offset += languageBytes.length;
                packetData[offset] = (byte)messageBytes.length;
                offset += 1;
                System.arraycopy(messageBytes, 0, packetData, offset, messageBytes.length);
                offset += messageBytes.length;
                packetData[offset] = TT365.clientCode;
                offset += 1;
                packetData[offset] = (byte)titleBytes.length;
                offset += 1;
                System.arraycopy(titleBytes, 0, packetData, offset, titleBytes.length);
                offset += titleBytes.length;
                packetData[offset] = (byte)ipBytes.length;
                offset += 1;
                System.arraycopy(ipBytes, 0, packetData, offset, ipBytes.length);
                offset += ipBytes.length;
                System.arraycopy(portBytes, 0, packetData, offset, portBytes.length);
                offset += portBytes.length;
                System.arraycopy(peerBytes, 0, packetData, offset, peerBytes.length);
                // The video flag is the final byte, written just after the peer without moving
                // offset, which fills the array exactly.
                packetData[offset + peerBytes.length] = Settings.status;
                final Packet packet = new Packet();
                packet.type = 12;
                packet.data = packetData;
                TT365.sipSendThread.enqueue(packet);
            }
            else {
                // Without a send thread, or with regResult other than 1, no packet is sent and an
                // error dialog is shown.
                TT365.mainView.showDialog("服务器故障，呼叫失败！", 0, null);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
