/*
 * Plain record for one page entry with every field public; the constructor sets pageNo, slot and
 * sequence to -1, leaves url, data and parent null, and starts ttl at the text "60s".
 */
package com.tt365.blacklist.data;

public final class PageEntry
{
    public String name;
    public int pageNo;
    public int slot;
    public String url;
    public long loadedAt;
    public byte[] data;
    public long stamp;
    public String ttl;
    public int retries;
    public MediaList parent;
    public long sequence;

    public PageEntry()
    {
        this.name = "";
        this.pageNo = -1;
        this.slot = -1;
        this.url = null;
        this.loadedAt = 0L;
        this.data = null;
        // Starts stamp 75000 ms before the moment of construction rather than at it.
        this.stamp = System.currentTimeMillis() - 75000L;
        this.ttl = "60s";
        this.retries = 0;
        this.parent = null;
        this.sequence = -1L;
    }
}
