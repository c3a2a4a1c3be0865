/*
 * Turns a one-byte card code into suit, rank and suit key, with two fixed codes for the jokers;
 * the copy constructor duplicates a decoded card.
 */
package com.tt365.table2;

public final class Card {
	public String suitName = "s";


	public byte value;
	public byte rank;

	public byte suit = 0;
	
	public byte code;
	public static byte JACK = 0x0b;
	public static byte QUEEN = 0x0c;
	public static byte KING = 0x0d;
	
	public static byte SMALL_JOKER = 0x11;
	public static byte BIG_JOKER = 0x12;

	public static byte SMALL_JOKER_CODE = 0x57;
	public static byte BIG_JOKER_CODE = 0x58;
	
	public byte visible = 1;
	
	/**
	 * Non-joker codes are split as suit = code / 17 and rank = code - suit * 17. For example, code
	 * 45 gives suit 2 and rank 11, which equals JACK.
	 */
	public Card(byte pk) {
		this.code = pk;
		if (this.code == BIG_JOKER_CODE) {
			//88
			this.value = this.rank = BIG_JOKER;
			this.suit = 4;
			this.suitName = "w";
		} else if (this.code == SMALL_JOKER_CODE) {
			this.value = this.rank = SMALL_JOKER;
			this.suit = 4;
			this.suitName = "w";
		} else {
			this.suit = (byte) (code / 17);
			this.value = this.rank = (byte) (this.code - suit * 17);
			
			// The suit must be 0 to 3 so that 3 - suit is a valid index; both jokers take suit 4
			// and never reach this line.
			this.suitName = CardRenderer.suitKeys[3 - suit];
		}
	}
	
	/**
	 * Field visible is not copied and keeps its default of 1.
	 */
	public Card(Card other) {		
		this.suitName = other.suitName;
		this.value = other.value;
		this.rank = other.rank;
		this.suit = other.suit;
		this.code = other.code;
	}
}
