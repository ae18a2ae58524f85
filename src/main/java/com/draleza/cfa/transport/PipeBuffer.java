/*
 * Growable byte buffer for one protocol message, written by appending and read back as
 * zero-terminated fields and two-byte record lengths. position is the cursor both ways: puts
 * advance it, and Length reports it as the count of bytes written. After Reset and then Allow(n)
 * for an incoming reply, size marks the end of valid data, which getBytes, getRecLen and Empty
 * check against.
 */
package com.draleza.cfa.transport;

public final class PipeBuffer
{
  private int      size     = 0;
  private int      position = 0;
  private byte     buffer[] = null;
  private static final int INC_SIZE = 256;


  public PipeBuffer()
  {}

  public PipeBuffer( int new_size )
  {buffer = new byte[new_size]; }


  /**
   * getBytes reads the next zero-terminated field from the buffer.
   *  @return byte[]
   */
  public byte[]  getBytes()
  {
    int  l = 0;
    int  index = position;
    byte bytes[];

    while( ( position < size ) && ( buffer[position++] != 0 )) l++;
    bytes = new byte[l];
    for (int i = 0; i < l; i++) bytes[i] = buffer[index+i];

    return bytes;
  }

  public byte[]  Buffer()
  { return buffer; }

  public int Length()
  { return position; }

  public int getRecLen()
  {
    int  l, n = -1;
    byte ch1, ch2;

    if( position >= size )
      return -1;

    ch1 = buffer[position++];
    if( position >= size )
      return -1;

    ch2 = buffer[position++];
    // The two bytes form a big-endian unsigned value, so 0x01,0x2C gives 300. The pair FF,FF, or
    // fewer than two bytes left, yields -1 as the end marker.
    l = ch1&0xff;
    n = ch2&0xff;
    if ((l == 255) && (n == 255))
      n = -1;
    else
      n = l*256 + n;

    return n;
  }

  public void putRecLen(int len)
  {
    byte high, low;
    if (len < 0)
    {
      high = (byte)(-1);
      low = (byte)(-1);
    }
    else
    {
      // For example, 300 is written as 1 and 44.
      high = (byte)(len/256);
      low = (byte)(len%256);
    }
    putByte( high );
    putByte( low );
  }

  /**
   * putBytes adds a byte array to the buf
   * @param buf The byte[] which is to be added
   */
  public void  putBytes(byte buf[])
  {
    int l = buf.length;
    Allow(l);
    for (int i = 0; i < l; i++)
     buffer[position++] = buf[i];
  }


  public void  putByte(byte val)
  {
    Allow(1);
    buffer[position++] = val;
  }


  public void  putStr(String str)
  {
    putBytes(Convert.StrToBytes(str));
    putByte((byte)0);
  }


  public void  putInt(int i)
  {
    putStr(Convert.IntToStr(i));
  }

  /**
   * putCmd adds a command to the buffer and resets the buffer to ensure
   * no old data is still in the buffer
   * @param str The command to be added to the buffer
   */
  public void  putCmd(String str)
  {
    Reset();
    putStr(str);
  }

    /**
   * Allow extends the length of the buffer by the length specified.
   * @param len The extended length required
   */
   public void Allow(int len)
   {
    int  current = 0;
    int  available, increment;
    byte new_array[];

    if( buffer != null )
      current = buffer.length;
    // size is set to position plus len even when the array is already big enough.
    size = position + len;
    available = current - position;
    increment = INC_SIZE;
    if ( available >= len )
      return;
    // The array grows by 256, or by the exact shortfall when that is larger: with length 256,
    // position 200 and len 1000, available is 56 and the increment is 944, giving 1200.
    if( available + increment < len )
      increment = len - available;

    new_array = new byte[current+increment];
    for ( int i = 0; i < position; i++ )
      new_array[i] = buffer[i];

    buffer = new_array;
  }

  public void Reset()
  {
    // The array is kept and only the cursors are cleared, so later messages reuse it.
    position = 0;
    size     = 0;
  }

  public boolean Empty()
  { return ( position >= size ); }
}
