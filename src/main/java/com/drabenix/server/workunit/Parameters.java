package com.drabenix.server.workunit;

import com.drabenix.error.TLException;
import com.drabenix.server.common.SessionId;
import com.drabenix.util.common.TranslationFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The location where we maintain the different parameters for
 * a given request on a given external entry.
 */
public final class Parameters implements Serializable, Externalizable {
    /**
     * Fixed serialVersionUID for workunit serialization
     */
    static final long serialVersionUID = 6044459550495421882L;
    private static final TranslationFactory traceFactory = TranslationFactory
            .getTranslation(12);
    public static final String DEFAULT_ATTRIBUTE_VALUE = "";

    /**
     * This value will define our structure.
     */
    private static final String[] PARAMETER_NAMES = { "uri", "language",
            "session-id", "trace-level", "user-name", "user-password",
            "user-dburi", "statement", "statement-id", "cci" };
    /**
     * Entry i is the default for PARAMETER_NAMES[i]; every default is an empty string except
     * "cci".
     */
    private static final Object[] DEFAULT_PARAMETER_VALUES = { "", // default for
                                                                    // "uri"
            "", // default for "language"
            "", // default for "session-id"
            "", // default for "trace-level"
            "", // default for "user-name"
            "", // default for "user-password"
            "", // default for "user-dburi"
            "", // default for "statement"
            "", // default for "statement-id"
            Boolean.FALSE // default CCI value false ( non CCI )
    };

    private Map<String, Object> m_parameters;

    {
        // Every instance starts with each name in PARAMETER_NAMES mapped to its same-index
        // default, plus an empty "properties" map. The two arrays must keep the same length and
        // order.
        m_parameters = new HashMap<String, Object>();
        for (int i = 0; i < PARAMETER_NAMES.length; i++) {
            m_parameters.put(PARAMETER_NAMES[i], DEFAULT_PARAMETER_VALUES[i]);
        }
        m_parameters.put("properties", new HashMap());
    }

    public Parameters() {
    }

    /**
     * Variables are kept in "properties" by name, so a later call with the same name replaces the
     * earlier one. The value is stored as its toString() text, or null.
     */
    public final void setVariable(String name, String type, Object value) {
        Variable v = null;
        if (value == null)
            v = new Variable(name, type, null);
        else
            v = new Variable(name, type, value.toString());

        ((Map) m_parameters.get("properties")).put(name, v);
    }

    /**
     * @param name
     * @return retrieves the value for a given variable
     */
    public final String getVariable(String name) {
        Map m = (Map) m_parameters.get("properties");
        // Returns null both when the name is absent and when it was set with a null value.
        return (m.containsKey(name)) ? ((Variable) m.get(name)).getValue(): null;
            
    }
       
    /**
     * @param options
     *            holds all the query options
     */
    public final void setQueryOptions(Map<String, String> options) {
        // Stores the caller's map itself, not a copy. A null argument is stored too, and the first
        // later get or set replaces it with an empty map.
        m_parameters.put("query-options", options);
    }

    /**
     * @return the query options
     */
    public final Map<String, String> getQueryOptions() {
         // Creates and stores an empty map on first use, so options put into the returned map are
         // kept.
         Map m =  (Map) m_parameters.get("query-options");
         if (m == null ) {
             m = new HashMap<String, String>();
             m_parameters.put("query-options", m);
         }
         return m;
    }

    /**
     * @param name
     *            holds the name of the query option
     * @param value
     *            holds the value of the query option
     */
    public final void setQueryOption(String name, String value) {
        Map<String, String> m = (Map<String, String>) m_parameters.get("query-options");
        if (m == null) {
            m = new HashMap<String, String>();
            m_parameters.put("query-options", m);
        }
        m.put(name, value);
    }

    /**
     * @param name
     *            holds the name of the query option
     * @return the value of the query option
     */
    public final String getQueryOption(String name) {
        String v = null;
        Map m = (Map) m_parameters.get("query-options");

        if (m != null) {
            if (m.containsKey(name))
                v = (String) m.get(name);
        }
        return v;
    }

    /**
     * @return returns a reference to the properties being carried.
     */
    public final Map<String, Variable> getVariables() {
        return (Map) m_parameters.get("properties");
    }

    /**
     * @return The External Entry id
     */
    public final String getExternalEntryId() {
        return (String) m_parameters.get("uri");
    }

    /**
     * @return The Language for the query
     */
    public final String getLanguage() {
        return (String) m_parameters.get("language");
    }

    /**
     * @return The Session Id
     * @throws TLException
     */
    public final SessionId getSessionId() throws TLException {
        // Builds a new SessionId on every call from the stored string, which is "" until a session
        // id is set.
        return new SessionId((String) m_parameters.get("session-id"));
    }
    
    /**
     * @return The Xid
     */
    public final String getXid() {
        // "xa" has no setter and no default here, so this returns null unless the map read by
        // readExternal held that key.
        return (String) m_parameters.get("xa");
    }

    /**
     * @return The Trace Level
     */
    public final String getTraceLevel() {
        return (String) m_parameters.get("trace-level");
    }

    /**
     * @return The User Name
     */
    public final String getUserName() {
        return (String) m_parameters.get("user-name");
    }

    /**
     * @return The User Password
     */
    public final String getUserPassword() {
        return (String) m_parameters.get("user-password");
    }

    /**
     * @return The User Database URI
     */
    public final String getUserDatabaseURI() {
        return (String) m_parameters.get("user-dburi");
    }

    /**
     * @return The CCI switch
     */
    public final Boolean getCCI() {
        return (Boolean) m_parameters.get("cci");
    }

    /**
     * @return The auto-commit switch
     */
    public final Boolean getAutoCommit() {
        // "auto-commit", "auto-rollback" and "tx-isolation" have no defaults, so their getters
        // return null until set.
        return (Boolean) m_parameters.get("auto-commit");
    }

    /**
     * @return The auto-rollback switch
     */
    public final Boolean getAutoRollback() {
        return (Boolean) m_parameters.get("auto-rollback");
    }

    /**
     * @return The Transaction isolation level.
     */
    public final Integer getTransactionIsolationLevel() {
        return (Integer) m_parameters.get("tx-isolation");
    }

    /**
     * A null, empty or whitespace-only uri keeps the current value, which is "" by default.
     */
    public void setExternalEntryId(String uri) {
        if (null == uri || uri.trim().equals("")) {
            // Do NOT put it, so default value will be used.
        } else {
            m_parameters.put("uri", uri);
        }
    }

    public void setLanguage(String language) {
        if (null != language) {
            m_parameters.put("language", language);
        }
    }

    public void setRequestIdVariable(String requestId) {
        m_parameters.put("request-id", requestId);
    }

    public void setSessionId(long sessionId) {
        String v = Long.toString(sessionId);
        m_parameters.put("session-id", v);
    }

    public void setSessionId(SessionId sessionId) {
        String v = sessionId.toString();
        m_parameters.put("session-id", v);
    }

    /**
     * Null or empty input keeps the current value. Otherwise only the first character is
     * translated: a result of 0 resets the level to "", and any other result stores the whole
     * string.
     */
    public void setTraceLevel(String traceLevel) {
        if (null == traceLevel || traceLevel.length() <= 0) {
            // Do NOT put it, so default value will be used.
        } else {
            String firstChar = String.valueOf(traceLevel.charAt(0));
            if (0 != traceFactory.translate(firstChar)) {
                m_parameters.put("trace-level", traceLevel);
            } else {
                m_parameters.put("trace-level", "");
            }
        }
    }

    /**
     * This setter and most of those below ignore null and keep the earlier value.
     */
    public void setUserName(String userName) {
        if (null != userName) {
            m_parameters.put("user-name", userName);
        }
    }

    public void setUserPassword(String userPassword) {
        if (null != userPassword) {
            m_parameters.put("user-password", userPassword);
        }
    }

    /**
     * Null is stored here, so getUserDatabaseURI can return null.
     */
    public void setUserDatabaseURI(String userDatabaseURI) {
        m_parameters.put("user-dburi", userDatabaseURI);

    }

    public void setStatement(String statement) {
        if (statement != null) {
            m_parameters.put("statement", statement);
        }
    }

    public String getStatement() {
        return (String) m_parameters.get("statement");
    }

    public String getStatementID() {
        return (String) m_parameters.get("statement-id");
    }

    public void setStatementID(String statementID) {
        if (statementID != null) {
            m_parameters.put("statement-id", statementID);
        }
    }

    public final void setCCI(Boolean cci) {
        if (cci != null) {
            m_parameters.put("cci", cci);
        }
    }

    public final void setAutoCommit(Boolean autoCommit) {
        if (autoCommit != null) {
            m_parameters.put("auto-commit", autoCommit);
        }
    }

    public final void setAutoRollback(Boolean autoRollback) {
        if (autoRollback != null) {
            m_parameters.put("auto-rollback", autoRollback);
        }
    }

    public final void setTransactionIsolationLevel(Integer transactionIsolationLevel) {
        if (transactionIsolationLevel != null) {
            m_parameters.put("tx-isolation", transactionIsolationLevel);
        }
    }

    public String toString() {
        // The user password is left out, since this text ends up in logs and traces.
        Map<String, Object> shown = new HashMap<String, Object>(m_parameters);
        shown.remove("user-password");
        return this.getClass().getName() + "@" + hashCode() + "||" + shown.toString();
    }
    
    /**
     * Default serialization goes through the Externalizable methods, so both paths write only the
     * m_parameters map.
     */
    private void readObject(ObjectInputStream objectInputStream)
	    throws IOException, ClassNotFoundException {
    		readExternal(objectInputStream);
    }

    private void writeObject(ObjectOutputStream outputStream) throws IOException {
    	writeExternal(outputStream);
    }

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_parameters);
		
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Replaces the whole map, including the defaults set by the initializer, with what was
		// written.
		m_parameters = (Map<String,Object>) in.readObject();
		
	}
}
