package com.draleza.remote;

/** Holds the buffer for reading/writing to the client.
*/
final class PipeBuffer {
    private byte[] buffer;
    private int size = 0;
    private int mode;
    private int position = 0;
    private static int READING = 1;
    private static int WRITING = 2;

    /** Defines how many extra bytes to add to buffer when re-sizing
    */
    private static final int INC_SIZE = 256;

    public PipeBuffer() { buffer = null; }
    public PipeBuffer(int size) { buffer = new byte[size]; }

    public byte[] getBytes() {
        // if in writing mode... i.e. previous call was one of the add methods
        if (mode == WRITING) {
            // set position back to 0
            position = 0;
        }
        mode = READING;
        int len = 0, posn = position;
        while (position < size && buffer[position++] != 0) len++;

        byte[] value = new byte[len];
        for (int i = 0; i < len; i++) {
            value[i] = buffer[posn+i];
        }
        return value;
    }

    public byte[] Buffer() { return buffer; }
    public int Length() { return position; }

    public int getRecLen() {
        // if in writing mode... i.e. previous call was one of the add methods
        if (mode == WRITING) {
            // set position back to 0
            position = 0;
        }
        mode = READING;
        int len = 0;
        if (position < size) {
            byte b1 = buffer[position++];
            if (position < size) {
                byte b2 = buffer[position++];
                int msb = b1 & 0xFF;
                int lsb = b2 & 0xFF;
                if (msb == 255 && lsb == 255) {
                    len = -1;
                } else {
                    len = (msb * 256) + lsb;
                }
            }
        }
        return len;
    }

    public void putRecLen(int reclen) {
        byte b1, b2; // "Most" and "Least" significant bytes
        if (reclen < 0) {
            b1 = (byte)255;
            b2 = (byte)255;
        } else {
            b1 = (byte)(reclen/256);
            b2 = (byte)(reclen%256);
        }
        putByte(b1);
        putByte(b2);
    }

    public void putBytes(byte[] value) {
        int len = value.length;
        Allow(len);
        for (int i = 0; i < len; i++) {
            buffer[position++] = value[i];
        }
    }

    public void putByte(byte value) {
        Allow(1);
        buffer[position++] = value;
    }

    public void putStr(String value) {
        putBytes(Convert.StrToBytes(value));
        putByte((byte)0);
    }

    public void putInt(int value) { putStr(Convert.IntToStr(value)); }
    public void putCmd(String cmd) { Reset(); putStr(cmd); }

    public void Allow(int len) {
        // if in reading mode... i.e. previous call was one of the read methods
        if (mode == READING) {
            // set position back to 0
            position = 0;
        }
        mode = WRITING;

        // calculate current size of buffer (if it exists)
        int buffSize = 0;
        if (buffer != null) buffSize = buffer.length;

        // Need current position + len in size
        size = position+len;

        // if the size of buffer can accommodate len
        int avail = buffSize-position;
        if (avail >= len) return;

        int incSize = INC_SIZE;

        // if extra size less than len
        if ((avail+incSize) < len) incSize = len-avail;

        // create new buffer of new size and transfer data
        byte[] temp = new byte[buffSize+incSize];
        for (int i = 0; i < position; i++) {
            temp[i] = buffer[i];
        }
        buffer = temp;
    }

    public void Reset() { position = size = 0; }
    public boolean Empty() { return (position >= size); }
}
