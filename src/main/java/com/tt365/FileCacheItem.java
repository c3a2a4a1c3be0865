/*
 * Abstract record for one cached file: size, file, label arrays, state bytes and raw data; new
 * items start at version 1 and flags 1, and subclasses provide loadFrom and getFileName.
 */
package com.tt365;

import java.io.File;

public abstract class FileCacheItem
{
    public int size;
    public File cacheFile;
    public String[] labels;
    public long[] timestamps;
    public byte state;
    public byte version;
    public byte flags;
    public String label;
    public byte[] data;

    public FileCacheItem() {
        this.size = 0;
        this.cacheFile = null;
        this.labels = null;
        this.timestamps = null;
        this.state = 0;
        this.version = 1;
        this.flags = 1;
        this.label = "";
        this.data = null;
    }
    
    public abstract void loadFrom(final File p0);
    
    public abstract String getFileName();
}
