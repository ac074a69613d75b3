/*
 * Shows a message on the status line of the window whose shell carries the given personality id;
 * the archive-finding job posts it through Display.asyncExec, so it runs on the UI thread.
 */
package com.ibm.notes.mailarchivesearch;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Runnable to update the status bar in a thread safe manner
 */
class StatusMessageUpdate implements Runnable {
	final FindArchivesToSearchJob _job;
	private final String runText;

	StatusMessageUpdate(FindArchivesToSearchJob job, String runText) {
		_job = job;
		this.runText = runText;
	}

	public void run() {
		IWorkbenchWindow currentWindow = _job.getWindow(MailAndArchiveSearchEngine.HANNOVER_PERSONALITY_ID);
		// The cast to the internal WorkbenchWindow reaches its status line manager.
		IStatusLineManager statusLine = ((WorkbenchWindow) currentWindow).getStatusLineManager();
		statusLine.setMessage(runText);
	}
}
