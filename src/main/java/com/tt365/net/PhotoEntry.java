/*
 * Holds one photo's metadata and display state; loadPhoto points file at the cached image
 * dirCacheG/<cmid>.ttjpg and loads it into the photo cursor.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.util.FrameCursor;

import java.io.File;

public final class PhotoEntry {
    public String name = "";

    public byte type = 0;
    public byte status = 0;
    public short width = 0;
    public byte format = 0;
    public short height = 0;

    public byte raCode = 0;
    public byte prCode = 0;

    public long cTime = 0L;
    public long mTime = 0L;
    public long size = 0L;

    public String rating = "-1.0";
    public String score = "-1.0";

    public byte ctCode = 1;

    public int pos = -1;
    public File file = null;

    public FrameCursor photo = null;
    public boolean loaded = false;
    public boolean marked = false;

    public long cmid = 0L;

    public boolean changed = false;

    /**
     * Points file at dirCacheG/<cmid>.ttjpg and loads it into photo. A cmid of 0 leaves both
     * unchanged, and errors are printed and swallowed.
     */
    public static void loadPhoto(PhotoEntry h) {
        try {
            if(h.cmid != 0L) {
                // file is set before loading, so it names the new path even if the load then
                // fails.
                h.file = new File(TT365.dirCacheG, h.cmid + ".ttjpg");
                // The previous cursor is released before photo is overwritten by the new one.
                FrameCursor.release(h.photo);
                h.photo = FrameCursor.load(h.file);
            }
        } catch(Throwable _ex) { _ex.printStackTrace(); return; }
    }

    public PhotoEntry() {
    }
}
