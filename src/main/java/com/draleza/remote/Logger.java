package com.draleza.remote;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** Simple logging class.
    Handles logging at several pre-defined levels, by default all log messages
    are printed to <code>System.out</code>.
*/
public class Logger {
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int SYSTEM = 5;
    private static Logger instance = null;

    private PrintStream out;
    private int loglevel;
    private void initFields() {
        out = System.out;
        loglevel = DEBUG;
    }

    /** Return the instance of the Logger
    */
    public static Logger getReference() {
        if (Logger.instance == null) {
            Logger.instance = new Logger();
        }
        return Logger.instance;
    }

    /** Log a throwable at the specified level
    */
    public void log(int level, Throwable e) {
        if (level > loglevel) return;
        logmsg(e.toString());
        e.printStackTrace(out);
    }

    /** Log a string at the specified level
    */
    public void log(int level, String msg) {
        if (level > loglevel) return;
        logmsg(msg);
    }

    // Helper method for all log method calls
    private synchronized void logmsg(String msg) {
        if (loglevel >= DEBUG) {
            out.print('['+Thread.currentThread().getName()+"] ");
        }
        out.println(msg);
    }

    /** Set the level of logging required
        @param loglevel The level of logging required
    */
    public void setLoglevel(int loglevel) { this.loglevel = loglevel; }

    /** Set the output file to send log messages to
        @param fileName Output file name
    */
    public void setLogFile(String fileName) {
        try {
            out = new PrintStream(new FileOutputStream(fileName));
        } catch (FileNotFoundException e) {
            log(Logger.ERROR, e);
        }
    }

    public Logger() { initFields(); }
}
