/*
 * Base for serialized chat message elements, holding cached byte forms and offsets for subclasses.
 * parse turns one serialized element into a concrete packet chosen by its first byte, giving null
 * for empty, truncated or unknown input. collectMessages goes the other way: it walks the editor's
 * element array under elementLock and builds the list of packets to send. Character cells become
 * text packets passed through LinkSplitter, and other element kinds add the object they carry.
 */
package com.tt365.chat.msg;

import com.tt365.ChatLayout;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Cell;
import com.tt365.message.element.Tokens;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FontTable;
import com.tt365.util.LinkSplitter;
import com.tt365.util.TextStyle;

import java.util.ArrayList;

public abstract class MessageBlock extends Tokens {
  /** Element type bytes (byte 0 of a serialized element), named by what they carry. */
  public static byte TYPE_PROFILE = CODE_1, TYPE_COMMAND = CODE_2, TYPE_FILE_ELEMENT = CODE_3, TYPE_IMAGE_PACKET = CODE_4,
      TYPE_LINK = CODE_5, TYPE_UNKNOWN = CODE_6, TYPE_CONTACT = CODE_7, TYPE_FILE = CODE_8, TYPE_AUDIO = CODE_9, TYPE_IMAGE = CODE_14;

  /**
   * Null until a subclass fills them, as TextMessage does in getEncoded.
   */
  public byte[] rawBytes;
  public byte[] encodedBytes;
  /**
   * Both start at -1; nothing in this class assigns them.
   */
  public int startOffset;
  public int endOffset;

  public MessageBlock() {
    this.rawBytes = null;
    this.encodedBytes = null;
    this.startOffset = -1;
    this.endOffset = -1;
  }

  public abstract byte[] getRaw();

  public abstract byte[] getEncoded();

  // Decodes one serialized block; the first byte selects the block type.
  public static MessageBlock parse(byte[] data) {
    if(data == null || data.length == 0) {
      return null;
    }

    // Truncated input makes an array read run past the end; both listed exceptions become null,
    // while any other exception still reaches the caller.
    try {
      return decodeBlock(data);
    } catch (IndexOutOfBoundsException e) {
      return null;
    } catch (NegativeArraySizeException e) {
      return null;
    }
  }

  /**
   * After each decodeUtf8Prefixed call, lengthOut[0] is read back as the number of bytes the
   * string took, and each following offset is built from it.
   */
  private static MessageBlock decodeBlock(byte[] data) {
    int[] lengthOut = new int[1];
    byte type = data[0];
    MessageBlock block;
    // Types CODE_1, CODE_5 and CODE_7 share one layout and differ only in the packet built. The
    // layout is: type byte, font name, 2-byte size, bold, italic and underline bytes, 4-byte
    // foreground and background ARGB, 2-byte ascent offset, then the text. A 5-byte font name puts
    // size at 6, bold at 8, colours at 11 and 15, ascent at 19 and text at 21.
    if(type == CODE_1) {
      TextStyle style = new TextStyle(ChatLayout.textSize);
      style.fontName = ByteCodec.decodeUtf8Prefixed(data, 1, lengthOut);
      int sizePos = lengthOut[0] + 1;
      style.fontSize = ByteCodec.decodeShort(data, sizePos);
      int boldPos = sizePos + 2;
      style.bold = data[boldPos];
      int italicPos = boldPos + 1;
      style.italic = data[italicPos];
      int underlinePos = italicPos + 1;
      style.underline = data[underlinePos];
      int forePos = underlinePos + 1;
      int foreArgb = ByteCodec.decodeInt(data, forePos);
      int backPos = forePos + 4;
      int backArgb = ByteCodec.decodeInt(data, backPos);
      int ascentPos = backPos + 4;
      style.ascentOffset = ByteCodec.decodeShort(data, ascentPos);
      style.foreColor = new ArgbColor(foreArgb, false);
      style.backColor = new ArgbColor(backArgb, false);
      String text = ByteCodec.decodeUtf8Prefixed(data, ascentPos + 2, lengthOut);
      FontTable.clampFont(style);
      ProfilePacket packet = new ProfilePacket();
      block = packet;
      packet.nickname = text;
      packet.profile = style;
    } else if(type == CODE_5) {
      TextStyle style = new TextStyle(ChatLayout.textSize);
      style.fontName = ByteCodec.decodeUtf8Prefixed(data, 1, lengthOut);
      int sizePos = lengthOut[0] + 1;
      style.fontSize = ByteCodec.decodeShort(data, sizePos);
      int boldPos = sizePos + 2;
      style.bold = data[boldPos];
      int italicPos = boldPos + 1;
      style.italic = data[italicPos];
      int underlinePos = italicPos + 1;
      style.underline = data[underlinePos];
      int forePos = underlinePos + 1;
      int foreArgb = ByteCodec.decodeInt(data, forePos);
      int backPos = forePos + 4;
      int backArgb = ByteCodec.decodeInt(data, backPos);
      int ascentPos = backPos + 4;
      style.ascentOffset = ByteCodec.decodeShort(data, ascentPos);
      style.foreColor = new ArgbColor(foreArgb, false);
      style.backColor = new ArgbColor(backArgb, false);
      String text = ByteCodec.decodeUtf8Prefixed(data, ascentPos + 2, lengthOut);
      FontTable.clampFont(style);
      LinkPacket link = new LinkPacket();
      block = link;
      link.label = text;
      link.info = style;
    } else if(type == CODE_7) {
      TextStyle style = new TextStyle(ChatLayout.textSize);
      style.fontName = ByteCodec.decodeUtf8Prefixed(data, 1, lengthOut);
      int sizePos = lengthOut[0] + 1;
      style.fontSize = ByteCodec.decodeShort(data, sizePos);
      int boldPos = sizePos + 2;
      style.bold = data[boldPos];
      int italicPos = boldPos + 1;
      style.italic = data[italicPos];
      int underlinePos = italicPos + 1;
      style.underline = data[underlinePos];
      int forePos = underlinePos + 1;
      int foreArgb = ByteCodec.decodeInt(data, forePos);
      int backPos = forePos + 4;
      int backArgb = ByteCodec.decodeInt(data, backPos);
      int ascentPos = backPos + 4;
      style.ascentOffset = ByteCodec.decodeShort(data, ascentPos);
      style.foreColor = new ArgbColor(foreArgb, false);
      style.backColor = new ArgbColor(backArgb, false);
      String text = ByteCodec.decodeUtf8Prefixed(data, ascentPos + 2, lengthOut);
      FontTable.clampFont(style);
      ContactPacket contact = new ContactPacket();
      block = contact;
      contact.label = text;
      contact.info = style;
    } else if(type == CODE_2) {
      // Priority and channel bytes, prefixed text, a 2-byte command code and a version byte; the
      // code goes to the constructor and is also stored in the field.
      byte priority = data[1];
      byte channel = data[2];
      String text = ByteCodec.decodeUtf8Prefixed(data, 3, lengthOut);
      int codePos = lengthOut[0] + 3;
      short commandCode = ByteCodec.decodeShort(data, codePos);
      byte version = data[codePos + 2];
      CommandPacket command = new CommandPacket(commandCode);
      block = command;
      command.text = text;
      command.priority = priority;
      command.channel = channel;
      command.commandCode = commandCode;
      command.version = version;
    } else if(type == CODE_3) {
      // Two hint bytes, title and file name strings, then an 8-byte timestamp and a 4-byte count.
      byte widthHint = data[1];
      byte heightHint = data[2];
      String title = ByteCodec.decodeUtf8Prefixed(data, 3, lengthOut);
      int namePos = lengthOut[0] + 3;
      String fileName = ByteCodec.decodeUtf8Prefixed(data, namePos, lengthOut);
      int timePos = namePos + lengthOut[0];
      long timestamp = ByteCodec.decodeLong(data, timePos);
      int count = ByteCodec.decodeInt(data, timePos + 8);
      FileElement element = new FileElement();
      block = element;
      element.title = title;
      element.fileName = fileName;
      element.widthHint = widthHint;
      element.heightHint = heightHint;
      element.timestamp = timestamp;
      element.count = count;
    } else if(type == CODE_4) {
      // Fixed offsets: shorts at 1 and 3, an int at 5, the id string at 9.
      ImagePacket image = new ImagePacket();
      block = image;
      image.fromId = ByteCodec.decodeShort(data, 1);
      image.toId = ByteCodec.decodeShort(data, 3);
      image.index = ByteCodec.decodeInt(data, 5);
      image.imageId = ByteCodec.decodeUtf8Prefixed(data, 9, new int[1]);
    } else if(type == CODE_9) {
      // Int at 1, long at 5, file name at 13.
      FileAttachment attachment = new FileAttachment();
      block = attachment;
      attachment.duration = ByteCodec.decodeInt(data, 1);
      attachment.size = ByteCodec.decodeLong(data, 5);
      attachment.fileName = ByteCodec.decodeUtf8Prefixed(data, 13, new int[1]);
    } else if(type == CODE_8) {
      FilePacket filePacket = new FilePacket();
      block = filePacket;
      filePacket.fileType = ByteCodec.decodeInt(data, 1);
      filePacket.totalSize = ByteCodec.decodeLong(data, 5);
      filePacket.localName = ByteCodec.decodeUtf8Prefixed(data, 13, lengthOut);
      // The 8 bytes after the local name are skipped unread; a 6-byte local name puts the remote
      // name at 13 + 6 + 8 = 27.
      filePacket.remoteName = ByteCodec.decodeUtf8Prefixed(data, lengthOut[0] + 13 + 2 + 2 + 4, lengthOut);
    } else if(type == CODE_6) {
      // No payload is decoded for this type; the text stays empty.
      block = new TextMessage();
    } else if(type == CODE_14) {
      // Two bytes, two shorts and an int fill offsets 1 to 10, then four prefixed strings follow
      // back to back.
      ImageMessage message = new ImageMessage();
      block = message;
      message.kind3 = data[1];
      message.flags = data[2];
      message.imageWidth = ByteCodec.decodeShort(data, 3);
      message.imageHeight = ByteCodec.decodeShort(data, 5);
      message.fileSize = ByteCodec.decodeInt(data, 7);
      message.description = ByteCodec.decodeUtf8Prefixed(data, 11, lengthOut);
      int urlPos = lengthOut[0] + 11;
      message.url = ByteCodec.decodeUtf8Prefixed(data, urlPos, lengthOut);
      int titlePos = urlPos + lengthOut[0];
      message.title = ByteCodec.decodeUtf8Prefixed(data, titlePos, lengthOut);
      message.summary = ByteCodec.decodeUtf8Prefixed(data, titlePos + lengthOut[0], lengthOut);
    } else {
      // An unknown type byte is logged and yields null, as empty input does.
      System.out.println("what is this? type=" + type);
      block = null;
    }

    return block;
  }

  // Runs of adjacent characters sharing one style are merged into a single text packet.
  public static ArrayList collectMessages(ChatInputEditor editor) {
    // Holding elementLock keeps elementCount and the array consistent with other code that locks
    // it. Example: cells a and b with style index 2, then c with 5, give two packets, ab and c,
    // each handed to splitLinks to add to the list.
    ArrayList list = new ArrayList();

    try {
      synchronized(editor.elementLock) {
        int index = 0;

        while(true) {
          if(index >= editor.elementCount) {
            break;
          }

          if(editor.elements[index].kind == CODE_0) {
            Cell first = (Cell)editor.elements[index];
            int last = index;

            // A run ends at the first element that is not a cell or whose style index differs from
            // the first cell's.
            while(last + 1 < editor.elementCount) {
              Cell next = editor.elements[last + 1].kind == CODE_0?(Cell)editor.elements[last + 1]:null;
              if(next == null || next.index != first.index) {
                break;
              }

              ++last;
            }

            char[] chars = new char[last - index + 1];

            for(int i = index; i <= last; ++i) {
              chars[i - index] = ((Cell)editor.elements[i]).symbol;
            }

            String text = new String(chars);
            TextStyle style = editor.styles[first.index];
            ProfilePacket packet = new ProfilePacket();
            packet.nickname = text;
            packet.profile = style;
            LinkSplitter.splitLinks(list, packet);
            index = last + 1;
          } else {
            // Other kinds add the object they carry rather than the element; unlisted kinds add
            // nothing, but index still advances so the walk ends.
            if(editor.elements[index].kind == CODE_2) {
              CommandPacket command = (CommandPacket)editor.elements[index];
              list.add(command);
            } else if(editor.elements[index].kind == CODE_3) {
              FileElement element = (FileElement)editor.elements[index];
              list.add(element);
            } else if(editor.elements[index].kind == CODE_4) {
              list.add(((ImagePanel)editor.elements[index]).source);
            } else if(editor.elements[index].kind == CODE_9) {
              list.add(((VoicePlayerView)editor.elements[index]).file);
            } else if(editor.elements[index].kind == CODE_8) {
              list.add(((VideoElement)editor.elements[index]).element);
            }

            ++index;
          }
        }
      }
    } catch (Throwable ignored) {
      // Any failure ends the walk, and the packets collected so far are returned.
      ;
    }

    return list;
  }

}
