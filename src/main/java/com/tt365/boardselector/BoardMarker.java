/*
 * Marker interface with no members; BoardSelectorPanel implements it.
 */
package com.tt365.boardselector;

public interface BoardMarker {
	
}
