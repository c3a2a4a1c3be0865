/*
 * Shows one user's posts as a list that loads in pages and scrolls. request sends message 26 for
 * PAGE_SIZE posts from an offset, and applyItems writes the returned headers into group.children
 * at that offset. applyItemsFor then hands that slice to fetch, and the PhotoSyncThread it starts
 * calls onGroupLoaded, which builds a ChatRow for each new post. Right after a row enters rows,
 * ask requests its likers and comments; those answers find the row by poster and post id. Rows
 * keep their tops in content coordinates, so draw, pressRow and the release handler move them to
 * screen coordinates only for a moment. Touch arrives as press (setSize), drag (setPosition) and
 * release (setScroll); an open composer takes each event first, then an open popup.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.HtmlPanel;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.PhotoSyncThread;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

/**
 * A user's weibo (pageType 0 from the plaza, 2 from a game lobby) or the own friend circle
 * (pageType 1): a title bar and a scrolling column of posts (ChatRow), newest first, with "more"
 * at the end. Message 26 asks the chat server for the post list; its answer comes back through
 * applyItems/applyItemsFor, and PhotoSyncThread fetches the posts' text and pictures into group,
 * then onGroupLoaded builds the rows. Likes (63) and comments (61) arrive in setGroupData and
 * update.
 */
public final class WeiboPage implements LayoutPanel, EditorView, ItemClickListener {

	/** Users kept from seeing my friend circle (message 111); type 1, 2 or 3 as in BlacklistView. */
	public static TagList blacklist = new TagList();
	/** The open post/comment editor of any page; rows stop animating while it is open. */
	public static PostComposer composer = null;
	/** Side of a post's picture cells. */
	public static int cellSize = ChatLayout.lineHeight * 4;
	/** Side of the liker avatars under a post. */
	public static int thumbSize = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
	/** Posts asked for per request. */
	public static final int PAGE_SIZE = 10;

	public String name = "";
	public long userId = 0;
	public String title = "";
	/**
	 * 1 means my friend circle, which also decides the title and where each post's owner number
	 * comes from in applyItems.
	 */
	public int pageType = 0;
	public int kind = 0;
	public LayoutPanel screen = null;
	public TT365View mainView = null;
	/**
	 * Its children are the listed posts, indexed by server offset; its height tells onGroupLoaded
	 * the first index still without a row.
	 */
	public TreeNode group = null;
	public FeedStats stats = new FeedStats();
	public long updated = 0;
	/**
	 * ChatRow objects; relayout stacks them in list order, so index 0 is drawn at the top.
	 */
	public ArrayList rows = new ArrayList();

	public Frame bounds = new Frame();
	public int titleHeight = 0;
	/**
	 * Zero or negative; the drag handler keeps it between listHeight - contentHeight and 0.
	 */
	public int scrollOffset = 0;
	/**
	 * Sum of row heights, plus two lines for the "more" button while hasMore is true.
	 */
	public int contentHeight = 0;
	public boolean needsRedraw = true;
	public boolean closed = false;
	public boolean visible = true;
	/**
	 * Set when message 26 is sent and cleared by its answer or a send failure; while set, the
	 * "more" button does not send again.
	 */
	public boolean loading = false;

	public CellView closeButton = null;
	public CellView postButton = null;
	public CellView moreButton = null;
	public BitmapHolder avatar = null;
	public BitmapHolder placeholder = null;

	/** Row menu of another user's post. */
	public ScrollableList actionPopup = null;
	/**
	 * Whichever menu is open, actionPopup or one passed to drawSprite; null when none is.
	 */
	public ScrollableList popup = null;
	/**
	 * The post whose poster onItemClick looks up among the friends.
	 */
	public PictureStore selectedMessage = null;
	public FileSavePanel savePanel = null;

	/**
	 * Press state: the row under the finger, the y at press, the last y seen while dragging, and
	 * whether the move passed the drag threshold.
	 */
	public ChatRow pressedRow = null;
	public int downY = 0;
	public int lastY = 0;
	public boolean dragged = false;

	public WeiboPage(String name, long userId, TreeNode group, int pageType, LayoutPanel screen, int kind) {
		this.name = name;
		this.userId = userId;
		// A null group is replaced, so group and group.children can be read without a null check.
		this.group = group != null ? group : new TreeNode();
		this.group.title = name;
		this.pageType = pageType;
		this.screen = screen;
		this.kind = kind;
		this.mainView = TT365.mainView;
		title = pageType == 1 ? "朋友圈" : name + "的微博";
		closeButton = new CellView("关闭", kind);
		moreButton = new CellView("更多", kind);
		// Only the logged-in user's own page gets a "post" button.
		if (name.equals(TT365.currentName)) {
			postButton = new CellView("发表", kind);
		}
		avatar = TT365.dicon100Image;
		placeholder = new BitmapHolder();
		BitmapHolder.loadFromAssets(placeholder, TT365.mainView.getResources().getAssets(), "tt/iimages/tt_touxiang_4.png", 1);
		actionPopup = new ScrollableList(1, ChatLayout.lineHeight, kind);
		actionPopup.labels = new String[] { "发消息" };
		actionPopup.listener = this;
		actionPopup.dragging = false;
		if (pageType == 1) {
			// My own page: the plaza screen and the receive thread read it under all these names.
			TT365.myWeiboPage = TT365.weiboPage = TT365.weiboScreen = TT365.sharedChatScreen = TT365.overlayPage = this;
		}
	}

	/**
	 * Replaces the list instead of emptying it, so a list held elsewhere keeps its old entries.
	 */
	public static void clearDenyList() {
		blacklist = new TagList();
	}

	public static void addDeny(String name, byte type) {
		TagList list = blacklist;
		// Full list grows to 2n+1 slots (0 to 1, 1 to 3, 3 to 7), so it also grows from an empty
		// array; names are appended without a duplicate check.
		if (list.size >= list.tags.length) {
			Tag[] grown = new Tag[list.tags.length * 2 + 1];
			System.arraycopy(list.tags, 0, grown, 0, list.size);
			list.tags = grown;
		}
		Tag tag = new Tag();
		tag.name = name;
		tag.type = type;
		list.tags[list.size++] = tag;
	}

	/** Asks for the first page of posts. */
	public final void load() {
		// Empties rows, posts and totals before the first request, so hasMore is false and the
		// list shows loading until the answer comes.
		rows.clear();
		group.children = new PictureStore[0];
		stats = new FeedStats();
		scrollOffset = 0;
		request(0);
	}

	/** Message 26: pageType | p-str user | i32 offset | i32 count. */
	private void request(int offset) {
		// Example: if the prefixed name takes 5 bytes, data is 14 bytes, with the type at 0, the
		// name at 1..5, the offset at 6..9 and the count at 10..13.
		try {
			loading = true;
			byte[] user = ByteCodec.encodeUtf8Prefixed(name);
			byte[] data = new byte[1 + user.length + 8];
			data[0] = (byte) pageType;
			System.arraycopy(user, 0, data, 1, user.length);
			System.arraycopy(ByteCodec.encodeInt(offset), 0, data, 1 + user.length, 4);
			System.arraycopy(ByteCodec.encodeInt(PAGE_SIZE), 0, data, 5 + user.length, 4);
			DataBlock block = new DataBlock();
			block.type = 26;
			block.data = data;
			ChatManager.sendMessage(block);
		} catch (Throwable e) {
			// Any failure while encoding or sending clears loading, so "more" can be tried again,
			// and shows a logged-out message.
			loading = false;
			TT365.mainView.showDialog("读取微博失败！原因：您目前已登出。", 0, null);
		}
	}

	/** Rows grew (more likers or comments shown): places them again. */
	public final void reload() {
		relayout();
	}

	/** Post id of user changed (comment, like, edit): fetch it again. */
	public final void reload(String user, int id) {
		// Only the changed post is fetched again, with mode 9; if it has no row here, the whole
		// page is reloaded from offset 0.
		for (int i = 0; i < rows.size(); i++) {
			ChatRow row = (ChatRow) rows.get(i);
			if (row.message.index == id && row.message.caption.equals(user)) {
				fetch(9, new PictureStore[] { row.message }, 0, 1);
				return;
			}
		}
		load();
	}

	public final void markUpdated(long time) {
		updated = time;
	}

	/** Post headers of message 26 (110 for the friend circle, whose times are the posters' numbers), for the posts from offset on. */
	public final void applyItems(int offset, int count, String[] users, long[] times, int[] ids, int[] likes, int[] comments, int[] reads, short[] pictures, long[] postTimes, long[] modified) {
		PictureStore[] children = group.children;
		// The array only grows, keeping earlier posts; for example, 10 posts held and an answer
		// for offset 10, count 10 gives 20 slots.
		if (children.length < offset + count) {
			children = new PictureStore[offset + count];
			System.arraycopy(group.children, 0, children, 0, group.children.length);
			group.children = children;
		}
		for (int i = 0; i < count; i++) {
			PictureStore post = new PictureStore();
			post.caption = users[i];
			// Owner of the post: the number sent per post on the friend circle, otherwise this
			// page's userId, since every post there is the same user's.
			post.timestamp = pageType == 1 ? times[i] : userId;
			post.index = ids[i];
			post.x = likes[i];
			post.y = comments[i];
			post.flags = reads[i];
			post.tagCount = pictures[i];
			post.lastModified = postTimes[i];
			post.crc = modified[i];
			children[offset + i] = post;
		}
	}

	/** Fetches the text and pictures of the posts applyItems just listed. */
	public final void applyItemsFor(String user, long time, int offset, int count, String[] users, long[] times, int[] ids, int[] likes, int[] comments, int[] reads, short[] pictures, long[] postTimes, long[] modified) {
		loading = false;
		// Nothing is fetched for an empty answer or one for another user; the list is only
		// redrawn.
		if (count > 0 && user.equals(name)) {
			fetch(1, group.children, offset, count);
		} else {
			refresh();
		}
	}

	private void fetch(int mode, PictureStore[] posts, int offset, int count) {
		String[] users = new String[count];
		int[] ids = new int[count];
		long[] owners = new long[count];
		TreeNode target = group;
		// Mode 1 fills group in place and marks the offset as height, so onGroupLoaded skips the
		// posts that already have rows. Other modes copy the slice into a new node whose height is
		// 0.
		if (mode != 1) {
			target = new TreeNode();
			target.children = new PictureStore[count];
			System.arraycopy(posts, offset, target.children, 0, count);
			offset = 0;
		}
		for (int i = 0; i < count; i++) {
			users[i] = posts[offset + i].caption;
			ids[i] = posts[offset + i].index;
			owners[i] = posts[offset + i].timestamp;
		}
		target.height = offset;
		PhotoSyncThread sync = new PhotoSyncThread(mode, owners);
		sync.paths = users;
		sync.itemIds = ids;
		sync.group = target;
		sync.callback = this;
		sync.start();
	}

	/** The posts of group arrived: rows for the ones without one. */
	public final void onGroupLoaded(TreeNode loaded) {
		// Starts at height, so a second page (height 10) adds rows only for posts 10 and up; null
		// slots are skipped.
		for (int i = loaded.height; i < loaded.children.length; i++) {
			if (loaded.children[i] != null) {
				rows.add(buildRow(loaded.children[i]));
				// ask runs after the add because the like and comment answers look the row up in
				// rows.
				ask((ChatRow) rows.get(rows.size() - 1));
			}
		}
		relayout();
	}

	/** A new post of the user: on top. */
	public final void onItemLoaded(PictureStore post, Object unused) {
		// A new post is inserted at index 0 and becomes the top row.
		rows.add(0, buildRow(post));
		ask((ChatRow) rows.get(0));
		stats.count++;
		relayout();
	}

	/** A changed post: its row is built again. */
	public final void onItemReloaded(PictureStore post, Object unused) {
		post.x = post.width; // likes and comments, where PhotoSyncThread reads them from 25's answer
		post.y = post.height;
		for (int i = 0; i < rows.size(); i++) {
			ChatRow row = (ChatRow) rows.get(i);
			// Matches on post id alone, and every row with that id is rebuilt; the old row is
			// recycled first.
			if (row.message.index == post.index) {
				row.recycle(true);
				rows.set(i, buildRow(post));
				ask((ChatRow) rows.get(i));
			}
		}
		relayout();
	}

	/** Post data: u16 n, then n x (u16 length | element), as UploadTask sends it. */
	private ChatRow buildRow(PictureStore post) {
		// Post data example: bytes 00 02 | 00 03 xxx | 00 01 y decode to two elements of 3 and 1
		// bytes, with pos going 2, 7, 10. A decode failure is printed, and the row keeps the
		// elements added before it.
		ChatRow row = new ChatRow(this, kind);
		row.message = post;
		row.menu = new AnimatedAvatarView(row, kind);
		row.share = new SessionInfo(row);
		row.share.setTime(post.lastModified);
		row.viewport = new ChatInputEditor(0, this, kind);
		row.actionBar = new PostFooterBar(row, kind);
		row.footer = new ItemBuffer();
		try {
			byte[] data = post.data;
			int n = ByteCodec.decodeShort(data, 0);
			int pos = 2;
			for (int i = 0; i < n; i++) {
				int length = ByteCodec.decodeShort(data, pos);
				byte[] element = new byte[length];
				System.arraycopy(data, pos + 2, element, 0, length);
				pos += 2 + length;
				addElement(row, MessageBlock.parse(element));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Pictures are looked up by owner number and post id and kept on the post too.
		row.tags = PictureStore.loadPictures(post.timestamp, post.index);
		post.pictureList = row.tags;
		if (row.panel != null && row.tags != null && row.tags.size() > 0 && !FrameCursor.isEmpty(((ImagePacket) row.tags.get(0)).mediaSource)) {
			row.panel.message.image = ((ImagePacket) row.tags.get(0)).mediaSource.currentFrame(); // a shared page's picture, as the chat's insertHtml shows it
		}
		// A grid of picture thumbnails appears only when the post has no shared-page panel.
		if (row.tags != null && row.tags.size() > 0 && row.panel == null) {
			row.thumbs = new ThumbnailGrid(row, kind);
		}
		// Likes and comments are counts from the post header; a zero count creates no liker strip
		// or comment scroller, so ask requests nothing for it.
		if (post.x > 0) {
			row.dropdown = new ThumbnailPageView(row, kind);
			row.dropdown.totalCount = post.x; // the likers to fetch (63)
		}
		if (post.y > 0) {
			row.ensureScroller();
		}
		return row;
	}

	/** Asks for the likers (63) and comments (61) of a row once it stands in rows, where their answers look for it. */
	private void ask(ChatRow row) {
		if (row.dropdown != null) {
			row.dropdown.loadMore();
		}
		if (row.scroller != null) {
			row.scroller.loadMore(false);
		}
	}

	private void addElement(ChatRow row, MessageBlock block) {
		// Element types not named here are dropped; a second ImageMessage replaces the first
		// panel.
		ChatInputEditor text = row.viewport;
		if (block instanceof ProfilePacket) {
			text.appendText(((ProfilePacket) block).nickname, ((ProfilePacket) block).profile, false);
		} else if (block instanceof CommandPacket) {
			text.insertEmoticon((CommandPacket) block, false);
		} else if (block instanceof LinkPacket) {
			LinkItem link = new LinkItem((LinkPacket) block, text, kind);
			link.bounds = link.measure();
			text.insertElement(link, false);
		} else if (block instanceof ContactPacket) {
			CallItem call = new CallItem((ContactPacket) block, text, kind);
			call.bounds = call.measure();
			text.insertElement(call, false);
		} else if (block instanceof ImageMessage) {
			row.panel = new HtmlPanel((ImageMessage) block, text, kind);
		}
	}

	/** Likes (63): per post of tltitles/ids, the likers' names and ids. */
	public final void setGroupData(String[] users, int[] ids, String[][] likers, long[][] likerIds, long[][] times) {
		// Answers for posts that have no row are skipped.
		for (int g = 0; g < users.length; g++) {
			ChatRow row = findRow(users[g], ids[g]);
			if (row == null) {
				continue;
			}
			if (row.dropdown == null) {
				row.dropdown = new ThumbnailPageView(row, kind);
			}
			for (int j = 0; j < likers[g].length; j++) {
				// A liker already shown is removed before being added again, so a repeated answer
				// does not show a name twice.
				MediaList.removeByName(row.dropdown.items, likers[g][j]);
				MediaItem item = new MediaItem();
				item.path = likers[g][j];
				item.timestamp = likerIds[g][j];
				MediaList.add(row.dropdown.items, item);
			}
			row.dropdown.isRefreshing = false;
		}
		relayout();
	}

	/** Comments (61): per post, the comments' ids, writers, times, texts and item ids. */
	public final void update(String[] users, int[] ids, int[][] commentIds, String[][] writers, long[][] times, byte[][][] texts, long[][] itemIds, int[][] readFlags) {
		// Comments are appended to those already shown, and the scroller is then marked as no
		// longer refreshing.
		for (int g = 0; g < users.length; g++) {
			ChatRow row = findRow(users[g], ids[g]);
			if (row == null) {
				continue;
			}
			row.ensureScroller();
			PageNavigatorView comments = row.scroller;
			for (int j = 0; j < writers[g].length; j++) {
				PageEntry entry = new PageEntry();
				entry.url = writers[g][j]; // DraftBlock heads the comment with it
				entry.slot = commentIds[g][j];
				entry.loadedAt = times[g][j];
				entry.data = texts[g][j];
				entry.sequence = itemIds[g][j];
				BlockList.addItem(comments.blocks, new DraftBlock(comments, entry, kind));
			}
			comments.isRefreshing = false;
			comments.advance();
		}
		relayout();
	}

	/** Post id of user was deleted (UploadTask type 4): its row goes. */
	public final void remove(String user, int id) {
		// Unknown posts are ignored; a found row is taken out of rows before being recycled.
		ChatRow row = findRow(user, id);
		if (row != null) {
			rows.remove(row);
			row.recycle(true);
			relayout();
		}
	}

	private ChatRow findRow(String user, int id) {
		// First row whose post id and poster both match; ids alone can repeat across posters on
		// the friend circle.
		for (int i = 0; i < rows.size(); i++) {
			ChatRow row = (ChatRow) rows.get(i);
			if (row.message.index == id && row.message.caption.equals(user)) {
				return row;
			}
		}
		return null;
	}

	/** Avatar of a user, from the avatar files; null (the default picture) when there is none. */
	public final AnimatedImage loadImage(long id) {
		// The avatar folder comes first; the cache folder is tried only when the file is missing
		// there.
		File file = new File(TT365.avatarDir, id + ".ttjpg");
		if (!file.exists()) {
			file = new File(TT365.avatarCacheDir, id + ".ttjpg");
		}
		return file.exists() ? AnimatedImage.loadFromFile(file) : null;
	}

	/** Row heights changed: places the rows again from the top. */
	public final void relayout() {
		int width = bounds.width;
		// Rows are stacked with no gap; heights 100 and 150 give tops 0 and 100 and a content
		// height of 250, plus two lines if more posts remain.
		int y = 0;
		for (int i = 0; i < rows.size(); i++) {
			ChatRow row = (ChatRow) rows.get(i);
			row.bounds.height = row.measureHeight(width);
			row.bounds.width = width;
			row.bounds.left = bounds.left;
			row.bounds.top = y;
			y += row.bounds.height;
		}
		contentHeight = y + (hasMore() ? ChatLayout.lineHeight * 2 : 0);
		needsRedraw = true;
		refresh();
	}

	private boolean hasMore() {
		// Example: 10 posts listed out of 23 reported gives true, and the "more" button is shown.
		return group.children.length < stats.count;
	}

	public final void showMenuAt(int x, int y) {
		int width = ChatLayout.lineHeight * 5;
		int height = actionPopup.labels.length * actionPopup.getRowHeight();
		// The menu is moved left or up so its right and bottom edges stay inside the page.
		int top = Math.min(y, bounds.top + bounds.height - height);
		actionPopup.setBounds(Math.min(x, bounds.left + bounds.width - width), top, width, height);
		actionPopup.dragging = true;
		popup = actionPopup;
		refresh();
	}

	@Override
	public final void onItemClick(int index, String label, Object item) {
		// The menu has one entry, so index and label are not looked at.
		actionPopup.dragging = false;
		popup = null;
		// A chat opens for a friend of the list; other posters are not in it.
		com.tt365.TreeNode friend = selectedMessage == null ? null : TT365.instance.findItemInRoot(selectedMessage.caption);
		if (friend != null) {
			com.tt365.BackgroundScreen.activeGame = ChatManager.openChatFrame(friend, 0, true);
			com.tt365.BackgroundScreen.activeGame.show();
		} else {
			TT365.mainView.showDialog("对方不是您的好友！", 0, null);
		}
		refresh();
	}

	@Override
	public final void draw(Canvas canvas) {
		if (closed) {
			return;
		}
		// Replaces any clip left by an earlier drawer before the background is painted.
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		Paint paint = ChatLayout.getPaintBelow1();
		paint.setARGB(255, 240, 240, 240);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
		int listTop = bounds.top + titleHeight;
		canvas.save();
		canvas.clipRect(bounds.left, listTop, bounds.left + bounds.width, bounds.top + bounds.height);
		for (int i = 0; i < rows.size(); i++) {
			ChatRow row = (ChatRow) rows.get(i);
			int top = listTop + row.bounds.top + scrollOffset;
			// Rows entirely above the list top or below the page bottom are not laid out or drawn.
			if (top + row.bounds.height <= listTop || top >= bounds.top + bounds.height) {
				continue;
			}
			// Rows keep content coordinates; for drawing they are placed on the screen.
			int rowTop = row.bounds.top;
			row.bounds.top = top;
			row.layout();
			row.draw(canvas);
			row.bounds.top = rowTop;
		}
		if (hasMore()) {
			// The button sits in the last two lines of contentHeight, scrolled with the rows.
			int top = listTop + contentHeight - ChatLayout.lineHeight * 2 + scrollOffset;
			moreButton.setBounds(bounds.left + bounds.width / 3, top + ChatLayout.lineHeight / 4, bounds.width / 3, ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
			moreButton.text = loading ? "读取中..." : "更多";
			moreButton.draw(canvas);
		} else if (rows.isEmpty()) {
			paint.setARGB(255, 128, 128, 128);
			canvas.drawText(loading ? "读取中..." : "还没有微博", bounds.left + ChatLayout.lineHeight, listTop + ChatLayout.lineHeight * 2, paint);
		}
		canvas.restore();
		drawTitle(canvas, paint);
		if (popup != null && popup.dragging) {
			popup.draw(canvas);
		}
		PostComposer composer = WeiboPage.composer; // read once: an upload (UploadTask) clears it from its own thread
		if (composer != null) { // the post or comment editor, over the list
			composer.draw(canvas);
		}
		// Cleared only after a full draw; the early return for a closed page leaves it as it was.
		needsRedraw = false;
	}

	private void drawTitle(Canvas canvas, Paint paint) {
		int line = ChatLayout.lineHeight;
		// Touch handling and row placement read the height set here.
		titleHeight = line * 2;
		BitmapHolder background = com.tt365.BackgroundScreen.hbgImage1;
		background.drawable.setBounds(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + titleHeight);
		background.drawable.draw(canvas);
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText(title, bounds.left + line / 2, bounds.top + (titleHeight - ChatLayout.lineHeightBelow1) / 2 + ChatLayout.ascentBelow1, paint);
		int buttonWidth = line * 2 + line / 2;
		int buttonHeight = line + line / 2;
		// Close sits at the right edge with a 2-pixel margin, and "post" sits half a line to its
		// left.
		int x = bounds.left + bounds.width - 2 - buttonWidth;
		int y = bounds.top + (titleHeight - buttonHeight) / 2;
		closeButton.setBounds(x, y, buttonWidth, buttonHeight);
		closeButton.draw(canvas);
		if (postButton != null) {
			postButton.setBounds(x - line / 2 - buttonWidth, y, buttonWidth, buttonHeight);
			postButton.draw(canvas);
		}
	}

	/** Press. */
	@Override
	public final void setSize(int x, int y) {
		// A new press clears the drag state from the previous gesture.
		downY = y;
		lastY = y;
		dragged = false;
		pressedRow = null;
		if (composer != null) {
			composer.onPointerPressed(x, y);
			return;
		}
		if (popup != null && popup.dragging) {
			if (popup.contains(x, y)) {
				popup.onTouchDown(x, y);
				return;
			}
			// A press outside the open menu closes it and then counts as a normal press.
			popup.dragging = false;
			popup = null;
		}
		if (closeButton.containsPoint(x, y)) {
			// A pressed title button is only marked here; setScroll acts on it at release.
			closeButton.disabled = true;
		} else if (postButton != null && postButton.containsPoint(x, y)) {
			postButton.disabled = true;
		} else if (hasMore() && moreButton.containsPoint(x, y)) {
			moreButton.disabled = true;
		} else if (y >= bounds.top + titleHeight) {
			pressedRow = rowAt(y);
			if (pressedRow != null) {
				pressRow(pressedRow, x, y);
			}
		}
		refresh();
	}

	private ChatRow rowAt(int y) {
		// Example: page top 0, title 40, scrollOffset -100 and touch y 140 give content y 200.
		int contentY = y - bounds.top - titleHeight - scrollOffset;
		for (int i = 0; i < rows.size(); i++) {
			ChatRow row = (ChatRow) rows.get(i);
			if (contentY >= row.bounds.top && contentY < row.bounds.top + row.bounds.height) {
				return row;
			}
		}
		return null;
	}

	/** Marks the part of a row under the finger; ChatRow.handleTouch acts on it at release. */
	private void pressRow(ChatRow row, int x, int y) {
		int rowTop = row.bounds.top;
		// Row parts lay themselves out from bounds.top, so the row is placed on screen only for
		// the hit tests below.
		row.bounds.top = bounds.top + titleHeight + scrollOffset + rowTop;
		row.layout();
		row.bounds.top = rowTop;
		// The first part containing the point wins, in this order.
		if (row.menu != null && row.menu.bounds.containsPoint(x, y)) {
			row.menu.highlighted = true;
		} else if (row.share != null && row.share.buffer.containsPoint(x, y)) {
			row.share.dirty = true;
		} else if (row.actionBar != null && row.actionBar.bounds.containsPoint(x, y)) {
			PostFooterBar bar = row.actionBar;
			bar.selected = true;
			if (bar.showActions) {
				CellView[] buttons = { bar.likeButton, bar.commentButton, bar.deleteButton, bar.editButton };
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i] != null && buttons[i].containsPoint(x, y)) {
						buttons[i].disabled = true;
						break;
					}
				}
			} else if (bar.readMoreBounds.containsPoint(x, y)) {
				bar.darkText = true;
			} else {
				bar.highlighted = true;
			}
		} else if (row.dropdown != null && row.dropdown.bounds.containsPoint(x, y)) {
			row.dropdown.onTouch(x, y);
		} else if (row.scroller != null && row.scroller.bounds.containsPoint(x, y)) {
			row.scroller.onTouch(x, y);
		} else if (row.thumbs != null && row.thumbs.viewport.containsPoint(x, y)) {
			row.thumbs.ready = true;
		} else if (row.viewport != null && row.viewport.bounds.containsPoint(x, y)) {
			row.viewport.onTouchDown(x, y);
		} else if (row.panel != null && row.panel.bounds.containsPoint(x, y)) {
			row.panel.onTouchDown(x, y); // a shared page: opened at release (HtmlPanel.onTouchUp)
		}
	}

	/** Drag: scrolls the list. */
	@Override
	public final void setPosition(int x, int y) {
		if (composer != null) {
			composer.onPointerMoved(x, y);
			return;
		}
		if (popup != null && popup.dragging) {
			popup.onDrag(x, y);
			return;
		}
		// Movement under half a line counts as jitter, and the press stays a tap.
		if (!dragged && Math.abs(y - downY) < ChatLayout.lineHeight / 2) {
			return;
		}
		if (!dragged && pressedRow != null) {
			// Once a drag starts, the pressed row loses its highlight, so release will not act on
			// it.
			pressedRow.resetPressed(true);
		}
		dragged = true;
		int offset = scrollOffset + y - lastY;
		lastY = y;
		int listHeight = bounds.height - titleHeight;
		// Example: list 500 high and content 800 allow offsets from -300 to 0. Content shorter
		// than the list gives a positive bound that the next check brings back to 0.
		if (offset < listHeight - contentHeight) {
			offset = listHeight - contentHeight;
		}
		if (offset > 0) {
			offset = 0;
		}
		if (offset != scrollOffset) {
			scrollOffset = offset;
			needsRedraw = true;
			refresh();
		}
	}

	/** Release. */
	@Override
	public final void setScroll(int x, int y) {
		if (composer != null) {
			composer.onPointerReleased(x, y);
			refresh();
			return;
		}
		if (popup != null && popup.dragging) {
			popup.onRelease(x, y);
			return;
		}
		// Only the button marked at press can act, and only if the finger is still on it at
		// release.
		if (closeButton.disabled) {
			closeButton.disabled = false;
			if (closeButton.containsPoint(x, y)) {
				close();
				return;
			}
		} else if (postButton != null && postButton.disabled) {
			postButton.disabled = false;
			if (postButton.containsPoint(x, y)) {
				composer = new PostComposer(this, 1, kind);
				composer.setBounds(bounds.left, bounds.top, bounds.width, bounds.height);
			}
		} else if (moreButton.disabled) {
			moreButton.disabled = false;
			// The next page starts after the posts already listed.
			if (moreButton.containsPoint(x, y) && !loading) {
				request(group.children.length);
			}
		} else if (pressedRow != null && !dragged) {
			// handleTouch gets screen coordinates, so the row is placed on screen for the call and
			// restored afterward.
			int rowTop = pressedRow.bounds.top;
			pressedRow.bounds.top = bounds.top + titleHeight + scrollOffset + rowTop;
			pressedRow.handleTouch(x, y);
			pressedRow.bounds.top = rowTop;
		}
		pressedRow = null;
		needsRedraw = true;
		refresh();
	}

	/** Closes the page and frees the rows. */
	public final void close() {
		// Both flags are cleared first, so refresh and draw do nothing once the page is closed.
		closed = true;
		visible = false;
		for (int i = 0; i < rows.size(); i++) {
			((ChatRow) rows.get(i)).recycle(true);
		}
		rows.clear();
		// The own-page pointer is cleared only when it still points at this page.
		if (TT365.myWeiboPage == this) {
			TT365.myWeiboPage = null;
		}
		TT365.mainView.isReady2();
	}

	// --- LayoutPanel ---

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		// A new width changes row heights, so the rows are placed again.
		bounds = new Frame(left, top, width, height);
		relayout();
	}

	@Override
	public final void setEnabled(boolean enabled) {
		visible = enabled;
	}

	@Override
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Back key: closes the composer or the menu first, then the page. */
	@Override
	public final boolean isFinished() {
		// Each back press closes one layer, and the key is always reported as handled.
		if (composer != null) {
			composer.destroy();
			composer = null;
		} else if (popup != null) {
			popup.dragging = false;
			popup = null;
		} else {
			close();
		}
		refresh();
		return true;
	}

	@Override
	public final boolean isPlaying() {
		return false;
	}

	@Override
	public final void release() {
		close();
	}

	@Override
	public final void reset2() {
		placeholder = null;
	}

	// --- EditorView (PostComposer and the row editors) ---

	@Override
	public final boolean isReady() {
		// False while any overlay is open or the parent screen is not ready.
		return !closed && visible && TT365View.overlay == null && (screen == null || screen.isReady());
	}

	/** The composer sent or gave up: back to the list. */
	@Override
	public final void reset() {
		// Content may have changed while the composer was open, so the rows are placed again.
		composer = null;
		relayout();
	}

	@Override
	public final void pause() {
		TT365.mainView.pause2();
	}

	@Override
	public final WeiboPage getBody() {
		return this;
	}

	@Override
	public final boolean isBusy() {
		// True while the composer or a menu is open.
		return composer != null || popup != null;
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final void setMode(short mode) {
	}

	@Override
	public final Frame getBounds() {
		return bounds;
	}

	@Override
	public final Frame getController() {
		return bounds;
	}

	@Override
	public final com.tt365.TreeNode getChatInfo() {
		return TT365.currentItem;
	}

	@Override
	public final void drawSprite(ScrollableList menu, int x, int y, int width, int height, boolean above) {
		// The menu is kept inside the page horizontally; with above, its bottom edge sits at y.
		menu.setBounds(Math.max(bounds.left, Math.min(x, bounds.left + bounds.width - width)), above ? y - height : y, width, height);
		menu.dragging = true;
		popup = menu;
		refresh();
	}

	@Override
	public final void refresh() {
		// Closed or hidden pages ask for no repaint.
		if (!closed && visible) {
			TT365.mainView.isReady2();
		}
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final FileSavePanel getSettings() {
		return savePanel;
	}

	@Override
	public final void setSettings(FileSavePanel settings) {
		savePanel = settings;
		refresh();
	}

	@Override
	public final FrameCursor findUser(long id) {
		// loadImage gives null when there is no avatar file, and that null is wrapped as is.
		return new FrameCursor(loadImage(id));
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		// Null when no composer is open.
		return composer != null ? composer.inputView : null;
	}
}
