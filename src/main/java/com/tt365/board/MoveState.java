/*
 * Holds two Board instances plus per-slot flag pairs and counters for one move. setMove writes the
 * same first two values into both boards and gives each board a different third value. copyFrom
 * copies both boards, both flag arrays and last, and leaves count, pending, stage and the two
 * strings unchanged.
 */
package com.tt365.board;

public final class MoveState {
    Board first = new Board();
    Board second = new Board();
    String separator = new String("_");
    String spacer = new String(" ");
    int count = 0;
    int pending = -1;
    int stage = 0;
    boolean[] visited = new boolean[2];
    boolean[] dirty = new boolean[2];
    int last = -1;

    public MoveState() {
        for (int i = 0; i < 2; i++) {
            visited[i] = false;
            dirty[i] = false;
        }
    }

    /**
     * The second board receives c and the first receives d, so the two boards differ only in that
     * third argument.
     */
    public final void setMove(int a, int b, int c, int d) {
        second.set(a, b, c);
        first.set(a, b, d);
    }

    public final void copyFrom(MoveState other) {
        first.copyFrom(other.first);
        second.copyFrom(other.second);
        for (int i = 0; i < 2; i++) {
            visited[i] = other.visited[i];
            dirty[i] = other.dirty[i];
        }
        last = other.last;
    }
}
