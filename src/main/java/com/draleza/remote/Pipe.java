/*
 * Frames messages on one socket connection. Callers append zero-terminated text fields to the
 * shared PipeBuffer and Write sends them behind a six-byte header. Read replaces the buffer with
 * the next payload, which callers then take field by field in order. The header holds a status
 * digit, four decimal length digits and a zero byte, and a received nonzero status is raised as an
 * exception.
 */
package com.draleza.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/** Class which handles the socket communication between client and server.
    A single pipe can be used for communication with one client session only.
*/

final class Pipe {
    private String ErrorMsg;
    private PipeBuffer buffer;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Only putRecLen and wontTake consult this cap; putStr and putBytes grow the buffer past it.
     */
    private int MAXBUF;
    /**
     * Status digit from the latest read header, which write reuses; it is 0 until a read.
     */
    private int status;
    private void initFields() {
        // Maximum number of bytes sent in one message
        MAXBUF = 4000;
    }

    public Pipe() {
        initFields();

        buffer = new PipeBuffer();
    }

    public Pipe(Socket skt) throws IOException {
        initFields();

        socket = skt;
        buffer = new PipeBuffer();
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);

        // Disable Nagle's algorithm
        socket.setTcpNoDelay(true);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public String getErrorMsg() { return ErrorMsg; }

    public void putBytes(byte[] bytes) { buffer.putBytes(bytes); }
    public void putStr(String value) {
        putBytes(Convert.StrToBytes(value));
        buffer.putByte((byte)0);
    }
    public void putByte(byte value) { buffer.putByte(value); }
    public void putInt(int value) { putStr(Convert.IntToStr(value)); }
    public void putCmd(String cmd) { reset(); putStr(cmd); }

    public int getRecLen() { return buffer.getRecLen(); }
    public void putRecLen(int reclen) throws IOException {
        // flush the buffer to the client if the record and its two length
        // bytes don't fit within MAXBUF
        if (buffer.Length()+reclen+2 > MAXBUF) write(buffer);
        buffer.putRecLen(reclen);
    }

    public boolean wontTake(int reclen) {
        return ((buffer.Length()+reclen+2) > MAXBUF);
    }
    /**
     * Overwrites the first payload byte with an ASCII digit, so 4 becomes '4'; this retypes only a
     * message whose first field is a one-digit type.
     */
    public void setType(int msgType) { buffer.Buffer()[0] = (byte)(msgType+48); }

    public int Length() { return buffer.Length(); }

    public int getInt() { return Convert.BytesToInt(getBytes()); }
    public byte[] getBytes() { return buffer.getBytes(); }
    public String getStr() { return Convert.BytesToStr(getBytes()); }

    public void exchange() throws IOException {
        write(buffer);
        buffer.Reset();
        read(buffer);
    }
    public void exchange(PipeBuffer buffer) throws IOException {
        write(buffer);
        buffer.Reset();
        read(buffer);
    }
    public void reset() { buffer.Reset(); }

    private void write(PipeBuffer buffer) throws IOException {
        int l = buffer.Length();
        byte[] header = new byte[6];
        header[0] = (byte)(status+48);
        int rem_len = l;
        // Digits fill from the right, so length 123 gives '0','1','2','3' after the status byte.
        for (int i = 0; i < 4; i++) {
            header[4-i] = (byte)(rem_len%10+48);
            rem_len /= 10;
        }
        header[5] = 0;
        output.write(header, 0, header.length);
        output.write(buffer.Buffer(), 0, l);
        output.flush();
        buffer.Reset();
    }
    
    private void read(PipeBuffer buffer) throws IOException {
        byte[] header = new byte[6];
        
        // The header may arrive in several reads; the stream ending before it is whole throws.
        for (int got = 0, n; got < header.length; got += n) {
            n = input.read(header, got, header.length - got);
            if (n < 0) {
                throw new TCARemoteException("Pipe Error: header length");
            }
        }
  
        status = header[0] - 48;
        int dataLen = 0;
        for (int i = 0; i < 4; i++) {
            dataLen = dataLen * 10;
            dataLen += (header[1+i] - 48);
        }

        // Allow sizes the buffer and marks dataLen bytes readable while position stays 0, so the
        // first get starts at the payload's beginning.
        buffer.Allow(dataLen);
        int read, total = 0;
        while (dataLen > 0) {
            // One read may return fewer bytes than asked, so the offset advances until the whole
            // payload is in.
            read = input.read(buffer.Buffer(), total, dataLen);
            if (read < 0) {
                throw new TCARemoteException("Pipe Error: buffer length");
            }
            total += read;
            dataLen -= read;
        }
        switch (status) {
            case 0:
                break;
            default:
                // The payload's first zero-terminated field becomes the error text.
                ErrorMsg = new String(buffer.getBytes());
                throw new TCARemoteException(ErrorMsg);
        }
    }

    public boolean Read() throws IOException {
        buffer.Reset();
        try {
            read(buffer);
        } catch (InterruptedIOException e) {
            return false;
        }
        return true;
    }

    public void Write() throws IOException { write(buffer); }

    public void Flush() throws IOException {
        if (buffer.Length() > 0) write(buffer);
    }

    public boolean Empty() { return buffer.Empty(); }
}
