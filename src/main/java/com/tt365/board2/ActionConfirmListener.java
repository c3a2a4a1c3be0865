/*
 * Runs the confirmed action stored on the owner. Codes 74, 46 and 44 call the owner's start, join
 * and leave handlers. Codes 73 and 45 send a type-47 packet carrying the code, the two-byte table
 * id and the flag byte, and code 73 also appends the owner's text and passes that text to
 * sendMessage.
 */
package com.tt365.board2;

import android.content.DialogInterface;

import com.tt365.util.ByteCodec;

final class ActionConfirmListener
  implements DialogInterface.OnClickListener
{
  final GameFrame owner;
  
  ActionConfirmListener(GameFrame owner)
  {
    this.owner = owner;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    if(this.owner.actionCode == 74) {
        this.owner.handleStart();
      return;
    }
    if(this.owner.actionCode == 46) {
        this.owner.handleJoin();
      return;
    }
    if(this.owner.actionCode == 44) {
        this.owner.handleLeave();
      return;
    }
    if(this.owner.actionCode == 73)
    {
      byte[] tableIdBytes = ByteCodec.encodeShort(this.owner.tableId);
      byte[] textBytes = ByteCodec.encodeUtf8Prefixed(this.owner.text);
      // Four fixed bytes come before the text, so a 6-byte text encoding gives a 10-byte array
      // with the text at offsets 4 to 9.
      byte[] packetData = new byte[4 + textBytes.length];
      packetData[0] = 73;
      System.arraycopy(tableIdBytes, 0, packetData, 1, 2);
      packetData[3] = this.owner.flagByte;
      System.arraycopy(textBytes, 0, packetData, 4, textBytes.length);
      this.owner.connection.sendPacket((byte)47, packetData);
      this.owner.sendMessage(this.owner.text);
      return;
    }
    if(this.owner.actionCode == 45)
    {
      byte[] tableIdBytes = ByteCodec.encodeShort(this.owner.tableId);
      byte[] packetData = new byte[4];
      packetData[0] = this.owner.actionCode;
      System.arraycopy(tableIdBytes, 0, packetData, 1, 2);
      packetData[3] = this.owner.flagByte;
      this.owner.connection.sendPacket((byte)47, packetData);
    }
  }
}
