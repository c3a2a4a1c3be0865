/*
 * Simple message holding text and an offset under kind CODE_12; both byte forms are empty arrays.
 */
package com.tt365.chat.msg;

/**
简单的消息 */
public final class PlainMessage extends MessageBlock {

  public String text; //消息文字
  public long offset;
  
  public PlainMessage() {
    super();
    text = "";
    offset = 0;
    kind = CODE_12;
  }

  @Override
  public byte[] getRaw() {
    return new byte[0];
  }

  @Override
  public byte[] getEncoded() {
    return new byte[0];
  }

}
