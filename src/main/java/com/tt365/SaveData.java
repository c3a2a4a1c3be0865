/*
 * A record stored per id as "<id>.det" in TT365.chatDir. writeRecord writes a fixed 38-byte
 * header: an 8-byte timestamp, 4 single bytes, count, two flag bytes and 11 shorts. After the
 * header come a 2-byte total length and 20 length-prefixed UTF-8 strings. readRecord decodes the
 * same layout, and readTimestamp reads only the first 8 bytes. The field order in the file differs
 * from the declaration order, so the read and write sequences must be changed together. copyFrom
 * and isDifferent cover the same fields, which exclude timestamp, enabled and hidden.
 */
package com.tt365;

import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class SaveData {
    public String name = "";
    public byte version = 0;
    public short count = 0;
    public byte flagA = 0;
    public byte flagB = 0;
    public short size = 0;
    public byte mode = 0;
    public String summary = "";
    public short rank = 0;
    public short score = 0;
    public String tags = "";
    public byte levelA = 0;
    public byte levelB = 0;
    public String keywords = "";
    public String path = "";
    public String title = "";
    public String subtitle = "";
    public String author = "";
    public String publisher = "";
    public String genre = "";
    public String language = "";
    public String region = "";
    public String series = "";
    public short left = 0;
    public short top = 0;
    public short right = 0;
    public short bottom = 0;
    public short width = 0;
    public short height = 0;
    public short depth = 0;
    public short weight = 0;
    public String extraA = "";
    public String extraB = "";
    public String extraC = "";
    public String extraD = "";
    public String extraE = "";
    public String extraF = "";
    public String extraG = "";
    public byte enabled = 1;
    public byte hidden = 0;
    public long timestamp = 0L;

    /**
     * Returns 1 only when every field decodes without an exception. It returns 0 when the file is
     * missing, shorter than the header, or fails while being read. Fields decoded before a failure
     * remain set on data.
     */
    public static int readRecord(SaveData data, long id) {
        int flag = 0;
        File file;
        try {
            file = new File(TT365.chatDir, id + ".det");
            // 38 bytes is the fixed header: 8 for the timestamp, 4 single bytes, and 26 for count,
            // the flags and the shorts.
            if (!file.exists() || (file.length() < 38L))
                return flag;
        } catch (Throwable t) {
            return flag;
        }

        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] bytes = new byte[8];
            is.read(bytes, 0, bytes.length);
            data.timestamp = ByteCodec.decodeLong(bytes, 0);
            bytes = new byte[4];
            is.read(bytes, 0, bytes.length);
            data.version = bytes[0];
            data.mode = bytes[1];
            data.levelA = bytes[2];
            data.levelB = bytes[3];
            // 26 bytes: 2 for count, 1 each for flagA and flagB, and 11 shorts of 2 bytes each.
            bytes = new byte[26];
            is.read(bytes, 0, bytes.length);
            int offset = 0;
            data.count = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.flagA = bytes[offset];
            offset++;
            data.flagB = bytes[offset];
            offset++;
            data.size = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.rank = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.score = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            // The shorts follow writeRecord's array order (size, rank, score, left, width, top,
            // right, bottom, height, depth, weight), not the order the fields are declared.
            data.left = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.width = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.top = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.right = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.bottom = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.height = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.depth = ByteCodec.decodeShort(bytes, offset);
            offset += 2;
            data.weight = ByteCodec.decodeShort(bytes, offset);
            bytes = new byte[2];
            is.read(bytes, 0, bytes.length);
            // The combined byte size of all 20 encoded strings, used to read them in one buffer.
            int length = ByteCodec.decodeShort(bytes, 0);
            bytes = new byte[length];
            is.read(bytes, 0, bytes.length);
            offset = 0;
            // num is a one-element out-parameter. Each decode stores the number of bytes it
            // consumed there, and that value moves offset to the next string.
            int[] num = new int[1];
            // The string order must match the strs array in writeRecord, from title through
            // extraG.
            data.title = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.subtitle = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.author = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.publisher = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.genre = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.language = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.region = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.series = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.name = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.summary = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.tags = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.keywords = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.path = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraA = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraB = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraC = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraD = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraE = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraF = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            offset += num[0];
            data.extraG = ByteCodec.decodeUtf8Prefixed(bytes, offset, num);
            // flag is set only after the last string has decoded. The stream is closed on both the
            // success and the failure path.
            flag = 1;
            FileUtil.syncAndClose(is);
        } catch (Throwable t) {
            FileUtil.syncAndClose(is);
        }
        return flag;
    }

    /**
     * Returns the first 8 bytes decoded as a long. It returns 0 when the file is missing, shorter
     * than 38 bytes (12 + 14 + 12), or unreadable, so a stored 0 cannot be told apart from a
     * failure.
     */
    public static long readTimestamp(long id) {
        long timestamp = 0;
        try {
            File file = new File(TT365.chatDir, id + ".det");
            if (file.exists() && (file.length() >= (12L + 14 + 12))) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(file);
                    byte[] bytes = new byte[8];
                    is.read(bytes, 0, bytes.length);
                    timestamp = ByteCodec.decodeLong(bytes, 0);
                } catch (Throwable t) {
                }
                FileUtil.syncAndClose(is);
            }
        } catch (Throwable t) {
        }

        return timestamp;
    }

    /**
     * Copies every persisted field except timestamp. String fields are copied by reference. A null
     * on either side makes this a no-op.
     */
    public static void copyFrom(SaveData src, SaveData dst) {
        if ((src == null) || (dst == null)) return;
        dst.name = src.name;
        dst.version = src.version;
        dst.count = src.count;
        dst.flagA = src.flagA;
        dst.flagB = src.flagB;
        dst.size = src.size;
        dst.mode = src.mode;
        dst.summary = src.summary;
        dst.rank = src.rank;
        dst.score = src.score;
        dst.tags = src.tags;
        dst.levelA = src.levelA;
        dst.levelB = src.levelB;
        dst.keywords = src.keywords;
        dst.path = src.path;
        dst.title = src.title;
        dst.subtitle = src.subtitle;
        dst.author = src.author;
        dst.publisher = src.publisher;
        dst.genre = src.genre;
        dst.language = src.language;
        dst.region = src.region;
        dst.series = src.series;
        dst.left = src.left;
        dst.top = src.top;
        dst.right = src.right;
        dst.bottom = src.bottom;
        dst.width = src.width;
        dst.height = src.height;
        dst.depth = src.depth;
        dst.weight = src.weight;
        dst.extraA = src.extraA;
        dst.extraB = src.extraB;
        dst.extraC = src.extraC;
        dst.extraD = src.extraD;
        dst.extraE = src.extraE;
        dst.extraF = src.extraF;
        dst.extraG = src.extraG;
    }

    /**
     * Replaces any existing file and then writes the layout that readRecord expects. Exceptions
     * are swallowed, so the caller receives no success or failure signal.
     */
    public static void writeRecord(SaveData tode, long id) {
        try {
            File file = new File(TT365.chatDir, id + ".det");
            if (file.exists()) file.delete();
            file.createNewFile();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buf = ByteCodec.encodeLong(tode.timestamp);
                out.write(buf, 0, buf.length);
                buf = new byte[4];
                buf[0] = tode.version;
                buf[1] = tode.mode;
                buf[2] = tode.levelA;
                buf[3] = tode.levelB;
                out.write(buf, 0, buf.length);
                // The 2-byte buffer returned for count is reused for the flag pair, so flagA and
                // flagB follow count just as readRecord expects.
                buf = ByteCodec.encodeShort(tode.count);
                out.write(buf, 0, buf.length);
                buf[0] = tode.flagA;
                buf[1] = tode.flagB;
                out.write(buf, 0, buf.length);
                // This array order defines the on-disk order of the shorts and must match
                // readRecord.
                short[] shorts = {tode.size, tode.rank, tode.score
                        , tode.left, tode.width, tode.top
                        , tode.right, tode.bottom, tode.height
                        , tode.depth, tode.weight};
                for (int i = 0; i < shorts.length; i++) {
                    buf = ByteCodec.encodeShort(shorts[i]);
                    out.write(buf, 0, buf.length);
                }
                String[] strs = {tode.title, tode.subtitle, tode.author
                        , tode.publisher, tode.genre, tode.language
                        , tode.region, tode.series, tode.name
                        , tode.summary, tode.tags, tode.keywords
                        , tode.path, tode.extraA, tode.extraB
                        , tode.extraC, tode.extraD, tode.extraE
                        , tode.extraF, tode.extraG};
                // All strings are encoded first so that their total size can be written ahead of
                // them.
                byte[][] aBuf = new byte[strs.length][];
                int size = 0;
                for (int i = 0; i < strs.length; i++) {
                    aBuf[i] = ByteCodec.encodeUtf8Prefixed(strs[i]);
                    size += aBuf[i].length;
                }
                buf = ByteCodec.encodeUnsignedShort(size);
                out.write(buf, 0, buf.length);
                for (int i = 0; i < strs.length; i++) {
                    out.write(aBuf[i], 0, aBuf[i].length);
                }
                out.flush();
            } catch (Throwable t) {
            }
            FileUtil.syncAndClose(out);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns false when tode2 is null, even if tode1 is not. It returns true when only tode1 is
     * null. Otherwise it returns true at the first differing field. timestamp, enabled and hidden
     * are not compared, so records that differ only in those fields count as equal.
     */
    public static boolean isDifferent(SaveData tode1, SaveData tode2) {
        if (tode2 == null) return false;
        if (tode1 == null) return true;
        else if (!tode1.name.equals(tode2.name)) return true;
        else if (tode1.version != tode2.version) return true;
        else if (tode1.count != tode2.count) return true;
        else if (tode1.flagA != tode2.flagA) return true;
        else if (tode1.flagB != tode2.flagB) return true;
        else if (tode1.size != tode2.size) return true;
        else if (tode1.mode != tode2.mode) return true;
        else if (!tode1.summary.equals(tode2.summary)) return true;
        else if (tode1.rank != tode2.rank) return true;
        else if (tode1.score != tode2.score) return true;
        else if (!tode1.tags.equals(tode2.tags)) return true;
        else if (tode1.levelA != tode2.levelA) return true;
        else if (tode1.levelB != tode2.levelB) return true;
        else if (!tode1.keywords.equals(tode2.keywords)) return true;
        else if (!tode1.path.equals(tode2.path)) return true;
        else if (tode1.left != tode2.left) return true;
        else if (tode1.top != tode2.top) return true;
        else if (tode1.right != tode2.right) return true;
        else if (tode1.bottom != tode2.bottom) return true;
        else if (tode1.width != tode2.width) return true;
        else if (tode1.height != tode2.height) return true;
        else if (tode1.depth != tode2.depth) return true;
        else if (tode1.weight != tode2.weight) return true;
        else if (!tode1.extraA.equals(tode2.extraA)) return true;
        else if (!tode1.extraB.equals(tode2.extraB)) return true;
        else if (!tode1.extraC.equals(tode2.extraC)) return true;
        else if (!tode1.extraD.equals(tode2.extraD)) return true;
        else if (!tode1.extraE.equals(tode2.extraE)) return true;
        else if (!tode1.extraF.equals(tode2.extraF)) return true;
        else if (!tode1.extraG.equals(tode2.extraG)) return true;
        else return false;
    }

}
