/*
 * STAND-IN for the application server, which can't be had here; it is not that server. It does
 * only what lets the client library (com.draleza.cfa) and the remote component server
 * (com.draleza.remote) run end to end. Each client connection is one session with its own
 * connection to the remote component server. The services, their input, output and result
 * definitions and the context definition come from a plain properties file, by default
 * stubs/standin.properties. It has no licence of its own, so connect answers an empty error text.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AppServer implements Runnable {
  private final Properties settings;
  private final PrintStream log;
  private final ServerSocket server;
  private final List<String> services;
  private int handles;

  public AppServer(Properties settings, PrintStream log) throws IOException {
    this.settings = settings;
    this.log = log;
    services = Arrays.asList(settings.getProperty("services", "").split("\\s*,\\s*"));
    server = new ServerSocket(Integer.parseInt(settings.getProperty("standin.port", "9090")));
  }

  public static void main(String[] args) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.properties")) {
      settings.load(in);
    }
    AppServer app = new AppServer(settings, System.out);
    System.out.println("Stand-in application server on port " + app.getPort());
    app.run();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Accepts clients until the server socket is closed. */
  public void run() {
    try {
      while (true) {
        new Thread(new Session(server.accept())).start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  public void close() throws IOException {
    server.close();
  }

  private synchronized int newHandle() {
    return ++handles;
  }

  private String def(String service, String part) {
    return settings.getProperty("service." + service + "." + part, "0");
  }

  /** Number of items in a definition "count;name;type;prec;scale;...". */
  static int count(String def) {
    return Integer.parseInt(def.split(";")[0]);
  }

  /** The items of a definition as the client's service description lists them. */
  static String items(String def, String usage) {
    String[] t = def.split(";");
    StringBuilder b = new StringBuilder();
    for (int i = 1; i + 3 < t.length; i += 4) {
      b.append(';').append(t[i]).append(';').append(t[i + 1]).append(';').append(t[i + 2])
          .append(';').append(t[i + 3]).append(usage);
    }
    return b.toString();
  }

  /** One message of either side: a status digit, the payload length in digits, the payload. */
  static class Msg {
    int status;
    byte[] data;
    int pos;

    byte[] field() {
      int start = pos;
      while (pos < data.length && data[pos] != 0) pos++;
      return Arrays.copyOfRange(data, start, pos++);
    }

    String str() {
      return new String(field());
    }

    int num() {
      String s = str();
      return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    byte[][] fields(int n) {
      byte[][] f = new byte[n][];
      for (int i = 0; i < n; i++) f[i] = field();
      return f;
    }

    byte[] rest() {
      return pos >= data.length ? new byte[0] : Arrays.copyOfRange(data, pos, data.length);
    }
  }

  static Msg read(InputStream in) throws IOException {
    byte[] header = in.readNBytes(6);
    if (header.length < 6) throw new EOFException("connection closed");
    Msg m = new Msg();
    m.status = header[0] - '0';
    int len = 0;
    for (int i = 1; i < 6 && header[i] >= '0'; i++) len = len * 10 + header[i] - '0';
    m.data = in.readNBytes(len);
    return m;
  }

  static void write(OutputStream out, int status, ByteArrayOutputStream payload) throws IOException {
    byte[] body = payload.toByteArray();
    byte[] msg = new byte[6 + body.length];
    String len = String.format(body.length > 9999 ? "%05d" : "%04d", body.length);
    msg[0] = (byte) ('0' + status);
    for (int i = 0; i < len.length(); i++) msg[1 + i] = (byte) len.charAt(i);
    System.arraycopy(body, 0, msg, 6, body.length);
    out.write(msg);
    out.flush();
  }

  static void put(ByteArrayOutputStream b, byte[] field) {
    b.write(field, 0, field.length);
    b.write(0);
  }

  static void put(ByteArrayOutputStream b, Object field) {
    put(b, String.valueOf(field).getBytes());
  }

  /** One run of a service: its outputs, its result batches still to fetch, or its error. */
  static class Call {
    byte[][] outputs = new byte[0][];
    LinkedList<byte[]> batches = new LinkedList<>();
    String error;
    volatile boolean done;
  }

  static class Svc {
    String name;
    Call current;
  }

  class Session implements Runnable {
    private final Socket client;
    private Socket remote;
    private int handle;
    private String contextDef = settings.getProperty("context", "0");
    private byte[][] context = new byte[count(contextDef)][0];
    private final Set<String> defined = new HashSet<>();
    private final Map<Integer, Svc> svcs = new HashMap<>();

    Session(Socket client) {
      this.client = client;
    }

    public void run() {
      try (Socket c = client) {
        boolean more = true;
        while (more) {
          Msg m = read(c.getInputStream());
          ByteArrayOutputStream reply = new ByteArrayOutputStream();
          try {
            more = command(m.str(), m, reply);
            write(c.getOutputStream(), 0, reply);
          } catch (Exception e) {
            reply.reset();
            put(reply, e.getMessage());
            write(c.getOutputStream(), 1, reply);
          }
        }
      } catch (IOException e) {
        // the client has gone
      } finally {
        try {
          if (remote != null) remote.close();
        } catch (IOException e) {
          // nothing left to close
        }
      }
    }

    /** Answers one client command into reply; false once the session ends. */
    private boolean command(String cmd, Msg m, ByteArrayOutputStream reply) throws Exception {
      if (cmd.equals("connect")) {
        connectRemote();
        put(reply, handle);
        put(reply, settings.getProperty("app.name", "StandIn") + "." + String.join(";", services));
        put(reply, "");
        return true;
      }
      Svc s = svcs.get(m.num());
      switch (cmd) {
        case "service":
          s = new Svc();
          s.name = m.str();
          if (!services.contains(s.name)) throw new Exception("Unknown service " + s.name);
          int h = newHandle();
          svcs.put(h, s);
          String in = def(s.name, "inputs"), out = def(s.name, "outputs"), res = def(s.name, "results");
          put(reply, h);
          put(reply, s.name + ";" + (count(in) + count(out)) + items(in, ";1") + items(out, ";2")
              + ";-;" + count(res) + items(res, ""));
          return true;
        case "execute":
          s.current = new Call();
          run(s, m.fields(count(def(s.name, "inputs"))), s.current);
          putOutputs(s.current, reply);
          return true;
        case "execasync":
          final Svc svc = s;
          final byte[][] inputs = m.fields(count(def(s.name, "inputs")));
          s.current = new Call();
          final Call pending = s.current;
          new Thread(() -> run(svc, inputs, pending)).start();
          return true;
        case "poll":
          if (s.current == null) throw new Exception("Nothing is running for " + s.name);
          if (!s.current.done) {
            put(reply, 1);
          } else {
            put(reply, 0);
            putOutputs(s.current, reply);
          }
          return true;
        case "cancel":
          s.current = null;
          return true;
        case "fetch":
          if (s.current != null && !s.current.batches.isEmpty()) reply.write(s.current.batches.poll());
          return true;
        case "drop":
          svcs.values().remove(s);
          return true;
        case "disconnect":
          synchronized (this) {
            ByteArrayOutputStream bye = new ByteArrayOutputStream();
            put(bye, 9);
            write(remote.getOutputStream(), 0, bye);
          }
          return false;
        default:
          throw new Exception("Unknown command " + cmd);
      }
    }

    private void putOutputs(Call c, ByteArrayOutputStream reply) throws Exception {
      if (c.error != null) throw new Exception(c.error);
      for (byte[] v : c.outputs) put(reply, v);
    }

    /** Opens this session's connection to the remote component server (message 1). */
    private void connectRemote() throws IOException {
      handle = newHandle();
      remote = new Socket(settings.getProperty("remote.host", "localhost"),
          Integer.parseInt(settings.getProperty("remote.port", "8989")));
      ByteArrayOutputStream m = new ByteArrayOutputStream();
      put(m, 1);
      put(m, "");
      put(m, contextDef);
      put(m, 0);
      write(remote.getOutputStream(), 0, m);
      Msg r = read(remote.getInputStream());
      log.println("session " + handle + ": remote server " + r.num() + " " + r.str() + " " + r.str());
    }

    private void run(Svc s, byte[][] inputs, Call c) {
      try {
        forward(s, inputs, c);
      } catch (Exception e) {
        c.error = "Stand-in: " + e;
      }
      c.done = true;
    }

    /** Calls the service on the remote component server (messages 2 and 5) and reads its answer. */
    private synchronized void forward(Svc s, byte[][] inputs, Call c) throws IOException {
      ByteArrayOutputStream m = new ByteArrayOutputStream();
      put(m, 2);
      put(m, handle);
      put(m, s.name);
      if (defined.add(s.name)) {
        put(m, def(s.name, "inputs"));
        put(m, def(s.name, "outputs"));
        put(m, def(s.name, "results"));
      }
      for (byte[] v : inputs) put(m, v);
      OutputStream out = remote.getOutputStream();
      write(out, 0, m);
      if (context.length > 0) {
        m.reset();
        put(m, 5);
        for (byte[] v : context) put(m, v);
        write(out, 0, m);
      }
      InputStream in = remote.getInputStream();
      Msg r = read(in);
      int type = r.num();
      int flags = r.num();
      log.println("session " + handle + ": " + s.name + " answered " + type + " with flags " + flags);
      if (type == 8) {
        c.error = r.str();
        return;
      }
      c.outputs = r.fields(count(def(s.name, "outputs")));
      if (count(def(s.name, "results")) > 0) {
        do {
          r = read(in);
          type = r.num();
          r.num();
          c.batches.add(r.rest());
        } while (type != 4);
      }
      if (context.length > 0) {
        r = read(in);
        r.num();
        context = r.fields(context.length);
      }
    }
  }
}
