package com.tt365.chess;

/**
 * Marker interface implemented by the board chooser panel.
 */
public interface BoardMarker {
}
