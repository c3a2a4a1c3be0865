/*
 * Pairs a Position with a side, a result and a checked flag. copyFrom copies all four, while
 * samePosition compares board content only. result starts at -1 and side at 0.
 */
package com.tt365.chess3;

/**
 * 游戏状态，包含局面及若干状态字段。
 */
public final class GameState
{
    // ── 数据字段 ──
    public Position position;
    public byte side;
    public byte result;
    public boolean checked;

    // ── 构造方法 ──
    public GameState() {
        this.position = new Position();
        this.side = 0;
        this.result = (byte) -1;
        this.checked = false;
    }

    // ── 方法 ──
    /** 设置棋盘格子 */
    public final void setCell(int x, int y, int piece) {
        this.position.setCell(x, y, piece);
    }

    /** 比较两个游戏状态的局面是否相同 */
    public final boolean samePosition(GameState other) {
        // Stays true only while everything compared matches, so true means the positions are
        // equal. It checks kingPos, then the 2 × 2 flags, then all 9 × 10 cells, and stops at the
        // first mismatch; turn, side, result and checked are ignored.
        boolean different = true;
        Position pos1 = this.position;
        Position pos2 = other.position;
        if (pos1.kingPos[0] != pos2.kingPos[0]) {
            different = false;
        } else if (pos1.kingPos[1] != pos2.kingPos[1]) {
            different = false;
        } else {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    if (pos1.flags[i][j] != pos2.flags[i][j]) {
                        different = false;
                        break;
                    }
                }
                if (!different) {
                    break;
                }
            }
            if (different) {
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 10; j++) {
                        if (pos1.cells[i][j] != pos2.cells[i][j]) {
                            different = false;
                            break;
                        }
                    }
                    if (!different) {
                        break;
                    }
                }
            }
        }
        return different;
    }

    /** 从另一个状态复制完整状态 */
    public final void copyFrom(GameState state) {
        // Delegates to Position.copyFrom, which copies element by element, so the two states keep
        // separate arrays afterwards.
        this.position.copyFrom(state.position);
        this.side = state.side;
        this.result = state.result;
        this.checked = state.checked;
    }
}
