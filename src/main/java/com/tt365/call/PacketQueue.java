/*
 * Array-backed queue of Packets: addLast appends, growing the array by two slots when full, and
 * removeFirst returns the head and shifts the rest down one place, so it costs time in proportion
 * to the count.
 */
package com.tt365.call;

public final class PacketQueue {
    private Packet[] items = new Packet[1];
    public int count = 0;

    // Always takes the head of the queue; the index argument is not used.
    public static Packet removeFirst(PacketQueue queue, int i) {
        // An empty queue throws ArrayIndexOutOfBoundsException rather than returning null.
        if (queue.count <= 0) {
            throw new ArrayIndexOutOfBoundsException("i=0 size=" + queue.count);
        }
        Packet first = queue.items[0];
        System.arraycopy(queue.items, 1, queue.items, 0, queue.count - 1);
        queue.count--;
        return first;
    }

    public static void addLast(PacketQueue queue, Packet packet) {
        if (queue.count >= queue.items.length) {
            Packet[] grown = new Packet[queue.items.length + 2];
            System.arraycopy(queue.items, 0, grown, 0, queue.items.length);
            queue.items = grown;
        }
        queue.items[queue.count++] = packet;
    }
}
