/*
 * Empty marker interface with no members; BoardPickerPanel implements it.
 */
package com.tt365.i.board;

public interface BoardElement {
}
