/*
 * Confirms the time-setting dialog of a ChessGame. It reads four fields from the dialog view,
 * turns them into shorts with a fallback, and applies them locally with setScores. It then sends
 * them to the peer as a TIME_SETTING command and shows a waiting notice.
 */
package com.tt365.game;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.R;
import com.tt365.TT365;

final class ParamsConfirmListener implements DialogInterface.OnClickListener {
    final ChessGame owner;
    /**
     * The inflated dialog layout that holds the four EditText fields read on confirm.
     */
    private final View view;
    
    ParamsConfirmListener(ChessGame game, View dialogView) {
        owner = game;
        view = dialogView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // alertDialog is cleared once the dialog is dismissed.
        owner.alertDialog = null;
        String[] rawValues = new String[4];
        // Five slots: the four parsed fields, then playerSide.
        short[] values = new short[5];

        EditText timeLeft1 = (EditText) view.findViewById(R.id.time1_tx);
        String timeTextLeft1 = timeLeft1.getText().toString();
        EditText scoreLeft1 = (EditText) view.findViewById(R.id.moveN1_tx);
        String scoreTextLeft1 = scoreLeft1.getText().toString();
        EditText timeRight2 = (EditText) view.findViewById(R.id.time2_tx);
        String timeTextRight2 = timeRight2.getText().toString();
        EditText scoreRight2 = (EditText) view.findViewById(R.id.moveN2_tx);
        String scoreTextRight2 = scoreRight2.getText().toString();

        rawValues[0] = timeTextLeft1;
        rawValues[1] = scoreTextLeft1;
        rawValues[2] = timeTextRight2;
        rawValues[3] = scoreTextRight2;

        // Each field is trimmed and parsed as a short; blank, non-numeric or out-of-range text
        // (for example "abc" or "40000") falls back to 10.
        for (int index = 0; index < 4; index++) {
            rawValues[index] = rawValues[index].trim();
            try {
                values[index] = Short.parseShort(rawValues[index]);
            } catch (Throwable e) {
                values[index] = 10;
            }
        }

        // The fifth slot carries playerSide, so setScores and the peer both get the side along
        // with the four numbers.
        values[4] = owner.playerSide;
        owner.setScores(values);

        // All five shorts are encoded by MessageCodec.encodeShorts into the TIME_SETTING payload.
        byte[] payload = MessageCodec.encodeShorts(values);
        owner.connection.sendCommand(ActionCodes.TIME_SETTING, payload);
        TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
    }
}
