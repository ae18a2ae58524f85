package com.draleza.remote;

import java.io.IOException;

/** Thrown when the remote component server or its pipe meets an error.
*/
public class TCARemoteException extends IOException {
    public TCARemoteException(String msg) { super(msg); }
}
