/*
 * Runs a socket server that reads a list of component class names from the remote.component
 * property and checks that each one extends TCARemoteComponent. It then indexes each class's
 * public, non-static, parameterless execute<name> methods by lowercased service name. main must
 * load the properties before getReference builds the singleton; initServer then fills the index
 * and mainLoop accepts connections. For each connection, a fresh instance of every component class
 * is handed, with that connection's Pipe, to a ComponentWrapper running on its own thread in a
 * shared group. A listener on each wrapper can interrupt all of these threads and the server
 * thread.
 */
package com.draleza.remote;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  This finds and instantiates the components that will be exposed.  There can
 * be several services in each class which are identified with the execute<service name>
 * method call.
 *
 *  To specify the component that will be used you create a property named remote.component
 * in the tcaserver.properties file.  This is the name of the component that
 * will be used.  You can specify multiple components by separating them with
 * commas.
 */
public class TCARemoteServer extends ServerSocket {

   /**
    * Singleton, created lazily by getReference; it stays null if construction failed.
    */
   private static TCARemoteServer server = null;
   /**
    * Loaded in main; getReference and getProperty read it, so calling them before it is loaded
    * throws a NullPointerException.
    */
   private static Properties props = null;
   private Logger logger;
   /**
    * Maps a lowercased service name to its ComponentMethod; a later class with the same service
    * name replaces the earlier entry.
    */
   private HashMap svcMethods;
   /**
    * Pipe of the most recently accepted connection, overwritten on every accept.
    */
   private Pipe pipe;
   private int m_port;
   /**
    * Timeout in seconds, used for both the listening socket and each accepted socket.
    */
   private int timeout;
   private ThreadGroup componentThreads;
   private Thread serverThread;
   private Class[] compClasses;

   private void initFields() {
      logger = Logger.getReference();
      svcMethods = null;
      pipe = null;
      timeout = 5;
      compClasses = null;
   }

   private TCARemoteServer(int port) throws IOException {
      super(port);
      initFields();

      m_port = port;
      componentThreads = new ThreadGroup("Components");
      // Records the constructing thread, which is the one main runs mainLoop on, so that a
      // listener can interrupt it.
      serverThread = Thread.currentThread();

      // Makes accept give up after the timeout (5 s gives 5000 ms), so mainLoop can check for
      // interruption regularly.
      this.setSoTimeout(timeout * 1000);
   }

   static TCARemoteServer getReference() {
      if (server == null) {
         try {
            // Port defaults to 8989 when remote.port is absent; a non-numeric value throws
            // NumberFormatException.
            server = new TCARemoteServer(Integer.parseInt(props.getProperty("remote.port", "8989")));
         } catch (IOException e) {
            // The error is only logged and server stays null, so a later call tries construction
            // again.
            Logger.getReference().log(Logger.ERROR, e);
         }
      }
      return server;
   }

   public static void main(String[] args) throws Exception {

      props = new Properties();
      // Reads tcaserver.properties from the working directory; it must be loaded before
      // getReference, which reads remote.port.
      try (FileInputStream in = new FileInputStream("tcaserver.properties")) {
         props.load(in);
      }

      if (getReference() == null)
         throw new TCARemoteException("Could not open the server socket on remote.port");
      server.initServer();
      server.mainLoop();
   }

   public static String getProperty(String key, String defaultValue) {
      return props.getProperty(key, defaultValue);
   }

   /**
    * Pairs a service method with the class that declares it, so a caller can tell which component
    * instance to invoke it on.
    */
   class ComponentMethod {
      Class compClass;
      Method method;

      private void initFields() {
         compClass = null;
         method = null;
      }

      ComponentMethod() {
         initFields();
      }
   }

   private void initServer() throws Exception {

      //
      // Initialize the Logger
      //

      logger.setLoglevel(Integer.parseInt(props.getProperty("remote.loglevel", "3")));
      String logfile = props.getProperty("remote.logfile");

      if (logfile != null) {
         logger.setLogFile(logfile);
      }

      //
      // Create all the Component Methods
      //
      String clist = props.getProperty("remote.component");
      if (clist == null) {
         throw new TCARemoteException("You must specify a remote.component value");
      }

      svcMethods = new HashMap();
      // Both commas and spaces separate names, so "A, B" yields the two tokens A and B.
      StringTokenizer st = new StringTokenizer(clist, ", ");

      // Sized by token count; every token either fills a slot or throws, so no slot is left null.
      compClasses = new Class[st.countTokens()];
      int idx = 0;

      while (st.hasMoreTokens()) {
         String compName = st.nextToken();
         // A class that cannot be loaded throws ClassNotFoundException, which propagates out of
         // main.
         Class compClass = Class.forName(compName);

         if (TCARemoteComponent.class.isAssignableFrom(compClass)) {
            compClasses[idx++] = compClass;
         } else {
            throw new TCARemoteException("Specified class " + compName + " is not a subclass of TCARemoteComponent");
         }

         // getDeclaredMethods returns only methods declared in this class, so inherited execute
         // methods are not registered.
         Method[] compMethods = compClass.getDeclaredMethods();

         for (int i = 0; i < compMethods.length; i++) {
            String svcName = methodIsValid(compMethods[i], "execute");

            if (svcName != null) {
               logger.log(Logger.INFO, "Found method for service " + svcName);
               ComponentMethod svcInfo = new ComponentMethod();
               svcInfo.compClass = compClass;
               svcInfo.method = compMethods[i];
               // Keys are lowercased, so executeSayHello registers as sayhello, and lookups must
               // pass a lowercased name to match.
               svcMethods.put(svcName.toLowerCase(), svcInfo);
            }
         }
      }
   }

   /**
    * Returns the text after the prefix, or null when the method does not qualify; with execute,
    * executeHello gives Hello, while execute alone gives null.
    */
   private String methodIsValid(Method compMethod, String prefix) {

      String nameString = compMethod.getName();

      //
      // The service name must be at least 1 character long
      //

      if (nameString.length() <= prefix.length()) {
         return null;
      }

      //
      // This method must start with the prefix
      //

      if (!nameString.startsWith(prefix)) {
         return null;
      }

      //
      // It mustn't have any parameters.
      //

      Class[] argClass = compMethod.getParameterTypes();
      if (argClass.length > 0) {
         return null;
      }

      //
      // The method must be public and non-static
      //

      int modifiers = compMethod.getModifiers();
      if (!Modifier.isPublic(modifiers)) {
         return null;
      }

      if (Modifier.isStatic(modifiers)) {
         return null;
      }

      return nameString.substring(prefix.length());
   }

   /**
    * Returns null for an unknown service name.
    */
   Method getSvcMethod(String svcName) {
      ComponentMethod svcInfo = (ComponentMethod) svcMethods.get(svcName);

      if (svcInfo == null) {
         return null;
      }

      return svcInfo.method;
   }

   Class getSvcClass(String svcName) {
      ComponentMethod svcInfo = (ComponentMethod) svcMethods.get(svcName);

      if (svcInfo == null) {
         return null;
      }

      return svcInfo.compClass;
   }

   private void mainLoop() throws IOException {
      logger.log(Logger.INFO, "Waiting for connections on " + this.getLocalPort());

      // Thread.interrupted clears the flag as it tests it; the loop ends once a listener
      // interrupts this thread.
      while (!Thread.interrupted()) {

         try {
            pipe = this.acceptPipe();
            TCARemoteComponent[] compClassInstance;

            // Each connection gets new instances of every component class, so instance fields are
            // not shared across connections.
            compClassInstance = new TCARemoteComponent[compClasses.length];
            for (int i = 0; i < compClasses.length; i++) {
               // An entry is null when instantiateComp fails for that class.
               compClassInstance[i] = instantiateComp(compClasses[i]);
            }

            if (compClassInstance != null) {
               ComponentWrapper compWrapper = new ComponentWrapper(pipe, compClassInstance);
               compWrapper.addRemoteServerListener(new RemoteServerListener() {
                  public void componentEnding(RemoteServerEvent e) {

                     logger.log(Logger.DEBUG, "Component Ending Message received");
                     // Only an event flagged closeAll stops the server: interrupting the group
                     // reaches every component thread, and interrupting serverThread ends the loop
                     // at its next check.
                     if (e.closeAll()) {
                        logger.log(Logger.INFO, "Ending all threads");
                        componentThreads.interrupt();
                        serverThread.interrupt();
                     }
                  }
               });
               new Thread(componentThreads, compWrapper).start();
            }
         } catch (InterruptedIOException e) {
            // Reached when accept times out, so the loop goes back and rechecks the interrupt
            // flag.
            logger.log(Logger.SYSTEM, "Checking main thread status");
         }
      }
      logger.log(Logger.SYSTEM, "Ending server thread");
   }

   private Pipe acceptPipe() throws IOException {
      Socket sk = this.accept();
      // Applies the same timeout to reads on the accepted connection.
      sk.setSoTimeout(timeout * 1000);
      logger.log(Logger.INFO, "Accepted connection on port " + sk.getPort());
      return new Pipe(sk);
   }

   /**
    * Returns the pipe of the latest accepted connection, which changes with every accept.
    */
   Pipe getCurrentPipe() {
      return pipe;
   }

   private TCARemoteComponent instantiateComp(Class compClass) {
      try {
         // newInstance needs an accessible no-argument constructor; any failure is logged and
         // yields null.
         return (TCARemoteComponent) compClass.newInstance();
      } catch (Exception e) {
         logger.log(Logger.ERROR, e);
         return null;
      }
   }

   void endAll() {
      System.out.println("End message received");
   }
}
