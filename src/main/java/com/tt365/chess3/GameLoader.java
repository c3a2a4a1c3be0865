/*
 * Builds a ChessGame from a GameRecord's cache file. The constructor casts the given cache item
 * and creates the engine, then loadRecord reads the file's header, player strings and move list
 * into both the record and the engine, and setMoveData hands the record to the engine. After
 * loading, the constructor zeroes every cell of game.board2 and then calls placePieces and
 * restart, so those steps run on an engine that already holds the loaded header values and move
 * data. Any failure is printed and swallowed, and the loader keeps whatever fields were set by
 * then.
 */
package com.tt365.chess3;

import com.tt365.FileCacheItem;
import com.tt365.Book;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.RandomAccessFile;

/**
 * 棋局记录加载器。
 * 从 GameRecord 文件中加载棋局数据到 ChessGame 引擎。
 */
public final class GameLoader
{
    // ── 静态字段 ──
    public static int instanceCount = 0;

    // ── 数据字段 ──
    /** 棋局引擎 */
    public ChessGame game;

    /**
     * Header byte 0 of the file once loaded; 4 until then.
     */
    public byte fileVersion;

    /**
     * Header byte 2 once loaded; loadRecord also copies it into game.myDirection.
     */
    public byte redFirst;

    /**
     * Header byte 1 once loaded; loadRecord also uses it as the engine's starting turnSide.
     */
    public byte playerSide;

    /** 棋局记录 */
    public GameRecord record;

    /** 实例 ID */
    public int id;

    public int mode;

    public int version;

    // ── 构造方法 ──
    public GameLoader(FileCacheItem fci) {
        this.id = 0;
        this.fileVersion = (byte) 4;
        this.redFirst = (byte) 1;
        this.playerSide = (byte) 1;
        this.game = null;
        this.record = null;
        this.mode = 0;
        this.version = 0;
        try {
            // If fci is not a GameRecord, the cast throws and the catch prints it, so game stays
            // null and id stays 0.
            this.record = (GameRecord) fci;
            instanceCount++;
            this.id = instanceCount;
            this.game = new ChessGame((short) -1, true);
            // loadRecord must run before setMoveData, because it fills the record's moves, scores
            // and times that the engine then receives.
            loadRecord(this.record);
            this.game.setMoveData(this.record);
            // Clears all 9 × 10 cells, x from 0 to 8 and y from 0 to 9, before the placePieces
            // calls.
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 10; j++) {
                    this.game.board2.setCell(i, j, 0);
                }
            }
            this.game.placePieces(0, false);
            this.game.placePieces(1, false);
            this.game.restart(false);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // ── 方法 ──
    /** 从 GameRecord 加载棋局数据到引擎 */
    private void loadRecord(GameRecord gr) {
        // With no record or no cache file, nothing is read and the defaults set in the constructor
        // stay in place.
        if (gr != null && gr.cacheFile != null) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(gr.cacheFile, "rw");
                raf.seek(0L);

                // 读取头部 19 字节
                byte[] header = new byte[19];
                // The 19-byte header holds three single bytes at offsets 0–2, then four 4-byte
                // ints at offsets 3, 7, 11 and 15 giving the lengths of the three strings and of
                // the move section.
                raf.read(header, 0, header.length);
                this.fileVersion = header[0];
                this.playerSide = header[1];
                this.redFirst = header[2];
                // The same three bytes go into the record's state, version and flags, matching
                // what GameRecord.loadFrom stores.
                gr.state = header[0];
                gr.version = header[1];
                gr.flags = header[2];
                this.game.playerSide = header[1];
                this.game.myDirection = header[2];
                this.game.turnSide = this.playerSide;

                // 解码各字符串长度
                int posP1NameL = ByteCodec.decodeInt(header, 3);
                int posP2NameL = ByteCodec.decodeInt(header, 7);
                int postTitleL = ByteCodec.decodeInt(header, 11);
                int utf8Len = ByteCodec.decodeInt(header, 15);

                // 校验长度合理性
                if (posP1NameL <= 0 || posP2NameL < 0 || postTitleL < 0 || posP1NameL > 200 || posP2NameL > 200 || postTitleL > 200 || utf8Len < 0 || utf8Len > 5000) {
                    // Rejects a first string length outside 1–200, the other string lengths
                    // outside 0–200, or a move section outside 0–5000 bytes; the thrown exception
                    // lands in the catch below, which clears gr.data.
                    FileUtil.syncAndClose(raf);
                    throw new Exception();
                }

                // 读取可变部分：player1 title + timestamp + player2 title + timestamp + header title
                byte[] variableData = new byte[posP1NameL + 8 + posP2NameL + 8 + postTitleL];
                // The variable block starts right after the header. For example, lengths 6, 4 and
                // 10 give a block of 6+8+4+8+10 = 36 bytes at offset 19, so the move section
                // starts at offset 55.
                raf.seek(19L);
                raf.read(variableData, 0, variableData.length);
                int offset = 0;
                String p1Title = ByteCodec.decodeUtf8(variableData, 0, posP1NameL);
                offset += posP1NameL;
                long p1Time = ByteCodec.decodeLong(variableData, offset);
                offset += 8;
                String p2Title = ByteCodec.decodeUtf8(variableData, offset, posP2NameL);
                offset += posP2NameL;
                long p2Time = ByteCodec.decodeLong(variableData, offset);
                offset += 8;
                ByteCodec.decodeUtf8(variableData, offset, postTitleL);
                // Each player gets a fresh Book holding its string and the 8-byte value that
                // followed that string.
                this.game.players[0] = new Book();
                this.game.players[0].title = p1Title;
                this.game.players[0].timestamp = p1Time;
                this.game.players[1] = new Book();
                this.game.players[1].title = p2Title;
                this.game.players[1].timestamp = p2Time;

                // 读取走法记录部分
                byte[] moveData = new byte[utf8Len + 16];
                // With a zero move-section length, nothing further is read and gr.moves keeps its
                // earlier value.
                if (utf8Len > 0) {
                    raf.seek(19 + posP1NameL + 8 + posP2NameL + 8 + postTitleL);
                    raf.read(moveData, 0, moveData.length);
                    int dataOffset = 0;
                    // The first 16 bytes are two pairs, score then time, for index 0 and then
                    // index 1, which leaves dataOffset at 16.
                    for (int i = 0; i < 2; i++) {
                        gr.scores[i] = ByteCodec.decodeInt(moveData, dataOffset);
                        dataOffset += 4;
                        gr.times[i] = ByteCodec.decodeInt(moveData, dataOffset);
                        dataOffset += 4;
                    }

                    // 解析走法数组
                    int moveCount = ByteCodec.decodeShort(moveData, 16);
                    // The move count is the 2-byte value at offset 16, so entries start at offset
                    // 18; a negative count yields an empty array.
                    dataOffset += 2;
                    if (moveCount < 0) {
                        moveCount = 0;
                    }
                    gr.moves = new SavedBoard[moveCount];
                    // Each entry is one kind byte, a 2-byte length and that many payload bytes.
                    // The first entry's length alone picks the layout used for every entry.
                    int detectedVersion = -1;
                    for (int i = 0; i < moveCount; i++) {
                        SavedBoard mvi = new SavedBoard();
                        mvi.kind = moveData[dataOffset];
                        dataOffset++;
                        short moveLen = ByteCodec.decodeShort(moveData, dataOffset);
                        dataOffset += 2;
                        System.out.println("miL=" + moveLen + ", mvi.id=" + mvi.kind);

                        // 检测走法编码版本
                        if (detectedVersion == -1) {
                            // A first length of exactly 16 selects layout 0, where payloads are
                            // copied unchanged; any other length selects layout 1 for the whole
                            // list.
                            if (moveLen == 16) {
                                detectedVersion = 0;
                            } else {
                                detectedVersion = 1;
                            }
                        }

                        if (detectedVersion == 0) {
                            mvi.data = new byte[moveLen];
                            System.arraycopy(moveData, dataOffset, mvi.data, 0, moveLen);
                        } else {
                            // 非 16 字节格式的兼容处理
                            mvi.data = new byte[moveLen + 1];
                            // Layout 1 stores moveLen + 1 bytes with two leading zeros, skips the
                            // payload's first byte and copies the remaining moveLen − 1 bytes to
                            // index 2. For example, moveLen 15 gives a 16-byte array with 14
                            // copied bytes.
                            mvi.data[0] = 0;
                            mvi.data[1] = 0;
                            System.arraycopy(moveData, dataOffset + 1, mvi.data, 2, moveLen - 1);
                            // Layout 1 also renumbers kind 45 to 79 and kind 44 to 80; other kinds
                            // are kept.
                            if (mvi.kind == 45) {
                                mvi.kind = 79;
                            } else if (mvi.kind == 44) {
                                mvi.kind = 80;
                            }
                        }
                        // Advances by the stored length in both layouts, so the next entry's kind
                        // byte follows directly.
                        dataOffset += moveLen;
                        gr.moves[i] = mvi;
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
                // Any read or decode failure clears gr.data; entries parsed before the failure
                // stay in gr.moves.
                gr.data = null;
            }
            FileUtil.syncAndClose(raf);
        }
    }
}
