/*
 * Holds a board overlay made of three child views (a PieceSelector, a BoardOverlay and a
 * BoardColorView) and wires them to each other at construction. It also runs a divider drag. While
 * dragState is 1, onDrag moves dragRect along one axis and keeps it inside bounds, and onRelease
 * splits savedBounds between the piece selector and the side bar at the divider's final position.
 * dispatchPress sends a press either to the drag or to the first child that reports an active
 * touch, and destroy releases all three children.
 */
package com.tt365.board.overlay;

import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.chess4.GameSession2;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class ChessController
  implements ScrollListener
{
  public GameSession2 host = null;
  public Frame bounds = new Frame();
  public Frame savedBounds = new Frame();
  public boolean vertical = false;
  public Frame snapBounds = new Frame();
  /**
   * Only the value 1 is acted on: it makes dispatchPress queue drag events and lets onDrag and
   * onRelease run. onRelease resets it to -1.
   */
  public int dragState = -1;
  public Frame dragRect = new Frame();
  public int startX = 0;
  public int startY = 0;
  public int dragAxis = -1;
  public int lastX = 0;
  public int lastY = 0;
  public PieceSelector pieceSelector = null;
  public BoardColorView sideBar = null;
  public BoardOverlay toolPanel = null;
  public boolean destroyed = false;
  public boolean closed = false;
  public boolean dirty = false;
  public boolean enabled = true;
  public long startTime = 0L;

  /**
   * The cross links let each child reach the others: the side bar sends to the tool panel, the
   * selector reports chosen pieces to it, and the tool panel holds both the selector and the side
   * bar.
   */
  public ChessController(GameSession2 host)
  {
    this.host = host;
    this.pieceSelector = new PieceSelector(this);
    this.toolPanel = new BoardOverlay(this);
    this.sideBar = new BoardColorView(this);
    this.sideBar.sender = this.toolPanel;
    this.pieceSelector.listener = this.toolPanel;
    this.toolPanel.pendingAction = this.pieceSelector;
    this.toolPanel.pendingReset = this.sideBar;
  }

  /**
   * Each release sits in its own try, so a throw from one child still lets the remaining children
   * be released.
   */
  public final void destroy()
  {
    this.destroyed = true;
    try
    {
      this.pieceSelector.release();
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      this.sideBar.release();
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      this.toolPanel.release();
    }
    catch (Throwable ignored)
    {
    }
  }

  /**
   * The checks run in a fixed order: an active divider drag comes first, then the selector, the
   * side bar and the tool panel. Only the first match handles the press.
   */
  public final void dispatchPress(int x, int y)
  {
    if (this.dragState == 1)
    {
      Layout event = new Layout();
      event.flags = 1;
      event.left = x;
      event.top = y;
      // The event's index carries the milliseconds since startTime, narrowed to int.
      event.index = (int)(System.currentTimeMillis() - this.startTime);
      TT365.touchDispatcher.enqueue(event);
    }
    else if (this.pieceSelector.touchDown)
    {
      this.pieceSelector.sendDown(x, y);
    }
    else if (this.sideBar.touchActive)
    {
      this.sideBar.onTouchMove(x, y);
    }
    else if (this.toolPanel.touching)
    {
      BoardOverlay.init();
    }
  }

  @Override
  public final void onDrag(Layout event)
  {
    if (this.dragState != 1)
      return;
    // Axis 2 moves the divider vertically, any other axis horizontally.
    if (this.dragAxis == 2)
    {
      int delta = event.top - this.startY;
      if (delta != 0)
      {
        this.dragRect.top += delta;
        if (this.dragRect.top < this.bounds.top)
          this.dragRect.top = this.bounds.top;
        // Keeps the rectangle's bottom at least one pixel inside bounds; with bounds top 100,
        // height 400 and a rect height of 10, top is capped at 489.
        if (this.dragRect.top + this.dragRect.height > -1 + (this.bounds.top + this.bounds.height))
          this.dragRect.top = (-1 + (this.bounds.top + this.bounds.height) - this.dragRect.height);
        // Moving the reference to the current point makes each later delta incremental rather than
        // cumulative.
        this.startY = event.top;
        this.lastY = (1 + this.dragRect.top);
        TT365.mainView.isReady2();
      }
    }
    else
    {
      int delta = event.left - this.startX;
      if (delta != 0)
      {
        this.dragRect.left += delta;
        if (this.dragRect.left < this.bounds.left)
          this.dragRect.left = this.bounds.left;
        if (this.dragRect.left + this.dragRect.width > -1 + (this.bounds.left + this.bounds.width))
          this.dragRect.left = (-1 + (this.bounds.left + this.bounds.width) - this.dragRect.width);
        this.startX = event.left;
        this.lastX = (1 + this.dragRect.left);
        TT365.mainView.isReady2();
      }
    }
  }

  @Override
  public final void onRelease(Layout event)
  {
    if (this.dragState != 1)
      return;
    this.dragState = -1;
    this.dragAxis = -1;
    // snapBounds keeps the divider's final position, and the child bounds below are computed from
    // it.
    this.snapBounds.set(this.dragRect);
    if (this.vertical)
    {
      this.pieceSelector.bounds.left = this.savedBounds.left;
      this.pieceSelector.bounds.width = this.savedBounds.width;
      this.pieceSelector.bounds.top = this.savedBounds.top;
      // The selector takes the space above the divider and the side bar the space below it. With
      // savedBounds top 0 and height 600, and a divider at top 300 with height 10, the selector
      // gets height 300 and the side bar gets top 310 and height 290.
      this.pieceSelector.bounds.height = (this.snapBounds.top - this.savedBounds.top);
      this.pieceSelector.layoutDirty = true;
      this.sideBar.bounds.left = this.savedBounds.left;
      this.sideBar.bounds.width = this.savedBounds.width;
      this.sideBar.bounds.top = (this.snapBounds.top + this.snapBounds.height);
      this.sideBar.bounds.height = (this.savedBounds.top + this.savedBounds.height - this.sideBar.bounds.top);
      this.sideBar.needsLayout = true;
    }
    else
    {
      this.pieceSelector.bounds.left = this.savedBounds.left;
      // The same split runs horizontally: the selector takes the space left of the divider and the
      // side bar the space right of it. The layout flags make each child recompute its layout on
      // its next draw.
      this.pieceSelector.bounds.width = (this.snapBounds.left - this.savedBounds.left);
      this.pieceSelector.bounds.top = this.savedBounds.top;
      this.pieceSelector.bounds.height = this.savedBounds.height;
      this.pieceSelector.layoutDirty = true;
      this.sideBar.bounds.left = (this.snapBounds.left + this.snapBounds.width);
      this.sideBar.bounds.width = (this.savedBounds.left + this.savedBounds.width - this.sideBar.bounds.left);
      this.sideBar.bounds.top = this.savedBounds.top;
      this.sideBar.bounds.height = this.savedBounds.height;
      this.sideBar.needsLayout = true;
    }
    TT365.mainView.isReady2();
  }
}
