/*
 * Provides the base type that user components extend. Each component gets its context, input,
 * output and result maps, and its reply and locking operations, by delegating to a
 * ComponentWrapper attached through setOwner. Every delegating method needs setOwner to have run
 * first, since owner starts as null and a call before then throws a NullPointerException.
 */
package com.draleza.remote;

/**
 *  This is the base class for all TCA Remote Components.  It provides a
 * common set of methods
 * for all components and manages the initialization of the component.  When
 * you write a component your class must be a subclass of TCARemoteComponent.
 * You need also to provide implementations for the
 * interface methods.  The following is a sample hello world application:
 * <pre>
 * import com.draleza.remote.*;
 *
 * public class sayhello extends TCARemoteComponent {
 *
 *    public void execute() {
 *       TCAMap results = getResults();
 *       results.add("Message", "Hello World");
 *       sendResults();
 *    }
 *
 *    public void init() {
 *       System.out.println("Hello World Component Ready");
 *    }
 * }
 * </pre>
 *
 * @see Messages
 */
public abstract class TCARemoteComponent implements Messages {

   private Logger logger;

   /**
    * Wrapper that holds the state of the current message; every accessor below reads through it.
    */
   private ComponentWrapper owner;
   private TCARemoteServer server;

   private void initFields() {
      logger = Logger.getReference();
      owner = null;
   }

   public TCARemoteComponent() {
      initFields();
      // Fetches the process-wide server singleton; if none exists yet, this builds it, which reads
      // the properties that the server's main loads.
      server = TCARemoteServer.getReference();
   }

   /**
    * Package-private so that only code in this package, such as the wrapper, can attach itself as
    * owner.
    */
   void setOwner(ComponentWrapper owner) {
      this.owner = owner;
   }

   /**
    *  This is the init method that is called for each component when
    * it is started.  A default implementation is provided.
    */
   public void init() {
   }

   /**
    *  This gets the context TCAMap associated with the message.
    *
    * @return    The context map.
    */
   public TCAMap getContext() {
      return owner.getContext();
   }

   /**
    *  This gets the input TCAMap associated with the message.
    *
    * @return    The TCAMap which contains the input information.
    */
   public TCAMap getInputs() {
      return owner.getInputs();
   }

   /**
    *  This gets the output TCAMap associated with the message.
    *
    * @return    The TCAMap which contains the output information.
    */
   public TCAMap getOutputs() {
      return owner.getOutputs();
   }

   /**
    *  This is used to get the result TCAMap associated with the current message.
    *
    * @return    The TCAMap used to send results back to the client.
    */
   public TCAMap getResults() {
      return owner.getResults();
   }

   /**
    *  This sends a message that contains the results of the service.
    */
   public void sendResults() {
      owner.sendResults();
   }

   /**
    *  This sends an error message back to the client.
    *
    * @param e  The exception string that will be the error message.
    */
   public void sendError(String e) {
      owner.sendError(e);
   }

   /**
    *  This gets an exclusive lock through the owning component wrapper.
    */
   public void lock() {
      // Locking is handled entirely by the wrapper; the component keeps no lock state of its own.
      owner.lock();
   }

   /**
    *  This releases the lock.  You should always have a matching unlock for
    * every lock call.
    */
   public void unlock() {
      owner.unlock();
   }
}
