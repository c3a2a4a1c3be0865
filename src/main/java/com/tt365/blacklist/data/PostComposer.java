/*
 * Runs a post composer (new post, edit, comment or link share) drawn straight onto a surface
 * canvas. The constructor picks the mode's panels. draw stacks the toolbar, button panel, optional
 * style bar, text input and then the picture grid or link panel from top to bottom, and stores
 * each one's bounds for the pointer handlers to hit-test. Press, move and release send a gesture
 * to the first open layer in a fixed order, and fields such as dragging, dirty and scrolling carry
 * the gesture from press to release. loadDraft restores saved blocks and pictures from files.
 * publish turns the input's elements into blocks and either sends them to chats at once or starts
 * an UploadTask. draw and destroy share the object's lock, so a redraw sees the panels either all
 * present or already cleared.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.browser.HtmlEdit;
import com.tt365.browser.TTBrowser;
import com.tt365.net.ChatManager;
import com.tt365.net.UploadTask;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.message.element.Cell;
import com.tt365.message.element.Tokens;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.HtmlPanel;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.storage.ChatFontStore;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.ImagePreview;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.TextStyle;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Gets callbacks from its child widgets: sticker and file picks arrive in setItem and setPage,
 * list picks in onItemClick, and the style bar's buttons in onBack, onClose and confirm.
 */
public final class PostComposer implements ItemClickListener, ListActionListener, TabListener, PanelListener {



	/**
	 * Passed to every sub-panel the constructor and the list builders create.
	 */
	public int ownerId = 0;

	public EditorView parent = null;
	public Frame bounds = new Frame();

	/**
	 * toolbarHeight, buttonBarHeight and fontButtonHeight are only starting values; the first draw
	 * replaces all three with values computed from ChatLayout line metrics.
	 */
	public int toolbarHeight = 24;

	public int buttonBarHeight = 28;

	public int fontButtonHeight = 28;

	/**
	 * Drawn in the toolbar only in modes 1 and 2; mode 4 draws its own fixed labels instead.
	 */
	public String title = "";
	public StyleBar fontPanel = null;
	/**
	 * Set in the constructor and cleared only by destroy; draw returns early once it is null.
	 */
	public KeyboardPanel midPanel = null;
	public PicEditView imageGrid = null;
	public HtmlPanel linkPanel = null;

	/**
	 * Horizontal offset of the mode-4 icon strip, kept between bounds.width - contentWidth and 0
	 * by onItemAction; draw recomputes contentWidth from the number of page items.
	 */
	public int scrollX = 0;
	public int contentWidth = 0;
	/**
	 * dragging marks a press on the icon strip; dragMoved turns true only after the finger has
	 * moved at least one line height sideways, and moves before that are ignored.
	 */
	public boolean dragging = false;
	public boolean dragMoved = false;
	public boolean pressStarted = false;

	/**
	 * pressTime stamps each scroller point with milliseconds since the press; pressX and pressY
	 * hold the last accepted point.
	 */
	public long pressTime = 0;
	public int pressX = 0;
	public int pressY = 0;
	public String[] fileNames = null;
	public int[] ids = null;
	public ChatInputEditor inputView = null;
	public String savedText = null;
	public int pendingIndex = -1;
	public int selection = -1;
	/**
	 * The sticker bar; a non-null value is what isOpen reports and what puts it first in pointer
	 * dispatch.
	 */
	public TabBar popup = null;
	/**
	 * Overlay created when the empty "add" cell of the picture grid is tapped; destroy clears it.
	 */
	public EditorWidget imagePicker = null;
	/**
	 * Set by destroy and read by isReady, so work that checks isReady stops once the composer is
	 * gone.
	 */
	public boolean closed = false;

	// 1: new post, 2: edit post, 3: comment, 4: share link
	public int mode = 1;
	/**
	 * nameKey, threadId and sourceId are stored by loadDraft and later passed to the UploadTask as
	 * target name, thread id and target id.
	 */
	public String nameKey = "";
	public long threadId = 0;
	public int sourceId = -1;

	/**
	 * Both lists are built lazily by onBack and onClose. Their dragging flag doubles as "shown":
	 * draw paints them and the pointer handlers route to them only while it is true.
	 */
	public ScrollableList fontDialog = null;
	public ScrollableList sizeDialog = null;

	/**
	 * The mode sets the title and the lower panel. Modes 1 and 2 get a picture grid, mode 4 a link
	 * panel, and mode 3 neither. Any other value leaves the title empty and builds no lower panel,
	 * while the button panel and input are built in every case.
	 */
	public PostComposer(EditorView view, int modei, int forumId) {
		super();
		parent = view;
		mode = modei;
		this.ownerId = forumId;
		if(mode == 1){
			title = "发新贴";
		}else if(mode == 2){
			title = "修改贴子";
		}else if(mode == 3){
			title = "发表评论";
		}else if(mode == 4){
			title = "";
		}
		midPanel = new KeyboardPanel(this, this.ownerId);
		inputView = new ChatInputEditor(1, view, this.ownerId);
		if(mode == 1 || mode == 2){
			imageGrid = new PicEditView(this, this.ownerId);
		}else if(mode == 4){
			linkPanel = new HtmlPanel(this.ownerId);
		}
	}

	/**
	 * True only while the sticker bar exists.
	 */
	@Override
	public final boolean isOpen(){
		return popup != null;
	}

	/**
	 * The sticker bar closed itself: drop it, as a press outside it does.
	 */
	@Override
	public final void close(){
		popup = null;
		// Pauses the parent, the same as when a press outside the bar drops it in
		// onPointerPressed.
		parent.pause();
	}

	/**
	 * Wraps the chosen sticker index in a CommandPacket carrying the image, with priority and
	 * channel both one line height, which is the same setup loadDraft gives restored commands. It
	 * is inserted without an immediate refresh.
	 */
	@Override
	public final void setItem(BitmapHolder image, int codeIdx, boolean refresh){


		final CommandPacket command = new CommandPacket(codeIdx);
		command.attachment = image;
		command.priority = ChatLayout.lineHeight;
		command.channel = ChatLayout.lineHeight;

		inputView.insertEmoticon(command,false);

	}

	/**
	 * Copies the chosen frame's name, file, image cursor and size hints into a FileElement and
	 * inserts it without refresh.
	 */
	@Override
	public final void setPage(FrameInfo page, boolean refresh){


		FileElement fileType = new FileElement();
		fileType.title = page.name;
		fileType.file = page.file;
		fileType.header = new FrameCursor(page.image);
		fileType.widthHint = page.width;
		fileType.heightHint = page.height;
		inputView.insertFileElement(fileType,false);
	}

	/**
	 * Restores a draft from TT365.dirExtra/<draftId>/<index>/, using the files <index>.ct and
	 * <index>.etag. It runs only for modes other than 3 and 4 and needs index != -1, both
	 * directories, both files, and an .etag of at least 12 bytes. If any of these is missing, only
	 * the three key fields are stored and the composer stays empty.
	 */
	public final void loadDraft(String keyi, long draftId, int index) {
		nameKey = keyi;
		threadId = draftId;
		sourceId = index;
		if(mode != 3 && mode != 4){
			File dir = new File(TT365.dirExtra, ""+draftId);
			if(dir.exists() && index != -1){
				File subDir = new File(dir, ""+index);
				if(subDir.exists()){
					File etxt = new File(subDir, index+".ct");
					if(etxt.exists()){
						File btag = new File(subDir, index+".etag");
						// From the 12-byte header, a long is read at offset 2 and a short at
						// offset 10. If the read fails, both stay 0 and loading still goes on.
						if(btag.exists() && btag.length() >= 12){
							long crc32 = 0;
							short tagCount = 0;
							FileInputStream is = null;
							try {
								is = new FileInputStream(btag);
								byte[] dat = new byte[12];
								is.read(dat);
								crc32 = ByteCodec.decodeLong(dat, 2);
								tagCount = ByteCodec.decodeShort(dat, 10);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							FileUtil.syncAndClose(is);

							// Holds the header values, the raw block bytes and the picture list;
							// only data and pictureList are used below.
							PictureStore extra = new PictureStore();
							extra.index = index;
							extra.crc = crc32;
							extra.tagCount = tagCount;

							is = null;
							try {
								is = new FileInputStream(etxt);
								// The whole block file is read into an array sized by its length,
								// in a single read call.
								extra.data = new byte[(int) etxt.length()];
								is.read(extra.data);
							} catch (Throwable e) {

								e.printStackTrace();
							}
							FileUtil.syncAndClose(is);

							// The grid is given this same list object, so later adds and deletes
							// in the grid change extra.pictureList too.
							extra.pictureList = PictureStore.loadPictures(draftId, extra.index);
							if(imageGrid != null){
								imageGrid.items = extra.pictureList;
							}


							try {

								// The input gets the composer's whole bounds before anything is
								// inserted into it.
								inputView.setBounds(bounds.left, bounds.top, bounds.width, bounds.height);

								int idx = 0;
								int len = 0;
								byte[] temp = null;

								// block count followed by length-prefixed serialized blocks
								len = ByteCodec.decodeShort(extra.data, idx);
								idx += 2;

								final ArrayList<MessageBlock> plist = new ArrayList<MessageBlock>();

								// All blocks are parsed before any is inserted, so a short or
								// corrupt file throws into the catch below with the input still
								// empty.
								for(int pi = 0; pi < len; pi ++){

									int q = ByteCodec.decodeShort(extra.data, idx);
									idx += 2;

									temp = new byte[q];
									System.arraycopy(extra.data, idx, temp, 0, q);
									idx += q;
									MessageBlock e = MessageBlock.parse(temp);

									plist.add(e);
								}

								// Second pass maps each block kind to an input element; kinds not
								// listed here are skipped.
								for(int k = 0; k < plist.size(); k ++){
									MessageBlock el = plist.get(k);
									if(el.kind == MessageBlock.TYPE_PROFILE){
										ProfilePacket pro = (ProfilePacket) el;
										inputView.appendText(pro.nickname, pro.profile, false);
									}else if(el.kind == MessageBlock.TYPE_LINK){
										// Links and contacts are wrapped in item views and
										// measured, so their bounds are set before they are
										// inserted.
										LinkPacket mess = (LinkPacket) el;

										LinkItem ev = new LinkItem(mess, inputView, ownerId);


										ev.bounds = ev.measure();

										inputView.insertElement(ev,false);
									}else if(el.kind == MessageBlock.TYPE_CONTACT){
										ContactPacket cp = (ContactPacket) el;
										CallItem sp = new CallItem(cp, inputView, ownerId);


										sp.bounds = sp.measure();



										inputView.insertElement(sp,false);

									}else if(el.kind == MessageBlock.TYPE_COMMAND){
										CommandPacket comd = (CommandPacket) el;


										// The shared emoticon image is loaded the first time it is
										// needed and reused after that.
										if(ChatManager.emoticonImage == null){
											ChatManager.loadEmoticonImage();
										}
										comd.attachment = ChatManager.emoticonImage;
										comd.priority = ChatLayout.lineHeight;
										comd.channel = ChatLayout.lineHeight;

										inputView.insertEmoticon(comd,false);
									}
								}



							} catch (Throwable e) {

								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scroller callback that moves the icon strip by pkt.width and clamps the result. Example:
	 * bounds.width 480, contentWidth 800, scrollX -300, pkt.width -100 gives off -400. Because
	 * 480+400 = 880 > 800, off becomes 480-800 = -320, and scrollX is set to -320.
	 */
	@Override
	public final void onItemAction(Layout pkt, int touchPressed) {
		// Acts only when the strip overflows or is already scrolled; a step of width 0 changes
		// nothing.
		if(contentWidth > bounds.width || scrollX != 0){
			if(pkt.width != 0){

				int off = scrollX;
				off += pkt.width;
				if(bounds.width - off > contentWidth){
					off = bounds.width - contentWidth;
				}
				if(off > 0){
					off = 0;
				}
				if(scrollX != off){
					scrollX = off;
					Canvas canvas = null;
					try {
						// Redraws only once the frame counter has reached either threshold. If
						// stage is below 3 it calls isReady2 and returns without drawing, but
						// scrollX has already changed, so the next draw uses the new offset.
						if(TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames|| TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)){
							if(TT365.surfaceView.stage < 3){
								TT365.surfaceView.isReady2();
								return;
							}


							// Only the composer's rectangle is locked, and the whole composer is
							// drawn into it; errors from unlocking are ignored.
							canvas = TT365.surfaceView.holder.lockCanvas(
									new Rect(
											bounds.left, 
											bounds.top, 
											bounds.left + bounds.width, 
											bounds.top + bounds.height));
							
							if(canvas != null){

								draw(canvas);
								try {
									TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
								} catch (Throwable e) {
								}
							}
						}

					} catch (Throwable e) {

					}
				}
			}
		}
	}

	/**
	 * Presses go to the first layer that claims them in this order: sticker bar, shown size list,
	 * shown font list, style bar, button panel, input, picture grid, icon strip. A press outside
	 * an open sticker bar only closes it.
	 */
	public final void onPointerPressed(int x, int y) {
		dragging = false;
		if(popup != null){
			if(popup.bounds.containsPoint(x, y)){
				popup.onPress(x, y);
			}else{
				popup.close();

				popup = null;
				parent.pause();
			}
		}else if(sizeDialog != null && sizeDialog.dragging && sizeDialog.bounds.containsPoint(x, y)){
			sizeDialog.onTouchDown(x, y);
		}else if(fontDialog != null && fontDialog.dragging && fontDialog.bounds.containsPoint(x, y)){
			
			fontDialog.onTouchDown(x, y);
			
			if(sizeDialog != null && sizeDialog.dragging){
				sizeDialog.redraw();
			}
		}else if(fontPanel != null && fontPanel.bounds.containsPoint(x, y)){
			fontPanel.onPress(x, y);
		}else if(midPanel.bounds.containsPoint(x, y)){




			KeyboardPanel btnPanel = midPanel;
			try {

				int i=0;
				btnPanel.dirty = true;






				System.out.println("MidButPanel2 pointerPressed!");


				// The first bar button under the finger is marked pressed and redrawn; the loop
				// stops there.
				for(i=0; i<btnPanel.buttons.length; i++){
					if(btnPanel.buttons[i].contains(x, y)){
						btnPanel.pressed[i] = true;
						btnPanel.drawOnScreen();
						System.out.println("btnpresseds["+i+"]=true");
						break;
					}
				}

				// When i has run past the end, no bar button was hit. The submit or close button
				// is then marked disabled as its pressed look, and the release branch checks that
				// flag.
				if((i >= btnPanel.buttons.length)){
					if(btnPanel.submitButton.containsPoint(x, y)){
						btnPanel.submitButton.disabled = true;
						btnPanel.submitButton.drawToSurface();
						return;
					}
					if(btnPanel.closeButton.containsPoint(x, y)){
						btnPanel.closeButton.disabled = true;


						btnPanel.closeButton.drawToSurface();
						return;
					}
				}

			} catch (Throwable e) {

				e.printStackTrace();
			}
		}else if(inputView.bounds.containsPoint(x, y)){

			boolean pause = false;

			if(fontDialog != null && fontDialog.dragging){
				fontDialog.dragging = false;
				pause = true;
			}
			if(sizeDialog != null && sizeDialog.dragging){
				sizeDialog.dragging = false;
				pause = true;
			}


			if(fontPanel != null){
				fontPanel = null;
				pause = true;
			}

			if(pause){
				inputView.invalidateView();
			}else{				
				if(TT365.surfaceView == HtmlEdit.editView){ // the box's typing comes here and the box opens, as with the 键盘 button
					HtmlEdit.listener = inputView;
				}else{
					TT365.inputEditor = inputView;
				}
				TT365.surfaceView.postEvent("TT_ChatInputE", "Y"+InputIds.chatInput);
				TT365.surfaceView.release();
				inputView.onTouchDown(x, y);
			}
		}else if(imageGrid != null && imageGrid.bounds.containsPoint(x, y)){
			PicEditView thiz = imageGrid;
			thiz.scrolling = true;
			thiz.downX = x;
			thiz.downY = y;
			
			int top = thiz.bounds.top + (thiz.bounds.height - thiz.cellSize)/2;
			
			if(y >= top && y < top + thiz.cellSize){
				int cellIndex = (x - thiz.bounds.left - thiz.gap - thiz.scrollX) / (thiz.cellSize + thiz.gap);
				int left = thiz.bounds.left + thiz.gap + thiz.scrollX + (thiz.cellSize + thiz.gap)*cellIndex;
				if(x >= left && x < left + thiz.cellSize){
					// the lower right corner of a cell is the delete area
					if(x > left + thiz.cellSize - thiz.delIcon.thumbWidth*2 && y > top + thiz.cellSize - thiz.delIcon.thumbWidth*2){
						thiz.selectedIndex = cellIndex;
					}else{					
						thiz.dragIndex = cellIndex;
					}
					thiz.refresh();
				}
			}

			
			
			
			// Every press in the grid starts a scroller session, but the drag is armed only when
			// the pictures overflow or are already scrolled.
			thiz.invalid = TT365.scroller.beginSession(thiz);

			if(thiz.contentWidth > thiz.bounds.width || thiz.scrollX != 0){
				thiz.dragging = true;
	
				TT365.scroller.setAxis(1);
				thiz.lastTick = System.currentTimeMillis();
				Layout pkt = new Layout();
				pkt.flags = (byte) 0;
				pkt.left = x;
				pkt.top = y;
				pkt.index = 0;
				TT365.scroller.addPoint(pkt);
			}
		}else if(mode == 4 && TTBrowser.saveMode == 0 && (contentWidth > bounds.width || scrollX != 0) 
				&& y > bounds.top + ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight/2
				&& y < bounds.top + ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight/2 + ChatLayout.lineHeight*3){
			pressX = x;
			pressY = y;
			pressStarted = TT365.scroller.beginSession(this);
			dragging = true;
			
			TT365.scroller.setAxis(1);
			pressTime = System.currentTimeMillis();
			Layout pkt = new Layout();
			pkt.flags = (byte) 0;
			pkt.left = x;
			pkt.top = y;
			pkt.index = 0;
			TT365.scroller.addPoint(pkt);
		}
	}

	/**
	 * Only a real change in bounds is applied. The input gets the full bounds here, and the next
	 * draw narrows them.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		if(bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h){
			bounds.left = x;
			bounds.top = y;
			bounds.width = w;
			bounds.height = h;
			inputView.setBounds(bounds.left, bounds.top, bounds.width, bounds.height);
		}
	}

	/**
	 * Uses the same layer order as a press, but each layer needs its pressed or touching state, so
	 * a move only reaches the layer the press started.
	 */
	public final void onPointerMoved(int x, int y) {
		if(popup != null && popup.pressed){
			popup.onDrag(x, y);
		}else if(sizeDialog != null && sizeDialog.dragging && sizeDialog.touching){
			sizeDialog.onDrag(x, y);
		}else if(fontDialog != null && fontDialog.dragging && fontDialog.touching){
			fontDialog.onDrag(x, y);
		}else if(inputView != null && inputView.touchActive){
			inputView.onTouchMove(x, y);
		}else if(imageGrid != null && imageGrid.scrolling){
			PicEditView thiz = imageGrid;
			// Until the finger moves one line height sideways nothing happens. After that, hidden
			// marks the gesture as a scroll and cancels both armed cell actions, so the release
			// neither deletes nor opens a cell.
			if (thiz.dragging) {				
				if(!thiz.hidden){
					int ux = x > thiz.downX ? x - thiz.downX : thiz.downX - x;
					if(ux < ChatLayout.lineHeight){
						return;
					}
					
					thiz.hidden = true;
					thiz.selectedIndex = -1;
					thiz.dragIndex = -1;
				}
				
				thiz.downX = x;
				thiz.downY = y;

				Layout pkt = new Layout();
				// Scroller points use flag 0 for press, 1 for move and 2 for release; index holds
				// the elapsed milliseconds.
				pkt.flags = (byte) 1;
				pkt.left = x;
				pkt.top = y;
				pkt.index = (int) (System.currentTimeMillis() - thiz.lastTick);
				TT365.scroller.addPoint(pkt);



				thiz.invalid = false;
			}
		}else if(dragging){
			if(!dragMoved){
				int ux = x > pressX ? x - pressX : pressX - x;
				if(ux < ChatLayout.lineHeight){
					return;
				}
				dragMoved = true;
			}

			pressX = x;
			pressY = y;


			Layout pkt = new Layout();
			pkt.flags = (byte) 1;
			pkt.left = x;
			pkt.top = y;
			pkt.index = (int) (System.currentTimeMillis() - pressTime);
			TT365.scroller.addPoint(pkt);
			// Cleared on the first real move, so the session is no longer treated as just begun.
			pressStarted = false;
		}
	}

	/**
	 * Mirrors the press order. Each branch clears the state its press set, so the next gesture
	 * starts clean.
	 */
	public final void onPointerReleased(int x, int y) {
		if(popup != null && popup.pressed){
			popup.onRelease(x, y);
		}else if(sizeDialog != null && sizeDialog.dragging && sizeDialog.touching){
			sizeDialog.onRelease(x, y);
		}else if(fontDialog != null && fontDialog.dragging && fontDialog.touching){
			fontDialog.onRelease(x, y);
			
			if(sizeDialog != null && sizeDialog.dragging){
				sizeDialog.redraw();
			}
		}else if(fontPanel != null && fontPanel.pressed){
			fontPanel.onRelease(x, y);
		}else if(midPanel.dirty){




			KeyboardPanel btnPanel = midPanel;
			try {

				btnPanel.dirty = false;
				System.out.println("MidButPanel2 pointerReleased!");

				// The button's pressed look is cleared whether or not the finger is still on it,
				// but publish runs only if the release is inside submit. The return keeps the bar
				// buttons from being checked.
				if(btnPanel.submitButton.disabled){
					btnPanel.submitButton.disabled = false;
					btnPanel.submitButton.drawToSurface();

					if(btnPanel.submitButton.containsPoint(x, y)){
						btnPanel.owner.publish();
					}
					return;
				}
				if(btnPanel.closeButton.disabled){
					btnPanel.closeButton.disabled = false;
					btnPanel.closeButton.drawToSurface();

					if(btnPanel.closeButton.containsPoint(x, y)){
						// On the main view with countAo above 0, the surface is paused and the
						// hide-input event is posted before the parent resets.
						if(TT365.surfaceView == TT365.mainView && TT365.countAo > 0){
							TT365.surfaceView.pause2();
							TT365.surfaceView.postEvent("TT_ChatInputE", "N");
						}

						btnPanel.owner.parent.reset();
					}
					return;
				}
				// Only the first pressed button is handled. It is redrawn unpressed, and its
				// action runs only if the release is still within it.
				for(int i=0; i<btnPanel.buttons.length; i++){
					if(btnPanel.pressed[i]){
						System.out.println("btnpresseds["+i+"]=true");
					}else{
						continue;
					}
					btnPanel.pressed[i] = false;
					btnPanel.drawOnScreen();
					if(btnPanel.buttons[i].contains(x, y)){
						System.out.println("include, i="+i);
						if(i == 0){

							// Button 0 pauses the surface if it is playing. Otherwise it makes
							// this input the typing target for whichever view is current and posts
							// the show-input event.
							if(TT365.surfaceView.playing){
								TT365.surfaceView.pause2();
							}else{								
								if(TT365.surfaceView == TT365.mainView){
									TT365.objectEc = btnPanel.owner.inputView;
									TT365.inputEditor = btnPanel.owner.inputView; // where the box's typing goes
								}else if(TT365.surfaceView == HtmlEdit.editView){
									HtmlEdit.listener = btnPanel.owner.inputView;
								}
								TT365.surfaceView.postEvent("TT_ChatInputE", "Y"+InputIds.chatInput);
								TT365.surfaceView.release();
							}
						}else if(i == 1){
							// Button 1 opens the sticker bar only when none is open.
							if(btnPanel.owner.popup != null){
								break;
							}

							if(TT365.surfaceView.playing){
								TT365.surfaceView.pause2();
							}
							
							btnPanel.owner.popup = new TabBar(btnPanel.owner, false, btnPanel.mode);
							// The bar is anchored to the composer's bottom edge. Example: input
							// height 400 gives 100+110 = 210, under the cap of 300, so 210. Input
							// height 160 gives 150, over the cap of 120, so 120.
							int boxHei = btnPanel.owner.inputView.bounds.height / 4 + 110;
							if(boxHei > btnPanel.owner.inputView.bounds.height * 3 / 4){
								boxHei = btnPanel.owner.inputView.bounds.height * 3 / 4;
							}
							btnPanel.owner.popup.setBounds(btnPanel.owner.bounds.left, 
									btnPanel.owner.bounds.top + 
									btnPanel.owner.bounds.height - boxHei, 
									btnPanel.owner.bounds.width, boxHei);
							btnPanel.owner.popup.refresh();
						}else if(i == 2){
							System.out.println("here! par.fontButPanel="+btnPanel.owner.fontPanel);
							// Button 2 toggles the style bar. Closing it also hides both lists,
							// since they hang below it. Draw places a newly opened bar at the
							// input's top on every frame.
							if(btnPanel.owner.fontPanel != null){
								btnPanel.owner.fontPanel = null;
								
								if(btnPanel.owner.fontDialog != null && btnPanel.owner.fontDialog.dragging){
									btnPanel.owner.fontDialog.dragging = false;
								}
								if(btnPanel.owner.sizeDialog != null && btnPanel.owner.sizeDialog.dragging){
									btnPanel.owner.sizeDialog.dragging = false;
								}
								
								btnPanel.owner.inputView.invalidateView();
							}else{

								btnPanel.owner.fontPanel = new StyleBar(btnPanel.owner, btnPanel.mode);
								btnPanel.owner.fontPanel.setBounds(
										btnPanel.owner.inputView.bounds.left, 
										btnPanel.owner.inputView.bounds.top, 
										btnPanel.owner.inputView.bounds.width, 
										btnPanel.owner.fontButtonHeight);
								btnPanel.owner.fontPanel.redraw();

								System.out.println("so, par.fontButPanel.paint, par.fbutH="+btnPanel.owner.fontButtonHeight+", par.sayingJTP.dim.x="+btnPanel.owner.inputView.bounds.left+", par.sayingJTP.dim.y="+btnPanel.owner.inputView.bounds.top+", par.sayingJTP.dim.w="+btnPanel.owner.inputView.bounds.width);
							}
						}
					}
					break;
				}
			} catch (Throwable e) {

				e.printStackTrace();
			}
		}else if(inputView.touchActive){
			inputView.onTouchUp(x, y);
		}else if(imageGrid != null && imageGrid.scrolling){
			PicEditView thiz = imageGrid;

			thiz.scrolling = false;
			try {
				if(thiz.dragging && thiz.hidden){
					thiz.dragging = false;
					thiz.hidden = false;
					
					Layout pkt = new Layout();
					pkt.flags = (byte) 2;
					pkt.left = x;
					pkt.top = y;
					pkt.index = (int) (System.currentTimeMillis() - thiz.lastTick);
					TT365.scroller.addPoint(pkt);
				}else{
					thiz.dragging = false;
					thiz.hidden = false;

					int zoomIndex = thiz.selectedIndex;
					int pressIndex = thiz.dragIndex;
					thiz.selectedIndex = -1;
					thiz.dragIndex = -1;
					int top = 0;
					// A picture is deleted only if the release lands in the delete square of the
					// same cell and that index is inside the list; the grid is refreshed either
					// way.
					if(zoomIndex != -1){

						top = thiz.bounds.top + (thiz.bounds.height - thiz.cellSize)/2;
						
						int cellIndex = -1;
						if(y >= top && y < top + thiz.cellSize){
							int col = (x - thiz.bounds.left - thiz.gap - thiz.scrollX) / (thiz.cellSize + thiz.gap);
							int left = thiz.bounds.left + thiz.gap + thiz.scrollX + (thiz.cellSize + thiz.gap)*col;
							if(x > left + thiz.cellSize - thiz.delIcon.thumbWidth*2 && x < left + thiz.cellSize && y > top + thiz.cellSize - thiz.delIcon.thumbWidth*2){
								cellIndex = col;
							}
						}
						if(zoomIndex == cellIndex){
							if(cellIndex < thiz.items.size()){
								thiz.items.remove(zoomIndex);
							}
						}
						thiz.refresh();
					}else if(pressIndex != -1){

						top = thiz.bounds.top + (thiz.bounds.height - thiz.cellSize)/2;

						int cellIndex = -1;
						if(y >= top && y < top + thiz.cellSize){
							cellIndex = (x - thiz.bounds.left - thiz.gap - thiz.scrollX) / (thiz.cellSize + thiz.gap);
							int left = thiz.bounds.left + thiz.gap + thiz.scrollX + (thiz.cellSize + thiz.gap)*cellIndex;
							if(x < left || x >= left + thiz.cellSize){
								cellIndex = -1;
							}
						}

						// Opening needs the release to land in the same cell. Index itemCount is
						// the add cell: it opens the picker or, at maxItems, shows the limit
						// dialog. A lower index previews that picture's source file.
						if(pressIndex == cellIndex){
							// the cell after the last picture adds a new one
							if(pressIndex == thiz.itemCount){
								if(thiz.itemCount >= thiz.maxItems){
									thiz.refresh();
									TT365.mainView.showDialog("一条微博最多只能有"+thiz.maxItems+"张图片。您不能再增加图片了！",0,null);
								}else{
									thiz.host.imagePicker = new EditorWidget(thiz.host);
									TT365View.setOverlay(thiz.host.imagePicker, true);

								}
							}else if(pressIndex < thiz.itemCount){
								ImagePacket img = (ImagePacket)thiz.items.get(pressIndex);
								ImagePreview dlg = new ImagePreview();
								dlg.load(img.sourceFile);
								TT365View.setOverlay(dlg, true);
							}
						}else{
							thiz.refresh();
						}
					}
				}
			} catch (Throwable e) {

				e.printStackTrace();
			}
		}else if(dragging && dragMoved){
			dragging = false;
			dragMoved = false;
			
			Layout pkt = new Layout();
			pkt.flags = (byte) 2;
			pkt.left = x;
			pkt.top = y;
			pkt.index = (int) (System.currentTimeMillis() - pressTime);
			TT365.scroller.addPoint(pkt);
		}else{
			dragging = false;
			dragMoved = false;
		}
	}

	/**
	 * Applies the shared chat font to the input. It repaints only if applyStyle returned true and
	 * refresh was asked, redraws the style bar in every case, and returns the apply result.
	 */
	@Override
	public final boolean confirm(boolean refresh) {
		boolean valid =  inputView.applyStyle(TT365.chatFont);
		if(valid && refresh){
			inputView.invalidateView();
		}
		if(fontPanel != null){
			fontPanel.redraw();
		}
		return valid;
	}


	@Override
	public final void onItemClick(int sgi, String string, Object event) {
		try {
			if(event == fontDialog){
				TT365.chatFont.fontName = string;
				FontTable.clampFont(TT365.chatFont);
				ChatFontStore.saveChatFont();
				fontDialog.dragging = false;

				confirm(true);
			}else if(event == sizeDialog){
				int fontSize = Integer.parseInt(string);
				TT365.chatFont.fontSize = fontSize;
				FontTable.clampFont(TT365.chatFont);
				ChatFontStore.saveChatFont();

				sizeDialog.dragging = false;
				
				confirm(true);
			}
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	/**
	 * Tells draw to compute the bar heights from ChatLayout metrics on its first run.
	 */
	public boolean firstPaint = true;
	// Synchronized with destroy: a redraw from another thread (a chat's, an upload's) finds the composer whole or freed.
	public final synchronized void draw(Canvas canvas) {
		try {
			
			
		if(firstPaint){
			firstPaint = false;

			toolbarHeight = ChatLayout.lineHeightBelow1 + 6;
			buttonBarHeight = ChatLayout.lineHeight + ChatLayout.lineHeight/2 + 4;
			if(mode == 4){
				// The mode-4 toolbar holds the label line, the two-line icon row with padding, and
				// the second label.
				toolbarHeight = ChatLayout.lineHeightBelow1*2 + ChatLayout.lineHeight*2 + ChatLayout.lineHeight/2*3 + ChatLayout.lineHeight;
				buttonBarHeight = ChatLayout.lineHeight*2;
			}
			
			fontButtonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2+4;
		}

		// Replaces any clip left on the canvas, such as a locked sub-rectangle, with the whole
		// screen.
		canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE); 
		
		ChatLayout.getSizePaint();
		Paint paint = ChatLayout.getPaintBelow1();
		int top = bounds.top;
		if(mode == 1 || mode == 2 || mode == 4){
			paint.setARGB(255, 0, 0, 164);

			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + toolbarHeight, paint);
			
			paint.setARGB(255, 255, 255, 255);


			int left = bounds.left + 5;
			if(mode == 1 || mode == 2){
				
				int y = bounds.top + (toolbarHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1;
				
				canvas.drawText(title, left, y, paint);
			}else{
				
				int y = bounds.top + ChatLayout.lineHeight/2 + ChatLayout.ascentBelow1;
				canvas.drawText("分享链接给：", left, y, paint);
				
				
				int len = ChatLayout.lineHeight*2;

				BitmapHolder icon = null;
				int space = ChatLayout.lineHeight/2;
				int iconLeft = bounds.left + space;
				y = bounds.top + ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight/2 + ChatLayout.lineHeight/2;
				FrameCursor fp = null;
				
				// Save mode 1 draws the single current node. Any other mode draws one icon per
				// page item, shifted by scrollX. Example: line height 20 gives len 40 and space
				// 10, so 5 items give contentWidth 10 + 50*5 = 260.
				if(TTBrowser.saveMode == 1){
					icon = TT365.currentNode;
					
					icon.drawable.setBounds(iconLeft, y, iconLeft+len, y+len);
					icon.drawable.draw(canvas);
				}else{
					contentWidth = space + (space+len)*TTBrowser.pageItems.length;
					iconLeft = bounds.left + space + scrollX;
					for(int i=0; i<TTBrowser.pageItems.length; i++){

						fp = TreeNode.pickImage(TTBrowser.pageItems[i]);
						if(FrameCursor.isEmpty(fp)){
							icon = null;
						}else{
							icon = fp.currentFrame();
						}
						// An item with no usable frame gets a stock icon chosen by nodeType 2 or
						// any other value.
						if(icon == null){
							if(TTBrowser.pageItems[i].nodeType == 2){
								icon = TT365.getQicon150();
							}else{
								icon = TT365.getDicon150();
							}
						}


						icon.drawable.setBounds(iconLeft, y, iconLeft+len, y+len);
						icon.drawable.draw(canvas);
						
						iconLeft += space + len;
					}
				}
				y = bounds.top + ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight/2 + ChatLayout.lineHeight/2 + ChatLayout.lineHeight*2 + ChatLayout.lineHeight/2 + ChatLayout.ascentBelow1;
				canvas.drawText("您想说点什么？", left, y, paint);
			}

			top = bounds.top + toolbarHeight;
		}


		KeyboardPanel panel = midPanel;
		if (panel == null) // destroyed (closed) while a chat's redraw still reached the editor's view
			return;
		int dx = bounds.left;
		int dy = top;
		int dw = bounds.width;
		int dh = buttonBarHeight;

		// The panel's bounds are copied only when they change; the pointer handlers test against
		// them.
		if(panel.bounds.left != dx || panel.bounds.top != dy || 
				panel.bounds.width != dw|| panel.bounds.height != dh){
			

			panel.bounds.left = dx;
			panel.bounds.top = dy;
			panel.bounds.width = dw;
			panel.bounds.height = dh;



		}


		midPanel.drawToCanvas(canvas);


		top += buttonBarHeight;

		// top is not advanced past the style bar, so it is drawn over the upper part of the input.
		if(fontPanel != null){
			fontPanel.setBounds(
					bounds.left, top, 
					bounds.width, fontButtonHeight);

			fontPanel.drawPanel(canvas);
		}

		int hi = bounds.height;
		if(mode == 1 || mode == 2 || mode == 4){
			hi = bounds.height - toolbarHeight - buttonBarHeight;
		}else{
			hi -= buttonBarHeight;
		}



		if(mode == 1 || mode == 2 || mode == 4){
			hi -= ChatLayout.lineHeight*7;
		}
		if(hi < ChatLayout.lineHeight){
			hi = ChatLayout.lineHeight;
		}

		inputView.setBounds(bounds.left, top, bounds.width, hi);


		inputView.draw(canvas);

		top += hi;


		// The grid gets everything from the input's bottom to the composer's bottom.
		if(mode == 1 || mode == 2){
			if(imageGrid != null){

				int x = bounds.left;
				int y = top;
				int w = bounds.width;
				int h = bounds.top + bounds.height - top;

				if(imageGrid.bounds.left != x || imageGrid.bounds.top != y || 
						imageGrid.bounds.width != w || imageGrid.bounds.height != h){


					imageGrid.bounds.left = x;
					imageGrid.bounds.top = y;
					imageGrid.bounds.width = w;
					imageGrid.bounds.height = h;
				}

				imageGrid.draw(canvas);
			}
		}else if(mode == 4){

			paint.setARGB(255, 224, 224, 224);
			canvas.drawRect(bounds.left, top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
			
			if(linkPanel != null){
				// The link panel is four line heights plus two quarter-lines tall, centred in the
				// remaining space and inset one line height on each side.
				int hs = (ChatLayout.lineHeight*4 + ChatLayout.lineHeight/4*2);
				int y = top + (bounds.top + bounds.height - top - hs)/2;
				
				linkPanel.setBounds(bounds.left + ChatLayout.lineHeight, y, bounds.width - 2*ChatLayout.lineHeight, hs);
				linkPanel.draw(canvas);
			}
		}

		// Lists and the sticker bar are painted last so they cover the panels below them.
		if(fontDialog != null && fontDialog.dragging){
			fontDialog.draw(canvas);
		}
		if(sizeDialog != null && sizeDialog.dragging){
			sizeDialog.draw(canvas);
		}

		if(popup != null){
			
			popup.draw(canvas);
		}
		
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * Empty; nothing here needs the callback.
	 */
	@Override
	public final void layoutTopBox(){

	}

	/**
	 * Marks the composer closed and releases each panel in its own try, so one failure does not
	 * stop the rest. The grid's icons are recycled and each picture's media is released before the
	 * fields are nulled. Because this takes the same lock as draw, a redraw on another thread
	 * never sees the composer half torn down.
	 */
	public final synchronized void destroy(){
		closed = true;

		if(fontPanel != null){
			fontPanel = null;
		}
		if(midPanel != null){
			try {
				midPanel.closePending = true;
			} catch (Throwable e) {

			}
			midPanel = null;
		}
		if(imageGrid != null){

			try {
				PicEditView grid = imageGrid;
				BitmapHolder.recycle(grid.addIcon);
				grid.addIcon = null;
				BitmapHolder.recycle(grid.delIcon);
				grid.delIcon = null;
				BitmapHolder.recycle(grid.zoomIcon);
				grid.zoomIcon = null;
				if(grid.items != null){
					for(int i = 0; i < grid.items.size(); i++){
						try {
							ImagePacket img = (ImagePacket) grid.items.get(i);
							if(img != null){
								FrameCursor.release(img.mediaInfo);
							}
						} catch (Throwable e) {

						}
					}
				}
			} catch (Throwable e) {

			}
			imageGrid = null;
		}
		if(inputView != null){
			try {
				inputView.onHide();
				inputView.close();
			} catch (Throwable e) {

			}
			inputView = null;
		}

		if(popup != null){
			try {
				popup.dispose();
			} catch (Throwable e) {

			}
			popup = null;
		}

		if(imagePicker != null){
			try {
				imagePicker.clear();
			} catch (Throwable e) {

			}
			imagePicker = null;
		}
	}

	/**
	 * Empty; this composer shows no such popup.
	 */
	@Override
	public final void showPopup(String con, int iconIndex, int targetId, int x, int y, boolean dark) {

	}

	/**
	 * Drops the sticker bar without disposing it or pausing the parent.
	 */
	public final void release2() {
		popup = null;
	}

	/**
	 * Ready only while the parent is ready and destroy has not run.
	 */
	public final boolean isReady() {

		return (parent.isReady() && !closed);
	}

	/**
	 * Builds or refreshes the font list and checks the entry that matches the current font; if
	 * none matches, none is checked. It needs fontPanel, because the list is placed under the
	 * style bar's first button.
	 */
	@Override
	public final void onBack() {
		
		if(fontDialog == null){
			fontDialog = new ScrollableList(0, ChatLayout.lineHeight, ownerId);
			fontDialog.enabled = true;
			
			String[] itemNames = new String[]{"sans", "serif", "monospace"};
			fontDialog.labels = itemNames;					

			boolean[] chks = new boolean[3];
			for(int i=0; i<itemNames.length; i++){
				if(itemNames[i].equals(TT365.chatFont.fontName)){
					chks[i] = true;
					break;
				}
			}
			fontDialog.checked = chks;

			fontDialog.listener = this;
		}else{
			for(int i=0; i<fontDialog.checked.length; i++){
				fontDialog.checked[i] = false;
			}
			for(int i=0; i<fontDialog.labels.length; i++){
				if(fontDialog.labels[i].equals(TT365.chatFont.fontName)){
					fontDialog.checked[i] = true;
					break;
				}
			}
		}
		
		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		fontDialog.setRowHeight(rowHeight);

		int listHeight = rowHeight * fontDialog.labels.length + 5;
		int tp = fontPanel.bounds.top + fontPanel.bounds.height;
		// Here left holds the width and x holds the x position. The width is at least the
		// button's and grows to fit the widest label plus padding.
		int left = fontPanel.buttons[0].width;
		int x = fontPanel.buttons[0].left;
		Paint paint = ChatLayout.getPaintBelow1();
		for(int i=0; i<fontDialog.labels.length; i++){
			int labelWidth = 20 + ChatLayout.lineHeight + ChatLayout.lineHeightBelow1 * 4 / 5 + (int)paint.measureText(fontDialog.labels[i]);

			if(left < labelWidth){
				left = labelWidth;
			}
		}
		// If the list would reach past the input's bottom, its height is cut so it ends exactly
		// there.
		int height =  tp + listHeight > inputView.bounds.top + inputView.bounds.height ? inputView.bounds.top + inputView.bounds.height - tp : listHeight;
		fontDialog.setBounds(x, tp, 
				left, height);
		
		fontDialog.dragging = true;
		fontDialog.redraw();
	}

	/**
	 * Builds or refreshes the size list, with 39 labels where the label for size s sits at index
	 * s-12. Example: size 16 is checked at index 4. A size outside 12 to 50 leaves nothing
	 * checked. The list hangs under the style bar's second button.
	 */
	@Override
	public final void onClose() {
		if(sizeDialog == null){
			sizeDialog = new ScrollableList(0, ChatLayout.lineHeight, ownerId);
			sizeDialog.enabled = true;
			// font sizes 12 to 50
			String[] itemNames = new String[50-11];
			for(int i=12; i<=50; i++){
				itemNames[i-12] = ""+i;
			}
			sizeDialog.labels = itemNames;

			boolean[] chks = new boolean[itemNames.length];
			for(int i=12; i<=50; i++){
				if(TT365.chatFont.fontSize == i){
					chks[i-12] = true;
				}else{
					chks[i-12] = false;
				}
			}
			sizeDialog.checked = chks;
			sizeDialog.listener = this;
		}else{
			for(int i=0; i<sizeDialog.checked.length; i++){
				sizeDialog.checked[i] = false;
			}
			for(int i=12; i<=50; i++){
				if(TT365.chatFont.fontSize == i){
					sizeDialog.checked[i-12] = true;
					break;
				}
			}
		}
		
		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		sizeDialog.setRowHeight(rowHeight);

		int listHeight = rowHeight * sizeDialog.labels.length + 5;
		int tp = fontPanel.bounds.top + fontPanel.bounds.height;
		int left = fontPanel.buttons[1].width;
		int x = fontPanel.buttons[1].left;
		Paint paint = ChatLayout.getPaintBelow1();
		for(int i=0; i<sizeDialog.labels.length; i++){
			int labelWidth = 20 + ChatLayout.lineHeight + ChatLayout.lineHeightBelow1 * 4 / 5 + (int)paint.measureText(sizeDialog.labels[i]);

			if(left < labelWidth){
				left = labelWidth;
			}
		}
		int height =  tp + listHeight > inputView.bounds.top + inputView.bounds.height ? inputView.bounds.top + inputView.bounds.height - tp : listHeight;
		sizeDialog.setBounds(x, tp, 
				left, height);
		
		sizeDialog.dragging = true;
		sizeDialog.redraw();
	}

	/**
	 * Checks the content, turns input elements into blocks, then sends them to chats directly or
	 * through an UploadTask.
	 */
	public final void publish(){
		try {
			// An empty input is refused with the mode's prompt in modes below 4; mode 4 may go out
			// with only the link.
			if(inputView.elementCount <= 0 && mode < 4){ 
				String prompt = "";
				if(mode == 1){
					prompt = "请输入新帖的内容！";
				}else if(mode == 2){
					prompt = "修改后的帖子内容不能为空！";
				}else if(mode == 3){
					prompt = "评论内容不能为空！";
				}
				TT365.surfaceView.showDialog(prompt, 0, null);
				return;
			}

			// More than 5000 elements are refused.
			if(inputView.elementCount > 5000){ 

				TT365.surfaceView.showDialog("内容文字长度超过了5000字，太长，不能发表！",0,null);
				return;
			}


			TT365.surfaceView.pause2();

			final ArrayList<MessageBlock> li = new ArrayList<MessageBlock>();


			// The walk runs under the input's element lock, so the elements cannot change while
			// blocks are built.
			synchronized (inputView.elementLock) {
				int ci = 0;
				while(ci < inputView.elementCount){

					if(inputView.elements[ci].kind == Tokens.CODE_0){
						Cell c = (Cell)inputView.elements[ci];
						// extend the run while the following cells share the same style
						int endIdx;
						for(endIdx = ci; endIdx + 1 < inputView.elementCount && inputView.elements[endIdx + 1].kind == Tokens.CODE_0
								&& ((Cell)inputView.elements[endIdx + 1]).index == c.index; endIdx++){
						}

						// Example: cells "ab" in style 0, then "c" in style 1, then an emoticon
						// give three blocks: text "ab", text "c" and the command. Element kinds
						// other than these three are dropped.
						char[] temp = new char[endIdx - ci + 1];
						for(int i=ci; i<= endIdx; i++){
							temp[i - ci] = ((Cell)inputView.elements[i]).symbol;
						}
						String s = new String(temp);
						TextStyle style = inputView.styles[c.index];
						ProfilePacket pro = new ProfilePacket();
						pro.nickname = s;
						pro.profile = style;
						li.add(pro);
						ci = endIdx + 1;
						continue;
					}
					if(inputView.elements[ci].kind == Tokens.CODE_2){
						li.add((CommandPacket) inputView.elements[ci]);
					}else if(inputView.elements[ci].kind == Tokens.CODE_3){
						li.add((FileElement) inputView.elements[ci]);
					}
					ci ++;
				}
			}
			
			// The link message is added after the text, and its bitmap is saved to a file first
			// when present.
			if(mode == 4 && linkPanel != null && linkPanel.message != null){
				li.add(linkPanel.message);
				if(linkPanel.message.image != null && linkPanel.message.image.bitmap != null){
					linkPanel.message.saveImageToFile();
				}
			}
			
			// With saveMode 0, a link share is sent straight to each selected chat without an
			// upload task. Friends go to a chat frame and chat groups (level 2) to a group frame,
			// and other levels are skipped.
			if(mode == 4 && TTBrowser.saveMode == 0){
				try {

					TreeNode[] items = TTBrowser.pageItems;
					if(TTBrowser.pageItems != null){
						
						for(int i=0; i<items.length; i++){

							TreeNode ndi = items[i];
							if(ndi != null){

								System.out.println("i="+i+", ndi.istt="+(int)ndi.level+", ndi.name="+ndi.name+", ndi.ggpid="+ndi.ggPid);

								ChatFrame conver = null;
								if(ndi.nodeType != 2){

									conver = ChatManager.getChatFrame(ndi, 0, true);
								}else if(ndi.level == 2){

									conver = ChatManager.getOrCreateGgFrame(ndi);
								}
								if(conver != null){
									conver.send(li);
								}
							}
						}
					}
					parent.reset();
				} catch (Throwable e) {

					if(e instanceof ImageException){
						HtmlEdit.editView.showDialog("发送失败！原因：您目前已登出。",0,null);
					}else{
						HtmlEdit.editView.showDialog("发送失败！原因：ex="+e.toString(),0,null);
					}
					e.printStackTrace();
				}
				
				return;
			}
			
			// Link shares use task type 9 on the editor view; other modes pass their mode number
			// with the main view.
			UploadTask task = null;
			if(mode == 4){
				task = new UploadTask(9, threadId, HtmlEdit.editView);
			}else{
				task = new UploadTask(mode, threadId, TT365.mainView);
			}
			task.entries = li;
			// Modes 1 and 2 send the grid's picture list as attachments; every other mode sends
			// none.
			if(mode == 1 || mode == 2){
				if(imageGrid != null){
					task.attachments = imageGrid.items;
				}
			}else{
				task.attachments = null;
			}
			task.targetName = nameKey;
			task.targetId = sourceId;
			task.session = parent.getBody();
			
			// The waiting notice is posted before the task starts, so it is already shown while
			// the upload runs.
			TT365.surfaceView.postEventWithLevel(TT365.strings.lookup("Connecting.wait"), "提交中...", TT365View.waitType);

			
			task.start();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
