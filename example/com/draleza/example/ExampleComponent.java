package com.draleza.example;

import com.draleza.remote.TCAMap;
import com.draleza.remote.TCARemoteComponent;

/** Example component: the remote component server serves its services hello and counter.
*/
public class ExampleComponent extends TCARemoteComponent {

    /** Greets a name: the greeting and its length as outputs, and count result rows.
        An empty name is refused with an error.
    */
    public void executeHello() {
        TCAMap inputs = getInputs();
        String name = inputs.getString("name");
        if (name.length() == 0) {
            sendError("A name is needed");
            return;
        }
        String greeting = "Hello " + name;
        getOutputs().putString("greeting", greeting);
        getOutputs().putInt("length", greeting.length());
        TCAMap row = getResults();
        for (int i = 1; i <= inputs.getInt("count"); i++) {
            row.putInt("line", i);
            row.putString("message", greeting + " #" + i);
            sendResults();
        }
    }

    /** Adds step to the session's total, kept in the context; hold locks the session,
        else it is unlocked.
    */
    public void executeCounter() {
        TCAMap inputs = getInputs();
        int total = getContext().getInt("total") + inputs.getInt("step");
        getContext().putInt("total", total);
        getOutputs().putInt("total", total);
        if (inputs.getBoolean("hold")) {
            lock();
        } else {
            unlock();
        }
    }
}
