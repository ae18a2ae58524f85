/*
 * Wraps the Counter service as public fields. init declares step and hold as inputs 0 and 1 and
 * total as output 0, matching the indexes send uses. execute and executeAsync both go through
 * send, and total is refreshed after a synchronous execute or when poll finishes.
 */
package com.draleza.example;

import com.draleza.cfa.CFAException;
import com.draleza.cfa.ServiceProxy2;

/** Hand-written proxy for the Counter service of the example component.
*/
public class CounterProxy extends ServiceProxy2 {
    public int step;
    public boolean hold;
    public int total;

    protected void init() throws CFAException {
        service.init("Counter", 2, 1, 0);
        service.initInParameter(0, "step", NUMBER, 5, 0);
        service.initInParameter(1, "hold", BOOLEAN, 1, 0);
        service.initOutParameter(0, "total", NUMBER, 10, 0);
    }

    public void execute() throws CFAException {
        send(false);
        total = service.getOutputInt(0);
    }

    public void executeAsync() throws CFAException {
        send(true);
    }

    private void send(boolean async) throws CFAException {
        service.setInputInt(0, step);
        service.setInputBool(1, hold);
        if (async) {
            service.executeAsync();
        } else {
            service.execute();
        }
    }

    /**
     * Returns true while service.poll says the call is still running, and reads total only on the
     * false return. Callers therefore loop until poll answers false, as the tests do.
     */
    public boolean poll() throws CFAException {
        if (service.poll()) {
            return true;
        }
        total = service.getOutputInt(0);
        return false;
    }
}
