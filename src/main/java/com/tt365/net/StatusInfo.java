/*
 * Plain holder of one status record's public fields, which the constructor sets to empty strings,
 * level -1, priority 2, coordinates -1.0, and zero type, count and times.
 */
package com.tt365.net;

public final class StatusInfo
{

    public String title;
    public short type;
    public byte level;
    public String text;
    public byte priority;
    public String url;
    public String extra;
    public long timestamp;
    public int count;
    public double latitude;
    public double longitude;
    public long updateTime;

    public StatusInfo()
    {
        title = "";
        type = 0;
        level = -1;
        text = "";
        priority = 2;
        url = "";
        extra = "";
        timestamp = 0L;
        count = 0;
        latitude = -1.0;
        longitude = -1.0;
        updateTime = 0L;
    }
}
