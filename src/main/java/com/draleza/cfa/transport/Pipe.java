/*
 * Frames request and reply messages for the remote protocol over a TCP socket. Callers build a
 * request in the shared PipeBuffer with the put methods, starting with putCmd, which clears it.
 * exchange then sends the request and replaces the buffer contents with the reply, which the get
 * methods read field by field in the order the server wrote them. Each message travels behind a
 * six-byte ASCII header holding a status digit and the payload length, and a non-zero reply status
 * becomes a CFAException carrying the server's text. Optional logging copies every byte sent and
 * received to two local files.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  The Pipe Class is the main transfer class of the remote protocol. It allows
 *  for the passing of arrays of bytes, integers and strings.
 */
public final class Pipe
{
  /**
   * Null until connect runs; setLogging checks it to refuse enabling logging once a connection
   * exists.
   */
  private Socket socket;
  private InputStream input;
  private OutputStream output;
  /**
   * Status digit from the last reply header, sent back as the first header byte by write; read
   * clears a non-zero value before throwing.
   */
  private int status;
  /**
   * Text of the last error reply, kept after the exception is thrown so getErrorMsg can still
   * return it.
   */
  private String ErrorMsg;
  /**
   * One buffer holds both the outgoing request and, after exchange, the incoming reply.
   */
  private PipeBuffer  buffer;

  private boolean logging;
  private OutputStream logInput, logOutput;

  private void initFields()
  {
    socket = null;
    logging = false;
  }

  /**
   * Pipe Constructor
   */

  public Pipe( )
  {
    initFields();
    buffer  = new PipeBuffer( );
  }


  /**
   * connect(host, port) creates the socket for communication with the host
   *  and port provided.
   * @param host The host's address
   * @param port The host's port
   */

  public void connect( String host, int port ) throws CFAException
  {
    try {
      // A CFAException from the socket overload passes through unchanged; any other failure, such
      // as an unknown host or a refused connection, is wrapped.
      connect(new Socket( host, port ));
    }
    catch( CFAException e ) {
      throw e;
    }
    catch( Exception e ) {
      throw new CFAException( "Connect Failed", e );
    }
  }


  /**
   * connect(socket) creates the communication streams from the socket
   * provided.
   */

  public void connect( Socket s ) throws CFAException
  {
    try {
      socket = s;
      // Disabling Nagle's algorithm makes each small request leave at once instead of waiting to
      // be coalesced.
      socket.setTcpNoDelay(true);

      input = socket.getInputStream( );
      output= socket.getOutputStream( );
    }
    catch( Exception e ) {
      close( );
      throw new CFAException( "Connect Failed", e );
    }

  }

  /**
   * Releases the socket, with its streams, and the log files; the pipe is not used after this.
   */
  public void close( ) throws CFAException
  {
    setLogging( false );
    try {
      if( socket != null )
        socket.close( );
    }
    catch( IOException e ) {
      throw new CFAException( "Pipe Error: close failed", e );
    }
  }

  public String getErrorMsg( )
  {
    return ErrorMsg;
  }


  /**
   * putBytes(buf) adds the byte[] array specified to the current buffer.
   *  @param buf
   */

  public void putBytes( byte[] buf )
  {
    buffer.putBytes( buf );
  }

  /**
   * A string becomes its bytes plus a zero terminator, which is the separator getBytes uses to
   * split fields.
   */
  public void putStr( String str )
  {
     putBytes( Convert.StrToBytes(str) );
     buffer.putByte( (byte)0 );
  }

  public void putByte( byte val )
  {
    buffer.putByte( val );
  }

  /**
   * Integers travel as the text from Convert.IntToStr, forming one zero-terminated field.
   */
  public void putInt( int i )
  {
    putStr( Convert.IntToStr(i) );
  }

  /**
   * Clearing first drops whatever is left of the previous reply, so the command is the first field
   * of the new request.
   */
  public void putCmd( String str )
  {
    reset( );
    putStr( str );
  }

  public void putRecLen( int len )
  {
    buffer.putRecLen( len );
  }

  /**
   * Consumes the next zero-terminated reply field, so get calls must follow the server's field
   * order.
   */
  public int getInt( )
  {
    return Convert.BytesToInt(getBytes( ));
  }

  public byte[] getBytes( )
  {
    return buffer.getBytes( );
  }

  public String getStr( )
  {
    return Convert.BytesToStr( getBytes( ) );
  }

  /**
   * exchange send the current buffer, clears it and fills it with the
   * response.
   */

  public void exchange( ) throws CFAException
  {
    write( buffer );
    // The reset is needed so the reply is stored from offset 0 and reading starts at its first
    // field.
    buffer.Reset( );
    read( buffer );
  }

  public void exchange( PipeBuffer buf ) throws CFAException
  {
    write( buf );
    buf.Reset( );
    read( buf );
  }

  public void reset( )
  {
    buffer.Reset();
  }


  /**
   * write(Buf) sends the bytes in the buffer to the remote server.
   * It will correctly send messages up to 99999 bytes.
   * @param buf
   * @throws CFAException
   */

  private void write( PipeBuffer buf ) throws CFAException
  {
    byte[]  write_buf;
    int len = buf.Length( );
    int l = len;
    int i, j;
    // Four digits leave byte 5 as a zero terminator, and five digits overwrite it: a length of 123
    // gives '0','1','2','3',0 after the status, and 12345 gives '1','2','3','4','5'.
    int hdr_len = ( len > 9999 ) ? 5 : 4;

    write_buf = new byte[6];
    write_buf[0] = (byte)(status + 0x30);
    write_buf[5] = 0x00;

    for ( i = 0; i < hdr_len; i++ )
    {
      j = l % 10;
      l = l / 10;
      // Digits are stored from the last position backwards, so the most significant one ends up at
      // index 1.
      write_buf[hdr_len-i] = (byte)(j + 0x30);
    }

    try
    {
      logWrite( output, write_buf, 0, write_buf.length );
      // Only the first len bytes are sent; the array beyond them is spare capacity.
      logWrite( output, buf.Buffer( ), 0, len );
      output.flush( );
    }
    catch( IOException e )  {
      throw new CFAException( "Pipe Error: write failed", e );
    }
  }

  /**
   * read(Buf) Read from the communications stream until the Buf length
   * has been received or an error occurs
   */

  private void read( PipeBuffer buf ) throws CFAException
  {
    int len = 0;
    byte[] read_buf;
    int i = 0;
    int j = 0;
    int n = 0;

    try
    {
      read_buf = new byte[6];
      // The six-byte header may arrive in several reads; the stream ending before it is whole
      // throws.
      for (; j < read_buf.length; j += n )
      {
        n = logRead( input, read_buf, j, read_buf.length - j );
        if( n < 0 )
          throw new CFAException( "Pipe Error: header length" );
      }
      j = 0;

      status = read_buf[i] - 0x30;
      for (i = 1; i < 6; i++ )
      {
        // Parsing stops at the first byte below '0', which is the zero after a four-digit length;
        // '0','0','1','2','3',0 gives status 0 and length 123.
        if( read_buf[i] < 0x30 ) break;
        len = len * 10 + (read_buf[i] - 0x30);
      }

      // Because Reset left position at 0, this sets the reply's end to len, which getBytes and
      // Empty later check against.
      buf.Allow( len );

      for (; len > 0; len -=n )
      {
        // The array is fetched after Allow because Allow may replace it. The loop repeats because
        // a read may return fewer bytes than asked, and a negative count means the stream ended
        // early.
        n = logRead ( input, buf.Buffer(), j, len);
        if( n < 0 )
          throw new CFAException( "Pipe Error: buffer length" );
        j += n;
      }

      if( status != 0 )
      {
        // A non-zero status means the payload holds the error message
        ErrorMsg = new String( buf.getBytes( ) );
        // Clearing the status here makes the next request header carry zero again.
        status = 0;
        throw new CFAException( ErrorMsg );
      }
    }
    catch( IOException e ) {
      throw new CFAException( "Pipe Error: read failed", e );
    }
  }

  /**
   * Logging writes to net.in and net.out in the working directory, truncating both, and can only
   * be enabled before connecting.
   */
  public void setLogging( boolean enable ) throws CFAException
  {
    if( enable )
    {
      if ( socket != null )
        throw new CFAException(
          "Cannot set logging on once connection has been established" );

      closeLogs( );
      try
      {
        logInput = new FileOutputStream( "net.in" );
        logOutput = new FileOutputStream( "net.out" );
      }
      catch( IOException e )
      {
        throw new CFAException( "Couldn't open log file:", e );
      }
    }
    else
    {
      closeLogs( );
      logInput = null;
      logOutput = null;
    }
    logging = enable;
  }

  private void closeLogs( ) throws CFAException
  {
    try
    {
      if( logInput != null ) logInput.close( );
      if( logOutput != null ) logOutput.close( );
    }
    catch( IOException e )
    {
      throw new CFAException( "Couldn't close log file:", e );
    }
  }

  public boolean getLogging( )
  {
     return logging;
  }


  private int logRead( InputStream stream, byte[] buf ) throws IOException
  {
    int n;
    n = stream.read(buf);
    // Only bytes actually received are logged, so an end-of-stream result of -1 writes nothing.
    if( logging && n > 0 )
    {
      logInput.write( buf, 0, n );
    }
    return n;
  }


  private int logRead( InputStream stream,
                            byte[] buf,
                            int off,
                            int len ) throws IOException
  {
    int n;
    n = stream.read( buf, off, len );
    if( logging && n > 0 )
    {
      logInput.write( buf, off, n );
    }
    return n;
  }


  private void logWrite( OutputStream stream, byte[] buf ) throws IOException
  {
    stream.write( buf );
    if( logging )
    {
      logOutput.write( buf );
    }
  }


  private void logWrite( OutputStream stream,
                          byte[] buf,
                          int off,
                          int len ) throws IOException
  {
    stream.write( buf, off, len );
    if( logging )
    {
      logOutput.write( buf, off, len );
    }
  }

}
