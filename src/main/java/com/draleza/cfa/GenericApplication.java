/*
 * Extends the application proxy so that each successful connect also reads the server's
 * application info and parses it into a list of service names. getService then builds a
 * GenericService for any of those names and registers it. Callers can therefore reach services
 * without a compiled proxy class.
 */
package com.draleza.cfa;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The GenericApplication object is used to connect to the server and obtain
 * the names of services exposed by the server.
 * These service names are then available through getServiceNames.
 * The service names may subsequently be used to access a service through the
 * generic proxy (getService("service")).
 * <p>
This is an extension to the inherited
 ApplicationProxy, providing the additional function of obtaining the service names
 after connecting to the server.

 * @see ApplicationProxy
 */

public class GenericApplication extends ApplicationProxy {

  /**
   * Null until a connect through this class succeeds; each later connect replaces it.
   */
  private String[] serviceNames;

  /**************************************************************************
   * Constructors
   *************************************************************************/

  private void initFields() {
    serviceNames = null;
  }

  /**
   * Standard Constructor.
   */
  public GenericApplication() {
    initFields();
  }

  /**************************************************************************
   * Methods
   *************************************************************************/

  /**
   * Returns a generic service for the given service name, registered with
   * this application.
   * @param pServiceName Name of the service required.
   * @return Registered generic service object.
   * @throws CFAException If unable to obtain or register the service.
   */
  public GenericService getService(final String pServiceName) 
    throws CFAException {
    // The GenericService constructor is package-private, so this is how callers outside the
    // package obtain one; register resolves to the ServiceProxy2 overload.
    GenericService genService =
      new GenericService(pServiceName);
    register(genService);
    return genService;
  }

  /**
   * Method to connect to Draleza server on specified host/port, then
   * obtains the names of the services exposed by the server.
   * @param pHost Host name of a running Draleza server.
   * @param pPort Port number of a running Draleza server.
   * @throws CFAException If connect fails.
   */
  public void connect(final String pHost, final int pPort) throws CFAException {
    super.connect(pHost, pPort);
    // Runs only after super.connect has returned, because the application info is read from the
    // Application that connect created.
    if (!isTest())
      serviceNames = makeServiceNames(app.getApplicationInfo());
  }

  /**
   * Method to connect to Draleza server with a pre-opened connection, then
   * obtains the names of the services exposed by the server.
   * @param sock Socket that is already connected with a Draleza Server.
   * @throws CFAException If connect fails.
   */
  public void connect(final Socket sock) throws CFAException {
    super.connect(sock);
    if (!isTest())
      serviceNames = makeServiceNames(app.getApplicationInfo());
  }

  public String[] getServiceNames() {
    return serviceNames;
  }

  /**
   * Extracts the service names from the application info. The info is split
   * on '.', and every second token holds a ';' separated list of names.
   */
  private String[] makeServiceNames(final String pString) {
    // Example: "a.x;y.b.z" splits into a, x;y, b and z; the first and third tokens are skipped,
    // giving x, y and z. A trailing unpaired token is dropped. Empty input gives an empty array.
    // StringTokenizer skips empty tokens, so ".." acts as a single separator and shifts the
    // pairing.
    Vector lTemp = new Vector();
    StringTokenizer lMain = new StringTokenizer(pString, ".");
    while (lMain.hasMoreTokens()) {
      lMain.nextToken();
      if (!lMain.hasMoreTokens()) {
        break;
      }
      StringTokenizer lSplit = new StringTokenizer(lMain.nextToken(), ";");
      while (lSplit.hasMoreTokens()) {
        lTemp.add(lSplit.nextToken());
      }
    } // while
    String[] lResult = new String[lTemp.size()];
    lResult = (String[]) lTemp.toArray(lResult);
    return lResult;
  }

}
