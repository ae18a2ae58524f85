/*
 * Test fixture that starts the remote component server as a child Java process in a fresh
 * temporary folder and waits until its log shows it listening on remotePort. It then runs an
 * AppServer on its own thread in this process, aimed at that port. Clients connect to port, while
 * remotePort reaches the remote server directly. close closes the AppServer's socket and destroys
 * the child process.
 */
package com.draleza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import standin.AppServer;

/** The remote component server, run as its users run it in a folder of its own, and the stand-in
    application server in this process, forwarding to it; the client library connects to port. */
public class Servers implements AutoCloseable {
    /**
     * Becomes remote.component. The nested Failing class is given by its binary name with $, and
     * it loads because the child's class path includes target/test-classes.
     */
    public static final String COMPONENTS =
        "com.draleza.example.ExampleComponent,com.draleza.remote.RemoteServerTest$Failing";
    public final File dir;
    public final Process remote;
    public final AppServer standin;
    public final int port;
    public final int remotePort;
    private final ByteArrayOutputStream standinLog = new ByteArrayOutputStream();

    public Servers() throws Exception {
        // freePort closes its socket before returning, so the port is only likely to be free when
        // the child binds it.
        remotePort = freePort();
        dir = Files.createTempDirectory("tca").toFile();
        remote = java(dir, "com.draleza.remote.TCARemoteServer", "remote.port=" + remotePort
            + "\nremote.loglevel=3\nremote.logfile=server.log\nremote.component=" + COMPONENTS);
        // waitFor gives up after about 20 seconds without throwing, so a server that never starts
        // only shows up later as failed connections.
        waitFor(new File(dir, "server.log"), "Waiting for connections on " + remotePort);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/standin.properties")) {
            settings.load(in);
        }
        // Port 0 lets the system pick a free port, which getPort then reads back from the bound
        // socket.
        settings.setProperty("standin.port", "0");
        settings.setProperty("remote.port", String.valueOf(remotePort));
        // Appends Missing and Fail to the service list from the file. Missing has no method in
        // either component, and Fail is served by RemoteServerTest.Failing.
        settings.setProperty("services", settings.getProperty("services") + ",Missing,Fail");
        standin = new AppServer(settings, new PrintStream(standinLog, true));
        port = standin.getPort();
        // run blocks in accept, so it needs its own thread, and it returns once close shuts the
        // socket.
        new Thread(standin).start();
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a program of target/classes in dir, with the given tcaserver.properties; its output
        goes to dir/out.txt. */
    public static Process java(File dir, String main, String properties) throws IOException {
        // Written into dir, which is also the child's working directory. A later call with the
        // same dir overwrites it.
        Files.writeString(new File(dir, "tcaserver.properties").toPath(), properties);
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new File("target/test-classes").getAbsolutePath();
        // Uses the java binary of the running JVM. Standard error is merged into standard output,
        // and both go to out.txt, which each start truncates.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, main)
            .directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "out.txt")).start();
    }

    /** Waits until the file holds text, and returns what it holds. */
    public static String waitFor(File file, String text) throws Exception {
        String content = "";
        // Polls every 100 ms for at most 200 tries, reading an empty string while the file does
        // not exist. The last content is returned whether or not it holds text, so callers must
        // check it.
        for (int i = 0; i < 200 && !content.contains(text); i++) {
            Thread.sleep(100);
            content = file.exists() ? Files.readString(file.toPath()) : "";
        }
        return content;
    }

    public String standinLog() {
        return standinLog.toString();
    }

    public String remoteLog() throws IOException {
        return Files.readString(new File(dir, "server.log").toPath());
    }

    public void close() throws IOException {
        // Stops accepting new clients first, then kills the remote server process.
        standin.close();
        remote.destroy();
    }
}
