/*
 * Marker interface with no methods, implemented by BoardView.
 */
package com.tt365.board.view;

public interface Renderable {
}
