/* Stand-in for part of IBM Notes: a job that runs with a Notes session on the data folder. */
package com.ibm.notes.java.api.util;

import com.ibm.notes.branding.Client;

import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class NotesSessionJob extends Job {

	public NotesSessionJob(String name) {
		super(name);
	}

	protected abstract IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException;

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			return runInNotesThread(new Session(Client.dataFolder()), monitor);
		} catch (NotesException e) {
			return Status.error(e.getMessage(), e);
		}
	}
}
