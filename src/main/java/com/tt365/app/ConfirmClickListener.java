/*
 * Handles the other dialog button. It dismisses the dialog and, only when dialogType is 45, queues
 * a type 49 packet on the table's connection; any other type just closes it.
 */
package com.tt365.app;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
   final WaLeiView seat;

   ConfirmClickListener(WaLeiView seat) {
      this.seat = seat;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      if(this.seat.dialogType == 45) {
         // Same four-byte layout as the type 47 packet: dialogType, the two encoded seatId bytes,
         // then dialogValue.
         byte[] payload = new byte[4];
         payload[0] = this.seat.dialogType;
         System.arraycopy(ByteCodec.encodeShort(this.seat.seatId), 0, payload, 1, 2);
         payload[3] = this.seat.dialogValue;
         Packet packet = new Packet();
         packet.type = 49;
         packet.payload = payload;
         this.seat.connection.enqueue(packet);
      }
   }
}
