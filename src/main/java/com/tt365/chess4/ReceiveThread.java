/*
 * Runs the reading side of a game-server connection. run reads socket bytes into recvBuf, and
 * processBuffer repeatedly cuts complete frames off the front and dispatches each one by its first
 * byte. The -128, 51 and 52 control frames are answered or applied in place. Every other frame
 * carries a length and a sequence number, is dropped if already seen, and otherwise updates the
 * shared GameSession, its board, per-table GameSession2 objects or the main view. Chat payloads go
 * through handleFileList, which sends a type 64 request for each missing attached file and parks
 * the chat in the session until those files arrive. Acknowledgements of this client's own chats
 * are replayed into the chat view by handleAck and replayMessage. State shared with other threads
 * lives in ServerConnection: pendingQueue is trimmed under its own lock, retry and step counters
 * change under session.lock, and signalStop wakes waiters on the connection when reading ends.
 */
package com.tt365.chess4;

import android.util.Log;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.GeoUtils;
import com.tt365.Packet;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.BoardView;
import com.tt365.ListItem;
import com.tt365.Book;
import com.tt365.net.ChatManager;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.util.TextStyle;
import com.tt365.util.FontTable;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each instance reads one InputStream; the bytes from index 0 up to bufLen in recvBuf are received
 * data that processBuffer has not yet consumed.
 */
public final class ReceiveThread extends Thread {
  public GameSession session = null;
  public ServerConnection state = null;
  public InputStream input = null;
  /**
   * Ends the read loops in run and the dispatch loop in processBuffer; set by the relogin (27),
   * login-error (4) and exit (123) messages and by signalStop.
   */
  public boolean stopped = false;
  /**
   * Starts at 5120 bytes and is replaced by a larger array in processBuffer when a frame header
   * announces more than fits; nothing in this class shrinks it.
   */
  public byte[] recvBuf = new byte[5120];
  /**
   * Count of valid bytes at the front of recvBuf; run appends after it, and discardBytes shifts
   * consumed bytes out and lowers it.
   */
  public int bufLen = 0;
  /**
   * Set to 1 while an on-look or continue message (22 or 30) replays a table snapshot, and back to
   * 0 once the snapshot has been applied.
   */
  public byte busy = 0;

  /**
   * Only stores the owner session, the connection state and the stream; reading starts when the
   * thread is started.
   */
  public ReceiveThread(GameSession owner, ServerConnection conn,
                       InputStream input) {
    session = owner;
    state = conn;
    this.input = input;
  }

  /**
   * Maps a side index to a label: 0 gives the white-side label, any other value gives the
   * black-side one.
   */
  public static String colorName(int index) {
    return (index == 0 ? "白方" : "黑方");
  }

  /**
   * Parses the decimal string first, so a non-numeric string throws NumberFormatException.
   */
  public static String colorName(String str) {
    return colorName(Integer.parseInt(str));
  }

  /**
   * Consumes as many complete frames as recvBuf holds. Returns when the buffer is empty, when the
   * next frame is still partial, or when stopped is set; leftover partial bytes stay at the front
   * for the next read in run. An exception thrown here, such as for an out-of-range length,
   * propagates to run and ends the thread.
   */
  private void processBuffer() throws Exception {
    while (true) {
      if (bufLen <= 0 || stopped) {
        break;
      }

      byte msgID;
      msgID = recvBuf[0];
      // A lone -128 byte is a complete one-byte frame and is answered at once with a type 127
      // packet.
      if (msgID == -128) {
        discardBytes(1);
        // heartbeat reply
        BoardPanel pkt = new BoardPanel();
        pkt.type = 127;

        session.sendPacket(pkt);
        continue;
      }
      // Frame 52 is three bytes: the id and a big-endian short giving the packet number the server
      // acknowledges. With fewer than three bytes buffered, the loop waits for more.
      if (msgID == 52) {
        if (bufLen < 3) {
          break;
        }
        short ra = peekShort(1);
        discardBytes(3);
        // flowControlSent is reset under the pendingQueue lock, the same lock the trimming loop
        // below takes for each step.
        synchronized (state.pendingQueue) {
          state.flowControlSent = false;
        }

        ServerConnection conn = state;
        try {
          // drop acknowledged packets from the head of the queue; chat packets wait for their own reply
          while (true) {
            synchronized (conn.pendingQueue) {
              if (conn.pendingQueue.isEmpty())
                break;

              // Chat packets (17 and 19) stay at the head until handleAck matches them against
              // their own acknowledgement.
              Packet pkt =
                (Packet) conn.pendingQueue.firstElement();
              if (pkt.type == 17 ||
                  pkt.type == 19) {
                break;
              }

              // The scan stops at the first packet numbered above ra but no more than 10000 above
              // it. For ra = 100, head packets numbered 100, 50 or 20000 are removed, while one
              // numbered 101 ends the scan.
              if (pkt.retryCount > ra && pkt.retryCount <= ra + 10000) {
                break;
              }

              conn.pendingQueue.removeElementAt(0);
            }
          }
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
        continue;
      }
      // Frame 51 is a single byte; the type 52 reply carries state.sessionCode, the last accepted
      // sequence number, as a two-byte short.
      if (msgID == 51) {
        discardBytes(1);

        Packet pkt = new Packet();
        pkt.type = 52;
        pkt.payload = ByteCodec.encodeShort(state.sessionCode);

        session.sendPacket(pkt);
        continue;
      }
      // Every other frame is the id, a two-byte length, a two-byte sequence number and the
      // payload, so a payload of length L spans L + 5 bytes. The length is read once three bytes
      // are present.
      if (3 <= bufLen) {
        int msgLength = peekShort(1);
        // A negative length or one above 204800 is treated as a broken stream and ends the reader
        // through run's catch.
        if (msgLength < 0 || msgLength > 204800) {
          throw new Exception("msgID==MMS.Logined, msgL=" + msgLength);
        }
        // Growing to exactly L + 5 keeps the partial frame in place. For L = 6000 the 5120-byte
        // buffer becomes 6005 bytes, which gives run room to read the rest.
        if (msgLength + 3 + 2 > recvBuf.length) {
          byte[] grown = new byte[msgLength + 3 + 2];
          System.arraycopy(recvBuf, 0, grown, 0, bufLen);
          recvBuf = grown;
        }

        // Only a fully buffered frame is handled; otherwise control falls to the break at the end
        // of the loop, and run reads more bytes.
        if (msgLength + 3 + 2 <= bufLen) {
          short ac = peekShort(3);
          final byte[] bs2 = new byte[msgLength];
          System.arraycopy(recvBuf, 5, bs2, 0, msgLength); //payload

          int st = msgLength + 3 + 2;
          discardBytes(st); //msgID+2+block+2

          // retryCount is zeroed for every complete frame, including duplicates that the next
          // check skips.
          synchronized (session.lock) {
            if (state.retryCount > 0) {
              state.retryCount = 0;
            }
          }

          // Sequence number 1 is always accepted, which lets the numbering restart. Any other
          // number not above the last accepted one is dropped: with sessionCode 40, a frame
          // numbered 38 is skipped while 41 or 1 is handled.
          if (ac != 1 && ac <= state.sessionCode) {
            // already received
            continue;
          }
          // Recorded before dispatch, so a handler that throws still leaves this number marked as
          // received.
          state.sessionCode = ac;

          Log.i("KKK", "=========msgID=" + (int) msgID);
          // Moves (78 and 80) start with the table id. handleMove gets true here, against false
          // for moves replayed from a 22/30 snapshot.
          if (msgID == 78 || msgID == 80) {
            Log.i("KKK", "It is Moved!");
            short gid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(gid);
            if (g != null) {
              g.handleMove(msgID, bs2, true);
            }
            continue;
          }

          // Login reply: table count, own user id, then a one-byte length and that many title
          // bytes decoded with the platform default charset.
          if (msgID == 3) {
            System.out.println("It is Logined!");
            short cnt = ByteCodec.decodeShort(bs2, 0);
            session.tableCount = cnt;

            // The own id also seeds seatId and currentTurn.
            short myID = ByteCodec.decodeShort(bs2, 2);
            session.myUserId = myID;
            session.seatId = session.currentTurn = myID;
            byte nL = bs2[4];
            TT365.currentTitle = new String(bs2, 5, nL);
            // hasLogined is set before the session callbacks run in this order: onLoggedIn, view
            // resume, afterLogin, registration under the server address, then startGame.
            state.hasLogined = true;
            session.onLoggedIn();
            TT365.mainView.resume();

            session.afterLogin();
            TT365.attachSession(session.serverAddress, session);
            TT365.clickState = 0;
            TT365.queueMessage(session.serverAddress);
            session.startGame();
            continue;
          }
          else if (msgID == 34) {
            // Sit-down notice: table id, user id and a seat byte are packed into a short[3] for
            // the board. Message 36 has the same layout with mode 1, and 38 clears the slot.
            short[] bs = new short[3];
            try {
              bs[0] = ByteCodec.decodeShort(bs2, 0); //GameID
              bs[1] = ByteCodec.decodeShort(bs2, 2); //UserID
              bs[2] = bs2[4];
              session.board.setSlot(bs, 0, (byte) 1);
            }
            catch (Throwable throwable) {
              throwable.printStackTrace();
            }
            continue;
          }
          else if (msgID == 36) {
            short[] bs = new short[3];
            try {
              bs[0] = ByteCodec.decodeShort(bs2, 0); //GameID
              bs[1] = ByteCodec.decodeShort(bs2, 2); //UserID
              bs[2] = bs2[4];
              session.board.setSlot(bs, 1, (byte) 1);
            }
            catch (Throwable throwable1) {
            }
            continue;
          }
          else if (msgID == 38) {
            short[] bs = new short[3];
            try {
              bs[0] = ByteCodec.decodeShort(bs2, 0); //GameID
              bs[1] = ByteCodec.decodeShort(bs2, 2); //UserID
              bs[2] = bs2[4];
              session.board.clearSlot(bs);
            }
            catch (Throwable throwable2) {
              throwable2.printStackTrace();
            }
            continue;
          }
          else if (msgID == 63) {
            try {
              System.out.println("It is YaoQinged!");
              // Invitation: table id, inviter id and invitee id. Nothing happens unless the
              // inviter id equals this user's id.
              short gid = ByteCodec.decodeShort(bs2, 0);
              short yaoq = ByteCodec.decodeShort(bs2, 2);
              short byaoq = ByteCodec.decodeShort(bs2, 4);

              if (yaoq == session.myUserId) {
                // While the session is hidden, a type 49 packet is sent at once: a 62 marker byte
                // followed by the three shorts, 7 bytes in all.
                if (!session.visible) {
                  Packet pkt = new Packet();
                  pkt.type = 49;
                  byte[] b0 = ByteCodec.encodeShort(gid);
                  byte[] b1 = ByteCodec.encodeShort(yaoq); //邀请人编号
                  byte[] b2 = ByteCodec.encodeShort(byaoq); //被邀请人编号
                  pkt.payload = new byte[7];
                  pkt.payload[0] = 62;
                  System.arraycopy(b0, 0, pkt.payload, 1, 2);
                  System.arraycopy(b1, 0, pkt.payload, 3, 2);
                  System.arraycopy(b2, 0, pkt.payload, 5, 2);

                  session.sendPacket(pkt);
                }
                else {
                  // Otherwise the three ids are joined by '-', e.g. 12-345-678. The string goes to
                  // a dialog event when the board is the selected listener, or to the board's own
                  // queue otherwise.
                  String strTime = gid + "-" + yaoq + "-" + byaoq;
                  if (TT365View.getSelectedListener() == session.board) {
                    TT365.mainView.postEvent("TT_AskDia2",
                      "DT_YaoQinged:" + session.serverAddress + ":" + strTime);
                  }
                  else {
                    session.board.queueMessage(strTime);
                  }
                }
              }
            }
            catch (Throwable throwable3) {
              throwable3.printStackTrace();
            }
            continue;
          }
          else if (msgID == 39) {
            System.out.println("It is ClearTable!");
            // Clears a whole table on the board by its id; errors from the board are ignored.
            short taid = ByteCodec.decodeShort(bs2, 0);

            try {
              session.board.clearSlot((int) taid);
            }
            catch (Throwable throwable) {
            }

            continue;
          }
          else if (msgID == 15) {
            handlePlayerInfo(bs2);
            continue;
          }
          else if (msgID == 16) {

            Log.i("KKK", "It is EUR! hasEUR=" + state.hasEur);

            try {
              // Once hasEur is set, handlePlayerInfo adds each later player's title to the board's
              // left panel list.
              if (!state.hasEur)
                state.hasEur = true;

              session.board.menuEnabled = false;
              session.board.leftPanelHandler.clampScroll();
              session.board.leftPanelHandler.listData.dirty = true;

              TT365.isCurrentMark((LayoutPanel) session.board);
            }
            catch (Throwable throwable1) {
            }

            continue;
          }
          else if (msgID == 40) {
            Log.i("KKK", "It is Matched!");
            // findGame locates the table from the payload itself; the tune plays only for a table
            // that is not yet handled and has a seat panel.
            GameSession2 g = session.findGame(bs2, false);
            if (g != null) {
              g.markMatched(true);
              if (!g.handled && g.seatPanel)
                TT365.recordEvent(R.raw.tiptoe_thru_the_tulips);
            }
            continue;
          }
          else if (msgID == 24) {
            System.out.println("It is TableOver!");
            // Table over: the short at offset 2 is matched against each seat's index. When no seat
            // matches, pos stays 0 and seat 0 is ended.
            short gid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(gid);
            if (g != null) {
              short loseSeatID = ByteCodec.decodeShort(bs2, 2);
              int pos = 0;
              for (int i = 0; i < g.seats.length; i++) {
                if (loseSeatID == g.seats[i].index) {
                  pos = i;
                  break;
                }
              }

              g.endSeat(pos);
            }
            continue;
          }
          else if (msgID == 48) {
            Log.i("KKK", "It is Agreeed!");

            // A first byte of 62 marks a reply to an invitation. Agreement to one is ignored here,
            // and a refusal is shown by the 50 branch.
            if (bs2[0] != 62) {
              handleAgree(msgID, bs2);
            }
            continue;
          }
          else if (msgID == 50) {
            Log.i("KKK", "It is DisAgreeed!");
            // Refusal of this user's invitation: the refusing user's id sits at offset 3, after
            // the marker byte and the table id.
            if (bs2[0] == 62) {
              short userid = ByteCodec.decodeShort(bs2, 3);
              Book user = session.findPlayer(userid);
              // The dialog names the refusing player by title when the player is known, and shows
              // a generic refusal text otherwise.
              String mess1Bad = user == null ? "您的邀请被拒绝！"
                : "[" + user.title + "]拒绝了您的邀请！";

              TT365.mainView.showDialog(mess1Bad, 0, null);
              continue;
            }
            handleAgree(msgID, bs2);
            continue;
          }
          else if (msgID == 122) {
            System.out.println("It is Stoped!");
            try {
              short gid = ByteCodec.decodeShort(bs2, 0);
              // Stops the table named by the first short; failures are ignored.
              session.stopGame(gid);
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 31) {
            System.out.println("It is Disconnected!");

            try {
              // The disconnect notice only looks up the table and the player; no state changes
              // here.
              short gid = ByteCodec.decodeShort(bs2, 0);
              short uid = ByteCodec.decodeShort(bs2, 2);

              if (session.getGame(gid) != null) {
                session.findPlayer(uid);
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 32) {
            System.out.println("It is Resumed!");
            try {
              short gid = ByteCodec.decodeShort(bs2, 0);
              short uid = ByteCodec.decodeShort(bs2, 2);

              GameSession2 g = session.getGame(gid);
              if (g != null) {
                Book user = session.findPlayer(uid);
                if (user != null) {
                  Object[] items = new Object[4];
                  synchronized (g) {
                    // A seat byte equal to mySeat clears lowerSeatAway, and any other value clears
                    // upperSeatAway. These are the same flags that message 42 sets.
                    if (bs2[4] == g.mySeat) {
                      items[0] = "下家";
                      g.lowerSeatAway = false;
                    }
                    else {
                      items[0] = "上家";
                      g.upperSeatAway = false;
                    }
                  }
                  items[1] = user.title;
                  items[2] = "" + user.score;
                  items[3] = user.note;
                }
              }
            }
            catch (Throwable throwable) {
              throwable.printStackTrace();
            }
            continue;
          }
          else if (msgID == 26) {
            Log.i("KKK", "It is Begined!");

            short gid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(gid);
            if (g != null) {
              // Begin: the whole payload is handed to the table through queueOp as an enabled
              // packet of type 26.
              Packet m = new Packet();
              m.type = 26;
              m.payload = bs2;
              m.enabled = true;
              g.queueOp(m);
            }
            continue;
          }
          else if (msgID == 71) {
            short kID = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(kID);
            if (g != null) {
              // The shorts after the table id update the seats, and element 4 becomes the speed. A
              // 'server:table:ST:1' string then goes to sendDBF, e.g. server + ':7:ST:1'.
              short[] bs = ByteCodec.decodeShorts(bs2, 2);
              g.speed = (byte) bs[4];
              g.updateSeats(bs);

              String cnm = session.serverAddress + ":" + kID +
                ":ST:1";
              TT365View.sendDBF(cnm);
            }

            continue;
          }
          else if (msgID == 83) {
            short sid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(sid);
            if (g != null) {
              // Seat update, then a new round with the turn active.
              g.updateSeats(ByteCodec.decodeShorts(bs2, 2));
              g.resetRound();

              g.setTurnActive(true);
            }

            continue;
          }
          else if (msgID == 46 || msgID == 73) {
            short sid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(sid);
            if (g != null) {
              // The side is byte 2. Only 73 adds a countdown short at offset 3 and uses the code
              // 72 instead of 45 in the string for sendDBF.
              byte side = bs2[2];
              short countdown = 0;
              int carrd = 45;
              if (msgID == 73) {
                carrd = 72;
                side = bs2[2];
                countdown = ByteCodec.decodeShort(bs2, 3);
              }

              // For 73 with table 5, side 1 and countdown 30 the string is server +
              // ':5:AG:72:1:30'. For 46 the countdown stays 0.
              String cnm = session.serverAddress + ":" + g.tableId + ":AG:" + carrd
                + ":" + side + ":" + countdown;
              TT365View.sendDBF(cnm);
            }
            continue;
          }
          else if (msgID == 75) {
            short sid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(sid);
            if (g != null) {
              // Time-out loss: the black label is used when the loser's side byte equals
              // blackSide, and addChat gets 2 minus that side byte.
              String cnm = colorName(bs2[2] == g.blackSide ? 1 : 0);
              g.addChat(2 - bs2[2], "[" + cnm + "]超时被判负！");
            }
            continue;
          }
          else if (msgID == 44) {
            short sid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(sid);
            if (g != null) {
              // Resignation uses the same side-to-label rule and addChat argument as the time-out
              // message 75.
              String cnm = colorName(bs2[2] == g.blackSide ? 1 : 0);
              g.addChat(2 - bs2[2], "[" + cnm + "]认输了！");
            }

            continue;
          }
          else if (msgID == 24) {
            short sid = ByteCodec.decodeShort(bs2, 0);
            GameSession2 g = session.getGame(sid);
            if (g != null) {
              g.endSeat(ByteCodec.decodeShorts(bs2, 2)[0]);
            }
            continue;
          }
          else if (msgID == 22 ||
                   msgID == 30) {
            // busy stays 1 while the snapshot below is applied and is reset after TT365 marks the
            // table.
            busy = 1;
            if (msgID == 22)
              System.out.println("It is OnLooked!");
            else
              System.out.println("It is Continued!");

            GameSession2 g = session.findGame(bs2, true);
            if (g != null) {
              // Scores are the shorts at 7 and 9. Then each side has a minutes short and an
              // extra-seconds short: side 0 at 11 and 13, side 1 at 15 and 17, which leaves p at
              // 19.
              int p = 7;
              for (int i = 0; i < 2; i++) {
                g.scores[i] = ByteCodec.decodeShort(bs2, p);
                p += 2;
              }

              for (int i = 0; i < 2; i++) {
                g.initialMinutes[i] = ByteCodec.decodeShort(bs2, p);
                // Minutes become milliseconds, e.g. 10 minutes gives 600000.
                g.initialMillis[i] = g.initialMinutes[i] * 60 * 1000;

                p += 2;

                g.extraSeconds[i] = ByteCodec.decodeShort(bs2, p);
                g.extraLeft[i] = g.extraSeconds[i];
                p += 2;
              }
              // Both seat clocks start from side 0's initial time.
              g.seatClock[0] = g.seatClock[1] = g.initialMillis[0];

              // Byte 19 switches the clock on, byte 20 is a value sp, and bytes 21 and 22 decide
              // whether sp is applied to seat 0 and seat 1.
              if (bs2[19] == 1)
                g.hasClock = true;
              else
                g.hasClock = false;

              byte sp = bs2[20];
              if (bs2[21] == 1)
                g.setSeatFlag(0, sp);
              if (bs2[22] == 1)
                g.setSeatFlag(1, sp);
              if (bs2.length > 19) {
                // The move count is at 23 and the moves start at 25. Each move is an id byte
                // followed by 16 bytes when the id is 80, else 15, so ids 78 then 80 take
                // 1+15+1+16 = 33 bytes and end at offset 58.
                short msz = ByteCodec.decodeShort(bs2, 23);
                System.out.println("msz=" + (int) msz);

                p = 25;
                for (int i = 0; i < msz; i++) {
                  byte bid = bs2[p++];
                  byte[] stp = null;
                  if (bid == 80) {
                    stp = new byte[16];
                  }
                  else
                    stp = new byte[15];

                  System.out.println("bs.length=" + bs2.length + ", p=" + p);

                  System.arraycopy(bs2, p, stp, 0, stp.length);
                  p += stp.length;

                  if (bid == 78 || bid == 80) {
                    System.out.println("It is Moved!");
                    // Snapshot moves are replayed with false, unlike live moves.
                    g.handleMove(bid, stp, false);
                  }
                }
              }

              TT365.isCurrentMark((LayoutPanel) g);
            }
            busy = 0;
            continue;
          }
          else if (msgID == 41) {
            System.out.println("It is AddObservered!");
            try {
              // Observers are kept by user id as a decimal string, and a user already listed is
              // not added twice.
              short gid = ByteCodec.decodeShort(bs2, 0);
              short uid = ByteCodec.decodeShort(bs2, 2);
              GameSession2 g = session.getGame(gid);
              if (g != null && !g.hasObserver("" + uid)) {
                g.addObserver("" + uid);
                if (g.boardView != null && g.boardView.tableData != null) {
                  Book user = session.findPlayer(uid);
                  if (user != null) {
                    // The columns are a spectator label, the title, the score and the note;
                    // message 42 removes the row by the title in column 1.
                    String[] row = {"旁观", user.title, "" + user.score, user.note};
                    g.boardView.tableData.addRow(row);
                    g.boardView.tableData.sortOrder();
                    ListItem selected = TT365View.getSelectedPanel();
                    // The table view is redrawn only when its panel is the selected one, it has a
                    // pending redraw or is at stage 2, and it is not locked.
                    if (selected != null && selected == g.selectedPanel
                        && (g.pendingRedraw || g.stage == 2) && !g.isLocked()) {
                      g.boardView.redraw();
                      g.refreshPanel();
                    }
                  }
                }
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 42) {
            System.out.println("It is RemoveObservered!");
            try {
              short gid = ByteCodec.decodeShort(bs2, 0);
              short uid = ByteCodec.decodeShort(bs2, 2);
              GameSession2 g = session.getGame(gid);
              if (g != null) {
                g.removeObserver("" + uid);
                try {
                  if (g.boardView != null && g.boardView.tableData != null) {
                    Book user = session.findPlayer(uid);
                    if (user != null) {
                      // Rows are matched by player title in column 1, so an unknown player leaves
                      // the list unchanged.
                      g.boardView.tableData.removeRow(user.title, 1);
                      g.boardView.tableData.sortOrder();
                      ListItem selected = TT365View.getSelectedPanel();
                      if (selected != null && selected == g.selectedPanel
                          && (g.pendingRedraw || g.stage == 2) && !g.isLocked()) {
                        g.boardView.redraw();
                        g.refreshPanel();
                      }
                    }
                  }
                }
                catch (Throwable throwable) {
                }
                // If the leaving user holds one of the two seats, the matching away flag is set:
                // lowerSeatAway when that seat equals mySeat, upperSeatAway otherwise.
                int seat = -1;
                for (int i = 0; i < 2; i++) {
                  if (uid == g.seats[i].index) {
                    seat = i;
                    break;
                  }
                }
                if (seat != -1) {
                  if (seat == g.mySeat) {
                    g.lowerSeatAway = true;
                  }
                  else {
                    g.upperSeatAway = true;
                  }
                  TT365.isCurrentMark((LayoutPanel) g);
                }
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 29) {
            // Title id first, then the title as a prefixed string at offset 2.
            short titleId = ByteCodec.decodeShort(bs2, 0);
            TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(bs2, 2, new int[1]);
            state.titleId = titleId;
            continue;
          }
          else if (msgID == 27) {
            System.out.println("It is RLogin!");
            try {
              // Relogin: stopped ends this reader after the current frame. Under session.lock the
              // connection is flagged for relogin with retryCount 5 and contextStep 6, then one
              // waiter on state is woken.
              stopped = true;
              synchronized (session.lock) {
                state.reloginRequested = true;
                state.retryCount = 5;
                state.contextStep = 6;
              }
              try {
                synchronized (state) {
                  state.notify();
                }
              }
              catch (Throwable throwable) {
              }
            }
            catch (Throwable throwable) {
              continue;
            }
            try {
              // After the wake-up, every known table is marked stale.
              if (session.games != null) {
                for (int i = 0; i < session.games.size(); i++) {
                  GameSession2 g = (GameSession2) session.games.get(i);
                  if (g != null) {
                    g.stale = true;
                  }
                }
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 4) {
            System.out.println("It is ErrLogin!");
            try {
              // The error text is a prefixed string at offset 0; a default login-error text is
              // used when it decodes to null.
              String errMsg = ByteCodec.decodeUtf8Prefixed(bs2, 0, new int[1]);
              if (errMsg == null) {
                errMsg = "登录错误！";
              }
              Log.i("KKK", "errmsg=" + errMsg);
              TT365.mainView.resume();
              TT365.mainView.showDialog(errMsg, 0, null);
            }
            catch (Throwable throwable) {
              throwable.printStackTrace();
            }
            try {
              // Teardown order: stop flags first, then close the connection and drop the
              // reference, then signalStop.
              stopped = true;
              session.exiting = true;
              if (state != null) {
                state.closing = true;
                state.close();
                state = null;
              }
              signalStop();
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 124) {
            System.out.println("It is Status!");
            try {
              // The status text starts at offset 2; empty text shows no dialog.
              String status = ByteCodec.decodeUtf8Prefixed(bs2, 2, new int[1]);
              if (status != null && !status.equals("")) {
                TT365.mainView.showDialog(status, 0, null);
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 123) {
            System.out.println("It is Exited!");
            try {
              // Exit: unlike 27 and 4, the connection is only flagged as closing, not closed,
              // before a waiter on state is woken.
              session.exiting = true;
              stopped = true;
              if (state != null) {
                state.closing = true;
              }
              synchronized (state) {
                state.notify();
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 59) {
            try {
              // The payload is kept on the board as a type 59 packet, with the short at offset 1
              // as lastCellRow, before the main view gets the chat view and a 'TT_NDTSetPass'
              // entry.
              Packet pkt = new Packet();
              pkt.type = 59;
              pkt.payload = bs2;
              session.board.outgoingMessage = pkt;
              session.board.lastCellRow = ByteCodec.decodeShort(bs2, 1);
              TT365.mainView.chatView = session.board;
              TT365.mainView.log("TT_NDTSetPass");
            }
            catch (Throwable throwable) {
              throwable.printStackTrace();
            }
            continue;
          }
          else if (msgID == 125) {
            handleAck(bs2);
            continue;
          }
          else if (msgID == 18) {
            try {
              // Lobby chat (18) is dropped entirely while session.enabled is false; game chat (20)
              // is always passed on. The sound plays only when soundEnabled is set.
              if (session.enabled) {
                handleFileList(bs2, ac, true);
                if (TT365.soundEnabled) {
                  TT365.recordEventSecondary(R.raw.bird1);
                }
              }
            }
            catch (Throwable throwable) {
              throwable.printStackTrace();
            }
            continue;
          }
          else if (msgID == 20) {
            try {
              handleFileList(bs2, ac, false);
              if (TT365.soundEnabled) {
                TT365.recordEventSecondary(R.raw.bird1);
              }
            }
            catch (Throwable throwable) {
            }
            continue;
          }
          else if (msgID == 64) {
            Log.i("KKK", "It is AskZCBQ!");
            // File request: the file name, then the asker name, as prefixed strings. The file is
            // looked up in biaoqsDir, the same directory replayMessage reads this user's own
            // attachments from.
            int[] is = new int[1];
            String fileName = ByteCodec.decodeUtf8Prefixed(bs2, 0, is);
            String asker = ByteCodec.decodeUtf8Prefixed(bs2, is[0], is);
            File file = new File(TT365.biaoqsDir, fileName);
            byte[] askerBytes = ByteCodec.encodeUtf8Prefixed(asker);
            byte[] selfBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
            byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
            // A file that is missing, or whose canonical path leaves biaoqsDir, gets the short
            // reply: asker, a 0 byte, own name, file name.
            if (!file.exists() || !isInside(new File(TT365.biaoqsDir, ""), file)) {
              byte[] reply = new byte[askerBytes.length + 1 + selfBytes.length + nameBytes.length];
              System.arraycopy(askerBytes, 0, reply, 0, askerBytes.length);
              int p = askerBytes.length;
              reply[p] = 0; // file not available
              p++;
              System.arraycopy(selfBytes, 0, reply, p, selfBytes.length);
              System.arraycopy(nameBytes, 0, reply, p + selfBytes.length, nameBytes.length);
              Packet pkt = new Packet();
              pkt.type = 65;
              pkt.payload = reply;
              session.sendPacket(pkt);
              continue;
            }
            long lastModified = file.lastModified();
            int fileLen = (int) file.length();
            // The full reply adds 13 bytes for the flag, an 8-byte last-modified time and a 4-byte
            // length, then the file bytes. A 100-byte file with prefixed strings of 6, 8 and 10
            // bytes makes 137 bytes.
            byte[] reply = new byte[askerBytes.length + 13 + selfBytes.length + nameBytes.length + fileLen];
            System.arraycopy(askerBytes, 0, reply, 0, askerBytes.length);
            int p = askerBytes.length;
            reply[p] = 1; // file follows
            p++;
            System.arraycopy(selfBytes, 0, reply, p, selfBytes.length);
            p += selfBytes.length;
            System.arraycopy(nameBytes, 0, reply, p, nameBytes.length);
            p += nameBytes.length;
            byte[] stampBytes = ByteCodec.encodeLong(lastModified);
            byte[] lenBytes = ByteCodec.encodeInt(fileLen);
            System.arraycopy(stampBytes, 0, reply, p, stampBytes.length);
            p += stampBytes.length;
            System.arraycopy(lenBytes, 0, reply, p, lenBytes.length);
            p += lenBytes.length;
            FileInputStream stream = null;
            boolean readOk = false;
            try {
              stream = new FileInputStream(file);
              // A single read call must fill the whole length; a shorter read counts as failure.
              readOk = stream.read(reply, p, fileLen) == fileLen;
            }
            catch (Throwable throwable) {
            }
            FileUtil.syncAndClose(stream);
            if (!readOk) {
              // On failure the reply is cut back to the short form and its flag byte set to 0,
              // which matches the reply for a missing file.
              reply = java.util.Arrays.copyOf(reply, askerBytes.length + 1 + selfBytes.length + nameBytes.length);
              reply[askerBytes.length] = 0; // file not available
            }
            Packet pkt = new Packet();
            pkt.type = 65;
            pkt.payload = reply;
            session.sendPacket(pkt);
            continue;
          }
          else if (msgID == 65) {
            Log.i("KKK", "It is AskZCBQed!");
            // Reply layout: result byte, sender name, file name, then for result 1 the 8-byte
            // time, the 4-byte size and the file bytes up to the end of the payload.
            byte result = bs2[0];
            int[] is = new int[1];
            String sender = ByteCodec.decodeUtf8Prefixed(bs2, 1, is);
            int p = is[0] + 1;
            String fileName = ByteCodec.decodeUtf8Prefixed(bs2, p, is);
            p += is[0];
            // Results -1 and 0 are reported through onFileUnavailable; results other than these
            // and 1 are ignored.
            if (result == -1 || result == 0) {
              session.onFileUnavailable(sender, this);
              continue;
            }
            if (result == 1) {
              long stamp = ByteCodec.decodeLong(bs2, p);
              p += 8;
              int size = ByteCodec.decodeInt(bs2, p);
              p += 4;
              // Files from a sender go into a folder under dirTemp named by getDirName(sender),
              // the same place handleFileList and handleChatLog look.
              File dir = new File(TT365.dirTemp, "" + session.getDirName(sender));
              if (!dir.exists()) {
                dir.mkdirs();
              }
              File target = new File(dir, fileName);
              File metaDir = new File(dir, fileName + "_");
              // Both the file and its '_' meta folder must resolve inside that folder; a name such
              // as '../x' is reported as unavailable.
              if (!isInside(dir, target) || !isInside(dir, metaDir)) {
                session.onFileUnavailable(sender, this);
                continue;
              }
              if (target.exists()) {
                target.delete();
              }
              target.createNewFile();
              if (!metaDir.exists()) {
                metaDir.mkdir();
              }
              // The etag is created empty before the file is written and filled only afterwards,
              // so an interrupted transfer leaves an etag under 12 bytes, which handleFileList
              // treats as missing.
              File etag = new File(metaDir, "etag");
              if (etag.exists()) {
                etag.delete();
              }
              etag.createNewFile();
              FileOutputStream stream = null;
              boolean written = false;
              try {
                stream = new FileOutputStream(target);
                // The bytes from p to the end of the payload are written as the file content.
                stream.write(bs2, p, bs2.length - p);
                stream.flush();
                written = true;
              }
              catch (Throwable throwable) {
              }
              FileUtil.syncAndClose(stream);
              // A failed write removes both the file and its etag, so the file is fetched again
              // next time it is referenced.
              if (!written) {
                target.delete();
                etag.delete();
                session.onFileUnavailable(sender, this);
                continue;
              }
              // etag: last-modified time (8 bytes) + size (4 bytes)
              FileOutputStream stream1 = null;
              try {
                stream1 = new FileOutputStream(etag);
                stream1.write(ByteCodec.encodeLong(stamp));
                stream1.write(ByteCodec.encodeInt(size));
                stream1.flush();
              }
              catch (Throwable throwable) {
              }
              FileUtil.syncAndClose(stream1);
              // fileReceived runs only after both the content and the etag have been written.
              session.fileReceived(sender, fileName, this);
            }
            continue;
          }
          else {
            // Unknown ids are logged and skipped; their bytes were already discarded, so parsing
            // stays aligned.
            System.out.println("What is this? msgID=" + (int) msgID);
            continue;
          }
        }
      }

      // Reached when fewer than three bytes are buffered or the frame is still partial.
      break;
    }
  }

  /**
   * Shows the answer to an agree/refuse request on a table. bytes[0] is the request kind (70 time
   * setting, 45 draw, 72 take-back, going by the texts below), the table id is at 1 and the
   * answering side at 3. An unknown table id does nothing.
   */
  private void handleAgree(byte msgID, byte[] bytes) {
    String mess2Ask = null;
    short tableid = ByteCodec.decodeShort(bytes, 1);
    GameSession2 g = session.getGame(tableid);
    if (g != null) {
      g.waiting = false;
      byte who = bytes[3];
      short countdown;
      // Only a take-back (72) carries extra data: on agreement a countdown short at 4, and on
      // refusal the refusing side is stored in undoRefusedSide.
      if (bytes[0] == 72) {
        if (msgID == 48) {
          who = bytes[3];
          countdown = ByteCodec.decodeShort(bytes, 4);
        }
        else {
          who = bytes[3];
          g.undoRefusedSide = bytes[3];
          countdown = 0;
        }
      }
      else {
        countdown = 0;
      }
      // The side label is black when who equals blackSide and white otherwise. The verb is agree
      // for 48 and disagree for 50, and the kind appends the object.
      String sColor = "[" + (who == g.blackSide ? "黑方" : "白方") +
        "]";

      if (msgID == 48) {
        mess2Ask = sColor + "同意";
      }
      else {
        mess2Ask = sColor + "不同意";
      }

      if (bytes[0] == 70) {
        mess2Ask += "所设的时间。";
      }
      else if (bytes[0] == 45) {
        mess2Ask += "和棋！";
      }
      else if (bytes[0] == 72) {
        mess2Ask += "悔棋！";
      }

      // Table state changes only on agreement: a take-back applies the countdown and, without a
      // time limit, sets agreed[0]; a draw adds an empty chat line for side 0; a time setting
      // starts a new round with the turn inactive.
      if (msgID == 48) {
        if (bytes[0] == 72) {
          g.applyResult(countdown);

          if (!g.timeLimited) {
            g.agreed[0] = true;
          }
        }
        else if (bytes[0] == 45) {
          g.addChat(0, "");
        }
        else if (bytes[0] == 70) {
          g.resetRound();

          g.setTurnActive(false);
        }
      }
      // The dialog appears for both answers, but only when the table is known.
      TT365.mainView.showDialog(mess2Ask, 0, null);
    }
  }

  /**
   * Redisplays a chat this client sent, once handleAck finds it at the head of pendingQueue.
   * timeStamp comes from the acknowledgement rather than from the stored payload, and mid is the
   * number the acknowledgement carries.
   */
  private void replayMessage(Packet msgi,
                             long timeStamp, short mid, boolean lobby) {
    byte[] bs2 = msgi.payload;
    int msz = 0;
    int[] msgL = new int[1];
    GameSession2 g = null;
    if (!lobby) {
      short gameID = ByteCodec.decodeShort(bs2, 0);
      msz = 2;
      g = session.getGame(gameID);
    }

    // The sender string is followed by one byte more than its prefixed length, then by the short
    // that should equal mid. A mismatch is only printed, and the replay continues.
    String extCh = ByteCodec.decodeUtf8Prefixed(bs2, msz, msgL);
    msz += msgL[0] + 1;

    short tmp2 = ByteCodec.decodeShort(bs2, msz);
    msz += 2;
    if (tmp2 != mid) {
      System.out.println("error!");
    }

    // Block count; the short after it is skipped.
    short cn = ByteCodec.decodeShort(bs2, msz);
    msz += 2;
    // skip the following short
    msz += 2;

    // Each block is a two-byte length then that many bytes, so lengths 5 and 9 take 2+5+2+9 = 18
    // bytes.
    byte[][] bss = new byte[cn][];
    for (int k = 0; k < cn; k++) {
      short len = ByteCodec.decodeShort(bs2, msz);
      msz += 2;

      bss[k] = new byte[len];
      System.arraycopy(bs2, msz, bss[k], 0, len);
      msz += len;
    }

    // Header line: the time in 10-point brown (128,64,0) and the sender name in 12-point dark red
    // (128,0,0), each passed through clampFont; handleChatLog builds the same header.
    TextStyle ts = new TextStyle(ChatLayout.textSize);
    ts.foreColor = new ArgbColor(128, 64, 0);
    ts.fontSize = 10;
    FontTable.clampFont(ts);

    TextInputMessage tip = null;
    if (lobby) {
      tip = new TextInputMessage(session.board.activeLayer,
                                 -1, 1, 0);
    }
    else {
      tip = new TextInputMessage(g.chatLayer,
                                 -1, 1, 0);
    }

    String timeStr = TT365.formatTime(timeStamp, false);
    TextInputMessage.appendText(tip, timeStr + "  ", ts);
    tip.lastTime = timeStamp;

    ts = new TextStyle(ChatLayout.textSize);
    ts.foreColor = new ArgbColor(128, 0, 0);
    ts.fontSize = 12;
    FontTable.clampFont(ts);

    TextInputMessage.appendText(tip, extCh + ": ", ts);
    // startTime takes the sender's folder name from getDirName, and text keeps the raw sender
    // name.
    tip.startTime = session.getDirName(extCh);
    tip.text = extCh;

    if (lobby) {
      session.board.activeLayer.insertElement(tip, false);
    }
    else if (g != null) {
      g.chatLayer.insertElement(tip, false);
    }

    for (int i = 0; i < cn; i++) {
      byte[] data2 = bss[i];

      // Blocks are decoded by hand here, while handleChatLog uses MessageBlock.parse. Layout: type
      // byte, font name, size short, bold, italic and underline bytes, foreground and background
      // ints, ascent short, then the text.
      if (data2[0] == MessageBlock.TYPE_PROFILE) {
        ts = new TextStyle(ChatLayout.textSize);

        ts.fontName = ByteCodec.decodeUtf8Prefixed(data2, 1, msgL);
        int p = msgL[0] + 1;

        ts.fontSize = ByteCodec.decodeShort(data2, p);
        p += 2;

        ts.bold = (data2[p]);
        p += 1;
        ts.italic = (data2[p]);
        p += 1;
        ts.underline = (data2[p]);
        p += 1;

        int a1 = ByteCodec.decodeInt(data2, p);
        p += 4;
        int b1 = ByteCodec.decodeInt(data2, p);
        p += 4;

        ts.ascentOffset = ByteCodec.decodeShort(data2, p);
        p += 2;

        ts.foreColor = new ArgbColor(a1, false);
        ts.backColor = new ArgbColor(b1, false);

        String ax = ByteCodec.decodeUtf8Prefixed(data2, p, msgL);
        FontTable.clampFont(ts);

        if (lobby) {
          session.board.activeLayer.appendText(ax, ts, false);
        }
        else if (g != null) {
          g.chatLayer.appendText(ax, ts, false);
        }
      }
      else if (data2[0] == MessageBlock.TYPE_LINK) {
        // Link blocks use the same style layout as profile blocks, but the text becomes a measured
        // LinkItem instead of appended text.
        ts = new TextStyle(ChatLayout.textSize);
        int p = 1;
        ts.fontName = ByteCodec.decodeUtf8Prefixed(data2, p, msgL);
        p += msgL[0];

        ts.fontSize = ByteCodec.decodeShort(data2, p);
        p += 2;

        ts.bold = (data2[p]);
        p += 1;
        ts.italic = (data2[p]);
        p += 1;
        ts.underline = (data2[p]);
        p += 1;

        int a1 = ByteCodec.decodeInt(data2, p);
        p += 4;
        int b1 = ByteCodec.decodeInt(data2, p);
        p += 4;

        ts.ascentOffset = ByteCodec.decodeShort(data2, p);
        p += 2;
        ts.foreColor = new ArgbColor(a1, false);
        ts.backColor = new ArgbColor(b1, false);

        String ax = ByteCodec.decodeUtf8Prefixed(data2, p, msgL);
        FontTable.clampFont(ts);

        LinkPacket mmt_link = new LinkPacket();
        mmt_link.label = ax;
        mmt_link.info = ts;

        LinkItem softLi = null;
        if (lobby) {
          softLi = new LinkItem(mmt_link, session.board.activeLayer, 0);
          softLi.bounds = softLi.measure();
          session.board.activeLayer.insertElement(softLi, false);
        }
        else if (g != null) {
          softLi = new LinkItem(mmt_link, g.chatLayer, 0);
          softLi.bounds = softLi.measure();
          g.chatLayer.insertElement(softLi, false);
        }
      }
      else if (data2[0] == MessageBlock.TYPE_CONTACT) {
        ts = new TextStyle(ChatLayout.textSize);

        ts.fontName = ByteCodec.decodeUtf8Prefixed(data2, 1, msgL);
        int p = msgL[0] + 1;

        ts.fontSize = ByteCodec.decodeShort(data2, p);
        p += 2;

        ts.bold = (data2[p]);
        p += 1;
        ts.italic = (data2[p]);
        p += 1;
        ts.underline = (data2[p]);
        p += 1;

        int a1 = ByteCodec.decodeInt(data2, p);
        p += 4;
        int b1 = ByteCodec.decodeInt(data2, p);
        p += 4;

        ts.ascentOffset = ByteCodec.decodeShort(data2, p);
        p += 2;

        ts.foreColor = new ArgbColor(a1, false);
        ts.backColor = new ArgbColor(b1, false);

        String ax = ByteCodec.decodeUtf8Prefixed(data2, p, msgL);

        FontTable.clampFont(ts);

        ContactPacket cti = new ContactPacket();
        cti.label = ax;
        cti.info = ts;

        CallItem softCi = null;
        if (lobby) {
          softCi = new CallItem(cti, session.board.activeLayer, 0);
          softCi.bounds = softCi.measure();

          session.board.activeLayer.insertElement(softCi, false);
        }
        else if (g != null) {
          softCi = new CallItem(cti, g.chatLayer, 0);
          softCi.bounds = softCi.measure();
          g.chatLayer.insertElement(softCi, false);
        }

      }
      else if (data2[0] == MessageBlock.TYPE_COMMAND) {
        // Command block: the string at 3 is skipped, and the short after it selects the command.
        // The shared emoticon image is loaded on first use and attached.
        ByteCodec.decodeUtf8Prefixed(data2, 3, msgL);
        short cmdType = ByteCodec.decodeShort(data2, msgL[0] + 3);

        CommandPacket ci = new CommandPacket(cmdType);
        if (ChatManager.emoticonImage == null)
          ChatManager.loadEmoticonImage();

        ci.attachment = ChatManager.emoticonImage;
        ci.priority = ci.channel = ChatLayout.lineHeight;

        if (lobby)
          session.board.activeLayer.insertElement(ci, false);
        else if (g != null)
          g.chatLayer.insertElement(ci, false);
      }
      else if (data2[0] == MessageBlock.TYPE_FILE_ELEMENT) {
        ByteCodec.decodeUtf8Prefixed(data2, 3, msgL);
        String name = ByteCodec.decodeUtf8Prefixed(data2, msgL[0] + 3, msgL);

        // This user's own attachments are read from biaoqsDir, not from the per-sender folders
        // under dirTemp.
        File f = new File(TT365.biaoqsDir, name);

        FileElement fe = new FileElement();
        FrameCursor fc = FrameCursor.load(f);
        fe.header = fc;
        fe.widthHint = fc.frames.width;
        fe.heightHint = fc.frames.height;

        if (lobby)
          session.board.activeLayer.insertElement(fe, false);
        else if (g != null)
          g.chatLayer.insertElement(fe, false);

      }
      else if (data2[0] == MessageBlock.TYPE_IMAGE) {
        // Image and file blocks are only logged.
        System.out.println("It is IMG!");
      }
      else if (data2[0] == MessageBlock.TYPE_FILE) {
        System.out.println("It is FILE!");
      }
    }

    // An empty PlainMessage closes the entry. Scrolling and a repaint are then always requested,
    // unlike handleChatLog, which honours scrollDisabled and the enabled and showChat flags.
    PlainMessage msg = new PlainMessage();

    if (lobby) {
      session.board.activeLayer.insertElement(msg, false);
      session.board.activeLayer.scrollDirty = true;

      session.board.setDirty(false);
    }
    else if (g != null) {
      g.chatLayer.insertElement(msg, false);
      g.chatLayer.scrollDirty = true;

      g.updateTimer(false);
    }
  }

  /**
   * Decodes one player record, stores it in the session, writes the player into the board cells
   * for each table and seat it holds, and refreshes each table view or list that shows the player.
   * Any exception abandons the rest of the record.
   */
  private void handlePlayerInfo(byte[] bs) {
    try {
      int[] tmp = new int[1];
      int p = 0;
      // Layout: user name, 8-byte creation time, address string, nickname, then three ints: an id,
      // wins and losses.
      String un = ByteCodec.decodeUtf8Prefixed(bs, p, tmp);
      p += tmp[0];

      long createDate = ByteCodec.decodeLong(bs, p);
      p += 8;

      String ip = ByteCodec.decodeUtf8Prefixed(bs, p, tmp);
      p += tmp[0];

      String nn = ByteCodec.decodeUtf8Prefixed(bs, p, tmp);
      p += tmp[0];

      int aid = ByteCodec.decodeInt(bs, p);
      p += 4;
      int scoreWin = ByteCodec.decodeInt(bs, p);
      p += 4;
      int lostAmount = ByteCodec.decodeInt(bs, p);
      p += 4;

      // Win rate is wins*100/(wins+losses), e.g. 30 and 10 give 75. With no losses, or no games at
      // all, it stays 100.
      byte wr = 100;
      int tpz = scoreWin + lostAmount;
      if (tpz > 0 && lostAmount != 0)
        wr = (byte) (scoreWin * 100 / tpz);

      Book player = new Book(un, ip, nn, aid,
                                 scoreWin, lostAmount, wr);
      player.timestamp = createDate;

      // Player index, then a count n, n table-id shorts and n seat bytes for the tables the player
      // sits at.
      player.index = ByteCodec.decodeShort(bs, p);
      p += 2;
      short gcols = ByteCodec.decodeShort(bs, p);
      p += 2;

      short[] gaids = new short[gcols];
      byte[] gicols = new byte[gcols];
      if (gcols > 0) {
        for (int i = 0; i < gaids.length; i++) {
          gaids[i] = ByteCodec.decodeShort(bs, p);
          p += 2;
        }

        System.arraycopy(bs, p, gicols, 0, gcols);
        p += gcols;
      }
      // A second list of table-id shorts, each passed to Book.addMark.
      short mych = ByteCodec.decodeShort(bs, p);
      p += 2;
      short[] myaids = new short[mych];

      for (int i = 0; i < myaids.length; i++) {
        myaids[i] = ByteCodec.decodeShort(bs, p);
        p += 2;
      }

      // The current table chID with seat sid1 and a count sid2, then two level bytes. chID is used
      // only when it is not negative.
      short chID = ByteCodec.decodeShort(bs, p);
      p += 2;
      byte sid1 = bs[p];
      p += 1;
      byte sid2 = bs[p];
      p += 1;

      byte vLev = bs[p];
      p += 1;

      byte dLev = bs[p];
      p += 1;

      // A vLev of 0 or 3 becomes status 2; values 1 and 2 are kept.
      player.status = vLev;
      if (player.status <= 0 || player.status > 2)
        player.status = 2;

      player.playing = dLev;

      // Latitude and longitude are each a one-byte length and that many bytes decoded with the
      // default charset; empty values become '-1.0'.
      int slen = bs[p];
      p += 1;
      player.latitude = new String(bs, p, slen);
      p += slen;

      slen = bs[p];
      player.longitude = new String(bs, p + 1, slen);

      if (player.latitude == null || player.latitude.equals(""))
        player.latitude = "-1.0";
      if (player.longitude == null || player.longitude.equals(""))
        player.longitude = "-1.0";

      if (chID >= 0) {
        Book.addPage(player, chID, sid1);
      }

      int q;
      for (q = 0; q < gaids.length; q++)
        Book.addPage(player, gaids[q], gicols[q]);
      for (q = 0; q < myaids.length; q++)
        Book.addMark(player, myaids[q]);

      // The distance is -1 when this device's position is negative or either of the player's
      // coordinate strings starts with '-', and 0 for the user's own name. Otherwise GeoUtils
      // gives metres, and a negative or failed result becomes -1.
      if (TT365.latitude < 0.0 || TT365.longitude < 0.0
          || player.latitude.startsWith("-") || player.longitude.startsWith("-")) {
        player.distance = -1;
      }
      else if (un.equals(TT365.currentName)) {
        player.distance = 0;
      }
      else {
        try {
          double log2 = Double.parseDouble(player.latitude);
          double log1 = Double.parseDouble(player.longitude);
          int near = GeoUtils.distanceMeters(TT365.latitude,
                  TT365.longitude, log2, log1);
          player.distance = near < 0 ? -1 : near;
        }
        catch (Throwable t) {
          t.printStackTrace();
          player.distance = -1;
        }
      }

      session.addPlayer(player);

      BoardView v = session.board;
      if (v == null)
        return;

      // Only table ids in 0..tableCount-1 and seats 0 or 1 are written. Listed tables get count 2,
      // while the current table below takes sid2, and the flag is true only for the address string
      // 'PC'.
      for (int i = 0; i < gaids.length; i++) {
        if (gaids[i] >= 0 && gaids[i] < session.tableCount &&
            gicols[i] >= 0 && gicols[i] < 2) {
          synchronized (session.board) {
            session.board.cells[gaids[i]].targets[gicols[i]] = player.index;
            session.board.cells[gaids[i]].counts[gicols[i]] = 2;
            session.board.cells[gaids[i]].levels[gicols[i]] = vLev;
            if (ip != null && ip.equals("PC"))
              session.board.cells[gaids[i]].flags[gicols[i]] = true;
            else
              session.board.cells[gaids[i]].flags[gicols[i]] = false;
          }
        }
      }

      // The current table uses the same range checks but takes its count from sid2.
      if (chID >= 0 && chID < session.tableCount && sid1 >= 0 && sid1 < 2) {
        synchronized (session.board) {
          session.board.cells[chID].targets[sid1] = player.index;
          session.board.cells[chID].counts[sid1] = sid2;
          session.board.cells[chID].levels[sid1] = vLev;
          if (ip != null && ip.equals("PC"))
            session.board.cells[chID].flags[sid1] = true;
          else
            session.board.cells[chID].flags[sid1] = false;
        }
      }

      ListItem selected = TT365View.getSelectedPanel();
      // After message 16 has been seen, the player's title is added to the left list, which is
      // redrawn only under the same selected-panel, visibility and busy conditions used for
      // tables.
      boolean hasEur = state.hasEur;
      if (hasEur) {
        try {
          if (session.board != null && session.board.leftPanelHandler != null) {
            session.board.leftPanelHandler.listData.add(player.title);
            if (selected != null && selected == session.board.seatPanel
                && (session.board.chatVisible || session.board.panelMode == 2)
                && !session.board.isBusy()) {
              session.board.leftPanelHandler.redraw();
              session.board.setDirty(false);
            }
          }
        }
        catch (Throwable throwable) {
        }
      }

      synchronized (session.games) {
        for (int j = 0; j < session.games.size(); j++) {
          GameSession2 g = (GameSession2) session.games.get(j);
          if (g != null) {
            boolean found = false;
            // 2: seat or observer of this game, 1: only listed in its panel
            int savedBits = 0;

            // A seat whose index matches and whose title is empty is filled with this player,
            // replacing the seat object.
            for (int i = 0; i < 2; i++) {
              if (g.seats[i].index == player.index && (g.seats[i].title == null ||
                  g.seats[i].title.equals(""))) {
                g.seats[i].title = un;
                g.seats[i] = player;

                found = true;
                savedBits = 2;

                break;
              }
            }
            if (!found) {
              int size = g.observerNames.size();
              for (int i = 0; i < size; i++) {
                String id22 = (String) g.observerNames.get(i);
                if (id22 != null && id22.equals("" + player.index)) {
                  savedBits = 2;

                  break;
                }
              }
            }

            try {
              if (g.boardView != null && g.boardView.listData.contains(player.title)
                  && savedBits == 0) {
                savedBits = 1;
              }
            }
            catch (Throwable throwable1) {
            }

            // Seat holders and observers (2) mark the whole table; players only listed in its
            // panel (1) just redraw the panel, under the usual selected, pending-redraw and lock
            // conditions.
            if (savedBits > 0 && selected != null &&
                selected == g.selectedPanel) {
              if (savedBits == 2) {
                TT365.isCurrentMark((LayoutPanel) g);
              }
              else if ((g.pendingRedraw || g.stage == 2) && !g.isLocked()) {
                g.boardView.redraw();
                g.refreshPanel();
              }
            }
          }
        }
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Decides whether an incoming chat can be shown now. It reads each file-element block and
   * compares it with a cached copy's etag, then displays the chat, queues it behind earlier
   * pending chats, or queues it and requests each missing file with a type 64 packet.
   */
  private void handleFileList(byte[] bs, short msgNo, boolean lobby) {
    int[] msgL = new int[1];
    int msz = 0;
    if (!lobby) {
      short gID = ByteCodec.decodeShort(bs, 0);
      msz = 2;
      session.getGame(gID);
    }

    String extCh = ByteCodec.decodeUtf8Prefixed(bs, msz, msgL);
    // After the sender string, 8 bytes of timestamp are skipped, then come the block count and two
    // further skipped bytes.
    int msz2 = msz + msgL[0] + 8;

    short cn = ByteCodec.decodeShort(bs, msz2);
    msz2 += 2 + 2;

    byte[][] bss = new byte[cn][];

    for (int k = 0; k < cn; k++) {
      short len = ByteCodec.decodeShort(bs, msz2);
      msz2 += 2;

      bss[k] = new byte[len];
      System.arraycopy(bs, msz2, bss[k], 0, len);
      msz2 += len;
    }

    boolean needChatlogToStroit = false;
    com.tt365.util.Packet pp1 = null;
    for (int i = 0; i < cn; i++) {
      byte[] data2 = bss[i];
      // The condition as a whole reduces to the block being a file element.
      if (data2[0] != MessageBlock.TYPE_PROFILE && data2[0] != MessageBlock.TYPE_COMMAND
          && data2[0] == MessageBlock.TYPE_FILE_ELEMENT) {
        // File element: the string at 3 is skipped, then come the file name, an 8-byte time and a
        // 4-byte size.
        ByteCodec.decodeUtf8Prefixed(data2, 3, msgL);
        int stx = msgL[0] + 3;

        String fn = ByteCodec.decodeUtf8Prefixed(data2, stx, msgL);
        stx += msgL[0];

        long lmdt = ByteCodec.decodeLong(data2, stx);

        int fsz = ByteCodec.decodeInt(data2, stx + 8);

        File tdir = new File(TT365.dirTemp, "" + session.getDirName(extCh));
        // fetch unless a local copy with a matching etag exists
        boolean missing = true;

        // A cached file counts only if it exists and its '_' folder holds an etag of at least 12
        // bytes whose time and size both equal the block's, as written by message 65.
        if (tdir.exists() && tdir.isDirectory() && new File(tdir, fn).exists()) {
          File f1 = new File(tdir, fn + "_");
          if (f1.exists() && f1.isDirectory()) {
            File f3 = new File(f1, "etag");
            if (f3.exists() && f3.isFile() && f3.length() >= 12L) {
              FileInputStream inp = null;

              try {
                inp = new FileInputStream(f3);
                byte buff[] = new byte[12]; //8+4

                inp.read(buff);
                long lmd = ByteCodec.decodeLong(buff, 0);
                int fsz2 = ByteCodec.decodeInt(buff, 8);

                if (lmd == lmdt && fsz2 == fsz) {
                  missing = false;
                }
              }
              catch (Throwable ex) {
              }
              FileUtil.syncAndClose(inp);
            }
          }
        }

        if (missing) {
          // All missing names of one chat share one pending entry holding the sender, the full
          // payload, its number and the lobby flag; a name listed twice is requested once.
          if (pp1 == null) {
            pp1 = new com.tt365.util.Packet();

            pp1.name = extCh;
            pp1.data = bs;
            pp1.code = msgNo;

            pp1.valid = lobby;
          }

          boolean filenmExisted = false;
          for (int j = 0; j < pp1.items.size(); j++) {
            String fntmp = (String) pp1.items.get(j);
            if (fntmp.equals(fn)) {
              filenmExisted = true;
              break;
            }
          }

          if (!filenmExisted)
            pp1.items.add(fn);

          needChatlogToStroit = true;
        }
      }
    }

    // With nothing missing, the chat is shown at once only when no other chat is waiting for
    // files.
    if (!needChatlogToStroit) {
      // keep order: queue behind chats still waiting for files
      if (session.pendingFileCount() <= 0)
        handleChatLog(bs, lobby);
      else {
        com.tt365.util.Packet pp = new com.tt365.util.Packet();
        pp.name = extCh;
        pp.data = bs;
        pp.code = msgNo;

        pp.valid = lobby;
        session.addPendingChat(pp);
      }
    }
    else {
      // Each request payload is the sender name, the file name and this user's own name as
      // prefixed strings; one packet goes out per missing name.
      session.addPendingChat(pp1);

      for (int j = 0; j < pp1.items.size(); j++) {
        String fntmp = (String) pp1.items.get(j);

        Packet pp = new Packet();
        pp.type = 64;

        byte[] stamp = ByteCodec.encodeUtf8Prefixed(extCh);
        byte[] fn = ByteCodec.encodeUtf8Prefixed(fntmp);
        byte[] selfName =
          ByteCodec.encodeUtf8Prefixed(TT365.currentName);

        pp.payload = new byte[
          stamp.length + fn.length + selfName.length];
        System.arraycopy(stamp, 0, pp.payload, 0, stamp.length);
        System.arraycopy(fn, 0, pp.payload, 0 + stamp.length,
                         fn.length);
        System.arraycopy(selfName, 0,
                         pp.payload, 0 + stamp.length + fn.length,
                         selfName.length);

        session.sendPacket(pp);
      }
    }

  }

  /**
   * Handles the server's acknowledgement of this client's own chat. Byte 0 is the original type,
   * 17 for lobby or 19 for a table; the message number ac and the sent packet's number rochats
   * follow, with the timestamp after them.
   */
  private void handleAck(byte[] bs) {
    int off = 1;
    byte mid2 = bs[0];
    if (mid2 == 17 ||
        mid2 == 19)
    {
      // The fields start at offset 2 for type 17 and at offset 4 for type 19.
      if (mid2 == 19)
        off = 3;
      off++;

      short ac = ByteCodec.decodeShort(bs, off);
      off += 2;
      short rochats = ByteCodec.decodeShort(bs, off);
      long timeStamp = ByteCodec.decodeLong(bs, off + 2);

      try {
        while (true) {
          synchronized (state.pendingQueue) {
            if (state.pendingQueue.isEmpty())
              return;
            Packet msgi = (Packet) state.
              pendingQueue.firstElement();
            // Head packets numbered outside rochats..rochats+10000 are removed. The first packet
            // inside that window must be the acknowledged chat itself, which is replayed and left
            // in the queue; any other packet there only logs an error.
            if (msgi.retryCount >= rochats &&
                msgi.retryCount <= rochats + 10000) {
              if (msgi.type == 17 &&
                  msgi.retryCount == rochats) {
                // replayMessage runs while the pendingQueue lock is held.
                replayMessage(msgi, timeStamp, ac, true);
                if (TT365.soundEnabled)
                  TT365.recordEventSecondary(R.raw.bird1);

                return;
              }
              if (msgi.type == 19 &&
                  msgi.retryCount == rochats) {
                replayMessage(msgi, timeStamp, ac, false);
                if (TT365.soundEnabled)
                  TT365.recordEventSecondary(R.raw.bird1);

                return;
              }
              System.out.println("error, msgi.id=" + (int) msgi.type +
                                 ", msgi.bkpSendMsgno=" + msgi.retryCount);

              return;
            }
            state.pendingQueue.removeElementAt(0);
          }
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

  }

  /**
   * Compares canonical paths with a trailing separator added to the base, so with base /d the file
   * /d/a passes but /dx/a does not. An IOException from resolving a path propagates.
   */
  private static boolean isInside(File base, File f) throws IOException {
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    return f.getCanonicalPath().startsWith(basePath);
  }

  /**
   * Drops the first st bytes and shifts the rest to index 0. An st of 0, a negative st or one
   * larger than recvBuf does nothing, and an st above bufLen throws.
   */
  private void discardBytes(int st) throws Exception {
    if (st > 0 && st <= recvBuf.length) {
      if (bufLen < st)
        throw new Exception("bpos<st");
      bufLen -= st;
      System.arraycopy(recvBuf, st, recvBuf, 0, bufLen);
    }
  }

  /**
   * Reads a big-endian short at i, e.g. bytes 0x01 0x2C give 300; returns -1 when those two bytes
   * are not buffered yet.
   */
  private short peekShort(int i) {
    if (bufLen >= i + 2)
      return (short) ((recvBuf[i] << 8) + (recvBuf[i + 1] & 0xff));
    return -1;
  }

  /**
   * Displays a received chat whose files are all present. Payload: optional table id, sender
   * string, 8-byte timestamp, block count, two skipped bytes, then length-prefixed blocks decoded
   * by MessageBlock.parse.
   */
  public final void handleChatLog(byte[] bs2, boolean lobby) {
    int msz = 0;
    GameSession2 g = null;
    if (!lobby) {
      short gID = ByteCodec.decodeShort(bs2, 0);
      g = session.getGame(gID);
      msz = 2;
    }

    int[] msgL = new int[1];
    String extCh = ByteCodec.decodeUtf8Prefixed(bs2, msz, msgL);
    msz += msgL[0];

    long timeStamp = ByteCodec.decodeLong(bs2, msz);
    msz += 8;

    short cn = ByteCodec.decodeShort(bs2, msz);
    msz += 2;
    // skip the following short
    msz += 2;

    byte[][] bss = new byte[cn][];
    for (int k = 0; k < cn; k++) {
      short len = ByteCodec.decodeShort(bs2, msz);
      msz += 2;

      bss[k] = new byte[len];
      System.arraycopy(bs2, msz, bss[k], 0, len);
      msz += len;
    }

    TextStyle ts = new TextStyle(ChatLayout.textSize);
    ts.foreColor = new ArgbColor(128, 64, 0);
    ts.fontSize = 10;
    FontTable.clampFont(ts);

    TextInputMessage tip = null;
    if (lobby) {
      tip = new TextInputMessage(session.board.activeLayer,
                                 -1, 1, 0);
    }
    else {
      tip = new TextInputMessage(g.chatLayer,
                                 -1, 1, 0);
    }

    String timeStr = TT365.formatTime(timeStamp, false);
    TextInputMessage.appendText(tip, timeStr + "  ", ts);
    tip.lastTime = timeStamp;

    ts = new TextStyle(ChatLayout.textSize);
    ts.foreColor = new ArgbColor(128, 0, 0);
    ts.fontSize = 12;
    FontTable.clampFont(ts);

    TextInputMessage.appendText(tip, extCh + ": ", ts);
    tip.startTime = session.getDirName(extCh);
    tip.text = extCh;

    if (lobby) {
      session.board.activeLayer.insertElement(tip, false);
    }
    else if (g != null) {
      g.chatLayer.insertElement(tip, false);
    }

    for (int i = 0; i < cn; i++) {
      byte[] data2 = bss[i];
      // Each block is parsed into a typed MessageBlock, and its kind picks the cast and the
      // element added below.
      MessageBlock m1 = MessageBlock.parse(data2);

      if (m1.kind == MessageBlock.TYPE_PROFILE) {
        ProfilePacket pi = (ProfilePacket) m1;

        if (lobby) {
          session.board.activeLayer.appendText(pi.nickname,
            pi.profile, false);
        }
        else if (g != null) {
          g.chatLayer.appendText(pi.nickname, pi.profile, false);
        }
      }
      else if (m1.kind == MessageBlock.TYPE_LINK) {
        LinkPacket mmt_link = (LinkPacket) m1;
        LinkItem softLi = null;
        if (lobby) {
          softLi = new LinkItem(mmt_link, session.board.activeLayer, 0);
          softLi.bounds = softLi.measure();
          session.board.activeLayer.insertElement(softLi, false);
        }
        else if (g != null) {
          softLi = new LinkItem(mmt_link, g.chatLayer, 0);
          softLi.bounds = softLi.measure();
          g.chatLayer.insertElement(softLi, false);
        }

      }
      else if (m1.kind == MessageBlock.TYPE_CONTACT) {
        ContactPacket cti = (ContactPacket) m1;
        CallItem softCi = null;
        if (lobby) {
          softCi = new CallItem(cti, session.board.activeLayer, 0);
          softCi.bounds = softCi.measure();

          session.board.activeLayer.insertElement(softCi, false);
        }
        else if (g != null) {
          softCi = new CallItem(cti, g.chatLayer, 0);
          softCi.bounds = softCi.measure();
          g.chatLayer.insertElement(softCi, false);
        }
      }
      else if (m1.kind == MessageBlock.TYPE_COMMAND) {
        CommandPacket ci = (CommandPacket) m1;
        if (ChatManager.emoticonImage == null)
          ChatManager.loadEmoticonImage();

        ci.attachment = ChatManager.emoticonImage;
        ci.priority = ci.channel = ChatLayout.lineHeight;
        if (lobby)
          session.board.activeLayer.insertElement(ci, false);
        else if (g != null)
          g.chatLayer.insertElement(ci, false);
      }
      else if (m1.kind == MessageBlock.TYPE_FILE_ELEMENT) {
        FileElement fe = (FileElement) m1;

        // File elements are loaded from the sender's folder under dirTemp, where message 65 stores
        // fetched files.
        File tdir = new File(TT365.dirTemp, "" + session.getDirName(extCh));
        FrameCursor fc = FrameCursor.load(new File(tdir, fe.fileName));
        fe.header = fc;

        fe.widthHint = fc.frames.width;
        fe.heightHint = fc.frames.height;
        if (lobby)
          session.board.activeLayer.insertElement(fe, false);
        else if (g != null)
          g.chatLayer.insertElement(fe, false);
      }
      else if (m1.kind == MessageBlock.TYPE_IMAGE) {
        System.out.println("It is IMG!");
      }
      else if (m1.kind == MessageBlock.TYPE_FILE) {
        System.out.println("It is FILE!");
      }
    }

    PlainMessage msg = new PlainMessage();
    if (lobby) {
      session.board.activeLayer.insertElement(msg, false);

      // Scrolling is requested only when the layer allows it, and a repaint only when the session
      // or the table chat is enabled.
      if (!session.board.activeLayer.scrollDisabled)
        session.board.activeLayer.scrollDirty = true;

      if (session.enabled)
        session.board.setDirty(false);
    }
    else if (g != null) {
      g.chatLayer.insertElement(msg, false);

      if (!g.chatLayer.scrollDisabled)
        g.chatLayer.scrollDirty = true;

      if (g.showChat)
        g.updateTimer(false);
    }
  }

  /**
   * Reads into the free tail of recvBuf, looping on zero-byte reads, then hands the buffer to
   * processBuffer. End of stream, a full buffer or any exception from dispatch ends the loop, and
   * signalStop runs afterwards in every case.
   */
  @Override
  public final void run() {
    try {
      while (!stopped) {
        int off = recvBuf.length - bufLen;
        // Free space is recomputed on each pass; no free space ends the reader with an
        // IOException.
        if (off <= 0) {
          throw new
            IOException("buff full, bpos=" + bufLen + ", recvBuf.length=" +
                        recvBuf.length);
        }

        int rb = 0;
        while (!stopped) {
          rb = input.
            read(recvBuf, bufLen, off);
          // A read of -1 means the stream has ended, which ends the reader.
          if (rb < 0) {
            EOFException ex1 = new EOFException("socket close!");
            throw ex1;
          }

          if (rb > 0) {
            bufLen += rb;
          }
          if (rb > 0)
            break;
        }

        processBuffer();
      }
    }
    catch (Throwable ex1) {
      System.out.println("PL, ex1=" + ex1.toString());
      ex1.printStackTrace();
    }

    System.out.println("====================PL, the end=============");
    // wake up threads waiting on the connection
    signalStop();
  }

  /**
   * Marks the reader stopped. Only when it is still the connection's registered reader does it set
   * contextStep to 6 under session.lock and wake one thread waiting on state; errors here are
   * ignored.
   */
  private void signalStop() {
    synchronized (this) {
      if (!stopped) {
        stopped = true;
      }
    }
    try {
      // The reader check keeps a replaced reader thread from disturbing the connection's newer
      // reader.
      if (this == state.reader) {
        synchronized (session.lock) {
          state.contextStep = 6;
        }
        synchronized (state) {
          state.notify();
        }
      }
    }
    catch (Throwable t) {
    }

  }

}
