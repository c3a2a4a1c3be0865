/*
 * Reads a byte stream on its own thread, collects it in a growable buffer, and splits it into
 * frames that it dispatches by their first byte to the game manager, the table states, the session
 * board and the chat panes. run fills recvBuf and calls parseBuffer after each read; parseBuffer
 * loops until the bytes left no longer hold a whole frame and leaves them for the next read. The
 * connection thread's sent queue pkts0, its sessionId and several flags are shared with other
 * threads and are changed under that queue's lock or client.lock. Chat messages that carry file
 * elements go through requestFiles, which checks a per-sender cache, asks for each missing file
 * with a type 64 packet and parks the message; type 65 replies fill that cache, and handleMessage
 * renders a message. close2 marks the reader closed and wakes the connection thread.
 */
package com.tt365.game4;

import android.util.Log;

import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GeoUtils;
import com.tt365.LayoutPanel;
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

public final class PacketReader extends Thread {
    /**
     * Receives every outgoing packet through onPacket and supplies the table list, the user cache,
     * the pending file requests and the session board used by the handlers.
     */
    public GameManager client = null;
    /**
     * Connection whose sent queue, accepted sequence number and flags this reader reads and
     * writes; the type 4 handler sets it to null after closing it.
     */
    public ConnectionThread state = null;
    public InputStream inputStream = null;
    /**
     * Ends both run's read loop and parseBuffer's frame loop once set; several handlers and close2
     * set it.
     */
    public boolean closed = false;
    /**
     * Bytes [0, bpos) are received but not yet parsed. The array starts at 5120 bytes, is replaced
     * by a larger one when a frame needs more room, and never shrinks.
     */
    public byte recvBuf[] = new byte[5120];
    /**
     * Number of valid bytes at the front of recvBuf; consume lowers it and run raises it.
     */
    public int bpos = 0;
    /**
     * Set to 1 while a type 22 or 30 frame is being applied and back to 0 afterwards.
     */
    public int busy = 0;

    /**
     * Only stores the three references; reading begins when the thread is started and run
     * executes.
     */
    public PacketReader(GameManager game_manager, ConnectionThread connection_thread, InputStream is) {
        client = game_manager;
        state = connection_thread;
        inputStream = is;
    }

    /**
     * Each pass looks at recvBuf[0]. The tokens -128 and 51 are one byte and 52 is three bytes,
     * none with a length field; every other type is a frame of type, length, sequence number and
     * payload. When too few bytes are buffered the loop breaks so run can read more, and each
     * handled frame is removed with consume so the next one starts at index 0. An exception thrown
     * here, including one from a handler that does not catch its own, ends run.
     */
    private void parseBuffer() throws Exception {
        while (bpos > 0 && !closed) {
            // Compared as a signed Java byte, so -128 is the byte 0x80.
            byte c = recvBuf[0];
            // the server's -128 is answered with 127
            if (c == -128) {
                consume(1);
                PieceSlot mi1 = new PieceSlot();
                mi1.type = 127;
                client.onPacket(mi1);
                continue;
            }
            // Waits until all three bytes are buffered; p is the big-endian short in bytes 1 and
            // 2.
            if (c == 52) {
                if (bpos < 3)
                    break;
                short p = readShort(1);
                consume(3);
                // The warning flag is cleared under the same lock that other threads use for
                // pkts0.
                synchronized (state.pkts0) {
                    state.ackWarned = false;
                }
                // drop acknowledged messages from the sent queue
                try {
                    // Pops the head of pkts0 until it finds a packet of type 17 or 19, or one
                    // whose retryCount lies in (p, p + 10000]. With p = 100, heads numbered 99 and
                    // 100 are removed and 101 stops the loop. A type 17 or 19 head stops it
                    // whatever its number; those are removed only by a type 125 frame in
                    // handleAck. The lock is taken once per element, so other threads can add to
                    // the queue between removals.
                    while (true) {
                        synchronized (state.pkts0) {
                            if (state.pkts0.isEmpty())
                                break;
                            Packet msgi = (Packet) state.pkts0.firstElement();
                            if (msgi.type == 17 || msgi.type == 19 || (msgi.retryCount > p && msgi.retryCount <= p + 10000))
                                break;
                            state.pkts0.removeElementAt(0);
                        }
                    }
                } catch (Throwable ex2) {
                    ex2.printStackTrace();
                }
                continue;
            }
            // Answered with a type 52 packet that carries, as a two-byte short, the last sequence
            // number accepted by this reader.
            if (c == 51) {
                consume(1);
                Packet msgi = new Packet();
                msgi.type = 52;
                msgi.payload = ByteCodec.encodeShort(state.sessionId);
                client.onPacket(msgi);
                continue;
            }
            // frame: type(1) length(2) sequence number(2) payload
            if (bpos < 3)
                break;
            // The length counts only the payload; the 5 header bytes are added to it below. As a
            // signed short, a length field with its top bit set reads as negative and is rejected,
            // which ends run.
            int msgLength = readShort(1);
            if (msgLength < 0 || msgLength > 204800)
                throw new Exception((new StringBuilder()).append("msgID==MMS.Logined, msgL=").append(msgLength).toString());
            // Grows the buffer so one whole frame fits, keeping the bpos bytes already read. A
            // payload of 6000 bytes needs 6005, more than the initial 5120, so a 6005-byte array
            // replaces it.
            if (msgLength + 3 + 2 > recvBuf.length) {
                byte nb[] = new byte[msgLength + 3 + 2];
                System.arraycopy(recvBuf, 0, nb, 0, bpos);
                recvBuf = nb;
            }
            // The frame is still incomplete; its bytes stay at the front until the next read adds
            // the rest.
            if (msgLength + 3 + 2 > bpos)
                break;
            // The payload is copied out of recvBuf before consume shifts the buffer over it.
            short msgNo = readShort(3);
            byte msg[] = new byte[msgLength];
            System.arraycopy(recvBuf, 5, msg, 0, msgLength);
            int countValue = msgLength + 5;
            consume(countValue);
            // Any complete frame resets the reconnect counter, under the lock that guards it.
            synchronized (client.lock) {
                if (state.connectCount > 0)
                    state.connectCount = 0;
            }

            // Drops frames already seen: any msgNo at or below sessionId is skipped, except 1,
            // which is always taken and restarts the count. With sessionId 40, frames 12 and 40
            // are skipped, 41 is applied and becomes the new sessionId, and 1 is applied and sets
            // it to 1.
            if (msgNo != 1 && msgNo <= state.sessionId)
                continue;
            state.sessionId = msgNo;
            // The first two payload bytes select the table; the raw payload is passed on with
            // true, while the same two types replayed from the list inside a 22 or 30 frame are
            // passed with false. Frames for unknown tables are dropped.
            if (c == 78 || c == 80) {
                short tableId = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(tableId);
                if (room != null)
                    room.onMessage(c, msg, true);
                continue;
            }
            // Types 71 and 72 are wrapped in a Packet marked enabled and handed to the table named
            // by the first payload short.
            if (c == 71) {
                short seatID = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(seatID);
                if (room != null) {
                    Packet l = new Packet();
                    l.type = 71;
                    l.payload = msg;
                    l.enabled = true;
                    room.onPacket(l);
                }
                continue;
            }
            if (c == 72) {
                short f = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(f);
                if (room != null) {
                    Packet l = new Packet();
                    l.type = 72;
                    l.payload = msg;
                    l.enabled = true;
                    room.onPacket(l);
                }
                continue;
            }
            // Payload: table count short, own id short, one length byte, then that many title
            // bytes decoded with the platform charset. The counts and ids are stored on client and
            // firstLogin is set before the reset, table loading, session start and login-complete
            // calls run.
            if (c == 3) {
                short tableCount = ByteCodec.decodeShort(msg, 0);
                client.seatCount = tableCount;
                short seat = ByteCodec.decodeShort(msg, 2);
                client.userId = seat;
                client.seatId = client.currentTurn = seat;
                int userLen = msg[4];
                TT365.currentTitle = new String(msg, 5, userLen);
                state.firstLogin = true;
                client.resetState();
                TT365.mainView.resume();
                client.loadTables();
                TT365.startSession(client.serverAddress, client);
                TT365.clickState = 0;
                TT365.queueMessage(client.serverAddress);
                client.onLoginComplete();
                continue;
            }
            // Types 34, 36 and 38 share a five-byte payload of two shorts and one byte, packed
            // into a three-element short array with the byte sign-extended; 34 sets the slot with
            // mode 0, 36 with mode 1, and 38 clears it. Each handler catches its own failures, so
            // a short payload does not end the reader.
            if (c == 34) {
                System.out.println("It is Booked!");
                short w[] = new short[3];
                try {
                    w[0] = ByteCodec.decodeShort(msg, 0);
                    w[1] = ByteCodec.decodeShort(msg, 2);
                    w[2] = msg[4];
                    client.session.setSlot(w, 0, (byte) 1);
                } catch (Throwable throwable4) {
                    throwable4.printStackTrace();
                }
                continue;
            }
            if (c == 36) {
                short w[] = new short[3];
                try {
                    w[0] = ByteCodec.decodeShort(msg, 0);
                    w[1] = ByteCodec.decodeShort(msg, 2);
                    w[2] = msg[4];
                    client.session.setSlot(w, 1, (byte) 1);
                } catch (Throwable throwable5) {
                }
                continue;
            }
            if (c == 38) {
                short w[] = new short[3];
                try {
                    w[0] = ByteCodec.decodeShort(msg, 0);
                    w[1] = ByteCodec.decodeShort(msg, 2);
                    w[2] = msg[4];
                    client.session.clearSlot(w);
                } catch (Throwable throwable6) {
                    throwable6.printStackTrace();
                }
                continue;
            }
            // Three shorts; acted on only when the second equals this client's userId. They are
            // joined as text, so 12, 7 and 3 become "12-7-3".
            if (c == 63) {
                try {
                    short f = ByteCodec.decodeShort(msg, 0);
                    short b = ByteCodec.decodeShort(msg, 2);
                    short r = ByteCodec.decodeShort(msg, 4);
                    if (b == client.userId) {
                        String s[] = {(new StringBuilder()).append(f).toString(), (new StringBuilder()).append(b).toString(), (new StringBuilder()).append(r).toString()};
                        String ids = s[0] + "-" + s[1] + "-" + s[2];
                        // When the session board is the selected panel the ids go to a dialog
                        // event prefixed with the server address; otherwise they are queued on the
                        // session for later.
                        if (TT365View.getSelectedListener() == client.session)
                            TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + client.serverAddress + ":" + ids);
                        else
                            client.session.queueMessage(ids);
                    }
                } catch (Throwable throwable7) {
                    throwable7.printStackTrace();
                }
                continue;
            }
            // Clears a slot named by a single short.
            if (c == 39) {
                short codeValue = ByteCodec.decodeShort(msg, 0);
                try {
                    client.session.clearSlot((int) codeValue);
                } catch (Throwable throwable8) {
                }
                continue;
            }
            if (c == 15) {
                handleUserInfo(msg);
                continue;
            }
            // Marks the connection as closing; from then on handleUserInfo also appends each
            // user's title to the session's left list. The left panel is then clamped, marked
            // dirty and refreshed, and any failure there is only printed.
            if (c == 16) {
                if (!state.closing)
                    state.closing = true;
                try {
                    client.session.dragging = false;
                    client.session.leftPanelHandler.clampScroll();
                    client.session.leftPanelHandler.listData.dirty = true;
                    TT365.isCurrentMark(client.session);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            // updateTable parses the payload; the tune plays only when that table exists and has
            // sound on.
            if (c == 40) {
                GameState room = client.updateTable(msg);
                if (room != null && room.soundOn)
                    TT365.playMusic(R.raw.tiptoe_thru_the_tulips);
                continue;
            }
            // Payload starts with the table id. For a known table, this reader thread polls
            // isReady every 350 ms until it is true, so no further bytes are read or parsed during
            // the wait.
            if (c == 24) {
                short tableId = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(tableId);
                if (room != null) {
                    for (int i = 0; i < room.players.length && room.players[i].index != 0; i++) {}
                    // wait until the table is ready
                    for (boolean ready = room.isReady(); !ready; ready = room.isReady()) {
                        try {
                            Thread.sleep(350L);
                        } catch (Throwable ex) {}
                    }
                    // The round starts with 0 whatever else the payload holds.
                    room.startRound(0);
                }
                continue;
            }
            if (c == 48) {
                System.out.println("It is Agreeed!");
                continue;
            }
            // Acted on only when the first payload byte is 62; the user id is the short at offset
            // 3. One of two fixed texts is shown, the second with the user's title, which is used
            // only when that user is in the cache.
            if (c == 50) {
                if (msg[0] == 62) {
                    short userId = ByteCodec.decodeShort(msg, 3);
                    Book book = client.findInfoById(userId);
                    String s = book == null ? "\u60a8\u7684\u9080\u8bf7\u88ab\u62d2\u7edd\uff01"
                            : "[" + book.title + "]\u62d2\u7edd\u4e86\u60a8\u7684\u9080\u8bf7\uff01";
                    TT365.mainView.showDialog(s, 0, null);
                }
                continue;
            }
            // Removes the cached info of the user named by the first short; any failure is
            // ignored.
            if (c == 122) {
                try {
                    short userId = ByteCodec.decodeShort(msg, 0);
                    Book book = client.findInfoById(userId);
                    if (book != null) {
                        String name = book.title;
                    }
                    client.removeInfo(userId);
                } catch (Throwable ex) {
                }
                continue;
            }
            if (c == 31) {
                try {
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    short userId = ByteCodec.decodeShort(msg, 2);
                    if (client.findTable(tableId) != null)
                        client.findInfoById(userId);
                } catch (Throwable ex) {
                }
                continue;
            }
            if (c == 32) {
                try {
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    short userId = ByteCodec.decodeShort(msg, 2);
                    GameState room = client.findTable(tableId);
                    if (room != null) {
                        Book book = client.findInfoById(userId);
                        if (book != null) {
                            Object[] os = new Object[4];
                            synchronized (room) {
                                if (msg[4] == room.seat)
                                    os[0] = "\u4e0b\u5bb6";
                                else
                                    os[0] = "\u4e0a\u5bb6";
                            }
                            os[1] = book.title;
                            os[2] = String.valueOf(book.level);
                            os[3] = book.note;
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            // Types 26 and 70 are forwarded to the table like 71 and 72, as an enabled Packet with
            // the raw payload.
            if (c == 26) {
                Log.i("KKK", "It is Begined!");
                short tableId = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(tableId);
                if (room != null) {
                    Packet l = new Packet();
                    l.type = 26;
                    l.payload = msg;
                    l.enabled = true;
                    room.onPacket(l);
                }
                continue;
            }
            if (c == 70) {
                System.out.println("It is FirstLead!");
                short tableId = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(tableId);
                if (room != null) {
                    Packet l = new Packet();
                    l.type = 70;
                    l.payload = msg;
                    l.enabled = true;
                    room.onPacket(l);
                }
                continue;
            }
            if (c == 46) {
                short tableId = ByteCodec.decodeShort(msg, 0);
                if (client.findTable(tableId) != null) {}
                continue;
            }
            if (c == 75) {
                short tableId = ByteCodec.decodeShort(msg, 0);
                client.findTable(tableId);
                continue;
            }
            // Forwarded like the other table types, but the Packet's enabled flag is left at its
            // default.
            if (c == 44) {
                short tableId = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(tableId);
                if (room != null) {
                    Packet l = new Packet();
                    l.type = c;
                    l.payload = msg;
                    room.onPacket(l);
                }
                continue;
            }
            if (c == 24) {
                short tableId = ByteCodec.decodeShort(msg, 0);
                GameState room = client.findTable(tableId);
                if (room != null)
                    room.startRound(ByteCodec.decodeShort(msg, 2));
                continue;
            }
            // Types 22 and 30 carry a table snapshot; updateTable reads its head and the rest is
            // parsed here from offset 11.
            if (c == 22 || c == 30) {
                busy = 1;
                if (c == 22)
                    System.out.println("It is OnLooked!");
                else
                    System.out.println("It is Continued!");
                GameState room = client.updateTable(msg);
                if (room != null) {
                    // Four seat value shorts fill offsets 11 to 18, so the per-seat entries start
                    // at 19.
                    int p0 = 9 + 2;
                    for (int i = 0; i < 4; i++) {
                        room.seatValues[i] = ByteCodec.decodeShort(msg, p0);
                        p0 += 2;
                    }
                    // Each seat has a flag byte; a flag of 1 is followed by 30 bytes of seat data,
                    // any other value by nothing. With flags 1, 0, 0, 1 the offset goes 19, 50,
                    // 51, 52, 83, so the turn byte sits at 83.
                    for (int i = 0; i < 4; i++) {
                        System.out.println((new StringBuilder()).append("bs[p]=").append(msg[p0]).toString());
                        if (msg[p0] == 1) {
                            p0++;
                            byte bs2[] = new byte[30];
                            System.arraycopy(msg, p0, bs2, 0, bs2.length);
                            p0 += bs2.length;
                            room.setSeat(i, bs2, false);
                            continue;
                        }
                        p0++;
                    }

                    // -1 means no turn; any other value is passed to setTurn.
                    byte b6 = msg[p0];
                    p0++;
                    System.out.println((new StringBuilder()).append("firstLead=").append(b6).toString());
                    if (b6 != -1)
                        room.setTurn(b6);
                    // The list of earlier messages is optional and is read only when at least two
                    // bytes remain for its count.
                    if (msg.length >= p0 + 2) {
                        short mL = ByteCodec.decodeShort(msg, p0);
                        p0 += 2;
                        System.out.println((new StringBuilder()).append("msz=").append(mL).toString());
                        for (int i = 0; i < mL; i++) {
                            short mISize = ByteCodec.decodeShort(msg, p0);
                            System.out.println((new StringBuilder()).append("i=").append(i).append(", mL=").append(mISize).toString());
                            p0 += 2;
                            byte id1 = msg[p0];
                            p0++;
                            // Each entry's size counts its type byte, so a size of 9 means one
                            // type byte and 8 payload bytes.
                            byte msgi[] = new byte[mISize - 1];
                            System.arraycopy(msg, p0, msgi, 0, msgi.length);
                            p0 += msgi.length;
                            // Only types 78 and 80 are replayed, with false to tell them apart
                            // from live ones; other entries are skipped over.
                            if (id1 == 78 || id1 == 80) {
                                room.onMessage(id1, msgi, false);
                            }
                        }
                    }
                    TT365.isCurrentMark(room);
                }
                busy = 0;
                continue;
            }
            // A watcher joins: payload is table id then user id, and the id is stored as decimal
            // text. The row is added only when the user is not already a watcher and is in the
            // cache; the redraw happens only when the table's panel is selected and the table is
            // being viewed or has roomState 2.
            if (c == 41) {
                try {
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    short userId = ByteCodec.decodeShort(msg, 2);
                    GameState room = client.findTable(tableId);
                    if (room != null && !room.hasWatcher(String.valueOf(userId))) {
                        room.addWatcher(String.valueOf(userId));
                        if (room.playerTable != null && room.playerTable.tableData != null) {
                            Book book = client.findInfoById(userId);
                            if (book != null) {
                                String[] row = {"\u65c1\u89c2", book.title, String.valueOf(book.score), book.note};
                                room.playerTable.tableData.addRow(row);
                                room.playerTable.tableData.sortOrder();
                                LayoutPanel li1 = TT365View.getSelectedListener();
                                if (li1 != null && li1 == room.currentPanel && (room.viewing || room.roomState == 2)) {
                                    room.playerTable.redraw();
                                    room.updateView();
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
                continue;
            }
            // Mirror of the join: the watcher is removed, and the row whose column 1 equals the
            // cached title is removed and the rows re-sorted.
            if (c == 42) {
                try {
                    short tableId = ByteCodec.decodeShort(msg, 0);
                    short userId = ByteCodec.decodeShort(msg, 2);
                    GameState room = client.findTable(tableId);
                    if (room != null) {
                        room.removeWatcher(String.valueOf(userId));
                        if (room.playerTable != null && room.playerTable.tableData != null) {
                            Book book = client.findInfoById(userId);
                            if (book != null) {
                                room.playerTable.tableData.removeRow(book.title, 1);
                                room.playerTable.tableData.sortOrder();
                                LayoutPanel li1 = TT365View.getSelectedListener();
                                if (li1 != null && li1 == room.currentPanel && (room.viewing || room.roomState == 2)) {
                                    room.playerTable.redraw();
                                    room.updateView();
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
                continue;
            }
            // Stores the connection id as the receive sequence and replaces the title with the
            // prefixed UTF-8 string at offset 2.
            if (c == 29) {
                Log.i("KKK", "It is Reconned!");
                short connID = ByteCodec.decodeShort(msg, 0);
                TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(msg, 2, new int[1]);
                state.recvSeq = connID;
                continue;
            }
            // Ends this reader and marks the connection failed with connectCount 5 and contextStep
            // 6 under client.lock, then wakes any thread waiting on the connection's monitor and
            // sets closing on every table.
            if (c == 27) {
                Log.i("KKK", "It is RLogin!");
                try {
                    // Set first, so both loops stop after this frame and the bytes behind it are
                    // not parsed.
                    closed = true;
                    synchronized (client.lock) {
                        state.connectFailed = true;
                        state.connectCount = 5;
                        state.contextStep = 6;
                    }
                    try {
                        synchronized (state) {
                            state.notify();
                        }
                    } catch (Throwable ex) {
                    }
                    if (client.rooms != null) {
                        for (int i = 0; i < client.rooms.size(); i++) {
                            GameState room = (GameState) client.rooms.get(i);
                            if (room != null)
                                room.closing = true;
                        }
                    }
                } catch (Throwable throwable) {
                }
                continue;
            }
            // Shows the server's text, or a fixed fallback when none decodes, then stops the
            // client and the connection.
            if (c == 4) {
                Log.i("KKK", "It is ErrLogin!");
                try {
                    int []temp = new int[1];
                    String s = ByteCodec.decodeUtf8Prefixed(msg, 0, temp);
                    if (s == null) s = "登录错误！";
                    TT365.mainView.resume();
                    TT365.mainView.showDialog(s, 0, null);
                } catch (Throwable ex) {
                }

                try {
                    // closed is set before state becomes null, so the frame loop ends before any
                    // later frame could use state.
                    closed = true;
                    client.stopped = true;
                    if (state != null) {
                        state.stopped = true;
                        state.close();
                        state = null;
                    }
                    close2();
                } catch (Throwable ex) {
                }
                continue;
            }
            // Shows the prefixed string at offset 2 unless it is empty.
            if (c == 124) {
                Log.i("KKK", "It is Status!");
                try {
                    int []temp = new int[1];
                    String s = ByteCodec.decodeUtf8Prefixed(msg, 2, temp);
                    if (s != null && !s.equals(""))
                        TT365.mainView.showDialog(s, 0, null);
                } catch (Throwable ex) {
                }
                continue;
            }
            // Stops the client and this reader, marks the connection stopped and wakes threads
            // waiting on it.
            if (c == 123) {
                Log.i("KKK", "It is Exited!");
                try {
                    client.stopped = true;
                    closed = true;
                    if (state != null)
                        state.stopped = true;
                    synchronized (state) {
                        state.notify();
                    }
                } catch (Throwable ex) {
                }
                continue;
            }
            // Keeps the whole frame on the session as its outgoing message, takes the short at
            // offset 1 as the last cell row and makes the session the main view's chat view.
            if (c == 59) {
                try {
                    Packet msgi = new Packet();
                    msgi.type = 59;
                    msgi.payload = msg;
                    client.session.outgoingMessage = msgi;
                    client.session.lastCellRow = ByteCodec.decodeShort(msg, 1);
                    TT365.mainView.chatView = client.session;
                    TT365.mainView.log("TT_NDTSetPass");
                } catch (Throwable throwable24) {
                    throwable24.printStackTrace();
                }
                continue;
            }
            // Confirms a chat message this client sent; see handleAck.
            if (c == 125) {
                handleAck(msg);
                continue;
            }
            // Chat for the session's active layer; dropped while the client is not enabled. The
            // sound plays whether requestFiles shows the message at once or parks it.
            if (c == 18) {
                try {
                    if (client.enabled == false)
                        continue;
                    requestFiles(msg, msgNo, true);
                    if (TT365.soundEnabled)
                        TT365.recordEventSecondary(R.raw.bird1);
                } catch (Throwable exx) {
                }
                continue;
            }
            // Chat for a table's chat frame, handled like 18 but without the enabled check.
            if (c == 20) {
                try {
                    requestFiles(msg, msgNo, false);
                    if (TT365.soundEnabled)
                        TT365.recordEventSecondary(R.raw.bird1);
                } catch (Throwable exx) {
                }
                continue;
            }

            // a file is asked for: answer with its version, size and content
            if (c == 64) {
                // Payload: prefixed file name, then a prefixed name; temp[0] reports how many
                // bytes each string took, so it serves as the offset of the next field.
                int []temp = new int[1];
                String fileName = ByteCodec.decodeUtf8Prefixed(msg, 0, temp);
                int senderLen = temp[0];

                String u = ByteCodec.decodeUtf8Prefixed(msg, senderLen, temp);

                // The file is looked up in the client's own store, biaoqsDir.
                File fw0 = new File(TT365.biaoqsDir, fileName);
                byte []senderData = ByteCodec.encodeUtf8Prefixed(u);
                byte []selfData = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                byte []nameData = ByteCodec.encodeUtf8Prefixed(fileName);
                int p;
                // A missing file, or a name that resolves outside biaoqsDir, for example through
                // ".." segments, gets a reply with flag 0: the name, 0, own name, file name, and
                // no content.
                if (!fw0.exists() || !isWithin(new File(TT365.biaoqsDir, "."), fw0)) {
                    byte bs[] = new byte[senderData.length + 1 + selfData.length + nameData.length];
                    System.arraycopy(senderData, 0, bs, 0, senderData.length);
                    p = senderData.length;
                    bs[p] = 0;
                    p++;
                    System.arraycopy(selfData, 0, bs, p, selfData.length);
                    p += selfData.length;
                    System.arraycopy(nameData, 0, bs, p, nameData.length);

                    Packet mi = new Packet();
                    mi.type = 65;
                    mi.payload = bs;
                    client.onPacket(mi);
                    continue;
                }
                else {
                    // Found: flag 1, own name and file name, then the 8-byte modification time and
                    // 4-byte length, which the receiver stores as its etag, then the content.
                    long flW = fw0.lastModified();
                    int fileL = (int) fw0.length();
                    int verNumL = 1 + 4 + 8;

                    // The 13 fixed bytes are the flag, the long and the int; a 3000-byte file adds
                    // 3013 bytes to the three encoded strings.
                    byte bs[] = new byte[senderData.length + verNumL + selfData.length + nameData.length + fileL];
                    System.arraycopy(senderData, 0, bs, 0, senderData.length);
                    p = senderData.length;
                    bs[p] = 1;
                    p++;
                    System.arraycopy(selfData, 0, bs, p, selfData.length);
                    p += selfData.length;
                    System.arraycopy(nameData, 0, bs, p, nameData.length);
                    p += nameData.length;
                    byte []verFlw = ByteCodec.encodeLong(flW);
                    byte []verLen = ByteCodec.encodeInt(fileL);
                    byte vResult[] = verFlw;
                    System.arraycopy(vResult, 0, bs, p, vResult.length);
                    p += vResult.length;
                    vResult = verLen;
                    System.arraycopy(vResult, 0, bs, p, vResult.length);
                    p += vResult.length;

                    FileInputStream o1 = null;
                    do {
                        try {
                            o1 = new FileInputStream(fw0);
                            // readFully either fills exactly fileL bytes or throws, so a shorter
                            // file lands in the catch.
                            new java.io.DataInputStream(o1).readFully(bs, p, fileL);
                        }
                        catch (Throwable ex1) {
                            bs[senderData.length] = 0; // not read: answered as not there, never as zeros
                            break;
                        }
                    } while (false);
                    FileUtil.syncAndClose(o1);
                    o1 = null;

                    Packet mi = new Packet();
                    mi.type = 65;
                    mi.payload = bs;
                    client.onPacket(mi);
                    continue;
                }
            }

            // Reply to a type 64 request: flag byte, a prefixed name u, a prefixed file name, and
            // for flag 1 an 8-byte version, a 4-byte length and the content to the end of the
            // payload.
            if (c == 65) {
                byte type = msg[0];
                int []temp = new int[1];
                String u = ByteCodec.decodeUtf8Prefixed(msg, 1, temp);
                int p0 = 1 + temp[0];
                String fileName = ByteCodec.decodeUtf8Prefixed(msg, p0, temp);
                p0 += temp[0];

                // Flags -1 and 0 store nothing and clear u's pending requests.
                if (type == (byte) -1 || type == (byte) 0) {
                    client.clearPendingRequests(u, this);
                    continue;
                }
                else if (type == (byte) 1) {
                    // Version and length are kept only to be written to the etag file.
                    long flW = ByteCodec.decodeLong(msg, p0);
                    p0 += 8;

                    int filelen = ByteCodec.decodeInt(msg, p0);
                    p0 += 4;

                    // Files are cached per sender in a directory under dirTemp named by
                    // client.getTimestamp(u); both the file and its "_" side directory must
                    // resolve inside dirTemp, or the reply is dropped.
                    File dirTemp = new File(TT365.dirTemp, (new StringBuilder()).append(client.getTimestamp(u)).toString());
                    File tempBase = new File(TT365.dirTemp, ".");
                    if (!isWithin(tempBase, new File(dirTemp, fileName))
                            || !isWithin(tempBase, new File(dirTemp, (new StringBuilder()).append(fileName).append("_").toString()))) {
                        client.clearPendingRequests(u, this);
                        continue;
                    }
                    if (!dirTemp.exists())
                        dirTemp.mkdirs();

                    // save file
                    File fw = new File(dirTemp, fileName);
                    // An older copy is replaced rather than appended to.
                    if (fw.exists())
                        fw.delete();
                    fw.createNewFile();

                    // The side directory holds "etag": 12 bytes, the version long then the length
                    // int, which requestFiles compares with the sender's values.
                    File dw = new File(dirTemp, (new StringBuilder()).append(fileName).append("_").toString());
                    if (dw.exists() == false)
                        dw.mkdir();
                    File ful = new File(dw, "etag");
                    if (ful.exists())
                        ful.delete();
                    ful.createNewFile();

                    FileOutputStream o1 = null;
                    do {
                        try {
                            o1 = new FileOutputStream(fw);
                            o1.write(msg, p0, msg.length - p0);
                            o1.flush();
                        }
                        catch (Throwable ex1) {
                            fw.delete(); // not written: with no file its etag matches nothing, so it is asked for again
                            break;
                        }
                    } while (false);

                    FileUtil.syncAndClose(o1);
                    o1 = null;

                    // save Etag
                    FileOutputStream o2 = null;
                    // Written even when the content write failed; the existing comment above
                    // explains why that is harmless.
                    do {
                        try {
                            o2 = new FileOutputStream(ful);
                            byte []verFlw = ByteCodec.encodeLong(flW);
                            byte []verLen = ByteCodec.encodeInt(filelen);
                            o2.write(verFlw);
                            o2.write(verLen);
                            o2.flush();
                        }
                        catch (Throwable ex1) {
                            break;
                        }
                    } while (false);
                    FileUtil.syncAndClose(o2);
                    o2 = null;

                    // find and remove elements-requesting for current file
                    client.removePendingRequest(u, fileName, this);
                }
                continue;
            }

            System.out.println((new StringBuilder()).append("What is this? msgID=").append((int) c).toString());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. Adding the separator
     * keeps a sibling such as /d/t2 from matching base /d/t, and the base itself does not count as
     * inside. /d/t/../x becomes /d/x and fails, and a path that cannot be made canonical counts as
     * outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Drops countValue bytes from the front and moves the rest down. With bpos 100, consume(40)
     * leaves 60 bytes starting at index 0. Counts of zero or less, or larger than the array, are
     * ignored; a count above bpos throws, which ends run.
     */
    private void consume(int countValue) throws Exception {
        if (countValue <= 0 || countValue > recvBuf.length) return;
        if (bpos < countValue)
            throw new Exception("bpos<st");
        bpos -= countValue;
        System.arraycopy(recvBuf, countValue, recvBuf, 0, bpos);
    }

    /**
     * Renders a message this client sent once type 125 confirms it. Payload: table id when not a
     * room message, prefixed sender, one skipped byte, the sequence short, a block count short,
     * two skipped bytes, then per block a length short and its bytes. A sequence that differs from
     * the expected one is only printed. Blocks are decoded in place here with readStyle instead of
     * MessageBlock.parse.
     */
    private void processMessage(Packet msgi, long timeMillis, short bkpRecvMsgno, boolean isRoomMessage) {
        boolean _flag = isRoomMessage;
        byte []msg = msgi.payload;
        int []temp = new int[1];

        int n0 = 0;
        GameState listener = null;
        if (isRoomMessage == false) {
            short id = ByteCodec.decodeShort(msg, 0);
            n0 = 2;
            listener = client.findTable(id);
        }
        String sender = ByteCodec.decodeUtf8Prefixed(msg, n0, temp);
        n0 += temp[0];
        // One byte between the sender and the sequence number is skipped.
        n0++;
        short recvMsgno = ByteCodec.decodeShort(msg, n0);
        n0 += 2;
        if (recvMsgno != bkpRecvMsgno) {
            System.out.println("error!");
        }
        short msz = ByteCodec.decodeShort(msg, n0);
        n0 += 2;
        // Two more bytes after the block count are skipped before the first block's length.
        int maxL = n0 + 2;
        byte msgis[][] = new byte[msz][];
        for (int i = 0; i < msz; i++) {
            short len = ByteCodec.decodeShort(msg, maxL);
            maxL += 2;
            msgis[i] = new byte[len];
            System.arraycopy(msg, maxL, msgis[i], 0, len);
            maxL += len;
        }
        // The header is the send time in 10-point text with color (0x80, 0x40, 0), followed by the
        // sender in 12-point text with color (0x80, 0, 0).
        TextStyle style0 = new TextStyle(ChatLayout.textSize);
        style0.foreColor = new ArgbColor(0x80, 0x40, 0);
        style0.fontSize = 10;
        FontTable.clampFont(style0);

        TextInputMessage tIMsg;
        if (_flag) {
            tIMsg = new TextInputMessage(client.session.activeLayer, -1, 1, 0);
        } else {
            tIMsg = new TextInputMessage(listener.chatFrame, -1, 1, 0);
        }

        // time sent
        String text = (new StringBuilder()).append(TT365.formatTime(timeMillis, false)).append("  ").toString();
        TextInputMessage.appendText(tIMsg, text, style0);

        tIMsg.lastTime = timeMillis;

        TextStyle style1 = new TextStyle(ChatLayout.textSize);
        style1.foreColor = new ArgbColor(0x80, 0, 0);
        style1.fontSize = 12;
        FontTable.clampFont(style1);

        // sender
        text = (new StringBuilder()).append(sender).append(": ").toString();
        TextInputMessage.appendText(tIMsg, text, style1);
        // startTime takes the sender's value from client.getTimestamp, the same value that names
        // the sender's cache directory.
        tIMsg.startTime = client.getTimestamp(sender);
        tIMsg.text = sender;

        if (_flag) {
            client.session.activeLayer.insertElement(tIMsg, false);
        } else if (listener != null) {
            listener.chatFrame.insertElement(tIMsg, false);
        }

        for (int i = 0; i < msz; i++) {
            byte []msgIs = msgis[i];
            byte kind = msgIs[0];
            // Text, link and contact blocks share one layout: type byte, prefixed font name, 15
            // bytes of style, then the prefixed text. After readStyle, temp[0] holds the font
            // name's byte count, so the text starts at 1 + temp[0] + 15; a font name taking 8
            // bytes puts the text at 24.
            if (kind == MessageBlock.TYPE_PROFILE) {
                TextStyle style38 = readStyle(msgIs, temp);
                String s2 = ByteCodec.decodeUtf8Prefixed(msgIs, 1 + temp[0] + 4 + 1 + 4 + 4 + 2, temp);
                FontTable.clampFont(style38);
                if (_flag) {
                    client.session.activeLayer.appendText(s2, style38, false);
                } else if (listener != null) {
                    listener.chatFrame.appendText(s2, style38, false);
                }
            } else if (kind == MessageBlock.TYPE_LINK) {
                TextStyle style38 = readStyle(msgIs, temp);
                String s2 = ByteCodec.decodeUtf8Prefixed(msgIs, 1 + temp[0] + 4 + 1 + 4 + 4 + 2, temp);
                FontTable.clampFont(style38);

                LinkPacket dp = new LinkPacket();
                dp.label = s2;
                dp.info = style38;

                if (_flag) {
                    LinkItem dit = new LinkItem(dp, client.session.activeLayer, 0);
                    dit.bounds = dit.measure();
                    client.session.activeLayer.insertElement(dit, false);
                } else if (listener != null) {
                    LinkItem dit = new LinkItem(dp, listener.chatFrame, 0);
                    dit.bounds = dit.measure();
                    listener.chatFrame.insertElement(dit, false);
                }
            } else if (kind == MessageBlock.TYPE_CONTACT) {
                TextStyle style38 = readStyle(msgIs, temp);
                String s2 = ByteCodec.decodeUtf8Prefixed(msgIs, 1 + temp[0] + 4 + 1 + 4 + 4 + 2, temp);
                FontTable.clampFont(style38);

                ContactPacket cp = new ContactPacket();
                cp.label = s2;
                cp.info = style38;

                if (_flag) {
                    CallItem cit = new CallItem(cp, client.session.activeLayer, 0);
                    cit.bounds = cit.measure();
                    client.session.activeLayer.insertElement(cit, false);
                }
                else if (listener != null) {
                    CallItem cit = new CallItem(cp, listener.chatFrame, 0);
                    cit.bounds = cit.measure();
                    listener.chatFrame.insertElement(cit, false);
                }
            }
            else if (kind == MessageBlock.TYPE_COMMAND) {
                // A prefixed string at offset 3 is skipped; the short right after it is the
                // emoticon code. The shared emoticon image is loaded on first use.
                ByteCodec.decodeUtf8Prefixed(msgIs, 3, temp);
                short a0 = ByteCodec.decodeShort(msgIs, temp[0] + 3);
                CommandPacket cp = new CommandPacket(a0);
                if (ChatManager.emoticonImage == null)
                    ChatManager.loadEmoticonImage();
                cp.attachment = ChatManager.emoticonImage;
                cp.priority = ChatLayout.lineHeight;
                cp.channel = ChatLayout.lineHeight;
                if (_flag)
                    client.session.activeLayer.insertElement(cp, false);
                else if (listener != null)
                    listener.chatFrame.insertElement(cp, false);
            }
            else if (kind == MessageBlock.TYPE_FILE_ELEMENT) {
                // The file name is resolved in the client's own store, biaoqsDir, while
                // handleMessage looks in the sender's cache directory.
                ByteCodec.decodeUtf8Prefixed(msgIs, 3, temp);
                String sIter = ByteCodec.decodeUtf8Prefixed(msgIs, temp[0] + 3, temp);
                File file = new File(TT365.biaoqsDir, sIter);
                FileElement fe = new FileElement();
                FrameCursor cursor = FrameCursor.load(file);
                fe.header = cursor;
                fe.widthHint = cursor.frames.width;
                fe.heightHint = cursor.frames.height;
                if (_flag)
                    client.session.activeLayer.insertElement(fe, false);
                else if (listener != null)
                    listener.chatFrame.insertElement(fe, false);
            } else if (kind == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (kind == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }

        // A PlainMessage ends the entry; then the pane is marked for scrolling and redrawn.
        PlainMessage im = new PlainMessage();
        if (_flag) {
            client.session.activeLayer.insertElement(im, false);
            client.session.activeLayer.scrollDirty = true;
            client.session.setDirty(false);
        }
        else if (listener != null) {
            listener.chatFrame.insertElement(im, false);
            listener.chatFrame.scrollDirty = true;
            listener.refresh(false);
        }
    }

    // reads the text style that precedes the text of a text, link or contact block
    private TextStyle readStyle(byte[] msgIs, int[] temp) {
        // Style fields follow the font name: size short, bold, italic and underline bytes,
        // foreground and background ARGB ints, ascent offset short, 15 bytes in all. The only
        // string decode is the font name, so temp[0] is left at its byte count for the caller's
        // text offset.
        TextStyle style38 = new TextStyle(ChatLayout.textSize);
        style38.fontName = ByteCodec.decodeUtf8Prefixed(msgIs, 1, temp);
        style38.fontSize = ByteCodec.decodeShort(msgIs, 1 + temp[0]);
        style38.bold = msgIs[1 + temp[0] + 2];
        style38.italic = msgIs[1 + temp[0] + 3];
        style38.underline = msgIs[1 + temp[0] + 4];
        int c1 = ByteCodec.decodeInt(msgIs, 1 + temp[0] + 4 + 1);
        int c2 = ByteCodec.decodeInt(msgIs, 1 + temp[0] + 4 + 1 + 4);
        style38.ascentOffset = ByteCodec.decodeShort(msgIs, 1 + temp[0] + 4 + 1 + 4 + 4);
        style38.foreColor = new ArgbColor(c1, false);
        style38.backColor = new ArgbColor(c2, false);
        return style38;
    }

    /**
     * Parses one user record, caches it as a Book and copies it into the session board cells and
     * the tables that show the user. Layout: name, 8-byte timestamp, source, remark, three ints,
     * index short, the page list, the mark list, room table id, four bytes, then latitude and
     * longitude as length-prefixed strings. Every failure is caught and printed.
     */
    private void handleUserInfo(byte msg[]) {
        try {
            int idx = 0;
            int []temp = new int[1];
            String userName = ByteCodec.decodeUtf8Prefixed(msg, idx, temp);
            idx += temp[0];
            long timestamp = ByteCodec.decodeLong(msg, idx);
            idx += 8;
            String source = ByteCodec.decodeUtf8Prefixed(msg, idx, temp);
            idx += temp[0];
            String remark = ByteCodec.decodeUtf8Prefixed(msg, idx, temp);
            idx += temp[0];
            int points = ByteCodec.decodeInt(msg, idx);
            idx += 4;
            int pageCount = ByteCodec.decodeInt(msg, idx);
            idx += 4;
            int markCount = ByteCodec.decodeInt(msg, idx);
            idx += 4;
            // Win rate is the percentage of pageCount in the total, truncated: 30 and 10 give 3000
            // / 40 = 75. It stays 100 when markCount is 0.
            byte winRate = 100;
            if (pageCount + markCount > 0 && markCount != 0)
                winRate = (byte) (100 * pageCount / (pageCount + markCount));

            Book book = new Book(userName, source, remark, points, pageCount, markCount, winRate);
            book.timestamp = timestamp;
            book.index = ByteCodec.decodeShort(msg, idx);
            idx += 2;

            short pageIds[];
            byte pageStates[];

            // collect pages
            short fieldLen = ByteCodec.decodeShort(msg, idx);
            // Page entries store all ids first and then all state bytes, not interleaved: with two
            // pages the ids take 4 bytes and the two states follow them.
            idx += 2;
            pageIds = new short[fieldLen];
            pageStates = new byte[fieldLen];
            if (fieldLen > 0) {
                for (int i = 0; i < pageIds.length; i++) {
                    pageIds[i] = ByteCodec.decodeShort(msg, idx);
                    idx += 2;
                }
                System.arraycopy(msg, idx, pageStates, 0, fieldLen);
                idx += fieldLen;
            }

            short markIds[];

            // collect marks
            fieldLen = ByteCodec.decodeShort(msg, idx);
            // Mark entries are a count and that many shorts with no state bytes.
            idx += 2;
            markIds = new short[fieldLen];
            for (int i = 0; i < markIds.length; i++) {
                markIds[i] = ByteCodec.decodeShort(msg, idx);
                idx += 2;
            }

            // A negative room table id means the user sits at no table.
            short roomTableId = ByteCodec.decodeShort(msg, idx);
            idx += 2;
            byte roomSeat = msg[idx];
            idx += 1;
            byte listCat = msg[idx];
            idx += 1;
            byte online = msg[idx];
            idx += 1;
            byte hasHead = msg[idx];
            idx += 1;

            // Any status outside 1 to 2 is stored as 2.
            book.status = online;
            if (book.status <= 0 || book.status > 2) book.status = 2;

            // Coordinates arrive as text in the platform charset; an empty value becomes "-1.0" so
            // the distance check sees a leading minus.
            byte valueLen = msg[idx];
            idx += 1;
            book.latitude = new String(msg, idx, valueLen);
            idx += valueLen;
            valueLen = msg[idx];
            book.longitude = new String(msg, idx + 1, valueLen);
            if (book.latitude == null || book.latitude.equals("")) book.latitude = "-1.0";
            if (book.longitude == null || book.longitude.equals("")) book.longitude = "-1.0";

            if (roomTableId >= 0)
                Book.addPage(book, roomTableId, roomSeat);

            // add pages
            for (int i = 0; i < pageIds.length; i++) {
                Book.addPage(book, pageIds[i], pageStates[i]);
            }

            // add marks
            for (int i = 0; i < markIds.length; i++) {
                Book.addMark(book, markIds[i]);
            }

            // distance to the own position, -1 when unknown
            if (TT365.latitude < 0.0 || TT365.longitude < 0.0
                    || book.latitude.startsWith("-") || book.longitude.startsWith("-")) {
                // The distance is -1 when either this client's or the user's coordinates are
                // negative; 0 for this client's own name; otherwise meters from GeoUtils, with
                // negative results and parse failures also stored as -1.
                book.distance = -1;
            } else if (userName.equals(TT365.currentName)) {
                book.distance = 0;
            } else {
                try {
                    double l1 = Double.parseDouble(book.latitude);
                    double r1 = Double.parseDouble(book.longitude);
                    int d = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude,
                            l1, r1);
                    book.distance = d < 0 ? -1 : d;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    book.distance = -1;
                }
            }

            // The book is cached before any board update, so the return below still leaves it in
            // the cache.
            client.cacheInfo(book);
            BoardView view = client.session;

            // Without a session board, the board cells, the left list and the tables are all left
            // unchanged.
            if (view == null) return;
            // Entries outside the board, a cell id not below seatCount or a state outside 0 to 3,
            // are skipped; each cell has four positions. Page entries always get count 2, while
            // the room seat below gets listCat.
            for (int i = 0; i < pageIds.length; i++) {
                if (pageIds[i] < 0 || pageIds[i] >= client.seatCount || pageStates[i] < 0 || pageStates[i] >= 4)
                    continue;
                synchronized (client.session) {
                    client.session.cells[pageIds[i]].targets[pageStates[i]] = book.index;
                    client.session.cells[pageIds[i]].counts[pageStates[i]] = 2;
                    client.session.cells[pageIds[i]].levels[pageStates[i]] = online;
                    // The flag is true only for the exact source text "PC".
                    if (source != null && source.equals("PC"))
                        client.session.cells[pageIds[i]].flags[pageStates[i]] = true;
                    else
                        client.session.cells[pageIds[i]].flags[pageStates[i]] = false;
                }
            }

            // The user's current table and seat are written last, with the same bounds checks, so
            // they override a page entry for the same cell and seat.
            if (roomTableId >= 0 && roomTableId < client.seatCount &&
                    roomSeat >= 0 && roomSeat < 4) {
                synchronized (client.session) {
                    client.session.cells[roomTableId].targets[roomSeat] = book.index;
                    client.session.cells[roomTableId].counts[roomSeat] = listCat;
                    client.session.cells[roomTableId].levels[roomSeat] = online;
                    if (source != null && source.equals("PC"))
                        client.session.cells[roomTableId].flags[roomSeat] = true;
                    else
                        client.session.cells[roomTableId].flags[roomSeat] = false;
                }
            }
            LayoutPanel li1 = TT365View.getSelectedListener();
            // Only once type 16 has set closing is the title added to the left list; that list is
            // redrawn only when the session is the selected panel, invites are allowed or
            // panelMode is 2, and no panel is open.
            if (state.closing) {
                try {
                    if (client.session != null && client.session.leftPanelHandler != null) {
                        client.session.leftPanelHandler.listData.add(book.title);
                        if (li1 != null && li1 == client.session
                                && (client.allowInvite || client.session.panelMode == 2)
                                && client.session.hasOpenPanel() == false) {
                            client.session.leftPanelHandler.redraw();
                            client.session.flushPopups();
                        }
                    }
                } catch (Throwable ex) {
                }
            }
            // Per table, foundCat is 2 when the user holds a seat or is a member, 1 when only the
            // player table lists the title, and 0 otherwise. Only the table whose panel is
            // selected is refreshed: 2 marks it current, 1 redraws it when it is viewed or has
            // roomState 2 and is not open.
            synchronized (client.rooms) {
                for (int i = 0; i < client.rooms.size(); i++) {
                    GameState room = (GameState) client.rooms.get(i);
                    if (room == null) continue;
                    boolean foundBook = false;
                    int foundCat = 0;
                    // A seat holding this index without a title gets the user's name here.
                    for (int r = 0; r < 4; r++) {
                        if (room.players[r].index == book.index &&
                                (room.players[r].title == null || room.players[r].title.equals(""))) {
                            room.players[r].title = userName;
                            foundBook = true;
                            foundCat = 2;
                            break;
                        }
                    }

                    // Member ids are compared as decimal text, for example index 7 against "7".
                    if (foundBook == false) {
                        int idCount = room.memberIds.size();
                        for (int j = 0; j < idCount; j++) {
                            String memberId = (String) room.memberIds.get(j);
                            if (memberId != null &&
                                    memberId.equals((new StringBuilder()).append(book.index).toString())) {
                                foundCat = 2;
                                break;
                            }
                        }
                    }
                    try {
                        if (room.playerTable != null && room.playerTable.listData.contains(book.title) && foundCat == 0) {
                            foundCat = 1;
                        }
                    } catch (Throwable ex8) {
                    }

                    if (foundCat > 0 &&
                            li1 != null && li1 == room.currentPanel) {
                        if (foundCat == 2) {
                            TT365.isCurrentMark(room);
                            continue;
                        }
                        if (room.viewing == false && room.roomState != 2) continue;
                        if (room.isOpen() != false) continue;
                        room.playerTable.redraw();
                        room.updateView();
                    }
                }
            }
        }
        catch (Throwable exx) {
            exx.printStackTrace();
        }
    }

    /**
     * Decides whether a chat frame can be shown now. Payload: table id when not a room message,
     * prefixed sender, 8-byte time, block count short, two skipped bytes, blocks. Each file
     * element whose cached copy is missing or stale is requested with a type 64 packet and the
     * message is parked; with nothing to fetch it is shown at once, or parked behind other pending
     * requests.
     */
    private void requestFiles(byte []msg, short bkpRecvMsgno, boolean isRoomMessage) {
        System.out.println("tryttchat!");
        int n0 = 0;
        boolean asking = false;
        int []temp = new int[1];

        if (isRoomMessage == false) {
            short id = ByteCodec.decodeShort(msg, 0);
            n0 = 2;
            client.findTable(id);
        }

        String sender = ByteCodec.decodeUtf8Prefixed(msg, n0, temp);
        n0 += temp[0];
        // The 8 bytes are the send time, which handleMessage reads later from the same payload.
        n0 += 8;

        short msz = ByteCodec.decodeShort(msg, n0);
        // Skips the count short and two more bytes, so blocks start where handleMessage's maxL
        // starts.
        n0 = n0 + 2 + 2;
        int maxL = n0;
        byte msgis[][] = new byte[msz][];
        for (int i = 0; i < msz; i++) {
            short len = ByteCodec.decodeShort(msg, maxL);
            maxL += 2;
            msgis[i] = new byte[len];
            System.arraycopy(msg, maxL, msgis[i], 0, len);
            maxL += len;
        }

        com.tt365.util.Packet pi1 = null;	// request file list
        for (int i = 0; i < msz; i++) {
            byte []msgIs = msgis[i];
            // After a string at offset 3 comes the file name, then the sender's 8-byte version and
            // 4-byte size.
            if (msgIs[0] == MessageBlock.TYPE_FILE_ELEMENT) {
                ByteCodec.decodeUtf8Prefixed(msgIs, 3, temp);
                int u0 = temp[0] + 3;
                String sIter = ByteCodec.decodeUtf8Prefixed(msgIs, u0, temp);
                u0 += temp[0];
                long vVer = ByteCodec.decodeLong(msgIs, u0);
                int vSize = ByteCodec.decodeInt(msgIs, u0 + 8);

                // the file is asked for unless a cached copy with the same version and size exists
                boolean found = true;
                // The cache is the same per-sender directory that a type 65 reply writes: the file
                // itself plus "name_/etag".
                File dirSender = new File(TT365.dirTemp, (new StringBuilder()).append(client.getTimestamp(sender)).toString());
                if (dirSender.exists() && dirSender.isDirectory() && new File(dirSender, sIter).exists()) {
                    File ff = new File(dirSender, (new StringBuilder()).append(sIter).append("_").toString());
                    if (ff.exists() && ff.isDirectory()) {
                        File fi = new File(ff, "etag");
                        // An etag shorter than 12 bytes, or any read failure, leaves found true,
                        // so the file is requested again.
                        if (fi.exists() && fi.isFile() && fi.length() >= 12L) {
                            FileInputStream o1 = null;
                            try {
                                o1 = new FileInputStream(fi);
                                byte array[] = new byte[12];
                                o1.read(array);
                                long vLocalVer = ByteCodec.decodeLong(array, 0);
                                int vLocalSize = ByteCodec.decodeInt(array, 8);
                                // Both the version and the size must match; a file of equal size
                                // but another version is fetched again.
                                if (vLocalVer == vVer && vLocalSize == vSize) found = false;
                            }
                            catch (Throwable ex1) {
                            }
                            FileUtil.syncAndClose(o1);
                            o1 = null;
                        }
                    }
                }

                // One pending record per message, created on the first missing file, holds the
                // sender, the whole payload, the sequence number and the room flag.
                if (found) {
                    if (pi1 == null) {
                        pi1 = new com.tt365.util.Packet();
                        pi1.name = sender;
                        pi1.data = msg;
                        pi1.code = bkpRecvMsgno;
                        pi1.valid = isRoomMessage;
                    }
                    // Names are deduplicated, so a message with the same file twice sends one
                    // request.
                    boolean _found2 = false;
                    for (int k = 0; k < pi1.items.size(); k++) {
                        String sx = (String) pi1.items.get(k);
                        if (sx.equals(sIter)) {_found2 = true; break;}
                    }
                    if (_found2 == false)
                        pi1.items.add(sIter);
                    asking = true;
                }
            }
        }

        System.out.println("asking=" + asking);
        // Nothing to fetch: the message is shown now only when no requests are pending; otherwise
        // it is parked as a record with an empty item list.
        if (asking == false) {
            int susz = client.countPendingRequests();
            System.out.println("sussz=" + susz);
            if (susz <= 0) {
                handleMessage(msg, isRoomMessage);
                return;
            }
            else {
                com.tt365.util.Packet pi = new com.tt365.util.Packet();
                pi.name = sender;
                pi.data = msg;
                pi.code = bkpRecvMsgno;
                pi.valid = isRoomMessage;
                client.addPendingRequest(pi);
                return;
            }
        }

        // Save pending messages, and send requests
        client.addPendingRequest(pi1);
        // One type 64 packet per missing file, each carrying the sender, the file name and this
        // client's name, each as a prefixed string.
        for (int k = 0; k < pi1.items.size(); k++) {
            String u = (String) pi1.items.get(k);
            Packet msgi = new Packet();
            msgi.type = 64;

            int p0 = 0;
            byte []senderData = ByteCodec.encodeUtf8Prefixed(sender);
            byte []fileNameData = ByteCodec.encodeUtf8Prefixed(u);
            byte []selfData = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
            // The buffer is sized from the three encoded strings only, so it holds exactly their
            // bytes.
            msgi.payload = new byte[senderData.length + fileNameData.length + selfData.length];
            System.arraycopy(senderData, 0, msgi.payload, 0, senderData.length);
            p0 = senderData.length;
            System.arraycopy(fileNameData, 0, msgi.payload, p0, fileNameData.length);
            p0 += fileNameData.length;
            System.arraycopy(selfData, 0, msgi.payload, p0, selfData.length);

            // send request message
            client.onPacket(msgi);
        }
    }

    /**
     * Reads a big-endian signed short from recvBuf: bytes 0x01 0x2C give 300, and 0xFF 0xFF give
     * -1. Returns -1 when fewer than at + 2 bytes are buffered.
     */
    private short readShort(int at) {
        if (bpos >= at + 2)
            return (short) ((recvBuf[at + 0] << 8) + (recvBuf[at + 1] & 0xff));
        return -1;
    }

    /**
     * Marks the reader closed and, when this reader is still the connection's plistener, sets
     * contextStep 6 under client.lock and wakes threads waiting on the connection; failures are
     * only printed.
     */
    private void close2() {
        Log.i("KKK", (new StringBuilder()).append("PL close()! stop=").append(closed).append(", this=").append(this).toString());
        // Also reached after run ends and from the type 4 handler, so it runs more than once
        // without harm to the flag.
        synchronized (this) {
            if (closed == false)
                closed = true;
        }
        try {
            // A reader that has already been replaced leaves the connection's step alone.
            if (this == state.plistener) {
                Log.i("KKK", "to set psender.contextStep=6!");
                synchronized (client.lock) {
                    state.contextStep = 6;
                }
                synchronized (state) {
                    state.notify();
                }
            }
        } catch (Throwable throwable2) {
            throwable2.printStackTrace();
        }
    }

    /**
     * Confirms one message from the sent queue and renders it. The first payload byte is 17 or 19;
     * anything else is ignored. Category 19 has two extra bytes, so the received number, sent
     * number and time sit at 2, 4 and 6 for 17 and at 4, 6 and 8 for 19.
     */
    private void handleAck(byte msg[]) {
        int p = 1;
        byte cat = msg[0];
        if (cat == 17 || cat == 19) {
            if (cat == 19)
                p = 3;
            p++;
            short recvMsgno = ByteCodec.decodeShort(msg, p);
            p += 2;
            short sendMsgno = ByteCodec.decodeShort(msg, p);
            long timeMillis = ByteCodec.decodeLong(msg, p + 2);

            try {
                // Walks the head of pkts0: entries whose retryCount lies outside [sendMsgno,
                // sendMsgno + 10000] are dropped. The first entry in range is rendered only when
                // it has the frame's type and exactly sendMsgno; otherwise it is logged and kept.
                // With sendMsgno 50, heads 48 and 49 are removed, a matching 50 is rendered, and
                // 51 stops the walk without removal.
                while (true) {
                    synchronized (state.pkts0) {
                        if (state.pkts0.isEmpty())
                            return;
                        Packet msgi0 = (Packet) state.pkts0.firstElement();
                        // processMessage runs while the pkts0 lock is held; type 17 goes to the
                        // session layer and 19 to a table's chat frame.
                        if (msgi0.retryCount >= sendMsgno && msgi0.retryCount <= sendMsgno + 10000) {
                            if (msgi0.type == 17 && msgi0.retryCount == sendMsgno) {
                                state.pkts0.removeElementAt(0);
                                processMessage(msgi0, timeMillis, recvMsgno, true);
                                if (TT365.soundEnabled)
                                    TT365.recordEventSecondary(R.raw.bird1);
                                return;
                            }
                            if (msgi0.type == 19 && msgi0.retryCount == sendMsgno) {
                                state.pkts0.removeElementAt(0);
                                processMessage(msgi0, timeMillis, recvMsgno, false);
                                if (TT365.soundEnabled)
                                    TT365.recordEventSecondary(R.raw.bird1);
                                return;
                            }
                            System.out.println("error, msgi.type=" + (int) msgi0.type + ", msgi.bkpSendMsgno=" + msgi0.retryCount);
                            return;
                        }
                        // Only entries outside the window reach this removal.
                        state.pkts0.removeElementAt(0);
                    }
                }
            } catch (Throwable exx) {
                exx.printStackTrace();
            }
        }
    }

    /**
     * Renders a received chat frame into the session's active layer or the table's chat frame,
     * with the same header as processMessage. Payload: table id when not a room message, prefixed
     * sender, 8-byte time, count short, two skipped bytes, blocks. Blocks are decoded by
     * MessageBlock.parse, and file elements are loaded from the sender's cache directory, which
     * requestFiles filled first.
     */
    public final void handleMessage(byte[] msg, boolean isRoomMessage) {
        int []temp = new int[1];
        int n0;
        GameState listener;
        if (isRoomMessage == false) {
            short id = ByteCodec.decodeShort(msg, 0);
            listener = client.findTable(id);
            n0 = 2;
        } else {
            n0 = 0;
            listener = null;
        }
        String sender = ByteCodec.decodeUtf8Prefixed(msg, n0, temp);
        n0 += temp[0];
        long timeMillis = ByteCodec.decodeLong(msg, n0);
        n0 += 8;
        short msz = ByteCodec.decodeShort(msg, n0);
        // With a table id and a sender taking 7 bytes, the time sits at 9, the count at 17 and the
        // first block length at 21.
        int maxL = n0 + 2 + 2;
        byte msgis[][] = new byte[msz][];
        for (int i = 0; i < msz; i++) {
            short len = ByteCodec.decodeShort(msg, maxL);
            maxL += 2;
            msgis[i] = new byte[len];
            System.arraycopy(msg, maxL, msgis[i], 0, len);
            maxL += len;
        }
        TextStyle style0 = new TextStyle(ChatLayout.textSize);
        style0.foreColor = new ArgbColor(0x80, 0x40, 0);
        style0.fontSize = 10;
        FontTable.clampFont(style0);

        TextInputMessage tIMsg;
        if (isRoomMessage) {
            tIMsg = new TextInputMessage(client.session.activeLayer, -1, 1, 0);
        } else {
            tIMsg = new TextInputMessage(listener.chatFrame, -1, 1, 0);
        }

        // time sent
        String text = (new StringBuilder()).append(TT365.formatTime(timeMillis, false)).append("  ").toString();
        TextInputMessage.appendText(tIMsg, text, style0);
        tIMsg.lastTime = timeMillis;

        TextStyle style1 = new TextStyle(ChatLayout.textSize);
        style1.foreColor = new ArgbColor(0x80, 0, 0);
        style1.fontSize = 12;
        FontTable.clampFont(style1);

        // sender
        text = (new StringBuilder()).append(sender).append(": ").toString();
        TextInputMessage.appendText(tIMsg, text, style1);
        tIMsg.startTime = client.getTimestamp(sender);
        tIMsg.text = sender;

        if (isRoomMessage) {
            client.session.activeLayer.insertElement(tIMsg, false);
        } else if (listener != null) {
            listener.chatFrame.insertElement(tIMsg, false);
        }

        for (int i = 0; i < msz; i++) {
            MessageBlock block = MessageBlock.parse(msgis[i]);
            if (block.kind == MessageBlock.TYPE_PROFILE) {
                ProfilePacket tb = (ProfilePacket) block;
                if (isRoomMessage) {
                    client.session.activeLayer.appendText(tb.nickname, tb.profile, false);
                } else if (listener != null) {
                    listener.chatFrame.appendText(tb.nickname, tb.profile, false);
                }
            } else if (block.kind == MessageBlock.TYPE_LINK) {
                LinkPacket dp = (LinkPacket) block;
                if (isRoomMessage) {
                    LinkItem dit = new LinkItem(dp, client.session.activeLayer, 0);
                    dit.bounds = dit.measure();
                    client.session.activeLayer.insertElement(dit, false);
                } else if (listener != null) {
                    LinkItem dit = new LinkItem(dp, listener.chatFrame, 0);
                    dit.bounds = dit.measure();
                    listener.chatFrame.insertElement(dit, false);
                }
            } else if (block.kind == MessageBlock.TYPE_CONTACT) {
                ContactPacket cp = (ContactPacket) block;
                if (isRoomMessage) {
                    CallItem cit = new CallItem(cp, client.session.activeLayer, 0);
                    cit.bounds = cit.measure();
                    client.session.activeLayer.insertElement(cit, false);
                } else if (listener != null) {
                    CallItem cit = new CallItem(cp, listener.chatFrame, 0);
                    cit.bounds = cit.measure();
                    listener.chatFrame.insertElement(cit, false);
                }
            } else if (block.kind == MessageBlock.TYPE_COMMAND) {
                CommandPacket cp = (CommandPacket) block;
                if (ChatManager.emoticonImage == null)
                    ChatManager.loadEmoticonImage();
                cp.attachment = ChatManager.emoticonImage;
                cp.priority = ChatLayout.lineHeight;
                cp.channel = ChatLayout.lineHeight;
                if (isRoomMessage)
                    client.session.activeLayer.insertElement(cp, false);
                else if (listener != null)
                    listener.chatFrame.insertElement(cp, false);
            } else if (block.kind == MessageBlock.TYPE_FILE_ELEMENT) {
                FileElement fe = (FileElement) block;
                // Same directory naming as the type 65 save and the requestFiles cache check, all
                // keyed by client.getTimestamp of the sender.
                File dirSender = new File(TT365.dirTemp, (new StringBuilder()).append(client.getTimestamp(sender)).toString());
                FrameCursor cursor = FrameCursor.load(new File(dirSender, fe.fileName));
                fe.header = cursor;
                fe.widthHint = cursor.frames.width;
                fe.heightHint = cursor.frames.height;
                if (isRoomMessage)
                    client.session.activeLayer.insertElement(fe, false);
                else if (listener != null)
                    listener.chatFrame.insertElement(fe, false);
            } else if (block.kind == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (block.kind == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }

        PlainMessage im = new PlainMessage();
        if (isRoomMessage) {
            client.session.activeLayer.insertElement(im, false);
            // Scrolling is skipped while the pane disables it, and the redraw is skipped while the
            // client or the table is inactive.
            if (!client.session.activeLayer.scrollDisabled)
                client.session.activeLayer.scrollDirty = true;
            if (client.enabled)
                client.session.setDirty(false);
        } else if (listener != null) {
            listener.chatFrame.insertElement(im, false);
            if (!listener.chatFrame.scrollDisabled)
                listener.chatFrame.scrollDirty = true;
            if (listener.active)
                listener.refresh(false);
        }
    }

    /**
     * Reads into the free tail of recvBuf and parses after every read that returned bytes. Any
     * exception, an end of stream included, ends the loop, and close2 runs afterwards in every
     * case.
     */
    @Override
    public final void run() {
        try {
            while (closed == false) {
                // Zero free space throws, since read would then return 0 and the loop would spin.
                int rLen = recvBuf.length - bpos;
                if (rLen <= 0)
                    throw new IOException((new StringBuilder()).append("buff full, bpos=").append(bpos).append(", recvBuf.length=").append(recvBuf.length).toString());
                do {
                    if (closed) break;
                    // A read of 0 bytes loops again, -1 ends the reader as end of stream, and
                    // closed is checked before each read.
                    int c = inputStream.read(recvBuf, bpos, rLen);
                    if (c < 0) throw new EOFException("socket close!");
                    if (c > 0)
                        bpos += c;
                    if (c > 0) break;
                } while (true);
                // Parsing runs on this thread, so a slow handler delays all further reads.
                parseBuffer();
            }
        } catch (Throwable ex) {
            System.out.println((new StringBuilder()).append("PL, ex1=").append(ex.toString()).toString());
            ex.printStackTrace();
        }
        Log.i("KKK", (new StringBuilder()).append("so, ").append("====================PL, the end=============").toString());
        // Runs however the loop ended, so the connection is woken even after an error.
        close2();
    }
}
