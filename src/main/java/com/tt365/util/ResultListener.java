/*
 * Callback receiving an event name, its data and a yes/no outcome.
 */
package com.tt365.util;

public interface ResultListener
{
    public void onResult(String event, String data, boolean yesOrNo);
}
