package com.tt365;

/**
 * A LayoutPanel under another name.
 */
public interface Screen extends LayoutPanel {
}
