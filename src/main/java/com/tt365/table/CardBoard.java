/*
 * Holds the card state of one Doudizhu table: three seat rows of up to 20 cards, three bottom
 * cards and two flag bytes. loadCards builds the rows from a 56-byte deal. sortSeat then gives the
 * bottom cards to one seat and orders that row. removeCards and keepCards drop cards and shift the
 * rest left, so occupied slots stay contiguous from index 0. All instance methods are synchronized
 * on the board.
 */
package com.tt365.table;

public final class CardBoard {

	private MessageType[] deck = null;
	public MessageType[][] seatCards = null;
	public MessageType[] bottomCards = null;
	public byte landlordFlag = 0;
	public byte pendingFlag = 0;
	private StringBuffer debugText = new StringBuffer();
	private DoudizhuTable owner = null;
	
	public CardBoard(DoudizhuTable owner) {
		this.owner = owner;
		this.seatCards = new MessageType[3][0];
		this.deck = new MessageType[54];
	}

	public static int compareCards(MessageType a, MessageType b) {
		return a.recvCode - b.recvCode;
	}

	public final synchronized int countCards(int seatIdx) {
		int count = 0;
		if (this.seatCards[seatIdx] == null)
			return count;
		else {
			if (this.seatCards[seatIdx].length == 0)
				return count;
			for (int b = 0; b < this.seatCards[seatIdx].length; ++b)
				if (this.seatCards[seatIdx][b] != null)
					++count;
			return count;
		}
	}

	public final synchronized MessageType getCard(int seatIdx, int cardIdx) {
		MessageType card = null;
		// Indexes of 20 and above yield null instead of throwing, but a negative index still
		// throws ArrayIndexOutOfBoundsException.
		if (cardIdx < 20)
			card = this.seatCards[seatIdx][cardIdx];
		return card;
	}

	public final synchronized void sortSeat(byte type) {
		// Needs a prior successful loadCards, because bottomCards and the 20-slot rows are used
		// directly; seats outside 0..2 do nothing.
		if (type >= 0 && type < 3) {
			// the three bottom cards go to slots 17..19 of the given seat
			for (int k = 0; k < 3; ++k)
				this.seatCards[type][k + 17] = this.bottomCards[k];
			// Only the row for seat type gets a nonzero size. The pairwise exchange leaves it in
			// descending recvCode, with ties in descending level: codes 3,9,5 become 9,3,5 after
			// i=0 and 9,5,3 after i=1.
			for (int l = 0; l < 3; ++l) {
				int size = 0;
				if (type == -1)
					size = this.countCards(l);
				else if (type == l)
					size = this.countCards(l);
				for (int i = 0; i < size; ++i) {
					for (int j = i + 1; j < size; ++j) {
						MessageType a = this.seatCards[l][i];
						MessageType b = this.seatCards[l][j];
						if (a != null && b != null) {
							int largeIndex = i;
							int smallIndex = j;
							if (a.recvCode < b.recvCode) {
								MessageType temp = this.seatCards[l][smallIndex];
								this.seatCards[l][smallIndex] = this.seatCards[l][largeIndex];
								this.seatCards[l][largeIndex] = temp;
							} else if (a.recvCode == b.recvCode
									&& a.level < b.level) {
								MessageType temp = this.seatCards[l][smallIndex];
								this.seatCards[l][smallIndex] = this.seatCards[l][largeIndex];
								this.seatCards[l][largeIndex] = temp;
							}

						}
					}
				}
			}
		}
	}

	public final synchronized void removeCards(int seatIdx,
			MessageType[] cards) {
		// Each non-null card clears at most one slot, the first with equal sendCard and label, so
		// listing a card twice removes two copies; an empty array changes nothing.
		int count = cards.length;
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				MessageType card = cards[i];
				if (card != null) {
					for (int j = 0; j < this.seatCards[seatIdx].length; ++j) {
						MessageType mine = this.seatCards[seatIdx][j];
						if (mine != null) {
							if (mine.sendCard == card.sendCard
									&& mine.label.equals(card.label)) {
								this.seatCards[seatIdx][j] = null;
								break;
							}
						}
					}
				}
			}
			// Survivors move to the front in their old order and the tail is nulled, so countCards
			// and sortSeat see a contiguous row.
			int k = 0;
			for (int l = 0; l < this.seatCards[seatIdx].length; ++l) {
				if (this.seatCards[seatIdx][l] != null)
					this.seatCards[seatIdx][k++] = this.seatCards[seatIdx][l];
			}
			while(k < this.seatCards[seatIdx].length ) 
				this.seatCards[seatIdx][k++] = null;
		}
	}

	public final synchronized void loadCards(byte[] data) {
		// Any other length is ignored. Byte 1 is the landlord flag, bytes 2..52 hold 17 cards per
		// seat in seat order and bytes 53..55 the bottom cards (2 + 51 + 3 = 56); byte 0 is not
		// read.
		if (data.length == 56) {
			this.landlordFlag = data[1];
			this.seatCards = new MessageType[3][20];
			this.bottomCards = new MessageType[3];
			int offset = 2;
			for (int l = 0; l < 3; ++l) {
				int k = 0;
				while(k < 17)
					this.seatCards[l][k++] = new MessageType(data[offset++]);
				while(k < 20)
					this.seatCards[l][k++] = null;
			}
			for (int i = 0; i < 3; ++i)
				this.bottomCards[i] = new MessageType(data[offset++]);
		}
	}

	public final synchronized MessageType[] getBottomCards() {
		return this.bottomCards;
	}

	public final synchronized MessageType[] copyCards(int seatIdx,
			int[] indexes) {
		int count = indexes.length;
		MessageType[] cards = new MessageType[count];
		for (int i = 0; i < count; ++i)
			cards[i] = new MessageType(this.seatCards[seatIdx][indexes[i]]);
		return cards;
	}

	/**
	 * Drops the slots named in indexes and shifts the rest left: with indexes {1,3}, slots 0,2,4,5
	 * move to 0,1,2,3 and the last two slots become null.
	 */
	public final synchronized void keepCards(int seatIdx, int[] indexes) {
		int length = indexes.length;
		int pos = 0;
		for (int cardIdx = 0; cardIdx < 20; ++cardIdx) {
			boolean shouldRemove = false;
			for (int i = 0; i < length; ++i) {
				if (cardIdx == indexes[i]) {
					shouldRemove = true;
					break;
				}
			}
			if (!shouldRemove)
				this.seatCards[seatIdx][pos++] = this.seatCards[seatIdx][cardIdx];
		}
		while( pos < 20)
			this.seatCards[seatIdx][pos++] = null;
	}

	public final synchronized MessageType[] getSeatRow(int i) {
		return this.seatCards[i];
	}
}
