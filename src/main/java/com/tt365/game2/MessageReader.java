/*
 * Runs a background thread that reads a byte stream from the server connection into a growable
 * buffer, cuts it into frames and dispatches each frame on its first byte. Three ids (-128, 51,
 * 52) are short control frames that are answered or applied at once. Every other frame carries a
 * two-byte body length and a two-byte sequence number, and a frame whose number is not newer than
 * the session's last one is dropped. Handlers update the shared AppContext, the lobby BoardView,
 * open GameScreen tables and the session's pending-send queue, partly by queueing events on tables
 * and partly by redrawing. Chat that uses custom face images is held back until each missing image
 * has been requested and cached with an etag file, and is then rendered. The loop ends on end of
 * stream, on any error or on a stop request, and then calls shutdown().
 */
package com.tt365.game2;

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
import java.util.Vector;

/**
 * Extends Thread so that run() does the blocking reads, and processBuffer and every handler run on
 * this same thread. Shared objects are locked only where shown: app.lock, the session monitor,
 * session.pendingQueue, app.tables, app.session or a table's monitor.
 */
public final class MessageReader extends Thread {
   public AppContext app = null;
   public ServerConnection session = null;
   public InputStream input = null;
   /**
    * Checked before each read and before each frame. It is set by shutdown() and by the handlers
    * for ids 27, 4 and 123, and once it is set no further buffered frames are dispatched.
    */
   public boolean stopped = false;
   /**
    * Holds bufCount unparsed bytes starting at index 0. It starts at 5120 bytes and is replaced by
    * a larger array whenever one frame (5-byte header plus body) would not fit, so each frame ends
    * up contiguous at the front before it is parsed.
    */
   public byte[] recvBuf = new byte[5120];
   /**
    * Number of valid bytes at the front of recvBuf. It grows in run() after each read and shrinks
    * in consume().
    */
   public int bufCount = 0;
   /**
    * Set to 1 only while a frame of id 22 or 30 is being applied to a table, and set back to 0
    * after it.
    */
   public byte inProgress = 0;

   public MessageReader(AppContext app, ServerConnection session, InputStream input) {
      this.app = app;
      this.session = session;
      this.input = input;
   }

   /**
    * Returns the first of two fixed labels when seat equals blackSeat and the second label for any
    * other seat. For example, sideName(1, (byte)1) gives the first label and sideName(0, (byte)1)
    * gives the second.
    */
   public static String sideName(int seat, byte blackSeat) {
      String name;
      if(seat == blackSeat) {
         name = "黑方";
      } else {
         name = "白方";
      }

      return name;
   }

   /**
    * Parses as many whole frames as the buffer holds and leaves through break once only part of a
    * frame is left, so that run() can read more bytes and call again. A normal frame is: byte 0
    * the id, bytes 1-2 the big-endian body length, bytes 3-4 the sequence number, then the body.
    * For example, bytes 40, 0, 6, 0, 9 followed by 6 body bytes form an 11-byte id-40 frame with
    * sequence 9. Errors in a handler that has no catch of its own propagate to run() and end the
    * reader.
    */
   private void processBuffer() throws Exception {
      outer:
      while(this.bufCount > 0 && !this.stopped) {
         // The id is only peeked here. Each branch consumes exactly its own frame length, so an
         // incomplete frame stays in the buffer untouched.
         byte msgId = this.recvBuf[0];
         // Id -128 is a single byte with no length field. It is consumed and answered with a
         // type-127 message, even when other bytes follow in the buffer.
         if(msgId == -128) {
            this.consume(1);
            GameMessage reply = new GameMessage();
            reply.type = 127;
            this.app.sendPacket(reply);
            continue;
         }

         // Id 52 is exactly three bytes: the id and a big-endian acknowledgement number. It waits
         // for all three bytes before consuming anything.
         if(msgId == 52) {
            if(this.bufCount < 3) {
               break;
            }

            short ackNo = this.peekShort(1);
            this.consume(3);
            // Clears the overflow warning under the queue's own lock, the same lock that guards
            // the removals below.
            synchronized(this.session.pendingQueue) {
               this.session.overflowWarned = false;
            }

            // drop acknowledged packets; chat messages stay until their own reply arrives
            ServerConnection conn = this.session;
            // Walks the front of the pending queue, one entry at a time, inside the queue lock.
            // Each `continue outer` releases the lock and goes on to the next buffered frame.
            try {
               while(true) {
                  synchronized(conn.pendingQueue) {
                     if(conn.pendingQueue.isEmpty()) {
                        continue outer;
                     }

                     Packet first = (Packet)conn.pendingQueue.firstElement();
                     // An entry is dropped when its number is at or below ackNo, or more than
                     // 10000 above it, which covers numbers issued before a 16-bit wrap. Example:
                     // with ackNo 5 and queued numbers 3, 4, 6, the first two are removed and 6
                     // stops the walk. With ackNo 2, a queued 32000 is above 10002 and is dropped
                     // too. Entries of type 17 and 19 are never removed here; handleMsgAck removes
                     // them.
                     if(first.type != 17 && first.type != 19 && (first.retryCount <= ackNo || first.retryCount > ackNo + 10000)) {
                        conn.pendingQueue.removeElementAt(0);
                        continue;
                     }

                     // Reached when the front entry is kept: one kept entry ends the walk, even if
                     // later entries are already acknowledged.
                     continue outer;
                  }
               }
            } catch (Throwable t) {
               // Errors in the acknowledgement walk are printed and the frame counts as handled.
               t.printStackTrace();
               continue;
            }
         }

         // Id 51 is a single byte. It is answered with a type-52 packet carrying the session's
         // current sequence number, the value that the newest accepted frame stored below.
         if(msgId == 51) {
            this.consume(1);
            Packet reply = new Packet();
            reply.type = 52;
            reply.payload = ByteCodec.encodeShort(this.session.sessionId);
            this.app.sendPacket(reply);
            continue;
         }

         // Every remaining id needs at least the id byte and the two length bytes before its size
         // is known.
         if(3 > this.bufCount) {
            break;
         }

         int length = this.peekShort(1);
         // A negative length cannot be framed, so it is thrown out of processBuffer and ends the
         // reader through run().
         if(length < 0 || length > 204800) {
            throw new Exception("msgID==MMS.Logined, msgL=" + length);
         }

         // The frame is not all there yet. If it could never fit, the buffer is enlarged to
         // exactly header plus body, keeping the bytes already received. Example: length 6000
         // needs 6005 bytes, which is more than 5120, so a 6005-byte array replaces recvBuf and
         // run() then has room for the rest.
         if(length + 3 + 2 > this.bufCount) {
            if(length + 3 + 2 > this.recvBuf.length) {
               byte[] grown = new byte[length + 3 + 2];
               System.arraycopy(this.recvBuf, 0, grown, 0, this.bufCount);
               this.recvBuf = grown;
            }

            break;
         }

         // The sequence number is read only now, because 5 + length bytes are known to be present.
         short msgNo = this.peekShort(3);
         byte[] body = new byte[length];
         System.arraycopy(this.recvBuf, 5, body, 0, length);
         // The whole frame is removed before dispatch, so any handler that returns early or uses
         // `continue` still leaves the buffer aligned on the next frame.
         this.consume(5 + length);
         // Any complete frame resets the missed-beat count under app.lock. This includes frames
         // that the sequence check below drops as already seen.
         synchronized(this.app.lock) {
            if(this.session.missedBeats > 0) {
               this.session.missedBeats = 0;
            }
         }

         // Drops repeats and stale frames. Example: with sessionId 9, a frame numbered 9 or 7 is
         // skipped and 10 is accepted. Number 1 is always accepted and restarts the count. The
         // comparison is on signed shorts.
         if(msgNo != 1 && msgNo <= this.session.sessionId) {
            continue;
         }

         // Stored before dispatch. A later id-51 reply echoes this value.
         this.session.sessionId = msgNo;
         Log.i("KKK", "=========msgID=" + msgId);
         // Id 78: the table id is the first short of the body, and the whole body is queued on
         // that table for its own thread to apply. Frames for tables that are not open are
         // ignored.
         if(msgId == 78) {
            Log.i("KKK", "It is Moved!");
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               table.queueEvent(new Packet(msgId, body));
            }
         } else if(msgId == 3) {
            System.out.println("It is Logined!");
            short count = ByteCodec.decodeShort(body, 0);
            this.app.tableCount = count;
            short myId = ByteCodec.decodeShort(body, 2);
            this.app.myId = myId;
            this.app.seatId = this.app.currentTurn = myId;
            byte titleLength = body[4];
            TT365.currentTitle = new String(body, 5, titleLength);
            // hasLogined is set before beginSession and the UI calls that follow, so the rest of
            // the program sees the login as complete while the zone is shown and selected.
            this.session.hasLogined = true;
            this.app.beginSession();
            TT365.mainView.resume();
            this.app.showZone();
            TT365.registerZone(this.app.serverAddress, this.app);
            TT365.clickState = 0;
            TT365.selectZone(this.app.serverAddress);
            this.app.finishLogin();
         } else if(msgId == 34) {
            // Ids 34, 36 and 38 share one body layout: a short at 0, a short at 2 and a byte at 4
            // widened to a short. Id 34 fills slot 0, id 36 fills slot 1 and id 38 clears the
            // slot.
            short[] seat = new short[3];

            try {
               seat[0] = ByteCodec.decodeShort(body, 0);
               seat[1] = ByteCodec.decodeShort(body, 2);
               seat[2] = (short)body[4];
               this.app.session.setSlot(seat, 0, (byte)1);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 36) {
            short[] seat = new short[3];

            try {
               seat[0] = ByteCodec.decodeShort(body, 0);
               seat[1] = ByteCodec.decodeShort(body, 2);
               seat[2] = (short)body[4];
               this.app.session.setSlot(seat, 1, (byte)1);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 38) {
            short[] seat = new short[3];

            try {
               seat[0] = ByteCodec.decodeShort(body, 0);
               seat[1] = ByteCodec.decodeShort(body, 2);
               seat[2] = (short)body[4];
               this.app.session.clearSlot(seat);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 63) {
            try {
               System.out.println("It is YaoQinged!");
               // Id 63 body: three shorts, the inviting id at 0, the invited id at 2 and a table
               // number at 4. Invitations addressed to other ids are ignored.
               short fromId = ByteCodec.decodeShort(body, 0);
               short toId = ByteCodec.decodeShort(body, 2);
               short tableNo = ByteCodec.decodeShort(body, 4);
               if(toId == this.app.myId) {
                  if(this.app.allowInvites) {
                     // With invitations allowed, the three numbers are joined as "from-to-table".
                     // They are posted straight to a dialog when the lobby is the selected
                     // listener, and queued on the lobby otherwise.
                     String invite = String.valueOf(fromId) + "-" + toId + "-" + tableNo;
                     if(TT365View.getSelectedListener() == this.app.session) {
                        TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + this.app.serverAddress + ":" + invite);
                     } else {
                        this.app.session.queueMessage(invite);
                     }
                  } else {
                     // With invitations turned off, a type-49 decline is sent at once. Its 7 bytes
                     // are marker 62 followed by the three shorts echoed back in their order. Id
                     // 50 reads a user id at offset 3 of the same layout.
                     Packet reply = new Packet();
                     reply.type = 49;
                     byte[] fromBytes = ByteCodec.encodeShort(fromId);
                     byte[] toBytes = ByteCodec.encodeShort(toId);
                     byte[] tableBytes = ByteCodec.encodeShort(tableNo);
                     reply.payload = new byte[7];
                     reply.payload[0] = 62;
                     System.arraycopy(fromBytes, 0, reply.payload, 1, 2);
                     System.arraycopy(toBytes, 0, reply.payload, 3, 2);
                     System.arraycopy(tableBytes, 0, reply.payload, 5, 2);
                     this.app.sendPacket(reply);
                  }
               }
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 39) {
            System.out.println("It is ClearTable!");
            short tableId = ByteCodec.decodeShort(body, 0);

            try {
               this.app.session.clearSlot(tableId);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 15) {
            // Id 15 carries one user's full record; handleUserInfo parses it and updates every
            // view that shows that user.
            this.handleUserInfo(body);
         } else if(msgId == 16) {
            // Id 16 only sets hasEUR, which is never cleared here. Once it is set, handleUserInfo
            // also adds names to the lobby list. It then clamps the list's scroll, marks the list
            // data dirty and refreshes the lobby.
            Log.i("KKK", "It is EUR! hasEUR=" + this.session.hasEUR);

            try {
               if(!this.session.hasEUR) {
                  this.session.hasEUR = true;
               }

               this.app.session.dragging = false;
               this.app.session.leftPanelHandler.clampScroll();
               this.app.session.leftPanelHandler.listData.dirty = true;
               TT365.refresh(this.app.session);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 40) {
            Log.i("KKK", "It is Matched!");
            // Id 40 opens a table from the body as a live game (second argument false). The sound
            // plays only when the table is not a replay and has sound turned on.
            GameScreen table = this.app.openTable(body, false);
            if(table != null) {
               table.sendWaitNotice(true);
               if(!table.replaying && table.hasSound) {
                  TT365.playMusic(R.raw.tiptoe_thru_the_tulips);
               }
            }
         } else if(msgId == 24) {
            System.out.println("It is TableOver!");
            // Id 24 body: table id at 0 and user id at 2. The user is looked up among the table's
            // players by index, and when no player matches, seat 0 is used.
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               short userId = ByteCodec.decodeShort(body, 2);
               int seat = 0;

               while(seat < table.players.length && userId != table.players[seat].index) {
                  ++seat;
               }

               if(seat >= table.players.length) {
                  seat = 0;
               }

               table.onPlayerLeft(seat);
            }
         } else if(msgId == 48) {
            Log.i("KKK", "It is Agreeed!");
            // Answers with marker 62 in the first byte are skipped here. All other answers go to
            // handleReply.
            if(body[0] != 62) {
               this.handleReply(msgId, body);
            }
         } else if(msgId == 50) {
            Log.i("KKK", "It is DisAgreeed!");
            // A decline with marker 62 shows a dialog that names the user found by the id at
            // offset 3. If that user is not cached, a fixed text is shown instead.
            if(body[0] == 62) {
               short userId = ByteCodec.decodeShort(body, 3);
               Book user = this.app.findInfoById(userId);
               String text;
               if(user == null) {
                  text = "您的邀请被拒绝！";
               } else {
                  text = "[" + user.title + "]拒绝了您的邀请！";
               }

               TT365.mainView.showDialog(text, 0, null);
            } else {
               this.handleReply(msgId, body);
            }
         } else if(msgId == 122) {
            System.out.println("It is Stoped!");

            try {
               short tableId = ByteCodec.decodeShort(body, 0);
               // Id 122 stops the table whose id is the first short. Any failure is ignored.
               this.app.stopTable(tableId);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 31) {
            System.out.println("It is Disconnected!");

            try {
               short tableId = ByteCodec.decodeShort(body, 0);
               short userId = ByteCodec.decodeShort(body, 2);
               if(this.app.findTable(tableId) != null) {
                  this.app.findInfoById(userId);
               }
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 32) {
            System.out.println("It is Resumed!");

            try {
               short tableId = ByteCodec.decodeShort(body, 0);
               short userId = ByteCodec.decodeShort(body, 2);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  Book user = this.app.findInfoById(userId);
                  if(user != null) {
                     Object[] args = new Object[4];
                     synchronized(table) {
                        // Id 32 compares the seat byte at offset 4 with the table's currentPlayer
                        // under the table lock. A match clears nextAway and any other seat clears
                        // prevAway; id 42 sets the same two flags.
                        if(body[4] == table.currentPlayer) {
                           args[0] = "下家";
                           table.nextAway = false;
                        } else {
                           args[0] = "上家";
                           table.prevAway = false;
                        }
                     }

                     args[1] = user.title;
                     args[2] = String.valueOf(user.score);
                     args[3] = user.rank;
                  }
               }
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 26) {
            Log.i("KKK", "It is Begined! bs.length=" + body.length);
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               Packet packet = new Packet();
               // Id 26 is passed on whole as a new packet with enabled set, so the table handles
               // it as a live event rather than a replayed one.
               packet.type = 26;
               packet.payload = body;
               packet.enabled = true;
               table.queueEvent(packet);
            }
         } else if(msgId == 71) {
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               // Id 71 decodes the shorts that follow the table id. Element 4 becomes the time
               // mode and the whole array is applied as the time settings. Then an
               // "address:table:ST:1" event is sent to the view.
               short[] rules = ByteCodec.decodeShorts(body, 2);
               table.timeMode = (byte)rules[4];
               table.applyTimes(rules);
               String event = this.app.serverAddress + ":" + tableId + ":ST:1";
               TT365View.sendDBF(event);
            }
         } else if(msgId == 83) {
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               // Id 83 applies the time settings, rebuilds the timers and resets the clocks with
               // true, where the agreed-time answer in handleReply passes false.
               table.applyTimes(ByteCodec.decodeShorts(body, 2));
               table.initTimers();
               table.resetClocks(true);
            }
         } else if(msgId == 85) {
            System.out.println("==========It is DMed!");
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               // Id 85 hands the whole body to the table, which reads its own count data from it.
               table.onCountReceived(body);
            }
         } else if(msgId != 46 && msgId != 73 && msgId != 80) {
            if(msgId == 75) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  // Ids 75 and 44 take the seat from byte 2 and show result 2 minus that seat.
                  // Example: seat 0 gives result 2 and seat 1 gives result 1. The message is built
                  // from the side label that sideName picks for the seat.
                  String side = sideName(body[2], table.firstPlayer);
                  table.showResult(2 - body[2], "[" + side + "]超时被判负！");
               }
            } else if(msgId == 44) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  String side = sideName(body[2], table.firstPlayer);
                  table.showResult(2 - body[2], "[" + side + "]认输了！");
               }
            } else if(msgId == 86) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  // Id 86 body: turn byte at 3, then the two stone counts as shorts at 4 and 6.
                  // The counts are stored on the table before showCounts reads them.
                  byte turn = body[3];
                  short firstCount = ByteCodec.decodeShort(body, 4);
                  short secondCount = ByteCodec.decodeShort(body, 6);
                  table.stoneCounts[0] = firstCount;
                  table.stoneCounts[1] = secondCount;
                  table.showCounts(turn, table.currentTurn);
               }
            } else if(msgId == 24) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  table.onPlayerLeft(ByteCodec.decodeShorts(body, 2)[0]);
               }
            } else if(msgId != 22 && msgId != 30) {
               if(msgId == 41) {
                  System.out.println("It is AddObservered!");

                  try {
                     // Id 41 body: table id at 0 and user id at 2. Watchers are kept as decimal id
                     // strings, so a repeated add for the same id is ignored.
                     short tableId = ByteCodec.decodeShort(body, 0);
                     short userId = ByteCodec.decodeShort(body, 2);
                     GameScreen table = this.app.findTable(tableId);
                     if(table != null && !table.hasWatcher(String.valueOf(userId))) {
                        table.addWatcher(String.valueOf(userId));
                        if(table.boardView != null && table.boardView.tableData != null) {
                           Book user = this.app.findInfoById(userId);
                           if(user != null) {
                              // Row columns: a fixed watcher label, the user's title, score and
                              // note. The list is re-sorted after each add.
                              String[] row = new String[]{"旁观", user.title, String.valueOf(user.score), user.note};
                              table.boardView.tableData.addRow(row);
                              table.boardView.tableData.sortOrder();
                              ListItem page = TT365View.getSelectedPanel();
                              // Redraws only when this table's panel is the selected one, its chat
                              // is open or its display mode is 2, and the table is not busy. In
                              // any other case the row is added without a repaint.
                              if(page != null && page == table.currentBoardInfo && (table.chatOpen || table.displayMode == 2) && !table.isBusy()) {
                                 table.boardView.redraw();
                                 table.drawChat();
                              }
                           }
                        }
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 42) {
                  System.out.println("It is RemoveObservered!");

                  try {
                     short tableId = ByteCodec.decodeShort(body, 0);
                     short userId = ByteCodec.decodeShort(body, 2);
                     GameScreen table = this.app.findTable(tableId);
                     if(table != null) {
                        // Id 42 removes the watcher first. Then it removes the row whose column 1
                        // equals the user's title, in its own try so that a list failure does not
                        // skip the seat check below.
                        table.removeWatcher(String.valueOf(userId));

                        try {
                           if(table.boardView != null && table.boardView.tableData != null) {
                              Book user = this.app.findInfoById(userId);
                              if(user != null) {
                                 table.boardView.tableData.removeRow(user.title, 1);
                                 table.boardView.tableData.sortOrder();
                                 ListItem page = TT365View.getSelectedPanel();
                                 if(page != null && page == table.currentBoardInfo && (table.chatOpen || table.displayMode == 2) && !table.isBusy()) {
                                    table.boardView.redraw();
                                    table.drawChat();
                                 }
                              }
                           }
                        } catch (Throwable t) {
                           ;
                        }

                        int seat = -1;

                        // Only seats 0 and 1 are searched. A user who is not seated leaves seat at
                        // -1 and nothing more changes.
                        for(int i = 0; i < 2; ++i) {
                           if(userId == table.players[i].index) {
                              seat = i;
                              break;
                           }
                        }

                        // A seated user who leaves sets nextAway when the seat equals
                        // currentPlayer and prevAway otherwise. This mirrors id 32, which clears
                        // the same flags.
                        if(seat != -1) {
                           if(seat == table.currentPlayer) {
                              table.nextAway = true;
                           } else {
                              table.prevAway = true;
                           }

                           TT365.refresh(table);
                        }
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 29) {
                  // Id 29: the short at 0 becomes ackSequence, and the length-prefixed UTF-8 text
                  // from offset 2 becomes the shared title.
                  short zoneNo = ByteCodec.decodeShort(body, 0);
                  TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(body, 2, new int[1]);
                  this.session.ackSequence = zoneNo;
               } else if(msgId == 27) {
                  System.out.println("It is RLogin!");

                  try {
                     // Id 27 sets stopped first, so the loop leaves after this frame. Under
                     // app.lock it marks the session disconnected and sets missedBeats 5 and
                     // contextStep 6; shutdown() writes the same step value.
                     this.stopped = true;
                     synchronized(this.app.lock) {
                        this.session.disconnected = true;
                        this.session.missedBeats = 5;
                        this.session.contextStep = 6;
                     }

                     try {
                        // Wakes any thread waiting on the session monitor so it can see the new
                        // state.
                        synchronized(this.session) {
                           this.session.notify();
                        }
                     } catch (Throwable t) {
                        ;
                     }

                     try {
                        if(this.app.tables != null) {
                           // Asks each open table to stop. Null entries are skipped and errors are
                           // ignored.
                           for(int i = 0; i < this.app.tables.size(); ++i) {
                              GameScreen table = (GameScreen)this.app.tables.get(i);
                              if(table != null) {
                                 table.stopRequested = true;
                              }
                           }
                        }
                     } catch (Throwable t) {
                        ;
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 4) {
                  System.out.println("It is ErrLogin!");

                  try {
                     // Id 4 shows the length-prefixed text at offset 0, or a fixed text when it
                     // decodes to null, after resuming the main view.
                     String error = ByteCodec.decodeUtf8Prefixed(body, 0, new int[1]);
                     if(error == null) {
                        error = "登录错误！";
                     }

                     Log.i("KKK", "errmsg=" + error);
                     TT365.mainView.resume();
                     TT365.mainView.showDialog(error, 0, null);
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }

                  try {
                     // Teardown order: stop this reader and mark the app exited, then stop the
                     // session, close its streams and drop the reference, then run shutdown().
                     // Errors are ignored.
                     this.stopped = true;
                     this.app.exited = true;
                     if(this.session != null) {
                        this.session.stopped = true;
                        this.session.closeStreams();
                        this.session = null;
                     }

                     this.shutdown();
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 124) {
                  System.out.println("It is Status!");

                  try {
                     // Id 124 shows the text that follows a 2-byte prefix, but only when it is
                     // non-empty.
                     String status = ByteCodec.decodeUtf8Prefixed(body, 2, new int[1]);
                     if(status != null && !status.equals("")) {
                        TT365.mainView.showDialog(status, 0, null);
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 123) {
                  System.out.println("It is Exited!");

                  try {
                     // Id 123 marks the app exited and stops both this reader and the session,
                     // then wakes waiters on the session monitor.
                     this.app.exited = true;
                     this.stopped = true;
                     if(this.session != null) {
                        this.session.stopped = true;
                     }

                     synchronized(this.session) {
                        this.session.notify();
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 59) {
                  try {
                     // Id 59 keeps the whole body on the lobby as a type-59 packet, stores the
                     // short at offset 1 as lastCellRow, and then makes the lobby the main view's
                     // chat view before logging the event name.
                     Packet packet = new Packet();
                     packet.type = 59;
                     packet.payload = body;
                     this.app.session.outgoingMessage = packet;
                     this.app.session.lastCellRow = ByteCodec.decodeShort(body, 1);
                     TT365.mainView.chatView = this.app.session;
                     TT365.mainView.log("TT_NDTSetPass");
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }
               } else if(msgId == 125) {
                  Log.i("KKK", "It is MSStatus!");
                  // Id 125 is a delivery receipt for the user's own chat message; handleMsgAck
                  // matches it against the pending queue.
                  this.handleMsgAck(body);
               } else if(msgId == 18) {
                  try {
                     Log.i("KKK", "It is ZoneChated, app.hasDTChat=" + this.app.hasDTChat);
                     // Id 18 is zone chat and is handled only while hasDTChat is set. Id 20 below
                     // is table chat and is always handled. Both play the same sound when sound is
                     // enabled.
                     if(this.app.hasDTChat) {
                        this.handleChatFiles(body, msgNo, true);
                        if(TT365.soundEnabled) {
                           TT365.playSound(R.raw.bird1);
                        }
                     }
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }
               } else if(msgId == 20) {
                  try {
                     this.handleChatFiles(body, msgNo, false);
                     if(TT365.soundEnabled) {
                        TT365.playSound(R.raw.bird1);
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 64) {
                  Log.i("KKK", "It is AskZCBQ!");
                  int[] used = new int[1];
                  // Id 64 body: the face name, then the requester's name, both length-prefixed.
                  // The second decode starts at the end of the first, because used[0] holds the
                  // bytes the first one took.
                  String faceName = ByteCodec.decodeUtf8Prefixed(body, 0, used);
                  String requester = ByteCodec.decodeUtf8Prefixed(body, used[0] + 0, used);
                  File faceFile = new File(TT365.biaoqsDir, faceName);
                  byte[] requesterBytes = ByteCodec.encodeUtf8Prefixed(requester);
                  byte[] myNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                  byte[] faceNameBytes = ByteCodec.encodeUtf8Prefixed(faceName);
                  // The file is sent only if it exists and its canonical path stays inside the
                  // face directory. The "." child has the directory's own canonical path. Any
                  // other name is answered as not found.
                  if(!faceFile.exists() || !isInside(new File(TT365.biaoqsDir, "."), faceFile)) {
                     // Not-found reply: requester, status byte 0, own name, face name. Example:
                     // encodings of 5, 6 and 7 bytes give a 19-byte payload.
                     byte[] reply = new byte[requesterBytes.length + 1 + myNameBytes.length + faceNameBytes.length];
                     System.arraycopy(requesterBytes, 0, reply, 0, requesterBytes.length);
                     int pos = requesterBytes.length + 0;
                     reply[pos] = 0;
                     ++pos;
                     System.arraycopy(myNameBytes, 0, reply, pos, myNameBytes.length);
                     System.arraycopy(faceNameBytes, 0, reply, pos + myNameBytes.length, faceNameBytes.length);
                     Packet packet = new Packet();
                     packet.type = 65;
                     packet.payload = reply;
                     this.app.sendPacket(packet);
                  } else {
                     long lastModified = faceFile.lastModified();
                     int fileLength = (int)faceFile.length();
                     // Found reply: requester, status byte 1, own name, face name, an 8-byte
                     // modification time, a 4-byte length, then the file bytes. The extra 13 bytes
                     // are the status, time and length. The file length is cast to int.
                     byte[] reply = new byte[requesterBytes.length + 13 + myNameBytes.length + faceNameBytes.length + fileLength];
                     System.arraycopy(requesterBytes, 0, reply, 0, requesterBytes.length);
                     int pos = requesterBytes.length + 0;
                     reply[pos] = 1;
                     ++pos;
                     System.arraycopy(myNameBytes, 0, reply, pos, myNameBytes.length);
                     pos += myNameBytes.length;
                     System.arraycopy(faceNameBytes, 0, reply, pos, faceNameBytes.length);
                     pos += faceNameBytes.length;
                     byte[] stampBytes = ByteCodec.encodeLong(lastModified);
                     byte[] lengthBytes = ByteCodec.encodeInt(fileLength);
                     System.arraycopy(stampBytes, 0, reply, pos, stampBytes.length);
                     pos += stampBytes.length;
                     System.arraycopy(lengthBytes, 0, reply, pos, lengthBytes.length);
                     pos += lengthBytes.length;
                     FileInputStream in = null;

                     try {
                        in = new FileInputStream(faceFile);
                        new java.io.DataInputStream(in).readFully(reply, pos, fileLength);
                     } catch (Throwable t) {
                        reply[requesterBytes.length] = 0; // not read: answered as not there, never as zeros
                     }

                     // The stream is closed whether or not the read succeeded, and the reply is
                     // sent in either case.
                     FileUtil.closeQuietly(in);
                     Packet packet = new Packet();
                     packet.type = 65;
                     packet.payload = reply;
                     this.app.sendPacket(packet);
                  }
               } else if(msgId == 65) {
                  Log.i("KKK", "It is AskZCBQed!");
                  // Id 65 body: status byte at 0, the owner's name from 1, then the face name.
                  // Status -1 or 0 means the file is missing. Status 1 is followed by an 8-byte
                  // time, a 4-byte size and the file bytes up to the end of the body. Other status
                  // values are ignored.
                  byte status = body[0];
                  int[] used = new int[1];
                  String owner = ByteCodec.decodeUtf8Prefixed(body, 1, used);
                  int pos = used[0] + 1;
                  String faceName = ByteCodec.decodeUtf8Prefixed(body, pos, used);
                  pos += used[0];
                  if(status != -1 && status != 0) {
                     if(status == 1) {
                        long stamp = ByteCodec.decodeLong(body, pos);
                        pos += 8;
                        int size = ByteCodec.decodeInt(body, pos);
                        pos += 4;
                        // Faces are cached per sender in a directory under the temp directory,
                        // named by the sender's timestamp. Next to each face is a "<name>_"
                        // directory that holds its etag.
                        File dir = new File(TT365.dirTemp, "" + this.app.getTimestamp(owner));
                        File faceFile = new File(dir, faceName);
                        File metaDir = new File(dir, faceName + "_");
                        // A name that would resolve outside the sender's directory is reported as
                        // missing and nothing is written.
                        if(!isInside(dir, faceFile) || !isInside(dir, metaDir)) {
                           this.app.onFileMissing(owner, this);
                           continue;
                        }

                        if(!dir.exists()) {
                           dir.mkdirs();
                        }

                        // An old copy of the face is deleted first, so the content written below
                        // replaces it.
                        if(faceFile.exists()) {
                           faceFile.delete();
                        }

                        faceFile.createNewFile();
                        if(!metaDir.exists()) {
                           metaDir.mkdir();
                        }

                        // The etag file is recreated empty before the content is written. If the
                        // write fails, the etag stays under 12 bytes, and handleChatFiles then
                        // counts the face as missing.
                        File etagFile = new File(metaDir, "etag");
                        if(etagFile.exists()) {
                           etagFile.delete();
                        }

                        etagFile.createNewFile();
                        FileOutputStream out = null;
                        boolean written = false;

                        try {
                           // Writes all bytes after the header, which the sender sized to the
                           // file's length.
                           out = new FileOutputStream(faceFile);
                           out.write(body, pos, body.length - pos);
                           out.flush();
                           written = true;
                        } catch (Throwable t) {
                           ;
                        }

                        FileUtil.syncAndClose(out);
                        // A failed write removes the partial file and reports the face as missing.
                        // The etag is not written in that case.
                        if(!written) {
                           faceFile.delete();
                           this.app.onFileMissing(owner, this);
                           continue;
                        }

                        FileOutputStream etagOut = null;

                        try {
                           etagOut = new FileOutputStream(etagFile);
                           // The etag is the 8-byte time followed by the 4-byte size, the 12 bytes
                           // that handleChatFiles compares against later chat messages.
                           byte[] stampBytes = ByteCodec.encodeLong(stamp);
                           byte[] sizeBytes = ByteCodec.encodeInt(size);
                           etagOut.write(stampBytes);
                           etagOut.write(sizeBytes);
                           etagOut.flush();
                        } catch (Throwable t) {
                           ;
                        }

                        FileUtil.syncAndClose(etagOut);
                        // Reports the saved face to the app, which decides when held-back chat is
                        // shown.
                        this.app.onFileReceived(owner, faceName, this);
                     }
                  } else {
                     this.app.onFileMissing(owner, this);
                  }
               } else {
                  // Any id without a handler is logged, and its frame has already been consumed.
                  System.out.println("What is this? msgID=" + msgId);
               }
            } else {
               this.inProgress = 1;
               if(msgId == 22) {
                  System.out.println("It is OnLooked!");
               } else {
                  System.out.println("It is Continued!");
               }

               // Ids 22 and 30 open the table from a snapshot (second argument true). inProgress
               // stays 1 until the snapshot has been applied.
               GameScreen table = this.app.openTable(body, true);
               if(table != null) {
                  // Snapshot layout after the part that openTable reads: two elapsed shorts at 7
                  // and 9, then time and move limits for each side at 11/13 and 15/17.
                  int pos = 7;

                  for(int i = 0; i < 2; ++i) {
                     table.elapsed[i] = ByteCodec.decodeShort(body, pos);
                     pos += 2;
                  }

                  for(int i = 0; i < 2; ++i) {
                     table.timeLimits[i] = ByteCodec.decodeShort(body, pos);
                     // Limits arrive in minutes and are stored in milliseconds. Example: 20 gives
                     // 20 * 60 * 1000 = 1,200,000.
                     table.blackScores[i] = table.timeLimits[i] * 60 * 1000;
                     pos += 2;
                     table.moveLimits[i] = ByteCodec.decodeShort(body, pos);
                     table.groupSizes[i] = table.moveLimits[i];
                     pos += 2;
                     System.out.println("wB.willTimeN[" + i + "]=" + table.timeLimits[i] + ", wB.willMoveN[" + i + "]=" + table.moveLimits[i]);
                  }

                  // Both bid totals start from side 0's time allowance.
                  table.bidTotals[0] = table.bidTotals[1] = table.blackScores[0];
                  if(body[19] == 1) {
                     table.aiThinking = true;
                  } else {
                     table.aiThinking = false;
                  }

                  // Byte 20 is a state shared by both sides, and bytes 21 and 22 flag which sides
                  // it applies to. The move count is a short at 23, and moves start at 25.
                  int readyPos = pos + 1;
                  byte readyState = body[20];
                  int movesPos = readyPos + 1;
                  if(body[21] == 1) {
                     table.onSideReady(0, readyState);
                  }

                  ++movesPos;
                  if(body[22] == 1) {
                     table.onSideReady(1, readyState);
                  }

                  ++movesPos;
                  if(body.length > 19) {
                     short moveCount = ByteCodec.decodeShort(body, 23);
                     int movePos = movesPos + 2;
                     System.out.println("msz=" + moveCount);

                     // Each move is one id byte followed by 15 bytes. Example: a count of 2 uses
                     // bytes 25 through 56.
                     for(int i = 0; i < moveCount; ++i) {
                        byte moveId = body[movePos];
                        ++movePos;
                        byte[] move = new byte[15];
                        System.out.println("bs.length=" + body.length + ", p=" + movePos);
                        System.arraycopy(body, movePos, move, 0, move.length);
                        movePos += move.length;
                        // Only id-78 moves are queued, and they are marked not enabled so the
                        // table replays them instead of treating them as live.
                        if(moveId == 78) {
                           System.out.println("It is Moved!");
                           Packet replayed = new Packet(moveId, move);
                           replayed.enabled = false;
                           table.queueEvent(replayed);
                        }
                     }
                  }

                  TT365.refresh(table);
               }

               this.inProgress = 0;
            }
         } else {
            // Ids 46, 73 and 80 take the seat from byte 2. Only 73 also reads a move number at 3.
            // Each is mapped to reply id 45, 72 or 79 and sent as an
            // "address:state:AG:id:seat:move" event string built from the table's initialState.
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               byte seat = body[2];
               short moveNo = 0;
               int replyId = 45;
               if(msgId == 73) {
                  replyId = 72;
                  seat = body[2];
                  moveNo = ByteCodec.decodeShort(body, 3);
               } else if(msgId == 80) {
                  replyId = 79;
               }

               String event = this.app.serverAddress + ":" + table.initialState + ":AG:" + replyId + ":" + seat + ":" + moveNo;
               TT365View.sendDBF(event);
            }
         }
      }

   }

   /**
    * Handles an agree (id 48) or disagree (id 50) answer. body[0] holds the request code, the
    * table id is at 1 and the seat at 3. It clears the table's waiting flag, builds a message from
    * a side label, the verdict and a code-specific phrase, applies the agreed action and shows the
    * text.
    */
   private void handleReply(byte msgId, byte[] body) {
      short tableId = ByteCodec.decodeShort(body, 1);
      GameScreen table = this.app.findTable(tableId);
      if(table != null) {
         table.waiting = false;
         byte seat = body[3];
         short undoCount;
         // Only code 72 reads more. An agree carries the number of moves to roll back at offset 4,
         // and a disagree makes the seat the active player.
         if(body[0] == 72) {
            if(msgId == 48) {
               seat = body[3];
               undoCount = ByteCodec.decodeShort(body, 4);
            } else {
               seat = body[3];
               table.activePlayer = body[3];
               undoCount = 0;
            }
         } else {
            undoCount = 0;
         }

         String text;
         // The side label is chosen by comparing the seat with firstPlayer.
         if(seat == table.firstPlayer) {
            text = "[白方]";
         } else {
            text = "[黑方]";
         }

         if(msgId == 48) {
            text = text + "同意";
         } else {
            text = text + "不同意";
         }

         // Codes other than 70, 45, 72, 79 and 84 add no phrase after the verdict.
         if(body[0] == 70) {
            text = text + "所设的时间。";
         } else if(body[0] == 45) {
            text = text + "和棋！";
         } else if(body[0] == 72) {
            text = text + "悔棋！";
         } else if(body[0] == 79) {
            text = text + "现在点目！";
         } else if(body[0] == 84) {
            text = text + "点目结果。";
         }

         // Agreed actions: 72 rolls back by undoCount and, unless observing, sets the first
         // achievement; 45 shows a neutral result; 70 restarts the timers; 79 starts the counting
         // stage; 84 shows the stored counting result, or for an observer the byte at 3.
         if(msgId == 48) {
            if(body[0] == 72) {
               table.rollbackTo(undoCount);
               if(!table.observing) {
                  table.achievements[0] = true;
               }
            } else if(body[0] == 45) {
               table.showResult(0, "");
            } else if(body[0] == 70) {
               table.initTimers();
               table.resetClocks(false);
            } else if(body[0] == 79) {
               text = text + "请用鼠标标出死子，然后再点[完成点目]菜单！";
               table.dianStage = 1;
               table.advanceDian();
            } else if(body[0] == 84) {
               System.out.println("cB.dmresult=" + table.mode2);
               table.result = table.mode2;
               if(table.observing) {
                  table.result = body[3];
               }

               table.showResult(table.result, "");
            }
         } else if(body[0] != 70 && body[0] == 79) {
            text = text + "比赛继续！";
            table.dianStage = 0;
         }

         TT365.mainView.showDialog(text, 0, null);
      }
   }

   /**
    * Removes count bytes from the front and shifts the rest down. Example: with bufCount 10,
    * consume(4) leaves 6 bytes, formerly at 4..9, now at 0..5. A count outside 1..recvBuf.length
    * does nothing, and a count above bufCount throws.
    */
   private void consume(int count) throws Exception {
      if(count > 0 && count <= this.recvBuf.length) {
         if(this.bufCount < count) {
            throw new Exception("bpos<st");
         }

         this.bufCount -= count;
         System.arraycopy(this.recvBuf, count, this.recvBuf, 0, this.bufCount);
      }

   }

   /**
    * Shows the user's own chat message once the server confirms it, by decoding the payload of the
    * queued outgoing packet. It builds a time-and-name header line, then one element per part,
    * then an end marker, in the zone layer or in the table's chat history. For table chat it
    * returns without drawing when the table is not open.
    */
   private void appendMySay(Packet packet, long time, short checkNo, boolean zoneChat) {
      Log.i("KKK", "appendMySay!");
      byte[] data = packet.payload;
      int pos = 0;
      int[] used = new int[1];
      GameScreen table = null;
      if(!zoneChat) {
         short tableId = ByteCodec.decodeShort(data, 0);
         pos = 2;
         table = this.app.findTable(tableId);
         if(table == null) {
            return;
         }
      }

      String sender = ByteCodec.decodeUtf8Prefixed(data, pos, used);
      // One byte after the sender name is skipped. handleChat reads an 8-byte time at the same
      // place in incoming chat.
      pos = pos + used[0] + 1;
      short sentNo = ByteCodec.decodeShort(data, pos);
      pos += 2;
      // A mismatch between the packet's number and the receipt's is only logged; the message is
      // still shown.
      if(sentNo != checkNo) {
         System.out.println("error!");
      }

      // The part count is followed by two bytes that are skipped. Then each part is a 2-byte
      // length and that many bytes.
      short partCount = ByteCodec.decodeShort(data, pos);
      pos += 2;
      pos += 2;
      byte[][] parts = new byte[partCount][];

      for(int i = 0; i < partCount; ++i) {
         short partLength = ByteCodec.decodeShort(data, pos);
         pos += 2;
         parts[i] = new byte[partLength];
         System.arraycopy(data, pos, parts[i], 0, partLength);
         pos += partLength;
      }

      TextStyle timeStyle = new TextStyle(ChatLayout.textSize);
      timeStyle.foreColor = new ArgbColor(128, 64, 0);
      timeStyle.fontSize = 10;
      FontTable.clampFont(timeStyle);
      TextInputMessage line;
      if(zoneChat) {
         line = new TextInputMessage(this.app.session.activeLayer, -1, 1, 0);
      } else {
         line = new TextInputMessage(table.chatHistory, -1, 1, 0);
      }

      // The header takes its time from the receipt, not from the packet. Time and name get fixed
      // colours and sizes, clamped by the font table.
      TextInputMessage.appendText(line, TT365.formatTime(time, false) + "  ", timeStyle);
      line.lastTime = time;
      TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
      nameStyle.foreColor = new ArgbColor(128, 0, 0);
      nameStyle.fontSize = 12;
      FontTable.clampFont(nameStyle);
      TextInputMessage.appendText(line, sender + ": ", nameStyle);
      // startTime holds the sender's timestamp from the app; the same value names the sender's
      // face cache directory.
      line.startTime = this.app.getTimestamp(sender);
      line.text = sender;
      if(zoneChat) {
         this.app.session.activeLayer.insertElement(line, false);
      } else if(table != null) {
         table.chatHistory.insertElement(line, false);
      }

      for(int i = 0; i < partCount; ++i) {
         byte[] part = parts[i];
         byte type = part[0];
         // Text, link and contact parts share one style layout: type at 0, font name from 1, then
         // a 2-byte size, bold, italic and underline bytes, 4-byte foreground and background, a
         // 2-byte ascent offset, then the text. Example: a 6-byte name ends at 7, so the size is
         // at 7, the ascent offset at 20 and the text at 22.
         if(type == MessageBlock.TYPE_PROFILE) {
            TextStyle style = new TextStyle(ChatLayout.textSize);
            style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, used);
            int partPos = used[0] + 1;
            style.fontSize = ByteCodec.decodeShort(part, partPos);
            partPos += 2;
            style.bold = part[partPos];
            ++partPos;
            style.italic = part[partPos];
            ++partPos;
            style.underline = part[partPos];
            ++partPos;
            int foreground = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            int background = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            style.ascentOffset = ByteCodec.decodeShort(part, partPos);
            style.foreColor = new ArgbColor(foreground, false);
            style.backColor = new ArgbColor(background, false);
            String text = ByteCodec.decodeUtf8Prefixed(part, partPos + 2, used);
            FontTable.clampFont(style);
            if(zoneChat) {
               this.app.session.activeLayer.appendText(text, style, false);
            } else if(table != null) {
               table.chatHistory.appendText(text, style, false);
            }
         } else if(type == MessageBlock.TYPE_LINK) {
            TextStyle style = new TextStyle(ChatLayout.textSize);
            style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, used);
            int partPos = used[0] + 1;
            style.fontSize = ByteCodec.decodeShort(part, partPos);
            partPos += 2;
            style.bold = part[partPos];
            ++partPos;
            style.italic = part[partPos];
            ++partPos;
            style.underline = part[partPos];
            ++partPos;
            int foreground = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            int background = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            style.ascentOffset = ByteCodec.decodeShort(part, partPos);
            style.foreColor = new ArgbColor(foreground, false);
            style.backColor = new ArgbColor(background, false);
            String text = ByteCodec.decodeUtf8Prefixed(part, partPos + 2, used);
            FontTable.clampFont(style);
            LinkPacket link = new LinkPacket();
            link.label = text;
            link.info = style;
            if(zoneChat) {
               LinkItem item = new LinkItem(link, this.app.session.activeLayer, 0);
               item.bounds = item.measure();
               this.app.session.activeLayer.insertElement(item, false);
            } else if(table != null) {
               LinkItem item = new LinkItem(link, table.chatHistory, 0);
               item.bounds = item.measure();
               table.chatHistory.insertElement(item, false);
            }
         } else if(type == MessageBlock.TYPE_CONTACT) {
            TextStyle style = new TextStyle(ChatLayout.textSize);
            style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, used);
            int partPos = used[0] + 1;
            style.fontSize = ByteCodec.decodeShort(part, partPos);
            partPos += 2;
            style.bold = part[partPos];
            ++partPos;
            style.italic = part[partPos];
            ++partPos;
            style.underline = part[partPos];
            ++partPos;
            int foreground = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            int background = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            style.ascentOffset = ByteCodec.decodeShort(part, partPos);
            style.foreColor = new ArgbColor(foreground, false);
            style.backColor = new ArgbColor(background, false);
            String text = ByteCodec.decodeUtf8Prefixed(part, partPos + 2, used);
            FontTable.clampFont(style);
            ContactPacket contact = new ContactPacket();
            contact.label = text;
            contact.info = style;
            if(zoneChat) {
               CallItem item = new CallItem(contact, this.app.session.activeLayer, 0);
               item.bounds = item.measure();
               this.app.session.activeLayer.insertElement(item, false);
            } else if(table != null) {
               CallItem item = new CallItem(contact, table.chatHistory, 0);
               item.bounds = item.measure();
               table.chatHistory.insertElement(item, false);
            }
         } else if(type == MessageBlock.TYPE_COMMAND) {
            // A command part skips a length-prefixed string at offset 3 and reads a 2-byte face id
            // after it. The shared emoticon image is loaded the first time it is needed.
            ByteCodec.decodeUtf8Prefixed(part, 3, used);
            short faceId = ByteCodec.decodeShort(part, used[0] + 3);
            CommandPacket face = new CommandPacket(faceId);
            if(ChatManager.emoticonImage == null) {
               ChatManager.loadEmoticonImage();
            }

            face.attachment = ChatManager.emoticonImage;
            face.priority = ChatLayout.lineHeight;
            face.channel = ChatLayout.lineHeight;
            if(zoneChat) {
               this.app.session.activeLayer.insertElement(face, false);
            } else if(table != null) {
               table.chatHistory.insertElement(face, false);
            }
         } else if(type == MessageBlock.TYPE_FILE_ELEMENT) {
            // A file part reads its name after the same skipped string and loads the image from
            // the user's own face directory, not from a sender cache.
            ByteCodec.decodeUtf8Prefixed(part, 3, used);
            String fileName = ByteCodec.decodeUtf8Prefixed(part, used[0] + 3, used);
            File faceFile = new File(TT365.biaoqsDir, fileName);
            FileElement face = new FileElement();
            FrameCursor cursor = FrameCursor.load(faceFile);
            face.header = cursor;
            face.widthHint = cursor.frames.width;
            face.heightHint = cursor.frames.height;
            if(zoneChat) {
               this.app.session.activeLayer.insertElement(face, false);
            } else if(table != null) {
               table.chatHistory.insertElement(face, false);
            }
         } else if(type == MessageBlock.TYPE_IMAGE) {
            // Image and file parts are only logged and add nothing to the chat.
            System.out.println("It is IMG!");
         } else if(type == MessageBlock.TYPE_FILE) {
            System.out.println("It is FILE!");
         }
      }

      // The end marker closes the message. Scrolling and a refresh of the lobby or the table
      // follow.
      PlainMessage end = new PlainMessage();
      if(zoneChat) {
         this.app.session.activeLayer.insertElement(end, false);
         this.app.session.activeLayer.scrollDirty = true;
         this.app.session.setDirty(false);
      } else if(table != null) {
         table.chatHistory.insertElement(end, false);
         table.chatHistory.scrollDirty = true;
         table.notifyChat(false);
      }

   }

   /**
    * Renders an incoming chat message whose faces are all available. The layout is an optional
    * table id, sender, 8-byte time, part count, two skipped bytes and the length-prefixed parts.
    * Parts are decoded by MessageBlock.parse and added to the zone layer or to the table's
    * history. Table chat for a table that is not open is dropped.
    */
   public final void handleChat(byte[] data, boolean zoneChat) {
      int[] used = new int[1];
      int pos;
      GameScreen table;
      if(!zoneChat) {
         short tableId = ByteCodec.decodeShort(data, 0);
         table = this.app.findTable(tableId);
         if(table == null) {
            return;
         }

         pos = 2;
      } else {
         pos = 0;
         table = null;
      }

      String sender = ByteCodec.decodeUtf8Prefixed(data, pos, used);
      pos += used[0];
      long time = ByteCodec.decodeLong(data, pos);
      pos += 8;
      short partCount = ByteCodec.decodeShort(data, pos);
      pos += 2;
      pos += 2;
      byte[][] parts = new byte[partCount][];

      for(int i = 0; i < partCount; ++i) {
         short partLength = ByteCodec.decodeShort(data, pos);
         pos += 2;
         parts[i] = new byte[partLength];
         System.arraycopy(data, pos, parts[i], 0, partLength);
         pos += partLength;
      }

      TextStyle timeStyle = new TextStyle(ChatLayout.textSize);
      timeStyle.foreColor = new ArgbColor(128, 64, 0);
      timeStyle.fontSize = 10;
      FontTable.clampFont(timeStyle);
      TextInputMessage line;
      if(zoneChat) {
         line = new TextInputMessage(this.app.session.activeLayer, -1, 1, 0);
      } else {
         line = new TextInputMessage(table.chatHistory, -1, 1, 0);
      }

      TextInputMessage.appendText(line, TT365.formatTime(time, false) + "  ", timeStyle);
      line.lastTime = time;
      TextStyle nameStyle = new TextStyle(ChatLayout.textSize);
      nameStyle.foreColor = new ArgbColor(128, 0, 0);
      nameStyle.fontSize = 12;
      FontTable.clampFont(nameStyle);
      TextInputMessage.appendText(line, sender + ": ", nameStyle);
      line.startTime = this.app.getTimestamp(sender);
      line.text = sender;
      if(zoneChat) {
         this.app.session.activeLayer.insertElement(line, false);
      } else if(table != null) {
         table.chatHistory.insertElement(line, false);
      }

      for(int i = 0; i < partCount; ++i) {
         // Each part arrives already typed, so this method casts it and does not re-read style
         // bytes as appendMySay does.
         MessageBlock block = MessageBlock.parse(parts[i]);
         if(block.kind == MessageBlock.TYPE_PROFILE) {
            ProfilePacket text = (ProfilePacket)block;
            if(zoneChat) {
               this.app.session.activeLayer.appendText(text.nickname, text.profile, false);
            } else if(table != null) {
               table.chatHistory.appendText(text.nickname, text.profile, false);
            }
         } else if(block.kind == MessageBlock.TYPE_LINK) {
            LinkPacket link = (LinkPacket)block;
            if(zoneChat) {
               LinkItem item = new LinkItem(link, this.app.session.activeLayer, 0);
               item.bounds = item.measure();
               this.app.session.activeLayer.insertElement(item, false);
            } else if(table != null) {
               LinkItem item = new LinkItem(link, table.chatHistory, 0);
               item.bounds = item.measure();
               table.chatHistory.insertElement(item, false);
            }
         } else if(block.kind == MessageBlock.TYPE_CONTACT) {
            ContactPacket contact = (ContactPacket)block;
            if(zoneChat) {
               CallItem item = new CallItem(contact, this.app.session.activeLayer, 0);
               item.bounds = item.measure();
               this.app.session.activeLayer.insertElement(item, false);
            } else if(table != null) {
               CallItem item = new CallItem(contact, table.chatHistory, 0);
               item.bounds = item.measure();
               table.chatHistory.insertElement(item, false);
            }
         } else if(block.kind == MessageBlock.TYPE_COMMAND) {
            CommandPacket face = (CommandPacket)block;
            if(ChatManager.emoticonImage == null) {
               ChatManager.loadEmoticonImage();
            }

            face.attachment = ChatManager.emoticonImage;
            face.priority = ChatLayout.lineHeight;
            face.channel = ChatLayout.lineHeight;
            if(zoneChat) {
               this.app.session.activeLayer.insertElement(face, false);
            } else if(table != null) {
               table.chatHistory.insertElement(face, false);
            }
         } else if(block.kind == MessageBlock.TYPE_FILE_ELEMENT) {
            FileElement face = (FileElement)block;
            // Faces come from the sender's cache directory that id 65 fills. A name resolving
            // outside it skips that part only; the rest of the message is still shown.
            File dir = new File(TT365.dirTemp, "" + this.app.getTimestamp(sender));
            File faceFile = new File(dir, face.fileName);
            if(!isInside(dir, faceFile)) {
               continue;
            }

            FrameCursor cursor = FrameCursor.load(faceFile);
            face.header = cursor;
            face.widthHint = cursor.frames.width;
            face.heightHint = cursor.frames.height;
            if(zoneChat) {
               this.app.session.activeLayer.insertElement(face, false);
            } else if(table != null) {
               table.chatHistory.insertElement(face, false);
            }
         } else if(block.kind == MessageBlock.TYPE_IMAGE) {
            System.out.println("It is IMG!");
         } else if(block.kind == MessageBlock.TYPE_FILE) {
            System.out.println("It is FILE!");
         }
      }

      // Scrolling is requested only when the layer has not disabled it. A redraw happens only when
      // zone chat or table chat is enabled.
      PlainMessage end = new PlainMessage();
      if(zoneChat) {
         this.app.session.activeLayer.insertElement(end, false);
         if(!this.app.session.activeLayer.scrollDisabled) {
            this.app.session.activeLayer.scrollDirty = true;
         }

         if(this.app.hasDTChat) {
            this.app.session.setDirty(false);
         }
      } else if(table != null) {
         table.chatHistory.insertElement(end, false);
         if(!table.chatHistory.scrollDisabled) {
            table.chatHistory.scrollDirty = true;
         }

         if(table.hasChat) {
            table.notifyChat(false);
         }
      }

   }

   /**
    * Parses one user record, works out win rate and distance, and caches it. It then writes the
    * user into the lobby's table cells, the lobby list and every open table that lists them. Any
    * parse error is printed and the rest of the update is skipped.
    */
   private void handleUserInfo(byte[] body) {
      try {
         int[] used = new int[1];
         String userName = ByteCodec.decodeUtf8Prefixed(body, 0, used);
         int pos = used[0] + 0;
         long loginTime = ByteCodec.decodeLong(body, pos);
         pos += 8;
         String device = ByteCodec.decodeUtf8Prefixed(body, pos, used);
         pos += used[0];
         String caption = ByteCodec.decodeUtf8Prefixed(body, pos, used);
         pos += used[0];
         int score = ByteCodec.decodeInt(body, pos);
         pos += 4;
         int wins = ByteCodec.decodeInt(body, pos);
         pos += 4;
         int losses = ByteCodec.decodeInt(body, pos);
         pos += 4;
         // Win rate is 100 unless there are losses. Example: 3 wins and 1 loss give 75, and 5 wins
         // with 0 losses give 100.
         byte winRate = 100;
         int games = wins + losses;
         if(games > 0 && losses != 0) {
            winRate = (byte)(wins * 100 / games);
         }

         Book user = new Book(userName, device, caption, score, wins, losses, winRate);
         user.timestamp = loginTime;
         user.index = ByteCodec.decodeShort(body, pos);
         pos += 2;
         short seatCount = ByteCodec.decodeShort(body, pos);
         pos += 2;
         // Seat lists are two parallel arrays: all the table shorts come first, then one side byte
         // for each of them.
         short[] seatTables = new short[seatCount];
         byte[] seatSides = new byte[seatCount];
         if(seatCount > 0) {
            for(int i = 0; i < seatTables.length; ++i) {
               seatTables[i] = ByteCodec.decodeShort(body, pos);
               pos += 2;
            }

            System.arraycopy(body, pos, seatSides, 0, seatCount);
            pos += seatCount;
         }

         short watchCount = ByteCodec.decodeShort(body, pos);
         pos += 2;
         short[] watchTables = new short[watchCount];

         for(int i = 0; i < watchTables.length; ++i) {
            watchTables[i] = ByteCodec.decodeShort(body, pos);
            pos += 2;
         }

         // The current table, its side, a seat state, a kind and a playing status follow as single
         // fields.
         short tableNo = ByteCodec.decodeShort(body, pos);
         pos += 2;
         byte side = body[pos];
         ++pos;
         byte state = body[pos];
         ++pos;
         byte kind = body[pos];
         ++pos;
         byte status = body[pos];
         ++pos;
         user.status = kind;
         // Kind values outside 1..2 are stored as 2.
         if(user.status <= 0 || user.status > 2) {
            user.status = 2;
         }

         user.playing = status;
         // Latitude and longitude are each a one-byte length followed by that many bytes, decoded
         // with the platform charset.
         byte latitudeLength = body[pos];
         ++pos;
         user.latitude = new String(body, pos, latitudeLength);
         pos += latitudeLength;
         byte longitudeLength = body[pos];
         user.longitude = new String(body, pos + 1, longitudeLength);
         // Empty coordinates become "-1.0", and the leading "-" then makes the distance below -1.
         if(user.latitude == null || user.latitude.equals("")) {
            user.latitude = "-1.0";
         }

         if(user.longitude == null || user.longitude.equals("")) {
            user.longitude = "-1.0";
         }

         // Only a non-negative table number adds a page. Seat tables always add pages, and watched
         // tables add marks.
         if(tableNo >= 0) {
            Book.addPage(user, tableNo, side);
         }

         for(int i = 0; i < seatTables.length; ++i) {
            Book.addPage(user, seatTables[i], seatSides[i]);
         }

         for(int i = 0; i < watchTables.length; ++i) {
            Book.addMark(user, watchTables[i]);
         }

         // The distance is -1 when either side's position is unknown, even for the user's own
         // record, 0 for the user's own name, and otherwise the computed metres. A negative result
         // or a parse failure also gives -1.
         if(TT365.latitude < 0.0D || TT365.longitude < 0.0D || user.latitude.startsWith("-") || user.longitude.startsWith("-")) {
            user.distance = -1;
         } else if(userName.equals(TT365.currentName)) {
            user.distance = 0;
         } else {
            try {
               double latitude = Double.parseDouble(user.latitude);
               double longitude = Double.parseDouble(user.longitude);
               int distance = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, latitude, longitude);
               user.distance = distance < 0 ? -1 : distance;
            } catch (Throwable t) {
               t.printStackTrace();
               user.distance = -1;
            }
         }

         // The user is cached before the lobby check, so the cache is updated even when no lobby
         // exists.
         this.app.cacheInfo(user);
         BoardView lobby = this.app.session;
         if(lobby == null) {
            return;
         }

         for(int i = 0; i < seatTables.length; ++i) {
            // A cell is written only for a table below tableCount and a side of 0 or 1. Seat-list
            // entries get count 2, the current table gets the state byte, and the flag is set only
            // for the device string "PC".
            if(seatTables[i] >= 0 && seatTables[i] < this.app.tableCount && seatSides[i] >= 0 && seatSides[i] < 2) {
               synchronized(this.app.session) {
                  this.app.session.cells[seatTables[i]].targets[seatSides[i]] = user.index;
                  this.app.session.cells[seatTables[i]].counts[seatSides[i]] = 2;
                  this.app.session.cells[seatTables[i]].levels[seatSides[i]] = kind;
                  if(device != null && device.equals("PC")) {
                     this.app.session.cells[seatTables[i]].flags[seatSides[i]] = true;
                  } else {
                     this.app.session.cells[seatTables[i]].flags[seatSides[i]] = false;
                  }
               }
            }
         }

         if(tableNo >= 0 && tableNo < this.app.tableCount && side >= 0 && side < 2) {
            synchronized(this.app.session) {
               this.app.session.cells[tableNo].targets[side] = user.index;
               this.app.session.cells[tableNo].counts[side] = state;
               this.app.session.cells[tableNo].levels[side] = kind;
               if(device != null && device.equals("PC")) {
                  this.app.session.cells[tableNo].flags[side] = true;
               } else {
                  this.app.session.cells[tableNo].flags[side] = false;
               }
            }
         }

         ListItem page = TT365View.getSelectedPanel();
         // Names are added to the lobby list only after id 16 has set hasEUR. The list is redrawn
         // only when the lobby's seat panel is selected and visible and the lobby is not busy.
         boolean hasEUR = this.session.hasEUR;
         if(hasEUR) {
            try {
               if(this.app.session != null && this.app.session.leftPanelHandler != null) {
                  this.app.session.leftPanelHandler.listData.add(user.title);
                  if(page != null && page == this.app.session.seatPanel && (this.app.session.chatVisible || this.app.session.panelMode == 2) && !this.app.session.isBusy()) {
                     this.app.session.leftPanelHandler.redraw();
                     this.app.session.setDirty(false);
                  }
               }
            } catch (Throwable t) {
               ;
            }
         }

         // The tables list is held locked for the whole scan so it cannot change while entries are
         // updated.
         synchronized(this.app.tables) {
            for(int i = 0; i < this.app.tables.size(); ++i) {
               GameScreen table = (GameScreen)this.app.tables.get(i);
               if(table != null) {
                  // 2: the user sits at or watches this table, 1: only listed in its panel
                  boolean seated = false;
                  int mark = 0;

                  for(int seat = 0; seat < 2; ++seat) {
                     // A seat whose index matches but whose title is empty takes this record, and
                     // the table then gets a full refresh (mark 2). Being a watcher by id string
                     // also gives mark 2.
                     if(table.players[seat].index == user.index && (table.players[seat].title == null || table.players[seat].title.equals(""))) {
                        table.players[seat].title = userName;
                        table.players[seat] = user;
                        seated = true;
                        mark = 2;
                        break;
                     }
                  }

                  if(!seated) {
                     int watcherCount = table.watchers.size();

                     for(int k = 0; k < watcherCount; ++k) {
                        String watcher = (String)table.watchers.get(k);
                        if(watcher != null && watcher.equals(String.valueOf(user.index))) {
                           mark = 2;
                           break;
                        }
                     }
                  }

                  try {
                     // A user who only appears in the table's list gets mark 1, which redraws the
                     // list and chat instead of refreshing the whole table, and only on the
                     // selected panel.
                     if(table.boardView != null && table.boardView.listData.contains(user.title) && mark == 0) {
                        mark = 1;
                     }
                  } catch (Throwable t) {
                     ;
                  }

                  if(mark > 0 && page != null && page == table.currentBoardInfo) {
                     if(mark == 2) {
                        TT365.refresh(table);
                     } else if((table.chatOpen || table.displayMode == 2) && !table.isBusy()) {
                        table.boardView.redraw();
                        table.drawChat();
                     }
                  }
               }
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   /**
    * Decides whether an incoming chat message can be shown now. Each file part is checked against
    * the sender's face cache. If any face is missing, the message is queued and one type-64
    * request per distinct missing name is sent. Otherwise the message is shown at once, or queued
    * behind earlier held messages to keep them in order.
    */
   private void handleChatFiles(byte[] data, short msgNo, boolean zoneChat) {
      System.out.println("tryttchat!");
      int pos = 0;
      int[] used = new int[1];
      if(!zoneChat) {
         short tableId = ByteCodec.decodeShort(data, 0);
         pos = 2;
         this.app.findTable(tableId);
      }

      String sender = ByteCodec.decodeUtf8Prefixed(data, pos, used);
      // Skips the sender name and the 8-byte time, then the part count is read and two more bytes
      // are skipped.
      pos = pos + used[0] + 8;
      short partCount = ByteCodec.decodeShort(data, pos);
      pos = pos + 2 + 2;
      byte[][] parts = new byte[partCount][];

      for(int i = 0; i < partCount; ++i) {
         short partLength = ByteCodec.decodeShort(data, pos);
         pos += 2;
         parts[i] = new byte[partLength];
         System.arraycopy(data, pos, parts[i], 0, partLength);
         pos += partLength;
      }

      com.tt365.util.Packet pending = null;
      boolean asking = false;

      for(int i = 0; i < partCount; ++i) {
         byte[] part = parts[i];
         byte type = part[0];
         // Only file parts are checked; every other part type is passed over.
         if(type != MessageBlock.TYPE_PROFILE && type != MessageBlock.TYPE_COMMAND && type == MessageBlock.TYPE_FILE_ELEMENT) {
            ByteCodec.decodeUtf8Prefixed(part, 3, used);
            int partPos = used[0] + 3;
            String fileName = ByteCodec.decodeUtf8Prefixed(part, partPos, used);
            partPos += used[0];
            // After the name come an 8-byte time and a 4-byte size, the values a cached copy's
            // etag must equal.
            long stamp = ByteCodec.decodeLong(part, partPos);
            int size = ByteCodec.decodeInt(part, partPos + 8);
            File dir = new File(TT365.dirTemp, "" + this.app.getTimestamp(sender));
            // the face is missing unless a cached copy with a matching etag exists
            boolean missing;
            // A face counts as cached only if the directory, the file, its "_" directory and an
            // etag of at least 12 bytes all exist and the stored time and size both match. Any
            // failure while reading leaves it missing.
            if(dir.exists() && dir.isDirectory()) {
               if(!new File(dir, fileName).exists()) {
                  missing = true;
               } else {
                  File metaDir = new File(dir, fileName + "_");
                  if(metaDir.exists() && metaDir.isDirectory()) {
                     File etagFile = new File(metaDir, "etag");
                     if(etagFile.exists() && etagFile.isFile() && etagFile.length() >= 12L) {
                        missing = true;
                        FileInputStream in = null;

                        try {
                           in = new FileInputStream(etagFile);
                           byte[] etag = new byte[12];
                           in.read(etag);
                           long storedStamp = ByteCodec.decodeLong(etag, 0);
                           int storedSize = ByteCodec.decodeInt(etag, 8);
                           if(storedStamp == stamp && storedSize == size) {
                              missing = false;
                           }
                        } catch (Throwable t) {
                           ;
                        }

                        FileUtil.closeQuietly(in);
                     } else {
                        missing = true;
                     }
                  } else {
                     missing = true;
                  }
               }
            } else {
               missing = true;
            }

            // One pending packet is built per message. It holds the whole body, sender, number and
            // zone flag, and collects each missing name once even when several parts share it.
            if(missing) {
               if(pending == null) {
                  pending = new com.tt365.util.Packet();
                  pending.name = sender;
                  pending.data = data;
                  pending.code = msgNo;
                  pending.valid = zoneChat;
               }

               boolean listed = false;

               for(int k = 0; k < pending.items.size(); ++k) {
                  if(((String)pending.items.get(k)).equals(fileName)) {
                     listed = true;
                     break;
                  }
               }

               if(!listed) {
                  pending.items.add(fileName);
               }

               asking = true;
            }
         }
      }

      System.out.println("asking=" + asking);
      if(!asking) {
         // With nothing missing, earlier held messages still take priority: the message is shown
         // only when none are pending and is queued otherwise.
         int waiting = this.app.pendingCount();
         System.out.println("sussz=" + waiting);
         if(waiting <= 0) {
            this.handleChat(data, zoneChat);
         } else {
            com.tt365.util.Packet queued = new com.tt365.util.Packet();
            queued.name = sender;
            queued.data = data;
            queued.code = msgNo;
            queued.valid = zoneChat;
            this.app.queueChat(queued);
         }
      } else {
         // The message is queued before the requests go out.
         this.app.queueChat(pending);

         for(int i = 0; i < pending.items.size(); ++i) {
            String fileName = (String)pending.items.get(i);
            Packet request = new Packet();
            request.type = 64;
            byte[] senderBytes = ByteCodec.encodeUtf8Prefixed(sender);
            byte[] fileBytes = ByteCodec.encodeUtf8Prefixed(fileName);
            byte[] myNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
            // Request payload: the sender's name, the face name and the user's own name, each
            // length-prefixed, which is the order id 64 decodes.
            request.payload = new byte[senderBytes.length + fileBytes.length + myNameBytes.length];
            System.arraycopy(senderBytes, 0, request.payload, 0, senderBytes.length);
            int offset = senderBytes.length + 0;
            System.arraycopy(fileBytes, 0, request.payload, offset, fileBytes.length);
            offset += fileBytes.length;
            System.arraycopy(myNameBytes, 0, request.payload, offset, myNameBytes.length);
            this.app.sendPacket(request);
         }
      }

   }

   /**
    * Compares canonical paths after adding a trailing separator to the base. This keeps a sibling
    * with the same prefix out: for "/a/b", "/a/bc/x" fails while "/a/b/x" passes. Any IOException
    * counts as outside.
    */
   private static boolean isInside(File base, File file) {
      try {
         String basePath = base.getCanonicalPath();
         if(!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
         }

         return file.getCanonicalPath().startsWith(basePath);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Reads a big-endian signed short at offset, or -1 when fewer than two bytes are buffered
    * there. Example: bytes 0x01, 0x2C give 300, and 0xFF, 0xFE give -2.
    */
   private short peekShort(int offset) {
      short value = -1;
      if(this.bufCount >= offset + 2) {
         value = (short)((this.recvBuf[offset + 0] << 8) + (this.recvBuf[offset + 1] & 255));
      }

      return value;
   }

   /**
    * Marks the reader stopped. Only when this reader is still the session's listener does it set
    * contextStep 6 under app.lock and wake waiters on the session. Errors, including a session
    * that is already gone, are ignored.
    */
   private void shutdown() {
      synchronized(this) {
         if(!this.stopped) {
            this.stopped = true;
         }
      }

      try {
         if(this == this.session.listener) {
            synchronized(this.app.lock) {
               this.session.contextStep = 6;
            }

            synchronized(this.session) {
               this.session.notify();
            }
         }
      } catch (Throwable t) {
         ;
      }
   }

   /**
    * Matches a receipt for the user's own message. Kind 17 has its fields at 2 (number), 4 (ack)
    * and 6 (time); kind 19 shifts them by two to 4, 6 and 8. Older queue entries are dropped until
    * one lies in [ack, ack + 10000]. An exact match of the right type is removed and shown;
    * anything else is logged and the walk ends.
    */
   private void handleMsgAck(byte[] body) {
      int pos = 1;
      byte kind = body[0];
      Log.i("KKK", "msgid2=" + kind);
      if(kind == 17 || kind == 19) {
         if(kind == 19) {
            pos = 3;
         }

         ++pos;
         short checkNo = ByteCodec.decodeShort(body, pos);
         int next = pos + 2;
         short ackNo = ByteCodec.decodeShort(body, next);
         long time = ByteCodec.decodeLong(body, next + 2);

         try {
            while(true) {
               Vector queue = this.session.pendingQueue;
               synchronized(queue) {
                  if(this.session.pendingQueue.isEmpty()) {
                     return;
                  }

                  Packet first = (Packet)this.session.pendingQueue.firstElement();
                  Log.i("KKK", "msgi.bkpSendMsgno=" + first.retryCount + ", msgno=" + ackNo);
                  // Example: with ack 7 and queued numbers 5 and 7 of type 17, entry 5 is dropped,
                  // and entry 7 is removed and shown as zone chat.
                  if(first.retryCount >= ackNo && first.retryCount <= ackNo + 10000) {
                     if(first.type == 17 && first.retryCount == ackNo) {
                        this.session.pendingQueue.removeElementAt(0);
                        this.appendMySay(first, time, checkNo, true);
                        if(TT365.soundEnabled) {
                           TT365.playSound(R.raw.bird1);
                        }

                        return;
                     }

                     if(first.type == 19 && first.retryCount == ackNo) {
                        this.session.pendingQueue.removeElementAt(0);
                        this.appendMySay(first, time, checkNo, false);
                        if(TT365.soundEnabled) {
                           TT365.playSound(R.raw.bird1);
                        }

                        return;
                     }

                     System.out.println("error, msgi.id=" + first.type + ", msgi.bkpSendMsgno=" + first.retryCount);
                     return;
                  }

                  this.session.pendingQueue.removeElementAt(0);
               }
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }

   }

   @Override
   public final void run() {
      try {
         while(!this.stopped) {
            AppContext owner = this.app;
            // Room is measured against the current buffer, which processBuffer may just have
            // enlarged. If a full buffer still holds no complete frame, that is an error.
            int room = this.recvBuf.length - this.bufCount;
            if(room <= 0) {
               throw new IOException("buff full, bpos=" + this.bufCount + ", recvBuf.length=" + this.recvBuf.length);
            }

            while(!this.stopped) {
               int read = this.input.read(this.recvBuf, this.bufCount, room);
               if(read < 0) {
                  throw new EOFException("socket close!");
               }

               if(read > 0) {
                  this.bufCount += read;
               }

               if(read > 0) {
                  break;
               }
            }

            // Parsing happens only after at least one new byte has arrived, so an unchanged
            // partial frame is not re-parsed.
            this.processBuffer();
         }
      } catch (Throwable t) {
         System.out.println("PL, ex1=" + t.toString());
         t.printStackTrace();
      }

      System.out.println("====================PL, the end=============");
      this.shutdown();
   }
}
