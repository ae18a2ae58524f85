package com.draleza.cfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draleza.Servers;
import com.draleza.example.CounterProxy;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientLibraryTest {
    private static Servers servers;

    @BeforeClass
    public static void start() throws Exception {
        servers = new Servers();
    }

    @AfterClass
    public static void stop() throws Exception {
        servers.close();
    }

    private static GenericApplication connect() throws CFAException {
        GenericApplication app = new GenericApplication();
        app.connect("localhost", servers.port);
        return app;
    }

    private static GenericService hello(GenericApplication app, String name, int count) throws CFAException {
        GenericService hello = app.getService("Hello");
        hello.setInParam("name", name);
        hello.setInParam("count", count);
        return hello;
    }

    private static void assertError(String text, ServiceProxy2 proxy) {
        try {
            proxy.fetch();
            fail("no error");
        } catch (CFAException e) {
            assertEquals(text, e.getMessage());
        }
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        ApplicationProxy app = new ApplicationProxy();
        app.connect("localhost", servers.port);
        app.disconnect();
        try {
            app.register(new CounterProxy());
            fail("registered after disconnect");
        } catch (CFAException e) {
            assertEquals("Service Error: Not connected to server", e.getMessage());
        }
    }

    @Test
    public void connectFailsOnTheServersErrorText() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[100]);
                    OutputStream out = s.getOutputStream();
                    out.write("00019\u00001\u0000App.x\u0000No licence\u0000".getBytes());
                    out.flush();
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the test fails on what the client saw
                }
            });
            answer.start();
            try {
                new ApplicationProxy().connect("localhost", server.getLocalPort());
                fail("connected");
            } catch (CFAException e) {
                assertEquals("Connect failed! License Error: No licence", e.getMessage());
            }
        }
    }

    @Test
    public void connectsThroughAnOpenSocket() throws Exception {
        GenericApplication app = new GenericApplication();
        Socket socket = new Socket("localhost", servers.port);
        app.connect(socket);
        assertEquals("Hello", app.getServiceNames()[0]);
        app.disconnect();
        assertTrue(socket.isClosed());
    }

    @Test
    public void testModeNeitherConnectsNorRegisters() throws Exception {
        int unused = Servers.freePort();
        ApplicationProxy app = new ApplicationProxy();
        app.connect("localhost", unused, true);
        CounterProxy proxy = new CounterProxy();
        app.register(proxy);
        assertTrue(proxy.isTest());
        assertFalse(proxy.fetch());
        app.remove(proxy);
        app.disconnect();

        ApplicationProxy other = new ApplicationProxy();
        other.setTest(true);
        other.connect("localhost", unused);
        other.disconnect();

        GenericApplication generic = new GenericApplication();
        generic.setTest(true);
        generic.connect("localhost", unused);
    }

    @Test
    public void listsTheServiceNamesOfTheApplicationInfo() throws Exception {
        GenericApplication app = connect();
        assertArrayEquals(new String[] {"Hello", "Counter", "Missing", "Fail"}, app.getServiceNames());
        app.disconnect();
    }

    @Test
    public void genericServiceNamesCountsInputsAndOutputs() throws Exception {
        GenericApplication app = connect();
        GenericService hello = app.getService("Hello");
        assertArrayEquals(new String[] {"name", "count"}, hello.getInParamNames());
        assertArrayEquals(new String[] {"greeting", "length"}, hello.getOutParamNames());
        assertArrayEquals(new String[] {"line", "message"}, hello.getRsetParamNames());
        assertEquals(2, hello.getInParamCount());
        assertEquals(2, hello.getOutParamCount());
        assertEquals(2, hello.getRsetParamCount());
        hello.setInParam("NAME", "Fay");
        hello.setInParam(1, 0);
        hello.execute();
        assertEquals("Hello Fay", hello.getOutParam(0));
        assertEquals(9, hello.getOutParam("Length"));
        // the tests run in a German locale (pom.xml), whose decimal separator is a comma
        hello.setInParam("name", 2.5);
        hello.execute();
        assertEquals("Hello 2.5", hello.getOutParam("greeting"));
        app.disconnect();
    }

    @Test
    public void anUnsetInputGoesAsAnEmptyField() throws Exception {
        GenericApplication app = connect();
        GenericService hello = app.getService("Hello");
        hello.setInParam("count", 1);
        try {
            hello.execute();
            fail("no error");
        } catch (CFAException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("A name is needed"));
        }
        hello.setInParam("name", "Ida");
        hello.execute();
        assertEquals("Hello Ida", hello.getOutParam("greeting"));
        app.disconnect();
    }

    @Test
    public void fetchesRowsUntilFalseAndOnlyWhereResultsAreDefined() throws Exception {
        GenericApplication app = connect();
        GenericService hello = hello(app, "Gus", 2);
        hello.execute();
        assertTrue(hello.fetch());
        assertEquals("Hello Gus #1", hello.getRsetParam("message"));
        assertTrue(hello.fetch());
        assertEquals(2, hello.getRsetParam(0));
        assertFalse(hello.fetch());
        assertError("fetch: No more data to read", hello);
        assertError("fetch: results not defined for this service", app.getService("Counter"));
        app.disconnect();
    }

    @Test
    public void executesAsynchronouslyUntilPollIsDoneAndCancels() throws Exception {
        GenericApplication app = connect();
        GenericService hello = hello(app, "Hal", 1);
        hello.executeAsync();
        while (hello.poll()) {
            Thread.sleep(10);
        }
        assertEquals("Hello Hal", hello.getOutParam("greeting"));
        assertTrue(hello.fetch());
        assertEquals("Hello Hal #1", hello.getRsetParam("message"));

        hello.executeAsync();
        hello.cancel();
        hello.execute();
        assertEquals("Hello Hal", hello.getOutParam("greeting"));
        app.disconnect();
    }

    @Test
    public void handWrittenProxyIsRegisteredExecutedAndRemoved() throws Exception {
        GenericApplication app = connect();
        CounterProxy counter = new CounterProxy();
        app.register(counter);
        counter.step = 4;
        counter.execute();
        assertEquals(4, counter.total);
        counter.step = 3;
        counter.executeAsync();
        while (counter.poll()) {
            Thread.sleep(10);
        }
        assertEquals(7, counter.total);
        app.remove(counter);
        app.disconnect();
    }

    @Test
    public void loggingWritesWhatIsSentAndReceived() throws Exception {
        GenericApplication app = new GenericApplication();
        app.setLogging(true);
        app.connect("localhost", servers.port);
        app.disconnect();
        File out = new File("net.out");
        File in = new File("net.in");
        assertTrue(Files.readString(out.toPath()).contains("connect\u0000localhost\u0000"));
        assertTrue(Files.readString(in.toPath()).contains("Example.Hello;Counter;Missing;Fail"));
        out.delete();
        in.delete();
    }
}
