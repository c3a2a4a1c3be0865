/*
 * Reads four numbers from the dialog's input view and turns them, plus the session's extraParam,
 * into five shorts. It applies these to the session and sends them with the game number as command
 * 70. It then shows a notice that the opponent's consent is awaited.
 */
package com.tt365.chess4;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;

final class ParamSubmitListener
        implements DialogInterface.OnClickListener {

    final GameSession2 game;
    private final View view;

    ParamSubmitListener(GameSession2 aTT, View aView) {
        this.game = aTT;
        this.view = aView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {

        dialogInterface.dismiss();
        this.game.dialog = null;

        final String[] sParam = new String[4];
        final short[] param = new short[5];

        EditText edtTime1 = (EditText) this.view.findViewById(R.id.time1_tx);
        EditText edtInc1 = (EditText) this.view.findViewById(R.id.moveN1_tx);
        EditText edtTime2 = (EditText) this.view.findViewById(R.id.time2_tx);
        EditText edtInc2 = (EditText) this.view.findViewById(R.id.moveN2_tx);

        sParam[0] = edtTime1.getText().toString();
        sParam[1] = edtInc1.getText().toString();
        sParam[2] = edtTime2.getText().toString();
        sParam[3] = edtInc2.getText().toString();

        // Each field is trimmed and parsed, and any text Short.parseShort rejects becomes 10: an
        // empty field, "abc", or "40000" (above 32767) all give 10, while " 90 " gives 90.
        int i = 0;
        while (i < 4) {

            sParam[i] = sParam[i].trim();
            try {
                param[i] = Short.parseShort(sParam[i]);
            }
            catch (Throwable aTT) {
                param[i] = 10;
            }

            i++;
        }

        param[4] = this.game.extraParam;
        this.game.applyParams(param);
        // Twelve bytes: the game number in bytes 0 and 1, then the five shorts at two bytes each
        // from offset 2, so param[4] lands in bytes 10 and 11.
        final byte[] aData = new byte[12];

        final byte[] game_no = ByteCodec.encodeShort(this.game.gameNo);
        System.arraycopy(game_no, 0, aData, 0, 2);
        int aLen = 2;

        for (i = 0; i < param.length; i++) {
            final byte[] aBytes = ByteCodec.encodeShort(param[i]);
            System.arraycopy(aBytes, 0, aData, aLen, 2);
            aLen += 2;
        }

        this.game.link.sendCommand((byte) 70, aData);
        TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
    }
}
