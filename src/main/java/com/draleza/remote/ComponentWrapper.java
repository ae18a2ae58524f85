package com.draleza.remote;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** This class is used to wrap components so that a user of this framework
    does not need to know about how all the communication is done.
    <p>
    Rows of the result set are only sent back to the client when the
    {@link #sendResults} method is called. That method copies the current
    results to the list to be sent to the client and clears the local result
    entries, so it can be called once for each row.
*/
class ComponentWrapper implements Runnable,Messages {
    private Logger logger;
    private TCARemoteServer server;
    private TCARemoteComponent[] components;

    private Pipe pipe;
    private TCAMap context;
    private TCAMap inputs;
    private TCAMap outputs;
    private TCAMap results;
    private ArrayList resultList;

    private String emsg;

    // Optimization: map for service details
    private Map svcDetails;
    class Params {
        TCAMap inputs, outputs, results;
    }

    // Lock/unlock flags to pass to the client side
    private int flags;
    private boolean mustWait;

    private void initFields() {
        // Get the Logger for this class
        logger = Logger.getReference();

        // By default no lock flags are set
        flags = 0;
        mustWait = false;

        listener = null;
    }

    public ComponentWrapper(Pipe pipe, TCARemoteComponent[] components) {
        initFields();
        server = TCARemoteServer.getReference();

        this.pipe = pipe;
        this.components = components;
        // Back reference to the wrapper each component delegates to
        for (int i = 0; i < this.components.length; i++) {
            this.components[i].setOwner(this);
        }

        svcDetails = new HashMap();
        init();
    }

    /** Allow any sub-classes to perform their own (typically one-off) 
        initialisation tasks and such.
    */
    public void init() {}

    /** Access to session context/global data
        @return TCAMap holding global values
    */
    public TCAMap getContext() { return context; }

    /** Holds data passed form the client.
        @return TCAMap holding data passed from the client.
    */
    public TCAMap getInputs() { return inputs; }

    /** Holds data to be sent back to the caller
        @return TCAMap data to send back
    */
    public TCAMap getOutputs() { return outputs; }

    /** Holds one row of data to send back to the caller.
        Use the <code>sendResults()</code> method to add each row to the
        records sent back.
        @return TCAMap data to send back
    */
    public TCAMap getResults() { return results; }

    /** Copies the current results row to the list of records sent back to
        the caller and clears the local result entries.
    */
    public void sendResults() {
        if (results.size() == 0) {
            throw new RuntimeException("Service does not have a results set");
        }
        resultList.add(results.clone());
        results.clearValues();
    }

    /** Sends an error to the caller.
        After returning from the service, the client will be notified that
        the service has produced an application level error.
    */
    public void sendError(String msg) {
        logger.log(Logger.ERROR, "Sending user error: "+msg);
        emsg = msg;
    }

    /** Sets the lock flag sent to the caller with the next reply.
    */
    public void lock() { flags |= 2; }

    /** Sets the unlock flag sent to the caller with the next reply.
    */
    public void unlock() { flags |= 4; }

    public void run() {
        try {
            // Respond to requests from client
            do {
                if (pipe.Read()) {
                    switch (pipe.getInt()) {
                        case 1: // set up
                            setUp(); break;
                        case 2: // process service
                            processService(); break;
                        case 9: // close this connection
                            notifyComponentEnding(false);
                            return;
                        case 99: // end the server
                            notifyComponentEnding(true);
                            return;
                    }
                }
                // check if we should die
                logger.log(Logger.SYSTEM, "Checking thread status");
            } while (!Thread.interrupted());
            logger.log(Logger.DEBUG, "Thread interrupted!");
            notifyComponentEnding(false);
        } catch (IOException e) {
            logger.log(Logger.ERROR, e);
        } finally {
            logger.log(Logger.INFO, "Component ending");
        }
    }

    private void setUp() throws IOException {
        logger.log(Logger.DEBUG, "Setting up component");
        // Initialise the settings from the caller
        String args = pipe.getStr();
        logger.log(Logger.DEBUG, "Args are : "+args);
        context = new TCAMap(pipe.getStr());
        mustWait = (pipe.getInt() != 0);

        // Return server info
        pipe.putInt(1);
        pipe.putStr("99999");
        pipe.putStr("Java Component");
        pipe.Write();
    }

    private void processService() throws IOException {
        int clientId = pipe.getInt();
        logger.log(Logger.DEBUG, "Client ID is "+clientId);
        String svcName = pipe.getStr().toLowerCase();
        logger.log(Logger.INFO, "Called service "+svcName);

        // Optimization: definitions are only read the first time a service is called
        if (svcDetails.containsKey(svcName)) {
            Params p = (Params)svcDetails.get(svcName);
            inputs = p.inputs;
            outputs = p.outputs;
            results = p.results;
        } else {
            // Get detailed structure definitions
            inputs = new TCAMap(pipe.getStr());
            outputs = new TCAMap(pipe.getStr());
            results = new TCAMap(pipe.getStr());

            Params p = new Params();
            p.inputs = inputs;
            p.outputs = outputs;
            p.results = results;
            svcDetails.put(svcName, p);
        }

        // Initialise result list
        resultList = new ArrayList();

        // Read data off the wire
        getData(inputs);

        // context data follows in its own message
        if (context.size() > 0) {
            pipe.Read();
            int mt = pipe.getInt();
            if (mt == 5) {
                getData(context);
            } else {
                throw new RuntimeException("TCA Error! illegal message type "+mt);
            }
        }

        // clear values to send
        outputs.clearValues();
        results.clearValues();

        // run the service
        emsg = null;
        doExecute(svcName);

        if (emsg != null) {
            pipe.putInt(8);
            pipe.putInt(flags);
            pipe.putStr(emsg);
            pipe.Write();
            flags &= ~6; // the error reply carried the lock and unlock flags
            return; // finished
        }

        pipe.putInt(2);
        pipe.putInt(flags);

        // Lock and unlock flags have been sent, so clear them
        flags &= ~6;

        // write output parameters
        putData(outputs);
        // send output parameters
        pipe.Write();
        outputs.clearValues();

        // write data section data off in individual records

        // only send this if there is data to send
        if (results.size() > 0) {
            // for each data item
            Iterator iter = resultList.iterator();
            while (iter.hasNext()) {
                TCAMap userData = (TCAMap) iter.next();
                int len = userData.recordLength();

                // if this record doesn't fit into the remaining allowed space
                // then send the previous data off
                if (pipe.wontTake(len)) {
                    pipe.Write();
                }

                if (pipe.Length() == 0) {
                    // If using multi-session switch control back to the caller
                    if (mustWait) {
                        pipe.Read();  // wait for return call
                    }

                    // change message type
                    pipe.putInt(3);
                    pipe.putInt(flags);
                    flags &= ~6; // clear lock and unlock flags
                }
                pipe.putRecLen(len);
                putData(userData);
            }

            // write last one, fit or no
            if (pipe.wontTake(0)) pipe.Write();

            if (pipe.Length() == 0) {
                if (mustWait) {
                    pipe.Read();  // wait for return call
                }
                pipe.putInt(4);
                pipe.putInt(flags);
                flags &= ~6; // clear lock and unlock flags
            }
            pipe.putRecLen(-1);

            // send data last part of data section
            pipe.setType(4);
            pipe.Write();
        }

        // return context if it has data
        if (context.size() > 0) {
            pipe.putInt(5);
            putData(context);
            pipe.Write();
        }
    }

    private void doExecute(String svcName) {
        // get method to use
        Method m = server.getSvcMethod(svcName);
        if (m == null) {
            sendError("Error! no method supplied for service "+svcName);
            return;
        }

        try {
            // find the component to use
            TCARemoteComponent c = findComponent(svcName);
            // call the method
            m.invoke(c);
        } catch (InvocationTargetException e) {
            sendError("Service Error: "+e.getTargetException().toString());
            logger.log(Logger.ERROR, e.getTargetException());
        } catch (Exception e) {
            sendError("Internal Error: "+e.toString());
            logger.log(Logger.ERROR, e);
        }
    }

    private void getData(TCAMap data) {
        for (int i = 0; i < data.size(); i++) {
            data.putString(i, pipe.getStr());
        }
    }
    private void putData(TCAMap data) {
        for (int i = 0; i < data.size(); i++) {
            String str = data.getString(i);
            logger.log(Logger.DEBUG, "ComponentWrapper: Sending "+str);
            pipe.putStr(str);
        }
    }

    // Code for listening to whether the component has finished or the server
    // wants to end

    public void addRemoteServerListener(RemoteServerListener listener) {
        this.listener = listener;
    }
    private RemoteServerListener listener;
    private void notifyComponentEnding(boolean allDone) {
        if (listener != null) {
            RemoteServerEvent rse = new RemoteServerEvent(this, allDone);
            listener.componentEnding(rse);
        }
    }

    private TCARemoteComponent findComponent(String svcName)
                                        throws TCARemoteException {
        // Get the component class for this service
        Class clazz = server.getSvcClass(svcName);
        if (clazz == null) {
            throw new TCARemoteException(
                "Couldn't find a component for "+svcName
            );
        }

        // Search for this component in our list
        for (int i = 0; i < components.length; i++) {
            if (clazz.isInstance(components[i])) {
                return components[i];
            }
        }
        throw new TCARemoteException(
            "Couldn't find instance of "+clazz
        );
    }

}
