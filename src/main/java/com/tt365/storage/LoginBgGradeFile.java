package com.tt365.storage;

import com.tt365.TT365;

public final class LoginBgGradeFile
{
    /**
     * Returns the grade 0..2 kept as the first byte of loginbggrade.txt. A missing file, a read error or
     * any other value gives 1. An empty file leaves temp[0] at 0 and so returns 0.
     */
    public static byte loadLoginBgGrade()
    {
        byte bgType = (byte)1;
        java.io.FileInputStream fis = null;
        try
        {
            java.io.File loginBgGradeFile = new java.io.File(TT365.dataDir2, "loginbggrade.txt");
            if (!loginBgGradeFile.exists()) return bgType;
            byte[] temp = new byte[1];
            fis = new java.io.FileInputStream(loginBgGradeFile);
            fis.read(temp, 0, temp.length);
            bgType = temp[0];
        }
        catch (Throwable tx)
        {
            bgType = 1;
            /*ignored*/
        }
        com.tt365.util.FileUtil.syncAndClose(fis);
        if (bgType < 0 || bgType > 2) bgType = 1;
        return bgType;
    }
}
