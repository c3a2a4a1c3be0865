package com.tt365.game.view;

/**
 * 标记接口
 */
public interface Marker {
}
