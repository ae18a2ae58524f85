/*
 * Sends one message holding 99 to a server on the local host, which ComponentWrapper treats as the
 * request to end the server. The port comes from remote.port in tcaserver.properties, or 8989 when
 * that key is absent. Any failure, including a missing properties file, is printed to standard
 * error.
 */
package com.draleza.remote;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.Properties;

/** Utility class to remotely stop the service.
*/
public class StopServer implements Messages {

    public static void main(String[] args) {
        try {
            String host = "localhost";
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream("tcaserver.properties")) {
                props.load(in);
            }
            int port = Integer.parseInt(props.getProperty("remote.port", "8989"));

            System.out.println("Ending server on "+host+":"+port);

            Socket s = new Socket(host, port);
            Pipe pipe = new Pipe(s);

            pipe.putInt(99); // end the server
            pipe.Write();
        } catch (Exception e) {
            System.err.println("Failed signalling end to server");
            e.printStackTrace(System.err);
        }
    }

}
