/*
 * Saves four login-related settings as 4 bytes in TT365.appDir, but only when at least one current
 * value differs from its last-saved copy. After a successful write the saved copies are set to the
 * current values, so repeated calls do nothing until a value changes. If writing fails the copies
 * stay unchanged and the next call tries again.
 */
package com.tt365.storage;

import com.tt365.LoginScreen;
import com.tt365.TT365;

public final class Login2SetFile
{
    public static void saveLogin2Set()
    {
        try
        {
            boolean[] changed = new boolean[4];
            changed[0] = ((!(LoginScreen.sessionFlag == LoginScreen.skinGrade)));
            changed[1] = ((!(com.tt365.net.ChatManager.lastStatus == com.tt365.net.ChatManager.defaultStatus)));
            changed[2] = ((!(TT365.byteBc == TT365.byteBa)));
            changed[3] = ((!(TT365.languageDefault == TT365.languageIndex)));
            boolean anyChange = false;
            for (int i = 0; i < changed.length; i++) anyChange |= changed[i];
            if (!anyChange) return;
            java.io.File login2Set = new java.io.File(TT365.appDir, "TT365_Login2Set.txt");
            if (!login2Set.exists()) login2Set.createNewFile();
            java.io.FileOutputStream fos_set = null;
            try
            {
                fos_set = new java.io.FileOutputStream(login2Set);
                byte[] b_loginProcess_bb_usual_skin_lang = new byte[4];
                b_loginProcess_bb_usual_skin_lang[0] = com.tt365.LoginScreen.skinGrade;
                b_loginProcess_bb_usual_skin_lang[1] = com.tt365.net.ChatManager.defaultStatus;
                b_loginProcess_bb_usual_skin_lang[2] = TT365.byteBa;
                // Only the low 8 bits of languageIndex are stored.
                b_loginProcess_bb_usual_skin_lang[3] = (byte)TT365.languageIndex;
                fos_set.write(b_loginProcess_bb_usual_skin_lang, 0, b_loginProcess_bb_usual_skin_lang.length);
                fos_set.flush();
                com.tt365.LoginScreen.sessionFlag = com.tt365.LoginScreen.skinGrade;
                com.tt365.net.ChatManager.lastStatus = com.tt365.net.ChatManager.defaultStatus;
                TT365.byteBc = TT365.byteBa;
                TT365.languageDefault = TT365.languageIndex;
            }
            catch (Throwable tx) { /*ignored*/ }
            com.tt365.util.FileUtil.syncAndClose(fos_set);
        }
        catch (Throwable tx) { }
    }
}
