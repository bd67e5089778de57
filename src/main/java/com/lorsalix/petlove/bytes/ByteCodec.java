/*
 * Reads and writes booleans, bytes, shorts, ints, longs, floats, doubles and chars at a given
 * offset in a byte array, and converts byte arrays to and from hex text. Each read and write takes
 * length as the number of bytes available from offset, and throws BufferUnderflowException when
 * that is smaller than the value needs. Neither the offset nor the array's real size is checked
 * here, so bounds errors surface as array index exceptions. Floats and doubles travel as their raw
 * bit patterns through the int and long routines, and chars travel as 16-bit shorts.
 */
package com.lorsalix.petlove.bytes;

import java.nio.BufferUnderflowException;

// Little-endian encoding of primitives into byte arrays, plus hex conversion.
public class ByteCodec {

    /**
     * A boolean takes one byte: 1 for true and 0 for false.
     */
    public static void writeBoolean(boolean value, byte[] buffer, int offset, int length){
        if(length<1)
            throw new BufferUnderflowException();

        buffer[offset] = (byte)(value?1:0);
    }

    public static void writeByte(byte value, byte[] buffer, int offset, int length){
        if(length<1)
            throw new BufferUnderflowException();

        buffer[offset] = value;
    }

    public static void writeShort(short value, byte[] buffer, int offset, int length){
        if(length<2)
            throw new BufferUnderflowException();

        // The low byte is written first, so 0x1234 writes 0x34 and then 0x12.
        buffer[offset+0] = (byte)(value>>0&0xff);
        buffer[offset+1] = (byte)(value>>8&0xff);
    }

    public static void writeInt(int value, byte[] buffer, int offset, int length){
        if(length<4)
            throw new BufferUnderflowException();

        // 0x01020304 becomes the bytes 04 03 02 01, from offset upward.
        buffer[offset+0] = (byte)(value>>0&0xff);
        buffer[offset+1] = (byte)(value>>8&0xff);
        buffer[offset+2] = (byte)(value>>16&0xff);
        buffer[offset+3] = (byte)(value>>24&0xff);
    }

    public static void writeLong(long value, byte[] buffer, int offset, int length){
        if(length<8)
            throw new BufferUnderflowException();

        buffer[offset+0] = (byte)(value>>0&0xff);
        buffer[offset+1] = (byte)(value>>8&0xff);
        buffer[offset+2] = (byte)(value>>16&0xff);
        buffer[offset+3] = (byte)(value>>24&0xff);
        buffer[offset+4] = (byte)(value>>32&0xff);
        buffer[offset+5] = (byte)(value>>40&0xff);
        buffer[offset+6] = (byte)(value>>48&0xff);
        buffer[offset+7] = (byte)(value>>56&0xff);
    }

    public static void writeFloat(float value, byte[] buffer, int offset, int length){
        if(length<4)
            throw new BufferUnderflowException();

        // floatToIntBits turns 1.0f into 0x3F800000, which is stored as 00 00 80 3F; every NaN is
        // written as the one canonical NaN pattern.
        writeInt(Float.floatToIntBits(value),buffer, offset, length);
    }

    public static void writeDouble(double value, byte[] buffer, int offset, int length){
        if(length<8)
            throw new BufferUnderflowException();

        writeLong(Double.doubleToLongBits(value),buffer, offset, length);
    }

    public static void writeChar(char c, byte[] buffer, int offset, int length){
        if(length<2)
            throw new BufferUnderflowException();

        // Each UTF-16 unit is written on its own, so a surrogate pair takes two calls.
        writeShort((short)c, buffer, offset, length);
    }

    public static void writeChars(char[] chars, int charStart, int charCount,
                           byte[] buffer, int offset, int length){
        // Two bytes are needed per char, e.g. 3 chars need a length of 6; each inner call gets the
        // remaining length, so its own check stays consistent.
        if(length<charCount*2)
            throw new BufferUnderflowException();

        for(int i=0;i<charCount;i++)
            writeChar(chars[charStart+i],buffer,offset+i*2,length-i*2);
    }

    public static boolean readBoolean(byte[] buffer, int offset, int length){
        if(length<1)
            throw new BufferUnderflowException();

        // Any nonzero byte reads as true, not just 1.
        return buffer[offset]!=(byte)0;
    }

    public static byte readByte(byte[] buffer, int offset, int length){
        if(length<1)
            throw new BufferUnderflowException();

        return buffer[offset];
    }

    public static short readShort(byte[] buffer, int offset, int length){
        if(length<2)
            throw new BufferUnderflowException();

        // Masking with 0xff drops sign extension: byte 0x80 widens to 0xFF80 and the mask keeps
        // 0x0080; the final short cast makes a high byte of 0x80 or above negative again.
        return (short)((
                ((short)buffer[offset+0]<<0)&0xff)|(
                ((short)buffer[offset+1]<<8)&0xff00));
    }

    public static int readInt(byte[] buffer, int offset, int length){
        if(length<4)
            throw new BufferUnderflowException();

        return ((
                ((int)buffer[offset+0]<<0)&0xff)|(
                ((int)buffer[offset+1]<<8)&0xff00))|(
                ((int)buffer[offset+2]<<16)&0xff0000)|(
                ((int)buffer[offset+3]<<24)&0xff000000);
    }

    public static long readLong(byte[] buffer, int offset, int length){
        if(length<8)
            throw new BufferUnderflowException();

        // The L suffixes matter: an int mask such as 0xff000000 would widen to 0xFFFFFFFFFF000000
        // and let sign bits from the fourth byte leak into the upper half.
        return ((
                ((long)buffer[offset+0]<<0)&0xffL)|(
                ((long)buffer[offset+1]<<8)&0xff00L))|(
                ((long)buffer[offset+2]<<16)&0xff0000L)|(
                ((long)buffer[offset+3]<<24)&0xff000000L)|(
                ((long)buffer[offset+4]<<32)&0xff00000000L)|(
                ((long)buffer[offset+5]<<40)&0xff0000000000L)|(
                ((long)buffer[offset+6]<<48)&0xff000000000000L)|(
                ((long)buffer[offset+7]<<56)&0xff00000000000000L);
    }

    public static float readFloat(byte[] buffer, int offset, int length){
        if(length<4)
            throw new BufferUnderflowException();

        // Reverses writeFloat, so the bit pattern round-trips exactly.
        return Float.intBitsToFloat(readInt(buffer,offset,length));
    }

    public static double readDouble(byte[] buffer, int offset, int length){
        if(length<8)
            throw new BufferUnderflowException();

        return Double.longBitsToDouble(readLong(buffer,offset, length));
    }

    public static char readChar(byte[] buffer, int offset, int length){
        if(length<2)
            throw new BufferUnderflowException();

        return (char)readShort(buffer,offset, length);
    }

    public static boolean readChars(byte[] buffer, int offset, int length,
                                 char[] chars, int charStart, int charCount){
        // Here length is the number of bytes to decode, not spare room: it must be at least 2 and
        // must decode to no more than charCount chars, e.g. a length of 6 needs a charCount of 3
        // or more.
        if(length<2)
            throw new BufferUnderflowException();

        if(length/2>charCount)
            throw new BufferUnderflowException();

        // The loop steps two bytes at a time; with an odd length such as 5, the first two chars
        // are stored and then the lone last byte makes readChar throw.
        for(int i=0;i<length;i+=2)
            chars[i/2+charStart] = readChar(buffer, offset+i, length-i);

        return true;
    }

    public static String toHex(byte[] buffer) {

        // A null or empty array gives an empty string.
        if (buffer == null || buffer.length == 0)
            return "";

        StringBuilder ret = new StringBuilder();

        for (int i = 0; i < buffer.length; i++) {

            // &0xff reads the byte as 0..255 and a single digit is zero-padded, so -1 becomes FF
            // and 10 becomes 0A; every byte yields exactly two upper-case characters.
            String temp = Integer.toHexString((int)buffer[i]&0xff);
            if (temp.length() == 1)
                ret.append('0');

            ret.append(temp.toUpperCase());
        }

        return ret.toString();
    }

    public static byte[] fromHex(String hex){

        // A null or empty string gives null rather than an empty array.
        if(hex==null||hex.equals(""))
            return null;

        // Upper-casing lets lower-case digits match the map in hexNibble.
        hex = hex.toUpperCase();

        // length/2 rounds down, so an odd trailing digit is ignored: 0aF yields the single byte
        // 0x0A.
        byte[] ret = new byte[hex.length()/2];
        char[] buffer = hex.toCharArray();
        for( int i=0;i<ret.length;i++)
            ret[i] = (byte) ((hexNibble(buffer[i*2])<<4)|(hexNibble(buffer[i*2+1])));

        return ret;
    }

    private static byte hexNibble(char c){

        // A digit's position in this string is its value; any other character throws
        // NumberFormatException.
        String map = "0123456789ABCDEF";
        int n = map.indexOf(c);
        if(n<0)
            throw new NumberFormatException("Not a hex digit: "+c);
        return (byte) n;
    }

}
