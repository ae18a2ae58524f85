/*
 * Owns the pipe to the server and the session handle that connect obtains. connect opens the pipe
 * and sends a connect command with the server host, the user name, the local address and some
 * fixed fields. It reads back the handle, an application info string and an error text, and a
 * non-empty error becomes a CFAException. Services created by newService are kept in a list and
 * are built with a reference to this object. disconnect sends the handle back with a disconnect
 * command. Each command, from the first write through the last read, runs inside a lock on the
 * pipe object.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Application is the root object for an instance of a particular Draleza
 * client application. Once connected, the app can be used to create new
 * services, which provide access to the functionality available on the server.
 * <p>
 * All communication with the server goes through the pipe of the application.
 */

public final class Application {
    /**
     * Created anew by each connect and set to null by disconnect; getPipe exposes it to code that
     * shares the connection.
     */
    private Pipe pipe;
    /**
     * Session handle returned by the server at connect and sent back with disconnect.
     */
    private int handle;
    /**
     * Filled by newService and emptied by removeService; only membership is kept here.
     */
    private Vector services;
    private String ErrorMsg;
    private String applicationInfo;
    private boolean logging;

    // Fields and constructor
    private void initFields() {
        services = new Vector();
        applicationInfo = null;
        logging = false;
    }

    public Application() {
        initFields();
    }
    
    /**
     * Shared by all instances and sent unchanged with every connect request.
     */
    static String userName = "Java";
    static String clientType = "2";

    /**
     * Method to connect to Draleza server on specified host/port. The
     * Application object is used as a communication channel to the
     * server.
     * 
     * @param pHost Host name of a running Draleza server.
     * @param pPort Port number of a running Draleza server.
     * @throws CFAException If connect fails.
     */
    public void connect(final String pHost, final int pPort) throws CFAException {
        connect(null, pHost, pPort);
    }

    /**
     * Method to connect to Draleza server, either with a pre-opened
     * connection or on the specified host/port.
     * 
     * @param sock Socket that is already connected with a Draleza Server, or null.
     * @param pHost Host name of a running Draleza server (used when sock is null).
     * @param pPort Port number of a running Draleza server (used when sock is null).
     * @throws CFAException If connect fails.
     */
    public void connect(final Socket sock, String pHost, final int pPort) throws CFAException {
        final String lHost;

        try
        {
        	// The local address is resolved before any pipe is created, so a lookup failure opens
        	// no connection and leaves the pipe field as it was.
        	lHost = InetAddress.getLocalHost().getHostAddress(); // local host
        } catch (Exception e) {
            throw new CFAException("Could not get local host name", e);
        }

        pipe = new Pipe();
        synchronized (pipe) {
            pipe.setLogging(logging);

            if (sock == null) {
                pipe.connect(pHost, pPort);
            } else {
            	pipe.connect(sock);
                // With a supplied socket, pHost is replaced by the socket's remote address, so the
                // request names the server that is actually connected.
                pHost = sock.getInetAddress().getHostAddress(); // remote host
            }

            // The order and count of these fields make up the connect request; changing either
            // changes what the server receives.
            pipe.putCmd("connect");
            pipe.putStr(pHost);
            pipe.putStr("4");
            pipe.putStr(userName);
            pipe.putStr(lHost);
            pipe.putStr("0");
            pipe.putStr(clientType);

            pipe.exchange();

            // The reply is read back in a fixed order: handle, application info, then error text.
            handle = pipe.getInt();
            applicationInfo = pipe.getStr();

            // Get error message
            final String lError = pipe.getStr();
            // An empty error text means success; handle and applicationInfo are already stored
            // even when this throws.
            if (lError.length() > 0) {
                throw new CFAException("Connect failed! License Error: " + lError);
            }
        }
    }

    /**
     * Gets a new Service from Application. Should only be called by service
     * proxy.
     */
    public Service newService() {
        // Each call creates a distinct Service tied to this application and records it in the
        // list.
        final Service lService = new Service(this);
        services.addElement(lService);
        return lService;
    }

    /**
     * Remove Service from services handled by Application. should only be
     * called by service.
     */
    public void removeService(final Service pService) {
        services.removeElement(pService);
    }

    public int getHandle() {
        return handle;
    }

    public Pipe getPipe() {
        return pipe;
    }

    public String getErrorMsg()
    {
        return ErrorMsg;
    }

    /**
     * Disconnects from the server and releases the pipe.
     */
    public void disconnect() throws CFAException {
        if (pipe != null) {
            synchronized (pipe) {
                pipe.putCmd("disconnect");
                pipe.putInt(handle);

                pipe.exchange();
                pipe.close();
            }
        }

        // Reached only if the exchange did not throw; once pipe is null, another disconnect sends
        // nothing.
        pipe = null;
    }

    public String getApplicationInfo() {
        return applicationInfo;
    }

    public void finalize() {
        try {
            // A collected Application tries to end its session; errors are dropped because there
            // is no caller to report them to.
            disconnect();
        } catch (CFAException e) {
        }
    }

    /**
     * Method to conditionally set the logging of trace statements.
     */
    public void setLogging(final boolean pLogging) {
        logging = pLogging;
    }

    /**
     * Returns the current log setting.
     */
    public boolean getLogging() {
        return logging;
    }

}
