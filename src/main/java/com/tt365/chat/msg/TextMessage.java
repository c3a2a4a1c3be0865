/*
 * Text element whose encoded form is the prefixed UTF-8 of text from ByteCodec.
 */
package com.tt365.chat.msg;

import com.tt365.util.ByteCodec;
import com.tt365.util.TextStyle;

public final class TextMessage extends MessageBlock {
  public String text = "";
  public TextStyle header = null;

  public TextMessage() {
    this.kind = CODE_6;
  }

  @Override
  public final byte[] getRaw() {
    return this.rawBytes != null?this.rawBytes:this.rawBytes;
  }

  @Override
  public final byte[] getEncoded() {
    byte[] encoded;
    if(this.encodedBytes != null) {
      encoded = this.encodedBytes;
    } else {
      // Encoded once and cached, so later changes to text are not re-encoded.
      this.encodedBytes = ByteCodec.encodeUtf8Prefixed(this.text);
      encoded = this.encodedBytes;
    }

    return encoded;
  }
}
