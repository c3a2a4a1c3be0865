/*
 * Opens a saved game and wraps it in a new ChessGame. The constructor builds the game first, then
 * loadRecord reads the record's cache file. That read fills the game's side fields and player
 * names, plus the record's move counts and packet entries. Only after that is the filled record
 * handed to the game's move list. loadRecord must run after the ChessGame exists because it writes
 * into game fields, and before setMoveList so the list sees the decoded entries. A static counter
 * gives each session a 1-based sequence id.
 */
package com.tt365.board;

import com.tt365.Book;
import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

public final class GameSession {
    /**
     * Shared by all sessions and incremented once per constructor call, so the first session gets
     * id 1, the second id 2.
     */
    public static int count = 0;

    public int id = 0;
    public SaveRecord record = null;
    public ChessGame game = null;

    public byte rulesVersion = 0;
    public byte playerColor = 1;
    public byte clockMode = 1;

    /**
     * The cast throws ClassCastException unless r is a SaveRecord.
     */
    public GameSession(FileCacheItem r) {
        this.record = (SaveRecord) r;
        count++;
        this.id = count;

        this.game = new ChessGame((short) -1, true);
        this.loadRecord(this.record);
        this.game.setMoveList(this.record);
        this.game.boardLayer = new Board();
        this.game.boardColors = new Board();
        this.game.onBoardChanged(0);
        this.game.onBoardChanged(1);
        this.game.setGameOver(false);
    }

    private void loadRecord(SaveRecord cache) {
        // With no record or no file, rulesVersion, playerColor and clockMode keep their field
        // defaults of 0, 1 and 1, and the game's player infos are left as the game built them.
        if (cache == null || cache.cacheFile == null) return;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(cache.cacheFile, "rw");
            raf.seek(0);

            // The header is 19 bytes: three single bytes, then four ints at offsets 3, 7, 11 and
            // 15. The ints are the three string lengths and the byte count of the move section
            // after its 16 count bytes.
            byte[] hdr = new byte[19];
            raf.read(hdr, 0, hdr.length);
            this.rulesVersion = hdr[0];
            this.clockMode = hdr[1];
            this.playerColor = hdr[2];
            cache.state = hdr[0];
            cache.version = hdr[1];
            cache.flags = hdr[2];
            this.game.defaultPerspective = hdr[1];
            this.game.activeSlot = hdr[2];
            this.game.currentSlot = this.clockMode;

            int lenA = ByteCodec.decodeInt(hdr, 3);
            int lenB = ByteCodec.decodeInt(hdr, 7);
            int lenC = ByteCodec.decodeInt(hdr, 11);
            int entryCount = ByteCodec.decodeInt(hdr, 15);
            // lenA must be 1..200, lenB and lenC 0..200 and entryCount 0..5000; anything else
            // throws into the catch below.
            if (lenA <= 0 || lenB < 0 || lenC < 0 || lenA > 200 || lenB > 200 || lenC > 200
                    || entryCount < 0 || entryCount > 5000) {
                FileUtil.syncAndClose(raf);
                throw new Exception();
            }

            // Example: lenA 6, lenB 4 and lenC 0 give 26 bytes, with timestamp A at 6, name B at
            // 14 and timestamp B at 18. The third string, at 26, is decoded but dropped here, and
            // the move section starts at file offset 19 + 26 = 45.
            byte[] meta = new byte[lenA + 8 + lenB + 8 + lenC];
            raf.seek(19);
            raf.read(meta, 0, meta.length);
            String titleA = ByteCodec.decodeUtf8(meta, 0, lenA);
            long tsA = ByteCodec.decodeLong(meta, 0 + lenA);
            String titleB = ByteCodec.decodeUtf8(meta, 0 + (lenA + 8), lenB);
            long tsB = ByteCodec.decodeLong(meta, 0 + (lenA + 8) + lenB);
            ByteCodec.decodeUtf8(meta, 0 + (lenA + 8) + lenB + 8, lenC);

            this.game.playerInfos[0] = new Book();
            this.game.playerInfos[0].title = titleA;
            this.game.playerInfos[0].timestamp = tsA;
            this.game.playerInfos[1] = new Book();
            this.game.playerInfos[1].title = titleB;
            this.game.playerInfos[1].timestamp = tsB;

            // The first 16 bytes hold moveCounts and stepCounts for sides 0 and 1, interleaved.
            // The short at 16 is the entry count. Each entry is one command byte, a 2-byte length
            // and that many payload bytes. With entryCount 0 nothing is read and entries keeps its
            // previous value.
            byte[] moveData = new byte[entryCount + 16];
            if (entryCount > 0) {
                raf.seek(19 + (lenA + 8) + lenB + 8 + lenC);
                raf.read(moveData, 0, moveData.length);
                int off = 0;
                for (int i = 0; i < 2; i++) {
                    cache.moveCounts[i] = ByteCodec.decodeInt(moveData, off);
                    off += 4;
                    cache.stepCounts[i] = ByteCodec.decodeInt(moveData, off);
                    off += 4;
                }
                short n = ByteCodec.decodeShort(moveData, 16);
                off += 2;
                // A negative count is treated as zero and yields an empty entries array.
                if (n < 0) n = 0;
                cache.entries = new PacketData[n];
                for (int i = 0; i < n; i++) {
                    PacketData pd = new PacketData();
                    pd.command = moveData[off];
                    off += 1;
                    short slen = ByteCodec.decodeShort(moveData, off);
                    off += 2;
                    pd.payload = new byte[slen];
                    System.arraycopy(moveData, off, pd.payload, 0, slen);
                    off += slen;
                    cache.entries[i] = pd;
                }
            }
        } catch (Throwable ex) {
            // Any throwable lands here, including an entry length that runs past the buffer.
            // cache.data is nulled, and fields decoded before the failure keep their new values.
            cache.data = null;
            ex.printStackTrace();
        }
        FileUtil.syncAndClose(raf);
    }
}
