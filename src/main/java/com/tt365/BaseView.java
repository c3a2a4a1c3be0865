package com.tt365;

/**
 * Gives the shared ChatLayout metrics under this name.
 */
public class BaseView extends ChatLayout {
}
