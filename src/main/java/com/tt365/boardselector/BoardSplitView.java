/*
 * Splits the host area between a PieceSelector, a BoardSelectorPanel and a FinalChoicePanel, and
 * moves the divider between the first two. The constructor wires them together: the
 * FinalChoicePanel receives board picks from both panes and holds both as hints. dispatchDrag
 * sends each move to whichever part owns the current gesture. While dragState is 1, onDrag slides
 * a ghost of the divider, and onRelease commits it and resizes both panes.
 */
package com.tt365.boardselector;

import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.game.ChessGame;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

public final class BoardSplitView implements ScrollListener {
	public ChessGame host=null;
	public Frame leftPanelRect=new Frame(),
		boardRect=new Frame();
	public boolean splitHorizontal=false;
	public Frame dividerRect=new Frame();
	public int dragState=-1;
	public Frame dragGhost=new Frame();
	public int dragStartX=0,dragStartY=0;
	/**
	 * dragAxis 2 means the divider moves vertically, along y; any other value means it moves along
	 * x.
	 */
	public int dragAxis=-1,ghostX=0,ghostY=0;
	public PieceSelector boardPane=null;
	public BoardSelectorPanel panelPane=null;
	public FinalChoicePanel splitter=null;
	public boolean stopped=false;
	public boolean pendingRefresh=false,pendingLayout=false;
	public boolean enabled=true;
	public long dragStartTime=0;

	public BoardSplitView(ChessGame host){
		super();
		this.host=host;
		boardPane=new PieceSelector(this);
		splitter=new FinalChoicePanel(this);
		panelPane=new BoardSelectorPanel(this);
		panelPane.dialogLauncher=splitter;
		boardPane.pickListener=splitter;
		splitter.leftHint=boardPane;
		splitter.rightHint=panelPane;
	}

	public final void release(){
		stopped=true;
		try{boardPane.release();}catch(Throwable t){}
		try{panelPane.release();}catch(Throwable t){}
		// Each release has its own try, so a failure in one part does not stop the others from
		// releasing.
		try{splitter.release();}catch(Throwable t){}
	}

	public final void dispatchDrag(int x,int y){
		// Priority order: a divider drag first, then a press in the piece pane, a touch in the
		// board panel, and finally the splitter.
		if(dragState==1){
			Layout tt=new Layout();
			tt.flags=1;tt.left=x;tt.top=y;
			tt.index=(int)(System.currentTimeMillis()-dragStartTime);
			TT365.touchDispatcher.enqueue(tt);
		}
		else if(boardPane.pressing)boardPane.postDown(x,y);
		else if(panelPane.touchDown)panelPane.sendDragEvent(x,y);
		else if(splitter.pressed)FinalChoicePanel.prepare();
	}

	@Override
	public final void onDrag(Layout layout) {
		if(dragState==1){
			int dist=0;
			if(dragAxis==2){//horizontal split
				dist=layout.top-dragStartY;
				if(dist==0)return;
				// The ghost moves by the delta since the last event. It is kept inside
				// leftPanelRect, leaving a 1px margin at the far edge.
				dragGhost.top+=dist;
				if(dragGhost.top<leftPanelRect.top)
					dragGhost.top=leftPanelRect.top;
				if(dragGhost.top+dragGhost.height>
					leftPanelRect.top+leftPanelRect.height-1
				)dragGhost.top=leftPanelRect.top+leftPanelRect.height-1-dragGhost.height;
				// The reference point is advanced, so the next delta is incremental.
				dragStartY=layout.top;
				ghostY=dragGhost.top+1;
			}else{
				dist=layout.left-dragStartX;
				if(dist==0)return;
				dragGhost.left+=dist;
				if(dragGhost.left<leftPanelRect.left)
					dragGhost.left=leftPanelRect.left;
				if(dragGhost.left+dragGhost.width>
					leftPanelRect.left+leftPanelRect.width-1
				)dragGhost.left=leftPanelRect.left+leftPanelRect.width-1-dragGhost.width;
				dragStartX=layout.left;
				ghostX=dragGhost.left+1;
			}
			TT365.mainView.isReady2();
		}	
	}

	@Override
	public final void onRelease(Layout layout) {	
		if(dragState!=1)return;
		dragState=-1;dragAxis=-1;
		dividerRect.set(dragGhost);
		// This uses splitHorizontal, not dragAxis, to decide the orientation. The piece pane gets
		// the part before the divider and the board panel gets the part after it.
		if(splitHorizontal){//horizontal split
			boardPane.bounds.left=boardRect.left;
			boardPane.bounds.width=boardRect.width;
			boardPane.bounds.top=boardRect.top;
			boardPane.bounds.height=dividerRect.top-boardRect.top;
			boardPane.needsLayout=true;
			panelPane.bounds.left=boardRect.left;
			panelPane.bounds.width=boardRect.width;
			panelPane.bounds.top=dividerRect.top+dividerRect.height;
			panelPane.bounds.height=boardRect.top+boardRect.height-panelPane.bounds.top;
			// The bounds are written directly instead of through setBounds2, so the dirty flag has
			// to be set by hand for the next draw to lay out again.
			panelPane.layoutDirty=true;
		}else{//vertical split
			boardPane.bounds.left=boardRect.left;
			boardPane.bounds.width=dividerRect.left-boardRect.left;
			boardPane.bounds.top=boardRect.top;
			boardPane.bounds.height=boardRect.height;
			boardPane.needsLayout=true;
			panelPane.bounds.left=dividerRect.left+dividerRect.width;
			panelPane.bounds.width=boardRect.left+boardRect.width-panelPane.bounds.left;
			panelPane.bounds.top=boardRect.top;
			panelPane.bounds.height=boardRect.height;
			panelPane.layoutDirty=true;
		}
		TT365.mainView.isReady2();
	}

}
