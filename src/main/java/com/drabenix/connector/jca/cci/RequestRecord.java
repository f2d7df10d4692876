package com.drabenix.connector.jca.cci;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.cci.MappedRecord;

/**
 * The RequestRecord class provides the implemenation of the MappedRecord interface
 * for use by a Common Client Interface resource adapter.
 * <p>
 * The RequestRecord is the superinterface for all types of
 * request records (Query, Logon, Logoff, Transaction)
 */
public class RequestRecord extends HashMap implements MappedRecord {

	/**
	 * These are the record names of the concrete records below. InteractionImpl reads the keys
	 * session-id, request-id, statement, statement-id, properties, query-options and data
	 * directly, and writes function.
	 */
	private static final String LOGON = "logon";
	private static final String LOGOFF = "logoff";
	private static final String TRANSACTION = "transaction";
	private static final String QUERY = "query";

	/** Description for query records */
	private static final String QUERY_DESCRIPTION  = "A query request record.";
	private static final String TRANSACTION_DESCRIPTION = "A transaction request record.";
	private static final String LOGON_DESCRIPTION = "A logon request record.";
	private static final String LOGOFF_DESCRIPTION = "A logoff request record.";

	// Request Parameters
	private String m_recordName;

	/** This record description */
	private String m_description;

	/**
	 * Creates a record without name and description
	 */
	public RequestRecord() {
	  // Name and description stay null with this constructor.
	  super();
	}

	/**
	 * Initializes the record with the specified name and description
	 *
	 * @param recordName - the name of the record
	 * @param recordDescription - the description of the record
	 */
	public RequestRecord(String recordName, String recordDescription) {
		m_recordName = recordName;
		m_description = recordDescription;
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
	 * @param recordName the name of the record.
	 */
	public void setRecordName(String recordName) {
	  m_recordName = recordName;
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

	/**
	 * Sets the session ID.
	 * @param sessionID the session ID.
	 */
	public void setSessionID(String sessionID) {
	  // Stored under the same key InteractionImpl reads for commit, rollback and query requests.
	  put("session-id",sessionID);
	}

	/**
	 * Returns the session ID.
	 * @return the session ID.
	 */
	public String getSessionID() {
	  return (String)get("session-id");
	}

	/**
	 * Sets the request ID.
	 * @param requestID the request ID.
	 */
	public void setRequestID(String requestID) {
	  // execute copies this value into the response record, unless a logon response replaces it.
	  put("request-id",requestID);
	}

	/**
	 * Returns the request ID.
	 * @return the request ID.
	 */
	public String getRequestID() {
	  return (String)get("request-id");
	}

	// -------------- Concrete request records --------------------
	/**
	 * The Transaction Request Record
	 */
	public static class Transaction extends RequestRecord{

		public Transaction() {
			super(TRANSACTION,TRANSACTION_DESCRIPTION);
		}

		/**
		 * Initializes the session ID and lock URI
		 *
		 * @param sessionID the session ID
		 * @param lockURI the lock URI
		 */
		public Transaction(String sessionID, String lockURI) {
			// Chains to the no-arg constructor so name and description are set before the entries.
			this();
			setSessionID(sessionID);
			setLockURI(lockURI);
		}

		/**
		 * Sets the lock URI
		 * @param lockURI the lock URI
		 */
		public void setLockURI(String lockURI) {
		  put("uri",lockURI);
		}

		/**
		 * Returns the lock URI
		 * @return the lock URI
		 */
		public String getLockURI() {
		  return (String)get("uri");
		}
	}
	/**
	 * The Query Request Record
	 */
	public static class Query extends RequestRecord {

		// index position of the elements in the property array
		private static final int TYPE_POSITION = 1, VALUE_POSITION = 2;

		// constructors
		public Query(){
			super(QUERY,QUERY_DESCRIPTION);
		}

		public Query(String statement){
			this();
			setStatement(statement);
		}

		public Query(String statement, InputStream in){
			this();
			setStatement(statement);
			setData(in);
		}

		public Query(String statement, InputStream[] in){
			this();
			setStatement(statement);
			setData(in);
		}

		// properties management methods
		/**
		 * Sets the value of the query variable.
		 * <p>
		 * The value is converted into an array of length 3 by this method and added to the map according to
		 * the following specifications
		 * <li>element[0] - The variable name
		 * <li>element[1] - The variable type
		 * <li>element[2] - The variable value
		 *
		 * @param	varName - The variable name
		 * @param varType - The variable type
		 * @param varValue - The variable value
		 */
		public void setVariable(String varName, String varType, String varValue) {
			// Stored as [name, type, value]. TYPE_POSITION and VALUE_POSITION index into this
			// array.
			Object variable[] = new Object[3];

			variable[0] = varName;
			variable[TYPE_POSITION] = varType;
			variable[VALUE_POSITION] = varValue;

			Map properties = (Map)get("properties");
			// The variables map is created on first use.
			if(properties == null){
				properties = new HashMap();
				put("properties",properties);
			}

			// A second call with the same name replaces the earlier variable.
			properties.put(varName,variable);
		}

		/**
		 * Returns the type of the specified variable.
		 * @param varName the variable name
		 * @return the variable type
		 */
		public String getVariableType(String varName) {

			String varType;
			Map props = (Map)get("properties");

			// Check if properties is not null
			if (props != null) {

				// Get the variable type
				Object[] var = (Object[])props.get(varName);

				// Check if var is not null
				if (var != null) {

				   // Returns null when no variables exist or the name is unknown.
				   varType = (String)var[TYPE_POSITION];
				}
				else {

					varType = null;
				}
			}
			else {

				varType = null;
			}

			return varType;
		}

		/**
		 * Returns the value of the specified variable.
		 * @param varName - name of the variable
		 * @return value of the specified variable
		 */
		public String getVariableValue(String varName){

			String varValue;
			Map props = (Map)get("properties");

			// are there any variables defined yet
			if (props != null) {

				// get the specified variable
				Object[] var = (Object[])props.get(varName);

				// if the variable exists
				if (var != null)
				    varValue = (String)var[VALUE_POSITION];
				else
					varValue = null;
			}
			else {

				varValue  = null;
			}

			return varValue;
		}

		/**
		 * Returns the names of the defined variables.
		 * @return Set of variable names
		 */
		public Set getVariableNames(){

			// ensure map exists (even if empty)
			Map properties = (Map)get("properties");
			// Creates the map so the returned set is a live view: variables added later appear in
			// it, and removing a name from it removes that variable.
			if(properties == null){
				properties = new HashMap();
				put("properties",properties);
			}

			// return the key set
			return ((Map)get("properties")).keySet();
		}

		/**
		 * Clears all variables from the query.
		 */
		public void clearVariables() {
			Map properties = (Map)get("properties");
			if(properties != null){
				// The emptied map stays in place, so a set returned earlier by getVariableNames
				// stays a live view.
				properties.clear();
			}
		}

		// Query options management
		/**
		 * Sets the query options.
		 * @param queryOptions Map of query options
		 */
		public void setQueryOptions(Map queryOptions) {
		  // The map is stored as given, not copied, so changes the caller makes later are sent
		  // with the request.
		  put("query-options",queryOptions);
		}

		/**
		 * Returns the query options.
		 * @return Map of query options
		 */
		public Map getQueryOptions() {
		  return (Map)get("query-options");
		}

		/**
		 * Sets a single query option.
		 * @param optionName the option name
		 * @param optionValue the option value
		 */
		public void setQueryOption(String optionName, String optionValue) {

			// query options management
			Map queryOptions = (Map)get("query-options");

			// Created on first use, so options added one at a time are kept in one map.
			if(queryOptions == null){

				queryOptions = new HashMap();
				put("query-options",queryOptions);
			}

			queryOptions.put(optionName,optionValue);
		}

		/**
		 * Sets the id of the prepared statement for this record.
		 *
		 * @param statementID the ID of the prepared statement
		 */
		public final void setStatementID(String statementID) {
	   	// Used only by prepared and callable queries in InteractionImpl.
	   	put("statement-id",statementID);
		}

		/**
		 * Returns the id of the prepared statement for this record.
		 *
		 * @return the ID of the prepared statement
		 */
		public final String getStatementID() {
		  return (String)get("statement-id");
		}

		/**
		 * Sets the query statement.
		 * @param statement the query statement.
		 */
		public void setStatement(String statement){
		  put("statement",statement);
		}

		/**
		 * Returns the query statement.
		 * @return the query statement.
		 */
		public String getStatement(){
		  return (String)get("statement");
		}

		/**
		 * Sets this record with a single data stream.
		 *
		 * @param in		streams for the resulting data structure
		 */
		public void setData(InputStream in) {

			// Wrapped in a one-element array so "data" always holds an InputStream[], which is
			// what InteractionImpl reads.
			InputStream[] inArray = new InputStream[] { in };
			put("data", inArray);
		}

		/**
		 * Sets this record with data streams.
		 *
		 * @param in    an array of InputStream streams
		 */
		public void setData(InputStream[] in) {

			// The array is stored as given, so later changes to it are seen by the record.
			put("data", in);
		}

		/**
		 * Returns set of data streams of this representation.
		 *
		 * @return	data streams for the resulting data structure
		 */
		public InputStream[] getData() {

			return (InputStream[])get("data");
		}


		// stores the session ID as a String, the type every reader expects
		public void setSessionID(long sessionID){
		  put("session-id",String.valueOf(sessionID));
		}

		public String getSessionID() {
		  return (String)get("session-id");
		}
	}

	/**
	 * The Logoff Request Record
	 */
	public static class Logoff extends RequestRecord {

	  public Logoff() {
	    super(LOGOFF,LOGOFF_DESCRIPTION);
	  }

		/**
		 * Initialises the session ID.
		 * @param sessionID the logoff session ID
		 */
		public Logoff (String sessionID) {
	    this();
	    setSessionID(sessionID);
	  }


	  public void setSessionID(String sessionID) {
	    put("session-id",sessionID);
	  }

		public String getSessionID() {
	    return (String)get("session-id");
	  }
	}


	/**
	 * The Logon Request Record
	 */
	public static class Logon extends RequestRecord {

		public Logon() {
	    // Sets name and description through setters rather than the two-argument constructor, with
	    // the same result.
	    setRecordName(LOGON);
	    setRecordShortDescription(LOGON_DESCRIPTION);
		}

		/**
		 * Initializes the user name and password.
		 *
		 * @param username the logon user name
		 * @param password the logon password
		 */
	  public Logon(String username, String password) {
			this();
			setCredentials(username,password);
		}

		/**
		 * Sets the user name and password.
		 *
		 * @param username the logon user name
		 * @param password the logon password
		 */
	  public void setCredentials(String username, String password) {

			// InteractionImpl reads these two entries and "user-dburi" for a logon request.
			put("user-name",username);
			put("user-password",password);
		}

		/**
		 * Returns the user name.
		 * @return the logon user name
		 */
	  public String getUserName() {
	    return (String)get("user-name");
		}

		/**
	   * Returns the password.
		 * @return the logon password
	   */
	  public String getUserPassword() {
	    return (String)get("user-password");
		}

		/**
		 * Sets the default database.
		 *
		 * @param defaultDatabase - the default database to be used
		 */
		public void setDefaultDatabase(String defaultDatabase) {
			put("user-dburi",defaultDatabase);
		}

		/**
		 * Returns the default database.
		 * @return the default database
		 */
	  public String getDefaultDatabase() {
	    return (String)get("user-dburi");
		}


	}
}
