/*
 * Process-wide call settings and session state in static fields, including a shared
 * DatagramSocket. Defaults are empty strings and zeros, except the speex codec name, one channel
 * and automatic reconnection turned on.
 */
package com.tt365.call;

import java.net.DatagramSocket;

public final class Settings {
    public static String account = "";
    public static String password = "";
    public static byte status = 0;
    public static long timestamp = 0L;
    public static boolean autoReconnect = true;
    public static boolean muted = false;
    public static String serverHost = "";
    public static String localIp = "";
    public static int localPort = 0;
    public static DatagramSocket socket = null;
    public static String sessionId = "";
    public static int retryCount = 0;
    public static String codecName = "speex";
    public static int channelCount = 1;
    public static String nickname = "";
    public static int mode = 0;
    public static String lastError = "";
    public static int volume = 0;
}
