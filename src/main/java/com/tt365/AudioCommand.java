/*
 * One sound request for AudioPlayerThread, naming the clip source, its timing, and a fallback kind
 * used if playback fails.
 */
package com.tt365;

import java.io.File;

public final class AudioCommand {

    public int resId = -1;//资源id号
    public long delayMs = 0;
    public long durationMs = 0;
    public boolean looping = false;//是否从文件播放
    public File file = null;

    public int kind = -1;
}
