package com.draleza.remote;

import java.util.EventObject;

/** 
* Event sent from a running ComponentWrapper to listeners of the remote
* server when the component is ending.
*/
class RemoteServerEvent extends EventObject {
	boolean endAll;
	RemoteServerEvent(ComponentWrapper source, boolean endAll) {
		super(source);
		this.endAll = endAll;
	}
	
	boolean closeAll() {
		return endAll;
	}
}
