/*
 * Holds a game record's cached summary. loadFrom reads a cache file's header and three strings
 * into label, labels, timestamps and the state, version and flags bytes, and getFileName joins
 * those into a display line. scores, times and moves are not filled here; GameLoader.loadRecord
 * writes them when it parses the same file's move section. Several fixed byte tables are built
 * once for the class when it loads.
 */
package com.tt365.chess3;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 棋局记录缓存。
 */
public final class GameRecord extends FileCacheItem
{
    // ── 静态字段 ──
    public static byte[] scratchBuffer = new byte[16];
    public static byte[] keyTableA;
    public static byte[] keyTableB;
    public static byte[] keyTableC;
    public static byte[] keyTableD;
    public static byte[] keyTableE;
    public static byte[] keyTableF;
    public static byte[] keyTableG;

    // ── 数据字段 ──
    /** [0]=player0, [1]=player1 */
    public int[] scores;
    /**
     * Per-player values paired with scores, at index 0 and 1; GameLoader fills them from the move
     * section.
     */
    public int[] times;

    /** 棋局走法记录 */
    public SavedBoard[] moves;

    public File file;

    public byte[] slotA;

    public byte[] slotB;

    public byte[] slotC;

    public byte[] slotD;

    // ── 静态初始化块 ──
    static {
        // Each table is a new array whose unassigned indices keep the default zero; tables A to E
        // hold 16 bytes, and F and G hold 8.
        byte[] tableA = new byte[16];
        tableA[0] = (byte) 88;
        tableA[1] = (byte) 81;
        tableA[2] = (byte) 10;
        keyTableA = tableA;

        byte[] tableB = new byte[16];
        tableB[0] = (byte) 80;
        tableB[1] = (byte) 70;
        tableB[2] = (byte) 60;
        tableB[3] = (byte) 50;
        tableB[4] = (byte) 40;
        tableB[5] = (byte) 30;
        tableB[6] = (byte) 20;
        tableB[7] = (byte) 10;
        tableB[9] = (byte) 72;
        tableB[10] = (byte) 12;
        tableB[11] = (byte) 83;
        tableB[12] = (byte) 63;
        tableB[13] = (byte) 43;
        tableB[14] = (byte) 23;
        tableB[15] = (byte) 3;
        keyTableB = tableB;

        byte[] tableC = new byte[16];
        tableC[0] = (byte) 9;
        tableC[1] = (byte) 19;
        tableC[2] = (byte) 29;
        tableC[3] = (byte) 39;
        tableC[4] = (byte) 49;
        tableC[5] = (byte) 59;
        tableC[6] = (byte) 69;
        tableC[7] = (byte) 79;
        tableC[8] = (byte) 89;
        tableC[9] = (byte) 17;
        tableC[10] = (byte) 77;
        tableC[11] = (byte) 6;
        tableC[12] = (byte) 26;
        tableC[13] = (byte) 46;
        tableC[14] = (byte) 66;
        tableC[15] = (byte) 86;
        keyTableC = tableC;

        byte[] tableD = new byte[16];
        tableD[3] = (byte) 2;
        keyTableD = tableD;

        byte[] tableE = new byte[16];
        tableE[0] = (byte) 5;
        tableE[1] = (byte) 103;
        tableE[2] = (byte) 109;
        tableE[3] = (byte) 51;
        tableE[4] = (byte) 54;
        tableE[5] = (byte) 53;
        keyTableE = tableE;

        byte[] tableF = new byte[8];
        tableF[0] = (byte) 24;
        tableF[1] = (byte) 32;
        tableF[3] = (byte) -1;
        keyTableF = tableF;

        byte[] tableG = new byte[8];
        tableG[0] = (byte) 24;
        tableG[1] = (byte) 32;
        tableG[2] = (byte) -16;
        tableG[3] = (byte) -1;
        keyTableG = tableG;
    }

    // ── 构造方法 ──
    public GameRecord() {
        this.scores = new int[2];
        this.times = new int[2];
        this.moves = null;
        this.file = null;
        this.slotA = new byte[16];
        this.slotB = new byte[16];
        this.slotC = new byte[16];
        this.slotD = new byte[8];
        // labels and timestamps start as two empty strings and zeros, so getFileName has non-null
        // names to join before any file is loaded.
        this.labels = new String[2];
        this.timestamps = new long[2];
        for (int i = 0; i < this.labels.length; i++) {
            this.labels[i] = "";
            this.timestamps[i] = 0;
        }
    }

    // ── 方法 ──
    /** 获取显示名称（格式：“一方名 结果 另一方名”） */
    @Override
    public final String getFileName() {
        String name = "";
        try {
            StringBuffer sb = new StringBuffer();
            // version picks which label comes first, and 1 − version picks the second. A version
            // other than 0 or 1 throws, and the catch then returns the empty string.
            sb.append(this.labels[this.version]);
            // A state of 1 or 2 names a decided result, 3 gives " 红先和 ", and any other value gives
            // " vs ".
            if (this.state != 1 && this.state != 2) {
                if (this.state == 3) {
                    sb.append(" 红先和 ");
                } else {
                    sb.append(" vs ");
                }
            } else if (2 - this.state == this.version) {
                sb.append(" 红先胜 ");
            } else {
                sb.append(" 红先负 ");
            }
            sb.append(this.labels[1 - this.version]);
            name = sb.toString();
        } catch (Throwable th) {
        }
        return name;
    }

    /**
     * 从缓存文件加载数据。
     */
    @Override
    public final void loadFrom(File file) {
        RandomAccessFile raf = null;
        try {
            // Opens the file read-only and uses readFully, so a file shorter than the header or
            // the string block throws instead of leaving part of a buffer unfilled.
            raf = new RandomAccessFile(file, "r");
            raf.seek(0L);
            byte[] header = new byte[19];
            raf.readFully(header, 0, header.length);
            // Same 19-byte header as GameLoader.loadRecord: three single bytes, then four 4-byte
            // lengths at offsets 3, 7, 11 and 15.
            int lenP0UserId = ByteCodec.decodeInt(header, 3);
            int lenP1UserId = ByteCodec.decodeInt(header, 7);
            int lenHost = ByteCodec.decodeInt(header, 11);
            int lenData = ByteCodec.decodeInt(header, 15);
            // Same bounds as the loader: the first length must be 1–200, the other two 0–200, and
            // the last 0–5000.
            if (lenP0UserId <= 0 || lenP1UserId < 0 || lenHost < 0 || lenP0UserId > 200 || lenP1UserId > 200 || lenHost > 200 || lenData < 0 || lenData > 5000) {
                FileUtil.syncAndClose(raf);
                throw new Exception();
            }
            byte[] bufUserInfo = new byte[lenP0UserId + 8 + lenP1UserId + 8 + lenHost];
            raf.seek(19L);
            raf.readFully(bufUserInfo, 0, bufUserInfo.length);
            int offset = 0;
            String user0 = ByteCodec.decodeUtf8(bufUserInfo, 0, lenP0UserId);
            offset += lenP0UserId;
            long current = ByteCodec.decodeLong(bufUserInfo, offset);
            offset += 8;
            String user1 = ByteCodec.decodeUtf8(bufUserInfo, offset, lenP1UserId);
            offset += lenP1UserId;
            long buffer = ByteCodec.decodeLong(bufUserInfo, offset);
            offset += 8;
            // The third string becomes label; the two player strings and the 8-byte value after
            // each become labels and timestamps.
            this.label = ByteCodec.decodeUtf8(bufUserInfo, offset, lenHost);
            // The new arrays and header bytes are stored only after every read and decode has
            // succeeded, so a failed load leaves the earlier labels, timestamps, state, version
            // and flags untouched.
            this.labels = new String[2];
            this.timestamps = new long[2];
            this.labels[0] = user0;
            this.timestamps[0] = current;
            this.labels[1] = user1;
            this.timestamps[1] = buffer;
            this.state = header[0];
            this.version = header[1];
            this.flags = header[2];
        } catch (Throwable th) {
        }
        // Runs after a successful load and after a swallowed failure alike.
        FileUtil.syncAndClose(raf);
    }
}
