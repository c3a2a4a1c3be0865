package com.tt365;

import com.tt365.util.FrameCursor;

/**
 * One user of a game room, as the room list sends it: name, client platform, note, score and
 * results, plus the tables the user sits at (pages, with the seat at each) and the tables the user
 * watches (marks). AppBase caches these by title and by index.
 */
public final class Book {
	public String title = "";
	public String platform = "";
	public String note = "";
	public int score = 0;
	public int wins = 0;
	public int losses = 0;
	public int draws = 0;
	public int rank = 0;
	/** Win percentage, 100 until a game is counted. */
	public byte level = 100;
	public byte status = 0;
	/** The user's number in the room. */
	public short index = -1;
	public long timestamp = System.currentTimeMillis();
	public long userId = 0L;
	public short[] pages = new short[0];
	public byte[] seats = new byte[0];
	public short[] marks = new short[0];
	/** Avatar and friend-request state of an audience row. */
	public FrameCursor image = null;
	public boolean added = false;
	/** Where the user is (as sent), the distance to this user, and whether the user is at a game. */
	public String latitude = "-1.0", longitude = "-1.0";
	public int distance = -1;
	public byte playing = 0;

	public Book() {
	}

	public Book(String title, String platform, String note, int score, int wins, int losses, byte level) {
		this.title = title;
		this.platform = platform;
		this.note = note;
		this.score = score;
		this.wins = wins;
		this.losses = losses;
		this.level = level;
	}

	/** Seats the user at a table; a table already listed only gets the new seat. */
	public static void addPage(Book book, short table, byte seat) {
		if (book == null) return;
		for (int i = 0; i < book.pages.length; i++) {
			if (book.pages[i] == table) {
				book.seats[i] = seat;
				return;
			}
		}
		int n = book.pages.length;
		short[] pages = new short[n + 1];
		byte[] seats = new byte[n + 1];
		System.arraycopy(book.pages, 0, pages, 0, n);
		System.arraycopy(book.seats, 0, seats, 0, n);
		pages[n] = table;
		seats[n] = seat;
		book.pages = pages;
		book.seats = seats;
	}

	public static void removePage(Book book, short table) {
		if (book == null) return;
		for (int i = 0; i < book.pages.length; i++) {
			if (book.pages[i] == table) {
				short[] pages = new short[book.pages.length - 1];
				byte[] seats = new byte[pages.length];
				System.arraycopy(book.pages, 0, pages, 0, i);
				System.arraycopy(book.pages, i + 1, pages, i, pages.length - i);
				System.arraycopy(book.seats, 0, seats, 0, i);
				System.arraycopy(book.seats, i + 1, seats, i, seats.length - i);
				book.pages = pages;
				book.seats = seats;
				return;
			}
		}
	}

	public static void addMark(Book book, short table) {
		if (book == null) return;
		for (int i = 0; i < book.marks.length; i++) {
			if (book.marks[i] == table) return;
		}
		short[] marks = new short[book.marks.length + 1];
		System.arraycopy(book.marks, 0, marks, 0, book.marks.length);
		marks[book.marks.length] = table;
		book.marks = marks;
	}

	public static void removeMark(Book book, short table) {
		if (book == null) return;
		for (int i = 0; i < book.marks.length; i++) {
			if (book.marks[i] == table) {
				short[] marks = new short[book.marks.length - 1];
				System.arraycopy(book.marks, 0, marks, 0, i);
				System.arraycopy(book.marks, i + 1, marks, i, marks.length - i);
				book.marks = marks;
				return;
			}
		}
	}

	/** The tables the user sits at, as "3,7"; "--" when none. */
	public static String pageList(Book book) {
		if (book == null || book.pages.length == 0) return "--";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < book.pages.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(book.pages[i] + 1); // tables are numbered from 1, as drawn
		}
		return sb.toString();
	}
}
