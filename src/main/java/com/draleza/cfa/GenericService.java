/*
 * Gives name-based and index-based access to any service's parameters without a generated proxy
 * class. When the proxy is registered, init asks the Service to set up the named service and reads
 * its input, output and resultset parameter names. For each kind it then builds a value list sized
 * to the count and a lower-cased name-to-index table. Callers store inputs, then call execute, or
 * executeAsync followed by repeated poll. Either path pushes the non-null inputs by index and,
 * once finished, copies every output into the output list. fetch copies each resultset row into
 * its list for getRsetParam. All lists are null until init has run.
 */
package com.draleza.cfa;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Generic service proxy for accessing the named interface of any service
 * (not requiring existence of compiled service proxy classes).
 * This is a subclass of the ServiceProxy2.
 * <p>
The generic service is created with the service name, after which a
number of methods can be called to find out more details about the service.
<p>
<b>NAMED INTERFACE</b>
<br><code> serviceProxy.getInParamNames(), getOutParamNames, getRsetParamNames</code>
<br><code> serviceProxy.setInParam("P1", obj)</code></br>
<br><code> obj = serviceProxy.getOutParam("P1Resp") or getRsetParam("P2Resp")</code></br>
<br><code> serviceProxy.execute() or executeAsync()...poll()</code></br>
<p>
Note that for any given service, only the appropriate methods are used. For example on a
service with outputs parameters, getOutParam should be used, while for a service
returning a resultset, getRsetParam should be used after each fetch.

 * @see ServiceProxy2
 */

public class GenericService extends ServiceProxy2 {
  /**
   * Name of service that this generic service represents.
   */
  private String serviceName;
  /**
   * Values by index, in the same order as the names the service returned; each list is sized in
   * init, so set and get accept only 0 to count minus one.
   */
  private Vector inParams;
  private Vector outParams;
  private Vector rsetParams;

  /**
   * Cached in init so the execute, poll and fetch loops need not ask the Service again.
   */
  private int inParamCount;
  private int outParamCount;
  private int rsetParamCount;

  /**
   * Map a lower-cased parameter name to its index; the by-name methods use them to reach the
   * by-index methods.
   */
  private Map inParamTab;
  private Map outParamTab;
  private Map rsetParamTab;

  /**************************************************************************
   * Constructors
   *************************************************************************/

  private void initFields() {
    inParams = null;
    outParams = null;
    rsetParams = null;
    inParamTab = null;
    outParamTab = null;
    rsetParamTab = null;
  }

  /**
   * Standard constructor. 
   * Instantiates an uninitialized serviceProxy to a specific service.
   */
  GenericService(final String pServiceName) throws CFAException {
    // No server call happens here; the name is only kept until init passes it to initGeneric.
    super();
    initFields();
    serviceName = pServiceName;
  }

  /**************************************************************************
   * Override methods 
   *************************************************************************/

  /**
   * Initialises the service and obtains the input, output and
   * resultset parameter names.
<p>
 Called internally in the framework when the proxy is registered.
   * @throws CFAException If the service cannot be initialised.
   */
  protected void init() throws CFAException {
    // initGeneric is called before the three name queries, which read from the same Service.
    service.initGeneric(serviceName);
    String[] lInnames = getInParamNames();
    String[] lOutnames = getOutParamNames();
    String[] lRsetnames = getRsetParamNames();
    inParams = new Vector();
    outParams = new Vector();
    rsetParams = new Vector();
    inParamCount = lInnames.length;
    outParamCount = lOutnames.length;
    rsetParamCount = lRsetnames.length;
    // setSize fills each list with nulls, so an unset input stays null and is skipped by execute,
    // and outputs read before any execution are null.
    inParams.setSize(inParamCount);
    outParams.setSize(outParamCount);
    rsetParams.setSize(rsetParamCount);
    inParamTab = new Hashtable();
    outParamTab = new Hashtable();
    rsetParamTab = new Hashtable();
    makeTable(inParamTab, lInnames);
    makeTable(outParamTab, lOutnames);
    makeTable(rsetParamTab, lRsetnames);
  }

  /**************************************************************************
   * Utils
   *************************************************************************/

  private void makeTable(final Map pMap, final String[] pParams) {
    for (int lIndex = 0; lIndex < pParams.length; lIndex++) {
      // Keys are lower-cased so lookups ignore case; if two names differ only in case, such as
      // "Id" at 0 and "ID" at 1, the later index overwrites the earlier, leaving "id" mapped to 1.
      pMap.put(pParams[lIndex].toLowerCase(), new Integer(lIndex));
    }
  }

  private int lookup(final Map pMap, final String pName) {
    // Precondition: pName must be one of this service's parameter names, compared without case;
    // for example "CUSTNAME" finds a parameter named "custName".
    return ((Integer)pMap.get(pName.toLowerCase())).intValue();
  }

  /**************************************************************************
   * Methods using index positions
   *************************************************************************/

  /**
   * Stores an in parameter object for the next execution, based on index position.
   * @param pNum Index of the input parameter (value must be between 0 and getInParamCount).
   * @param pObj Object to store in the input parameter (may be null).
   */
  public void setInParam(final int pNum, final Object pObj) {
    // Only stores the value locally; nothing reaches the server until execute or executeAsync. An
    // index outside 0 to count minus one makes Vector.set throw ArrayIndexOutOfBoundsException.
    inParams.set(pNum, pObj);
  }

  /**
   * Retrieves an out parameter object from the parameters returned after execution, based on index position.
   * @param pIndex Index of the output parameter (value must be between 0 and getOutParamCount).
   * @return Object containing data for the out parameter.
   */
  public Object getOutParam(final int pIndex) {
    // Returns what the last completed execute or poll copied in, or null before either has
    // completed.
    return outParams.get(pIndex);
  }

  /**
   * Retrieves an rset parameter object from the last fetched row, based on index position.
   * @param pIndex Index of the rset parameter (value must be between 0 and getRsetParamCount).
   * @return Object containing data for the rset parameter.
   */
  public Object getRsetParam(final int pIndex) {
    // Returns the value from the most recent successful fetch; after fetch returns false, the
    // previous row's values remain.
    return rsetParams.get(pIndex);
  }

  /**************************************************************************
   * Methods using names 
   *************************************************************************/

  /**
   * Stores an in parameter object for the next execution, using the parameter name
   * (case insensitive).
   * @param pName Name of the input parameter.
   * @param pObj Object to store in the input parameter (may be null).
   */
  public void setInParam(final String pName, final Object pObj) {
    setInParam(lookup(inParamTab, pName), pObj);
  }

  /**
   * Retrieves an out parameter object from the parameters returned after execution, using parameter-name
   * (case insensitive).
   * @param pName Name of the output parameter.
   * @return Object containing data for the out parameter.
   */
  public Object getOutParam(final String pName) {
    return getOutParam(lookup(outParamTab, pName));
  }

  /**
   * Retrieves an rset parameter object from the last fetched row, using parameter-name
   * (case insensitive).
   * @param pName Name of the rset parameter.
   * @return Object containing data for the rset parameter.
   */
  public Object getRsetParam(final String pName) {
    return getRsetParam(lookup(rsetParamTab, pName));
  }

  /**************************************************************************
   * Execution methods
   *************************************************************************/

  /**
   * Executes service with all in parameters. Parameters that have not been set
 (null) are not passed to the service.
 <p>
Once service is executed, the out parameters
 are available for later reading. The in parameters are kept for re-use.
   */
  public void execute() throws CFAException {
    // set server inparams as objects
    for (int lIndex = 0; lIndex < inParamCount; lIndex++) {
      final Object lObj = inParams.get(lIndex);
      if (lObj != null) {
        service.setInputObj(lIndex, lObj);
      }
    } // for
    // Outputs are copied only after execute returns, so an exception here leaves the previous
    // outputs in place.
    service.execute();
    // get server outparams as objects
    for (int lIndex = 0; lIndex < outParamCount; lIndex++) {
      outParams.set(lIndex, service.getOutputObj(lIndex));
    } // for
  } // execute

  /**
   * Executes service asynchronously with all in parameters. Parameters that have not been set
 (null) are not passed to the service. Once the service has
 completed, the out parameters are available (via poll).
  */
  public void executeAsync() throws CFAException {
    // set server inparams as objects
    for (int lIndex = 0; lIndex < inParamCount; lIndex++) {
      final Object lObj = inParams.get(lIndex);
      if (lObj != null) {
        service.setInputObj(lIndex, lObj);
      }
    } // for
    // Outputs are not read here; poll copies them once the Service reports completion.
    service.executeAsync();
  }

  /**
   * Determines if a service has completed. Once completed, the out parameters
   * are read from the service.
   * @throws CFAException If poll fails.
   * @return True if service is still executing, false if completed.
   */
  public boolean poll() throws CFAException {
    // A true result means still running, and the outputs are left untouched; every call that sees
    // completion copies the outputs from the Service again.
    if (service.poll()) {
      return true;
    }
    // get server outparams as objects
    for (int lIndex = 0; lIndex < outParamCount; lIndex++) {
      outParams.set(lIndex, service.getOutputObj(lIndex));
    } // for
    return false;
  }

  /**
   * Fetches next row from the resultset, if any.
 <p>
To obtain the row returned, call a get method for the rset.
   * @return True if row fetched, false if fetched all.
   */
  public boolean fetch() throws CFAException {

    // Rows are copied only when the Service reports one, so the rset values are not cleared at the
    // end of the resultset.
    if (service.fetch()) {
      // get row from server
      for (int lIndex = 0; lIndex < rsetParamCount; lIndex++) {
        rsetParams.set(lIndex, service.getResultObj(lIndex));
      } // for
      return true;
    } else {
      return false;
    }
  }

  /**************************************************************************
   * Metadata
   *************************************************************************/

  /**
   * Gets the number of in parameters available through the service proxy.
   * @return Number of in parameters available in service.
   */
  public int getInParamCount() {
    return inParamCount;
  }

  /**
   * Gets the number of out parameters available through the service proxy.
   * @return Number of out parameters returned by the service.
   */
  public int getOutParamCount() {
    return outParamCount;
  }

  /**
   * Gets the number of rset parameters available through the service proxy.
   * @return Number of rset parameters returned by the service.
   */
  public int getRsetParamCount() {
    return rsetParamCount;
  }

  /**
   * Gets the names of the in parameter names for this service.
   * @return Array of in parameter names.
   */
  public String[] getInParamNames() {
    // Asks the Service on each call rather than using the counts cached in init, which is why init
    // can call it before those counts exist.
    return service.getInParamNames();
  }

  /**
   * Gets the names of the out parameter names for this service.
   * @return Array of out parameter names.
   */
  public String[] getOutParamNames() {
    return service.getOutParamNames();
  }

  /**
   * Gets the names of the rset parameter names for this service.
   * @return Array of rset parameter names.
   */
  public String[] getRsetParamNames() {
    return service.getRsetParamNames();
  }

}
