/*
 * Callbacks for an async task's status text, byte progress and timeout.
 */
package com.tt365.util;

/**
 * 异步任务的状态监听器
 *
 */
public interface TaskListener
{
    public void onStatus(String status);
    
    public void onProgress(long downloadedBytes);
    
    public void onTimeout(long totalSize);
}
