package com.tt365.game2;

import android.app.AlertDialog;

import com.tt365.AboutPanel;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.ChatOverlay;
import com.tt365.ClockState;
import com.tt365.FileCacheItem;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.AboutScreen;
import com.tt365.chat.emoji.EmojiPanel;
import com.tt365.chat.frame.BoardLayout;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.capture.Effect;
import com.tt365.capture.TabListener;
import com.tt365.chat.panel.ChatPanel;
import com.tt365.editor.FileCallback;
import com.tt365.game2.ui.Overlay;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.PanelListener;
import com.tt365.util.Picture;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

public final class GameScreen extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
   public int boardPixelWidth;
   private byte[][] board;
   private byte[][] savedBoard;
   public int boardPixelHeight;
   public short[][] moveNumbers;
   public byte[][] cardFlags;
   public byte[][] board2;
   public ServerConnectionContext connection;
   public int cellSize = 22;
   public int boardSize = 19;
   public int moveCount = 0;
   public ArrayList moveHistory = null;
   public boolean finished2 = false;
   public int stagePhase = 0;
   public int countingSide = -1;
   public int[] stoneCounts = new int[2];
   public byte pieceSpacing = 4;
   public byte firstPlayer = 0;
   public byte currentPlayer = 0;
   public byte mode2 = 0;
   private int lastRow2 = -1;
   private int lastCol2 = -1;
   private int anchorIndex = -1;
   boolean isAnalyzing = false;
   boolean[] chainReady = new boolean[2];
   public boolean finished = false;
   public boolean playing = false;
   public byte lastMove = -1;
   public boolean active = true;
   public Book[] players = new Book[2];
   int[] blackScores = new int[2];
   int[] groupSizes = new int[2];
   int[] levelCount = new int[2];
   int[] bidAmounts = new int[2];
   int[] groupLimits = new int[2];
   int[] groupLengths = new int[2];
   boolean aiThinking = false;
   boolean[] achievements = new boolean[6];
   public ScrollableList clock = null;
   public FileCacheItem recordItem = null;
   public short initialState = 0;
   public ScrollableList buttonA;
   public BrightnessPopup colorPicker;
   public ScrollableList aboutButton;
   public ScrollableList boardPanel;
   public int pictureSlot;
   public Overlay overlay;
   public Banner banner;
   public ChatOverlay chatOverlay;
   public AboutPanel aboutScreen2;
   public AlertDialog confirmDialog;
   public byte requestType;
   public byte requestSide;
   public short requestArg;
   public Picture firstPicture;
   public Picture secondPicture;
   public Picture thirdPicture;
   public Picture fourthPicture;
   public AboutScreen aboutScreen;
   public ChatPanel chatPanel;
   public EmojiPanel emojiPanel;
   public BoardLayout boardLayout;
   public ScrollableList hintLabel;
   public ScrollableList levelSelectPanel;
   public Effect effect;
   public ClockState clockState;

   public final boolean isBusy2() {
      boolean busy = true;
      // Any open overlay, banner or panel makes the screen busy. Only when none is open do the
      // popups decide.
      if((this.overlay == null || !this.overlay.paused) && this.banner == null && this.chatOverlay == null && this.aboutScreen2 == null && (this.aboutScreen == null || this.aboutScreen.closed) && (this.chatPanel == null || this.chatPanel.closed) && (this.emojiPanel == null || this.emojiPanel.closed)) {
         boolean popupShown;
         if(this.buttonA != null && this.buttonA.shown) {
            popupShown = true;
         } else {
            popupShown = false;
         }

         if(this.boardPanel != null && this.boardPanel.shown) {
            popupShown = true;
         }

         if(this.colorPicker != null && this.colorPicker.open) {
            popupShown = true;
         }

         if(this.aboutButton != null && this.aboutButton.shown) {
            popupShown = true;
         }

         // clock is used here without a null check, so it must be set before this runs.
         if(this.clock.shown) {
            popupShown = true;
         }

         // These fields count as showing as soon as they are non-null, whatever their own state.
         if(this.clockState != null) {
            popupShown = true;
         }

         if(this.boardLayout != null) {
            popupShown = true;
         }

         if(this.hintLabel != null) {
            popupShown = true;
         }

         if(this.levelSelectPanel != null) {
            popupShown = true;
         }

         if(this.effect != null) {
            popupShown = true;
         }

         // If the side panel is open with more than one item, the screen stays busy even when no
         // popup is shown.
         if(TT365.getOpenItemCount() <= 1 || !TT365.sidePanel.open) {
            busy = popupShown;
         }
      }

      return busy;
   }

   @Override
   public final void hidePopup() {
      // aboutButton must be non-null here.
      if(this.aboutButton.shown) {
         this.aboutButton.shown = false;
      }

   }

   public final boolean flushTimers() {
      boolean closed = false;
      // Each shown popup is redrawn; the result is true if at least one was.
      if(this.buttonA != null && this.buttonA.shown) {
         this.buttonA.redraw();
         closed = true;
      }

      if(this.boardPanel != null && this.boardPanel.shown) {
         this.boardPanel.redraw();
         closed = true;
      }

      if(this.colorPicker != null && this.colorPicker.open) {
         this.colorPicker.redraw();
         closed = true;
      }

      if(this.aboutButton != null && this.aboutButton.shown) {
         this.aboutButton.redraw();
         closed = true;
      }

      if(this.clock.shown) {
         this.clock.redraw();
         closed = true;
      }

      return closed;
   }

   public final boolean hasDialogs() {
      return this.overlay != null || this.banner != null || this.chatOverlay != null || this.aboutScreen2 != null || this.confirmDialog != null;
   }

   public final void resetBoard() {
      // This copies board into board2 cell by cell. Both must already be allocated by initBoard at
      // the current boardSize.
      for(int row = 0; row < this.boardSize; ++row) {
         for(int col = 0; col < this.boardSize; ++col) {
            this.board2[row][col] = this.board[row][col];
         }
      }

   }

   public final void sendStart() {
      // The command is formatted as room id, table id, "ST" and "0", separated by colons.
      String command = this.connection.roomId + ":" + this.initialState + ":" + "ST" + ":" + "0";
      TT365View view = TT365.mainView;
      TT365View.sendDBF(command);
   }

   public final void initTimers() {
      this.aiThinking = true;
      // levelCount is in minutes and becomes milliseconds: 3 gives 180000.
      this.blackScores[0] = this.levelCount[0] * 60000;
      this.groupSizes[0] = this.bidAmounts[0];
      this.blackScores[1] = this.levelCount[1] * 60000;
      this.groupSizes[1] = this.bidAmounts[1];
      // If either value for a side is zero or negative, both fall back to that side's defaults.
      if(this.blackScores[0] <= 0 || this.groupSizes[0] <= 0) {
         this.blackScores[0] = 180000;
         this.groupSizes[0] = 10;
      }

      if(this.blackScores[1] <= 0 || this.groupSizes[1] <= 0) {
         this.blackScores[1] = 120000;
         this.groupSizes[1] = 5;
      }

      for(int side = 0; side < 2; ++side) {
         // Both sides take their limit from side 0's setting.
         this.groupLimits[side] = this.groupSizes[0];
         this.groupLengths[side] = 0;
      }

   }

   public final void sendDM() {
      System.out.println("sendDM!");
      if(this.playing) {
         this.stagePhase = 3;
         // The marking side flips between 0 and 1 each time this is sent.
         this.countingSide = 1 - this.countingSide;
         // The result byte is 2 above the 1835 draw score, 1 below it and 0 at exactly 1835.
         int whiteScore = this.stoneCounts[1];
         if(whiteScore > 1835) {
            this.mode2 = 2;
         } else if(whiteScore < 1835) {
            this.mode2 = 1;
         } else {
            this.mode2 = 0;
         }

         // header: table id, side, result, both scores; then the marked board
         byte[] payload = new byte[this.boardSize * this.boardSize + 8];
         System.arraycopy(ByteCodec.encodeShort(this.initialState), 0, payload, 0, 2);
         payload[2] = this.currentPlayer;
         payload[3] = this.mode2;
         byte[] firstScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[0]);
         byte[] secondScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[1]);
         System.arraycopy(firstScore, 0, payload, 4, 2);
         System.arraycopy(secondScore, 0, payload, 6, 2);
         int offset = 8;

         for(int row = 0; row < this.boardSize; ++row) {
            for(int col = 0; col < this.boardSize; ++col) {
               payload[offset++] = this.board2[row][col];
            }
         }

         Packet packet = new Packet();
         packet.sT = 84;
         packet.data = payload;
         this.connection.send(packet);
      }

   }

   public final void sendDrawOffer() {
      if(this.playing) {
         // The result is kept in pieceSpacing and shown locally before the offer goes out.
         this.pieceSpacing = this.mode2;
         this.showResult(this.mode2, "");
         Packet packet = new Packet();
         packet.sT = 47;
         packet.data = new byte[8];
         // The layout is: byte 0 is 84, bytes 1-2 the table id, byte 3 the result, then both
         // scores as unsigned shorts.
         packet.data[0] = 84;
         System.arraycopy(ByteCodec.encodeShort(this.initialState), 0, packet.data, 1, 2);
         packet.data[3] = this.mode2;
         byte[] firstScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[0]);
         byte[] secondScore = ByteCodec.encodeUnsignedShort(this.stoneCounts[1]);
         System.arraycopy(firstScore, 0, packet.data, 4, 2);
         System.arraycopy(secondScore, 0, packet.data, 6, 2);
         this.connection.send(packet);
      }

   }

   public final void finishDian() {
      if(this.playing) {
         Packet packet = new Packet();
         packet.sT = 49;
         packet.data = new byte[4];
         packet.data[0] = 84;
         System.arraycopy(ByteCodec.encodeShort(this.initialState), 0, packet.data, 1, 2);
         // The last byte names the opponent of the current player.
         packet.data[3] = (byte)(1 - this.currentPlayer);
         this.connection.send(packet);
         // Phase 3 is set only by sendDM; in that case the counting state is cleared rather than
         // advanced.
         if(this.stagePhase == 3) {
            this.stagePhase = 0;
            this.finished2 = false;
            this.countingSide = -1;
            TT365 app = TT365.instance;
            TT365.isCurrentMark((LayoutPanel)this);
         } else {
            // Setting phase 1 before advanceDian makes it take the 1-to-2 branch, so marking
            // starts at once instead of another request being sent.
            this.stagePhase = 1;
            this.advanceDian();
            TT365.mainView.showDialog("\u90a3\u4e48\uff0c\u8bf7\u60a8\u70b9\u76ee\uff1a\u6807\u51fa\u6b7b\u5b50\uff0c\u7136\u540e\u6309[\u5b8c\u6210\u70b9\u76ee]\u6309\u94ae\u3002", 0, null);
         }
      }

   }

   public final void advanceDian() {
      System.out.println("======================================");
      System.out.println("dianMs, cchB.dianM=" + this.stagePhase + ", playing=" + this.playing);
      if(this.playing) {
         // This is a phase machine. Phase 0 sends the counting request and moves to 1. Phase 1
         // copies the grid, hands marking to the current player and moves to 2. Phase 2 recounts
         // and asks for agreement but stays at 2, so it can run again.
         if(this.stagePhase == 0) {
            this.stagePhase = 1;
            this.finished2 = false;
            byte[] tableId = ByteCodec.encodeShort(this.initialState);
            byte[] payload = new byte[3];
            System.arraycopy(tableId, 0, payload, 0, 2);
            payload[2] = this.currentPlayer;
            Packet packet = new Packet();
            packet.sT = 79;
            packet.data = payload;
            this.connection.send(packet);
         } else if(this.stagePhase == 1) {
            this.stagePhase = 2;
            this.copyGrid();
            this.countingSide = this.currentPlayer;
            this.achievements[4] = true;
         } else if(this.stagePhase == 2) {
            System.out.println("here!");
            this.sanitizeGrid();
            this.countScores();
            String question = "\u9ed1\u65b9\uff1a" + this.formatCount(this.firstPlayer) + "\uff0c\u767d\u65b9\uff1a" + this.formatCount(1 - this.firstPlayer) + "\uff0c" + this.describeResult() + "\uff0c\u5bf9\u8fd9\u4e00\u7ed3\u679c\uff0c\u60a8\u540c\u610f\u5417\uff1f";
            String command = this.connection.roomId + ":" + this.initialState + ":" + "AG2" + ":" + "MeDM" + ":" + question;
            TT365View view = TT365.mainView;
            TT365View.sendDBF(command);
         }
      }

   }

   // Scores are kept in tenths; 1835 is a draw.
   public final String describeResult() {
      // The margin is the excess over 1835 in tenths, divided by 10 and truncated: 1905 gives 7.
      int blackScore = this.stoneCounts[this.firstPlayer];
      String result;
      if(blackScore > 1835) {
         int margin = (blackScore - 1835) / 10;
         String marginText = margin + "";
         if(blackScore % 5 != 0) {
            marginText = marginText + ".5\u76ee";
         } else {
            marginText = marginText + "\u76ee";
         }

         result = "\u9ed1\u80dc" + marginText;
      } else if(blackScore < 1835) {
         int whiteScore = this.stoneCounts[1 - this.firstPlayer];
         int margin = (whiteScore - 1835) / 10;
         String marginText = margin + "";
         if(whiteScore % 5 != 0) {
            marginText = marginText + ".5\u76ee";
         } else {
            marginText = marginText + "\u76ee";
         }

         result = "\u767d\u80dc" + marginText;
      } else {
         result = "\u548c\u5c40";
      }

      return result;
   }

   public final void sendRoomInfo() {
      try {
         // Nothing is sent unless the connection has a pending entry.
         if(this.connection.pending != null) {
            Packet packet = new Packet();
            packet.sT = 23;
            packet.data = new byte[4];
            byte[] encoded = ByteCodec.encodeShort(this.initialState);
            packet.data[0] = encoded[0];
            packet.data[1] = encoded[1];
            // The table id is followed by the user id, two bytes each.
            encoded = ByteCodec.encodeShort(this.connection.userId);
            packet.data[2] = encoded[0];
            packet.data[3] = encoded[1];
            this.connection.send(packet.sT, packet.data);
         }

      } catch (Throwable e) {
         // sending the room info is best effort
      }
   }

   public final File saveRecord() {
      File file;
      if(this.recordItem == null) {
         file = null;
      } else {
         try {
            if(!this.recordItem.cacheFile.exists()) {
               this.recordItem.cacheFile.createNewFile();
            }

            FileOutputStream stream = null;

            try {
               // header: state, first player, current player and the four lengths; then names with
               // player stamps, the title, both time settings and the move data
               byte[] firstLabel = ByteCodec.encodeUtf8(this.recordItem.labels[0]);
               byte[] secondLabel = ByteCodec.encodeUtf8(this.recordItem.labels[1]);
               byte[] title = ByteCodec.encodeUtf8(this.recordItem.label);
               // The fixed 51 bytes are the 19-byte header (three single bytes and four 4-byte
               // lengths), two 8-byte player stamps and two 8-byte time pairs: 19 + 8 + 8 + 16 =
               // 51.
               byte[] record = new byte[firstLabel.length + 51 + secondLabel.length + title.length + this.recordItem.data.length];
               record[0] = this.recordItem.state;
               record[1] = this.firstPlayer;
               record[2] = this.currentPlayer;
               // Each length takes 4 bytes, so the fields start at offsets 3, 7, 11 and 15.
               byte[] length = ByteCodec.encodeInt(firstLabel.length);
               System.arraycopy(length, 0, record, 3, length.length);
               length = ByteCodec.encodeInt(secondLabel.length);
               System.arraycopy(length, 0, record, 7, length.length);
               length = ByteCodec.encodeInt(title.length);
               System.arraycopy(length, 0, record, 11, length.length);
               length = ByteCodec.encodeInt(this.recordItem.data.length);
               System.arraycopy(length, 0, record, 15, length.length);
               System.arraycopy(firstLabel, 0, record, 19, firstLabel.length);
               int offset = firstLabel.length + 19;
               System.arraycopy(ByteCodec.encodeLong(this.players[0].timestamp), 0, record, offset, 8);
               offset = offset + 8;
               System.arraycopy(secondLabel, 0, record, offset, secondLabel.length);
               offset = offset + secondLabel.length;
               System.arraycopy(ByteCodec.encodeLong(this.players[1].timestamp), 0, record, offset, 8);
               offset = offset + 8;
               System.arraycopy(title, 0, record, offset, title.length);
               offset = offset + title.length;

               for(int side = 0; side < 2; ++side) {
                  byte[] mainTime = ByteCodec.encodeInt(this.blackScores[side]);
                  byte[] periods = ByteCodec.encodeInt(this.groupSizes[side]);
                  System.arraycopy(mainTime, 0, record, offset, mainTime.length);
                  offset += mainTime.length;
                  System.arraycopy(periods, 0, record, offset, periods.length);
                  offset += periods.length;
               }

               System.arraycopy(this.recordItem.data, 0, record, offset, this.recordItem.data.length);
               stream = new FileOutputStream(this.recordItem.cacheFile);
               stream.write(record, 0, record.length);
               stream.flush();
               file = this.recordItem.cacheFile;
            } catch (Throwable e) {
               e.printStackTrace();
               file = null;
            }

            try {
               // The stream is closed on every path, including after a failed write.
               FileUtil.syncAndClose(stream);
            } catch (Throwable e) {
               e.printStackTrace();
            }
         } catch (Throwable e) {
            e.printStackTrace();
            file = null;
         }

         // The item is cleared whether or not the write succeeded, so a second call returns null
         // until a new item is set.
         this.recordItem = null;
      }

      return file;
   }

   public final void sendAgree() {
      // This only works once while flag 2 is set. Flags 1 and 2 are cleared before sending, so a
      // repeated call does nothing.
      if(!this.finished && this.achievements[2] && this.playing) {
         this.achievements[1] = false;
         this.achievements[2] = false;
         byte[] tableId = ByteCodec.encodeShort(this.initialState);
         // Only the two table-id bytes are filled; byte 2 stays zero.
         byte[] payload = new byte[3];
         System.arraycopy(tableId, 0, payload, 0, 2);
         this.connection.send((byte)43, payload);
         // The side shown is 2 - currentPlayer: player 0 gives 2 and player 1 gives 1.
         this.showResult(2 - this.currentPlayer, "");
      }

   }

   public final void sendUndo() {
      if(!this.finished && this.playing) {
         int moveIndex;
         // moveCount is read under the same lock that onSideReady holds while it can reset the
         // board.
         synchronized(this) {
            // The index is moved back to the last move made by the current player. The first
            // player owns even indices and the other side odd ones. With moveCount 5 the first
            // player gets 4 and the other side gets 3. With moveCount 0 the index reaches -2 and
            // nothing is sent.
            moveIndex = this.moveCount - 1;
            if(this.currentPlayer == this.firstPlayer) {
               if(moveIndex % 2 != 0) {
                  --moveIndex;
               }
            } else if(moveIndex % 2 != 1) {
               --moveIndex;
            }
         }

         if(moveIndex >= 0) {
            this.achievements[0] = false;
            this.achievements[1] = false;
            byte[] tableId = ByteCodec.encodeShort(this.initialState);
            byte[] move = ByteCodec.encodeShort((short)moveIndex);
            byte[] payload = new byte[move.length + 3];
            System.arraycopy(tableId, 0, payload, 0, 2);
            payload[2] = this.currentPlayer;
            System.arraycopy(move, 0, payload, 3, move.length);
            Packet packet = new Packet();
            packet.sT = 72;
            packet.data = payload;
            this.connection.send(packet);
         }
      }

   }

   @Override
   public final FrameCursor findFrame(long id) {
      // No frame is ever found on this screen.
      return null;
   }

   public final void initBoard() {
      int[] numberSize = new int[]{this.boardSize, this.boardSize};
      // All five grids are reallocated at boardSize by boardSize, so boardSize must be final
      // before this runs. Any earlier grids are dropped.
      this.moveNumbers = (short[][])Array.newInstance(Short.TYPE, numberSize);
      int[] boardSizes = new int[]{this.boardSize, this.boardSize};
      this.board = (byte[][])Array.newInstance(Byte.TYPE, boardSizes);
      int[] savedSize = new int[]{this.boardSize, this.boardSize};
      this.savedBoard = (byte[][])Array.newInstance(Byte.TYPE, savedSize);
      int[] workingSize = new int[]{this.boardSize, this.boardSize};
      this.board2 = (byte[][])Array.newInstance(Byte.TYPE, workingSize);
      int[] flagSize = new int[]{this.boardSize, this.boardSize};
      this.cardFlags = (byte[][])Array.newInstance(Byte.TYPE, flagSize);

      for(int row = 0; row < this.boardSize; ++row) {
         for(int col = 0; col < this.boardSize; ++col) {
            this.moveNumbers[row][col] = 0;
            this.board[row][col] = 0;
            this.savedBoard[row][col] = 0;
            this.board2[row][col] = 0;
            this.cardFlags[row][col] = 0;
         }
      }

      this.moveHistory = new ArrayList();
      this.moveCount = 0;
      this.lastRow2 = -1;
      this.lastCol2 = -1;
      this.anchorIndex = -1;

      for(int index = 0; index < this.achievements.length; ++index) {
         this.achievements[index] = false;
      }

      // Every flag is cleared, then flag 3 alone is set.
      this.achievements[3] = true;
   }

   public final void showRequestDialog(byte requestType, byte requestSide, short requestArg) {
      // The request is stored so the dialog's button and key listeners can act on it.
      this.requestType = requestType;
      this.requestSide = requestSide;
      this.requestArg = requestArg;
      // A request type not listed below leaves the message empty.
      String message = "";
      if(requestType == 73) {
         message = "\u60a8\u786e\u5b9a\u8981\u6094\u68cb\u5417\uff1f";
      } else if(requestType == 46) {
         message = "\u60a8\u786e\u5b9a\u8981\u63d0\u548c\u5417\uff1f";
      } else if(requestType == 44) {
         message = "\u60a8\u786e\u5b9a\u8981\u8ba4\u8d1f\u5417\uff1f";
      } else if(requestType == 45) {
         message = "[" + GameText.sideName(requestSide, this.firstPlayer) + "]\u63d0\u548c\uff0c\u60a8\u540c\u610f\u5417\uff1f";
      } else if(requestType == 72) {
         message = "[" + GameText.sideName(requestSide, this.firstPlayer) + "]\u8981\u6094\u68cb\uff0c\u60a8\u540c\u610f\u5417\uff1f";
      } else if(requestType == 79) {
         message = GameText.sideName(requestSide, this.firstPlayer) + "\u8981\u6c42\u73b0\u5728\u8fdb\u884c\u70b9\u76ee\uff0c\u60a8\u540c\u610f\u5417\uff1f";
      }

      AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("\u8be2\u95ee").setMessage(message).setPositiveButton("\u540c\u610f", new AgreeClickListener(this)).setNegativeButton("\u653e\u5f03", new DeclineClickListener(this)).create();
      // The dialog cannot be dismissed by touch or back; it closes only through its buttons or the
      // key listener.
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      dialog.setOnKeyListener(new DialogKeyListener(this));
      dialog.show();
   }

   public final void sendPacket(byte type, byte[] data, boolean immediate) {
      // Packets are dropped while no game is being played.
      if(this.playing) {
         Packet packet = new Packet();
         packet.sT = type;
         packet.data = data;
         packet.immediate = immediate;
         this.sendPacket(packet);
      }

   }

   @Override
   public final void onPictureSelected(int resource) {
      // Slots 0 to 2 pick the first three pictures; any other value sets the fourth.
      if(this.pictureSlot == 0) {
         this.firstPicture = new Picture(resource, false);
      } else if(this.pictureSlot == 1) {
         this.secondPicture = new Picture(resource, false);
      } else if(this.pictureSlot == 2) {
         this.thirdPicture = new Picture(resource, false);
      } else {
         this.fourthPicture = new Picture(resource, false);
      }

      TT365 app = TT365.instance;
      TT365.isCurrentMark((LayoutPanel)this);
      this.updateLayout();
   }

   public final void onSideReady(int side, byte firstPlayer) {
      // Side values outside 0 and 1 are ignored.
      if(side >= 0 && side <= 1) {
         synchronized(this) {
            this.chainReady[side] = true;
            this.firstPlayer = firstPlayer;
            this.lastMove = -1;
            // the board is set up once, when the first side reports ready
            if(!this.chainReady[1 - side]) {
               this.initBoard();
            }
         }

         // These flags are read outside the lock, after both sides may have reported ready.
         if((!this.playing || this.finished || this.isAnalyzing) && this.chainReady[0] && this.chainReady[1]) {
            // With no timers running and no finished or analysed game, only player 1 sends the
            // start command. Otherwise the game begins directly.
            if(!this.aiThinking && !this.finished && !this.isAnalyzing) {
               if(this.currentPlayer == 1) {
                  this.sendStart();
               }
            } else {
               this.beginGame(true);
            }
         }
      }

   }
}
