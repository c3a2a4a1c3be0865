package com.tt365.chess3;

import android.util.Log;

import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.UiWidget;
import com.tt365.Updatable;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.board.ui2.BoardScreen;
import com.tt365.editor.FileCallback;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;

import java.io.File;
import java.util.ArrayList;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener,
		Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ScrollListener, TabListener,
		PanelHost, Sizable, PanelListener, Runnable {
	byte phase;
	public int cellSize = 22;
	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		// Dependent screens are flagged for layout or redraw only when the bounds actually change.
		if(this.boardRect3.left!= x
				|| this.boardRect3.top!= y
				|| this.boardRect3.width!= w
				|| this.boardRect3.height!= h){
			this.boardRect3.left=x;
			this.boardRect3.top=y;
			this.boardRect3.width=w;
			this.boardRect3.height=h;
			this.hasChatEnabled=true;
			this.hasSoundEnabled=true;
			if(boardCache!=null)boardCache.enabled = true;
			if(this.settingsScreen!=null )settingsScreen.needsRedraw = true;
			if(this.helpScreen!=null )helpScreen.needsLayout = true;
			if(this.aboutScreen!=null )aboutScreen.needsLayout = true;
		}
	}
	public ConnectionContext connection;
	public boolean ended = false;
	public boolean[] playerReady = new boolean[2];
	public byte playerSide = 1;
	public byte myDirection = 1;
	public boolean paused = false;
	public boolean active = false;
	public java.util.ArrayList history = new ArrayList();
	byte animFrame = 0;
	int dragStartX = -1, dragStartY = -1, dragEndX = -1, dragEndY = -1;
	int fromCol = -1, fromRow = -1; int hintRow = -1, hintCol = -1;
	boolean boardFlipped = true, waitingReply = false;
	byte turnSide = 1; short[] scores = new short[2];
	boolean analysing = false;
	public XiangqiBoard board = null;
	byte minRow=7, maxRow=7, cursorRow = 7, cursorCol = 7;
	UiWidget activePopup = null;
	public final void startGame(int whoSide, int firstTurn, boolean cont) {
		Log.i("KKK","begin, who="+whoSide+", fstLead="+firstTurn
				+", TT365.myName="+TT365.currentName
				+", mydir="+myDirection);
		// A side outside 0..1 would index past playerReady, so the call is ignored.
		if (!(whoSide >= 0 && whoSide <= 1)) return;
		if(this.finished)exchangeSides();
		playerSide = (byte) firstTurn;
		playerReady[whoSide] = true;
		animFrame = 0;
		dragStartX = -1; dragStartY = -1;
		dragEndX = -1; dragEndY = -1;
		fromCol = -1; fromRow = -1;
		hintRow = -1; hintCol = -1;
		cursorRow = 7; cursorCol = 7;
		minRow=7; maxRow=7;
		// A fresh position is set up only by the first side to become ready, so the second side
		// does not reset it.
		if(!playerReady[1-whoSide])setGame(new Position(), false);
		setupInitialPieces(1-whoSide, cont);
		// Play starts only once both sides are ready and no running game is in progress.
		if ((!active || paused || ended)
				&& playerReady[0] && playerReady[1]){
			if (analysing || paused || ended) 
				restart(true);
			else if (myDirection == 1) sendStatus();
		}
	}
	/**
	 * Side 0 means a draw and sides 1 and 2 map to index side-1, so a draw gives each player one
	 * point and a win gives the winner two.
	 */
	public final void onGameOver(int side, String reason) {// 0 -- draw
		// Returning when the game is not active stops a repeated call from scoring the same game
		// twice.
		if(!active)return;
		this.active = false;
		turnSide = -1;
		waitingReply = false;
		playerReady[0] = false;
		playerReady[1] = false;
		reason += "本局结果：";
		if (side == 0) {
			reason += "和棋！";
			scores[0]++;
			scores[1]++;
		} else {
			reason += ChessSides.sideName(side - 1) + "胜！";
			scores[side - 1] += 2;
		}
		finished = true;
		int fileNo = 0;
		// Any failure while saving is caught, so the board reset and the result message below
		// still happen.
		try{
			if(!fullScreen){
				loadSaved(side);
				if(this.boardFlipped2){
					// refuse to save when the record folder already holds more than 1000 files
					{
						File basedir = new File(TT365.fileBA, "cchess");
						File bb = new File(basedir, "qipus");
						if (!basedir.exists() || !bb.exists()) {
							fileNo++;
						} else {
							File ff[] = bb.listFiles();
							// A null listing or at most 1000 entries still allows saving; only
							// more than 1000 blocks it.
							if (ff == null || ff.length <= 1000) {
								fileNo++;
							} else {
								TT365.mainView.showMessage("未保存！保存文件数已满，请先删除一些！",0,null);
							}
						}
					}
					if(fileNo>0){
						File f = saveRecordFile();
						if(f==null)TT365.mainView.showMessage("保存失败！",0,null);
						else TT365.mainView.showMessage("本局棋谱成功保存于["+f.getName()+"]，请在大厅里点棋谱菜单打开。", 0, null);					
					}
				}else if(saveData!=null){
					{
						String cmd = this.connection.channel+":"+this.gameNumber+":AG2:Save:";
						TT365View.sendDBF(cmd);
					}
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		board = null;
		TT365.mainView.showMessage(reason, 0, this);
		
		if (!paused) {
			if (activePopup != null)
				activePopup.visible = true;
			// The last menu entry is left as it was; only the ones before it are disabled.
			for (int ii = 0 ; ii<this.menuEnabled.length-1; ii++)
				this.menuEnabled[ii] = false;
		}
		if(this.soundOn)TT365.recordStat(com.tt365.R.raw.cch_gameover, 1000L, 0L);
	 }

	public boolean fullScreen;

	boolean[] menuEnabled = new boolean[4];

	public boolean boardFlipped2 = true;

	public boolean finished = false;
	public boolean hasChatEnabled = true;
	public boolean hasSoundEnabled = true;

	public GameRecord saveData = null;
	public short gameNumber = 0;
	public boolean soundOn;
	public Rect2 boardRect3;
	public BoardScreen boardCache;
	public ChessPanel settingsScreen;
	public ChatInputPanel helpScreen;
	public ContactListView aboutScreen;
	
}
