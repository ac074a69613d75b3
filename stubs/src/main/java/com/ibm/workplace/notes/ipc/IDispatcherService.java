/* Stand-in for part of IBM Notes: the client's IPC dispatcher. */
package com.ibm.workplace.notes.ipc;

public interface IDispatcherService {

	/** Sends an XML request; reply[0] receives the XML answer. */
	void sendMessage(String request, byte[][] reply);
}
