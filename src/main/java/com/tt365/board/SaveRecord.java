/*
 * Cache item for a saved game file that reads only the header and the three strings: both player
 * names with their timestamps, and the third string as its label. The layout is the one
 * GameSession.loadRecord reads. Move counts and entries stay unread here and are filled by that
 * session load.
 */
package com.tt365.board;

import com.tt365.FileCacheItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;

public final class SaveRecord extends FileCacheItem {
    public int[] moveCounts = new int[2];
    public int[] stepCounts = new int[2];
    public PacketData[] entries = null;

    public SaveRecord() {
        // Two empty labels and zero timestamps let labels and timestamps be read before any file
        // is loaded.
        this.labels = new String[2];
        this.timestamps = new long[2];
        for (int i = 0; i < this.labels.length; i++) {
            this.labels[i] = "";
            this.timestamps[i] = 0L;
        }
    }

    @Override
    public String getFileName() { return ""; }

    @Override
    public void loadFrom(File cacheFile) {
        RandomAccessFile raf = null;
        try {
            // Opened read-only, whereas the session load opens the same kind of file read-write.
            raf = new RandomAccessFile(cacheFile, "r");
            raf.seek(0);
            byte[] hdr = new byte[19];
            raf.read(hdr, 0, hdr.length);
            this.state = hdr[0];
            this.version = hdr[1];
            this.flags = hdr[2];

            int lenA = ByteCodec.decodeInt(hdr, 3);
            int lenB = ByteCodec.decodeInt(hdr, 7);
            int lenC = ByteCodec.decodeInt(hdr, 11);
            int entryCount = ByteCodec.decodeInt(hdr, 15);
            // Same limits as the session load. A failure falls into the empty catch, leaving
            // state, version and flags set but the labels and timestamps as they were.
            if (lenA <= 0 || lenB < 0 || lenC < 0 || lenA > 200 || lenB > 200 || lenC > 200
                    || entryCount < 0 || entryCount > 5000) {
                FileUtil.syncAndClose(raf);
                throw new Exception();
            }

            byte[] meta = new byte[lenA + 8 + lenB + 8 + lenC];
            raf.seek(19);
            raf.read(meta, 0, meta.length);
            String titleA = ByteCodec.decodeUtf8(meta, 0, lenA);
            long tsA = ByteCodec.decodeLong(meta, 0 + lenA);
            String titleB = ByteCodec.decodeUtf8(meta, 0 + (lenA + 8), lenB);
            long tsB = ByteCodec.decodeLong(meta, 0 + (lenA + 8) + lenB);
            String grp = ByteCodec.decodeUtf8(meta, 0 + (lenA + 8) + lenB + 8, lenC);
            this.label = grp;
            // Fresh arrays are assigned only after all three strings decode, so a failed decode
            // never leaves labels half filled.
            this.labels = new String[2];
            this.timestamps = new long[2];
            this.labels[0] = titleA;
            this.timestamps[0] = tsA;
            this.labels[1] = titleB;
            this.timestamps[1] = tsB;
        } catch (Throwable ex) {
        }
        FileUtil.syncAndClose(raf);
    }
}
