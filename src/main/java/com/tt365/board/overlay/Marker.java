/*
 * Declares an empty interface with no methods, so implementing it only tags a type.
 */
package com.tt365.board.overlay;

public interface Marker {

}
