package com.tt365.storage;

import com.tt365.TT365;

import java.io.File;

public final class NearbyAutoFlag {
    /**
     * Checks whether nearby auto-search is enabled (file flag: NearByConNoAuto.txt absent).
     * @return true when the "NearByConNoAuto.txt" file does NOT exist (auto enabled)
     */
    public static boolean isNearbyAutoEnabled() {
        try {
            File file = new File(TT365.appDir, "NearByConNoAuto.txt");
            return !file.exists();
        } catch (Throwable e) {
            // If checking the file throws, nearby auto-search is reported as enabled, the same as
            // a missing file.
            return true;
        }
    }
}
