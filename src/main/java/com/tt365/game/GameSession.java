/*
 * Builds a ChessGame from a cached game record: the constructor gives each session an id from a
 * static counter, creates the board, and reads the record's cache file into both the board and the
 * record. It then clears the grid, places both sides and starts a new game. loadRecord parses the
 * same 19-byte prefix and name section as GameRecord.loadFrom, and it also reads the tail holding
 * per-side scores and move packets into record.moves. The board must exist before loadRecord runs,
 * because loadRecord writes its playerSide, turnState, dialogViews and playerNames.
 */
package com.tt365.game;

import com.tt365.Book;
import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

public final class GameSession {
   public int gameId = 0;
   public ChessGame board = null;
   public int lastMove = 0;
   public int moveCount = 0;
   public static int gameCount = 0;
   public byte firstMove = 4;
   public byte startSide = 1;
   public byte sideToMove = 1;
   public GameRecord record = null;

   /**
    * A failure in any step is printed and the constructor still returns, leaving the session
    * partly set up; e.g. an item that is not a GameRecord fails the cast before gameCount changes.
    */
   public GameSession(final FileCacheItem item) {
      try {
         this.record = (GameRecord)item;
         ++gameCount;
         // The first session gets id 1, and each later one gets the next value of the counter
         // shared by all sessions.
         this.gameId = gameCount;
         this.board = new ChessGame((short)-1, true);
         this.loadRecord(this.record);
         // setPieceData runs after loadRecord, so the record it receives already has its moves and
         // scores filled.
         this.board.setPieceData(this.record);

         // Clear the board before both sides are placed.
         for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 10; y++) {
               this.board.board2.setPiece(x, y, (byte)0);
            }
         }

         this.board.placePieces(0, false);
         this.board.placePieces(1, false);

         this.board.newGame(false);
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   private void loadRecord(final GameRecord record) {
      if (record != null && record.cacheFile != null) {
         RandomAccessFile file = null;

         try {
            file = new RandomAccessFile(record.cacheFile, "rw");
            file.seek(0L);
            // Unlike readFully in loadFrom, read can return fewer bytes without failing, so a
            // short file leaves zeros in the unread part of the buffer.
            byte[] buffer = new byte[19];
            file.read(buffer, 0, buffer.length);
            // Bytes 0 to 2 are stored before the lengths are validated, so they stay set even when
            // the header is then rejected; the same bytes also go into the record's state, version
            // and flags.
            this.firstMove = buffer[0];
            this.sideToMove = buffer[1];
            this.startSide = buffer[2];
            record.state = buffer[0];
            record.version = buffer[1];
            record.flags = buffer[2];
            this.board.playerSide = buffer[2];
            this.board.turnState = this.sideToMove;
            final int len1 = ByteCodec.decodeInt(buffer, 3);
            final int len2 = ByteCodec.decodeInt(buffer, 7);
            final int len3 = ByteCodec.decodeInt(buffer, 11);
            final int tailLength = ByteCodec.decodeInt(buffer, 15);
            // Rejection throws into the catch, which prints the trace and sets record.data to
            // null.
            if (len1 > 0 && len2 >= 0 && len3 >= 0 && len1 <= 200 && len2 <= 200 && len3 <= 200 && tailLength >= 0 && tailLength <= 5000) {
               int headerLength = len1 + 8 + len2 + 8 + len3;
               buffer = new byte[headerLength];
               file.seek(19L);
               file.read(buffer, 0, buffer.length);
               int offset = 0;
               final String name1 = ByteCodec.decodeUtf8(buffer, offset, len1);
               offset += len1;
               final long version1 = ByteCodec.decodeLong(buffer, offset);
               offset += 8;
               final String name2 = ByteCodec.decodeUtf8(buffer, offset, len2);
               offset += len2;
               final long version2 = ByteCodec.decodeLong(buffer, offset);
               ByteCodec.decodeUtf8(buffer, offset + 8, len3);
               this.board.dialogViews[0] = new Book();
               this.board.dialogViews[0].title = name1;
               this.board.playerNames[0] = name1;
               this.board.dialogViews[0].timestamp = version1;
               this.board.dialogViews[1] = new Book();
               this.board.dialogViews[1].title = name2;
               this.board.playerNames[1] = name2;
               this.board.dialogViews[1].timestamp = version2;
               // The tail holds, for side 0 then side 1, a 4-byte score value and a 4-byte score
               // time (bytes 0 to 15), then a 2-byte move count at offset 16, then the entries;
               // with tailLength 0 nothing is read and record.moves keeps its earlier value.
               buffer = new byte[tailLength + 16];
               if (tailLength > 0) {
                  // Seeks past the prefix and name section, e.g. lengths 6, 6 and 0 give 19 + 6 +
                  // 8 + 6 + 8 + 0 = 47.
                  file.seek(19 + len1 + 8 + len2 + 8 + len3);
                  file.read(buffer, 0, buffer.length);
                  int pos = 0;

                  for (int side = 0; side < 2; side++) {
                     record.scoreValues[side] = ByteCodec.decodeInt(buffer, pos);
                     pos += 4;
                     record.scoreTimes[side] = ByteCodec.decodeInt(buffer, pos);
                     pos += 4;
                  }

                  short moveTotal = ByteCodec.decodeShort(buffer, 16);
                  // pos is 16 after the score loop, so this moves it to 18, where the first entry
                  // starts.
                  pos += 2;
                  // A negative count becomes zero, which yields an empty moves array.
                  if (moveTotal < 0) {
                     moveTotal = 0;
                  }

                  record.moves = new Packet[moveTotal];

                  // The layout is chosen once, from the length of the first entry.
                  int format = -1;

                  for (int index = 0; index < moveTotal; index++) {
                     final Packet packet = new Packet();
                     // Each entry is one type byte, a 2-byte length, then that many bytes of data.
                     packet.type = buffer[pos++];
                     short length = ByteCodec.decodeShort(buffer, pos);
                     pos += 2;
                     System.out.println("miL=" + length);
                     // The first entry fixes the format for every entry: a length of 16 selects
                     // format 0, and any other length selects format 1.
                     if (format == -1) {
                        if (length == 16) {
                           format = 0;
                        } else {
                           format = 1;
                        }
                     }

                     if (format == 1) {
                        // Format 1 copies the entry's data unchanged.
                        packet.payload = new byte[length];
                        System.arraycopy(buffer, pos, packet.payload, 0, length);
                     } else {
                        // Format 0 renumbers type 79 to 45 and 80 to 44, then builds a payload of
                        // the type byte followed by the data after its first two bytes, e.g.
                        // length 16 gives a 15-byte payload.
                        if (packet.type == 79) {
                           packet.type = 45;
                        } else if (packet.type == 80) {
                           packet.type = 44;
                        }

                        packet.payload = new byte[length - 2 + 1];
                        packet.payload[0] = packet.type;
                        System.arraycopy(buffer, pos + 2, packet.payload, 1, length - 2);
                     }

                     // An entry that runs past the buffer throws an index error; the catch then
                     // clears record.data, and moves keeps only the entries stored before it.
                     pos += length;
                     record.moves[index] = packet;
                  }
               }
            } else {
               FileUtil.syncAndClose(file);
               throw new Exception();
            }
         } catch (Throwable e) {
            e.printStackTrace();
            record.data = null;
         }

         FileUtil.syncAndClose(file);
      }
   }
}
