/*
 * Plain mutable record for one entry of TT365.noticeQueue; MessageListView picks how to draw and
 * open it from type and source, and reads name, message and user.
 */
package com.tt365;

public final class ContactEntry {
	public TreeNode user = null;

	public static byte TYPE_USER    = 1;
	public static byte TYPE_REQUEST = 2;
	public static byte TYPE_NOTICE  = 3;
	public static byte TYPE_PROMPT  = 4;
	public static byte TYPE_ERROR   = 5;
	/**
	 * Has its own value, so it can be told apart from TYPE_ERROR.
	 */
	public static byte TYPE_OTHER   = 6;

	/**
	 * Starts as 1, TYPE_USER, until the constructor sets it; MessageListView compares it with the
	 * TYPE_ constants, which are static but not final.
	 */
	public byte type = 1;
	public int  source = 0;

	public byte  state = 0;
	public String name = "";
	public String nickname = "";
	public String remark   = "";
	public int unread = 0;
	public int badge  = 0;
	public String signature = "";
	public String region = "";
	public String gender = "";
	public String avatarUrl = "";
	public String groupName = "";
	public String groupId   = "";
	public String extra = "";
	public int    level = 0;
	public String message = "";
	public String reason = "";

	public long id = -1;
	public byte flag = 0;
	public String tag   = "";
	public String token = "";
	public int priority = 2;
	public long timestamp = 0;

	public ContactEntry(byte type, int source) {
		this.type = type;
		this.source = source;
	}
}
