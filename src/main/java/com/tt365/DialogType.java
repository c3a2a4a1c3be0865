package com.tt365;

/**
 * Ids of the yes/no questions, kept in TT365.askDialogId while a question is open; 0 means none.
 * ActionDialogListener acts on a yes. A panel that raises a question handled there uses the
 * same id under its own name.
 */
public final class DialogType {
	public static final int RECONNECT = 1;
	public static final int SEND_NAME_ID = 2;
	public static final int RESET_FM = 3;
	public static final int SEND_79 = 4;
	public static final int CLOSE_FRIEND = 5;
	public static final int CLOSE_CARD = 6;
	public static final int CLOSE_LIST = 7;
	public static final int RELEASE_PANEL = 8;
	public static final int DELETE_PHOTO = 9;
	public static final int ACTION_PICK = 10;
	public static final int SHOW_HELP = 11;
	public static final int SELECT_ITEM = 12;
	public static final int CANCEL_JOIN = 13;
	public static final int LOGIN = 14;
	public static final int REFRESH_ALBUM = 15;
	public static final int CLEAR_CHAT = 16;
	public static final int UPLOAD_FILE = 17;
	public static final int DELETE_PAGE = 18;
	public static final int ACCEPT = 19;
	public static final int REJECT = 20;
	public static final int RETRY_TASK = 21;
	public static final int ASK = 22;
	public static final int CLOSE = CLOSE_FRIEND; // 附近's 关闭 (SearchPage)
	public static final int CLOSE_PAGE = 24;
	public static final int DELETE = 25;
	public static final int CONFIRM_OVERWRITE = 26;
	public static final int CONFIRM_DELETE = 27;
	public static final int CLEAR_REMEMBER = 28;
	public static final int DELETE_CONTACT_GROUP = RESET_FM; // 删除该组 of a friend group that has friends
	public static final int NEARBY = 30;
	public static final int askSave = CLEAR_CHAT;
	public static final int UPGRADE = 32;

	// The same questions under the names their panels use.
	public static final int NO_NETWORK = ACTION_PICK;
	public static final int noNetwork = ACTION_PICK;
	public static final int DELETE_ACCOUNT = SELECT_ITEM;
	public static final int EMPTY_USER_NAME = LOGIN;
	public static final int confirmDelete = REFRESH_ALBUM;
	public static final int ASK_DIALOG = DELETE_PAGE;
	public static final int DELETE_PHONE_RECORD = CANCEL_JOIN;
	public static final int deletePost = UPLOAD_FILE;
	public static final int REMOVE_MEMBER = SEND_NAME_ID;
	public static final int DELETE_GROUP_CHAT = SEND_79;
	public static final int DELETE_IMAGE = DELETE_PHOTO;
}
