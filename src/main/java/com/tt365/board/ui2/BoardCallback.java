package com.tt365.board.ui2;

// Marker interface with no members.
public interface BoardCallback {
}
