/*
 * Handles the positive button of a table's dialog. After dismissing the dialog, the table's
 * dialogType picks the action: a request, a draw offer, or a type 47 packet queued on the table's
 * connection.
 */
package com.tt365.app;

import android.content.DialogInterface;

import com.tt365.Packet;
import com.tt365.util.ByteCodec;

final class ActionClickListener implements DialogInterface.OnClickListener {
   final WaLeiView seat;

   ActionClickListener(WaLeiView seat) {
      this.seat = seat;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // A dialogType other than 44, 45 or 46 only dismisses the dialog and sends nothing.
      if(this.seat.dialogType == 46) {
         this.seat.sendRequest();
      } else if(this.seat.dialogType == 44) {
         this.seat.sendDrawOffer();
      } else if(this.seat.dialogType == 45) {
         // Payload layout is four bytes: dialogType, the two bytes ByteCodec makes from seatId,
         // then dialogValue.
         byte[] seatBytes = ByteCodec.encodeShort(this.seat.seatId);
         byte[] payload = new byte[4];
         payload[0] = this.seat.dialogType;
         System.arraycopy(seatBytes, 0, payload, 1, 2);
         payload[3] = this.seat.dialogValue;
         Packet packet = new Packet();
         packet.type = 47;
         packet.payload = payload;
         this.seat.connection.enqueue(packet);
      }
   }
}
