package com.tt365.game3;

import android.app.AlertDialog;
import android.util.Log;

import com.tt365.BoardLayout;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.FileCacheItem;
import com.tt365.HelpView;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.SettingsView;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.BoardPanel;
import com.tt365.chat.about.AboutScreen;
import com.tt365.chat.blog.BlogDialog;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.game3.panel.ScrollPanel;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.ActionButton;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;

public final class ChessGame extends ChatLayout
  implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable
{
  public int boardX;
  public int boardY;
  public int moveCount;
  public byte[][] board;
  public byte[][] history;
  public ClientContext connection;
  public int cellSize = 22;
  public int margin = 15;
  public int moveCount2 = 0;
  private int lastMoveX = -1;
  private int lastCol = -1;
  private int lastCol2 = -1;
  boolean viewOnly = false;
  boolean[] flags2 = new boolean[2];
  public byte mySide = 0;
  public byte currentSide = 0;
  public boolean gameOver = false;
  public boolean clockRunning = false;
  boolean paused2 = false;
  boolean running = true;
  Thread worker = null;
  public byte activeSide = -1;
  int[] timeA = new int[2];
  int[] timeB = new int[2];
  int[] timeBase = new int[2];
  public int selectedIndex = -1;
  public int hintCol = -1;
  boolean autoMark = false;
  CellView chatPanel = null;
  CellView[] buttons = new CellView[1];
  int activeButton = -1;
  boolean[] flags = new boolean[4];
  public ScrollableList menuPanel = null;
  public HitBox[] hitRects = new HitBox[2];
  public int bgIndex = -1;
  public Frame boardRect = new Frame();
  public Frame boardRect2 = new Frame();
  public Frame colorHighlight = new Frame();
  public Frame bottomPanel = new Frame();
  public boolean hasChat = false;
  public boolean blackToMove = false;
  public Frame colorMenu = new Frame();
  public Frame colorTitle = new Frame();
  public int dragMode = -1;
  public Frame dragRect = new Frame();
  public int dragIndex = -1;
  public int dragX = 0;
  public int dragY = 0;
  public ChatInputPanel chatPanel2 = null;
  int downX = 0;
  int downY = 0;
  public byte layoutMode = 0;
  public FileCacheItem gameRecord = null;
  public short userId = 0;
  public ScrollableList backgroundMenu;
  public ActionButton actionButton;
  public ScrollableList brightMenu;
  public ScrollableList alertDialog;
  public int colorIndex;
  public boolean lostTouch;
  public ScrollPanel dialogA;
  public BoardView boardView;
  public HelpView helpView;
  public SettingsView boardSettingsView;
  public int turnState;
  public byte colorIndexA;
  public byte colorIndexB;
  public short lastExtra;
  public boolean boardLocked;
  public boolean fullScreenSetting;
  public ArgbColor timerA;
  public ArgbColor timerB;
  public ArgbColor timerC;
  public ArgbColor timerD;
  public BoardPanel boardPanel;
  public BlogDialog blogDialog;
  public AboutScreen aboutScreen;
  public ChatInputEditor boardPanelA;
  public Frame boardTitle;
  public BoardLayout boardLayout;
  public ChatInputEditor boardPanelB;
  public StyleBar dragItem;
  public ScrollableList dialogPanelA;
  public ScrollableList clockPanel;
  public TabBar chatPanel3;
  public ContactListView friendList;
  public CellView addButton;
  public CellView minusButton;
  public boolean aiMode;
  public CellView[] emotes;
  public int pageIndex;

  /**
   * Writes the pending game record to its cache file and returns that file, or null when there is
   * no record, no data, or any step fails.
   */
  public final File writeRecordFile()
  {
	if ((gameRecord != null) && (gameRecord.data != null)) {
	  try
	  {
		if (!gameRecord.cacheFile.exists()) {
		  gameRecord.cacheFile.createNewFile();
		}
		// Labels are stored as UTF-8 and prefixed only by their byte lengths, so a reader must
		// take each length from the header before reading the text.
		byte[] bytesA = ByteCodec.encodeUtf8(gameRecord.labels[0]);
		byte[] bytesB = ByteCodec.encodeUtf8(gameRecord.labels[1]);
		byte[] bytesC = ByteCodec.encodeUtf8(gameRecord.label);
		// 19-byte header, two timestamps (16) and four clock values (16)
		byte[] data = new byte[51 + bytesA.length + bytesB.length + bytesC.length + gameRecord.data.length];

		// The fixed header offsets 3, 7, 11 and 15 assume ByteCodec.encodeInt yields exactly 4
		// bytes.
		data[0] = gameRecord.state;
		data[1] = 1;
		data[2] = currentSide;

		byte[] bytes1 = ByteCodec.encodeInt(bytesA.length);
		System.arraycopy(bytes1, 0, data, 3, bytes1.length);

		byte[] bytes2 = ByteCodec.encodeInt(bytesB.length);
		System.arraycopy(bytes2, 0, data, 7, bytes2.length);

		byte[] bytes3 = ByteCodec.encodeInt(bytesC.length);
		System.arraycopy(bytes3, 0, data, 11, bytes3.length);

		byte[] bytes4 = ByteCodec.encodeInt(gameRecord.data.length);
		System.arraycopy(bytes4, 0, data, 15, bytes4.length);

		// Body order is label 0, timestamp 0, label 1, timestamp 1, label, four clock ints, then
		// the raw data. A reader must follow the same order.
		int pos = 19;
		System.arraycopy(bytesA, 0, data, pos, bytesA.length);
		pos += bytesA.length;

		System.arraycopy(ByteCodec.encodeLong(gameRecord.timestamps[0]), 0, data, pos, 8);
		pos += 8;

		System.arraycopy(bytesB, 0, data, pos, bytesB.length);
		pos += bytesB.length;

		System.arraycopy(ByteCodec.encodeLong(gameRecord.timestamps[1]), 0, data, pos, 8);
		pos += 8;

		System.arraycopy(bytesC, 0, data, pos, bytesC.length);
		pos += bytesC.length;

		// Clock values are interleaved per side: timeA[0], timeB[0], timeA[1], timeB[1].
		for (int i = 0; i < 2; ++i) {
		  byte[] timeABytes = ByteCodec.encodeInt(timeA[i]);
		  byte[] timeBBytes = ByteCodec.encodeInt(timeB[i]);
		  System.arraycopy(timeABytes, 0, data, pos, timeABytes.length);
		  pos += timeABytes.length;
		  System.arraycopy(timeBBytes, 0, data, pos, timeBBytes.length);
		  pos += timeBBytes.length;
		}

		System.arraycopy(gameRecord.data, 0, data, pos, gameRecord.data.length);
		byte[] fileData = gameRecord.data;

		FileOutputStream fos = null;
		try {
		  fos = new FileOutputStream(gameRecord.cacheFile);
		  fos.write(data, 0, data.length);
		  fos.flush();

		  return gameRecord.cacheFile;
		}
		catch (Throwable ioEx) {
		  ioEx.printStackTrace();
		  return null;
		}
		finally {
		  if (fos != null) {
			try {
			  fos.close();
			}
			catch (Throwable ex) {

			}
		  }

		  // The record is dropped on every path, success or failure, so each record is written at
		  // most once.
		  gameRecord = null;
		}
	  }
	  catch (Throwable ex) {
		ex.printStackTrace();
		gameRecord = null;
	  }
	}

	return null;
  }

  /**
   * Acts only while flags[2] is set. Both offer flags are cleared before the packet is sent, so a
   * repeated call does nothing.
   */
  public final void sendAck() {
	if ((!this.gameOver && this.flags[2]) && this.clockRunning) {
	  this.flags[1] = false;
	  this.flags[2] = false;
      byte[] bytes1 = ByteCodec.encodeShort(this.userId);
      // Only the first two bytes carry the user id. The third byte stays zero.
      byte[] bytes2 = new byte[3];
      System.arraycopy(bytes1, 0, bytes2, 0, 2);

      this.connection.send((byte) 43, bytes2);

	  // Side 0 gives 2 and side 1 gives 1.
	  endGame(2 - this.currentSide, "");
	}
  }

  /**
   * Requests an undo back to the last move whose parity matches the requesting side.
   */
  public final void sendUndo() {
	if (!this.gameOver && this.clockRunning) {
	  int seq;
	  // moveCount2 is read and adjusted under the lock so that a concurrent move cannot change it
	  // between the two steps.
	  synchronized (this) {
		seq = this.moveCount2 - 1;
		if (this.currentSide == this.mySide) {
		  // On this player's own turn the target index must be even, otherwise odd. For example,
		  // moveCount2 = 4 on own turn gives 3, which becomes 2; on the opponent's turn it stays
		  // 3.
		  if (seq % 2 != 0) {
			--seq;
		  }
		}
		else if (seq % 2 != 1) {
		  --seq;
		}

	  }

	  // With no moves the index goes negative and nothing is sent.
	  if (seq >= 0) {
		  this.flags[0] = false;
		  this.flags[1] = false;

		byte[] bytes1=ByteCodec.encodeShort(this.userId);
		byte[] bytes2=ByteCodec.encodeShort((short) seq);
		byte[] bytes3=new byte[bytes2.length+3];
		System.arraycopy(bytes1,0,bytes3,0,2);
		bytes3[2]=currentSide;
		System.arraycopy(bytes2,0,bytes3,3,bytes2.length);

		Packet packet = new Packet();
		packet.type = (byte) 72;
		packet.payload = bytes3;

		this.connection.send(packet);
	  }
	}
  }

  /**
   * Requires flags[1]. Clearing both flags allows only one offer until they are set again. The
   * payload is the user id in bytes 0-1 and the side in byte 2.
   */
  public final void sendDrawOffer() {
	if (!this.gameOver && this.flags[1] && this.clockRunning) {
	  this.flags[1] = false;
	  this.flags[2] = false;
      byte[] bytes1 = ByteCodec.encodeShort(this.userId);
      byte[] bytes2 = new byte[3];
      System.arraycopy(bytes1, 0, bytes2, 0, 2);
      bytes2[2] = this.currentSide;

      this.connection.send((byte) 45, bytes2);
	}
  }

  /**
   * Only signals the worker to stop through its flags. It does not wait for it and does not clear
   * the worker reference.
   */
  public final void stopWorker() {
	if (this.worker != null) {
	  this.paused2 = true;
	  this.running = false;
	}
  }

  @Override
  public final FrameCursor findUser(long userId) {
	return null;
  }

  /**
   * Clears both 8x8 grids, all flags and the move markers, so the next game starts from an empty
   * board.
   */
  public final void layoutTopBox(){
	board = new byte[8][8];
	history = new byte[8][8];

	for (int row = 0; row < 8; ++row) {
	  for (int col = 0; col < 8; ++col) {
		board[row][col] = 0;
		history[row][col] = 0;
	  }
	}

	for (int k = 0; k < flags.length; ++k) {
	  flags[k] = false;
	}

	moveCount2 = 0;
	lastCol = -1;
	lastMoveX = -1;
	lastCol2 = -1;
  }

  /**
   * The type, value and sequence are kept in fields because the dialog's button listeners read
   * them after this method returns.
   */
  public final void showConfirmDialog(byte type,byte value,short seq) {
	this.colorIndexA = type;
	this.colorIndexB = value;
	this.lastExtra = seq;

	String extra = "";
	// Each known type selects its own prompt. Any other type shows an empty message.
	if (type == 73) {
	  extra = "您确定要悔棋吗？";
	}
	else if (type == 46) {
	  extra = "您确定要提和吗？";
	}
	else if (type == 44) {
	  extra = "您确定要认负吗？";
	}
	else if (type == 45) {
	  extra = "[" + ReaderThread.lookupName(String.valueOf(value)) + "]提和，您同意吗？";
	}
	else if (type == 72) {
	  extra = "[" + ReaderThread.lookupName(String.valueOf(value)) + "]要悔棋，您同意吗？";
	}

	AlertDialog dialog = null;
	AlertDialog.Builder builder = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(extra).setPositiveButton("同意",

		new ActionClickListener(this)

	).setNegativeButton("放弃", new ConfirmClickListener(this));

	dialog = builder.create();
	dialog.setCanceledOnTouchOutside(false);
	// The dialog cannot be dismissed by a touch outside it or by cancel, so only its buttons or
	// the key listener close it.
	dialog.setCancelable(false);
	dialog.setOnKeyListener(new GameBackKeyListener(this));
	dialog.show();
  }

  /**
   * Packets are dropped silently while the clock is not running.
   */
  public final void sendPacket(byte type, byte[] payload, boolean reliable) {
	if (this.clockRunning) {
	  Packet packet = new Packet();
	  packet.type = type;
	  packet.payload = payload;
	  packet.reliable = reliable;
	  sendPacket(packet);
	}
  }

  /**
   * Indexes 0 to 2 select the first three timer colours. Every other value, including negatives,
   * sets timerD.
   */
  @Override
  public final void applyNewName(int color) {
	if (this.colorIndex == 0) {
	  this.timerA = new ArgbColor(color, false);
	}
	else if (this.colorIndex == 1) {
	  this.timerB = new ArgbColor(color, false);
	}
	else if (this.colorIndex == 2) {
	  this.timerC = new ArgbColor(color, false);
	}
	else {
	  this.timerD = new ArgbColor(color, false);
	}

	TT365 app = TT365.instance;
	TT365.isCurrentMark((LayoutPanel) this);
	applyBackground();
  }


  /**
   * Indexes outside 0..1 are ignored.
   */
  public final void onReady(int index, byte side) {
	if (index >= 0 && index <= 1) {
	  synchronized (this) {
		this.flags2[index] = true;
		this.mySide = side;
		// The board is reset only when the other side is not yet ready, so the second arrival does
		// not wipe the first side's setup.
		if(!this.flags2[1-index]){
		  layoutTopBox();
		}
	  }

	  // Runs only once both sides are ready and no live game is running.
	  if((!this.clockRunning||this.gameOver||this.viewOnly)&&flags2[0]&&flags2[1]){
		// A status is sent only when side 1 is current. Side 0 in this state does nothing. Any of
		// autoMark, game over or view-only leads to a reset instead.
		if(!autoMark&&!this.gameOver&&!this.viewOnly){
		  if(this.currentSide==1){
			sendStatus();
		  }
		}
		else{
		  resetGame(true);
		}
	  }
	}
  }

  /**
   * Dispatches a touch-down. The first matching target handles it, so the order of the branches
   * sets the priority.
   */
  @Override
  public final void setSize(int x, int y){
	try {
	  lostTouch = false;
	  if (this.dialogA != null && this.dialogA.visible) {
		ScrollPanel panel = this.dialogA;
		panel.touched = true;
		panel.dragState = -1;
		// the thumb accepts touches 8 pixels beyond its edges along the scroll axis
		if (panel.vertical) {
		  if (x >= panel.thumb.left && x < panel.thumb.left + panel.thumb.width
			  && y >= panel.thumb.top - 8 && y < panel.thumb.top + panel.thumb.height + 8) {
			panel.dragState = 1;
			panel.dragAxis = 2;
		  }
		}
		else if (x >= panel.thumb.left - 8 && x < panel.thumb.left + panel.thumb.width + 8
			&& y >= panel.thumb.top && y < panel.thumb.top + panel.thumb.height) {
		  panel.dragState = 1;
		  panel.dragAxis = 1;
		}
		if (panel.dragState == 1) {
		  panel.dragStart.set(panel.thumb);
		  panel.downX = x;
		  panel.downY = y;
		  panel.dragX = x;
		  panel.dragY = y;
		  // The axis not being dragged is pinned to the thumb edge plus 1, so movement along it is
		  // ignored.
		  if (panel.dragAxis == 2) {
			panel.dragY = panel.dragStart.top + 1;
		  }
		  else {
			panel.dragX = panel.dragStart.left + 1;
		  }
		  TT365.touchTracker.reset();
		  TT365.dragHandler.begin(panel);
		}
		else if (panel.upButton.bounds.containsPoint(x, y)) {
		  panel.upButton.press(x, y);
		}
		else if (panel.downButton.bounds.containsPoint(x, y)) {
		  panel.downButton.press(x, y);
		}
		else if (panel.closeButton.bounds.containsPoint(x, y)) {
		  panel.closeButton.onPress(x, y);
		}
	  }
	  else if (boardView != null) {
		boardView.setSize(x,y);
	  }
	  else if (helpView != null) {
		helpView.onPress(x,y);
	  }
	  else if (boardSettingsView != null) {
		boardSettingsView.setSize(x,y);
	  }
	  else if (boardPanel != null && !boardPanel.destroyed) {
		boardPanel.setSize(x,y);
	  }
	  else if (blogDialog != null && !blogDialog.closed) {
		blogDialog.setSize(x,y);
	  }
	  else if (aboutScreen != null && !aboutScreen.closed) {
		aboutScreen.setSize(x,y);
	  }
	  else {
	  // Any touch that reaches the main layout closes the friend list and redraws.
	  if (friendList != null) {
		friendList = null;
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) this);
	  }
	  if (dragItem != null && dragItem.bounds.containsPoint(x, y)) {
		dragItem.onPress(x,y);
	  }
	  else if(dialogPanelA!=null&&dialogPanelA.contains(x,y)){
		dialogPanelA.onTouchDown(x,y);
	  }
	  else if(clockPanel!=null&&clockPanel.contains(x,y)){
		clockPanel.onTouchDown(x,y);
	  }
	  else if (chatPanel3 != null && chatPanel3.bounds.containsPoint(x, y)) {
		chatPanel3.onPress(x, y);
	  }
	  else if(boardPanelA!=null&&boardPanelA.editMenu!=null&&
			  boardPanelA.editMenu.dragging&&boardPanelA.editMenu.contains(x,y)){
		boardPanelA.editMenu.onTouchDown(x,y);
	  }
	  else if(boardPanelA!=null&&boardPanelA.pasteMenu!=null&&
			  boardPanelA.pasteMenu.dragging&&boardPanelA.pasteMenu.contains(x,y)){
		boardPanelA.pasteMenu.onTouchDown(x,y);
	  }
	  else if(boardPanelB!=null&&boardPanelB.editMenu!=null&&
			  boardPanelB.editMenu.dragging&&boardPanelB.editMenu.contains(x,y)){
		boardPanelB.editMenu.onTouchDown(x,y);
	  }
	  else if(boardPanelB!=null&&boardPanelB.pasteMenu!=null&&
			  boardPanelB.pasteMenu.dragging&&boardPanelB.pasteMenu.contains(x,y)){
		boardPanelB.pasteMenu.onTouchDown(x,y);
	  }
	  else if(brightMenu!=null&&brightMenu.dragging&&brightMenu.contains(x,y)){
		brightMenu.onTouchDown(x,y);
	  }
	  else if(actionButton!=null&&actionButton.pressed&&actionButton.contains(x,y)){
		actionButton.onTouchDown(x,y);
	  }
	  else if(backgroundMenu!=null&&backgroundMenu.dragging&&backgroundMenu.contains(x,y)){
		backgroundMenu.onTouchDown(x,y);
	  }
	  else if(alertDialog!=null&&alertDialog.dragging&&alertDialog.contains(x,y)){
		alertDialog.onTouchDown(x,y);
	  }
	  else if(menuPanel!=null&&menuPanel.dragging&&menuPanel.contains(x,y)){
		menuPanel.onTouchDown(x,y);
	  }
	  else if(TT365.popup.shown){
		if(TT365.popup.contains(x,y)){
		  TT365.popup.onTouchDown(x,y);
		}
		else{
		  TT365.popup.shown=false;
		  lostTouch=true;
		  TT365 app=TT365.instance;
		  TT365.isCurrentMark((LayoutPanel) this);
		}
	  }
	  else if(clearDirtyFlags()){
		lostTouch=true;
		if(boardLocked&&!fullScreenSetting){
		  requestMove(true);
		}
		else{
		  TT365 app=TT365.instance;
		  TT365.isCurrentMark((LayoutPanel) this);
		}
	  }
	else {
	  this.bgIndex = -1;
	  if (this.chatPanel != null && this.chatPanel.visible && this.chatPanel.containsPoint(x, y)) {
		this.chatPanel.disabled = true;
		if (isReady()) {
		  this.chatPanel.drawToSurface();
		}
	  }
	  else if (TT365.getOpenItemCount() > 0 && TT365.statusBar.contains(x, y)) {
		TT365.statusBar.pressed = true;
		TT365.statusBar.onClick();
	  }
	  else if (this.minusButton != null && this.minusButton.visible && this.minusButton.containsPoint(x, y)) {
		this.minusButton.disabled = true;
		if (isReady()) {
		  this.minusButton.drawToSurface();
		}
	  }
	else if(this.addButton != null && this.addButton.visible && this.addButton.containsPoint(x, y)) {
		this.addButton.disabled = true;
		if (isReady()) {
		  this.addButton.drawToSurface();
		}
	  }
	else {
	  if (this.aiMode) {
		this.pageIndex = -1;

		for (int i = 0; i < this.emotes.length; ++i) {
		  if (this.emotes[i].enabled && this.emotes[i].containsPoint(x, y)) {
			this.pageIndex = i;
			break;
		  }
		}

		if (this.pageIndex != -1) {
		  this.emotes[this.pageIndex].disabled = true;
		  if (isReady()) {
			this.emotes[this.pageIndex].drawToSurface();
		  }
		  return;
		}
	  }

	  // The aiMode emote hit returns before this, so emotes take precedence over the full-screen
	  // buttons.
	  if (this.boardRect2 != null && this.boardRect2.containsPoint(x, y) && this.fullScreenSetting) {
		for (int i = 0; i < this.buttons.length; ++i) {
		  if (this.buttons[i].containsPoint(x, y)) {
			this.activeButton = i;
			this.buttons[i].disabled = true;
			if (isReady()) {
			  this.buttons[i].drawToSurface();
			}
			return;
		  }
		}
	  }

	// Only piece index 0 presses the toolbar button. Any other result is ignored.
	if(y >= this.boardRect.top + this.boardRect.height && this.turnState <= 0 && !this.fullScreenSetting){
	  int pieceIndex = pieceIndexAt(x,y);
	  if(pieceIndex != -1 && pieceIndex == 0){
		toolbarButton.disabled = true;
		if (isReady()) {
		  toolbarButton.drawToSurface();
		}
	  }
	}
	else if (this.colorHighlight != null && this.colorHighlight.containsPoint(x, y) && this.fullScreenSetting) {
		this.chatPanel2.onPress(x, y);
	  }
	else if(this.colorMenu != null && this.fullScreenSetting && this.colorMenu.hitEdge(x, y, 1, this.blackToMove)){
		this.dragMode = 1;
		this.dragRect.set(this.colorMenu);
		this.downX = x;
		this.downY = y;
		this.dragX = this.downX;
		this.dragY = this.downY;
		if (this.blackToMove) {
		  this.dragIndex = 2;
		  this.dragY = this.dragRect.top + 1;
		}
		else {
		  this.dragIndex = 1;
		  this.dragX = this.dragRect.left + 1;
		}
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) this);
		TT365.dragHandler.begin(this);
	  }
	else if(this.colorTitle != null && this.fullScreenSetting && this.colorTitle.hitEdge(x, y, 2, this.blackToMove)){
		this.dragMode = 2;
		this.dragRect.set(this.colorTitle);
		this.downX = x;
		this.downY = y;
		this.dragX = this.downX;
		this.dragY = this.downY;
		// colorTitle reverses colorMenu's axis choice for the same blackToMove value.
		if (this.blackToMove) {
		  this.dragIndex = 1;
		  this.dragX = this.dragRect.left + 1;
		}
		else {
		  this.dragIndex = 2;
		  this.dragY = this.dragRect.top + 1;
		}
		TT365 app = TT365.instance;
		TT365.isCurrentMark((LayoutPanel) this);
		TT365.dragHandler.begin(this);
	  }
	else if(this.bottomPanel != null && this.bottomPanel.containsPoint(x, y) && (this.fullScreenSetting || this.turnState == 1)){
		this.hasChat = true;
		// Edge drags on the title take priority over the panels inside the bottom area.
		if (this.boardTitle.hitEdge(x, y, 3, true)) {
		  this.dragMode = 3;
		  this.dragRect.set(this.boardTitle);
		  this.downX = x;
		  this.downY = y;
		  this.dragX = this.downX;
		  this.dragY = this.downY;
		  this.dragIndex = 2;
		  this.dragY = this.dragRect.top + 1;
		  if (isReady()) {
			this.drawFrame();
		  }
		  TT365.dragHandler.begin(this);
	}
else if (this.boardLayout.bounds.containsPoint(x, y)) {
		  this.boardLayout.onTouchDown(x, y);
		}
		else if (this.boardPanelA.bounds.containsPoint(x, y)) {
		  this.boardPanelA.onTouchDown(x, y);
		}
		else if (this.boardPanelB.bounds.containsPoint(x, y)) {
		  this.boardPanelB.onTouchDown(x, y);
		}

	  }
	else {
	  this.bgIndex = -1;
	// In layout modes above 0, a hit on a background rectangle only selects it and redraws. The
	// board does not see the touch.
	if (this.layoutMode > 0) {
		for (int i = 0; i < this.hitRects.length; ++i) {
		  if (this.hitRects[i].contains(x, y)) {
			this.bgIndex = i;
			break;
		  }
		}

	  if (this.bgIndex != -1) {
			TT365 app = TT365.instance;
			TT365.isCurrentMark((LayoutPanel) this);
			return;
		  }
		}

	  if (!this.aiMode) {
		this.selectedIndex = -1;
		this.hintCol = -1;
		try {
		  if (!this.aiMode) {
			boolean flag=false;
			synchronized(this) {
			  // A cell can be picked only when the active side is current, the game is live and
			  // the clock runs. Otherwise a warning plays.
			  if(activeSide != this.currentSide || this.gameOver || !this.clockRunning){
				flag = true;
			  }
			}

			if(flag) {
			  playWarning();
			}
			else{
			  // With boardX 0, margin 15 and cellSize 22, x = 65 gives dx = 50 and cell 2.
			  // Division truncates toward zero, so points up to 21 pixels left of or above the
			  // grid still map to cell 0.
			  int dx=x - (this.boardX + this.margin);
			  int dy=y - (this.boardY + this.margin);
			  int cellX=dx/cellSize;
			  int cellY=dy/cellSize;
			  if(cellX>=0&&cellX<=7&&cellY<=7&&cellY>=0){
				int left = this.boardX;
				int marginX = this.margin;
				int cellWidth = this.cellSize;
				int top = this.boardY;
				int marginY = this.margin;
				int cellHeight = this.cellSize;
				// For side 0 the view is rotated 180 degrees, so cell 2 becomes 5.
				if(this.currentSide==0){
				  cellX=7-cellX;
				  cellY=7-cellY;
				}
				// only an empty square can be selected
				boolean occupied=true;
				synchronized(this){
				  if(this.board[cellX][cellY]==0){
					occupied=false;
				  }
				}
				if(occupied){
				  playWarning();
				}
				else{
				  this.selectedIndex=cellX;
				  this.hintCol=cellY;
				}
			  }
			  else{
				playWarning();
			  }
			}
		  }
		}
		catch (Throwable ex) {
		  ex.printStackTrace();
		}
	  }
	  }
	}
	}
	}
	}
	catch (Throwable ex) {
	  // Every failure during dispatch is logged and swallowed, so no exception leaves the touch
	  // callback.
	  Log.i("KKK", "ex1=" + ex.toString());
	  ex.printStackTrace();
	}
  }
}
