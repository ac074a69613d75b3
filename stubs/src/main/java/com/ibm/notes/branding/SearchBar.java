/* Stand-in for the IBM Notes client's search bar (see README.md): creates each
 * engine registered at the extension point searchEngines, runs the query of the
 * command line (text, location id, sort key) off the UI thread, or with "-" one
 * query a line from standard input (fields separated by tabs), prints each
 * result through the engine's label provider and the status line's message,
 * then closes the workbench. */
package com.ibm.notes.branding;

import com.ibm.rcp.search.engines.SearchEngineDelegate;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.results.SearchResultPage;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

class SearchBar extends Job {

	private final IWorkbenchWindow window;
	private final String[] args;
	private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
	/** The images shown so far, numbered in the order they were first shown. */
	private final Map<Image, Integer> images = new HashMap<Image, Integer>();

	SearchBar(IWorkbenchWindow window, String[] args) {
		super("Search bar");
		this.window = window;
		this.args = args;
	}

	private String[] nextQuery(String[] previous) throws IOException {
		if (args.length == 0 || !args[0].equals("-")) {
			return previous == null && args.length > 0 ? args : null;
		}
		String line = input.readLine();
		return line == null ? null : line.split("\t");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			List<SearchEngineDelegate> engines = new ArrayList<SearchEngineDelegate>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.notes.branding.searchEngines")) {
				SearchEngineDelegate engine = (SearchEngineDelegate) element.createExecutableExtension("class");
				System.out.println("engine " + element.getAttribute("name"));
				for (SearchLocation location : engine.getLocations()) {
					System.out.println("location " + location.getId() + ": " + location.getName());
				}
				for (SearchSortOption option : engine.getSortOptions()) {
					System.out.println("sort " + option.getId() + ": " + option.getName() + (option.isDefault() ? " (default)" : ""));
				}
				engines.add(engine);
			}
			for (String[] query = nextQuery(null); query != null; query = nextQuery(query)) {
				for (SearchEngineDelegate engine : engines) {
					SearchResultPage page = engine.search(new SearchQuery(query[0], query.length > 1 ? query[1] : null, query.length > 2 ? query[2] : null, 0));
					window.getShell().getDisplay().syncExec(() -> show(engine, page));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			window.getShell().getDisplay().asyncExec(() -> window.getWorkbench().close());
		}
		return Status.OK_STATUS;
	}

	private void show(SearchEngineDelegate engine, SearchResultPage page) {
		SearchResultLabelProvider labels = engine instanceof SearchResultLabelProvider ? (SearchResultLabelProvider) engine : new SearchResultLabelProvider();
		System.out.println(page.getTotalCount() + " results");
		for (SearchResult result : page.getResults()) {
			System.out.println("result");
			for (int property : labels.getDisplayProperties()) {
				if (property == Integer.MIN_VALUE + 2) {
					Image image = labels.getDisplayImage(result);
					System.out.println("  " + property + " icon: " + (image == null ? "none" : "#" + images.computeIfAbsent(image, i -> images.size() + 1)));
				} else if (property != Integer.MIN_VALUE + 1 && property != Integer.MIN_VALUE + 3) {
					System.out.println("  " + property + " " + labels.getDisplayStyle(result, property) + ": " + labels.getDisplayValue(result, property));
				}
			}
		}
		System.out.println("status: " + message(((WorkbenchWindow) window).getStatusLineManager().getControl()));
		System.out.flush();
	}

	/** The text of the status line's message label. */
	private static String message(Control control) {
		if (control instanceof CLabel) {
			return ((CLabel) control).getText();
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				String text = message(child);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
