/*
 * Handles the button of a table prompt dialog: the dialog is dismissed, then the table's
 * promptType picks the action.
 */
package com.tt365.game4;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

/** Dialog button handler acting on the table's prompt type */
final class GameOverDialogListener implements DialogInterface.OnClickListener {
    final GameState table;

    GameOverDialogListener(GameState tbl) {
        this.table = tbl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Types 46 and 44 call table methods; type 45 sends a reply; any other type only
        // dismisses.
        if (table.promptType == 46) {
            table.acceptPrompt();
        } else if (table.promptType == 44) {
            table.confirmPrompt();
        } else if (table.promptType == 45) {
            // Reply layout: promptType, the two bytes of tableId from encodeShort, then promptArg.
            // It is sent as type 47 only while the table is open.
            byte runBytes[] = ByteCodec.encodeShort(table.tableId);
            byte notifyBuf[] = new byte[4];
            notifyBuf[0] = table.promptType;
            System.arraycopy(runBytes, 0, notifyBuf, 1, 2);
            notifyBuf[3] = table.promptArg;
            if (!table.closed) {
                Packet pkt = new Packet();
                pkt.type = 47;
                pkt.payload = notifyBuf;
                table.manager.onPacket(pkt);
            }
        }
    }
}
