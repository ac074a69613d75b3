package com.ibm.notes.mailarchivesearch;

import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.notes.mailarchivesearch"; //$NON-NLS-1$

	public static final String PLUGIN_ID_BRANDING_PLUGIN = "com.ibm.notes.branding"; //$NON-NLS-1$

	// path to icons folder
	public static final String ICONS_FOLDER_PATH = "icons/"; //$NON-NLS-1$

	public static final String ICON_ARCHIVE ="spoutline_2.png";  //$NON-NLS-1$
	public static final String ICON_BLANK ="spoutline_3.png";  //$NON-NLS-1$
	public static final String ICON_ATTACH ="attach.png";  //$NON-NLS-1$
	public static final String ICON_MAIL = "notes16.png"; //$NON-NLS-1$

	private static final String[] ICON_FILE_NAMES={
		ICON_ARCHIVE, ICON_BLANK, ICON_ATTACH
	};

	static private Logger logger = Logger.getLogger(PLUGIN_ID);

	// option to set maximum results field for search
	public static final String _prefMaxResults = "AMAA_SEARCH_MAX_RESULTS"; //$NON-NLS-1$

	// option to set Indexing option when performing first search
	public static final String _prefAutoIndexing = "AMAA_SEARCH_AUTO_INDEXING"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		MailAndArchiveSearchEngine.set_context(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 *	Create the image registry for the current display
	 */
	protected ImageRegistry createImageRegistry() {
		ImageRegistry reg= super.createImageRegistry();
		for (int i= 0; i < ICON_FILE_NAMES.length; i++) {
			ImageDescriptor d= imageDescriptorFromPlugin(PLUGIN_ID, ICONS_FOLDER_PATH+ICON_FILE_NAMES[i]);
			if (d != null) {
				reg.put(ICON_FILE_NAMES[i], d);
			}
		}

		reg.put(ICON_MAIL, imageDescriptorFromPlugin(PLUGIN_ID_BRANDING_PLUGIN, ICONS_FOLDER_PATH + ICON_MAIL));

		return reg;
	}

	/**
	 * Returns the image registered under the given name.
	 *
	 * @param imageName the name of the image in the registry
	 * @return image found, or <code>null</code> if no image found
	 */
	public Image getImage(String imageName) {
		return getImageRegistry().get(imageName);
	}

	/**
	 * Returns an icon to use when displaying a search hit from
	 * an archive file.
	 */
	public Image getArchiveImage() {
		return getImage(ICON_ARCHIVE);
	}

	/**
	 * Returns an icon that is empty space to use when displaying a 
	 * search hit from an un-indexed database.
	 */
	public Image getBlankImage() {
		return getImage(ICON_BLANK);
	}

	/**
	 * Returns an icon to use when displaying an attachment in 
	 * a search result.
	 */
	public Image getAttachmentImage() {
		return getImage(ICON_ATTACH);
	}

	public Image getMailImage() {
		return getImage(ICON_MAIL);
	}

	/**
	 * Logger used by the plug-in
	 */
	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Initialise default preferences
	 *
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		Activator.getDefault().getPreferenceStore()
				.setDefault(Activator._prefMaxResults, 50);
	}

	/**
	 * return the preference for the maximum number of results to return from a
	 * search
	 */
	public int getMaxResultsPreference() {
		return this.getPreferenceStore().getInt(
				Activator._prefMaxResults);
	}

}
