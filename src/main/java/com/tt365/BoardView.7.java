package com.tt365;

import android.graphics.Paint;
import android.util.Log;

import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.storage.ChatFontStore;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.FontTable;
import com.tt365.util.PanelListener;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

public final class BoardView extends ChatLayout
   implements
     FileCallback,
     ToolbarListener,
     Refreshable,
     LayoutPanel,
     Listener,
     QiPuListener,
     MenuListener,
     ItemClickListener,
     ListActionListener,
     TabListener,
     PanelHost,
     BoardMenuListener,
     PanelListener
{

  public static com.tt365.util.Entry[][] entryTable;
  public static com.tt365.util.Entry entry;
  public static int MODE_BOARD;
  public static int MODE_DRAG;
  public int slotCount = 3;
  public String tableName = "";
  public int boardOffsetY = 5;
  public int boardScrollOffset = 0;
  public int moveCount = 0;
  public long eventStartTime = 0L;
  public int columnCount = 0;
  public short gridColumns = 1;
  public short defaultLevel = 2;
  public ScrollableList mainMenu = null;
  public int panelMode = -1;
  public GridTable leftPanelHandler = null;
  public boolean firstLayout = true;
  public boolean initInfoOnLoad = true;
  public int currentMode = 1;
  public ChatInputPanel activeDialog = null;
  public SettingsMenu activePopup = null;
  public MessageLogView chatScreen = null;
  public AppBase gameState = null;
  public ListItem seatPanel = null;
  public int backgroundIndex = -1;
  public String customBackgroundName = null;
  public boolean backgroundDirty = true;
  public int anchorX = 0;
  public int anchorY = 0;
  public ScrollableList backgroundMenu = null;
  public BrightnessPopup brightnessSlider = null;
  public ScrollableList brightnessMenu = null;
  public ArgbColor bgBrightness = new ArgbColor(0, false);
  public ArgbColor bgTint = new ArgbColor(64, 64, 64);
  public int colorPickMode = -1;
  public boolean layoutDone = false;
  public QiPuPanel chatWindow = null;
  public RankListView actionPanel = null;
  public ScrollableList fontNameMenu = null;
  public ScrollableList fontSizeMenu = null;

  /**
   * 菜单项选择回调：按来源菜单分派处理。
   */
  @Override
  public final void onItemClick(int index, String tag, Object source)
  {
    if(source==mainMenu)
      {
        if(tag.equals("列表"))
          {
            handleDialogClose(false);
            panelMode = 2;
            TT365.isCurrentMark((LayoutPanel) this);
          }
        else
        if(tag.equals("聊天"))
          {
            handleDialogClose(false);
            setDirty(true);
          }
        else
        if(tag.equals("背景"))
          {
            handleDialogClose(false);
            try
              {
                processPendingUpdates();
                // Rows are two lines tall. For example, lineHeight 20 with 6 labels gives
                // rowHeight 40 and totalHeight 245.
                int rowHeight = lineHeight+lineHeight;
                backgroundMenu.setRowHeight(rowHeight);
                int rows = backgroundMenu.labels.length;
                int totalHeight = rowHeight*rows + 5;
                // The menu is at least 130 wide; each label needs its text width plus three line
                // heights.
                int maxLabelWidth = 130;
                Paint textPaint = paintBelow1;
                for(int ii=0; ii<backgroundMenu.labels.length; ++ii)
                  {
                    int labelTextWidth = (int)(textPaint.measureText(backgroundMenu.labels[ii]));
                    int labelWidth = 0 + labelTextWidth + lineHeight*3;
                    if((maxLabelWidth)<( labelWidth))
                        maxLabelWidth = labelWidth;
                  }
                // menuX starts at minus the menu width, so scrollLeft works out to screenWidth;
                // the menu is moved only when that is below 70.
                int menuX = 0 - maxLabelWidth;
                int scrollRight = screenWidth;
                int scrollLeft = scrollRight - menuX - maxLabelWidth;
                if((scrollLeft)<(70))
                    menuX = screenWidth - maxLabelWidth - 70;
                // The menu is raised by a fifth of its height, e.g. 245 gives -49.
                int menuY = 0 - totalHeight/5;
                drawTile(backgroundMenu ,menuX , menuY, maxLabelWidth, totalHeight, TT365.topBarHeight+1, dividerY);
                backgroundMenu.dragging = true;
              }
            catch(java.lang.Throwable ex)
              {
                Log.i("KKK","ex1="+ex.toString());
                ex.printStackTrace();
              }
            TT365.mainView.refreshView();
          }
        else
        if(tag.equals("设置"))
          {
            handleDialogClose(false);
            if(activePopup==null)
                activePopup = new SettingsMenu(gameState,this,0);
            currentMode = MODE_DRAG;
            ListItem curPanel = TT365View.getSelectedPanel();
            // This view is disabled only when its seat panel is the one selected.
            if(curPanel!=null && curPanel==seatPanel)
              {
                setEnabled(false);
                TT365.isCurrentMark((LayoutPanel) this);
              }
          }
        else
        if(tag.equals("接受聊天"))
          {
            // Toggle items flip their own checked flag, copy it into state, then notify; checked
            // must be indexed like the menu items.
            mainMenu.checked[index] = !mainMenu.checked[index];
            gameState.enabled = mainMenu.checked[index];
            TT365.isCurrentMark((LayoutPanel) this);
            // Only the chat toggle also calls onRoundEnd.
            gameState.onTurnPass();
            gameState.onRoundEnd();
          }
        else
        if(tag.equals("开声音"))
          {
            mainMenu.checked[index] = !mainMenu.checked[index];
            TT365.soundEnabled = mainMenu.checked[index];
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
          }
        else
        if(tag.equals("接受邀请"))
          {
            mainMenu.checked[index] = !mainMenu.checked[index];
            gameState.visible = mainMenu.checked[index];
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
          }
        else
        if(tag.equals("半屏模式"))
          {
            mainMenu.checked[index] = !mainMenu.checked[index];
            gameState.loading = !gameState.loading;
            handleDialogClose(false);
            // Leaving or entering half-screen changes geometry, so every scroll position is reset
            // and open dialogs are flagged for relayout before either branch runs.
            boardScrollOffset = 0;
            if(backgroundMenu!=null)
                backgroundMenu.scrollOffset = 0;
            if(brightnessMenu!=null)
                brightnessMenu.scrollOffset = 0;
            if(mainMenu!=null)
                mainMenu.scrollOffset = 0;
            gameState.loading = gameState.loading;
            firstLayout = true;
            initInfoOnLoad = true;
            if(gameState.waiting)
                chatScreen.scrollOffset = 0;
            leftPanelHandler.scrollX = 0;
            leftPanelHandler.scrollY = 0;
            if(activeDialog!=null)
                activeDialog.needsLayout = true;
            if(activePopup!=null)
                activePopup.needsLayout = true;
            if(gameState.loading)
              { // 进入半屏
                // The cards and grid are laid out before the view is hidden.
                layoutCards();
                initGrid();
                setVisible(false);
              }
            else
              { // 退出半屏
                setEnabled(true);
              }
            TT365.isCurrentMark((LayoutPanel) this);
            gameState.onTurnPass();
          }
        else
        if(tag.equals("棋谱"))
          {
            handleDialogClose(false);
            chatWindow = new QiPuPanel(tableName, this, 0);
            chatWindow.setBounds4(0,TT365.topBarHeight,screenWidth,screenHeight-TT365.topBarHeight);
            chatWindow.busy = true;
            setEnabled(false);
            TT365.isCurrentMark((LayoutPanel) this);
          }
        else
        if(tag.equals("排行榜"))
          {
            handleDialogClose(false);
            actionPanel = new RankListView(gameState,tableName,this,0);
            actionPanel.setBounds4(0,TT365.topBarHeight,screenWidth,screenHeight-TT365.topBarHeight);
            setEnabled(false);
            RankListView lv = actionPanel;
            lv.enabled = true;
            lv.drawToSurface();
            // 排行数据未加载时启动加载线程
            if(!lv.loaded)
                (new RankListLoader(lv.userName,lv)).start();
          }
        else
        if(tag.equals("帮助"))
          {
            handleDialogClose(false);
            String helpText = TT365View.getHelpText();
            if(activeDialog==null)
                activeDialog = new ChatInputPanel(this,0);
            activeDialog.setText(helpText);
            activeDialog.title = "帮助";
            currentMode = MODE_BOARD;
            ListItem curPanel = TT365View.getSelectedPanel();
            if(curPanel!=null  && curPanel==seatPanel)
              {
                setEnabled(false);
                TT365.isCurrentMark((LayoutPanel) this);
              }
          }
        else
        if(tag.equals("取消"))
          {
            handleDialogClose(true);
          }
        else
        if(tag.equals("离去"))
          {
            handleDialogClose(false);
            // With players present, only a confirmation is posted and the method returns; the
            // actual close happens elsewhere.
            if(gameState.getPlayerCount()>0)
              {
                int round = gameState.getMaxPlayers();
                String allStr = "关闭游戏大厅，本游戏大厅内打开的游戏桌也将关闭";
                // The unfinished-table warning is added only when getMaxPlayers is positive.
                if(round>0)
                    allStr += "；\n并且您有"+round+"桌游戏未结束，都将算逃跑处理，都要被罚分。\n";
                else
                    allStr += "。\n";
                allStr += "您确定要离去吗？";
                TT365.mainView.refreshView();
                // 弹出离去确认对话框
                TT365.mainView.postEvent("TT_AskDia2","DT_Left:"+gameState.serverAddress+":"+allStr);
                return;
              }
            else
              {
                gameState.onGameEnd();
                ListItem curPanel = TT365View.getSelectedPanel();
                // The selection must be captured before removing seatPanel, since removal and
                // clamping can move it to another panel.
                ListItem oldPanel = curPanel;
                TT365View.removePanel(seatPanel);
                TT365.removeFromCache(gameState.serverAddress);
                TT365View.clampSelectedIndex();
                curPanel = TT365View.getSelectedPanel();
                if(oldPanel!=null && oldPanel!=curPanel)
                  {
                    if(oldPanel.panel!=null)
                        oldPanel.panel.setEnabled(false);
                    if(curPanel.panel!=null)
                        curPanel.panel.setVisible(false);
                 }
                TT365.mainView.refreshView();
                gameState.onRoundStart();
                // Releasing the wake lock comes after the panel is removed and the view refreshed.
                TT365.releaseWakeLock();
              }
          }

      } // source == mainMenu
    else
    if(source==backgroundMenu)
      {
         processPendingUpdates();
        // Index layout of the background menu: 0 to n-1 pick a built-in background (n =
        // TT365.backgroundNames.length), n opens a file chooser, n+1 opens brightness, n+2 and n+3
        // pick a color, a negative index cancels, and anything higher only refreshes.
        if(index<0)
          { // 取消
            TT365.mainView.refreshView();
          }
        else
        if(index<TT365.backgroundNames.length)
          {
            customBackgroundName = null;
            backgroundIndex = index;
            brightnessSlider.selectedIndex = 0;
            brightnessSlider.brightness = 0;
            brightnessSlider.contrast = 0;
            // 初始化亮度设置
            int[] theme = ThemeStore.readTheme("NDT"+tableName,TT365.argsList[backgroundIndex]);
            if(theme==null || theme.length<4)
                  theme = ThemeStore.getThemeColors(backgroundIndex);
            if(theme==null || theme.length<=3)
              { // 没有亮度数据
                // With no stored values, the first three backgrounds get no adjustment; the rest
                // get contrast (anchorX -1) at level 50.
                if(index<3)
                  {
                    anchorY = 0;
                    anchorX = 0;
                  }
                else
                  {
                    anchorY = 50;
                    anchorX = -1;
                  }
              }
            else
              { // 有亮度数据
                anchorX = theme[0];
                anchorY = theme[1];
                bgBrightness=new ArgbColor(theme[2],false);
                bgTint=new ArgbColor(theme[3],false);
                // The last two itemColors slots hold the brightness and tint swatches, so
                // itemColors needs at least two entries.
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 2]=bgBrightness;
                backgroundMenu.itemColors[backgroundMenu.itemColors.length - 1]=bgTint;
                // A level of 0 or below means no adjustment. anchorX 1 selects slider tab 1
                // (brightness), -1 selects tab 2 (contrast), and any other value leaves tab 0.
                if(anchorY<=0)
                    anchorX = 0;
                if(anchorX==1)
                  {
                    brightnessSlider.selectedIndex = 1;
                    brightnessSlider.brightness = anchorY;
                  }
                else
                if(anchorX==-1)
                  {
                    brightnessSlider.selectedIndex = 2;
                    brightnessSlider.contrast = anchorY;
                  }

              }
            // 生成新背景
            layoutDone = false;
            // backgroundDirty makes the next draw rebuild the background; hoverRow marks the
            // chosen row.
            backgroundDirty = true;
            backgroundMenu.hoverRow = index;
            backgroundMenu.dragging = false;
            TT365.mainView.refreshView();
          }
        else
        if(index==TT365.backgroundNames.length)
          { // 选文件
            backgroundMenu.dragging = false;
            TT365View.startTreeGen((FileCallback) this);
          }
        else
        if(index==TT365.backgroundNames.length+1)
          { // 亮度调整
            // Brightness has nothing to act on until a built-in or file background is chosen.
            if(customBackgroundName==null && backgroundIndex==-1)
              {
                TT365.mainView.showMessage("未选定背景图片，不需要进行亮度调整！", 0,null);
                return;
              }
            // Items are about 5/3 of a line tall: lineHeight 24 gives 40, and three labels give a
            // height of 130.
            int itemHeight = lineHeight + lineHeight*2/3;
            brightnessSlider.itemHeight = itemHeight;
            int totalHeight = itemHeight*brightnessSlider.labels.length + 10;
            int maxLabelWidth = 75+45;
            Paint textPaint = paintBelow1;
            int ii;
            for(ii=0; ii<brightnessSlider.labels.length; ++ii)
              {
                int labelWidth = (int)textPaint.measureText(brightnessSlider.labels[ii]);
                labelWidth += lineHeight*2 + lineHeight/2;
                if(maxLabelWidth<labelWidth)
                    maxLabelWidth = labelWidth;
              }
            // The popup opens right of the menu, centered on the clicked row. For example, top
            // 100, row height 40, index 7 and totalHeight 130 give 100+3+280+20-65 = 338.
            int popX = backgroundMenu.bounds.left + backgroundMenu.bounds.width;
            int popY = backgroundMenu.bounds.top + 3
                + backgroundMenu.getRowHeight() * index
                + backgroundMenu.getRowHeight() / 2
                - totalHeight/2;
            // The clamps run in order: right edge, left edge, a lift of a fifth of the height, the
            // bottom at dividerY, then the top bar. The last clamp pins the top and shrinks the
            // height, so the popup always stays between the top bar and dividerY.
            if(popX + maxLabelWidth>screenWidth)
              { // 超出屏幕右缘
                popX = screenWidth-maxLabelWidth;
              }
            if(popX<0)
              {
                popX = 0;
              }
            if(popY - totalHeight/5>TT365.topBarHeight)
              {
                popY -= totalHeight/5;
              }
            else
              {
                popY=TT365.topBarHeight;
              }
            if(popY+totalHeight>dividerY)
                popY = dividerY-totalHeight;
            if(popY<TT365.topBarHeight)
              {
                popY = TT365.topBarHeight;
                totalHeight = dividerY-popY;
              }

            // 初始化亮度设置
            brightnessSlider.selectedIndex = 0;
            brightnessSlider.brightness = 0;
            brightnessSlider.contrast = 0;
            if(anchorY<=0)
                anchorX = 0;
            if(anchorX==1)
              {
                brightnessSlider.selectedIndex = 1;
                brightnessSlider.brightness = anchorY;
              }
            else
            if(anchorX==-1)
              {
                brightnessSlider.selectedIndex = 2;
                brightnessSlider.contrast = anchorY;
              }
            brightnessSlider.setBounds(popX,popY,maxLabelWidth,totalHeight);
            brightnessSlider.pressed = true;
            backgroundMenu.dragging=true;
            TT365.mainView.refreshView();
          }
        else
        if(index==TT365.backgroundNames.length+2||index==TT365.backgroundNames.length+3)
          { // 选颜色
            // colorPickMode tells the color dialog which color to set: 0 for item n+2, 1 for item
            // n+3.
            if(index==TT365.backgroundNames.length+2)
              {
                colorPickMode = 0;
              }
            else
              {
                colorPickMode = 1;
              }
            backgroundMenu.dragging = false;
            TT365.mainView.refreshView();
            TT365.mainView.showDialog("TT_ColorPDia");
          }
        else
          {
            processPendingUpdates();
            TT365.mainView.refreshView();
          }
      } // source == backgroundMenu
    else
    if(source==brightnessMenu)
      {
        // Row index maps to level 2*(index+1): row 0 gives 2, row 4 gives 10. Nothing changes
        // while the slider is on tab 0.
        if(brightnessSlider.selectedIndex==1)
            brightnessSlider.setBrightness(2*(1+index));
        else
        if(brightnessSlider.selectedIndex==2)
            brightnessSlider.setContrast(2*(1+index));
        brightnessMenu.dragging = false;
        TT365.mainView.refreshView();
      }
    else
    if(source==fontNameMenu)
      {
        TT365.tileCW.text = tag;
        // The font is clamped before saving, so the stored value is always a clamped one.
        FontTable.clampFont(TT365.tileCW);
        ChatFontStore.saveChatFont();
        // Clearing the field means later clicks from this menu match no branch.
        fontNameMenu = null;
        confirm(false);
        TT365.isCurrentMark((LayoutPanel) this);
      }
    else
    if(source == fontSizeMenu)
      {
        // Size tags must be plain integers; any other text throws NumberFormatException.
        int v = Integer.parseInt(tag);
        TT365.tileCW.value =v;
        FontTable.clampFont(TT365.tileCW);
        ChatFontStore.saveChatFont();
        fontSizeMenu = null;
        confirm(false);
        TT365.isCurrentMark((LayoutPanel) this);

      }

  }

}
