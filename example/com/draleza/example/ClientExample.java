package com.draleza.example;

import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericApplication;
import com.draleza.cfa.GenericService;

/** Example caller of the client library: connects to the application server
    (localhost 9090 unless given), calls Hello through the generic proxy and
    Counter through a hand-written one, and disconnects.
*/
public class ClientExample {
    public static void main(String[] args) throws CFAException {
        GenericApplication app = new GenericApplication();
        app.connect(args.length > 0 ? args[0] : "localhost",
                    args.length > 1 ? Integer.parseInt(args[1]) : 9090);
        System.out.println("Services: " + String.join(", ", app.getServiceNames()));

        GenericService hello = app.getService("Hello");
        hello.setInParam("name", "World");
        hello.setInParam("count", 3);
        hello.execute();
        System.out.println(hello.getOutParam("greeting") + " (" + hello.getOutParam("length") + " characters)");
        while (hello.fetch()) {
            System.out.println(hello.getRsetParam("line") + ": " + hello.getRsetParam("message"));
        }

        CounterProxy counter = new CounterProxy();
        app.register(counter);
        counter.step = 5;
        counter.execute();
        System.out.println("Counter total: " + counter.total);
        app.remove(counter);
        app.disconnect();
    }
}
