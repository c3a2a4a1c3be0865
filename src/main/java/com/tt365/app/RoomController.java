/*
 * Drives the client side of a game room. It keeps the open tables as WaLeiView objects in seats, a
 * queue of pending chat requests, and a PushConnection that reset starts. Most AppBase callbacks
 * pack their arguments into a small Packet and pass it to onPacket, which queues it on that
 * connection. createSeat and createPanel add and remove table tabs in TT365View and keep the
 * selected tab's panels in step. loadSettings and onTurnPass read and write the options stored
 * under WaLei_Set, and seats and pendingRequests are each locked on the list itself wherever they
 * are changed.
 */
package com.tt365.app;

import android.content.SharedPreferences;

import com.tt365.AppBase;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.ServerSyncThread;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TimedText;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.util.ArrayList;

public final class RoomController extends AppBase {
   /**
    * Outgoing queue. It is null until reset runs, and onPacket also treats a connection without a
    * socket as not connected.
    */
   public PushConnection sendThread = null;
   public boolean joined = false;
   /**
    * Open tables in creation order; findSeat and createPanel look them up by seatId.
    */
   public ArrayList seats = new ArrayList();
   public short firstTable = 1;
   public short lastTable = 1;
   /**
    * Queued com.tt365.util.Packet requests. The head is handed to a MessageReader only once its
    * items list is empty, so later requests wait behind it even if they are ready.
    */
   public ArrayList pendingRequests = new ArrayList();

   public RoomController() {
      // createMainBoard compares this value with the lobby board's cell count to decide whether to
      // rebuild the lobby.
      this.timeout = 30;
      this.waiting = false;
      this.watchLabel = "   \u89c2  \u724c";
      this.playLabel = "\u73a9\u724c\u6216\u89c2\u724c";
      this.viewLabel = "\u89c2\u724c";
      // Loads the stored options and copies them into the snapshot fields that onTurnPass compares
      // against.
      this.loadSettings();
      this.nextSequence();
   }

   /**
    * Null packets are ignored. With a live socket the packet is queued; without one, only type 121
    * has an effect, marking the room over, and every other packet is dropped.
    */
   @Override
   public final void onPacket(Packet packet) {
      if(packet != null) {
         try {
            if(this.sendThread != null && this.sendThread.socket != null) {
               this.sendThread.enqueue(packet);
            } else if(packet.type == 121) {
               this.over = true;
            }
         } catch (Throwable error) {
            error.printStackTrace();
            // If queuing throws, a type 121 packet still ends the room. Any other type shows an
            // error dialog, itself guarded so a second failure is swallowed.
            if(packet.type == 121) {
               this.over = true;
            } else {
               try {
                  TT365.mainView.showDialog("\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0c\u53ef\u80fd\u5185\u5b58\u7528\u5149\u6216\u8005\u7a0b\u5e8f\u5df2\u5d29\u6e83\uff0c\u8bf7\u91cd\u542f\u7a0b\u5e8f\uff01", (byte)0, null);
               } catch (Throwable ignored) {
               }
            }
         }
      }
   }

   /**
    * Reads six options from the WaLei_Set preferences, defaulting to true or 1, except full
    * screen, whose default is the current loading value. Returns 1, or 0 when reading threw; the
    * snapshot below is taken in both cases.
    */
   private int loadSettings() {
      int result = 1;
      try {
         SharedPreferences prefs = TT365.instance.getSharedPreferences("WaLei_Set", 0);
         this.paused = prefs.getBoolean("WaLei_Set_HasSound", true);
         this.loading = prefs.getBoolean("WaLei_Set_FullScreenMode", this.loading);
         this.level = (byte)prefs.getInt("WaLei_Set_DTType", 1);
         this.enabled = prefs.getBoolean("WaLei_Set_HasDTChat", true);
         this.connected = prefs.getBoolean("WaLei_Set_HasArrowsDir", true);
         this.visible = prefs.getBoolean("WaLei_Set_AllowBeingInvited", true);
      } catch (Throwable error) {
         error.printStackTrace();
         result = 0;
      }

      // The snapshot pairs are showHints/enabled, autoPlay/paused, highlight/loading, speed/level,
      // confirmMoves/connected and vibrate/visible. onTurnPass writes the preferences only when a
      // live value differs from its copy.
      this.showHints = this.enabled;
      this.autoPlay = this.paused;
      this.highlight = this.loading;
      this.speed = this.level;
      this.confirmMoves = this.connected;
      this.vibrate = this.visible;
      return result;
   }

   // Hands every leading request whose item list is empty to the reader.
   private void drainRequests(MessageReader reader) {
      // The lock is held only to pop the head, so handleMessage runs unlocked. The loop stops at
      // an empty queue or at the first head whose items are not empty; for example, heads with 0,
      // 0 and 2 items release two requests and leave the third.
      while(true) {
         com.tt365.util.Packet request;
         synchronized(this.pendingRequests) {
            if(this.pendingRequests.size() > 0) {
               request = (com.tt365.util.Packet)this.pendingRequests.get(0);
               if(request.items.size() <= 0) {
                  this.pendingRequests.remove(0);
               } else {
                  request = null;
               }
            } else {
               request = null;
            }
         }

         if(request == null) {
            return;
         }

         // A handler that throws is ignored, so the remaining ready requests are still delivered.
         try {
            reader.handleMessage(request.data, request.valid);
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Linear search under the seats lock; returns the first table with this id, or null when none
    * matches.
    */
   public final WaLeiView findSeat(short seatId) {
      synchronized(this.seats) {
         for(int index = 0; index < this.seats.size(); ++index) {
            WaLeiView seat = (WaLeiView)this.seats.get(index);
            if(seat.seatId == seatId) {
               return seat;
            }
         }

         return null;
      }
   }

   /**
    * Appends at the tail, so this request is released only after every earlier one has emptied its
    * items.
    */
   public final void addRequest(com.tt365.util.Packet request) {
      synchronized(this.pendingRequests) {
         this.pendingRequests.add(request);
      }
   }

   /**
    * Empties the items of every request with this name, then drains. A matching request that sits
    * behind a non-empty one stays queued until that one empties too. name must not be null, since
    * equals is called on it.
    */
   public final void clearRequestsFor(String name, MessageReader reader) {
      synchronized(this.pendingRequests) {
         for(int index = 0; index < this.pendingRequests.size(); ++index) {
            com.tt365.util.Packet request = (com.tt365.util.Packet)this.pendingRequests.get(index);
            if(name.equals(request.name)) {
               request.items = new ArrayList();
            }
         }
      }

      this.drainRequests(reader);
   }

   /**
    * Removes every copy of item from each request named name. The backwards walk keeps indices
    * valid after a removal: items [a, b, a] minus a leaves [b]. Ready requests are drained
    * afterwards.
    */
   public final void removeRequestItem(String name, String item, MessageReader reader) {
      synchronized(this.pendingRequests) {
         for(int index = 0; index < this.pendingRequests.size(); ++index) {
            com.tt365.util.Packet request = (com.tt365.util.Packet)this.pendingRequests.get(index);
            if(name.equals(request.name)) {
               for(int itemIndex = request.items.size() - 1; itemIndex >= 0; --itemIndex) {
                  if(((String)request.items.get(itemIndex)).equals(item)) {
                     request.items.remove(itemIndex);
                  }
               }
            }
         }
      }

      this.drainRequests(reader);
   }

   /** A fresh login: the tables of an earlier login are closed and waiting chats dropped. */
   public final void clearState() {
      synchronized(this.seats) {
         // Each pass asks createPanel to remove the first table, so the loop ends once the list is
         // empty. Java monitors are reentrant, so createPanel can take the seats lock again inside
         // this block.
         while(this.seats.size() > 0) {
            this.createPanel(((WaLeiView)this.seats.get(0)).seatId, false);
         }
      }

      synchronized(this.pendingRequests) {
         this.pendingRequests.clear();
      }
   }

   /** After login the server learns the lobby chat option (type 60). */
   public final void openMap() {
      // Setting soundOn to the opposite of enabled makes sendSoundOption see a difference, so the
      // current value is always sent here.
      this.soundOn = !this.enabled;
      this.sendSoundOption();
   }

   public final void createMainBoard() {
      // openGame builds the lobby before the login reply gives the table count; the reply builds
      // it again only when that count differs, replacing the old tab.
      if(this.session != null) {
         if(this.session.cells.length == this.timeout) {
            return;
         }
         TT365View.removePanel(this.session.seatPanel);
      }
      // The lobby board is created with the "walei" name, and its tab is titled 大厅 with the server
      // address as subtitle.
      this.session = new BoardView(this, (byte)2, (byte)0, "walei");
      ListItem lobbyItem = new ListItem(this.session, "\u5927\u5385");
      lobbyItem.flag = 3;
      lobbyItem.subtitle = this.serverAddress;
      this.session.seatPanel = lobbyItem;
      ListItem previous = TT365View.getSelectedPanel();
      TT365View.currentIndex = TT365View.addPanel(lobbyItem);
      TT365.mainView.stage = 0;
      ListItem current = TT365View.getSelectedPanel();
      // When the selection moved, the previously selected panel is disabled. The new tab's panel
      // gets setVisible(false) before isCurrentMark is called on the board; createPanel,
      // createSeat and onGameStart repeat this tab-switch step.
      if(previous != null && previous != current) {
         previous.panel.setEnabled(false);
      }

      current.panel.setVisible(false);
      TT365.isCurrentMark((LayoutPanel)this.session);
   }

   // Removes the table with the given id and returns it.
   @Override
   public final LayoutPanel createPanel(int seatId, boolean notify) {
      // Stays null when no table has the id, which is what createPanel returns then.
      WaLeiView removed = null;
      ListItem previous;
      try {
         previous = TT365View.getSelectedPanel();
      } catch (Throwable error) {
         error.printStackTrace();
         previous = null;
      }

      try {
         synchronized(this.seats) {
            for(int index = 0; index < this.seats.size(); ++index) {
               try {
                  WaLeiView seat = (WaLeiView)this.seats.get(index);
                  if(seat.seatId == seatId) {
                     try {
                        this.seats.remove(index);
                     } catch (Throwable error) {
                        error.printStackTrace();
                     }

                     // With notify, the table sends its join notice before its tab is removed.
                     if(notify) {
                        try {
                           seat.sendJoinNotice();
                        } catch (Throwable error) {
                           error.printStackTrace();
                        }
                     }

                     try {
                        TT365View.removePanel(seat.listItem);
                     } catch (Throwable error) {
                        error.printStackTrace();
                     }

                     // stopThread runs even if the steps above threw, because each of them catches
                     // its own error.
                     seat.stopThread();
                     removed = seat;
                  }
               } catch (Throwable error) {
                  error.printStackTrace();
               }
            }
         }
      } catch (Throwable error) {
         error.printStackTrace();
      }

      try {
         // After removal the selected index is clamped to the remaining tabs. If the selection
         // changed, the old panel is disabled and the new one hidden, as in createMainBoard.
         TT365View.clampSelectedIndex();
         ListItem current = TT365View.getSelectedPanel();
         if(previous != null && previous != current) {
            if(previous.panel != null) {
               previous.panel.setEnabled(false);
            }

            if(current.panel != null) {
               current.panel.setVisible(false);
            }
         }
      } catch (Throwable error) {
         error.printStackTrace();
      }

      return removed;
   }

   /**
    * Builds a table from a seat packet. Bytes 0-1 are the table id, 2-3 and 4-5 the two player
    * ids, and 6 the side used when the user only watches; bytes 7 and 8 go to the WaLeiView
    * constructor. Returns the new table, or null if any step throws.
    */
   public final WaLeiView createSeat(byte[] data) {
      WaLeiView seat;
      try {
         short[] playerIds = new short[2];
         short seatId = ByteCodec.decodeShort(data, 0);
         playerIds[0] = ByteCodec.decodeShort(data, 2);
         playerIds[1] = ByteCodec.decodeShort(data, 4);
         byte firstOption = data[7];
         byte secondOption = data[8];
         // A table of this number still open from its last game (its tab naming the players who
         // left) gives way to the new one, so the table's messages reach the tab the packet names.
         this.createPanel(seatId, false);
         seat = new WaLeiView(this, seatId, firstOption, secondOption);
         if(this.session != null) {
            this.session.dialogShown = false;
         }

         boolean isPlayer = false;
         // The user plays when currentTurn equals either player id, and that side becomes
         // viewerSide. Otherwise the table is watched: paused is true and viewerSide comes from
         // byte 6.
         for(int side = 0; side < 2; ++side) {
            if(playerIds[side] == this.currentTurn) {
               seat.viewerSide = (byte)side;
               isPlayer = true;
               break;
            }
         }

         if(!isPlayer) {
            seat.viewerSide = data[6];
            seat.paused = true;
         } else {
            seat.paused = false;
         }

         ArrayList downloads = null;
         // An unknown player gets a placeholder Book holding only its id, and adds no avatar,
         // download or sidebar row.
         for(int side = 0; side < 2; ++side) {
            Book player = this.findInfoById(playerIds[side]);
            seat.players[side] = player;
            if(seat.players[side] == null) {
               seat.players[side] = new Book();
               seat.players[side].index = playerIds[side];
            }

            if(player != null) {
               // The avatar file is title.jpg, looked up first in dirCacheA and then in dirCacheG;
               // a file found in either is loaded.
               File avatarFile = new File(TT365.dirCacheA, (new StringBuilder(String.valueOf(player.title))).append(".jpg").toString());
               boolean fromSecondCache;
               if(!avatarFile.exists()) {
                  avatarFile = new File(TT365.dirCacheG, (new StringBuilder(String.valueOf(player.title))).append(".jpg").toString());
                  fromSecondCache = true;
               } else {
                  fromSecondCache = false;
               }

               if(avatarFile.exists()) {
                  seat.avatars[side] = FrameCursor.load(avatarFile);
               }

               // A download is queued when no file exists, or when the file came from dirCacheG
               // and is older than TT365.lastTickTime. A file found in dirCacheA never triggers
               // one.
               if(!avatarFile.exists() || fromSecondCache && avatarFile.lastModified() < TT365.lastTickTime) {
                  if(downloads == null) {
                     downloads = new ArrayList();
                  }

                  TimedText download = new TimedText();
                  download.text = player.title;
                  download.time = player.timestamp;
                  downloads.add(download);
               }

               String[] row = new String[4];
               // viewerSide's row is labelled 下家 and the side (viewerSide + 1) % 2 is labelled 上家;
               // with viewerSide 1 the other side is 0. row[0] stays null if viewerSide is neither
               // 0 nor 1.
               synchronized(seat) {
                  if(side == seat.viewerSide) {
                     row[0] = "\u4e0b\u5bb6";
                  } else if(side == (seat.viewerSide + 1) % 2) {
                     row[0] = "\u4e0a\u5bb6";
                  }
               }

               row[1] = player.title;
               row[2] = (new StringBuilder(String.valueOf(player.score))).toString();
               row[3] = player.note;
               seat.sidebarControl.tableData.addRow(row);
            }
         }

         // Sorted once, after both sides have had a chance to add a row.
         seat.sidebarControl.tableData.sortOrder();
         TT365.mainView.stage = 0;

         try {
            // The user's own Book records this table as a mark when watching, or as a page with
            // the side when playing. A failure here does not stop the table from opening.
            Book self = this.findInfoById(this.currentTurn);
            if(self != null) {
               if(seat.paused) {
                  Book.addMark(self, seatId);
               } else {
                  Book.addPage(self, seatId, seat.viewerSide);
               }
            }
         } catch (Throwable ignored) {
         }

         // The tab title is 桌 plus the one-based table number, so id 0 gives 桌1. The tab is
         // inserted after the one keyed by serverAddress, the value the lobby tab shows as
         // subtitle.
         ListItem tableItem = new ListItem(seat, "\u684c" + (seatId + 1));
         tableItem.flag = 4;
         seat.listItem = tableItem;
         ListItem previous = TT365View.getSelectedPanel();
         TT365View.currentIndex = TT365View.insertPanelAfterKey(tableItem, this.serverAddress);
         TT365.mainView.stage = 0;
         ListItem current = TT365View.getSelectedPanel();
         if(previous != null && previous != current) {
            previous.panel.setEnabled(false);
         }

         current.panel.setVisible(false);
         seat.show(true, false);
         TT365.isCurrentMark((LayoutPanel)seat);
         // The table is added to seats last, once its tab and view are set up.
         synchronized(this.seats) {
            this.seats.add(seat);
         }
         // Missing or stale avatars are fetched on a ServerSyncThread that reports to the table;
         // lastPictureCheck records when the fetch began.
         if(downloads != null) {
            try {
               if(downloads.size() > 0) {
                  seat.lastPictureCheck = System.currentTimeMillis();
                  ServerSyncThread syncThread = new ServerSyncThread(downloads);
                  syncThread.listener = seat;
                  syncThread.start();
               }
            } catch (Throwable ignored) {
            }
         }

         TT365.wakeLock.acquire();
         return seat;
      } catch (Throwable error) {
         error.printStackTrace();
         seat = null;
      }

      return seat;
   }

   public final void sendPacket(byte type, byte[] payload) {
      boolean failed;
      try {
         // Unlike onPacket, this queues directly on sendThread without checking for a socket.
         if(this.sendThread != null) {
            Packet packet = new Packet(type, payload);
            this.sendThread.enqueue(packet);
            failed = false;
         } else {
            failed = true;
         }
      } catch (Throwable error) {
         error.printStackTrace();
         failed = true;
      }

      // When queuing failed on an existing connection that is not closed, its retries are set to 5
      // and its waiting thread is woken.
      if(failed && this.sendThread != null) {
         try {
            synchronized(this.sendThread) {
               if(!this.sendThread.stopped) {
                  this.sendThread.createSocketTimes = 5;
                  this.sendThread.notify();
               }
            }
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Counts only the tables the user plays (not paused) whose game has started, not all open
    * tables.
    */
   @Override
   public final int getMaxPlayers() {
      synchronized(this.seats) {
         int count = 0;

         for(int index = 0; index < this.seats.size(); ++index) {
            WaLeiView seat = (WaLeiView)this.seats.get(index);
            if(!seat.paused && seat.gameStarted) {
               ++count;
            }
         }

         return count;
      }
   }

   public final int getPendingCount() {
      int size;
      synchronized(this.pendingRequests) {
         size = this.pendingRequests.size();
      }
      return size;
   }

   @Override
   public final int getPlayerCount() {
      int size;
      synchronized(this.seats) {
         size = this.seats.size();
      }
      return size;
   }

   /**
    * Type 53 with four bytes: the two encoded seatId bytes, action, value. Like the other
    * callbacks it goes through onPacket, so it is dropped when there is no live socket.
    */
   @Override
   public final void onAction(short seatId, byte action, byte value) {
      Packet packet = new Packet();
      packet.type = 53;
      packet.payload = new byte[4];
      System.arraycopy(ByteCodec.encodeShort(seatId), 0, packet.payload, 0, 2);
      packet.payload[2] = action;
      packet.payload[3] = value;
      this.onPacket(packet);
   }

   /**
    * Only AG: texts have an effect. They carry three colon-separated numbers, two bytes and a
    * short: AG:1:2:300 calls applyUpdate(1, 2, 300) on that table. A missing colon skips the text,
    * and a bad number is caught and printed.
    */
   @Override
   public final void onTextReceived(int seatId, String text) {
      try {
         if(text.startsWith("AG:")) {
            int firstColon = text.indexOf(":");
            if(firstColon != -1) {
               int secondColon = text.indexOf(":", firstColon + 1);
               if(secondColon != -1) {
                  int thirdColon = text.indexOf(":", secondColon + 1);
                  if(thirdColon != -1) {
                     String firstPart = text.substring(firstColon + 1, secondColon);
                     String secondPart = text.substring(secondColon + 1, thirdColon);
                     String thirdPart = text.substring(thirdColon + 1);
                     byte firstValue = Byte.parseByte(firstPart);
                     byte secondValue = Byte.parseByte(secondPart);
                     short thirdValue = Short.parseShort(thirdPart);
                     WaLeiView seat = this.findSeat((short)seatId);
                     if(seat != null) {
                        seat.applyUpdate(firstValue, secondValue, thirdValue);
                     }
                  }
               }
            }
         } else if(text.startsWith("AG2:")) {
            int colon = text.indexOf(":");
            if(colon != -1) {
               text.substring(colon + 1);
               this.findSeat((short)seatId);
            }
         }
      } catch (Throwable error) {
         error.printStackTrace();
      }
   }

   /**
    * Type 33 with three bytes: the encoded seatId, then value.
    */
   @Override
   public final void onEvent(short seatId, byte value) {
      Packet packet = new Packet();
      packet.type = 33;
      packet.payload = new byte[3];
      System.arraycopy(ByteCodec.encodeShort(seatId), 0, packet.payload, 0, 2);
      packet.payload[2] = value;
      this.onPacket(packet);
   }

   /**
    * Type 15 with three bytes. onUserLeft uses the same type but sends only the two id bytes.
    */
   @Override
   public final void onFlag(short seatId, byte value) {
      Packet packet = new Packet();
      packet.type = 15;
      packet.payload = new byte[3];
      System.arraycopy(ByteCodec.encodeShort(seatId), 0, packet.payload, 0, 2);
      packet.payload[2] = value;
      this.onPacket(packet);
   }

   @Override
   public final void onUserLeft(short seatId) {
      Packet packet = new Packet();
      packet.type = 15;
      packet.payload = ByteCodec.encodeShort(seatId);
      this.onPacket(packet);
   }

   /**
    * When connected, sends type 121 with a single zero byte; onPacket marks the room over itself
    * if queuing throws. Without a socket, over is set here directly.
    */
   @Override
   public final void onGameEnd() {
      if(this.sendThread != null && this.sendThread.socket != null) {
         try {
            Packet packet = new Packet();
            byte[] payload = new byte[]{0};
            packet.type = 121;
            packet.payload = payload;
            this.onPacket(packet);
         } catch (Throwable error) {
            this.over = true;
         }
      } else {
         this.over = true;
      }
   }

   /**
    * Closes every tab: the lobby, then each table, which sends its join notice and stops its
    * thread. The selection is then fixed up as in createPanel. The tables themselves remain in
    * seats.
    */
   @Override
   public final void onGameStart() {
      ListItem previous = null;
      try {
         previous = TT365View.getSelectedPanel();
      } catch (Throwable ignored) {
      }

      try {
         TT365View.removePanel(this.session.seatPanel);
      } catch (Throwable ignored) {
      }

      try {
         synchronized(this.seats) {
            for(int index = 0; index < this.seats.size(); ++index) {
               try {
                  WaLeiView seat = (WaLeiView)this.seats.get(index);
                  try {
                     seat.sendJoinNotice();
                  } catch (Throwable ignored) {
                  }

                  try {
                     TT365View.removePanel(seat.listItem);
                  } catch (Throwable ignored) {
                  }

                  seat.stopThread();
               } catch (Throwable ignored) {
               }
            }
         }
      } catch (Throwable ignored) {
      }

      try {
         TT365View.clampSelectedIndex();
         ListItem current = TT365View.getSelectedPanel();
         if(previous != null && previous != current) {
            if(previous.panel != null) {
               previous.panel.setEnabled(false);
            }

            if(current.panel != null) {
               current.panel.setVisible(false);
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Only sends the table's join notice; the table and its tab stay open.
    */
   @Override
   public final void onLeave(short seatId) {
      try {
         WaLeiView seat = this.findSeat(seatId);
         if(seat != null) {
            seat.sendJoinNotice();
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Type 62 with six bytes: the three shorts in order, two encoded bytes each.
    */
   @Override
   public final void onMove(short first, short second, short third) {
      Packet packet = new Packet();
      packet.type = 62;
      packet.payload = new byte[6];
      byte[] firstBytes = ByteCodec.encodeShort(first);
      byte[] secondBytes = ByteCodec.encodeShort(second);
      byte[] thirdBytes = ByteCodec.encodeShort(third);
      System.arraycopy(firstBytes, 0, packet.payload, 0, 2);
      System.arraycopy(secondBytes, 0, packet.payload, 2, 2);
      System.arraycopy(thirdBytes, 0, packet.payload, 4, 2);
      this.onPacket(packet);
   }

   @Override
   public final void onNameChanged(String name) {
   }

   /**
    * Type 37 with three bytes: the encoded seatId, then value.
    */
   @Override
   public final void onReady(short seatId, byte value) {
      Packet packet = new Packet();
      packet.type = 37;
      packet.payload = new byte[3];
      System.arraycopy(ByteCodec.encodeShort(seatId), 0, packet.payload, 0, 2);
      packet.payload[2] = value;
      this.onPacket(packet);
   }

   /**
    * Sends the chat option only if it changed since it was last sent.
    */
   @Override
   public final void onRoundEnd() {
      this.sendSoundOption();
   }

   /**
    * privateRoom makes this run once. It calls reset2 on the lobby board and on every table, and
    * drops the lobby reference; later calls do nothing.
    */
   @Override
   public final void onRoundStart() {
      if(!this.privateRoom) {
         this.privateRoom = true;

         try {
            if(this.session != null) {
               try {
                  this.session.reset2();
               } catch (Throwable ignored) {
               }
            }

            this.session = null;

            for(int index = 0; index < this.seats.size(); ++index) {
               try {
                  WaLeiView seat = (WaLeiView)this.seats.get(index);
                  if(seat != null) {
                     seat.reset2();
                  }
               } catch (Throwable ignored) {
               }
            }
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Sends type 21 with seatId, value and a grid size derived from the screen. The step is
    * lineHeight + lineHeight / 3; columns are screenWidth / step and rows are three quarters of
    * dividerY / step, each clamped to 6..127 so it fits a byte. For example, lineHeight 30 gives a
    * step of 40, so width 480 gives 12 columns and dividerY 400 gives 1200 / 160 = 7 rows.
    */
   @Override
   public final void onSeatTaken(short seatId, byte value) {
      int columns = ChatLayout.screenWidth / (ChatLayout.lineHeight + ChatLayout.lineHeight / 3);
      if(columns > 127) {
         columns = 127;
      }

      if(columns < 6) {
         columns = 6;
      }

      int rows = ChatLayout.dividerY * 3 / (4 * (ChatLayout.lineHeight + ChatLayout.lineHeight / 3));
      if(rows > 127) {
         rows = 127;
      }

      if(rows < 6) {
         rows = 6;
      }

      Packet packet = new Packet();
      packet.type = 21;
      packet.payload = new byte[5];
      System.arraycopy(ByteCodec.encodeShort(seatId), 0, packet.payload, 0, 2);
      packet.payload[2] = value;
      packet.payload[3] = (byte)columns;
      packet.payload[4] = (byte)rows;
      this.onPacket(packet);
   }

   /**
    * Same grid as onSeatTaken but sent as type 35. It uses one column fewer when the width is an
    * exact multiple of the step: with step 40, width 480 gives 11 columns and width 500 gives 12.
    */
   @Override
   public final void onStatus(short seatId, byte value) {
      int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 3;
      int columns = ChatLayout.screenWidth / rowHeight;
      if(ChatLayout.screenWidth == columns * rowHeight) {
         --columns;
      }

      if(columns > 127) {
         columns = 127;
      }

      if(columns < 6) {
         columns = 6;
      }

      int rows = ChatLayout.dividerY * 3 / (4 * rowHeight);
      if(rows > 127) {
         rows = 127;
      }

      if(rows < 6) {
         rows = 6;
      }

      Packet packet = new Packet();
      packet.type = 35;
      packet.payload = new byte[5];
      System.arraycopy(ByteCodec.encodeShort(seatId), 0, packet.payload, 0, 2);
      packet.payload[2] = value;
      packet.payload[3] = (byte)columns;
      packet.payload[4] = (byte)rows;
      this.onPacket(packet);
   }

   // Saves the settings only when one of them changed since the last save.
   @Override
   public final void onTurnPass() {
      if(this.autoPlay != this.paused || this.highlight != this.loading || this.speed != this.level || this.showHints != this.enabled || this.confirmMoves != this.connected || this.vibrate != this.visible) {
         try {
            // commit writes the six values synchronously, under the same keys loadSettings reads.
            SharedPreferences.Editor editor = TT365.instance.getSharedPreferences("WaLei_Set", 0).edit();
            editor.putBoolean("WaLei_Set_HasSound", this.paused);
            editor.putInt("WaLei_Set_DTType", this.level);
            editor.putBoolean("WaLei_Set_FullScreenMode", this.loading);
            editor.putBoolean("WaLei_Set_HasDTChat", this.enabled);
            editor.putBoolean("WaLei_Set_HasArrowsDir", this.connected);
            editor.putBoolean("WaLei_Set_AllowBeingInvited", this.visible);
            editor.commit();
         } catch (Throwable error) {
            error.printStackTrace();
         }

         // The snapshot is refreshed even when saving threw, so another save happens only after an
         // option changes again.
         this.autoPlay = this.paused;
         this.highlight = this.loading;
         this.speed = this.level;
         this.showHints = this.enabled;
         this.confirmMoves = this.connected;
         this.vibrate = this.visible;
      }
   }

   /**
    * Each call starts a new PushConnection and makes it the target of onPacket and sendPacket.
    */
   @Override
   public final void reset() {
      this.sendThread = new PushConnection(this);
      this.sendThread.start();
   }

   /**
    * soundOn holds the last value sent. Type 60 carries 1 for enabled and 0 otherwise, and is sent
    * only when enabled differs from soundOn.
    */
   public final void sendSoundOption() {
      if(this.enabled != this.soundOn) {
         byte[] payload = new byte[1];
         if(this.enabled) {
            payload[0] = 1;
         } else {
            payload[0] = 0;
         }

         Packet packet = new Packet();
         packet.type = 60;
         packet.payload = payload;
         this.onPacket(packet);
         this.soundOn = this.enabled;
      }
   }
}
