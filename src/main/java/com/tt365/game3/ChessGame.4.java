package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.Sizable;
import com.tt365.ScrollListener;
import com.tt365.MoveType;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.capture.ListenerHost;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.MenuListener;
import com.tt365.chat.frame.StyleBar;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import java.util.ArrayList;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, TabListener, ListenerHost, ScrollListener, ItemClickListener, MenuListener, Sizable, PanelListener, Runnable {
  public int boardX;
  public int boardY;
  public int moveCount;
  public int clockHeight;
  public byte[][] board;
  public byte[][] history;
  public int cellSize = 22;
  public int margin = 15;
  public int moveCount2 = 0;
  private int[] lineCounts = new int[8];
  public ArrayList moveHistory = null;
  private int lastMoveX = -1;
  private int lastCol = -1;
  boolean paused = false;
  public byte currentPlayer = 0;
  public byte currentSide = 0;
  public boolean gameOver2 = false;
  boolean finished = false;
  Thread thread = null;
  public byte activeSide = -1;
  public byte hoverPiece = -1;
  int[] flipStartCol = new int[2];
  int[] animRow = new int[2];
  int[] animCol = new int[2];
  int[] animStep = new int[2];
  int extraCount = 0;
  int flipCountY = 0;
  boolean countdownActive = false;
  boolean musicOn = false;
  int[] animFrom = new int[2];
  int[] animTo = new int[2];
  long startTime = 0L;
  InputToolbar chatPanel = null;
  MoveType menuBar = null;
  boolean[] flags = new boolean[4];
  public TabBar menuPanel = null;
  public BitmapHolder boardImage = null;
  public Frame boardRect = new Frame();
  public int dragMode = -1;
  public Frame dragRect = new Frame();
  public int dragIndex = -1;
  public int dragX = 0;
  public int dragY = 0;
  public ArgbColor bgColor;
  public BitmapHolder backImage;
  public ChatInputEditor boardPanelA;
  public Frame boardTitle;
  public CellView boardLayout;
  public ChatInputEditor boardPanelB;
  public StyleBar dragItem;
  public TabBar dialogPanelA;
  public TabBar clockPanel;
  public ScrollableList chatPanel3;
  public boolean graphicMode;
  public boolean animating2;
  public boolean aiMode;
  public boolean fitBoard;
  public GameRecord gameRecord;
  public int emoteMax;
  public int emoteBalance;
  public ViewPool moveList;

  // private methods
  private void drawBoard(Canvas canvas) {
    if (backImage != null)
      TT365.drawTiled(canvas, backImage, boardX, boardY, moveCount, clockHeight, null);
    else {
      sizePaint.setARGB(255, 204, 168, 118);
      canvas.drawRect(boardX, boardY, boardX + moveCount, boardY + clockHeight, sizePaint);
    }
    int xOrig = boardX + margin;//坐标轴
    int yOrig = boardY + margin;
    int width = xOrig + cellSize * 8;
    int height = yOrig + cellSize * 8;
    sizePaint.setColor(bgColor.getArgb());
    canvas.drawLine(xOrig - 1, yOrig - 1, width - 1, yOrig - 1, sizePaint);
    canvas.drawLine(xOrig - 1, yOrig - 1, xOrig - 1, height - 1, sizePaint);
    int col, row;
    for (col = 0; col <= 8; col++) {
      canvas.drawLine(xOrig, yOrig, xOrig, height, sizePaint);
      xOrig += cellSize;
    }
    xOrig = boardX + margin;
    for (row = 0; row <= 8; row++) {
      canvas.drawLine(xOrig, yOrig, width, yOrig, sizePaint);
      yOrig += cellSize;
    }
    xOrig = boardX + margin;
    canvas.drawLine(width + 1, height + 1, width + 1, boardY + margin - 1, sizePaint);
    canvas.drawLine(width + 1, height + 1, xOrig - 1, height + 1, sizePaint);
    int size = fitTextIndex("19", margin / 2, 0);
    int index = fitAscentIndex(margin / 2, 0);
    if (size > index)
      size = index;
    Paint paint = paints[size];
    paint.setARGB(255, 0, 0, 0);
    col = cellSize / 2;
    int offset = (int) paint.measureText("A");
    String[] ss = {"A", "B", "C", "D", "E", "F", "G", "H"};
    int baseLine = boardY + margin + cellSize * 8 + lineHeights[size] + 2;
    int startX = boardX + margin + col;
    if (currentSide == 1)
      for (int i0 = 0; i0 < ss.length; i0++) {
        canvas.drawText(ss[i0], startX - offset / 2, baseLine, paint);
        startX += cellSize;
      }
    else
      for (int i0 = 0; i0 < 8; i0++) {
        canvas.drawText(ss[7 - i0], boardX + margin + i0 * cellSize + (cellSize - offset) / 2, boardY + margin - 7, paint);
      }
    yOrig = boardY;
    row = cellSize / 2 + lineHeights[size] / 2 - 1;
    if (currentSide == 1)
      for (int i = 8; i > 0; i--) {
        canvas.drawText("" + i, boardX + margin - (int) paint.measureText("" + i) - 6, yOrig + margin + row, paint);
        row += cellSize;
      }
    else
      for (int i = 0; i < 8; i++) {
        canvas.drawText("" + (i + 1), boardX + margin + 8 * cellSize + 6, yOrig + margin + row, paint);
        row += cellSize;
      }
    //draw pieces
    drawPieces(canvas);
    int x, y;
    if (lastCol != -1 && lastMoveX != -1) {
      paint = sizePaint;
      if (currentSide == 1) {
        x = boardX + margin + lastCol * cellSize + cellSize / 2;
        y = boardY + margin + lastMoveX * cellSize + cellSize / 2;
      } else {
        x = boardX + margin + (7 - lastCol) * cellSize + cellSize / 2;
        y = boardY + margin + (7 - lastMoveX) * cellSize + cellSize / 2;
      }
      paint.setARGB(255, 255, 0, 0);
      offset = cellSize / 6;
      canvas.drawLine(x - 1, y - offset, x - 1, y + offset, paint);
      canvas.drawLine(x - 0, y - offset, x - 0, y + offset, paint);
      canvas.drawLine(x + 1, y - offset, x + 1, y + offset, paint);
      canvas.drawLine(x - offset, y - 1, x + offset, y - 1, paint);
      canvas.drawLine(x - offset, y - 0, x + offset, y - 0, paint);
      canvas.drawLine(x - offset, y + 1, x + offset, y + 1, paint);
    }
    if (graphicMode && !animating2) {
      index = currentPlayer + 1;
      width = cellSize * 7 / 8;
      offset = (cellSize - width) / 2;
      for (col = 0; col < 8; col++) {
        for (row = 0; row < 8; row++) {
          if (history[row][col] == 0)
            continue;
          if (currentSide == 1) {
            x = boardX + margin + cellSize * row;
            y = boardY + margin + cellSize * col;
          } else {
            x = boardX + margin + (7 - row) * cellSize;
            y = boardY + margin + (7 - col) * cellSize;
          }
          x += offset;
          y += offset;
          // pick the half of the two-frame image that matches the piece's owner
          xOrig = history[row][col] != index ? width : 0;
          if (boardImage != null) {
            canvas.clipRect(x, y, x + width, y + width, Region.Op.INTERSECT);
            boardImage.drawable.setBounds(x - xOrig, y, x - xOrig + width * 2, y + width);
            boardImage.drawable.draw(canvas);
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
          }
        }
      }
    }
    x = lineHeight * 2 + lineHeight;
    y = lineHeight + lineHeight / 2;
    x = boardRect.left + (boardRect.width - x) / 2;
    y = boardRect.top + (boardRect.height - y) / 2;
    if (chatPanel != null && chatPanel.visible) {
      chatPanel.setBounds(x, y, lineHeight * 2 + lineHeight, lineHeight + lineHeight / 2);
      chatPanel.draw(canvas);
    }
    return;
  }

  private void replayMoves() {
    if (gameRecord == null || gameRecord.moves == null)
      return;
    boolean paused3;
    LayoutPanel panel = this;
    synchronized (this) {
      paused3 = fitBoard;
    }
    if (!paused3 || emoteBalance >= emoteMax)
      return;
    while (emoteBalance < emoteMax) {
      synchronized (this) {
        MoveRecord mr = gameRecord.moves[emoteBalance];
        Packet packet2 = new Packet();
        packet2.type = mr.kind;
        packet2.payload = mr.name;
        packet2.enabled = false;
        applyMove(packet2);
      }
      emoteBalance++;
    }
    updateEmoteStates(false);
    TT365.instance.isCurrentMark(panel);
  }

  private void applyMove(Packet packet) {
    if (packet == null)
      return;
    if (packet.type == 77 || packet.type == 78) {
      byte[] data = packet.payload;
      if (data == null || data.length < 15)
        return;
      int player = data[2];
      if (player < 0 || player >= animRow.length)
        return;
      synchronized (this) {
        if (!aiMode && hoverPiece != player)
          return;
      }
      int x0 = data[3];
      int y0 = data[4];
      if (x0 < 0 || y0 < 0 || x0 >= board.length || y0 >= board[x0].length)
        return;
      int x1 = ByteCodec.decodeInt(packet.payload, 5);
      int y1 = ByteCodec.decodeInt(packet.payload, 9);
      int timeLimit = ByteCodec.decodeShort(packet.payload, 13) & 0xffff;
      lastCol = x0;
      lastMoveX = y0;
      synchronized (this) {
        moveCount2++;
        animRow[player] = x1;
        animTo[player] = y1;
        animFrom[player] = y1;
        checkLine(player, x0, y0);
        board[x0][y0] = (byte) (player + 1);
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            history[h][w]=0;
        //展开（player+1)各个方向的连续区段
        if (lineCounts[0] > 1) {
          for(int px=1;px<lineCounts[0];px++){
            int x=x0+px;
            int y=y0;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[1] > 1) {
          for(int px=1;px<lineCounts[1];px++){
            int x = x0 + px;
            int y = y0+px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[2] > 1) {
          for(int px=1;px<lineCounts[2];px++){
            int x = x0;
            int y = y0+px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[3] > 1) {
          for(int px=1;px<lineCounts[3];px++){
            int x = x0-px;
            int y = y0+px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[4] > 1) {
          for(int px=1;px<lineCounts[4];px++){
            int x = x0-px;
            int y = y0;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[5] > 1) {
          for(int px=1;px<lineCounts[5];px++){
            int x = x0 -px;
            int y = y0 -px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[6] > 1) {
          for(int px=1;px<lineCounts[6];px++){
            int x = x0;
            int y = y0 -px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
        if (lineCounts[7] > 1) {
          for(int px=1;px<lineCounts[7];px++){
            int x = x0 +px;
            int y = y0 -px;
            history[x][y]= board[x][y];
            board[x][y]=0;
          }
        }
      }
      animating2 = true;
      graphicMode = true;
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        try {
          Thread.sleep(500);
        } catch (Throwable t) {
        }
      }
      animating2 = false;
      graphicMode = true;
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        try {
          Thread.sleep(500);
        } catch (Throwable t) {
        }
      }
      animating2 = true;
      graphicMode = true;
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        try {
          Thread.sleep(500);
        } catch (Throwable t) {
        }
      }
      if (!aiMode) {
        MoveRecord record = new MoveRecord();
        record.kind = packet.type;
        record.name = packet.payload;
        int count=0;
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            if(history[h][w]!=0)
              count++;
        record.xs=new byte[count];
        record.ys=new byte[count];
        int idx=0;
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            if(history[h][w]!=0){
              record.xs[idx]=(byte)h;
              record.ys[idx]=(byte)w;
              idx++;
            }
        synchronized (this) {
          moveHistory.add(record);
        }
      }
      synchronized (this) {
        // flipped pieces go to the other player
        for(int h=0;h<8;h++)
          for(int w=0;w<8;w++)
            if(history[h][w]!=0)
              board[h][w]=(byte)(3-history[h][w]);
        if (packet.type == 79 || packet.type == 80)
          ;
        else if (player == currentSide) {
          extraCount++;
          animStep[currentSide]++;
          if (timeLimit == 0 && moveCount2 > 2) {
            countdownActive = true;
            extraCount = 1;
            animCol[currentSide] = flipStartCol[1];
            animStep[currentSide] = 1;
          } else if (countdownActive) {
            if (animStep[currentSide] >= animCol[currentSide]) {
              extraCount = 1;
              animCol[currentSide] = flipStartCol[1];
              animStep[currentSide] = 1;
            }
          }
        } else {
          flipCountY++;
          animStep[1 - currentSide]++;
          if (timeLimit == 0 && moveCount2 > 2) {
            musicOn = true;
            flipCountY = 1;
            animCol[1 - currentSide] = flipStartCol[1];
            animStep[1 - currentSide] = 1;
          } else if (musicOn) {
            if (animStep[1 - currentSide] >= animCol[1 - currentSide]) {
              flipCountY = 1;
              animCol[1 - currentSide] = flipStartCol[1];
              animStep[1 - currentSide] = 1;
            }
          }
        }
        startTime = System.currentTimeMillis();
        byte other = (byte) (1 - player);
        activeSide = other;
        hoverPiece = other;
        if (other == currentSide) {
          if (!gameOver2) {
            if (currentSide == currentPlayer || moveCount2 > 1) {
              flags[0] = true;
            }
            flags[1] = true;
          }
        }
      }
      if (packet.enabled) {
        TT365.instance.isCurrentMark(this);
        synchronized (this) {
          startTime = System.currentTimeMillis();
        }
      }
    } else if (packet.type == 26) {
      setSize(packet.payload[2], packet.payload[3]);
    }
  }

  private void drawOverlays(Canvas canvas) {
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
    boardPanelA.onDraw(canvas);
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
    boardPanelB.onDraw(canvas);
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
    boardLayout.drawContent(canvas);
    canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
    TT365View.fillLeftRect(canvas, boardTitle);
    if (dragMode == 3) {
      canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
      TT365View.fillRightRect(canvas, dragRect);
      if (dragIndex != -1) {
        TT365View.drawArrowButton(canvas, dragX, dragY, dragIndex);
      }
    }
    if (boardPanelA != null && boardPanelA.editMenu != null && boardPanelA.editMenu.dragging)
      boardPanelA.editMenu.draw(canvas);
    if (boardPanelA.pasteMenu != null && boardPanelA.pasteMenu.dragging)
      boardPanelA.pasteMenu.draw(canvas);
    if (boardPanelB.editMenu != null && boardPanelB.editMenu.dragging)
      boardPanelB.editMenu.draw(canvas);
    if (boardPanelB.pasteMenu != null && boardPanelB.pasteMenu.dragging)
      boardPanelB.pasteMenu.draw(canvas);
    if (dragItem != null)
      dragItem.drawPanel(canvas);
    if (dialogPanelA != null) {
      dialogPanelA.draw(canvas);
    }
    if (clockPanel != null) {
      clockPanel.draw(canvas);
    }
    if (chatPanel3 != null)
      chatPanel3.draw(canvas);
  }

  private void cancelPending(MoveType view) {
    if (view == null || aiMode)
      return;
    if (view == menuBar) {
      showPopup(0, dividerY, false);
      menuPanel.redraw();
    }
  }

  private Piece obtainPiece(int index) {
    if (moveList == null)
      moveList = new ViewPool();
    Piece piece;
    if (index < moveList.size)
      piece = ViewPool.get(moveList, index);
    else {
      piece = new Piece(0);
      ViewPool.add(moveList, piece);
    }
    return piece;
  }

}
