/*
 * Draws and drives the main contact tree: friend groups, contacts, groups and members under a
 * profile header panel with three navigation buttons, plus many popup menus that show while their
 * dragging flag is true. Touches arrive as setSize (down), setPosition (move) and setScroll (up).
 * Each goes first to the topmost open window or popup, and only otherwise hits the tree or starts
 * a scroll through TT365.scroller. Menu choices come back through onItemClick, keyed by the menu
 * object and the chosen label. draw lays out and paints the tree in one pass, storing the row
 * positions that the next touch tests, and background settings are saved under TreeGenH.
 */
package com.tt365;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.editor.FileCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.widget.MenuListener;
import com.tt365.storage.AutoSearchFlag;
import com.tt365.storage.ChatHistoryStore;
import com.tt365.storage.IconCacheFile;
import com.tt365.storage.MsgIconFile;
import com.tt365.storage.NearbyAutoFlag;
import com.tt365.storage.SearchAutoFlag;
import com.tt365.storage.ShowNameStore;
import com.tt365.storage.ThemeStore;
import com.tt365.storage.ZuStore;
import com.tt365.call.PhoneCallPanel;
import com.tt365.net.BlacklistView;
import com.tt365.net.BookDetail;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupList;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.Packet;
import com.tt365.net.ProfileEditor;
import com.tt365.net.SearchPage;
import com.tt365.net.SearchResultPage;
import com.tt365.net.UploadTask;
import com.tt365.SettingsPanel;
import com.tt365.album.PhotoAlbumView;
import com.tt365.imagepicker.ImagePickerPanel;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.recorder.VoiceRecordPage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Timer;

public final class BackgroundScreen extends ChatLayout implements FileCallback, Refreshable, LayoutPanel, Tickable, MenuListener, ItemClickListener, ValueHolder, ListActionListener, com.tt365.imagepicker.FileCallback, Resettable, Screen, Sizable
{
    /**
     * Header tiles used only while no background bitmap is loaded. drawProfileRow tiles hbgImage1
     * across the footerHeight band of the profile panel. drawNodeTree tiles hbgImage2 across the
     * extraHeight band that holds the navigation buttons. The constructor reloads all three.
     */
    public static BitmapHolder hbgImage1=null;
    public static BitmapHolder hbgImage2=null;
    public static BitmapHolder hbgImage3=null;
    /**
     * Frame pieces for the profile panel, placed by drawFrame. cornerImages 0 to 3 are the
     * top-left, top-right, bottom-right and bottom-left corners. hlineImages 0 and 1 are the top
     * and bottom edges. cachedWidgets 0 and 1, two fields below, are the left and right edges,
     * stretched to the panel height less the corner heights.
     */
    public static BitmapHolder cornerImages[]=new BitmapHolder[4];
    public static BitmapHolder hlineImages[]=new BitmapHolder[2];
    public static BitmapHolder cachedWidgets[]=new BitmapHolder[2];
    public static BitmapHolder cachedButtons[]=new BitmapHolder[4];
    public static BitmapHolder cachedLabels[]=new BitmapHolder[2];
    public static boolean sharedFlagA=false;
    public static boolean sharedFlagB=false;
    public static boolean sharedEnabled=true;
    // Device type icons
    public static BitmapHolder phoneIcon=null;
    public static BitmapHolder pcIcon=null;
    // Filter applied to the icons of offline contacts
    public static ColorMatrixColorFilter colorFilter2=null;
    /**
     * Touch box of the image centred in the bar below dividerY. draw sets it every frame and
     * widens it to at least two line heights, so a small bar still gives a usable target. A press
     * inside sets highlight, and a release inside opens a PhoneCallPanel.
     */
    public static HitBox boundsRect=new HitBox();
    /**
     * Image drawn in the middle of the bottom bar, sized to the bar height less 4. It is loaded
     * with the other images in the constructor.
     */
    public static BitmapHolder backgroundImage=null;
    /**
     * True from a press on boundsRect until the next release, which clears it. While it is set,
     * draw gives boundsRect a bevel.
     */
    public static boolean highlight=false;
    /**
     * Status menu listing ChatManager.statusNames. It opens under badgeRect in setSize, which sets
     * its bounds directly. Its choice sets the user's status in onItemClick, and its last entry
     * logs out.
     */
    public static ScrollableList contactMenu=null;
    /**
     * Menu of the profile header avatar. onItemClick resolves its entries against
     * TT365.currentItem rather than against a tree node.
     */
    public static ScrollableList avatarItem=null;
    /**
     * Menu of a friend group (a level-1 group node). showFriendItemMenu rebuilds its checked flags
     * from the node each time it opens.
     */
    public static ScrollableList friendItem=null;
    public static ScrollableList downArrow=null;
    /**
     * Menu of a contact (a level-1 playlist node). showChatPanelMenu replaces its labels on every
     * opening, so the entry list depends on how many friend groups exist at that moment.
     */
    public static ScrollableList chatPanel2=null;
    public static ScrollableList blockItem=null;
    /**
     * Menu of the level-2 group container. Entry 4 is a check that mirrors the node's showDetail,
     * and entry 5 opens the sort submenu.
     */
    public static ScrollableList chatGroupMenu=null;
    /**
     * Menu of one group (a level-2 playlist node). initGroupMenu rebuilds its labels on every
     * opening, with a longer list when the node's name equals TT365.currentName.
     */
    public static ScrollableList blacklistMenuSource=null;
    /**
     * Menu of a group member (a level-2 song node). initProfileMenu picks one of three label sets
     * from the member and its parent.
     */
    public static ScrollableList backButton=null;
    /**
     * Menu of a level-3 node, opened by a tap left of TT365.currentIndex within that row or by a
     * long press.
     */
    public static ScrollableList blacklistMenu=null;
    /**
     * Sort submenu. The checked row is the sort key minus one, and showSortMenu rewrites label 1
     * to suit the node kind.
     */
    public static ScrollableList eleventhOverlay=null;
    /**
     * Per-contact options submenu. Row 0 is a check; rows 1 to 3 carry arrows and open the sound
     * and icon submenus.
     */
    public static ScrollableList actionPad=null;
    /**
     * Move-to-group submenu. showMoveToGroupMenu fills its labels with the names of the other
     * friend groups just before it opens.
     */
    public static ScrollableList dpadLeft=null;
    /**
     * Sound choice submenu. The chosen row index is stored as the sound id, and the last row opens
     * the voice recorder instead of choosing.
     */
    public static ScrollableList dpadRight=null;
    /**
     * Which sound dpadRight edits: 1 the join sound, 2 the message sound. onItemClick sets it just
     * before calling showShareMenu, and the choice handler reads it again.
     */
    public static int menuMode=0;
    /**
     * Message icon submenu. Rows 0 and 1 are exclusive choices of the icon type, and the last row
     * is a separate toggle for the cover flag.
     */
    public static ScrollableList badgeItem=null;
    // Currently active tree item
    public static TreeNode activeItem=null;
    /**
     * Index of the built-in background in TT365.argsList and TT365.backgroundNames, or -1 for
     * none. It is ignored while customBackgroundPath is set.
     */
    public static int selectedIndex=-1;
    /**
     * File name of a user background inside TT365.backgroundDir. When non-null it takes precedence
     * over selectedIndex both in draw and in logTreeState.
     */
    public static String customBackgroundPath=null;
    /**
     * Background image loaded lazily by draw. It is null when no background is chosen or loading
     * failed, which makes draw use the white fill and the tree use the tiled header images and
     * frame.
     */
    public static BitmapHolder backgroundBitmap=null;
    /**
     * Set whenever the background choice changes. The next draw that is not paused recycles the
     * old bitmap and loads the new one.
     */
    public static boolean backgroundNeedsLoad=true;
    /**
     * Brightness adjustment for the background: mode 1 brightens and any other nonzero mode
     * darkens, each by backgroundValue percent. A 0 in either field leaves the image unchanged.
     */
    public static int backgroundMode=0;
    public static int backgroundValue=0;
    /**
     * Background menu. Its row layout is fixed in buildMenus and decoded again by index in
     * onItemClick and showBackgroundMenu.
     */
    public static ScrollableList backgroundItem=null;
    /**
     * Brightness popup opened from the background menu. pressed marks it open; its mode is 1 for
     * brightness and 2 for contrast, matching backgroundMode 1 and -1.
     */
    public static BrightnessPopup dialog=null;
    /**
     * Value list of 50 rows labelled 2, 4, up to 100. A chosen row i sends (i + 1) * 2 to dialog.
     */
    public static ScrollableList brightnessItem=null;
    /**
     * Windows that cover the tree. draw, setSize, setPosition and setScroll test them in a fixed
     * order and give drawing and touches to the first one that is open.
     */
    public static ProfileEditor chatWindow=null;
    public static WeiboPage chatScreen=null;
    public static PhotoAlbumView albumWindow=null;
    public static GroupNewsPanel groupNewsWindow=null;
    /**
     * Chat window opened from a menu or a tap. While visible it takes drawing and touches, and the
     * back key calls its goBack.
     */
    public static ChatFrame activeGame=null;
    public static boolean pendingStart=false;
    public static boolean pendingExit=false;
    public static GroupInfoScreen errorScreen=null;
    // Label colour and subtitle colour
    public static ArgbColor colorNone=new ArgbColor(0,false);
    public static ArgbColor colorGray=new ArgbColor(64,64,64);
    /**
     * Which colour the colour dialog edits: 0 for colorNone (the label colour), anything else for
     * colorGray (the subtitle colour). setValue writes through it and getValue reads through it.
     */
    public static int colorTarget=-1;
    /**
     * When true, the next logTreeState call saves nothing and only clears it. The code here stores
     * false wherever a choice changes, so those changes are saved at once.
     */
    public static boolean backgroundChanged=false;
    /**
     * Friend group just added from the friend group menu. It becomes activeItem while its name is
     * typed, and applyInput then renames it.
     */
    public static TreeNode newGroup=null;
    /**
     * Y position of the new group row after the list has scrolled to show it, set when a group is
     * added.
     */
    public static int scrollOffset2=0;
    /**
     * Layout metrics in pixels. initLayoutSizes derives each from the line height with its own
     * lower bound, so these 5s only hold until the first layout.
     */
    public static int leftMargin=5;
    public static int iconMargin=5;
    public static int minPanelHeight=5;
    // Gap after an avatar icon
    public static int iconGap=5;
    // Gap after thumbnails and selection marks
    public static int minIconSize=5;
    public static int markerWidth=5;
    public static int minSpacing2=5;
    public static int markerHeight=5;
    /**
     * Set during draw when the expanded profile node lays out its panel. setSize tests the header
     * hit boxes only while it is true.
     */
    public static boolean chatEnabled=false;
    /**
     * Passed unchanged to each panel, popup and animated view this screen creates.
     */
    public int scrollOffset10=0;
    // Clip rectangle handed to animated item views
    public Frame dirtyRect=new Frame();
    /**
     * When true, the next draw recomputes the layout metrics through initLayoutSizes. setBounds4
     * sets it again when the screen size changes.
     */
    public boolean enabled=true;
    // Horizontal scroll offset
    public int dragDirection=0;
    /**
     * Vertical scroll offset, zero or negative. onItemAction keeps it between the content height
     * limit and 0, and draw adds it to the tree's top.
     */
    public int scrollOffsetY=0;
    // Pointer position
    public int activePointerId=-1;
    /**
     * Y of the current press, or -1. It pairs with activePointerId as the press point for
     * highlighting and long presses.
     */
    public int hoverIndex=-1;
    // Whether the pointer is pressed
    public boolean expanded=false;
    /**
     * Last x and y of the press or drag. setPosition measures the touch slop from them and moves
     * them along once a drag runs.
     */
    public int firstVisibleIndex=0;
    public int lastTouchY=0;
    /**
     * True once a press may become a scroll. busy turns true when setPosition has chosen the
     * scroll axis, after which the drag cannot become a tap.
     */
    public boolean dragging=false;
    public boolean busy=false;
    public int cellCount=0;
    public int compactMode=0;
    /**
     * Time the scroll gesture started. Moves and the release report their elapsed time from it to
     * the scroller.
     */
    public long gestureStartTime=0L;
    /**
     * Full height of the tree content in pixels, taken by drawNodeTree from the folder node with
     * the panel heights added. It limits vertical scrolling and sizes the scroll bar.
     */
    public int pageIndex=0;
    /**
     * Widest row from the last draw, copied from columnCount after the pass. It limits horizontal
     * scrolling and sizes the horizontal scroll bar.
     */
    public int contentWidth=0;
    // Widest row width seen while drawing
    public int columnCount=0;
    /**
     * Side of the expander icons. initLayoutSizes replaces 22 with an even value near the line
     * height.
     */
    public int rowHeight=22;
    /**
     * Tree images. separatorImage is the vertical connector, expandIcon the horizontal stub to a
     * row, collapseIcon and loadingIcon the plus and minus expander icons, and the last three are
     * marks beside top-level rows.
     */
    public BitmapHolder separatorImage=null;
    public BitmapHolder expandIcon=null;
    public BitmapHolder collapseIcon=null;
    public BitmapHolder loadingIcon=null;
    public BitmapHolder avatarIcon=null;
    public BitmapHolder selectIcon=null;
    public BitmapHolder dragIcon=null;
    /**
     * Top of the profile panel. draw moves it far above the screen before each pass, so the
     * navigation button band can only be hit after drawProfileRow has set it.
     */
    public int bounceOffset=0;
    /**
     * Touch areas of the profile header, set by drawProfileRow: avatarRect the avatar, hitAreaA
     * the name, badgeRect the arrow after it, hitAreaB the status text and hitAreaD the signature.
     * A width of -100 makes one unhittable.
     */
    public HitBox avatarRect=new HitBox();
    public HitBox hitAreaA=new HitBox();
    public HitBox hitAreaB=new HitBox();
    public HitBox badgeRect=new HitBox();
    public HitBox hitAreaD=new HitBox();
    /**
     * spanA equals footerHeight and spanB equals extraHeight. setSize uses them to find the
     * navigation button band under the header.
     */
    public int spanA=0;
    public int spanB=0;
    public int spanC=0;
    public int spanD=0;
    public int spanE=0;
    public int spanF=0;
    public int spanG=0;
    /**
     * Profile header height (three line heights) and the height of the navigation button band
     * below it (one and a half line heights).
     */
    public int footerHeight=0;
    public int extraHeight=0;
    /**
     * Which header area is drawn pressed: 1 name, 2 arrow, 3 status, 4 signature, 0 none.
     * clearHighlights and layoutTopBox reset it.
     */
    public int activeOption=0;
    /**
     * Bottom of the profile panel, or the title bar bottom when the panel is not drawn. showMenuAt
     * and the brightness popup keep menus below it.
     */
    public int topBound=0;
    /**
     * Scroll axis of the current gesture, 1 horizontal and 2 vertical. draw shows the scroll bar
     * for this axis.
     */
    public int gestureKind=0;
    /**
     * Result of TT365.scroller.beginSession for the current press; cleared once a drag moves.
     */
    public boolean aliveFlag=false;
    /**
     * True when a press landed in the bottom bar but not on the left soft key. The release then
     * ends before the tree is hit.
     */
    public boolean menuOpen=false;
    /**
     * Search, background and nearby buttons in that order. setScroll acts on their index, and
     * setSize widens the third one's touch area.
     */
    public CanvasButton navButtons[]=new CanvasButton[3];
    // Item under the pointer
    public TreeNode hoverItem=null;
    /**
     * Bounds of the node hit by findNodeAt. A width of -100 marks that no node is held.
     */
    public HitBox dragState=new HitBox();
    /**
     * Node opened last through TT365.instance.openGame. drawNodeTree draws a mark beside its row.
     */
    public TreeNode dragHit=null;
    /**
     * Settings panel, shown and given touches while chatVisible is true.
     */
    public SettingsPanel chatPanel=null;
    /**
     * Blacklist editor. While set it takes drawing and touches, which setSize and setScroll handle
     * inline.
     */
    public BlacklistView activeView=null;
    public boolean chatVisible=false;
    /**
     * Set by reset2. It stops background loading in draw, the long press timer and scheduled
     * redraws.
     */
    public boolean paused=false;
    /**
     * Title item set in the constructor. showActionPanel reacts only to this object.
     */
    public MoveType menuBar=null;
    /**
     * Main menu of five entries. onItemClick reads the row index, so the label order set in the
     * constructor fixes what each row does.
     */
    public ScrollableList actionPanel=null;
    /**
     * True when a header target, the status menu or a drag has claimed the touch, so no long press
     * or second action follows from it.
     */
    public boolean handled=false;
    /**
     * Set when a press only closed popups or the floating menu. The next moves are ignored and the
     * next release only clears it.
     */
    public boolean inputBlocked=false;
    /**
     * Help text panel. While set it takes drawing and touches and hides the tree.
     */
    public ChatInputPanel dialogW=null;
    public ListItem plazaItem=null;
    /**
     * Pool of animated icon views, reused across draws, so a draw only creates a view when more
     * animated icons show than on any earlier draw.
     */
    public ViewPool itemList=null;
    // Next free animated item view
    public int activeIndex=0;
    /**
     * One-shot 80 ms redraw timer for animated icons. scheduleRedraw arms it and stopInputTimer
     * cancels and clears it.
     */
    public Timer refreshTimer=null;
    public PollTask2 inputTask=null;
    /**
     * One-shot one-second long press timer, armed on a press over a node and cancelled when a drag
     * starts or the touch ends.
     */
    public Timer blinkTimer=null;
    public UpdateTask blinkTask=null;
    /**
     * Bounds last given to setBounds4, compared there to detect a size change.
     */
    public Frame dirtyRegion=new Frame();
    /**
     * Time of the last press. triggerPendingAction does nothing within one second of it.
     */
    public long lastActionTime=0L;
    /**
     * Set once a long press has acted, so it acts once per press; setSize clears it on the next
     * press.
     */
    public boolean actionPending=false;

    /**
     * Builds the screen in order: the main menu, title item, navigation buttons and status menu,
     * then layout metrics, shared images, the grayscale filter and panel heights, then the saved
     * background and colours, and last the other menus. A failure while reading the saved
     * background or building menus is printed and construction goes on.
     */
    public BackgroundScreen(int i)
    {
        String menuItems[];
        BitmapHolder icons[];
        scrollOffset10=0;
        // Spans the full screen width from TT365.topBarHeight down to ChatLayout.dividerY, so its
        // height is dividerY minus topBarHeight.
        dirtyRect=new Frame(0,TT365.topBarHeight,ChatLayout.screenWidth,ChatLayout.dividerY-TT365.topBarHeight);
        // No input box owns the keyboard yet.
        TT365.keyboardCallback=null;
        // Row indexes 0 to 4 of these labels are the item numbers onItemClick switches on, so
        // adding or moving a label changes what each row does.
        actionPanel=new ScrollableList(0, ChatLayout.lineHeight, 0);
        menuItems=new String[5];
        menuItems[0]="设置";
        menuItems[1]="帮助";
        menuItems[2]="取消";
        menuItems[3]="离去";
        menuItems[4]="退出";
        actionPanel.labels=menuItems;
        actionPanel.enabled=true;
        actionPanel.listener=this;
        actionPanel.dragging=false;
        // Set as the top item. A release on the left soft key passes it to showActionPanel, which
        // acts only on this object.
        menuBar=new MoveType("菜单", 1);
        setTopItem(menuBar);
        menuItems=new String[3];
        menuItems[0]="查找";
        menuItems[1]="背景";
        menuItems[2]="附近";
        // Each button keeps its index: setScroll opens search for 0, the background menu for 1 and
        // the nearby panel for 2. The argument i serves as the loop counter.
        for (i=0; i < menuItems.length; i++)
        {
            navButtons[i] = new CanvasButton(menuItems[i], 0);
        }
        // Row height here is a third of a line; setSize sets two lines before opening it.
        // buildMenus later builds contactMenu again with the same labels and icons and dragging
        // false.
        contactMenu=new ScrollableList(0, ChatLayout.lineHeight/3, 0);
        menuItems=new String[com.tt365.net.ChatManager.statusNames.length];
        for (i=0; i < menuItems.length; i++)
        {
            menuItems[i] = com.tt365.net.ChatManager.statusNames[i];
        }
        contactMenu.labels=menuItems;
        // The icon table is fixed at nine entries, independent of statusNames.length. Entries
        // reuse ChatManager.workers 0 to 3, so workers must hold at least four bitmaps.
        icons=new BitmapHolder[9];
        icons[0]=com.tt365.net.ChatManager.workers[0];
        icons[1]=com.tt365.net.ChatManager.workers[1];
        icons[2]=com.tt365.net.ChatManager.workers[2];
        icons[3]=com.tt365.net.ChatManager.workers[2];
        icons[4]=com.tt365.net.ChatManager.workers[1];
        icons[5]=com.tt365.net.ChatManager.workers[2];
        icons[6]=com.tt365.net.ChatManager.workers[3];
        icons[7]=com.tt365.net.ChatManager.workers[3];
        icons[8]=com.tt365.net.ChatManager.workers[3];
        contactMenu.itemIcons=icons;
        contactMenu.listener=this;
        // Clears enabled, so the call at the end of buildMenus returns at once unless setBounds4
        // has set it again.
        initLayoutSizes();
        // separatorImage is an instance field and still null here, so every construction reloads
        // all images, the static holders included.
        if (separatorImage == null)
        {
            TT365.loadIcons();
            separatorImage=new BitmapHolder();
            expandIcon=new BitmapHolder();
            collapseIcon=new BitmapHolder();
            loadingIcon=new BitmapHolder();
            avatarIcon=new BitmapHolder();
            selectIcon=new BitmapHolder();
            dragIcon=new BitmapHolder();
            hbgImage1 = new BitmapHolder();
            hbgImage2 = new BitmapHolder();
            hbgImage3 = new BitmapHolder();
            cornerImages[0] = new BitmapHolder();
            cornerImages[1] = new BitmapHolder();
            cornerImages[2] = new BitmapHolder();
            cornerImages[3] = new BitmapHolder();
            hlineImages[0] = new BitmapHolder();
            hlineImages[1] = new BitmapHolder();
            cachedWidgets[0] = new BitmapHolder();
            cachedWidgets[1] = new BitmapHolder();
            cachedButtons[0] = new BitmapHolder();
            cachedButtons[1] = new BitmapHolder();
            cachedButtons[2] = new BitmapHolder();
            cachedButtons[3] = new BitmapHolder();
            cachedLabels[0] = new BitmapHolder();
            cachedLabels[1] = new BitmapHolder();
            phoneIcon = new BitmapHolder();
            pcIcon = new BitmapHolder();
            BitmapHolder.loadFromAssets(separatorImage, TT365.mainView.getResources().getAssets(), "images/vvline.png", 1);
            BitmapHolder.loadFromAssets(expandIcon, TT365.mainView.getResources().getAssets(), "images/vhline.png", 1);
            BitmapHolder.loadFromAssets(collapseIcon, TT365.mainView.getResources().getAssets(), "images/plus.png", 1);
            BitmapHolder.loadFromAssets(loadingIcon, TT365.mainView.getResources().getAssets(), "images/minus.png", 1);
            BitmapHolder.loadFromAssets(avatarIcon, TT365.mainView.getResources().getAssets(), "images/tree_entering.png", 1);
            BitmapHolder.loadFromAssets(selectIcon, TT365.mainView.getResources().getAssets(), "images/tree_enter.png", 1);
            BitmapHolder.loadFromAssets(dragIcon, TT365.mainView.getResources().getAssets(), "images/tree_entered.png", 1);
            BitmapHolder.loadFromAssets(hbgImage1, TT365.mainView.getResources().getAssets(), "tt/iimages/tt_hbg1.png", 1);
            BitmapHolder.loadFromAssets(hbgImage2, TT365.mainView.getResources().getAssets(), "tt/iimages/tt_hbg2.png", 1);
            BitmapHolder.loadFromAssets(hbgImage3, TT365.mainView.getResources().getAssets(), "tt/iimages/tt_hbg3.png", 1);
            BitmapHolder.loadFromAssets(cornerImages[0], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_corner0.png", 1);
            BitmapHolder.loadFromAssets(cornerImages[1], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_corner1.png", 1);
            BitmapHolder.loadFromAssets(cornerImages[2], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_corner2.png", 1);
            BitmapHolder.loadFromAssets(cornerImages[3], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_corner3.png", 1);
            BitmapHolder.loadFromAssets(hlineImages[0], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_hline0.png", 1);
            BitmapHolder.loadFromAssets(hlineImages[1], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_hline1.png", 1);
            BitmapHolder.loadFromAssets(cachedWidgets[0], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_vline0.png", 1);
            BitmapHolder.loadFromAssets(cachedWidgets[1], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_vline1.png", 1);
            BitmapHolder.loadFromAssets(cachedButtons[0], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon0.png", 1);
            BitmapHolder.loadFromAssets(cachedButtons[1], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon1.png", 1);
            BitmapHolder.loadFromAssets(cachedButtons[2], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon2.png", 1);
            BitmapHolder.loadFromAssets(cachedButtons[3], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon3.png", 1);
            BitmapHolder.loadFromAssets(cachedLabels[0], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_bicon.png", 1);
            BitmapHolder.loadFromAssets(cachedLabels[1], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_wicon.png", 1);
            BitmapHolder.loadFromAssets(phoneIcon, TT365.mainView.getResources().getAssets(), "images/phone.png", 1);
            BitmapHolder.loadFromAssets(pcIcon, TT365.mainView.getResources().getAssets(), "images/PC.png", 1);
            BitmapHolder.loadFromAssets(backgroundImage = new BitmapHolder(), TT365.mainView.getResources().getAssets(), "tt/iimages/phone01.png", 1);
        }
        // A saturation of 0 makes the filter grayscale. drawItem applies it to offline contacts'
        // avatars and device icons.
        ColorMatrix colorMatrix=new ColorMatrix();
        colorMatrix.setSaturation(0f);
        colorFilter2=new ColorMatrixColorFilter(colorMatrix);
        // Header height is three lines and the button band one and a half: with lineHeight 20 that
        // is 60 and 30. spanA and spanB keep copies for setSize.
        footerHeight=spanA=ChatLayout.lineHeight*3;
        extraHeight=spanB=ChatLayout.lineHeight+(ChatLayout.lineHeight/2);
        try
        {
            String backgroundName=ThemeStore.readBackground("TreeGenH");
            if (backgroundName != null)
            {
                // Either "\n<text color>\n<signature color>" or the name of a stored theme
                if (backgroundName.startsWith("\n"))
                {
                    // For "\n123\n456\n", separatorPos is 4 and graySep 8, so the colours parse
                    // from "123" and "456". Without the trailing newline graySep is -1 and the
                    // defaults stay.
                    int separatorPos=backgroundName.indexOf('\n', 1);
                    if (separatorPos != -1)
                    {
                        int graySep=backgroundName.indexOf('\n', separatorPos + 1);
                        if (graySep != -1)
                        {
                            int noneValue=Integer.parseInt(backgroundName.substring(1, separatorPos));
                            colorNone=new ArgbColor(noneValue, false);
                            separatorPos++;
                            int grayValue=Integer.parseInt(backgroundName.substring(separatorPos, graySep));
                            colorGray=new ArgbColor(grayValue, false);
                        }
                    }
                }
                else
                {
                    // The record holds mode, value, label colour and subtitle colour in that
                    // order, as logTreeState writes them. A record with fewer than four entries is
                    // ignored.
                    int bgDataArray[]=ThemeStore.readTheme("TreeGenH", backgroundName);
                    if ((bgDataArray != null) && (bgDataArray.length > 3))
                    {
                        backgroundMode=bgDataArray[0];
                        backgroundValue=bgDataArray[1];
                        colorNone=new ArgbColor(bgDataArray[2], false);
                        colorGray=new ArgbColor(bgDataArray[3], false);
                        int k;
                        // A name found in TT365.argsList is a built-in background and sets
                        // selectedIndex; any other name is a user file and sets
                        // customBackgroundPath.
                        for (k=0; k < TT365.argsList.length; k++)
                        {
                            if (backgroundName.equals(TT365.argsList[k]))
                                break;
                        }
                        if (k == TT365.argsList.length)
                        {
                            customBackgroundPath=backgroundName;
                        }
                        else
                        {
                            selectedIndex=k;
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        try
        {
            buildMenus();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the popup menus other than the main menu, each with this screen as listener and
     * closed (dragging false). Label order fixes the row indexes that onItemClick and the show
     * methods read, and checked and hasArrow arrays must have the same length as the labels.
     */
    private void buildMenus()
    {
        String appArgs[];
        String modes[];
        boolean selections[];
        BitmapHolder icons[];
        ArgbColor colors[];

        // Row i is labelled (i + 1) * 2, so rows 0 to 49 read 2 to 100. onItemClick converts the
        // chosen row back the same way.
        brightnessItem=new ScrollableList(1, ChatLayout.lineHeight, scrollOffset10);
        appArgs=new String[50];
        selections=new boolean[50];
        for (int appIdx=1; appIdx<=50; appIdx++)
        {
            appArgs[appIdx-1]=""+(appIdx*2);
            selections[appIdx-1]=false;
        }
        brightnessItem.labels=appArgs;
        brightnessItem.checked=selections;
        brightnessItem.listener=this;
        brightnessItem.dragging=false;
        dialog=new BrightnessPopup(true, scrollOffset10);
        dialog.listener=this;
        dialog.pressed=false;
        // With n built-in backgrounds the rows are: 0 default white, 1 to n the backgrounds, n + 1
        // custom, n + 2 brightness, n + 3 text colour, n + 4 signature colour, n + 5 cancel. For n
        // = 4 there are 10 rows. onItemClick and showBackgroundMenu decode these positions, and
        // itemColors.length - 3 and - 2 are the two colour rows.
        backgroundItem=new ScrollableList(1, ChatLayout.lineHeight, scrollOffset10);
        appArgs=new String[TT365.backgroundNames.length+6];
        icons=new BitmapHolder[TT365.backgroundNames.length+6];
        colors=new ArgbColor[TT365.backgroundNames.length+6];
        for (int appIdx=0; appIdx < appArgs.length; appIdx++)
        {
            icons[appIdx]=null;
            colors[appIdx]=null;
        }
        appArgs[0]="默认白色背景";
        for (int appIdx=0; appIdx < TT365.backgroundNames.length; appIdx++)
        {
            appArgs[appIdx+1]=TT365.backgroundNames[appIdx];
        }
        appArgs[TT365.backgroundNames.length+1]="自定义背景";
        appArgs[TT365.backgroundNames.length+2]="背景亮度调整";
        appArgs[TT365.backgroundNames.length+3]="前景文字颜色";
        // The two colour rows show a swatch: the header icon plus the current colour object.
        // showBackgroundMenu and onItemClick store new colour objects here after a change.
        icons[TT365.backgroundNames.length+3]=ScrollableList.headerIcon;
        colors[TT365.backgroundNames.length+3]=colorNone;
        appArgs[TT365.backgroundNames.length+4]="好友签名颜色";
        icons[TT365.backgroundNames.length+4]=ScrollableList.headerIcon;
        colors[TT365.backgroundNames.length+4]=colorGray;
        appArgs[TT365.backgroundNames.length+5]="    取消";
        backgroundItem.labels=appArgs;
        backgroundItem.itemIcons=icons;
        backgroundItem.itemColors=colors;
        // hoverRow marks the current choice: the custom row while a user file is set, otherwise
        // selectedIndex + 1, which is row 0 when selectedIndex is -1.
        if (customBackgroundPath != null)
            backgroundItem.hoverRow = TT365.backgroundNames.length + 1;
        else
            backgroundItem.hoverRow=selectedIndex+1;
        if (backgroundItem.hoverRow < 0)
            backgroundItem.hoverRow=0;
        backgroundItem.listener=this;
        backgroundItem.dragging=false;
        // Row index is stored as the sound id. showShareMenu falls back to row 1 for an unknown
        // id, and the last row (6) opens the recorder instead of choosing.
        dpadRight=new ScrollableList(1, ChatLayout.lineHeight, scrollOffset10);
        appArgs = new String[7];
        appArgs[0] = "无声";
        appArgs[1] = "默认声";
        appArgs[2] = "狗叫声";
        appArgs[3] = "牛叫声";
        appArgs[4] = "狼叫声";
        appArgs[5] = "敲锣声";
        appArgs[6] = "自定义";
        dpadRight.labels=appArgs;
        dpadRight.listener=this;
        dpadRight.dragging=false;
        // Rows 0 and 1 are the message icon type as stored; row 2 is a separate toggle for the
        // icon cover flag, which showCategoryMenu and onItemClick treat apart.
        badgeItem=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        modes=new String[3];
        modes[0] = "无图标";
        modes[1] = "有图标";
        modes[2] = "图标优先";
        selections=new boolean[modes.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        badgeItem.labels=modes;
        badgeItem.checked=selections;
        badgeItem.listener=this;
        badgeItem.dragging=false;
        // Rows 0 to 2 match sort keys 1 to 3 in onItemClick. Label 1 is rewritten per node in
        // showSortMenu.
        eleventhOverlay=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        modes = new String[3];
        modes[0] = "按显示名";
        modes[1] = "按性别";
        modes[2] = "按距离";
        eleventhOverlay.labels=modes;
        selections=new boolean[modes.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        eleventhOverlay.checked=selections;
        eleventhOverlay.listener=this;
        eleventhOverlay.dragging=false;
        dpadLeft = new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        dpadLeft.listener=this;
        dpadLeft.dragging=false;
        // Label 0 is replaced per node in showSaveChatMenu. Rows 1 to 3 carry an arrow because
        // they open submenus; row 0 is a check.
        actionPad=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs = new String[4];
        appArgs[0] = "聊天保存";
        appArgs[1] = "上线声音";
        appArgs[2] = "消息图标";
        appArgs[3] = "消息声音";
        actionPad.labels=appArgs;
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        actionPad.checked=selections;
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=true;
        }
        selections[0]=false;
        actionPad.hasArrow=selections;
        actionPad.listener=this;
        actionPad.dragging=false;
        contactMenu=new ScrollableList(0, ChatLayout.lineHeight/3, scrollOffset10);
        appArgs=new String[com.tt365.net.ChatManager.statusNames.length];
        for (int appIdx=0; appIdx < appArgs.length; appIdx++)
        {
            appArgs[appIdx] = com.tt365.net.ChatManager.statusNames[appIdx];
        }
        contactMenu.labels=appArgs;
        icons=new BitmapHolder[9];
        icons[0]=com.tt365.net.ChatManager.workers[0];
        icons[1]=com.tt365.net.ChatManager.workers[1];
        icons[2]=com.tt365.net.ChatManager.workers[2];
        icons[3]=com.tt365.net.ChatManager.workers[2];
        icons[4]=com.tt365.net.ChatManager.workers[1];
        icons[5]=com.tt365.net.ChatManager.workers[2];
        icons[6]=com.tt365.net.ChatManager.workers[3];
        icons[7]=com.tt365.net.ChatManager.workers[3];
        icons[8]=com.tt365.net.ChatManager.workers[3];
        contactMenu.itemIcons=icons;
        contactMenu.listener=this;
        contactMenu.dragging=false;
        // Entries act on the current user: onItemClick picks TT365.currentItem when the source is
        // this menu.
        avatarItem = new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs = new String[4];
        appArgs[0] = "更换头像";
        appArgs[1] = "微博";
        appArgs[2] = "相册";
        appArgs[3] = "资料";
        avatarItem.labels = appArgs;
        avatarItem.listener = this;
        avatarItem.dragging = false;
        // Entry 2 (sort) carries an arrow. Entry 1 is a check that showFriendItemMenu sets from
        // the node's showDetail each time it opens.
        friendItem=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs=new String[7];
        appArgs [0] = "头像尺寸";
        appArgs [1] = "显示个性签名";
        appArgs [2] = "排序";
        appArgs [3] = "添加组";
        appArgs[4] = "删除该组";
        appArgs[5] = "重命名";
        appArgs[6] = "添加联系人";
        friendItem.labels=appArgs;
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        selections[2]=true;
        friendItem.hasArrow=selections;
        friendItem.listener=this;
        friendItem.dragging=false;
        chatPanel2=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        chatPanel2.listener=this;
        chatPanel2.dragging=false;
        // Entry 4 is a check, reset from the node's showDetail each time showChatGroupMenu runs,
        // and entry 5 opens the sort submenu.
        chatGroupMenu=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs=(new String[6]);
        appArgs [0] = "头像尺寸";
        appArgs [1] = "查找群";
        appArgs [2] = "添加群";
        appArgs [3] = "创建群";
        appArgs[4] = "显示最新动态";
        appArgs[5] = "排序";
        chatGroupMenu.labels=appArgs;
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        selections[4]=true;
        chatGroupMenu.checked=selections;
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        selections[5]=true;
        chatGroupMenu.hasArrow=selections;
        chatGroupMenu.listener=this;
        chatGroupMenu.dragging=false;
        // Three entries for the level-3 node: icon size, blacklist and open, each handled in the
        // first branch of onItemClick.
        blacklistMenu=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs=(new String[3]);
        appArgs [0] = "头像尺寸";
        appArgs [1] = "黑名单";
        appArgs[2] = "打开";
        blacklistMenu.labels=appArgs;
        blacklistMenu.listener=this;
        blacklistMenu.dragging=false;
        blacklistMenuSource=new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        // Fills blacklistMenuSource before owner and active are set, so initGroupMenu runs while
        // the menu still has its constructor defaults for those fields.
        initGroupMenu();
        blacklistMenuSource.listener = this;
        blacklistMenuSource.dragging = false;
        // Labels come from initProfileMenu, which needs activeItem and so leaves this menu without
        // labels until a member menu opens.
        backButton = new ScrollableList(0, ChatLayout.lineHeight, scrollOffset10);
        initProfileMenu();
        backButton.listener = this;
        backButton.dragging = false;
        initLayoutSizes();
    }

   /**
    * Picks the member menu labels for activeItem: six entries when the member's name equals
    * TT365.currentName, eight when the parent node's name does, seven otherwise; activeItem.parent
    * must be set in the last two cases. The settings entry at the end of the longer lists carries
    * the arrow. Nothing changes while activeItem is null. New arrays are built each call, so a pin
    * suffix added by showBackButtonMenu does not carry over.
    */
   private static void initProfileMenu() {
      if (activeItem != null) {
         if (activeItem.name != null && activeItem.name.equals(TT365.currentName)) {
            String[] labels = new String[]{"修改显示名", "我在本群的签名", "固定位置于", "微博", "相册", "资料"};
            backButton.labels = labels;
            boolean[] drawables = new boolean[labels.length];

            for(int i = 0; i < drawables.length; ++i) {
               drawables[i] = false;
            }

            backButton.hasArrow = drawables;
         } else if (activeItem.parent.name != null && activeItem.parent.name.equals(TT365.currentName)) {
            String[] idx = new String[]{"打开私聊窗口", "删除此人", "修改显示名", "固定位置于", "微博", "相册", "资料", "设置"};
            backButton.labels = idx;
            boolean[] labels = new boolean[idx.length];

            for(int i = 0; i < labels.length; ++i) {
               labels[i] = false;
            }

            labels[7] = true;
            backButton.hasArrow = labels;
         } else {
            String[] idx = new String[]{"打开私聊窗口", "修改显示名", "固定位置于", "微博", "相册", "资料", "设置"};
            backButton.labels = idx;
            boolean[] labels = new boolean[idx.length];

            for(int i = 0; i < labels.length; ++i) {
               labels[i] = false;
            }

            labels[6] = true;
            backButton.hasArrow = labels;
         }
      }

   }

   /**
    * Picks the group menu labels for activeItem: seven entries when the node's name equals
    * TT365.currentName, six otherwise, with the sort entry (index 5 or 4) carrying the arrow and
    * no entry checked. Nothing changes while activeItem is null.
    */
   private static void initGroupMenu() {
      if (activeItem != null) {
         // The stored mode is loaded into the item's history before the menu is built.
         byte mode = ChatHistoryStore.readChatHistory(activeItem.id, true);
         activeItem.history.quota = mode;
         if (activeItem.name != null && TT365.currentName.equals(activeItem.name)) {
            String[] labels = new String[]{"打开群聊窗口", "头像尺寸", "发布群最新动态", "群详情", "添加成员", "排序", "删除该群"};
            blacklistMenuSource.labels = labels;
            boolean[] drawables = new boolean[labels.length];

            for(int i = 0; i < drawables.length; ++i) {
               drawables[i] = false;
            }

            drawables[5] = true;
            blacklistMenuSource.hasArrow = drawables;
            boolean[] checkedItems = new boolean[blacklistMenuSource.labels.length];

            for(int i = 0; i < checkedItems.length; ++i) {
               checkedItems[i] = false;
            }

            blacklistMenuSource.checked = checkedItems;
         } else {
            String[] labels = new String[]{"打开群聊窗口", "头像尺寸", "群详情", "邀请他人加入", "排序", "删除该群"};
            blacklistMenuSource.labels = labels;
            boolean[] drawables = new boolean[labels.length];

            for(int i = 0; i < drawables.length; ++i) {
               drawables[i] = false;
            }

            drawables[4] = true;
            blacklistMenuSource.hasArrow = drawables;
            boolean[] checkedItems = new boolean[blacklistMenuSource.labels.length];

            for(int i = 0; i < checkedItems.length; ++i) {
               checkedItems[i] = false;
            }

            blacklistMenuSource.checked = checkedItems;
         }

      }
   }

   // Derives the layout metrics from the line height, only on the first call.
   private void initLayoutSizes() {
      if (this.enabled) {
         this.enabled = false;
         // An odd result is rounded up to even: lineHeight 21 gives 19, then 20; lineHeight 24
         // gives 22.
         this.rowHeight = BaseView.lineHeight - 2;
         if (this.rowHeight % 2 == 1) {
            ++this.rowHeight;
         }

         // Each metric is a fraction of the line height with a floor. lineHeight 24 gives
         // leftMargin 6, iconMargin 12, minPanelHeight 8, iconGap 8, minIconSize 4, markerWidth 4,
         // minSpacing2 6 and markerHeight 6. lineHeight 12 gives 3, 8, 5, 5, 2, 2, 3 and 5, four
         // of them raised by their floors.
         leftMargin = BaseView.lineHeight / 4;
         if (leftMargin < 2) {
            leftMargin = 2;
         }

         iconMargin = BaseView.lineHeight / 2;
         if (iconMargin < 8) {
            iconMargin = 8;
         }

         minPanelHeight = BaseView.lineHeight / 3;
         if (minPanelHeight < 5) {
            minPanelHeight = 5;
         }

         iconGap = BaseView.lineHeight / 3;
         if (iconGap < 5) {
            iconGap = 5;
         }

         minIconSize = BaseView.lineHeight / 5;
         if (minIconSize < 2) {
            minIconSize = 2;
         }

         markerWidth = BaseView.lineHeight / 6;
         if (markerWidth < 2) {
            markerWidth = 2;
         }

         minSpacing2 = BaseView.lineHeight / 4;
         if (minSpacing2 < 2) {
            minSpacing2 = 2;
         }

         markerHeight = BaseView.lineHeight / 4;
         if (markerHeight < 5) {
            markerHeight = 5;
         }

         this.layoutHints();
      }

   }

   /**
    * Cancels the pending 80 ms redraw and clears both fields so scheduleRedraw can arm a new one.
    * draw calls it first and re-arms the timer at its end if animated icons remain.
    */
   private void stopInputTimer() {
      try {
         if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
         }
      } catch (Throwable ignored) {
         ;
      }

      this.inputTask = null;
      this.refreshTimer = null;
   }

   /**
    * Back-key path for text input: records the submission, pauses a playing surface view, then
    * applies the text through applyInput and returns its result.
    */
   private boolean submitInput() {
      TT365.inputSubmitted = true;
      if (TT365.surfaceView != null && TT365.surfaceView.playing) {
         TT365.mainView.pause2();
      }

      return this.applyInput();
   }

   /**
    * Applies the text typed for TT365.inputType and closes the input. Returns false when no input
    * is pending, and also when a signature is too long, which leaves the input open. tick polls
    * it, so typed text is applied on the next tick even without a back key.
    */
   private boolean applyInput() {
      boolean result = false;
      if (TT365.inputType > 0) {
         result = true;
         this.handled = true;
         String text = "";
         // Without the main activity or the field the text stays empty.
         if (TT365.instance != null && TT365.inputField != null) {
            text = TT365.inputField.getText().toString();
         }

         if (text == null) {
            text = "";
         }

         if (TT365.inputType == InputIds.status) {
            // The status entry, opened from hitAreaB, sends non-empty text through
            // ChatManager.setSignature; empty text is dropped.
            if (!text.equals("")) {
               ChatManager.setSignature(text);
            }
         } else if (TT365.inputType == InputIds.note) {
            String mySignature = TT365.currentItem.signature;
            if (text != null && !text.equals("")) {
               // Over 90 characters a dialog shows and the method returns before closing the
               // input, so the user can shorten the text.
               if (text.length() > 90) {
                  TT365.mainView.showDialog("签名不能超过90个字符！", 0, null);
                  return false;
               }
            } else {
               text = "";
            }

            TT365.currentItem.signature = text;
            // Only a changed signature is sent: the text, encoded through
            // ByteCodec.encodeUtf8Prefixed, is the data of a type 22 block. A null old signature
            // counts as empty, so clearing an empty signature sends nothing.
            if (!text.equals(mySignature == null ? "" : mySignature)) {
               try {
                  DataBlock block = new DataBlock();
                  block.type = 22;
                  byte[] encoded = ByteCodec.encodeUtf8Prefixed(TT365.currentItem.signature);
                  block.data = encoded;
                  ChatManager.sendMessage(block);
               } catch (Throwable e) {
                  TT365.mainView.showDialog("设置签名失败！原因：ex=" + e.toString(), 0, null);
               }
            }
         } else if (TT365.inputType != InputIds.newGroupName && TT365.inputType != InputIds.itemName) {
            // The alias entry only changes the display name, stored through ShowNameStore.
            if (TT365.inputType == InputIds.itemAlias) {
               activeItem.alias = text;
               ShowNameStore.saveShowName(activeItem, text);
            }
         } else {
            // Group name entries, from renaming or adding a group: the node's name and its id both
            // become the typed text.
            activeItem.name = text;
            activeItem.ggPid = text; // a friend group's id is its name, as TT365.rebuildTree gives it, sent when a friend in it is deleted (41)
            TreeNode[] members = activeItem.parent.children;
            // The parent's last two children are left out of the saved list, as in reset: with
            // five children the first three are saved. With one child or none nothing is saved.
            if (members != null && members.length > 1) {
               int count = members.length - 2;
               TreeNode[] copy = new TreeNode[count];
               System.arraycopy(members, 0, copy, 0, count);
               ZuStore.saveZuList(copy, TT365.currentItem.id);
            }
         }

         // Releases the keyboard target and posts the close-input event.
         TT365.keyboardCallback = null;
         TT365.mainView.postEvent("TT_InputE", "N");
      }

      return result;
   }

   /**
    * Cancels the long press timer and clears both fields, so the next press can arm a new one.
    * Called when a drag starts and on every release that reaches the tree.
    */
   private void stopRefreshTimer() {
      try {
         if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
         }
      } catch (Throwable ignored) {
         ;
      }

      this.blinkTask = null;
      this.blinkTimer = null;
   }

   /**
    * Closes only the sound and message-icon submenus, which hang off actionPad, and clears their
    * focused rows. Unlike resetAllSelections it reports nothing.
    */
   private static void resetListSelections() {
      if (dpadRight != null && dpadRight.dragging) {
         dpadRight.focusedRow = -1;
         dpadRight.dragging = false;
      }

      if (badgeItem != null && badgeItem.dragging) {
         badgeItem.focusedRow = -1;
         badgeItem.dragging = false;
      }

   }

   /**
    * Closes every open menu and popup and returns true if any was open. Most also lose their
    * focused row; backgroundItem, actionPanel, dialog and brightnessItem keep theirs. The back key
    * and a touch outside all menus use the result to tell a press that only closed popups.
    */
   private boolean resetAllSelections() {
      boolean changed = false;
      if (contactMenu != null && contactMenu.dragging) {
         contactMenu.focusedRow = -1;
         contactMenu.dragging = false;
         changed = true;
      }

      if (avatarItem != null && avatarItem.dragging) {
         avatarItem.focusedRow = -1;
         avatarItem.dragging = false;
         changed = true;
      }

      if (chatPanel2 != null && chatPanel2.dragging) {
         chatPanel2.focusedRow = -1;
         chatPanel2.dragging = false;
         changed = true;
      }

      if (blockItem != null && blockItem.dragging) {
         blockItem.focusedRow = -1;
         blockItem.dragging = false;
         changed = true;
      }

      if (blacklistMenu != null && blacklistMenu.dragging) {
         blacklistMenu.focusedRow = -1;
         blacklistMenu.dragging = false;
         changed = true;
      }

      if (friendItem != null && friendItem.dragging) {
         friendItem.focusedRow = -1;
         friendItem.dragging = false;
         changed = true;
      }

      if (downArrow != null && downArrow.dragging) {
         downArrow.focusedRow = -1;
         downArrow.dragging = false;
         changed = true;
      }

      if (chatGroupMenu != null && chatGroupMenu.dragging) {
         chatGroupMenu.focusedRow = -1;
         chatGroupMenu.dragging = false;
         changed = true;
      }

      if (blacklistMenuSource != null && blacklistMenuSource.dragging) {
         blacklistMenuSource.focusedRow = -1;
         blacklistMenuSource.dragging = false;
         changed = true;
      }

      if (backButton != null && backButton.dragging) {
         backButton.focusedRow = -1;
         backButton.dragging = false;
         changed = true;
      }

      if (eleventhOverlay != null && eleventhOverlay.dragging) {
         eleventhOverlay.focusedRow = -1;
         eleventhOverlay.dragging = false;
         changed = true;
      }

      if (dpadLeft != null && dpadLeft.dragging) {
         dpadLeft.focusedRow = -1;
         dpadLeft.dragging = false;
         changed = true;
      }

      if (actionPad != null && actionPad.dragging) {
         actionPad.focusedRow = -1;
         actionPad.dragging = false;
         changed = true;
      }

      if (dpadRight != null && dpadRight.dragging) {
         dpadRight.focusedRow = -1;
         dpadRight.dragging = false;
         changed = true;
      }

      if (badgeItem != null && badgeItem.dragging) {
         badgeItem.focusedRow = -1;
         badgeItem.dragging = false;
         changed = true;
      }

      if (backgroundItem != null && backgroundItem.dragging) {
         backgroundItem.dragging = false;
         changed = true;
      }

      if (this.actionPanel != null && this.actionPanel.dragging) {
         this.actionPanel.dragging = false;
         changed = true;
      }

      if (dialog != null && dialog.pressed) {
         dialog.pressed = false;
         changed = true;
      }

      if (brightnessItem != null && brightnessItem.dragging) {
         brightnessItem.dragging = false;
         changed = true;
      }

      return changed;
   }

   // Maps a mode byte to an index: 0 -> 0, 1 -> 1, 2/3/5 -> 2, anything else -> 3.
   public static int mapModeToIndex(byte mode) {
      byte index = 1;
      switch (mode) {
         case 0:
            index = 0;
            break;
         case 1:
            index = 1;
            break;
         case 2:
         case 3:
         case 5:
            index = 2;
            break;
         case 4:
         default:
            index = 3;
      }

      return index;
   }

	// Lays out a node and its expanded children (and draws them when render is set); returns the height used.
	private int drawNodeTree(Canvas cv, TreeNode node, int pos, int measure, boolean render)
	{
		// A null child is skipped with a height of 0.
		if (node == null)
		{
			return 0;
		}

		int height = 0;

		// -1 marks that no row rule below set the height, so the default two-line height applies.
		node.height = -1;

		int iconSize = IconCacheFile.iconSizeFor(node);
		if (render)
		{
			boolean visible = false;

			// Contacts, members and groups get an icon-sized row: twice markerHeight plus the icon
			// size, so markerHeight 6 and a 40 px icon give 52 px. Level-3 rows pad by a quarter
			// of the line height of font 6 instead.
			if ((node.level == 2 && (node.type == TreeNode.TYPE_PLAYLIST || node.type == TreeNode.TYPE_SONG)) || (node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST))
			{
				node.top = (short) measure;
				node.padX = (byte) markerWidth;
				node.depth = (byte) markerHeight;

				height = node.depth * 2 + iconSize;
				node.height = (short) height;
			} else if (node.level == 3)
			{
				node.top = (short) measure;
				node.padX = (byte) (ChatLayout.lineHeights[6] / 4);
				node.depth = node.padX;
				height = node.depth * 2 + iconSize;
				node.height = (short) height;
			}

			if (node.height == -1)
			{
				node.top = (short) measure;
				height = lineHeight * 2;
				node.height = (short) height;
			}

			// Rows that end above the list top are laid out but not drawn
			if (node.height + measure < TT365.listTop - 1 && (node.type != TreeNode.TYPE_FILE || node.sortIndex != 0 || !node.expanded || lineHeight + measure + footerHeight + extraHeight < TT365.listTop - 1))
			{
				// A culled row gets totalWidth -1 so findNodeAt cannot hit its text. The expanded
				// first file node is culled only when its profile panel below has also scrolled
				// past the list top.
				node.totalWidth = -1;
			} else
			{
				visible = true;
			}

			// mode records the expander: 1 expanded (minus icon), 2 collapsed (plus icon), 0 none.
			// Songs and level-1 playlists get no plus icon, and level-3 rows get neither icon.
			int mode = 0;
			if (node.level != 3)
			{
				if ((node.children != null || (node.level == 2 && node.type == TreeNode.TYPE_PLAYLIST)) && node.expanded)
				{
					if (visible)
					{
						loadingIcon.drawable.setBounds(pos - rowHeight / 2, node.top + node.height / 2 - rowHeight / 2, pos - rowHeight / 2 + rowHeight,
								node.top + node.height / 2 - rowHeight / 2 + rowHeight);
						loadingIcon.drawable.draw(cv);
					}
					mode = 1;
				}
				if (mode == 0 && node.type != TreeNode.TYPE_SONG && !(node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST))
				{
					if (visible)
					{
						collapseIcon.drawable.setBounds(pos - rowHeight / 2, node.top + node.height / 2 - rowHeight / 2, pos - rowHeight / 2 + rowHeight, node.top + node.height
								/ 2 - rowHeight / 2 + rowHeight);
						collapseIcon.drawable.draw(cv);
					}
					mode = 2;
				}
			}
			// Rows with an expander start after it, at pos + rowHeight / 2 + iconMargin: pos 30,
			// rowHeight 20 and iconMargin 10 give left 50. Other rows start minPanelHeight after
			// pos.
			if (mode == 0)
			{
				node.left = (short) (minPanelHeight + pos);
			} else
			{
				node.left = (short) (rowHeight / 2 + pos + iconMargin);
			}
			if (visible)
			{
				// Horizontal stub from the connector to the row. Below the top level it is drawn
				// only when ChatManager.alertsEnabled is set or the row has an expander.
				if (mode > 0 || node.level <= 0 || ChatManager.alertsEnabled)
				{
					int y;
					int w1, x1;
					if (mode > 0)
					{
						x1 = pos + rowHeight / 2;
						w1 = iconMargin;
					} else
					{
						w1 = minPanelHeight;
						x1 = pos;
					}
					y = node.top + (node.height - expandIcon.thumbHeight) / 2;
					expandIcon.drawable.setBounds(x1, y, w1 + x1, expandIcon.thumbHeight + y);
					expandIcon.drawable.draw(cv);
				}

				// Top-level rows get a mark when they are the node last opened (dragHit) or have a
				// saved game. The mark is at least 14 px square and ends minPanelHeight before the
				// row.
				if (node.level <= 0)
				{
					if ((dragHit != null && dragHit == node) || TT365.instance.hasSavedGame(node))
					{
						int size = lineHeight / 2;
						if (size < 14)
							size = 14;
						if (dragHit != null && dragHit == node)
						{
							if (TT365.instance.hasSavedGame(node))
							{
								selectIcon.drawable.setBounds(node.left - minPanelHeight - size, node.top + node.height / 2 - size / 2, node.left - minPanelHeight, (node.top + node.height / 2 - size / 2) + size);
								selectIcon.drawable.draw(cv);
							} else
							{
								avatarIcon.drawable.setBounds(node.left - minPanelHeight - size, node.top + node.height / 2 - size / 2, node.left - minPanelHeight, (node.top + node.height / 2 - size / 2) + size);
								avatarIcon.drawable.draw(cv);
							}
						} else
						{
							dragIcon.drawable.setBounds(node.left - minPanelHeight - size, node.top + node.height / 2 - size / 2, node.left - minPanelHeight, (node.top + node.height / 2 - size / 2) + size);
							dragIcon.drawable.draw(cv);
						}
					}
				}
				drawItem(node, cv, iconSize);
				int startY = node.top + node.height;

				// The expanded first file node carries the profile panel: footerHeight for the
				// header and extraHeight for the button band, placed right under its row.
				// chatEnabled tells setSize the header is live.
				if (node.type == TreeNode.TYPE_FILE && node.sortIndex == 0 && node.expanded)
				{
					chatEnabled = true;
					int panelX;
					if (!ChatManager.alertsEnabled)
						panelX = (dragDirection + leftMargin) + rowHeight / 2;
					else
						panelX = pos;
					int originY = startY;
					startY += footerHeight;
					int originX = (dragDirection + leftMargin);
					int scrollX = rowHeight / 2;
					if (backgroundBitmap != null && backgroundBitmap.bitmap != null)
					{
						// Tile the background bitmap over the panel, tinted by the brightness setting
						float alpha = 1f;
						// alpha starts at 1, moves by backgroundValue percent up for mode 1 or
						// down otherwise, then gains 0.5: mode 1 with value 20 gives 1.7, mode -1
						// with 20 gives 1.3. This matrix differs from the one draw uses for the
						// full background.
						if (backgroundMode != 0 && backgroundValue != 0)
						{
							if (backgroundMode == 1)
							{
								alpha += ((float) backgroundValue) / 100f;
							} else
							{
								alpha -= ((float) backgroundValue) / 100f;
							}
						}

						alpha += 0.5f;

						float[] matrix_data = { alpha, 0, 0, 0, 96, 0, alpha, 0, 0, 96, 0, 0, alpha, 0, 164, 0, 0, 0, 1.0f, 0 };
						ColorMatrix cm = new ColorMatrix();
						cm.set(matrix_data);

						// The shared paint's filter is saved and put back after tiling, so later
						// drawing with sizePaint is not tinted.
						ColorFilter colorFilter = sizePaint.getColorFilter();
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

						sizePaint.setColorFilter(filter);

						int clipLeft;
						if (ChatManager.alertsEnabled)
							clipLeft = panelX;
						else
							clipLeft = originX + scrollX;

						// Tiles across the full width, rounding up: 480 px with 100 px tiles needs
						// 5. Tile rows start on steps from TT365.listTop, so the pattern lines up
						// with that grid, and rows wholly above the panel are skipped.
						int count = screenWidth / backgroundBitmap.thumbWidth;
						if (screenWidth % backgroundBitmap.thumbWidth != 0)
							count++;

						cv.clipRect(clipLeft, originY, screenWidth, originY + footerHeight + extraHeight, Region.Op.INTERSECT);
						for (int y = TT365.listTop; y < originY + footerHeight + extraHeight; y += backgroundBitmap.thumbHeight)
						{
							if (y + backgroundBitmap.thumbHeight < originY)
								continue;

							int tileX = originX + scrollX;
							for (int i = 0; i < count; i++)
							{
								cv.drawBitmap(backgroundBitmap.bitmap, tileX, y, sizePaint);
								tileX += backgroundBitmap.thumbWidth;
							}
						}
						sizePaint.setColorFilter(colorFilter);
						// A REPLACE with the full screen undoes the intersect clip above, so later
						// drawing is not confined to the panel.
						cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
					} else
					{
						paintAbove1.setARGB(255, 0, 0, 255);

						// Without a background the button band is tiled with hbgImage2 from the
						// panel's left edge to the screen edge, the count rounded up.
						if (hbgImage2 != null)
						{
							int tileX;
							if (ChatManager.alertsEnabled)
								tileX = panelX + 3;
							else
								tileX = (dragDirection + leftMargin) + rowHeight / 2;

							int count = (screenWidth - tileX) / hbgImage2.thumbWidth;

							if ((screenWidth - tileX) % hbgImage2.thumbWidth != 0)
								count++;

							for (int i = 0; i < count; i++)
							{
								hbgImage2.drawable.setBounds(tileX, startY, tileX + hbgImage2.thumbWidth, startY + extraHeight);
								hbgImage2.drawable.draw(cv);
								tileX += hbgImage2.thumbWidth;
							}
						}
					}

					// Menus opened later are kept below this bottom edge of the panel.
					this.topBound = startY + extraHeight;

					// The three buttons are right-aligned. With screenWidth 480, lineHeight 24 and
					// a button font line of 20, each is 45 wide and 30 high with 12 px gaps; the
					// right edge is 467 and the buttons start at 308, 365 and 422.
					int btnRight = this.dragDirection + screenWidth - 5 - lineHeight / 3;

					int buttonHeight = lineHeights[navButtons[0].fontIndex] + lineHeights[navButtons[0].fontIndex] / 2;
					int buttonWidth = lineHeights[navButtons[0].fontIndex] * 2 + lineHeights[navButtons[0].fontIndex] / 4;

					int buttonMargin = lineHeight / 2;

					int x = btnRight - (buttonWidth + buttonMargin) * navButtons.length + buttonMargin;
					int y = startY + (extraHeight - buttonHeight) / 2;

					for (int i = 0; i < navButtons.length; i++)
					{
						CanvasButton b = navButtons[i];
						b.x = x;
						b.y = y;
						b.width = buttonWidth;
						b.borderWidth = buttonWidth;
						b.height = buttonHeight;
						navButtons[i].drawOn(cv);

						x += buttonWidth + buttonMargin;
					}

					// Arrow after the third button, in state 3 or 2 by TT365.arrowFlag. setSize
					// widens the third button's touch area by one line height to cover it.
					int flag = (TT365.arrowFlag ? 3 : 2);

					int arrowSize = lineHeight * 5 / 9;
					int arrowWidth = arrowSize * 5 / 9;
					TT365 app = TT365.instance;
					TT365.drawArrow(cv, navButtons[2].x + navButtons[2].width + 3, navButtons[2].y + navButtons[2].height / 2 + 1, arrowWidth, arrowSize, false, flag);

					// The header is drawn over the tiled panel; the frame is added only when no
					// background image is shown.
					drawProfileRow(cv, panelX, originY);

					if (backgroundBitmap == null)
					{
						drawFrame(cv, panelX, originY);
					}
				}
			}
		} else
		{
			// Measuring pass, used for the root: the row takes no height and a totalWidth of -100,
			// so it cannot be hit.
			node.left = 0;
			node.totalWidth = -100;
			node.top = (short) measure;
			node.height = 0;
			// A measured profile node resets all header hit boxes to -100, so taps cannot reach
			// areas from an earlier layout.
			if (node.type == TreeNode.TYPE_FILE && node.sortIndex == 0)
			{
				this.avatarRect.left = 0;
				this.avatarRect.top = 0;
				this.avatarRect.width = -100;
				this.avatarRect.height = -100;
				this.hitAreaA.left = 0;
				this.hitAreaA.top = 0;
				this.hitAreaA.width = -100;
				this.hitAreaA.height = -100;
				this.hitAreaD.left = 0;
				this.hitAreaD.top = 0;
				this.hitAreaD.height = -100;
				this.hitAreaD.width = -100;
				this.badgeRect.left = 0;
				this.badgeRect.top = 0;
				this.badgeRect.width = -100;
				this.badgeRect.height = -100;
				this.hitAreaB.left = 0;
				this.hitAreaB.top = 0;
				this.hitAreaB.height = -100;
				this.hitAreaB.width = -100;
			}
		}

		// Vertical connector for the children. Its length comes from TreeNode.measureLast and
		// measureSelf; the render pass starts at the row bottom and takes half the last child's
		// height off, while the measuring pass starts mid-row.
		if (TreeNode.hasChildren(node))
		{
			int mh = TreeNode.measureLast(node);
			int h2 = TreeNode.measureSelf(node);

			int y = 0;

			int childYOffset = mh - h2;
			if (!render)
			{
				childYOffset -= h2;
				y = measure + h2 / 2;
			} else
			{
				y = node.top + node.height;
				int step = TreeNode.measureSelf(node.children[node.children.length - 1]);
				childYOffset = childYOffset - step / 2; // last node
			}

			// When the first child is a folder the line also spans footerHeight and extraHeight;
			// file nodes below the top level start the line below their own panel.
			if (TreeNode.firstChildIsFolder(node))
			{
				childYOffset += footerHeight;
				childYOffset += extraHeight;
			} else if (node.level > 0 && node.type == TreeNode.TYPE_FILE)
			{
				y += footerHeight;
				y += extraHeight;
			}

			// Folder nodes set pageIndex, the content height for scroll limits and the scroll bar,
			// adding the panel heights when the first child is a folder.
			if (node.type == TreeNode.TYPE_FOLDER)
			{
				int oldPage = pageIndex;
				pageIndex = TreeNode.measureTotal(node);
				if (TreeNode.firstChildIsFolder(node))
				{
					pageIndex += footerHeight;
					pageIndex += extraHeight;
				}
			}

			// Vertical connector line beside the children
			if (node.level <= 0 || ChatManager.alertsEnabled)
			{
				// Number of connector tiles, rounded up: a 250 px line with 100 px tiles needs 3.
				int count = childYOffset / separatorImage.thumbHeight;

				if (childYOffset % separatorImage.thumbHeight != 0)
					count++;

				int clipTop = y;
				int clipBottom = y + childYOffset;

				// Without alerts, an expanded first child of a folder is skipped over: the line
				// starts after that child's full height and the panel.
				if (!ChatManager.alertsEnabled)
				{
					if (node.type == TreeNode.TYPE_FOLDER)
					{
						if (node.children != null && node.children.length > 0 && node.children[0].expanded)
						{
							clipTop += TreeNode.measureTotal(node.children[0]) + footerHeight + extraHeight;
						}
					}
				}

				// The line never starts above the list top, and the clip is reset before and after
				// so no earlier clip affects it and it affects no later drawing.
				if (clipTop < TT365.listTop)
					clipTop = TT365.listTop;

				cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
				cv.clipRect(0f, clipTop, screenWidth, clipBottom, Region.Op.INTERSECT);

				int clipWidth = 0;
				// Line x: in the render pass, rowHeight right of pos, or rowHeight / 2 +
				// iconMargin / 2 right of it when the first child is a song or a level-1 playlist;
				// in the measuring pass, pos itself.
				if (render)
				{
					if (node.children[0].type == TreeNode.TYPE_SONG || (node.children[0].level == 1 && node.children[0].type == TreeNode.TYPE_PLAYLIST))
					{
						clipWidth = pos + rowHeight / 2 + iconMargin / 2;
					} else
					{
						clipWidth = pos + rowHeight;
					}
				} else
				{
					clipWidth = pos;
				}

				for (int i = 0; i < count; i++)
				{
					// Only tiles overlapping the clip band are drawn, but every tile still
					// advances y.
					if (y < clipBottom && y + separatorImage.thumbHeight > clipTop)
						cv.drawBitmap(separatorImage.bitmap, clipWidth, y, null);

					y += separatorImage.thumbHeight;
				}
				cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
			}
		}

		// Children start under the row, and under the panel too for an expanded file node below
		// the top level.
		int h = node.top + node.height;
		if (node.level > 0 && node.type == TreeNode.TYPE_FILE && node.expanded)
		{
			h += footerHeight + extraHeight;
		}

		if (node.expanded && node.children != null && node.children.length > 0)
		{
			int childStartPos = pos;

			// Child indent: without alerts, rows below the top level keep pos, moved back half an
			// expander when the first child is a song or level-1 playlist; otherwise rendered rows
			// indent from their own left edge less iconMargin.
			if (node.level > 0 && !ChatManager.alertsEnabled)
			{
				if (node.children[0].type == TreeNode.TYPE_SONG || (node.children[0].level == 1 && node.children[0].type == TreeNode.TYPE_PLAYLIST))
					childStartPos -= rowHeight / 2;
			} else
			{
				if (render)
				{
					childStartPos = node.left - iconMargin + rowHeight / 2;
					if (node.children[0].type == TreeNode.TYPE_SONG || (node.children[0].level == 1 && node.children[0].type == TreeNode.TYPE_PLAYLIST))
						childStartPos = node.left - iconMargin / 2;
				}
			}

			// Children stack down from h. Once h reaches the screen height the rest are neither
			// laid out nor drawn, so their stored positions are not updated in this pass.
			for (int j = 0; j < node.children.length; j++)
			{
				int w = drawNodeTree(cv, node.children[j], childStartPos, h, true);
				h += w;
				if (h >= screenHeight)
					break;
			}
		}

		// Height used by this node and the children laid out, counted from the top it was given.
		int height2 = h - measure;
		return height2;
	}

	// Hit-tests the tree at (x, y); a tap on the expander toggles the node
	private TreeNode findNodeAt(TreeNode node, int x, int y)
	{
		// A y outside this row searches the expanded children in order. this.expanded set by a
		// child, through an expander toggle or an icon gap tap, ends the search with no node.
		if (y < node.top || y >= node.top + node.height)
		{
			if (node.expanded && node.children != null && node.children.length > 0)
			{
				for (int i = 0; i < node.children.length; i++)
				{
					TreeNode found = findNodeAt(node.children[i], x, y);
					if (found != null)
					{
						return found;
					}
					if (this.expanded)
						return null;
				}
				return null;
			}
			return null;
		}

		// A hit inside the row's text span stores its bounds in dragState, marks the press and
		// returns the node.
		if (x >= node.left && x < node.left + node.totalWidth)
		{
			this.dragState.left = node.left;
			this.dragState.width = node.totalWidth;
			this.dragState.top = node.top;
			this.dragState.height = node.height;
			this.hoverItem = node;
			this.expanded = true;
			return node;
		}

		// Contacts and level-1 playlists consume taps in the gap left of the row, up to the row
		// height plus 3 px, returning no node.
		if ((node.level == 2 && node.type == TreeNode.TYPE_SONG) || (node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST))
		{
			if (x < node.left && x > node.left - node.height - 3)
			{
				this.hoverItem = null;
				this.dragState.width = -100;
				this.expanded = true;
				return null;
			}
			return null;
		}

		// Within lineHeight + 20 px left of other rows lies the expander. A leaf returns itself as
		// a hit; a node with children toggles and returns null with expanded set, so callers stop
		// searching and redraw.
		if (x < node.left && x > node.left - lineHeight - 20)
		{
			boolean isSong = (node.type == TreeNode.TYPE_SONG || (node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST));
			if (!isSong)
			{
				if (node.children == null)
				{
					this.hoverItem = node;
					this.expanded = true;
					this.dragState.left = node.left;
					this.dragState.width = node.totalWidth;
					this.dragState.top = node.top;
					this.dragState.height = node.height;
					return node;
				}
				node.expanded = !node.expanded;
				TT365.mainView.stage = 0;
				this.dragState.width = -100;
				this.expanded = true;
				return null;
			}
		}
		return null;
	}

	/**
	 * Picks the node thumbnail for a size in pixels: up to 20 tiny, 40 small, 60 medium, 80 large,
	 * 100 extra large, above that huge, so 50 gives thumbMedium. Returns null for a null node; the
	 * chosen cursor may still be empty.
	 */
	private static FrameCursor pickLevelImage(TreeNode node, int h)
	{
		if (node == null)
			return null;

		FrameCursor image = null;

		if (h <= 20)
		{
			image = node.thumbTiny;
		} else if (h <= 40)
		{
			image = node.thumbSmall;
		} else if (h <= 60)
		{
			image = node.thumbMedium;
		} else if (h <= 80)
		{
			image = node.thumbLarge;
		} else if (h <= 100)
		{
			image = node.thumbXLarge;
		} else
		{
			image = node.thumbHuge;
		}

		return image;
	}

	// Draws the corner and edge images framing the profile panel
	private void drawFrame(Canvas cv, int x, int y)
	{
		int[] cornerW = new int[4];
		int[] cornerH = new int[4];

		for (int i = 0; i < 4; i++)
		{
			cornerW[i] = cornerImages[i].thumbWidth;
			cornerH[i] = cornerImages[i].thumbHeight;
		}

		int w = screenWidth;

		// Clips to the panel so the frame cannot spill over the rows; the clip is replaced with
		// the full screen at the end.
		cv.clipRect(x, y, screenWidth + x, footerHeight + y + extraHeight, Region.Op.INTERSECT);
		// Left-side pieces sit one pixel in; right-side pieces align to the screen edge, not to x.
		x += 1;

		hlineImages[0].drawable.setBounds(cornerW[0] + x, y, w - cornerW[1], y + hlineImages[0].thumbHeight);
		hlineImages[0].drawable.draw(cv);

		hlineImages[1].drawable.setBounds(cornerW[3] + x, footerHeight + y + extraHeight - hlineImages[1].thumbHeight, w - cornerW[2], y + footerHeight + extraHeight);
		hlineImages[1].drawable.draw(cv);

		int top = y + cornerH[0];
		cachedWidgets[0].drawable.setBounds(x, top, x + cachedWidgets[0].thumbWidth, top + footerHeight + extraHeight - cornerH[3]);
		cachedWidgets[0].drawable.draw(cv);

		top = y + cornerH[1];
		cachedWidgets[1].drawable.setBounds(w - cachedWidgets[1].thumbWidth, top, w, top + footerHeight + extraHeight - cornerH[2]);
		cachedWidgets[1].drawable.draw(cv);

		// Corners are drawn last, over the ends of the edges.
		sizePaint.setAlpha(255);
		cv.drawBitmap(cornerImages[0].bitmap, x, y, sizePaint);
		cv.drawBitmap(cornerImages[1].bitmap, w - cornerImages[1].thumbWidth, y, sizePaint);
		cv.drawBitmap(cornerImages[2].bitmap, w - cornerImages[2].thumbWidth, y + footerHeight + extraHeight - cornerImages[2].thumbHeight, sizePaint);
		cv.drawBitmap(cornerImages[3].bitmap, x, y + footerHeight + extraHeight - cornerImages[3].thumbHeight, sizePaint);

		cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.REPLACE);
	}

    /**
     * Draws one tree item: its thumbnail or icon, selection mark, device and
     * status icons, label, info text and subtitle.
     *
     * Also stores the item's measured and total widths and the label position,
     * and keeps the widest row width in columnCount.
     */
    private void drawItem(TreeNode treeNode, Canvas canvas, int itemHeight) {
        // Shared BaseView paints: their colours are changed here and stay set for the next user.
        Paint textPaint = BaseView.sizePaint;
        int textSizeIndex = BaseView.getSizeIndex();
        Paint smallTextPaint = BaseView.paints[textSizeIndex];
        int smallTextHeight = BaseView.lineHeights[textSizeIndex];

        int imageSize = TT365.roundThumbSize(itemHeight);  // Calculate icon dimensions based on item height

        int currentX = treeNode.left;  // Left edge of the item
        int currentY = treeNode.top;   // Top edge of the item

        // Items at least two lines high show the subtitle on its own line
        boolean tallItem = itemHeight >= BaseView.lineHeight * 2;

        String itemString;  // Info text after the label
        int totalWidth;     // Row width used for the widest-row check

        // Determine if this item is the selected/active item
        boolean isActive = (activeItem != null) && (activeItem == treeNode && chatPanel2.dragging);

        boolean isSelected = false;  // Whether selection background was drawn

        // The blue fill shows only while the contact menu is open on this very node, and covers
        // the icon area.
        if (isActive) {
            // Active item draws with blue background
            textPaint.setARGB(255, 0, 0, 255);
            canvas.drawRect(treeNode.left - treeNode.padX, treeNode.top,
                    treeNode.left + (treeNode.height - 2 * treeNode.depth) + treeNode.padX,
                    treeNode.top + treeNode.height, textPaint);
            isSelected = true;
        }
        // Check if this item is under the pointer
        else if (activePointerId != -1 && hoverItem != null && hoverItem == treeNode &&
                activePointerId >= (treeNode.left + itemHeight)) {
            // Hovered items draw with light background
            textPaint.setARGB(255, 255, 255, 192);
            // The press must lie at or right of left + itemHeight, past the icon. The fill spans
            // from padX before the row to two pixels past its totalWidth from the previous draw.
            canvas.drawRect(treeNode.left - treeNode.padX, treeNode.top,
                    treeNode.left + treeNode.totalWidth + 2,
                    treeNode.top + treeNode.height, textPaint);
            isSelected = true;
        }

        // Build the label and the info text
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        StringBuffer infoBuffer = new StringBuffer();
        infoBuffer.setLength(0);

        // Handle special item types that can have alternative labels
        boolean dummy1 = ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_SONG)) ||
                ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));

        // Contacts and level-1 playlists show the alias when one is set, otherwise the name.
        if (dummy1) {
            // Special case: items with altLabel support (defaults to label if no altLabel)
            if (treeNode.alias == null || treeNode.alias.equals("")) {
                buffer.append(treeNode.name);
            } else {
                buffer.append(treeNode.alias);
            }
        } else {
            // Default: use standard label
            buffer.append(treeNode.name);
        }

        // Add item count/status to the info text
        if (treeNode.level > 0) {
            // Info text after the label: a level-2 group shows its child count, a level-2 playlist
            // count/total/capacity such as " [5/20/100]", contacts their status text or the online
            // or offline string, with the distance added when known.
            boolean showFull =
                    ((treeNode.level == 2) && ((treeNode.type == TreeNode.TYPE_GROUP) ||
                            (treeNode.type == TreeNode.TYPE_PLAYLIST) ||
                            (treeNode.type == TreeNode.TYPE_SONG))) ||
                            ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));

            if (showFull) {
                // Level 2 group shows child count
                if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_GROUP)) {
                    if (treeNode.children == null) {
                        infoBuffer.append(" [" + 0);
                    } else {
                        infoBuffer.append(" [" + treeNode.children.length);
                    }
                } else if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_PLAYLIST)) {
                    // Level 2 playlist shows count/total/capacity
                    infoBuffer.append(" [" + treeNode.count + "/" + treeNode.total + "/" + treeNode.capacity);
                }
                // Others show presence status
                else if ((treeNode.history.state >= 0) && (treeNode.history.state < 6)) {
                    if (treeNode.statusText == null || treeNode.statusText.equals("")) {
                        infoBuffer.append(" [" + TT365.strings.lookup("online"));
                    } else {
                        infoBuffer.append(" [" + treeNode.statusText);
                    }
                } else {
                    infoBuffer.append(" [" + TT365.strings.lookup("offline"));
                }

                // Distance in km with two decimals
                if (treeNode.history.lastId >= 0) {
                    // lastId becomes kilometres with two truncated decimals: 12345 gives "12.34"
                    // and 5070 gives "5.07". Level-2 playlists append "[12.34km]", others ",
                    // 12.34km", inside the bracket.
                    String myString = treeNode.history.lastId / 1000 + "." +
                            (treeNode.history.lastId % 1000) / 100 +
                            (treeNode.history.lastId % 100) / 10;
                    if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_PLAYLIST)) {
                        infoBuffer.append("[" + myString + "km]");
                    } else {
                        infoBuffer.append(", " + myString + "km");
                    }
                }
                infoBuffer.append("]");
            }
            // Files show total count
            else if (treeNode.type == TreeNode.TYPE_FILE) {
                // A file node shows its total unless total is -1.
                if (treeNode.total != -1) infoBuffer.append(" [" + treeNode.total + "]");
            }
            // Other container types show used/total items
            else if (treeNode.total >= 0 && treeNode.count >= 0) {
                infoBuffer.append(" [" + treeNode.count + "/" + treeNode.total + "]");
            }
        } else {
            // Level 0 items: [count] or [count, full]
            infoBuffer.append(" [" + treeNode.count);
            // Top-level rows show " [count]", or " [count, full]" for playlists and songs whose
            // count has reached total.
            if ((treeNode.count >= treeNode.total) &&
                    ((treeNode.type == TreeNode.TYPE_PLAYLIST) ||
                            (treeNode.type == TreeNode.TYPE_SONG))) {
                infoBuffer.append(", " + TT365.strings.lookup("full") + "]");
            } else {
                infoBuffer.append("]");
            }
        }

        // Calculate measured width (label + info text)
        int measuredWidth = (short) (int) (textPaint.measureText(buffer.toString()) + 1);
        itemString = infoBuffer.toString();
        if (itemString != null && itemString.length() > 0) {
            measuredWidth = measuredWidth + (short) (int) (smallTextPaint.measureText(itemString) + 1);
        }
        // measuredWidth is label width plus one and info width plus one, raised to at least two
        // line heights. It feeds totalWidth now and the widest-row total at the end.
        treeNode.measuredWidth = (short) measuredWidth;

        int dummy2 = (2 * BaseView.lineHeight);
        // Use larger width if current is smaller than 2*lineHeight
        if (treeNode.measuredWidth < dummy2) {
            treeNode.measuredWidth = (short) dummy2;
        }
        treeNode.totalWidth = treeNode.measuredWidth;

        int markWidth = 0;  // Width of the selection mark and status icons before the label
        int labelX;         // X where the mark area before the label starts

        // Handle group items (top-level containers)
        if (treeNode.level <= 0 && treeNode.type == TreeNode.TYPE_GROUP) {
            // Draw group thumbnail or reserve its space
            if (treeNode.meta != null) {
                canvas.drawBitmap(treeNode.meta.bitmap, currentX,
                        (treeNode.height - treeNode.meta.thumbHeight) / 2 + currentY, null);
                labelX = treeNode.meta.thumbWidth + minIconSize + currentX;
                treeNode.totalWidth += treeNode.meta.thumbWidth + minIconSize;
            } else {
                labelX = currentX + 21;
                treeNode.totalWidth += 21;
            }
        }
        else if (treeNode.level > 0) {
            if (((treeNode.level == 2) && ((treeNode.type == TreeNode.TYPE_PLAYLIST) ||
                    (treeNode.type == TreeNode.TYPE_SONG))) ||
                    ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST))) {
                int iconSize = treeNode.height - 2 * treeNode.depth;

                // Pressed icon gets a blue background
                if (expanded == true && hoverIndex >= treeNode.top &&
                        hoverIndex < (treeNode.top + treeNode.height)
                        && activePointerId >= (treeNode.left - treeNode.padX)
                        && activePointerId < treeNode.left + iconSize + treeNode.padX) {
                    // Blue fill behind the icon while the press (expanded set) lies on it.
                    textPaint.setARGB(255, 0, 0, 255);
                    canvas.drawRect(treeNode.left - treeNode.padX, treeNode.top,
                            treeNode.left + iconSize + treeNode.padX,
                            treeNode.top + treeNode.height, textPaint);
                }

                int cx = treeNode.left + treeNode.padX;  // Left of the icon area
                int cy = treeNode.top + treeNode.depth;   // Top of the icon area

                // Level 2 playlists: icon and selection mark
                if ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_PLAYLIST)) {
                    boolean isSelectedLevel2;
                    // A group is marked when selected, or when collapsed with a flagged child.
                    isSelectedLevel2 = treeNode.selected || (!treeNode.expanded && TT365.hasFlaggedChild(treeNode));
                    FrameCursor currentBitmap = pickLevelImage(treeNode, imageSize);
                    BitmapHolder drawable = null;

                    // An empty thumbnail triggers a load and a second pick; if still nothing,
                    // TT365.getQicon150 is drawn.
                    if (FrameCursor.isEmpty(currentBitmap)) {
                        BookDetail.loadIcon(treeNode, imageSize);
                        currentBitmap = pickLevelImage(treeNode, imageSize);
                    }

                    if (!FrameCursor.isEmpty(currentBitmap)) {
                        drawable = currentBitmap.currentFrame();  // Get icon/thumbnail
                    }

                    if (drawable == null || drawable.bitmap == null) {
                        drawable = TT365.getQicon150();
                    }
                    drawable.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                            treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                    drawable.drawable.draw(canvas);
                    int markX = cx + iconSize;
                    treeNode.totalWidth += iconSize;

                    // Draw selection square indicator
                    if (isSelectedLevel2) {
                        // The mark is half the icon, at least 18 px: a 40 px icon gives 20, a 30
                        // px icon 18.
                        int squareSize = iconSize / 2;
                        if (squareSize < 18) squareSize = 18;
                        TT365.selectedMark.drawable.setBounds(markX, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2,
                                markX + squareSize, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2 + squareSize);
                        TT365.selectedMark.drawable.draw(canvas);
                        int gap = minIconSize;
                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    } else {
                        markWidth = 0;
                    }

                    // Register an animated icon view
                    if (ChatManager.sending && FrameCursor.isValid(currentBitmap)) {
                        // Views come from the pool at activeIndex, which draw resets to 0. Any
                        // registered view makes draw schedule another redraw 80 ms later.
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.cursor = currentBitmap;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.active = true;
                    }
                }
                // Tall contact rows: avatar, selection mark, device and status icons stacked
                else if (tallItem) {
                    iconSize = treeNode.height - 2 * treeNode.depth;
                    boolean isSelectedLevel2 = treeNode.selected;

                    FrameCursor currentBitmap = pickLevelImage(treeNode, imageSize);
                    BitmapHolder drawable = null;

                    // Contact thumbnails load through TT365.updateFriendField, falling back to
                    // TT365.getDicon150.
                    if (FrameCursor.isEmpty(currentBitmap)) {
                        TT365.updateFriendField(treeNode, imageSize);
                        currentBitmap = pickLevelImage(treeNode, imageSize);
                    }
                    if (!FrameCursor.isEmpty(currentBitmap)) {
                        drawable = currentBitmap.currentFrame();  // Get icon/thumbnail
                    }

                    if (drawable == null || drawable.bitmap == null) {
                        drawable = TT365.getDicon150();
                    }
                    boolean scaledClipLevel2 = true;

                    // Offline unless the presence mode is 0..5
                    scaledClipLevel2 = treeNode.history.state < 0 || treeNode.history.state >= 6;

                    // Online avatars get the normal filter. Offline ones get the grayscale filter,
                    // and their device type is set from TT365.copyText on the address; online
                    // contacts keep the device type already stored.
                    if (!scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else {
                        String label = treeNode.name;
                        if (TT365.copyText(treeNode.address)) {
                            treeNode.history.clientType = "PC";
                        } else {
                            treeNode.history.clientType = "Phone";
                        }
                        drawable.drawable.setColorFilter(colorFilter2);
                    }

                    drawable.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                            treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                    drawable.drawable.draw(canvas);
                    // The filter stays on the Drawable, so after an offline avatar the normal one
                    // is put back. Only online avatars register an animation.
                    if (scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else if (ChatManager.sending && FrameCursor.isValid(currentBitmap)) {
                        // Register an animated icon view
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.cursor = currentBitmap;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.active = true;
                    }

                    // The selection mark, then the device and status column, follow the avatar
                    // after iconGap.
                    int markX = cx + (iconGap + iconSize);
                    treeNode.totalWidth += iconGap + iconSize;
                    // Draw selection square indicator
                    if (isSelectedLevel2) {
                        int squareSize = iconSize / 2;
                        if (squareSize < 18) squareSize = 18;
                        TT365.selectedMark.drawable.setBounds(markX, (iconSize - squareSize) / 2 + cy,
                                markX + squareSize, (iconSize - squareSize) / 2 + cy + squareSize);
                        TT365.selectedMark.drawable.draw(canvas);

                        markX += minIconSize + squareSize;
                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    }

                    // Device and status icons, each a third of the icon size, one above the other
                    int iconSize2 = iconSize / 3;
                    if (iconSize2 < 16) iconSize2 = 16;
                    // dy spreads the two icons evenly: a 60 px icon gives 20 px icons with dy 6,
                    // so they sit 6 and 32 px below the icon top.
                    int dy = (iconSize - 2 * iconSize2) / 3;

                    // Draw device type icon
                    if (treeNode.history.clientType.equals("PC")) {
                        // PC or phone icon, grayed like the avatar for offline contacts and
                        // restored afterwards.
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        pcIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        pcIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    } else {
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        phoneIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        phoneIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    }

                    // Draw presence status icon
                    int updateWorkerId = mapModeToIndex(treeNode.history.state);
                    // mapModeToIndex turns the presence state into a ChatManager.workers index
                    // from 0 to 3.
                    ChatManager.workers[updateWorkerId].drawable.setBounds(markX, cy + dy + iconSize2 + dy,
                            markX + iconSize2, dy + (cy + dy + iconSize2) + iconSize2);
                    ChatManager.workers[updateWorkerId].drawable.draw(canvas);
                    // markWidth adds the status column to any selection mark, giving the space
                    // between labelX and the label.
                    markWidth = minIconSize + iconSize2 + markWidth;
                    treeNode.totalWidth += iconSize2 + minIconSize;
                } else {
                    // Single-line contact rows: device and status icons at half the icon size
                    iconSize = treeNode.height - 2 * treeNode.depth;
                    boolean isSelectedLevel2 = treeNode.selected;

                    FrameCursor currentBitmap = pickLevelImage(treeNode, imageSize);
                    BitmapHolder drawable = null;

                    if (FrameCursor.isEmpty(currentBitmap)) {
                        TT365.updateFriendField(treeNode, imageSize);
                        currentBitmap = pickLevelImage(treeNode, imageSize);
                    }
                    if (!FrameCursor.isEmpty(currentBitmap)) {
                        drawable = currentBitmap.currentFrame();  // Get icon/thumbnail
                    }

                    if (drawable == null || drawable.bitmap == null) {
                        drawable = TT365.getDicon150();
                    }
                    boolean scaledClipLevel2 = true;

                    // Offline unless the presence mode is 0..5
                    scaledClipLevel2 = treeNode.history.state < 0 || treeNode.history.state >= 6;

                    if (!scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else {
                        String label = treeNode.name;
                        if (TT365.copyText(treeNode.address)) {
                            treeNode.history.clientType = "PC";
                        } else {
                            treeNode.history.clientType = "Phone";
                        }
                        drawable.drawable.setColorFilter(colorFilter2);
                    }
                    drawable.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                            treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                    drawable.drawable.draw(canvas);
                    if (scaledClipLevel2) {
                        drawable.drawable.setColorFilter(BaseView.colorFilter);
                    } else if (ChatManager.sending && FrameCursor.isValid(currentBitmap)) {
                        // Register an animated icon view
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.cursor = currentBitmap;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.active = true;
                    }

                    int markX = cx + (iconGap + iconSize);
                    treeNode.totalWidth += iconGap + iconSize;
                    // Draw selection square indicator
                    if (isSelectedLevel2) {
                        int squareSize = iconSize / 2;
                        if (squareSize < 18) squareSize = 18;
                        TT365.selectedMark.drawable.setBounds(markX, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2,
                                markX + squareSize, treeNode.top + treeNode.depth + (iconSize - squareSize) / 2 + squareSize);
                        TT365.selectedMark.drawable.draw(canvas);

                        markX += minIconSize + squareSize;
                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    }

                    // Device and status icons, each half the icon size
                    int iconSize2 = iconSize / 2;
                    // Half-size icons fill the icon height: dy is 0 for any size, so a 31 px icon
                    // gives two 15 px icons one above the other.
                    int dy = (iconSize - 2 * iconSize2) / 2;

                    // Draw device type icon
                    if (treeNode.history.clientType.equals("PC")) {
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        pcIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        pcIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            pcIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    } else {
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(colorFilter2);
                        } else {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                        phoneIcon.drawable.setBounds(markX, cy + dy, markX + iconSize2,
                                cy + dy + iconSize2);
                        phoneIcon.drawable.draw(canvas);
                        if (scaledClipLevel2) {
                            phoneIcon.drawable.setColorFilter(BaseView.colorFilter);
                        }
                    }

                    // Draw presence status icon
                    int updateWorkerId = mapModeToIndex(treeNode.history.state);
                    ChatManager.workers[updateWorkerId].drawable.setBounds(markX, cy + dy + iconSize2 + dy,
                            markX + iconSize2, dy + (cy + dy + iconSize2) + iconSize2);
                    ChatManager.workers[updateWorkerId].drawable.draw(canvas);
                    int gap = minIconSize;
                    markWidth = minIconSize + iconSize2 + markWidth;
                    treeNode.totalWidth += iconSize2 + minIconSize;
                }
                // The label starts after the icon, its padding and minIconSize; markWidth is added
                // when drawing.
                labelX = iconSize + treeNode.padX + minIconSize + currentX;
            }
            // Level 3 items: the user's avatar
            else if (treeNode.level == 3) {
                int iconSize = treeNode.height - 2 * treeNode.depth;
                short left = treeNode.left;
                byte padX = treeNode.padX;
                short top = treeNode.top;
                byte depth = treeNode.depth;
                BitmapHolder avatar = null;

                // Use the user's avatar once it differs from the one last shown
                if ((TT365.avatarTime > TT365.shownAvatarTime || !TT365.avatarKey.equals(TT365.shownAvatarKey))
                        && TT365.userAvatar != null) {
                    avatar = TT365.userAvatar.currentFrame();
                    if (ChatManager.sending && FrameCursor.isValid(TT365.userAvatar)) {
                        // Register an animated icon view
                        Piece view = obtainItemView(activeIndex);
                        activeIndex++;
                        view.clip = dirtyRect;
                        view.cursor = TT365.userAvatar;
                        view.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                                iconSize, iconSize);
                        view.active = true;
                    }
                }
                // Without a newer user avatar the default avatar is drawn.
                if (avatar == null) {
                    avatar = TT365.defaultAvatar; // Default avatar icon
                }
                avatar.drawable.setBounds(treeNode.left, treeNode.top + treeNode.depth,
                        treeNode.left + iconSize, treeNode.top + treeNode.depth + iconSize);
                avatar.drawable.draw(canvas);
                treeNode.totalWidth += iconSize;
                labelX = treeNode.padX + iconSize + minIconSize + currentX;
            }
            // Other items: only a selection mark when collapsed
            else {
                // Other rows get only the selection mark, and only while collapsed; level-2 groups
                // also get it when a child is flagged.
                if (!treeNode.expanded) {
                    boolean isSelectedLevel2 = treeNode.selected;

                    // Level 2 groups with flagged children are marked too
                    boolean isPulsingLevel2 = false;
                    if (!isSelectedLevel2 && (treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_GROUP)) {
                        isPulsingLevel2 = TT365.hasFlaggedChild(treeNode);
                        if (isPulsingLevel2) {
                            isSelectedLevel2 = true;
                        }
                    }
                    if ((isSelectedLevel2)) {
                        // Draw selection square indicator
                        int cx = currentX + 3;

                        // Square is half the row height, at least 18 px, three pixels in from the
                        // row's left.
                        int squareSize = treeNode.height / 2;
                        if (squareSize < 18) squareSize = 18;
                        TT365.selectedMark.drawable.setBounds(cx, (treeNode.height - squareSize) / 2 + currentY,
                                cx + squareSize, (treeNode.height - squareSize) / 2 + currentY + squareSize);
                        TT365.selectedMark.drawable.draw(canvas);

                        markWidth = minIconSize + squareSize + 0;
                        treeNode.totalWidth += squareSize + minIconSize;
                    }
                }
                labelX = currentX;
            }
        } else {
            labelX = currentX;
        }

        // Vertically center the label
        int extra = (treeNode.height - BaseView.lineHeight) / 2;

        boolean dummy3 = ((treeNode.level == 2) && (treeNode.type == TreeNode.TYPE_SONG)) ||
                ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));

        if (dummy3) {
            // Leave room below the label for a subtitle line
            if (treeNode.parent.showDetail == true && treeNode.signature != null && !treeNode.signature.equals("") && tallItem) {
                // Centres label and subtitle together: height 60, lineHeight 24 and an 18 px small
                // line give (60 - 24 - 18 - 2) / 2 = 8.
                extra = (treeNode.height - BaseView.lineHeight - smallTextHeight - 2) / 2;
            } else {
                extra = (treeNode.height - BaseView.lineHeight) / 2;
            }
        } else if (treeNode.level == 3) {
            extra = (treeNode.height - BaseView.lineHeight) / 2;
        }

        // Choose text color
        if (isSelected) {
            // Highlighted item: blue text
            textPaint.setARGB(255, 0, 0, 255);
            smallTextPaint.setARGB(255, 0, 0, 255);
        } else {
            textPaint.setColor(colorNone.getArgb());
            smallTextPaint.setColor(colorNone.getArgb());
        }

        // Save label position
        treeNode.editX = (short) (labelX + markWidth);
        treeNode.editY = (short) (currentY + extra);

        // Draw main text
        canvas.drawText(buffer.toString(), labelX + markWidth,
                currentY + extra + BaseView.ascent, textPaint);
        // totalWidth is recomputed from the label's right edge, replacing the sums made while
        // placing icons.
        treeNode.totalWidth = (short) (int) (labelX + markWidth + 1 + textPaint.measureText(buffer.toString()) -
                treeNode.left);

        // Draw info text after the label
        itemString = infoBuffer.toString();
        if (itemString != null && itemString.length() > 0) {
            // Info text of types above 2 below the top level uses the small font centred against
            // the label; other rows use paintBelow2 in the label colour.
            if (treeNode.level > 0 && treeNode.type > 2) {
                canvas.drawText(itemString, labelX + markWidth + 1 + textPaint.measureText(buffer.toString()),
                        currentY + extra + (BaseView.ascent + smallTextHeight) / 2, smallTextPaint);
                treeNode.totalWidth = (short) (int) (smallTextPaint.measureText(itemString) + 1.0F +
                        treeNode.totalWidth);
            } else {
                Paint smallTextPaint2 = BaseView.paintBelow2;
                // Choose text color
                if (isSelected) {
                    smallTextPaint2.setARGB(255, 0, 0, 255);
                } else {
                    smallTextPaint2.setColor(colorNone.getArgb());
                }

                canvas.drawText(itemString, labelX + markWidth + 1 + textPaint.measureText(buffer.toString()),
                        currentY + extra + (BaseView.ascent + BaseView.ascentBelow2) / 2, smallTextPaint2);
                treeNode.totalWidth = (short) (int) (smallTextPaint2.measureText(itemString) + 1.0F +
                        treeNode.totalWidth);
            }
        }

        // Adjust total width if current is smaller than 2*lineHeight
        if (treeNode.totalWidth < (2 * BaseView.lineHeight)) {
            treeNode.totalWidth = (short) (2 * BaseView.lineHeight);
        }
        // Widest-row width leaves dragDirection out, so horizontal scrolling does not change it:
        // labelX 100, markWidth 20, dragDirection -30 and measuredWidth 150 give 302.
        totalWidth = labelX + markWidth - dragDirection + measuredWidth + 2;

        // Keep the widest row
        if (columnCount < totalWidth) {
            columnCount = totalWidth;
        }
        boolean showSubtitle = ((treeNode.level == 2) && ((treeNode.type == TreeNode.TYPE_PLAYLIST) || (treeNode.type == TreeNode.TYPE_SONG))) || ((treeNode.level == 1) && (treeNode.type == TreeNode.TYPE_PLAYLIST));
        // Draw the subtitle when the parent shows subtitles
        if (showSubtitle && treeNode.parent.showDetail == true) {
            textPaint.setColor(colorGray.getArgb());
            smallTextPaint.setColor(colorGray.getArgb());

            if (tallItem) {
                // Subtitle on the line below the label
                if (treeNode.signature != null && !treeNode.signature.equals("")) {
                    canvas.drawText(treeNode.signature, labelX + markWidth, extra + currentY +
                            BaseView.lineHeight + BaseView.ascentBelow1, smallTextPaint);
                }
                // The row widths grow to cover the subtitle, each kept at least two line heights.
                int subtitleWidth = treeNode.signature != null
                        ? (int) (smallTextPaint.measureText(treeNode.signature) + 1.0F) : 0;
                int ty = labelX + markWidth + subtitleWidth;
                if (treeNode.totalWidth < (ty - treeNode.left)) {
                    treeNode.totalWidth = (short) (ty - treeNode.left);
                }
                if (treeNode.measuredWidth < (treeNode.height + 3 + subtitleWidth)) {
                    treeNode.measuredWidth = (short) (treeNode.height + 3 + subtitleWidth);
                }
                if (treeNode.totalWidth < (2 * BaseView.lineHeight)) {
                    treeNode.totalWidth = (short) (2 * BaseView.lineHeight);
                }
                if (treeNode.measuredWidth < (2 * BaseView.lineHeight)) {
                    treeNode.measuredWidth = (short) (2 * BaseView.lineHeight);
                }

                totalWidth = labelX + markWidth - dragDirection + subtitleWidth + 2;
                if (columnCount < totalWidth) {
                    columnCount = totalWidth;
                }
            } else {
                // Subtitle after the label and info text: "label [info] -- subtitle"
                int subtitleWidth = 0;
                if (treeNode.signature != null && !treeNode.signature.equals("")) {
                    canvas.drawText(" -- " + treeNode.signature, labelX + markWidth + measuredWidth,
                            (treeNode.height - BaseView.lineHeightBelow1) / 2 + currentY + BaseView.ascentBelow1,
                            smallTextPaint);
                    subtitleWidth = (int) (smallTextPaint.measureText(" -- " + treeNode.signature) + 1.0F);
                }
                int ty = labelX + markWidth + subtitleWidth;
                if (treeNode.totalWidth < (ty - treeNode.left)) {
                    treeNode.totalWidth = (short) (ty - treeNode.left);
                }
                if (treeNode.measuredWidth < (treeNode.height + 3 + subtitleWidth + measuredWidth)) {
                    treeNode.measuredWidth = (short) (treeNode.height + 3 + subtitleWidth + measuredWidth);
                }
                if (treeNode.totalWidth < (2 * BaseView.lineHeight)) {
                    treeNode.totalWidth = (short) (2 * BaseView.lineHeight);
                }
                if (treeNode.measuredWidth < (2 * BaseView.lineHeight)) {
                    treeNode.measuredWidth = (short) (2 * BaseView.lineHeight);
                }
                // Width counts the label, info and subtitle plus four pixels.
                totalWidth = labelX + markWidth + measuredWidth - dragDirection + subtitleWidth + 4;
                if (columnCount < totalWidth) {
                    columnCount = totalWidth;
                }
            }
        }
    }

    // Clamps the menu rectangle to the visible area below the title bar and applies it.
    private void showMenuAt(final ScrollableList list, int n, int n2, int n3, int n4) {
        // Horizontal: shifted left to fit, so n 400 with width 150 on a 480 px screen becomes 330;
        // then not below 0, and a width still too wide is cut to the screen width.
        if (n + n3 > screenWidth) {
            n = screenWidth - n3;
        }
        if (n < 0) {
            n = 0;
        }
        if (n + n3 > screenWidth) {
            n3 = screenWidth;
        }
        // Vertical: height at most the space from the title bar to dividerY, top not above
        // topBound, then moved up so the bottom stays at dividerY; the final top is never above
        // the title bar.
        if (n4 > dividerY - TT365.titleBarHeight) {
            n4 = dividerY - TT365.titleBarHeight;
        }
        if (n2 < this.topBound) {
            n2 = this.topBound;
        }
        if (n2 + n4 > dividerY) {
            n2 = dividerY - n4;
        }
        list.setBounds(n, n2 < TT365.titleBarHeight ? TT365.titleBarHeight : n2, n3, n4);
    }

    // Asks for confirmation when unfinished games or open chat windows exist; returns true if the dialog was shown.
    private static boolean confirmExit(final String s) {
        boolean b = false;
        // Unfinished games are the sum of getMaxPlayers over the cached rooms; a room that throws
        // is skipped.
        final Enumeration games = TT365.cache.elements();
        int n = 0;
        while (games.hasMoreElements()) {
            try {
                final AppBase app = (AppBase)games.nextElement();
                if (app != null) {
                    n = app.getMaxPlayers() + n;
                }
            }
            catch (Throwable t) {}
        }
        int n2;
        // A visible chat window from this screen or from the search page counts as an open chat.
        if (BackgroundScreen.activeGame != null && BackgroundScreen.activeGame.visible) {
            n2 = 1;
        }
        else if (SearchPage.chatFrame != null && SearchPage.chatFrame.visible) {
            n2 = 1;
        }
        else {
            n2 = 0;
        }
        if (n > 0 || n2 != 0) {
            final StringBuffer sb = new StringBuffer();
            if (n > 0) {
                sb.append("\u60a8\u6709" + n + "\u4e2a\u8fd8\u672a\u7ed3\u675f\u7684\u6e38\u620f\uff0c\u82e5");
                // s is "Left" for leaving and anything else for exiting. It picks the wording and
                // is passed on in the event as "WC_" + s + ":" followed by the message.
                if (s.equals("Left")) {
                    sb.append("\u79bb\u53bb");
                }
                else {
                    sb.append("\u9000\u51fa");
                }
                sb.append("\uff0c\u7b97\u9003\u8dd1\uff0c\u8981\u7f5a\u5206\u7684\u3002\n");
            }
            if (n2 != 0) {
                if (n > 0) {
                    sb.append("\u5e76\u4e14");
                }
                sb.append("\u60a8\u6709\u804a\u5929\u7a97\u53e3\u672a\u5173\u95ed\u3002\n");
            }
            sb.append("\u60a8\u786e\u5b9a\u8981");
            if (s.equals("Left")) {
                sb.append("\u79bb\u53bb");
            }
            else {
                sb.append("\u9000\u51fa");
            }
            sb.append("\u5417\uff1f");
            // Returning true tells the caller to wait for the dialog instead of leaving or exiting
            // now.
            TT365.mainView.postEvent("TT_AskDia2", "WC_" + s + ":" + sb.toString());
            b = true;
        }
        return b;
    }

    // Reuses a pooled piece at the given index or appends a new one.
    private Piece obtainItemView(final int n) {
        if (this.itemList == null) {
            this.itemList = new ViewPool();
        }
        Piece piece;
        // Callers pass activeIndex, which rises by one per view, so a new piece is appended
        // exactly at the pool size: with 3 pooled pieces, index 3 appends the fourth.
        if (n < this.itemList.size) {
            piece = ViewPool.get(this.itemList, n);
        }
        else {
            piece = new Piece(this.scrollOffset10);
            ViewPool.add(this.itemList, piece);
        }
        return piece;
    }

    /**
     * Draws the profile header at (n, n2): the avatar, the user's title with an arrow, the status
     * text in brackets and the signature, and stores each touch area for setSize. n is the panel x
     * used when alerts are on, n2 the panel top.
     */
    private void drawProfileRow(final Canvas canvas, final int n, final int n2) {
        final int dragDirection = this.dragDirection;
        final int leftMargin = BackgroundScreen.leftMargin;
        final int rowHeight = this.rowHeight;
        BackgroundScreen.paintAbove1.setARGB(255, 0, 0, 255);

        // Without a background image the header band is tiled with hbgImage1 to the screen edge.
        if (BackgroundScreen.backgroundBitmap == null && BackgroundScreen.hbgImage1 != null) {
            int n3;
            if (ChatManager.alertsEnabled) {
                n3 = n + 3;
            }
            else {
                n3 = this.dragDirection + BackgroundScreen.leftMargin + this.rowHeight / 2;
            }
            int n4 = (screenWidth - n3) / BackgroundScreen.hbgImage1.thumbWidth;
            if ((screenWidth - n3) % BackgroundScreen.hbgImage1.thumbWidth != 0) {
                ++n4;
            }
            for (int i = 0; i < n4; ++i) {
                BackgroundScreen.hbgImage1.drawable.setBounds(n3, n2, BackgroundScreen.hbgImage1.thumbWidth + n3, this.footerHeight + n2);
                BackgroundScreen.hbgImage1.drawable.draw(canvas);
                n3 += BackgroundScreen.hbgImage1.thumbWidth;
            }
        }
        BackgroundScreen.paintAbove1.setARGB(255, 0, 0, 0);
        int n5;
        if (ChatManager.alertsEnabled) {
            n5 = n + 3;
        }
        else {
            n5 = this.dragDirection + BackgroundScreen.leftMargin + this.rowHeight / 2;
        }
        // Records the panel top so setSize can find the button band below it.
        this.bounceOffset = n2;
        // Padding of at least 7 px. The avatar side is the panel height less twice the padding,
        // kept between 20 and 150: footerHeight 60, extraHeight 30 and padding 7 give 76.
        int lineHeightBelow2 = ChatLayout.lineHeightBelow1 / 4;
        if (lineHeightBelow2 < 7) {
            lineHeightBelow2 = 7;
        }
        int extraHeight = this.footerHeight + this.extraHeight - lineHeightBelow2 * 2;
        if (extraHeight > 150) {
            extraHeight = 150;
        }
        else if (extraHeight < 20) {
            extraHeight = 20;
        }
        // The header icon is cached in TT365.profileIcon: re-picked when empty, loaded through
        // updateFriendField when still empty, and replaced by TT365.getDicon150 when nothing is
        // available.
        if (FrameCursor.isEmpty(TT365.profileIcon) && FrameCursor.isEmpty(TT365.profileIcon = pickLevelImage(TT365.currentItem, extraHeight))) {
            TT365.updateFriendField(TT365.currentItem, extraHeight);
            TT365.profileIcon = pickLevelImage(TT365.currentItem, extraHeight);
        }
        BitmapHolder profileIcon = null;
        if (!FrameCursor.isEmpty(TT365.profileIcon)) {
            profileIcon = TT365.profileIcon.currentFrame();
        }
        if (profileIcon == null || profileIcon.bitmap == null) {
            profileIcon = TT365.getDicon150();
        }
        this.avatarRect.left = n5 + lineHeightBelow2;
        if (ChatManager.alertsEnabled) {
            final HitBox avatarRect = this.avatarRect;
            avatarRect.left -= 2;
        }
        this.avatarRect.width = extraHeight;
        this.avatarRect.height = extraHeight;
        // n6 is a third of the space the two text lines leave: footerHeight 60 with lines of 20
        // and 16 gives 8. It is the title's top gap and, halved, the signature's.
        final int n6 = (this.footerHeight - ChatLayout.lineHeightBelow1 - ChatLayout.lineHeightBelow2) / 3;
        this.avatarRect.top = lineHeightBelow2 + n2;
        profileIcon.drawable.setBounds(this.avatarRect.left, this.avatarRect.top, this.avatarRect.left + extraHeight, this.avatarRect.top + extraHeight);
        profileIcon.drawable.draw(canvas);
        if (ChatManager.sending && FrameCursor.isValid(TT365.profileIcon)) {
            final Piece obtainItemView = this.obtainItemView(this.activeIndex);
            ++this.activeIndex;
            obtainItemView.clip = this.dirtyRect;
            obtainItemView.cursor = TT365.profileIcon;
            obtainItemView.setBounds(this.avatarRect.left, this.avatarRect.top, extraHeight, extraHeight);
            obtainItemView.active = true;
        }
        // The title touch area is the upper half of the header, from after the avatar to the end
        // of the text.
        this.hitAreaA.left = this.avatarRect.left + this.avatarRect.width + ChatLayout.lineHeightBelow1 / 4;
        this.hitAreaA.top = n2;
        BackgroundScreen.paintBelow1.setARGB(255, 0, 0, 0);
        canvas.drawText(TT365.currentTitle, this.hitAreaA.left, n2 + n6 + ChatLayout.ascentBelow1, BackgroundScreen.paintBelow1);
        this.hitAreaA.width = (int)BackgroundScreen.paintBelow1.measureText(TT365.currentTitle) + 1;
        this.hitAreaA.height = this.footerHeight / 2;
        if (this.activeOption == 1) {
            TT365.drawInsetBorder(canvas, this.hitAreaA);
        }
        // Arrow after the title, drawn pressed when activeOption is 2.
        final int n7 = ChatLayout.lineHeight * 5 / 9;
        final int n8 = n7 * 2 / 3;
        TT365.drawArrow(canvas, this.hitAreaA.left + this.hitAreaA.width + ChatLayout.lineHeightBelow1 / 2 + n7 / 2, n2 + n6 + (ChatLayout.lineHeightBelow1 - n8) / 2, n7, n8, this.activeOption == 2, 1);
        // badgeRect is two line heights wide and ends at the arrow's right edge, covering the
        // arrow and the end of the title; a tap there opens the status menu.
        this.badgeRect.top = this.hitAreaA.top;
        this.badgeRect.height = this.hitAreaA.height;
        this.badgeRect.width = ChatLayout.lineHeight * 2;
        this.badgeRect.left = this.hitAreaA.left + this.hitAreaA.width + ChatLayout.lineHeightBelow1 / 2 + n7 - this.badgeRect.width;
        // Status text 8 px after badgeRect, at least two line heights wide for touch. The wider
        // header areas raise columnCount so the header can scroll sideways too.
        this.hitAreaB.left = this.badgeRect.left + this.badgeRect.width + 8;
        this.hitAreaB.top = this.hitAreaA.top;
        this.hitAreaB.height = this.hitAreaA.height;
        BackgroundScreen.paintBelow1.setARGB(255, 0, 0, 255);
        canvas.drawText("[" + ChatManager.statusText + "]", this.hitAreaB.left + 2, n2 + n6 + ChatLayout.ascentBelow1, BackgroundScreen.paintBelow1);
        this.hitAreaB.width = (int)BackgroundScreen.paintBelow1.measureText("[" + ChatManager.statusText + "]") + 1;
        if (this.hitAreaB.width < ChatLayout.lineHeight * 2) {
            this.hitAreaB.width = ChatLayout.lineHeight * 2;
        }
        if (this.columnCount < this.hitAreaB.left + this.hitAreaB.width - 2) {
            this.columnCount = this.hitAreaB.left + this.hitAreaB.width - 2;
        }
        if (this.activeOption == 3) {
            TT365.drawInsetBorder(canvas, this.hitAreaB);
        }
        // Signature area is the lower half of the header. An empty signature shows a prompt,
        // tapped the same way.
        this.hitAreaD.left = this.hitAreaA.left;
        this.hitAreaD.top = this.footerHeight / 2 + n2;
        this.hitAreaD.height = this.footerHeight / 2;
        BackgroundScreen.paintBelow2.setARGB(255, 0, 0, 0);
        if (TT365.currentItem == null || TT365.currentItem.signature == null || TT365.currentItem.signature.equals("")) {
            final String encoding = "\u7f16\u8f91\u4e2a\u6027\u5316\u7b7e\u540d";
            canvas.drawText(encoding, this.hitAreaD.left, this.footerHeight / 2 + n2 + n6 / 2 + ChatLayout.ascentBelow2, BackgroundScreen.paintBelow2);
            this.hitAreaD.width = (int)BackgroundScreen.paintBelow2.measureText(encoding) + 1;
        }
        else {
            canvas.drawText(TT365.currentItem.signature, this.hitAreaD.left, this.footerHeight / 2 + n2 + n6 / 2 + ChatLayout.ascentBelow2, BackgroundScreen.paintBelow2);
            this.hitAreaD.width = (int)BackgroundScreen.paintBelow2.measureText(TT365.currentItem.signature) + 1;
        }
        if (this.hitAreaD.width < ChatLayout.lineHeight * 2) {
            this.hitAreaD.width = ChatLayout.lineHeight * 2;
        }
        if (this.columnCount < this.hitAreaD.left + this.hitAreaD.width - 2) {
            this.columnCount = this.hitAreaD.left + this.hitAreaD.width - 2;
        }
        if (this.activeOption == 4) {
            TT365.drawInsetBorder(canvas, this.hitAreaD);
        }
    }

    /**
     * Opens the member menu for treeNode at the touch point. Rows are two lines high, the height
     * is rows times that plus 5, the width at least 130 and enough for the widest label plus two
     * lines, and the top a fifth of the height above the touch.
     */
    private void showBackButtonMenu(final TreeNode treeNode, final int n, final int n2) {
        this.resetAllSelections();
        BackgroundScreen.activeItem = treeNode;
        initProfileMenu();
        int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.backButton.setRowHeight(lineHeight);
        int n3 = lineHeight * BackgroundScreen.backButton.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.backButton.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.backButton.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        // Show the pinned position next to the "pin at position" entry.
        if (BackgroundScreen.activeItem.history.lastSayNo >= 0) {
            for (int k = 0; k < BackgroundScreen.backButton.labels.length; ++k) {
                if (BackgroundScreen.backButton.labels[k].startsWith("\u56fa\u5b9a\u4f4d\u7f6e\u4e8e")) {
                    // lastSayNo is 0-based, so 2 shows position 3. The labels are new each time,
                    // so the suffix is not added twice.
                    BackgroundScreen.backButton.labels[k] = "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e" + (BackgroundScreen.activeItem.history.lastSayNo + 1);
                    break;
                }
            }
        }
        this.showMenuAt(BackgroundScreen.backButton, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.backButton.dragging = true;
    }

    /**
     * Opens the group menu for treeNode at the touch point, sized like the other tree menus after
     * initGroupMenu has loaded the node's stored mode and labels.
     */
    private void showBlacklistSourceMenu(final TreeNode treeNode, final int n, final int n2) {
        this.resetAllSelections();
        BackgroundScreen.activeItem = treeNode;
        initGroupMenu();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.blacklistMenuSource.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.blacklistMenuSource.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.blacklistMenuSource.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.blacklistMenuSource.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        this.showMenuAt(BackgroundScreen.blacklistMenuSource, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.blacklistMenuSource.dragging = true;
    }

    private void showActionPanel(final MoveType textCount) {
        // Acts only for the current menuBar. Any other or null MoveType is ignored.
        if (textCount != null && textCount == this.menuBar) {
            this.resetAllSelections();
            try {
                this.resetAllSelections();
                final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                this.actionPanel.setRowHeight(lineHeight);
                int n3 = lineHeight * this.actionPanel.labels.length + 5;
                int i = 100;
                final Paint paintBelow1 = ChatLayout.paintBelow1;
                for (int j = 0; j < this.actionPanel.labels.length; ++j) {
                    final int n4 = ChatLayout.lineHeight * 3 + (int)paintBelow1.measureText(this.actionPanel.labels[j]);
                    if (i < n4) {
                        i = n4;
                    }
                }
                // The menu hangs from dividerY at the left edge: five 48 px rows make 245, so with
                // dividerY 700 it starts at 455. A taller menu is pinned under the title bar and
                // cut.
                int n5 = ChatLayout.dividerY - n3;
                if (n5 < TT365.titleBarHeight) {
                    n3 = ChatLayout.dividerY - TT365.titleBarHeight;
                    n5 = TT365.titleBarHeight;
                }
                this.showMenuAt(this.actionPanel, 0, n5, i, n3);
                this.actionPanel.dragging = true;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            // Registers this screen as the back-key target while the menu shows.
            TT365.setResettable((Resettable)this);
        }
    }

    /**
     * Closes the main menu; with b true this screen is registered as the back-key target again.
     */
    private void hideActionPanel(final boolean b) {
        this.actionPanel.dragging = false;
        if (b) {
            TT365.setResettable((Resettable)this);
        }
    }

    /**
     * Opens the level-3 node menu; activeItem is set after sizing and before showing.
     */
    private void showBlacklistMenu(final TreeNode activeItem, final int n, final int n2) {
        this.resetAllSelections();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.blacklistMenu.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.blacklistMenu.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.blacklistMenu.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.blacklistMenu.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        BackgroundScreen.activeItem = activeItem;
        this.showMenuAt(BackgroundScreen.blacklistMenu, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.blacklistMenu.dragging = true;
    }

    private void showChatGroupMenu(final TreeNode activeItem, final int n, final int n2) {
        this.resetAllSelections();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.chatGroupMenu.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.chatGroupMenu.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.chatGroupMenu.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.chatGroupMenu.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        BackgroundScreen.activeItem = activeItem;
        // Entry 4 shows the node's showDetail as a check.
        BackgroundScreen.chatGroupMenu.checked[4] = BackgroundScreen.activeItem.showDetail;
        this.showMenuAt(BackgroundScreen.chatGroupMenu, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.chatGroupMenu.dragging = true;
    }

    private void showFriendItemMenu(final TreeNode activeItem, final int n, final int n2) {
        this.resetAllSelections();
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.friendItem.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.friendItem.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.friendItem.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.friendItem.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        // A new checked array each time: only entry 1, the signature toggle, reflects the node.
        final boolean[] checked = new boolean[BackgroundScreen.friendItem.labels.length];
        for (int k = 0; k < checked.length; ++k) {
            checked[k] = false;
        }
        if (activeItem.showDetail) {
            checked[1] = true;
        }
        BackgroundScreen.friendItem.checked = checked;
        BackgroundScreen.activeItem = activeItem;
        this.showMenuAt(BackgroundScreen.friendItem, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.friendItem.dragging = true;
    }

    private void showChatPanelMenu(final TreeNode activeItem, final int n, final int n2) {
        this.resetAllSelections();

        // Counts level-1 nodes, the friend groups, among the contact's grandparent's children;
        // activeItem.parent.parent must be set.
        final TreeNode parent = activeItem.parent.parent;
        int n3 = 0;
        for (int i = 0; i < parent.children.length; ++i) {
            if (parent.children[i].level == 1) {
                ++n3;
            }
        }

        // The "move to group" entry is only offered when there is more than one group.
        if (n3 > 1) {
            final String[] labels = {"\u6253\u5f00\u804a\u5929\u7a97\u53e3", "\u79fb\u52a8\u5230\u7ec4", "\u5220\u9664\u6b64\u4eba",
                    "\u4fee\u6539\u663e\u793a\u540d", "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e", "\u5fae\u535a", "\u76f8\u518c", "\u8d44\u6599", "\u8bbe\u7f6e"};
            BackgroundScreen.chatPanel2.labels = labels;
            final boolean[] hasArrow = new boolean[labels.length];
            for (int i = 0; i < hasArrow.length; ++i) {
                hasArrow[i] = false;
            }
            // Arrows on the move entry and the last entry, which open submenus.
            hasArrow[1] = true;
            hasArrow[8] = true;
            BackgroundScreen.chatPanel2.hasArrow = hasArrow;
        }
        else {
            final String[] labels = {"\u6253\u5f00\u804a\u5929\u7a97\u53e3",
                    "\u5220\u9664\u6b64\u4eba", "\u4fee\u6539\u663e\u793a\u540d",
                    "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e", "\u5fae\u535a", "\u76f8\u518c", "\u8d44\u6599", "\u8bbe\u7f6e"};
            BackgroundScreen.chatPanel2.labels = labels;
            final boolean[] hasArrow = new boolean[labels.length];
            for (int i = 0; i < hasArrow.length; ++i) {
                hasArrow[i] = false;
            }
            hasArrow[7] = true;
            BackgroundScreen.chatPanel2.hasArrow = hasArrow;
        }
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.chatPanel2.setRowHeight(lineHeight);
        final int n4 = lineHeight * BackgroundScreen.chatPanel2.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.chatPanel2.labels.length; ++j) {
            final int n5 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.chatPanel2.labels[j]);
            if (i < n5) {
                i = n5;
            }
        }
        BackgroundScreen.activeItem = activeItem;
        // Shows the pinned position, 1-based, in the pin entry, as showBackButtonMenu does.
        if (activeItem.history.lastSayNo >= 0) {
            for (int k = 0; k < BackgroundScreen.chatPanel2.labels.length; ++k) {
                if (BackgroundScreen.chatPanel2.labels[k].startsWith("\u56fa\u5b9a\u4f4d\u7f6e\u4e8e")) {
                    BackgroundScreen.chatPanel2.labels[k] = "\u56fa\u5b9a\u4f4d\u7f6e\u4e8e" + (BackgroundScreen.activeItem.history.lastSayNo + 1);
                    break;
                }
            }
        }
        this.showMenuAt(BackgroundScreen.chatPanel2, n, n2 - n4 / 5, i, n4);
        BackgroundScreen.chatPanel2.dragging = true;
    }

    /**
     * Opens the background menu to the left of the button at (n, n2). The colour swatches and the
     * marked row are refreshed first, so the menu shows choices made since it was built.
     */
    private void showBackgroundMenu(final int n, final int n2) {
        this.resetAllSelections();
        final String[] array = TT365.backgroundNames;
        // n3 is the text colour row, n + 3 for n built-in backgrounds; the signature colour row
        // follows it.
        final int n3 = TT365.backgroundNames.length + 1 + 1 + 1;
        BackgroundScreen.backgroundItem.itemColors[n3] = BackgroundScreen.colorNone;
        BackgroundScreen.backgroundItem.itemColors[n3 + 1] = BackgroundScreen.colorGray;
        if (BackgroundScreen.customBackgroundPath != null) {
            BackgroundScreen.backgroundItem.hoverRow = TT365.backgroundNames.length + 1;
        }
        else {
            BackgroundScreen.backgroundItem.hoverRow = BackgroundScreen.selectedIndex + 1;
        }
        if (BackgroundScreen.backgroundItem.hoverRow < 0) {
            BackgroundScreen.backgroundItem.hoverRow = 0;
        }
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.backgroundItem.setRowHeight(lineHeight);
        final int n4 = lineHeight * BackgroundScreen.backgroundItem.labels.length + 5;
        int i = 130;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.backgroundItem.labels.length; ++j) {
            final int n5 = ChatLayout.lineHeight * 3 + (int)paintBelow1.measureText(BackgroundScreen.backgroundItem.labels[j]);
            if (i < n5) {
                i = n5;
            }
        }
        // The menu ends at n and keeps at least 70 px to its right: on a 480 px screen with width
        // 200 and n 460 it starts at 210 rather than 260.
        int n6 = n - i;
        if (BackgroundScreen.screenWidth - n6 - i < 70) {
            n6 = BackgroundScreen.screenWidth - i - 70;
        }
        this.showMenuAt(BackgroundScreen.backgroundItem, n6, n2 - n4 / 5, i, n4);
        BackgroundScreen.backgroundItem.dragging = true;
    }

    /**
     * Opens the sort submenu. The node's saved key and direction are loaded into its history, the
     * row for key k (k - 1) is checked, and label 1 is swapped for level-2 groups. activeItem must
     * be set, as its level is read without a check.
     */
    private void showSortMenu(final int n, final int n2) {
        if (BackgroundScreen.activeItem != null) {
            final TreeSorter treeSorter = new TreeSorter(BackgroundScreen.activeItem);
            treeSorter.loadSortOrder();
            if (BackgroundScreen.activeItem.history != null) {
                BackgroundScreen.activeItem.history.format = (byte)treeSorter.sortKey;
                BackgroundScreen.activeItem.history.loaded = treeSorter.ascending;
            }
        }
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.eleventhOverlay.setRowHeight(lineHeight);
        final int n3 = lineHeight * BackgroundScreen.eleventhOverlay.labels.length + 5;
        int i = 90;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int j = 0; j < BackgroundScreen.eleventhOverlay.labels.length; ++j) {
            final int n4 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.eleventhOverlay.labels[j]);
            if (i < n4) {
                i = n4;
            }
        }
        for (int k = 0; k < BackgroundScreen.eleventhOverlay.checked.length; ++k) {
            BackgroundScreen.eleventhOverlay.checked[k] = false;
        }
        if (BackgroundScreen.activeItem != null && BackgroundScreen.activeItem.history != null && BackgroundScreen.activeItem.history.format > 0) {
            BackgroundScreen.eleventhOverlay.checked[BackgroundScreen.activeItem.history.format - 1] = true;
        }
        if (BackgroundScreen.activeItem.level == 2 && BackgroundScreen.activeItem.type == TreeNode.TYPE_GROUP) {
            BackgroundScreen.eleventhOverlay.labels[1] = "\u6309\u7fa4ID";
        }
        else {
            BackgroundScreen.eleventhOverlay.labels[1] = "\u6309\u6027\u522b";
        }
        this.showMenuAt(BackgroundScreen.eleventhOverlay, n, n2 - n3 / 5, i, n3);
        BackgroundScreen.eleventhOverlay.dragging = true;
    }

    // Lists every other group as a target for moving the active item.
    private void showMoveToGroupMenu(final int n, final int n2) {
        String[] labels;
        // Locked on the grandparent while reading its children. Fewer than two friend groups leave
        // the menu closed.
        synchronized (BackgroundScreen.activeItem.parent.parent) {
            int n3 = 0;
            for (int i = 0; i < BackgroundScreen.activeItem.parent.parent.children.length; ++i) {
                if (BackgroundScreen.activeItem.parent.parent.children[i].level == 1) {
                    ++n3;
                }
            }
            if (n3 < 2) {
                return;
            }
            --n3;
            labels = new String[n3];
            int n4 = 0;
            for (int j = 0; j < BackgroundScreen.activeItem.parent.parent.children.length; ++j) {
                // The contact's own group is skipped by its sortIndex, taken as its index among
                // the grandparent's children: groups at 0, 1 and 2 with the own group at 1 list
                // groups 0 and 2.
                if (BackgroundScreen.activeItem.parent.parent.children[j].level == 1 && BackgroundScreen.activeItem.parent.sortIndex != j) {
                    labels[n4] = BackgroundScreen.activeItem.parent.parent.children[j].name;
                    ++n4;
                }
            }
        }
        BackgroundScreen.dpadLeft.labels = labels;
        final int lineHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
        BackgroundScreen.dpadLeft.setRowHeight(lineHeight);
        final int n5 = lineHeight * BackgroundScreen.dpadLeft.labels.length + 5;
        int k = 95;
        final Paint paintBelow1 = ChatLayout.paintBelow1;
        for (int l = 0; l < BackgroundScreen.dpadLeft.labels.length; ++l) {
            final int n6 = ChatLayout.lineHeight * 2 + (int)paintBelow1.measureText(BackgroundScreen.dpadLeft.labels[l]);
            if (k < n6) {
                k = n6;
            }
        }
        this.showMenuAt(BackgroundScreen.dpadLeft, n, n2 - n5 / 5, k, n5);
        BackgroundScreen.dpadLeft.dragging = true;
    }

    /**
     * Sets the ask dialog kind to ASK and logs TT_AskDia to the main view.
     */
    public static void showAskDialog() {
        TT365.askDialogId = DialogType.ASK;
        TT365.mainView.log("TT_AskDia");
    }

    /**
     * Shows the save menu for activeItem, which must be non-null. Rows are two line heights tall.
     * The width is at least 95 and grows to the widest label plus two line heights.
     */
    private void showSaveChatMenu(int x, int y) {
        int rowHeight = lineHeight + lineHeight;
        actionPad.setRowHeight(rowHeight);
        int menuHeight = rowHeight * actionPad.labels.length + 5;
        int menuWidth = 95;
        Paint p = paintBelow1;
        for (int i = 0; i < actionPad.labels.length; i++) {
            int textWidth = lineHeight * 2 + (int) p.measureText(actionPad.labels[i]);
            if (menuWidth < textWidth) {
                menuWidth = textWidth;
            }
        }
        // Level-2 nodes get a different wording for label 0 than other nodes.
        if (activeItem.level == 2) {
            actionPad.labels[0] = "\u79c1\u804a\u4fdd\u5b58";
        } else {
            actionPad.labels[0] = "\u804a\u5929\u4fdd\u5b58";
        }
        // The stored save flag is read into history.quota, and above 0 checks the entry. The group
        // menu reads the same store with true, this one with false.
        byte st = ChatHistoryStore.readChatHistory(activeItem.id, false);
        activeItem.history.quota = st;
        if (st > 0) {
            actionPad.checked[0] = true;
        } else {
            actionPad.checked[0] = false;
        }
        showMenuAt(actionPad, x, y - menuHeight / 5, menuWidth, menuHeight);
        actionPad.dragging = true;
    }

    /**
     * Logs out to the main menu: stops background tasks, ends and forgets the cached rooms, clears
     * caches, switches the view to MODE_MAIN with a main screen, clears panels, redraws and
     * flushes chat frames. Any failure is printed and the remaining steps are skipped.
     */
    public static void logoutCurrentUser() {
        try {
            TT365.shutdownTasks();
            // The open rooms end as quitting ends them (their servers drop the user), and are forgotten.
            for (Enumeration e = TT365.cache.elements(); e.hasMoreElements();)
                ((AppBase) e.nextElement()).onGameEnd();
            TT365.cache.clear();
            TT365.clearCache();
            TT365View.mode = TT365View.MODE_MAIN;
            if (TT365View.mainScreen == null) {
                TT365View.mainScreen = new MainMenuScreen();
            }
            TT365View.clearPanels();
            TT365.mainView.stage = 0;
            TT365.mainView.isReady2();
            ChatManager.flushAllFrames();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Shows the category menu for activeItem, which must be non-null. Exactly one category entry is
     * checked, and the last entry is checked as well when the extra value is positive.
     */
    private void showCategoryMenu(int x, int y) {
        int rowHeight = lineHeight + lineHeight;
        badgeItem.setRowHeight(rowHeight);
        int menuHeight = rowHeight * badgeItem.labels.length + 5;
        int menuWidth = 90;
        Paint p = paintBelow1;
        for (int i = 0; i < badgeItem.labels.length; i++) {
            int textWidth = lineHeight * 2 + (int) p.measureText(badgeItem.labels[i]);
            if (menuWidth < textWidth) {
                menuWidth = textWidth;
            }
        }
        for (int i = 0; i < badgeItem.checked.length; i++) {
            badgeItem.checked[i] = false;
        }
        // Type and cover flag are read from MsgIconFile by the node's key into its history.
        activeItem.history.version = MsgIconFile.readMsgIconType(activeItem.key);
        activeItem.history.kind = MsgIconFile.readMsgIconCover(activeItem.key);
        // The last entry is a separate toggle, so the category must lie before it
        if (activeItem.history.version < 0 || activeItem.history.version >= badgeItem.checked.length - 1) {
            activeItem.history.version = 1;
        }
        // Type 0 with the cover flag set becomes 1; a stored type 5 on three rows has already
        // fallen back to 1 above.
        if (activeItem.history.version == 0 && activeItem.history.kind > 0) {
            activeItem.history.version = 1;
        }
        byte category = activeItem.history.version;
        badgeItem.checked[category] = true;
        if (activeItem.history.kind > 0) {
            badgeItem.checked[badgeItem.checked.length - 1] = true;
        }
        showMenuAt(badgeItem, x, y - menuHeight / 5, menuWidth, menuHeight);
        badgeItem.dragging = true;
    }

    /**
     * menuMode 1 works on the join sound and menuMode 2 on the say sound. Any other mode shows
     * all entries unchecked.
     */
    private void showShareMenu(int x, int y) {
        ChatHistory st = activeItem.history;
        if (menuMode == 1) {
            // -2 marks a sound id not read yet, so it is loaded from storage once.
            if (st.joinSoundId == -2) {
                ChatHistory.loadJoinSound(activeItem.key, activeItem.id, st);
            }
        } else if (menuMode == 2 && st.saySoundId == -2) {
            ChatHistory.loadSaySound(activeItem.key, activeItem.id, st);
        }
        boolean[] checked = new boolean[dpadRight.labels.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        // An unknown join id shows row 1 as chosen, as does a message id outside the rows:
        // saySoundId 9 with 7 rows checks row 1.
        if (menuMode == 1) {
            if (st.joinSoundId >= 0) {
                if (st.joinSoundId < checked.length) {
                    checked[st.joinSoundId] = true;
                } else {
                    checked[1] = true;
                }
            } else {
                checked[1] = true;
            }
        } else if (menuMode == 2) {
            if (st.saySoundId >= 0 && st.saySoundId < checked.length) {
                checked[st.saySoundId] = true;
            } else {
                checked[1] = true;
            }
        }
        dpadRight.checked = checked;
        int rowHeight = lineHeight + lineHeight;
        dpadRight.setRowHeight(rowHeight);
        int menuHeight = rowHeight * dpadRight.labels.length + 5;
        int menuWidth = 80;
        Paint p = paintBelow1;
        for (int i = 0; i < dpadRight.labels.length; i++) {
            int textWidth = lineHeight * 2 + (int) p.measureText(dpadRight.labels[i]);
            if (menuWidth < textWidth) {
                menuWidth = textWidth;
            }
        }
        showMenuAt(dpadRight, x, y - menuHeight / 5, menuWidth, menuHeight);
        dpadRight.dragging = true;
    }

    /**
     * Opens a WeiboPage for the current user in mode 1 below the title bar, releasing any page
     * already open first.
     */
    private void showLoadingDialog() {
        if (TT365.activePage != null) {
            TT365.activePage.release();
            TT365.activePage = null;
        }
        com.tt365.blacklist.data.TreeNode profile = new com.tt365.blacklist.data.TreeNode();
        profile.title = TT365.currentName;
        TT365.activePage = new WeiboPage(TT365.currentName, TT365.currentItem.id, profile, 1, this, scrollOffset10);
        TT365.activePage.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
        TT365.activePage.load();
    }

    /**
     * Saves the background choice under TreeGenH. A user file saves its name plus a theme record
     * of mode, value and both colours; a built-in background does the same under its argsList
     * name; no background saves only the two colours in the newline form the constructor parses.
     */
    private static void logTreeState() {
        // backgroundChanged skips one save.
        if (backgroundChanged) {
            backgroundChanged = false;
        } else if (customBackgroundPath == null && (selectedIndex < 0 || selectedIndex > TT365.backgroundNames.length - 1)) {
            ThemeStore.saveBackground("TreeGenH", "\n" + colorNone.getArgb() + "\n" + colorGray.getArgb() + "\n");
        } else if (customBackgroundPath != null) {
            ThemeStore.saveBackground("TreeGenH", customBackgroundPath);
            ArgbColor[] args = new ArgbColor[]{colorNone, colorGray};
            ThemeStore.writeTheme("TreeGenH", customBackgroundPath, backgroundMode, backgroundValue, args);
        } else {
            ThemeStore.saveBackground("TreeGenH", TT365.argsList[selectedIndex]);
            ArgbColor[] args2 = new ArgbColor[]{colorNone, colorGray};
            ThemeStore.writeTheme("TreeGenH", TT365.argsList[selectedIndex], backgroundMode, backgroundValue, args2);
        }
    }

    /**
     * Closes the brightness value list.
     */
    @Override
    public final void onDismiss() {
        if (brightnessItem.dragging) {
            brightnessItem.dragging = false;
        }
    }

    /**
     * Clears the pressed header area and redraws.
     */
    @Override
    public final void layoutTopBox() {
        activeOption = 0;
        TT365.refreshAll((Tickable) this);
    }

    // Clears the pressed header area (activeOption); true when one was marked and needs a repaint.
    private boolean clearHighlights() {
        boolean changed = activeOption != 0;
        activeOption = 0;
        return changed;
    }

    /**
     * Colour from the colour dialog, stored into the colour colorTarget names, then redrawn and
     * saved at once.
     */
    @Override
    public final void setValue(int rgbValue) {
        ArgbColor rgb = new ArgbColor(rgbValue, false);
        if (colorTarget == 0) {
            colorNone = rgb;
        } else {
            colorGray = rgb;
        }
        TT365.refreshAll((Tickable) this);
        backgroundChanged = false;
        logTreeState();
    }

    /**
     * Touch down. The first open window or popup in a fixed order takes the press; otherwise the
     * bottom bar, the floating menu, the open menus, the header areas and the tree are tried in
     * turn, and a press on the tree may arm a drag and a one-second long press.
     */
    @Override
    public final void setSize(int x, int y) {
        try {
            int index = 0;
            // A new press allows another long press; triggerPendingAction waits a second from this
            // time.
            lastActionTime = System.currentTimeMillis();
            actionPending = false;
            if (dialogW != null) {
                dialogW.onPress(x, y);
            } else if (activeGame != null && activeGame.visible) {
                activeGame.pointerPressed(x, y);
            } else if (chatWindow != null && !chatWindow.destroyed && chatWindow.active) {
                chatWindow.setSize(x, y);
            } else if (chatScreen != null && !chatScreen.closed && chatScreen.visible) {
                chatScreen.setSize(x, y);
            } else if (TT365.activePage != null && !TT365.activePage.closed && TT365.activePage.visible) {
                TT365.activePage.setSize(x, y);
            } else if (albumWindow != null && !albumWindow.closed && albumWindow.running) {
                albumWindow.setSize(x, y);
            } else if (chatVisible && chatPanel != null) {
                chatPanel.onTouchDown(x, y);
            } else if (this.activeView != null) {
                // Blacklist editor press: inside the body it records which option box was hit, the
                // first column before the second, and may start a vertical scroll.
                BlacklistView view = this.activeView;
                view.loaded = true;
                view.downX = x;
                view.lastTouchY = y;
                view.showScrollbar = false;
                view.hoverIndex = -1;
                view.activeIndex = -1;
                if (y >= view.scroller.top + view.headerHeight) {
                    if (y < view.scroller.top + view.scroller.height - view.footerHeight) {
                        // The last matching box wins; the second column is tried only when the
                        // first had no hit.
                        for (int row = 0; row < view.optionOneRects.length; row++) {
                            if (view.optionOneRects[row].contains(x, y)) {
                                view.hoverIndex = row;
                            }
                        }
                        if (view.hoverIndex == -1) {
                            for (; index < view.optionTwoRects.length; index++) {
                                if (view.optionTwoRects[index].contains(x, y)) {
                                    view.activeIndex = index;
                                }
                            }
                        }
                        view.enabled = TT365.scroller.beginSession(view);
                        // Content fits the body and is not scrolled, so no drag starts
                        if (view.headerHeight + view.contentHeight <= view.scroller.height - view.footerHeight && view.scrollOffset20 == 0) {
                            return;
                        }
                        view.showScrollbar = true;
                        TT365.scroller.setAxis(2);
                        view.lastTick = System.currentTimeMillis();
                        Layout event = new Layout();
                        event.flags = 0;
                        event.left = x;
                        event.top = y;
                        event.flags = 0;
                        TT365.scroller.addPoint(event);
                        return;
                    }
                    // A press in the footer marks the cancel or confirm button pressed; setScroll
                    // acts on release.
                    if (view.cancelButton.containsPoint(x, y)) {
                        view.cancelButton.disabled = true;
                        view.cancelButton.drawToSurface();
                    } else if (view.confirmButton.containsPoint(x, y)) {
                        view.confirmButton.disabled = true;
                        view.confirmButton.drawToSurface();
                    }
                }
            } else if (errorScreen != null) {
                errorScreen.onTouchDown(x, y);
            } else if (groupNewsWindow != null && groupNewsWindow.bounds.containsPoint(x, y)) {
                groupNewsWindow.onPress(x, y);
            } else {
                // In the bottom bar the notification badge, when shown, fires at once, while the
                // centre image only highlights until release.
                if (y >= dividerY) {
                    if (TT365.badgeCount() > 0 && TT365.badgeButton.contains(x, y)) {
                        TT365.badgeButton.pressed = true;
                        TT365.badgeButton.performClick();
                        return;
                    }
                    if (boundsRect.contains(x, y)) {
                        highlight = true;
                        TT365.refreshAll((Tickable) this);
                        return;
                    }
                }
                // An open floating menu takes presses inside it; a press outside closes it and
                // blocks the rest of the gesture.
                if (TT365.floatingMenu.visible) {
                    if (TT365.floatingMenu.contains(x, y)) {
                        TT365.floatingMenu.onPress(x, y);
                    } else {
                        TT365.floatingMenu.visible = false;
                        inputBlocked = true;
                        TT365.refreshAll((Tickable) this);
                    }
                } else {
                    // Fresh gesture state for this press.
                    handled = false;
                    activePointerId = x;
                    hoverIndex = y;
                    expanded = false;
                    hoverItem = null;
                    dragState.width = -100;
                    firstVisibleIndex = x;
                    lastTouchY = y;
                    dragging = false;
                    busy = false;
                    menuOpen = false;
                    // Every touch at or below dividerY stops here. The left soft key fires at
                    // once; any other bottom-bar touch only sets menuOpen.
                    if (y >= dividerY && hitTest(x, y) == 0) {
                        topBox.disabled = true;
                        topBox.drawToSurface();
                    } else if (y >= dividerY) {
                        // The first visible menu that contains the touch gets it, in this order.
                        // Where menus overlap, the one tested earlier wins. actionPanel is tested
                        // without a null check, so it must exist before any touch reaches this
                        // point.
                        menuOpen = true;
                    } else if (dpadRight != null && dpadRight.dragging && dpadRight.contains(x, y)) {
                        dpadRight.onTouchDown(x, y);
                    } else if (badgeItem != null && badgeItem.dragging && badgeItem.contains(x, y)) {
                        badgeItem.onTouchDown(x, y);
                    } else if (brightnessItem != null && brightnessItem.dragging && brightnessItem.contains(x, y)) {
                        brightnessItem.onTouchDown(x, y);
                    } else if (dialog != null && dialog.pressed && dialog.contains(x, y)) {
                        dialog.onTouchDown(x, y);
                    } else if (eleventhOverlay != null && eleventhOverlay.dragging && eleventhOverlay.contains(x, y)) {
                        eleventhOverlay.onTouchDown(x, y);
                    } else if (dpadLeft != null && dpadLeft.dragging && dpadLeft.contains(x, y)) {
                        dpadLeft.onTouchDown(x, y);
                    } else if (actionPad != null && actionPad.dragging && actionPad.contains(x, y)) {
                        actionPad.onTouchDown(x, y);
                    } else if (contactMenu != null && contactMenu.dragging && contactMenu.contains(x, y)) {
                        contactMenu.onTouchDown(x, y);
                    } else if (avatarItem != null && avatarItem.dragging && avatarItem.contains(x, y)) {
                        avatarItem.onTouchDown(x, y);
                    } else if (chatPanel2 != null && chatPanel2.dragging && chatPanel2.contains(x, y)) {
                        chatPanel2.onTouchDown(x, y);
                    } else if (blockItem != null && blockItem.dragging && blockItem.contains(x, y)) {
                        blockItem.onTouchDown(x, y);
                    } else if (blacklistMenu != null && blacklistMenu.dragging && blacklistMenu.contains(x, y)) {
                        blacklistMenu.onTouchDown(x, y);
                    } else if (friendItem != null && friendItem.dragging && friendItem.contains(x, y)) {
                        friendItem.onTouchDown(x, y);
                    } else if (downArrow != null && downArrow.dragging && downArrow.contains(x, y)) {
                        downArrow.onTouchDown(x, y);
                    } else if (chatGroupMenu != null && chatGroupMenu.dragging && chatGroupMenu.contains(x, y)) {
                        chatGroupMenu.onTouchDown(x, y);
                    } else if (blacklistMenuSource != null && blacklistMenuSource.dragging && blacklistMenuSource.contains(x, y)) {
                        blacklistMenuSource.onTouchDown(x, y);
                    } else if (backButton != null && backButton.dragging && backButton.contains(x, y)) {
                        backButton.onTouchDown(x, y);
                    } else if (backgroundItem != null && backgroundItem.dragging && backgroundItem.contains(x, y)) {
                        backgroundItem.onTouchDown(x, y);
                    } else if (actionPanel.dragging && actionPanel.contains(x, y)) {
                        actionPanel.onTouchDown(x, y);
                    } else {
                        // Any header highlight is cleared; redraw tells whether a repaint is
                        // needed for that.
                        boolean redraw = clearHighlights();
                        // An open status menu takes the whole touch. A touch on badgeRect leaves
                        // it open, a touch on its bounds is forwarded, and a touch anywhere else
                        // closes it.
                        if (contactMenu.dragging) {
                            handled = true;
                            boolean refresh = true;
                            if (!badgeRect.contains(x, y)) {
                                if (contactMenu.bounds.containsPoint(x, y)) {
                                    contactMenu.onTouchDown(x, y);
                                    refresh = redraw;
                                } else {
                                    contactMenu.dragging = false;
                                }
                            } else {
                                refresh = redraw;
                            }
                            if (refresh) {
                                TT365.refreshAll((Tickable) this);
                            }
                        } else if (y >= dividerY) {
                            // Bottom bar press with no menu open: the left soft key (0) or the
                            // other key (any other result but -1) is drawn pressed, and setScroll
                            // acts on release.
                            int softKey = hitTest(x, y);
                            if (softKey != -1) {
                                if (softKey == 0) {
                                    topBox.disabled = true;
                                    if (!redraw) {
                                        topBox.drawToSurface();
                                    }
                                } else {
                                    bottomBox.disabled = true;
                                    if (!redraw) {
                                        bottomBox.drawToSurface();
                                    }
                                }
                            }
                            if (redraw) {
                                TT365.refreshAll((Tickable) this);
                            }
                        } else {
                            // When resetAllSelections returns true, this touch only closes popups. The
                            // touch-down point and hover are cleared, so no selection or drag
                            // follows.
                            if (!resetAllSelections()) {
                                // Header targets are tried only while the profile panel is laid
                                // out.
                                if (chatEnabled) {
                                    if (avatarRect.contains(x, y)) {
                                        handled = true;
                                        int rowHeight = lineHeight + lineHeight;
                                        avatarItem.setRowHeight(rowHeight);
                                        int menuHeight = rowHeight * avatarItem.labels.length + 5;
                                        int menuWidth = 100;
                                        Paint p = paintBelow1;
                                        for (int i = 0; i < avatarItem.labels.length; i++) {
                                            int textWidth = lineHeight * 2 + (int) p.measureText(avatarItem.labels[i]);
                                            if (menuWidth < textWidth) {
                                                menuWidth = textWidth;
                                            }
                                        }
                                        // Keep the menu inside the screen and below the title bar
                                        if (x + menuWidth > screenWidth) {
                                            x = screenWidth - menuWidth;
                                        }
                                        int menuLeft = x < 0 ? 0 : x;
                                        int menuTop = y - menuHeight / 5;
                                        if (menuTop < TT365.titleBarHeight + 1) {
                                            menuTop = TT365.titleBarHeight + 1;
                                        }
                                        if (menuTop + menuHeight > dividerY) {
                                            menuTop = dividerY - menuHeight;
                                        }
                                        // If the menu is taller than the space between the title
                                        // bar and dividerY, it is pinned under the title bar
                                        // and cut to fit. For example, titleBarHeight 40,
                                        // dividerY 400 and menuHeight 405 give top 41 and
                                        // height 359.
                                        if (menuTop < TT365.titleBarHeight + 1) {
                                            menuTop = TT365.titleBarHeight + 1;
                                            menuHeight = dividerY - menuTop;
                                        }
                                        // The avatar menu acts on the current item, so it becomes
                                        // activeItem before the menu shows.
                                        activeItem = TT365.currentItem;
                                        avatarItem.setBounds(menuLeft, menuTop, menuWidth, menuHeight);
                                        avatarItem.dragging = true;
                                        TT365.refreshAll((Tickable) this);
                                        return;
                                    }
                                    if (badgeRect.contains(x, y)) {
                                        // The status menu opens directly under badgeRect and is
                                        // six character widths wide. Its height counts
                                        // ChatManager.statusNames, not the menu's own labels.
                                        contactMenu.setRowHeight(lineHeight + lineHeight);
                                        contactMenu.bounds.left = badgeRect.left;
                                        contactMenu.bounds.top = badgeRect.top + badgeRect.height;
                                        contactMenu.bounds.width = charWidth * 6;
                                        contactMenu.bounds.height = contactMenu.getRowHeight() * ChatManager.statusNames.length + 5;
                                        contactMenu.dragging = true;
                                        TT365.refreshAll((Tickable) this);
                                        return;
                                    }
                                    // A press on the user's name is claimed and does nothing more.
                                    if (hitAreaA.contains(x, y)) {
                                        handled = true;
                                        if (redraw) {
                                            TT365.refreshAll((Tickable) this);
                                        }
                                        return;
                                    }
                                    if (hitAreaB.contains(x, y)) {
                                        handled = true;
                                        if (redraw) {
                                            TT365.refreshAll((Tickable) this);
                                        }
                                        TT365.inputTarget = this;
                                        // Both input areas use the same sequence. They differ only
                                        // in the InputIds constant appended after "Y".
                                        TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.status);
                                        TT365.mainView.release();
                                        return;
                                    }
                                    if (hitAreaD.contains(x, y)) {
                                        handled = true;
                                        if (redraw) {
                                            TT365.refreshAll((Tickable) this);
                                        }
                                        TT365.inputTarget = this;
                                        TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.note);
                                        TT365.mainView.release();
                                        return;
                                    }
                                    // Button band under the header, from bounceOffset + spanA for
                                    // spanB pixels. A hit button is drawn selected and fires on
                                    // release.
                                    if (y >= bounceOffset + spanA && y < bounceOffset + spanA + spanB) {
                                        for (int b = 0; b < navButtons.length; b++) {
                                            CanvasButton button = navButtons[b];
                                            // The third button also takes touches just past its right edge
                                            if (button.contains(x, y) || (b == 2 && y >= button.y && y < button.y + button.height
                                                    && x >= button.x && x < button.x + button.width + lineHeight)) {
                                                button.selected = true;
                                                button.postDraw();
                                                handled = true;
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Tree hit test over the top-level nodes. A toggled expander stops
                                // the search and still redraws.
                                TreeNode found = null;
                                for (; index < TT365.rootNode.children.length; index++) {
                                    found = findNodeAt(TT365.rootNode.children[index], x, y);
                                    if (found != null || expanded) {
                                        break;
                                    }
                                }
                                if (found != null) {
                                    hoverItem = found;
                                }
                                if (redraw || hoverItem != null || expanded) {
                                    TT365.refreshAll((Tickable) this);
                                }
                                // handled is still false only when no header target claimed
                                // the touch. Only then may a drag or a long press start.
                                if (!handled) {
                                    // beginSession's result is kept in aliveFlag; a later move
                                    // clears it.
                                    aliveFlag = TT365.scroller.beginSession(this);
                                    // Start a drag only when the content does not fit or is already scrolled
                                    if (pageIndex > dividerY - TT365.titleBarHeight || contentWidth > screenWidth || scrollOffsetY < 0 || dragDirection < 0) {
                                        lastTouchY = y;
                                        busy = false;
                                        dragging = true;
                                        TT365.scroller.setAxis(2);
                                        gestureStartTime = System.currentTimeMillis();
                                        Layout event = new Layout();
                                        event.flags = 0;
                                        event.left = x;
                                        event.top = y;
                                        event.flags = 0;
                                        TT365.scroller.addPoint(event);
                                    }
                                    // Long press on a node fires after one second
                                    if (hoverItem != null && !paused && blinkTimer == null) {
                                        blinkTimer = new Timer();
                                        blinkTask = new UpdateTask(this);
                                        blinkTimer.schedule(blinkTask, 1000L);
                                        return;
                                    }
                                }
                                return;
                            }
                            // Popups were open and are now closed, so this press does nothing more
                            // and its release is swallowed.
                            inputBlocked = true;
                            activePointerId = -1;
                            hoverIndex = -1;
                            hoverItem = null;
                            TT365.refreshAll((Tickable) this);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Stores new screen bounds. On a change the layout metrics are recomputed on the next draw and
     * each open window is flagged to lay out or redraw.
     */
    @Override
    public final void setBounds4(int left, int top, int right, int bottom) {
        if (this.dirtyRegion.left != left || this.dirtyRegion.top != top || this.dirtyRegion.width != right || this.dirtyRegion.height != bottom) {
            this.dirtyRegion.left = left;
            this.dirtyRegion.top = top;
            this.dirtyRegion.width = right;
            this.dirtyRegion.height = bottom;
            this.enabled = true;
            if (this.activeView != null) {
                this.activeView.needsLayout = true;
            }
            if (chatWindow != null) {
                chatWindow.needsLayout = true;
            }
            if (chatScreen != null) {
                chatScreen.needsRedraw = true;
            }
            if (TT365.activePage != null) {
                TT365.activePage.needsRedraw = true;
            }
            if (albumWindow != null) {
                albumWindow.dirty = true;
            }
            if (errorScreen != null) {
                errorScreen.firstLayout = true;
            }
            if (this.dialogW != null) {
                this.dialogW.needsLayout = true;
            }
        }
    }

    /** 处理各弹出菜单的选择。 */
    @Override
    public final void onItemClick(int item, String id1, Object id2) {
        // id2 is the menu that reported, id1 the chosen label and item its row. blacklistMenu,
        // dpadLeft and actionPanel are handled first; the rest close submenus and then branch on
        // the label or the menu.
        try {
            // Level-3 node menu: icon size with target 5, open a WeiboPage for the user, or open
            // the blacklist editor below the title.
            if (id2 == blacklistMenu) {
                resetAllSelections();
                if (id1.equals("\u5934\u50cf\u5c3a\u5bf8")) {
                    TT365.iconSizeTarget = 5;
                    TT365.iconNode = BackgroundScreen.activeItem;
                    TT365.showPanel((LayoutPanel) this);
                    TT365.mainView.log("TT_IconWH");
                } else if (id1.equals("\u6253\u5f00")) {
                    showLoadingDialog();
                } else if (id1.equals("\u9ed1\u540d\u5355")) {
                    try {
                        int iii = this.scrollOffset10;
                        this.activeView = new BlacklistView(this, iii);
                        BlacklistView v = this.activeView;
                        int x1 = TT365.titleHeight;
                        int x2 = screenWidth;
                        int x3 = screenHeight - TT365.titleHeight;
                        if (v.scroller.left != 0 || v.scroller.top != x1 || v.scroller.width != x2 || v.scroller.height != x3) {
                            v.scroller.left = 0;
                            v.scroller.top = x1;
                            v.scroller.width = x2;
                            v.scroller.height = x3;
                            v.needsLayout = true;
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                if (id2 == dpadLeft) {
                    resetAllSelections();
                    // Move to group: the target is found by name among the grandparent's children,
                    // not counting the last; the contact is found by name in its group.
                    TreeNode group = activeItem.parent;
                    TreeNode parent = group.parent;
                    TreeNode destNode = null;
                    if (parent != null && parent.children != null) {
                        for (int i = 0; i < parent.children.length - 1; ++i) {
                            if (parent.children[i].name != null && id1.equals(parent.children[i].name)) {
                                destNode = parent.children[i];
                                break;
                            }
                        }
                    }
                    if (destNode != null && group != null) {
                        TreeNode source = null;
                        if (group.children == null) {
                            group.children = new TreeNode[0];
                        }
                        int srcIdx = 0;
                        while (true) {
                            if (srcIdx >= group.children.length) { srcIdx = -1; break; }
                            if (!activeItem.name.equals(group.children[srcIdx].name)) {
                                ++srcIdx; continue;
                            }
                            source = group.children[srcIdx];
                            break;
                        }

                        // The contact is appended to the target, the target sorted by its saved
                        // key and direction and expanded, and the contact cut from the old group:
                        // removing index 1 from [a, b, c] copies a, then c, giving [a, c].
                        if (source != null) {
                            if (destNode.children == null) {
                                destNode.children = new TreeNode[0];
                            }

                            TreeNode[] newChildren = new TreeNode[destNode.children.length + 1];
                            System.arraycopy(destNode.children, 0, newChildren, 0, destNode.children.length);
                            newChildren[destNode.children.length] = source;
                            source.parent = destNode;
                            destNode.children = newChildren;

                            destNode.expanded = true;
                            TreeSorter ls = new TreeSorter(destNode);
                            if (destNode.history != null) {
                                ls.sortKey = destNode.history.format;
                                ls.ascending = destNode.history.loaded;
                            }
                            ls.reorderChildren();

                            TreeNode[] remaining = new TreeNode[group.children.length - 1];
                            if (srcIdx > 0) {
                                System.arraycopy(group.children, 0, remaining, 0, srcIdx);
                            }
                            if (srcIdx < group.children.length - 1) {
                                System.arraycopy(group.children, srcIdx + 1, remaining, srcIdx, (group.children.length - 1) - srcIdx);
                            }
                            group.children = remaining;
                            TreeNode.updateCounts(group);
                            TreeNode.updateCounts(destNode);

                            TT365.showPanel((LayoutPanel) this);

                            // Saves the group list without the grandparent's last two children.
                            int x = parent.children.length - 2;
                            TreeNode[] newArray = new TreeNode[x];
                            System.arraycopy(parent.children, 0, newArray, 0, x);

                            ZuStore.saveZuList(newArray, TT365.currentItem.id);
                        }
                    }
                } else if (id2 == actionPanel) {
                    // Main menu rows in constructor order: settings panel, help text, cancel,
                    // leave and exit. Leaving and exiting go through confirmExit first.
                    if (item == 0) {
                        try {
                            hideActionPanel(false);
                            int maxy = this.scrollOffset10;
                            this.chatPanel = new SettingsPanel(this, maxy);
                            SettingsPanel dc = this.chatPanel;
                            int x1 = TT365.titleHeight;
                            int x2 = screenWidth;
                            int x3 = screenHeight - TT365.titleHeight;
                            if (dc.bounds.left != 0 || dc.bounds.top != x1 || dc.bounds.width != x2 || dc.bounds.height != x3) {
                                dc.bounds.left = 0;
                                dc.bounds.top = x1;
                                dc.bounds.width = x2;
                                dc.bounds.height = x3;
                            }
                            this.chatVisible = true;
                            TT365.showPanel((LayoutPanel) this);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else if (item == 1) {
                        hideActionPanel(false);
                        if (this.dialogW == null) {
                            StringBuffer sb = new StringBuffer()
                                    .append("\u7528\u624b\u6307\u70b9\u5c4f\u5e55\u76f8\u5e94\u4f4d\u7f6e\uff0c\u5b8c\u6210\u76f8\u5e94\u64cd\u4f5c\u3002\n\n")
                                    .append("\u5982\u4f55\u6dfb\u52a0\u597d\u53cb\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\"\u6211\u7684\u597d\u53cb\"\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u5982\u4f55\u521b\u5efa\u7fa4\u3001\u6dfb\u52a0\u7fa4\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\"\u6211\u7684\u7fa4\"\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u5982\u4f55\u4e0e\u597d\u53cb\u8fdb\u884c\u804a\u5929\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\u597d\u53cb\u7684\u5934\u50cf\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u5982\u4f55\u8fdb\u884c\u7fa4\u804a\uff1f\n")
                                    .append("\u7528\u624b\u6307\u70b9\u7fa4\u7684\u5934\u50cf\uff0c\u4f1a\u5f39\u51fa\u4e00\u4e2a\u83dc\u5355......\n\n")
                                    .append("\u6211\u5728TT\u91cc\u62cd\u7167\u6216\u6253\u5f00\u624b\u673a\u672c\u8eab\u7684\u76f8\u518c\uff0c\u5374\u9000\u51fa\u5230TT\u767b\u5f55\u754c\u9762\uff0c\u600e\u4e48\u529e\uff1f\n")
                                    .append("1. \u8bf7\u628a\u624b\u673a\u7535\u91cf\u5145\u5230\u6700\u6ee1\u683c\uff0c\u7136\u540e\u518d\u5728TT\u91cc\u62cd\u7167\u6216\u6253\u5f00\u76f8\u518c\uff0c\u770b\u770b\u6b63\u5e38\u5426\u3002\n")
                                    .append("2. \u8bf7\u5173\u673a\uff0c\u7136\u540e\u91cd\u542f\u624b\u673a\uff0c\u8bd5\u8bd5\u3002\n")
                                    .append("3. \u5982\u679c\u4e0a\u9762\u529e\u6cd5\u4e0d\u884c\uff0c\u8bf7\u5173\u6389\u6216\u5e72\u8106\u5220\u9664\u4e00\u4e9b\u624b\u673a\u8f6f\u4ef6\uff0c\u5e76\u5173\u673a\u91cd\u542f\uff0c\u7136\u540e\u518d\u8bd5\u3002\n")
                                    .append("4. \u5982\u679c\u4e0a\u9762\u529e\u6cd5\u90fd\u4e0d\u884c\uff0c\u8bf7\u8003\u8651\u65e5\u540e\u8d2d\u4e70\u4e00\u90e8\u914d\u7f6e\u9ad8\u7684\u624b\u673a\uff0c\u5c24\u5176\u662f\u5185\u5b58\u5927\u3002\n\n")
                                    .append("\u5982\u4f55\u5728\u804a\u5929\u754c\u9762\u4e0a\u5f39\u51fa\u590d\u5236\u3001\u7c98\u8d34\u3001\u6e05\u5c4f\u83dc\u5355\uff1f\n")
                                    .append("\u7528\u624b\u6307\u6309\u4f4f\u804a\u5929\u533a\uff0c\u65f6\u95f4\u8d85\u8fc71\u79d2\uff0c\u7136\u540e\u677e\u5f00\u624b\u6307\uff0c\u5c31\u4f1a\u5f39\u51fa\u83dc\u5355\u3002\n\n");
                            int i1111 = this.scrollOffset10;
                            this.dialogW = new ChatInputPanel(this, i1111);
                            this.dialogW.setText(sb.toString());
                            this.dialogW.title = "\u5e2e\u52a9";
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (item == 2) {
                        hideActionPanel(true);
                    } else if (item == 3) {
                        hideActionPanel(false);
                        if (!confirmExit("Left")) {
                            logoutCurrentUser();
                        }
                    } else if (item == 4) {
                        hideActionPanel(false);
                        if (!confirmExit("Exit")) {
                            showAskDialog();
                        }
                    }
                    return;
                }

                // Closing before acting: a tree menu closes the sort, options, move, sound and
                // icon submenus; the sort, options and move submenus close the sound and icon
                // submenus. Other menus stay as they are here.
                if (id2 != eleventhOverlay && id2 != actionPad && id2 != dpadLeft) {
                    if (id2 == avatarItem || id2 == friendItem || id2 == downArrow || id2 == chatPanel2 || id2 == blockItem || id2 == chatGroupMenu || id2 == blacklistMenuSource || id2 == backButton) {
                        resetListSelections();

                        if (eleventhOverlay != null && eleventhOverlay.dragging) {
                            eleventhOverlay.focusedRow = -1;
                            eleventhOverlay.dragging = false;
                        }
                        if (actionPad != null && actionPad.dragging) {
                            actionPad.focusedRow = -1;
                            actionPad.dragging = false;
                        }
                        if (dpadLeft != null && dpadLeft.dragging) {
                            dpadLeft.focusedRow = -1;
                            dpadLeft.dragging = false;
                        }
                    }
                } else {
                    resetListSelections();
                }

                // dpadLeft was handled fully above.
                if (id2 != dpadLeft) {
                    if (id1.equals("\u8bbe\u7f6e")) {
                        // Submenu anchors sit at the centre of a row: top + 3 + rowHeight * row +
                        // rowHeight / 2, so top 100 with 48 px rows and row 8 gives 511. The
                        // source row stays focused while the submenu is open.
                        int x1 = 0;
                        int x2 = 0;
                        if (id2 == chatPanel2) {
                            x1 = chatPanel2.bounds.left + chatPanel2.bounds.width / 2 - 5;
                            x2 = chatPanel2.bounds.top + 3 + chatPanel2.getRowHeight() * 8 + chatPanel2.getRowHeight() / 2;
                            chatPanel2.focusedRow = item;
                        } else if (id2 == backButton) {
                            x1 = backButton.bounds.left + backButton.bounds.width / 2 - 5;
                            x2 = backButton.bounds.top + 3 + backButton.getRowHeight() * 5 + backButton.getRowHeight() / 2;
                            backButton.focusedRow = item;
                        }
                        showSaveChatMenu(x1, x2);
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u6392\u5e8f")) {
                        int x1 = 0;
                        int x2 = 0;
                        if (id2 == friendItem) {
                            x1 = friendItem.bounds.left + friendItem.bounds.width;
                            x2 = friendItem.bounds.top + 3 + friendItem.getRowHeight() * 2 + friendItem.getRowHeight() / 2;
                            friendItem.focusedRow = item;
                        } else if (id2 == blacklistMenuSource) {
                            x1 = blacklistMenuSource.bounds.left + blacklistMenuSource.bounds.width;
                            x2 = blacklistMenuSource.bounds.top + 3 + blacklistMenuSource.getRowHeight() * 6 + blacklistMenuSource.getRowHeight() / 2;
                            blacklistMenuSource.focusedRow = item;
                        } else if (id2 == chatGroupMenu) {
                            x1 = chatGroupMenu.bounds.left + chatGroupMenu.bounds.width;
                            x2 = chatGroupMenu.bounds.top + 3 + chatGroupMenu.getRowHeight() * 7 + chatGroupMenu.getRowHeight() / 2;
                            chatGroupMenu.focusedRow = item;
                        }
                        showSortMenu(x1, x2);
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u79fb\u52a8\u5230\u7ec4")) {
                        if (id2 == chatPanel2) {
                            int x1 = chatPanel2.bounds.left + chatPanel2.bounds.width;
                            int x2 = chatPanel2.bounds.top + 3 + chatPanel2.getRowHeight() * 1 + chatPanel2.getRowHeight() / 2;
                            chatPanel2.focusedRow = item;
                            showMoveToGroupMenu(x1, x2);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id1.equals("\u4e0a\u7ebf\u58f0\u97f3") || id1.equals("\u6d88\u606f\u58f0\u97f3")) {
                        if (id2 == actionPad) {
                            int x1 = actionPad.bounds.left + actionPad.bounds.width - 15;
                            int x2 = actionPad.bounds.top + 3 + actionPad.getRowHeight() + actionPad.getRowHeight() / 2;
                            if (id1.equals("\u6d88\u606f\u58f0\u97f3")) {
                                x2 += actionPad.getRowHeight() * 2;
                                menuMode = 2;
                            } else {
                                menuMode = 1;
                            }
                            actionPad.focusedRow = item;
                            showShareMenu(x1, x2);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id1.equals("\u6d88\u606f\u56fe\u6807")) {
                        if (id2 == actionPad) {
                            int x1 = actionPad.bounds.left + actionPad.bounds.width - 15;
                            int x2 = actionPad.bounds.top + 3 + actionPad.getRowHeight() * 2 + actionPad.getRowHeight() / 2;
                            actionPad.focusedRow = item;
                            showCategoryMenu(x1, x2);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == backgroundItem) {
                        // Background menu rows, decoded as laid out in buildMenus.
                        resetAllSelections();
                        if (item < 0) {
                            TT365.showPanel((LayoutPanel) this);
                        } else if (item == 0) {
                            // Row 0 clears the background, restores default colours and
                            // brightness, and marks a reload.
                            customBackgroundPath = null;
                            selectedIndex = -1;
                            colorNone = new ArgbColor(0, false);
                            colorGray = new ArgbColor(ArgbColor.PALETTE_22, true);

                            backgroundMode = 0;
                            backgroundValue = 0;
                            dialog.mode = 0;
                            dialog.brightness = 0;
                            dialog.contrast = 0;

                            backgroundItem.hoverRow = item;
                            backgroundChanged = false;
                            backgroundNeedsLoad = true;

                            backgroundItem.itemColors[backgroundItem.itemColors.length - 3] = colorNone;
                            backgroundItem.itemColors[backgroundItem.itemColors.length - 2] = colorGray;
                            if (dialog.pressed) {
                                dialog.pressed = false;
                            }

                            TT365.showPanel((LayoutPanel) this);
                        } else if (item < TT365.backgroundNames.length + 1) {
                            // A built-in background takes its saved theme, or the default theme
                            // for that index when none is saved. A theme sets brightness and
                            // colours; without one, the first three backgrounds get no adjustment
                            // and later ones are darkened by 50 percent.
                            customBackgroundPath = null;
                            selectedIndex = item - 1;

                            dialog.mode = 0;
                            dialog.brightness = 0;
                            dialog.contrast = 0;
                            int[] argb = ThemeStore.readTheme("TreeGenH", TT365.argsList[selectedIndex]);
                            if (argb == null || argb.length < 4) {
                                argb = ThemeStore.getThemeColors(selectedIndex);
                            }
                            if (argb != null && argb.length > 3) {
                                backgroundMode = argb[0];
                                backgroundValue = argb[1];
                                colorNone = new ArgbColor(argb[2], false);
                                colorGray = new ArgbColor(argb[3], false);

                                backgroundItem.itemColors[backgroundItem.itemColors.length - 3] = colorNone;
                                backgroundItem.itemColors[backgroundItem.itemColors.length - 2] = colorGray;
                                // A zero or negative value turns adjustment off; mode 1 shows as
                                // brightness in the popup and -1 as contrast.
                                if (backgroundValue <= 0) {
                                    backgroundMode = 0;
                                }

                                if (backgroundMode == 1) {
                                    dialog.mode = 1;
                                    dialog.brightness = backgroundValue;
                                } else if (backgroundMode == -1) {
                                    dialog.mode = 2;
                                    dialog.contrast = backgroundValue;
                                }
                            } else if (item < 4) {
                                backgroundMode = 0;
                                backgroundValue = 0;
                            } else {
                                backgroundMode = -1;
                                backgroundValue = 50;
                            }

                            backgroundChanged = false;
                            backgroundNeedsLoad = true;
                            backgroundItem.hoverRow = item;

                            TT365.showPanel((LayoutPanel) this);
                        } else if (item == TT365.backgroundNames.length + 1) {
                            // Custom row: the file picker reports back through onFileReady.
                            backgroundItem.dragging = false;
                            TT365View.startTreeGen((FileCallback) this);
                        } else if (item == TT365.backgroundNames.length + 2) {
                            // Brightness row, only with a background. The popup is placed right of
                            // the menu, centred on the row, kept below topBound and above
                            // dividerY.
                            if (customBackgroundPath != null || selectedIndex != -1) {
                                int rowHeight = lineHeight + lineHeight * 2 / 3;
                                dialog.rowHeight = rowHeight;

                                // 对话框高度、宽度。
                                int h = rowHeight * dialog.labels.length + 10;
                                int w = 120;
                                Paint paint = paintBelow1;
                                for (int m = 0; m < dialog.labels.length; ++m) {
                                    int x = lineHeight * 2 + lineHeight / 2 + (int) paint.measureText(dialog.labels[m]);
                                    w = (w < x) ? x : w;
                                }

                                // 位置。
                                int x1 = backgroundItem.bounds.left + backgroundItem.bounds.width;
                                int y = backgroundItem.bounds.top + 3 + backgroundItem.getRowHeight() * item + backgroundItem.getRowHeight() / 2 - h / 2;
                                x1 = (x1 + w > screenWidth) ? (screenWidth - w) : x1;
                                x1 = (x1 < 0) ? 0 : x1;
                                y -= h / 5;      // 向上移，避免出屏幕下方。
                                y = (y < topBound) ? topBound : y;
                                y = (y + h > dividerY) ? (dividerY - h) : y;
                                if (y < topBound) {
                                    y = topBound;
                                    h = dividerY - y;
                                }

                                // 加载和显示。
                                dialog.mode = 0;
                                dialog.brightness = 0;
                                dialog.contrast = 0;
                                if (backgroundValue <= 0) {
                                    backgroundMode = 0;
                                }

                                if (backgroundMode == 1) {
                                    dialog.mode = 1;
                                    dialog.brightness = backgroundValue;
                                } else if (backgroundMode == -1) {
                                    dialog.mode = 2;
                                    dialog.contrast = backgroundValue;
                                }
                                dialog.selectedIndex = dialog.mode; // the row the popup shows chosen
                                dialog.setBounds(x1, y, w, h);
                                dialog.pressed = true;
                                backgroundItem.dragging = true;

                                TT365.showPanel((LayoutPanel) this);
                            } else {
                                TT365.mainView.showDialog("\u672a\u9009\u5b9a\u80cc\u666f\u56fe\u7247\uff0c\u4e0d\u9700\u8981\u8fdb\u884c\u4eae\u5ea6\u8c03\u6574\uff01", 0, null);
                            }
                        } else if (item == TT365.backgroundNames.length + 3 || item == TT365.backgroundNames.length + 4) {
                            // Colour rows set colorTarget and open the colour dialog, which
                            // reports through setValue and reads getValue.
                            if (item == TT365.backgroundNames.length + 3) {
                                colorTarget = 0;
                            } else {
                                colorTarget = 1;
                            }
                            TT365View.colorSource = this;
                            backgroundItem.dragging = false;
                            TT365.showPanel((LayoutPanel) this);
                            TT365.mainView.log("TT_ColorPDia");
                        } else {
                            resetAllSelections();
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == contactMenu) {
                        // Status menu: the last status sends a type 7 block with byte 7, marks
                        // logout and sets the offline text; any other row sets that status by
                        // name.
                        resetAllSelections();
                        if (item == ChatManager.statusNames.length - 1) {
                            try {
                                DataBlock mp = new DataBlock();
                                mp.type = 7;
                                mp.data = new byte[1];
                                mp.data[0] = 7;
                                // 请求发送相应包数据到服务器。
                                ChatManager.sendMessage(mp);

                                ChatManager.logoutRequested = true;
                                ChatManager.sendThread = null;
                                ChatManager.setStatus(item, TT365.strings.lookup("offlined"));
                            } catch (Throwable ex) {
                                TT365.mainView.showDialog("\u64cd\u4f5c\u5931\u8d25\uff01\u539f\u56e0\uff1aex=" + ex.toString(), 0, null);
                            }
                        } else {
                            ChatManager.logoutRequested = false;
                            ChatManager.setStatus(item, ChatManager.statusNames[item]);
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u66f4\u6362\u5934\u50cf")) {
                        // Avatar change opens an image picker cropping to 150 by 150; the result
                        // arrives in onFileChosen.
                        resetAllSelections();
                        if (id2 == avatarItem) {
                            try {
                                // 创建头像选择对话框。
                                ArgbColor clrBg = new ArgbColor(0, true);
                                String sPath = "TouXiang";
                                ImagePickerPanel fs = new ImagePickerPanel(sPath, clrBg);
                                TT365.imagePicker = fs;
                                TT365.cropAspectX = 150;
                                TT365.cropAspectY = 150;
                                fs.callback = this;
                                avatarItem.dragging = false;
                                TT365View.setOverlay(fs, true);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (id1.equals("\u8d44\u6599")) {
                        resetAllSelections();

                        // From the avatar menu the target is the user, from a tree menu
                        // activeItem. A cached profile window for the name is reused unless
                        // destroyed.
                        TreeNode item2 = (id2 == avatarItem) ? TT365.currentItem : activeItem;
                        chatWindow = ChatManager.getGroupInfo(item2.name);
                        if (chatWindow == null || chatWindow.destroyed) {
                            SaveData pdc = ChatManager.getPeerInfo(item2.name);
                            chatWindow = new ProfileEditor(item2, pdc, true, this, this.scrollOffset10);
                            chatWindow.setBounds4(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            ChatManager.putGroupInfo(item2.name, chatWindow);
                        }
                        chatWindow.loadProfile();
                    } else if (id1.equals("\u5fae\u535a")) {
                        resetAllSelections();

                        // A new WeiboPage is made and registered under the name each time.
                        TreeNode item2 = (id2 == avatarItem) ? TT365.currentItem : activeItem;
                        com.tt365.blacklist.data.TreeNode jh = new com.tt365.blacklist.data.TreeNode();
                        jh.title = item2.name;
                        chatScreen = new WeiboPage(item2.name, item2.id, jh, 0, this, this.scrollOffset10);
                        chatScreen.setBounds4(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                        ChatManager.putContact(item2.name, chatScreen);
                        chatScreen.load();
                    } else if (id1.equals("\u76f8\u518c")) {
                        resetAllSelections();

                        // A cached album for the name is reused unless closed.
                        TreeNode item2 = (id2 == avatarItem) ? TT365.currentItem : activeItem;
                        albumWindow = ChatManager.getProfile(item2.name);
                        if (albumWindow == null || albumWindow.closed) {
                            albumWindow = new PhotoAlbumView(item2.name, item2.id, true, this, this.scrollOffset10);
                            albumWindow.setBounds4(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            ChatManager.putProfile(item2.name, albumWindow);
                        }
                        albumWindow.loadList();
                    } else if (id1.equals("\u5934\u50cf\u5c3a\u5bf8")) {
                        resetAllSelections();
                        // Icon size dialog for the node, with target 1.
                        TT365.iconSizeTarget = 1;
                        TT365.iconNode = BackgroundScreen.activeItem;
                        TT365.showPanel((LayoutPanel) this);
                        TT365.mainView.log("TT_IconWH");
                    } else if (id1.equals("\u663e\u793a\u4e2a\u6027\u7b7e\u540d") || id1.equals("\u663e\u793a\u6700\u65b0\u52a8\u6001")) {
                        // Toggles the menu's check and copies it to the node's showDetail.
                        if (activeItem != null) {
                            if (id2 == friendItem) {
                                friendItem.checked[1] = !friendItem.checked[1];
                                activeItem.showDetail = friendItem.checked[1];
                            } else if (id2 == blacklistMenuSource) {
                                blacklistMenuSource.checked[2] = !blacklistMenuSource.checked[2];
                                activeItem.showDetail = blacklistMenuSource.checked[2];
                            } else if (id2 == chatGroupMenu) {
                                chatGroupMenu.checked[4] = !chatGroupMenu.checked[4];
                                activeItem.showDetail = chatGroupMenu.checked[4];
                            }
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u6309\u663e\u793a\u540d") || id1.equals("\u6309\u6027\u522b") || id1.equals("\u6309\u7fa4ID") || id1.equals("\u6309\u8ddd\u79bb")) {
                        resetAllSelections();

                        // Sort key 1, 2 or 3 by label. Each choice flips the direction, so picking
                        // the same key twice reverses the order.
                        int fOrm = 1;
                        if (id1.equals("\u6309\u6027\u522b") || id1.equals("\u6309\u7fa4ID")) {
                            fOrm = 2;
                        } else if (id1.equals("\u6309\u8ddd\u79bb")) {
                            fOrm = 3;
                        }
                        activeItem.history.format = (byte) fOrm;
                        activeItem.history.loaded = !activeItem.history.loaded;

                        TreeNode item2 = activeItem;
                        TreeSorter ls = new TreeSorter(item2);
                        ls.sortKey = activeItem.history.format;
                        ls.ascending = activeItem.history.loaded;

                        FileOutputStream fos = null;
                        try {
                            File sortFile = null;
                            // File name by node: gp_<id>.sort for nodeType 1, ggroup.sort for a
                            // nodeType 2 group, ggp_<id>.sort for other nodeType 2 nodes. The two
                            // bytes are the key and 1 or 0 for ascending; write errors are ignored
                            // and the sort still runs.
                            if (ls.node.nodeType == 1) {
                                sortFile = new File(TT365.dataDir2, "gp_" + ls.node.id + ".sort");
                            } else if (ls.node.nodeType == 2) {
                                if (ls.node.type == TreeNode.TYPE_GROUP) {
                                    sortFile = new File(TT365.dataDir2, "ggroup.sort");
                                } else {
                                    sortFile = new File(TT365.dataDir2, "ggp_" + ls.node.id + ".sort");
                                }
                            }

                            // 保存ls排序对象内容到文件。
                            if (sortFile != null) {
                                if (sortFile.exists()) {
                                    sortFile.delete();
                                }
                                sortFile.createNewFile();

                                fos = new FileOutputStream(sortFile);
                                byte[] data = new byte[2];
                                data[0] = (byte) ls.sortKey;
                                if (ls.ascending) {
                                    data[1] = (byte) 1;
                                } else {
                                    data[1] = (byte) 0;
                                }
                                fos.write(data);
                                fos.flush();
                            }
                        } catch (Throwable t) {
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Throwable t1) {
                            }
                        }
                        ls.reorderChildren();

                        TT365.showPanel((LayoutPanel) this);
                    } else if (id1.equals("\u6253\u5f00\u804a\u5929\u7a97\u53e3")) {
                        resetAllSelections();
                        // Contact and group menus open a chat in mode 0, which is then shown.
                        if (id2 == chatPanel2 || id2 == blacklistMenuSource) {
                            activeGame = ChatManager.openChatFrame(activeItem, 0, true);
                        }
                        TT365.showPanel((LayoutPanel) this);
                        activeGame.show();
                    } else if (id1.equals("\u6253\u5f00\u79c1\u804a\u7a97\u53e3")) {
                        resetAllSelections();
                        // Only another member (nodeType 2 song, not the user) from the member menu
                        // opens a private chat, in mode 2.
                        if (id2 == backButton && activeItem.nodeType == 2 && activeItem.type == TreeNode.TYPE_SONG && !activeItem.name.equals(TT365.currentName)) {
                            activeGame = ChatManager.openChatFrame(activeItem, 2, true);
                        }
                        TT365.showPanel((LayoutPanel) this);
                        activeGame.show();
                    } else if (id1.equals("\u4fee\u6539\u663e\u793a\u540d")) {
                        // Display name entry: the typed text reaches applyInput as itemAlias
                        // through tick.
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        TT365.keyboardCallback = this;
                        TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.itemAlias);
                        TT365.mainView.release();
                    } else if (id1.equals("\u5220\u9664\u6b64\u4eba")) {
                        // The contact menu logs TT_DelUser; the member menu asks first with
                        // REMOVE_MEMBER.
                        resetAllSelections();
                        if (id2 == chatPanel2) {
                            TT365.mainView.log("TT_DelUser");
                        } else if (id2 == backButton) {
                            TT365.askDialogId = DialogType.REMOVE_MEMBER;
                            TT365.mainView.log("TT_AskDia");
                        }
                    } else if (id1.startsWith("\u56fa\u5b9a\u4f4d\u7f6e")) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        TT365.mainView.log("TT_Anchor");
                    } else if (id1.equals("\u6211\u5728\u672c\u7fa4\u7684\u7b7e\u540d")) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        TT365.mainView.log("TT_QQianM");
                    } else if (id2 == friendItem) {
                        resetAllSelections();
                        TT365.showPanel((LayoutPanel) this);
                        if (id1.equals("\u6dfb\u52a0\u7ec4")) {
                            // Adds a friend group with a placeholder name, inserted before the
                            // first nodeType 2 child, or first when there is none: [g1, g2, G, x]
                            // with G of nodeType 2 becomes [g1, g2, new, G, x].
                            int lastGroupIndex;
                            synchronized (activeItem.parent) {
                                newGroup = new TreeNode();
                                newGroup.name = "\u65b0\u7ec4";
                                newGroup.type = TreeNode.TYPE_GROUP;
                                newGroup.nodeType = 1;
                                newGroup.level = activeItem.level; // a friend group, as the one whose menu added it
                                newGroup.count = 0;
                                newGroup.total = 0;
                                newGroup.children = new TreeNode[0];
                                newGroup.history = new ChatHistory();
                                newGroup.parent = activeItem.parent;
                                newGroup.expanded = true;

                                TreeNode[] oc = activeItem.parent.children;
                                TreeNode[] nc = new TreeNode[oc.length + 1];

                                // 插在第一个群节点之前，没有群节点时插在最前面。
                                lastGroupIndex = 0;
                                for (int i = 0; i < oc.length; i++) {
                                    if (oc[i].nodeType == 2) {
                                        lastGroupIndex = i;
                                        break;
                                    }
                                }
                                if (lastGroupIndex > 0) {
                                    System.arraycopy(oc, 0, nc, 0, lastGroupIndex);
                                }
                                int lll = oc.length - lastGroupIndex;
                                if (lll > 0) {
                                    System.arraycopy(oc, lastGroupIndex, nc, lastGroupIndex + 1, lll);
                                }
                                newGroup.index = (short) lastGroupIndex;
                                nc[lastGroupIndex] = newGroup;
                                activeItem.parent.children = nc;
                                TT365.reindexChildren(activeItem.parent);
                            }

                            // 检查刚才激活对象是否超出视区，是则需要修改滚动量。
                            int h = activeItem.top;
                            // Scrolls so the new row shows: h sums the rows from activeItem down
                            // to the new group; past dividerY - 10 the list moves up by the
                            // overflow.
                            for (int i = activeItem.index; i <= lastGroupIndex; i++) {
                                h += TreeNode.measureTotal(activeItem.parent.children[i]);
                            }
                            if (h > dividerY - 10) {
                                int overflow = h - (dividerY - 10);
                                this.scrollOffsetY -= overflow;
                                h -= overflow;
                            }

                            TT365.showPanel((LayoutPanel) this);
                            BackgroundScreen.scrollOffset2 = h - activeItem.height;

                            TT365.keyboardCallback = this;
                            // The new group becomes activeItem and its name is typed next, applied
                            // in applyInput.
                            activeItem = newGroup;
                            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.newGroupName);
                            TT365.mainView.release();
                            return;
                        }
                        if (id1.equals("\u5220\u9664\u8be5\u7ec4")) {
                            // The last friend group cannot be deleted. A group with members asks
                            // first; an empty one is merged at once by reset.
                            int vshowG = 0;
                            synchronized (activeItem.parent) {
                                for (int i = 0; i < activeItem.parent.children.length; i++) {
                                    if (activeItem.parent.children[i].nodeType == 1) {
                                        ++vshowG;
                                    }
                                }
                            }
                            if (vshowG == 1) {
                                TT365.mainView.showDialog("\u5fc5\u987b\u6709\u81f3\u5c11\u4e00\u4e2a\u7ec4\uff0c\u60a8\u4e0d\u80fd\u5220\u9664\u8fd9\u4e2a\u7ec4\uff01", 0, null);
                            } else if (activeItem.children != null && activeItem.children.length > 0) {
                                TT365.askDialogId = DialogType.DELETE_CONTACT_GROUP;
                                TT365.mainView.log("TT_AskDia");
                            } else {
                                reset();
                            }
                        } else if (id1.equals("\u91cd\u547d\u540d")) {
                            TT365.showPanel((LayoutPanel) this);

                            TT365.keyboardCallback = this;
                            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.itemName);
                            TT365.mainView.release();
                        } else if (id1.equals("\u6dfb\u52a0\u8054\u7cfb\u4eba")) {
                            // Add contact: the group name is passed on as pendingMessage.
                            friendItem.dragging = false;
                            TT365.showPanel((LayoutPanel) this);

                            TT365View.pendingFriendName = "";
                            TT365View.pendingMessage = activeItem.name;
                            TT365.mainView.log("TT_AddFriend");
                        }
                    } else if (id2 == chatGroupMenu) {
                        resetAllSelections();
                        // Container menu: add a group, search groups in a panel made once and
                        // inserted at position 1, or create a group in a GroupInfoScreen in mode
                        // 2.
                        if (id1.equals("\u6dfb\u52a0\u7fa4")) {
                            chatGroupMenu.dragging = false;
                            TT365.showPanel((LayoutPanel) this);
                            TT365.pendingGroupName = "";
                            TT365.mainView.log("TT_AddGGroup");
                        } else if (id1.equals("\u67e5\u627e\u7fa4")) {
                            if (TT365.groupSearchList == null) {
                                TT365.groupSearchList = new GroupList();
                                TT365.groupSearchList.setBounds4(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                                TT365.groupSearchList.listItem = new ListItem(TT365.groupSearchList, "\u7fa4\u67e5\u627e");

                                TT365View.currentIndex = TT365View.insertPanel(TT365.groupSearchList.listItem, 1);
                                if (AutoSearchFlag.isAutoSearchEnabled()) {
                                    TT365.groupSearchList.openSubPage(true);
                                }
                            } else {
                                TT365View.selectPanel(TT365.groupSearchList.listItem);
                            }
                            TT365.groupSearchShown = true;
                            TT365.mainView.stage = 0;
                            TT365.mainView.isReady2();
                        } else if (id1.equals("\u521b\u5efa\u7fa4")) {
                            if (errorScreen == null) {
                                errorScreen = new GroupInfoScreen(TT365.currentName, 2, this.scrollOffset10);
                            }
                            errorScreen.setArea(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == dpadRight) {
                        dpadRight.dragging = false;
                        // Last row records a sound. Other rows set and preview the sound and save
                        // it, but only when it changed.
                        if (item == dpadRight.labels.length - 1) {
                            resetAllSelections();
                            try {
                                VoiceRecordPage recordPage = new VoiceRecordPage(activeItem.name, activeItem.history, menuMode);
                                recordPage.timestamp = activeItem.id; // the contact the sound is kept for
                                recordPage.setBounds(0, 0, screenWidth, screenHeight);
                                TT365View.setOverlay(recordPage, true);
                            } catch (Throwable ex) {
                            }
                        } else if (menuMode == 1) {
                            if (activeItem.history.joinSoundId != item) {
                                activeItem.history.joinSoundId = (byte) item;
                                ChatHistory.playSoundEffect(item, true);
                                ChatHistory.saveJoinSoundId(activeItem.name, activeItem.id, activeItem.history, item);
                            }
                        } else if (menuMode == 2 && activeItem.history.saySoundId != item) {
                            activeItem.history.saySoundId = (byte) item;
                            ChatHistory.playSoundEffect(item, false);
                            ChatHistory.saveSaySoundId(activeItem.name, activeItem.id, activeItem.history, item);
                        }
                        TT365.showPanel((LayoutPanel) this);
                    } else if (id2 == actionPad) {
                        // Toggles saving for the node and writes 1 or 0.
                        if (id1.equals("\u804a\u5929\u4fdd\u5b58") || id1.equals("\u79c1\u804a\u4fdd\u5b58")) {
                            actionPad.checked[0] = !actionPad.checked[0];
                            byte b = actionPad.checked[0] ? (byte) 1 : (byte) 0;
                            activeItem.history.quota = b;
                            ChatHistoryStore.writeChatHistory(activeItem.id, b, false);
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == badgeItem) {
                        // Old values are kept to detect changes. Row 0 turns icon and cover off,
                        // row 1 turns the icon on, row 2 toggles the cover and turns the icon on.
                        byte ver = activeItem.history.version;
                        byte img = activeItem.history.kind;
                        if (id1.equals("\u65e0\u56fe\u6807")) {
                            activeItem.history.version = (byte) 0;
                            activeItem.history.kind = (byte) 0;
                            badgeItem.checked[2] = false;
                        } else if (id1.equals("\u6709\u56fe\u6807")) {
                            activeItem.history.version = (byte) 1;
                        } else if (id1.equals("\u56fe\u6807\u4f18\u5148")) {
                            badgeItem.checked[2] = !badgeItem.checked[2];
                            if (badgeItem.checked[2]) {
                                activeItem.history.kind = (byte) 1;
                                if (activeItem.history.version == 0) {
                                    activeItem.history.version = (byte) 1;
                                }
                            } else {
                                activeItem.history.kind = (byte) 0;
                            }
                        }

                        boolean mask = false;
                        // A changed type moves the check to its row and leaves the toggle row
                        // alone; changed values are written under the node's name and redrawn.
                        if (ver != activeItem.history.version) {
                            for (int i = 0; i < badgeItem.checked.length - 1; i++) {
                                badgeItem.checked[i] = false;
                            }
                            badgeItem.checked[activeItem.history.version] = true;
                            mask = true;
                            MsgIconFile.writeMsgIconType(activeItem.name, activeItem.history.version);
                        }
                        if (img != activeItem.history.kind) {
                            mask = true;
                            MsgIconFile.writeMsgIconCover(activeItem.name, activeItem.history.kind);
                        }

                        if (mask) {
                            TT365.showPanel((LayoutPanel) this);
                        }
                    } else if (id2 == blacklistMenuSource) {
                        // Group menu: open the group chat, loading members first; post group news;
                        // add or invite members while total is below capacity; show details; or
                        // delete after asking.
                        if (id1.equals("\u6253\u5f00\u7fa4\u804a\u7a97\u53e3")) {
                            blacklistMenuSource.dragging = false;
                            if (activeItem.children == null) {
                                TT365.loadGroup(activeItem);
                            }
                            activeGame = ChatManager.openGgChatFrame(activeItem);
                            TT365.showPanel((LayoutPanel) this);
                            activeGame.show();
                        } else if (id1.equals("\u53d1\u5e03\u7fa4\u6700\u65b0\u52a8\u6001")) {
                            blacklistMenuSource.dragging = false;
                            groupNewsWindow = new GroupNewsPanel(activeItem, this.scrollOffset10);
                            groupNewsWindow.setBounds(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                            TT365.showPanel((LayoutPanel) this);
                        } else if (id1.equals("\u6dfb\u52a0\u6210\u5458")) {
                            blacklistMenuSource.dragging = false;
                            TT365.showPanel((LayoutPanel) this);
                            if (activeItem.total >= activeItem.capacity) {
                                TT365.mainView.showDialog("\u672c\u7fa4\u5df2\u4eba\u6ee1\uff01\u65e0\u6cd5\u518d\u6dfb\u52a0\u6210\u5458\u3002", 0, null);
                            } else {
                                TT365View.inviteMode = 0;
                                TT365.mainView.log("TT_GGAddDia");
                            }
                        } else if (id1.equals("\u9080\u8bf7\u4ed6\u4eba\u52a0\u5165")) {
                            blacklistMenuSource.dragging = false;
                            TT365.showPanel((LayoutPanel) this);
                            if (activeItem.total >= activeItem.capacity) {
                                TT365.mainView.showDialog("\u672c\u7fa4\u5df2\u4eba\u6ee1\uff01\u65e0\u6cd5\u518d\u9080\u8bf7\u4ed6\u4eba\u52a0\u5165\u3002", 0, null);
                            } else {
                                TT365View.inviteMode = 1;
                                TT365.mainView.log("TT_GGAddDia");
                            }
                        } else if (id1.equals("\u7fa4\u8be6\u60c5")) {
                            // Details need an owner name. The detail record and, when present, the
                            // group icon file fill the info screen.
                            blacklistMenuSource.dragging = false;
                            if (activeItem.ownerName == null) {
                                TT365.mainView.showDialog("\u7fa4\u8d44\u6599\u5f02\u5e38\uff01", 0, null);
                            } else {
                                if (errorScreen == null) {
                                    errorScreen = new GroupInfoScreen(activeItem.ownerName, 0, this.scrollOffset10);
                                }

                                BookDetail dl = new BookDetail();
                                dl.title = activeItem.title;
                                dl.storageFlag = 1; // a group's details are kept under dirUsers, as the group-info reply saves them
                                BookDetail.loadDetail(dl, activeItem.id);
                                errorScreen.loadGroupInfo(dl);

                                // 载入群头像。
                                File file150 = new File(new File(TT365.groupDir, String.valueOf(activeItem.id)), "icon150.ttjpg");
                                if (file150.exists()) {
                                    errorScreen.avatarFile = file150;
                                    errorScreen.avatar = FrameCursor.load(file150);
                                }

                                errorScreen.setArea(0, TT365.titleHeight, screenWidth, (screenHeight - TT365.titleHeight));
                                TT365.showPanel((LayoutPanel) this);
                            }
                        } else if (id1.equals("\u5220\u9664\u8be5\u7fa4")) {
                            blacklistMenuSource.dragging = false;
                            TT365.showPanel((LayoutPanel) this);
                            TT365.askDialogId = DialogType.DELETE_GROUP_CHAT;
                            TT365.mainView.log("TT_AskDia");
                        }
                    } else if (id2 == brightnessItem) {
                        // Value list: row i gives (i + 1) * 2 to brightness or contrast by the
                        // popup's mode.
                        if (dialog.mode == 1) {
                            dialog.setBrightness((item + 1) * 2);
                        } else if (dialog.mode == 2) {
                            dialog.setContrast((item + 1) * 2);
                        }

                        brightnessItem.dragging = false;
                        TT365.showPanel((LayoutPanel) this);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paints the first open window in the same order the touch methods use. Otherwise it paints
     * the background, title bar, tree, scroll bar, open menus, bottom bar icons and group news
     * panel, then arms a redraw when animated icons were registered.
     */
    @Override
    public final void draw(Canvas canvas) {
        try {
            ColorMatrixColorFilter filter = null;
            if (this.dialogW != null) {
                this.dialogW.draw(canvas);
            } else {
                // The pending redraw is dropped; this draw re-arms it if needed.
                stopInputTimer();

                // All animated views are switched off; drawItem and drawProfileRow reactivate
                // those still shown, counting from activeIndex 0.
                if (this.itemList != null) {
                    try {
                        for (int i = 0; i < this.itemList.size; i++) {
                            Piece piece = ViewPool.get(this.itemList, i);
                            if (piece != null) {
                                piece.active = false;
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
                this.activeIndex = 0;
                canvas.clipRect(0.0f, 0.0f, (float) screenWidth, (float) screenHeight, Region.Op.REPLACE);
                if (activeGame != null && activeGame.visible) {
                    activeGame.draw(canvas);
                } else if (chatWindow != null && !chatWindow.destroyed && chatWindow.active) {
                    chatWindow.draw(canvas);
                } else if (chatScreen != null && !chatScreen.closed && chatScreen.visible) {
                    chatScreen.draw(canvas);
                } else if (TT365.weiboScreen != null && !TT365.weiboScreen.closed && TT365.weiboScreen.visible) {
                    TT365.weiboScreen.draw(canvas);
                } else if (albumWindow != null && !albumWindow.closed && albumWindow.running) {
                    albumWindow.draw(canvas);
                } else if (this.chatVisible && this.chatPanel != null) {
                    this.chatPanel.draw(canvas);
                } else if (this.activeView != null) {
                    this.activeView.draw(canvas);
                } else if (errorScreen != null) {
                    errorScreen.draw(canvas);
                } else {
                    // Background reload happens only while not paused. A built-in background comes
                    // from the app assets, a user one from backgroundDir; a holder without a
                    // bitmap is dropped, and the choice is then saved.
                    if (backgroundBitmap == null || backgroundNeedsLoad) {
                        if (!this.paused) {
                            backgroundNeedsLoad = false;
                            BitmapHolder.recycle(backgroundBitmap);
                            backgroundBitmap = null;
                            if (customBackgroundPath == null) {
                                if (selectedIndex >= 0 && selectedIndex <= TT365.argsList.length - 1) {
                                    backgroundBitmap = new BitmapHolder();
                                    BitmapHolder.loadFromAssets(backgroundBitmap, TT365.mainView.getResources().getAssets(), "images/backgrounds/" + TT365.argsList[selectedIndex], 1);
                                }
                            } else {
                                File file = new File(TT365.backgroundDir, customBackgroundPath);
                                if (file.exists()) {
                                    backgroundBitmap = new BitmapHolder();
                                    BitmapHolder.loadFromFile(backgroundBitmap, file, 1);
                                }
                            }
                            // drop a holder whose bitmap failed to load
                            if (backgroundBitmap != null && backgroundBitmap.bitmap == null) {
                                BitmapHolder.recycle(backgroundBitmap);
                                backgroundBitmap = null;
                            }
                            logTreeState();
                        }
                        if (backgroundBitmap != null) {
                            TT365.mainView.stage = 0;
                        }
                    }
                    if (this.enabled) {
                        initLayoutSizes();
                    }
                    TT365.connection.initLayout();
                    if (backgroundBitmap != null && backgroundBitmap.bitmap != null) {
                        if (backgroundMode != 0 && backgroundValue != 0) {
                            ColorMatrix colorMatrix = new ColorMatrix();
                            // mode 1 brightens, any other mode darkens by backgroundValue percent
                            float f = backgroundMode == 1 ? 1.0f + backgroundValue / 100.0f : 1.0f - backgroundValue / 100.0f;
                            // For example mode 1 with value 30 gives 1.3 and mode -1 with value 50
                            // gives 0.5.
                            colorMatrix.set(new float[]{f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
                            filter = new ColorMatrixColorFilter(colorMatrix);
                        }
                        TT365.drawTiled(canvas, backgroundBitmap, 0, TT365.titleBarHeight, screenWidth, dividerY - TT365.titleBarHeight, filter);
                    } else {
                        // Without a background the area is white, and a white or transparent text
                        // colour is reset to black or dark gray, since it would not show on white.
                        sizePaint.setARGB(255, 255, 255, 255);
                        canvas.drawRect(0.0f, (float) TT365.titleBarHeight, (float) screenWidth, (float) dividerY, sizePaint);
                        ArgbColor white = new ArgbColor(255, 255, 255);
                        if (colorNone.getArgb() == white.getArgb() || colorNone.getAlpha() == 0) {
                            colorNone = new ArgbColor(0, false);
                        }
                        if (colorGray.getArgb() == white.getArgb() || colorGray.getAlpha() == 0) {
                            colorGray = new ArgbColor(64, 64, 64);
                        }
                    }
                    sizePaint.setARGB(255, 0, 134, 132);
                    canvas.drawRect(0.0f, 0.0f, (float) screenWidth, (float) TT365.titleBarHeight, sizePaint);
                    if (TT365.rootNode != null) {
                        // The tree starts below the title bar plus minSpacing2, shifted by both
                        // scroll offsets; the root is measured rather than drawn.
                        int top = this.scrollOffsetY + TT365.titleBarHeight + minSpacing2;
                        int left = this.dragDirection + leftMargin;
                        int spacing2 = rowHeight / 2;
                        try {
                            TT365.updateActiveFlags();
                            // Per-pass state: bounceOffset far off-screen and topBound at the
                            // title bar until the profile panel sets them; columnCount collects
                            // the widest row.
                            this.bounceOffset = screenHeight * -10;
                            this.topBound = TT365.titleBarHeight;
                            this.columnCount = 0;
                            chatEnabled = false;
                            drawNodeTree(canvas, TT365.rootNode, left + spacing2, top, false);
                            this.contentWidth = this.columnCount;
                            // scroll bar along the scrolling direction
                            if (this.gestureKind == 2 && this.pageIndex > 0) {
                                // Vertical bar: with 600 px of view and 1200 px of content
                                // scrolled by -300 it starts 150 px below the title bar and is 300
                                // px long.
                                int barStart = (dividerY - TT365.titleBarHeight) * (0 - this.scrollOffsetY) / this.pageIndex + TT365.titleBarHeight;
                                int length = (dividerY - TT365.titleBarHeight) * (dividerY - TT365.titleBarHeight) / this.pageIndex;
                                int barWidth = TT365.getColumnCount();
                                ArgbColor argbColor = new ArgbColor(ArgbColor.PALETTE_21, true);
                                sizePaint.setColor(argbColor.getArgb());
                                canvas.drawRect((float) (screenWidth - 1 - barWidth), (float) barStart, (float) (screenWidth - 1), (float) (barStart + length), sizePaint);
                            } else if (this.gestureKind == 1 && this.contentWidth > 0) {
                                // Horizontal bar along dividerY, scaled the same way by
                                // contentWidth.
                                int barStart = screenWidth * (0 - this.dragDirection) / this.contentWidth;
                                int length = screenWidth * screenWidth / this.contentWidth;
                                int barWidth = TT365.getColumnCount();
                                ArgbColor argbColor = new ArgbColor(ArgbColor.PALETTE_21, true);
                                sizePaint.setColor(argbColor.getArgb());
                                canvas.drawRect((float) barStart, (float) (dividerY - 1 - barWidth), (float) (barStart + length), (float) (dividerY - 1), sizePaint);
                            }
                            if (contactMenu.dragging) {
                                contactMenu.draw(canvas);
                            }
                        } catch (Throwable th2) {
                            th2.printStackTrace();
                        }
                    }
                    // Menus draw in this order, later ones over earlier ones.
                    if (contactMenu != null && contactMenu.dragging) {
                        contactMenu.draw(canvas);
                    }
                    if (avatarItem != null && avatarItem.dragging) {
                        avatarItem.draw(canvas);
                    }
                    if (chatPanel2 != null && chatPanel2.dragging) {
                        chatPanel2.draw(canvas);
                    }
                    if (blockItem != null && blockItem.dragging) {
                        blockItem.draw(canvas);
                    }
                    if (blacklistMenu != null && blacklistMenu.dragging) {
                        blacklistMenu.draw(canvas);
                    }
                    if (friendItem != null && friendItem.dragging) {
                        friendItem.draw(canvas);
                    }
                    if (downArrow != null && downArrow.dragging) {
                        downArrow.draw(canvas);
                    }
                    if (chatGroupMenu != null && chatGroupMenu.dragging) {
                        chatGroupMenu.draw(canvas);
                    }
                    if (blacklistMenuSource != null && blacklistMenuSource.dragging) {
                        blacklistMenuSource.draw(canvas);
                    }
                    if (backButton != null && backButton.dragging) {
                        backButton.draw(canvas);
                    }
                    if (eleventhOverlay != null && eleventhOverlay.dragging) {
                        eleventhOverlay.draw(canvas);
                    }
                    if (dpadLeft != null && dpadLeft.dragging) {
                        dpadLeft.draw(canvas);
                    }
                    if (actionPad != null && actionPad.dragging) {
                        actionPad.draw(canvas);
                    }
                    if (dpadRight != null && dpadRight.dragging) {
                        dpadRight.draw(canvas);
                    }
                    if (badgeItem != null && badgeItem.dragging) {
                        badgeItem.draw(canvas);
                    }
                    if (backgroundItem != null && backgroundItem.dragging) {
                        backgroundItem.draw(canvas);
                    }
                    if (dialog != null && dialog.pressed) {
                        dialog.draw(canvas);
                    }
                    if (brightnessItem != null && brightnessItem.dragging) {
                        brightnessItem.draw(canvas);
                    }
                    if (this.actionPanel.dragging) {
                        this.actionPanel.draw(canvas);
                    }
                    super.draw(canvas);
                    // Notification icon at the right of the bottom bar, a square of the bar height
                    // less 4; the badge shows with more than one open item.
                    int openCount = TT365.getOpenItemCount();
                    if (openCount > 0) {
                        int size = screenHeight - dividerY - 4;
                        int top = dividerY + (screenHeight - dividerY - size) / 2;
                        int left2 = screenWidth - lineHeight / 2 - size;
                        TT365.notifyIcon.setBounds(left2, top, size, size);
                        TT365.notifyIcon.draw(canvas);
                        if (openCount > 1 && TT365.notifyBadge.visible) {
                            TT365.notifyBadge.draw(canvas);
                        }
                    }
                    // Centre image of the bottom bar; its touch box is at least two line heights
                    // wide.
                    if (backgroundImage != null && backgroundImage.drawable != null) {
                        int size = screenHeight - dividerY - 4;
                        boundsRect.left = (screenWidth - size) / 2;
                        boundsRect.top = dividerY + (screenHeight - dividerY - size) / 2;
                        backgroundImage.drawable.setBounds(boundsRect.left, boundsRect.top, boundsRect.left + size, boundsRect.top + size);
                        backgroundImage.drawable.draw(canvas);
                        if (size >= lineHeight * 2) {
                            boundsRect.width = size;
                        } else {
                            boundsRect.width = lineHeight * 2;
                        }
                        boundsRect.height = size;
                        boundsRect.left = (screenWidth - boundsRect.width) / 2;
                        if (highlight) {
                            Bevel.drawBevel(canvas, boundsRect.left, boundsRect.top, boundsRect.width, boundsRect.height, false, highlight);
                        }
                    }
                    if (groupNewsWindow != null) {
                        groupNewsWindow.draw(canvas);
                    }
                    // Animated icons were registered, so another draw follows in 80 ms.
                    if (this.activeIndex > 0) {
                        scheduleRedraw();
                    }
                }
                // release overlays that have finished
                if (chatWindow != null && !chatWindow.destroyed && !chatWindow.active) {
                    chatWindow = null;
                }
                if (chatScreen != null && !chatScreen.closed && !chatScreen.visible) {
                    chatScreen = null;
                }
                if (TT365.weiboScreen != null && !TT365.weiboScreen.closed && !TT365.weiboScreen.visible) {
                    TT365.weiboScreen = null;
                }
                if (albumWindow != null && !albumWindow.closed && !albumWindow.running) {
                    albumWindow = null;
                }
            }
        } catch (Throwable th22) {
            th22.printStackTrace();
        }
    }

    /**
     * Removes the child named like node from its parent (the last match when names repeat) under
     * the parent's lock, then renumbers and recounts the parent and redraws. Nothing changes when
     * no child matches.
     */
    public final void removeEntry(TreeNode node) {
        synchronized (node.parent) {
            TreeNode[] oldChildren = node.parent.children;
            TreeNode[] newChildren = new TreeNode[(oldChildren.length - 1)];
            int removeIndex = -1;
            for (int i = 0; i < oldChildren.length; i++) {
                if (oldChildren[i].name.equals(node.name)) {
                    removeIndex = i;
                }
            }
            if (removeIndex == -1) {
                return;
            }
            if (removeIndex > 0) {
                System.arraycopy(oldChildren, 0, newChildren, 0, removeIndex);
            }
            if (newChildren.length - removeIndex > 0) {
                System.arraycopy(oldChildren, removeIndex + 1, newChildren, removeIndex, newChildren.length - removeIndex);
            }
            node.parent.children = newChildren;
        }
        TT365.reindexChildren(node.parent);
        TT365.updateCounts(node.parent);
        TT365.isCurrentMark((Refreshable) this);
    }

    /**
     * Scroll callback: type 2 moves vertically by height, type 1 sideways by width. The offset
     * stays between 0 and view size less content size: 600 px of view and 1000 px of content allow
     * -400 to 0, and shorter content stays at 0.
     */
    @Override
    public final void onItemAction(Layout layout, int actionType) {
        if (layout != null && (layout.width != 0 || layout.height != 0)) {
            boolean needRedraw = false;
            if (actionType == 2) {
                int newScrollY = this.scrollOffsetY + layout.height;
                if (dividerY - TT365.titleBarHeight - newScrollY > this.pageIndex) {
                    newScrollY = dividerY - TT365.titleBarHeight - this.pageIndex;
                }
                if (newScrollY > 0) {
                    newScrollY = 0;
                }
                if (newScrollY != this.scrollOffsetY) {
                    this.scrollOffsetY = newScrollY;
                    needRedraw = true;
                }
            } else if (actionType == 1) {
                int width = layout.width + this.dragDirection;
                if (screenWidth - width > this.contentWidth) {
                    width = screenWidth - this.contentWidth;
                }
                if (width > 0) {
                    width = 0;
                }
                if (width != this.dragDirection) {
                    this.dragDirection = width;
                    needRedraw = true;
                }
            }
            if (needRedraw) {
                TT365.mainView.stage = 0;
                TT365.isCurrentMark((Refreshable) this);
            }
        }
    }

    // Copies the chosen image as the upload icon and asks the server to take it.
    @Override
    public final void onFileChosen(File file) {
        try {
            File uploadDir = TT365.uploadDir;
            if (!uploadDir.exists()) {
                uploadDir.mkdir();
            }
            // The picked image replaces upicon150.jpg; a type 18 block with byte 18 asks the
            // server to take it while a wait dialog shows.
            File iconFile = new File(uploadDir, "upicon150.jpg");
            if (iconFile.exists()) {
                try {
                    iconFile.delete();
                } catch (Throwable th) {
                }
            }
            iconFile.createNewFile();
            FileUtil.copyFile(file, iconFile);
            TT365.mainView.postEventWithLevel("请稍等", "上传中...", TT365View.waitType);
            DataBlock packet = new DataBlock();
            packet.type = 18;
            packet.data = new byte[1];
            packet.data[0] = 18;
            ChatManager.sendMessage(packet);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Stores a picked background in backgroundDir and makes it the custom background. Nothing
     * happens when the temp file is gone.
     */
    @Override
    public final void onFileReady(String filename, File tempFile) {
        if (tempFile.exists()) {
            File dest = new File(TT365.backgroundDir, filename);
            File targetFile;
            if (dest.exists()) {
                try {
                    // find a free name by appending _2, _3, ... before the extension
                    int dotIndex = filename.indexOf(".");
                    // Free name search: if sky.jpg and sky_2.jpg exist the copy becomes sky_3.jpg.
                    // The split is at the first dot, so a.b.jpg becomes a_2.b.jpg.
                    String extension;
                    String baseName;
                    if (dotIndex != -1) {
                        extension = filename.substring(dotIndex + 1);
                        baseName = filename.substring(0, dotIndex);
                    } else {
                        extension = "";
                        baseName = filename;
                    }
                    int counter = 2;
                    String candidate;
                    while (true) {
                        candidate = baseName + "_" + counter;
                        if (!extension.equals("")) {
                            candidate = candidate + "." + extension;
                        }
                        targetFile = new File(TT365.backgroundDir, candidate);
                        if (!targetFile.exists()) {
                            break;
                        }
                        counter++;
                    }
                    filename = candidate;
                } catch (Throwable th) {
                    targetFile = dest;
                }
            } else {
                targetFile = dest;
            }
            // A failed copy returns before the choice changes and leaves the temp file.
            try {
                targetFile.createNewFile();
                FileUtil.copyFile(tempFile, targetFile);
            } catch (Throwable th2) {
                th2.printStackTrace();
                return;
            }
            FileUtil.deleteQuietly(tempFile);
            // New custom background: brightness off, saved and reloaded on the next draw, the
            // custom row marked and the brightness popup closed.
            customBackgroundPath = filename;
            backgroundMode = 0;
            backgroundValue = 0;
            backgroundChanged = false;
            backgroundNeedsLoad = true;
            if (backgroundItem != null && backgroundItem.hoverRow != TT365.backgroundNames.length + 1) {
                backgroundItem.hoverRow = TT365.backgroundNames.length + 1;
            }
            if (dialog != null && dialog.pressed) {
                dialog.pressed = false;
            }
            TT365.mainView.stage = 0;
            TT365.isCurrentMark((Refreshable) this);
        }
    }

    /**
     * Lets a visible chat window redo its layout.
     */
    @Override
    public final void setVisible(boolean visible) {
        if (activeGame != null && activeGame.visible) {
            activeGame.refreshLayout();
        }
    }

    /**
     * Opens the nearby panel, creating it once and inserting it at position 1. fromSearch starts a
     * search at once without the empty hint; otherwise the hint shows and the stored auto flag
     * picks between opening the filter and searching. invalidate forces a redraw.
     */
    public final void showNearbyPanel(boolean fromSearch, boolean invalidate) {
        TT365.nearbyShown = true; // before the search below: its reply, handled on the relay thread, is dropped while this is false
        if (TT365.friendStore == null) {
            TT365.friendStore = new SearchPage(this.scrollOffset10);
            TT365.friendStore.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
            TT365.friendStore.selectedPanel = new ListItem(TT365.friendStore, "附近");
            int selectedIndex = TT365View.insertPanel(TT365.friendStore.selectedPanel, 1);
            TT365View.currentIndex = selectedIndex;
            if (fromSearch) {
                SearchPage.showEmptyHint = false;
                TT365.friendStore.startSearch();
            } else {
                SearchPage.showEmptyHint = true;
                if (NearbyAutoFlag.isNearbyAutoEnabled()) {
                    TT365.friendStore.showFilter(true);
                } else {
                    TT365.friendStore.startSearch();
                }
            }
        } else {
            TT365View.selectPanel(TT365.friendStore.selectedPanel);
        }
        if (invalidate) {
            TT365.mainView.stage = 0;
            TT365.mainView.isReady2();
        }
    }

    /**
     * Polled: applies pending typed text and redraws when something was applied.
     */
    @Override
    public final void tick() {
        if (applyInput()) {
            TT365.mainView.isReady2();
        }
    }

    /** Touch move: goes to the topmost open panel or popup, otherwise drives the list drag gesture. */
    @Override
    public final void setPosition(int i, int j) {
    	try {
    		// Windows take the move in the same order as in setSize.
    		if (dialogW != null) {
				dialogW.onDrag(i, j);
				return;
			}
			else if (activeGame != null && activeGame.visible) {
				activeGame.pointerDragged(i, j);
				return;
			} else if (chatWindow != null && !chatWindow.destroyed && chatWindow.active) {
				chatWindow.setPosition(i, j);
				return;
			} else if (chatScreen != null && !chatScreen.closed && chatScreen.visible) {
				chatScreen.setPosition(i, j);
				return;
			} else if (TT365.weiboPage != null && !TT365.weiboPage.closed && TT365.weiboPage.visible) {
				TT365.weiboPage.setPosition(i, j);
				return;
			}
			else if (albumWindow != null && !albumWindow.closed
					&& albumWindow.running) {
				albumWindow.setPosition(i, j);
				return;
			} else if (chatVisible && this.chatPanel != null) {
				SettingsPanel chatPanel = this.chatPanel;
				try {
					// A settings panel drag starts only once the finger has moved a line height
					// vertically; after that each move goes to the scroller with its time since
					// touch-down.
					if (!chatPanel.volumeBar.dragging && !chatPanel.topBox.disabled && !chatPanel.bottomBox.disabled && chatPanel.touching) {
						if (!chatPanel.longPressed) {
							// a drag starts only once the finger has moved far enough vertically
							if (Math.abs(j - chatPanel.touchY) < BaseView.lineHeight) {
								return;
							}
							chatPanel.longPressed = true;
							chatPanel.pressedIndex = -1;
						}
						chatPanel.touchX = i;
						chatPanel.touchY = j;
						Layout layout = new Layout();
						layout.flags = 1;
						layout.left = i;
						layout.top = j;
						layout.index = (int)(System.currentTimeMillis() - chatPanel.touchStartTime);
						TT365.scroller.addPoint(layout);
						chatPanel.focusIndex = -1;
					}
				} catch (Throwable ignored) {
				}
    			return;
    		} else if (this.activeView != null) {
    			BlacklistView activeView = this.activeView;
    			try {
    				// Blacklist editor: the first move past the slop clears the option press and
    				// shows the scroll bar.
    				if (activeView.loaded) {
    					if (!activeView.showScrollbar) {
    						// a drag starts only once the finger has moved far enough vertically
    						if (Math.abs(j - activeView.lastTouchY) < BaseView.lineHeight) {
    							return;
    						}
    						activeView.showScrollbar = true;
    						activeView.hoverIndex = -1;
    						activeView.activeIndex = -1;
    					}
    					activeView.downX = i;
    					activeView.lastTouchY = j;
    					Layout layout = new Layout();
    					layout.flags = 1;
    					layout.left = i;
    					layout.top = j;
    					layout.index = (int)(System.currentTimeMillis() - activeView.lastTick);
    					TT365.scroller.addPoint(layout);
    				}
    			} catch (Throwable ignored) {
    			}
    			return;
    		} else if(errorScreen != null) {
    			errorScreen.onTouchMove(i, j);
    		} else if(groupNewsWindow != null && groupNewsWindow.pressing) {
    			GroupNewsPanel.reset();
    		} else if(TT365.inputState > 0 || inputBlocked) {
    			// touches are ignored while input is open or blocked
    		} else if (dpadRight != null && dpadRight.dragging && dpadRight.touching) {
    			// A menu being touched takes the drag, in the same order as presses.
    			dpadRight.onDrag(i, j);
    			return;
    		} else if (badgeItem != null && badgeItem.dragging && badgeItem.touching) {
    			badgeItem.onDrag(i, j);
    			return;
    		} else if (brightnessItem != null && brightnessItem.dragging && brightnessItem.touching) {
    			brightnessItem.onDrag(i, j);
    			return;
    		} else if (dialog != null && dialog.dragging && dialog.dragging) {
    			BrightnessPopup.warmUp();
    		} else if (eleventhOverlay != null && eleventhOverlay.dragging && eleventhOverlay.touching) {
    			eleventhOverlay.onDrag(i, j);
    			return;
    		} else if (dpadLeft != null && dpadLeft.dragging && dpadLeft.touching) {
    			dpadLeft.onDrag(i, j);
    			return;
    		} else if (actionPad != null && actionPad.dragging && actionPad.touching) {
    			actionPad.onDrag(i, j);
    			return;
    		}else if (contactMenu != null && contactMenu.dragging && contactMenu.touching) {
    			contactMenu.onDrag(i, j);
    			return;
    		}else if (avatarItem != null && avatarItem.dragging && avatarItem.touching) {
    			avatarItem.onDrag(i, j);
    			return;
    		}else if (chatPanel2 != null && chatPanel2.dragging && chatPanel2.touching) {
    			chatPanel2.onDrag(i, j);
    			return;
    		}else if (blockItem != null && blockItem.dragging && blockItem.touching) {
    			blockItem.onDrag(i, j);
    			return;
    		}else if (blacklistMenu != null && blacklistMenu.dragging && blacklistMenu.touching) {
    			blacklistMenu.onDrag(i, j);
    			return;
    		}else if (friendItem != null && friendItem.dragging && friendItem.touching) {
    			friendItem.onDrag(i, j);
    			return;
    		}  else if (downArrow != null && downArrow.dragging && downArrow.touching) {
    			downArrow.onDrag(i, j);
    			return;
    		} else if (chatGroupMenu != null && chatGroupMenu.dragging && chatGroupMenu.touching) {
    			chatGroupMenu.onDrag(i, j);
    			return;
    		} else if (blacklistMenuSource != null && blacklistMenuSource.dragging && blacklistMenuSource.touching) {
    			blacklistMenuSource.onDrag(i, j);
    			return;
    		} else if (backButton != null && backButton.dragging && backButton.touching) {
    			backButton.onDrag(i, j);
    			
    		} else if (backgroundItem != null && backgroundItem.dragging && backgroundItem.touching) {
    			backgroundItem.onDrag(i, j);
    		}else if (actionPanel.dragging && actionPanel.touching) {
    			actionPanel.onDrag(i, j);
    		}
    		else if (TT365.touchTracker.tracking) {
    			// While the touch tracker runs, moves are queued to the touch thread with their
    			// elapsed time.
    			TouchTracker tracker = TT365.touchTracker;
    			Layout layout = new Layout();
    			layout.flags = 1;
    			layout.left = i;
    			layout.top = j;
    			layout.index = (int)(System.currentTimeMillis() - tracker.startTime);
    			TT365.touchThread.enqueue(layout);
    			return;
    		}else if(
    			contactMenu != null && contactMenu.dragging
    			|| avatarItem != null && avatarItem.dragging
    			|| chatPanel2 != null && chatPanel2.dragging
    			|| blockItem != null && blockItem.dragging
    			|| blacklistMenu != null && blacklistMenu.dragging
    			|| friendItem != null && friendItem.dragging
    			|| downArrow != null && downArrow.dragging
    			|| chatGroupMenu != null && chatGroupMenu.dragging
    			|| blacklistMenuSource != null && blacklistMenuSource.dragging
    			|| backButton != null && backButton.dragging
    			|| eleventhOverlay != null && eleventhOverlay.dragging

    			|| dpadLeft != null && dpadLeft.dragging
    			|| actionPad != null && actionPad.dragging
    			|| dpadRight != null && dpadRight.dragging
    			|| badgeItem != null && badgeItem.dragging
    			|| backgroundItem != null && backgroundItem.dragging
    			|| actionPanel != null && actionPanel.dragging
    			|| dialog != null && dialog.dragging
    			|| brightnessItem != null && brightnessItem.dragging


    		) {
    			// an open popup swallows the move
    		} else if(Math.abs(j-lastTouchY)<BaseView.lineHeight
    				&&Math.abs(i-firstVisibleIndex)<BaseView.lineHeight) {
    			// movement below the touch slop is ignored
    		} else {
    			// Past the slop the touch is claimed. If a drag may start, the axis is chosen
    			// once, the long press cancelled, and each move fed to the scroller.
    			handled = true;
    			if(dragging) {
    				if(!busy) {
    					int dy = Math.abs(j-lastTouchY);
    					int dx = Math.abs(i-firstVisibleIndex);
    					// gestureKind 1: horizontal drag, 2: vertical drag
    					if(pageIndex <= screenHeight - TT365.barHeight && scrollOffsetY >= 0 || contentWidth > screenWidth || dragDirection != 0) {
    						if(pageIndex <= screenHeight - TT365.barHeight && scrollOffsetY == 0 && (contentWidth > screenWidth || dragDirection < 0)) {
    							if(dx < BaseView.lineHeight) {
    								return;
    							}
    							gestureKind = 1;
    						} else {
    							if(dy < BaseView.lineHeight && dx < BaseView.lineHeight) {
    								return;
    							}
    							if(dy >= dx && (pageIndex > screenHeight - TT365.barHeight || scrollOffsetY < 0)) {
    								gestureKind = 2;
    							} else if(contentWidth > screenWidth) {
    								gestureKind = 1;
    							} else if(dy >= BaseView.lineHeight && (pageIndex > screenHeight - TT365.barHeight || scrollOffsetY < 0)) {
    								gestureKind = 2;
    							} else {
    								if(dx < BaseView.lineHeight || contentWidth <= screenWidth && dragDirection >= 0) {
    									return;
    								}
    								gestureKind = 1;
    							}
    						}
    					} else {
    						if(dy < BaseView.lineHeight) {
    							return;
    						}
    						gestureKind = 2;
    					}

    					stopRefreshTimer();
    					TT365.scroller.setAxis(gestureKind);
    					busy = true;
    					handled = true;
    				}

    				firstVisibleIndex = i;
    				lastTouchY = j;
    				Layout layout = new Layout();
    				layout.flags = 1;
    				layout.left = i;
					layout.top = j;
    				layout.index = (int)(System.currentTimeMillis() - gestureStartTime);
    				TT365.scroller.addPoint(layout);
    				aliveFlag = false;
    			}


    		}

    	} catch (Throwable _Ex) {
    		_Ex.printStackTrace();
    	}

    }

    /**
     * Called when the screen loses input: with an input mode active, a chat window's text is saved
     * and the input closed; a playing surface is paused and a chat window's panels hidden.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        if(TT365.inputMode != 0 || enabled) {
            if(TT365.inputMode != 0 && chatWindow != null && !chatWindow.destroyed) {
                chatWindow.saveTextInput();
            }
        }

        if(TT365.surfaceView != null && TT365.surfaceView.playing) {
            TT365.mainView.pause2();
        }

        if(TT365.inputMode != 0) {
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
        }

        if(activeGame != null) {
            activeGame.hidePanels();
        }

    }

    /** Moves the children of the active node into its neighbouring sibling and removes the node from its parent. */
    public final void reset() {
        TreeNode sibling;
        synchronized(activeItem.parent) {
            // The neighbour is the previous sibling, or the next one for the first: [A, B, C]
            // sends B's children to A and A's to B. activeItem.children must be non-null.
            if(activeItem.sortIndex > 0) {
                sibling = activeItem.parent.children[activeItem.sortIndex - 1];
            } else {
                sibling = activeItem.parent.children[activeItem.sortIndex + 1];
            }
        }

        TreeNode[] movedChildren;
        synchronized(activeItem) {
            movedChildren = activeItem.children;
        }

        synchronized(sibling) {
        	TreeNode[] siblingChildren = sibling.children;
            int siblingCount;
            if(siblingChildren != null) {
                siblingCount = siblingChildren.length;
            } else {
                siblingCount = 0;
            }

            TreeNode[] merged = new TreeNode[movedChildren.length + siblingCount];
            if(siblingCount > 0) {
                System.arraycopy(siblingChildren, 0, merged, 0, siblingCount);
            }

            System.arraycopy(movedChildren, 0, merged, siblingCount, movedChildren.length);
            sibling.children = merged;
            for (TreeNode moved : movedChildren) moved.parent = sibling;
        }

        // The node is cut out by sortIndex, taken as its index in the parent.
        synchronized(activeItem.parent) {
        	TreeNode[] parentChildren = activeItem.parent.children;
        	TreeNode[] remaining = new TreeNode[parentChildren.length - 1];
            if(activeItem.sortIndex > 0) {
                System.arraycopy(parentChildren, 0, remaining, 0, activeItem.sortIndex);
            }

            if(remaining.length - activeItem.sortIndex > 0) {
                System.arraycopy(parentChildren, activeItem.sortIndex + 1, remaining, activeItem.sortIndex, remaining.length - activeItem.sortIndex);
            }

            activeItem.parent.children = remaining;
        }

        // The neighbour is re-sorted by its stored order and expanded so the moved contacts show.
        synchronized(sibling) {
        	TreeSorter sorter = new TreeSorter(sibling);
            sorter.loadSortOrder();
            sorter.reorderChildren();
            sibling.expanded = true;
        }

        synchronized(this) {
            TT365.reindexChildren(activeItem.parent);
        }

        // the last two entries are not saved
        TreeNode[] children = activeItem.parent.children;
        if(children != null && children.length > 2) {
        	TreeNode[] saved = new TreeNode[children.length - 2];
            System.arraycopy(children, 0, saved, 0, saved.length);
            ZuStore.saveZuList(saved, TT365.currentItem.id);
        }

    	TT365.isCurrentMark((LayoutPanel)this);
    }

    /**
     * Touch up. Windows and popups get it in the same order as the press; otherwise it ends a
     * drag, fires a soft key or navigation button, or acts on the tapped node, which must be the
     * node pressed.
     */
    @Override
    public final void setScroll(int x, int y) {
        try
        {
            if(dialogW != null)
            {
                dialogW.onRelease(x, y);
                return;
            }
            if(activeGame != null && activeGame.visible)
            {
                activeGame.pointerReleased(x, y);
                return;
            }
            if(chatWindow != null && !chatWindow.destroyed && chatWindow.active)
            {
                chatWindow.setScroll(x, y);
                return;
            }
            if(chatScreen != null && !chatScreen.closed && chatScreen.visible)
            {
                chatScreen.setScroll(x, y);
                return;
            }
            if(TT365.sharedChatScreen != null && !TT365.sharedChatScreen.closed && TT365.sharedChatScreen.visible)
            {
                TT365.sharedChatScreen.setScroll(x, y);
                return;
            }
            if(albumWindow != null && !albumWindow.closed && albumWindow.running)
            {
                albumWindow.setScroll(x, y);
                return;
            }
            if(chatVisible && chatPanel != null)
            {
                chatPanel.onTouchUp(x, y);
                return;
            }
            if(activeView != null)
            {
                BlacklistView view = activeView;
                // Blacklist editor release: a pressed button acts only if released on it.
                view.loaded = false;
                try
                {
                    if(view.cancelButton.disabled)
                    {
                        view.cancelButton.disabled = false;
                        view.cancelButton.drawToSurface();
                        if(view.cancelButton.containsPoint(x, y))
                        {
                            view.owner.activeView = null;
                            view.release2();
                            TT365.mainView.isReady2();
                        }
                        return;
                    }
                    if(view.confirmButton.disabled)
                    {
                        view.confirmButton.disabled = false;
                        view.confirmButton.drawToSurface();
                        if(view.confirmButton.containsPoint(x, y))
                        {
                            view.owner.activeView = null;
                            view.release2();
                            TT365.mainView.isReady2();
                            // Each entry's flags: 1 for the first option plus 2 for the second, so
                            // both give 3. Changed entries are updated in WeiboPage.blacklist and
                            // sent.
                            int newFlags[] = new int[view.optionOneChecked.length];
                            int changed = 0;
                            for(int idx = 0; idx < newFlags.length; idx++)
                            {
                                newFlags[idx] = 0;
                                if(view.optionOneChecked[idx])
                                    newFlags[idx]++;
                                if(view.optionTwoChecked[idx])
                                    newFlags[idx] += 2;
                                if(newFlags[idx] != view.types[idx])
                                    changed++;
                            }

                            System.out.println("num=" + changed);
                            if(changed > 0)
                            {
                                for(int idx = 0; idx < newFlags.length; idx++)
                                    if(newFlags[idx] != view.types[idx])
                                        com.tt365.blacklist.data.TagList.get(WeiboPage.blacklist, idx).type = (byte) newFlags[idx];

                                Packet packet = new Packet();
                                packet.type = 75;
                                byte encodedNames[][] = new byte[changed][];
                                byte flagBytes[] = new byte[changed];
                                // Payload size is 2 for the count plus each name and 2 bytes:
                                // names of 6 and 8 bytes give 20.
                                int size = 2;
                                int entry = 0;
                                for(int idx = 0; idx < newFlags.length; idx++)
                                    if(newFlags[idx] != view.types[idx])
                                    {
                                        encodedNames[entry] = ByteCodec.encodeUtf8Prefixed(view.names[idx]);
                                        flagBytes[entry] = (byte)newFlags[idx];
                                        size += encodedNames[entry].length + 2;
                                        entry++;
                                    }

                                // entry count, then per entry: marker 2, flag byte, encoded name
                                byte payload[] = new byte[size];
                                byte countBytes[] = ByteCodec.encodeUnsignedShort(changed);
                                System.arraycopy(countBytes, 0, payload, 0, countBytes.length);
                                int pos = 2;
                                for(int idx = 0; idx < flagBytes.length; idx++)
                                {
                                    payload[pos++] = 2;
                                    payload[pos++] = flagBytes[idx];
                                    System.arraycopy(encodedNames[idx], 0, payload, pos, encodedNames[idx].length);
                                    pos += encodedNames[idx].length;
                                }

                                packet.payload = payload;
                                UploadTask uploadTask = new UploadTask(8, 0L, TT365.mainView);
                                uploadTask.request = packet;
                                uploadTask.start();
                            }
                            return;
                        }
                        return;
                    }
                    // Option boxes toggle only when the release is in the box that was pressed.
                    if(view.hoverIndex != -1)
                    {
                        if(view.optionOneRects[view.hoverIndex].contains(x, y))
                        {
                            view.optionOneChecked[view.hoverIndex] = !view.optionOneChecked[view.hoverIndex];
                            TT365.mainView.isReady2();
                        }
                        return;
                    }
                    if(view.activeIndex != -1)
                    {
                        if(view.optionTwoRects[view.activeIndex].contains(x, y))
                        {
                            view.optionTwoChecked[view.activeIndex] = !view.optionTwoChecked[view.activeIndex];
                            TT365.mainView.isReady2();
                        }
                        return;
                    }
                    // An active scroll ends with a flags 2 point.
                    if(view.showScrollbar && view.enabled)
                    {
                        view.showScrollbar = false;
                        view.enabled = false;
                        Layout layout = new Layout();
                        layout.flags = 2;
                        layout.left = x;
                        layout.top = y;
                        layout.index = (int)(System.currentTimeMillis() - view.lastTick);
                        TT365.scroller.addPoint(layout);
                        return;
                    }
                    view.showScrollbar = false;
                    view.enabled = false;
                    return;
                }
                catch(Throwable throwable)
                {
                    throwable.printStackTrace();
                }
                return;
            }
            if(errorScreen != null)
            {
                errorScreen.onTouchUp(x, y);
                return;
            }
            if(groupNewsWindow != null && groupNewsWindow.pressing)
            {
                groupNewsWindow.onRelease(x, y);
                return;
            }
            // Header button: fires on release inside, otherwise only redraws.
            if(TT365.headerButton.pressed)
            {
                TT365.headerButton.pressed = false;
                if(TT365.headerButton.contains(x, y))
                {
                    TT365.processNextOp((Refreshable)this);
                    return;
                } else
                {
                    drawToSurface();
                    return;
                }
            }
            // The release after a closing press is swallowed.
            if(inputBlocked)
            {
                inputBlocked = false;
                return;
            }
            if(dpadRight != null && dpadRight.dragging && dpadRight.touching)
            {
                dpadRight.onRelease(x, y);
                return;
            }
            if(badgeItem != null && badgeItem.dragging && badgeItem.touching)
            {
                badgeItem.onRelease(x, y);
                return;
            }
            if(brightnessItem != null && brightnessItem.dragging && brightnessItem.touching)
            {
                brightnessItem.onRelease(x, y);
                return;
            }
            if(dialog != null && dialog.pressed && dialog.dragging)
            {
                dialog.onTouchUp(x, y);
                return;
            }
            if(eleventhOverlay != null && eleventhOverlay.dragging && eleventhOverlay.touching)
            {
                eleventhOverlay.onRelease(x, y);
                return;
            }
            if(dpadLeft != null && dpadLeft.dragging && dpadLeft.touching)
            {
                dpadLeft.onRelease(x, y);
                return;
            }
            if(actionPad != null && actionPad.dragging && actionPad.touching)
            {
                actionPad.onRelease(x, y);
                return;
            }
            if(contactMenu != null && contactMenu.dragging && contactMenu.touching)
            {
                contactMenu.onRelease(x, y);
                return;
            }
            if(avatarItem != null && avatarItem.dragging && avatarItem.touching)
            {
                avatarItem.onRelease(x, y);
                return;
            }
            if(chatPanel2 != null && chatPanel2.dragging && chatPanel2.touching)
            {
                chatPanel2.onRelease(x, y);
                return;
            }
            if(blockItem != null && blockItem.dragging && blockItem.touching)
            {
                blockItem.onRelease(x, y);
                return;
            }
            if(blacklistMenu != null && blacklistMenu.dragging && blacklistMenu.touching)
            {
                blacklistMenu.onRelease(x, y);
                return;
            }
            if(friendItem != null && friendItem.dragging && friendItem.touching)
            {
                friendItem.onRelease(x, y);
                return;
            }
            if(downArrow != null && downArrow.dragging && downArrow.touching)
            {
                downArrow.onRelease(x, y);
                return;
            }
            if(chatGroupMenu != null && chatGroupMenu.dragging && chatGroupMenu.touching)
            {
                chatGroupMenu.onRelease(x, y);
                return;
            }
            if(blacklistMenuSource != null && blacklistMenuSource.dragging && blacklistMenuSource.touching)
            {
                blacklistMenuSource.onRelease(x, y);
                return;
            }
            if(backButton != null && backButton.dragging && backButton.touching)
            {
                backButton.onRelease(x, y);
                return;
            }
            if(backgroundItem != null && backgroundItem.dragging && backgroundItem.touching)
            {
                backgroundItem.onRelease(x, y);
                return;
            }
            if(actionPanel.dragging && actionPanel.touching)
            {
                actionPanel.onRelease(x, y);
                return;
            }
            if(TT365.statusPopup.visible)
            {
                TT365.statusPopup.onTouchUp(x, y);
                return;
            }
            // Centre image: a release on it opens a phone call panel.
            if(highlight)
            {
                highlight = false;
                if(boundsRect.contains(x, y))
                {
                    PhoneCallPanel phoneCallPanel = new PhoneCallPanel(true, scrollOffset10);
                    TT365.netClient = phoneCallPanel;
                    phoneCallPanel.layoutPanel();
                    TT365View.setOverlay(phoneCallPanel, false);
                }
                TT365.mainView.isReady2();
                return;
            }
            // Release cancels the long press; a running drag ends with a final scroller point and
            // no tap.
            stopRefreshTimer();
            boolean flag = busy;
            if(dragging && busy)
            {
                hoverItem = null;
                expanded = false;
                hoverIndex = -1;
                activePointerId = -1;
                dragging = false;
                busy = false;
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = x;
                layout.top = y;
                layout.index = (int)(System.currentTimeMillis() - gestureStartTime);
                TT365.scroller.addPoint(layout);
                return;
            }
            dragging = false;
            busy = false;
            // Left soft key: released on it, opens the main menu.
            if(topBox.disabled)
            {
                topBox.disabled = false;
                topBox.drawToSurface();
                if(hitTest(x, y) == 0)
                    showActionPanel(topItem);
                return;
            }
            // A press in the bottom bar never becomes a tap.
            if(menuOpen)
                return;
            if(contactMenu.dragging && contactMenu.touching)
            {
                contactMenu.onRelease(x, y);
                return;
            }
            activePointerId = -1;
            hoverIndex = -1;
            firstVisibleIndex = -1;
            lastTouchY = -1;
            int redraw;
            // No expander was toggled: a selected navigation button fires if released on it,
            // otherwise nothing happens.
            if(!expanded)
            {
                for(int idx = 0; idx < navButtons.length; idx++)
                {
                    if(!navButtons[idx].selected)
                        continue;
                    navButtons[idx].selected = false;
                    navButtons[idx].postDraw();
                    if(!navButtons[idx].contains(x, y))
                        return;
                    if(idx == 0)
                    {
                        // Search page made once, inserted at position 1 and opened with its filter
                        // when the stored flag is set.
                        if(TT365.searchPage == null)
                        {
                            TT365.searchPage = new SearchResultPage();
                            TT365.searchPage.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
                            TT365.searchPage.scrollBar = new ListItem(TT365.searchPage, "查找");
                            TT365View.currentIndex = TT365View.insertPanel(TT365.searchPage.scrollBar, 1);
                            if(SearchAutoFlag.isSearchAutoEnabled())
                                TT365.searchPage.openFilter(true);
                        } else
                        {
                            TT365View.selectPanel(TT365.searchPage.scrollBar);
                        }
                        TT365.searchOpen = true;
                        TT365.mainView.stage = 0;
                        TT365.mainView.isReady2();
                        return;
                    }
                    if(idx == 1)
                    {
                        if(!backgroundItem.dragging)
                        {
                            showBackgroundMenu(navButtons[1].x, navButtons[1].y);
                            TT365.mainView.isReady2();
                        }
                        return;
                    }
                    if(idx == 2)
                    {
                        // Nearby opens straight away unless TT365.askDialogEnabled, which asks
                        // first.
                        if(!TT365.askDialogEnabled)
                        {
                            showNearbyPanel(false, true);
                            return;
                        }
                        TT365.askDialogId = DialogType.NEARBY;
                        TT365.mainView.log("TT_AskDia");
                        return;
                    }
                    return;
                }
                redraw = 0;
            } else
            {
                // An expander was toggled on press, so only a redraw is needed.
                expanded = false;
                redraw = 1;
            }
            if(hoverItem != null)
            {
                // findNodeAt may set expanded, which ends the search without a hit
                TreeNode node = null;
                for(int idx = 0; idx < TT365.rootNode.children.length; idx++)
                {
                    node = findNodeAt(TT365.rootNode.children[idx], x, y);
                    if(node != null || expanded)
                        break;
                }
                expanded = false;
                // A tap acts only when no click is in progress and it lands on the node pressed.
                if(TT365.clickState == 0 && node != null && node == hoverItem)
                {
                    // Level 3: left of node.left + TT365.currentIndex opens its menu, right of it
                    // a WeiboPage for the user.
                    if(node.level == 3)
                    {
                        if(x < node.left + TT365.currentIndex)
                        {
                            if(!blacklistMenu.dragging)
                            {
                                showBlacklistMenu(node, x, y);
                                redraw = 1;
                            }
                        } else
                        if(!blacklistMenu.dragging)
                        {
                            showLoadingDialog();
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_FILE)
                    {
                        // A file node without children records its index: index 0 parses the
                        // connection info, others load from the server on a thread with a wait
                        // dialog. With children it toggles.
                        if(node.children == null)
                        {
                            TT365.levelOneIndex = node.sortIndex;
                            if(node.sortIndex == 0)
                            {
                                try
                                {
                                    TT365.parseConnectionInfo();
                                }
                                catch(Throwable ignored) { }
                            } else
                            {
                                TT365.mainView.postEventWithLevel(TT365.strings.lookup("Connecting.wait"), "读取中...", TT365View.waitType);
                                TT365.clickState = 1;
                                TT365.reconnectAttempts = 0;
                                TT365.loaderThread = new ServerConnectThread(2);
                                TT365.loaderThread.start();
                            }
                        } else
                        {
                            node.expanded = !node.expanded;
                            TT365.mainView.stage = 0;
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_GROUP)
                    {
                        // A group without children loads through ServerConnectThread(3) with its
                        // indexes; friend and container groups open their menus; top-level groups
                        // toggle.
                        if(node.children == null)
                        {
                            TT365.mainView.postEventWithLevel(TT365.strings.lookup("Connecting.wait"), "读取中...", TT365View.waitType);
                            TT365.clickState = 1;
                            TT365.levelOneIndex = node.parent.sortIndex;
                            TT365.levelTwoIndex = node.sortIndex;
                            TT365.reconnectAttempts = 0;
                            TT365.loaderThread = new ServerConnectThread(3);
                            TT365.loaderThread.start();
                        } else
                        if(node.level > 0)
                        {
                            if(node.level == 1)
                            {
                                if(!friendItem.dragging)
                                {
                                    showFriendItemMenu(node, x, y);
                                    redraw = 1;
                                }
                            } else
                            if(node.level == 2 && !chatGroupMenu.dragging)
                            {
                                showChatGroupMenu(node, x, y);
                                redraw = 1;
                            }
                        } else
                        {
                            node.expanded = !node.expanded;
                            TT365.mainView.stage = 0;
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_PLAYLIST)
                    {
                        // Contacts and groups: a tap on the icon opens the menu, elsewhere opens
                        // the chat; a level-2 group without members loads them first.
                        if(node.level > 0)
                        {
                            if(node.level == 1)
                            {
                                if(x < IconCacheFile.iconSizeFor(node) + node.left)
                                {
                                    if(!chatPanel2.dragging)
                                    {
                                        showChatPanelMenu(node, x, y);
                                        redraw = 1;
                                    }
                                } else
                                if(!chatPanel2.dragging)
                                {
                                    activeGame = ChatManager.openChatFrame(node, 0, true);
                                    activeGame.show();
                                    redraw = 1;
                                }
                            } else
                            if(node.children == null)
                            {
                                TT365.loadChildren(node);
                            } else
                            if(x < IconCacheFile.iconSizeFor(node) + node.left)
                            {
                                if(node.level == 2 && !blacklistMenuSource.dragging)
                                {
                                    showBlacklistSourceMenu(node, x, y);
                                    redraw = 1;
                                }
                            } else
                            if(!blacklistMenuSource.dragging)
                            {
                                activeGame = ChatManager.openGgChatFrame(node);
                                activeGame.show();
                                redraw = 1;
                            }
                        } else
                        if(node.children == null)
                        {
                            // A top-level playlist without children loads with three indexes
                            // through ServerConnectThread(4); otherwise it toggles.
                            TT365.mainView.postEventWithLevel(TT365.strings.lookup("Connecting.wait"), "读取中...", TT365View.waitType);
                            TT365.clickState = 1;
                            TT365.levelOneIndex = node.parent.parent.sortIndex;
                            TT365.levelTwoIndex = node.parent.sortIndex;
                            TT365.levelThreeIndex = node.sortIndex;
                            TT365.reconnectAttempts = 0;
                            TT365.loaderThread = new ServerConnectThread(4);
                            TT365.loaderThread.start();
                        } else
                        {
                            node.expanded = !node.expanded;
                            TT365.mainView.stage = 0;
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_SONG)
                    {
                        // Member: the icon opens the member menu, elsewhere a private chat unless
                        // it is the user.
                        if(node.level == 2)
                        {
                            if(x < IconCacheFile.iconSizeFor(node) + node.left)
                            {
                                if(!backButton.dragging)
                                {
                                    showBackButtonMenu(node, x, y);
                                    redraw = 1;
                                }
                            } else
                            if(!backButton.dragging)
                            {
                                if(node.name.equals(TT365.currentName))
                                {
                                    TT365.mainView.showDialog("您不能与自己进行私聊！若要进行群聊，请点击群图标。", 0, null);
                                } else
                                {
                                    activeGame = ChatManager.openChatFrame(node, 2, true);
                                    activeGame.show();
                                    redraw = 1;
                                }
                            }
                        } else
                        {
                            // Songs at other levels record their path indexes, become dragHit and
                            // open through openGame.
                            TT365.rootIndex = node.parent.parent.parent.sortIndex;
                            TT365.groupIndex = node.parent.parent.sortIndex;
                            TT365.subgroupIndex = node.parent.sortIndex;
                            TT365.itemIndex = node.sortIndex;
                            dragHit = node;
                            TT365.instance.openGame(node);
                        }
                    }
                }
                hoverItem = null;
            }
            if(redraw != 0)
            {
                TT365.isCurrentMark((Resettable)this);
            }
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            try
            {
                // On failure the click state is reset and the main view resumed, so later taps are
                // not blocked.
                TT365.clickState = 0;
                TT365.mainView.resume();
            }
            catch(Throwable ignored) { }
        }
    }

    /**
     * Current colour for the colour dialog, chosen by colorTarget.
     */
    @Override
    public final int getValue() {
     return colorTarget == 0 ? colorNone.getArgb() : colorGray.getArgb();
    }

    /**
     * Pauses the screen: no new background loads, long presses or redraw timers, and the pending
     * redraw is cancelled.
     */
    @Override
    public final void reset2() {
        paused = true;
        stopInputTimer();
    }

    /**
     * Back key: closes the topmost thing and returns true, in order: pending chat input, chat
     * window, chat, menus, typed input, help, settings, blacklist editor. Returns false when
     * nothing was open.
     */
    @Override
    public final boolean isFinished() {
        if(chatWindow != null && !chatWindow.destroyed && TT365.pendingInputCount > 0)
        {
            chatWindow.saveTextInput();
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(chatWindow != null && !chatWindow.destroyed)
        {
            chatWindow.isFinished();
            return true;
        }
        if(activeGame != null && activeGame.visible)
        {
            activeGame.goBack();
            return true;
        }
        if(resetAllSelections())
        {
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(submitInput())
        {
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(dialogW != null)
        {
            dialogW = null;
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(chatVisible && chatPanel != null)
        {
            chatVisible = false;
            chatPanel = null;
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(activeView != null)
        {
            activeView.release2();
            activeView = null;
            TT365.isCurrentMark((Resettable)this);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * False while the main view runs or this screen is not ready; before stage 3 it also asks for
     * a redraw.
     */
    @Override
    public final boolean isPlaying() {
        if(TT365.mainView.running || !isReady())
        {
            return false;
        } else
        {
            if(TT365.mainView.stage < 3)
            {
                TT365.isCurrentMark((Resettable)this);
                return false;
            }
            return true;
        }
    }

    @Override
    public final void onOptionSelected(int mode, int value) {
      dialog.mode = dialog.selectedIndex; // the row chosen in the popup, which the value list (brightnessItem) acts on
      // New brightness stored, saved and redrawn.
      backgroundMode = mode;
      backgroundValue = value;
      backgroundChanged = false;
      logTreeState();
      TT365.mainView.stage = 0;
      TT365.isCurrentMark((Resettable)this);
    }

    /**
     * Ready when the main view is idle, no overlay shows and this screen is the selected listener.
     */
    @Override
    public final boolean isReady() {
        return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
    }

    /**
     * Closes the help panel and redraws.
     */
    @Override
    public final void release() {
        dialogW = null;
        TT365.mainView.stage = 0;
        TT365.isCurrentMark((Resettable)this);
    }

    /**
     * Opens the value list at (x, y), at least 70 px wide. When it would not fit to the right it
     * sits one pixel from the screen edge: x 400 with width 100 on a 480 px screen starts at 379.
     */
    @Override
    public final void onValueSelected(int x, int y) {
        int itemSize = lineHeight + lineHeight;
        brightnessItem.setRowHeight(itemSize);
        int menuHeight = itemSize * brightnessItem.labels.length + 5;

        int menuWidth = 70;
        Paint fontHandle = paintBelow1;
        for (int idx = 0; idx < brightnessItem.labels.length; idx++)
        {
            int labelWidth = (int)fontHandle.measureText(brightnessItem.labels[idx]) + lineHeight * 2;
            if(menuWidth < labelWidth)
                menuWidth = labelWidth;
        }

        int menuLeft;
        if(screenWidth - x - menuWidth <= 0)
            menuLeft = screenWidth - menuWidth - 1;
        else
            menuLeft = x;
        int menuTop = y - (menuHeight / 5);

        showMenuAt(brightnessItem, menuLeft, menuTop, menuWidth, menuHeight);
        brightnessItem.dragging = true;
        TT365.isCurrentMark((Resettable)this);
    }

    /**
     * Frame below the title bar across the screen.
     */
    @Override
    public final Frame getController() {
        Frame frame = new Frame();
        frame.left = 0;
        frame.top = TT365.titleBarHeight;
        frame.width = screenWidth;
        frame.height = screenHeight - frame.top;
        return frame;
    }

    /**
     * Arms a one-shot 80 ms redraw unless paused or one is pending. draw re-arms it while animated
     * icons show, about 12 frames a second.
     */
    public final void scheduleRedraw() {
        if(paused || refreshTimer != null)
        {
            return;
        } else
        {
            refreshTimer = new Timer();
            inputTask = new PollTask2(this);
            refreshTimer.schedule(inputTask, 80L);
            return;
        }
    }

    // True while any window, menu or overlay is open on top of this screen.
    public final boolean isBusy() {
        return dialogW != null ||
               (activeGame != null && activeGame.visible) ||
               (chatWindow != null && !chatWindow.destroyed && chatWindow.active) ||
               (chatScreen != null && !chatScreen.closed && chatScreen.visible) ||
               (TT365.overlayPage != null && !TT365.overlayPage.closed && TT365.overlayPage.visible) ||
               (albumWindow != null && !albumWindow.closed && albumWindow.running) ||
               (chatVisible && chatPanel != null) ||
               (activeView != null) ||
               (errorScreen != null) ||
               (contactMenu != null && contactMenu.dragging) ||
               (avatarItem != null && avatarItem.dragging) ||
               (chatPanel2 != null && chatPanel2.dragging) ||
               (blockItem != null && blockItem.dragging) ||
               (blacklistMenu != null && blacklistMenu.dragging) ||
               (friendItem != null && friendItem.dragging) ||
               (downArrow != null && downArrow.dragging) ||
               (chatGroupMenu != null && chatGroupMenu.dragging) ||
               (blacklistMenuSource != null && blacklistMenuSource.dragging) ||
               (backButton != null && backButton.dragging) ||
               (eleventhOverlay != null && eleventhOverlay.dragging) ||
               (dpadLeft != null && dpadLeft.dragging) ||
               (actionPad != null && actionPad.dragging) ||
               (dpadRight != null && dpadRight.dragging) ||
               (badgeItem != null && badgeItem.dragging) ||
               (backgroundItem != null && backgroundItem.dragging) ||
               (dialog != null && dialog.pressed) ||
               (brightnessItem != null && brightnessItem.dragging) ||
               actionPanel.dragging ||
               (TT365.getOpenItemCount() > 1 && TT365.popupMenu.visible) ||
               (groupNewsWindow != null);
    }

    // Long press: opens the context menu that fits the hovered item.
    public final void triggerPendingAction() {
        if (actionPending)
            return;
        if (TT365.clickState != 0)
            return;
        if (hoverItem == null || activePointerId == -1 || hoverIndex == -1)
            return;
        if (busy)
            return;
        if (System.currentTimeMillis() - lastActionTime < 1000L)
            return;

        actionPending = true;
        boolean shouldShow = false;

        if (hoverItem.level == 3) {
            if (!blacklistMenu.dragging) {
                showBlacklistMenu(hoverItem, activePointerId, hoverIndex);
                shouldShow = true;
            }
        } else if (hoverItem.type == TreeNode.TYPE_FILE) {
            // file type, do nothing
        } else if (hoverItem.type == TreeNode.TYPE_GROUP) {
            if (hoverItem.children == null || hoverItem.level <= 0)
                return;
            if (hoverItem.level == 1) {
                if (!friendItem.dragging) {
                    showFriendItemMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            } else if (hoverItem.level == 2) {
                if (!chatGroupMenu.dragging) {
                    showChatGroupMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            }
        } else if (hoverItem.type == TreeNode.TYPE_PLAYLIST) {
            if (hoverItem.level <= 0)
                return;
            if (hoverItem.level == 1) {
                if (!chatPanel2.dragging) {
                    showChatPanelMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            } else if (hoverItem.children != null && hoverItem.level == 2) {
                if (!blacklistMenuSource.dragging) {
                    showBlacklistSourceMenu(hoverItem, activePointerId, hoverIndex);
                    shouldShow = true;
                }
            }
        } else if (hoverItem.type == TreeNode.TYPE_SONG) {
            if (hoverItem.level == 2 && !backButton.dragging) {
                showBackButtonMenu(hoverItem, activePointerId, hoverIndex);
                shouldShow = true;
            }
        }

        if (shouldShow) {
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    @Override
    public final void refresh2() {
        int menuWidth = (ChatLayout.lineHeightBelow1 * 7) + 30;
        int menuItemHeight = ChatLayout.lineHeight + (ChatLayout.lineHeight * 2 / 3);
        TT365.popupMenu.height = menuItemHeight;

        int visibleItems = TT365.getOpenItemCount();
        if (visibleItems < 2) {
            visibleItems = 2;
        }
        int menuHeight = menuItemHeight * visibleItems + 5;

        if (menuHeight > ChatLayout.dividerY - TT365.bottomBarHeight) {
            menuHeight = ChatLayout.dividerY - TT365.bottomBarHeight;
        }

        TT365.popupMenu.setBounds(ChatLayout.screenWidth - menuWidth,
                                  ChatLayout.dividerY - menuHeight,
                                  menuWidth,
                                  menuHeight);
        TT365.popupMenu.visible = true;
        TT365.popupMenu.layoutTopBox();
    }
}
