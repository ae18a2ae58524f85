/*
 * Client handle for one named remote service, carrying its input, output and result-set values
 * over the application's Pipe. initGeneric or init must run first; both send a "service" command
 * that returns the server handle and a parameter description parsed by ServiceDetails. execute
 * sends the inputs in the server's order and, unless it is asynchronous, reads the outputs from
 * the reply; an asynchronous run completes through poll. Result rows are then pulled with fetch,
 * which requests record batches into a separate PipeBuffer as each batch is used up. Every
 * exchange runs inside synchronized(pipe), so one request and its reply don't interleave with
 * other threads on the same Pipe.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class Service
{
  private Application application;

  private String   name;

  /**
   * These arrays are indexed by the number callers pass to the parameter, setter and getter
   * methods.
   */
  private DataItem[]    Inputs;
  private DataItem[]    Outputs;
  private DataItem[]    Results;

  /**
   * The same items in the server's declared order, null until initGeneric or the first execute.
   * They hold the same DataItem objects as the client arrays, so values the server writes into
   * them show up through Outputs and Results.
   */
  private DataItem[]    serverInputs;
  private DataItem[]    serverOutputs;
  private DataItem[]    serverResults;

  private int      handle;

  private Pipe     pipe;

  /**
   * Created only when the service has result columns; it keeps fetched records apart so reading
   * rows doesn't disturb the pipe's own buffer.
   */
  private PipeBuffer    fetch_buf;

  private String    ErrorMsg;

  /**
   * Set by fetchOutputParams after each completed run and cleared by fetch when it reaches the end
   * marker.
   */
  private boolean   haveMoreData;

  private ServiceDetails serviceDetails;

  private void initFields( )
  {
    serverInputs = null;
    serverOutputs = null;
    serverResults = null;
    haveMoreData = false;
    serviceDetails = null;
  }

  private Service( ){ initFields( ); }

  protected Service( Application app )
  {
    initFields( );
    application = app;
    ErrorMsg = "";
  }


  /**
   * For each server item, looks for a client item with the same name, ignoring case. The result
   * follows the server's order, client items with no match are not sent, and unmatched server
   * items get an empty-string placeholder. For example, client [B, A] against server [a, c] gives
   * [A, placeholder]. Every client slot must be filled, because each one is dereferenced.
   */
  private DataItem[] mapItems( DataItem[] clientItems,
                                     DataItem[] serverItems )
  {
    DataItem[] newItems = new DataItem[serverItems.length];
    for (int i=0; i< serverItems.length; i++)
    {
      int j;
      for (j=0; j< clientItems.length; j++ )
      {
        if ( clientItems[j].getName( ).equalsIgnoreCase( serverItems[i].getName( ) ) )
        {
          newItems[i] = clientItems[j];
          break;
        }
      }
      if( j == clientItems.length )
      {
        newItems[i] = new DataItem( "", DataItem.Constants.CHARACTER, 1, 0 );
        newItems[i].setValueStr( "" );
      }
    }
    return newItems;
  }


  /**
   * The request carries "service", the application handle and the name; the reply holds the
   * service handle, then the description string.
   */
  private void initService( String serviceName ) throws CFAException
  {
    pipe = application.getPipe( );
    name = serviceName;
    synchronized( pipe ) {
      pipe.putCmd( "service" );
      pipe.putInt( application.getHandle( ) );
      pipe.putStr( name );
      pipe.exchange( );

      handle = pipe.getInt( );
      serviceDetails = new ServiceDetails( pipe.getStr() );
    }
  }


  public void initGeneric( String serviceName ) throws CFAException
  {
    initService( serviceName );

    // Here the client arrays are the server description itself, so execute needs no name mapping.
    Inputs = serviceDetails.getInputParams();
    Outputs = serviceDetails.getOutputParams();
    Results = serviceDetails.getRsetParams();

    serverInputs = Inputs;
    serverOutputs = Outputs;
    serverResults = Results;

    if( Results.length > 0 ) {
      fetch_buf = new PipeBuffer( );
    }
  }


  /**
   * The arrays are sized by the caller and left empty. Every slot must be filled with the
   * init...Parameter methods before execute maps them to the server's order by name.
   */
  public void init( String serviceName, int input_size, int output_size,
    int rset_size ) throws CFAException
  {
    initService( serviceName );

    Inputs = new DataItem[input_size];
    Outputs = new DataItem[output_size];
    Results = new DataItem[rset_size];

    if( Results.length > 0 ) {
      fetch_buf = new PipeBuffer( );
    }
  }


  /**
   * Once the server handle is released, the references are cleared, so any later call that uses
   * the pipe fails.
   */
  public void drop() throws CFAException
  {
    synchronized( pipe ) {
      pipe.putCmd( "drop" );
      pipe.putInt( handle );
      pipe.exchange( );
    }
    application.removeService( this );
    application = null;
    pipe = null;
    fetch_buf = null;
    haveMoreData = false;
  }


  private void add_data( DataItem[] theData,
                           int i,
                           String  name,
                           int  type,
                           int  width,
                           int  decimals )
  {
      theData[i] = new DataItem( name, type, width, decimals );
  }

  public void initInParameter( int number, String name, int type,
                                     int width, int decimals )
  {
    add_data( Inputs, number, name, type, width, decimals );
  }

  public void initOutParameter( int number, String name, int type,
                                      int width, int decimals )
  {
    add_data( Outputs, number, name, type, width, decimals );
  }

  public void initResultParameter( int number, String name, int type,
                                          int width, int decimals )
  {
    add_data( Results, number, name, type, width, decimals );
  }


  public void setInputStr( int number, String value )
  {
    // A null value is stored as an empty string, so the item still has bytes to send.
    if( value != null )
      Inputs[number].setValueStr( value );
    else
      Inputs[number].setValueStr( "" );
  }

  public void setInputBin( int number, byte[] value )
  {
      if( value != null )
          Inputs[number].setValueBin( value );
      else
          Inputs[number].setValueBin( new byte[ 0 ] );
  }

  public void setInputInt( int number, int value )
  {
      Inputs[number].setValueInt( value );
  }

  public void setInputDbl( int number, double value )
  {
      Inputs[number].setValueDbl( value );
  }

  public void setInputBool( int number, boolean value )
  {
      Inputs[number].setValueBool( value );
  }

  public void setInputObj( int number, Object value )
  {
      Inputs[number].setValueObj( value );
  }


  public String getOutputStr( int number )
  {
    return Outputs[number].getValueStr();
  }

  public byte[] getOutputBin( int number )
  {
      return Outputs[number].getValueBin( );
  }

  public int getOutputInt( int number )
  {
      return Outputs[number].getValueInt( );
  }

  public double getOutputDbl( int number )
  {
      return Outputs[number].getValueDbl( );
  }

  public boolean getOutputBool( int number )
  {
      return Outputs[number].getValueBool( );
  }

  public Object getOutputObj( int number )
  {
      return Outputs[number].getValueObj( );
  }


  public String  getResultStr( int number )
  {
      return Results[number].getValueStr( );
  }

  public byte[] getResultBin( int number )
  {
      return Results[number].getValueBin( );
  }

  public int getResultInt( int number )
  {
      return Results[number].getValueInt( );
  }

  public double getResultDbl( int number )
  {
      return Results[number].getValueDbl( );
  }

  public boolean getResultBool( int number )
  {
      return Results[number].getValueBool( );
  }

  public Object getResultObj( int number )
  {
      return Results[number].getValueObj( );
  }


  public void execute( ) throws CFAException
  {
    execute(false);
  }

  public void executeAsync( ) throws CFAException
  {
    execute(true);
  }


  private void execute( boolean async ) throws CFAException
  {
    synchronized( pipe ) {
      pipe.reset();
      pipe.putCmd( async ? "execasync" : "execute" );
      pipe.putInt( handle );

      // The mapping is built once, on the first execute after init, and later runs reuse it.
      if ( serverInputs == null )  {
        serverInputs  = mapItems( Inputs,  serviceDetails.getInputParams() );
        serverOutputs = mapItems( Outputs, serviceDetails.getOutputParams() );
        serverResults = mapItems( Results, serviceDetails.getRsetParams() );
      }

      int i;
      for (i = 0; i < serverInputs.length; i++) {
        if( serverInputs[i].getBytes() != null )
          pipe.putBytes( serverInputs[i].getBytes() );
        // Each input goes out as its bytes plus a zero terminator, one field per server input.
        pipe.putByte( (byte)0 );
      }

      pipe.exchange( );

      // A synchronous reply already holds the outputs. For an asynchronous run, this reply is not
      // read, and the outputs arrive through poll.
      if( !async )
        fetchOutputParams( );
    }
  }


  public boolean poll( ) throws CFAException
  {
    synchronized( pipe ) {
      pipe.putCmd( "poll" );
      pipe.putInt( handle );
      pipe.exchange( );
      // A reply of 0 means the run finished: the outputs are read from this same reply, the first
      // result batch is requested, and false is returned. Any other value returns true without
      // reading anything.
      if( pipe.getInt( )  == 0 ) {
        fetchOutputParams( );
        return false;
      }
    }
    return true;
  }


  public void cancel( ) throws CFAException
  {
    synchronized( pipe ) {
      pipe.putCmd( "cancel" );
      pipe.putInt( handle );
      pipe.exchange( );
    }
  }


  /**
   * fetchOutputParams get the output data into the Buffer
   */

  private void fetchOutputParams() throws CFAException
  {
    synchronized( pipe ) {
      // Each output takes the next zero-terminated field of the current pipe reply, in server
      // order.
      for (int i = 0; i < serverOutputs.length; i++) {
        serverOutputs[i].setBytes( pipe.getBytes() );
      }
      haveMoreData = true;
      // When results exist, the fetch buffer is emptied and refilled with a "fetch" reply at once,
      // so the first rows are ready before fetch is called.
      if( fetch_buf != null ) {
        fetch_buf.Reset();
        check_fetch_buf();
      }
    }
  }


  /**
   * fetch loads the results of the service from the server.
   * @return boolean Result indicating if further results are available.
   */

  public boolean fetch() throws CFAException
  {
    // fetch needs result columns and an earlier completed run that has not yet hit the end of its
    // data.
    if( serverResults.length == 0 ) {
      throw new CFAException(
      "fetch: results not defined for this service");
    }

    if( !haveMoreData )
      throw new CFAException("fetch: No more data to read");

    check_fetch_buf( );
    // Each record starts with a two-byte length whose value is not otherwise used. -1 ends the
    // data, whether it comes from the FF,FF marker or from an empty reply, where size is 0.
    if( fetch_buf.getRecLen() == (-1) ) {
      haveMoreData = false;
    }
    else {
      for ( int i = 0; i < serverResults.length; i++ )  {
	// Each result column takes the next zero-terminated field, in server order.
	serverResults[i].setBytes( fetch_buf.getBytes() );
      }
    }
    return haveMoreData;
  }


  private void check_fetch_buf( ) throws CFAException
  {
    // A new request goes out only after every record of the previous reply has been consumed.
    // putCmd clears the buffer, and exchange replaces it with the reply.
    if( fetch_buf.Empty( ) )
    {
      fetch_buf.putCmd( "fetch" );
      fetch_buf.putInt( handle );
      synchronized( pipe ) {
        pipe.exchange( fetch_buf );
      }
    }
  }


  public String getErrorMsg() {
    return ErrorMsg;
  }


  /**
   * Names come back in the client array order; an unfilled slot would throw.
   */
  private String[] getParamNames( DataItem[] items )
  {
     String[] names = new String[items.length];
     for ( int i=0; i< names.length; i++)
     {
         names[i] = items[i].getName();
     }

     return names;
  }


  // Following methods can be used for generic services

  public String[] getInParamNames()
  {
     return getParamNames( Inputs );
  }

  public String[] getOutParamNames()
  {
      return getParamNames(Outputs);
  }

  public String[] getRsetParamNames()
  {
      return getParamNames(Results);
  }

  /**
   * Parses the ';'-separated service description into input, output and result-set DataItem
   * arrays.
   */
  class ServiceDetails {

    private static final int USAGE_INPUT = 1;
    private static final int USAGE_OUTPUT = 2;
    private static final int USAGE_INOUT = 3;

    private DataItem[] inputParams;
    private DataItem[] outputParams;
    private DataItem[] rsetParams;

    /**
     * Token layout: one skipped token, then a parameter count, then
     * name;type;length;precision;usage for each parameter. After that come a separator token and
     * an optional result count with name;type;length;precision per column. For example,
     * "S;2;A;1;10;0;1;B;1;5;0;3;-;1;C;1;8;0" gives inputs A and B, output B and result column C.
     * StringTokenizer merges adjacent delimiters, so empty fields shift later tokens. Missing
     * tokens throw NoSuchElementException, and non-numeric ones throw NumberFormatException.
     */
    public ServiceDetails(String details) {
      StringTokenizer stringTokenizer =
          new StringTokenizer(details,";");

      try {
        /* skipped leading field */ stringTokenizer.nextToken();

        int serviceParameterCount =
            Integer.parseInt(stringTokenizer.nextToken());

        DataItem[] serviceParameters = new DataItem[serviceParameterCount];
        int[] usageTypes = new int[serviceParameterCount];

        int inputParameterCount = 0;
        int outputParameterCount = 0;

        for (int i=0;i<serviceParameterCount;i++) {
          String name = stringTokenizer.nextToken();
          int type = Integer.parseInt(stringTokenizer.nextToken());
          int length = Integer.parseInt(stringTokenizer.nextToken());
          int precision = Integer.parseInt(stringTokenizer.nextToken());
          int usage = Integer.parseInt(stringTokenizer.nextToken());

          // Usage 3 counts toward both arrays, and the same DataItem lands in both, so its input
          // value is replaced when outputs are read. Usage values other than 1 to 3 are placed in
          // neither array.
          if ((usage == USAGE_INPUT) || (usage == USAGE_INOUT))
            inputParameterCount++;
          if ((usage == USAGE_OUTPUT) || (usage == USAGE_INOUT))
            outputParameterCount++;

          usageTypes[i] = usage;
          serviceParameters[i] = new DataItem(name,type,length,precision);
        }

        inputParams = new DataItem[inputParameterCount];
        outputParams = new DataItem[outputParameterCount];

        int pos = 0;
        int k = 0;
        for (int i=0;i<serviceParameterCount;i++) {
          if (usageTypes[i] == USAGE_INPUT || usageTypes[i] == USAGE_INOUT)
            inputParams[pos++] = serviceParameters[i];
          if (usageTypes[i] == USAGE_OUTPUT || usageTypes[i] == USAGE_INOUT)
            outputParams[k++] = serviceParameters[i];
        }


        /* skipped separator field */ stringTokenizer.nextToken();
        // Without a result section, an empty array is used, so Results.length is 0, no fetch
        // buffer is created and fetch throws.
        if (stringTokenizer.hasMoreTokens()) {
          int rsetCount = Integer.parseInt(stringTokenizer.nextToken());
          DataItem rsetParams[] = new DataItem[rsetCount];
          for (int i=0;i<rsetCount;i++) {
            String name = stringTokenizer.nextToken();
            int type = Integer.parseInt(stringTokenizer.nextToken());
            int length = Integer.parseInt(stringTokenizer.nextToken());
            int precision = Integer.parseInt(stringTokenizer.nextToken());
            rsetParams[i] = new DataItem(name,type,length,precision);
          }
          this.rsetParams = rsetParams;
        } else {
          this.rsetParams = new DataItem[0];
        }

      } catch (NoSuchElementException ex) {
        throw ex;
      }
    }

    public DataItem[] getInputParams() {
      return inputParams;
    }

    public DataItem[] getOutputParams() {
      return outputParams;
    }

    public DataItem[] getRsetParams() {
      return rsetParams;
    }
  }
}
