package com.draleza.remote;

/** Marker for the classes that take part in the message exchange of the
    remote component server.
*/
public interface Messages {
}
