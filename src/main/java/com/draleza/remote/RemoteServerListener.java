package com.draleza.remote;

import java.util.EventListener;

/** Listener told by a running ComponentWrapper when its component is ending.
*/
interface RemoteServerListener extends EventListener {
    void componentEnding(RemoteServerEvent e);
}
