package com.tt365.storage;

import com.tt365.TT365;

import java.io.File;

public final class SearchAutoFlag {
    /**
     * Checks whether auto-search is enabled (file flag: SearchConNoAuto.txt absent).
     * @return true when the "SearchConNoAuto.txt" file does NOT exist (auto enabled)
     */
    public static boolean isSearchAutoEnabled() {
        try {
            File file = new File(TT365.appDir, "SearchConNoAuto.txt");
            return !file.exists();
        } catch (Throwable e) {
            // If checking the file throws, auto-search is reported as enabled, the same as a
            // missing file.
            return true;
        }
    }
}
