/*
 * Runs as a thread that reads the game server's byte stream into a growable buffer, splits it into
 * frames and acts on each one according to its leading id byte. run fills the buffer and calls
 * processBuffer, which consumes every complete frame and leaves any partial frame at the front for
 * the next read. Frames update the shared TableManager, its lobby session and its DoudizhuTable
 * objects, queue replies through tableManager.onPacket, and prune the ConnectionThread's sent
 * queue when acknowledgements arrive. Chat messages whose attached files are not cached are held
 * back until the files arrive through a 64 request and 65 reply, and are then drawn by
 * handleChatLog.
 */
package com.tt365.table2;

import android.util.Log;

import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.ListItem;
import com.tt365.GeoUtils;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.net.ChatManager;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.TextStyle;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each instance reads one InputStream for one ConnectionThread; closeConnection only signals the
 * connection when this instance is still that connection's reader, so a replaced reader that stops
 * late does not disturb its successor.
 */
public final class PacketReader extends Thread {
    /**
     * Shared with the rest of the client; its lock object guards connection.attempts and
     * connection.contextStep, and its session and tables are updated directly from this thread.
     */
    public TableManager tableManager = null;

    /**
     * Its sent vector is always accessed while synchronized on that vector, and waiting threads
     * are woken by notify on the connection object itself; the error-login branch sets this field
     * to null.
     */
    public ConnectionThread connection = null;

    public InputStream input = null;

    /**
     * Checked at the top of every loop in run and processBuffer, so once it is set, bytes still in
     * the buffer are left unprocessed and the thread winds down through closeConnection.
     */
    public boolean stopped = false;

    /**
     * Starts at 5120 bytes and is replaced by a larger array when a single frame needs more; only
     * the first bufferPos bytes hold data.
     */
    public byte[] buffer = new byte[5120];

    /**
     * Number of valid bytes at the start of buffer; reads append after it and discardBytes shifts
     * the rest down and lowers it.
     */
    public int bufferPos = 0;

    /**
     * Set to 1 only while a 22 frame's saved table state is being replayed into a table, and back
     * to 0 when the replay ends.
     */
    public int waitingOnLook = 0;

    /**
     * Only stores the collaborators; the thread does nothing until start is called, which runs
     * run.
     */
    public PacketReader(TableManager tableManager, ConnectionThread connection, InputStream input) {
        this.tableManager = tableManager;
        this.connection = connection;
        this.input = input;
    }

    /**
     * Consumes as many whole frames as the buffer holds. The one-byte frames -128 and 51 and the
     * three-byte frame 52 have fixed sizes; every other frame is the id byte, a big-endian payload
     * length at offset 1, a sequence number at offset 3, and the payload from offset 5. A frame
     * with a 10-byte payload therefore needs 15 buffered bytes, and with fewer the loop breaks and
     * waits for run to read more.
     */
    private void processBuffer() throws Exception {
        for (; this.bufferPos > 0; ) {
            byte msgID;
            if (this.stopped)
                break;
            msgID = this.buffer[0];
            // server probe, answered with a 127 frame
            if (msgID == -128) {
                // The probe byte is consumed first so the reply is queued with the buffer already
                // advanced.
                discardBytes(1);
                Packet ms = new Packet();
                ms.type = 127;
                this.tableManager.onPacket(ms);
                continue;
            }
            // Acknowledgement frame: the id byte followed by a big-endian number, with no payload
            // or sequence number.
            if (msgID == 52) {
                // Fewer than 3 buffered bytes means the number has not fully arrived; break leaves
                // the id byte in place for the next pass.
                if (3 <= this.bufferPos) {
                    short receivedNo = readShort(1);
                    discardBytes(3);
                    // overflowWarned is written under the same lock that guards the sent queue.
                    synchronized (this.connection.sent) {
                        this.connection.overflowWarned = false;
                    }
                    ConnectionThread ps = this.connection;
                    try {
                        // Pops acknowledged packets from the head of the sent queue. With
                        // receivedNo 100, a head with retryCount 98 is removed, one with 101 stops
                        // the scan, and one with 20000 is removed because it lies more than 10000
                        // above. A type 17 or 19 head always stops the scan, so chat packets are
                        // only removed by handleMessageAck.
                        while (true) {
                            synchronized (ps.sent) {
                                if (ps.sent.isEmpty())
                                    break;
                                Packet message = (Packet) ps.sent.elementAt(0);
                                // drop packets covered by the ack; chat messages (17/19) wait for their own ack
                                if (message.type != 17 && message.type != 19 && (message.retryCount <= receivedNo || message.retryCount > receivedNo + 10000)) {
                                    ps.sent.removeElementAt(0);
                                    continue;
                                }
                                break;
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            // Replies with a type 52 packet carrying the last sequence number accepted, kept in
            // connection.sessionId.
            if (msgID == 51) {
                discardBytes(1);
                Packet mi = new Packet();
                mi.type = 52;
                mi.payload = ByteCodec.encodeShort(this.connection.sessionId);
                this.tableManager.onPacket(mi);
                continue;
            }
            // Every remaining frame kind needs the id byte plus a two-byte length before its size
            // is known.
            if (3 > this.bufferPos)
                break;
            int msgResp = readShort(1);
            // Rejects negative lengths and anything above 204800 bytes; the exception ends run and
            // closes the connection.
            if (msgResp < 0 || msgResp > 200 * 1024)
                throw new Exception("msgID==MMS.Logined, msgL=" + msgResp);
            // Grows the buffer to exactly the frame's size and copies the bytes already received,
            // so a frame larger than the current buffer can still be assembled; the larger array
            // is kept afterwards.
            if (3 + msgResp + 2 > this.buffer.length) {
                byte[] grown = new byte[3 + msgResp + 2];
                System.arraycopy(this.buffer, 0, grown, 0, this.bufferPos);
                this.buffer = grown;
            }
            // The payload is copied out before discardBytes shifts the buffer, because the shift
            // overwrites offsets 5 and up.
            if (3 + msgResp + 2 <= this.bufferPos) {
                short msgNo = readShort(3);
                byte[] msg = new byte[msgResp];
                System.arraycopy(this.buffer, 5, msg, 0, msg.length);
                discardBytes(5 + msg.length);
                // Any complete frame proves the link works, so the reconnect attempt counter is
                // cleared under the manager's lock.
                synchronized (this.tableManager.lock) {
                    if (this.connection.attempts > 0)
                        this.connection.attempts = 0;
                }
                // A frame whose number is not above the last accepted one is treated as a repeat
                // and dropped after being consumed; number 1 is always accepted, which lets the
                // count start again. With sessionId 7, frames 5 and 7 are skipped, and frames 8
                // and 1 are processed.
                if (msgNo != 1 && ((msgNo <= this.connection.sessionId)))
                    continue;
                this.connection.sessionId = msgNo;
                // login accepted
                if (msgID == 3) {
                    // Payload: table count at 0, own id at 2, a one-byte title length at 4 and the
                    // title bytes from 5.
                    short tableSize = ByteCodec.decodeShort(msg, 0);
                    this.tableManager.tableCount = tableSize;
                    short currentSeat = ByteCodec.decodeShort(msg, 2);
                    this.tableManager.userId = currentSeat;
                    this.tableManager.currentTurn = currentSeat; // the lobby and the tables know me by it
                    this.tableManager.seatId = currentSeat;
                    byte tableNameLen = msg[4];
                    // The title bytes are decoded with the platform default charset.
                    TT365.currentTitle = new String(msg, 5, tableNameLen);
                    this.connection.firstLogin = true;
                    // The lobby is rebuilt in this order: tables reset, view resumed, lobby table
                    // started, session start and end recorded, and the chat setting sent.
                    this.tableManager.resetTables();
                    TT365.mainView.resume();
                    this.tableManager.startLobbyTable();
                    TT365.startSession(this.tableManager.serverAddress, this.tableManager);
                    TT365.clickState = 0;
                    TT365.endSession(this.tableManager.serverAddress);
                    this.tableManager.syncChatSetting();
                    continue;
                }
                if (msgID == 34) {
                    System.out.println("It is Booked!");
                    // Frames 34, 36 and 38 share one payload: a short at 0, a short at 2 and a
                    // byte at 4, packed into a three-short array; an exception from a short
                    // payload is caught and the frame is skipped.
                    short[] args2 = new short[3];
                    try {
                        args2[0] = ByteCodec.decodeShort(msg, 0);
                        args2[1] = ByteCodec.decodeShort(msg, 2);
                        args2[2] = msg[4];
                        // The 34 frame calls setSlot with 0 as its second argument, the 36 frame
                        // with 1, and the 38 frame clears the slot instead.
                        this.tableManager.session.setSlot(args2, 0, (byte) 1);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (msgID == 36) {
                    short[] args2 = new short[3];
                    try {
                        args2[0] = ByteCodec.decodeShort(msg, 0);
                        args2[1] = ByteCodec.decodeShort(msg, 2);
                        args2[2] = msg[4];
                        this.tableManager.session.setSlot(args2, 1, (byte) 1);
                    } catch (Throwable throwable) {
                    }
                    continue;
                }
                if (msgID == 38) {
                    short[] tmp = new short[3];
                    try {
                        tmp[0] = ByteCodec.decodeShort(msg, 0);
                        tmp[1] = ByteCodec.decodeShort(msg, 2);
                        tmp[2] = msg[4];
                        this.tableManager.session.clearSlot(tmp);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (msgID == 63) {
                    try {
                        // Three shorts at offsets 0, 2 and 4; the frame is acted on only when the
                        // middle value equals this client's userId.
                        short tableNum = ByteCodec.decodeShort(msg, 0);
                        short seatFrom = ByteCodec.decodeShort(msg, 2);
                        short relativeSeat = ByteCodec.decodeShort(msg, 4);
                        if (seatFrom == this.tableManager.userId) {
                            String[] _As = new String[] {tableNum + "", seatFrom + "", relativeSeat + ""};
                            // The three values are joined with dashes, so 12, 7 and 2 become
                            // "12-7-2"; when the lobby session is not the selected listener, that
                            // string is queued on the session instead of posting a dialog event.
                            String ids = _As[0] + "-" + _As[1] + "-" + _As[2];
                            if (TT365View.getSelectedListener() == this.tableManager.session)
                                TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + this.tableManager.serverAddress + ":" + ids);
                            else
                                this.tableManager.session.queueMessage(ids);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (msgID == 39) {
                    // The table number at offset 0 is passed as an int, choosing the clearSlot
                    // overload that takes a single table.
                    short freeTableSeat = ByteCodec.decodeShort(msg, 0);
                    try {
                        this.tableManager.session.clearSlot((int) freeTableSeat);
                    } catch (Throwable throwable) {
                    }
                    continue;
                }
                if (msgID == 15) {
                    handlePlayerInfo(msg);
                    continue;
                }
                if (msgID == 16) {
                    // Besides the flag, the session menu is disabled and the left panel list is
                    // marked dirty; while closing is set, handlePlayerInfo also appends each
                    // incoming player title to that list.
                    if (!this.connection.closing)
                        this.connection.closing = true;
                    try {
                        this.tableManager.session.menuEnabled = false;
                        this.tableManager.session.leftPanelHandler.clampScroll();
                        this.tableManager.session.leftPanelHandler.listData.dirty = true;
                        TT365.isCurrentMark(this.tableManager.session);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (msgID == 40) {
                    // createTable builds the table from the whole payload and returns null if it
                    // makes none; otherwise a status packet goes back and the tune plays when the
                    // table's sound is on.
                    DoudizhuTable ddzt = this.tableManager.createTable(msg);
                    if (ddzt != null) {
                        ddzt.sendStatusPacket();
                        if (ddzt.soundEnabled)
                            TT365.recordEvent(R.raw.tiptoe_thru_the_tulips);
                    }
                    continue;
                }
                if (msgID == 24) {
                    // Looks the table up by the number at offset 0 and starts it with 0 as the
                    // argument.
                    short ID = ByteCodec.decodeShort(msg, 0);
                    DoudizhuTable ddzt = this.tableManager.findTable(ID);
                    if (ddzt != null) {
                        for (int i = 0; i < ddzt.players.length && ddzt.players[i].index != 0; i++) {
                        }
                        ddzt.begin(0);
                    }
                    continue;
                }
                if (msgID == 48) {
                    System.out.println("It is Agreeed!");
                    continue;
                }
                if (msgID == 50) {
                    // Only a sub-code of 62 in the first byte is handled; the user id then sits at
                    // offset 3, and the dialog names that user when the id is in the cache and
                    // uses a generic refusal text otherwise.
                    if (msg[0] == 62) {
                        String addRespon;
                        short userID1 = ByteCodec.decodeShort(msg, 3);
                        Book user1 = this.tableManager.findInfoById(userID1);
                        if (user1 == null) {
                            addRespon = "您的邀请被拒绝！";
                        } else {
                            addRespon = "[" + user1.title + "]拒绝了您的邀请！";
                        }
                        TT365.mainView.showDialog(addRespon, 0, null);
                    }
                    continue;
                }
                if (msgID == 122) {
                    try {
                        // Drops the user with the id at offset 0 from the manager's cache; any
                        // exception skips the frame.
                        short userID2 = ByteCodec.decodeShort(msg, 0);
                        Book user2 = this.tableManager.findInfoById(userID2);
                        if (user2 != null) {
                            String title = user2.title;
                        }
                        this.tableManager.removeInfo(userID2);
                    } catch (Throwable ex) {
                    }
                    continue;
                }
                if (msgID == 31) {
                    try {
                        short ID2 = ByteCodec.decodeShort(msg, 0);
                        short userID3 = ByteCodec.decodeShort(msg, 2);
                        DoudizhuTable roomItem1 = this.tableManager.findTable(ID2);
                        if (roomItem1 != null) {
                            Book player = this.tableManager.findInfoById(userID3);
                        }
                    } catch (Throwable ex) {
                    }
                    continue;
                }
                if (msgID == 32) {
                    try {
                        short tableId = ByteCodec.decodeShort(msg, 0);
                        short userID4 = ByteCodec.decodeShort(msg, 2);
                        DoudizhuTable roomItem2 = this.tableManager.findTable(tableId);
                        if (roomItem2 != null) {
                            Book player = this.tableManager.findInfoById(userID4);
                            if (player != null) {
                                String type;
                                String[] toAdds = {"", player.title, player.score + "", player.note};
                                synchronized (roomItem2) {
                                    if (msg[4] == roomItem2.activeSeat) {
                                        type = "下家";
                                    } else {
                                        type = "上家";
                                    }
                                    toAdds[0] = type;
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (msgID == 26) {
                    Log.i("KKK", "It is Begined!");
                    // Starts the found table with the user id taken from offset 2.
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    short userID4 = ByteCodec.decodeShort(msg, 2);
                    DoudizhuTable ddzt = this.tableManager.findTable(tableId);
                    if (ddzt != null)
                        ddzt.begin(userID4);
                    continue;
                }
                // Frames 71, 73, 75, 77 and 79 share this dispatch: the table number is at offset
                // 0, and the whole payload goes to the matching table handler; an unknown table
                // number drops the frame.
                if (msgID == 71) {
                    Log.i("KKK", "It is FaPaied!");
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    DoudizhuTable ddzt = this.tableManager.findTable(tableId);
                    if (ddzt != null)
                        ddzt.onGameStart(msg, true);
                    continue;
                }
                if (msgID == 73) {
                    Log.i("KKK", "It is JPed!");
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    DoudizhuTable ddzt = this.tableManager.findTable(tableId);
                    if (ddzt != null)
                        ddzt.onBidReceived(msg, true);
                    continue;
                }
                if (msgID == 75) {
                    Log.i("KKK", "It is ChuPaied!");
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    DoudizhuTable ddzt = this.tableManager.findTable(tableId);
                    if (ddzt != null)
                        ddzt.onCardsPlayed(msg, false, true);
                    continue;
                }
                if (msgID == 77) {
                    Log.i("KKK", "It is Passed!");
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    DoudizhuTable ddzt = this.tableManager.findTable(tableId);
                    if (ddzt != null)
                        ddzt.onPassReceived(msg, true);
                    continue;
                }
                if (msgID == 79) {
                    // 79 reaches the same onCardsPlayed as 75 but with true as the second
                    // argument.
                    Log.i("KKK", "It is ChuPaiedWin!");
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    DoudizhuTable ddzt = this.tableManager.findTable(tableId);
                    if (ddzt != null)
                        ddzt.onCardsPlayed(msg, true, true);
                    continue;
                }
                // full table state, either when starting to watch (22) or when resuming a game (30)
                if (msgID == 22 || msgID == 30) {
                    if (msgID == 22) {
                        System.out.println("It is OnLooked!");
                    } else {
                        System.out.println("It is Continued!");
                    }
                    // The table is built or looked up from the same payload before the saved moves
                    // are replayed into it; a null result drops the frame.
                    DoudizhuTable ddzt = this.tableManager.createTable(msg);
                    if (ddzt == null)
                        continue;
                    if (msgID == 22)
                        this.waitingOnLook = 1;
                    // Saved state begins at offset 9 with a move count, followed by three shorts
                    // per move from offset 11. With a count of 2, moves fill offsets 11 to 22, the
                    // three played sums fill 23 to 28, and the flag byte sits at 29.
                    int mi = 11;
                    short sl = ByteCodec.decodeShort(msg, 9);
                    for (int i = 0; i < sl; i++) {
                        ddzt.moveCount++;
                        // moveCount is raised before storing, so the first replayed move lands at
                        // index moveCount plus one.
                        ddzt.dealtCards[ddzt.moveCount][0] = ByteCodec.decodeShort(msg, mi);
                        mi += 2;
                        ddzt.dealtCards[ddzt.moveCount][1] = ByteCodec.decodeShort(msg, mi);
                        mi += 2;
                        ddzt.dealtCards[ddzt.moveCount][2] = ByteCodec.decodeShort(msg, mi);
                        mi += 2;
                    }
                    for (int i = 0; i < 3; i++) {
                        ddzt.playedSums[i] = ByteCodec.decodeShort(msg, mi);
                        mi += 2;
                    }
                    // A flag of 1 means there is nothing to replay beyond the moves and sums; any
                    // other value is followed by the deal, the bids and the plays.
                    byte nohavealook = msg[mi];
                    mi++;
                    if (nohavealook != 1) {
                        // The deal is a short length and that many bytes, fed to onGameStart
                        // exactly as a live 71 payload would be.
                        short tmpl = ByteCodec.decodeShort(msg, mi);
                        mi = mi + 2;
                        byte[] tmp = new byte[tmpl];
                        System.arraycopy(msg, mi, tmp, 0, tmp.length);
                        ddzt.onGameStart(tmp, true);
                        mi = mi + tmp.length;
                        // Three bids follow, one per seat, each with a one-byte length that may be
                        // zero.
                        byte[][] jps = new byte[3][];
                        for (int i = 0; i < 3; i++) {
                            byte jpl = msg[mi];
                            mi++;
                            jps[i] = new byte[jpl];
                            if (jps[i].length > 0) {
                                System.arraycopy(msg, mi, jps[i], 0, jps[i].length);
                                mi = mi + jps[i].length;
                            }
                        }
                        // Bids are replayed starting at bidTable.landlord as it stands after the
                        // deal; with landlord 2 the order is seats 2, 0 and 1, and only four-byte
                        // bids are replayed.
                        for (int i = 0; i < 3; i++) {
                            int d = (ddzt.bidTable.landlord + i) % 3;
                            if (jps[d].length == 4)
                                ddzt.onBidReceived(jps[d], true);
                        }
                        // Plays follow as a count and then records, each with a short length that
                        // counts the id byte too.
                        short cpSum = ByteCodec.decodeShort(msg, mi);
                        mi = mi + 2;
                        for (int i = 0; i < cpSum; i++) {
                            short cpcdl = ByteCodec.decodeShort(msg, mi);
                            mi += 2;
                            // A record length of 7 means one id byte plus a 6-byte payload; ids
                            // 75, 77 and 79 go to the same handlers as the live frames, and other
                            // ids are skipped.
                            byte[] cpcd = new byte[cpcdl - 1];
                            byte id = msg[mi];
                            mi++;
                            System.arraycopy(msg, mi, cpcd, 0, cpcd.length);
                            mi = mi + cpcd.length;
                            if (id == 75) {
                                ddzt.onCardsPlayed(cpcd, false, true);
                            } else if (id == 77) {
                                ddzt.onPassReceived(cpcd, true);
                            } else if (id == 79) {
                                ddzt.onCardsPlayed(cpcd, true, true);
                            }
                        }
                    }
                    if (msgID == 22)
                        this.waitingOnLook = 0;
                    // Called after every successful replay, whether the frame was 22 or 30.
                    TT365.mainView.isReady2();
                    continue;
                }
                // a spectator joined a table
                if (msgID == 41) {
                    try {
                        short ID4 = ByteCodec.decodeShort(msg, 0);
                        short userID5 = ByteCodec.decodeShort(msg, 2);
                        DoudizhuTable ddzt = this.tableManager.findTable(ID4);
                        // A user already listed as a spectator is neither added again nor given a
                        // second row.
                        if (ddzt != null && !ddzt.hasSpectator(userID5 + "")) {
                            ddzt.addSpectator(userID5 + "");
                            if (ddzt.handView != null && ddzt.handView.tableData != null) {
                                Book spectator = this.tableManager.findInfoById(userID5);
                                if (spectator != null) {
                                    String[] row = {"旁观", spectator.title, spectator.score + "", spectator.note};
                                    ddzt.handView.tableData.addRow(row);
                                    ddzt.handView.tableData.sortOrder();
                                    ListItem selected = TT365View.getSelectedPanel();
                                    // The hand view is redrawn only when this table's page is the
                                    // selected panel and the table is in full-screen mode or
                                    // autoPlayMode 2.
                                    if (selected != null && selected == ddzt.currentPage && (ddzt.fullScreenMode || ddzt.autoPlayMode == 2)) {
                                        ddzt.handView.redraw();
                                        ddzt.flushPanels();
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                    }
                    continue;
                }
                // a spectator left a table
                if (msgID == 42) {
                    try {
                        short ID4 = ByteCodec.decodeShort(msg, 0);
                        short userID5 = ByteCodec.decodeShort(msg, 2);
                        DoudizhuTable ddzt = this.tableManager.findTable(ID4);
                        if (ddzt != null) {
                            // The spectator is removed from the table even when the user is
                            // missing from the info cache; only the row removal needs the cached
                            // title.
                            ddzt.removeSpectator(userID5 + "");
                            if (ddzt.handView != null && ddzt.handView.tableData != null) {
                                Book spectator = this.tableManager.findInfoById(userID5);
                                if (spectator != null) {
                                    // The row is found by the user's title in column 1, the column
                                    // in which the 41 branch places the title.
                                    ddzt.handView.tableData.removeRow(spectator.title, 1);
                                    ddzt.handView.tableData.sortOrder();
                                    ListItem selected = TT365View.getSelectedPanel();
                                    if (selected != null && selected == ddzt.currentPage && (ddzt.fullScreenMode || ddzt.autoPlayMode == 2)) {
                                        ddzt.handView.redraw();
                                        ddzt.flushPanels();
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                    }
                    continue;
                }
                if (msgID == 29) {
                    Log.i("KKK", "It is Reconned!");
                    // The number at offset 0 becomes connection.recvSeq and the title follows as a
                    // length-prefixed UTF-8 string at offset 2.
                    short rtn = ByteCodec.decodeShort(msg, 0);
                    TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(msg, 2, new int[1]);
                    this.connection.recvSeq = rtn;
                    continue;
                }
                if (msgID == 27) {
                    Log.i("KKK", "It is RLogin!");
                    try {
                        // Stops this reader and marks the connection lost with attempts 5 and
                        // contextStep 6 under the manager's lock, then wakes any thread waiting on
                        // the connection.
                        this.stopped = true;
                        synchronized (this.tableManager.lock) {
                            this.connection.connectionLost = true;
                            this.connection.attempts = 5;
                            this.connection.contextStep = 6;
                        }
                        try {
                            synchronized (this.connection) {
                                this.connection.notify();
                            }
                        } catch (Throwable throwable) {}
                    } catch (Throwable throwable) {
                        continue;
                    }
                    try {
                        // Each open table is then asked to stop through its stopRequested flag.
                        if (this.tableManager.tables != null)
                            for (int i = 0; i < this.tableManager.tables.size(); i++) {
                                DoudizhuTable ddzt = (DoudizhuTable)this.tableManager.tables.get(i);
                                if (ddzt != null)
                                    ddzt.stopRequested = true;
                            }
                    } catch (Throwable throwable) {}
                    continue;
                }
                if (msgID == 4) {
                    Log.i("KKK", "It is ErrLogin!");
                    try {
                        // The error text is a length-prefixed UTF-8 string at offset 0; a null
                        // result falls back to a default login-error message.
                        String errMessage = ByteCodec.decodeUtf8Prefixed(msg, 0, new int[1]);
                        if (errMessage == null)
                            errMessage = "登录错误！";
                        TT365.mainView.resume();
                        TT365.mainView.showDialog(errMessage, 0, null);
                    } catch (Throwable throwable) {}
                    try {
                        // Stops this reader, the manager and the connection, closes its streams
                        // and clears the connection field before closeConnection runs.
                        this.stopped = true;
                        this.tableManager.stopped = true;
                        if (this.connection != null) {
                            this.connection.stopped = true;
                            this.connection.closeStreams();
                            this.connection = null;
                        }
                        closeConnection();
                    } catch (Throwable throwable) {}
                    continue;
                }
                if (msgID == 124) {
                    Log.i("KKK", "It is Status!");
                    try {
                        // The text starts at offset 2; an empty or null result shows no dialog.
                        String ne = ByteCodec.decodeUtf8Prefixed(msg, 2, new int[1]);
                        if (ne != null && !ne.equals(""))
                            TT365.mainView.showDialog(ne, 0, null);
                    } catch (Throwable throwable) {}
                    continue;
                }
                if (msgID == 123) {
                    Log.i("KKK", "It is Exited!");
                    try {
                        // Stops the manager, this reader and the connection, then notifies threads
                        // waiting on the connection.
                        this.tableManager.stopped = true;
                        this.stopped = true;
                        if (this.connection != null)
                            this.connection.stopped = true;
                        synchronized (this.connection) {
                            this.connection.notify();
                        }
                    } catch (Throwable throwable) {}
                    continue;
                }
                if (msgID == 59) {
                    try {
                        // The whole frame is kept as a type 59 packet on the session, the short at
                        // offset 1 is stored as lastCellRow, and the session becomes the main
                        // view's chat view.
                        Packet cagePacket = new Packet();
                        cagePacket.type = 59;
                        cagePacket.payload = msg;
                        this.tableManager.session.outgoingMessage = cagePacket;
                        this.tableManager.session.lastCellRow = ByteCodec.decodeShort(msg, 1);
                        TT365.mainView.chatView = this.tableManager.session;
                        TT365.mainView.log("TT_NDTSetPass");
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                if (msgID == 125) {
                    handleMessageAck(msg);
                    continue;
                }
                if (msgID == 18) {
                    try {
                        // Frame 18 goes to requestMissingFiles with true only when showHints is
                        // on, so with it off the message is dropped; frame 20 is always handled
                        // with false.
                        if (this.tableManager.showHints) {
                            requestMissingFiles(msg, msgNo, true);
                            if (TT365.soundEnabled)
                                TT365.recordEventSecondary(R.raw.bird1);
                        }
                    } catch (Throwable ex) {
                    }
                    continue;
                }
                if (msgID == 20) {
                    try {
                        requestMissingFiles(msg, msgNo, false);
                        if (TT365.soundEnabled)
                            TT365.recordEventSecondary(R.raw.bird1);
                    } catch (Throwable ex) {
                    }
                    continue;
                }
                // the server asks for a local file; answered with a 65 packet
                if (msgID == 64) {
                    File file;
                    // The request carries the file name and then a second string that is echoed
                    // back as the first field of the reply; the file is looked up in biaoqsDir.
                    int[] resp1 = new int[1];
                    String fileName = ByteCodec.decodeUtf8Prefixed(msg, 0, resp1);
                    String cacheFolder = ByteCodec.decodeUtf8Prefixed(msg, 0 + resp1[0], resp1);
                    file = new File(TT365.biaoqsDir, fileName);
                    byte apple = 0;
                    byte[] appleName, applePayload, dorName;
                    FileInputStream fis = null;
                    long profileacDate = 0;
                    int profileacLen = 0;
                    appleName = ByteCodec.encodeUtf8Prefixed(cacheFolder);
                    applePayload = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                    dorName = ByteCodec.encodeUtf8Prefixed(fileName);
                    // A missing file, or a name that resolves outside biaoqsDir such as one
                    // climbing out with "..", gets a short reply: the echoed string, a flag byte
                    // of 0, the current user name and the file name.
                    if (!file.exists() || !isWithin(new File(TT365.biaoqsDir, "."), file)) {
                        byte _msg[] = new byte[appleName.length + 1 + applePayload.length + dorName.length];
                        int mi = 0;
                        System.arraycopy(appleName, 0, _msg, mi, appleName.length);
                        mi += appleName.length;
                        _msg[mi] = apple;
                        mi++;
                        System.arraycopy(applePayload, 0, _msg, mi, applePayload.length);
                        mi = mi + applePayload.length;
                        System.arraycopy(dorName, 0, _msg, mi, dorName.length);
                        Packet mi2 = new Packet();
                        mi2.type = 65;
                        mi2.payload = _msg;
                        this.tableManager.onPacket(mi2);
                        continue;
                    }
                    // A present file is answered with flag 1 and the same three strings, then its
                    // last-modified time as 8 bytes, its length as 4 bytes and its contents, the
                    // layout the 65 branch reads back.
                    profileacDate = file.lastModified();
                    profileacLen = (int) file.length();
                    byte[] mi2 = new byte[appleName.length + 1 + 8 + 4 + applePayload.length + dorName.length + profileacLen];
                    int acIndex = 0;
                    System.arraycopy(appleName, 0, mi2, acIndex, appleName.length);
                    acIndex += appleName.length;
                    mi2[acIndex] = 1;
                    acIndex++;
                    System.arraycopy(applePayload, 0, mi2, acIndex, applePayload.length);
                    acIndex = acIndex + applePayload.length;
                    System.arraycopy(dorName, 0, mi2, acIndex, dorName.length);
                    acIndex = acIndex + dorName.length;
                    byte[] profiletmp = ByteCodec.encodeLong(profileacDate);
                    byte[] fileLen = ByteCodec.encodeInt(profileacLen);
                    System.arraycopy(profiletmp, 0, mi2, acIndex, profiletmp.length);
                    acIndex += profiletmp.length;
                    System.arraycopy(fileLen, 0, mi2, acIndex, fileLen.length);
                    acIndex += fileLen.length;
                    try {
                        fis = new FileInputStream(file);
                    } catch (Throwable _ex) {
                    }
                    try {
                        // The file is read into the reply in a single read call.
                        fis.read(mi2, acIndex, profileacLen);
                    } catch (Throwable throwable) { // unreadable: answered as a missing file
                        // If reading throws, the reply is rebuilt in the short layout; the flag
                        // byte is left 0 by the new array's zero fill.
                        mi2 = new byte[appleName.length + 1 + applePayload.length + dorName.length];
                        System.arraycopy(appleName, 0, mi2, 0, appleName.length);
                        System.arraycopy(applePayload, 0, mi2, appleName.length + 1, applePayload.length);
                        System.arraycopy(dorName, 0, mi2, appleName.length + 1 + applePayload.length, dorName.length);
                    }
                    FileUtil.syncAndClose(fis);
                    Packet mi3 = new Packet();
                    mi3.type = 65;
                    mi3.payload = mi2;
                    this.tableManager.onPacket(mi3);
                    continue;
                }
                // a requested file arrives; it is cached together with its etag
                if (msgID == 65) {
                    // Payload: a flag byte, the author name and the cached file name as
                    // length-prefixed strings, and for flag 1 an 8-byte time, a 4-byte length and
                    // the file body.
                    byte yesNo = msg[0];
                    int[] resp1 = new int[1];
                    String appendNull = ByteCodec.decodeUtf8Prefixed(msg, 1, resp1);
                    int mi2 = 1 + resp1[0];
                    String cacheFolder = ByteCodec.decodeUtf8Prefixed(msg, mi2, resp1);
                    mi2 += resp1[0];
                    // A flag of -1 or 0 means the file could not be sent, so the author's pending
                    // request is reset; other flag values do nothing.
                    if (yesNo == -1 || yesNo == 0) {
                        this.tableManager.resetPending(appendNull, this);
                    } else if (yesNo == 1) {
                        long profileacDate = ByteCodec.decodeLong(msg, mi2);
                        mi2 += 8;
                        int profileacLen = ByteCodec.decodeInt(msg, mi2);
                        mi2 += 4;
                        // Files are cached under dirTemp in a folder named after the author's
                        // timestamp from the manager.
                        File folder = new File(TT365.dirTemp, "" + this.tableManager.getTimestamp(appendNull));
                        // Rejects a folder outside dirTemp and a file name whose data or sidecar
                        // path would leave that folder, resetting the pending request before
                        // anything is written.
                        if (!isWithin(new File(TT365.dirTemp, "."), folder) || !isWithin(folder, new File(folder, cacheFolder)) || !isWithin(folder, new File(folder, cacheFolder + "_"))) {
                            this.tableManager.resetPending(appendNull, this);
                            continue;
                        }
                        if (!folder.exists())
                            folder.mkdirs();
                        File file = new File(folder, cacheFolder);
                        // Any older copy is deleted and an empty file created before the body is
                        // written.
                        if (file.exists())
                            file.delete();
                        file.createNewFile();
                        // The sidecar directory, named after the file with "_" appended, holds an
                        // "etag" file that requestMissingFiles compares against later.
                        File ginfo = new File(folder, cacheFolder + "_");
                        if (!ginfo.exists())
                            ginfo.mkdir();
                        File einfo = new File(ginfo, "etag");
                        if (einfo.exists())
                            einfo.delete();
                        einfo.createNewFile();
                        FileOutputStream fos = null;
                        boolean written = false;
                        try {
                            fos = new FileOutputStream(file);
                        } catch (Throwable _ex) {
                        }
                        try {
                            // The body is everything after the length field; the length read above
                            // is only stored in the etag.
                            byte[] bytedata = new byte[msg.length - mi2];
                            System.arraycopy(msg, mi2, bytedata, 0, bytedata.length);
                            fos.write(bytedata);
                            fos.flush();
                            written = true;
                        } catch (Throwable throwable) {}
                        FileUtil.syncAndClose(fos);
                        fos = null;
                        // If the file could not be opened or written, no etag is written and the
                        // request is reset.
                        if (!written) {
                            this.tableManager.resetPending(appendNull, this);
                            continue;
                        }
                        try {
                            fos = new FileOutputStream(einfo);
                        } catch (Throwable _ex) {
                        }
                        try {
                            // The etag is 12 bytes, the 8-byte time followed by the 4-byte length.
                            byte[] profiletmp = ByteCodec.encodeLong(profileacDate);
                            byte[] fileLen = ByteCodec.encodeInt(profileacLen);
                            fos.write(profiletmp);
                            fos.write(fileLen);
                            fos.flush();
                        } catch (Throwable throwable) {}
                        FileUtil.syncAndClose(fos);
                        // Clears this file from the author's pending set; other code decides when
                        // the held message can be drawn.
                        this.tableManager.removePending(appendNull, cacheFolder, this);
                    }
                    continue;
                }
                // Unknown ids are logged and dropped; their bytes are already consumed and their
                // sequence number has been recorded.
                System.out.println("What is this? msgID=" + msgID);
                continue;
            }
            // Reached when a general frame is not yet complete; the partial frame stays in the
            // buffer.
            break;
        }
    }

    /**
     * True only when file's canonical path lies strictly inside base's; the path equal to base
     * counts as outside, and any IOException gives false.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so a sibling sharing a prefix is not accepted: with base
            // /a/b, /a/bc fails the test while /a/b/c passes.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return !filePath.equals(basePath) && filePath.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Removes length bytes from the front by moving the rest down; with 20 buffered bytes,
     * discarding 15 leaves 5 at the start. A length of zero, a negative length or one above the
     * array size is ignored, and one above bufferPos throws, which ends run.
     */
    private void discardBytes(int length) throws Exception {
        if (length <= 0 || length > this.buffer.length)
            return;
        if (this.bufferPos < length)
            throw new Exception("bpos<st");
        this.bufferPos -= length;
        System.arraycopy(this.buffer, length, this.buffer, 0, this.bufferPos);
    }

    /**
     * Draws a chat message this client sent, once the server has acknowledged it, from the payload
     * kept in the sent queue. The payload holds an optional table number, the author, a skipped
     * byte, a message number, a block count, two skipped bytes and length-prefixed blocks; each
     * block is decoded inline here rather than through MessageBlock.parse. With true as the last
     * argument the message goes to the session's active layer, and with false to the chat history
     * of the table named in the payload.
     */
    private void showChatRecord(Packet msg, long time, short receivedNo, boolean isFright) {
        byte[] msg2 = msg.payload;
        int cfl = 0;
        short msgNo;
        int mi = 0;
        int[] resp = new int[1];
        DoudizhuTable ddzt = null;
        // Table chat payloads carry a table number before the author, so strings start at offset 2
        // instead of 0.
        if (!isFright) {
            cfl = 2;
            short tableNum = ByteCodec.decodeShort(msg2, 0);
            ddzt = this.tableManager.findTable(tableNum);
        }
        String author = ByteCodec.decodeUtf8Prefixed(msg2, cfl, resp);
        mi = cfl + resp[0];
        mi++;
        msgNo = ByteCodec.decodeShort(msg2, mi);
        mi += 2;
        // A message number that differs from the acknowledged one is only logged; drawing
        // continues.
        if (msgNo != receivedNo)
            System.out.println("error!");
        short size = ByteCodec.decodeShort(msg2, mi);
        mi += 2;
        mi += 2;
        byte[][] cdAs = new byte[size][];
        for (int i = 0; i < size; i++) {
            short addLen = ByteCodec.decodeShort(msg2, mi);
            mi += 2;
            cdAs[i] = new byte[addLen];
            System.arraycopy(msg2, mi, cdAs[i], 0, cdAs[i].length);
            mi = mi + cdAs[i].length;
        }
        // The header line is a small brown time stamp taken from the acknowledgement, then the
        // author name in a larger dark red.
        TextStyle textInfo = new TextStyle(ChatLayout.textSize);
        textInfo.foreColor = new ArgbColor(128, 64, 0);
        textInfo.fontSize = 10;
        FontTable.clampFont(textInfo);
        TextInputMessage cMessage;
        if (isFright)
            cMessage = new TextInputMessage(this.tableManager.session.activeLayer, -1, 1, 0);
        else
            cMessage = new TextInputMessage(ddzt.chatHistory, -1, 1, 0);
        TextInputMessage.appendText(cMessage, TT365.formatTime(time, false) + "  ", textInfo);
        cMessage.lastTime = time;
        textInfo = new TextStyle(ChatLayout.textSize);
        textInfo.foreColor = new ArgbColor(128, 0, 0);
        textInfo.fontSize = 12;
        FontTable.clampFont(textInfo);
        TextInputMessage.appendText(cMessage, author + ": ", textInfo);
        // The header keeps the author's timestamp from the manager and the author name for later
        // lookups.
        cMessage.startTime = this.tableManager.getTimestamp(author);
        cMessage.text = author;
        if (isFright) {
            this.tableManager.session.activeLayer.insertElement(cMessage, false);
        } else if (ddzt != null) {
            ddzt.chatHistory.insertElement(cMessage, false);
        }
        for (int i = 0; i < size; i++) {
            byte[] al = cdAs[i];
            byte alID = al[0];
            // Profile, link and contact blocks share one layout: type byte, font name, short size,
            // bold, italic and underline bytes, foreground and background colours as ints, a short
            // ascent offset and the text.
            if (alID == MessageBlock.TYPE_PROFILE) {
                TextStyle ssi = new TextStyle(ChatLayout.textSize);
                mi = 1;
                ssi.fontName = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                ssi.fontSize = ByteCodec.decodeShort(al, mi);
                mi += 2;
                ssi.bold = al[mi];
                mi++;
                ssi.italic = al[mi];
                mi++;
                ssi.underline = al[mi];
                mi++;
                int colS1 = ByteCodec.decodeInt(al, mi);
                mi += 4;
                int colS0 = ByteCodec.decodeInt(al, mi);
                mi += 4;
                ssi.ascentOffset = ByteCodec.decodeShort(al, mi);
                mi += 2;
                ssi.foreColor = new ArgbColor(colS1, false);
                ssi.backColor = new ArgbColor(colS0, false);
                String nc = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                FontTable.clampFont(ssi);
                if (isFright)
                    this.tableManager.session.activeLayer.appendText(nc, ssi, false);
                else if (ddzt != null)
                    ddzt.chatHistory.appendText(nc, ssi, false);
            } else if (alID == MessageBlock.TYPE_LINK) {
                TextStyle ssi = new TextStyle(ChatLayout.textSize);
                mi = 1;
                ssi.fontName = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                ssi.fontSize = ByteCodec.decodeShort(al, mi);
                mi += 2;
                ssi.bold = al[mi];
                mi++;
                ssi.italic = al[mi];
                mi++;
                ssi.underline = al[mi];
                mi++;
                int colS1 = ByteCodec.decodeInt(al, mi);
                mi += 4;
                int colS0 = ByteCodec.decodeInt(al, mi);
                mi += 4;
                ssi.ascentOffset = ByteCodec.decodeShort(al, mi);
                mi += 2;
                ssi.foreColor = new ArgbColor(colS1, false);
                ssi.backColor = new ArgbColor(colS0, false);
                String nc = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                FontTable.clampFont(ssi);
                LinkPacket cchl1 = new LinkPacket();
                cchl1.label = nc;
                cchl1.info = ssi;
                if (isFright) {
                    LinkItem ppic = new LinkItem(cchl1, this.tableManager.session.activeLayer, 0);
                    ppic.bounds = ppic.measure();
                    this.tableManager.session.activeLayer.insertElement(ppic, false);
                } else if (ddzt != null) {
                    LinkItem ppic = new LinkItem(cchl1, ddzt.chatHistory, 0);
                    ppic.bounds = ppic.measure();
                    ddzt.chatHistory.insertElement(ppic, false);
                }
            } else if (alID == MessageBlock.TYPE_CONTACT) {
                TextStyle ssi = new TextStyle(ChatLayout.textSize);
                mi = 1;
                ssi.fontName = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                ssi.fontSize = ByteCodec.decodeShort(al, mi);
                mi += 2;
                ssi.bold = al[mi];
                mi++;
                ssi.italic = al[mi];
                mi++;
                ssi.underline = al[mi];
                mi++;
                int colS1 = ByteCodec.decodeInt(al, mi);
                mi += 4;
                int colS0 = ByteCodec.decodeInt(al, mi);
                mi += 4;
                ssi.ascentOffset = ByteCodec.decodeShort(al, mi);
                mi += 2;
                ssi.foreColor = new ArgbColor(colS1, false);
                ssi.backColor = new ArgbColor(colS0, false);
                String nc = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                FontTable.clampFont(ssi);
                ContactPacket cnctr1 = new ContactPacket();
                cnctr1.label = nc;
                cnctr1.info = ssi;
                if (isFright) {
                    CallItem ctto = new CallItem(cnctr1, this.tableManager.session.activeLayer, 0);
                    ctto.bounds = ctto.measure();
                    this.tableManager.session.activeLayer.insertElement(ctto, false);
                } else if (ddzt != null) {
                    CallItem ctto = new CallItem(cnctr1, ddzt.chatHistory, 0);
                    ctto.bounds = ctto.measure();
                    ddzt.chatHistory.insertElement(ctto, false);
                }
            } else if (alID == MessageBlock.TYPE_COMMAND) {
                // Command blocks skip the type byte and two more, then a string, and use the short
                // that follows as the emoticon number; the shared emoticon image is loaded on
                // first use.
                mi = 3;
                ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                short ati = ByteCodec.decodeShort(al, mi);
                CommandPacket ati2 = new CommandPacket(ati);
                if (ChatManager.emoticonImage == null)
                    ChatManager.loadEmoticonImage();
                ati2.attachment = ChatManager.emoticonImage;
                ati2.priority = ChatLayout.lineHeight;
                ati2.channel = ChatLayout.lineHeight;
                if (isFright) {
                    this.tableManager.session.activeLayer.insertElement(ati2, false);
                } else if (ddzt != null) {
                    ddzt.chatHistory.insertElement(ati2, false);
                }
            } else if (alID == MessageBlock.TYPE_FILE_ELEMENT) {
                // File elements sent by this client are loaded from biaoqsDir using the second
                // string in the block, not from the download cache used by handleChatLog.
                mi = 3;
                String fileName = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                mi += resp[0];
                fileName = ByteCodec.decodeUtf8Prefixed(al, mi, resp);
                File file = new File(TT365.biaoqsDir, fileName);
                FileElement fm = new FileElement();
                fm.header = FrameCursor.load(file);
                fm.widthHint = fm.header.frames.width;
                fm.heightHint = fm.header.frames.height;
                if (isFright)
                    this.tableManager.session.activeLayer.insertElement(fm, false);
                else if (ddzt != null)
                    ddzt.chatHistory.insertElement(fm, false);
            } else if (alID == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (alID == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }
        // A PlainMessage closes the entry, the view is marked for scrolling, and then the session
        // or the table is refreshed.
        PlainMessage line = new PlainMessage();
        if (isFright) {
            this.tableManager.session.activeLayer.insertElement(line, false);
            this.tableManager.session.activeLayer.scrollDirty = true;
            this.tableManager.session.setDirty(false);
        } else if (ddzt != null) {
            ddzt.chatHistory.insertElement(line, false);
            ddzt.chatHistory.scrollDirty = true;
            ddzt.onCountdown(false);
        }
    }

    /**
     * Parses one player record, caches it, and spreads it into the lobby seats and into any open
     * tables that show this player. Payload order: name, timestamp, member tag, title, score,
     * wins, losses, index, a list of table numbers with a matching list of seat bytes, a list of
     * marks, the main table and seat, a level byte, status, playing, and latitude and longitude
     * strings with one-byte lengths. Any exception is printed and the rest of the update is
     * skipped.
     */
    private void handlePlayerInfo(byte[] msg) {
        Book plr;
        String name, member;
        short index;
        byte seat, charP2;
        short[] tableNumbers;
        byte[] seatNumbers;
        try {
            int[] resp = new int[1];
            name = ByteCodec.decodeUtf8Prefixed(msg, 0, resp);
            int mi = 0 + resp[0];
            long timeStamp = ByteCodec.decodeLong(msg, mi);
            mi += 8;
            member = ByteCodec.decodeUtf8Prefixed(msg, mi, resp);
            mi += resp[0];
            String title = ByteCodec.decodeUtf8Prefixed(msg, mi, resp);
            mi += resp[0];
            int score = ByteCodec.decodeInt(msg, mi);
            mi += 4;
            int wins = ByteCodec.decodeInt(msg, mi);
            mi += 4;
            int losses = ByteCodec.decodeInt(msg, mi);
            mi += 4;
            // The percentage stays 100 unless there are losses: 3 wins and 1 loss give 75, 5 wins
            // and none give 100, and no games give 100.
            byte winPercent = 100;
            int gamesPlayed = wins + losses;
            if (gamesPlayed > 0)
                if (losses != 0)
                    winPercent = (byte) (wins * 100 / gamesPlayed);
            plr = new Book(name, member, title, score, wins, losses, winPercent);
            plr.timestamp = timeStamp;
            plr.index = ByteCodec.decodeShort(msg, mi);
            mi += 2;
            short placeCount = ByteCodec.decodeShort(msg, mi);
            mi += 2;
            tableNumbers = new short[placeCount];
            seatNumbers = new byte[placeCount];
            if (placeCount > 0) {
                for (int i = 0; i < tableNumbers.length; i++) {
                    tableNumbers[i] = ByteCodec.decodeShort(msg, mi);
                    mi += 2;
                }
                // Seat bytes follow all the table numbers as one block, so 2 places take 4 bytes
                // of tables and then 2 bytes of seats.
                System.arraycopy(msg, mi, seatNumbers, 0, placeCount);
                mi += placeCount;
            }
            short markCount = ByteCodec.decodeShort(msg, mi);
            mi += 2;
            short[] markTabs2 = new short[markCount];
            for (int i = 0; i < markTabs2.length; i++) {
                markTabs2[i] = ByteCodec.decodeShort(msg, mi);
                mi = mi + 2;
            }
            // The main table and seat come after the lists; a negative table number means no main
            // seat.
            index = ByteCodec.decodeShort(msg, mi);
            mi += 2;
            seat = msg[mi];
            mi++;
            charP2 = msg[mi];
            mi++;
            byte status = msg[mi];
            mi++;
            byte playing = msg[mi];
            mi++;
            // The cached status is forced into 1 or 2, with anything else becoming 2; the seat
            // cells below receive the raw byte.
            plr.status = status;
            if (plr.status <= 0 || plr.status > 2)
                plr.status = 2;
            plr.playing = playing;
            byte latLen = msg[mi];
            mi++;
            // Coordinates are decoded with the default charset; empty strings become "-1.0" so the
            // distance check sees them as unknown.
            plr.latitude = new String(msg, mi, latLen);
            mi = mi + latLen;
            byte lonLen = msg[mi];
            mi++;
            plr.longitude = new String(msg, mi, lonLen);
            if (plr.latitude == null || plr.latitude.equals(""))
                plr.latitude = "-1.0";
            if (plr.longitude == null || plr.longitude.equals(""))
                plr.longitude = "-1.0";
            // The main seat is registered first, then every listed place, then every mark.
            if (index >= 0)
                Book.addPage(plr, index, seat);
            for (int i = 0; i < tableNumbers.length; i++)
                Book.addPage(plr, tableNumbers[i], seatNumbers[i]);
            for (int i = 0; i < markTabs2.length; i++)
                Book.addMark(plr, markTabs2[i]);
            // Distance is -1 when either side's position is unknown or a coordinate string starts
            // with "-", 0 for this client's own record, and otherwise the metres from GeoUtils,
            // with negative results and parse failures both stored as -1.
            if (TT365.latitude < 0.0D || (TT365.longitude < 0.0D || (plr.latitude.startsWith("-") || plr.longitude.startsWith("-")))) {
                plr.distance = -1;
            } else if (name.equals(TT365.currentName)) {
                plr.distance = 0;
            } else {
                try {
                    double latt = Double.parseDouble(plr.latitude);
                    double lonn = Double.parseDouble(plr.longitude);
                    int meters = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, latt, lonn);
                    if (meters < 0)
                        meters = -1;
                    plr.distance = meters;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    plr.distance = -1;
                }
            }
            // The record is cached before the session check, so it is stored even when no lobby
            // session exists.
            this.tableManager.cacheInfo(plr);
            BoardView board = this.tableManager.session;
            if (board == null)
                return;
            // Listed places are written into the lobby cells with level 2, and only for table
            // numbers below tableCount and seats 0 to 2; a member tag of "PC" sets the seat flag.
            for (int j = 0; j < tableNumbers.length; j++) {
                if (tableNumbers[j] >= 0 && tableNumbers[j] < this.tableManager.tableCount && seatNumbers[j] >= 0 && seatNumbers[j] < 3) {
                    synchronized (this.tableManager.session) {
                        this.tableManager.session.cells[tableNumbers[j]].targets[seatNumbers[j]] = plr.index;
                        this.tableManager.session.cells[tableNumbers[j]].levels[seatNumbers[j]] = 2;
                        this.tableManager.session.cells[tableNumbers[j]].counts[seatNumbers[j]] = status;
                        if (member != null && member.equals("PC")) {
                            this.tableManager.session.cells[tableNumbers[j]].flags[seatNumbers[j]] = true;
                        } else {
                            this.tableManager.session.cells[tableNumbers[j]].flags[seatNumbers[j]] = false;
                        }
                    }
                }
            }
            // The main seat is written the same way but with the level byte from the record
            // instead of 2.
            if (index >= 0 && index < this.tableManager.tableCount && seat >= 0 && seat < 3) {
                synchronized (this.tableManager.session) {
                    this.tableManager.session.cells[index].targets[seat] = plr.index;
                    this.tableManager.session.cells[index].levels[seat] = charP2;
                    this.tableManager.session.cells[index].counts[seat] = status;
                    if (member != null && member.equals("PC")) {
                        this.tableManager.session.cells[index].flags[seat] = true;
                    } else {
                        this.tableManager.session.cells[index].flags[seat] = false;
                    }
                }
            }
            ListItem selectedPage = TT365View.getSelectedPanel();
            boolean closing = this.connection.closing;
            // While the connection is closing, each player's title is added to the left panel
            // list, which is redrawn only when the seat panel is selected, vibrate is on or
            // panelMode is 2, and no panel is open.
            if (closing) {
                try {
                    if (this.tableManager.session != null && this.tableManager.session.leftPanelHandler != null) {
                        this.tableManager.session.leftPanelHandler.listData.add(plr.title);
                        if (selectedPage != null && selectedPage == this.tableManager.session.seatPanel && ((this.tableManager.vibrate || this.tableManager.session.panelMode == 2) && !this.tableManager.session.hasOpenPanel())) {
                            this.tableManager.session.leftPanelHandler.redraw();
                            this.tableManager.session.flushPopups();
                        }
                    }
                } catch (Throwable abc) {
                }
            }
            // Works out for each table how much refresh this player needs, holding the tables
            // list's lock.
            synchronized (this.tableManager.tables) {
                for (int k = 0; k < this.tableManager.tables.size(); k++) {
                    DoudizhuTable ddzt = (DoudizhuTable)this.tableManager.tables.get(k);
                    if (ddzt != null) {
                        boolean seated = false;
                        // 2: seated at or watching the table, 1: only listed in its panel
                        int refresh = 0;
                        for (int j = 0; j < 3; j++) {
                            // A seat with this index and no title yet takes the name, which counts
                            // as the stronger refresh.
                            if (ddzt.players[j].index == plr.index && (ddzt.players[j].title == null || ddzt.players[j].title.equals(""))) {
                                ddzt.players[j].title = name;
                                seated = true;
                                refresh = 2;
                                break;
                            }
                        }
                        // The table's chatMessages list holds user indexes as strings; finding
                        // this player there also asks for the stronger refresh.
                        if (!seated) {
                            for (int m = 0, count = ddzt.chatMessages.size(); m < count; m++) {
                                String name2 = (String)ddzt.chatMessages.get(m);
                                if (name2 != null && name2.equals(String.valueOf(plr.index))) {
                                    refresh = 2;
                                    break;
                                }
                            }
                        }
                        // A title already in the hand view's list only asks for a redraw of that
                        // view.
                        try {
                            if (ddzt.handView != null && (ddzt.handView.listData.contains(plr.title) && refresh == 0))
                                refresh = 1;
                        } catch (Throwable abc) {
                        }
                        // Nothing is refreshed unless this table's page is the selected panel;
                        // level 1 redraws only in full-screen mode or autoPlayMode 2 and only when
                        // the table is not loading.
                        if (refresh > 0 && selectedPage != null && selectedPage == ddzt.currentPage) {
                            if (refresh == 2) {
                                TT365.isCurrentMark(ddzt);
                            } else if (ddzt.fullScreenMode || ddzt.autoPlayMode == 2) {
                                if (!ddzt.isLoading()) {
                                    ddzt.handView.redraw();
                                    ddzt.flushPanels();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether an incoming chat message can be drawn now or must wait for attached files.
     * Each file element is compared with the etag cached under dirTemp; files that are missing or
     * differ are collected into one pending record and requested with a type 64 packet each. A
     * message needing no files is drawn at once when the manager's queue is empty, and queued
     * otherwise.
     */
    private void requestMissingFiles(byte[] msg, short receivedNo, boolean isFright) {
        byte[] msg2 = msg;
        int cfl = 0;
        int[] resp = new int[1];
        if (!isFright) {
            cfl = 2;
            short tableNum = ByteCodec.decodeShort(msg, 0);
            // Table messages start with a table number, so the author string is read from offset
            // 2.
            this.tableManager.findTable(tableNum);
        }
        String author = ByteCodec.decodeUtf8Prefixed(msg, cfl, resp);
        int mi = cfl + resp[0];
        // The 8-byte send time is skipped; handleChatLog reads it when the message is drawn.
        mi += 8;
        short size = ByteCodec.decodeShort(msg, mi);
        mi += 2;
        mi += 2;
        byte[][] cdAs = new byte[size][];
        for (int i = 0; i < size; i++) {
            short eLen = ByteCodec.decodeShort(msg2, mi);
            mi += 2;
            cdAs[i] = new byte[eLen];
            System.arraycopy(msg2, mi, cdAs[i], 0, cdAs[i].length);
            mi = mi + cdAs[i].length;
        }
        com.tt365.util.Packet cr = null;
        boolean requestFile = false;
        for (int i = 0; i < size; i++) {
            byte[] cd = cdAs[i];
            byte cdID = cd[0];
            // Only file-element blocks are examined here; the other kinds need nothing downloaded
            // before drawing.
            if (cdID != MessageBlock.TYPE_PROFILE && cdID != MessageBlock.TYPE_COMMAND && cdID == MessageBlock.TYPE_FILE_ELEMENT) {
                // After the type byte and two more bytes and a skipped string come the file name,
                // an 8-byte time and a 4-byte length, the values the etag must match.
                mi = 3;
                ByteCodec.decodeUtf8Prefixed(cd, mi, resp);
                mi += resp[0];
                String fileName = ByteCodec.decodeUtf8Prefixed(cd, mi, resp);
                mi += resp[0];
                long timeStamp = ByteCodec.decodeLong(cd, mi);
                mi += 8;
                int fileLen = ByteCodec.decodeInt(cd, mi);
                File folder = new File(TT365.dirTemp, "" + this.tableManager.getTimestamp(author));
                boolean canRequest;
                // request the file unless the cached copy carries the same etag
                if (folder.exists() && folder.isDirectory()) {
                    if (!new File(folder, fileName).exists()) {
                        canRequest = true;
                    } else {
                        folder = new File(folder, fileName + "_");
                        if (folder.exists() && folder.isDirectory()) {
                            File einfo = new File(folder, "etag");
                            // The etag must hold at least 12 bytes; only a stored time and length
                            // equal to the block's suppress the request.
                            if (einfo.exists() && einfo.isFile() && einfo.length() >= 12L) {
                                canRequest = true;
                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(einfo);
                                    byte[] pearly = new byte[12];
                                    fis.read(pearly);
                                    long profileTime = ByteCodec.decodeLong(pearly, 0);
                                    int profileLen = ByteCodec.decodeInt(pearly, 8);
                                    if (profileTime == timeStamp && profileLen == fileLen)
                                        canRequest = false;
                                } catch (Throwable throwable) {}
                                FileUtil.syncAndClose(fis);
                            } else {
                                canRequest = true;
                            }
                        } else {
                            canRequest = true;
                        }
                    }
                } else {
                    canRequest = true;
                }
                if (canRequest) {
                    // One pending record is built per message and holds the raw payload, the
                    // sequence number and the flag, so the message can be drawn once its files
                    // arrive.
                    if (cr == null) {
                        cr = new com.tt365.util.Packet();
                        cr.name = author;
                        cr.data = msg2;
                        cr.code = receivedNo;
                        cr.valid = isFright;
                    }
                    boolean listed = false;
                    // A file that appears twice in one message is requested only once.
                    for (int k = 0; k < cr.items.size(); k++) {
                        if (((String)cr.items.get(k)).equals(fileName)) {
                            listed = true;
                            break;
                        }
                    }
                    if (!listed)
                        cr.items.add(fileName);
                    requestFile = true;
                }
            }
        }
        System.out.println("asking=" + requestFile);
        if (!requestFile) {
            int susz = this.tableManager.getQueueSize();
            System.out.println("sussz=" + susz);
            // When other messages are already waiting, this one is queued behind them instead of
            // being drawn ahead of them.
            if (susz <= 0) {
                handleChatLog(msg2, isFright);
            } else {
                com.tt365.util.Packet msgi1 = new com.tt365.util.Packet();
                msgi1.name = author;
                msgi1.data = msg2;
                msgi1.code = receivedNo;
                msgi1.valid = isFright;
                this.tableManager.enqueue(msgi1);
            }
        } else {
            // The pending record is queued before the requests go out, so a fast 65 reply finds
            // it.
            this.tableManager.enqueue(cr);
            for (int i = 0; i < cr.items.size(); i++) {
                String string = (String)cr.items.get(i);
                Packet msgi1 = new Packet();
                msgi1.type = 64;
                // Request payload: the author name, the file name and this client's name, each
                // length-prefixed.
                byte[] appleName = ByteCodec.encodeUtf8Prefixed(author);
                byte[] dorName = ByteCodec.encodeUtf8Prefixed(string);
                byte[] applePayload = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                msgi1.payload = new byte[appleName.length + dorName.length + applePayload.length];
                int acIndex = 0;
                System.arraycopy(appleName, 0, msgi1.payload, acIndex, appleName.length);
                acIndex += appleName.length;
                System.arraycopy(dorName, 0, msgi1.payload, acIndex, dorName.length);
                acIndex = acIndex + dorName.length;
                System.arraycopy(applePayload, 0, msgi1.payload, acIndex, applePayload.length);
                this.tableManager.onPacket(msgi1);
            }
        }
    }

    /**
     * Reads a big-endian signed short from the buffer: bytes 0x01 and 0x2C give 300. It returns -1
     * when fewer than offset plus two bytes are buffered.
     */
    private short readShort(int mi) {
        if (this.bufferPos >= mi + 2) {
            short rsm = (short)((this.buffer[mi + 0] << 8) + (0xFF & this.buffer[mi + 1]));
            return rsm;
        }
        return -1;
    }

    /**
     * Marks this reader stopped; only if it is still the connection's reader does it set
     * contextStep 6 under the manager's lock and wake threads waiting on the connection.
     * Exceptions are printed rather than passed on.
     */
    private void closeConnection() {
        Log.i("KKK", "PL close()! stop=" + this.stopped + ", this=" + this);
        synchronized (this) {
            if (!this.stopped)
                this.stopped = true;
        }
        try {
            if (this == this.connection.reader) {
                Log.i("KKK", "to set psender.contextStep=6!");
                synchronized (this.tableManager.lock) {
                    this.connection.contextStep = 6;
                }
                synchronized (this.connection) {
                    this.connection.notify();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Handles the server's echo of a chat message this client sent. The payload holds the original
     * type, 17 or 19; for 19 two more bytes are skipped; then one byte, the message number, the
     * number the sent copy was stored with, and an 8-byte time. Other types are ignored.
     */
    private void handleMessageAck(byte[] msg) {
        byte[] msg2 = msg;
        int mi = 0;
        byte isFright = msg[0];
        mi++;
        if (isFright != 17 && isFright != 19)
            return;
        if (isFright == 19)
            mi += 2;
        mi++;
        short receivedNo = ByteCodec.decodeShort(msg2, mi);
        mi += 2;
        short rndNo = ByteCodec.decodeShort(msg2, mi);
        mi += 2;
        long timeStamp = ByteCodec.decodeLong(msg2, mi);
        try {
            // Packets outside the window from rndNo to rndNo plus 10000 are dropped from the head.
            // With rndNo 40, a head of 38 is removed; a 40 of type 17 or 19 is removed and drawn;
            // any other head in the window is logged and the scan stops.
            while (true) {
                synchronized (this.connection.sent) {
                    if (this.connection.sent.isEmpty())
                        return;
                    Packet cInfo = (Packet)this.connection.sent.firstElement();
                    if (cInfo.retryCount >= rndNo && cInfo.retryCount <= rndNo + 10000) {
                        if (cInfo.type == 17 && cInfo.retryCount == rndNo) {
                            this.connection.sent.removeElementAt(0);
                            // Type 17 copies are drawn in the session's active layer and type 19
                            // copies in their table's chat history, using the time from the
                            // acknowledgement.
                            showChatRecord(cInfo, timeStamp, receivedNo, true);
                            if (TT365.soundEnabled)
                                TT365.recordEventSecondary(R.raw.bird1);
                            return;
                        }
                        if (cInfo.type == 19 && cInfo.retryCount == rndNo) {
                            this.connection.sent.removeElementAt(0);
                            showChatRecord(cInfo, timeStamp, receivedNo, false);
                            if (TT365.soundEnabled)
                                TT365.recordEventSecondary(R.raw.bird1);
                            return;
                        }
                        System.out.println("error, msgi.id=" + cInfo.type + ", msgi.bkpSendMsgno=" + cInfo.retryCount);
                        return;
                    }
                    this.connection.sent.removeElementAt(0);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a received chat message with the same layout as requestMissingFiles: an optional table
     * number, the author, an 8-byte time, a block count, two skipped bytes and length-prefixed
     * blocks. Blocks are decoded by MessageBlock.parse. With true the message goes to the
     * session's active layer, and with false to the named table's chat history, which is then
     * skipped if the table number is unknown.
     */
    public final void handleChatLog(byte[] msg, boolean isFright) {
        int cfl = 0;
        int[] resp = new int[1];
        DoudizhuTable ddzt = null;
        if (!isFright) {
            cfl = 2;
            short tableNum = ByteCodec.decodeShort(msg, 0);
            ddzt = this.tableManager.findTable(tableNum);
        }
        String author = ByteCodec.decodeUtf8Prefixed(msg, cfl, resp);
        int mi = cfl + resp[0];
        long timeStamp = ByteCodec.decodeLong(msg, mi);
        mi += 8;
        short size = ByteCodec.decodeShort(msg, mi);
        mi += 2;
        mi += 2;
        byte[][] cdAs = new byte[size][];
        for (int i = 0; i < size; i++) {
            short eLen = ByteCodec.decodeShort(msg, mi);
            mi += 2;
            cdAs[i] = new byte[eLen];
            System.arraycopy(msg, mi, cdAs[i], 0, cdAs[i].length);
            mi = mi + cdAs[i].length;
        }
        TextStyle textInfo = new TextStyle(ChatLayout.textSize);
        textInfo.foreColor = new ArgbColor(128, 64, 0);
        textInfo.fontSize = 10;
        FontTable.clampFont(textInfo);
        TextInputMessage cMessage;
        if (isFright)
            cMessage = new TextInputMessage(this.tableManager.session.activeLayer, -1, 1, 0);
        else
            cMessage = new TextInputMessage(ddzt.chatHistory, -1, 1, 0);
        TextInputMessage.appendText(cMessage, TT365.formatTime(timeStamp, false) + "  ", textInfo);
        cMessage.lastTime = timeStamp;
        textInfo = new TextStyle(ChatLayout.textSize);
        textInfo.foreColor = new ArgbColor(128, 0, 0);
        textInfo.fontSize = 12;
        FontTable.clampFont(textInfo);
        TextInputMessage.appendText(cMessage, author + ": ", textInfo);
        cMessage.startTime = this.tableManager.getTimestamp(author);
        cMessage.text = author;
        if (isFright) {
            this.tableManager.session.activeLayer.insertElement(cMessage, false);
        } else if (ddzt != null) {
            ddzt.chatHistory.insertElement(cMessage, false);
        }
        for (int i = 0; i < size; i++) {
            byte[] al = cdAs[i];
            // Each block is parsed into a typed object and cast according to its kind; kinds not
            // handled below draw nothing.
            MessageBlock shajia = MessageBlock.parse(al);
            if (shajia.kind == MessageBlock.TYPE_PROFILE) {
                ProfilePacket ssi2 = (ProfilePacket)shajia;
                if (isFright)
                    this.tableManager.session.activeLayer.appendText(ssi2.nickname, ssi2.profile, false);
                else if (ddzt != null)
                    ddzt.chatHistory.appendText(ssi2.nickname, ssi2.profile, false);
            } else if (shajia.kind == MessageBlock.TYPE_LINK) {
                LinkPacket cchl1 = (LinkPacket)shajia;
                if (isFright) {
                    LinkItem ppic = new LinkItem(cchl1, this.tableManager.session.activeLayer, 0);
                    ppic.bounds = ppic.measure();
                    this.tableManager.session.activeLayer.insertElement(ppic, false);
                } else if (ddzt != null) {
                    LinkItem ppic = new LinkItem(cchl1, ddzt.chatHistory, 0);
                    ppic.bounds = ppic.measure();
                    ddzt.chatHistory.insertElement(ppic, false);
                }
            } else if (shajia.kind == MessageBlock.TYPE_CONTACT) {
                ContactPacket cnctr1 = (ContactPacket)shajia;
                if (isFright) {
                    CallItem ctto = new CallItem(cnctr1, this.tableManager.session.activeLayer, 0);
                    ctto.bounds = ctto.measure();
                    this.tableManager.session.activeLayer.insertElement(ctto, false);
                } else if (ddzt != null) {
                    CallItem ctto = new CallItem(cnctr1, ddzt.chatHistory, 0);
                    ctto.bounds = ctto.measure();
                    ddzt.chatHistory.insertElement(ctto, false);
                }
            } else if (shajia.kind == MessageBlock.TYPE_COMMAND) {
                CommandPacket ati = (CommandPacket)shajia;
                if (ChatManager.emoticonImage == null)
                    ChatManager.loadEmoticonImage();
                ati.attachment = ChatManager.emoticonImage;
                ati.priority = ChatLayout.lineHeight;
                ati.channel = ChatLayout.lineHeight;
                if (isFright) {
                    this.tableManager.session.activeLayer.insertElement(ati, false);
                } else if (ddzt != null) {
                    ddzt.chatHistory.insertElement(ati, false);
                }
            } else if (shajia.kind == MessageBlock.TYPE_FILE_ELEMENT) {
                FileElement fm = (FileElement)shajia;
                // Received files are read from the same dirTemp folder, named after the author's
                // timestamp, where the 65 branch stores them.
                File folder = new File(TT365.dirTemp, "" + this.tableManager.getTimestamp(author));
                fm.header = FrameCursor.load(new File(folder, fm.fileName));
                fm.widthHint = fm.header.frames.width;
                fm.heightHint = fm.header.frames.height;
                if (isFright)
                    this.tableManager.session.activeLayer.insertElement(fm, false);
                else if (ddzt != null)
                    ddzt.chatHistory.insertElement(fm, false);
            } else if (shajia.kind == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (shajia.kind == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }
        PlainMessage line = new PlainMessage();
        if (isFright) {
            this.tableManager.session.activeLayer.insertElement(line, false);
            // Unlike showChatRecord, scrolling is requested only when the layer has not disabled
            // it, the session refresh needs showHints, and the table's countdown needs acceptChat.
            if (!this.tableManager.session.activeLayer.scrollDisabled)
                this.tableManager.session.activeLayer.scrollDirty = true;
            if (this.tableManager.showHints)
                this.tableManager.session.setDirty(false);
        } else if (ddzt != null) {
            ddzt.chatHistory.insertElement(line, false);
            if (!ddzt.chatHistory.scrollDisabled)
                ddzt.chatHistory.scrollDirty = true;
            if (ddzt.acceptChat)
                ddzt.onCountdown(false);
        }
    }

    /**
     * Reads into the free tail of the buffer, handing each batch of new bytes to processBuffer,
     * until stopped is set or anything is thrown; in every case it ends by calling
     * closeConnection.
     */
    @Override
    public final void run() {
        try {
            while (!this.stopped) {
                // A buffer with no free space throws instead of reading zero bytes, ending the
                // reader.
                int rcv = this.buffer.length - this.bufferPos;
                if (rcv <= 0)
                    throw new IOException("buff full, bpos=" + this.bufferPos + ", recvBuf.length=" + this.buffer.length);
                // Reads that return 0 are retried; end of stream throws, and the first read with
                // data breaks out to process it.
                for (; !this.stopped; ) {
                    int read = this.input.read(this.buffer, this.bufferPos, rcv);
                    if (read < 0)
                        throw new EOFException("socket close!");
                    if (read > 0)
                        this.bufferPos += read;
                    if (read > 0)
                        break;
                }
                // Frames left incomplete stay at the front of the buffer, so the next read appends
                // their remaining bytes.
                processBuffer();
                continue;
            }
        } catch (Throwable ex1) {
            System.out.println("PL, ex1=" + ex1.toString());
            ex1.printStackTrace();
        }
        Log.i("KKK", "so, ====================PL, the end=============");
        // Runs after a normal stop and after any exception, so the connection is always signalled
        // when this reader ends.
        closeConnection();
    }
}
