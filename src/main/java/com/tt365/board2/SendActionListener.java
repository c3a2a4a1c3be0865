/*
 * On confirm, sends a 4-byte packet of type 49 holding the action code, the two-byte table id and
 * the flag byte. This happens only for action codes 73 and 45; any other code just dismisses the
 * dialog.
 */
package com.tt365.board2;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class SendActionListener
  implements DialogInterface.OnClickListener
{
  final GameFrame owner;
  
  SendActionListener(GameFrame owner)
  {
    this.owner = owner;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    if ((this.owner.actionCode == 73) || (this.owner.actionCode == 45))
    {
      byte[] packetData = new byte[4];
      packetData[0] = this.owner.actionCode;
      System.arraycopy(ByteCodec.encodeShort(this.owner.tableId), 0, packetData, 1, 2);
      packetData[3] = this.owner.flagByte;

      this.owner.connection.sendPacket((byte)49, packetData);
    }
  }
}
