/*
 * Editable text message that keeps its characters as cells, each holding one char and the id
 * findOrAddStyle returned for its style. column, mode and lineIndex come from the constructor.
 * Both byte forms are empty arrays.
 */
package com.tt365.chat.msg;

import com.tt365.TT365;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Cell;
import com.tt365.message.element.Tokens;
import com.tt365.util.TextStyle;

public final class TextInputMessage extends MessageBlock {

  public ChatInputEditor panel;

  public String text; //消息文字
  public long startTime;
  public long lastTime;
  public byte mode;
  
  public short column;
  public int lineIndex;
  
  public Object lock; //用于多线程方式下锁定
  public Tokens[] cells;
  public int cellCount; //cells内容的长度
  
  public TextInputMessage(ChatInputEditor panel, int column, int mode, int lineIndex) {
    super();
    this.panel = panel;
    this.column = (short) column;
    this.mode = (byte) mode;
    this.lineIndex = lineIndex;
    text = "";
    startTime = 0;
    lastTime = 0;
    
    lock = new Object();
		cells = new Tokens[1]; //自动加长
		cellCount = 0;
    kind = CODE_11;
  }

  @Override
  public byte[] getRaw() {
    return new byte[0];
  }

  @Override
  public byte[] getEncoded() {
    return new byte[0];
  }
  
	public static void appendText(TextInputMessage msg, String input, TextStyle sp) {
    int styleId = msg.panel.findOrAddStyle(sp);
    // Null or empty input appends nothing.
    if(input==null) return;
    try {
      char[] chars = input.toCharArray();
  		if(chars==null || chars.length<=0) return;
      synchronized(msg.lock) {
        // Grows by 100 slots, or by the input length if larger. Capacity 1, count 0 and 5 chars
        // give 101 slots; 150 chars give 151.
        if(msg.cellCount+chars.length>msg.cells.length) {
          int size = 100;
          if(chars.length>=size)
            size = chars.length;
          Tokens[] newCells = new Tokens[msg.cells.length+size];
          if(msg.cells.length>0) {
            System.arraycopy(msg.cells, 0, newCells, 0, msg.cells.length);
          }
          msg.cells = newCells; //重新分配数组
        }
        // Each char becomes its own cell with the shared style id, copied in after cellCount.
        Cell[] newItems = new Cell[chars.length];
        for(int i=0;i<chars.length;i++) {
          newItems[i] = new Cell();
          newItems[i].symbol = chars[i];
          newItems[i].index = styleId;
        }
        System.arraycopy(newItems, 0, msg.cells, msg.cellCount, newItems.length);
        msg.cellCount = msg.cellCount + chars.length;
      }
    } catch(Throwable ex) {
      TT365.mainView.showDialog("appendChars, ex1=" +ex.toString(), 0, null);
      ex.printStackTrace();
    }
  }
  
}
