/*
 * Shows a full-screen page with two tabs, a board of local files and a thumbnail grid, beside an
 * editor panel that sits as a bottom strip when the screen is taller than wide, else as a
 * right-hand column. A press is routed by where it lands: the header band switches tabs, the
 * editor area goes to the editor, anything else to the selected tab's panel, and flags set on
 * press steer the matching move and release.
 */
package com.tt365.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BoardPanel;
import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.FileCache;
import com.tt365.ListItem;
import com.tt365.ResultListener;
import com.tt365.TT365;
import com.tt365.editor.EditorPanel;
import com.tt365.editor.FileCallback;
import com.tt365.editor.ThumbnailGrid;
import com.tt365.filetree.BoardListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;

import java.io.File;
import java.util.ArrayList;

/**
 * Страница с вкладками файлов и панелью редактора.
 *
 */

public final class ItemListView implements FileCache, CanvasRegion, ResultListener
{
	
	/** Имя.*/
	public String name = "" ;
	
	/** Цвет.*/
	public ArgbColor scroller= new ArgbColor(0,true) ;

	/** Область страницы.*/
    public Frame gesture = new Frame();
    
    /** Признак раскладки с панелью редактора внизу (ширина меньше высоты).*/
    public boolean landscape = false ;
    
    /** Ширина клиентской области окна.*/
	private int viewWidth = 300 ;
	
	/** Высота клиентской области окна.*/
	private int viewHeight = 250 ;

	/** Панель редактора.*/
	public EditorPanel mainPage = null;
	
	/** Панель списка.*/
	public ThumbnailGrid listPage = null;
	
	/** Панель локальных файлов.*/
	public BoardPanel tabBar = null;
	
	/** Индекс выбранной вкладки.*/
	public int selectedIndex = 0 ;
    
	/** Коллекция вкладок.*/	 
	public ArrayList<ListItem> items = new ArrayList<ListItem>();
    
	/** Получатель готовых файлов.*/
	public FileCallback touchRegion = null;
    
	
	/** Текстовый заголовок.*/
	private String title = "设置肤皮" ;
	
	public ItemListView(String name,ArgbColor scroller, int viewWidth, int viewHeight)
	{
		this.name = name ;
		this.scroller = scroller ;
		this.viewWidth = viewWidth ;
		this.viewHeight = viewHeight ;
		
		this.gesture.left = 0;
		this.gesture.top = 0;
		this.gesture.width = ChatLayout.screenWidth;
		this.gesture.height = ChatLayout.screenHeight;

		tabBar = new BoardPanel(
			1,
			viewWidth,
			viewHeight,
			0);

		this.addItem(new ListItem(
			this.tabBar,"本地文件"));
		
		this.listPage = new ThumbnailGrid(
			this,			
			0);

		this.addItem(new ListItem(
			this.listPage,"已有肤皮"));
		
		this.mainPage = new EditorPanel(
			this,	
			false,
			this,
			1	,
			viewWidth,
			viewHeight,
			0	,
			-1
				);

		
		tabBar.boardView.boardListener = this.mainPage;
		tabBar.boardView.imageUpdater = this.mainPage;
				
		// Раскладка - "панель ниже".
		if ((gesture.width < gesture.height))
		{
					
			landscape = true ;
			// Strip height is three rows of lineHeight + 8, each at least 35, plus 32; with
			// lineHeight 20, 28 is raised to 35 and h = 35 * 3 + 32 = 137.
			int h = ChatLayout.lineHeight + 8;
			if (h < 35)
				h = 35;
			
			h = h * 3 + 32;
			
			this.mainPage.area.left = gesture.left;
			this.mainPage.area.width = gesture.width;
			
				this.mainPage.area.height = h;
				this.mainPage.area
					.top = (gesture.top + gesture.height - h);

			this.tabBar.setBounds4(
				gesture.left, gesture.top + TT365.headerHeight,
				gesture.left + gesture.width,
				gesture.top + gesture.height - TT365.headerHeight - this.mainPage.area.height);
			
			this.listPage.setBounds4(
				gesture.left, gesture.top + TT365.headerHeight,
				gesture.left + gesture.width,
				gesture.top + gesture.height - TT365.headerHeight - this.mainPage.area.height);

		}	
		else // Раскладка - "панель правее".
		{
			
			ChatLayout.getSizePaint();
			
			// Column width is 3.5 line heights with integer halving; with lineHeight 20, w = 40 +
			// 10 + 20 = 70, placed flush with the right edge.
			int w = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight;
			
			this.landscape = false ;
				
			this.mainPage.area.top = gesture.top;
			this.mainPage.area.height = gesture.height;
			this.mainPage.area.width = w;
			this.mainPage.area.left = gesture.left + gesture.width - w;
			
			this.tabBar.setBounds4(
				gesture.left, gesture.top + TT365.headerHeight,
				gesture.left + gesture.width - this.mainPage.area.width,
				gesture.top + gesture.height - TT365.headerHeight);
			
			this.listPage.setBounds4(
				gesture.left, gesture.top + TT365.headerHeight,
				gesture.left + gesture.width - this.mainPage.area.width,
				gesture.top + gesture.height - TT365.headerHeight);		
		}
		
	}
	
	/**
	 * Appends under the items lock and returns the new index; a null item is not added and
	 * selectedIndex comes back instead.
	 */
	private int addItem(
		ListItem item)
	{
		if (item == null)
		{
			return this.selectedIndex ;
		}
		else
		{
			int res = 0 ;
			synchronized(items)
			{
				this.items.add(item);
				res = items.size() - 1 ;
			}
			return res ;
		}		
	}
	
	/**
	 * Negative indexes give null. An index past the end also gives null unless it equals
	 * selectedIndex, in which case the selection is pulled back to the last tab: with 2 tabs and
	 * selectedIndex 5, selectedIndex becomes 1 and tab 1 is returned.
	 */
	private ListItem getItem(int index)
	{
		if (index < 0)
		{
			return null ;
		}
		
		ListItem res = null;
		
		try
		{
			synchronized(items)
			{
				if (index < items.size())
				{
					res = items.get(index);
				}
				else if (index == selectedIndex)
				{
					selectedIndex = items.size() - 1;
					res = items.get(selectedIndex);	
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return res ;
	}

	public boolean disposed = false ;
	
	/**
	 * Sets disposed first so any later onResult returns at once, then halts the editor and
	 * releases both tab panels, skipping any that is null.
	 */
	@Override
	public final void clear()
	{
		 /**  Флаг закрытия страницы.*/
		 this.disposed = true;
		
		if (this.mainPage != null)
			this.mainPage.halt();
		
		if (this.listPage != null)
			this.listPage.release();
		
		if (this.tabBar != null)
			this.tabBar.release();
	}
	
	
	 /** Признак того, что был click на заголовке страницы.*/
	 public boolean headerTouched = false ;

	 /** Признак того, что нажатие передано текущей панели.*/
	 public boolean itemTouched = false ;	

	/**
	 * Both touch flags are reset on every press, so each gesture is judged only by its own press.
	 */
	@Override
	public final void onPointerDown(int x, int y)
	{
		this.headerTouched = false ;
		
		this.itemTouched = false;
		
		if (y < TT365.headerHeight)
		{		

			this.headerTouched = true;
			
			int n = 0;

			synchronized (this.items)
			{
				n = items.size();
			}

			// поиск кликнутой вкладки
			ListItem item = getItem(selectedIndex);
			// A search runs only when the press misses the selected tab: tab 0 is tried first,
			// then tabs 1 upward, and -1 means no tab was hit.
			if (item == null
				|| !item.contains(x, y))
			{	
				int index = 0;
				
				item = getItem(0);
				
				if (item == null
					|| !item.contains(x, y))
				{	
					index = -1;
					for (int i = 1; i < n; i++)
					{
						item = getItem(i);
						if (item == null)
							break;
						if (item.contains(x, y))
						{
							index = i;
							break;
						}
					}
				}
				
				// Only a change of selection is passed on, through mainView.isReady2; a press on
				// the current tab or between tabs changes nothing.
				if (index != -1 && index != selectedIndex)
				{
					selectedIndex = index;
					
					TT365.mainView.isReady2();
				}
			}
			
		}
		else if (mainPage.area.containsPoint(x,y)) 
		{
			mainPage.onTouchDown(x, y);
		}
		else
		{					
		
			ListItem item = this.getItem(selectedIndex);
			if (item != null)
			{
				// точка внутри текущей панели?
				boolean touched = item.panel.getController().containsPoint(x, y);
				if (touched)
				{
					itemTouched = true ;
					item.panel.setSize(x,y);
				}
			}
		}
		
	}
    
	/**
	 * Draws back to front: white page, selected panel, editor preview, grey header band, then the
	 * tabs with the selected one last so it lies on top; any exception is printed and ends the
	 * frame early.
	 */
	@Override
	public final void draw(Canvas g)
	{
	try{
		// REPLACE widens the clip so an earlier clip cannot cut this page.
		g.clipRect (
				0, 
				0, 
				ChatLayout.screenWidth, 
				ChatLayout.screenHeight,
				Region.Op.REPLACE);
		
		Paint paint = ChatLayout.getPaintBelow1();
		paint.setARGB(255, 255, 255, 255) ;
		
		g.drawRect(
				gesture.left,
				gesture.top,
				gesture.left + gesture.width,
				gesture.top + gesture.height,
				paint);
		
		ListItem item = getItem(selectedIndex);
		
		if (item != null)
		{
			
			// прорисовка текущей панели
				item.panel.draw(g);

			// REPLACE drops whatever clip the panel's drawing left, so the editor preview is
			// bounded only by the page frame.
			g.clipRect (
				gesture.left, 
				gesture.top, 
				gesture.left + gesture.width, 
				gesture.top + gesture.height,
				 Region.Op.REPLACE);
			
			this.mainPage.drawPreview(g);
			
			g.clipRect (
				gesture.left, 
				gesture.top, 
				gesture.left + gesture.width, 
				gesture.top + gesture.height,
				 Region.Op.REPLACE);
			
			g.clipRect (
				gesture.left, 
				gesture.top, 
				gesture.left + gesture.width, 
				gesture.top + gesture.height,
				 Region.Op.REPLACE);
			
			// заливка под верхние вкладки серым
			Paint titlePaint = ChatLayout.getSizePaint();
			titlePaint.setARGB(255, 132, 132, 132);
			titlePaint.setStyle(Paint.Style.FILL);

				g.drawRect(
						gesture.left, 
						gesture.top, 
						gesture.left + gesture.width, 
						gesture.top + TT365.headerHeight,
						titlePaint);

			
			// прорисовка невыбранных вкладок
			int n = 0;

			synchronized (this.items)
			{
				
				n = this.items.size() ;				
				item = null ;
				
				// Each tab starts 22 px after the previous tab's text ends; the seeds give the
				// first tab left = -22 - 10 + 22 = -10, and a first tab 60 wide puts the second at
				// -10 + 60 + 22 = 72.
				int left1 = -22 ;
				int textLength1 = -10;

				for (int i = 0 ; i < n ; i++)
				{
					item = this.items.get(i);
					
					item.left = left1 + textLength1 + 22;
					left1 = item.left ;
					
					textLength1 = item.textWidth ;
				}
				
				for (int i = 0; i < n; i++)
				{
					if (i == this.selectedIndex)
						continue;
					item = this.items.get(i);
					
					if (item.left < gesture.left + gesture.width)
						item.draw(
							g, 
							false);
				}

				// прорисовка выбранной вкладки
				if (selectedIndex < n)
				{
					item = this.items.get(selectedIndex);

					item.draw(
						g, 
						true);
				}
			}		
		}
	
	}
	catch (Throwable t)
	{
		t.printStackTrace();	
	}
	}
	
	/**
	 * touchRegion starts null and nothing here sets it, so a receiver must be assigned before the
	 * first store.
	 */
	@Override
	public final void store(String path, File f)
	{
		this.touchRegion.onFileReady(path, f);
	}
	
	@Override
	public final void remove(String oldFilePath, File tmp)
	{
		
	}

	@Override
	public final EditorPanel getIndex()
	{
		return this.mainPage;
		
	}

	/**
	 * Polls three one-shot signals; each flag found set is cleared and makes the result true, and
	 * all three are checked on every call, so one call reports and resets them together.
	 */
	@Override
	public final boolean isReady()
	{
		boolean res = false ;
		
		
		if (this.tabBar.managerView.screenActive)
		{
			this.tabBar.managerView.screenActive = false ;
			res = true ;
		}
			
		
			
		if (this.tabBar.boardView.pendingFlag)
		{
			this.tabBar.boardView.pendingFlag = false ;
			res = true ;
		}
		
		if (this.listPage != null && this.listPage.popupMenu.flingPending)
		{
			this.listPage.popupMenu.flingPending = false ;
			res = true ;
		}
		return res ;
	}

	/**
	 * Does nothing after clear, for a null path, or when no file exists there; otherwise the file
	 * is wrapped as an ImageInfo named after itself and passed to the manager view's file opener.
	 */
	@Override
	public final void onResult(String path, boolean print)
	{
		if (this.disposed)
		{
			return ;
		}
		
		if (path == null)
		{
			return ;
		}
		File file = new File(path);
		if (!file.exists())
		{
			return ;
		}
		
		ImageInfo img = new ImageInfo();
		img.file = file;
		img.caption = img.file.getName();
		
		this.tabBar.managerView.setPath(path);
		
		this.tabBar.managerView.fileOpener.onImageLoaded(
			img,
			1,
			100,
			false) ;	
	}

	/**
	 * A drag that began in the header is ignored; while the editor is touching, moves only call
	 * EditorPanel.reserve; otherwise they reach the selected panel only if the press landed inside
	 * it.
	 */
	@Override
	public final void onPointerMove(int x, int y)
	{
			
		if (this.headerTouched)
			return ;
		
		if (this.mainPage.touching)
		{
			EditorPanel.reserve() ;
		}
		else
		{
			ListItem item = this.getItem(selectedIndex);
			if (item != null && itemTouched)
				item.panel.setPosition(x,y);
		}
	}

	/**
	 * Ends the gesture by the same route as the press and clears that route's flag; a release with
	 * no flag set does nothing.
	 */
	@Override
	public final void onPointerUp(int x, int y)
	{
		if (this.headerTouched)
		{
			this.headerTouched = false ;
		}
		else if (this.mainPage.touching)
		{
			this.mainPage.touching = false ;
			
			this.mainPage.onTouchUp(x, y);
		}
		else 
		{
			ListItem item = this.getItem(selectedIndex);
			if (item != null && this.itemTouched)
			{
				this.itemTouched = false ;
				
				item.panel.setScroll(x,y);
				
			}
		}
		
	}

	@Override
	public final ResultListener getSettings()
	{
		return this;
		
	}

	@Override
	public final BoardListener getStatistics()
	{
		return this.tabBar.boardView;
		
	}
}
