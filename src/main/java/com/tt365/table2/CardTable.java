/*
 * Holds one deal for three seats: setDeal builds 20-slot hands and three bottom cards from a
 * 55-byte message. sortHands moves the bottom cards into one seat and orders that hand. pickCards,
 * removeCards and keepCards then read and remove cards by slot. After removal, cards stay packed
 * at the front with null slots after them. Every method that touches hands is synchronized on the
 * table, so callers on different threads see whole updates.
 */
package com.tt365.table2;

import android.util.Log;

public final class CardTable {
	private Card[] deck = null;
	public Card[][] hands = null;
	public Card[] bottomCards = null; 
	
	public byte landlord = 0;
	public byte seat = 0;
	
	private StringBuffer logBuffer = new StringBuffer();
	
	private DoudizhuTable owner = null;

	
	public CardTable(DoudizhuTable ttable) {
		owner = ttable;
		
		// Until setDeal runs, each hand is an empty array, so countCards returns 0.
		hands = new Card[3][0];
		
		deck = new Card[54];
	
	}
	
	/**
	 * Only rank is compared and suit is ignored: rank 13 against rank 11 returns 2.
	 */
	public final static int compareCards(Card card1, Card card2) {
		int v1 = card1.rank;
		int v2 = card2.rank;
			
		return v1 - v2;
	}
	
	/**
	 * Null slots are skipped, so a fresh deal counts 17 and a hand holding the bottom cards counts
	 * 20.
	 */
	public final synchronized int countCards(int seat) {
		int count = 0;
		
		if (hands[seat] == null || hands[seat].length==0) {
			return count;
		}
		
		for (int i=0; i < hands[seat].length; i++) {
			if (hands[seat][i] != null) {
				count++;
			}
		}
		
		return count;
	}
	
	public final synchronized Card getCard(int seat,
										   int id) {
		// Ids 20 and up return null instead of indexing past the 20 slots.
		if (id < 20) {
			return hands[seat][id];
		} else {
			return null;
		}
	}
	
	//把底牌放到retarget的手牌里，然后把这家的手牌排序。
	public final synchronized void sortHands(byte retarget) {
		// Only seats 0 to 2 pass this check. bottomCards must already be set by setDeal, and slots
		// 17 to 19 of the chosen hand are overwritten.
		if (retarget < 0 || retarget >= 3) {
			return;
		}
		
		for (int i=0; i < 3; i++) {
			hands[retarget][17+i] = bottomCards[i];
		}
		
		Card tmp = null;
		int count = 0;
		Card cardi = null;
		Card cardj = null;
		
		for (byte player=0; player < 3; player++) {
			if (retarget == -1) {
				count = countCards(player);
			} else {
				if (retarget == player) {
					count = countCards(player);
				} else {
					count = 0;
				}
			}			
			
			// Exchange sort over the occupied prefix: a later card is swapped forward when it has
			// a higher rank, or the same rank and a higher suit. Ranks [3,13,11] become [13,3,11],
			// and then [13,11,3].
			for (int i=0; i < count; i++) {
				for (int j=i+1; j < count; j++) {
					cardi = hands[player][i];
					cardj = hands[player][j];
					
					if ( ! (cardi == null || cardj == null)) {
						if (cardi.rank < cardj.rank) {
							//调换了。这和从大到小排序很合拍。
							tmp = hands[player][j];
							hands[player][j] = hands[player][i];
							hands[player][i] = tmp;
						} else if (cardi.rank == cardj.rank) {
							if (cardi.suit < cardj.suit) {
								tmp = hands[player][j];
								hands[player][j] = hands[player][i];
								hands[player][i] = tmp;
							}
						}
					}
				}
			}
		}
	}
	
	//removed是拿开的牌。
	public final synchronized void removeCards(int player, Card[] removed) {
		// Each non-null card in removed clears the first slot with an equal value and suit key, so
		// copies from pickCards still match. Duplicates clear one slot each. An empty array
		// returns before the hand is compacted.
		int removedLen = removed.length;
		Card deadCard = null;
		Card cardi = null;
		int cp = 0;
		
		if (removedLen > 0) {
			for (int i=0; i < removedLen; i++) {
				deadCard = removed[i];
				
				if (deadCard == null) {
					continue;
				}
				
				for (int j=0; j < hands[player].length; j++) {
					cardi = hands[player][j];
					if (cardi != null) {
						if (cardi.value == deadCard.value
								&& cardi.suitName.equals(deadCard.suitName)) {
							//去掉j
							hands[player][j] = null;
							break;
						}
					}
				}
			}
		} else {
			return;
		}
		
		
		//到这里，已在hands上循环，相关牌去掉了。

		int pp = 0;
		// pp reads every slot and cp writes the non-null ones in their old order, so
		// [A,null,B,null] becomes [A,B,null,null].
		while (pp < hands[player].length) {
			if (hands[player][pp] != null) {
				hands[player][cp++] = hands[player][pp];
			}
			pp++;
		}
		//到这里，非空的牌移到前面了。
		while (cp < hands[player].length) {
			hands[player][cp++] = null;
		}
	}
	
	//收到开局，把牌发过来的信息
	public final synchronized void setDeal(byte[] vs) {
		// Input must be exactly 55 bytes. Any other length returns and leaves the previous deal
		// untouched. Byte 0 is the landlord seat, and each seat's 17 codes follow in turn. The
		// hands and bottom card arrays are replaced, not refilled.
		Log.i("KKK", "DouDZR, setFaPai, vs.length=" + vs.length);
		
		int idp = 0;
		int start = 0;
		idp = 1;

		if (vs.length != 55) {
			return;
		}
		
		landlord = vs[0];
		
		
		hands = new Card[3][20];
		bottomCards = new Card[3];
		
		for (byte i=0; i < 3; i++) {
			//17张牌，两个都从前向后数，各是：1,18,35; 17, 34, 51
			start = idp + i*17;

			for (int c=0; c < 17; c++) {
				hands[i][c] = new Card(vs[start + c]);
			}
			for (int j=17; j < 20; j++) {
				hands[i][j] = null;
			}
		}
		
		//底牌，下标是：52, 53, 54
		for (int i=0; i < 3; i++) {
			// With idp 1, the bottom cards are read at 1 + 51 + i.
			bottomCards[i] = new Card(vs[idp + 3*17 + i]);
		}
		
	}
	
	public final synchronized Card[] getBottomCards() {
		return bottomCards;
	}
	
	//返回需要的牌。输入是序号。
	public final synchronized Card[] pickCards(int seat, int[] selected) {
		// Each card is a copy, so later changes to the hand slots do not alter the result. Every
		// selected index must point to an occupied slot, because the copy constructor reads the
		// card's fields.
		Card[] retCards = new Card[selected.length];
		for (int i=0; i < retCards.length; i++) {
			retCards[i] = new Card(hands[seat][selected[i]]);
		}
		return retCards;
	}
	
	//把序号不在列表里的牌保留下来。这些牌在手里。
	public final synchronized void keepCards(int seat, int[] unselected) {
		// Indexes listed in unselected are dropped and all other slots keep their order, packed
		// from slot 0. For example, list {1,3} turns [a,b,c,d,e] into [a,c,e]. The hand must have
		// 20 slots, as setDeal creates.
		boolean exist = false;
		int i = 0;
		int cards = 0;
		int ui = 0;
		
		for (; i < 20; i++) {
			ui = 0;
			exist = false;
			for (; ui < unselected.length; ui++) {
				if (i == unselected[ui]) {
					exist = true;
					break;
				}
			}
			if (! exist) {
				hands[seat][cards++] = hands[seat][i];
			}
		}
		for (i = cards; i < 20; i++) {
			hands[seat][i] = null;
		}
	}
	
	/**
	 * Returns the live array, so a write by the caller changes the table.
	 */
	public final synchronized Card[] getHand(int player) {
		return hands[player];
	}
	
	
}
