/*
 * Holds one connection to the server and hands out services over it. Callers connect first, by
 * host and port or through an already open socket, then register each service proxy. Registering
 * calls back into newService to get a Service bound to the current Application. remove drops a
 * proxy's service, and disconnect ends the connection. A test flag, set directly or through the
 * three-argument connect, turns connect, register, remove, disconnect and newService into no-ops.
 * register copies that flag to each proxy so the proxy skips its own setup. The logging flag is
 * copied into each new Application when it is created.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Service;

import java.net.Socket;

/**
 * The Application object is used to connect to the server, register
 * service proxies, and close the connection.
 * <p>
 * The application object establishes a connection to a Draleza server (using
 the <code>connect</code> methods). It provides access to services
 through the <code>register</code> method, which initialises a service proxy.
 <p>  
 A generic application is also provided as a subclass {@link GenericApplication}, which
 obtains the names of the exposed services after connecting, allowing these services to be
 accessed without prior knowledge. The named services are then accessed using the 
 {@link GenericService} service proxy, which provides for the access to named
 service parameters at runtime.
 <p>
To access services with proxies through this class, a {@link ServiceProxy} or a
 {@link ServiceProxy2} object needs to be created and registered for each service required.

 * @see ServiceProxy
 * @see ServiceProxy2
 * @see GenericService
 * @see GenericApplication
 */

public class ApplicationProxy {
  /**
   * The Application object instance used to communicate with the server. 
   */
  Application app;

  /**
   * When true, connect, register, remove and disconnect return without touching the server, and
   * newService returns null.
   */
  private boolean test;
  /**
   * Copied into the Application only at connect time, so changing it afterwards affects the next
   * connection, not the current one.
   */
  private boolean logging;

  /**************************************************************************
   * Constructors
   *************************************************************************/
  private void initFields() {
    app = null;
    test = false;
    logging = false;
  }

  /**
   * Standard Constructor
   */
  public ApplicationProxy() {
    initFields();
  }

  /**************************************************************************
   * Testing
   *************************************************************************/
  /**
   * Tests if the application is in testing mode.
   */
  public boolean isTest() {
    return test;
  }

  /**
   * Used to set testing mode (preventing connection and registration of proxies).
   * @param pTest Testing mode.
   */
  public void setTest(final boolean pTest) {
    this.test = pTest;
  }

  /**************************************************************************
   * Methods
   *************************************************************************/

  /**
   * Method to connect to Draleza server on specified host/port. The Application
   * object is created, and used as a communication channel to the server.
   * @param pHost Host name of a running Draleza server.
   * @param pPort Port number of a running Draleza server.
   * @throws CFAException If connect fails.
   */
  public void connect(final String pHost, final int pPort)
    throws CFAException {
    // A null socket makes the private connect, and then the transport, open a new connection to
    // the given host and port.
    connect(null, pHost, pPort);
  }

  /**
   * Method to connect to Draleza server with a pre-opened connection.
   * @param sock Socket that is already connected with a Draleza server.
   * @throws CFAException If connect fails.
   */
  public void connect(final Socket sock)
    throws CFAException {
    // Host and port are unused on this path; the transport takes the remote address from the
    // socket itself.
    connect(sock, null, 0);
  }

  /**
   * Method to conditionally connect to Draleza server on specified host/port. 
<p>
Used to set testing mode (preventing actual connection). 
   * @param pHost Host name of a running Draleza server.
   * @param pPort Port number of a running Draleza server.
   * @param pTest Testing mode.
   * @throws CFAException If connect fails.
   */
  public void connect(final String pHost, final int pPort,
                      final boolean pTest)
    throws CFAException {
    // The flag is stored before the check so that later register and newService calls follow it
    // too, even when no connection is made.
    this.test = pTest;
    if (pTest) {
      return;
    } else {
      // This call is dispatched virtually, so on a GenericApplication it runs the overriding
      // connect that also loads the service names.
      connect(pHost, pPort);
    }
  }

  /**
   * Connects to the Draleza server, either through a pre-opened socket or
   * on the given host/port. Any existing connection is closed first.
   * @param sock Socket that is already connected with a Draleza Server, or null.
   * @param pHost Host name of a running Draleza server, or null.
   * @param pPort Port number of a running Draleza server.
   * @throws CFAException If connect fails.
   */
  private void connect(final Socket sock, final String pHost, final int pPort)
    throws CFAException {
    if (test) {
      return;
    } else {
      // Reconnecting replaces the old Application, so its connection is closed first and a fresh
      // Application is built for the new one.
      if (app != null) {
        app.disconnect();
      }
      app = new Application();
      // Logging is set before connect so the pipe created during connect starts with the same
      // setting.
      app.setLogging(logging);
      app.connect(sock, pHost, pPort);
    }
  }

  /**
   * Checks if connected to the server.
   * @throws CFAException If no connection exists.
   */
  private void checkConnected()
    throws CFAException {
    // Called from newService, so registering a proxy before connecting fails with a CFAException
    // instead of a null dereference.
    if (app == null) {
      throw new CFAException("Service Error: Not connected to server");
    }
  }

  /**************************************************************************
   * Interfaces to Application
   *************************************************************************/

  /**
   * Gets a new Service from Application. Should only be called by service proxy.
   */
  protected Service newService()
    throws CFAException {
    // Each non-test call creates a distinct Service on the current Application, so every
    // registered proxy gets its own.
    if (test) {
      return null;
    } else {
      checkConnected();
      return app.newService();
    }
  }

  /**
   * Registers a service proxy with the server.
   * Prepares an existing service proxy for execution by
   * initializing it with a new service.
 <p>
Note that the proxy that is provided must match the name and parameter types of
 the service exposed on the server.
   * @param proxy Service proxy for which the service parameters will be initialized.
   * @throws CFAException If registration fails.
   */
  public void register(final ServiceProxy proxy)
    throws CFAException {
    // The proxy's flag is set even when this application is not in test mode, so a proxy
    // registered again after test mode is switched off is initialised normally.
    proxy.setTest(test);
    if (test) {
      return;
    } else {
      // The proxy's final init stores this application, asks newService for a Service and then
      // runs the subclass set-up; any failure there reaches the caller as a CFAException.
      proxy.init(this);
    }
  }

  /**
   * Registers a service proxy with the server.
   * Prepares an existing service proxy for execution by
   * initializing it with a new service.
   * @param proxy Service proxy for which the service parameters will be initialized.
   * @throws CFAException If registration fails.
   */
  public void register(final ServiceProxy2 proxy)
    throws CFAException {
    // Same steps as the ServiceProxy overload; Java picks this one for GenericService and other
    // ServiceProxy2 subclasses.
    proxy.setTest(test);
    if (test) {
      return;
    } else {
      proxy.init(this);
    }
  }

  /**
   * Removes an existing service proxy by dropping its service.
   * @param proxy Service proxy for which the service will be freed.
   * @throws CFAException If drop fails
   */
  public void remove(final ServiceProxy proxy)
    throws CFAException {
    if (test) {
      return;
    } else {
      // drop leaves the proxy without a Service, so it must be registered again before it can be
      // reused.
      proxy.drop();
    }
  }

  /**
   * Removes an existing service proxy by dropping its service.
   * @param proxy Service proxy for which the service will be freed.
   * @throws CFAException If drop fails
   */
  public void remove(final ServiceProxy2 proxy)
    throws CFAException {
    if (test) {
      return;
    } else {
      proxy.drop();
    }
  }

  /**
   * Disconnects from server.
   * @throws CFAException If disconnect fails.
   */
  public void disconnect()
    throws CFAException {
    if (test || app == null) {
      return;
    } else {
      // app is cleared after the disconnect so that newService fails until the next connect builds
      // a fresh Application; a second disconnect then does nothing.
      app.disconnect();
      app = null;
    }
  }

  /**
   * Ensures disconnection when object is garbage collected.
   */
  protected void finalize() {
    try {
      disconnect();
    } catch (CFAException e) {
      // if we have one, all we can do is drop it.
      // finalize is never guaranteed to run, so we shouldn't rely on these
      // kind of statements as part of the normal application execution.
    }
  }

  /**************************************************************************
   * Log/trace statements 
   *************************************************************************/

  /**
   * Set logging for this connection.
   */
  public void setLogging(final boolean pLogging)
  {
    logging = pLogging;
  }

  /**
   * Returns the current log setting.
   */
  public boolean getLogging()
  {
    return logging;
  }

}
