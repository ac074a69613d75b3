/* Stand-in for the IBM Notes client (see README.md): a workbench with one
 * window, tagged with the Notes personality and showing a status line, whose
 * search bar runs the query given on the command line and then closes it. */
package com.ibm.notes.branding;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class Client implements IApplication, IPerspectiveFactory {

	/** The data folder, from the system property notes.data. */
	public static Path dataFolder() {
		return Paths.get(System.getProperty("notes.data", "data"));
	}

	/** Reads a properties file; empty when there is no such file. */
	public static Properties read(Path file) throws IOException {
		Properties properties = new Properties();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			}
		}
		return properties;
	}

	public Object start(IApplicationContext context) {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "com.ibm.notes.branding.perspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public void preWindowOpen() {
							getWindowConfigurer().setShowStatusLine(true);
						}

						@Override
						public void postWindowOpen() {
							getWindowConfigurer().getWindow().getShell().setData("com.ibm.rcp.platform.PersonalityId", "com.ibm.rcp.platform.personality");
							new SearchBar(getWindowConfigurer().getWindow(), args).schedule();
						}
					};
				}
			});
		} finally {
			display.dispose();
		}
		return EXIT_OK;
	}

	public void stop() {
	}

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}
}
