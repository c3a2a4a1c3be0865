/*
 * Holds the twelve piece ranks as constants from 1 for the flag up to 12 for the commander, and
 * per instance a table of their Chinese names indexed by those values.
 */
package com.tt365.chess2;

public final class RankNames
{
	public static int rankCommander=12;
	public static int rankArmyGeneral=11;
	public static int rankDivisionGeneral=10;
	public static int rankBrigadeGeneral=9;
	public static int rankColonel=8;
	public static int rankMajor=7;
	public static int rankCaptain=6;
	public static int rankLieutenant=5;
	public static int rankEngineer=4;
	public static int rankBomb=3;
	
	public static int rankMine=2;
	public static int rankFlag=1;

	public String[] rankNames;

	public RankNames()
	{
		String[] x={"军旗","地雷","炸弹","工兵","排长","连长","营长","团长",
				      "旅长","师长","军长","司令"};//rankNames is filled from index 1, index 0 stays empty
		rankNames=new String[13];
		for (int i=0;i<12;i++)
		{
			// Shifting by one lines names up with the constants: rankNames[rankFlag] is x[0] and
			// rankNames[12] is x[11].
			rankNames[i+1]=x[i];
		}
	}

}
