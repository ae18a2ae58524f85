/*
 * End-to-end tests of the remote component server through the client library and AppServer. A
 * single Servers fixture is shared by the whole class, and every test gets its own
 * GenericApplication session, connected before it and disconnected after it. The tests check the
 * server log, refused start-ups, session set-up, outputs, result rows and context, error replies,
 * lock flags, a header split across writes, closing one session, and stopping the server.
 */
package com.draleza.remote;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draleza.Servers;
import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericApplication;
import com.draleza.cfa.GenericService;
import com.draleza.example.CounterProxy;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteServerTest {
    /** A component whose service locks the session and then fails, naming the context's Total. */
    public static class Failing extends TCARemoteComponent {
        /**
         * Calls lock before sendError, so lockAndUnlockFlagTheNextReplyOnly can see the lock flag
         * on an error reply. That test expects the context lookup to give 1 after a Counter call
         * with step 1.
         */
        public void executeFail() {
            lock();
            sendError("failed while locked at " + getContext().getString("Total"));
        }
    }

    private static Servers servers;
    private GenericApplication app;

    @BeforeClass
    public static void start() throws Exception {
        servers = new Servers();
    }

    @AfterClass
    public static void stop() throws Exception {
        servers.close();
    }

    @Before
    public void connect() throws CFAException {
        app = new GenericApplication();
        app.connect("localhost", servers.port);
    }

    @After
    public void disconnect() throws CFAException {
        app.disconnect();
    }

    /**
     * namesAndValues alternates names and values, so an odd length throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private GenericService call(String service, Object... namesAndValues) throws CFAException {
        GenericService s = app.getService(service);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            s.setInParam((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        s.execute();
        return s;
    }

    /**
     * Uses contains rather than equals because the client's message adds text around the
     * component's error text.
     */
    private void assertError(String text, String service, Object... namesAndValues) {
        try {
            call(service, namesAndValues);
            fail("no error from " + service);
        } catch (CFAException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void startIndexesTheServicesOfEachComponent() throws Exception {
        String log = servers.remoteLog();
        // These lines are found only because Servers starts the server with remote.loglevel=3 and
        // logs to server.log.
        for (String service : new String[] {"Hello", "Counter", "Fail"}) {
            assertTrue(log.contains("Found method for service " + service));
        }
    }

    @Test
    public void startStopsWithoutAComponentOrWithAClassThatIsNone() throws Exception {
        File dir = Files.createTempDirectory("tca").toFile();
        String port = "remote.port=" + Servers.freePort() + "\n";
        // The two cases are a missing remote.component and a class that is not a component. Each
        // start must end its process within 20 seconds with the given text in out.txt. Reusing dir
        // works because both tcaserver.properties and out.txt are rewritten for each case.
        String[][] cases = {
            {"", "You must specify a remote.component value"},
            {"remote.component=java.lang.String", "Specified class java.lang.String is not a subclass of TCARemoteComponent"}};
        for (String[] c : cases) {
            Process p = Servers.java(dir, "com.draleza.remote.TCARemoteServer", port + c[0]);
            assertTrue(p.waitFor(20, SECONDS));
            assertTrue(Files.readString(new File(dir, "out.txt").toPath()).contains(c[1]));
        }
    }

    @Test
    public void sessionSetUpIsAnsweredByTheJavaComponent() {
        // AppServer writes this line from the remote server's answer to message 1: a number and
        // two texts after the session handle.
        assertTrue(servers.standinLog().contains("remote server 1 99999 Java Component"));
    }

    @Test
    public void serviceCallAnswersOutputsRowsInBatchesAndTheContext() throws Exception {
        GenericService hello = call("Hello", "name", "Ann", "count", 300);
        assertEquals("Hello Ann", hello.getOutParam("greeting"));
        assertEquals(9, hello.getOutParam("length"));
        int rows = 0;
        while (hello.fetch()) {
            rows++;
            assertEquals(rows, hello.getRsetParam("line"));
            assertEquals("Hello Ann #" + rows, hello.getRsetParam("message"));
        }
        assertEquals(300, rows);

        CounterProxy counter = new CounterProxy();
        app.register(counter);
        // Counter adds step to the total kept in the session context, so the two calls give 0+5=5
        // and then 5+7=12.
        counter.step = 5;
        counter.execute();
        counter.step = 7;
        counter.execute();
        assertEquals(12, counter.total);
    }

    @Test
    public void componentErrorsAnswerTheirTextAndTheSessionGoesOn() throws Exception {
        // The errors come from an empty name refused by the component, "x" failing to parse as the
        // int step, and a service with no method. The final normal call shows the session still
        // answers after all three.
        assertError("A name is needed", "Hello", "name", "", "count", 1);
        assertError("Service Error: java.lang.NumberFormatException", "Counter", "step", "x", "hold", false);
        assertError("Error! no method supplied for service missing", "Missing");
        assertEquals("Hello Bo", call("Hello", "name", "Bo", "count", 0).getOutParam("greeting"));
    }

    @Test
    public void lockAndUnlockFlagTheNextReplyOnly() throws Exception {
        // Records the log length so that only the lines written by this test's calls are compared.
        int from = servers.standinLog().length();
        call("Counter", "step", 1, "hold", true);
        call("Hello", "name", "Di", "count", 0);
        assertError("failed while locked at 1", "Fail");
        call("Hello", "name", "Di", "count", 0);
        call("Counter", "step", 1, "hold", false);
        // The session handle differs per run, so it is stripped. The Counter call with hold true
        // and the Fail call both answer with flags 2, and the unlocking Counter call answers with
        // 4. Each Hello call between them answers with 0, so a flag marks only the reply of the
        // call that locked or unlocked. Type 8 is Fail's error reply and type 2 is a normal one.
        assertEquals("Counter answered 2 with flags 2\nHello answered 2 with flags 0\n"
            + "Fail answered 8 with flags 2\nHello answered 2 with flags 0\n"
            + "Counter answered 2 with flags 4\n",
            servers.standinLog().substring(from).replaceAll("session \\d+: ", ""));
    }

    @Test
    public void aHeaderThatComesInPiecesIsReadWhole() throws Exception {
        // Connects to the remote server directly, bypassing AppServer. Together, "000" and "07\0"
        // form the 6-byte header: status 0, length 0007, terminator. The payload is 1, an empty
        // field, 0 and 0, which is seven bytes, the same as the session set-up AppServer sends.
        // The 300 ms pause makes the header arrive in two reads.
        try (Socket s = new Socket("localhost", servers.remotePort)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write("000".getBytes());
            out.flush();
            Thread.sleep(300);
            out.write("07_1__0_0_".replace('_', '\0').getBytes());
            out.flush();
            // readNBytes blocks until 29 bytes arrive or the 5-second timeout set above throws.
            assertTrue(new String(s.getInputStream().readNBytes(29)).contains("Java Component"));
        }
    }

    @Test
    public void closingOneSessionLeavesTheOthersServed() throws Exception {
        // A second session is opened and closed while this test's session stays open.
        GenericApplication other = new GenericApplication();
        other.connect("localhost", servers.port);
        other.disconnect();
        assertEquals("Hello Eve", call("Hello", "name", "Eve", "count", 0).getOutParam("greeting"));
    }

    @Test
    public void stopServerEndsEverySessionAndTheProcess() throws Exception {
        // Uses its own Servers so that stopping does not end the shared one. StopServer runs in
        // the same dir with the same properties, so it reads the same remote.port.
        try (Servers own = new Servers()) {
            GenericApplication open = new GenericApplication();
            // open is left connected, so the stop is checked while a session is live.
            open.connect("localhost", own.port);
            String props = Files.readString(new File(own.dir, "tcaserver.properties").toPath());
            assertTrue(Servers.java(own.dir, "com.draleza.remote.StopServer", props).waitFor(20, SECONDS));
            assertTrue(own.remote.waitFor(30, SECONDS));
            assertTrue(own.remoteLog().contains("Ending all threads"));
        }
    }

    @Test
    public void logsAtItsLevelToItsFile() throws Exception {
        // At level 3, service calls are logged but client IDs are not. With remote.logfile set,
        // these lines go to server.log and not to out.txt.
        call("Hello", "name", "Cy", "count", 0);
        String log = servers.remoteLog();
        assertTrue(log.contains("Called service hello"));
        assertFalse(log.contains("Client ID is"));
        assertFalse(Files.readString(new File(servers.dir, "out.txt").toPath()).contains("Called service"));
    }
}
