package com.ibm.notes.mailarchivesearch;

import com.ibm.notes.java.api.util.NotesSessionJob;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Job that populates the _archivesToSearch list with the Archive objects
 * to be searched, starting from the user's mail file.
 */
class FindArchivesToSearchJob extends NotesSessionJob {

	/**
	 * constructor for job
	 *
	 * @param name job name
	 */
	FindArchivesToSearchJob(String name) {
		super(name);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.notes.java.api.util.NotesSessionJob#runInNotesThread(lotus.domino
	 * .Session, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor)
			throws NotesException {

		// With no session the job returns OK and leaves the shared list as it was.
		if (session != null) {			
			if (MailAndArchiveSearchEngine._userMailFile == null) {
				MailAndArchiveSearchEngine._archivesToSearch = new ArrayList<Archive>();
				MailAndArchiveSearchEngine._userMailFile = null;
			} 
			
			// Discards the cached list and mail file. Nothing here resets the flag, so while it
			// stays set every run rebuilds from scratch.
			if (MailAndArchiveSearchEngine._bForceFindArchivesToSearch) {
				MailAndArchiveSearchEngine._archivesToSearch = new ArrayList<Archive>();
				MailAndArchiveSearchEngine._userMailFile = null;
			}

			DbDirectory dbDir = session.getDbDirectory(null);
			Database mailDB = dbDir.openMailDatabase();
			MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Search All Mail and Archives : Current Mail file : File Name = " + mailDB.getFileName() + "\t File Path = " + mailDB.getFilePath() + "\t URL = "
					+ mailDB.getNotesURL()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Cached archives belong to one mail file. If name, path, server or URL differ
			// (case-insensitive), the list is dropped. This is also true on the first run, when no
			// mail file is cached.
			if (MailAndArchiveSearchEngine._userMailFile == null
					|| !MailAndArchiveSearchEngine._userMailFile.getArchiveFileName().equalsIgnoreCase(mailDB.getFileName())
					|| !MailAndArchiveSearchEngine._userMailFile.getArchiveFilePath().equalsIgnoreCase(mailDB.getFilePath())
					|| !MailAndArchiveSearchEngine._userMailFile.getArchiveServer().equalsIgnoreCase(mailDB.getServer())
					|| !MailAndArchiveSearchEngine._userMailFile.getArchiveURL().equalsIgnoreCase(mailDB.getNotesURL())) {
				MailAndArchiveSearchEngine._archivesToSearch = new ArrayList<Archive>();
			}
			// Recorded after the comparison, so the next run compares against this mail file.
			MailAndArchiveSearchEngine._userMailFile = new Archive(
					mailDB.getFileName(), mailDB.getFilePath(),
					mailDB.getNotesURL(), mailDB.getServer(), true);

			// Marks every cached entry unrevised and clears its criteria names. Entries found
			// again are set revised; the rest are removed at the pruning step.
			if (MailAndArchiveSearchEngine._archivesToSearch.size() > 0)
				setAllArchivesRevised(false);
			// lookup archiving policy settings (settings type 2)
			Document policyDoc = session.getUserPolicySettings(
					"", session.getUserName(), 2); //$NON-NLS-1$
			// Without a policy document, only the user's private criteria are searched.
			if (policyDoc != null) {
				String archivingPerformedOnServer = null;
				String archiveSourcePerformedOnServer = null;
				// When policy forbids archiving, neither search runs. Every cached entry stays
				// unrevised and is pruned, leaving only the mail file.
				if (isArchAllowed(policyDoc)) {

					// first check where the archiving is going to be
					// performed
					String archLoc = policyDoc.getItemValueString("ArcLoc"); //$NON-NLS-1$
					// The archive location is only logged; it does not affect the search.
					if (archLoc.equalsIgnoreCase("2")) { //$NON-NLS-1$
						MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Archiving will be performed on server"); //$NON-NLS-1$
					} else if (archLoc.equalsIgnoreCase("1")) { //$NON-NLS-1$
						MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Archiving will be performed on local workstation"); //$NON-NLS-1$
					}

					// if archiving is to be performed on the server, then find
					// out which one
					String ArcLocChcs = policyDoc.getItemValueString("ArcLocChcs");  //$NON-NLS-1$
					// "2" takes the server from the policy, "3" the mail file server (or the
					// Location document when that is blank), and "1" null, which opens the local
					// directory. Any other value also leaves null.
					if (ArcLocChcs.equalsIgnoreCase("2")) { //$NON-NLS-1$
						// archiving done on policy specified server
						archivingPerformedOnServer = policyDoc
								.getItemValueString("ServerName"); //$NON-NLS-1$
					} else if (ArcLocChcs.equalsIgnoreCase("3")) { //$NON-NLS-1$
						// archiving done on mail file server
						archivingPerformedOnServer = mailDB.getServer();
						if (archivingPerformedOnServer == null
								|| archivingPerformedOnServer.isEmpty()) {
							// no server specified...using local server
							archivingPerformedOnServer = MailAndArchiveSearchEngine.getServerNameFromLocationDocument();
						}
					} else if (ArcLocChcs.equalsIgnoreCase("1")) { //$NON-NLS-1$
						archivingPerformedOnServer = null;
					}
					// find out from which server to copy the archive
					// documents
					String ArcSrcChcs = policyDoc.getItemValueString("ArcSrcChcs"); //$NON-NLS-1$
					// Same scheme for the source server. Here "1" reads the policy, "2" uses the
					// mail server or the Location document, and "3" or anything else leaves null.
					if (ArcSrcChcs.equalsIgnoreCase("1")) { //$NON-NLS-1$
						// remote server
						archiveSourcePerformedOnServer = policyDoc
								.getItemValueString("ArchSrcServer"); //$NON-NLS-1$
					} else if (ArcSrcChcs.equalsIgnoreCase("2")) { //$NON-NLS-1$
						// local server
						archiveSourcePerformedOnServer = mailDB.getServer();
						if (archiveSourcePerformedOnServer == null
								|| archiveSourcePerformedOnServer.isEmpty()) {
							// no server specified, use local one
							archiveSourcePerformedOnServer = MailAndArchiveSearchEngine.getServerNameFromLocationDocument();
						}
					} else if (ArcSrcChcs.equalsIgnoreCase("3")) { //$NON-NLS-1$
						// server doing the archiving
						archiveSourcePerformedOnServer = null;
					}

					// Only "1" suppresses the private criteria search; a blank or other value
					// allows it.
					String noPrivateArch = policyDoc.getItemValueString("NoPrivArc"); //$NON-NLS-1$
					// now track down the policy based archives
					findPolicyBasedArchives(session, policyDoc, mailDB,
							archiveSourcePerformedOnServer,
							archivingPerformedOnServer);
					if (!noPrivateArch.equalsIgnoreCase("1")) { //$NON-NLS-1$
						findPrivateCriteriaArchives(session, mailDB);
					}
				}
			} else {
				findPrivateCriteriaArchives(session, mailDB);
			}			
			// Must run after both searches and before the mail file is added. The new mail file
			// entry is unrevised and would be pruned otherwise.
			removeUnrevisedArchivesToSearch();
			// now add in user's mail DB to the list
			Archive mailArchive = new Archive(mailDB.getFileName(), mailDB
					.getFilePath(), mailDB.getNotesURL(), mailDB.getServer(), true);
			// The mail file is always the last entry and is added afresh on every run.
			MailAndArchiveSearchEngine._archivesToSearch.add(mailArchive);
			// Frees the native handles. An exception thrown earlier skips these calls.
			mailDB.recycle();
			dbDir.recycle();
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * handler method for searching private archive criteria
	 *
	 * @param session
	 * @param mailDB
	 * @throws NotesException
	 */
	private void findPrivateCriteriaArchives(Session session, Database mailDB) throws NotesException {
		// now lookup local user's private archive criteria
		Document archiveSettings = mailDB.getProfileDocument(MailAndArchiveSearchEngine.ARCHIVE_PROFILE,
				null);
		// figure out what policies are private
		List<Object> policyNames = archiveSettings.getItemValue(MailAndArchiveSearchEngine.ARCHIVE_PRIVATE_POLICY_LIST);

		// Every private criteria archive is looked up on this single server.
		String archivingServer = archiveSettings
				.getItemValueString(MailAndArchiveSearchEngine.ARCHIVE_SERVER);
		MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Search All Mail and Archives : Current Archiving server :" + archivingServer);
		if(policyNames != null && !policyNames.isEmpty()) {

			for (int i = 0; i < policyNames.size(); i++) {
				String url = null;
				String fileName = null;
				String server = null;
				// Each entry is the name of a profile document holding one criteria. A non-text
				// value throws ClassCastException.
				String policyName = (String) policyNames.get(i);
				MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Archive Criteria name : (" + i + ") " + policyName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (policyName != null && !policyName.trim().equals("")) { //$NON-NLS-1$

					Document archiveCriteriaProfile = mailDB
							.getProfileDocument(policyName, null);
					// find path
					String policyPath = archiveCriteriaProfile
							.getItemValueString(MailAndArchiveSearchEngine.ARCHIVE_PATH);
					MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Archive Path name : (" + i + ") " + policyPath); //$NON-NLS-1$ //$NON-NLS-2$

					// Criteria without an archive path are skipped silently.
					if (policyPath != null && !policyPath.trim().equals("")) { //$NON-NLS-1$

						// check if the archive referenced by path is already in
						// the existing list
						Archive archiveExists = MailAndArchiveSearchEngine.findExistingArchiveDB(policyPath);

						if (archiveExists != null) {
							archiveExists.addArchiveCriteriaName(policyName);
							archiveExists.setRevised(true);
							MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Found Existing archive"); //$NON-NLS-1$
							// A missing enabled item is written back as 1 and saved. The entry
							// keeps its current enabled state on this run.
							if (archiveCriteriaProfile
									.hasItem(MailAndArchiveSearchEngine.ENABLED_FOR_ARCHIVE_SEARCH)) {
								if (archiveCriteriaProfile
										.getItemValueInteger(MailAndArchiveSearchEngine.ENABLED_FOR_ARCHIVE_SEARCH) == 1) {
									archiveExists.setEnabledForSearch(true);
								} else {
									archiveExists.setEnabledForSearch(false);
								}
							} else {
								archiveCriteriaProfile
										.appendItemValue(
												MailAndArchiveSearchEngine.ENABLED_FOR_ARCHIVE_SEARCH, 1);
								archiveCriteriaProfile.save();
							}
						} else {
							// the policy refers to an archive not already found
							Database archiveDB = session.getDatabase(
									archivingServer, policyPath, false);
							// When no database is returned for the path, every database in that
							// server's directory is scanned for a matching file path.
							if (archiveDB == null) {
								MailAndArchiveSearchEngine.getLogger().log(Level.FINE,
										"Database not found from Archive path : " + policyPath
												+ " on Server : "
												+ archivingServer
												+ ". Searching current Data dir for the DB"); //$NON-NLS-1$
								// if the DB is not found (not mounted on server)
								// look for it in the server's data dir
								DbDirectory localDb = session
										.getDbDirectory(archivingServer);

								// get first DB found in Data Dir
								Database curdb = localDb
										.getFirstDatabase(DbDirectory.DATABASE);
								strloop: while (curdb != null) {
									// get file name to check to see if this is
									// it
									String checkFilePath = curdb.getFilePath();
									// Directory paths may use '/', while policy paths are compared
									// in '\' form. Example: "archive/a_jdoe.nsf" becomes
									// "archive\a_jdoe.nsf".
									if (checkFilePath.indexOf('/') != -1) {
										checkFilePath = checkFilePath.replace(
												'/', '\\');
									}
									// if file name is equal to one in policy,
									// then set output variables
									if (checkFilePath
											.equalsIgnoreCase(policyPath)) {
										MailAndArchiveSearchEngine.getLogger().log(Level.FINE,
												"Found Archive : " //$NON-NLS-1$
														+ policyPath
														+ " in Local Data dir"); //$NON-NLS-1$

										url = curdb.getURL();
										fileName = curdb.getFileName();
										server = curdb.getServer();
										// Recycled here because the break skips the recycle in the
										// else branch.
										curdb.recycle();
										break strloop; // break out once we
														// find it
									} else {
										// recycle the database and get the next
										// one
										curdb.recycle();
										curdb = localDb.getNextDatabase();
									}

								}
								localDb.recycle();
							} else {
								url = archiveDB.getURL();
								fileName = archiveDB.getFileName();
								server = archiveDB.getServer();
								archiveDB.recycle();
							}
							MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Found new Archive : URL = (" + i + ") " + url + "; File Name = " + fileName + "; Archive Server = " + server); //$NON-NLS-1$

							// The archive is added only if both URL and file name are non-blank.
							// Otherwise it is dropped without any log beyond the line above.
							if ((url != null && !url.trim().equals("")) && (fileName != null && !fileName.trim().equals(""))) { //$NON-NLS-1$

								// A blank server makes the search job open the local directory.
								if (server == null)
									server = ""; //$NON-NLS-1$
								MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Add new Archive to Search"); //$NON-NLS-1$
								// Stores the path as written in the profile, not the directory's
								// path. Later lookups by findExistingArchiveDB match on this
								// string.
								Archive aDB = new Archive(fileName,
										policyPath, url, server);
								aDB.addArchiveCriteriaName(policyName);
								// now check the archive criteria Enabled box in
								// the DB
								if (archiveCriteriaProfile
										.hasItem(MailAndArchiveSearchEngine.ENABLED_FOR_ARCHIVE_SEARCH)) {
									if (archiveCriteriaProfile
											.getItemValueInteger(MailAndArchiveSearchEngine.ENABLED_FOR_ARCHIVE_SEARCH) == 1) {
										aDB.setEnabledForSearch(true);
									} else {
										aDB.setEnabledForSearch(false);
									}
								} else {
									// if Enabled For Search item is not present,
									// add it and enable it
									archiveCriteriaProfile
											.appendItemValue(
													MailAndArchiveSearchEngine.ENABLED_FOR_ARCHIVE_SEARCH,
													1);
									archiveCriteriaProfile.save();
								}
								// Set so the pruning step keeps it.
								aDB.setRevised(true);
								MailAndArchiveSearchEngine._archivesToSearch.add(aDB);
							}
						}
					}
				}
			}
		} else {
			MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "No Archives Criteria Found"); //$NON-NLS-1$
		}
	}
	
	/**
	 * handler method for searching policy based archives
	 *
	 * @param session
	 * @param mailPolicyDoc
	 * @param mailDB
	 * @param archiveSourcePerformedOnServer
	 * @param archivingPerformedOnServer
	 * @throws NotesException
	 */
	private void findPolicyBasedArchives(Session session, Document mailPolicyDoc,
			Database mailDB, String archiveSourcePerformedOnServer,
			String archivingPerformedOnServer) throws NotesException {
		// Each ACP value is used as the UNID of an archive criteria document in the address book.
		List<Object> criteriaNames = mailPolicyDoc
				.getItemValue("ACP"); //$NON-NLS-1$
		
		// without a source server, fall back to the server of the user's mail file
		if (archiveSourcePerformedOnServer == null && MailAndArchiveSearchEngine._userMailFile!=null) {
			archiveSourcePerformedOnServer = MailAndArchiveSearchEngine._userMailFile.getArchiveServer();
		}
		
		// open the address book on the archive source server
		Database namesDB = session.getDbDirectory(archiveSourcePerformedOnServer).openDatabase("names"); //$NON-NLS-1$

		// search thru the criteria names used in Mail Policy Doc
		for (int i = 0; i < criteriaNames.size(); i++) {
			String critName = (String) criteriaNames.get(i);
			// lookup the archive criteria doc in the address book
			mailPolicyDoc.setUniversalID(critName);
			Document archiveCritDoc = namesDB.getDocumentByUNID(critName);
			String critFullName = archiveCritDoc
					.getItemValueString("FullName"); //$NON-NLS-1$
			String critDirectory = archiveCritDoc
					.getItemValueString("ArcDir"); //$NON-NLS-1$
			String critPrefix = archiveCritDoc
					.getItemValueString("ArcPfx"); //$NON-NLS-1$
			String critSuffix = archiveCritDoc
					.getItemValueString("ArcSfx"); //$NON-NLS-1$

			// make sure the suffix ends with the .nsf extension
			if (critSuffix.length() < 4) {
				critSuffix = critSuffix + MailAndArchiveSearchEngine.NSFEXTN;
			} else if (critSuffix.length() == 4
					&& !critSuffix.equalsIgnoreCase(MailAndArchiveSearchEngine.NSFEXTN)) {
				critSuffix = critSuffix + MailAndArchiveSearchEngine.NSFEXTN;
			} else if (critSuffix.length() > 4) {
				String last4Chars = critSuffix.substring(critSuffix.length() - 4);
				if (!last4Chars.equalsIgnoreCase(MailAndArchiveSearchEngine.NSFEXTN)) {
					critSuffix = critSuffix + MailAndArchiveSearchEngine.NSFEXTN;
				}
			}

			// Cut at the first dot, so "jdoe.nsf" gives "jdoe". The file name must contain a dot,
			// or substring throws.
			String mailFileName = mailDB.getFileName();
			String mailFileNoExt = mailFileName.substring(0,
					mailFileName.indexOf(".")); //$NON-NLS-1$
			// check if an actual Archive already references the
			// computed path
			try {
				// open the directory of the archiving server
				DbDirectory localDir = session
						.getDbDirectory(archivingPerformedOnServer);
				// now build the archive db path
				// Path format:  archiveLocation = [Directory]\[Prefix]maildbnamewithoutextension[Suffix]
				String computedArchivePath = critDirectory + "\\" + critPrefix //$NON-NLS-1$
						+ mailFileNoExt + critSuffix; 

				// get first DB found in Data
				Database curdb = localDir
						.getFirstDatabase(DbDirectory.DATABASE);
				// Scans the whole directory. Only a newly added archive ends the scan; a match
				// already in the list lets it continue.
				strloop: while (curdb != null) {
					String checkFilePath = curdb.getFilePath();
					if (checkFilePath.indexOf('/') != -1) {
						checkFilePath = checkFilePath.replace('/', '\\');
					}
					// if file name is equal to one in policy, then set output
					// variables
					if (checkFilePath.equalsIgnoreCase(computedArchivePath)) {

						Archive aDbFound = MailAndArchiveSearchEngine.findExistingArchiveDB(checkFilePath);
						if (aDbFound == null) {
							String url = curdb.getURL();
							String fileName = curdb.getFileName();
							String archiveServer = curdb.getServer();
							MailAndArchiveSearchEngine.getLogger().log(Level.FINE,
									"Found Archive : " + computedArchivePath //$NON-NLS-1$
											+ " in Local Data dir"); //$NON-NLS-1$

							Archive newArchive = new Archive(fileName,
									checkFilePath, url, archiveServer);
							newArchive.addArchiveCriteriaName(critFullName);
							newArchive.setRevised(true);
							MailAndArchiveSearchEngine._archivesToSearch.add(newArchive);
							// Recycled here because the break skips the recycle below.
							curdb.recycle();
							break strloop;
						} else {
							aDbFound.addArchiveCriteriaName(critFullName);
							aDbFound.setRevised(true);
							MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "Found Existing policy archive"); //$NON-NLS-1$
						}
					}
					curdb.recycle();
					curdb = localDir.getNextDatabase();
				}
			} catch (Exception e) {
				// A failure for one criteria is logged and shown in the status line, then the loop
				// moves on to the next criteria.
				MailAndArchiveSearchEngine.getLogger().log(Level.SEVERE,
						new StringBuilder(
								"Get error while connecting to server : ") //$NON-NLS-1$
								.append(archivingPerformedOnServer)
								.append(" with exception : ") //$NON-NLS-1$
								.append(e.toString()).toString());

				final String runText = e.toString();
				// The job runs off the UI thread, so the status update is posted to the display
				// thread.
				Display.getDefault().asyncExec(
						new StatusMessageUpdate(this, runText));
			}
		}
	}
	
	/**
	 * Method to get the workbench window of the given personality
	 * 
	 * @param personality
	 * @return the matching window, or <code>null</code> if none is found
	 */
	final IWorkbenchWindow getWindow(String personality) {
		// Returns the first window whose shell data under PERSONALITY_ID equals the given value.
		// Personality must not be null.
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		if (windows != null) {
			for (int n = 0; n < windows.length; n++) {
				IWorkbenchWindow window = windows[n];

				Shell shell = window.getShell();
				Object data = shell.getData(MailAndArchiveSearchEngine.PERSONALITY_ID);

				if (personality.equals(data)) {
					return window;

				}
			}
		}
		return null;
	}	

	/**
	 * helper method for archive mail policy settings
	 *
	 * @param mailPolicyDoc
	 * @return whether archiving is allowed
	 */
	private boolean isArchAllowed(Document mailPolicyDoc) {
		// check if iarchiving is allowed
		try {
			String noArchive = mailPolicyDoc.getItemValueString("NoArc"); //$NON-NLS-1$
			// Only "1" blocks archiving; any other value, including blank, allows it.
			if (!noArchive.equalsIgnoreCase("1")) //$NON-NLS-1$
			{
				return true;
			} else {
				MailAndArchiveSearchEngine.getLogger().log(Level.FINE, "No Archives Criteria Found"); //$NON-NLS-1$
				return false;
			}
		} catch (NotesException e) {
			// A read failure is treated as archiving allowed.
			e.printStackTrace();
		}
		// default to return true for archive allowed
		return true;
	}
	
	/**
	 * prune the list of archives to only include the archives found
	 * in the latest search
	 */
	private void removeUnrevisedArchivesToSearch() {
		// Decrementing after a removal re-checks the entry that shifted into slot i.
		for (int i = 0; i < MailAndArchiveSearchEngine._archivesToSearch.size(); i ++) {
			Archive curArchive = MailAndArchiveSearchEngine._archivesToSearch.get(i);
			if (!curArchive.getRevised()) {
				// remove it from the list
				MailAndArchiveSearchEngine._archivesToSearch.remove(curArchive);
				i--;
			}
		}
	}
	
	/**
	 * sets all archives in archive list to same revision flag
	 *
	 * @param bRevised
	 *            boolean value for revised state
	 */
	private void setAllArchivesRevised(boolean bRevised) {
		// Passing false also clears criteria names, so names are rebuilt from scratch on every
		// lookup.
		for (int i = 0; i < MailAndArchiveSearchEngine._archivesToSearch.size(); i ++) {
			Archive curArchive = MailAndArchiveSearchEngine._archivesToSearch.get(i);
			// reset the criteria names for this archive
			if (!bRevised)
				curArchive.resetArchiveCriteriaNames();
			curArchive.setRevised(bRevised);
		}
	}
}
