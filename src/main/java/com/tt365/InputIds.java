package com.tt365;

/**
 * Ids of the text boxes laid over the canvas. A panel sends "Y" + id to show the box for one of
 * its fields, and TT365View places and fills it by the id; ids are above 0.
 */
public final class InputIds {
	public static final int loginName = 1;
	public static final int dialogName = 2;
	public static final int dialogDigits = 3;
	public static final int dirName = 4;
	public static final int dirQuestion = 5;
	public static final int dirAnswer = 6;
	public static final int questionAnswer = 7;
	public static final int status = 8;
	public static final int note = 9;
	public static final int itemAlias = 10;
	public static final int friendAlias = 11;
	public static final int itemName = 12;
	public static final int newGroupName = 13;
	public static final int profileField = 14;
	public static final int groupInfo = 15;
	public static final int groupNews = 16;
	public static final int settingsField = 17;
	public static final int optionField = 18;
	public static final int timeLimit = 19;
	public static final int contactNote = 20;
	public static final int fileName = 21;
	public static final int callName = 22;
	public static final int changePasswordUser = 23;
	public static final int oldPassword = 24;
	public static final int newPassword = 25;
	public static final int recoverUser = 26;
	public static final int recoverPhone = 27;
	public static final int banner = 28;
	public static final int chatInput = 29;
}
