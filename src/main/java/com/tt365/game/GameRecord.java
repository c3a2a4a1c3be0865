/*
 * Holds the summary of one saved game: two player labels with timestamps, a state, version and
 * flags, per-side score values and times, and the move packets. loadFrom reads only a file's
 * header, which is a 19-byte prefix followed by the names, timestamps and label, while
 * GameSession.loadRecord fills the scores and moves from the cache file. getFileName builds a name
 * string from the two labels and the state.
 */
package com.tt365.game;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

public final class GameRecord extends FileCacheItem {
   /**
    * Indexed by side 0 and 1; GameSession.loadRecord fills both arrays from the first 16 bytes of
    * the tail section.
    */
   public int[] scoreValues = new int[2];
   public int[] scoreTimes = new int[2];
   public static byte[] zeroBuffer = new byte[16];
   public static byte[] headerTemplate = new byte[]{88, 81, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   // Start squares of the first side's pieces, encoded as x * 10 + y.
   public static byte[] redStartSquares = new byte[]{80, 70, 60, 50, 40, 30, 20, 10, 0, 72, 12, 83, 63, 43, 23, 3};
   // Start squares of the second side's pieces, encoded as x * 10 + y.
   public static byte[] blackStartSquares = new byte[]{9, 19, 29, 39, 49, 59, 69, 79, 89, 17, 77, 6, 26, 46, 66, 86};
   public static byte[] flagTemplate = new byte[]{0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static byte[] tagTemplate = new byte[]{5, 103, 109, 51, 54, 53, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static byte[] trailerTemplate = new byte[]{24, 32, 0, -1, 0, 0, 0, 0};
   public static byte[] altTrailerTemplate = new byte[]{24, 32, -16, -1, 0, 0, 0, 0};
   /**
    * Stays null until GameSession.loadRecord reads a non-empty tail; its length is then the move
    * count stored in the file.
    */
   public Packet[] moves = null;
   public File saveFile = null;
   public byte[] headerBuffer = new byte[16];
   public byte[] flagBuffer = new byte[16];
   public byte[] tagBuffer = new byte[16];
   public byte[] trailerBuffer = new byte[8];

   /**
    * Both labels start as empty strings and both timestamps as zero, so getFileName has values to
    * use before any file is loaded.
    */
   public GameRecord() {
      this.labels = new String[2];
      this.timestamps = new long[2];

      for (int i = 0; i < this.labels.length; i++) {
         this.labels[i] = "";
         this.timestamps[i] = 0L;
      }
   }

   @Override
   public final String getFileName() {
      // Any failure, such as a null labels array, leaves the empty string as the result.
      String name = "";

      try {
         final StringBuffer buf = new StringBuffer();
         buf.append(this.labels[1]);
         // States 1 and 2 each select their own result phrase (state 1 passes the 2 - state == 1
         // test), 3 selects a third, and any other value gives " vs "; e.g. labels {"A", "B"} with
         // state 0 give "B vs A", with the side 1 label first.
         if (this.state != 1 && this.state != 2) {
            if (this.state != 3) {
               buf.append(" vs ");
            } else {
               buf.append(" 红先和 ");
            }
         } else if (2 - this.state == 1) {
            buf.append(" 红先胜 ");
         } else {
            buf.append(" 红先负 ");
         }

         buf.append(this.labels[0]);
         name = buf.toString();
      } catch (Throwable e) {
      }

      return name;
   }

   @Override
   public final void loadFrom(final File src) {
      RandomAccessFile file = null;

      try {
         file = new RandomAccessFile(src, "r");
         file.seek(0L);
         // The fixed prefix holds state at byte 0, version at byte 1 and flags at byte 2, then
         // four ints at offsets 3, 7, 11 and 15 for the first name length, second name length,
         // label length and tail length.
         byte[] encodedHeaders = new byte[19];
         file.readFully(encodedHeaders, 0, encodedHeaders.length);
         final byte newState = encodedHeaders[0];
         final byte newVersion = encodedHeaders[1];
         final byte newFlags = encodedHeaders[2];
         final int len1 = ByteCodec.decodeInt(encodedHeaders, 3);
         final int len2 = ByteCodec.decodeInt(encodedHeaders, 7);
         final int len3 = ByteCodec.decodeInt(encodedHeaders, 11);
         final int tailLength = ByteCodec.decodeInt(encodedHeaders, 15);
         // On a rejected or truncated header, state, version, flags and the names all keep their
         // earlier values, since the exception is swallowed.
         if (len1 > 0 && len2 >= 0 && len3 >= 0 && len1 <= 200 && len2 <= 200 && len3 <= 200 && tailLength >= 0 && tailLength <= 5000) {
            // Each name is followed by an 8-byte timestamp, e.g. lengths 6, 6 and 0 give 6 + 8 + 6
            // + 8 + 0 = 28 bytes read from offset 19.
            int headerLength = len1 + 8 + len2 + 8 + len3;
            encodedHeaders = new byte[headerLength];
            file.seek(19L);
            file.readFully(encodedHeaders, 0, encodedHeaders.length);
            int offset = 0;
            final String redName = ByteCodec.decodeUtf8(encodedHeaders, offset, len1);
            offset += len1;
            final long redTimestamp = ByteCodec.decodeLong(encodedHeaders, offset);
            offset += 8;
            final String blackName = ByteCodec.decodeUtf8(encodedHeaders, offset, len2);
            offset += len2;
            final long blackTimestamp = ByteCodec.decodeLong(encodedHeaders, offset);
            // The label starts right after the second timestamp, hence offset + 8.
            this.label = ByteCodec.decodeUtf8(encodedHeaders, offset + 8, len3);
            // Fresh arrays replace the old ones only after every read has succeeded, so code still
            // holding the previous arrays sees them unchanged.
            this.labels = new String[2];
            this.timestamps = new long[2];
            this.labels[0] = redName;
            this.timestamps[0] = redTimestamp;
            this.labels[1] = blackName;
            this.timestamps[1] = blackTimestamp;
            this.state = newState;
            this.version = newVersion;
            this.flags = newFlags;
         } else {
            FileUtil.syncAndClose(file);
            // The throw only jumps to the empty catch; tailLength is range-checked here, but the
            // tail itself is not read.
            throw new Exception();
         }
      } catch (Throwable e) {
      }

      FileUtil.syncAndClose(file);
   }
}
