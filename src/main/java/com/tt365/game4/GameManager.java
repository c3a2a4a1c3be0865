/*
 * Runs the client side of one game room: it keeps the open tables, turns user actions into typed
 * packets for the connection thread, and applies incoming table and text messages. Outgoing calls
 * such as onStatus or onMove build a Packet whose payload starts with a two-byte table or player
 * number, and pass it to onPacket, which queues it on worker only while that thread has a server.
 * updateTable builds a GameState tab from a seat message and adds it to rooms, which findTable,
 * createPanel and the counters read under that list's lock. Settings are read from shared
 * preferences into one set of fields and written back by onTurnPass when they drift from a saved
 * copy. Queued requests in pendingRequests are handled in arrival order by dispatchPendingRequests
 * once their waiting items are cleared.
 */
package com.tt365.game4;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.ServerSyncThread;
import com.tt365.TT365;
import com.tt365.TimedText;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.util.ArrayList;

public final class GameManager extends AppBase {
    /**
     * Null until reset starts a thread; sendRaw and onPacket queue packets only while it is set.
     */
    public ConnectionThread worker = null;
    public boolean allowInvite = false;
    /**
     * Holds the open GameState tables; every read or change locks on this list.
     */
    public ArrayList rooms = new ArrayList();
    public short sendCounter = 1;
    public short recvCounter = 1;
    /**
     * Holds queued com.tt365.util.Packet requests, each with a name and a list of items it still
     * waits on; guarded by locking on the list.
     */
    public ArrayList pendingRequests = new ArrayList();
    /** The user's number in the room and the room's table count, from the login reply (type 3). */
    public short userId = -1;
    public short seatCount = 0;
    /** Sent again on a re-entry (type 28) with roomId and seatId; no message sets it. */
    public short tableId = -1;

    /**
     * The settings fields are filled by loadSettings before nextSequence runs.
     */
    public GameManager() {
        timeout = 30;
        waiting = false;
        watchLabel = "   观  牌";
        playLabel = "玩牌或观牌";
        viewLabel = "观牌";
        loadSettings();
        nextSequence();
    }


    /**
     * Handles queued requests from the front only: it stops at the first one still waiting on
     * items, so a later ready request never runs before an earlier waiting one.
     */
    private void dispatchPendingRequests(PacketReader reader) {
        while (true) {
            com.tt365.util.Packet pkt = null;
            // The lock is held only to pick and remove the head, not while the message is handled.
            synchronized (pendingRequests) {
                if (pendingRequests.size() > 0) {
                    pkt = (com.tt365.util.Packet) pendingRequests.get(0);
                    if (pkt.items.size() <= 0) {
                        pendingRequests.remove(0);
                    } else {
                        pkt = null;
                    }
                }
            }
            if (pkt == null) return;
            // A failure in one message is dropped so the loop goes on with the next request.
            try {
                reader.handleMessage(pkt.data, pkt.valid);
            } catch (Throwable e) {}
        }
    }

    /**
     * Returns 1 on success and 0 if reading the preferences threw; on failure the fields keep
     * their earlier values. The "SG_Set_FullScreenMode" default is the current value of loading.
     */
    private int loadSettings() {
        int result = 1;
        try {
            SharedPreferences prefs = TT365.instance
                    .getSharedPreferences("SG_Set", 0);
            paused = prefs.getBoolean("SG_Set_HasSound", true);
            loading = prefs.getBoolean("SG_Set_FullScreenMode", loading);
            level = (byte) prefs.getInt("SG_Set_DTType", 1);
            enabled = prefs.getBoolean("SG_Set_HasDTChat", true);
            connected = prefs.getBoolean("SG_Set_HasArrowsDir", true);
            visible = prefs.getBoolean("SG_Set_AllowBeingInvited", true);
        } catch (Throwable e) {
            e.printStackTrace();
            result = 0;
        }
        // The values just read are copied into the saved set, so onTurnPass sees no change until a
        // setting is edited.
        showHints = enabled;
        autoPlay = paused;
        highlight = loading;
        speed = level;
        confirmMoves = connected;
        vibrate = visible;
        return result;
    }

    /**
     * Closes the table with number tableNo, if open: it leaves rooms, quits when notifyBoard is
     * true, loses its tab and is released. Returns the closed table, or null when none matched.
     */
    @Override
    public final LayoutPanel createPanel(int tableNo, boolean notifyBoard) {
        GameState tbl = null;
        ListItem oldPanel = null;
        try {
            oldPanel = TT365.mainView.getSelectedPanel();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            synchronized (rooms) {
                for (int i = 0; i < rooms.size(); i++) {
                    try {
                        GameState t = (GameState) rooms.get(i);
                        if (t.tableId == tableNo) {
                            try {
                                rooms.remove(i);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (notifyBoard) {
                                try {
                                    t.quit();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                TT365.mainView.removePanel(t.tabItem);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            t.release();
                            tbl = t;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If the selected tab changed through the removal, the old panel is disabled and the new
        // one hidden, as in updateTable and startLobby.
        try {
            TT365.mainView.clampSelectedIndex();
            ListItem current = TT365.mainView.getSelectedPanel();
            if (oldPanel != null && oldPanel != current) {
                if (oldPanel.panel != null) oldPanel.panel.setEnabled(false);
                if (current.panel != null) current.panel.setVisible(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return tbl;
    }

    /**
     * Opens a tab for a table from a seat message: bytes 0-1 give the table number and bytes 2-9
     * the four seated user numbers, so content needs at least 10 bytes. Returns the new table, or
     * null if any step before the wake lock throws.
     */
    public final GameState updateTable(byte content[]) {
        short tableNo;
        short seats[];
        GameState tbl;
        try {
            seats = new short[4];
            tableNo = ByteCodec.decodeShort(content, 0);
            seats[0] = ByteCodec.decodeShort(content, 2);
            seats[1] = ByteCodec.decodeShort(content, 4);
            seats[2] = ByteCodec.decodeShort(content, 6);
            seats[3] = ByteCodec.decodeShort(content, 8);
            // A table of this number still open gives way to the new one: its tab goes, so one tab
            // is left and findTable finds the new table.
            createPanel(tableNo, false);
            tbl = new GameState(this, tableNo, false);
            if (session != null) session.dialogShown = false;
            boolean found = false;
            // The user's own number picks the seat. Example: seats {12, 7, 30, 5} with userId 7
            // gives seat 1, so the table is played, not watched.
            for (int i = 0; i < 4; i++) {
                if (seats[i] == userId) {
                    tbl.seat = (byte) i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                tbl.seat = content[8];
                tbl.spectating = true;
            } else {
                tbl.spectating = false;
                tbl.prepareSeat();
                tbl.startPlaying();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        ArrayList missing = null;
        try {
            for (int i = 0; i < 4; i++) {
                Book info = findInfoById(seats[i]);
                tbl.players[i] = info;
                // A seat with no known record gets a blank Book carrying only the seat's user
                // number; only seats with a record get a player row and an avatar check.
                if (tbl.players[i] == null) {
                    tbl.players[i] = new Book();
                    tbl.players[i].index = seats[i];
                }
                if (info != null) {
                    // The avatar is looked for in dirCacheA first, then dirCacheG.
                    boolean fromJar = false;
                    File cellFile = new File(TT365.dirCacheA,
                            info.title + ".jpg");
                    if (!cellFile.exists()) {
                        cellFile = new File(TT365.dirCacheG,
                                info.title + ".jpg");
                        fromJar = true;
                    }
                    if (cellFile.exists()) tbl.pieceFrames[i] = FrameCursor.load(cellFile);
                    // The avatar is fetched again when no file exists, or when it came from
                    // dirCacheG and is older than TT365.lastTickTime; each need carries the player
                    // title and timestamp.
                    if (!cellFile.exists()
                            || (fromJar && cellFile.lastModified() < TT365.lastTickTime)) {
                        if (missing == null) missing = new ArrayList();
                        TimedText need = new TimedText();
                        need.text = info.title;
                        need.time = info.timestamp;
                        missing.add(need);
                    }
                    // A row holds a position label, the title, the score and the title again; the
                    // label depends on the seat's offset from the table's own seat.
                    String row[] = new String[4];
                    synchronized (tbl) {
                        if (i == tbl.seat) {
                            row[0] = "下家";
                        } else if (i == (tbl.seat + 1) % 3) {
                            row[0] = "左家";
                        } else {
                            row[0] = "右家";
                        }
                    }
                    row[1] = info.title;
                    row[2] = String.valueOf(info.score);
                    row[3] = info.title;
                    tbl.playerTable.tableData.addRow(row);
                }
            }
            tbl.playerTable.tableData.sortOrder();
            TT365.mainView.scrollOffset = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ListItem current;
        try {
            try {
                // The user's own record notes the table: addMark when watching, addPage with the
                // seat when playing.
                Book record = findInfoById(userId);
                if (record != null) {
                    if (tbl.spectating) {
                        Book.addMark(record, tableNo);
                    } else {
                        Book.addPage(record, tableNo, tbl.seat);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The tab number is one-based: table 0 gives the label "桌1".
            ListItem item = new ListItem(tbl, "桌" + (tableNo + 1));
            item.flag = 4;
            tbl.tabItem = item;
            ListItem oldPanel = TT365.mainView.getSelectedPanel();
            // The new tab is placed by insertPanelAfterKey with serverAddress, and its index
            // becomes currentIndex, so it is selected.
            TT365.mainView.currentIndex = TT365.mainView
                    .insertPanelAfterKey(item, serverAddress);
            TT365.mainView.scrollOffset = 0;
            current = TT365.mainView.getSelectedPanel();
            if (oldPanel != null && oldPanel != current) {
                oldPanel.panel.setEnabled(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        try {
            current.panel.setVisible(false);
            tbl.activate(true, false);
            TT365.instance.isCurrentMark((LayoutPanel) tbl);
            // findTable and the counters see the table only once its tab is built and active.
            synchronized (rooms) {
                rooms.add(tbl);
            }
            // Missing avatars are fetched on a separate ServerSyncThread that reports back to the
            // table; avatarRequestTime is set before it starts.
            if (missing != null) {
                try {
                    if (missing.size() > 0) {
                        tbl.avatarRequestTime = System.currentTimeMillis();
                        ServerSyncThread descStream = new ServerSyncThread(missing);
                        descStream.listener = tbl;
                        descStream.start();
                    }
                } catch (Throwable e) {}
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        try {
            // The wake lock is acquired once for each table opened here.
            TT365.wakeLock.acquire();
            return tbl;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queues a raw packet on the worker. If there is no worker or queuing throws, a worker that
     * exists and is not stopped gets connectCount set to 5 and is woken.
     */
    public final void sendRaw(byte type, byte content[]) {
        boolean hasErr = false;
        try {
            if (worker != null) {
                Packet pkt = new Packet(type, content);
                worker.enqueue(pkt);
            } else {
                hasErr = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            hasErr = true;
        }
        if (hasErr && worker != null) {
            try {
                synchronized (worker) {
                    if (!worker.stopped) {
                        worker.connectCount = 5;
                        worker.notify();
                    }
                }
            } catch (Throwable e2) {}
        }
    }

    /**
     * Parses table text messages. "AG:3:1:250" calls applyAction(3, 1, 250) on the table; a value
     * out of byte or short range throws and is only printed. Text for a table that is not open is
     * dropped.
     */
    @Override
    public final void onTextReceived(int tableNo, String line) {
        try {
            if (line.startsWith("AG:")) {
                int idx1 = line.indexOf(":");
                if (idx1 != -1) {
                    int idx2 = line.indexOf(":", idx1 + 1);
                    if (idx2 != -1) {
                        int idx3 = line.indexOf(":", idx2 + 1);
                        if (idx3 != -1) {
                            String s1 = line.substring(idx1 + 1, idx2);
                            String s2 = line.substring(idx2 + 1, idx3);
                            String s3 = line.substring(idx3 + 1);
                            byte v1 = Byte.parseByte(s1);
                            byte v2 = Byte.parseByte(s2);
                            short v3 = Short.parseShort(s3);
                            GameState tbl = findTable((short) tableNo);
                            if (tbl != null) tbl.applyAction(v1, v2, v3);
                        }
                    }
                }
            } else if (line.startsWith("AG2:")) {
                int idx1 = line.indexOf(":");
                if (idx1 != -1) {
                    // Everything after the first colon is passed on: "AG2:a:b" gives "a:b".
                    String payload = line.substring(idx1 + 1);
                    GameState tbl = findTable((short) tableNo);
                    if (tbl != null) tbl.applyText(payload);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the packet only while the worker has a server; otherwise it is dropped, and a dropped
     * type-121 packet marks the session over.
     */
    @Override
    public final void onPacket(Packet pkt) {
        if (pkt == null) return;
        try {
            if (worker != null && worker.server != null) {
                worker.enqueue(pkt);
            } else if (pkt.type == 121) {
                over = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A failed type-121 send still ends the session; any other failed send shows the user
            // a restart message.
            if (pkt.type == 121) {
                over = true;
            } else {
                try {
                    TT365.mainView.showDialog("发送消息失败，可能内存用光或者程序已崩溃，请重启程序！",
                            0, null);
                } catch (Throwable e2) {}
            }
        }
    }

    public final void addPendingRequest(com.tt365.util.Packet pkt) {
        synchronized (pendingRequests) {
            pendingRequests.add(pkt);
        }
    }

    /**
     * Empties the waiting items of every request named tag, then handles all requests now ready at
     * the front.
     */
    public final void clearPendingRequests(String tag, PacketReader reader) {
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                com.tt365.util.Packet pkt = (com.tt365.util.Packet) pendingRequests.get(i);
                if (tag.equals(pkt.name)) pkt.items = new ArrayList();
            }
        }
        dispatchPendingRequests(reader);
    }

    /**
     * Removes each item equal to context from requests named tag, then handles any requests now
     * ready at the front.
     */
    public final void removePendingRequest(String tag, String context, PacketReader reader) {
        synchronized (pendingRequests) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                com.tt365.util.Packet pkt = (com.tt365.util.Packet) pendingRequests.get(i);
                if (tag.equals(pkt.name)) {
                    // Walks backwards so removing an item does not skip the next one; items
                    // ["a","b","a"] with context "a" leave ["b"].
                    for (int j = pkt.items.size() - 1; j >= 0; j--) {
                        if (((String) pkt.items.get(j)).equals(context)) {
                            pkt.items.remove(j);
                        }
                    }
                }
            }
        }
        dispatchPendingRequests(reader);
    }

    /**
     * Sends type 35: table number, then the status byte.
     */
    @Override
    public final void onStatus(short tableNo, byte status) {
        Packet pkt = new Packet();
        pkt.type = 35;
        pkt.payload = new byte[3];
        System.arraycopy(ByteCodec.encodeShort(tableNo), 0,
                pkt.payload, 0, 2);
        pkt.payload[2] = status;
        onPacket(pkt);
    }

    /**
     * Sends type 53: table number, action byte, extra byte.
     */
    @Override
    public final void onAction(short tableNo, byte action, byte extra) {
        Packet pkt = new Packet();
        pkt.type = 53;
        pkt.payload = new byte[4];
        System.arraycopy(ByteCodec.encodeShort(tableNo), 0,
                pkt.payload, 0, 2);
        pkt.payload[2] = action;
        pkt.payload[3] = extra;
        onPacket(pkt);
    }

    /**
     * Sends type 62 with three shorts in order: table number, from, to.
     */
    @Override
    public final void onMove(short tableNo, short from, short to) {
        Packet pkt = new Packet();
        pkt.type = 62;
        pkt.payload = new byte[6];
        byte moveFromBytes[] = ByteCodec.encodeShort(tableNo);
        byte moveToBytes[] = ByteCodec.encodeShort(from);
        byte moveDirBytes[] = ByteCodec.encodeShort(to);
        System.arraycopy(moveFromBytes, 0, pkt.payload, 0, 2);
        System.arraycopy(moveToBytes, 0, pkt.payload, 2, 2);
        System.arraycopy(moveDirBytes, 0, pkt.payload, 4, 2);
        onPacket(pkt);
    }

    /**
     * Sends type 33: table number, then the content byte.
     */
    @Override
    public final void onEvent(short tableNo, byte content) {
        Packet pkt = new Packet();
        pkt.type = 33;
        pkt.payload = new byte[3];
        System.arraycopy(ByteCodec.encodeShort(tableNo), 0,
                pkt.payload, 0, 2);
        pkt.payload[2] = content;
        onPacket(pkt);
    }

    /**
     * Each call starts a new ConnectionThread and makes it the worker.
     */
    @Override
    public final void reset() {
        worker = new ConnectionThread(this);
        worker.start();
    }

    @Override
    public final void onNameChanged(String name) {}

    /**
     * Quits the table with that number, if open; any error is ignored.
     */
    @Override
    public final void onLeave(short tableNo) {
        try {
            GameState tbl = findTable(tableNo);
            if (tbl != null) tbl.quit();
        } catch (Throwable e) {}
    }

    /**
     * Sends type 21: player number, then the seat byte.
     */
    @Override
    public final void onSeatTaken(short player, byte seat) {
        Packet pkt = new Packet();
        pkt.type = 21;
        pkt.payload = new byte[3];
        System.arraycopy(ByteCodec.encodeShort(player), 0, pkt.payload, 0,
                2);
        pkt.payload[2] = seat;
        onPacket(pkt);
    }

    /**
     * Counts the open tables, both played and watched.
     */
    @Override
    public final int getPlayerCount() {
        synchronized (rooms) {
            return rooms.size();
        }
    }

    /**
     * Sends type 15 whose payload is just the two-byte table number.
     */
    @Override
    public final void onUserLeft(short tableNo) {
        Packet pkt = new Packet();
        pkt.type = 15;
        pkt.payload = ByteCodec.encodeShort(tableNo);
        onPacket(pkt);
    }

    /**
     * Sends type 37: player number, then the ready byte.
     */
    @Override
    public final void onReady(short player, byte ready) {
        Packet pkt = new Packet();
        pkt.type = 37;
        pkt.payload = new byte[3];
        System.arraycopy(ByteCodec.encodeShort(player), 0, pkt.payload, 0,
                2);
        pkt.payload[2] = ready;
        onPacket(pkt);
    }

    /**
     * Counts the open tables the user plays at, leaving out watched ones.
     */
    @Override
    public final int getMaxPlayers() {
        synchronized (rooms) {
            int count = 0;
            for (int i = 0; i < rooms.size(); i++) {
                GameState tbl = (GameState) rooms.get(i);
                if (!tbl.spectating) count++;
            }
            return count;
        }
    }

    /**
     * Returns the first open table with that number, or null.
     */
    public final GameState findTable(short tableNo) {
        synchronized (rooms) {
            for (int i = 0; i < rooms.size(); i++) {
                GameState t = (GameState) rooms.get(i);
                if (t.tableId == tableNo) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Sends type 15 with three bytes: id, then use.
     */
    @Override
    public final void onFlag(short id, byte use) {
        Packet pkt = new Packet();
        pkt.type = 15;
        pkt.payload = new byte[3];
        System.arraycopy(ByteCodec.encodeShort(id), 0, pkt.payload, 0,
                2);
        pkt.payload[2] = use;
        onPacket(pkt);
    }

    /**
     * Closes the lobby tab and every table, then empties rooms; each step has its own try, so one
     * failure does not stop the rest.
     */
    @Override
    public final void onGameStart() {
        ListItem oldPanel = null;
        try {
            oldPanel = TT365.mainView.getSelectedPanel();
        } catch (Throwable e) {}
        try {
            TT365.mainView.removePanel(session.seatPanel);
        } catch (Throwable e) {}
        try {
            synchronized (rooms) {
                for (int i = 0; i < rooms.size(); i++) {
                    try {
                        GameState t = (GameState) rooms.get(i);
                        try {
                            t.quit();
                        } catch (Throwable e) {}
                        try {
                            TT365.mainView.removePanel(t.tabItem);
                        } catch (Throwable e) {}
                        t.release();
                    } catch (Throwable e) {}
                }
                rooms.clear();
            }
        } catch (Throwable e) {}
        // Same panel switch after the removals as in createPanel.
        try {
            TT365.mainView.clampSelectedIndex();
            ListItem current = TT365.mainView.getSelectedPanel();
            if (oldPanel != null && oldPanel != current) {
                if (oldPanel.panel != null) oldPanel.panel.setEnabled(false);
                if (current.panel != null) current.panel.setVisible(false);
            }
        } catch (Throwable e) {}
    }

    @Override
    public final void onGameEnd() {
        // With no live connection, the session is marked over directly. Otherwise a type-121
        // packet with one zero byte is sent, and onPacket marks the session over if sending fails.
        // stopped keeps the connection thread from connecting again once the room is left.
        stopped = true;
        if (worker == null || worker.server == null) {
            over = true;
            return;
        }
        try {
            Packet pkt = new Packet();
            byte content[] = new byte[1];
            content[0] = (byte) 0;
            pkt.type = 121;
            pkt.payload = content;
            onPacket(pkt);
        } catch (Throwable e) {
            over = true;
        }
    }

    /**
     * Runs once: privateRoom stays true, so later calls return at once. The lobby is reset and
     * dropped, and each table is disposed but left in rooms.
     */
    @Override
    public final void onRoundStart() {
        if (privateRoom) return;
        privateRoom = true;
        try {
            if (session != null) {
                try {
                    session.reset2();
                } catch (Throwable e) {}
            }
            session = null;
            for (int i = 0; i < rooms.size(); i++) {
                try {
                    GameState t = (GameState) rooms.get(i);
                    if (t != null) t.dispose();
                } catch (Throwable e) {}
            }
        } catch (Throwable e) {}
    }

    /**
     * Writes the settings back when any edited value differs from its saved copy, then makes the
     * saved copies match.
     */
    @Override
    public final void onTurnPass() {
        boolean unchanged = (autoPlay == paused && highlight == loading
                && speed == level && showHints == enabled
                && confirmMoves == connected && vibrate == visible);
        if (!unchanged) {
            try {
                SharedPreferences.Editor prefs = TT365.instance
                        .getSharedPreferences("SG_Set", 0).edit();
                prefs.putBoolean("SG_Set_HasSound", paused);
                prefs.putInt("SG_Set_DTType", level);
                prefs.putBoolean("SG_Set_FullScreenMode", loading);
                prefs.putBoolean("SG_Set_HasDTChat", enabled);
                prefs.putBoolean("SG_Set_HasArrowsDir", connected);
                prefs.putBoolean("SG_Set_AllowBeingInvited", visible);
                // commit writes at once and returns only when done.
                prefs.commit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            autoPlay = paused;
            highlight = loading;
            speed = level;
            showHints = enabled;
            confirmMoves = connected;
            vibrate = visible;
        }
    }

    /**
     * Sends the chat option if it changed since it was last sent.
     */
    @Override
    public final void onRoundEnd() {
        sendDTChatFlag();
    }

    /**
     * soundOn holds the value last sent, so type 60 goes out only when enabled differs from it;
     * the payload is 1 for true, 0 for false.
     */
    public final void sendDTChatFlag() {
        if (enabled == soundOn) return;
        byte flag[] = new byte[1];
        if (enabled) flag[0] = 1;
        else flag[0] = 0;
        Packet pkt = new Packet();
        pkt.type = 60;
        pkt.payload = flag;
        onPacket(pkt);
        soundOn = enabled;
    }

    /**
     * Builds the lobby tab, makes it the selected one and stores its ListItem in
     * session.seatPanel, which onGameStart uses to remove it.
     */
    public final void startLobby() {
        session = new BoardView(this, 4, 1, "sg");
        ListItem item = new ListItem(session, "大厅");
        item.flag = 3;
        item.subtitle = serverAddress;
        session.seatPanel = item;
        ListItem oldPanel = TT365.mainView.getSelectedPanel();
        TT365.mainView.currentIndex = TT365.mainView.addPanel(item);
        TT365.mainView.scrollOffset = 0;
        ListItem current = TT365.mainView.getSelectedPanel();
        if (oldPanel != null && oldPanel != current) {
            oldPanel.panel.setEnabled(false);
        }
        current.panel.setVisible(false);
        TT365.instance.isCurrentMark((LayoutPanel) session);
    }

    /** A fresh login: the tables of an earlier login are closed and waiting chats dropped. */
    public final void resetState() {
        synchronized (rooms) {
            // Each pass closes the first table, which createPanel removes from rooms, so the list
            // shrinks until empty.
            while (rooms.size() > 0)
                createPanel(((GameState) rooms.get(0)).tableId, false);
        }
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    /** The lobby is built when the room is opened; a room opened without one gets it now. */
    public final void loadTables() {
        if (session == null) startLobby();
    }

    /** After login the server learns the lobby chat option (type 60). */
    public final void onLoginComplete() {
        // Setting soundOn to the opposite of enabled makes the next call always send: enabled true
        // gives soundOn false, sends 1, then soundOn true.
        soundOn = !enabled;
        sendDTChatFlag();
    }

    public final int countPendingRequests() {
        synchronized (pendingRequests) {
            return pendingRequests.size();
        }
    }
}
