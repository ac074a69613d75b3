package com.ibm.notes.mailarchivesearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to contain the information necessary to find
 * the archive databases
 */
public class Archive {

	/**
	 * strings to contain names of archive criteria entered in admin
	 * client. There may be multiple criteria that reference
	 * the same archive.
	 */
	private List<String> _archiveCriteriaNames = new ArrayList<String>();

	/*
	 * name to contain the URL to the archive DB
	 */
	private String _archiveURL;

	/**
	 * string to contain the path to archive DB on file system
	 */
	private String _archiveFilePath;

	/**
	 * string to contain the name of the archive file on system
	 */
	private String _archiveFileName;

	/**
	 * boolean to determine if the database is enabled for search
	 */
	private boolean _isEnabledForSearch = true;

	/**
	 * name of the server the archive DB is on
	 */
	private String _archiveServer;

	/**
	 * boolean indicating if the archive was found in a revised search
	 */
	private boolean _bRevised = false;
	/**
	 * boolean indicating if the archive is actually the user's mail file
	 */
	private boolean _isMailFile = false;

	// constructor
	public Archive(String name, String path, String URL, String server) {
		// Built this way the entry is never the mail file; search stays enabled and the revised
		// flag stays false until set.
		_archiveURL = URL;
		_archiveFilePath = path;
		_archiveFileName = name;
		_archiveServer = server;
	}

	// constructor
	public Archive(String name, String path, String URL, String server, boolean isMailFile) {
		// The only way to mark an entry as the mail file; that flag cannot be changed afterwards.
		_archiveURL = URL;
		_archiveFilePath = path;
		_archiveFileName = name;
		_isMailFile = isMailFile;
		_archiveServer = server;
	}

	/**
	 * getter to retrieve the list of archive criteria names
	 */
	public List<String> getArchiveCriteriaNames() {
		// Returns the live list, not a copy. After resetArchiveCriteriaNames a reference taken
		// earlier no longer sees new names.
		return _archiveCriteriaNames;
	}

	/**
	 * Duplicates are kept; adding the same criteria name twice lists it twice.
	 */
	public void addArchiveCriteriaName(String criteriaName) {
		_archiveCriteriaNames.add(criteriaName);
	}

	/**
	 * getter to get the URL of the archive
	 */
	public String getArchiveURL() {
		return _archiveURL;
	}

	/**
	 * getter to the path to the archive on file system
	 */
	public String getArchiveFilePath() {
		return _archiveFilePath;
	}

	/**
	 * getter to the file name of the archive
	 */
	public String getArchiveFileName() {
		return _archiveFileName;
	}

	/**
	 * return whether the archive is enabled for search
	 */
	public boolean isEnabledForSearch() {
		return _isEnabledForSearch;
	}

	/**
	 * setter for archive enabled for search
	 *
	 * @param state
	 */
	public void setEnabledForSearch(boolean state) {
		_isEnabledForSearch = state;
	}

	/**
	 * return the server the file is on
	 */
	public String getArchiveServer() {
		return _archiveServer;
	}
	
	/**
	 * if archive is actually user's main mail DB return true
	 */
	public boolean isMailFile() {
		return _isMailFile;
	}

	/**
	 * setter to indicate that the archive was found in the most recent
	 * search
	 *
	 * @param bRevised
	 */
	public void setRevised(boolean bRevised) {
		// FindArchivesToSearchJob keeps only entries with this flag set when it prunes the list.
		_bRevised = bRevised;
	}

	/**
	 * getter to return whether the archive was found in the most recent
	 * search for policy docs relating to archives
	 */
	public boolean getRevised() {
		return _bRevised;
	}
	
	/**
	 * reset archive criteria names... used for possible policy revisions
	 */
	
	public void resetArchiveCriteriaNames() {
		// Swaps in a new list rather than clearing, so lists already handed out keep their old
		// names.
		_archiveCriteriaNames = new ArrayList<String>();		
	}
}
