package com.tt365.board.ui;

// 标记接口: 棋盘设计窗口中的面板
public interface BoardPart {
}
