package com.tt365.net;

import com.tt365.TT365;
import com.tt365.util.FrameCursor;

import java.io.File;

public final class BookEntry {
    public String title = "";
    public String desc = "";
    public short count = 0;
    public long time = 0L;
    public String rating = "-1.0";
    public String score = "-1.0";

    public int max = -1;
    public long cmid = 0L;

    public BookDetail detail = null;
    public FrameCursor icon = null;
    public boolean notified = false;
    public boolean checked = false;

    /**
     * Reloads icon from dirUsers/<cmid>/icon150.ttjpg, the place BookDetail.saveDetail writes to
     * when storageFlag is 1. A cmid of 0 does nothing, and errors are ignored.
     */
    public static void reloadIcon(BookEntry bc) {
        try {
            if(bc.cmid != 0L) {
                File dir = new File(TT365.dirUsers, bc.cmid + "");
                File file = new File(dir, "icon150.ttjpg");
                FrameCursor.release(bc.icon);
                bc.icon = FrameCursor.load(file);
            }
        } catch(Throwable _ex) {
            return;
        }
    }

    public BookEntry() {
    }
}
