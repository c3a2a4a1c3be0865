package com.tt365.blacklist.data;

/**
 * Totals of a weibo page as the server reports them (message 26): how many posts the user has, and
 * the smallest post index received so far (-1 before any).
 */
public final class FeedStats {

	public int count = 0;

	public int minIndex = -1;

}
