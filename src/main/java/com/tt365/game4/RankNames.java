/*
 * Holds full and short Chinese names for the twelve army chess ranks, indexed directly by the rank
 * constants below.
 */
package com.tt365.game4;

/**
 * 军旗棋的军衔名称
 */
public final class  RankNames   
{
	/**
	 * Both arrays have 13 slots, so a rank constant can index them without an offset.
	 */
	public String[] fullRankNames;
	public String[] shortRankNames;
	
	//集中在一个地方定义！
	public static int COMMANDER_RANK = 12;
	public static int ARMY_COMMANDER_RANK = 11;
	public static int DIVISION_RANK = 10;
	public static int BRIGADE_RANK = 9;
	public static int REGIMENT_RANK = 8;
	public static int BATTALION_RANK = 7;
	public static int COMPANY_RANK = 6;
	public static int PLATOON_RANK = 5;
	public static int ENGINEER_RANK = 4;
	public static int BOMB_RANK = 3;
	public static int MINE_RANK = 2;
	public static int FLAG_RANK = 1;


	
	/**
	 * 构造函数
	 * 默认军衔名称
	 */
	public RankNames()
	{
		super();		//调用父类的构造函数
		
		//初始化成员
		int i;

		//设置完整的名称
		this.fullRankNames = new String[13];
		// Slot 0 stays null, and fullNames[i] goes to slot i+1, so FLAG_RANK 1 gives 军旗 and
		// COMMANDER_RANK 12 gives 司令.
		String[] fullNames = {"军旗", "地雷", "炸弹", "工兵", "排长", "连长", "营长", "团长", "旅长", "师长", "军长", "司令"};
		for (i=0; i<fullNames.length; i++) this.fullRankNames[i+1] = fullNames[i];
		
		//设置简称
		this.shortRankNames = new String[13];
		String[] shortNames = {"旗", "雷", "弹", "兵", "排", "连", "营", "团", "旅", "师", "军", "司"};
		for (i=0; i<shortNames.length; i++) this.shortRankNames[i+1] = shortNames[i];
	}
}
