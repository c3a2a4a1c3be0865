/*
 * Reports automatic search as enabled unless a flag file exists in TT365.appDir; any error while
 * checking also counts as enabled.
 */
package com.tt365.storage;

import com.tt365.TT365;

public final class AutoSearchFlag
{
    public static boolean isAutoSearchEnabled()
    {
        try
        {
            java.io.File autoFlagFile = new java.io.File(TT365.appDir, "GGSearchConNoAuto.txt");
            if (autoFlagFile.exists()) return false;
        }
        catch (Throwable tx) { }
        return true;
    }
}
