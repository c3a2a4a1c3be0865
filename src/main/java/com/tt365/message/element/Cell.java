/*
 * Token subclass adding a char symbol, an int index and a float weight, all zero.
 */
package com.tt365.message.element;

public final class Cell extends Tokens {

    public char
        symbol = 0 ;
    public int
        index = 0 ;
    public float
        weight = 0f ;

}
