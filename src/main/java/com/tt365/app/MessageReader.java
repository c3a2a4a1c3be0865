/*
 * Reads a framed byte stream on its own thread and turns each frame into changes on the
 * RoomController, its PushConnection and the views they hold. run reads into the free tail of
 * recvBuf and calls processBuffer, which always parses from index 0 and drops each finished frame
 * with consumeBytes, so the bytes of an unfinished frame wait for the next read. Apart from three
 * ids that form one- or three-byte frames, each frame is an id byte, a two-byte length, a two-byte
 * sequence number and a body. Chat bodies go through handleFileOffer, which asks for missing
 * emoticon files with type 64 packets before handleMessage draws them, while byte 125 frames hand
 * matching pendingQueue entries to deliverQueued. The reader stops when closed is set or a read
 * fails, and close3 then wakes the PushConnection.
 */
package com.tt365.app;

import android.util.Log;

import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GeoUtils;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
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

public final class MessageReader extends Thread {

    /**
     * Every packet this reader builds, such as the type 52 answer, the type 49 invitation reply
     * and the type 64 and 65 file frames, is handed to client.onPacket; the client also supplies
     * lock, session, seats and the findSeat and findInfoById lookups used throughout.
     */
    public RoomController client = null;
    /**
     * Holds pendingQueue and sessionSeq, and is the monitor notified when this reader stops or the
     * connection has to be rebuilt; the byte 4 frame stops it, closes its streams and sets this
     * field to null.
     */
    public PushConnection queue = null;
    public InputStream input = null;

    /**
     * Tested by run and processBuffer before each step; once true, bytes still in recvBuf stay
     * unparsed. It is set by the 27, 4 and 123 frames and by close3.
     */
    public boolean closed = false;
    /**
     * Receive window, grown by processBuffer to fit a longer frame.
     */
    public byte[] recvBuf = new byte[5120];
    /**
     * Count of valid bytes at the front of recvBuf; the next frame always begins at index 0
     * because consumeBytes shifts the remaining bytes down after each frame.
     */
    public int bufferPos = 0;

    public int recvCount = 0;

    public MessageReader(RoomController client, PushConnection queue, InputStream input) {
        this.client = client;
        this.queue = queue;
        this.input = input;
    }

    /**
     * Parses as many whole frames as recvBuf holds and leaves a partial frame in place for the
     * next read. Each handled frame ends with continue, so the loop reads recvBuf[0] again; the
     * final break is reached only when a frame is incomplete. Exceptions thrown here, such as the
     * one for a bad length, propagate to run and end the reader.
     */
    private void processBuffer() throws Exception {
        while (bufferPos > 0 && closed == false) {
            byte b = recvBuf[0];

            // One-byte frame with no length or sequence: it is consumed on its own and turned into
            // an AppBaseImpl of type 127 for onPacket.
            if (b == -128) {
                consumeBytes(1);
                AppBaseImpl nsMsg = new AppBaseImpl();
                nsMsg.type = 127;
                client.onPacket(nsMsg);
                continue;
            }

            // Three-byte frame: the id plus a big-endian number. With fewer than three bytes
            // buffered the loop breaks and waits for more input without consuming anything. When
            // complete it clears overflowWarned and then prunes pendingQueue from its head.
            if (b == 52) {
                if (bufferPos >= 3) {
                    short _wmsgno = readShort(1);
                    consumeBytes(3);

                    synchronized (queue.pendingQueue) {
                        queue.overflowWarned = false;
                    }
                    PushConnection connection = queue;
                    // Drop acknowledged entries from the pending queue
                    try {
                        while (true) {
                            // The monitor is taken once per element, so other threads can use the
                            // queue between removals; the empty check is repeated inside each
                            // hold.
                            synchronized (connection.pendingQueue) {
                                if (connection.pendingQueue.isEmpty()) {
                                    break;
                                }

                                Packet msgi = (Packet) connection.pendingQueue.firstElement();
                                // Removes head entries numbered up to the received number, and
                                // also those more than 10000 above it. Types 17 and 19 are never
                                // removed here: the first such head stops the scan, so they wait
                                // for a byte 125 frame. Example with number 100: heads 50 and
                                // 20000 are removed, a head of 150 stops the loop.
                                if (msgi.type != 17 && msgi.type != 19 && (msgi.retryCount <= _wmsgno || msgi.retryCount > _wmsgno + 10000)) {
                                    connection.pendingQueue.removeElementAt(0);
                                } else {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }
                break;
            }

            // One-byte frame answered at once with a type 52 packet whose payload is the current
            // sessionSeq as encoded by ByteCodec.encodeShort.
            if (b == 51) {
                consumeBytes(1);
                Packet out = new Packet();
                out.type = 52;
                out.payload = ByteCodec.encodeShort(queue.sessionSeq);
                client.onPacket(out);
                continue;
            }

            // All other ids use the five-byte header. readShort(1) is reliable here because three
            // bytes are buffered; a length with its high bit set decodes as negative and throws,
            // which ends run.
            if (3 <= bufferPos) {
                int msgLength = readShort(1);
                if (msgLength < 0 || msgLength > 204800) {
                    throw new Exception("msgID==MMS.Logined, msgL=" + msgLength);
                }
                // The receive window grows to exactly the frame size and keeps the bufferPos bytes
                // already read, so run has room to read the rest of a long frame. Example:
                // msgLength 8000 with a 5120-byte buffer makes an 8005-byte array.
                if (msgLength + 3 + 2 > recvBuf.length) {
                    byte[] grown = new byte[msgLength + 3 + 2];
                    System.arraycopy(recvBuf, 0, grown, 0, bufferPos);
                    recvBuf = grown;
                }
                // Full frame is 5 header bytes plus the body. For example, msgLength 20 needs 25
                // buffered bytes before anything is consumed.
                if (msgLength + 3 + 2 <= bufferPos) {
                    short mSeq = readShort(3);

                    byte[] mArr = new byte[msgLength];
                    System.arraycopy(recvBuf, 5, mArr, 0, mArr.length);
                    int len = 5 + mArr.length;

                    // mArr is a separate copy of the body, so consuming the frame before dispatch
                    // does not disturb what the handlers below read.
                    consumeBytes(len);

                    // Done before the duplicate check below, so even a skipped repeat clears the
                    // counter; client.lock is the same lock the byte 27 frame holds when it sets
                    // the counter to 5.
                    synchronized (client.lock) {
                        // Successful receive: reset connection failure counter
                        if (queue.createSocketTimes > 0) {
                            queue.createSocketTimes = 0;
                        }
                    }

                    // Duplicate filter on the signed 16-bit sequence: a frame numbered 1 is always
                    // accepted and resets sessionSeq, and any other number must be above the last
                    // accepted one. Example: after 10, a repeat 10 or an older 9 is skipped and 11
                    // is taken. This sessionSeq is the value the byte 51 frame reports back.
                    if (mSeq != 1 && mSeq <= queue.sessionSeq) {
                        continue;
                    }
                    queue.sessionSeq = mSeq;

                    // Body: two shorts at 0 and 2, a title length byte at 4 and that many title
                    // bytes from 5, decoded with the platform default charset. The first short
                    // goes into client.timeout, which handleRoomInfo later uses as the upper bound
                    // for cell indexes; the second becomes both currentTurn and seatId.
                    // sessionReady is set and the client state cleared before the main board is
                    // created and the room entered.
                    if (b == 3) {
                        client.timeout = ByteCodec.decodeShort(mArr, 0);
                        client.currentTurn = ByteCodec.decodeShort(mArr, 2);
                        client.seatId = client.currentTurn;
                        TT365.currentTitle = new String(mArr, 5, mArr[4]);

                        queue.sessionReady = true;
                        client.clearState();
                        TT365.mainView.resume();
                        client.createMainBoard();

                        TT365.enterRoom(client.serverAddress, client);

                        TT365.clickState = 0;
                        TT365.queueMessage(client.serverAddress);

                        client.openMap();
                        continue;
                    }

                    // Bodies of 34, 36 and 38 share one layout: two shorts at 0 and 2 and a byte
                    // at 4, packed into a three-element short array. 34 and 36 pass it to setSlot
                    // with second argument 0 and 1; 38 passes it to clearSlot. A body that is too
                    // short throws inside the try and the frame is dropped.
                    if (b == 34) {
                        System.out.println("It is Booked!");
                        short[] info = new short[3];
                        try {
                            info[0] = ByteCodec.decodeShort(mArr, 0);
                            info[1] = ByteCodec.decodeShort(mArr, 2);
                            info[2] = mArr[4];

                            client.session.setSlot(info, 0, (byte) 1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    if (b == 36) {
                        short[] info = new short[3];
                        try {
                            info[0] = ByteCodec.decodeShort(mArr, 0);
                            info[1] = ByteCodec.decodeShort(mArr, 2);
                            info[2] = mArr[4];
                            client.session.setSlot(info, 1, (byte) 1);
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    if (b == 38) {
                        short[] info = new short[3];
                        try {
                            info[0] = ByteCodec.decodeShort(mArr, 0);
                            info[1] = ByteCodec.decodeShort(mArr, 2);
                            info[2] = mArr[4];

                            client.session.clearSlot(info);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Body holds three shorts, tno, tarId and srcId, and only a frame whose tarId
                    // equals client.currentTurn is acted on. While the client is visible the three
                    // are joined with dashes (tno 5, tarId 12, srcId 7 gives "5-12-7") and either
                    // posted as a dialog event, when the session is the selected listener, or
                    // queued on the session; otherwise a reply is sent at once.
                    if (b == 63) {
                        try {
                            System.out.println("It is YaoQinged!");
                            short tno = ByteCodec.decodeShort(mArr, 0);
                            short tarId = ByteCodec.decodeShort(mArr, 2);
                            short srcId = ByteCodec.decodeShort(mArr, 4);
                            if (tarId == client.currentTurn) {
                                if (client.visible) {
                                    String msgx = tno + "-" + tarId + "-" + srcId;
                                    if (TT365View.getSelectedListener() == client.session) {
                                        TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + client.serverAddress + ":" + msgx);
                                    } else {
                                        client.session.queueMessage(msgx);
                                    }
                                } else {
                                    // Reply of type 49 with a seven-byte payload: marker byte 62,
                                    // then tno, tarId and srcId as ByteCodec shorts at offsets 1,
                                    // 3 and 5. The byte 50 handler reads tarId from offset 3 when
                                    // its body starts with 62, matching this layout.
                                    Packet msgi = new Packet();
                                    msgi.type = 49;
                                    byte[] _tno = ByteCodec.encodeShort(tno);
                                    byte[] _tarId = ByteCodec.encodeShort(tarId);
                                    byte[] _srcId = ByteCodec.encodeShort(srcId);
                                    msgi.payload = new byte[7];
                                    msgi.payload[0] = 62;
                                    System.arraycopy(_tno, 0, msgi.payload, 1, 2);
                                    System.arraycopy(_tarId, 0, msgi.payload, 3, 2);
                                    System.arraycopy(_srcId, 0, msgi.payload, 5, 2);
                                    client.onPacket(msgi);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Clears a slot by the table number in the first short alone; any failure is
                    // ignored.
                    if (b == 39) {
                        short tno = ByteCodec.decodeShort(mArr, 0);
                        try {
                            client.session.clearSlot((int) tno);
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    if (b == 15) {
                        handleRoomInfo(mArr);
                        continue;
                    }
                    // Sets pausedFlag, which handleRoomInfo requires before it appends book titles
                    // to the left panel list. It also disables the session menu and clamps and
                    // dirties the left list before asking TT365 to mark the session.
                    if (b == 16) {
                        if (false == queue.pausedFlag) {
                            queue.pausedFlag = true;
                        }
                        try {
                            client.session.menuEnabled = false;
                            client.session.leftPanelHandler.clampScroll();
                            client.session.leftPanelHandler.listData.dirty = true;
                            TT365.isCurrentMark((LayoutPanel) client.session);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // createSeat returns a seat view built from the body; for a non-null view a
                    // leave notice is sent and, when that view has sound enabled, a sound event is
                    // recorded.
                    if (b == 40) {
                        WaLeiView seatView = client.createSeat(mArr);
                        if (seatView != null) {
                            seatView.sendLeaveNotice();
                            if (seatView.soundEnabled) {
                                TT365.recordEvent(R.raw.tiptoe_thru_the_tulips);
                            }
                        }
                        continue;
                    }
                    // Table number at 0 and a seat byte at 2; for a known table, the server
                    // address, the view's seatId, the literal AG:45, the seat byte and 0 are
                    // joined with colons and passed to sendDBF. Example: address s, seatId 3 and
                    // seat byte 1 give "s:3:AG:45:1:0".
                    if (b == 46) {
                        Log.i("KKK", "It is Drawed!");
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        Log.i("KKK", "tno=" + _tno + ", seatView=" + seatView);
                        if (seatView != null) {
                            byte mseat = mArr[2];
                            String str_meinfo = client.serverAddress + ":" + seatView.seatId + ":AG:45" + ":" + mseat + ":0";
                            TT365View.sendDBF(str_meinfo);
                        }
                        continue;
                    }
                    // Byte 2 is mapped to 2 minus its value before showRoundResult: 0 becomes 2, 1
                    // stays 1 and 2 becomes 0. The agree path in handleReply calls
                    // showRoundResult(0) for an agreed command 45.
                    if (b == 44) {
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            seatView.showRoundResult(2 - mArr[2]);
                        }
                        continue;
                    }
                    // Ends the game on the table named by the first short, always with argument 0;
                    // an unknown table is ignored.
                    if (b == 24) {
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            int seat = 0;
                            for (seat = 0; seat < seatView.players.length; seat++) {
                                if (seatView.players[seat].index == 0) {
                                    break;
                                }
                            }
                            seatView.showGameOver(0);
                        }
                        continue;
                    }
                    // Frames 85, 26, 82 and 84 are passed through unchanged: the whole body goes
                    // to the seat view's onPacket under the same type.
                    if (b == 85) {
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            Packet msgi = new Packet();
                            msgi.type = 85;
                            msgi.payload = mArr;
                            seatView.onPacket(msgi);
                        }
                        continue;
                    }
                    // Bodies starting with marker 62 share the invitation reply layout and produce
                    // no dialog on agreement; all others go to handleReply.
                    if (b == 48) {
                        Log.i("KKK", "It is Agreeed!");
                        if (mArr[0] != 62) {
                            handleReply(b, mArr);
                        }
                        continue;
                    }
                    // With marker 62, the short at offset 3 is the tarId of that layout, and the
                    // dialog names the book's title when findInfoById finds one, otherwise it
                    // shows a generic refusal text. Other bodies go to handleReply like the agree
                    // frame.
                    if (b == 50) {
                        Log.i("KKK", "It is DisAgreeed!");
                        if (mArr[0] == 62) {
                            short _tarId = ByteCodec.decodeShort(mArr, 3);
                            Book bi = client.findInfoById(_tarId);
                            String msg = bi == null ? "您的邀请被拒绝！" : "[" + bi.title + "]拒绝了您的邀请！";
                            TT365.mainView.showDialog(msg, 0, null);
                        } else {
                            handleReply(b, mArr);
                        }
                        continue;
                    }
                    // Removes the cached book for the id in the first short; errors are ignored.
                    if (b == 122) {
                        try {
                            short _tarId = ByteCodec.decodeShort(mArr, 0);
                            Book bi = client.findInfoById(_tarId);
                            if (null != bi) {
                                String msg = bi.title;
                            }
                            client.removeInfo(_tarId);
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    if (b == 31) {
                        try {
                            short _tno = ByteCodec.decodeShort(mArr, 0);
                            short _tarId = ByteCodec.decodeShort(mArr, 2);
                            if (client.findSeat(_tno) != null) {
                                client.findInfoById(_tarId);
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    if (b == 32) {
                        try {
                            short _tno = ByteCodec.decodeShort(mArr, 0);
                            short _tarId = ByteCodec.decodeShort(mArr, 2);
                            WaLeiView seatView = client.findSeat(_tno);
                            if (seatView != null) {
                                Book bi = client.findInfoById(_tarId);
                                if (null != bi) {
                                    Object[] obs = new Object[4];
                                    synchronized (seatView) {
                                        if (mArr[4] == seatView.viewerSide) {
                                            obs[0] = "下家";
                                        } else {
                                            obs[0] = "上家";
                                        }
                                    }
                                    obs[1] = bi.title;
                                    obs[2] = bi.score + "";
                                    obs[3] = bi.note;
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    if (b == 26) {
                        Log.i("KKK", "It is Begined!");
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            Packet msgi = new Packet();
                            msgi.type = 26;
                            msgi.payload = mArr;
                            seatView.onPacket(msgi);
                        }
                        continue;
                    }
                    // Deal frame: the whole body goes to onDeal with true, while the 22/30 handler
                    // below passes only the deal bytes and false.
                    if (b == 80) {
                        Log.i("KKK", "It is FaPaied!");
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            seatView.onDeal(mArr, true);
                        }
                        continue;
                    }
                    if (b == 82) {
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            Packet msgi = new Packet();
                            msgi.type = 82;
                            msgi.payload = mArr;
                            seatView.onPacket(msgi);
                            boolean inRoom = client.joined;
                        }
                        continue;
                    }
                    if (b == 84) {
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        WaLeiView seatView = client.findSeat(_tno);
                        if (seatView != null) {
                            Packet msgi = new Packet();
                            msgi.type = 84;
                            msgi.payload = mArr;
                            seatView.onPacket(msgi);
                            boolean inRoom = client.joined;
                        }
                        continue;
                    }
                    // Both ids build a table view with createSeat from the body. For 22, bytes 9
                    // and 10 mark seats 0 and 1 ready, and the game counts as started only when
                    // byte 10 is set and seat 0 is already ready, which is why byte 9 is applied
                    // first. Byte 11 set means a game is running: for 30 both seats are forced
                    // ready and started, and for both ids the deal and move list that follow are
                    // replayed.
                    if (b == 22 || b == 30) {
                        if (b == 22) {
                            System.out.println("It is OnLooked!");
                        } else {
                            System.out.println("It is Continued!");
                        }
                        WaLeiView seatView = client.createSeat(mArr);
                        if (b == 22) {
                            if (mArr[9] == 1) {
                                synchronized (seatView) {
                                    if (seatView.readyFlags[0] == false) {
                                        seatView.readyFlags[0] = true;
                                    }
                                }
                            }
                            if (mArr[10] == 1) {
                                synchronized (seatView) {
                                    if (seatView.readyFlags[1] == false) {
                                        seatView.readyFlags[1] = true;
                                    }

                                    if (seatView.readyFlags[0]) {
                                        seatView.gameStarted = true;
                                    }
                                }
                            }
                        }
                        if (mArr[11] == 1) {
                            if (b != 22) {
                                synchronized (seatView) {
                                    seatView.readyFlags[0] = true;
                                    seatView.readyFlags[1] = true;
                                    seatView.gameStarted = true;
                                }
                            }
                            // Layout after byte 11: deal length short at 12, deal bytes from 14,
                            // then a move count short and that many records. Example: a deal
                            // length of 10 uses bytes 14 to 23, the count sits at 24 and 25, and
                            // the first record starts at 26.
                            short v1L = ByteCodec.decodeShort(mArr, 12);
                            byte[] _v1 = new byte[v1L];
                            int ind = 14;
                            System.arraycopy(mArr, ind, _v1, 0, _v1.length);
                            ind += _v1.length;
                            seatView.onDeal(_v1, false);

                            short v2L = ByteCodec.decodeShort(mArr, ind);
                            ind += 2;
                            // Replay the recorded moves of the running game
                            for (int i = 0; i < v2L; i++) {
                                AppBaseImpl msgi = new AppBaseImpl();
                                msgi.type = mArr[ind];
                                ind += 1;

                                // Each record is one type byte followed by 3 payload bytes for
                                // type 84 or 5 for any other type; a wrong size would shift every
                                // later record. Type 84 goes to replayAction and all others to
                                // replayMove, both with false.
                                if (msgi.type == 84) {
                                    msgi.payload = new byte[3];
                                } else {
                                    msgi.payload = new byte[5];
                                }
                                System.arraycopy(mArr, ind, msgi.payload, 0, msgi.payload.length);
                                ind += msgi.payload.length;

                                if (msgi.type == 84) {
                                    seatView.replayAction(msgi, false);
                                } else {
                                    seatView.replayMove(msgi, false);
                                }
                            }
                        }

                        TT365.isCurrentMark(seatView);
                        continue;
                    }
                    // Adds the id in the second short to the table's stored ids as a decimal
                    // string, once only. For a new id with a sidebar table, a four-column row of a
                    // fixed label, title, score and note is added and sorted; it is redrawn only
                    // when this seat's list item is selected and the view is full screen or in
                    // layout mode 2.
                    if (b == 41) {
                        try {
                            short tno = ByteCodec.decodeShort(mArr, 0);
                            short lmid = ByteCodec.decodeShort(mArr, 2);
                            WaLeiView seatView = client.findSeat(tno);
                            if (seatView != null) {
                                if (!seatView.containsStoredId("" + lmid)) {
                                    seatView.addStoredId("" + lmid);
                                    if (seatView.sidebarControl != null && seatView.sidebarControl.tableData != null) {
                                        Book bi = client.findInfoById(lmid);
                                        if (bi != null) {
                                            String[] obs = new String[]{"旁观", bi.title, bi.score + "", bi.note};
                                            seatView.sidebarControl.tableData.addRow(obs);
                                            seatView.sidebarControl.tableData.sortOrder();
                                            ListItem so = TT365View.getSelectedPanel();
                                            if (so != null && so == seatView.listItem) {
                                                if (seatView.fullScreenMode || seatView.layoutMode == 2) {
                                                    seatView.sidebarControl.redraw();
                                                    seatView.flushPopups();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // Reverse of 41: the id is removed even without a sidebar, and the row is
                    // removed by matching the title in column 1, where 41 placed it.
                    if (b == 42) {
                        try {
                            short tno = ByteCodec.decodeShort(mArr, 0);
                            short lmid = ByteCodec.decodeShort(mArr, 2);
                            WaLeiView seatView = client.findSeat(tno);
                            if (seatView != null) {
                                seatView.removeStoredId("" + lmid);
                                if (seatView.sidebarControl != null && seatView.sidebarControl.tableData != null) {
                                    Book bi = client.findInfoById(lmid);
                                    if (bi != null) {
                                        seatView.sidebarControl.tableData.removeRow(bi.title, 1);
                                        seatView.sidebarControl.tableData.sortOrder();
                                        ListItem so = TT365View.getSelectedPanel();
                                        if (so != null && so == seatView.listItem) {
                                            if (seatView.fullScreenMode || seatView.layoutMode == 2) {
                                                seatView.sidebarControl.redraw();
                                                seatView.flushPopups();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // The table number at 0 is kept in queue.reserved, and a length-prefixed title
                    // from offset 2 replaces the current title.
                    if (b == 29) {
                        Log.i("KKK", "It is Reconned!");
                        short _tno = ByteCodec.decodeShort(mArr, 0);
                        TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(mArr, 2, new int[1]);

                        queue.reserved = _tno;
                        continue;
                    }
                    // Setting closed stops processBuffer at its next test and then run, so bytes
                    // after this frame are not parsed. Under client.lock the connection is marked
                    // disconnected with createSocketTimes 5 and step 6, and then woken. If that
                    // block throws, continue skips the seat marking below; otherwise every seat
                    // view is flagged dirty.
                    if (b == 27) {
                        Log.i("KKK", "It is RLogin!");

                        try {
                            closed = true;

                            synchronized (client.lock) {
                                queue.disconnected = true;
                                queue.createSocketTimes = 5;
                                queue.step = 6;
                            }
                            try {
                                synchronized (queue) {
                                    queue.notify();
                                }
                            } catch (Throwable e) {
                            }
                        } catch (Throwable e) {
                            continue;
                        }

                        try {
                            if (client.seats != null) {
                                for (int i = 0; i < client.seats.size(); i++) {
                                    WaLeiView seatView = (WaLeiView) client.seats.get(i);
                                    if (seatView != null) {
                                        seatView.dirtyFlag = true;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // A length-prefixed message at 0, or a default text when it decodes to null,
                    // is shown after the main view resumes. The reader, client and connection are
                    // then stopped, the connection's streams closed, queue cleared and close3 run;
                    // each part has its own catch, so a dialog failure does not skip the shutdown.
                    if (b == 4) {
                        Log.i("KKK", "It is ErrLogin!");
                        try {
                            String errorMsg = ByteCodec.decodeUtf8Prefixed(mArr, 0, new int[1]);
                            if (errorMsg == null) {
                                errorMsg = "登录错误！";
                            }

                            TT365.mainView.resume();
                            TT365.mainView.showDialog(errorMsg, 0, null);
                        } catch (Throwable e) {
                        }

                        try {
                            closed = true;
                            client.stopped = true;

                            if (queue != null) {
                                queue.stopped = true;
                                queue.closeStreams();
                                queue = null;
                            }

                            close3();
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // Shows the length-prefixed string starting at offset 2 when it is neither
                    // null nor empty; the first two body bytes are not read.
                    if (b == 124) {
                        Log.i("KKK", "It is Status!");
                        try {
                            String str = ByteCodec.decodeUtf8Prefixed(mArr, 2, new int[1]);
                            if (str != null && !str.equals("")) {
                                TT365.mainView.showDialog(str, 0, null);
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // Stops the client, the reader and the connection and wakes threads waiting on
                    // the connection; unlike byte 4, the streams stay open and queue is kept.
                    if (b == 123) {
                        Log.i("KKK", "It is Exited!");
                        try {
                            client.stopped = true;
                            closed = true;
                            if (queue != null) {
                                queue.stopped = true;
                            }
                            synchronized (queue) {
                                queue.notify();
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // Keeps the whole body as a type 59 packet on the session, stores the short at
                    // offset 1 as lastCellRow, makes the session the main view's chat view and
                    // logs the key TT_NDTSetPass.
                    if (b == 59) {
                        try {
                            Packet msgi = new Packet();
                            msgi.type = 59;
                            msgi.payload = mArr;

                            client.session.outgoingMessage = msgi;
                            client.session.lastCellRow = ByteCodec.decodeShort(mArr, 1);

                            TT365.mainView.chatView = client.session;
                            TT365.mainView.log("TT_NDTSetPass");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    if (b == 125) {
                        handleQueueAck(mArr);
                        continue;
                    }
                    // Byte 18 is a one-to-one chat handled only while client.enabled; byte 20 is a
                    // room chat that is always handled. Both go through handleFileOffer, which
                    // either draws the message now or holds it until files arrive, and both record
                    // a sound when TT365.soundEnabled is set, even for a held message.
                    if (b == 18) {
                        try {
                            if (client.enabled) {
                                handleFileOffer(mArr, mSeq, true);
                                if (TT365.soundEnabled) {
                                    TT365.recordEventSecondary(R.raw.bird1);
                                }
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    if (b == 20) {
                        try {
                            handleFileOffer(mArr, mSeq, false);
                            if (TT365.soundEnabled) {
                                TT365.recordEventSecondary(R.raw.bird1);
                            }
                        } catch (Throwable e) {
                        }
                        continue;
                    }
                    // Request for one of this client's files in biaoqsDir: a file name, then a
                    // requester id, both length-prefixed. The answer is always a type 65 packet
                    // starting with the requester id, a status byte, this client's name and the
                    // file name; status 0 ends it there, while status 1 adds lastModified, size
                    // and the content.
                    if (b == 64) {
                        int[] counts = new int[1];
                        String fname = ByteCodec.decodeUtf8Prefixed(mArr, 0, counts);
                        int st = 0 + counts[0];
                        String tarId = ByteCodec.decodeUtf8Prefixed(mArr, st, counts);

                        File file = new File(TT365.biaoqsDir, fname);
                        byte[] tarIdBytes = ByteCodec.encodeUtf8Prefixed(tarId);
                        byte[] srcNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                        byte[] fnameBytes = ByteCodec.encodeUtf8Prefixed(fname);
                        // A name whose canonical path leaves biaoqsDir, for example through .., is
                        // answered the same way as a missing file.
                        if (!isInsideDirectory(TT365.biaoqsDir, file) || !file.exists()) {
                            byte[] payload = new byte[tarIdBytes.length + 1 + srcNameBytes.length + fnameBytes.length];
                            int pos = 0;
                            System.arraycopy(tarIdBytes, 0, payload, pos, tarIdBytes.length);
                            pos += tarIdBytes.length;
                            payload[pos++] = 0;
                            System.arraycopy(srcNameBytes, 0, payload, pos, srcNameBytes.length);
                            pos += srcNameBytes.length;
                            System.arraycopy(fnameBytes, 0, payload, pos, fnameBytes.length);

                            Packet msgi = new Packet();
                            msgi.type = 65;
                            msgi.payload = payload;
                            client.onPacket(msgi);
                        } else {
                            long time = file.lastModified();
                            int size = (int) file.length();
                            // The 13 extra bytes are the status byte, 8 for lastModified and 4 for
                            // the size. Example: with 6, 8 and 10 bytes for the three prefixed
                            // strings and a 1000-byte file, the payload is 6+13+8+10+1000 = 1037
                            // bytes. The whole file is read into this array.
                            byte[] payload = new byte[tarIdBytes.length + 13 + srcNameBytes.length + fnameBytes.length + size];
                            int pos = 0;
                            System.arraycopy(tarIdBytes, 0, payload, pos, tarIdBytes.length);
                            pos += tarIdBytes.length;
                            payload[pos++] = 1;

                            System.arraycopy(srcNameBytes, 0, payload, pos, srcNameBytes.length);
                            pos += srcNameBytes.length;
                            System.arraycopy(fnameBytes, 0, payload, pos, fnameBytes.length);
                            pos += fnameBytes.length;

                            byte[] mt_ = ByteCodec.encodeLong(time);
                            byte[] ms_ = ByteCodec.encodeInt(size);

                            System.arraycopy(mt_, 0, payload, pos, mt_.length);
                            pos += mt_.length;
                            System.arraycopy(ms_, 0, payload, pos, ms_.length);
                            pos += ms_.length;

                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file);
                                new java.io.DataInputStream(fis).readFully(payload, pos, size);
                            } catch (Throwable e) {
                                payload[tarIdBytes.length] = 0; // not read: answered as not there, never as zeros
                            }

                            FileUtil.syncAndClose(fis);

                            Packet msgi = new Packet();
                            msgi.type = 65;
                            msgi.payload = payload;
                            client.onPacket(msgi);
                        }
                        continue;
                    }
                    // Answer to a type 64 request: status byte, sender name and file name, then
                    // for status 1 an 8-byte time, a 4-byte size and the content up to the end of
                    // the body. Status -1 or 0 drops every held request for that sender; any other
                    // status is ignored.
                    if (b == 65) {
                        int ind = 0;
                        byte code = mArr[ind++];
                        int[] counts = new int[1];

                        String srcName = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
                        ind += counts[0];
                        String fname = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
                        ind += counts[0];

                        if (code == -1 || code == 0) {
                            client.clearRequestsFor(srcName, this);
                            continue;
                        } else if (code == 1) {
                            long time = ByteCodec.decodeLong(mArr, ind);
                            ind += 8;
                            int size = ByteCodec.decodeInt(mArr, ind);
                            ind += 4;
                            // Files are stored in dirTemp under the sender's getTimestamp value,
                            // the folder handleMessage loads emoticons from. Beside each file, a
                            // folder named with a trailing underscore holds an etag file of 12
                            // bytes, time then size, which handleFileOffer compares to decide
                            // whether to fetch again. Names resolving outside the folder drop the
                            // sender's requests instead.
                            File directory = new File(TT365.dirTemp, "" + client.getTimestamp(srcName));
                            File receivedFile = new File(directory, fname);
                            File etagFile = new File(directory, fname + "_");
                            if (!isInsideDirectory(directory, receivedFile) || !isInsideDirectory(directory, etagFile)) {
                                client.clearRequestsFor(srcName, this);
                                continue;
                            }
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }
                            if (receivedFile.exists()) {
                                receivedFile.delete();
                            }
                            receivedFile.createNewFile();
                            if (!etagFile.exists()) {
                                etagFile.mkdir();
                            }

                            File etag = new File(etagFile, "etag");
                            if (etag.exists()) {
                                etag.delete();
                            }
                            // The etag is recreated empty before the content is written and filled
                            // only after a successful write, so a failed write leaves an etag
                            // under 12 bytes and the file is requested again the next time it
                            // appears in a chat.
                            etag.createNewFile();

                            FileOutputStream fos = null;
                            boolean written = false;
                            try {
                                fos = new FileOutputStream(receivedFile);
                                fos.write(mArr, ind, mArr.length - ind);
                                fos.flush();
                                written = true;
                            } catch (Throwable e) {
                            }

                            FileUtil.syncAndClose(fos);

                            fos = null;
                            try {
                                if (!written) {
                                    throw new IOException("content not written");
                                }
                                fos = new FileOutputStream(etag);
                                byte[] mt_ = ByteCodec.encodeLong(time);
                                byte[] ms_ = ByteCodec.encodeInt(size);
                                fos.write(mt_);
                                fos.write(ms_);
                                fos.flush();
                            } catch (Throwable e) {
                            }

                            FileUtil.syncAndClose(fos);

                            // Removes this file from the sender's held request; this runs even
                            // when writing failed.
                            client.removeRequestItem(srcName, fname, this);
                        }
                        continue;
                    }
                    System.out.println("What is this? msgID=" + b);
                    continue;
                }
            }
            break;
        }
    }

    /**
     * Body: command byte at 0, table number short at 1 and player index byte at 3. The dialog
     * names that player in brackets and says whether they agreed; command 45 adds a draw phrase,
     * and an agreed 45 also ends the round with showRoundResult(0). An unknown table shows
     * nothing.
     */
    private void handleReply(byte msgID, byte[] data) {
        int ind = 1;
        short tarId = ByteCodec.decodeShort(data, ind);
        ind += 2;
        WaLeiView seatView = client.findSeat(tarId);
        if (seatView != null) {
            byte _ind = data[ind];
            String name = "[" + seatView.players[_ind].title + "]";

            String msg = null;
            if (msgID == 48) {
                msg = name + "同意";
            } else {
                msg = name + "不同意";
            }
            byte cmd = data[0];
            if (cmd == 45) {
                msg += "和棋！";
            }

            if ((msgID == 48) && cmd == 45) {
                seatView.showRoundResult(0);
            }

            TT365.mainView.showDialog(msg, 0, null);
        }
    }

    /**
     * Drops len bytes from the front by shifting the rest down, which keeps the next frame at
     * index 0. Throws when fewer than len bytes are buffered, and does nothing for a len of 0 or
     * one above the buffer size. Example: bufferPos 30 and len 25 leave 5 bytes, moved to indexes
     * 0 to 4.
     */
    private void consumeBytes(int len) throws Exception {
        if (len > 0 && len <= recvBuf.length) {
            if (bufferPos < len) {
                throw new Exception("bpos<st");
            }
            bufferPos -= len;
            System.arraycopy(recvBuf, len, recvBuf, 0, bufferPos);
        }
    }

    /**
     * Compares canonical paths, which resolves .. parts and symbolic links, and adds a trailing
     * separator to the base so a sibling such as base2 does not match base. The directory itself
     * does not count as inside it. Throws IOException when a canonical path cannot be built.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Big-endian signed 16-bit read from recvBuf: the high byte keeps its sign and the low byte is
     * masked. Example: 0x01 0x2C gives 300 and 0xFF 0xFF gives -1. The same -1 is returned when
     * two bytes are not yet buffered, so callers check bufferPos first.
     */
    private short readShort(int offset) {
        if (bufferPos >= offset + 2) {
            return (short) ((recvBuf[offset + 0] << 8) + ((recvBuf[offset + 1]) & 255));
        }
        return -1;
    }

    /**
     * Marks the reader closed and, only when it is still the connection's current reader, sets
     * step 6 under client.lock and notifies the connection. A reader that has been replaced by
     * another changes nothing there. Exceptions are printed and swallowed.
     */
    private void close3() {
        Log.i("KKK", "PL close()! stop=" + closed + ", this=" + this);
        synchronized (this) {
            if (!closed) {
                closed = true;
            }
        }

        try {
            if (this == queue.reader) {
                Log.i("KKK", "to set psender.contextStep=6!");
                synchronized (client.lock) {
                    queue.step = 6;
                }
                synchronized (queue) {
                    queue.notify();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Body: flag byte 17 or 19 (anything else is ignored), two extra bytes only for 19, one more
     * skipped byte, then sequence, message number and an 8-byte time. For 17 the sequence starts
     * at 2, the number at 4 and the time at 6; for 19 they start at 4, 6 and 8.
     */
    private void handleQueueAck(byte[] payload) {
        int ind = 1;
        byte flag = payload[0];

        if (flag != 17 && flag != 19) {
            return;
        }

        if (flag == 19) {
            ind += 2;
        }

        ind++;
        short _seq = ByteCodec.decodeShort(payload, ind);
        ind += 2;
        short wmsgno = ByteCodec.decodeShort(payload, ind);
        ind += 2;

        long st = ByteCodec.decodeLong(payload, ind);

        try {
            while (true) {
                synchronized (queue.pendingQueue) {
                    if (queue.pendingQueue.isEmpty()) {
                        break;
                    }

                    Packet msgi = (Packet) queue.pendingQueue.firstElement();
                    // Head entries numbered below the received number, or more than 10000 above
                    // it, are discarded. The first entry numbered exactly at it is drawn as a
                    // one-to-one chat for type 17 or a room chat for type 19 and the scan stops;
                    // that entry stays queued until a later frame with a higher number removes it.
                    // A matching head of any other type is only logged.
                    if (msgi.retryCount < wmsgno || msgi.retryCount > wmsgno + 10000) {
                        queue.pendingQueue.removeElementAt(0);
                        continue;
                    }

                    if (msgi.type == 17 && msgi.retryCount == wmsgno) {
                        deliverQueued(msgi, st, _seq, true);
                        if (TT365.soundEnabled) {
                            TT365.recordEventSecondary(R.raw.bird1);
                        }
                        break;
                    }
                    if (msgi.type == 19 && msgi.retryCount == wmsgno) {
                        deliverQueued(msgi, st, _seq, false);
                        if (TT365.soundEnabled) {
                            TT365.recordEventSecondary(R.raw.bird1);
                        }
                        break;
                    }

                    System.out.println("error, msgi.id=" + msgi.type + ", msgi.bkpSendMsgno=" + msgi.retryCount);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a pendingQueue entry from its own payload, with the time and sequence taken from the
     * acknowledging frame. Payload: table number short for room chats, sender string, one skipped
     * byte, message number short (a mismatch is only logged), block count short plus two more
     * skipped bytes, then length-prefixed blocks. Unlike handleMessage, styles are decoded inline
     * and file elements load from biaoqsDir rather than the sender's temp folder.
     */
    private void deliverQueued(Packet msgi, long st, short msgno, boolean isToOne) {
        byte[] mArr = msgi.payload;
        int ind = 0;
        int[] counts = new int[1];

        WaLeiView seatView = null;
        // Room messages start with a table number. A table not found leaves seatView null and the blocks
        // are not added.
        if (!isToOne) {//room message
            short _tno = ByteCodec.decodeShort(mArr, 0);
            ind += 2;
            seatView = client.findSeat(_tno);
            if (seatView == null) {
                return;
            }
        }

        String sender = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
        ind += counts[0] + 1;

        short recorded = ByteCodec.decodeShort(mArr, ind);
        ind += 2;
        if (recorded != msgno) {
            System.out.println("error!");
        }

        short blockCount = ByteCodec.decodeShort(mArr, ind);
        ind += 4;
        byte[][] contents = new byte[blockCount][];
        for (int i = 0; i < blockCount; i++) {
            short contentLength = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            contents[i] = new byte[contentLength];
            System.arraycopy(mArr, ind, contents[i], 0, contentLength);
            ind += contentLength;
        }

        // Header line: the time in colour 128,64,0 at size 10, then the sender and a colon in
        // 128,0,0 at size 12; both styles go through FontTable.clampFont before use.
        TextStyle si = new TextStyle(ChatLayout.textSize);
        si.foreColor = new ArgbColor(128, 64, 0);
        si.fontSize = 10;
        FontTable.clampFont(si);

        TextInputMessage headerLine = null;
        if (isToOne) {
            headerLine = new TextInputMessage(client.session.activeLayer, -1, 1, 0);
        } else {
            headerLine = new TextInputMessage(seatView.topPanel, -1, 1, 0);
        }
        TextInputMessage.appendText(headerLine, TT365.formatTime(st, false) + "  ", si);

        headerLine.startTime = st;

        si = new TextStyle(ChatLayout.textSize);
        si.foreColor = new ArgbColor(128, 0, 0);
        si.fontSize = 12;
        FontTable.clampFont(si);
        TextInputMessage.appendText(headerLine, sender + ": ", si);
        headerLine.lastTime = client.getTimestamp(sender);
        headerLine.text = sender;
        if (isToOne) {
            client.session.activeLayer.insertElement(headerLine, false);
        } else if (seatView != null) {
            seatView.topPanel.insertElement(headerLine, false);
        }
        for (int i = 0; i < blockCount; i++) {
            byte[] _mbc = contents[i];
            byte expt = _mbc[0];
            // Profile, link and contact blocks share one style layout after the kind byte: font
            // name string at 1, font size short, bold, italic and underline bytes, foreground and
            // background ints, an ascent offset short and then the text string. Example: a 5-byte
            // prefixed font name puts the size at 6, the style bytes at 8 to 10, the colours at 11
            // and 15, the ascent at 19 and the text at 21.
            if (expt == MessageBlock.TYPE_PROFILE) {
                si = new TextStyle(ChatLayout.textSize);
                si.fontName = ByteCodec.decodeUtf8Prefixed(_mbc, 1, counts);
                ind = 1 + counts[0];
                si.fontSize = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;
                si.bold = _mbc[ind];
                ind += 1;
                si.italic = _mbc[ind];
                ind += 1;
                si.underline = _mbc[ind];
                ind += 1;
                int forecolor = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;
                int backcolor = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;
                si.ascentOffset = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;
                si.foreColor = new ArgbColor(forecolor, false);
                si.backColor = new ArgbColor(backcolor, false);

                String chat = ByteCodec.decodeUtf8Prefixed(_mbc, ind, counts);
                ind += counts[0];

                FontTable.clampFont(si);
                if (isToOne) {
                    client.session.activeLayer.appendText(chat, si, false);
                } else if (seatView != null) {
                    seatView.topPanel.appendText(chat, si, false);
                }
            } else if (expt == MessageBlock.TYPE_LINK) {
                si = new TextStyle(ChatLayout.textSize);
                si.fontName = ByteCodec.decodeUtf8Prefixed(_mbc, 1, counts);
                ind = 1 + counts[0];

                si.fontSize = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;
                si.bold = _mbc[ind];
                ind += 1;
                si.italic = _mbc[ind];
                ind += 1;
                si.underline = _mbc[ind];
                ind += 1;
                int forecolor = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;
                int backcolor = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;
                si.ascentOffset = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;
                si.foreColor = new ArgbColor(forecolor, false);
                si.backColor = new ArgbColor(backcolor, false);

                String chat = ByteCodec.decodeUtf8Prefixed(_mbc, ind, counts);
                ind += counts[0];

                FontTable.clampFont(si);

                LinkPacket lk = new LinkPacket();
                lk.label = chat;
                lk.info = si;
                if (isToOne) {
                    LinkItem linkView = new LinkItem(lk, client.session.activeLayer, 0);
                    linkView.bounds = linkView.measure();
                    client.session.activeLayer.insertElement(linkView, false);
                } else if (seatView != null) {
                    LinkItem linkView = new LinkItem(lk, seatView.topPanel, 0);
                    linkView.bounds = linkView.measure();
                    seatView.topPanel.insertElement(linkView, false);
                }
            } else if (expt == MessageBlock.TYPE_CONTACT) {
                si = new TextStyle(ChatLayout.textSize);
                si.fontName = ByteCodec.decodeUtf8Prefixed(_mbc, 1, counts);
                ind = 1 + counts[0];

                si.fontSize = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;
                si.bold = _mbc[ind];
                ind += 1;
                si.italic = _mbc[ind];
                ind += 1;
                si.underline = _mbc[ind];
                ind += 1;
                int forecolor = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;
                int backcolor = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;
                si.ascentOffset = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;
                si.foreColor = new ArgbColor(forecolor, false);
                si.backColor = new ArgbColor(backcolor, false);

                String contact = ByteCodec.decodeUtf8Prefixed(_mbc, ind, counts);
                ind += counts[0];

                FontTable.clampFont(si);

                ContactPacket lk = new ContactPacket();
                lk.label = contact;
                lk.info = si;
                if (isToOne) {
                    CallItem linkView = new CallItem(lk, client.session.activeLayer, 0);
                    linkView.bounds = linkView.measure();
                    client.session.activeLayer.insertElement(linkView, false);
                } else if (seatView != null) {
                    CallItem linkView = new CallItem(lk, seatView.topPanel, 0);
                    linkView.bounds = linkView.measure();
                    seatView.topPanel.insertElement(linkView, false);
                }
            } else if (expt == MessageBlock.TYPE_COMMAND) {
                ByteCodec.decodeUtf8Prefixed(_mbc, 3, counts);
                ind = 3 + counts[0];
                short command = ByteCodec.decodeShort(_mbc, ind);
                ind += 2;

                CommandPacket chatCommand = new CommandPacket(command);
                if (ChatManager.emoticonImage == null) {
                    ChatManager.loadEmoticonImage();
                }
                chatCommand.attachment = ChatManager.emoticonImage;
                chatCommand.priority = ChatLayout.lineHeight;
                chatCommand.channel = ChatLayout.lineHeight;

                if (isToOne) {
                    client.session.activeLayer.insertElement(chatCommand, false);
                } else if (seatView != null) {
                    seatView.topPanel.insertElement(chatCommand, false);
                }
            } else if (expt == MessageBlock.TYPE_FILE_ELEMENT) {
                ByteCodec.decodeUtf8Prefixed(_mbc, 3, counts);
                ind = 3 + counts[0];
                String fname = ByteCodec.decodeUtf8Prefixed(_mbc, ind, counts);
                ind += counts[0];

                File file = new File(TT365.biaoqsDir, fname);
                FileElement he_logo = new FileElement();
                FrameCursor dg = FrameCursor.load(file);
                he_logo.header = dg;
                he_logo.widthHint = dg.frames.width;
                he_logo.heightHint = dg.frames.height;
                if (isToOne) {
                    client.session.activeLayer.insertElement(he_logo, false);
                } else if (seatView != null) {
                    seatView.topPanel.insertElement(he_logo, false);
                }
            } else if (expt == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (expt == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }

        // A PlainMessage closes the entry; scrolling and a redraw are then requested without the
        // scrollDisabled, enabled and chatEnabled checks that handleMessage applies.
        PlainMessage plain = new PlainMessage();
        if (isToOne) {
            client.session.activeLayer.insertElement(plain, false);
            client.session.activeLayer.scrollDirty = true;
            client.session.setDirty(false);
        } else if (seatView != null) {
            seatView.topPanel.insertElement(plain, false);
            seatView.topPanel.scrollDirty = true;
            seatView.requestMove(false);
        }
    }

    // Requests any missing or outdated emoticon files before the message is shown
    private void handleFileOffer(byte[] mArr, short _seq, boolean isToOne) {
        // Payload layout matches handleMessage: table number for room chats, sender string, an
        // 8-byte time skipped here, block count short plus two more skipped bytes, then
        // length-prefixed blocks.
        int ind = 0;
        int[] counts = new int[1];

        if (!isToOne) {//room message
            short _tno = ByteCodec.decodeShort(mArr, 0);
            ind += 2;
            client.findSeat(_tno);
        }

        String srcName = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
        ind += counts[0] + 8;

        short length = ByteCodec.decodeShort(mArr, ind);
        ind += 4;
        byte[][] contents = new byte[length][];
        for (int i = 0; i < length; i++) {
            short contentLength = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            contents[i] = new byte[contentLength];
            System.arraycopy(mArr, ind, contents[i], 0, contentLength);
            ind += contentLength;
        }

        boolean flag = false;
        com.tt365.util.Packet msgi = null;
        for (int i = 0; i < length; i++) {
            byte[] _mbc = contents[i];
            byte expt = _mbc[0];
            // Only file-element blocks are checked. Each holds two skipped bytes, a discarded
            // string, the file name, an 8-byte time and a 4-byte size. A fetch is needed when the
            // sender's temp folder, the file, its underscore folder or the etag file is missing,
            // or when the etag is under 12 bytes, cannot be read, or holds a different time or
            // size.
            if (expt != MessageBlock.TYPE_PROFILE && expt != MessageBlock.TYPE_COMMAND && expt == MessageBlock.TYPE_FILE_ELEMENT) {
                ByteCodec.decodeUtf8Prefixed(_mbc, 3, counts);
                ind = 3 + counts[0];
                String fname = ByteCodec.decodeUtf8Prefixed(_mbc, ind, counts);
                ind += counts[0];

                long tp = ByteCodec.decodeLong(_mbc, ind);
                ind += 8;
                int size = ByteCodec.decodeInt(_mbc, ind);
                ind += 4;

                File directory = new File(TT365.dirTemp, "" + client.getTimestamp(srcName));
                boolean flag_ = false;
                if (directory.exists() && directory.isDirectory()) {
                    File receivedFile = new File(directory, fname);
                    if (!receivedFile.exists()) {
                        flag_ = true;
                    } else {
                        File etagFile = new File(directory, fname + "_");
                        if (!etagFile.exists() || !etagFile.isDirectory()) {
                            flag_ = true;
                        } else {
                            File etag = new File(etagFile, "etag");
                            if (!etag.exists() || !etag.isFile() || etag.length() < 12) {
                                flag_ = true;
                            } else {
                                flag_ = true;
                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(etag);
                                    byte[] payload = new byte[12];
                                    fis.read(payload);

                                    long etag_time_ = ByteCodec.decodeLong(payload, 0);
                                    int etag_size_ = ByteCodec.decodeInt(payload, 8);

                                    if (etag_time_ != tp || etag_size_ != size) {
                                        flag_ = true;
                                    } else {
                                        flag_ = false;
                                    }
                                } catch (Throwable e) {
                                }

                                FileUtil.syncAndClose(fis);
                            }
                        }
                    }
                } else {
                    flag_ = true;
                }

                // Every needed name goes once into a single request record holding the sender, the
                // whole payload, the frame sequence and the one-to-one flag; a name repeated in
                // several blocks is asked for once.
                if (flag_) {
                    flag = true;
                    if (msgi == null) {
                        msgi = new com.tt365.util.Packet();
                        msgi.name = srcName;
                        msgi.data = mArr;
                        msgi.code = _seq;
                        msgi.valid = isToOne;
                    }

                    boolean flag__ = false;
                    for (int j = 0; j < msgi.items.size(); j++) {
                        if (((String) msgi.items.get(j)).equals(fname)) {
                            flag__ = true;
                            break;
                        }
                    }
                    if (!flag__) {
                        msgi.items.add(fname);
                    }
                }
            }
        }

        // With nothing to fetch, the message is drawn now only when the client has no pending
        // requests; otherwise it joins them as a record with no file names.
        if (!flag) {
            if (client.getPendingCount() <= 0) {
                handleMessage(mArr, isToOne);
            } else {
                com.tt365.util.Packet msgi_ = new com.tt365.util.Packet();
                msgi_.name = srcName;
                msgi_.data = mArr;
                msgi_.code = _seq;
                msgi_.valid = isToOne;

                client.addRequest(msgi_);
            }
        } else {
            client.addRequest(msgi);

            // One type 64 packet per needed file: sender, file name and this client's name, each
            // length-prefixed. The byte 65 answer later stores the file and removes it from this
            // record.
            for (int i = 0; i < msgi.items.size(); i++) {
                String filename = (String) msgi.items.get(i);
                Packet msgi_ = new Packet();
                msgi_.type = 64;

                byte[] tarid = ByteCodec.encodeUtf8Prefixed(srcName);
                byte[] filename_ = ByteCodec.encodeUtf8Prefixed(filename);
                byte[] srcName_ = ByteCodec.encodeUtf8Prefixed(TT365.currentName);

                msgi_.payload = new byte[tarid.length + filename_.length + srcName_.length];
                System.arraycopy(tarid, 0, msgi_.payload, 0, tarid.length);
                int pos = 0 + tarid.length;
                System.arraycopy(filename_, 0, msgi_.payload, pos, filename_.length);
                pos += filename_.length;
                System.arraycopy(srcName_, 0, msgi_.payload, pos, srcName_.length);

                client.onPacket(msgi_);
            }
        }
    }

    /**
     * Draws a chat payload; handleFileOffer calls it when nothing has to be fetched or held.
     * Layout: table number for room chats, sender, 8-byte time, block count plus two skipped
     * bytes, then blocks, which MessageBlock.parse decodes. A room chat for an unknown table is
     * dropped.
     */
    public final void handleMessage(byte[] mArr, boolean isToOne) {
        int ind = 0;
        int[] counts = new int[1];

        WaLeiView seatView = null;
        if (!isToOne) {//room message
            short _tno = ByteCodec.decodeShort(mArr, 0);
            ind += 2;
            seatView = client.findSeat(_tno);
            if (seatView == null) {
                return;
            }
        }

        String sender = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
        ind += counts[0];

        long st = ByteCodec.decodeLong(mArr, ind);
        ind += 8;

        short length = ByteCodec.decodeShort(mArr, ind);
        ind += 4;
        byte[][] contents = new byte[length][];
        for (int i = 0; i < length; i++) {
            short contentLength = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            contents[i] = new byte[contentLength];
            System.arraycopy(mArr, ind, contents[i], 0, contentLength);
            ind += contentLength;
        }

        // Same two header styles as deliverQueued, but the time shown comes from the payload
        // itself rather than from an acknowledging frame.
        TextStyle si = new TextStyle(ChatLayout.textSize);
        si.foreColor = new ArgbColor(128, 64, 0);
        si.fontSize = 10;
        FontTable.clampFont(si);

        TextInputMessage headerLine = null;
        if (isToOne) {
            headerLine = new TextInputMessage(client.session.activeLayer, -1, 1, 0);
        } else {
            headerLine = new TextInputMessage(seatView.topPanel, -1, 1, 0);
        }

        TextInputMessage.appendText(headerLine, TT365.formatTime(st, false) + "  ", si);

        headerLine.startTime = st;

        si = new TextStyle(ChatLayout.textSize);
        si.foreColor = new ArgbColor(128, 0, 0);
        si.fontSize = 12;
        FontTable.clampFont(si);
        TextInputMessage.appendText(headerLine, sender + ": ", si);
        headerLine.lastTime = client.getTimestamp(sender);
        headerLine.text = sender;
        if (isToOne) {
            client.session.activeLayer.insertElement(headerLine, false);
        } else if (seatView != null) {
            seatView.topPanel.insertElement(headerLine, false);
        }

        for (int i = 0; i < length; i++) {
            byte[] _mbc = contents[i];
            MessageBlock mbc = MessageBlock.parse(_mbc);

            if (mbc.kind == MessageBlock.TYPE_PROFILE) {
                ProfilePacket profile = (ProfilePacket) mbc;
                if (isToOne) {
                    client.session.activeLayer.appendText(profile.nickname, profile.profile, false);
                } else if (seatView != null) {
                    seatView.topPanel.appendText(profile.nickname, profile.profile, false);
                }
            } else if (mbc.kind == MessageBlock.TYPE_LINK) {
                LinkPacket it = (LinkPacket) mbc;
                if (isToOne) {
                    LinkItem linkView = new LinkItem(it, client.session.activeLayer, 0);
                    linkView.bounds = linkView.measure();
                    client.session.activeLayer.insertElement(linkView, false);
                } else if (seatView != null) {
                    LinkItem linkView = new LinkItem(it, seatView.topPanel, 0);
                    linkView.bounds = linkView.measure();
                    seatView.topPanel.insertElement(linkView, false);
                }
            } else if (mbc.kind == MessageBlock.TYPE_CONTACT) {
                ContactPacket it = (ContactPacket) mbc;
                if (isToOne) {
                    CallItem linkView = new CallItem(it, client.session.activeLayer, 0);
                    linkView.bounds = linkView.measure();
                    client.session.activeLayer.insertElement(linkView, false);
                } else if (seatView != null) {
                    CallItem linkView = new CallItem(it, seatView.topPanel, 0);
                    linkView.bounds = linkView.measure();
                    seatView.topPanel.insertElement(linkView, false);
                }
            } else if (mbc.kind == MessageBlock.TYPE_COMMAND) {
                CommandPacket it = (CommandPacket) mbc;
                if (ChatManager.emoticonImage == null) {
                    ChatManager.loadEmoticonImage();
                }
                it.attachment = ChatManager.emoticonImage;
                it.priority = ChatLayout.lineHeight;
                it.channel = ChatLayout.lineHeight;
                if (isToOne) {
                    client.session.activeLayer.insertElement(it, false);
                } else if (seatView != null) {
                    seatView.topPanel.insertElement(it, false);
                }
            } else if (mbc.kind == MessageBlock.TYPE_FILE_ELEMENT) {
                // Emoticons of other users are loaded from dirTemp under the sender's getTimestamp
                // value, the folder the byte 65 handler writes into.
                FileElement it = (FileElement) mbc;
                File directory = new File(TT365.dirTemp, "" + client.getTimestamp(sender));
                FrameCursor dg = FrameCursor.load(new File(directory, it.fileName));
                it.header = dg;
                it.widthHint = dg.frames.width;
                it.heightHint = dg.frames.height;
                if (isToOne) {
                    client.session.activeLayer.insertElement(it, false);
                } else if (seatView != null) {
                    seatView.topPanel.insertElement(it, false);
                }
            } else if (mbc.kind == MessageBlock.TYPE_IMAGE) {
                System.out.println("It is IMG!");
            } else if (mbc.kind == MessageBlock.TYPE_FILE) {
                System.out.println("It is FILE!");
            }
        }

        // After the closing PlainMessage, scrolling is flagged only when the panel allows it, and
        // a redraw is asked for only when the client is enabled or the seat has chat enabled.
        PlainMessage plain = new PlainMessage();
        if (isToOne) {
            client.session.activeLayer.insertElement(plain, false);
            if (!client.session.activeLayer.scrollDisabled) {
                client.session.activeLayer.scrollDirty = true;
            }
            if (client.enabled) {
                client.session.setDirty(false);
            }
        } else if (seatView != null) {
            seatView.topPanel.insertElement(plain, false);
            if (!seatView.topPanel.scrollDisabled) {
                seatView.topPanel.scrollDirty = true;
            }
            if (seatView.chatEnabled) {
                seatView.requestMove(false);
            }
        }
    }

    /**
     * Reader loop: each pass reads once into the free tail of recvBuf, adds the count to bufferPos
     * and lets processBuffer consume whole frames. A read of 0 is retried, -1 throws EOFException
     * and a full buffer throws IOException; any throwable, including one from processBuffer, is
     * logged and ends the loop, after which close3 always runs.
     */
    @Override
    public final void run() {
        try {
            int len, st;
            while (closed == false) {
                RoomController client_ = client;
                // len and st are taken again on each pass because processBuffer may have grown
                // recvBuf and moved bytes down.
                len = recvBuf.length - bufferPos;
                st = bufferPos;

                if (len <= 0) {
                    throw new IOException("buff full, bpos=" + bufferPos + ", recvBuf.length=" + recvBuf.length);
                }

                while (closed == false) {
                    int read = input.read(recvBuf, st, len);
                    if (read < 0) {
                        throw new EOFException("socket close!");
                    }

                    if (read > 0) {
                        bufferPos += read;
                    }

                    if (read > 0) {
                        break;
                    }
                }

                processBuffer();
            }
        } catch (Throwable e) {
            System.out.println("PL, ex1=" + e.toString());
            e.printStackTrace();
        }

        Log.i("KKK", "so, ====================PL, the end=============");
        close3();
    }

    /**
     * Parses one player record into a Book, caches it with client.cacheInfo, then copies its seat
     * placements into the session's cells and refreshes any visible list or seat view showing this
     * player. Everything is inside one try, so a short body stops the update at the failing read
     * and prints the stack trace.
     */
    private void handleRoomInfo(byte[] mArr) {
        try {
            int ind = 0;
            int[] counts = new int[1];
            String title = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
            ind += counts[0];

            // Layout: title, 8-byte timestamp, platform and note strings, then score, wins and
            // losses as 4-byte ints; after the book index short come a slot list (count, shorts,
            // one side byte per slot), a mark list (count, shorts), table number, side, state,
            // level and flags bytes, and two length-byte strings for latitude and longitude.
            long timestamp = ByteCodec.decodeLong(mArr, ind);
            ind += 8;

            String platform = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
            ind += counts[0];
            String note = ByteCodec.decodeUtf8Prefixed(mArr, ind, counts);
            ind += counts[0];

            int score = ByteCodec.decodeInt(mArr, ind);
            ind += 4;
            int wins = ByteCodec.decodeInt(mArr, ind);
            ind += 4;
            int losses = ByteCodec.decodeInt(mArr, ind);
            ind += 4;

            // Share of wins in the sum, as a percentage. It stays 100 when losses is 0 or the
            // sum is not positive. For example, wins 30 and losses 10 give 75.
            byte winPercent = 100;
            int sum = wins + losses;
            if (sum > 0 && losses != 0) {
                winPercent = (byte) (wins * 100 / sum);
            }
            Book book = new Book(title, platform, note, score, wins, losses, winPercent);
            book.timestamp = timestamp;
            book.index = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            short recordNum = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            short[] slots = new short[recordNum];
            // Slots and side bytes are parallel arrays of recordNum entries; with recordNum 0
            // neither shorts nor side bytes are read.
            byte[] isUes = new byte[recordNum];
            if (recordNum > 0) {
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = ByteCodec.decodeShort(mArr, ind);
                    ind += 2;
                }
                System.arraycopy(mArr, ind, isUes, 0, recordNum);
                ind += recordNum;
            }
            recordNum = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            short[] marks = new short[recordNum];
            for (int i = 0; i < marks.length; i++) {
                marks[i] = ByteCodec.decodeShort(mArr, ind);
                ind += 2;
            }

            short tno = ByteCodec.decodeShort(mArr, ind);
            ind += 2;
            byte side = mArr[ind++];
            byte state = mArr[ind++];
            byte level = mArr[ind++];
            byte flags = mArr[ind++];

            // A level outside 1 to 2 is stored as status 2, while the raw level byte still goes
            // into the cells below. Example: level 0 or 5 gives status 2, level 1 stays 1.
            book.status = level;
            if (book.status <= 0 || book.status > 2) {
                book.status = 2;
            }
            book.playing = flags;

            byte minL = mArr[ind++];
            // Coordinates are decoded with the platform default charset from a length byte each
            // and fall back to -1.0 when empty.
            book.latitude = new String(mArr, ind, minL);
            ind += minL;
            byte maxL = mArr[ind++];
            book.longitude = new String(mArr, ind, maxL);
            ind += maxL;

            if (book.latitude == null || book.latitude.equals("")) {
                book.latitude = "-1.0";
            }
            if (book.longitude == null || book.longitude.equals("")) {
                book.longitude = "-1.0";
            }

            // A negative table number adds no table page; slot pages are added with their side
            // bytes, then the marks.
            if (tno >= 0) {
                Book.addPage(book, tno, side);
            }

            for (int i = 0; i < slots.length; i++) {
                Book.addPage(book, slots[i], isUes[i]);
            }
            for (int i = 0; i < marks.length; i++) {
                Book.addMark(book, marks[i]);
            }

            // Distance to the own location, -1 when unknown
            if (TT365.latitude < 0.0 || TT365.longitude < 0.0
                    || book.latitude.startsWith("-") || book.longitude.startsWith("-")) {
                // Any book coordinate beginning with a minus sign, including the -1.0 fallback, or
                // a negative own coordinate gives -1. The own name gives 0 without a lookup, and a
                // negative GeoUtils result or a parse failure also gives -1.
                book.distance = -1;
            } else if (title.equals(TT365.currentName)) {
                book.distance = 0;
            } else {
                try {
                    double bLat = Double.parseDouble(book.latitude);
                    double bLon = Double.parseDouble(book.longitude);

                    double cLat = TT365.latitude;
                    double cLon = TT365.longitude;

                    int dis = GeoUtils.distanceMeters(cLat, cLon, bLat, bLon);

                    book.distance = dis < 0 ? -1 : dis;
                } catch (Throwable e) {
                    e.printStackTrace();
                    book.distance = -1;
                }
            }
            client.cacheInfo(book);

            // Caching happens before this check, so the book is stored even without a session;
            // only the cell and view updates need one.
            BoardView cm = client.session;
            if (cm == null) {
                return;
            }
            for (int i = 0; i < slots.length; i++) {
                // Each slot must be in 0 to client.timeout minus 1 and its side 0 or 1 before
                // cells are written; slot entries get count 2, while the table entry below takes
                // the state byte. Flags are true only for a platform of exactly "PC". Example:
                // with client.timeout 50, slot 49 side 1 is written, while slot 50 or side 2 is
                // skipped.
                if (slots[i] >= 0 && slots[i] < client.timeout && isUes[i] >= 0 && isUes[i] < 2) {
                    synchronized (client.session) {
                        client.session.cells[slots[i]].targets[isUes[i]] = book.index;
                        client.session.cells[slots[i]].counts[isUes[i]] = 2;
                        client.session.cells[slots[i]].levels[isUes[i]] = level;

                        if (platform != null && platform.equals("PC")) {
                            client.session.cells[slots[i]].flags[isUes[i]] = true;
                        } else {
                            client.session.cells[slots[i]].flags[isUes[i]] = false;
                        }
                    }
                }
            }
            if (tno >= 0 && (tno < client.timeout && side >= 0 && side < 2)) {
                synchronized (client.session) {
                    client.session.cells[tno].targets[side] = book.index;
                    client.session.cells[tno].counts[side] = state;
                    client.session.cells[tno].levels[side] = level;

                    if (platform != null && platform.equals("PC")) {
                        client.session.cells[tno].flags[side] = true;
                    } else {
                        client.session.cells[tno].flags[side] = false;
                    }
                }
            }

            ListItem currentPanel__ = TT365View.getSelectedPanel();
            // pausedFlag is set by the byte 16 frame; until then titles are not added to the left
            // list. A redraw needs the session's seat panel selected, the client paused or panel
            // mode 2, and no open panel.
            boolean flag = queue.pausedFlag;

            if (flag) {
                try {
                    if (client.session != null && client.session.leftPanelHandler != null) {
                        client.session.leftPanelHandler.listData.add(book.title);

                        if (currentPanel__ != null && currentPanel__ == client.session.seatPanel) {
                            if (client.paused || client.session.panelMode == 2) {
                                if (!client.session.hasOpenPanel()) {
                                    client.session.leftPanelHandler.redraw();
                                    client.session.flushPopups();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }

            // The seats list stays locked for the whole scan. For each view, lev 2 means the
            // player fills a seat with an empty title or is in the stored ids, and lev 1 means
            // only the sidebar list holds the title. When that view's list item is selected, lev 2
            // marks the whole view and lev 1 redraws the sidebar in full screen or layout mode 2
            // unless the view is busy.
            synchronized (client.seats) {
                for (int i = 0; i < client.seats.size(); i++) {
                    WaLeiView seatView = (WaLeiView) client.seats.get(i);
                    if (seatView != null) {
                        int lev = 0;

                        for (int j = 0; j < 2; j++) {
                            if (seatView.players[j].index == book.index
                                    && (seatView.players[j].title == null || seatView.players[j].title.equals(""))) {
                                seatView.players[j].title = title;

                                lev = 2;
                                break;
                            }
                        }

                        if (lev <= 0) {
                            for (int i2 = 0; i2 < seatView.storedIds.size(); i2++) {
                                String ob = (String) seatView.storedIds.get(i2);
                                if (ob != null && ob.equals("" + book.index)) {
                                    lev = 2;
                                    break;
                                }
                            }
                        }

                        try {
                            if (seatView.sidebarControl != null) {
                                if (seatView.sidebarControl.listData.contains(book.title)) {
                                    if (lev == 0) {
                                        lev = 1;
                                    }
                                }
                            }
                        } catch (Throwable e) {

                        }

                        if (lev > 0) {
                            if (currentPanel__ != null && currentPanel__ == seatView.listItem) {
                                if (lev > 1) {
                                    TT365.isCurrentMark(seatView);
                                } else {
                                    if (seatView.fullScreenMode || seatView.layoutMode == 2) {
                                        if (!seatView.isBusy()) {
                                            seatView.sidebarControl.redraw();
                                            seatView.flushPopups();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
