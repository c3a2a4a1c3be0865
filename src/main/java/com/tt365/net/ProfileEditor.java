/*
 * Shows one user's profile as a scrolling list of labelled rows under a header that holds the
 * avatar and buttons. When the session name equals TT365.currentName, it also lets the owner edit
 * the profile and submit it. The constructor copies profile into editedProfile; drop-down picks
 * (onItemClick) and keyboard text (saveTextInput) change only that copy, and updateSaveEnabled
 * compares the two to decide whether Submit is enabled. Each draw lays out the rows and stores
 * every field's rectangle in fieldBoxes, which the press, move and release handlers (setSize,
 * setPosition, setScroll) hit-test, so a tap can only land on a field after a draw. Releasing on a
 * drop-down field opens its lists through setupOptions and layoutOptions, releasing on Submit
 * serialises editedProfile into a type 29 DataBlock, and storeSaveSetup copies the edits back into
 * profile and writes them locally.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.DialogType;
import com.tt365.InputIds;
import com.tt365.SaveData;
import com.tt365.LayoutPanel;
import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.ServerSyncThread;
import com.tt365.Tickable;
import com.tt365.TimedText;
import com.tt365.VisibilityListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.ChatHistory;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

public final class ProfileEditor implements ListActionListener, LayoutPanel,
		VisibilityListener, ItemClickListener, Tickable {
	/**
	 * Static, so one rectangle is shared by every instance. It surrounds the field being typed
	 * into: 3 px left of it, 4 px above it, 6 px wider and 15 px taller. draw recomputes it each
	 * frame while editingField is set, so it follows the field as the rows scroll.
	 */
	public static HitBox inputBox = new HitBox();

	/**
	 * Static index into fieldBoxes of the field currently being edited, or -1 for none.
	 * onItemClick and saveTextInput choose what to write by this value, and finishTextInput puts
	 * it back to -1.
	 */
	public static int editingField = -1;

	/**
	 * Static. Loaded with the current value of a text field when keyboard editing of that field
	 * starts in setScroll; it may be null if that profile field is null.
	 */
	public static String editingText = "";

	public int screenId;

	public LayoutPanel parent;

	/**
	 * Panel rectangle in screen pixels. The header, every row, both buttons and the option lists
	 * are positioned from it, and getController returns this same object.
	 */
	public com.tt365.util.Frame bounds = new com.tt365.util.Frame();

	/**
	 * Set by reset2, which exitEditor also calls. Once it is true, draw, onVisibilityChanged and
	 * setRecordCount return without doing anything.
	 */
	public boolean destroyed;

	public TreeNode session;

	/**
	 * The stored or last saved profile. updateSaveEnabled and Submit compare it against
	 * editedProfile, and storeSaveSetup overwrites it with the edits. It stays null when the
	 * constructor is given null.
	 */
	public SaveData profile;

	/**
	 * Submit and Edit exist only for the owner's profile and get identical bounds in draw; which
	 * one is drawn and which one reacts to touches depends on editing.
	 */
	public CellView submitButton;

	public CellView editButton;

	public CellView closeButton;

	/**
	 * Recomputed on the first draw as a quarter of the panel height, clamped between two line
	 * heights and lineHeight/2 + 150. For example, height 800 with lineHeight 30 gives 200, which
	 * is capped to 165.
	 */
	public int headerHeight = 50;

	/**
	 * Height of all rows, set on the first draw to one lineSpacing above, 25 row pitches of
	 * lineHeight + lineSpacing, and one lineSpacing below. With both values at 30 this is 30 +
	 * 60*25 + 30 = 1560, and scrolling and the scroll bar are both measured against it.
	 */
	public int contentHeight;

	public int lineSpacing = 15;

	/**
	 * Zero or negative: how far the rows are shifted up. onItemAction keeps it between (visible
	 * body height - contentHeight) and 0.
	 */
	public int scrollOffset;

	/**
	 * Replaced on the first draw with 5/9 of the line height, and arrowHeight with 2/3 of that;
	 * lineHeight 36 gives a 20 by 13 arrow. Drop-down boxes reserve arrowWidth + 10 px on their
	 * right for it.
	 */
	public int arrowWidth = 21;

	public int arrowHeight = 14;

	/**
	 * True only when the session name matches TT365.currentName at construction. Edit, Submit and
	 * the option lists are created only in that case.
	 */
	public boolean isOwnProfile;

	/**
	 * False until Edit is released. Field borders, arrows, field hit-testing and onItemClick all
	 * require it.
	 */
	public boolean editing;

	/**
	 * Hit boxes indexed by field number in drawing order. Numbers 0 to 5, 7, 8, 11 and 12 are
	 * drop-downs; 6, 9, 10 and 13 to 19 are keyboard text fields. When a row is out of view, draw
	 * sets its box's left and width to -100, so left + width is -200 and no touch can fall inside.
	 */
	public HitBox[] fieldBoxes = new HitBox[20];

	/**
	 * Field under the current press, drawn with a red border. It is cleared when a drag starts or
	 * the finger lifts.
	 */
	public int pressedField = -1;

	/**
	 * Single-column options, or the year column of the birth date, or the country column of fields
	 * 11 and 12. For all four lists, dragging doubles as the open flag and hoverRow holds the
	 * chosen row.
	 */
	public ScrollableList primaryList;

	/**
	 * Month column for the birth date, or the city column for fields 11 and 12.
	 */
	public ScrollableList secondaryList;

	/**
	 * Day column of the birth date. updateDayOptions resizes it to the length of the chosen month.
	 */
	public ScrollableList dayList;

	public ScrollableList extraList;

	/**
	 * Used only to find the current calendar year when deriving age from the birth year.
	 */
	public Calendar calendar;

	/**
	 * The three birth-date columns stay open until all three of these flags are set. setupOptions
	 * clears them each time the date field is opened.
	 */
	public boolean yearChosen;

	public boolean monthChosen;

	public boolean dayChosen;

	public boolean extraChosen;

	/**
	 * Working copy that every pick and keystroke writes into. Submit serialises it, and
	 * storeSaveSetup copies it back into profile.
	 */
	public SaveData editedProfile;

	/**
	 * Set once a submit packet starts being built; updateDayOptions ignores list changes while it
	 * is true. A failed build clears it again.
	 */
	public boolean committing;

	/**
	 * Index of a field that draw outlines in teal, or -1 for none.
	 */
	public int highlightedField = -1;

	/**
	 * Set when a press only closed open lists. setScroll then ignores the matching release, so the
	 * same touch is not also taken as a tap on whatever lies under it.
	 */
	public boolean swallowTouchUp;

	/**
	 * Row index is stored directly as editedProfile.hidden, so 0, 1 and 2 follow this order, and
	 * drawField maps the same values back to these labels.
	 */
	public String[] genderOptions = { "保密", "男", "女" };

	/**
	 * Row index is stored as editedProfile.version. draw clamps that value to this array's range
	 * before drawField indexes it.
	 */
	public String[] maritalOptions = { "保密", "单身", "已婚", "离异" };

	/**
	 * Row index is stored as editedProfile.mode and clamped by draw before use.
	 */
	public String[] bloodOptions = { "保密", "A型", "B型", "O型", "AB型" };

	/**
	 * Row index is stored as editedProfile.levelA and clamped by draw before use.
	 */
	public String[] educationOptions = { "保密", "未上过学", "小学", "初中", "高中", "中专", "大专",
			"大学及以上" };

	/**
	 * Row index is stored as editedProfile.levelB and clamped by draw before use.
	 */
	public String[] industryOptions = { "保密", "计算机/互联网/通信", "生产/工艺/制造", "商业/服务业/个体经营",
			"金融/银行/投资/保险", "文化/广告/传媒", "娱乐/艺术/表演", "医疗/护理/制药", "律师/法务",
			"教育/培训", "公务员/事业单位", "学生", "其它" };

	/**
	 * Ordered so that (birth year - 1968) mod 12 picks the entry; a birth year of 1968 maps to
	 * index 0.
	 */
	public String[] zodiacNames = { "猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊" };

	/**
	 * Frames of the avatar image. The constructor loads them, onVisibilityChanged replaces them
	 * once a newer cached file exists, and reset2 releases them.
	 */
	public FrameCursor avatar = null;

	/**
	 * loadProfile sends its server request only while this is true and requestSuppressed is false.
	 */
	public boolean canRequest = true;

	public boolean requestSuppressed;

	public long lastUpdateTime;

	/**
	 * Set by loadProfile and cleared by exitEditor and reset2; isReady requires it.
	 */
	public boolean active;

	/**
	 * Makes the first draw derive the header, button, content and arrow sizes from the current
	 * line height. It is never set again, so later line-height changes do not resize them.
	 */
	public boolean needsLayout = true;

	/**
	 * True from a press that may scroll until its release. dragging becomes true once the finger
	 * has moved at least one line height vertically, and from then on moves feed the scroller.
	 */
	public boolean touchTracking;

	public boolean dragging;

	public int lastTouchX;

	public int lastTouchY;

	public boolean touched;

	/**
	 * Result of TT365.scroller.beginSession on the press; the first move event clears it.
	 */
	public boolean scrollCaptured;

	/**
	 * Press time; every scroll event's index is the number of milliseconds since it.
	 */
	public long touchStartTime;

	/**
	 * Time the avatar download was started. onVisibilityChanged reloads the cached file only if it
	 * was modified at or after this time.
	 */
	public long avatarRequestTime;

	public DoneCallback callback;

	/**
	 * Pool of animated image regions that is reused from frame to frame. draw marks every region
	 * inactive, then reactivates one for the avatar when animation is on; imageRegionCount counts
	 * the regions used in the current frame.
	 */
	public ViewPool imageRegions;

	public int imageRegionCount;

	/**
	 * Non-null while a PollTask is pending. setRecordCount schedules one only when this is null,
	 * and cancelTimer clears it.
	 */
	public Timer timer;

	public PollTask refreshTask;

	/**
	 * session must be non-null, because its history is read unconditionally. profile may be null:
	 * a blank profile carrying the session name then seeds editedProfile, and the profile field
	 * keeps null. The third argument is not read.
	 */
	public ProfileEditor(TreeNode session, SaveData profile, boolean ignored,
			LayoutPanel parent, int screenId) {
		boolean fromCache = false;
		this.session = session;
		this.profile = profile;
		canRequest = true;
		this.parent = parent;
		this.screenId = screenId;
		if (profile == null) {
			profile = new SaveData();
			profile.name = session.name;
		}
		// Ensures a history exists, since the gender status and the distance shown later are read
		// from it.
		if (session.history == null) {
			session.history = new ChatHistory();
		}
		editedProfile = new SaveData();
		SaveData.copyFrom(profile, editedProfile);
		// Gender comes from the session history rather than from the copied profile; setProfile
		// does the same, and updateSaveEnabled and Submit treat a difference from this status as a
		// change.
		editedProfile.hidden = session.history.status;
		TT365.updateCurrentUser();
		if (session != null && session.name.equals(TT365.currentName)) {
			isOwnProfile = true;
		}
		// Every other use of the buttons and lists is guarded by isOwnProfile, editing or a null
		// check, because they are not created for other users' profiles.
		if (isOwnProfile) {
			editButton = new CellView("编辑", screenId);
			submitButton = new CellView("提交", screenId);
			// Each list starts empty and closed. The listener is this object, so a picked row
			// comes back through onItemClick.
			primaryList = new ScrollableList(0, ChatLayout.lineHeight / 2, screenId);
			primaryList.labels = new String[0];
			primaryList.listener = this;
			primaryList.dragging = false;
			secondaryList = new ScrollableList(0, ChatLayout.lineHeight / 2, screenId);
			secondaryList.labels = new String[0];
			secondaryList.listener = this;
			secondaryList.dragging = false;
			secondaryList.enabled = true;
			dayList = new ScrollableList(0, ChatLayout.lineHeight / 2, screenId);
			dayList.labels = new String[0];
			dayList.listener = this;
			dayList.dragging = false;
			dayList.enabled = true;
			extraList = new ScrollableList(0, ChatLayout.lineHeight / 2, screenId);
			extraList.labels = new String[0];
			extraList.listener = this;
			extraList.dragging = false;
			extraList.enabled = true;
			calendar = Calendar.getInstance();
		}
		// Every box gets a provisional height of one line plus 2 px, until draw assigns real
		// bounds.
		for (int i = 0; i < fieldBoxes.length; i++) {
			fieldBoxes[i] = new HitBox();
			fieldBoxes[i].height = ChatLayout.lineHeight + 2;
		}
		closeButton = new CellView("关闭", screenId);
		if (avatar == null) {
			try {
				// The avatar is looked up in dirAvatar first, then in dirCacheG; fromCache records
				// that the second location was used.
				File file = new File(TT365.dirAvatar, session.id + ".ttjpg");
				if (!file.exists()) {
					file = new File(TT365.dirCacheG, session.id + ".ttjpg");
					fromCache = true;
				}
				if (file.exists()) {
					avatar = FrameCursor.load(file);
				}
				// A download is requested when neither file exists, or when the cached copy is
				// older than TT365.avatarMinTime. A file found in dirAvatar is never re-requested.
				if (!file.exists() || fromCache && file.lastModified() < TT365.avatarMinTime) {
					ArrayList<TimedText> list = new ArrayList<>();
					// One request entry carrying the user name as text and the user id as time.
					// The downloader reports back to this object as its listener.
					TimedText request = new TimedText();
					request.text = session.name;
					request.time = session.id;
					list.add(request);
					avatarRequestTime = System.currentTimeMillis();
					ServerSyncThread downloader = new ServerSyncThread(list);
					downloader.listener = this;
					downloader.start();
				}
			} catch (Throwable ex) {
				// Failures are only logged; draw then falls back to TT365.defaultAvatar().
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Fills the option lists for drop-down field i and then sizes and places them with
	 * layoutOptions. A negative i returns at once; a text-field index returns after clearing every
	 * list's hoverRow to -1, so no row starts out marked as chosen.
	 */
	private void setupOptions(int i) {
		if (i < 0)
			return;
		primaryList.hoverRow = -1;
		secondaryList.hoverRow = -1;
		dayList.hoverRow = -1;
		extraList.hoverRow = -1;

		// Same test as setScroll uses for keyboard fields: any index of 6 or more except 7, 8, 11
		// and 12.
		if (i >= 6 && i != 7 && i != 8 && i != 11 && i != 12)
			return;

		int boxHeight = fieldBoxes[i].height;
		String[] options = new String[0];

		if (i == 0) {
			options = genderOptions;
		} else if (i == 1) {
			options = maritalOptions;
		} else if (i == 3) {
			options = bloodOptions;
		} else if (i == 7) {
			options = educationOptions;
		} else if (i == 8) {
			options = industryOptions;
		}

		// Fields with one column reuse the fixed label arrays and open only primaryList.
		if (i == 0 || i == 1 || i == 3 || i == 7 || i == 8) {
			primaryList.labels = options;
			primaryList.dragging = true;
		} else if (i == 2) {
			yearChosen = false;
			monthChosen = false;
			dayChosen = false;
			extraChosen = false;
			// 96 entries: the first option, then years 1920 to 2014, so row r stands for year 1919
			// + r. onItemClick and updateDayOptions rely on this mapping.
			options = new String[96];
			options[0] = "保密";
			int c = 1;
			for (int i2 = 1920; i2 < 2015; i2++) {
				options[c++] = (i2) + "年";
			}
			primaryList.labels = options;
			primaryList.dragging = true;

			// 13 entries, so the row number equals the month number and is stored unchanged in
			// flagA.
			options = new String[13];
			options[0] = "保密";
			c = 1;
			for (int i2 = 1; i2 < 13; i2++) {
				options[c++] = (i2) + "月";
			}
			secondaryList.labels = options;
			secondaryList.dragging = true;

			// The day column starts with rows for days 1 to 30; once a year and a month are
			// picked, updateDayOptions rebuilds it with the real month length.
			options = new String[31];
			options[0] = "保密";
			c = 1;
			for (int i2 = 1; i2 < 31; i2++) {
				options[c++] = (i2) + "日";
			}
			dayList.labels = options;
			dayList.dragging = true;
		} else if (i == 4) {
			// 48 entries: the first option, "155cm以下", 155 to 199 cm (45 rows) and "200cm以上". For
			// r of 2 or more, row r is r + 153 cm, which is the value onItemClick stores.
			options = new String[48];
			options[0] = "保密";
			options[1] = "155cm以下";
			int c = 2;
			for (int i2 = 155; i2 < 200; i2++) {
				options[c++] = (i2) + "cm";
			}
			options[c] = "200cm以上";
			primaryList.labels = options;
			primaryList.dragging = true;
		} else if (i == 5) {
			// 63 entries: the first option, "40kg以下", 40 to 99 kg (60 rows) and "100kg以上". For r
			// of 2 or more, row r is r + 38 kg.
			options = new String[63];
			options[0] = "保密";
			options[1] = "40kg以下";
			int c = 2;
			for (int i2 = 40; i2 < 100; i2++) {
				options[c++] = (i2) + "kg";
			}
			options[c] = "100kg以上";
			primaryList.labels = options;
			primaryList.dragging = true;
		} else if (i == 11 || i == 12) {
			options = new String[TT365.countryCodes.size()];

			for (int i2 = 0; i2 < TT365.countryCodes
					.size(); i2++) {
				options[i2] = (String) TT365.countryCodes
						.get(i2);
			}
			primaryList.labels = options;
			primaryList.dragging = true;

			options = new String[TT365.cityCodes.size()];
			for (int k = 0; k < TT365.cityCodes.size(); k++) {
				options[k] = (String) TT365.cityCodes.get(k);
			}
			secondaryList.labels = options;
			// The city column opens together with the country column only when the field's current
			// country string equals "中国"; otherwise it stays closed until onItemClick opens it.
			if (i == 11
					&& editedProfile.title != null
					&& editedProfile.title
							.equals("中国")) {
				secondaryList.dragging = true;
			} else if (i == 12
					&& editedProfile.genre != null
					&& editedProfile.genre
							.equals("中国")) {
				secondaryList.dragging = true;
			}
		}
		// Runs for every drop-down field, including the single-column ones, because the lists'
		// rectangles depend on where the field box currently is.
		layoutOptions(i);
	}

	/**
	 * Repaints a single field without touching the rest of the panel. It locks only the field's
	 * rectangle, draws with clearFirst so the previous text is covered in white, and posts the
	 * canvas only when the lock succeeded. Drawing errors are swallowed so the post still happens.
	 */
	private void redrawField(int field, boolean immediate) {
		Canvas c = null;
		boolean locked = false;
		try {
			if (TT365.surfaceView == null)
				return;
			// The dirty rectangle comes from fieldBoxes, so it reflects the position set by the
			// most recent draw.
			c = TT365.surfaceView.holder.lockCanvas(new Rect(fieldBoxes[field].left,
					fieldBoxes[field].top, fieldBoxes[field].left + fieldBoxes[field].width,
					fieldBoxes[field].top + fieldBoxes[field].height));
			if (c != null) {
				locked = true;
				try {
					drawField(c, field, true);
				} catch (Throwable ex) {
				}
			}
		} catch (Throwable ex) {
			locked = false;
		}
		// Posting is skipped whenever lockCanvas threw or returned null; unlocking a canvas that
		// was never locked would throw.
		if (locked) {
			try {
				TT365.surfaceView.holder.unlockCanvasAndPost(c);
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Draws one field's value and, while editing, its frame, plus an arrow for drop-downs. A null
	 * value draws nothing at all. The marital, blood-type, education and industry values index
	 * their label arrays directly, so they must already be in range, which draw ensures by
	 * clamping them first.
	 */
	private void drawField(Canvas canvas, int fieldIndex, boolean clearFirst) {
		// Centres one text line vertically in the box. With the box height lineHeight + 10 that
		// draw uses, the baseline lands at top + 5 + ascent.
		int baselineY = fieldBoxes[fieldIndex].top
				+ (fieldBoxes[fieldIndex].height - ChatLayout.lineHeight) / 2
				+ ChatLayout.ascent;
		boolean isTextField = false;
		String displayText = null;

		if (fieldIndex == 0) {
			isTextField = false;
			if (editedProfile.hidden == 2)
				displayText = "女";
			else if (editedProfile.hidden == 1)
				displayText = "男";
			else
				displayText = "保密";
		} else if (fieldIndex == 1) {
			isTextField = false;
			displayText = maritalOptions[editedProfile.version];
		} else if (fieldIndex == 2) {
			isTextField = false;
			// Assembled from year, month and day, with 0 in any part shown as the undisclosed
			// label; for example, count 1990, flagA 0 and flagB 15 give "1990年保密月15日".
			String s = editedProfile.count == 0 ? "保密" : "" + (int) editedProfile.count;
			s += "年";
			s = editedProfile.flagA == 0 ? s + "保密" : s + editedProfile.flagA;
			s += "月";
			s = editedProfile.flagB == 0 ? s + "保密" : s + editedProfile.flagB;
			displayText = s + "日";
		} else if (fieldIndex == 3) {
			isTextField = false;
			displayText = bloodOptions[editedProfile.mode];
		} else if (fieldIndex == 4) {
			isTextField = false;
			// Coded values: 0 undisclosed, -1 below 155 cm, Short.MAX_VALUE 200 cm or more,
			// anything else the height in cm. The weight field uses the same scheme with 40 and
			// 100 kg.
			if (editedProfile.rank == 0)
				displayText = "保密";
			else if (editedProfile.rank == -1)
				displayText = "155cm以下";
			else if (editedProfile.rank == Short.MAX_VALUE)
				displayText = "200cm以上";
			else
				displayText = editedProfile.rank + "cm";
		} else if (fieldIndex == 5) {
			isTextField = false;
			if (editedProfile.score == 0)
				displayText = "保密";
			else if (editedProfile.score == -1)
				displayText = "40kg以下";
			else if (editedProfile.score == Short.MAX_VALUE)
				displayText = "100kg以上";
			else
				displayText = editedProfile.score + "kg";
		} else if (fieldIndex == 7) {
			isTextField = false;
			displayText = educationOptions[editedProfile.levelA];
		} else if (fieldIndex == 8) {
			isTextField = false;
			displayText = industryOptions[editedProfile.levelB];
		} else if (fieldIndex == 11) {
			isTextField = false;
			displayText = editedProfile.title;
			// The country string "中国" is followed by two spaces and the city name.
			if (displayText != null && displayText.equals("中国")) {
				if (TT365.cityCodes != null) {
					try {
						// Also stores the city name for index top back into
						// editedProfile.subtitle, so the Submit payload carries the name shown. If
						// the lookup fails, the previous name is kept.
						editedProfile.subtitle = (String) TT365.cityCodes
								.get(editedProfile.top);
					} catch (Throwable ex) {
					}
				}
				displayText = displayText + "  " + editedProfile.subtitle;
			}
		} else if (fieldIndex == 12) {
			isTextField = false;
			displayText = editedProfile.genre;
			if (displayText != null && displayText.equals("中国")) {
				if (TT365.cityCodes != null) {
					try {
						editedProfile.language = (String) TT365.cityCodes
								.get(editedProfile.height);
					} catch (Throwable ex) {
					}
				}
				displayText = displayText + "  " + editedProfile.language;
			}
		} else if (fieldIndex == 6) {
			isTextField = true;
			displayText = editedProfile.tags;
		} else if (fieldIndex == 9) {
			isTextField = true;
			displayText = editedProfile.keywords;
		} else if (fieldIndex == 10) {
			isTextField = true;
			displayText = editedProfile.path;
		} else if (fieldIndex == 13) {
			isTextField = true;
			displayText = editedProfile.extraA;
		} else if (fieldIndex == 14) {
			isTextField = true;
			displayText = editedProfile.extraB;
		} else if (fieldIndex == 15) {
			isTextField = true;
			displayText = editedProfile.extraC;
		} else if (fieldIndex == 16) {
			isTextField = true;
			displayText = editedProfile.extraD;
		} else if (fieldIndex == 17) {
			isTextField = true;
			displayText = editedProfile.extraE;
		} else if (fieldIndex == 18) {
			isTextField = true;
			displayText = editedProfile.extraF;
		} else if (fieldIndex == 19) {
			isTextField = true;
			displayText = editedProfile.extraG;
		} else {
			isTextField = true;
			displayText = null;
		}

		if (displayText == null)
			return;

		Paint paint = ChatLayout.getSizePaint();
		// Partial repaints pass true, because redrawField's locked region still shows the old
		// text; draw passes false because it has already filled the whole panel white.
		if (clearFirst) {
			paint.setARGB(255, 0xff, 0xff, 0xff);
			canvas.drawRect(fieldBoxes[fieldIndex].left, fieldBoxes[fieldIndex].top,
					fieldBoxes[fieldIndex].left + fieldBoxes[fieldIndex].width, fieldBoxes[fieldIndex].top
							+ fieldBoxes[fieldIndex].height, paint);
		}
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText(displayText, fieldBoxes[fieldIndex].left + 3, baselineY,
				paint);

		if (!editing) {
			return;
		}

		// Draw field border
		paint.setStyle(Paint.Style.STROKE);
		// Red marks the field under the finger; the other fields get a dark green frame.
		if (pressedField == fieldIndex)
			paint.setARGB(255, 0xff, 0, 0);
		else
			paint.setARGB(255, 0, 0x40, 0);

		// Text fields are framed across their full width. A drop-down frame stops arrowWidth + 10
		// px short, so the arrow sits outside it.
		if (isTextField) {
			canvas.drawRect(fieldBoxes[fieldIndex].left, fieldBoxes[fieldIndex].top,
					fieldBoxes[fieldIndex].left + fieldBoxes[fieldIndex].width, fieldBoxes[fieldIndex].top
							+ fieldBoxes[fieldIndex].height, paint);
		} else {
			// Exclude arrow area for dropdown fields
			canvas.drawRect(fieldBoxes[fieldIndex].left, fieldBoxes[fieldIndex].top,
					fieldBoxes[fieldIndex].left + fieldBoxes[fieldIndex].width - (arrowWidth + 10),
					fieldBoxes[fieldIndex].top + fieldBoxes[fieldIndex].height, paint);
		}
		// The paint comes from ChatLayout and is shared, so it has to go back to FILL, or later
		// fills would draw only outlines.
		paint.setStyle(Paint.Style.FILL);

		// Draw dropdown arrow for non-text fields
		if (!isTextField) {
			TT365 app = TT365.instance;
			// The arrow begins 10 px into the reserved strip on the right, and arrowCenterX is its
			// horizontal centre.
			int arrowLeft = fieldBoxes[fieldIndex].left + fieldBoxes[fieldIndex].width
					- (arrowWidth + 10) + 10;
			int arrowCenterX = arrowWidth / 2 + arrowLeft;
			int boxTop = fieldBoxes[fieldIndex].top;
			TT365.drawArrow(canvas, arrowCenterX,
					(fieldBoxes[fieldIndex].height - arrowHeight) / 2 + boxTop, arrowWidth,
					arrowHeight, pressedField == fieldIndex, 1);
		}
	}

	/**
	 * Sizes and places the open lists of drop-down field `field` next to its box. They open below
	 * it, or above it when there is more room above. Lists that do not fit are shortened; they are
	 * never moved over the header. The birth date gets three columns side by side, and fields 11
	 * and 12 a country column plus a city column.
	 */
	private void layoutOptions(int field) {
		int left = fieldBoxes[field].left;
		int belowTop = fieldBoxes[field].top + fieldBoxes[field].height + 1;
		// Each option row is two line heights tall, and a list's natural height is rows *
		// rowHeight + 5.
		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		primaryList.setRowHeight(rowHeight);
		primaryList.transport = 0;
		primaryList.enabled = true;
		int listHeight = primaryList.labels.length * rowHeight + 5;
		// Starts from the field width minus the arrow strip, divided by 3 for the date and by 2
		// for location. It then grows to the widest label plus two line heights.
		int listWidth = fieldBoxes[field].width - 10 - arrowWidth;
		if (field == 2)
			listWidth /= 3;
		else if (field == 11 || field == 12)
			listWidth /= 2;
		Paint p = ChatLayout.getPaintBelow1();
		for (int k = 0; k < primaryList.labels.length; k++) {
			int textWidth = ChatLayout.lineHeight * 2 + (int) p
					.measureText(primaryList.labels[k]);
			if (listWidth < textWidth)
				listWidth = textWidth;
		}

		// maxWidth is the room from the field's left edge to 8 px short of the panel's right edge.
		// Date columns are capped at about half of it and the country column at three quarters, so
		// the second and third columns still fit.
		int maxWidth = bounds.left + bounds.width - 8 - fieldBoxes[field].left;
		if (listWidth > maxWidth)
			listWidth = maxWidth;
		if (field == 2) {
			if (listWidth > maxWidth / 2 - 2)
				listWidth = maxWidth / 2 - 2;
		} else if ((field == 11 || field == 12) && listWidth > maxWidth * 3 / 4) {
			listWidth = maxWidth * 3 / 4;
		}
		// spaceAbove also subtracts the header, so a list opened upward always ends below the
		// header and the buttons.
		int spaceBelow = bounds.top + bounds.height - 1 - belowTop;
		int spaceAbove = fieldBoxes[field].top - 1 - bounds.top - headerHeight - 1;
		// Ties open downward.
		if (spaceBelow >= spaceAbove) {
			int height = listHeight > spaceBelow ? spaceBelow : listHeight;
			primaryList.setBounds(left, belowTop, listWidth, height);
			if (field == 2) {
				// Month and day columns follow the year column with 1 px gaps. They start a
				// quarter of maxWidth wide and grow to their widest label.
				int monthLeft = left + (listWidth + 1);
				int subWidth = maxWidth / 4;
				for (int k = 0; k < secondaryList.labels.length; k++) {
					int textWidth = ChatLayout.lineHeight * 2 + (int) p
							.measureText(secondaryList.labels[k]);
					if (subWidth < textWidth)
						subWidth = textWidth;
				}
				// If the three columns would overflow, the month and day columns share what
				// remains. For example, with maxWidth 400 and a 198 px year column, 198 + 3 + 200
				// is 401 > 400, so each becomes (400 - 3 - 198) / 2 = 99.
				if (listWidth + 3 + subWidth * 2 > maxWidth)
					subWidth = (maxWidth - 3 - listWidth) / 2;
				int monthFull = secondaryList.labels.length * rowHeight + 5;
				int monthHeight = monthFull > spaceBelow ? spaceBelow : monthFull;
				secondaryList.setRowHeight(rowHeight);
				secondaryList.transport = 0;
				secondaryList.enabled = true;
				secondaryList.setBounds(monthLeft, belowTop, subWidth, monthHeight);
				int dayLeft = monthLeft + (subWidth + 1);
				int dayFull = dayList.labels.length * rowHeight + 5;
				int dayHeight = dayFull <= spaceBelow ? dayFull : spaceBelow;
				dayList.setRowHeight(rowHeight);
				dayList.transport = 0;
				dayList.enabled = true;
				dayList.setBounds(dayLeft, belowTop, subWidth, dayHeight);
				return;
			}
			if (field == 11 || field == 12) {
				int cityLeft = left + listWidth;
				int cityHeight = secondaryList.labels.length * rowHeight + 5;
				// spaceBelow is reused as the city list's height: the full list height when it
				// fits, otherwise all of the space below.
				if (cityHeight <= spaceBelow)
					spaceBelow = cityHeight;
				// The city column is at least two line heights plus 30 px wide, grows to its
				// widest label, and is capped at half of maxWidth.
				int cityWidth = ChatLayout.lineHeight * 2 + 30;
				for (int k = 0; k < secondaryList.labels.length; k++) {
					int textWidth = ChatLayout.lineHeight * 2 + (int) p
							.measureText(secondaryList.labels[k]);
					if (cityWidth < textWidth)
						cityWidth = textWidth;
				}
				if (cityWidth > maxWidth / 2)
					cityWidth = maxWidth / 2;
				// When the column would cross 8 px short of the panel's right edge, it is shifted
				// left so its right side sits on that line, overlapping the country column.
				int cityX = cityLeft + cityWidth > bounds.left + bounds.width - 8
						? bounds.left + bounds.width - 8 - cityWidth : cityLeft;
				secondaryList.setRowHeight(rowHeight);
				secondaryList.transport = 0;
				secondaryList.enabled = true;
				secondaryList.setBounds(cityX, belowTop, cityWidth, spaceBelow);
				return;
			}
		} else {
			// When the lists open upward, each one ends 1 px above the field's top edge, and its
			// height is capped by the space above.
			if (listHeight > spaceAbove)
				listHeight = spaceAbove;
			primaryList.setBounds(left, fieldBoxes[field].top - 1 - listHeight, listWidth, listHeight);
			if (field == 2) {
				int monthLeft = left + (listWidth + 1);
				int subWidth = maxWidth / 4;
				for (int k = 0; k < secondaryList.labels.length; k++) {
					int textWidth = ChatLayout.lineHeight * 2 + (int) p
							.measureText(secondaryList.labels[k]);
					if (subWidth < textWidth)
						subWidth = textWidth;
				}
				if (listWidth + 3 + subWidth * 2 > maxWidth)
					subWidth = (maxWidth - 3 - listWidth) / 2;
				int monthHeight = secondaryList.labels.length * rowHeight + 5;
				if (monthHeight > spaceAbove)
					monthHeight = spaceAbove;
				secondaryList.setRowHeight(rowHeight);
				secondaryList.transport = 0;
				secondaryList.enabled = true;
				secondaryList.setBounds(monthLeft, fieldBoxes[field].top - 1 - monthHeight, subWidth, monthHeight);
				int dayLeft = monthLeft + (subWidth + 1);
				int dayHeight = dayList.labels.length * rowHeight + 5;
				// spaceAbove is reused as the day column's height, just as spaceBelow is reused in
				// the branch that opens downward.
				if (dayHeight <= spaceAbove)
					spaceAbove = dayHeight;
				dayList.setRowHeight(rowHeight);
				dayList.transport = 0;
				dayList.enabled = true;
				dayList.setBounds(dayLeft, fieldBoxes[field].top - 1 - spaceAbove, subWidth, spaceAbove);
				return;
			}
			if (field == 11 || field == 12) {
				int cityLeft = left + listWidth;
				int cityHeight = secondaryList.labels.length * rowHeight + 5;
				if (cityHeight <= spaceAbove)
					spaceAbove = cityHeight;
				int cityWidth = ChatLayout.lineHeight * 2 + 30;
				for (int k = 0; k < secondaryList.labels.length; k++) {
					int textWidth = ChatLayout.lineHeight * 2 + (int) p
							.measureText(secondaryList.labels[k]);
					if (cityWidth < textWidth)
						cityWidth = textWidth;
				}
				if (cityWidth > maxWidth / 2)
					cityWidth = maxWidth / 2;
				int cityX = cityLeft + cityWidth > bounds.left + bounds.width - 8
						? bounds.left + bounds.width - 8 - cityWidth : cityLeft;
				secondaryList.setRowHeight(rowHeight);
				secondaryList.transport = 0;
				secondaryList.enabled = true;
				secondaryList.setBounds(cityX, fieldBoxes[field].top - 1 - spaceAbove, cityWidth, spaceAbove);
				return;
			}
		}
	}

	/**
	 * Submit is enabled when editedProfile differs from profile according to SaveData.isDifferent,
	 * or when only the gender differs from the session history's status; otherwise it is disabled.
	 * It does nothing when there is no Submit button.
	 */
	private void updateSaveEnabled() {
		try {
			boolean enable = true;
			if (submitButton != null) {
				boolean isChanged = SaveData.isDifferent(profile, editedProfile);
				// Because of precedence, the condition reads (changed or gender unchanged) ?
				// changed : true: a changed profile gives true, and an unchanged one gives true
				// only when the gender differs.
				if (isChanged || editedProfile.hidden == session.history.status ? isChanged : enable)
					submitButton.enabled = true;
				else
					submitButton.enabled = false;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Cancels any pending PollTask and nulls both references, so that setRecordCount can schedule
	 * a new one.
	 */
	private void cancelTimer() {
		try {
			if (timer != null)
				timer.cancel();
		} catch (Throwable ex) {
		}
		refreshTask = null;
		timer = null;
	}

	/**
	 * Repaints the whole panel through a canvas locked to bounds. It does nothing when there is no
	 * surface view or its frameCounter is below both maxFrames and minFrames. Before stage 3 it
	 * calls isReady2() instead of drawing. Failures are swallowed so a touch handler that calls
	 * this never throws.
	 */
	final void paintPanel() {
		try {
			if (TT365.surfaceView == null || (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames))
				return;
			// Painting is deferred until the surface view has passed stage 3.
			if (TT365.surfaceView.stage < 3) {
				TT365.surfaceView.isReady2();
				return;
			}
			Canvas c = null;
			boolean ready = false;
			try {
				c = TT365.surfaceView.holder
						.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left
								+ bounds.width, bounds.top + bounds.height));
				if (c != null) {
					ready = true;
					draw(c);
				}
			} catch (Throwable ex) {
			}
			if (ready) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(c);
				} catch (Throwable ex) {
				}
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Rebuilds the day column for the year and month rows now chosen, which are read from their
	 * lists' hoverRow. It does nothing while committing, outside the owner's edit mode, or while
	 * either chosen row is 0, the undisclosed row.
	 */
	private void updateDayOptions() {
		if (committing || !isOwnProfile || !editing || primaryList == null
				|| secondaryList == null || dayList == null)
			return;

		int yearIndex = primaryList.hoverRow;
		int monthIndex = secondaryList.hoverRow;
		// Row 0 leaves the day column as it is, because an undisclosed year or month has no length
		// to apply.
		if (yearIndex == 0 || monthIndex == 0)
			return;

		// Year row r stands for year 1919 + r; for example, row 81 gives yearValue 2001 and year
		// 2000.
		int yearValue = yearIndex + 1920;
		int year = yearValue - 1;
		int dayCount;
		if (monthIndex != 1 && monthIndex != 3 && monthIndex != 5 && monthIndex != 7
				&& monthIndex != 8 && monthIndex != 10 && monthIndex != 12) {
			dayCount = 30;
		} else {
			dayCount = 31;
		}
		if (monthIndex == 4 || monthIndex == 6 || monthIndex == 9 || monthIndex == 11) {
			dayCount = 30;
		}
		if (monthIndex == 2) {
			// Gregorian leap rule: 2000 is divisible by 400, so February gets 29 days and the new
			// day column has 30 entries including the undisclosed row.
			if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
				dayCount = 29;
			} else {
				dayCount = 28;
			}
		}
		// Entry 0 keeps the undisclosed label, so the row number still equals the day stored in
		// flagB.
		String[] days = new String[dayCount + 1];
		days[0] = "保密";
		for (int day = 1; day <= dayCount; day++) {
			days[day] = day + "日";
		}
		dayList.labels = days;
	}

	/**
	 * Sets TT365.backPressed, pauses mainView if it is playing, then closes any open keyboard
	 * input. Returns true only when a keyboard input was open and its text has been saved.
	 */
	private boolean handleBackPressed() {
		TT365.backPressed = true;
		if (TT365.mainView.playing) {
			TT365.mainView.pause2();
		}
		return finishTextInput();
	}

	/**
	 * When keyboard input is active, its text is saved into editedProfile, the keyboard callback
	 * is cleared, the input-end event is posted with "N" and editingField goes back to -1. Returns
	 * whether any of that happened.
	 */
	private boolean finishTextInput() {
		if (TT365.activeInputs > 0) {
			saveTextInput();
			TT365.keyboardCallback = null;
			TT365.mainView.postEvent("TT_InputE", "N");
			editingField = -1;
			return true;
		}
		return false;
	}

	/**
	 * Leaves at once unless the owner is editing with Submit enabled, which is exactly when there
	 * are unsubmitted changes. Otherwise it sets TT365.askDialogId to DialogType.askSave and logs
	 * "TT_AskDia" instead of closing.
	 */
	private void askSaveChanges() {
		if (!isOwnProfile || !editing || !submitButton.enabled) {
			exitEditor();
		} else {
			TT365.askDialogId = DialogType.askSave;
			TT365.mainView.log("TT_AskDia");
		}
	}

	@Override
	public final void layoutTopBox() {
	}

	/**
	 * Handles a press at (x, y). An open list under the point gets the press; otherwise every open
	 * list is closed. When nothing was open, the press goes to the close, edit or submit button,
	 * or to a field box, and it may begin a scroll gesture.
	 */
	@Override
	public final void setSize(int x, int y) {
		touched = true;
		touchTracking = false;
		dragging = false;
		// Lists are tested in the reverse of the order draw paints them, so the one on top
		// receives the press when they overlap.
		if (extraList != null && extraList.dragging && extraList.contains(x, y)) {
			extraList.onTouchDown(x, y);
		} else if (dayList != null && dayList.dragging && dayList.contains(x, y)) {
			dayList.onTouchDown(x, y);
		} else if (secondaryList != null && secondaryList.dragging && secondaryList.contains(x, y)) {
			secondaryList.onTouchDown(x, y);
		} else if (primaryList != null && primaryList.dragging && primaryList.contains(x, y)) {
			primaryList.onTouchDown(x, y);
		} else {
			// A press outside every open list closes them all and records focusedRow -1, so it
			// acts only as a dismiss.
			boolean closed = false;
			if (primaryList != null && primaryList.dragging) {
				primaryList.focusedRow = -1;
				primaryList.dragging = false;
				closed = true;
			}
			if (secondaryList != null && secondaryList.dragging) {
				secondaryList.focusedRow = -1;
				secondaryList.dragging = false;
				closed = true;
			}
			if (dayList != null && dayList.dragging) {
				dayList.focusedRow = -1;
				dayList.dragging = false;
				closed = true;
			}
			if (extraList != null && extraList.dragging) {
				extraList.focusedRow = -1;
				extraList.dragging = false;
				closed = true;
			}
			// The following release is marked to be ignored, and the whole panel is repainted to
			// erase the closed lists.
			if (closed) {
				swallowTouchUp = true;
				paintPanel();
			} else {
				// Any open keyboard input is committed first, so typed text is saved before
				// another control reacts.
				if (handleBackPressed())
					paintPanel();
				// Buttons only take on their pressed look here, through their disabled flag;
				// setScroll acts on the release, and only if it happens over the same button.
				if (closeButton.containsPoint(x, y)) {
					closeButton.disabled = true;
					closeButton.drawToSurface();
				} else if (isOwnProfile && !editing && editButton.containsPoint(x, y)) {
					editButton.disabled = true;
					editButton.drawToSurface();
				} else if (isOwnProfile && editing && submitButton.enabled
						&& submitButton.containsPoint(x, y)) {
					submitButton.disabled = true;
					submitButton.drawToSurface();
				} else {
					// Fields can be pressed only while editing. The first box containing the point
					// wins, and the boxes of hidden rows never match.
					pressedField = -1;
					if (editing) {
						for (int i = 0; i < fieldBoxes.length; i++) {
							if (x >= fieldBoxes[i].left && x < fieldBoxes[i].left + fieldBoxes[i].width
									&& y >= fieldBoxes[i].top && y < fieldBoxes[i].top + fieldBoxes[i].height) {
								pressedField = i;
								break;
							}
						}
					}
					if (pressedField != -1)
						redrawField(pressedField, true);
					// The scroller session is started on every press that reaches here. Point
					// tracking starts only when the content is taller than the visible body or is
					// already scrolled.
					scrollCaptured = TT365.scroller.beginSession(this);
					if (scrollOffset < 0
							|| contentHeight > bounds.height - headerHeight) {
						lastTouchX = x;
						lastTouchY = y;
						touchTracking = true;
						TT365.scroller.setAxis(2);
						touchStartTime = System.currentTimeMillis();
						// flags 0 marks the press; moves send 1 and the release sends 2, and index
						// is the elapsed time in milliseconds.
						Layout event = new Layout();
						event.flags = 0;
						event.left = x;
						event.top = y;
						event.index = 0;
						TT365.scroller.addPoint(event);
					}
				}
			}
		}
	}

	/**
	 * Stores the new rectangle. It does not trigger a new layout: the header and button sizes stay
	 * as the first draw computed them.
	 */
	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		if (bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h) {
			bounds.left = x;
			bounds.top = y;
			bounds.width = w;
			bounds.height = h;
		}
	}

	/**
	 * Receives a picked row from one of the option lists and stores it into editedProfile
	 * according to editingField. Depending on the field and how many of its columns have been
	 * picked, the lists are closed or left open. Submit's state is then refreshed, and either the
	 * whole panel or just the field is repainted.
	 */
	@Override
	public final void onItemClick(int selectedIndex, String selectedText,
			Object source) {
		// Picks count only in the owner's edit mode; the lists do not exist for other profiles.
		if (!isOwnProfile || !editing)
			return;

		boolean repaint;
		if (source == primaryList) {
			primaryList.hoverRow = selectedIndex;
			if (editingField == 0) {
				// The row number becomes the gender code directly, matching the order of
				// genderOptions.
				if (selectedIndex == 0) {
					editedProfile.hidden = 0;
				} else if (selectedIndex == 1) {
					editedProfile.hidden = 1;
				} else if (selectedIndex == 2) {
					editedProfile.hidden = 2;
				}
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 1) {
				editedProfile.version = (byte) selectedIndex;
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 2) {
				// Row 0 clears the year, the zodiac and the age together. Any other row sets all
				// three and rebuilds the day column.
				yearChosen = true;
				if (selectedIndex == 0) {
					editedProfile.count = 0;
					editedProfile.summary = "保密";
					editedProfile.size = 0;
				} else {
					// Row r means year r + 1919, matching the labels built in setupOptions; for
					// example, row 62 is 1981.
					editedProfile.count = (short) (selectedIndex + 1920 - 1);
					int year = editedProfile.count - 1968;
					// Adding 480, a multiple of 12, keeps the remainder non-negative for the years
					// before 1968. Row 1 (1920) gives -48 + 480 = 432, so index 0; row 62 (1981)
					// gives 13, so index 1.
					int zodiacIndex = (year < 0 ? year + 480 : year) % 12;
					editedProfile.summary = zodiacNames[zodiacIndex];
					long timeMs = System.currentTimeMillis()
							+ TT365.serverTimeOffset;
					calendar.setTimeInMillis(timeMs);
					// The zone is set after the instant, so the instant is kept and Calendar.YEAR
					// is computed in GMT+8 from the server-corrected clock.
					calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					int currentYear = calendar.get(Calendar.YEAR);
					// Age is the current calendar year minus the birth year, with no adjustment
					// for whether the birthday has passed yet this year.
					editedProfile.size = (short) (currentYear - editedProfile.count);
					updateDayOptions();
				}
				// The three date columns close together only after a year, a month and a day have
				// each been picked since the field was opened.
				if (yearChosen && monthChosen && dayChosen) {
					primaryList.dragging = false;
					secondaryList.dragging = false;
					dayList.dragging = false;
					repaint = true;
				} else {
					// While the date is incomplete the columns stay open; only the field is
					// redrawn, so the lists already on screen are left untouched.
					primaryList.ensureSelectionVisible();
					repaint = false;
				}
			} else if (editingField == 3) {
				editedProfile.mode = (byte) selectedIndex;
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 4) {
				if (selectedIndex == 0) {
					editedProfile.rank = 0;
				} else if (selectedIndex == 1) {
					editedProfile.rank = -1;
				} else {
					// Rows 2 to 46 give 155 to 199 cm. Row 47 works out to 200, which is above 199
					// and is therefore stored as 32767, Short.MAX_VALUE, the code drawField shows
					// as 200 cm or more.
					editedProfile.rank = (short) (selectedIndex + 155 - 2);
					if (editedProfile.rank > 199)
						editedProfile.rank = 32767;
				}
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 5) {
				if (selectedIndex == 0) {
					editedProfile.score = 0;
				} else if (selectedIndex == 1) {
					editedProfile.score = -1;
				} else {
					// Rows 2 to 61 give 40 to 99 kg. Row 62 works out to 100 and is stored as
					// 32767.
					editedProfile.score = (short) (selectedIndex + 40 - 2);
					if (editedProfile.score > 99)
						editedProfile.score = 32767;
				}
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 7) {
				editedProfile.levelA = (byte) selectedIndex;
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 8) {
				editedProfile.levelB = (byte) selectedIndex;
				primaryList.dragging = false;
				repaint = true;
			} else if (editingField == 11) {
				// Country index and country name are both kept: the index goes into the payload's
				// index section, and the name is shown and sent as a string.
				editedProfile.left = (short) selectedIndex;
				editedProfile.title = (String) TT365.countryCodes
						.get(selectedIndex);
				// Row 1 opens the city column, if it is not already open, and keeps both columns
				// showing. Any other row closes both. Picking row 1 again while the city column is
				// open just repaints.
				if (selectedIndex != 1) {
					primaryList.dragging = false;
					if (secondaryList.dragging)
						secondaryList.dragging = false;
					repaint = true;
				} else if (!secondaryList.dragging) {
					secondaryList.dragging = true;
					secondaryList.ensureSelectionVisible();
					repaint = false;
				} else {
					repaint = true;
				}
			} else if (editingField == 12) {
				editedProfile.width = (short) selectedIndex;
				editedProfile.genre = (String) TT365.countryCodes
						.get(selectedIndex);
				if (selectedIndex != 1) {
					primaryList.dragging = false;
					if (secondaryList.dragging)
						secondaryList.dragging = false;
					repaint = true;
				} else if (!secondaryList.dragging) {
					secondaryList.dragging = true;
					secondaryList.ensureSelectionVisible();
					repaint = false;
				} else {
					repaint = true;
				}
			} else {
				repaint = true;
			}
		} else if (source == secondaryList) {
			// The month is stored as is, and the day column is rebuilt at once so its length
			// matches the newly chosen month.
			secondaryList.hoverRow = selectedIndex;
			if (editingField == 2) {
				monthChosen = true;
				editedProfile.flagA = (byte) selectedIndex;
				updateDayOptions();
				if (yearChosen && monthChosen && dayChosen) {
					primaryList.dragging = false;
					secondaryList.dragging = false;
					dayList.dragging = false;
					repaint = true;
				} else {
					secondaryList.ensureSelectionVisible();
					repaint = false;
				}
			} else if (editingField == 11) {
				// A city pick completes the location, so both columns close.
				editedProfile.top = (byte) selectedIndex;
				editedProfile.subtitle = (String) TT365.cityCodes
						.get(selectedIndex);
				primaryList.dragging = false;
				secondaryList.dragging = false;
				repaint = true;
			} else if (editingField == 12) {
				editedProfile.height = (byte) selectedIndex;
				editedProfile.language = (String) TT365.cityCodes
						.get(selectedIndex);
				primaryList.dragging = false;
				secondaryList.dragging = false;
				repaint = true;
			} else {
				repaint = true;
			}
		} else if (source == dayList) {
			dayList.hoverRow = selectedIndex;
			if (editingField == 2) {
				dayChosen = true;
				// The day is stored as the row number, where 0 means undisclosed.
				editedProfile.flagB = (byte) selectedIndex;
				if (yearChosen && monthChosen && dayChosen) {
					primaryList.dragging = false;
					secondaryList.dragging = false;
					dayList.dragging = false;
					repaint = true;
				} else {
					dayList.ensureSelectionVisible();
					repaint = false;
				}
			} else {
				repaint = true;
			}
		} else {
			repaint = true;
		}

		// Runs after every pick, so Submit turns on as soon as the copy differs from the stored
		// profile.
		updateSaveEnabled();

		// Once the lists have closed, the full repaint erases them. While they stay open, only the
		// field's rectangle is refreshed.
		if (repaint) {
			paintPanel();
		} else {
			redrawField(editingField, true);
		}
	}

	/**
	 * Fills in the session id only while it is still 0; an id that is already known is never
	 * replaced.
	 */
	public final void setUserId(long userId) {
		if (session != null && session.id == 0L) {
			session.id = userId;
		}
	}

	/**
	 * Paints the whole panel: the background, the header with the avatar, each row that falls in
	 * view, the scroll bar and then the buttons and any open lists. It also places every field's
	 * hit box. Exceptions are caught and logged, so a faulty row stops the rest of that frame.
	 */
	@Override
	public final void draw(Canvas canvas) {
		if (destroyed)
			return;
		try {
			// A pending refresh is dropped at the start of every draw; the end of the draw
			// schedules a new one if the avatar is still animating.
			cancelTimer();
			// Every pooled region starts the frame inactive, and only the avatar's region is
			// switched back on below.
			if (imageRegions != null) {
				int i = 0;
				try {
					for (; i < imageRegions.size; i++) {
						Piece region = ViewPool.get(imageRegions, i);
						if (region != null) {
							region.active = false;
						}
					}
				} catch (Throwable ex) {
				}
			}
			imageRegionCount = 0;
			Paint paint = ChatLayout.getSizePaint();
			// Runs only on the first draw, because needsLayout is never set again.
			if (needsLayout) {
				needsLayout = false;
				lineSpacing = ChatLayout.lineHeight;
				// Uses the height cap explained at headerHeight; the lower bound keeps a very
				// short panel from getting a header shorter than two lines.
				headerHeight = bounds.height / 4;
				if (headerHeight > ChatLayout.lineHeight / 2 + 150) {
					headerHeight = ChatLayout.lineHeight / 2 + 150;
				}
				if (headerHeight < ChatLayout.lineHeight * 2) {
					headerHeight = ChatLayout.lineHeight * 2;
				}
				// Buttons are three line heights wide and one and a half tall, centred vertically
				// in the header. With lineHeight 30 that is 90 by 45.
				int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
				int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int buttonTop = (headerHeight - buttonHeight) / 2;
				closeButton.setBounds(bounds.left + bounds.width - ChatLayout.lineHeight / 2 - buttonWidth,
						bounds.top + buttonTop, buttonWidth, buttonHeight);
				if (isOwnProfile) {
					// Edit and Submit share one position, a button width plus one line height to
					// the left of Close.
					editButton.setBounds(bounds.left + bounds.width - ChatLayout.lineHeight / 2 - buttonWidth
							- ChatLayout.lineHeight - buttonWidth, bounds.top + buttonTop, buttonWidth, buttonHeight);
					submitButton.setBounds(bounds.left + bounds.width - ChatLayout.lineHeight / 2 - buttonWidth
							- ChatLayout.lineHeight - buttonWidth, buttonTop + bounds.top, buttonWidth, buttonHeight);
				}
				// Fixed at 25 row pitches, no matter which optional rows end up shown.
				contentHeight = lineSpacing + (ChatLayout.lineHeight + lineSpacing) * 25 + lineSpacing;
				arrowWidth = ChatLayout.lineHeight * 5 / 9;
				arrowHeight = arrowWidth * 2 / 3;
			}
			// REPLACE widens the clip back to the whole screen. The canvas came from a lockCanvas
			// call with a partial rectangle, and the header and body must paint regardless.
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			paint.setARGB(255, 255, 255, 255);
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
			paint.setARGB(255, 164, 192, 192);
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + headerHeight, paint);
			ArgbColor color = new ArgbColor(ArgbColor.PALETTE_21, true);
			paint.setColor(color.getArgb());
			canvas.drawLine(bounds.left, bounds.top + headerHeight - 1, bounds.left + bounds.width,
					bounds.top + headerHeight - 1, paint);
			// The avatar square sits a quarter line from the left edge and is centred vertically
			// in the header.
			int avatarX = bounds.left + ChatLayout.lineHeight / 4;
			int twoCharWidth = (int) paint.measureText("个性");
			int threeCharWidth = (int) paint.measureText("个性签");
			int labelWidth = (int) paint.measureText("个性签名");
			int valueOffset = (int) paint.measureText("个性签名：");
			// visibleTop is one line above the body's top, so a row that is partly under the
			// header is still drawn; the clip below hides the covered part.
			int visibleTop = bounds.top + headerHeight - ChatLayout.lineHeight;
			int visibleBottom = bounds.top + bounds.height;
			int avatarSize;
			// Below the height cap the avatar is the header height minus half a line, otherwise
			// 150 px. For example, a 100 px header with lineHeight 30 gives an 85 px avatar.
			if (headerHeight < ChatLayout.lineHeight / 2 + 150) {
				avatarSize = headerHeight - ChatLayout.lineHeight / 2;
			} else {
				avatarSize = 150;
			}
			int avatarY = bounds.top + (headerHeight - avatarSize) / 2 - 1;
			FrameCursor holder = avatar;
			BitmapHolder image = null;
			// An empty cursor, or a frame without a drawable, falls back to the default avatar
			// image.
			if (!FrameCursor.isEmpty(holder)) {
				image = holder.currentFrame();
			}
			if (image == null || image.drawable == null) {
				image = TT365.defaultAvatar();
			}
			if (image != null && image.drawable != null) {
				image.drawable.setBounds(avatarX, avatarY, avatarX + avatarSize, avatarY + avatarSize);
				image.drawable.draw(canvas);
				// Animated avatars claim a pooled region carrying the cursor and the avatar
				// rectangle, so the region can be refreshed later without a full redraw.
				if (ChatManager.animateAvatars && FrameCursor.isValid(holder)) {
					int regionIndex = imageRegionCount;
					if (imageRegions == null) {
						imageRegions = new ViewPool();
					}
					Piece region;
					if (regionIndex < imageRegions.size) {
						region = ViewPool.get(imageRegions, regionIndex);
					} else {
						region = new Piece(screenId);
						ViewPool.add(imageRegions, region);
					}
					imageRegionCount++;
					region.clip = bounds;
					region.cursor = holder;
					region.setBounds(avatarX, avatarY, avatarSize, avatarSize);
					region.active = true;
				}
			}
			int textX = bounds.left + 5;
			// Row baselines start one lineSpacing below the header and move with scrollOffset.
			// Each row then advances by lineHeight + lineSpacing, whether it was drawn or not.
			int rowY = scrollOffset + bounds.top + headerHeight + lineSpacing;
			// Rows are clipped to the body, so anything scrolled up under the header stays hidden.
			canvas.clipRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width,
					bounds.top + bounds.height, Region.Op.INTERSECT);
			// Each row is drawn only when its top lies between visibleTop and the panel bottom.
			if (rowY >= visibleTop && rowY < visibleBottom) {
				String userName = session.name;
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "用户名", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				canvas.drawText(userName, textX + valueOffset, baseline, paint);
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			// The display-name row and its spacing appear only when an alias is set, which pushes
			// every later row down by one pitch.
			String displayName = session.alias;
			if (displayName != null && !displayName.equals("")) {
				if (rowY >= visibleTop && rowY < visibleBottom) {
					int baseline = rowY + ChatLayout.ascent;
					paint.setARGB(255, 0, 0, 0);
					TT365.drawJustifiedText(canvas, paint, "显示名", textX, baseline, labelWidth);
					canvas.drawText("：", textX + labelWidth, baseline, paint);
					canvas.drawText(displayName, textX + valueOffset, baseline, paint);
				}
				rowY += ChatLayout.lineHeight + lineSpacing;
			}
			if (rowY >= visibleTop && rowY < visibleBottom) {
				String signature = session.signature;
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "个性签名", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				canvas.drawText(signature, textX + valueOffset, baseline, paint);
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				// For example, 12345 is shown as "12.34", and 5 as "0.00".
				int distance = session.history.lastId;
				// distance is kept in meters, shown as kilometers with two decimals
				String text = distance >= 0
						? (distance / 1000) + "." + (distance % 1000 / 100) + (distance % 100 / 10)
						: "--km";
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "距离", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				canvas.drawText(text, textX + valueOffset, baseline, paint);
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "性别", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				// The box starts 3 px left of the value text and 5 px above the row, and is
				// lineHeight + 10 tall, so drawField's centring puts the value on the row
				// baseline.
				HitBox.setBounds(fieldBoxes[0], textX + valueOffset - 3, rowY - 5, twoCharWidth + 15,
						ChatLayout.lineHeight + 10);
				fieldBoxes[0].width += arrowWidth + 10;
				drawField(canvas, 0, false);
			} else {
				// Hidden rows get impossible boxes, so presses and partial redraws cannot match a
				// position that is no longer on screen.
				fieldBoxes[0].left = -100;
				fieldBoxes[0].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				// Out-of-range stored values are corrected in the copy before drawField uses them
				// as array indexes; the corrected value can also make Submit become enabled.
				if (editedProfile.version < 0) {
					editedProfile.version = 0;
				}
				if (editedProfile.version > maritalOptions.length - 1) {
					editedProfile.version = (byte) (maritalOptions.length - 1);
				}
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "婚姻状况", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[1], textX + valueOffset - 3, rowY - 5, twoCharWidth + 15,
						ChatLayout.lineHeight + 10);
				fieldBoxes[1].width += arrowWidth + 10;
				drawField(canvas, 1, false);
			} else {
				fieldBoxes[1].left = -100;
				fieldBoxes[1].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "出身日期", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				// Wide enough for three two-character parts plus a three-character part, with the
				// arrow strip added afterwards.
				HitBox.setBounds(fieldBoxes[2], textX + valueOffset - 3, rowY - 5,
						twoCharWidth * 3 + threeCharWidth + 15, ChatLayout.lineHeight + 10);
				fieldBoxes[2].width += arrowWidth + 10;
				drawField(canvas, 2, false);
			} else {
				fieldBoxes[2].left = -100;
				fieldBoxes[2].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				// Age is derived when the year is picked and cannot be edited itself. A value of 0
				// or less shows as undisclosed.
				String text = editedProfile.size > 0 ? editedProfile.size + "岁" : "保密";
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "年龄", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				color = new ArgbColor(ArgbColor.PALETTE_0, true);
				paint.setColor(color.getArgb());
				canvas.drawText(text, textX + valueOffset, baseline, paint);
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				if (editedProfile.mode < 0) {
					editedProfile.mode = 0;
				}
				if (editedProfile.mode > bloodOptions.length - 1) {
					editedProfile.mode = (byte) (bloodOptions.length - 1);
				}
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "血型", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[3], textX + valueOffset - 3, rowY - 5, twoCharWidth + 15,
						ChatLayout.lineHeight + 10);
				fieldBoxes[3].width += arrowWidth + 10;
				drawField(canvas, 3, false);
			} else {
				fieldBoxes[3].left = -100;
				fieldBoxes[3].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				// The zodiac comes from the birth-year pick; null or empty shows as undisclosed.
				String zodiac = editedProfile.summary;
				String text = zodiac != null && !zodiac.equals("") ? zodiac : "保密";
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "生肖", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				paint.setColor(color.getArgb());
				canvas.drawText(text, textX + valueOffset, baseline, paint);
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "身高", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				// The height and weight boxes are sized from the measured label width plus 15 px,
				// then widened for the arrow.
				HitBox.setBounds(fieldBoxes[4], textX + valueOffset - 3, rowY - 5, valueOffset + 15,
						ChatLayout.lineHeight + 10);
				fieldBoxes[4].width += arrowWidth + 10;
				drawField(canvas, 4, false);
			} else {
				fieldBoxes[4].left = -100;
				fieldBoxes[4].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "体重", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[5], textX + valueOffset - 3, rowY - 5, valueOffset + 15,
						ChatLayout.lineHeight + 10);
				fieldBoxes[5].width += arrowWidth + 10;
				drawField(canvas, 5, false);
			} else {
				fieldBoxes[5].left = -100;
				fieldBoxes[5].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "学校", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				// Wide text boxes run from the value column to 10 px short of the panel's right
				// edge.
				HitBox.setBounds(fieldBoxes[6], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 6, false);
			} else {
				fieldBoxes[6].left = -100;
				fieldBoxes[6].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				if (editedProfile.levelA < 0) {
					editedProfile.levelA = 0;
				}
				if (editedProfile.levelA > educationOptions.length - 1) {
					editedProfile.levelA = (byte) (educationOptions.length - 1);
				}
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "学历", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[7], textX + valueOffset - 3, rowY - 5, valueOffset + 15,
						ChatLayout.lineHeight + 10);
				fieldBoxes[7].width += arrowWidth + 10;
				drawField(canvas, 7, false);
			} else {
				fieldBoxes[7].left = -100;
				fieldBoxes[7].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				if (editedProfile.levelB < 0) {
					editedProfile.levelB = 0;
				}
				if (editedProfile.levelB > industryOptions.length - 1) {
					editedProfile.levelB = (byte) (industryOptions.length - 1);
				}
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "行业", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				// The arrow strip is subtracted here and added back two lines down, so the box
				// ends up reaching 10 px short of the right edge, like the wide text fields.
				HitBox.setBounds(fieldBoxes[8], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - arrowWidth - 10 - textX - valueOffset + 3,
						ChatLayout.lineHeight + 10);
				fieldBoxes[8].width += arrowWidth + 10;
				drawField(canvas, 8, false);
			} else {
				fieldBoxes[8].left = -100;
				fieldBoxes[8].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "职位", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[9], textX + valueOffset - 3, rowY - 5,
						twoCharWidth + threeCharWidth + 15, ChatLayout.lineHeight + 10);
				drawField(canvas, 9, false);
			} else {
				fieldBoxes[9].left = -100;
				fieldBoxes[9].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "公司", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[10], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 10, false);
			} else {
				fieldBoxes[10].left = -100;
				fieldBoxes[10].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				// The country name is looked up again from its stored index on every draw; if the
				// lookup fails, the previous name stays.
				if (TT365.countryCodes != null) {
					try {
						editedProfile.title = (String) TT365.countryCodes.get(editedProfile.left);
					} catch (Throwable ex) {
					}
				}
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "所在地", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[11], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - arrowWidth - 10 - textX - valueOffset + 3,
						ChatLayout.lineHeight + 10);
				fieldBoxes[11].width += arrowWidth + 10;
				drawField(canvas, 11, false);
			} else {
				fieldBoxes[11].left = -100;
				fieldBoxes[11].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				if (TT365.countryCodes != null) {
					try {
						editedProfile.genre = (String) TT365.countryCodes.get(editedProfile.width);
					} catch (Throwable ex) {
					}
				}
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "祖籍", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[12], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - arrowWidth - 10 - textX - valueOffset + 3,
						ChatLayout.lineHeight + 10);
				fieldBoxes[12].width += arrowWidth + 10;
				drawField(canvas, 12, false);
			} else {
				fieldBoxes[12].left = -100;
				fieldBoxes[12].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "兴趣爱好", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[13], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 13, false);
			} else {
				fieldBoxes[13].left = -100;
				fieldBoxes[13].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "常去地方", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[14], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 14, false);
			} else {
				fieldBoxes[14].left = -100;
				fieldBoxes[14].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "个人说明", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[15], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 15, false);
			} else {
				fieldBoxes[15].left = -100;
				fieldBoxes[15].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "电话", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[16], textX + valueOffset - 3, rowY - 5,
						twoCharWidth + valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 16, false);
			} else {
				fieldBoxes[16].left = -100;
				fieldBoxes[16].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "个人主页", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[17], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 17, false);
			} else {
				fieldBoxes[17].left = -100;
				fieldBoxes[17].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "通讯地址", textX, baseline, labelWidth);
				canvas.drawText("：", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[18], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 18, false);
			} else {
				fieldBoxes[18].left = -100;
				fieldBoxes[18].width = -100;
			}
			rowY += ChatLayout.lineHeight + lineSpacing;
			if (rowY >= visibleTop && rowY < visibleBottom) {
				int baseline = rowY + ChatLayout.ascent;
				paint.setARGB(255, 0, 0, 0);
				TT365.drawJustifiedText(canvas, paint, "Email", textX, baseline, labelWidth);
				canvas.drawText(": ", textX + labelWidth, baseline, paint);
				HitBox.setBounds(fieldBoxes[19], textX + valueOffset - 3, rowY - 5,
						bounds.left + bounds.width - 10 - textX - valueOffset + 3, ChatLayout.lineHeight + 10);
				drawField(canvas, 19, false);
			} else {
				fieldBoxes[19].left = -100;
				fieldBoxes[19].width = -100;
			}
			int lineHeight = ChatLayout.lineHeight;
			int spacing = lineSpacing;
			// The input rectangle is refreshed on every frame, so it tracks the field while the
			// list scrolls.
			if (editingField >= 0) {
				HitBox.setBounds(inputBox, fieldBoxes[editingField].left - 3, fieldBoxes[editingField].top - 4,
						fieldBoxes[editingField].width + 6, fieldBoxes[editingField].height + 15);
			}
			// The bar's top and height scale with the visible fraction of the content. For
			// example, a 650 px body, contentHeight 1560 and scrollOffset -300 give a bar 125 px
			// below the header and 270 px tall.
			if ((contentHeight > bounds.height - headerHeight || scrollOffset != 0) && contentHeight > 0) {
				int barTop = (bounds.height - headerHeight) * (0 - scrollOffset) / contentHeight + bounds.top
						+ headerHeight;
				int barHeight = (bounds.height - headerHeight) * (bounds.height - headerHeight) / contentHeight;
				int barWidth = TT365.scrollBarWidth();
				paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
				canvas.drawRect(bounds.left + bounds.width - 1 - barWidth, barTop, bounds.left + bounds.width - 1,
						barTop + barHeight, paint);
			}
			// highlightedField must be a valid index when set.
			if (highlightedField != -1) {
				paint.setARGB(255, 0, 132, 132);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(fieldBoxes[highlightedField].left, fieldBoxes[highlightedField].top,
						fieldBoxes[highlightedField].left + fieldBoxes[highlightedField].width,
						fieldBoxes[highlightedField].top + fieldBoxes[highlightedField].height, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			// The clip is widened back to the whole panel so the header buttons and the lists
			// paint outside the body clip.
			canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height,
					Region.Op.REPLACE);
			closeButton.draw(canvas);
			if (isOwnProfile) {
				if (editing) {
					submitButton.draw(canvas);
				} else {
					editButton.draw(canvas);
				}
			}
			// Lists are painted last, in this order, so they cover the rows; setSize hit-tests
			// them in the reverse order.
			if (primaryList != null && primaryList.dragging) {
				primaryList.draw(canvas);
			}
			if (secondaryList != null && secondaryList.dragging) {
				secondaryList.draw(canvas);
			}
			if (dayList != null && dayList.dragging) {
				dayList.draw(canvas);
			}
			if (extraList != null && extraList.dragging) {
				extraList.draw(canvas);
			}
			// Schedules one delayed refresh while an animated avatar region is active.
			if (imageRegionCount > 0) {
				setRecordCount();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the stored profile and resets the working copy from it, which discards unsubmitted
	 * edits. The gender is taken from the session history again.
	 */
	public final void setProfile(SaveData data) {
		profile = data;
		SaveData.copyFrom(data, editedProfile);
		editedProfile.hidden = session.history.status;
	}

	/**
	 * Applies a scroll step from the scroller, carried in event.height, but only during a drag.
	 * The new offset is clamped so the content neither scrolls past its top nor leaves empty space
	 * below its last row, and the panel repaints only if the offset changed.
	 */
	@Override
	public final void onItemAction(Layout event, int itemIndex) {
		if (!dragging)
			return;
		int offset = event.height;
		if (offset == 0)
			return;
		// For example, with a 650 px body and contentHeight 1560 the lowest offset is -910: -900
		// plus a step of -40 would be -940 and is clamped to -910, while -10 plus 40 is clamped to
		// 0.
		offset = offset + scrollOffset;
		if (bounds.height - headerHeight - offset > contentHeight) {
			offset = bounds.height - headerHeight - contentHeight;
		}
		if (offset > 0)
			offset = 0;
		if (scrollOffset != offset) {
			scrollOffset = offset;
			paintPanel();
		}
	}

	@Override
	public final void setVisible(boolean visible) {
	}

	/**
	 * When the panel becomes visible again, it checks whether the requested avatar has arrived.
	 */
	@Override
	public final void onVisibilityChanged(boolean visible, boolean dlgCloseFlag) {
		if (visible && !destroyed) {
			File file = new File(TT365.dirCacheG, session.id + ".ttjpg");
			// Only a cached file written at or after the download request replaces the current
			// frames, and the old frames are released first. When dlgCloseFlag is set, the current
			// dialog is then dismissed.
			if (file.exists() && file.lastModified() >= avatarRequestTime) {
				FrameCursor.release(avatar);
				avatar = FrameCursor.load(file);
				if (dlgCloseFlag)
					TT365.mainView.dismissCurrent();
			}
		}
	}

	/**
	 * Closes any open keyboard input, and dismisses the current dialog when an input was actually
	 * closed.
	 */
	@Override
	public final void tick() {
		if (finishTextInput())
			TT365.mainView.dismissCurrent();
	}

	/**
	 * Marks the panel active, paints it and then loads the profile. In history mode it reads the
	 * locally stored record and shows a notice; otherwise it asks the server with a type 27
	 * packet, provided requests are allowed.
	 */
	public final void loadProfile() {
		active = true;
		if (TT365.historyMode) {
			// An unknown id (below 1) is resolved from the user name before the local record is
			// read.
			if (session.id < 1L) {
				session.id = TT365
						.findFidByWho(session.name);
			}
			SaveData tmp = new SaveData();
			tmp.name = session.name;
			SaveData.readRecord(tmp, session.id);
			setProfile(tmp);
		}
		paintPanel();
		if (TT365.historyMode) {
			TT365.mainView.showMessageDialog("历史数据，未更新！");
		} else if (!requestSuppressed && canRequest) {
			try {
				String userName = session.name;
				long timestamp = SaveData.readTimestamp(session.id);
				// Payload is the 8-byte encoded local record timestamp followed by the
				// length-prefixed name; the copy at offset 8 takes the timestamp encoding to be 8
				// bytes.
				DataBlock packet = new DataBlock();
				packet.type = 27;

				byte[] timestampBytes = ByteCodec.encodeLong(timestamp);
				byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(session.name);

				packet.data = new byte[timestampBytes.length + nameBytes.length];
				System.arraycopy(timestampBytes, 0, packet.data, 0, 8);
				System.arraycopy(nameBytes, 0, packet.data, 8, nameBytes.length);

				// The wait dialog is dismissed again if sending fails or throws; otherwise it
				// stays up.
				TT365.mainView.showUpdatingWait();
				boolean sent = ChatManager.sendMessage(packet);
				if (!sent) {
					TT365.mainView.dismissProgressDialog();
				}
			} catch (Throwable ex) {
				TT365.mainView.dismissProgressDialog();
			}
		}
	}

	/**
	 * Handles a finger move. An open list that owns the touch receives it; otherwise, during a
	 * possible scroll, the move is passed to the scroller.
	 */
	@Override
	public final void setPosition(int x, int y) {
		if (extraList != null && extraList.dragging && extraList.touchActive) {
			extraList.onDrag(x, y);
		} else if (dayList != null && dayList.dragging && dayList.touchActive) {
			dayList.onDrag(x, y);
		} else if (secondaryList != null && secondaryList.dragging && secondaryList.touchActive) {
			secondaryList.onDrag(x, y);
		} else if (primaryList != null && primaryList.dragging && primaryList.touchActive) {
			primaryList.onDrag(x, y);
		} else if (touchTracking) {
			// Below one line height of vertical travel the move is ignored, so a small wobble
			// stays a tap. Past that, the gesture becomes a drag and the field press is dropped.
			if (!dragging) {
				int dy = y > lastTouchY ? y - lastTouchY : lastTouchY - y;
				int dx = x > lastTouchX ? x - lastTouchX : lastTouchX - x;
				if (dy < ChatLayout.lineHeight)
					return;
				dragging = true;
				pressedField = -1;
			}
			lastTouchX = x;
			lastTouchY = y;
			// flags 1 marks a move. index is the time since the press, so the scroller can work
			// out speed.
			Layout event = new Layout();
			event.flags = 1;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - touchStartTime);
			TT365.scroller.addPoint(event);
			scrollCaptured = false;
		}
	}

	/**
	 * Commits the working copy: it copies editedProfile into profile, stamps it with savedTime and
	 * writes it as the record for session.id. A null profile is created first.
	 */
	public final void storeSaveSetup(long savedTime) {
		if (profile == null)
			profile = new SaveData();
		// The gender goes to TT365.selfGender and to the session history, which is where the
		// constructor and setProfile read it from.
		TT365.selfGender = editedProfile.hidden;
		session.history.status = editedProfile.hidden;
		SaveData.copyFrom(editedProfile, profile);
		profile.timestamp = savedTime;
		SaveData.writeRecord(profile, session.id);
		// When the profile belongs to the current user, it also becomes TT365.dataStore.
		if (profile.name.equals(TT365.currentName))
			TT365.dataStore = profile;
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	/**
	 * Schedules a single PollTask 80 ms later. While the timer is non-null no second task is
	 * queued; draw cancels it at its start.
	 */
	public final void setRecordCount() {
		if (destroyed || timer != null)
			return;
		timer = new Timer();
		refreshTask = new PollTask(this);
		timer.schedule(refreshTask, 80L);
	}

	/**
	 * Handles a finger release. The first matching case wins, in this order: an ignored release, a
	 * pressed Close, Edit or Submit button, a list that owns the touch, the end of a drag, or a
	 * tap on a field.
	 */
	@Override
	public final void setScroll(int x, int y) {
		// This is the release that belongs to a press which only closed the lists, so it does
		// nothing.
		if (swallowTouchUp) {
			swallowTouchUp = false;
		} else if (closeButton.disabled) {
			closeButton.disabled = false;
			closeButton.drawToSurface();
			if (closeButton.containsPoint(x, y)) {
				askSaveChanges();
			}
		} else if (isOwnProfile && !editing && editButton.disabled) {
			editButton.disabled = false;
			editButton.drawToSurface();
			if (editButton.containsPoint(x, y)) {
				submitButton.enabled = false;
				submitButton.disabled = false;
				editing = true;
				paintPanel();
			}
		} else if (isOwnProfile && editing && submitButton.disabled) {
			submitButton.disabled = false;
			submitButton.drawToSurface();

			if (submitButton.containsPoint(x, y)) {
				if (TT365.activeInputs > 0)
					saveTextInput();
				// Same condition as updateSaveEnabled: commit when the profile differs, or when
				// only the gender differs.
				boolean isChanged = SaveData.isDifferent(profile, editedProfile);
				boolean shouldCommit = !isChanged && editedProfile.hidden != session.history.status ? true : isChanged;
				try {
					// Submit is disabled before sending, so a second tap cannot send the packet
					// twice.
					submitButton.enabled = false;
					if (shouldCommit) {
						committing = true;
						TT365.mainView.postEventWithLevel(TT365.strings
								.lookup("Please.Wait"), TT365.strings
								.lookup("Committing..."),
								TT365View.waitType);
						// The user name leads the payload.
						byte[] userNameBytes = ByteCodec.encodeUtf8Prefixed(session.name);
						// The fixed 32 bytes must cover every field not counted through a byte
						// array's length: the one- and two-byte scalars, the eight encoded
						// location and hometown indexes, and the marker byte. The lat/lng length
						// prefixes are counted with their strings further down. Adding or removing
						// such a field means changing this constant, or the payload ends up short
						// or padded.
						int totalLen = userNameBytes.length + 32;
						byte[] zodiacBytes = ByteCodec.encodeUtf8Prefixed(editedProfile.summary);
						totalLen = totalLen
								+ zodiacBytes.length;
						// Null text fields are replaced with empty strings in the copy before
						// encoding, so each has a prefix to write.
						if (editedProfile.tags == null)
							editedProfile.tags = "";
						byte[] schoolBytes = ByteCodec.encodeUtf8Prefixed(editedProfile.tags);
						totalLen = totalLen
								+ schoolBytes.length;
						if (editedProfile.keywords == null)
							editedProfile.keywords = "";
						byte[] keywordsBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.keywords);
						totalLen = totalLen
								+ keywordsBytes.length;
						if (editedProfile.path == null)
							editedProfile.path = "";
						byte[] companyBytes = ByteCodec.encodeUtf8Prefixed(editedProfile.path);
						totalLen = totalLen
								+ companyBytes.length;
						byte[] locationBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.title);
						totalLen = totalLen
								+ locationBytes.length;
						byte[] subtitleBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.subtitle);
						totalLen = totalLen
								+ subtitleBytes.length;
						byte[] locationAreaBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.author);
						totalLen = totalLen
								+ locationAreaBytes.length;
						byte[] locationDetailBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.publisher);
						totalLen = totalLen
								+ locationDetailBytes.length;
						byte[] hometownBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.genre);
						totalLen = totalLen
								+ hometownBytes.length;
						byte[] hometownCityBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.language);
						totalLen = totalLen
								+ hometownCityBytes.length;
						byte[] hometownAreaBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.region);
						totalLen = totalLen
								+ hometownAreaBytes.length;
						byte[] hometownDetailBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.series);
						totalLen = totalLen
								+ hometownDetailBytes.length;
						if (editedProfile.extraA == null)
							editedProfile.extraA = "";
						byte[] hobbiesBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraA);
						totalLen = totalLen
								+ hobbiesBytes.length;
						if (editedProfile.extraB == null)
							editedProfile.extraB = "";
						byte[] hangoutsBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraB);
						totalLen = totalLen
								+ hangoutsBytes.length;
						if (editedProfile.extraC == null)
							editedProfile.extraC = "";
						byte[] aboutBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraC);
						totalLen = totalLen
								+ aboutBytes.length;
						if (editedProfile.extraD == null)
							editedProfile.extraD = "";
						byte[] phoneBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraD);
						totalLen = totalLen
								+ phoneBytes.length;
						if (editedProfile.extraE == null)
							editedProfile.extraE = "";
						byte[] homepageBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraE);
						totalLen = totalLen
								+ homepageBytes.length;
						if (editedProfile.extraF == null)
							editedProfile.extraF = "";
						byte[] addressBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraF);
						totalLen = totalLen
								+ addressBytes.length;
						if (editedProfile.extraG == null)
							editedProfile.extraG = "";
						byte[] emailBytes = ByteCodec
								.encodeUtf8Prefixed(editedProfile.extraG);
						totalLen = totalLen
								+ emailBytes.length;
						// Latitude and longitude are sent as raw bytes in the platform default
						// charset, each preceded by a one-byte length, hence the + 1 added to
						// totalLen.
						byte[] latBytes = TT365.latString.getBytes();
						totalLen = totalLen
								+ (latBytes.length + 1);
						byte[] lngBytes = TT365.lngText.getBytes();
						totalLen = totalLen
								+ (lngBytes.length + 1);
						DataBlock packet = new DataBlock();
						// Total size: 15 bytes of one- and two-byte scalars, 1 marker byte, and
						// the 16 bytes the eight index encodings must fill to make up the fixed
						// 32, plus every string's encoded length.
						packet.type = 29;
						packet.data = new byte[totalLen];
						int payloadCursor = 0;
						System.arraycopy(userNameBytes, 0, packet.data, payloadCursor, userNameBytes.length);
						payloadCursor += userNameBytes.length;
						// Fields go out in a fixed order that defines the byte layout: name,
						// gender, marital, year, month, day, age, blood type, zodiac, height,
						// weight, school, education, industry, position, company, four location
						// indexes and four location strings, four hometown indexes and four
						// hometown strings, seven text fields, marker, latitude, longitude.
						packet.data[payloadCursor] = editedProfile.hidden;
						payloadCursor += 1;
						packet.data[payloadCursor] = editedProfile.version;
						payloadCursor += 1;
						System.arraycopy(ByteCodec.encodeShort(editedProfile.count), 0, packet.data, payloadCursor, 2);
						payloadCursor += 2;
						packet.data[payloadCursor] = editedProfile.flagA;
						payloadCursor += 1;
						packet.data[payloadCursor] = editedProfile.flagB;
						payloadCursor += 1;
						System.arraycopy(ByteCodec.encodeShort(editedProfile.size), 0, packet.data, payloadCursor, 2);
						payloadCursor += 2;
						packet.data[payloadCursor] = editedProfile.mode;
						payloadCursor += 1;
						System.arraycopy(zodiacBytes, 0, packet.data, payloadCursor, zodiacBytes.length);
						payloadCursor += zodiacBytes.length;
						System.arraycopy(ByteCodec.encodeShort(editedProfile.rank), 0, packet.data, payloadCursor, 2);
						payloadCursor += 2;
						System.arraycopy(ByteCodec.encodeShort(editedProfile.score), 0, packet.data, payloadCursor, 2);
						payloadCursor += 2;
						System.arraycopy(schoolBytes, 0, packet.data, payloadCursor, schoolBytes.length);
						payloadCursor += schoolBytes.length;
						packet.data[payloadCursor] = editedProfile.levelA;
						payloadCursor += 1;
						packet.data[payloadCursor] = editedProfile.levelB;
						payloadCursor += 1;
						System.arraycopy(keywordsBytes, 0, packet.data, payloadCursor, keywordsBytes.length);
						payloadCursor += keywordsBytes.length;
						System.arraycopy(companyBytes, 0, packet.data, payloadCursor, companyBytes.length);
						payloadCursor += companyBytes.length;
						// Location indexes are written before the location strings, and the
						// hometown block repeats the same pattern.
						byte[] locationIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.left);
						System.arraycopy(locationIndexBytes, 0, packet.data, payloadCursor, locationIndexBytes.length);
						payloadCursor += locationIndexBytes.length;
						byte[] locationCityIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.top);
						System.arraycopy(locationCityIndexBytes, 0, packet.data, payloadCursor, locationCityIndexBytes.length);
						payloadCursor += locationCityIndexBytes.length;
						byte[] locationAreaIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.right);
						System.arraycopy(locationAreaIndexBytes, 0, packet.data, payloadCursor, locationAreaIndexBytes.length);
						payloadCursor += locationAreaIndexBytes.length;
						byte[] locationDetailIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.bottom);
						System.arraycopy(locationDetailIndexBytes, 0, packet.data, payloadCursor, locationDetailIndexBytes.length);
						payloadCursor += locationDetailIndexBytes.length;
						System.arraycopy(locationBytes, 0, packet.data, payloadCursor, locationBytes.length);
						payloadCursor += locationBytes.length;
						System.arraycopy(subtitleBytes, 0, packet.data, payloadCursor, subtitleBytes.length);
						payloadCursor += subtitleBytes.length;
						System.arraycopy(locationAreaBytes, 0, packet.data, payloadCursor, locationAreaBytes.length);
						payloadCursor += locationAreaBytes.length;
						System.arraycopy(locationDetailBytes, 0, packet.data, payloadCursor, locationDetailBytes.length);
						payloadCursor += locationDetailBytes.length;
						byte[] hometownIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.width);
						System.arraycopy(hometownIndexBytes, 0, packet.data, payloadCursor, hometownIndexBytes.length);
						payloadCursor += hometownIndexBytes.length;
						byte[] hometownCityIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.height);
						System.arraycopy(hometownCityIndexBytes, 0, packet.data, payloadCursor, hometownCityIndexBytes.length);
						payloadCursor += hometownCityIndexBytes.length;
						byte[] hometownAreaIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.depth);
						System.arraycopy(hometownAreaIndexBytes, 0, packet.data, payloadCursor, hometownAreaIndexBytes.length);
						payloadCursor += hometownAreaIndexBytes.length;
						byte[] hometownDetailIndexBytes = ByteCodec.encodeUnsignedShort(editedProfile.weight);
						System.arraycopy(hometownDetailIndexBytes, 0, packet.data, payloadCursor, hometownDetailIndexBytes.length);
						payloadCursor += hometownDetailIndexBytes.length;
						System.arraycopy(hometownBytes, 0, packet.data, payloadCursor, hometownBytes.length);
						payloadCursor += hometownBytes.length;
						System.arraycopy(hometownCityBytes, 0, packet.data, payloadCursor, hometownCityBytes.length);
						payloadCursor += hometownCityBytes.length;
						System.arraycopy(hometownAreaBytes, 0, packet.data, payloadCursor, hometownAreaBytes.length);
						payloadCursor += hometownAreaBytes.length;
						System.arraycopy(hometownDetailBytes, 0, packet.data, payloadCursor, hometownDetailBytes.length);
						payloadCursor += hometownDetailBytes.length;
						System.arraycopy(hobbiesBytes, 0, packet.data, payloadCursor, hobbiesBytes.length);
						payloadCursor += hobbiesBytes.length;
						System.arraycopy(hangoutsBytes, 0, packet.data, payloadCursor, hangoutsBytes.length);
						payloadCursor += hangoutsBytes.length;
						System.arraycopy(aboutBytes, 0, packet.data, payloadCursor, aboutBytes.length);
						payloadCursor += aboutBytes.length;
						System.arraycopy(phoneBytes, 0, packet.data, payloadCursor, phoneBytes.length);
						payloadCursor += phoneBytes.length;
						System.arraycopy(homepageBytes, 0, packet.data, payloadCursor, homepageBytes.length);
						payloadCursor += homepageBytes.length;
						System.arraycopy(addressBytes, 0, packet.data, payloadCursor, addressBytes.length);
						payloadCursor += addressBytes.length;
						System.arraycopy(emailBytes, 0, packet.data, payloadCursor, emailBytes.length);
						payloadCursor += emailBytes.length;
						// A constant 1 separates the text fields from the coordinates.
						packet.data[payloadCursor] = 1;
						payloadCursor += 1;
						packet.data[payloadCursor] = (byte) latBytes.length;
						payloadCursor += 1;
						System.arraycopy(latBytes, 0, packet.data, payloadCursor, latBytes.length);
						payloadCursor += latBytes.length;
						packet.data[payloadCursor] = (byte) lngBytes.length;
						payloadCursor += 1;
						System.arraycopy(lngBytes, 0, packet.data, payloadCursor, lngBytes.length);
						ChatManager.sendMessage(packet);
					} else {
						// Nothing differs from the stored profile, so a notice is shown and
						// nothing is sent.
						TT365.mainView.showDialog("未提交！无任何修改，不需要提交。", 0, null);
					}
				} catch (Throwable ex) {
					// Any failure while building or sending clears committing, closes the wait
					// dialog and shows the exception text.
					committing = false;
					try {
						TT365.mainView.dismissProgressDialog();
						TT365.mainView.showDialog("提交失败！ex=" + ex.toString(), 0, null);
					} catch (Throwable ex2) {
					}
					ex.printStackTrace();
				}
				// Repaints so Submit shows its new disabled state.
				paintPanel();
			}
		} else if (extraList != null && extraList.dragging && extraList.touchActive) {
			extraList.onRelease(x, y);
		} else if (dayList != null && dayList.dragging && dayList.touchActive) {
			dayList.onRelease(x, y);
		} else if (secondaryList != null && secondaryList.dragging && secondaryList.touchActive) {
			secondaryList.onRelease(x, y);
		} else if (primaryList != null && primaryList.dragging && primaryList.touchActive) {
			primaryList.onRelease(x, y);
		} else if (touchTracking && dragging) {
			touchTracking = false;
			dragging = false;
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - touchStartTime);
			TT365.scroller.addPoint(event);
		} else {
			// A tap counts only if the release lands inside the same field box that was pressed;
			// the box is redrawn either way to clear its red border.
			int fi = pressedField;
			pressedField = -1;
			if (fi != -1) {
				redrawField(fi, true);
				if (fieldBoxes[fi].contains(x, y)) {
					// Keyboard fields: the field's current value goes to editingText, this object
					// becomes the keyboard callback, and an input-start event is posted with "Y"
					// followed by InputIds.profileField.
					if (fi >= 6 && fi != 7 && fi != 8 && fi != 11
							&& fi != 12) {
						// text input fields
						editingField = fi;
						HitBox.setBounds(inputBox, fieldBoxes[editingField].left - 3,
								fieldBoxes[editingField].top - 4, fieldBoxes[editingField].width + 6,
								fieldBoxes[editingField].height + 15);
						if (fi == 6) {
							editingText = editedProfile.tags;
						} else if (fi == 9) {
							editingText = editedProfile.keywords;
						} else if (fi == 10) {
							editingText = editedProfile.path;
						} else if (fi == 13) {
							editingText = editedProfile.extraA;
						} else if (fi == 14) {
							editingText = editedProfile.extraB;
						} else if (fi == 15) {
							editingText = editedProfile.extraC;
						} else if (fi == 16) {
							editingText = editedProfile.extraD;
						} else if (fi == 17) {
							editingText = editedProfile.extraE;
						} else if (fi == 18) {
							editingText = editedProfile.extraF;
						} else if (fi == 19) {
							editingText = editedProfile.extraG;
						}
						TT365.keyboardCallback = this;
						TT365.mainView.postEvent("TT_InputE",
								"Y" + InputIds.profileField);
						TT365.mainView.release();
					} else {
						// dropdown fields
						editingField = fi;
						// Drop-down fields: the lists are filled and opened, and each open list
						// scrolls so its chosen row is visible.
						setupOptions(fi);
						if (primaryList != null && primaryList.dragging)
							primaryList.ensureSelectionVisible();
						if (secondaryList != null && secondaryList.dragging)
							secondaryList.ensureSelectionVisible();
						if (dayList != null && dayList.dragging)
							dayList.ensureSelectionVisible();
						if (extraList != null && extraList.dragging)
							extraList.ensureSelectionVisible();
					}
				}
			}
			touchTracking = false;
			dragging = false;
		}
	}

	/**
	 * Tears the panel down: marks it destroyed and inactive, cancels the refresh timer, removes
	 * the group info stored under the user name and releases the avatar frames. Calling it twice
	 * is harmless, since the timer and avatar are nulled.
	 */
	@Override
	public final void reset2() {
		destroyed = true;
		active = false;
		cancelTimer();

		try {
			// Errors here are ignored so the avatar is still released.
			ChatManager.removeGroupInfo(session.name);
		} catch (Throwable ex) {
		}
		FrameCursor.release(avatar);
		avatar = null;
	}

	/**
	 * Always reports the back action as handled. An open keyboard input is closed first; otherwise
	 * the panel leaves, or asks to save when there are pending changes.
	 */
	@Override
	public final boolean isFinished() {
		if (handleBackPressed()) {
			paintPanel();
		} else
			askSaveChanges();
		return true;
	}

	/**
	 * Reports whether any option list is open; it changes nothing.
	 */
	public final boolean dismissMenus() {
		return primaryList != null && primaryList.dragging
				|| secondaryList != null && secondaryList.dragging
				|| dayList != null && dayList.dragging
				|| extraList != null && extraList.dragging;
	}

	@Override
	public final boolean isPlaying() {
		return false;
	}

	/**
	 * Ready only with no TT365View overlay, while active and not destroyed, and when the parent
	 * panel, if any, is ready too.
	 */
	@Override
	public final boolean isReady() {
		return TT365View.overlay == null && !destroyed && active
				&& (parent == null || parent.isReady());
	}

	@Override
	public final void release() {
	}

	/**
	 * Returns the live bounds object itself, so changes made through it move the panel.
	 */
	@Override
	public final com.tt365.util.Frame getController() {
		return bounds;
	}

	/**
	 * Copies the on-screen input text into the editedProfile field that belongs to editingField.
	 * Other index values store nothing. Submit's state is refreshed only while an input is active.
	 */
	public final void saveTextInput() {
		if (TT365.activeInputs > 0) {
			String s = TT365.inputEdit.getText().toString();
			if (s == null) {
				s = "";
			}
			if (editingField == 6) {
				editedProfile.tags = s;
			} else if (editingField == 9) {
				editedProfile.keywords = s;
			} else if (editingField == 10) {
				editedProfile.path = s;
			} else if (editingField == 13) {
				editedProfile.extraA = s;
			} else if (editingField == 14) {
				editedProfile.extraB = s;
			} else if (editingField == 15) {
				editedProfile.extraC = s;
			} else if (editingField == 16) {
				editedProfile.extraD = s;
			} else if (editingField == 17) {
				editedProfile.extraE = s;
			} else if (editingField == 18) {
				editedProfile.extraF = s;
			} else if (editingField == 19) {
				editedProfile.extraG = s;
			}
			updateSaveEnabled();
		}
	}

	/**
	 * Leaves the panel: it closes any keyboard input, dismisses the current view, notifies the
	 * callback and then tears everything down through reset2. destroyed is set before the
	 * dismissal, so any paint that arrives late finds draw returning at once.
	 */
	public final void exitEditor() {
		active = false;
		handleBackPressed();
		destroyed = true;
		TT365.mainView.dismissCurrent();
		if (callback != null) {
			callback.onDone();
		}
		reset2();
	}

}
