package com.tt365;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.tt365.editor.FileCallback;
import com.tt365.view.ViewPool;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.MenuItem;
import com.tt365.widget.MenuListener;
import com.tt365.storage.ThemeStore;
import com.tt365.ChatSession;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupNewsPanel;
import com.tt365.SettingsPanel;
import com.tt365.album.PhotoAlbumView;
import com.tt365.net.callback.ContentCallback;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Rect2;
import java.util.Timer;

/**
 * Most fields here are static and shared by every instance. Each construction reassigns the shared
 * menus, colors and filter, and buildMenus makes the newest instance their owner.
 */
public final class BackgroundScreen extends ChatLayout implements FileCallback, Refreshable, LayoutPanel, Tickable, MenuListener, ItemClickListener, ValueHolder, ListActionListener, ContentCallback
{
    public static BitmapHolder hbgImage1=null;
    public static BitmapHolder hbgImage2=null;
    public static BitmapHolder hbgImage3=null;
    public static BitmapHolder cornerImages[]=new BitmapHolder[4];
    public static BitmapHolder hlineImages[]=new BitmapHolder[2];
    public static BitmapHolder cachedWidgets[]=new BitmapHolder[2];
    public static BitmapHolder cachedButtons[]=new BitmapHolder[4];
    public static BitmapHolder cachedLabels[]=new BitmapHolder[2];
    public static boolean sharedFlagA=false;
    public static boolean sharedFlagB=false;
    public static boolean sharedEnabled=true;
    public static BitmapHolder phoneIcon=null;
    public static BitmapHolder pcIcon=null;
    public static ColorMatrixColorFilter colorFilter2=null;
    public static HitBox boundsRect=new HitBox();
    public static BitmapHolder backgroundImage=null;
    public static boolean highlight=false;
    public static MenuItem contactMenu=null;
    public static MenuItem avatarItem=null;
    public static MenuItem friendItem=null;
    public static MenuItem downArrow=null;
    public static MenuItem chatPanel2=null;
    public static MenuItem blockItem=null;
    public static MenuItem chatGroupMenu=null;
    public static MenuItem blacklistMenuSource=null;
    public static MenuItem backButton=null;
    public static MenuItem blacklistMenu=null;
    public static MenuItem eleventhOverlay=null;
    public static MenuItem actionPad=null;
    public static MenuItem dpadLeft=null;
    public static MenuItem dpadRight=null;
    public static int menuMode=0;
    public static MenuItem badgeItem=null;
    public static TreeNode activeItem=null;
    /**
     * -1 means no built-in background was matched. buildMenus adds 1, so -1 maps to row 0, the
     * default white background.
     */
    public static int selectedIndex=-1;
    public static String customBackgroundPath=null;
    public static BitmapHolder backgroundBitmap=null;
    public static boolean backgroundNeedsLoad=true;
    public static int backgroundMode=0;
    public static int backgroundValue=0;
    public static MenuItem backgroundItem=null;
    public static BrightnessPopup dialog=null;
    public static MenuItem brightnessItem=null;
    public static ChatSession chatWindow=null;
    public static WeiboPage chatScreen=null;
    public static PhotoAlbumView albumWindow=null;
    public static GroupNewsPanel groupNewsWindow=null;
    public static ChatFrame activeGame=null;
    public static boolean pendingStart=false;
    public static boolean pendingExit=false;
    public static GroupInfoScreen errorScreen=null;
    public static ArgbColor colorNone=new ArgbColor(0,false);
    public static ArgbColor colorGray=new ArgbColor(64,64,64);
    public static int colorTarget=-1;
    public static boolean backgroundChanged=false;
    public static TreeNode newItem=null;
    public static int scrollOffset2=0;
    public static int leftMargin=5;
    public static int iconMargin=5;
    public static int minPanelHeight=5;
    public static int iconGap=5;
    public static int minIconSize=5;
    public static int markerWidth=5;
    public static int minSpacing2=5;
    public static int markerHeight=5;
    public static boolean chatEnabled=false;
    public int scrollOffset10=0;
    public Rect2 dirtyRect=new Rect2();
    public boolean enabled=true;
    public int dragDirection=0;
    public int scrollOffsetY=0;
    public int activePointerId=-1;
    public int hoverIndex=-1;
    public boolean expanded=false;
    public int firstVisibleIndex=0;
    public int lastTouchY=0;
    public boolean dragging=false;
    public boolean busy=false;
    public int cellCount=0;
    public int compactMode=0;
    public long gestureStartTime=0L;
    public int pageIndex=0;
    public int contentWidth=0;
    public int columnCount=0;
    public int rowHeight=22;
    public BitmapHolder separatorImage=null;
    public BitmapHolder expandIcon=null;
    public BitmapHolder collapseIcon=null;
    public BitmapHolder loadingIcon=null;
    public BitmapHolder avatarIcon=null;
    public BitmapHolder selectIcon=null;
    public BitmapHolder dragIcon=null;
    public int bounceOffset=0;
    public HitBox avatarRect=new HitBox();
    public HitBox hitAreaA=new HitBox();
    public HitBox hitAreaB=new HitBox();
    public HitBox badgeRect=new HitBox();
    public HitBox hitAreaD=new HitBox();
    public int spanA=0;
    public int spanB=0;
    public int spanC=0;
    public int spanD=0;
    public int spanE=0;
    public int spanF=0;
    public int spanG=0;
    public int footerHeight=0;
    public int extraHeight=0;
    public int activeOption=0;
    public int topBound=0;
    public int gestureKind=0;
    public boolean aliveFlag=false;
    public boolean menuOpen=false;
    /**
     * Sized for the three labels built in the constructor. Adding a label there without growing
     * this array throws ArrayIndexOutOfBoundsException, and that loop is outside any try block.
     */
    public CanvasButton navButtons[]=new CanvasButton[3];
    public TreeNode hoverItem=null;
    public HitBox dragState=new HitBox();
    public TreeNode dragHit=null;
    public SettingsPanel chatPanel=null;
    public BlacklistMenu activeView=null;
    public boolean chatVisible=false;
    public boolean paused=false;
    public TextCount menuBar=null;
    public MenuItem actionPanel=null;
    public boolean handled=false;
    public boolean inputBlocked=false;
    public ChatInputPanel dialogW=null;
    public ListItem listItem=null;
    public ViewPool itemList=null;
    public int activeIndex=0;
    public Timer refreshTimer=null;
    public InputTask inputTask=null;
    public Timer blinkTimer=null;
    public BlinkTask blinkTask=null;
    public Rect2 dirtyRegion=new Rect2();
    public long lastActionTime=0L;
    public boolean actionPending=false;

    public BackgroundScreen(int i)
    {
        String menuItems[];
        BitmapHolder icons[];
        scrollOffset10=0;
        // Spans the full screen width from TT365.countAp down to ChatLayout.dividerY, so its
        // height is dividerY minus countAp.
        dirtyRect=new Rect2(0,TT365.countAp,ChatLayout.screenWidth,ChatLayout.dividerY-TT365.countAp);
        TT365.keyboardCallback=null;
        actionPanel=new MenuItem(0, ChatLayout.lineHeight, 0);
        menuItems=new String[5];
        menuItems[0]="设置";
        menuItems[1]="帮助";
        menuItems[2]="取消";
        menuItems[3]="离去";
        menuItems[4]="退出";
        actionPanel.labels=menuItems;
        actionPanel.showIcons=true;
        actionPanel.owner=this;
        actionPanel.active=false;
        menuBar=new TextCount("菜单", 1);
        setTopItem(menuBar);
        menuItems=new String[3];
        menuItems[0]="查找";
        menuItems[1]="背景";
        menuItems[2]="附近";
        for (i=0; i < menuItems.length; i++)
        {
            navButtons[i] = new CanvasButton(menuItems[i], 0);
        }
        // buildMenus assigns a new contactMenu. This one survives only if buildMenus throws before
        // reaching that point.
        contactMenu=new MenuItem(0, ChatLayout.lineHeight/3, 0);
        menuItems=new String[com.tt365.net.ChatManager.statusNames.length];
        for (i=0; i < menuItems.length; i++)
        {
            menuItems[i] = com.tt365.net.ChatManager.statusNames[i];
        }
        contactMenu.labels=menuItems;
        // The icon table is fixed at nine entries, independent of statusNames.length. Entries
        // reuse statusIcons 0 to 3, so statusIcons must hold at least four bitmaps.
        icons=new BitmapHolder[9];
        icons[0]=com.tt365.net.ChatManager.statusIcons[0];
        icons[1]=com.tt365.net.ChatManager.statusIcons[1];
        icons[2]=com.tt365.net.ChatManager.statusIcons[2];
        icons[3]=com.tt365.net.ChatManager.statusIcons[2];
        icons[4]=com.tt365.net.ChatManager.statusIcons[1];
        icons[5]=com.tt365.net.ChatManager.statusIcons[2];
        icons[6]=com.tt365.net.ChatManager.statusIcons[3];
        icons[7]=com.tt365.net.ChatManager.statusIcons[3];
        icons[8]=com.tt365.net.ChatManager.statusIcons[3];
        contactMenu.icons=icons;
        contactMenu.owner=this;
        initLayoutSizes();
        // Whenever this block runs, it also replaces the static bitmaps, so instances built
        // earlier see the new holders through the static fields.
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
        // Saturation 0 gives a grayscale filter. It is rebuilt on every construction and stored in
        // a static field.
        ColorMatrix colorMatrix=new ColorMatrix();
        colorMatrix.setSaturation(0f);
        colorFilter2=new ColorMatrixColorFilter(colorMatrix);
        // Integer arithmetic on lineHeight. For example, lineHeight 21 gives spanA 63 and spanB 21
        // + 10 = 31.
        spanA=ChatLayout.lineHeight*3;
        spanB=ChatLayout.lineHeight+(ChatLayout.lineHeight/2);
        // Any failure while reading or parsing the stored background, such as
        // NumberFormatException, is printed and ignored. colorNone can already be replaced when
        // the parse of the second color fails, so the two colors may end up from different
        // sources.
        try
        {
            // The same "TreeGenH" key is used for both readBackground and readTheme.
            String backgroundName=ThemeStore.readBackground("TreeGenH");
            if (backgroundName != null)
            {
                // Either "\n<text color>\n<signature color>" or the name of a stored theme
                if (backgroundName.startsWith("\n"))
                {
                    // separatorPos is the second newline. Both colors are applied only when a
                    // third newline follows. For example, "\n255\n128\n" gives separatorPos 4 and
                    // graySep 8, then parses "255" and "128". Without the trailing newline nothing
                    // is changed. Anything after the third newline is ignored.
                    int separatorPos=backgroundName.indexOf('\n', 1);
                    if (separatorPos != -1)
                    {
                        int graySep=backgroundName.indexOf('\n', separatorPos + 1);
                        if (graySep != -1)
                        {
                            int noneValue=Integer.parseInt(backgroundName.substring(1, separatorPos));
                            colorNone=new ArgbColor(noneValue, false);
                            // Skip past the newline so the second substring starts at the first
                            // digit.
                            separatorPos++;
                            int grayValue=Integer.parseInt(backgroundName.substring(separatorPos, graySep));
                            colorGray=new ArgbColor(grayValue, false);
                        }
                    }
                }
                else
                {
                    // A null theme, or one with fewer than four ints, leaves the mode, value and
                    // both colors as they were.
                    int bgDataArray[]=ThemeStore.readTheme("TreeGenH", backgroundName);
                    if ((bgDataArray != null) && (bgDataArray.length > 3))
                    {
                        backgroundMode=bgDataArray[0];
                        backgroundValue=bgDataArray[1];
                        colorNone=new ArgbColor(bgDataArray[2], false);
                        colorGray=new ArgbColor(bgDataArray[3], false);
                        int k;
                        // Linear search for the theme name among TT365.argsList. If it is not
                        // found, k ends equal to the length and the name is kept as a custom
                        // background path.
                        for (k=0; k < TT365.argsList.length; k++)
                        {
                            if (backgroundName.equals(TT365.argsList[k]))
                                break;
                        }
                        // Only one of customBackgroundPath and selectedIndex is written here. Both
                        // are static, so a value left by an earlier instance is not cleared.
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
        // Kept in its own try block so that a failure in theme loading does not stop the menus
        // from being built, and the reverse.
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
     * Builds all shared static menus with this instance as owner and all of them inactive. Label
     * positions are the row indexes the menus expose, so reordering labels changes which row means
     * what.
     */
    private void buildMenus()
    {
        String appArgs[];
        String modes[];
        boolean selections[];
        BitmapHolder icons[];
        ArgbColor colors[];

        // Fifty rows labelled by even numbers: appIdx 1 gives "2" and appIdx 50 gives "100". All
        // rows start unchecked.
        brightnessItem=new MenuItem(1, ChatLayout.lineHeight, scrollOffset10);
        appArgs=new String[50];
        selections=new boolean[50];
        for (int appIdx=1; appIdx<=50; appIdx++)
        {
            appArgs[appIdx-1]=""+(appIdx*2);
            selections[appIdx-1]=false;
        }
        brightnessItem.labels=appArgs;
        brightnessItem.checked=selections;
        brightnessItem.owner=this;
        brightnessItem.active=false;
        dialog=new BrightnessPopup(true, scrollOffset10);
        dialog.listener=this;
        dialog.pressed=false;
        backgroundItem=new MenuItem(1, ChatLayout.lineHeight, scrollOffset10);
        // Row layout for n background names: row 0 is the default, rows 1 to n are the names, n+1
        // is custom, n+2 is brightness, n+3 is text color, n+4 is signature color, and n+5 is
        // cancel. For example, n = 3 gives nine rows, with custom at 4 and cancel at 8.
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
        icons[TT365.backgroundNames.length+3]=MenuItem.colorSampleIcon;
        // The array stores the ArgbColor objects that exist at this moment. Reassigning colorNone
        // or colorGray later does not change what these rows hold.
        colors[TT365.backgroundNames.length+3]=colorNone;
        appArgs[TT365.backgroundNames.length+4]="好友签名颜色";
        icons[TT365.backgroundNames.length+4]=MenuItem.colorSampleIcon;
        colors[TT365.backgroundNames.length+4]=colorGray;
        appArgs[TT365.backgroundNames.length+5]="    取消";
        backgroundItem.labels=appArgs;
        backgroundItem.icons=icons;
        backgroundItem.colors=colors;
        // A custom path takes precedence over a matched built-in background. The +1 offset lines
        // selectedIndex (a position in argsList) up with the backgroundNames rows only if both
        // arrays list the same entries in the same order.
        if (customBackgroundPath != null)
            backgroundItem.selected = TT365.backgroundNames.length + 1;
        else
            backgroundItem.selected=selectedIndex+1;
        // Clamps any negative result to row 0.
        if (backgroundItem.selected < 0)
            backgroundItem.selected=0;
        backgroundItem.owner=this;
        backgroundItem.active=false;
        dpadRight=new MenuItem(1, ChatLayout.lineHeight, scrollOffset10);
        appArgs = new String[7];
        appArgs[0] = "无声";
        appArgs[1] = "默认声";
        appArgs[2] = "狗叫声";
        appArgs[3] = "牛叫声";
        appArgs[4] = "狼叫声";
        appArgs[5] = "敲锣声";
        appArgs[6] = "自定义";
        dpadRight.labels=appArgs;
        dpadRight.owner=this;
        dpadRight.active=false;
        badgeItem=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        modes=new String[3];
        modes[0] = "无图标";
        modes[1] = "有图标";
        modes[2] = "图标优先";
        // Every row starts unchecked; callers set the current mode later through checked.
        selections=new boolean[modes.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        badgeItem.labels=modes;
        badgeItem.checked=selections;
        badgeItem.owner=this;
        badgeItem.active=false;
        eleventhOverlay=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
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
        eleventhOverlay.owner=this;
        eleventhOverlay.active=false;
        dpadLeft = new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        dpadLeft.owner=this;
        dpadLeft.active=false;
        actionPad=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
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
        // A second array, separate from checked: every row is marked true except row 0.
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=true;
        }
        selections[0]=false;
        actionPad.enabledItems=selections;
        actionPad.owner=this;
        actionPad.active=false;
        contactMenu=new MenuItem(0, ChatLayout.lineHeight/3, scrollOffset10);
        appArgs=new String[com.tt365.net.ChatManager.statusNames.length];
        for (int appIdx=0; appIdx < appArgs.length; appIdx++)
        {
            appArgs[appIdx] = com.tt365.net.ChatManager.statusNames[appIdx];
        }
        contactMenu.labels=appArgs;
        icons=new BitmapHolder[9];
        icons[0]=com.tt365.net.ChatManager.statusIcons[0];
        icons[1]=com.tt365.net.ChatManager.statusIcons[1];
        icons[2]=com.tt365.net.ChatManager.statusIcons[2];
        icons[3]=com.tt365.net.ChatManager.statusIcons[2];
        icons[4]=com.tt365.net.ChatManager.statusIcons[1];
        icons[5]=com.tt365.net.ChatManager.statusIcons[2];
        icons[6]=com.tt365.net.ChatManager.statusIcons[3];
        icons[7]=com.tt365.net.ChatManager.statusIcons[3];
        icons[8]=com.tt365.net.ChatManager.statusIcons[3];
        contactMenu.icons=icons;
        contactMenu.owner=this;
        contactMenu.active=false;
        avatarItem = new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs = new String[4];
        appArgs[0] = "更换头像";
        appArgs[1] = "微博";
        appArgs[2] = "相册";
        appArgs[3] = "资料";
        avatarItem.labels = appArgs;
        avatarItem.owner = this;
        avatarItem.active = false;
        friendItem=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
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
        // Only row 2 is marked in enabledItems for this menu.
        selections[2]=true;
        friendItem.enabledItems=selections;
        friendItem.owner=this;
        friendItem.active=false;
        chatPanel2=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        chatPanel2.owner=this;
        chatPanel2.active=false;
        chatGroupMenu=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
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
        // Row 4 starts checked. In the separate enabledItems array, only row 5 is marked.
        selections[4]=true;
        chatGroupMenu.checked=selections;
        selections=new boolean[appArgs.length];
        for (int appIdx=0; appIdx < selections.length; appIdx++)
        {
            selections[appIdx]=false;
        }
        selections[5]=true;
        chatGroupMenu.enabledItems=selections;
        chatGroupMenu.owner=this;
        chatGroupMenu.active=false;
        blacklistMenu=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        appArgs=(new String[3]);
        appArgs [0] = "头像尺寸";
        appArgs [1] = "黑名单";
        appArgs[2] = "打开";
        blacklistMenu.labels=appArgs;
        blacklistMenu.owner=this;
        blacklistMenu.active=false;
        blacklistMenuSource=new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        // Fills blacklistMenuSource before owner and active are set, so setupSourceMenu runs while
        // the menu still has its constructor defaults for those fields.
        setupSourceMenu();
        blacklistMenuSource.owner = this;
        blacklistMenuSource.active = false;
        backButton = new MenuItem(0, ChatLayout.lineHeight, scrollOffset10);
        setupBackMenu();
        backButton.owner = this;
        backButton.active = false;
        initLayoutSizes();
    }

}
