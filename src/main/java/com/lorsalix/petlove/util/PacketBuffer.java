package com.lorsalix.petlove.util;

import com.lorsalix.petlove.bytes.ByteCodec;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte buffer with one position for writing and reading, little-endian (ByteCodec).
 * Layout: an int is 4 bytes; a string is an int byte count followed by its UTF-8 bytes; a byte
 * array is an int count followed by the bytes. A count of -1 stands for null.
 * Writes grow the buffer when the space runs out; reads past the written data throw
 * BufferUnderflowException.
 */
public class PacketBuffer {

    private byte[] buffer;
    private int position;
    /** End of the readable data (wrap) or of the data written so far (allocate). */
    private int limit;

    private PacketBuffer(byte[] buffer, int limit) {
        this.buffer = buffer;
        this.position = 0;
        this.limit = limit;
    }

    /** An empty buffer for writing, with room for capacity bytes. */
    public static PacketBuffer allocate(int capacity) {
        return new PacketBuffer(new byte[Math.max(capacity, 0)], 0);
    }

    /** A buffer for reading data from its start; the array is used, not copied. */
    public static PacketBuffer wrap(byte[] data) {
        return new PacketBuffer(data, data.length);
    }

    public int getPosition() {
        return position;
    }

    /** A copy of bytes [from, to). */
    public byte[] subBytes(int from, int to) {
        return Arrays.copyOfRange(buffer, from, to);
    }

    public void putInt(int value) {
        ensureRoom(4);
        ByteCodec.writeInt(value, buffer, position, buffer.length - position);
        advance(4);
    }

    public void putString(String value) {
        putByteArray(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public void putByteArray(byte[] value) {
        if (value == null) {
            putInt(-1);
            return;
        }
        putInt(value.length);
        ensureRoom(value.length);
        System.arraycopy(value, 0, buffer, position, value.length);
        advance(value.length);
    }

    public int getInt() {
        int value = ByteCodec.readInt(buffer, position, limit - position);
        position += 4;
        return value;
    }

    public String getString() {
        byte[] data = getByteArray();
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public byte[] getByteArray() {
        int length = getInt();
        if (length == -1)
            return null;
        if (length < 0 || length > limit - position)
            throw new BufferUnderflowException();
        byte[] data = Arrays.copyOfRange(buffer, position, position + length);
        position += length;
        return data;
    }

    private void ensureRoom(int count) {
        if (buffer.length - position < count)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + count));
    }

    private void advance(int count) {
        position += count;
        if (position > limit)
            limit = position;
    }
}
