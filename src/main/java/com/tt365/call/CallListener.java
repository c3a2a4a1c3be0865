/*
 * Empty interface; CallView reads TT365View.callListener as this type.
 */
package com.tt365.call;

public interface CallListener {
}
