/*
 * Reads four numeric fields from the dialog view and parses each into a short, using 10 when
 * parsing fails. It appends owner.activeSlot and hands the five values to owner.setBounds. It then
 * sends them with gameId as command 70 and posts a level-3 waiting event.
 */
package com.tt365.board;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;

final class TimeMoveClickListener implements DialogInterface.OnClickListener
{
    final ChessGame owner;
    private final View view;

    TimeMoveClickListener(ChessGame game, View view)
    {
        this.owner = game;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        // Clears the owner's reference so it no longer points at the closed dialog.
        owner.alertDialog = null;
        String[] strings = new String[4];
        short[] data = new short[5];
        EditText time1 = (EditText) view.findViewById(R.id.time1_tx);
        EditText moveN1 = (EditText) view.findViewById(R.id.moveN1_tx);
        EditText time2 = (EditText) view.findViewById(R.id.time2_tx);
        EditText moveN2 = (EditText) view.findViewById(R.id.moveN2_tx);
        strings[0] = time1.getText().toString();
        strings[1] = moveN1.getText().toString();
        strings[2] = time2.getText().toString();
        strings[3] = moveN2.getText().toString();
        // Parses j = 0..3 first. Only when j reaches 4 does it build, send once and return, so the
        // packet always holds all five values.
        for (int j = 0;; j++) {
            if (j >= 4) {
                data[4] = owner.activeSlot;
                // setBounds applies the values locally before the opponent's reply.
                owner.setBounds(data);
                // 12 bytes: two for gameId, then two for each of the five shorts, in data order.
                byte[] packet = new byte[12];
                byte[] gameId = ByteCodec.encodeShort(owner.gameId);
                System.arraycopy(gameId, 0, packet, 0, 2);
                int offset = 2;
                // Offsets 2, 4, 6, 8 and 10 hold time1, moveN1, time2, moveN2 and activeSlot.
                for (int k = 0; k < data.length; k++) {
                    byte[] encoded = ByteCodec.encodeShort(data[k]);
                    System.arraycopy(encoded, 0, packet, offset, 2);
                    offset += 2;
                }
                owner.connection.sendPacket((byte) 70, packet);
                TT365.mainView.postEventWithLevel("\u8bf7\u7a0d\u7b49", "\u5f81\u6c42\u5bf9\u624b\u540c\u610f...", 3);
                return;
            }
            // Trimming lets " 15 " parse as 15.
            strings[j] = strings[j].trim();
            try {
                data[j] = Short.parseShort(strings[j]);
            } catch (Throwable th) {
                // Empty, non-numeric or out-of-range input such as "40000" (above 32767) becomes
                // 10.
                data[j] = 10;
            }
        }
    }
}
