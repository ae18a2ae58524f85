/*
 * Follows the same registration and lifecycle as ServiceProxy. The difference is that the subclass
 * init, execute and executeAsync, and also fetch, declare only CFAException, so callers need not
 * catch Exception in general. ApplicationProxy.register calls the final init(ApplicationProxy),
 * which gets a fresh Service from the application and then runs the subclass init. drop releases
 * that Service. GenericService builds on this class.
 */
package com.draleza.cfa;

import com.draleza.cfa.transport.DataItem;
import com.draleza.cfa.transport.Service;

/**
 * <tt>ServiceProxy2</tt> provides a customized service proxy (or facade) representing 
 * a single named Draleza service (typically representing stored
 * database procedure or package).
 <p>
   The first step is to sub-class the ServiceProxy2.
   The method init(), which is called when registering the proxy object, 
   must be completed to set up the service parameters.
 <p>
   The execute() method is responsible for executing the configured 
   service. A typical method may
   set the input parameter values, execute the service 
   and obtain the output parameter values from the service once 
   execution was successful.
 <p>
   Unlike ServiceProxy, the abstract methods only throw <tt>CFAException</tt>.

 * @see ApplicationProxy
 */

public abstract class ServiceProxy2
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
   * Copied from the application by register; when true, init, fetch and drop return without using
   * the Service, which stays null.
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
  protected ServiceProxy2() {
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
      this.app = app;
      // newService throws a CFAException when the application is not connected, and in that case
      // the subclass init is never called.
      service = this.app.newService();
      try {
        // The subclass init declares only CFAException, but a runtime exception from it is still
        // caught below and wrapped with the original attached, so it reaches register as a
        // CFAException.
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
 when the ServiceProxy2 is registered.
*/
protected abstract void init()
  throws CFAException;

/**
 * Sets the service parameters from the source parameters, 
 * then executes the service (synchronous).
 * Once service is executed, copy the service parameters to the relevant source parameters.
 */
public abstract void execute()
  throws CFAException;

/**
 * Sets the service parameters from the source parameters, 
 * then executes the service (asynchronous).
 */
public abstract void executeAsync()
  throws CFAException;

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
    // No test check here, so this needs a proxy that was registered outside test mode and not yet
    // dropped.
    service.cancel();
  }


  /**
   * Fetches the next row from the resultset.
<p>
In testing mode, <b> false </b> is returned.
   */
  public boolean fetch()
    throws CFAException {
    if (test) {
      return false;
    } else {
      // GenericService overrides this to also copy the row values after a successful fetch.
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
      // After this the proxy holds no Service, and dropping it again does nothing; register it
      // again to reuse it.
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
      // Errors are ignored, since finalize has no caller to report them to.
      drop();
    } catch (CFAException e) {
    }
  }

}
