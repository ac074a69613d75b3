package com.ibm.notes.mailarchivesearch;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.search.engines.SearchEngineDelegate;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.results.SearchResultPage;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.siapi.search.Result;
import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLTextBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * 
 * The mail and archive search engine returns search results for notes mail and for enabled archive files
 * based on the search parameters specified in the query
 *
 */

public class MailAndArchiveSearchEngine extends SearchResultLabelProvider implements SearchEngineDelegate {

	/**
	 * Location ids that search() maps to all fields, Body, Subject and From.
	 */
	private static String SEARCH_LOCATION_0 = "0";
	private static String SEARCH_LOCATION_1 = "1";
	private static String SEARCH_LOCATION_2 = "2";
	private static String SEARCH_LOCATION_3 = "3";
	
	private static String ZERO = "0";
	private static String ONE = "1";
	private static String FIFTY = "50";
	
	private static String REPLICA_ID = "replicaId";
	private static String DATABASE_TYPE = "DBType";
	private static String HAS_ATTACHMENT = "Attach";
	private static String HAS_DESCRIPTION = "Desc";
	private static String ARCHIVE_DB = "Arch";
	private static String MAIL_DB = "Mail";
	private static String DB_NAME = "DBName";
	private static String DB_IMAGE_CNT = "cntImage";
	
	private static int STATUSMSG_STATUS = 32;
	
	public final static String PERSONALITY_ID = "com.ibm.rcp.platform.PersonalityId";
    public final static String HANNOVER_PERSONALITY_ID = "com.ibm.rcp.platform.personality";
	
	private static String GET_ARCHIVE_DATABASES_JOB = "Get Mail and Archive DBs Job";
	private static String SEARCH_ARCHIVE_JOB = "Search Archive Job";
	private static String ARCHIVING_JOB = "Archiving Job";


	static String ARCHIVE_PROFILE = "archive profile";

	static String ARCHIVE_PRIVATE_POLICY_LIST = "ArchivePrivatePolicyList";
	static String ARCHIVE_SERVER = "ArchiveServer";
    static String ARCHIVE_PATH = "ArchivePath";
    static String ENABLED_FOR_ARCHIVE_SEARCH = "EnabledForArchiveSearch";
	public final static String NSFEXTN = ".nsf";

	private static String SUBJECT = "Subject";
	private static String BODY = "Body";
	private static String FROM = "From";
	private static String MAIL_DELIVEREDDATE_ITEM = "DeliveredDate";
	private static String MAIL_POSTEDDATE_ITEM = "PostedDate";

	private static String SEARCH_DATABASE_NAME_STYLE = "searchResultDB";
	private static String SEARCH_TITLE_STYLE = "searchResultTitle2";
	private static String SEARCH_DESCRIPTION_STYLE = "searchResultDescription2";
	private static String SEARCH_AUTHOR_STYLE = "searchResultAuthor2";
	
    private static String SEARCH_DATE_FORMAT = "MMM dd, yyyy  hh.mm a";
	
	public static String RETURN_RESULT_DB_TITLE_PROP = "resultDatabaseTitle";
	public static String RETURN_RESULT_ATTACHMENT_PROP = "resultAttachment";
	
	/**
	 * getDisplayStyle and getDisplayValue check this id before delegating to the superclass.
	 */
	private static int RETURN_RESULT_DB_NAME = -12;
	
	/**
	 * Zero means not loaded yet. The value is static, so once positive it is shared by all
	 * instances for the life of the process.
	 */
	private static int _maxResults = 0;
	private static boolean _isAutoIndexingActive = true;
	private static boolean _isCheckedForAutoIndexing = false;
	
	// Number of search jobs still running
	private final AtomicInteger _searchJobCount  = new AtomicInteger(0); 
	
	/**
	 * List of archives to be searched.
	 */
	static List<Archive> _archivesToSearch = new ArrayList<Archive>();
	static Archive _userMailFile = null;

	static boolean _bForceFindArchivesToSearch = false;
	
	/**
	 * Each new instance overwrites this through the constructor, so getDefault returns the most
	 * recently created one.
	 */
	private static MailAndArchiveSearchEngine plugin = new MailAndArchiveSearchEngine();
	private static BundleContext _context;
	
	/**
	 * Cached Notes IPC dispatcher service
	 */
	public static IDispatcherService  s_dispService;

	
	/**
	 * @return the _context
	 */
	public static BundleContext get_context() {
		return _context;
	}

	/**
	 * @param _context the _context to set
	 */
	public static void set_context(BundleContext _context) {
		MailAndArchiveSearchEngine._context = _context;
	}

	public static boolean UPDATING = false;
	

   /**
   *  Location info returned by the location info job. Access to it is synchronized
   *  because the job sets it on another thread.
   */
   private static final String LOCINFO_AVAILABLEMAILSERVER = "25";
   private static String locationInfo; // Location info name variable
   public static synchronized String getLocationInfo() {
      return locationInfo;
   }  
   public static synchronized void setLocationInfo(String inLocationInfoKey) {
	  MailAndArchiveSearchEngine.locationInfo = inLocationInfoKey;  
   }
	
	public MailAndArchiveSearchEngine() {
		plugin = this;
	}
	
		
 	/*
	 * Locations that limit the search to all fields, the body, the subject
	 * or the sender
	 */

	public SearchLocation[] getLocations() {
		return new SearchLocation[] {
				new SearchLocation( SEARCH_LOCATION_0, Messages.SearchEngine_1 ),
				new SearchLocation( SEARCH_LOCATION_1, Messages.SearchEngine_2 ),
				new SearchLocation( SEARCH_LOCATION_2, Messages.SearchEngine_3 ),
				new SearchLocation( SEARCH_LOCATION_3, Messages.SearchEngine_4 ),
				 };
	}


	/*
	 * Sort queries on relevance (score) or the date 
	 */
	public SearchSortOption[] getSortOptions() {
		return new SearchSortOption[] {
                new SearchSortOption("relevance", Messages.SearchSortOption_1, true), //$NON-NLS-1$
                new SearchSortOption("date", Messages.SearchSortOption_2, false) }; //$NON-NLS-1$
    }
    
    /*
     * These properties control the order of display in the search bar
     */
	public int[] getDisplayProperties() {
		return new int[] { 
				-2147483646, -2147483645, -2, -2147483645,
				RETURN_RESULT_DB_NAME,
				-2147483645, -2147483647, -2147483645, -2147483646, -2147483645,
				-1,
				-2147483647, -2147483645, -2147483646, -2147483645,
				-19,
				-2147483645,
				-9,
				-2147483645, -2147483646, -2147483645, -2147483647,
				-11,
                };
    }
    
    /**
     * Returns the style of each displayed field
     */
    public String getDisplayStyle(Result result, int prop) {
        if (prop == RETURN_RESULT_DB_NAME) {
        	return SEARCH_DATABASE_NAME_STYLE;
        }
        else if (prop == -2) {
        	return SEARCH_TITLE_STYLE;
        }
        else if (prop == -1) {
        	return SEARCH_DESCRIPTION_STYLE;
        }
        else if (prop == -19) {
        	return SEARCH_AUTHOR_STYLE;
        }
        return super.getDisplayStyle(result, prop);
	}

    /**
     * Changes the images returned for each search entry.  A counter kept on the result
     * cycles through the icon slots: the mail database or archive file icon, the description
     * slot (blank only if there is a description), a blank image and the attachment slot
     * (a paper clip only if there is an attachment).
     */
	public Image getDisplayImage(Result result) {
		 // Each result steps through four slots: the database icon, then the description slot, a
		 // blank, then the attachment slot. The rendering must ask exactly four times per row, or
		 // icons shift into the wrong slots.
		 String iCount = result.getProperty(DB_IMAGE_CNT);
		 if (iCount != null) {
			 // A non-numeric counter throws NumberFormatException.
			 Integer nICount = Integer.parseInt(iCount);
			 if (nICount == 3){
				 ((SearchResult)result).setProperty(DB_IMAGE_CNT, ZERO);
				if (ARCHIVE_DB.equalsIgnoreCase(result.getProperty(DATABASE_TYPE))){
					 return Activator.getDefault().getArchiveImage(); 
				}
				else {
					 return Activator.getDefault().getMailImage(); 					 
				}

			 }
			 else {
				iCount = Integer.toString(nICount+1);
				((SearchResult)result).setProperty(DB_IMAGE_CNT,iCount);

				if (nICount == 2 ) {
						if (result.getProperty(HAS_ATTACHMENT) != null){
							 return Activator.getDefault().getAttachmentImage(); 
						}
						else {
							 return Activator.getDefault().getBlankImage(); 
						}
				}
				
				else if (nICount == 0 ) {
					if (result.getProperty(HAS_DESCRIPTION) != null){
						 return Activator.getDefault().getBlankImage();
				    }
					else {
						return null;
					}	
				}
				
				else {
					 return Activator.getDefault().getBlankImage();
				}
		 
			 }

		 } else {
			 ((SearchResult)result).setProperty(DB_IMAGE_CNT, ZERO);

			if (ARCHIVE_DB.equalsIgnoreCase(result.getProperty(DATABASE_TYPE))){
				 return Activator.getDefault().getArchiveImage(); 
			}
			else {
				 return Activator.getDefault().getMailImage(); 			 
			}
	 }

	}
		
		
	/**
	 * Changes the look of the items returned for notes email or archive email results. 
	 */
	public String getDisplayValue(Result result, int property) {
		if (property == RETURN_RESULT_DB_NAME) {
			return result.getProperty(DB_NAME);
		}
		else if (property == -9) {
			// A new formatter per call, since SimpleDateFormat is not thread-safe. It shows
			// 12-hour time with an AM/PM marker in the default locale.
			return new SimpleDateFormat(SEARCH_DATE_FORMAT).format(result.getDate());
		}
		return super.getDisplayValue(result, property);
	}
	
	/**
	 * Returns search results for queries specified by the platform search bar 
	 */	
	public SearchResultPage search(SearchQuery query) {
		
		List<SearchResult> results = new ArrayList<SearchResult>();	
		SearchResultPage result_page = new SearchResultPage(); 		
		
		// Default to relevance sorting
		if (query.getSortKey() == null) {
			// This changes the caller's query. addCollection later sorts on this key, which must
			// not be null.
			query.setSortKey("relevance"); //$NON-NLS-1$
		}
		
		// Get settings, set max results and auto-indexing
		
        IEclipsePreferences dtPrefs = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets"); //$NON-NLS-1$
		// Read only while _maxResults is 0. A missing or non-positive setting leaves it 0, so it
		// is read again next time. A non-numeric value throws out of search.
		int nMaxResults = 0;
		if (_maxResults ==0) {		
			if (dtPrefs != null) {
				String sMaxResults = dtPrefs.get(Activator._prefMaxResults,FIFTY);
				nMaxResults = Integer.valueOf(sMaxResults);
			    getLogger().log(Level.FINE,"Maximum number of results set to + " + sMaxResults); //$NON-NLS-1$
			}
			
			if (nMaxResults > 0 ) {
				_maxResults = nMaxResults;
			}
		}
				
		// Read once per process. "0" turns auto-indexing off, any other number turns it on, and
		// without preferences the default stays on.
		if (_isCheckedForAutoIndexing == false){
			if (dtPrefs != null) {
				Integer nAutoIndexing = Integer.valueOf(dtPrefs.get(Activator._prefAutoIndexing,ONE));
				if (nAutoIndexing == 0) {
					_isAutoIndexingActive = false;
				}
				else { 
					_isAutoIndexingActive = true;
				}
				 getLogger().log(Level.FINE,"Auto-indexing for Mail and Archive Search is active ? " + _isAutoIndexingActive); //$NON-NLS-1$
			}
			_isCheckedForAutoIndexing = true;				
		}		

		// Search each database in its own job and collect the results
		if (query.getFirstRequestedResult() == 0) {

			results.clear();
			
			// Get list of archives to search
			getDatabasesToSearch();
			// Counts disabled archives too, so they still raise the clipping limit below.
			int nNumArchives = _archivesToSearch.size();
			logArchivesSearchedInfo();
			 
			for(int iArchive = 0; iArchive < nNumArchives; iArchive++) {	
				if (!_archivesToSearch.get(iArchive).isEnabledForSearch()) continue;
				// Incremented before scheduling, so the count cannot reach zero while a job is
				// still pending.
				_searchJobCount.incrementAndGet();
				NotesSessionJob searchJob = getSearchJob(_archivesToSearch.get(iArchive), query, results);
				searchJob.addJobChangeListener(  new IJobChangeListener() {

					public void done(IJobChangeEvent event) {
						_searchJobCount.decrementAndGet();				
					}

					public void aboutToRun(IJobChangeEvent event) {
					}

					public void running(IJobChangeEvent event) {
					}

					public void scheduled(IJobChangeEvent event) {
					}

					public void sleeping(IJobChangeEvent event) {
					}

					public void awake(IJobChangeEvent event) {
					}
				});
		

				searchJob.schedule();
			}
			
	        // Polls every 500 ms on the caller's thread. An interrupt is logged and waiting
	        // continues.
	        while (_searchJobCount.get() > 0) {
	        	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);
				}
			}
			// Search jobs add results under the same lock.
			synchronized( results ) {

				// Example: 50 per database and 3 databases cut the list to 150 entries.
				if (results.size() > _maxResults * nNumArchives) {
					getLogger().log(Level.FINE,"Clipping results from " + results.size() + " to " + _maxResults * nNumArchives); //$NON-NLS-1$ //$NON-NLS-2$
					results.subList(_maxResults * nNumArchives - 1, results.size()-1).clear();
				}
				getLogger().log(Level.FINE,"Added " + results.size() + " results to page"); //$NON-NLS-1$ //$NON-NLS-2$
				for (SearchResult result : results) {
					result_page.add(result);
				}
			}
		}
		
		// Set result counts
		result_page.setResultCounts(results.size(), results.size());	

		return result_page;
	}
	
	/**
	 * Sorts the results by descending score when sorting by relevance, 
	 * otherwise by date, newest first.
	 * @param sorting
	 * @param results
	 */
	private void sortCollection(String sorting, List<SearchResult>results) {
			// Sort by relevance (score)
			if( sorting.equals( "relevance" ) ) {
				// Highest score first. Collections.sort is stable, so equal scores keep their
				// insertion order.
				Collections.sort( results, new Comparator<SearchResult>() {
					public int compare(SearchResult o1, SearchResult o2) {
						if( o1.getScore() > o2.getScore() ) {
							return -1;
						}
						
						if( o1.getScore() == o2.getScore() ) {
							return 0;
						}
						
						return 1;
						}
				});
			}
		
			else { // Sort by date
				// Newest first.
				Collections.sort( results, new Comparator<SearchResult>() {
					public int compare(SearchResult o1, SearchResult o2) {
						if (o1.getDate().compareTo(o2.getDate()) < 0){
							return 1;
						}
						if (o1.getDate().compareTo(o2.getDate()) == 0){
							return 0;
						}
						// if we return -1, the order will be o1, o2, else the order will be o2, o1
						return -1; 
					}
				});
			}	
	}
	
	/*
	 * Output to log file the loaded databases to search
	 */
	private void logArchivesSearchedInfo()
	{
		for (int a = 0; a < _archivesToSearch.size(); a++) {
		  Archive arc = _archivesToSearch.get(a);
		  String sArcCriteria = arc.getArchiveCriteriaNames().toString(); 
		  String message = "Searching Database : " + arc.getArchiveFileName()
				  + " { Server=" + arc.getArchiveServer() 
				  + " ; " + "FilePath=" + arc.getArchiveFilePath()
				  + " ; " + "URL=" + arc.getArchiveURL()
				  + " ; " + "ArchiveCriteria=[ " + sArcCriteria + " ] ; "
				  + "Enabled=" + arc.isEnabledForSearch() + " ; "
				  + "IsMailFile=" + arc.isMailFile()
				  + "}";
		  getLogger().log(Level.FINE,message); 
		}
	}
	
	/**
	 * Returns the Notes Session Job to search the specified mail or archive file
	 * @param arc
	 * @param query
	 * @param results
	 * @return
	 */
	private NotesSessionJob getSearchJob(final Archive arc,
		final SearchQuery query, final List<SearchResult> results) {
		
		NotesSessionJob searchJob = new NotesSessionJob(SEARCH_ARCHIVE_JOB) {
			@Override
			protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {
		
				String sArcFilePath = arc.getArchiveFilePath();
				String sArcServerName = arc.getArchiveServer();
				boolean bFromArchive = !arc.isMailFile(); 
				DbDirectory directory = null;
				
				// A null or blank server opens the local directory.
				if (sArcServerName != null && !sArcServerName.trim().equals("")){ //$NON-NLS-1$
					directory = session.getDbDirectory(sArcServerName);
				}
				else {
					directory = session.getDbDirectory(null);
				}
				
				Database database = directory.openDatabase(sArcFilePath);
				DocumentCollection allDocs = null;
				
				try {		
					// A database that does not open adds nothing, and the job still reports OK.
					if (database.isOpen()) {
						
						// Job that creates or updates the full-text index of the database
						NotesSessionJob job = new NotesSessionJob(ARCHIVING_JOB) {

							@Override
							protected IStatus runInNotesThread(Session session1,
							IProgressMonitor monitor1) throws NotesException {
								// Reopens the database through its own session rather than reusing
								// the outer job's handle.
								Database archiveDB = null;
								DbDirectory archiveDir = null;
								try {
									String sArcFilePath = arc.getArchiveFilePath();
									String sArcServerName = arc.getArchiveServer();
									
									if (sArcServerName != null && !sArcServerName.trim().equals("")){ //$NON-NLS-1$
										archiveDir = session1.getDbDirectory(sArcServerName);
									
									}
									else {
										archiveDir = session1.getDbDirectory(null);
									}

									if (archiveDir != null) {
										archiveDB = archiveDir.openDatabase(sArcFilePath);
									}

									if (archiveDB != null){
										boolean bIsFTIndexed = archiveDB.isFTIndexed();

										// Creates a missing index, or updates one when the
										// database was modified after it was last indexed.
										if ((bIsFTIndexed == false)
										|| archiveDB.getLastModified().timeDifference(archiveDB.getLastFTIndexed()) > 0){

											if (bIsFTIndexed ==  true){
												
												getLogger().log(Level.FINE,"Updating index for DB : " + sArcFilePath + " on Server : " + sArcServerName); //$NON-NLS-1$ //$NON-NLS-2$
												
												archiveDB.updateFTIndex(false);									
											}
											else if (bIsFTIndexed == false){
												getLogger().log(Level.FINE,"Creating index for DB : " + sArcFilePath + " on Server : " + sArcServerName); //$NON-NLS-1$ //$NON-NLS-2$
											
												archiveDB.createFTIndex(3, false);
											}											
										}
									}
								} catch (NotesException e) {
									getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);

								}
								finally {
									if (archiveDir != null) {
										archiveDir.recycle();
									}
									if (archiveDB != null) {
										archiveDB.recycle();
									}
								}
								return Status.OK_STATUS;
							}

						};

						// Index local databases that have documents, if auto-indexing is active
						if (sArcServerName.trim().equals("") &&  //$NON-NLS-1$
								database.getAllDocuments().getCount() >= 1 && _isAutoIndexingActive	){
							job.schedule();
						}

						// Search and add to results
						allDocs = search(database, query);
						getLogger().log(Level.FINE,"Fetched ( " + allDocs.getCount() + " ) docs from DB : " + sArcFilePath + ". Add to existing collection of ( " + results.size() + " )"); //$NON-NLS-1$ //$NON-NLS-2$
						
						addCollection(session, results, allDocs, database.getReplicaID(), database.getFileName(), bFromArchive, query );
						getLogger().log(Level.FINE,"After adding and sorting results from " + sArcFilePath + " we have ( " + results.size() + " ) results"); //$NON-NLS-1$ //$NON-NLS-2$

					}
				} catch (Exception e) {
					getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);
				} finally {
					// Runs whether or not the database opened.
					directory.recycle();
					if (database != null) {
						database.recycle();
					}
					if (allDocs != null) {
						allDocs.recycle();
					}

				}
				return Status.OK_STATUS;
			}

		};

		return searchJob;
	}
	
	/*
	 * Add results from a collection to the total result list
	 */
	private void addCollection(Session session, List<SearchResult> results, DocumentCollection allDocs, String replicaId, String dbFileName, boolean bFromArchive, SearchQuery query) {

		if (allDocs == null)
			return;
				
		// iterate over all the results and build SearchResult objects
		// add the objects to the result array
		try {
	
			int docCount = allDocs.getCount();	

			// getNthDocument counts from 1.
			for (int k = 0; k < docCount; k++) {

				boolean bHasAttachment = false;	
				
				Document document = allDocs.getNthDocument(k + 1);
				
				if (document != null){
	
					if (!document.isDeleted()) {
						
						String sName = null;						
						// Name
						Vector attrValues =  document.getItemValue(FROM);
						
						// Documents without a From item are skipped and logged as author not
						// found.
						if (attrValues != null && attrValues.size() > 0 ){
						
							// Shows only the common name part of the sender.
							attrValues = session.evaluate("@Name([CN];From)", document); //$NON-NLS-1$

							if (attrValues != null && attrValues.size() > 0) {
								sName = attrValues.firstElement().toString();
							}	
							
							// Deal with attachments
							attrValues = session.evaluate("@AttachmentNames", document); //$NON-NLS-1$
							
							if (attrValues != null && attrValues.size() > 0) {
								for (int iAttach = 0; iAttach < attrValues.size(); iAttach++) {
									// The document counts as having an attachment only if one
									// listed name resolves to an attachment.
									Object attachment = document.getAttachment((String) attrValues.get(iAttach));
									if (attachment != null) {
										bHasAttachment = true;
										break;
									}
								}
							}

							// Strip the extension from the database file name
							int nMaxDBNameLen = 0;
							StringBuffer sbDBFileName = new StringBuffer(dbFileName);
							// Cut at the first dot: "a_jdoe.nsf" becomes "a_jdoe".
							int nDotIdx = sbDBFileName.indexOf("."); //$NON-NLS-1$
							if (nDotIdx >= 0) {
								sbDBFileName.delete(nDotIdx, sbDBFileName.length());
							}
							
							String sDBName = ""; //$NON-NLS-1$
							if (bFromArchive) {
								sDBName = "  [ " + Messages.SearchEngine_10 + " " + sbDBFileName + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
							}						
							
							nMaxDBNameLen = sDBName.length();
							
							// Set our max length limit
							int nMaxLen = 100;
								
							// Subject and database name limited to 100 chars
							int nMaxSubjLen = nMaxLen - nMaxDBNameLen;
							
							String sSubject = document.getItemValueString(SUBJECT);
							if (sSubject.length() + nMaxDBNameLen  > nMaxLen){
								sSubject = sSubject.substring(0, nMaxSubjLen) + "..."; //$NON-NLS-1$
							}
	
							String sBody = document.getItemValueString(BODY);
							
							// Body limited to set length
							int nMaxBodyLen = 200;
							// Cut before line breaks are collapsed, so the description may end up
							// shorter than 200.
							if (sBody.length() > nMaxBodyLen){
								sBody = sBody.substring(0, nMaxBodyLen) + "..."; //$NON-NLS-1$
							}
							
							// Line breaks become spaces and runs of spaces collapse: "a\r\n  b"
							// becomes "a b".
							String sDescription = sBody.replace('\n', ' ').replace('\r', ' ').replaceAll(" +", " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						
							// Date 
							// Get the item and use delivereddate or posted if it is not there.
							Vector dateItem = null;
							
							// Errors are ignored. Falls back to PostedDate, then to the creation
							// date when nothing usable is found.
							try {
								dateItem = document.getItemValueDateTimeArray(MAIL_DELIVEREDDATE_ITEM);
							}
							catch (Exception e) {
							}
							
							if (dateItem == null) {
								
								try {
									dateItem = document.getItemValueDateTimeArray(MAIL_POSTEDDATE_ITEM);
								}
								catch (Exception e) {
								}					
							}
							
							Date dDate = null;
							
	
							// Assign dates, falling back to the creation date
							if (dateItem == null || dateItem.size() == 0) {
								dDate = document.getCreated().toJavaDate();
							}
							else {
								dDate = ((DateTime) dateItem.get(0)).toJavaDate();
							}
							
							// Create a new result
							String url = document.getNotesURL();
							SearchResult sr = new SearchResult(null, sSubject, sDescription, url, dDate, sName);
							sr.setProperty(REPLICA_ID, replicaId);
							sr.setScore(document.getFTSearchScore());
							
							// Only archive results carry a database name; getDisplayValue returns
							// null for that slot on mail results.
							if (bFromArchive){
								sr.setProperty(DATABASE_TYPE,ARCHIVE_DB);
								sr.setProperty(DB_NAME,sDBName);

							}
							else {
								sr.setProperty(DATABASE_TYPE, MAIL_DB);	
							}
							
														
							if (bHasAttachment) {
								sr.setProperty(HAS_ATTACHMENT, ONE);
							}
							
							if (!sDescription.trim().equals("")) { //$NON-NLS-1$
								sr.setProperty(HAS_DESCRIPTION, ONE);
							}
							
							// search() reads and clips the list under the same lock.
							synchronized( results ) {
			
								results.add(sr);
							}
					
						}
						
						else {
							getLogger().log(Level.FINE,"Author Not found. Skip this result"); //$NON-NLS-1$
						}
					}
					else {
						getLogger().log(Level.FINE,"Document is deleted. Skip this result"); //$NON-NLS-1$
					}
				}
			}
			
			
			synchronized( results ) {
				// The shared list is re-sorted after each database adds its results, so the final
				// order covers all databases.
				sortCollection(query.getSortKey(),results);
			}

			
			} catch (NotesException e) {
			getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);
		}
		
		
	}


	/*
	 * Main method to execute search queries against a database object
	 */
	@SuppressWarnings("deprecation")
	private DocumentCollection search(Database database, SearchQuery query){

		DocumentCollection allDocs = null;

		try {
			String queryString = ""; //$NON-NLS-1$
			String locationID = query.getLocationID();
			
			// A query without a location searches all fields.
			if (locationID == null){
				locationID = SEARCH_LOCATION_0;
			}
			
			String sortKey = query.getSortKey();
			int iSortOrder = 8;
			if ("date".equalsIgnoreCase(sortKey)) { //$NON-NLS-1$
				iSortOrder = 32;
			}
			
			// Use a full-text query on indexed databases, otherwise a selection formula
			if (database.isFTIndexed()){

				// Full-text queries pass the text through unescaped; only the formula branch
				// escapes it.
				if (locationID.equalsIgnoreCase(SEARCH_LOCATION_0)){
					queryString = query.getText();
				}
				else if (locationID.equalsIgnoreCase(SEARCH_LOCATION_1)){
					queryString = "[Body] CONTAINS " + query.getText(); //$NON-NLS-1$
				}
				else if (locationID.equalsIgnoreCase(SEARCH_LOCATION_2)){
					queryString = "[Subject] CONTAINS " + query.getText(); //$NON-NLS-1$
				}
				else if (locationID.equalsIgnoreCase(SEARCH_LOCATION_3)){
					queryString = "[From] CONTAINS " + query.getText(); //$NON-NLS-1$
				}
				else queryString = query.getText();
								
				getLogger().log(Level.FINE,queryString);

				allDocs = database.FTSearchRange(queryString, _maxResults, iSortOrder, 512, 0);

			}
			else {
				// Search Contains

				// Escape the text so it stays inside the formula's string literal
				String sText = query.getText();
				if (sText != null) {
					// Backslashes are doubled before quotes are escaped. In the other order, the
					// backslash added for a quote would be doubled too. Example: a"b\c becomes
					// a\"b\\c.
					sText = sText.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}

				if (locationID.equalsIgnoreCase(SEARCH_LOCATION_0)){
					queryString = "@Contains(Body; \"" + sText +  //$NON-NLS-1$
							"\") | @Contains(Subject; \"" + sText + //$NON-NLS-1$
							"\") | @Contains(From; \"" + sText + //$NON-NLS-1$
							"\")";  //$NON-NLS-1$
				}
				else if (locationID.equalsIgnoreCase(SEARCH_LOCATION_1)){
					queryString = "@Contains(Body; \"" + sText + "\")"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				else if (locationID.equalsIgnoreCase(SEARCH_LOCATION_2)){
					queryString = "@Contains(Subject; \"" + sText + "\")"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				else if (locationID.equalsIgnoreCase(SEARCH_LOCATION_3)){
					queryString = "@Contains(From; \"" + sText + "\")"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				else queryString = query.getText();
				
				getLogger().log(Level.FINE,queryString);


				// null is for the cutoff date
				allDocs = database.search(queryString, null, _maxResults);

			}
			
		} catch (NotesException e) {
			getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);
		}
		
		// Null when the search threw.
		return allDocs;

	}

	
	/**
	 * Runs the job that collects the mail and archive databases to be searched
	 * and waits for it to finish.
	 */
	private static void findArchivesToSearch() { 
		// Blocks the caller until the job ends. After an interrupt it may return before the list
		// is rebuilt.
		NotesSessionJob archiveDBJob = new FindArchivesToSearchJob(GET_ARCHIVE_DATABASES_JOB);
		archiveDBJob.schedule();
		
		try {
			// Block while we're running this job
			archiveDBJob.join();
		} catch (InterruptedException e) {
			getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);
		}
	}
	
	
	/**
	 * Case-insensitive match on stored file path. The first match wins, the mail file entry is
	 * included, and null means no match.
	 */
	static Archive findExistingArchiveDB(String sArchiveName){
		
		for (int iIndex = 0; iIndex < _archivesToSearch.size(); iIndex++){
			Archive a = _archivesToSearch.get(iIndex);
			if (a.getArchiveFilePath().equalsIgnoreCase(sArchiveName)){
				return a;
			}
		}
		return null;
	}
	
	/**
	 * Ignores the data passed by the search bar.
	 */
 
	public void setData(String data) {
	}
		

	/**
	 * @return the archivesToSearch
	 */
	public static List<Archive> getDatabasesToSearch() {
		
		// Rediscovers on every call and returns the live shared list.
		findArchivesToSearch();
		
		return _archivesToSearch;
	}
	
	/**
	 * Returns null when the text cannot be parsed or the attribute cannot be read.
	 */
	public String getLocationInfoSetting(String sdata,
			String setting) {
			XMLElement xmlLocationInfo = null;
		   String value = null;
			XMLTextBuilder tb = null;
			try {
				tb = new XMLTextBuilder(sdata, null, true);
			}
			catch (Exception e) {
				return null;	// Escape from the method and return
			}
			
			if (tb != null){
				xmlLocationInfo = tb.getXMLText();
		
				if (xmlLocationInfo != null) {
					HashMap attrMap = xmlLocationInfo.getAttrMap();
					try {
						value = (String) attrMap.get(setting);
					}
					catch (Exception e) {
						return null;	// Escape from the method and return
					}
				}
			}
		   
		   return value;
	}


	/**
	 * @return the logger of the plug-in
	 */
	public static Logger getLogger() {
		return Activator.getLogger();
	}
	
	/**
	 * returns the singleton
	 * @return MailAndArchiveSearchEngine
	 */
	public static MailAndArchiveSearchEngine getDefault() {
		return plugin;
	}
    
    
    /**
     * @return the service
     */
    public IDispatcherService getDispatchService() {
    	
		// Looked up lazily. Requires set_context to have run; if no service is registered it stays
		// null and is retried next call.
		if (s_dispService == null) {
			synchronized(plugin) {
				ServiceReference ref = _context.getServiceReference(
						"com.ibm.workplace.notes.ipc.IDispatcherService");

				if (ref != null) {
					s_dispService = (IDispatcherService)_context.getService(ref);
				}
			}
		}
		
	    return s_dispService;
    }
    
    
	/*
	 * Scheduling rule that conflicts only with itself
	 */
	public static final ISchedulingRule LOCATION_JOB_RULE = new ISchedulingRule() {

		// Only this same rule instance conflicts, so jobs holding it run one at a time.
		public boolean contains(ISchedulingRule rule) {
			return this.equals( rule );
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if( this == rule ) {
				return true;
			}
			return false;
		}
	};
	/*
	 * This job pulls the mail server name from the Location document
	 */
	static String getServerNameFromLocationDocument(){
		
		
		// A system job, hidden from the user. The caller blocks until it sets the location info,
		// then reads it.
		RetrieveLocationInfoJob job = new RetrieveLocationInfoJob("Location info",LOCINFO_AVAILABLEMAILSERVER);
		job.setUser( false );
		job.setSystem( true );
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			getLogger().log(Level.SEVERE,e.getLocalizedMessage(),e);

		}

		// After an interrupt this may be null or left over from an earlier lookup.
		return getLocationInfo();
	}
}
