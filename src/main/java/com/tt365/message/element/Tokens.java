/*
 * Base token type holding one kind byte, zero after construction, plus fifteen CODE constants
 * numbered 0 through 14.
 */
package com.tt365.message.element;

public class Tokens {
	
	public byte
		kind ;
	public static byte 
		CODE_0 = 0, CODE_1 = 1 , CODE_2 = 2 , CODE_3 = 3 , CODE_4 = 4 
	  , CODE_5 = 5 , CODE_6 = 6 , CODE_7 = 7 , CODE_8 = 8 , CODE_9 = 9
	  , CODE_10 = 10 , CODE_11 = 11 , CODE_12 = 12 , CODE_13 = 13 , CODE_14 = 14 ;
	
	public Tokens() {
		kind = 0 ;
	}
	


}
