/* Stand-in for the IBM Notes client's launcher (see README.md): starts Equinox
 * with every bundle in the folder of this jar and runs the client application.
 * java -Dnotes.data=<data folder> -jar com.ibm.notes.branding.jar <query> [<location id> [<sort key>]] */
package com.ibm.notes.branding;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

public class Launcher {

	private static final List<String> STARTED = Arrays.asList("org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.equinox.event", "org.eclipse.core.runtime");

	public static void main(String[] args) throws Exception {
		start(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), args);
		EclipseStarter.run(null);
		EclipseStarter.shutdown();
	}

	/** Starts the framework with the bundles of the folder and returns its context. */
	public static BundleContext start(File folder, String[] args) throws Exception {
		Path area = Files.createTempDirectory("notes-client");
		Map<String, String> properties = new HashMap<String, String>();
		for (String name : new String[] { "instance", "configuration", "user", "install" }) {
			properties.put("osgi." + name + ".area", area.resolve(name).toUri().toString());
		}
		properties.put("eclipse.application", "com.ibm.notes.branding.client");
		properties.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(args, null);
		for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
			try (JarFile file = new JarFile(jar)) {
				String name = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
				if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi")) {
					context.installBundle("reference:" + jar.toURI());
				}
			}
		}
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : context.getBundles()) {
			if (STARTED.contains(bundle.getSymbolicName())) {
				bundle.start();
			}
		}
		return context;
	}
}
