package com.tt365.game;

/*
 * A message type with its payload bytes.
 * 中文说明：消息类型及其数据。
 */
public final class Packet {

    public byte type = 0;
    /**
     * Stays null until set, so readers must allow a missing payload.
     */
    public byte[] payload = null;

    public Packet() {
    }
}
