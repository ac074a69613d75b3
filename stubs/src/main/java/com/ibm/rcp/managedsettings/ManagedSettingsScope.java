/* Stand-in for part of IBM Notes: the administrator's desktop settings,
 * read from notes.ini as <qualifier>/<key>=<value>. */
package com.ibm.rcp.managedsettings;

import com.ibm.notes.branding.Client;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ManagedSettingsScope {

	/** The settings of the qualifier, or null when notes.ini cannot be read. */
	public IEclipsePreferences getNode(String qualifier) {
		IEclipsePreferences node = (IEclipsePreferences) Platform.getPreferencesService().getRootNode().node("managedsettings").node(qualifier);
		try {
			Properties ini = Client.read(Client.dataFolder().resolve("notes.ini"));
			for (String key : ini.stringPropertyNames()) {
				if (key.startsWith(qualifier + "/")) {
					node.put(key.substring(qualifier.length() + 1), ini.getProperty(key));
				}
			}
		} catch (IOException e) {
			return null;
		}
		return node;
	}
}
