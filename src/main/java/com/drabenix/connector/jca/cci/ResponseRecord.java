package com.drabenix.connector.jca.cci;

import java.util.HashMap;
import java.util.Map;

import javax.resource.cci.MappedRecord;

/**
 * The ResponseRecord class provides the implemenation of the MappedRecord interface
 * for use by a Common Client Interface resource adapter.
 * <p>
 * Information about the query results and the result set itself
 * can be obtained form the record. 
 * <p>
 * <h3><u>Informational Methods</u></h3><br>
 * The following informational element values are returned in the Record:<br>
 * <li>Session identification
 * <li>Request identification
 * <li>Query options
 * <li>Result Set reference
 */
public class ResponseRecord extends HashMap implements MappedRecord {

	/**
	 * Initialises the record name
	 */
	ResponseRecord(String recordName) {
		// Package-private, so only classes in this package create response records.
		// InteractionImpl names each one after its input record.
		super();
		m_recordName = recordName;
	}

	/**
	 * Returns the name of the record.
	 * @return the name of the record.
	 */
	public String getRecordName() {
	  return m_recordName;
	}

	/**
	 * Sets the name of the record.
	 * @param name the name of the record.
	 */
	public void setRecordName(String name) {
	  m_recordName = name;
	}

	/**
	 * Sets the record description.
	 * @param description the record description.
	 */
	public void setRecordShortDescription(String description) {
	  m_description = description;
	}

	/**
	 * Returns the record description.
	 * @return the record description.
	 */
	public String getRecordShortDescription() {
	  return m_description;
	}

	// Session and Request ID's

	/**
	 * Returns the result set.
	 * @return the Result Set.
	 */
	public ResultSet getResultSet(){
	  // Set only for query requests. Session requests leave it absent, so this returns null.
	  return (ResultSet)get("result");
	}

	/**
	 * Returns the session ID.
	 * @return the session ID.
	 */
	public String getSessionID() {
	  return (String)get("session-id");
	}

	/**
	 * Returns the request ID.
	 * @return the request ID.
	 */
	public String getRequestID() {
	  // For logon this is the server-assigned id. Otherwise it is the input's request id.
	  return (String)get("request-id");
	}

	/**
	 * Returns the query options.
	 * @return the query options.
	 */
	public Map getQueryOptions() {
	  return (Map)get("query-options");
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 *
	 * @param obj		the object to compare
	 */
	public boolean equals(Object obj) {

		boolean bRet;

		try {

			// Equality uses only the record name, so two responses to different requests with the
			// same name are equal.
			bRet = ((ResponseRecord) obj).getRecordName().equals(m_recordName);
    }
    catch (Exception e) {

			bRet = false;
		}

		return bRet;
	}

	/**
	 * Returns a hash code for this object.
	 *
	 * @return a hash code.
	 */
	public int hashCode() {

		// Hashes only the name, matching equals.
		return m_recordName.hashCode();
	}

	/**
	 * Returns a String containing all mappings names.
	 *
	 * @return a map names correspondance.
	 */
	public String toString() {

		// E.g. name "q" holding request-id "7" gives "q - null {request-id=7}" when no description
		// was set.
		return getRecordName() + " - " + getRecordShortDescription() + " " + super.toString();
	}

	// ------------------ Instance private information --------------------
	private String m_recordName;
	private String m_description;
}
