/*
 * Dismisses the dialog on OK, and when the owner's prompt type is 45 it packs a four-byte buffer
 * from the owner's prompt state.
 */
package com.tt365.game4;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class OkClickListener implements DialogInterface.OnClickListener {

  final GameState owner;

  OkClickListener(GameState o) {
    owner = o;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
    if (owner.promptType == 45) {
        // Layout: byte 0 is the prompt type, bytes 1-2 the table id as an unsigned short, byte 3
        // the prompt argument.
        byte[] buf = new byte[4];
        buf[0] = owner.promptType;
        byte[] b = ByteCodec.encodeUnsignedShort(owner.tableId);
        System.arraycopy(b, 0, buf, 1, 2);
        buf[3] = owner.promptArg;
    }
  }
}
