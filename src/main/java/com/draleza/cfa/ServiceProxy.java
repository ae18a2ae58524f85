/*
 * Base for hand-written service proxies: a subclass supplies init, execute, executeAsync and poll,
 * and uses the protected Service to talk to the server. Registering through an ApplicationProxy
 * calls the final init(ApplicationProxy), which obtains a fresh Service and then runs the subclass
 * init. drop frees that Service. The test flag, copied in by register, turns setup, fetch and drop
 * into no-ops, so a proxy can be exercised without a connection.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.DataItem;
import com.draleza.cfa.transport.Service;

/**
 * ServiceProxy provides a customized service proxy (or facade) representing 
 * a single named Draleza service (typically representing stored
 * database procedure or package).
 <p>
   The first step is to sub-class the ServiceProxy.
   The method init(), which is called when registering the proxy object, 
   must be completed to set up the service parameters.
 <p>
   The execute() method is responsible for executing the configured 
   service. A typical method may
   set the input parameter values, execute the service 
   and obtain the output parameter values from the service once 
   execution was successful.
 <p>
   The proxy is prepared for use by registering it with the application
   (application.register).

 * @see ApplicationProxy
 */

public abstract class ServiceProxy
  implements DataItem.Constants {

  /**
   * The service object instance used to communicate with the server. 
   */
  protected Service service;

  /**
   * Associated application proxy used to access application object and
   * obtain a new service.
   */
  private ApplicationProxy app;
  /**
   * Set by ApplicationProxy.register before init runs, so it decides whether any setup happens.
   */
  private boolean test;

  /**************************************************************************
   * Constructors
   *************************************************************************/

  private void initFields() {
    service = null;
    app = null;
    test = false;
  }

  /**
   * Standard constructor. 
   * Instantiates an uninitialized serviceProxy to a specific service.
   */
  protected ServiceProxy() {
    initFields();
  }

  /**************************************************************************
   * Testing
   *************************************************************************/

  /**
   * Tests if the service is a test dummy.
   */
  public boolean isTest() {
    return test;
  }

  /**
   * Used to set testing mode (preventing initialisation, fetch and drop).
   * @param pTest Testing mode.
   */
  public void setTest(final boolean pTest) {
    this.test = pTest;
  }

  /**************************************************************************
   * Org methods 
   *************************************************************************/

  /**
   * Sets the service to be used by this proxy and initialises it as
   * required.
<p>
Called internally in the framework (application.register), not by the user.
   * @param app Associated application interface object within Draleza CFA.
   * @throws CFAException if initialisation fails.
   */
  protected final void init(final ApplicationProxy app)
    throws CFAException {
    if (test) {
      return;
    } else {
      // The application is stored before newService is called; if newService fails because there
      // is no connection, its CFAException propagates and the subclass init never runs.
      this.app = app;
      service = this.app.newService();
      try {
        // The subclass init may throw any Exception. A CFAException passes through unchanged, and
        // any other exception is wrapped with the original kept as the originating exception, so
        // register only ever sees CFAException.
        init();
      } catch (CFAException e) {
        throw e;
      } catch (Exception e) {
        throw new CFAException("Initialisation failed", e);
      }
    }
  }

/**************************************************************************
 * Public/Abstract methods 
 *************************************************************************/

/**
 * Set up all the service parameters.
<p>
The init method is automatically called by the application
 when the ServiceProxy is registered.
*/
protected abstract void init()
  throws Exception;

/**
 * Sets the service parameters from the source parameters, 
 * then executes the service (synchronous).
 * Once service is executed, copy the service parameters to the relevant source parameters.
 */
public abstract void execute()
  throws Exception;

/**
 * Sets the service parameters from the source parameters, 
 * then executes the service (asynchronous).
 */
public abstract void executeAsync()
  throws Exception;

/**
 * Checks if the service has completed executing and copies the service parameters 
 * to the relevant source parameters.
*/
public abstract boolean poll()
  throws CFAException;

/**
 * Cancels execution of the service.
 */
  public void cancel()
    throws CFAException {
    // Uses the Service directly, so it requires a proxy that was registered outside test mode and
    // not yet dropped.
    service.cancel();
  }


  /**
   * Fetches the next row from the resultset.
<p>
In testing mode, <b> false </b> is returned.
   */
  public boolean fetch()
    throws Exception {
    if (test) {
      return false;
    } else {
      // Returns the Service's answer directly; reading the row's values is left to the subclass.
      return service.fetch();
    }
  }

/**
 * Once finished with the service proxy, use the drop method to free the service 
 * in the server.
 */
  public void drop()
    throws CFAException {
    if (test || service == null) {
      return;
    } else {
      // The fields are cleared only after the server drop returns; registering the proxy again
      // gives it a new Service, and dropping it again does nothing.
      service.drop();
      service = null;
      app = null;
    }
  }

  /**
   * Ensures release when object is garbage collected.
   */
  protected void finalize() {
    try {
      // Any CFAException from drop is swallowed because finalize has no caller to report it to.
      drop();
    } catch (CFAException e) {
    }
  }

}
