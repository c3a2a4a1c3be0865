/*
 * Runs a socket reader thread that appends received bytes to a buffer, cuts complete frames off
 * its front and acts on each by its first byte, sending moves and table events to GameFrame
 * objects, player data to the board and chat to the chat views. It shares a ServerConnection with
 * other threads: acknowledgements trim its pendingQueue under that queue's lock, sessionId holds
 * the last accepted frame number, and step plus notify tell waiters that the reader has ended.
 * Chat bodies pass through requestMissingFiles, which asks senders for absent pictures before
 * handleMessageList shows them.
 */
package com.tt365.board2;

import android.util.Log;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.GeoUtils;
import com.tt365.Packet;
import com.tt365.BoardView;
import com.tt365.ChatLayout;
import com.tt365.ListItem;
import com.tt365.Book;
import com.tt365.net.ChatManager;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.CallItem;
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

public final class ReceiveThread extends Thread {
    /**
     * Connection used to send every reply packet and to reach the board, the table frames, the own
     * user id and the cached player info that the handlers below update.
     */
    public Connection connection = null;
    /**
     * State shared with other threads: pendingQueue, sessionId, retryCount, step, closing and
     * reader. Several handlers lock on it or on connection.lock before writing, and notify() on it
     * wakes whoever waits for this reader. The login-error frame sets it to null.
     */
    public ServerConnection sharedState = null;
    /**
     * Socket stream read by run(); a read of -1 ends the thread through an EOFException.
     */
    public InputStream input = null;
    /**
     * Checked by both loops in run() and by the frame loop in parseBuffer. Login-error, exit and
     * relogin frames set it from this thread, markStopped sets it under this object's monitor, and
     * once true no further frame is handled.
     */
    public boolean stopped = false;
    /**
     * Unparsed bytes live at indexes 0 to bufferPos-1, with the id byte of the next frame at index
     * 0. The array starts at 5120 bytes and is replaced by a larger copy when a frame announces a
     * body that would not fit; it is never shrunk.
     */
    public byte[] buffer = new byte[5120];
    /**
     * Count of valid bytes at the front of buffer. run() adds the size of each read and
     * discardBytes subtracts consumed frames, so it is also the offset where the next read writes.
     */
    public int bufferPos = 0;
    /**
     * Set to 1 while a 30 or 22 frame replays a table's stored moves and back to 0 when that
     * replay ends.
     */
    public byte phase = 0;

    /**
     * Only stores the three references; nothing is read until the thread is started and run()
     * executes.
     */
    public ReceiveThread(Connection conn, ServerConnection conn2, InputStream in) {
        this.connection = conn;
        this.sharedState = conn2;
        this.input = in;
    }

    /**
     * Returns the first label for side 0 and the second for every other value, negative numbers
     * included.
     */
    public static String sideName(int side) {
        return side == 0 ? "黑方" : "红方";
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text, so callers must
     * pass a decimal side number.
     */
    public static String sideName(String sidestr) {
        int side = Integer.parseInt(sidestr);
        return sideName(side);
    }

    /**
     * Reads until stopped, EOF or any error, parsing after each successful read so that frames
     * split across reads are handled once their last byte arrives. Every way out reaches
     * markStopped at the end.
     */
    @Override
    public final void run() {
        try {
            while (!this.stopped) {
                // Free room after the unparsed bytes; with a 5120-byte buffer holding 5000
                // unparsed bytes, at most 120 more can be read.
                int sz = this.buffer.length - this.bufferPos;
                // With no free room no further read can complete a frame, so the thread ends
                // through the catch below instead of looping without progress.
                if (sz <= 0) {
                    throw new IOException("buff full, bpos=" + this.bufferPos + ", recvBuf.length=" + this.buffer.length);
                }
                int len;
                // Zero-byte reads are retried; the loop leaves on the first read that stores at
                // least one byte, or when stopped is set meanwhile.
                while (!this.stopped) {
                    len = this.input.read(this.buffer, this.bufferPos, sz);
                    if (len >= 0) {
                        if (len > 0) {
                            this.bufferPos += len;
                        }
                        if (len > 0) {
                            break;
                        }
                    } else {
                        throw new EOFException("socket close!");
                    }
                }
                // Consumes as many complete frames as the buffer holds and leaves a trailing
                // partial frame in place for the next read.
                parseBuffer();
            }
        } catch (Throwable ex) {
            System.out.println("PL, ex1=" + ex.toString());
            ex.printStackTrace();
        }
        System.out.println("====================PL, the end=============");
        // Runs on every exit path, so the waiting side learns of the end whether it came from EOF,
        // an error or a stop frame.
        markStopped();
    }

    // Each frame: id byte, then (except for the short ping frames) a 2-byte length, a 2-byte message number and the body.
    private void parseBuffer() throws Exception {
        // Each pass either consumes one frame and continues, or finds the frame at the front
        // incomplete and reaches the break at the bottom to wait for more bytes. Setting stopped
        // inside a handler ends the loop after that frame.
        while (this.bufferPos > 0 && !this.stopped) {
            byte b = this.buffer[0];
            // One-byte frame with no length or number: it is dropped from the buffer and answered
            // at once with an Overlay packet of type 127.
            if (b == -128) {
                discardBytes(1);
                Overlay pack = new Overlay();
                pack.type = 127;
                this.connection.sendPacket(pack);
                continue;
            }
            // Three-byte frame: id plus a 2-byte number confirming our sent messages up to that
            // point. With fewer than 3 bytes buffered the chain below is skipped and the loop
            // breaks to wait.
            if (b == 52) {
                if (this.bufferPos >= 3) {
                    short msgno = readShortAt(1);
                    discardBytes(3);
                    // flowWarned is cleared under the pendingQueue lock, the same lock every
                    // pendingQueue access in this class takes.
                    synchronized (this.sharedState.pendingQueue) {
                        this.sharedState.flowWarned = false;
                    }
                    ServerConnection mui = this.sharedState;
                    try {
                        // drop the sent messages the server has already confirmed
                        while (true) {
                            // The lock is taken again for each removed entry, so a sending thread
                            // can add packets between removals. Entries of type 17 or 19 stop the
                            // trimming; they stay at the head for handleAcknowledge to match.
                            synchronized (mui.pendingQueue) {
                                if (mui.pendingQueue.isEmpty()) {
                                    break;
                                }
                                Packet msgi = (Packet) mui.pendingQueue.firstElement();
                                // retryCount holds the sent number. With msgno 500, an entry
                                // numbered 480 is removed, one numbered 520 stops the loop, and
                                // one above 10500 is removed as well. The sum is computed in int,
                                // so msgno + 10000 cannot wrap.
                                if (msgi.type != 17 && msgi.type != 19
                                        && (msgi.retryCount <= msgno || msgi.retryCount > msgno + 10000)) {
                                    mui.pendingQueue.removeElementAt(0);
                                    continue;
                                }
                                break;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            } else if (b == 51) {
                // One-byte frame answered with a type-52 packet carrying sessionId, the number of
                // the last frame this reader accepted.
                discardBytes(1);
                Packet packet = new Packet();
                packet.type = 52;
                packet.payload = ByteCodec.encodeShort(this.sharedState.sessionId);
                this.connection.sendPacket(packet);
                continue;
            } else if (3 <= this.bufferPos) {
                // readShortAt is signed, so a length whose high bit is set comes back negative and
                // is rejected together with values above 204800, ending the thread through run's
                // catch.
                int msgLength = readShortAt(1);
                if (msgLength < 0 || msgLength > 204800) {
                    throw new Exception("msgID==MMS.Logined, msgL=" + msgLength);
                }
                // The buffer grows to hold the whole frame: a 6000-byte body replaces the array
                // with one of 6005 bytes and copies the bufferPos bytes already received.
                if (msgLength + 5 > this.buffer.length) {
                    byte[] grown = new byte[msgLength + 5];
                    System.arraycopy(this.buffer, 0, grown, 0, this.bufferPos);
                    this.buffer = grown;
                }
                // A complete frame is 1 id byte, 2 length bytes, 2 number bytes and the body; a
                // 10-byte body needs 15 buffered bytes, otherwise the loop breaks and waits.
                if (msgLength + 3 + 2 <= this.bufferPos) {
                    short msgno2 = readShortAt(3);
                    // The body is copied out before discardBytes shifts the buffer, since the
                    // shift overwrites these bytes.
                    byte[] databytes = new byte[msgLength];
                    System.arraycopy(this.buffer, 5, databytes, 0, msgLength);
                    discardBytes(msgLength + 5);
                    // Every complete long frame resets retryCount under connection.lock, whether
                    // or not the frame is then handled.
                    synchronized (this.connection.lock) {
                        if (this.sharedState.retryCount > 0) {
                            this.sharedState.retryCount = 0;
                        }
                    }
                    // Frames numbered at or below the last accepted one are skipped as repeats,
                    // except number 1, which is accepted and restarts the count. With sessionId
                    // 40, frame 38 is dropped while frame 1 sets sessionId to 1. The comparison is
                    // between signed shorts.
                    if (msgno2 != 1 && msgno2 <= this.sharedState.sessionId) {
                        continue;
                    }
                    // Updated before dispatch, so a frame whose handler fails still counts as
                    // received and later 51 replies report it.
                    this.sharedState.sessionId = msgno2;
                    Log.i("KKK", "=========msgID=" + (int) b);
                    // Move frames 79 and 81 start with a 2-byte table number; the whole body goes
                    // to applyMove with true, while the 30/22 replay passes false for stored
                    // moves.
                    if (b == 79) {
                        Log.i("KKK", "It is Moved!");
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame frame = this.connection.getFrame(tableno);
                        if (frame != null) {
                            frame.applyMove(b, databytes, true);
                        }
                    } else if (b == 81) {
                        Log.i("KKK", "It is Moved!");
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame frame = this.connection.getFrame(tableno);
                        if (frame != null) {
                            frame.applyMove(b, databytes, true);
                        }
                    } else if (b == 3) {
                        System.out.println("It is Logined!");
                        // Body layout: slot count (2 bytes), own user id (2 bytes), a title length
                        // byte and that many title bytes, turned into text with the platform
                        // default charset.
                        short slots = ByteCodec.decodeShort(databytes, 0);
                        this.connection.slotCount = slots;
                        short myId = ByteCodec.decodeShort(databytes, 2);
                        this.connection.myId = myId;
                        // seatId and currentTurn both start as the own id.
                        this.connection.seatId = this.connection.currentTurn = myId;
                        byte titleLen = databytes[4];
                        TT365.currentTitle = new String(databytes, 5, titleLen);
                        // The calls that follow run in this order after the ids and title are
                        // stored: onLogin, view resume, game refresh, user binding, retry reset,
                        // queued message and session start.
                        this.sharedState.resuming = true;
                        this.connection.onLogin();
                        TT365.view.resume();
                        this.connection.refreshGame();
                        TT365.bindUser(this.connection.serverAddress, this.connection);
                        TT365.loginRetries = 0;
                        TT365.queueMessage(this.connection.serverAddress);
                        this.connection.startSession();
                    } else if (b == 34) {
                        // Frames 34, 36 and 38 share one body layout: two shorts and a byte at
                        // offset 4 copied into cell. 34 calls setSlot with 0, 36 calls setSlot
                        // with 1 and 38 clears the slot; errors are caught and the next frame is
                        // parsed.
                        short[] cell = new short[3];
                        try {
                            cell[0] = ByteCodec.decodeShort(databytes, 0);
                            cell[1] = ByteCodec.decodeShort(databytes, 2);
                            cell[2] = databytes[4];
                            this.connection.board.setSlot(cell, 0, (byte) 1);
                        } catch (Throwable th10) {
                            th10.printStackTrace();
                        }
                    } else if (b == 36) {
                        short[] cell = new short[3];
                        try {
                            cell[0] = ByteCodec.decodeShort(databytes, 0);
                            cell[1] = ByteCodec.decodeShort(databytes, 2);
                            cell[2] = databytes[4];
                            this.connection.board.setSlot(cell, 1, (byte) 1);
                        } catch (Throwable th11) {
                        }
                    } else if (b == 38) {
                        short[] cell = new short[3];
                        try {
                            cell[0] = ByteCodec.decodeShort(databytes, 0);
                            cell[1] = ByteCodec.decodeShort(databytes, 2);
                            cell[2] = databytes[4];
                            this.connection.board.clearSlot(cell);
                        } catch (Throwable t12) {
                            t12.printStackTrace();
                        }
                    } else if (b == 63) {
                        try {
                            System.out.println("It is YaoQinged!");
                            // Body: inviter id, invitee id and cell number, 2 bytes each. Nothing
                            // happens unless the invitee is this user.
                            short inviterId = ByteCodec.decodeShort(databytes, 0);
                            short inviteeId = ByteCodec.decodeShort(databytes, 2);
                            short cellNo = ByteCodec.decodeShort(databytes, 4);
                            if (inviteeId == this.connection.myId) {
                                // While the connection is visible the invite goes to the board, as
                                // a dialog event when the board is the selected listener or as a
                                // queued text such as "12-34-5" (inviter, invitee, cell).
                                if (this.connection.visible) {
                                    String msgg = new StringBuilder(String.valueOf(inviterId)).append("-").append(inviteeId).append("-").append(cellNo).toString();
                                    if (TT365View.getSelectedListener() == this.connection.board) {
                                        TT365.view.postEvent("TT_AskDia2", "DT_YaoQinged:" + this.connection.serverAddress + ":" + msgg);
                                    } else {
                                        this.connection.board.queueMessage(msgg);
                                    }
                                } else {
                                    // When the connection is not visible a type-49 packet is sent
                                    // at once: byte 62 followed by the inviter, invitee and cell
                                    // shorts, 7 bytes in all.
                                    Packet packet = new Packet();
                                    packet.type = 49;
                                    byte[] inviterBytes = ByteCodec.encodeShort(inviterId);
                                    byte[] inviteeBytes = ByteCodec.encodeShort(inviteeId);
                                    byte[] cellBytes = ByteCodec.encodeShort(cellNo);
                                    packet.payload = new byte[7];
                                    packet.payload[0] = 62;
                                    System.arraycopy(inviterBytes, 0, packet.payload, 1, 2);
                                    System.arraycopy(inviteeBytes, 0, packet.payload, 3, 2);
                                    System.arraycopy(cellBytes, 0, packet.payload, 5, 2);
                                    this.connection.sendPacket(packet);
                                }
                            }
                        } catch (Throwable t13) {
                            t13.printStackTrace();
                        }
                    } else if (b == 39) {
                        System.out.println("It is ClearTable!");
                        // Uses the int overload of clearSlot, which takes the whole table number
                        // instead of a cell triple.
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        try {
                            this.connection.board.clearSlot((int) tableno);
                        } catch (Throwable t14) {
                        }
                    } else if (b == 15) {
                        // Player info frames are decoded and spread over the board and the frames
                        // by handlePlayerInfo.
                        handlePlayerInfo(databytes);
                    } else if (b == 16) {
                        Log.i("KKK", "It is EUR! hasEUR=" + this.sharedState.closing);
                        // Setting closing makes later player info frames add each player's title
                        // to the left panel list (see handlePlayerInfo); the menu is disabled and
                        // the list is marked dirty for redraw.
                        try {
                            if (!this.sharedState.closing) {
                                this.sharedState.closing = true;
                            }
                            this.connection.board.menuEnabled = false;
                            this.connection.board.leftPanelHandler.clampScroll();
                            this.connection.board.leftPanelHandler.listData.dirty = true;
                            TT365.isCurrentMark(this.connection.board);
                        } catch (Throwable t) {
                        }
                    } else if (b == 40) {
                        Log.i("KKK", "It is Matched!");
                        // findFrame locates the table from the body itself; the sound plays only
                        // when the frame is neither silenced nor has its sound turned off.
                        GameFrame gameFrame = this.connection.findFrame(databytes, false);
                        if (gameFrame != null) {
                            gameFrame.setMatched(true);
                            if (!gameFrame.silenced && gameFrame.soundEnabled) {
                                TT365.recordEvent(R.raw.tiptoe_thru_the_tulips);
                            }
                        }
                    } else if (b == 24) {
                        System.out.println("It is TableOver!");
                        // Body: table number, then the winner's user id. The winner's seat index
                        // is passed to endGame; with players[1].index equal to the winner id 57,
                        // endGame(1) is called, and an id matching no seat leaves side at 0.
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame gameFrame = this.connection.getFrame(tableno);
                        if (gameFrame != null) {
                            short winnerId = ByteCodec.decodeShort(databytes, 2);
                            int side = 0;
                            for (int m = 0; m < gameFrame.players.length; m++) {
                                if (winnerId == gameFrame.players[m].index) {
                                    side = m;
                                    break;
                                }
                            }
                            gameFrame.endGame(side);
                        }
                    } else if (b == 48) {
                        Log.i("KKK", "It is Agreeed!");
                        // A body that starts with 62 belongs to the invitation exchange and is
                        // ignored here; other bodies carry a request code in byte 0 and are shown
                        // by handleAgreeReply.
                        if (databytes[0] != 62) {
                            handleAgreeReply(b, databytes);
                        }
                    } else if (b == 50) {
                        Log.i("KKK", "It is DisAgreeed!");
                        // A refusal of our invitation, laid out like the type-49 reply: byte 62,
                        // inviter, then the invitee id at offset 3, whose cached title goes into
                        // the dialog when known; otherwise the text without a name is shown.
                        if (databytes[0] == 62) {
                            short uid = ByteCodec.decodeShort(databytes, 3);
                            Book player = this.connection.findInfoById(uid);
                            String str = player == null ? "您的邀请被拒绝！" : "[" + player.title + "]拒绝了您的邀请！";
                            TT365.view.showDialog(str, 0, null);
                        } else {
                            handleAgreeReply(b, databytes);
                        }
                    } else if (b == 122) {
                        System.out.println("It is Stoped!");
                        try {
                            // The body starts with the table number, which stopFrame receives;
                            // decoding errors are caught.
                            short tableno = ByteCodec.decodeShort(databytes, 0);
                            this.connection.stopFrame(tableno);
                        } catch (Throwable t15) {
                        }
                    } else if (b == 31) {
                        System.out.println("It is Disconnected!");
                        try {
                            short tableno = ByteCodec.decodeShort(databytes, 0);
                            short uid = ByteCodec.decodeShort(databytes, 2);
                            if (this.connection.getFrame(tableno) != null) {
                                this.connection.findInfoById(uid);
                            }
                        } catch (Throwable t16) {
                        }
                    } else if (b == 32) {
                        System.out.println("It is Resumed!");
                        try {
                            // Body: table number, user id, and at offset 4 a seat byte. Only when
                            // both the frame and the player are known does the seat decide which
                            // blocked flag is cleared, under the frame's lock.
                            short tableno = ByteCodec.decodeShort(databytes, 0);
                            short uid = ByteCodec.decodeShort(databytes, 2);
                            GameFrame gameFrame = this.connection.getFrame(tableno);
                            if (gameFrame != null) {
                                Book book = this.connection.findInfoById(uid);
                                if (book != null) {
                                    Object[] objects = new Object[4];
                                    synchronized (gameFrame) {
                                        // A seat byte equal to mySeat clears lowerBlocked, any
                                        // other clears upperBlocked; the observer-removal frame
                                        // sets the same flags by the same rule.
                                        if (databytes[4] == gameFrame.mySeat) {
                                            objects[0] = "下家";
                                            gameFrame.lowerBlocked = false;
                                        } else {
                                            objects[0] = "上家";
                                            gameFrame.upperBlocked = false;
                                        }
                                    }
                                    objects[1] = book.title;
                                    objects[2] = new StringBuilder(String.valueOf(book.level)).toString();
                                    objects[3] = book.note;
                                }
                            }
                        } catch (Throwable t17) {
                            t17.printStackTrace();
                        }
                    } else if (b == 26) {
                        Log.i("KKK", "It is Begined!");
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame gameFrame = this.connection.getFrame(tableno);
                        if (gameFrame != null) {
                            // The body is wrapped in a new type-26 Packet because handleStart
                            // takes a packet, not raw bytes.
                            Packet startPacket = new Packet();
                            startPacket.type = 26;
                            startPacket.payload = databytes;
                            gameFrame.handleStart(startPacket);
                        }
                    } else if (b == 46 || b == 73) {
                        // Request frames 46 and 73 become a text event. With server address
                        // "host", table name "T1", b 46 and side 1 the text is
                        // "host:T1:AG:45:1:0"; for 73 the last field is the short at offset 3. The
                        // codes 45 and 73 are the ones handleAgreeReply later reads from byte 0 of
                        // a reply.
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame gameFrame = this.connection.getFrame(tableno);
                        if (gameFrame != null) {
                            byte side = databytes[2];
                            String str = new StringBuilder(String.valueOf(this.connection.serverAddress)).append(":").append(gameFrame.tableName).append(":AG:").append(b == 46 ? 45 : 73).append(":").append(side).append(":").append(b == 73 ? ByteCodec.decodeShort(databytes, 3) : 0).toString();
                            TT365View.sendDBF(str);
                        }
                    } else if (b == 44) {
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame gameFrame = this.connection.getFrame(tableno);
                        if (gameFrame != null) {
                            // The whole body, table number included, goes to onBoardChange.
                            gameFrame.onBoardChange(databytes);
                        }
                    } else if (b == 24) {
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        GameFrame gameFrame = this.connection.getFrame(tableno);
                        if (gameFrame != null) {
                            gameFrame.endGame(ByteCodec.decodeShorts(databytes, 2)[0]);
                        }
                    } else if (b == 30 || b == 22) {
                        // Replays a table: phase is 1 while the stored moves run through applyMove
                        // and is reset to 0 at the end.
                        this.phase = (byte) 1;
                        if (b == 22) {
                            System.out.println("It is OnLooked!");
                        } else {
                            System.out.println("It is Continued!");
                        }
                        GameFrame gameFrame = this.connection.findFrame(databytes, true);
                        if (gameFrame != null) {
                            // Seat ids are read at offsets 7 and 9; byte 11 is passed to markSeat,
                            // and bytes 12 and 13 say whether seat 0 and seat 1 get marked. The
                            // increments bring pos to 14, where the move count sits, so moves
                            // start at 16.
                            int pos = 7;
                            for (int i = 0; i < 2; i++) {
                                gameFrame.seatIds[i] = ByteCodec.decodeShort(databytes, pos);
                                pos += 2;
                            }
                            byte downCid = databytes[11];
                            pos++;
                            if (databytes[12] == 1) {
                                gameFrame.markSeat(0, downCid, false);
                            }
                            pos++;
                            if (databytes[13] == 1) {
                                gameFrame.markSeat(1, downCid, false);
                            }
                            pos++;
                            // Bodies of 19 bytes or fewer carry no move list.
                            if (databytes.length > 19) {
                                short moveCount = ByteCodec.decodeShort(databytes, 14);
                                int movePos = pos + 2;
                                for (int i = 0; i < moveCount; i++) {
                                    // Each stored move: a 2-byte length counting the id byte, the
                                    // id byte, then length-1 data bytes. A length of 5 gives 4
                                    // data bytes and moves movePos on by 7. Only ids 79 and 81 are
                                    // applied, with false, and others are skipped over.
                                    short moveLen = ByteCodec.decodeShort(databytes, movePos);
                                    movePos += 2;
                                    byte moveId = databytes[movePos];
                                    movePos++;
                                    byte[] moveBytes = new byte[moveLen - 1];
                                    System.arraycopy(databytes, movePos, moveBytes, 0, moveBytes.length);
                                    movePos += moveBytes.length;
                                    if (moveId == 79 || moveId == 81) {
                                        gameFrame.applyMove(moveId, moveBytes, false);
                                    }
                                }
                            }
                            TT365.isCurrentMark(gameFrame);
                        }
                        this.phase = (byte) 0;
                    } else if (b == 41) {
                        System.out.println("It is AddObservered!");
                        try {
                            // Body: table number and user id. Observers are kept as decimal
                            // strings of the user id, and a uid already listed is not added twice.
                            short tableno = ByteCodec.decodeShort(databytes, 0);
                            short uid = ByteCodec.decodeShort(databytes, 2);
                            GameFrame gameFrame = this.connection.getFrame(tableno);
                            if (gameFrame != null && !gameFrame.hasObserver(new StringBuilder(String.valueOf(uid)).toString())) {
                                gameFrame.addObserver(new StringBuilder(String.valueOf(uid)).toString());
                                if (gameFrame.tablePanel != null && gameFrame.tablePanel.tableData != null) {
                                    Book book = this.connection.findInfoById(uid);
                                    if (book != null) {
                                        // A row is added only when the table panel exists and the
                                        // user's info is cached; the list is re-sorted after each
                                        // insertion.
                                        String[] row = {"旁观", book.title,
                                                new StringBuilder(String.valueOf(book.level)).toString(), book.note};
                                        gameFrame.tablePanel.tableData.addRow(row);
                                        gameFrame.tablePanel.tableData.sortOrder();
                                        ListItem listItem = TT365View.getSelectedPanel();
                                        // Redraw happens only when this frame's panel is the
                                        // selected one, its dialog is open or pendingMode is 2,
                                        // and the frame itself is not selected; the same test
                                        // appears in the removal and player info paths.
                                        if (listItem != null && listItem == gameFrame.currentPanel
                                                && (gameFrame.dialogOpen || gameFrame.pendingMode == 2)
                                                && !gameFrame.isSelected()) {
                                            gameFrame.tablePanel.redraw();
                                            gameFrame.refreshView();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t18) {
                        }
                    } else if (b == 42) {
                        System.out.println("It is RemoveObservered!");
                        try {
                            short tableno = ByteCodec.decodeShort(databytes, 0);
                            short uid = ByteCodec.decodeShort(databytes, 2);
                            GameFrame gameFrame = this.connection.getFrame(tableno);
                            if (gameFrame != null) {
                                // The observer entry is removed before the panel row; a failure
                                // while updating the panel is caught and does not stop the seat
                                // check below.
                                gameFrame.removeObserver(new StringBuilder(String.valueOf(uid)).toString());
                                try {
                                    if (gameFrame.tablePanel != null && gameFrame.tablePanel.tableData != null) {
                                        Book book = this.connection.findInfoById(uid);
                                        if (book != null) {
                                            // Rows are removed by the player's title matched in
                                            // column 1, the column holding the title when rows are
                                            // added.
                                            gameFrame.tablePanel.tableData.removeRow(book.title, 1);
                                            gameFrame.tablePanel.tableData.sortOrder();
                                            ListItem listItem = TT365View.getSelectedPanel();
                                            if (listItem != null && listItem == gameFrame.currentPanel
                                                    && (gameFrame.dialogOpen || gameFrame.pendingMode == 2)
                                                    && !gameFrame.isSelected()) {
                                                gameFrame.tablePanel.redraw();
                                                gameFrame.refreshView();
                                            }
                                        }
                                    }
                                } catch (Throwable th19) {
                                }
                                // Only seats 0 and 1 are checked. When the leaving user occupies
                                // one, lowerBlocked is set for our own seat and upperBlocked
                                // otherwise, the opposite of what the 32 frame does.
                                int side = -1;
                                for (int m = 0; m < 2; m++) {
                                    if (uid == gameFrame.players[m].index) {
                                        side = m;
                                        break;
                                    }
                                }
                                if (side != -1) {
                                    if (side == gameFrame.mySeat) {
                                        gameFrame.lowerBlocked = true;
                                    } else {
                                        gameFrame.upperBlocked = true;
                                    }
                                    TT365.isCurrentMark(gameFrame);
                                }
                            }
                        } catch (Throwable th20) {
                        }
                    } else if (b == 29) {
                        short tableno = ByteCodec.decodeShort(databytes, 0);
                        // The first short goes to lastSeq and the length-prefixed UTF-8 text from
                        // offset 2 becomes the current title.
                        TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(databytes, 2, new int[1]);
                        this.sharedState.lastSeq = tableno;
                    } else if (b == 27) {
                        System.out.println("It is RLogin!");
                        try {
                            // Stops this reader and marks the shared state disconnected with
                            // retryCount 5 and step 6 under connection.lock, then wakes threads
                            // waiting on the shared state; after the frame loop ends, run() calls
                            // markStopped, which sets step 6 again.
                            this.stopped = true;
                            synchronized (this.connection.lock) {
                                this.sharedState.disconnected = true;
                                this.sharedState.retryCount = 5;
                                this.sharedState.step = 6;
                            }
                            try {
                                synchronized (this.sharedState) {
                                    this.sharedState.notify();
                                }
                            } catch (Throwable th1) {
                            }
                        } catch (Throwable th2) {
                            // If the flags above cannot be set, the frames are not marked closing;
                            // stopped may already be true, so parsing usually ends anyway.
                            continue;
                        }
                        try {
                            // Every non-null frame is marked closing.
                            if (this.connection.frames != null) {
                                for (int i = 0; i < this.connection.frames.size(); i++) {
                                    GameFrame gameFrame = (GameFrame) this.connection.frames.get(i);
                                    if (gameFrame != null) {
                                        gameFrame.closing = true;
                                    }
                                }
                            }
                        } catch (Throwable th3) {
                        }
                    } else if (b == 4) {
                        System.out.println("It is ErrLogin!");
                        try {
                            // A null message falls back to the built-in text. The view is resumed
                            // before the dialog so the text is shown over an active view.
                            String errmsg = ByteCodec.decodeUtf8Prefixed(databytes, 0, new int[1]);
                            if (errmsg == null) {
                                errmsg = "登录错误！";
                            }
                            Log.i("KKK", "errmsg=" + errmsg);
                            TT365.view.resume();
                            TT365.view.showDialog(errmsg, 0, null);
                        } catch (Throwable t3) {
                            t3.printStackTrace();
                        }
                        try {
                            // Both this reader and the shared state are stopped and the connection
                            // closed; sharedState becomes null, so nothing after this frame may
                            // use it.
                            this.stopped = true;
                            this.connection.shuttingDown = true;
                            if (this.sharedState != null) {
                                this.sharedState.stopped = true;
                                this.sharedState.closeConnection();
                                this.sharedState = null;
                            }
                            markStopped();
                        } catch (Throwable t4) {
                        }
                    } else if (b == 124) {
                        System.out.println("It is Status!");
                        try {
                            // The text begins at offset 2; null or empty text shows no dialog.
                            String status = ByteCodec.decodeUtf8Prefixed(databytes, 2, new int[1]);
                            if (status != null && !status.equals("")) {
                                TT365.view.showDialog(status, 0, null);
                            }
                        } catch (Throwable t54) {
                        }
                    } else if (b == 123) {
                        System.out.println("It is Exited!");
                        try {
                            // Sets the stop flags on the connection, this reader and the shared
                            // state, then wakes threads waiting on the shared state.
                            this.connection.shuttingDown = true;
                            this.stopped = true;
                            if (this.sharedState != null) {
                                this.sharedState.stopped = true;
                            }
                            synchronized (this.sharedState) {
                                this.sharedState.notify();
                            }
                        } catch (Throwable t6) {
                        }
                    } else if (b == 59) {
                        try {
                            // The whole body is kept as a type-59 packet on the board, with the
                            // short at offset 1 as lastCellRow, and the chat view is pointed at
                            // the board before the event is logged.
                            Packet packet2 = new Packet();
                            packet2.type = 59;
                            packet2.payload = databytes;
                            this.connection.board.outgoingMessage = packet2;
                            this.connection.board.lastCellRow = ByteCodec.decodeShort(databytes, 1);
                            TT365.view.chatView = this.connection.board;
                            TT365.view.log("TT_NDTSetPass");
                        } catch (Throwable th3) {
                            th3.printStackTrace();
                        }
                    } else if (b == 125) {
                        // Confirmation of one of our own chat messages, handled against the
                        // pendingQueue head.
                        handleAcknowledge(databytes);
                    } else if (b == 18) {
                        try {
                            // Board chat (isYou true) is handled only while the connection is
                            // enabled; the 20 frame below is table chat (isYou false) with no such
                            // check. The sound plays whether or not pictures are missing.
                            if (this.connection.enabled) {
                                requestMissingFiles(databytes, msgno2, true);
                                if (TT365.soundEnabled) {
                                    TT365.recordEventSecondary(R.raw.bird1);
                                }
                            }
                        } catch (Throwable t7) {
                            t7.printStackTrace();
                        }
                    } else if (b == 20) {
                        try {
                            requestMissingFiles(databytes, msgno2, false);
                            if (TT365.soundEnabled) {
                                TT365.recordEventSecondary(R.raw.bird1);
                            }
                        } catch (Throwable th4) {
                        }
                    } else if (b == 64) {
                        Log.i("KKK", "It is AskZCBQ!");
                        int[] lens = new int[1];
                        // Body: a file name, then the requester name, both length-prefixed UTF-8;
                        // lens[0] after the first decode is where the second string starts.
                        String fileName = ByteCodec.decodeUtf8Prefixed(databytes, 0, lens);
                        String requester = ByteCodec.decodeUtf8Prefixed(databytes, lens[0] + 0, lens);
                        File file = new File(TT365.biaoqsDir, fileName);
                        byte[] requesterBytes = ByteCodec.encodeUtf8Prefixed(requester);
                        byte[] myNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.myName);
                        byte[] fileNameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
                        // Names that resolve outside the picture directory, for instance through
                        // ".." parts, get the same not-found reply as a missing file.
                        if (!file.exists() || !isInside(new File(TT365.biaoqsDir, "."), file)) {
                            // Not-found reply (type 65): requester, status byte 0, own name and
                            // file name.
                            byte[] byteCalls = new byte[requesterBytes.length + 1 + myNameBytes.length + fileNameBytes.length];
                            System.arraycopy(requesterBytes, 0, byteCalls, 0, requesterBytes.length);
                            int pos = requesterBytes.length + 0;
                            byteCalls[pos] = 0;
                            pos++;
                            System.arraycopy(myNameBytes, 0, byteCalls, pos, myNameBytes.length);
                            System.arraycopy(fileNameBytes, 0, byteCalls, pos + myNameBytes.length, fileNameBytes.length);
                            Packet reply = new Packet();
                            reply.type = 65;
                            reply.payload = byteCalls;
                            this.connection.sendPacket(reply);
                        } else {
                            long time = file.lastModified();
                            int fileLen = (int) file.length();
                            // Found reply: requester, status 1, own name, file name, 8-byte
                            // modified time, 4-byte length and the file bytes. With parts of 6, 5
                            // and 9 bytes and a 1000-byte file the payload is 6+13+5+9+1000 = 1033
                            // bytes.
                            byte[] byteCalls = new byte[requesterBytes.length + 13 + myNameBytes.length + fileNameBytes.length + fileLen];
                            System.arraycopy(requesterBytes, 0, byteCalls, 0, requesterBytes.length);
                            int pos = requesterBytes.length + 0;
                            byteCalls[pos] = 1;
                            pos++;
                            System.arraycopy(myNameBytes, 0, byteCalls, pos, myNameBytes.length);
                            pos += myNameBytes.length;
                            System.arraycopy(fileNameBytes, 0, byteCalls, pos, fileNameBytes.length);
                            pos += fileNameBytes.length;
                            byte[] timeBytes = ByteCodec.encodeLong(time);
                            byte[] lengthBytes = ByteCodec.encodeInt(fileLen);
                            System.arraycopy(timeBytes, 0, byteCalls, pos, timeBytes.length);
                            pos += timeBytes.length;
                            System.arraycopy(lengthBytes, 0, byteCalls, pos, lengthBytes.length);
                            pos += lengthBytes.length;
                            FileInputStream fileInputStream = null;
                            try {
                                fileInputStream = new FileInputStream(file);
                                // A single read call must return the whole file; a shorter read
                                // counts as a failure.
                                if (fileInputStream.read(byteCalls, pos, fileLen) != fileLen) {
                                    throw new IOException("short read");
                                }
                            } catch (Throwable th5) {
                                // On any read failure the status byte right after the requester is
                                // set back to 0, and the reply is still sent at full size.
                                byteCalls[requesterBytes.length] = 0;
                            }
                            FileUtil.closeQuietly(fileInputStream);
                            Packet reply = new Packet();
                            reply.type = 65;
                            reply.payload = byteCalls;
                            this.connection.sendPacket(reply);
                        }
                    } else if (b == 65) {
                        Log.i("KKK", "It is AskZCBQed!");
                        // Body: status byte, owner name, file name, and for status 1 an 8-byte
                        // time, a 4-byte length and the file bytes. Status 0 or -1 goes to
                        // onFileAsked; values other than 1, 0 or -1 are ignored.
                        byte type = databytes[0];
                        int[] lens = new int[1];
                        String owner = ByteCodec.decodeUtf8Prefixed(databytes, 1, lens);
                        int pos = lens[0] + 1;
                        String fileName = ByteCodec.decodeUtf8Prefixed(databytes, pos, lens);
                        pos = lens[0] + pos;
                        if (type != -1 && type != 0) {
                            if (type == 1) {
                                long time = ByteCodec.decodeLong(databytes, pos);
                                pos += 8;
                                int length = ByteCodec.decodeInt(databytes, pos);
                                pos += 4;
                                // Received pictures are cached under dirTemp in a folder named by
                                // the owner's timestamp, the same folder requestMissingFiles and
                                // handleMessageList read from.
                                File dir = new File(TT365.dirTemp, "" + this.connection.getTimestamp(owner));
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                File dataFile = new File(dir, fileName);
                                File metaDir = new File(dir, new StringBuilder(String.valueOf(fileName)).append("_").toString());
                                // If either path resolves outside the owner's folder the frame is
                                // dropped, though the folder may already have been created.
                                if (!isInside(dir, dataFile) || !isInside(dir, metaDir)) {
                                    continue;
                                }
                                // Old copies are deleted and empty files created first, so a
                                // failed write leaves an empty etag that requestMissingFiles
                                // treats as missing.
                                if (dataFile.exists()) {
                                    dataFile.delete();
                                }
                                dataFile.createNewFile();
                                if (!metaDir.exists()) {
                                    metaDir.mkdir();
                                }
                                File etagFile = new File(metaDir, "etag");
                                if (etagFile.exists()) {
                                    etagFile.delete();
                                }
                                // The etag file holds the 8-byte time and the 4-byte length, the
                                // 12 bytes requestMissingFiles compares with a message's file
                                // entry.
                                etagFile.createNewFile();
                                boolean written = false;
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(dataFile);
                                    fos.write(databytes, pos, databytes.length - pos);
                                    fos.flush();
                                    written = true;
                                } catch (Throwable th6) {
                                }
                                FileUtil.syncAndClose(fos);
                                FileOutputStream etagStream = null;
                                try {
                                    // The etag is filled only after the data file was written;
                                    // otherwise it stays empty.
                                    if (!written) {
                                        throw new IOException("data file not written");
                                    }
                                    etagStream = new FileOutputStream(etagFile);
                                    byte[] btime = ByteCodec.encodeLong(time);
                                    byte[] blength = ByteCodec.encodeInt(length);
                                    etagStream.write(btime);
                                    etagStream.write(blength);
                                    etagStream.flush();
                                } catch (Throwable th7) {
                                }
                                FileUtil.syncAndClose(etagStream);
                                // Called once the status-1 files are stored, whether or not both
                                // writes succeeded.
                                this.connection.onFileReceived(owner, fileName, this);
                            }
                        } else {
                            this.connection.onFileAsked(owner, this);
                        }
                    } else {
                        // Unknown ids are only logged; their bytes are already consumed and the
                        // next frame is parsed.
                        System.out.println("What is this? msgID=" + (int) b);
                    }
                    continue;
                }
            }
            // Reached when the frame at the front is incomplete; the bytes stay buffered until
            // run() reads more.
            break;
        }
    }

    /**
     * Makes sure stopped is set, then, only if this thread is still the shared state's reader,
     * sets step 6 under connection.lock and wakes waiters on the shared state, so a reader that
     * was replaced does not signal its successor's waiters. Any exception, including a null
     * sharedState, is swallowed.
     */
    private void markStopped() {
        synchronized (this) {
            if (!this.stopped) {
                this.stopped = true;
            }
        }
        try {
            if (this == this.sharedState.reader) {
                synchronized (this.connection.lock) {
                    this.sharedState.step = 6;
                }
                synchronized (this.sharedState) {
                    this.sharedState.notify();
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Canonical paths resolve ".." parts and links before comparing. The separator is appended so
     * a base "/a/b" does not accept "/a/bc/x"; the base folder itself also fails the test. An
     * IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes len bytes from the front and shifts the rest to index 0: with bufferPos 10,
     * discarding 3 moves bytes 3 to 9 to 0 to 6 and leaves bufferPos 7. Asking for more than is
     * buffered throws.
     */
    private void discardBytes(int len) throws Exception {
        if (len > 0) {
            try {
                if (len <= this.buffer.length) {
                    if (this.bufferPos < len) {
                        throw new Exception("bpos<st");
                    }
                    this.bufferPos -= len;
                    System.arraycopy(this.buffer, len, this.buffer, 0, this.bufferPos);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Body: request code in byte 0 (45 or 73, as built by the 46/73 branch), table number at
     * offset 1 and the answering side at offset 3, which indexes players and so must be 0 or 1.
     */
    private void handleAgreeReply(byte reply, byte[] data) {
        short tableno = ByteCodec.decodeShort(data, 1);
        GameFrame gameFrame = this.connection.getFrame(tableno);
        if (gameFrame != null) {
            byte side = data[3];
            short uid;
            // For code 73 an agreement carries a user id at offset 4 that setResult receives; a
            // refusal stores the side in lastAction and uses uid 0.
            if (data[0] == 73) {
                if (reply == 48) {
                    side = data[3];
                    uid = ByteCodec.decodeShort(data, 4);
                } else {
                    side = data[3];
                    gameFrame.lastAction = data[3];
                    uid = 0;
                }
            } else {
                uid = 0;
            }
            // The dialog text is the player's title in brackets, then the agree or disagree
            // wording, then the phrase for code 45 or 73; other codes get no phrase.
            String name = "[" + gameFrame.players[side].title + "]";
            String msg;
            if (reply == 48) {
                msg = new StringBuilder(String.valueOf(name)).append("同意").toString();
            } else {
                msg = new StringBuilder(String.valueOf(name)).append("不同意").toString();
            }
            if (data[0] == 45) {
                msg = new StringBuilder(String.valueOf(msg)).append("和棋！").toString();
            } else if (data[0] == 73) {
                msg = new StringBuilder(String.valueOf(msg)).append("悔棋！").toString();
            }
            // Only agreements change the game: code 73 calls setResult with the user id and code
            // 45 with 0.
            if (reply == 48) {
                if (data[0] == 73) {
                    gameFrame.setResult(uid);
                } else if (data[0] == 45) {
                    gameFrame.setResult(0);
                }
            }
            TT365.view.showDialog(msg, 0, null);
        }
    }

    /**
     * Shows a sent message once the server confirms it, reading the copy kept in the pendingQueue.
     * Payload: table number only when isYou is false, the sender name, one skipped byte, say
     * number, part count, two skipped bytes and the length-prefixed parts; the time comes from the
     * confirmation.
     */
    private void appendMessage(Packet msgi, long time, short expectedNo, boolean isYou) {
        Log.i("KKK", "appendMySay!");
        byte[] databytes = msgi.payload;
        int pos = 0;
        int[] lens = new int[1];
        GameFrame frame = null;
        if (!isYou) {
            short tableno = ByteCodec.decodeShort(databytes, 0);
            pos = 2;
            frame = this.connection.getFrame(tableno);
        }
        String userName = ByteCodec.decodeUtf8Prefixed(databytes, pos, lens);
        pos = pos + lens[0] + 1;
        short sayNo = ByteCodec.decodeShort(databytes, pos);
        pos += 2;
        // A say number different from the confirmation is only logged; the message is still shown.
        if (sayNo != expectedNo) {
            System.out.println("error!");
        }
        short partCount = ByteCodec.decodeShort(databytes, pos);
        pos += 2;
        pos += 2;
        byte[][] parts = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            short partLen = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            parts[i] = new byte[partLen];
            System.arraycopy(databytes, pos, parts[i], 0, partLen);
            pos += partLen;
        }
        // Every message starts with the time in 10-point text of colour (128, 64, 0) and the
        // sender name in 12-point text of colour (128, 0, 0), the same header handleMessageList
        // builds.
        TextStyle timeStyle = new TextStyle(ChatLayout.textSize);
        timeStyle.foreColor = new ArgbColor(128, 64, 0);
        timeStyle.fontSize = 10;
        FontTable.clampFont(timeStyle);
        TextInputMessage msgx;
        if (isYou) {
            msgx = new TextInputMessage(this.connection.board.activeLayer, -1, 1, 0);
        } else {
            msgx = new TextInputMessage(frame.chatFrame, -1, 1, 0);
        }
        TextInputMessage.appendText(msgx, new StringBuilder(String.valueOf(TT365.formatTime(time, false))).append("  ").toString(), timeStyle);
        msgx.lastTime = time;
        TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
        nameStyle.foreColor = new ArgbColor(128, 0, 0);
        nameStyle.fontSize = 12;
        FontTable.clampFont(nameStyle);
        TextInputMessage.appendText(msgx, new StringBuilder(String.valueOf(userName)).append(": ").toString(), nameStyle);
        // startTime takes the sender's timestamp from the connection and text the sender name.
        msgx.startTime = this.connection.getTimestamp(userName);
        msgx.text = userName;
        if (isYou) {
            this.connection.board.activeLayer.insertElement(msgx, false);
        } else if (frame != null) {
            frame.chatFrame.insertElement(msgx, false);
        }
        for (int i = 0; i < partCount; i++) {
            byte[] part = parts[i];
            byte msgID = part[0];
            // Profile, link and contact parts share one layout: id byte, length-prefixed font
            // name, 2-byte size, bold, italic and underline bytes, a 4-byte foreground colour, a
            // 4-byte background colour, a 2-byte ascent offset, then the length-prefixed text. If
            // the font name takes 6 bytes, the size is read at offset 7.
            if (msgID == MessageBlock.TYPE_PROFILE) {
                TextStyle style = new TextStyle(ChatLayout.textSize);
                style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, lens);
                int p = lens[0] + 1;
                style.fontSize = ByteCodec.decodeShort(part, p);
                p += 2;
                style.bold = part[p];
                p++;
                style.italic = part[p];
                p++;
                style.underline = part[p];
                p++;
                int colorB = ByteCodec.decodeInt(part, p);
                p += 4;
                int colorT = ByteCodec.decodeInt(part, p);
                p += 4;
                style.ascentOffset = ByteCodec.decodeShort(part, p);
                style.foreColor = new ArgbColor(colorB, false);
                style.backColor = new ArgbColor(colorT, false);
                String text = ByteCodec.decodeUtf8Prefixed(part, p + 2, lens);
                FontTable.clampFont(style);
                if (isYou) {
                    this.connection.board.activeLayer.appendText(text, style, false);
                } else if (frame != null) {
                    frame.chatFrame.appendText(text, style, false);
                }
            } else if (msgID == MessageBlock.TYPE_LINK) {
                TextStyle style = new TextStyle(ChatLayout.textSize);
                style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, lens);
                int p = lens[0] + 1;
                style.fontSize = ByteCodec.decodeShort(part, p);
                p += 2;
                style.bold = part[p];
                p++;
                style.italic = part[p];
                p++;
                style.underline = part[p];
                p++;
                int colorB = ByteCodec.decodeInt(part, p);
                p += 4;
                int colorT = ByteCodec.decodeInt(part, p);
                p += 4;
                style.ascentOffset = ByteCodec.decodeShort(part, p);
                style.foreColor = new ArgbColor(colorB, false);
                style.backColor = new ArgbColor(colorT, false);
                String text = ByteCodec.decodeUtf8Prefixed(part, p + 2, lens);
                FontTable.clampFont(style);
                LinkPacket linkPacket = new LinkPacket();
                linkPacket.label = text;
                linkPacket.info = style;
                if (isYou) {
                    LinkItem linkItem = new LinkItem(linkPacket, this.connection.board.activeLayer, 0);
                    linkItem.bounds = linkItem.measure();
                    this.connection.board.activeLayer.insertElement(linkItem, false);
                } else if (frame != null) {
                    LinkItem linkItem = new LinkItem(linkPacket, frame.chatFrame, 0);
                    linkItem.bounds = linkItem.measure();
                    frame.chatFrame.insertElement(linkItem, false);
                }
            } else if (msgID == MessageBlock.TYPE_CONTACT) {
                TextStyle style = new TextStyle(ChatLayout.textSize);
                style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, lens);
                int p = lens[0] + 1;
                style.fontSize = ByteCodec.decodeShort(part, p);
                p += 2;
                style.bold = part[p];
                p++;
                style.italic = part[p];
                p++;
                style.underline = part[p];
                p++;
                int colorB = ByteCodec.decodeInt(part, p);
                p += 4;
                int colorT = ByteCodec.decodeInt(part, p);
                p += 4;
                style.ascentOffset = ByteCodec.decodeShort(part, p);
                style.foreColor = new ArgbColor(colorB, false);
                style.backColor = new ArgbColor(colorT, false);
                String text = ByteCodec.decodeUtf8Prefixed(part, p + 2, lens);
                FontTable.clampFont(style);
                ContactPacket contactPacket = new ContactPacket();
                contactPacket.label = text;
                contactPacket.info = style;
                if (isYou) {
                    CallItem contactItem = new CallItem(contactPacket, this.connection.board.activeLayer, 0);
                    contactItem.bounds = contactItem.measure();
                    this.connection.board.activeLayer.insertElement(contactItem, false);
                } else if (frame != null) {
                    CallItem contactItem = new CallItem(contactPacket, frame.chatFrame, 0);
                    contactItem.bounds = contactItem.measure();
                    frame.chatFrame.insertElement(contactItem, false);
                }
            } else if (msgID == MessageBlock.TYPE_COMMAND) {
                // The string at offset 3 is skipped; the short after it sizes the CommandPacket.
                // The emoticon image is loaded the first time it is needed and shared by all
                // command parts.
                ByteCodec.decodeUtf8Prefixed(part, 3, lens);
                short cmdContentLen = ByteCodec.decodeShort(part, lens[0] + 3);
                CommandPacket commandPacket = new CommandPacket(cmdContentLen);
                if (ChatManager.emoticonImage == null) {
                    ChatManager.loadEmoticonImage();
                }
                commandPacket.attachment = ChatManager.emoticonImage;
                commandPacket.priority = ChatLayout.lineHeight;
                commandPacket.channel = ChatLayout.lineHeight;
                if (isYou) {
                    this.connection.board.activeLayer.insertElement(commandPacket, false);
                } else if (frame != null) {
                    frame.chatFrame.insertElement(commandPacket, false);
                }
            } else if (msgID == MessageBlock.TYPE_FILE_ELEMENT) {
                // The second string names a picture in the own picture directory, the one served
                // by the 64 handler, while handleMessageList loads a received picture from the
                // sender's temp folder.
                ByteCodec.decodeUtf8Prefixed(part, 3, lens);
                String fbn = ByteCodec.decodeUtf8Prefixed(part, lens[0] + 3, lens);
                File file = new File(TT365.biaoqsDir, fbn);
                FileElement fileElement = new FileElement();
                FrameCursor frameCursor = FrameCursor.load(file);
                fileElement.header = frameCursor;
                fileElement.widthHint = frameCursor.frames.width;
                fileElement.heightHint = frameCursor.frames.height;
                if (isYou) {
                    this.connection.board.activeLayer.insertElement(fileElement, false);
                } else if (frame != null) {
                    frame.chatFrame.insertElement(fileElement, false);
                }
            } else if (msgID == MessageBlock.TYPE_IMAGE) {
                // Image and file parts are only logged.
                System.out.println("It is IMG!");
            } else if (msgID == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }
        // An empty PlainMessage follows the parts; the view is then marked for scrolling and
        // refreshed.
        PlainMessage textMessage = new PlainMessage();
        if (isYou) {
            this.connection.board.activeLayer.insertElement(textMessage, false);
            this.connection.board.activeLayer.scrollDirty = true;
            this.connection.board.setDirty(false);
        } else if (frame != null) {
            frame.chatFrame.insertElement(textMessage, false);
            frame.chatFrame.scrollDirty = true;
            frame.refreshChat(false);
        }
    }

    /**
     * Decodes a player record, caches it, writes the player's seats into the board cells and
     * refreshes any table view listing the player. Body: name, 8-byte login time, client, info,
     * then points, wins and losses as 4-byte ints, and further fields read in order below. Any
     * error is printed and ends handling of this frame.
     */
    private void handlePlayerInfo(byte[] databytes) {
        try {
            int[] lens = new int[1];
            String userName = ByteCodec.decodeUtf8Prefixed(databytes, 0, lens);
            int pos = lens[0] + 0;
            long loginTime = ByteCodec.decodeLong(databytes, pos);
            pos += 8;
            String client = ByteCodec.decodeUtf8Prefixed(databytes, pos, lens);
            pos = lens[0] + pos;
            String info = ByteCodec.decodeUtf8Prefixed(databytes, pos, lens);
            pos = lens[0] + pos;
            int points = ByteCodec.decodeInt(databytes, pos);
            pos += 4;
            int wins = ByteCodec.decodeInt(databytes, pos);
            pos += 4;
            int losses = ByteCodec.decodeInt(databytes, pos);
            pos += 4;
            // Win rate stays 100 unless the player has at least one loss: 7 wins and 3 losses give
            // 70, while 5 wins and 0 losses or no games keep 100.
            byte winRate = 100;
            int games = wins + losses;
            if (games > 0 && losses != 0) {
                winRate = (byte) (wins * 100 / games);
            }
            Book player = new Book(userName, client, info, points, wins, losses, winRate);
            player.timestamp = loginTime;
            player.index = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            // Seat list: a count, that many 2-byte cells, then that many side bytes. Watch list: a
            // count and that many cells.
            short seatCount = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            short[] seatCells = new short[seatCount];
            byte[] seatSides = new byte[seatCount];
            if (seatCount > 0) {
                for (int i = 0; i < seatCells.length; i++) {
                    seatCells[i] = ByteCodec.decodeShort(databytes, pos);
                    pos += 2;
                }
                System.arraycopy(databytes, pos, seatSides, 0, seatCount);
                pos += seatCount;
            }
            short watchCount = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            short[] watchCells = new short[watchCount];
            for (int i = 0; i < watchCells.length; i++) {
                watchCells[i] = ByteCodec.decodeShort(databytes, pos);
                pos += 2;
            }
            // After the lists come the current cell, its side, a cell state, a kind and a play
            // status, one byte each except the 2-byte cell.
            short cell = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            byte side = databytes[pos];
            pos++;
            byte cellState = databytes[pos];
            pos++;
            byte kind = databytes[pos];
            pos++;
            byte status = databytes[pos];
            pos++;
            player.status = kind;
            // The stored status is limited to 1 or 2: a kind of 0, negative or above 2 becomes 2,
            // while the board cells below get the raw kind.
            if (player.status <= 0 || player.status > 2) {
                player.status = 2;
            }
            player.playing = status;
            // Latitude and longitude are each a length byte plus that many bytes of text; empty
            // text becomes "-1.0".
            byte latLen = databytes[pos];
            pos++;
            player.latitude = new String(databytes, pos, latLen);
            pos += latLen;
            byte lonLen = databytes[pos];
            player.longitude = new String(databytes, pos + 1, lonLen);
            if (player.latitude == null || player.latitude.equals("")) {
                player.latitude = "-1.0";
            }
            if (player.longitude == null || player.longitude.equals("")) {
                player.longitude = "-1.0";
            }
            // A negative current cell means none; seats are added as pages with their side and
            // watched cells as marks.
            if (cell >= 0) {
                Book.addPage(player, cell, side);
            }
            for (int i = 0; i < seatCells.length; i++) {
                Book.addPage(player, seatCells[i], seatSides[i]);
            }
            for (int i = 0; i < watchCells.length; i++) {
                Book.addMark(player, watchCells[i]);
            }
            // Distance is -1 when either side's coordinates are negative, which covers the "-1.0"
            // default and any negative coordinate; 0 for the own name; otherwise the computed
            // distance in metres, with a negative result or a parse error also giving -1.
            if (TT365.latitude < 0.0 || TT365.longitude < 0.0
                    || player.latitude.startsWith("-") || player.longitude.startsWith("-")) {
                player.distance = -1;
            } else if (userName.equals(TT365.myName)) {
                player.distance = 0;
            } else {
                try {
                    double x = Double.parseDouble(player.latitude);
                    double y = Double.parseDouble(player.longitude);
                    int distance = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, x, y);
                    player.distance = distance < 0 ? -1 : distance;
                } catch (Throwable e) {
                    e.printStackTrace();
                    player.distance = -1;
                }
            }
            // The player is cached before the board check, so info is kept even when no board
            // exists yet.
            this.connection.cacheInfo(player);
            BoardView board = this.connection.board;
            if (board == null) {
                return;
            }
            for (int i = 0; i < seatCells.length; i++) {
                // Only cells within slotCount and sides 0 or 1 are written, under the board's
                // lock. Seat cells get count 2, the flag is true only for the client text "PC",
                // and the level is the raw kind.
                if (seatCells[i] >= 0 && seatCells[i] < this.connection.slotCount && seatSides[i] >= 0 && seatSides[i] < 2) {
                    synchronized (this.connection.board) {
                        this.connection.board.cells[seatCells[i]].targets[seatSides[i]] = player.index;
                        this.connection.board.cells[seatCells[i]].counts[seatSides[i]] = 2;
                        this.connection.board.cells[seatCells[i]].levels[seatSides[i]] = kind;
                        if (client != null && client.equals("PC")) {
                            this.connection.board.cells[seatCells[i]].flags[seatSides[i]] = true;
                        } else {
                            this.connection.board.cells[seatCells[i]].flags[seatSides[i]] = false;
                        }
                    }
                }
            }
            // The current cell is written the same way but takes its count from the cell state
            // byte.
            if (cell >= 0 && cell < this.connection.slotCount && side >= 0 && side < 2) {
                synchronized (this.connection.board) {
                    this.connection.board.cells[cell].targets[side] = player.index;
                    this.connection.board.cells[cell].counts[side] = cellState;
                    this.connection.board.cells[cell].levels[side] = kind;
                    if (client != null && client.equals("PC")) {
                        this.connection.board.cells[cell].flags[side] = true;
                    } else {
                        this.connection.board.cells[cell].flags[side] = false;
                    }
                }
            }
            ListItem listItem = TT365View.getSelectedPanel();
            // Only after the 16 frame has set closing are names added to the left panel list,
            // which is redrawn under the same selected-panel test used for the table panels.
            if (this.sharedState.closing) {
                try {
                    if (this.connection.board != null && this.connection.board.leftPanelHandler != null) {
                        this.connection.board.leftPanelHandler.listData.add(player.title);
                        if (listItem != null && listItem == this.connection.board.seatPanel
                                && ((this.connection.board.chatVisible || this.connection.board.panelMode == 2)
                                && !this.connection.board.isBusy())) {
                            this.connection.board.leftPanelHandler.redraw();
                            this.connection.board.setDirty(false);
                        }
                    }
                } catch (Throwable th) {
                }
            }
            synchronized (this.connection.frames) {
                for (int n = 0; n < this.connection.frames.size(); n++) {
                    GameFrame gameFrame = (GameFrame) this.connection.frames.get(n);
                    if (gameFrame == null) {
                        continue;
                    }
                    // 2: the player sits at or watches this table, 1: only listed in its member panel
                    int onlook = 0;
                    boolean seated = false;
                    for (int m = 0; m < 2; m++) {
                        // A seat whose id matches and whose title is still empty gets the full
                        // player record; the old object's title is set first, and the record then
                        // replaces it in players.
                        if (gameFrame.players[m].index == player.index
                                && (gameFrame.players[m].title == null || gameFrame.players[m].title.equals(""))) {
                            gameFrame.players[m].title = userName;
                            gameFrame.players[m] = player;
                            seated = true;
                            onlook = 2;
                            break;
                        }
                    }
                    if (!seated) {
                        int size = gameFrame.observers.size();
                        for (int m = 0; m < size; m++) {
                            String observerId = (String) gameFrame.observers.get(m);
                            // Observers are stored as decimal strings, so the index is compared in
                            // that form.
                            if (observerId != null && observerId.equals(new StringBuilder(String.valueOf(player.index)).toString())) {
                                onlook = 2;
                                break;
                            }
                        }
                    }
                    try {
                        // A player not seated or watching but already in the table's member list
                        // counts as 1, so that panel is redrawn without marking the table.
                        if (gameFrame.tablePanel != null && (gameFrame.tablePanel.listData.contains(player.title) && onlook == 0)) {
                            onlook = 1;
                        }
                    } catch (Throwable th2) {
                    }
                    // Only the frame whose panel is selected is refreshed: level 2 marks the table
                    // as current, level 1 redraws the panel under the usual dialog test.
                    if (onlook > 0 && listItem != null && listItem == gameFrame.currentPanel) {
                        if (onlook == 2) {
                            TT365.isCurrentMark(gameFrame);
                        } else if ((gameFrame.dialogOpen || gameFrame.pendingMode == 2) && !gameFrame.isSelected()) {
                            gameFrame.tablePanel.redraw();
                            gameFrame.refreshView();
                        }
                    }
                }
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    // Asks the sender for every animated picture that is missing or outdated in the local cache.
    private void requestMissingFiles(byte[] databytes, short msgno2, boolean isYou) {
        // Body: table number only for table chat, sender name, an 8-byte time (skipped here), part
        // count, two skipped bytes and length-prefixed parts.
        int pos = 0;
        int[] lens = new int[1];
        if (!isYou) {
            short tableno = ByteCodec.decodeShort(databytes, 0);
            pos = 2;
            this.connection.getFrame(tableno);
        }
        String sender = ByteCodec.decodeUtf8Prefixed(databytes, pos, lens);
        pos = pos + lens[0] + 8;
        short partCount = ByteCodec.decodeShort(databytes, pos);
        pos += 2;
        pos += 2;
        byte[][] parts = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            short partLen = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            parts[i] = new byte[partLen];
            System.arraycopy(databytes, pos, parts[i], 0, partLen);
            pos += partLen;
        }
        com.tt365.util.Packet pppy = null;
        boolean pending = false;
        for (int idx = 0; idx < partCount; idx++) {
            byte[] part = parts[idx];
            byte msgID = part[0];
            // Only file-element parts are checked; for each, a file name follows a skipped string
            // at offset 3, then the sender's 8-byte time and 4-byte length for that file.
            if (msgID != MessageBlock.TYPE_PROFILE && msgID != MessageBlock.TYPE_COMMAND && msgID == MessageBlock.TYPE_FILE_ELEMENT) {
                ByteCodec.decodeUtf8Prefixed(part, 3, lens);
                int p = lens[0] + 3;
                String fileName = ByteCodec.decodeUtf8Prefixed(part, p, lens);
                p += lens[0];
                long time = ByteCodec.decodeLong(part, p);
                int length = ByteCodec.decodeInt(part, p + 8);
                File dir = new File(TT365.dirTemp, "" + this.connection.getTimestamp(sender));
                boolean need;
                // A picture is needed unless the sender's folder, the file, its "_" metadata
                // folder and an etag of at least 12 bytes all exist and the etag's time and length
                // equal the values in the message.
                if (dir.exists() && dir.isDirectory()) {
                    if (!new File(dir, fileName).exists()) {
                        need = true;
                    } else {
                        File metaDir = new File(dir, new StringBuilder(String.valueOf(fileName)).append("_").toString());
                        if (metaDir.exists() && metaDir.isDirectory()) {
                            File etagFile = new File(metaDir, "etag");
                            if (etagFile.exists() && etagFile.isFile() && etagFile.length() >= 12L) {
                                need = true;
                                FileInputStream fileStream = null;
                                try {
                                    fileStream = new FileInputStream(etagFile);
                                    byte[] etag = new byte[12];
                                    fileStream.read(etag);
                                    long cachedTime = ByteCodec.decodeLong(etag, 0);
                                    int cachedLength = ByteCodec.decodeInt(etag, 8);
                                    if (cachedTime == time && cachedLength == length) {
                                        need = false;
                                    }
                                } catch (Throwable th) {
                                }
                                FileUtil.closeQuietly(fileStream);
                            } else {
                                need = true;
                            }
                        } else {
                            need = true;
                        }
                    }
                } else {
                    need = true;
                }
                // The first missing picture creates one request object holding the whole body,
                // frame number and chat kind; each name is listed once even if several parts use
                // it.
                if (need) {
                    if (pppy == null) {
                        pppy = new com.tt365.util.Packet();
                        pppy.name = sender;
                        pppy.data = databytes;
                        pppy.code = msgno2;
                        pppy.valid = isYou;
                    }
                    boolean exists = false;
                    for (int i = 0; i < pppy.items.size(); i++) {
                        if (((String) pppy.items.get(i)).equals(fileName)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        pppy.items.add(fileName);
                    }
                    pending = true;
                }
            }
        }
        System.out.println("asking=" + pending);
        // With nothing missing, the message is shown at once when the connection reports no
        // pending requests, and otherwise is handed to requestFiles instead.
        if (!pending) {
            int waiting = this.connection.getPendingCount();
            System.out.println("sussz=" + waiting);
            if (waiting <= 0) {
                handleMessageList(databytes, isYou);
            } else {
                com.tt365.util.Packet queued = new com.tt365.util.Packet();
                queued.name = sender;
                queued.data = databytes;
                queued.code = msgno2;
                queued.valid = isYou;
                this.connection.requestFiles(queued);
            }
        } else {
            // The request object goes to requestFiles, and a type-64 packet per missing file is
            // sent, carrying sender name, file name and own name.
            this.connection.requestFiles(pppy);
            for (int i = 0; i < pppy.items.size(); i++) {
                String fileName = (String) pppy.items.get(i);
                Packet ask = new Packet();
                ask.type = 64;
                byte[] senderBytes = ByteCodec.encodeUtf8Prefixed(sender);
                byte[] fileNameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
                byte[] myNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.myName);
                ask.payload = new byte[senderBytes.length + fileNameBytes.length + myNameBytes.length];
                System.arraycopy(senderBytes, 0, ask.payload, 0, senderBytes.length);
                int p = senderBytes.length + 0;
                System.arraycopy(fileNameBytes, 0, ask.payload, p, fileNameBytes.length);
                p += fileNameBytes.length;
                System.arraycopy(myNameBytes, 0, ask.payload, p, myNameBytes.length);
                this.connection.sendPacket(ask);
            }
        }
    }

    /**
     * Shows a received chat message in the board chat or, for table chat, in the frame named by
     * the first short, doing nothing when that frame is unknown. Body: name, 8-byte time, part
     * count, two skipped bytes and length-prefixed parts parsed by MessageBlock.parse.
     */
    public final void handleMessageList(byte[] databytes, boolean isYou) {
        int[] lens = new int[1];
        int pos;
        GameFrame frame;
        if (!isYou) {
            short tableno = ByteCodec.decodeShort(databytes, 0);
            frame = this.connection.getFrame(tableno);
            if (frame == null) {
                return;
            }
            pos = 2;
        } else {
            pos = 0;
            frame = null;
        }
        String userName = ByteCodec.decodeUtf8Prefixed(databytes, pos, lens);
        pos += lens[0];
        long time = ByteCodec.decodeLong(databytes, pos);
        pos += 8;
        short partCount = ByteCodec.decodeShort(databytes, pos);
        pos = pos + 2 + 2;
        byte[][] parts = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            short partLen = ByteCodec.decodeShort(databytes, pos);
            pos += 2;
            parts[i] = new byte[partLen];
            System.arraycopy(databytes, pos, parts[i], 0, partLen);
            pos += partLen;
        }
        TextStyle timeStyle = new TextStyle(ChatLayout.textSize);
        timeStyle.foreColor = new ArgbColor(128, 64, 0);
        timeStyle.fontSize = 10;
        FontTable.clampFont(timeStyle);
        TextInputMessage msgxxx;
        if (isYou) {
            msgxxx = new TextInputMessage(this.connection.board.activeLayer, -1, 1, 0);
        } else {
            msgxxx = new TextInputMessage(frame.chatFrame, -1, 1, 0);
        }
        TextInputMessage.appendText(msgxxx, new StringBuilder(String.valueOf(TT365.formatTime(time, false))).append("  ").toString(), timeStyle);
        msgxxx.lastTime = time;
        TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
        nameStyle.foreColor = new ArgbColor(128, 0, 0);
        nameStyle.fontSize = 12;
        FontTable.clampFont(nameStyle);
        TextInputMessage.appendText(msgxxx, new StringBuilder(String.valueOf(userName)).append(": ").toString(), nameStyle);
        msgxxx.startTime = this.connection.getTimestamp(userName);
        msgxxx.text = userName;
        if (isYou) {
            this.connection.board.activeLayer.insertElement(msgxxx, false);
        } else if (frame != null) {
            frame.chatFrame.insertElement(msgxxx, false);
        }
        for (int i = 0; i < partCount; i++) {
            // Each part becomes a typed block whose kind picks how it is inserted; profile parts
            // add styled text, link and contact parts measured items.
            MessageBlock block = MessageBlock.parse(parts[i]);
            if (block.kind == MessageBlock.TYPE_PROFILE) {
                ProfilePacket profileMessage = (ProfilePacket) block;
                if (isYou) {
                    this.connection.board.activeLayer.appendText(profileMessage.nickname, profileMessage.profile, false);
                } else if (frame != null) {
                    frame.chatFrame.appendText(profileMessage.nickname, profileMessage.profile, false);
                }
            } else if (block.kind == MessageBlock.TYPE_LINK) {
                LinkPacket linkPacket = (LinkPacket) block;
                if (isYou) {
                    LinkItem linkItem = new LinkItem(linkPacket, this.connection.board.activeLayer, 0);
                    linkItem.bounds = linkItem.measure();
                    this.connection.board.activeLayer.insertElement(linkItem, false);
                } else if (frame != null) {
                    LinkItem linkItem = new LinkItem(linkPacket, frame.chatFrame, 0);
                    linkItem.bounds = linkItem.measure();
                    frame.chatFrame.insertElement(linkItem, false);
                }
            } else if (block.kind == MessageBlock.TYPE_CONTACT) {
                ContactPacket contactPacket = (ContactPacket) block;
                if (isYou) {
                    CallItem contactItem = new CallItem(contactPacket, this.connection.board.activeLayer, 0);
                    contactItem.bounds = contactItem.measure();
                    this.connection.board.activeLayer.insertElement(contactItem, false);
                } else if (frame != null) {
                    CallItem contactItem = new CallItem(contactPacket, frame.chatFrame, 0);
                    contactItem.bounds = contactItem.measure();
                    frame.chatFrame.insertElement(contactItem, false);
                }
            } else if (block.kind == MessageBlock.TYPE_COMMAND) {
                CommandPacket commandPacket = (CommandPacket) block;
                if (ChatManager.emoticonImage == null) {
                    ChatManager.loadEmoticonImage();
                }
                commandPacket.attachment = ChatManager.emoticonImage;
                commandPacket.priority = ChatLayout.lineHeight;
                commandPacket.channel = ChatLayout.lineHeight;
                if (isYou) {
                    this.connection.board.activeLayer.insertElement(commandPacket, false);
                } else if (frame != null) {
                    frame.chatFrame.insertElement(commandPacket, false);
                }
            } else if (block.kind == MessageBlock.TYPE_FILE_ELEMENT) {
                FileElement fileElement = (FileElement) block;
                // Received pictures are loaded from the sender's folder under dirTemp, where the
                // 65 handler stores them.
                File dir = new File(TT365.dirTemp, "" + this.connection.getTimestamp(userName));
                FrameCursor frameCursor = FrameCursor.load(new File(dir, fileElement.fileName));
                fileElement.header = frameCursor;
                fileElement.widthHint = frameCursor.frames.width;
                fileElement.heightHint = frameCursor.frames.height;
                if (isYou) {
                    this.connection.board.activeLayer.insertElement(fileElement, false);
                } else if (frame != null) {
                    frame.chatFrame.insertElement(fileElement, false);
                }
            } else if (block.kind == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (block.kind == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }
        PlainMessage textMessage = new PlainMessage();
        if (isYou) {
            this.connection.board.activeLayer.insertElement(textMessage, false);
            // Scrolling is requested only while it is not disabled, and the view is refreshed only
            // while the board connection is enabled or the table chat is shown.
            if (!this.connection.board.activeLayer.scrollDisabled) {
                this.connection.board.activeLayer.scrollDirty = true;
            }
            if (this.connection.enabled) {
                this.connection.board.setDirty(false);
            }
        } else if (frame != null) {
            frame.chatFrame.insertElement(textMessage, false);
            if (!frame.chatFrame.scrollDisabled) {
                frame.chatFrame.scrollDirty = true;
            }
            if (frame.chatShown) {
                frame.refreshChat(false);
            }
        }
    }

    // The server confirms one of our own chat messages; show it once it matches the head of the sent queue.
    private void handleAcknowledge(byte[] cmdContent) {
        // Only confirmations of kinds 17 and 19 are handled. The say number sits at offset 2 for
        // 17 and at offset 4 for 19, followed by the confirmed message number and an 8-byte time.
        int pos = 1;
        byte msgid2 = cmdContent[0];
        Log.i("KKK", "msgid2=" + (int) msgid2);
        if (msgid2 == 17 || msgid2 == 19) {
            if (msgid2 == 19) {
                pos = 3;
            }
            pos++;
            short sayNo = ByteCodec.decodeShort(cmdContent, pos);
            pos += 2;
            short acmsgno = ByteCodec.decodeShort(cmdContent, pos);
            long time = ByteCodec.decodeLong(cmdContent, pos + 2);
            try {
                // Entries numbered outside acmsgno to acmsgno+10000 are dropped from the head; the
                // first one inside stops the loop. With acmsgno 300, an entry numbered 298 is
                // removed, and one numbered 300 of type 17 is shown in the board chat, or of type
                // 19 in the table chat.
                while (true) {
                    synchronized (this.sharedState.pendingQueue) {
                        if (this.sharedState.pendingQueue.isEmpty()) {
                            return;
                        }
                        Packet msgi = (Packet) this.sharedState.pendingQueue.firstElement();
                        Log.i("KKK", "msgi.bkpSendMsgno=" + msgi.retryCount + ", msgno=" + (int) acmsgno);
                        if (msgi.retryCount >= acmsgno && msgi.retryCount <= acmsgno + 10000) {
                            if (msgi.type == 17 && msgi.retryCount == acmsgno) {
                                appendMessage(msgi, time, sayNo, true);
                                if (TT365.soundEnabled) {
                                    TT365.recordEventSecondary(R.raw.bird1);
                                }
                                // The shown entry is left in the queue; any other entry in the
                                // range is only logged.
                                return;
                            }
                            if (msgi.type == 19 && msgi.retryCount == acmsgno) {
                                appendMessage(msgi, time, sayNo, false);
                                if (TT365.soundEnabled) {
                                    TT365.recordEventSecondary(R.raw.bird1);
                                }
                                return;
                            }
                            System.out.println("error, msgi.type=" + (int) msgi.type + ", msgi.bkpSendMsgno=" + msgi.retryCount);
                            return;
                        }
                        this.sharedState.pendingQueue.removeElementAt(0);
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Reads a signed big-endian short from the buffer: bytes 0x01 and 0x2C give 300, 0xFF and 0xFE
     * give -2. With fewer than two bytes at offset it returns -1, though parseBuffer checks the
     * buffered length before each call.
     */
    private short readShortAt(int offset) {
        if (this.bufferPos >= offset + 2) {
            return (short) ((this.buffer[offset + 0] << 8) + (this.buffer[offset + 1] & 255));
        }
        return (short) -1;
    }
}
