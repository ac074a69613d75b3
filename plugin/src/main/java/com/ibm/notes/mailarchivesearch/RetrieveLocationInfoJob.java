/*
 * Runs a background job that asks the dispatcher service for one type of location information and
 * hands the reply to MailAndArchiveSearchEngine. It builds an XML request, sends it, extracts the
 * "value" setting from the reply and stores it, with the shared UPDATING flag raised meanwhile.
 */
package com.ibm.notes.mailarchivesearch;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RetrieveLocationInfoJob extends Job {

	private static final String REQUEST = "request"; // $NON-NLS-1$
	private static final String LOCATION_INFO = "locationinfo"; // $NON-NLS-1$
	private static final String LOCINFO_INFO_TYPE = "infotype"; // $NON-NLS-1$
	private static final String LOCINFO_RESPONSE = "value"; // $NON-NLS-1$

	private String locInfoType;
	private Logger logger;

	public RetrieveLocationInfoJob(final String name, final String locInfoType) {
		super(name);
		this.locInfoType = locInfoType;
		this.logger = MailAndArchiveSearchEngine.getLogger();
		// Sharing the engine's location job rule keeps the scheduler from running this job
		// alongside other jobs holding that rule.
		this.setRule(MailAndArchiveSearchEngine.LOCATION_JOB_RULE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The flag is cleared at the end of run only if every step before it returns normally.
		MailAndArchiveSearchEngine.UPDATING = true;
		IDispatcherService dispatchService = MailAndArchiveSearchEngine
				.getDefault().getDispatchService();

		// Only the first slot is read after sending, decoded with the platform default charset.
		byte[][] reply = new byte[2][];
		XMLText text = new XMLText(REQUEST);
		// A single locationinfo child carries the requested type in its infotype attribute.
		text.addChild(LOCATION_INFO).addAttr(LOCINFO_INFO_TYPE, locInfoType);

		String requestText = text.toString();
		MailAndArchiveSearchEngine.getLogger().log(Level.FINE,
				"dispatching request : " + requestText); //$NON-NLS-1$

		dispatchService.sendMessage(requestText, reply);
		String responseText = new String(reply[0]);

		MailAndArchiveSearchEngine.setLocationInfo(MailAndArchiveSearchEngine
				.getDefault().getLocationInfoSetting(responseText,
						LOCINFO_RESPONSE));
		logger.log(Level.FINE, "Dispatcher response : " + responseText); //$NON-NLS-1$
		MailAndArchiveSearchEngine.UPDATING = false;
		return Status.OK_STATUS;
	}

}
