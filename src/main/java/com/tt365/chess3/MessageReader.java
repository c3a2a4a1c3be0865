/*
 * Runs as a thread that reads a framed binary stream from the server into a growing byte buffer
 * and hands each complete frame to a branch chosen by its first byte. run() blocks on the
 * InputStream, appends bytes and calls dispatchMessages(), which consumes whole frames with
 * skipBytes() and leaves a partial tail in place for the next read. The branches update the shared
 * ConnectionContext, its board (session.session) and its ChessGame objects, trim the
 * ConnectionThread's sentQueue on acknowledgements, and send replies through session.onPacket.
 * Chat frames pass through requestFiles(), which fetches missing custom face files before
 * handleChat() draws them, while receipts for the user's own lines reach appendChatMessage()
 * through handleStatus(). Stopping sets the closed flag and, through shutdown(), wakes the
 * ConnectionThread.
 */
package com.tt365.chess3;

import android.util.Log;

import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GeoUtils;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.net.ChatManager;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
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
 * MessageReader - background reader for the TT365 chess protocol.
 * Reads binary messages from the server's InputStream, buffers partial
 * messages in a staging area, and dispatches complete messages based
 * on their wire type byte.  Handles game events: moves, chat,
 * challenges, player rows, status, login, and error messages.
 */
public final class MessageReader extends Thread {
    /**
     * Shared connection state; the branches below read and write its ids, table count, open games,
     * board view (session.session) and lock.
     */
    public ConnectionContext session = null;
    /**
     * Owner of the resend queue, sequence counters and state flags. Only the login-error branch
     * sets it to null, and that branch also stops this reader.
     */
    public ConnectionThread connectionThread = null;
    public InputStream input = null;
    /**
     * Stop flag, checked by run() before each read and by the dispatch loop before each frame;
     * once it is true, no further frame is handled.
     */
    public boolean closed = false;
    /**
     * Receive buffer whose valid data always starts at index 0 and runs for bufLen bytes. It
     * starts at 5120 bytes and is replaced by a larger array when a frame header announces a
     * longer body.
     */
    public byte[] recvBuf = new byte[5120];
    /**
     * Count of unread bytes at the front of recvBuf; skipBytes() lowers it as it shifts the
     * remainder down.
     */
    public int bufLen = 0;
    /**
     * Raised to 1 while a table snapshot (types 22 and 30) and its move list are applied, and set
     * back to 0 when that is done.
     */
    public byte pending = 0;

    /**
     * Only stores the three references; reading starts when the thread is started and run()
     * executes.
     */
    public MessageReader(ConnectionContext li, ConnectionThread si, InputStream i) {
        session = li;
        connectionThread = si;
        input = i;
    }

    /**
     * Maps a side number to a label: 0 gives the first label, and every other value (1, -1 or 7)
     * gives the second.
     */
    public static String sideName(int i) {
        return i == 0 ? "黑方" : "红方";
    }

    /**
     * Parses the decimal string first, so a non-numeric string throws NumberFormatException.
     */
    public static String sideName(String s) {
        return sideName(Integer.parseInt(s));
    }

    /**
     * Consumes every complete frame at the front of recvBuf and leaves a partial frame in place
     * for the next read. Three first bytes have short fixed forms: -128 and 51 are one byte, and
     * 52 is one byte plus a 2-byte number. All other types use a 5-byte header (type, 2-byte body
     * length, 2-byte sequence number) followed by the body. Any Throwable is rethrown unchecked,
     * so run() ends the thread.
     */
    private void dispatchMessages() {
        try {
            byte[] buf;
            ChessGame game;

            // Stops when the buffer is empty or a branch has closed the reader; the breaks below
            // also stop it when only part of a frame has arrived.
            while (bufLen > 0 && !closed) {
                byte msgID = recvBuf[0];
                // A one-byte frame: a BoardTask of type 127 is forwarded to the session, and there
                // is no payload to keep.
                if (msgID == -128) {
                    skipBytes(1);
                    BoardTask loginworker1 = new BoardTask();
                    loginworker1.type = 127;
                    session.onPacket(loginworker1);
                } else if (msgID == 52) {
                    // The acknowledgement needs three bytes; with fewer, the loop waits for more
                    // data and consumes nothing.
                    if (bufLen < 3)
                        break;
                    // Acknowledged sequence number, read big-endian from bytes 1 and 2.
                    short l2 = readShortAt(1);
                    skipBytes(3);
                    // Clears the overflow warning under the queue's monitor, the same lock that
                    // the trimming loop below and handleStatus take.
                    synchronized (connectionThread.sentQueue) {
                        connectionThread.overflowWarned = false;
                    }
                    // drop acknowledged non-chat messages from the resend queue
                    ConnectionThread si = connectionThread;
                    try {
                        // Removes queue heads one at a time and takes the lock for each step. A
                        // head is dropped when it is not a chat packet (type 17 or 19) and its
                        // number is at most the acknowledged one or more than 10000 above it; such
                        // a far larger number counts as wrapped round. With ack 100 and heads 98,
                        // 99, 101, the first two go and 101 stops the loop. A chat packet at the
                        // head also stops it.
                        while (true) {
                            synchronized (si.sentQueue) {
                                if (si.sentQueue.isEmpty())
                                    break;
                                Packet msg = (Packet) si.sentQueue.firstElement();
                                if (msg.type != 17 && msg.type != 19
                                        && (msg.retryCount <= l2 || msg.retryCount > l2 + 10000)) {
                                    si.sentQueue.removeElementAt(0);
                                    continue;
                                }
                                break;
                            }
                        }
                    } catch (Throwable throwable1) {
                        throwable1.printStackTrace();
                    }
                } else if (msgID == 51) {
                    // Answers with a type 52 packet that carries, as two bytes, the last sequence
                    // number accepted from the server.
                    skipBytes(1);
                    Packet packet = new Packet();
                    packet.type = 52;
                    packet.payload = ByteCodec.encodeShort(connectionThread.sessionId);
                    session.onPacket(packet);
                } else if (3 <= bufLen) {
                    int msgLength = readShortAt(1);
                    // A negative length or one over 204800 is treated as a corrupt stream: the
                    // exception propagates and ends the reader.
                    if (msgLength < 0 || msgLength > 204800)
                        throw new Exception("msgID==MMS.Logined, msgL=" + msgLength);
                    // Grows the buffer to exactly header plus body so that the whole frame fits,
                    // keeping the bytes already read. For example, a length of 8000 with the
                    // default 5120-byte buffer gives an 8005-byte array.
                    if (msgLength + 3 + 2 > recvBuf.length) {
                        byte[] grown = new byte[msgLength + 3 + 2];
                        System.arraycopy(recvBuf, 0, grown, 0, bufLen);
                        recvBuf = grown;
                    }
                    // The frame is handled only once all of it has arrived; otherwise the else
                    // below breaks, and run() reads more.
                    if (msgLength + 3 + 2 <= bufLen) {
                        short msgNo = readShortAt(3);
                        buf = new byte[msgLength];
                        System.arraycopy(recvBuf, 5, buf, 0, msgLength);
                        skipBytes(msgLength + 3 + 2);
                        // A complete frame resets the connection's retry counter, under the
                        // session lock.
                        synchronized (session.lock) {
                            if (connectionThread.retryCount > 0)
                                connectionThread.retryCount = 0;
                        }
                        // Sequence filter: a frame is handled if it is numbered 1, which restarts
                        // the count, or if it is above the last accepted number. With sessionId
                        // 40, a repeated 40 or an older 39 is consumed but ignored; 41 is handled
                        // and becomes the new sessionId.
                        if (msgNo == 1 || msgNo > connectionThread.sessionId) {
                            connectionThread.sessionId = msgNo;
                            Log.i("KKK", "=========msgID=" + msgID);
                            // Types 78, 80, 82 and 85 pass the whole body to the game's
                            // handleMove, keyed by the table id in the first two bytes; frames for
                            // a table with no open game are dropped.
                            if (msgID == 78 || msgID == 80 || msgID == 82 || msgID == 85) {
                                Log.i("KKK", "It is Moved!");
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                game = session.getGame(tableId);
                                if (game != null)
                                    game.handleMove(msgID, buf, true);
                            } else if (msgID == 3) {
                                System.out.println("It is Logined!");
                                // Body layout: table count, own id, a one-byte title length and
                                // that many title bytes, decoded with the platform charset.
                                short tables = ByteCodec.decodeShort(buf, 0);
                                session.tableCount = tables;
                                short myId = ByteCodec.decodeShort(buf, 2);
                                session.myId = myId;
                                // seatId and currentTurn both start as the user's own id.
                                session.seatId = session.currentTurn = myId;
                                byte titleLen = buf[4];
                                TT365.currentTitle = new String(buf, 5, titleLen);
                                // Marks the connection as logged in before the UI and lobby are
                                // loaded; the invitation branch below tests this flag.
                                connectionThread.loggedIn = true;
                                session.onLogin();
                                TT365.mainView.resume();
                                session.loadLobby();
                                TT365.bindSession(session.serverAddress, session);
                                TT365.clickState = 0;
                                TT365.queueMessage(session.serverAddress);
                                session.loadRooms();
                            } else if (msgID == 34) {
                                // The body is two shorts and a byte, packed into a three-element
                                // array. Types 34 and 36 pass it to setSlot with index 0 and index
                                // 1, and type 38 passes it to clearSlot.
                                short asl[] = new short[3];
                                try {
                                    asl[0] = ByteCodec.decodeShort(buf, 0);
                                    asl[1] = ByteCodec.decodeShort(buf, 2);
                                    asl[2] = buf[4];
                                    session.session.setSlot(asl, 0, (byte) 1);
                                } catch (Throwable throwable2) {
                                    throwable2.printStackTrace();
                                }
                            } else if (msgID == 36) {
                                // Same layout as type 34, stored through setSlot with index 1; any
                                // error here is ignored without a trace.
                                short asl1[] = new short[3];
                                try {
                                    asl1[0] = ByteCodec.decodeShort(buf, 0);
                                    asl1[1] = ByteCodec.decodeShort(buf, 2);
                                    asl1[2] = buf[4];
                                    session.session.setSlot(asl1, 1, (byte) 1);
                                } catch (Throwable throwable3) {
                                }
                            } else if (msgID == 38) {
                                short asl2[] = new short[3];
                                try {
                                    asl2[0] = ByteCodec.decodeShort(buf, 0);
                                    asl2[1] = ByteCodec.decodeShort(buf, 2);
                                    asl2[2] = buf[4];
                                    session.session.clearSlot(asl2);
                                } catch (Throwable throwable4) {
                                    throwable4.printStackTrace();
                                }
                            } else if (msgID == 63) {
                                try {
                                    System.out.println("It is YaoQinged!");
                                    // The body is three shorts, and only the middle one is
                                    // compared with the user's own id, so invitations addressed to
                                    // other ids are ignored.
                                    short l4 = ByteCodec.decodeShort(buf, 0);
                                    short l5 = ByteCodec.decodeShort(buf, 2);
                                    short l6 = ByteCodec.decodeShort(buf, 4);
                                    // The else below belongs to the inner loggedIn test: an
                                    // invitation for this user that arrives while not logged in is
                                    // answered at once with a type 49 packet.
                                    if (l5 == session.myId)
                                        if (connectionThread.loggedIn) {
                                            String msg3 = String
                                                    .valueOf(l4)
                                                    + "-"
                                                    + l5
                                                    + "-"
                                                    + l6;
                                            // If the board view is the selected listener, a dialog
                                            // event is posted with the server address and the
                                            // three ids joined by dashes (for example 5-12-3);
                                            // otherwise that string is queued on the board.
                                            if (TT365View.getSelectedListener() == session.session)
                                                TT365.mainView.postEvent(
                                                        "TT_AskDia2",
                                                        "DT_YaoQinged:"
                                                                + session.serverAddress
                                                                + ":"
                                                                + msg3);
                                            else
                                                session.session.queueMessage(msg3);
                                        } else {
                                            Packet msgi = new Packet();
                                            msgi.type = 49;
                                            byte abyte1[] = ByteCodec.encodeShort(l4);
                                            byte abyte2[] = ByteCodec.encodeShort(l5);
                                            byte abyte3[] = ByteCodec.encodeShort(l6);
                                            // Reply body: marker byte 62, then the three shorts at
                                            // offsets 1, 3 and 5. Type 50 frames whose first byte
                                            // is 62 are read with this layout and take the short
                                            // at offset 3.
                                            msgi.payload = new byte[7];
                                            msgi.payload[0] = 62;
                                            System.arraycopy(abyte1, 0, msgi.payload, 1, 2);
                                            System.arraycopy(abyte2, 0, msgi.payload, 3, 2);
                                            System.arraycopy(abyte3, 0, msgi.payload, 5, 2);
                                            session.onPacket(msgi);
                                        }
                                } catch (Throwable throwable5) {
                                    throwable5.printStackTrace();
                                }
                            } else if (msgID == 39) {
                                System.out.println("It is ClearTable!");
                                // Only the table id is used, and a failure to clear the slot is
                                // ignored.
                                short l8 = ByteCodec.decodeShort(buf, 0);
                                try {
                                    session.session.clearSlot(l8);
                                } catch (Throwable throwable6) {
                                }
                            } else if (msgID == 15)
                                handleRowData(buf);
                            else if (msgID == 16) {
                                Log.i("KKK", "It is EUR! hasEUR="
                                        + connectionThread.closing);
                                try {
                                    // Sets the closing flag, which handleRowData checks before
                                    // adding names to the left panel list. It then stops dragging,
                                    // clamps the list scroll and marks the list data for redraw.
                                    if (!connectionThread.closing)
                                        connectionThread.closing = true;
                                    session.session.dragging = false;
                                    session.session.leftPanelHandler.clampScroll();
                                    session.session.leftPanelHandler.listData.dirty = true;
                                    TT365.isCurrentMark(session.session);
                                } catch (Throwable throwable7) {
                                }
                            } else if (msgID == 40) {
                                Log.i("KKK", "It is Matched!");
                                // Opens or updates the game from the body with false; the snapshot
                                // path below passes true instead.
                                game = session.gameFromPacket(buf, false);
                                if (game != null) {
                                    game.sendBeginMsg(true);
                                    // A sound is recorded only when the game is not in flip mode
                                    // and has its sound switched on.
                                    if (!game.flipMode && game.soundOn)
                                        TT365.recordEvent(R.raw.tiptoe_thru_the_tulips);
                                }
                            } else if (msgID == 24) {
                                System.out.println("It is TableOver!");
                                short i1 = ByteCodec.decodeShort(buf, 0);
                                game = session.getGame(i1);
                                if (game != null) {
                                    // Looks for the seat whose player index equals the id at
                                    // offset 2.
                                    short side = ByteCodec.decodeShort(buf, 2);
                                    int j1 = 0;
                                    while (j1 < game.players.length && side != game.players[j1].index)
                                        j1++;
                                    // an unknown player falls back to seat 0
                                    if (j1 >= game.players.length)
                                        j1 = 0;
                                    game.showPlayerLeft(j1);
                                }
                            } else if (msgID == 48) {
                                Log.i("KKK", "It is Agreeed!");
                                // An answer whose first body byte is 62 belongs to an invitation
                                // and gets no action here; all other answers go to handleAnswer.
                                if (buf[0] != 62)
                                    handleAnswer(msgID, buf);
                            } else if (msgID == 50) {
                                Log.i("KKK", "It is DisAgreeed!");
                                // A refused invitation. The refusing id is at offset 3; if that
                                // account is not cached a generic message is shown, otherwise its
                                // title is named.
                                if (buf[0] == 62) {
                                    short idB = ByteCodec.decodeShort(buf, 3);
                                    Book accountB = session.findInfoById(idB);
                                    String msg2 = "";
                                    if (accountB == null)
                                        msg2 += "您的邀请被拒绝！";
                                    else
                                        msg2 += "[" + accountB.title
                                                + "]拒绝了您的邀请！";
                                    TT365.mainView.showDialog(msg2, 0, null);
                                } else
                                    handleAnswer(msgID, buf);
                            } else if (msgID == 122) {
                                System.out.println("It is Stoped!");
                                try {
                                    short tableId = ByteCodec.decodeShort(buf, 0);
                                    // Builds the panel for the table, passing false as the second
                                    // argument; errors are ignored.
                                    session.createPanel(tableId, false);
                                } catch (Throwable throwable8) {
                                }
                            } else if (msgID == 31) {
                                System.out.println("It is Disconnected!");
                                try {
                                    short tableId = ByteCodec.decodeShort(buf, 0);
                                    short playerId = ByteCodec.decodeShort(buf, 2);
                                    if (session.getGame(tableId) != null)
                                        session.findInfoById(playerId);
                                } catch (Throwable throwable9) {
                                }
                            } else if (msgID == 32) {
                                System.out.println("It is Resumed!");
                                try {
                                    short tableId = ByteCodec.decodeShort(buf, 0);
                                    short playerId = ByteCodec.decodeShort(buf, 2);
                                    ChessGame game6 = session
                                            .getGame(tableId);
                                    if (game6 != null) {
                                        Book account1 = session
                                                .findInfoById(playerId);
                                        if (account1 != null) {
                                            Object args3[] = new Object[4];
                                            // The game's own monitor guards both flags, and buf[4]
                                            // picks one of them: the user's own direction clears
                                            // isLocked, and any other clears forfeited. Type 42
                                            // sets the same flags back to true.
                                            synchronized (game6) {
                                                if (buf[4] == game6.myDirection) {
                                                    args3[0] = "下家";
                                                    game6.isLocked = false;
                                                } else {
                                                    args3[0] = "上家";
                                                    game6.forfeited = false;
                                                }
                                            }
                                            args3[1] = account1.title;
                                            args3[2] = (new StringBuilder(
                                                    String.valueOf(account1.score)))
                                                    .toString();
                                            args3[3] = account1.note;
                                        }
                                    }
                                } catch (Throwable throwable10) {
                                    throwable10.printStackTrace();
                                }
                            } else if (msgID == 26) {
                                Log.i("KKK", "It is Begined!");
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                // Bytes 2 and 3 go to startGame with true; the snapshot branch
                                // calls it with false.
                                byte red = buf[2];
                                byte black = buf[3];
                                ChessGame game7 = session
                                        .getGame(tableId);
                                if (game7 != null)
                                    game7.startGame(red, black, true);
                            } else if (msgID == 71) {
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                ChessGame game9 = session
                                        .getGame(tableId);
                                if (game9 != null) {
                                    // Decodes shorts from offset 2. Element 4 becomes the move
                                    // mode before setTimes receives the whole array.
                                    short descfd[] = ByteCodec.decodeShorts(buf, 2);
                                    game9.moveMode = (byte) descfd[4];
                                    game9.setTimes(descfd);
                                    // Notifies the view with a colon-joined string made of the
                                    // server address, the table id and ST:1.
                                    String msgi3 = session.serverAddress + ":"
                                            + tableId + ":ST:1";
                                    TT365View.sendDBF(msgi3);
                                }
                            } else if (msgID == 83) {
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                ChessGame game10 = session
                                        .getGame(tableId);
                                if (game10 != null) {
                                    // Applies the new times before resetting the clocks and
                                    // restarting. An accepted time answer in handleAnswer makes
                                    // the same pair of calls, with false.
                                    game10.setTimes(ByteCodec.decodeShorts(buf, 2));
                                    game10.initClocks();
                                    game10.restart(true);
                                }
                            } else if (msgID == 46 || msgID == 73) {
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                ChessGame game3 = session
                                        .getGame(tableId);
                                if (game3 != null) {
                                    // Builds a colon-joined AG string for the view. Type 46 sends
                                    // command 45 with the side byte and extra 0; type 73 sends
                                    // command 72 with the side byte and the short at offset 3. For
                                    // game number 7 and side 1, a type 46 frame gives
                                    // address:7:AG:45:1:0.
                                    int cmd = 45;
                                    byte side = buf[2];
                                    short extra = 0;
                                    if (msgID == 73) {
                                        cmd = 72;
                                        side = buf[2];
                                        extra = ByteCodec.decodeShort(buf, 3);
                                    }
                                    String msgi4 = session.serverAddress + ":"
                                            + game3.gameNumber + ":"
                                            + "AG" + ":" + cmd
                                            + ":" + side + ":" + extra;
                                    TT365View.sendDBF(msgi4);
                                }
                            } else if (msgID == 75) {
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                ChessGame game11 = session
                                        .getGame(tableId);
                                if (game11 != null) {
                                    String colorName = sideName(buf[2]);
                                    // The losing side byte maps to the result code 2 - side, so
                                    // side 0 gives 2 and side 1 gives 1; the message names that
                                    // side through sideName.
                                    game11.onGameOver(2 - buf[2], "[" + colorName
                                            + "]超时被判负！");
                                }
                            } else if (msgID == 44) {
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                ChessGame game12 = session
                                        .getGame(tableId);
                                if (game12 != null) {
                                    String colorName = sideName(buf[2]);
                                    // Same mapping as the timeout branch above, with a different
                                    // message.
                                    game12.onGameOver(2 - buf[2], "[" + colorName
                                            + "]认输了！");
                                }
                            } else if (msgID == 24) {
                                short tableId = ByteCodec.decodeShort(buf, 0);
                                ChessGame game13 = session
                                        .getGame(tableId);
                                if (game13 != null) {
                                    short descfd[] = ByteCodec.decodeShorts(buf, 2);
                                    game13.showPlayerLeft(descfd[0]);
                                }
                            } else if (msgID == 22 || msgID == 30) {
                                // pending is raised for the whole snapshot and lowered at the end
                                // of this branch.
                                pending = 1;
                                if (msgID == 22)
                                    System.out.println("It is OnLooked!");
                                else
                                    System.out.println("It is Continued!");
                                game = session.gameFromPacket(buf, true);
                                if (game != null) {
                                    // Fixed layout after the game header: two scores at 7 and 9;
                                    // each side's minutes and move limit at 11/13 and 15/17; the
                                    // analysis flag at 19; a byte at 20; the two start flags at 21
                                    // and 22; and an optional move list from 23.
                                    int pos = 7;
                                    int idx = 0;
                                    for (idx = 0; idx < 2; idx++) {
                                        game.scores[idx] = ByteCodec.decodeShort(
                                                buf, pos);
                                        pos += 2;
                                    }

                                    for (idx = 0; idx < 2; idx++) {
                                        game.initialMinutes[idx] = ByteCodec.decodeShort(
                                                buf, pos);
                                        // Minutes become milliseconds: 10 minutes gives 10 * 60 *
                                        // 1000 = 600000, which also fills timeLeft below.
                                        game.baseTimes[idx] = game.initialMinutes[idx] * 60
                                                * 1000;
                                        pos += 2;
                                        game.initialMoves[idx] = ByteCodec.decodeShort(
                                                buf, pos);
                                        game.limitCounts[idx] = game.initialMoves[idx];
                                        pos += 2;
                                    }

                                    game.timeLeft[0] = game.baseTimes[0];
                                    game.timeLeft[1] = game.baseTimes[1];
                                    if (buf[19] == 1)
                                        game.analysing = true;
                                    else
                                        game.analysing = false;
                                    // pos advances in step with the fixed offsets so that it
                                    // reaches 23 where the move list starts.
                                    pos++;
                                    byte fl = buf[20];
                                    pos++;
                                    // Each side that began begins here as 26 does; with both begun in a running game (19) it plays on.
                                    if (buf[21] == 1)
                                        game.startGame(0, fl, false);
                                    pos++;
                                    if (buf[22] == 1)
                                        game.startGame(1, fl, false);
                                    pos++;
                                    // The move list is optional and is read only if the body holds
                                    // at least the 2-byte count at pos.
                                    if (buf.length >= pos + 2) {
                                        short moveCount = ByteCodec.decodeShort(
                                                buf, pos);
                                        pos += 2;
                                        for (idx = 0; idx < moveCount; idx++) {
                                            byte cmd1 = buf[pos];
                                            pos++;
                                            byte abyte3[];
                                            // After its type byte, a record is 17 bytes for type
                                            // 80 and 16 bytes for any other type. Every record is
                                            // consumed, but only types 78, 80, 82 and 85 are
                                            // replayed, with true as in the live branch.
                                            if (cmd1 == 80)
                                                abyte3 = new byte[17];
                                            else
                                                abyte3 = new byte[16];
                                            System.arraycopy(buf, pos,
                                                    abyte3, 0, abyte3.length);
                                            pos += abyte3.length;
                                            if (cmd1 == 78 || cmd1 == 80
                                                    || cmd1 == 82
                                                    || cmd1 == 85)
                                                game
                                                        .handleMove(cmd1, abyte3, true);
                                        }

                                    }
                                    // Called once for each snapshot frame that has a game, after
                                    // all its fields are applied.
                                    TT365.mainView.isReady2();
                                }
                                pending = 0;
                            } else if (msgID == 41) {
                                System.out.println("It is AddObservered!");
                                try {
                                    short tableId = ByteCodec.decodeShort(buf, 0);
                                    short playerId = ByteCodec.decodeShort(buf, 2);
                                    ChessGame game16 = session.getGame(tableId);
                                    // Observer ids are kept as decimal strings. An id already
                                    // present is not added again, so a repeated frame adds no
                                    // second row.
                                    if (game16 != null
                                            && !game16.containsName(String.valueOf(playerId))) {
                                        game16.addName(String.valueOf(playerId));
                                        if (game16.playerTable != null && game16.playerTable.tableData != null) {
                                            Book account2 = session.findInfoById(playerId);
                                            if (account2 != null) {
                                                // Row shape: a fixed observer label, then title,
                                                // score and note; the table is re-sorted after each
                                                // change.
                                                String row[] = { "旁观", account2.title,
                                                        String.valueOf(account2.score),
                                                        account2.note };
                                                game16.playerTable.tableData.addRow(row);
                                                game16.playerTable.tableData.sortOrder();
                                                ListItem item = TT365View.getSelectedPanel();
                                                // Redraws only when this game's item is the selected
                                                // panel, its chat or view mode 2 is showing, and it
                                                // is not busy. The removal branch and handleRowData
                                                // use the same test.
                                                if (item != null && item == game16.listItem
                                                        && (game16.chatOpen || game16.viewMode == 2)
                                                        && !game16.isBusy()) {
                                                    game16.playerTable.redraw();
                                                    game16.drawFrame();
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable throwable21) {
                                }
                            } else if (msgID == 42) {
                                System.out.println("It is RemoveObservered!");
                                try {
                                    short tableId = ByteCodec.decodeShort(buf, 0);
                                    short playerId = ByteCodec.decodeShort(buf, 2);
                                    ChessGame game17 = session.getGame(tableId);
                                    if (game17 != null) {
                                        // The saved name is removed even if the row update below
                                        // fails, because that part has its own catch.
                                        game17.removeSavedName(String.valueOf(playerId));
                                        try {
                                            if (game17.playerTable != null && game17.playerTable.tableData != null) {
                                                Book account3 = session.findInfoById(playerId);
                                                if (account3 != null) {
                                                    game17.playerTable.tableData.removeRow(account3.title, 1);
                                                    game17.playerTable.tableData.sortOrder();
                                                    ListItem item = TT365View.getSelectedPanel();
                                                    if (item != null && item == game17.listItem
                                                            && (game17.chatOpen || game17.viewMode == 2)
                                                            && !game17.isBusy()) {
                                                        game17.playerTable.redraw();
                                                        game17.drawFrame();
                                                    }
                                                }
                                            }
                                        } catch (Throwable throwable23) {
                                        }
                                        // Checks only the two seats, so a leaving observer ends
                                        // with seat at 2 and no flag changes. A seated player sets
                                        // isLocked if the seat is the user's own direction and
                                        // forfeited otherwise; type 32 clears them.
                                        int seat = 0;
                                        while (seat < 2 && playerId != game17.players[seat].index)
                                            seat++;
                                        if (seat < 2) {
                                            if (seat == game17.myDirection)
                                                game17.isLocked = true;
                                            else
                                                game17.forfeited = true;
                                            TT365.isCurrentMark(game17);
                                        }
                                    }
                                } catch (Throwable throwable22) {
                                }
                            } else if (msgID == 29) {
                                short tableID = ByteCodec.decodeShort(buf, 0);
                                // The short at offset 0 goes to ackSeq, and the length-prefixed
                                // text at offset 2 replaces the title.
                                TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(
                                        buf, 2, new int[1]);
                                connectionThread.ackSeq = tableID;
                            } else if (msgID == 27) {
                                System.out.println("It is RLogin!");
                                try {
                                    // Stops this reader first. Then, under the session lock, it
                                    // marks the connection disconnected, sets its retry count to 5
                                    // and its state to 6, and wakes any thread waiting on the
                                    // connection thread's monitor.
                                    closed = true;
                                    synchronized (session.lock) {
                                        connectionThread.disconnected = true;
                                        connectionThread.retryCount = 5;
                                        connectionThread.state = 6;
                                    }
                                    try {
                                        synchronized (connectionThread) {
                                            connectionThread.notify();
                                        }
                                    } catch (Throwable throwable13) {
                                    }
                                } catch (Throwable throwable11) {
                                    // closed is already true at this point, so continue re-tests
                                    // the loop condition and leaves the loop.
                                    continue;
                                }
                                try {
                                    // Every open game is flagged isDragging; null entries are
                                    // skipped.
                                    if (session.games != null) {
                                        for (int i3 = 0; i3 < session.games
                                                .size(); i3++) {
                                            game = (ChessGame) session.games
                                                    .get(i3);
                                            if (game != null)
                                                game.isDragging = true;
                                        }

                                    }
                                } catch (Throwable throwable12) {
                                }
                            } else if (msgID == 4) {
                                System.out.println("It is ErrLogin!");
                                try {
                                    // Shows the server's text, or a fixed login-error message when
                                    // decoding yields null.
                                    String errmsg = ByteCodec.decodeUtf8Prefixed(
                                            buf, 0, new int[1]);
                                    if (errmsg == null)
                                        errmsg = "登录错误！";
                                    Log.i("KKK", "errmsg=" + errmsg);
                                    TT365.mainView.resume();
                                    TT365.mainView.showDialog(errmsg, 0, null);
                                } catch (Throwable throwable14) {
                                    throwable14.printStackTrace();
                                }
                                try {
                                    // The connection is stopped and closed before its reference is
                                    // cleared. The closed flag stops both this dispatch loop and
                                    // run()'s read loop.
                                    closed = true;
                                    session.exiting = true;
                                    if (connectionThread != null) {
                                        connectionThread.stopped = true;
                                        connectionThread.closeConnection();
                                        connectionThread = null;
                                    }
                                    shutdown();
                                } catch (Throwable throwable15) {
                                }
                            } else if (msgID == 124) {
                                System.out.println("It is Status!");
                                try {
                                    // The text starts at offset 2; a null or empty result shows no
                                    // dialog.
                                    String errmsg = ByteCodec.decodeUtf8Prefixed(
                                            buf, 2, new int[1]);
                                    if (errmsg != null && !errmsg.equals(""))
                                        TT365.mainView.showDialog(
                                                errmsg, 0, null);
                                } catch (Throwable throwable16) {
                                }
                            } else if (msgID == 123) {
                                System.out.println("It is Exited!");
                                try {
                                    // Marks the session as exiting, stops both this reader and the
                                    // connection thread, then wakes the connection thread.
                                    session.exiting = true;
                                    closed = true;
                                    if (connectionThread != null)
                                        connectionThread.stopped = true;
                                    synchronized (connectionThread) {
                                        connectionThread.notify();
                                    }
                                } catch (Throwable throwable17) {
                                }
                            } else if (msgID == 59) {
                                try {
                                    // Keeps the whole body on the board as a type 59 packet, with
                                    // the short at offset 1 as its row. It then makes the board
                                    // the chat view and logs an event token.
                                    Packet msgi1 = new Packet();
                                    msgi1.type = 59;
                                    msgi1.payload = buf;
                                    session.session.outgoingMessage = msgi1;
                                    session.session.lastCellRow = ByteCodec.decodeShort(
                                            buf, 1);
                                    TT365.mainView.chatView = session.session;
                                    TT365.mainView
                                            .log("TT_NDTSetPass");
                                } catch (Throwable throwable18) {
                                    throwable18.printStackTrace();
                                }
                            } else if (msgID == 125) {
                                Log.i("KKK", "It is MSStatus!");
                                handleStatus(buf);
                            } else if (msgID == 18) {
                                try {
                                    Log.i("KKK", "It is ZoneChated, app.hasDTChat="
                                            + session.enabled);
                                    // Type 18 is handled only when the session's enabled flag is
                                    // set, and it goes to requestFiles as a message outside a
                                    // game. Type 20 is always handled, as an in-game message.
                                    if (session.enabled) {
                                        requestFiles(buf, msgNo, true);
                                        if (TT365.soundEnabled)
                                            TT365.recordEventSecondary(R.raw.bird1);
                                    }
                                } catch (Throwable throwable19) {
                                    throwable19.printStackTrace();
                                }
                            } else if (msgID == 20) {
                                try {
                                    requestFiles(buf, msgNo, false);
                                    if (TT365.soundEnabled)
                                        TT365.recordEventSecondary(R.raw.bird1);
                                } catch (Throwable throwable20) {
                                }
                            } else if (msgID == 64) {
                                Log.i("KKK", "It is AskZCBQ!");
                                // A request for one of the user's custom faces: the token names a
                                // file in biaoqsDir, and the name is echoed back. lens[0] from the
                                // first decode gives the offset of the second string.
                                int lens[] = new int[1];
                                String fileToken = ByteCodec.decodeUtf8Prefixed(
                                        buf, 0, lens);
                                String fileName = ByteCodec.decodeUtf8Prefixed(
                                        buf, 0 + lens[0], lens);
                                File file = new File(TT365.biaoqsDir, fileToken);
                                byte abyte3[] = ByteCodec.encodeUtf8Prefixed(fileName);
                                byte abyte4[] = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                byte abyte5[] = ByteCodec.encodeUtf8Prefixed(fileToken);
                                // Replies with flag 0 when the file is absent or its canonical
                                // path lies outside biaoqsDir; in that case the file is never
                                // read.
                                if (!file.exists() || !isInside(new File(TT365.biaoqsDir, "."), file)) {
                                    // Reply without content: name, flag byte, own name and token;
                                    // the extra 1 is the flag byte.
                                    byte abyte6[] = new byte[1
                                            + abyte3.length + abyte4.length + abyte5.length];
                                    int pos = 0;
                                    System.arraycopy(abyte3, 0, abyte6, pos,
                                            abyte3.length);
                                    pos += abyte3.length;
                                    abyte6[pos] = 0;
                                    pos++;
                                    System.arraycopy(abyte4, 0, abyte6, pos,
                                            abyte4.length);
                                    pos += abyte4.length;
                                    System.arraycopy(abyte5, 0, abyte6, pos,
                                            abyte5.length);
                                    Packet msgi2 = new Packet();
                                    msgi2.type = 65;
                                    msgi2.payload = abyte6;
                                    session.onPacket(msgi2);
                                } else {
                                    long timestamp = file.lastModified();
                                    int sz = (int) file.length();
                                    // Reply with content: name, flag 1, own name, token, 8-byte
                                    // modification time, 4-byte size and the file bytes; 13 is the
                                    // flag plus 8 plus 4. A 2048-byte file with strings of 10, 8
                                    // and 12 encoded bytes gives 13 + 30 + 2048 = 2091.
                                    byte abyte8[] = new byte[13
                                            + abyte3.length + abyte4.length + abyte5.length + sz];
                                    int pos = 0;
                                    System.arraycopy(abyte3, 0, abyte8, pos,
                                            abyte3.length);
                                    pos += abyte3.length;
                                    abyte8[pos] = 1;
                                    pos++;
                                    System.arraycopy(abyte4, 0, abyte8, pos,
                                            abyte4.length);
                                    pos += abyte4.length;
                                    System.arraycopy(abyte5, 0, abyte8, pos,
                                            abyte5.length);
                                    pos += abyte5.length;
                                    byte abyte9[] = ByteCodec.encodeLong(timestamp);
                                    byte abyte10[] = ByteCodec.encodeInt(sz);
                                    System.arraycopy(abyte9, 0, abyte8, pos,
                                            abyte9.length);
                                    pos += abyte9.length;
                                    System.arraycopy(abyte10, 0, abyte8,
                                            pos, abyte10.length);
                                    pos += abyte10.length;
                                    FileInputStream fileinputstream = null;
                                    try {
                                        fileinputstream = new FileInputStream(
                                                file);
                                        new java.io.DataInputStream(fileinputstream).readFully(abyte8,
                                                pos, sz);
                                    } catch (Throwable throwable21) {
                                        // If reading fails, the flag byte right after the name is
                                        // set to 0, while the packet keeps its full length.
                                        abyte8[abyte3.length] = 0;
                                    }
                                    FileUtil.syncAndClose(fileinputstream);
                                    Packet msgi4 = new Packet();
                                    msgi4.type = 65;
                                    msgi4.payload = abyte8;
                                    session.onPacket(msgi4);
                                }
                            } else if (msgID == 65) {
                                Log.i("KKK", "It is AskZCBQed!");
                                int pos = 0;
                                // Reply to a type 64 request: flag, sender account and token; flag
                                // 1 adds the time, the size and the file bytes up to the end of
                                // the body.
                                byte flag = buf[pos];
                                pos++;
                                int lens[] = new int[1];
                                String account = ByteCodec.decodeUtf8Prefixed(buf,
                                        pos, lens);
                                pos += lens[0];
                                String fileToken = ByteCodec.decodeUtf8Prefixed(
                                        buf, pos, lens);
                                pos += lens[0];
                                switch (flag) {
                                case 1:
                                    long timestamp = ByteCodec.decodeLong(buf, pos);
                                    pos += 8;
                                    int sz = ByteCodec.decodeInt(buf, pos);
                                    pos += 4;
                                    // Received faces are stored per sender, in a directory under
                                    // dirTemp named after session.getTimestamp(account).
                                    // requestFiles and handleChat look in the same place.
                                    File tmpFd = new File(
                                            TT365.dirTemp, "" + session.getTimestamp(account));
                                    if (!tmpFd.exists())
                                        tmpFd.mkdirs();
                                    File file1 = new File(tmpFd,
                                            fileToken);
                                    // Each path is checked against the sender directory before
                                    // anything is deleted or created. A token that resolves
                                    // elsewhere ends the case with no further request.
                                    if (!isInside(tmpFd, file1))
                                        break;
                                    if (file1.exists())
                                        file1.delete();
                                    file1.createNewFile();
                                    // The token_ directory holds a 12-byte etag file (the 8-byte
                                    // time and 4-byte size). requestFiles compares it with
                                    // incoming messages to decide whether to fetch the file again.
                                    File file2 = new File(tmpFd,
                                            (new StringBuilder(String.valueOf(fileToken)))
                                                    .append("_").toString());
                                    if (!isInside(tmpFd, file2))
                                        break;
                                    if (!file2.exists())
                                        file2.mkdir();
                                    File file3 = new File(file2,
                                            "etag");
                                    if (file3.exists())
                                        file3.delete();
                                    file3.createNewFile();
                                    boolean saved = false;
                                    FileOutputStream fileoutputstream = null;
                                    try {
                                        fileoutputstream = new FileOutputStream(file1);
                                        fileoutputstream.write(buf,
                                                pos, buf.length - pos);
                                        fileoutputstream.flush();
                                        saved = true;
                                    } catch (Throwable throwable22) {
                                    }
                                    FileUtil.syncAndClose(fileoutputstream);
                                    fileoutputstream = null;
                                    // A failed write deletes the partial file and reports the
                                    // account through requestMissing, as flag 0 and -1 replies do;
                                    // no etag is written.
                                    if (!saved) {
                                        file1.delete();
                                        session.requestMissing(account, this);
                                        break;
                                    }
                                    try {
                                        fileoutputstream = new FileOutputStream(file3);
                                        byte abyte11[] = ByteCodec.encodeLong(timestamp);
                                        byte abyte12[] = ByteCodec.encodeInt(sz);
                                        fileoutputstream
                                                .write(abyte11);
                                        fileoutputstream
                                                .write(abyte12);
                                        fileoutputstream.flush();
                                    } catch (Throwable throwable23) {
                                    }
                                    FileUtil.syncAndClose(fileoutputstream);
                                    // Reported only after both the content and the etag have been
                                    // written.
                                    session.onFileSaved(account,
                                            fileToken, this);
                                    break;

                                // Both refusal flags go to requestMissing; any other flag value is
                                // ignored.
                                case -1:
                                case 0:
                                    session
                                            .requestMissing(account, this);
                                    break;
                                }
                            } else {
                                // Unknown types are only logged. Their bytes have already been
                                // consumed, so the stream stays aligned with the frames.
                                System.out.println("What is this? msgID="
                                        + msgID);
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows without wrapping, so run()'s catch sees the original exception and the
            // thread ends.
            throw rethrow(throwable);
        }
    }

    /**
     * Reads a big-endian short at pos: bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2. Returns -1
     * when fewer than two bytes are buffered there; callers check bufLen before relying on it.
     */
    private short readShortAt(int pos) {
        byte bh = 0;
        byte bl = 0;
        if (bufLen >= pos + 2) {
            bh = recvBuf[pos + 0];
            bl = recvBuf[pos + 1];
        } else {
            return -1;
        }
        return (short) (bh << 8 & 0xff00 | bl & 0xff);
    }

    private void skipBytes(int len) {
        try {
            // Drops len bytes from the front by copying the rest down to index 0. A zero or
            // negative len, or one above the array's capacity, does nothing. Asking for more than
            // is buffered throws, and the error is rethrown unchecked.
            if (len > 0 && len <= recvBuf.length) {
                if (bufLen < len)
                    throw new Exception("bpos<st");
                bufLen -= len;
                System.arraycopy(recvBuf, len, recvBuf, 0, bufLen);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /** Applies a player row sent by the server to the tables and open games. */
    private void handleRowData(byte[] bs) {
        // Body layout in order: name, 8-byte time, type, info, then score, wins and losses as
        // ints, index, seat list, watch list, current table id, side, state, level and status
        // bytes, and finally latitude and longitude strings, each with a one-byte length.
        try {
            Log.i("KKK", "getRow, bs.length=" + bs.length);
            int lens[] = new int[1];
            String name = ByteCodec.decodeUtf8Prefixed(bs, 0, lens);
            int pos = lens[0] + 0;
            long time = ByteCodec.decodeLong(bs, pos);
            pos += 8;
            String type = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
            pos += lens[0];
            String info = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
            pos += lens[0];
            int score = ByteCodec.decodeInt(bs, pos);
            pos += 4;
            int wins = ByteCodec.decodeInt(bs, pos);
            pos += 4;
            int losses = ByteCodec.decodeInt(bs, pos);
            pos += 4;
            Log.i("KKK", "name=" + name + ", type=" + type);
            // The win rate defaults to 100 and is computed only when there are losses. 3 wins and
            // 1 loss give 300 / 4 = 75, while 5 wins and no losses, or no games at all, keep 100.
            byte winRate = 100;
            int total = wins + losses;
            if (total > 0 && losses != 0)
                winRate = (byte) (wins * 100 / total);
            Book player = new Book(name, type, info, score, wins, losses, winRate);
            player.timestamp = time;
            player.index = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            short seatCount = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            // The seat list is a count, that many table shorts, then that many side bytes; a count
            // of zero reads nothing more. An error anywhere in parsing is caught at the end and
            // only logged.
            short seatTables[] = new short[seatCount];
            byte seatSides[] = new byte[seatCount];
            if (seatCount > 0) {
                for (int i = 0; i < seatTables.length; i++) {
                    seatTables[i] = ByteCodec.decodeShort(bs, pos);
                    pos += 2;
                }
                System.arraycopy(bs, pos, seatSides, 0, seatCount);
                pos += seatCount;
            }
            short watchCount = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            short watchTables[] = new short[watchCount];
            for (int i = 0; i < watchTables.length; i++) {
                watchTables[i] = ByteCodec.decodeShort(bs, pos);
                pos += 2;
            }
            short tableId = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            byte side = bs[pos];
            pos++;
            byte state = bs[pos];
            pos++;
            byte level = bs[pos];
            pos++;
            byte status = bs[pos];
            pos++;
            // level sets the player's status, clamped into 1..2: 0, negative values and 3 all
            // become 2.
            player.status = level;
            if (player.status <= 0 || player.status > 2)
                player.status = 2;
            player.playing = status;
            byte latLen = bs[pos];
            pos++;
            // Coordinates are decoded with the platform charset. The longitude is the last field,
            // so pos is not advanced after it.
            player.latitude = new String(bs, pos, latLen);
            pos += latLen;
            byte lonLen = bs[pos];
            player.longitude = new String(bs, pos + 1, lonLen);
            // Empty coordinates become -1.0, which the distance test below treats as unknown.
            if (player.latitude == null || player.latitude.equals(""))
                player.latitude = "-1.0";
            if (player.longitude == null || player.longitude.equals(""))
                player.longitude = "-1.0";
            // Registers the player on its current table when that id is non-negative, on each seat
            // table with its side, and as an observer on each watched table.
            if (tableId >= 0)
                Book.addPage(player, tableId, side);
            for (int i = 0; i < seatTables.length; i++)
                Book.addPage(player, seatTables[i], seatSides[i]);
            for (int i = 0; i < watchTables.length; i++)
                Book.addMark(player, watchTables[i]);
            // negative coordinates mean the location is unknown
            if (TT365.latitude < 0.0 || TT365.longitude < 0.0
                    || player.latitude.startsWith("-") || player.longitude.startsWith("-")) {
                player.distance = -1;
            } else if (name.equals(TT365.currentName)) {
                player.distance = 0;
            } else {
                try {
                    double lat = Double.parseDouble(player.latitude);
                    double lon = Double.parseDouble(player.longitude);
                    int distance = GeoUtils.distanceMeters(TT365.latitude,
                            TT365.longitude, lat, lon);
                    player.distance = distance < 0 ? -1 : distance;
                } catch (Throwable throwable1) {
                    throwable1.printStackTrace();
                    player.distance = -1;
                }
            }
            // The player is cached before the board check, so even without a board the cache and
            // table registrations are updated.
            session.cacheInfo(player);
            BoardView board = session.session;
            if (board == null)
                return;
            for (int i = 0; i < seatTables.length; i++) {
                // Writes board cells only for ids within 0..tableCount-1 and sides 0 or 1.
                // Seat-list entries always get count 2, while the current table gets the state
                // byte; the flag is true only for type PC.
                if (seatTables[i] >= 0 && seatTables[i] < session.tableCount
                        && seatSides[i] >= 0 && seatSides[i] < 2) {
                    synchronized (session.session) {
                        session.session.cells[seatTables[i]].targets[seatSides[i]] = player.index;
                        session.session.cells[seatTables[i]].counts[seatSides[i]] = 2;
                        session.session.cells[seatTables[i]].levels[seatSides[i]] = level;
                        if (type != null && type.equals("PC"))
                            session.session.cells[seatTables[i]].flags[seatSides[i]] = true;
                        else
                            session.session.cells[seatTables[i]].flags[seatSides[i]] = false;
                    }
                }
            }
            if (tableId >= 0 && tableId < session.tableCount && side >= 0 && side < 2) {
                synchronized (session.session) {
                    session.session.cells[tableId].targets[side] = player.index;
                    session.session.cells[tableId].counts[side] = state;
                    session.session.cells[tableId].levels[side] = level;
                    if (type != null && type.equals("PC"))
                        session.session.cells[tableId].flags[side] = true;
                    else
                        session.session.cells[tableId].flags[side] = false;
                }
            }
            ListItem item = TT365View.getSelectedPanel();
            // The name is appended to the left panel list only once the closing flag has been set
            // by a type 16 frame. The list is redrawn if that panel is selected, visible and not
            // busy.
            if (connectionThread.closing) {
                try {
                    if (session.session != null && session.session.leftPanelHandler != null) {
                        session.session.leftPanelHandler.listData.add(player.title);
                        if (item != null && item == session.session.seatPanel
                                && (session.session.chatVisible || session.session.panelMode == 2)
                                && !session.session.isBusy()) {
                            session.session.leftPanelHandler.redraw();
                            session.session.setDirty(false);
                        }
                    }
                } catch (Throwable throwable2) {
                }
            }
            // Walks the open games under the list's monitor and picks a refresh level for each.
            // Level 2 applies if the player fills an empty-titled seat with a matching index or is
            // in the game's history; level 1 if only the player table lists the title; otherwise
            // 0.
            synchronized (session.games) {
                for (int i = 0; i < session.games.size(); i++) {
                    ChessGame game = (ChessGame) session.games.get(i);
                    if (game == null)
                        continue;
                    boolean seated = false;
                    int refresh = 0;
                    for (int seat = 0; seat < 2; seat++) {
                        if (game.players[seat].index == player.index
                                && (game.players[seat].title == null || game.players[seat].title.equals(""))) {
                            game.players[seat].title = name;
                            // The seat entry is replaced by the new Book, so later reads of that
                            // seat see the new score and location.
                            game.players[seat] = player;
                            seated = true;
                            refresh = 2;
                            break;
                        }
                    }
                    if (!seated) {
                        int size = game.history.size();
                        for (int j = 0; j < size; j++) {
                            String observer = (String) game.history.get(j);
                            if (observer != null && observer.equals(String.valueOf(player.index))) {
                                refresh = 2;
                                break;
                            }
                        }
                    }
                    try {
                        if (game.playerTable != null && game.playerTable.listData.contains(player.title)
                                && refresh == 0)
                            refresh = 1;
                    } catch (Throwable throwable3) {
                    }
                    // Level 2 marks the game through isCurrentMark. Level 1 redraws the player
                    // table and frame only when the chat or view mode 2 is open and the game is
                    // idle. Either happens only for the selected game.
                    if (refresh > 0 && item != null && item == game.listItem) {
                        if (refresh == 2)
                            TT365.isCurrentMark(game);
                        else if ((game.chatOpen || game.viewMode == 2) && !game.isBusy()) {
                            game.playerTable.redraw();
                            game.drawFrame();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /** Matches a server receipt against the resend queue and shows the own chat line. */
    private void handleStatus(byte[] bs) {
        // Body layout: chat type (17 outside a game, 19 in one), two extra bytes for type 19, one
        // skipped byte, a short passed on as SID, the sequence number and an 8-byte server time.
        int pos = 0;
        byte msgid2 = bs[pos];
        pos++;
        Log.i("KKK", (new StringBuilder("msgid2=")).append(msgid2).toString());
        if (msgid2 != 17 && msgid2 != 19)
            return;
        if (msgid2 == 19)
            pos += 2;
        pos++;
        short gameId2 = ByteCodec.decodeShort(bs, pos);
        pos += 2;
        short msgno = ByteCodec.decodeShort(bs, pos);
        pos += 2;
        long timestamp = ByteCodec.decodeLong(bs, pos);
        try {
            // Drops queue heads numbered outside msgno..msgno+10000 and stops at the first head
            // inside that window. Only an exact match of type 17 or 19 is drawn; it stays queued
            // and is removed by a later receipt with a higher number. With msgno 11 and heads 10
            // and 11, 10 is removed and 11 is shown; any other head inside the window is only
            // logged.
            while (true) {
                synchronized (connectionThread.sentQueue) {
                    if (connectionThread.sentQueue.isEmpty())
                        return;
                    Packet msgi = (Packet) connectionThread.sentQueue.firstElement();
                    Log.i("KKK", (new StringBuilder("msgi.bkpSendMsgno="))
                            .append(msgi.retryCount).append(", msgno=").append(msgno)
                            .toString());
                    if (msgi.retryCount >= msgno && msgi.retryCount <= msgno + 10000) {
                        if (msgi.type == 17 && msgi.retryCount == msgno) {
                            appendChatMessage(msgi, timestamp, gameId2, true);
                            if (TT365.soundEnabled)
                                TT365.recordEventSecondary(R.raw.bird1);
                            return;
                        }
                        if (msgi.type == 19 && msgi.retryCount == msgno) {
                            appendChatMessage(msgi, timestamp, gameId2, false);
                            if (TT365.soundEnabled)
                                TT365.recordEventSecondary(R.raw.bird1);
                            return;
                        }
                        System.out.println((new StringBuilder("error, msgi.id=")).append(
                                msgi.type).append(", msgi.bkpSendMsgno=").append(
                                msgi.retryCount).toString());
                        return;
                    }
                    connectionThread.sentQueue.removeElementAt(0);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Draws the user's own sent chat line from the queued packet: outside a game on the board's
     * active layer, or inside one on the game's leftPanel2. The payload holds an optional game id,
     * the sender, one skipped byte, a sequence number compared with SID (a difference is only
     * logged), an item count, two skipped bytes, and items, each a short length plus bytes. Items
     * are decoded field by field here, while handleChat uses MessageBlock.parse.
     */
    private void appendChatMessage(Packet msgi, long timestamp, short SID,
            boolean outsideGame) {
        Log.i("KKK", "appendMySay!");
        int pos = 0;
        byte bs[] = msgi.payload;
        ChessGame game = null;
        int lens[] = new int[1];
        if (!outsideGame) {
            short gameId = ByteCodec.decodeShort(bs, 0);
            pos += 2;
            game = session.getGame(gameId);
        }
        String friendImei = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
        // Skips the sender string plus one more byte, following the layout of the outgoing chat
        // packet.
        pos += lens[0] + 1;
        short msgNo2 = ByteCodec.decodeShort(bs, pos);
        pos += 2;
        if (msgNo2 != SID)
            System.out.println("error!");
        short itemCount = ByteCodec.decodeShort(bs, pos);
        pos += 2;
        pos += 2;
        byte sourceBytes[][] = new byte[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            short j1 = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            sourceBytes[i] = new byte[j1];
            System.arraycopy(bs, pos, sourceBytes[i], 0, j1);
            pos += j1;
        }
        // Header line: the server time in a 10-point brown style, then the sender and a colon in
        // 12-point dark red; handleChat builds the same header.
        TextStyle textstyle2 = new TextStyle(ChatLayout.textSize);
        textstyle2.foreColor = new ArgbColor(128, 64, 0);
        textstyle2.fontSize = 10;
        FontTable.clampFont(textstyle2);
        TextInputMessage headerLine;
        if (outsideGame)
            headerLine = new TextInputMessage(session.session.activeLayer,
                    -1, 1, 0);
        else
            headerLine = new TextInputMessage(game.leftPanel2,
                    -1, 1, 0);
        TextInputMessage.appendText(headerLine, (new StringBuilder(String.valueOf(TT365
                .formatTime(timestamp, false)))).append("  ").toString(),
                textstyle2);
        headerLine.lastTime = timestamp;
        TextStyle textstyle3 = new TextStyle(ChatLayout.textSize);
        textstyle3.foreColor = new ArgbColor(128, 0, 0);
        textstyle3.fontSize = 12;
        FontTable.clampFont(textstyle3);
        TextInputMessage.appendText(headerLine, (new StringBuilder(String
                .valueOf(friendImei))).append(": ").toString(), textstyle3);
        // The header keeps the sender's timestamp from the session and the raw name as its text.
        headerLine.startTime = session.getTimestamp(friendImei);
        headerLine.text = friendImei;
        if (outsideGame)
            session.session.activeLayer.insertElement(headerLine, false);
        else if (game != null)
            game.leftPanel2.insertElement(headerLine, false);
        for (int i1 = 0; i1 < itemCount; i1++) {
            byte md[] = sourceBytes[i1];
            // Styled items share one layout after the kind byte, where L is the encoded length of
            // the font name string at 1: size short at 1+L, bold, italic and underline bytes at
            // 3+L to 5+L, foreground and background ints at 6+L and 10+L, ascent short at 14+L,
            // and the text string at 16+L. For a 6-byte name, the text starts at 22.
            if (md[0] == MessageBlock.TYPE_PROFILE) {
                TextStyle textstyle4 = new TextStyle(ChatLayout.textSize);
                textstyle4.fontName = ByteCodec.decodeUtf8Prefixed(md, 1, lens);
                textstyle4.fontSize = ByteCodec.decodeShort(md, 1 + lens[0]);
                textstyle4.bold = md[3 + lens[0]];
                textstyle4.italic = md[4 + lens[0]];
                textstyle4.underline = md[5 + lens[0]];
                int rgb1 = ByteCodec.decodeInt(md, 6 + lens[0]);
                int rgb2 = ByteCodec.decodeInt(md, 10 + lens[0]);
                textstyle4.ascentOffset = ByteCodec.decodeShort(md, 14 + lens[0]);
                textstyle4.foreColor = new ArgbColor(rgb1, false);
                textstyle4.backColor = new ArgbColor(rgb2, false);
                String header = ByteCodec.decodeUtf8Prefixed(md, 16 + lens[0],
                        lens);
                FontTable.clampFont(textstyle4);
                if (outsideGame)
                    session.session.activeLayer.appendText(header,
                            textstyle4, false);
                else if (game != null)
                    game.leftPanel2.appendText(header, textstyle4,
                            false);
            } else if (md[0] == MessageBlock.TYPE_LINK) {
                TextStyle textstyle5 = new TextStyle(ChatLayout.textSize);
                textstyle5.fontName = ByteCodec.decodeUtf8Prefixed(
                        md, 1, lens);
                textstyle5.fontSize = ByteCodec.decodeShort(md, 1 + lens[0]);
                textstyle5.bold = md[3 + lens[0]];
                textstyle5.italic = md[4 + lens[0]];
                textstyle5.underline = md[5 + lens[0]];
                int rgb3 = ByteCodec.decodeInt(md, 6 + lens[0]);
                int rgb4 = ByteCodec.decodeInt(md, 10 + lens[0]);
                textstyle5.ascentOffset = ByteCodec.decodeShort(
                        md, 14 + lens[0]);
                textstyle5.foreColor = new ArgbColor(rgb3, false);
                textstyle5.backColor = new ArgbColor(rgb4, false);
                String linkTitle = ByteCodec.decodeUtf8Prefixed(
                        md, 16 + lens[0], lens);
                FontTable.clampFont(textstyle5);
                // Link items are measured before insertion so that the layer knows their bounds.
                LinkPacket linkitem2 = new LinkPacket();
                linkitem2.label = linkTitle;
                linkitem2.info = textstyle5;
                if (outsideGame) {
                    LinkItem linkmessage2 = new LinkItem(linkitem2,
                            session.session.activeLayer, 0);
                    linkmessage2.bounds = linkmessage2.measure();
                    session.session.activeLayer.insertElement(linkmessage2,
                            false);
                } else if (game != null) {
                    LinkItem linkmessage3 = new LinkItem(linkitem2,
                            game.leftPanel2, 0);
                    linkmessage3.bounds = linkmessage3.measure();
                    game.leftPanel2.insertElement(linkmessage3, false);
                }
            } else if (md[0] == MessageBlock.TYPE_CONTACT) {
                TextStyle textstyle6 = new TextStyle(ChatLayout.textSize);
                textstyle6.fontName = ByteCodec.decodeUtf8Prefixed(
                        md, 1, lens);
                textstyle6.fontSize = ByteCodec.decodeShort(md, 1 + lens[0]);
                textstyle6.bold = md[3 + lens[0]];
                textstyle6.italic = md[4 + lens[0]];
                textstyle6.underline = md[5 + lens[0]];
                int rgb5 = ByteCodec.decodeInt(md, 6 + lens[0]);
                int rgb6 = ByteCodec.decodeInt(md, 10 + lens[0]);
                textstyle6.ascentOffset = ByteCodec.decodeShort(
                        md, 14 + lens[0]);
                textstyle6.foreColor = new ArgbColor(rgb5, false);
                textstyle6.backColor = new ArgbColor(rgb6, false);
                String phoneNo = ByteCodec.decodeUtf8Prefixed(md,
                        16 + lens[0], lens);
                FontTable.clampFont(textstyle6);
                ContactPacket calleritem1 = new ContactPacket();
                calleritem1.label = phoneNo;
                calleritem1.info = textstyle6;
                if (outsideGame) {
                    CallItem callermessage1 = new CallItem(calleritem1,
                            session.session.activeLayer, 0);
                    callermessage1.bounds = callermessage1.measure();
                    session.session.activeLayer.insertElement(callermessage1,
                            false);
                } else if (game != null) {
                    CallItem callermessage2 = new CallItem(calleritem1,
                            game.leftPanel2, 0);
                    callermessage2.bounds = callermessage2.measure();
                    game.leftPanel2.insertElement(callermessage2, false);
                }
            } else if (md[0] == MessageBlock.TYPE_COMMAND) {
                // Command items skip a string at offset 3 and take the next short as the emoticon
                // index; the shared emoticon image is loaded on first use.
                ByteCodec.decodeUtf8Prefixed(md, 3, lens);
                short idx3 = ByteCodec.decodeShort(md, lens[0] + 3);
                CommandPacket cmditem3 = new CommandPacket(idx3);
                if (ChatManager.emoticonImage == null)
                    ChatManager.loadEmoticonImage();
                cmditem3.attachment = ChatManager.emoticonImage;
                cmditem3.priority = ChatLayout.lineHeight;
                cmditem3.channel = ChatLayout.lineHeight;
                if (outsideGame)
                    session.session.activeLayer.insertElement(cmditem3, false);
                else if (game != null)
                    game.leftPanel2.insertElement(cmditem3, false);
            } else if (md[0] == MessageBlock.TYPE_FILE_ELEMENT) {
                // File elements here are loaded from biaoqsDir, the user's own face folder,
                // whereas handleChat loads received faces from the sender's dirTemp folder.
                ByteCodec.decodeUtf8Prefixed(md, 3, lens);
                String fileName = ByteCodec.decodeUtf8Prefixed(md, lens[0] + 3, lens);
                File file3 = new File(TT365.biaoqsDir, fileName);
                FileElement fileelement2 = new FileElement();
                FrameCursor framecursor3 = FrameCursor.load(file3);
                fileelement2.header = framecursor3;
                fileelement2.widthHint = framecursor3.frames.width;
                fileelement2.heightHint = framecursor3.frames.height;
                if (outsideGame)
                    session.session.activeLayer.insertElement(fileelement2, false);
                else if (game != null)
                    game.leftPanel2.insertElement(fileelement2, false);
            } else if (md[0] == MessageBlock.TYPE_IMAGE)
                System.out.println("It is IMG!");
            else if (md[0] == MessageBlock.TYPE_FILE)
                System.out.println("It is FILE!");
        }

        // A PlainMessage closes the entry and the layer is marked for scrolling. Outside a game
        // the board is then marked dirty; inside one, game.requestStart(false) is called.
        PlainMessage ExpressionMessage15 = new PlainMessage();
        if (outsideGame) {
            session.session.activeLayer.insertElement(ExpressionMessage15, false);
            session.session.activeLayer.scrollDirty = true;
            session.session.setDirty(false);
        } else if (game != null) {
            game.leftPanel2.insertElement(ExpressionMessage15, false);
            game.leftPanel2.scrollDirty = true;
            game.requestStart(false);
        }
    }

    /** Asks the sender for custom faces that are missing or outdated before the chat is shown. */
    private void requestFiles(byte[] bs, short msgNo, boolean outsideGame) {
        // Decides whether a chat message can be drawn now. The body has the same layout handleChat
        // reads: optional game id, sender, 8-byte time (skipped here), item count, two skipped
        // bytes and the items. For each file element, the remote time and size are compared with
        // the etag stored when that file was last received. A missing folder, file or etag, or any
        // mismatch, marks the token as needed.
        int pos = 0;
        int idx = 0;
        int lens[] = new int[1];
        boolean bAsked = false;
        com.tt365.util.Packet msgi = null;
        if (!outsideGame) {
            short SID = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            session.getGame(SID);
        }
        String senderAccount = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
        pos += lens[0];
        pos += 8;
        short itemCount = ByteCodec.decodeShort(bs, pos);
        pos += 2;
        pos += 2;
        byte sourceBytes[][] = new byte[itemCount][];
        for (idx = 0; idx < itemCount; idx++) {
            short len = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            sourceBytes[idx] = new byte[len];
            System.arraycopy(bs, pos, sourceBytes[idx], 0, len);
            pos += len;
        }

        for (idx = 0; idx < itemCount; idx++) {
            byte md[] = sourceBytes[idx];
            // Style and command items need no file; other non-file kinds pass through the loop
            // without effect.
            if (md[0] == MessageBlock.TYPE_PROFILE || md[0] == MessageBlock.TYPE_COMMAND)
                continue;
            if (md[0] == MessageBlock.TYPE_FILE_ELEMENT) {
                // File element layout: a string at offset 3 that is skipped, then the token, an
                // 8-byte time and a 4-byte size.
                int pos2 = 3;
                ByteCodec.decodeUtf8Prefixed(md, pos2, lens);
                pos2 += lens[0];
                String fileToken = ByteCodec.decodeUtf8Prefixed(md, pos2,
                        lens);
                pos2 += lens[0];
                long timestamp = ByteCodec.decodeLong(md, pos2);
                pos2 += 8;
                int sz = ByteCodec.decodeInt(md, pos2);
                boolean bNeed = true;
                File dir = new File(TT365.dirTemp, "" + session.getTimestamp(senderAccount));
                if (dir.exists() && dir.isDirectory()) {
                    File source = new File(dir, fileToken);
                    if (source.exists()) {
                        dir = new File(dir, (new StringBuilder(String
                                .valueOf(fileToken))).append("_")
                                .toString());
                        if (dir.exists() && dir.isDirectory()) {
                            File file4 = new File(dir, "etag");
                            if (file4.exists() && file4.isFile()
                                    && file4.length() >= 12L) {
                                bNeed = true;
                                FileInputStream fileinputstream = null;
                                try {
                                    fileinputstream = new FileInputStream(file4);
                                    byte abyte13[] = new byte[8 + 4];
                                    fileinputstream.read(abyte13);
                                    long timestamp2 = ByteCodec.decodeLong(
                                            abyte13, 0);
                                    int sz2 = ByteCodec.decodeInt(
                                            abyte13, 8);
                                    // Only a match of both values skips the request. An etag of
                                    // time T and 2048 bytes against an element of T and 2048 is
                                    // skipped; an element of T and 4096 is fetched.
                                    if (timestamp2 == timestamp
                                            && sz2 == sz)
                                        bNeed = false;
                                } catch (Throwable throwable10) {
                                }
                                FileUtil
                                        .syncAndClose(fileinputstream);
                            } else {
                                bNeed = true;
                            }
                        } else {
                            bNeed = true;
                        }
                    } else {
                        bNeed = true;
                    }
                } else {
                    bNeed = true;
                }
                if (!bNeed)
                    continue;
                // A single request record per message collects each needed token once. The raw
                // body, sequence number and outside-game flag travel with it so the message can be
                // drawn later.
                if (msgi == null) {
                    msgi = new com.tt365.util.Packet();
                    msgi.name = senderAccount;
                    msgi.data = bs;
                    msgi.code = msgNo;
                    msgi.valid = outsideGame;
                }
                boolean bFound = false;
                for (int iFile = 0; iFile < msgi.items.size(); iFile++)
                    if (((String) msgi.items.get(iFile)).equals(fileToken)) {
                        bFound = true;
                        break;
                    }

                if (!bFound)
                    msgi.items.add(fileToken);
                bAsked = true;
            }
        }

        System.out.println((new StringBuilder("asking=")).append(bAsked)
                .toString());
        if (bAsked) {
            // Queues the message, then sends one type 64 request per token, each carrying the
            // sender, the token and the user's own name; the type 65 branch saves the replies.
            session.queueRequest(msgi);
            for (int i2 = 0; i2 < msgi.items.size(); i2++) {
                String fileToken = (String) msgi.items
                        .get(i2);
                Packet msgi3 = new Packet();
                msgi3.type = 64;
                byte abyte3[] = ByteCodec.encodeUtf8Prefixed(senderAccount);
                byte abyte4[] = ByteCodec.encodeUtf8Prefixed(fileToken);
                byte abyte5[] = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                msgi3.payload = new byte[abyte3.length + abyte4.length
                        + abyte5.length];
                int idx3 = 0;
                System.arraycopy(abyte3, 0, msgi3.payload, idx3, abyte3.length);
                idx3 += abyte3.length;
                System.arraycopy(abyte4, 0, msgi3.payload, idx3, abyte4.length);
                idx3 += abyte4.length;
                System.arraycopy(abyte5, 0, msgi3.payload, idx3, abyte5.length);
                session.onPacket(msgi3);
            }

        } else {
            // With nothing to fetch, the message is drawn at once only if no earlier request is
            // pending. Otherwise it is queued in the same form rather than drawn ahead of those
            // messages.
            int sussz = session.pendingCount();
            System.out.println((new StringBuilder("sussz="))
                    .append(sussz).toString());
            if (sussz <= 0)
                handleChat(bs, outsideGame);
            else {
                com.tt365.util.Packet asyncmsgitem1 = new com.tt365.util.Packet();
                asyncmsgitem1.name = senderAccount;
                asyncmsgitem1.data = bs;
                asyncmsgitem1.code = msgNo;
                asyncmsgitem1.valid = outsideGame;
                session.queueRequest(asyncmsgitem1);
            }
        }
    }

    /**
     * Draws a received chat message into the board's active layer (outsideGame) or the game's
     * leftPanel2. Unlike appendChatMessage, it reads the server time from the body and parses
     * items with MessageBlock.parse. Faces are loaded from the sender's dirTemp folder that the
     * type 65 branch fills; requestFiles calls this method directly only when no face is missing
     * and nothing is pending.
     */
    public final void handleChat(byte[] bs, boolean outsideGame) {
        Log.i("KKK", "ttchat!");
        int pos = 0;
        byte bs2[] = bs;
        ChessGame game = null;
        int lens[] = new int[1];
        if (!outsideGame) {
            short SID = ByteCodec.decodeShort(bs, pos);
            pos += 2;
            game = session.getGame(SID);
        }
        String senderAccount = ByteCodec.decodeUtf8Prefixed(bs2, pos, lens);
        pos += lens[0];
        long timestamp = ByteCodec.decodeLong(bs2, pos);
        pos += 8;
        short itemCount2 = ByteCodec.decodeShort(bs2, pos);
        pos += 2;
        // The two bytes after the item count are skipped, as in requestFiles and
        // appendChatMessage.
        pos += 2;
        byte sourceBytes[][] = new byte[itemCount2][];
        for (int i = 0; i < itemCount2; i++) {
            short j = ByteCodec.decodeShort(bs2, pos);
            pos += 2;
            sourceBytes[i] = new byte[j];
            System.arraycopy(bs2, pos, sourceBytes[i], 0, j);
            pos += j;
        }

        TextStyle textstyle = new TextStyle(ChatLayout.textSize);
        textstyle.foreColor = new ArgbColor(128, 64, 0);
        textstyle.fontSize = 10;
        FontTable.clampFont(textstyle);
        TextInputMessage headerLine;
        if (outsideGame)
            headerLine = new TextInputMessage(session.session.activeLayer, -1,
                    1, 0);
        else
            headerLine = new TextInputMessage(game.leftPanel2, -1, 1, 0);
        String s2 = (new StringBuilder(String.valueOf(TT365.formatTime(timestamp,
                false)))).append("  ").toString();
        TextInputMessage.appendText(headerLine, s2, textstyle);
        headerLine.lastTime = timestamp;
        TextStyle textstyle1 = new TextStyle(ChatLayout.textSize);
        textstyle1.foreColor = new ArgbColor(128, 0, 0);
        textstyle1.fontSize = 12;
        FontTable.clampFont(textstyle1);
        TextInputMessage.appendText(headerLine, (new StringBuilder(String
                .valueOf(senderAccount))).append(": ").toString(), textstyle1);
        headerLine.startTime = session.getTimestamp(senderAccount);
        headerLine.text = senderAccount;
        if (outsideGame)
            session.session.activeLayer.insertElement(headerLine, false);
        else if (game != null)
            game.leftPanel2.insertElement(headerLine, false);
        // Items are inserted in body order after the header; image and file kinds are only logged.
        for (int i1 = 0; i1 < itemCount2; i1++) {
            MessageBlock messageitem = MessageBlock
                    .parse(sourceBytes[i1]);
            if (messageitem.kind == MessageBlock.TYPE_PROFILE) {
                ProfilePacket chatstyleitem1 = (ProfilePacket) messageitem;
                if (outsideGame)
                    session.session.activeLayer.appendText(chatstyleitem1.nickname,
                            chatstyleitem1.profile, false);
                else if (game != null)
                    game.leftPanel2.appendText(chatstyleitem1.nickname,
                            chatstyleitem1.profile, false);
            } else if (messageitem.kind == MessageBlock.TYPE_LINK) {
                LinkPacket linkitem11 = (LinkPacket) messageitem;
                if (outsideGame) {
                    LinkItem linkmessage1 = new LinkItem(linkitem11,
                            session.session.activeLayer, 0);
                    linkmessage1.bounds = linkmessage1.measure();
                    session.session.activeLayer.insertElement(linkmessage1,
                            false);
                } else if (game != null) {
                    LinkItem linkmessage4 = new LinkItem(linkitem11,
                            game.leftPanel2, 0);
                    linkmessage4.bounds = linkmessage4.measure();
                    game.leftPanel2.insertElement(linkmessage4, false);
                }
            } else if (messageitem.kind == MessageBlock.TYPE_CONTACT) {
                ContactPacket calleritem = (ContactPacket) messageitem;
                if (outsideGame) {
                    CallItem callermessage = new CallItem(calleritem,
                            session.session.activeLayer, 0);
                    callermessage.bounds = callermessage.measure();
                    session.session.activeLayer.insertElement(callermessage,
                            false);
                } else if (game != null) {
                    CallItem callermessage3 = new CallItem(calleritem,
                            game.leftPanel2, 0);
                    callermessage3.bounds = callermessage3.measure();
                    game.leftPanel2.insertElement(callermessage3, false);
                }
            } else if (messageitem.kind == MessageBlock.TYPE_COMMAND) {
                CommandPacket cmditem = (CommandPacket) messageitem;
                if (ChatManager.emoticonImage == null)
                    ChatManager.loadEmoticonImage();
                cmditem.attachment = ChatManager.emoticonImage;
                cmditem.priority = ChatLayout.lineHeight;
                cmditem.channel = ChatLayout.lineHeight;
                if (outsideGame)
                    session.session.activeLayer.insertElement(cmditem, false);
                else if (game != null)
                    game.leftPanel2.insertElement(cmditem, false);
            } else if (messageitem.kind == MessageBlock.TYPE_FILE_ELEMENT) {
                FileElement fileelement = (FileElement) messageitem;
                File tmpFd = new File(TT365.dirTemp, "" + session.getTimestamp(senderAccount));
                File file = new File(tmpFd, fileelement.fileName);
                FrameCursor framecursor = FrameCursor.load(file);
                fileelement.header = framecursor;
                fileelement.widthHint = framecursor.frames.width;
                fileelement.heightHint = framecursor.frames.height;
                if (outsideGame)
                    session.session.activeLayer.insertElement(fileelement, false);
                else if (game != null)
                    game.leftPanel2.insertElement(fileelement, false);
            } else if (messageitem.kind == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (messageitem.kind == MessageBlock.TYPE_FILE)
                System.out.println("It is FILE!");
        }

        // The closing PlainMessage ends the entry. Scrolling is requested unless the layer
        // disables it, the board is marked dirty only when the session is enabled, and a game gets
        // requestStart only when canUndo is set.
        PlainMessage ExpressionMessage = new PlainMessage();
        if (outsideGame) {
            session.session.activeLayer.insertElement(ExpressionMessage, false);
            if (!session.session.activeLayer.scrollDisabled)
                session.session.activeLayer.scrollDirty = true;
            if (session.enabled)
                session.session.setDirty(false);
        } else if (game != null) {
            game.leftPanel2.insertElement(ExpressionMessage, false);
            if (!game.leftPanel2.scrollDisabled)
                game.leftPanel2.scrollDirty = true;
            if (game.canUndo)
                game.requestStart(false);
        }
    }

    /**
     * Reads until closed. Each pass fills the free tail of recvBuf and then dispatches whatever
     * complete frames it holds. End of stream, a full buffer or any error from dispatch ends the
     * loop, and shutdown() runs afterwards.
     */
    @Override
    public final void run() {
        try {
            do {
                if (closed)
                    break;
                ConnectionContext lock = session;
                int rawLen = recvBuf.length;
                int emptyBuf2Len = rawLen - bufLen;
                // A buffer with no free space cannot take more bytes, so this is raised as an
                // IOException and the reader ends.
                if (emptyBuf2Len <= 0)
                    throw new IOException(
                            (new StringBuilder("buff full, bpos=")).append(
                                    bufLen).append(", recvBuf.length=")
                                    .append(recvBuf.length).toString());

                int i = emptyBuf2Len;
                // Retries reads that return 0 and stops after the first positive count; -1 means
                // the server closed the stream.
                do {
                    if (closed)
                        break;
                    int length = input.read(recvBuf, bufLen, i);
                    if (length < 0)
                        throw new EOFException("socket close!");
                    if (length > 0)
                        bufLen += length;
                    if (length > 0)
                        break;
                } while (true);
                dispatchMessages();
            } while (true);
        } catch (Throwable throwable) {
            System.out.println((new StringBuilder("PL, ex1=")).append(
                    throwable.toString()).toString());
            throwable.printStackTrace();
        }
        System.out.println("====================PL, the end=============");
        // Reached on every way out of the loop, so the connection thread is told whenever this
        // reader stops.
        shutdown();
    }

    /**
     * Applies an agreed (48) or refused (50) answer to a request whose kind is buf[0]: 70, 45 or
     * 72, named in the message as the set time, a draw or an undo. The game id is at offset 1 and
     * the side byte at offset 3; answers for a table with no open game are dropped.
     */
    private void handleAnswer(byte msgID, byte[] buf) {
        short SID = ByteCodec.decodeShort(buf, 1);
        ChessGame game = session.getGame(SID);
        if (game == null)
            return;

        // Any answer ends the wait for a reply, before the outcome is applied.
        game.waitingReply = false;
        short messageNo = 0;
        int side = buf[3];
        // For an undo, an agreement carries the step to return to at offset 4, and a refusal sets
        // turnSide from the side byte.
        if (buf[0] == 72) {
            if (msgID == 48) {
                side = buf[3];
                messageNo = ByteCodec.decodeShort(buf, 4);
            } else {
                side = buf[3];
                game.turnSide = buf[3];
            }
        }
        String msg = "";
        // The message is built from three parts: side 0 gets the first label and any other side
        // the second, then agreed or refused, then the request kind.
        if (side == 0)
            msg += "[红方]";
        else
            msg += "[黑方]";
        if (msgID == 48)
            msg += "同意";
        else
            msg += "不同意";
        if (buf[0] == 70)
            msg += "所设的时间。";
        else if (buf[0] == 45)
            msg += "和棋！";
        else if (buf[0] == 72)
            msg += "悔棋！";
        // Agreed requests take effect. An undo jumps to the step and re-enables menu 0 unless
        // paused; a draw ends the game with result 0; time settings reset the clocks and restart
        // with false.
        if (msgID == 48)
            if (buf[0] == 72) {
                game.gotoStep(messageNo);
                if (!game.paused)
                    game.menuEnabled[0] = true;
            } else if (buf[0] == 45)
                game.onGameOver(0, "");
            else if (buf[0] == 70) {
                game.initClocks();
                game.restart(false);
            }
        if (msgID != 48 && buf[0] == 45 && !game.paused) { // a refused draw offer: 提和 and 认负 again
            game.menuEnabled[1] = true;
            game.menuEnabled[2] = true;
        }
        if (msgID != 48 && buf[0] == 72 && side == game.myDirection && !game.paused) // my refused undo: 悔棋 again
            game.menuEnabled[0] = true;
        // A result dialog is shown for every answer that reached an open game.
        TT365.mainView.showDialog(msg, 0, null);
    }

    /**
     * Sets closed under this object's monitor. Only while this reader is still the connection
     * thread's reader does it set state 6 under the session lock and wake the connection thread,
     * so a reader that is no longer current leaves the connection alone. Errors are ignored.
     */
    private void shutdown() {
        synchronized (this) {
            if (!closed)
                closed = true;
        }
        try {
            if (this == connectionThread.reader) {
                synchronized (session.lock) {
                    connectionThread.state = 6;
                }
                ConnectionThread si = connectionThread;
                synchronized (si) {
                    si.notify();
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Tests containment by canonical path prefix. The added separator stops base/tmp from matching
     * base/tmp2/x, and a token containing .. that resolves outside the base fails. An IOException
     * counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Throws any Throwable without declaring it. T is inferred as RuntimeException at the call
     * sites, so checked exceptions pass the compiler unchanged. The method never returns; callers
     * write throw rethrow(...) only so that flow analysis sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
