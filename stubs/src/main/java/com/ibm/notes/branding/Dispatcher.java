/* Stand-in for the IBM Notes client's IPC dispatcher (see README.md): answers
 * <request><locationinfo infotype="N"/></request> with the current location's
 * info of that type, Location.N in notes.ini. */
package com.ibm.notes.branding;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;
import com.ibm.workplace.notes.ipc.xml.util.XMLTextBuilder;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Dispatcher implements IDispatcherService, BundleActivator {

	public void start(BundleContext context) {
		context.registerService(IDispatcherService.class.getName(), this, null);
	}

	public void stop(BundleContext context) {
	}

	public void sendMessage(String request, byte[][] reply) {
		XMLText answer = new XMLText("locationinfo");
		try {
			XMLElement info = new XMLTextBuilder(request, null, true).getXMLText().getChildren().get(0);
			String type = (String) info.getAttrMap().get("infotype");
			answer.addAttr("infotype", type).addAttr("value", Client.read(Client.dataFolder().resolve("notes.ini")).getProperty("Location." + type, ""));
		} catch (Exception e) {
			answer = new XMLText("error").addAttr("message", e.toString());
		}
		reply[0] = answer.toString().getBytes();
	}
}
