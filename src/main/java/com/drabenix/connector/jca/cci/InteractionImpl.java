package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.connector.manager.ManagedInputStream;
import com.drabenix.connector.manager.client.PreparedStatementRequest;
import com.drabenix.connector.manager.client.QueryRequest;
import com.drabenix.connector.manager.client.Request;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.connector.manager.client.StoredProcedureRequest;
import com.drabenix.connector.manager.client.WorkUnitRequest;
import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecuteInteractionFailedException;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.SessionResponseData;
import com.drabenix.server.workunit.documents.io.MessageInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Runs one request per execute call against the managed connection behind m_connection. Input must
 * be a RequestRecord, and the function name from the EISInteractionSpec decides whether a session
 * request or a query request is built.
 */
public final class InteractionImpl implements Interaction {

	// instance object
	private Connection m_connection;

	// the resource warning object of this interaction.
	private ResourceWarning m_resourceWarning;

	/**
	 * Creates a new interaction instance for the specified connection instance.
	 */
	InteractionImpl(Connection connection) {

		m_connection = connection;
		m_resourceWarning = null;
	}

	public final Connection getConnection() {

		// no exception defined for this method, so no need to handle one

		return m_connection;
	}

	/**
	 * Closes this interaction. Any further access to this interaction and the objects
	 * it manages (such as Records) will be denied.
	 */
	// no exception defined for this method, so no need to handle one
	public void close() throws ResourceException {

		// After close, getConnection returns null and execute can no longer reach a managed
		// connection.
		m_connection = null;
	}

	/**
	 * @see javax.resource.cci.Interaction#execute(javax.resource.cci.InteractionSpec, javax.resource.cci.Record, javax.resource.cci.Record)
	 */
	public final boolean execute(InteractionSpec interactionSpec, Record input,
		                           Record output) throws ResourceException {

		ResponseRecord outputRecord;
		boolean returnable;

		// execute the request and get the respond record
		outputRecord = (ResponseRecord) execute(interactionSpec, input);
		// The interaction runs even when output is null. Only the copy into it is skipped, and
		// false is returned.
		if (output != null) {

			// The caller's output must be a ResponseRecord. Its previous entries are discarded
			// before the new ones are copied in.
			final ResponseRecord clearRecord = (ResponseRecord) output;
			clearRecord.clear();
			clearRecord.putAll(outputRecord);
			returnable = true;
		}
		else {

			returnable = false;
		}

		return returnable;
	}

	/**
	 * @see javax.resource.cci.Interaction#execute(javax.resource.cci.InteractionSpec, javax.resource.cci.Record)
	 */
	public final Record execute(InteractionSpec spec, Record input) throws ResourceException {

		// get the TigerLogic managed connection object from the JCA connection instance
		ManagedConnectionImpl managedConnection = ((EISConnection) m_connection).getManagedConnection();

		// create the output record
		final ResponseRecord output = new ResponseRecord(input.getRecordName());

		try {

			Request request;
			// The request is built and its session promoted before it is sent, so the token set by
			// promoteSecurityContext is the one the server receives.
			request = prepareRequest(spec, input);
			promoteSecurityContext(request);
			InputStream streamResponse = managedConnection.getManagerFacade().execute(request);

			// Type 0 responses are read and closed here. Every other type is handed to a
			// ResultSet, which reads the stream later.
			if (request.getRequestType() == Request.SESSION_REQUEST) {

				setSessionResponse((RequestRecord) input, streamResponse, output);
			}
			else {

				final ResultSet outputResultSet;
				outputResultSet = createResultSet((RequestRecord) input, (MessageInputStream) streamResponse);
				outputResultSet.setSessionID(request.getSessionToken());
				output.put("result", outputResultSet);
				output.put("session-id", outputResultSet.getSessionID());
				output.put("request-id", outputResultSet.getRequestID());
			}
		}

		catch (IOException eIO) {
			eIO.printStackTrace(managedConnection.getLogWriter());
			throw new EISResourceException(new ExecuteInteractionFailedException(eIO));
		}
		catch (TLException eLib) {
			eLib.printStackTrace(managedConnection.getLogWriter());
			throw new EISResourceException(new ExecuteInteractionFailedException(eLib));
		}

		// any other error
		catch (Exception eAll) {
			// This also catches IllegalArgumentException from prepareRequest and
			// ClassCastException from the record casts, so callers always see
			// EISResourceException.
			eAll.printStackTrace(managedConnection.getLogWriter());
			throw new EISResourceException(new ExecuteInteractionFailedException(eAll));
		}

		return output;
	}

	/**
	 * @see javax.resource.cci.Interaction#getWarnings()
	 */
	public final ResourceWarning getWarnings() throws ResourceException {

		// no exception defined for this method, so no need to handle one

		return m_resourceWarning;
	}

	/**
	 * @see javax.resource.cci.Interaction#clearWarnings()
	 */
	public final void clearWarnings() throws ResourceException {

		m_resourceWarning = null;
	}

	/**
	 * <p/>
	 * Creates a new ResultSet object from the response.
	 * The ResultSet is initialized with the server-packaged data.
	 * <p/>
	 * ResultSet will unpack the server-packaged data during
	 * its runtime.
	 *
	 * @param input    the request record
	 * @param response the query response
	 * @return a new ResultSet object
	 */
	private ResultSet createResultSet(Map input, MessageInputStream response) {

		ResultSet rs;

		// create the result set object
		rs = new ResultSet(this, response);
		rs.setRequestID((String) input.get("request-id"));

		return rs;
	}

	/**
	 * Fill the response record with the session information and data
	 */
	private void setSessionResponse(Map input, InputStream response, ResponseRecord output) throws IOException, TLException {

		// Reads the function name that prepareRequest stored in the input record. Matching below
		// ignores case, as prepareRequest does, and a name outside these five reads nothing before
		// the stream is closed.
		String function = (String) input.get("function");
		boolean broken = false;

		// The input's request id is echoed by default. A logon response replaces it with the
		// server-assigned one.
		output.put("request-id", (String) input.get("request-id"));
		try {

			if ("logon".equalsIgnoreCase(function)) {

				SessionResponseData sessionData = SessionResponse.readLogonResponse(new DataInputStream(response));

				output.put("session-id", sessionData.getSessionId());
				// The server returns the request id as an int and it is stored as a string, e.g.
				// 42 becomes "42".
				output.put("request-id", Integer.toString(sessionData.getRequestId()));
			}
			else if ("logoff".equalsIgnoreCase(function)) {

				SessionResponse.readLogffResponse(new DataInputStream(response));
			}
			else if ("begin".equalsIgnoreCase(function)) {

				SessionResponse.readBeginResponse(new DataInputStream(response));
			}
			else if ("commit".equalsIgnoreCase(function)) {

				SessionResponse.readCommitResponse(new DataInputStream(response));
			}

			else if ("rollback".equalsIgnoreCase(function)) {

				SessionResponse.readRollbackResponse(new DataInputStream(response));
			}
		}

		catch (TLException e) {

			// Any TLException code other than this one marks the connection broken, so the socket
			// is closed instead of the stream. An IOException leaves broken false and closes only
			// the stream.
			broken = !e.getCode().equalsIgnoreCase("eis-BinaryStreaming-00025");
			throw e;
		}

		catch (IOException e) {

			throw e;

		}
		finally {

			// When broken is true, response must be a ManagedInputStream.
			if (broken)
				((ManagedInputStream) response).closeSocket();
			else
				response.close();
		}

	}

	/**
	 * Prepares the request object.
	 *
	 * @param interactionSpec The interaction specification
	 * @param input           The Record containing the input
	 * @return Request object ready for execution
	 */
	private Request prepareRequest(InteractionSpec interactionSpec, Record input)	throws TLException {

		// local declarations
		Request request = null;
		String function;

		// Extract the function name
		try {

			// The function name is stored in the input so setSessionResponse can branch on it
			// after the request has been sent.
			function = ((EISInteractionSpec) interactionSpec).getFunction();
			((RequestRecord) input).put("function", function);
		}

		// interaction specification is null
		catch (NullPointerException e) {

			IllegalArgumentException iae;
			iae = new IllegalArgumentException("The interaction specification must not be null.");
			iae.initCause(e);

			throw iae;
		}

		// interaction specification is invalid
		catch (ClassCastException e) {

			IllegalArgumentException iae;
			iae = new IllegalArgumentException("Invalid interaction specification.");
			iae.initCause(e);

			throw iae;
		}

		// Create the request object
		if (function.equalsIgnoreCase("query") || function.equalsIgnoreCase("prepared-query")
				|| function.equalsIgnoreCase("callable-query")) {

			request = createQueryRequest(function, (RequestRecord) input);
		}

		else if (function.equalsIgnoreCase("logon") || function.equalsIgnoreCase("logoff")
				|| function.equalsIgnoreCase("commit") || function.equalsIgnoreCase("rollback")) {
			request = createSessionRequest(function, (RequestRecord) input);
		}

		// Only the query and session function names above, compared ignoring case, produce a
		// request. Any other name returns null.
		return request;
	}

	/**
	 * Creates a session request
	 */
	private Request createSessionRequest(String function, RequestRecord input) {

		SessionRequest sessionRequest;

		// create the request object
		sessionRequest = new SessionRequest();

		// set the request parameters
		if (function.equalsIgnoreCase("logon")) {

			// Logon requires a RequestRecord.Logon; any other record type throws
			// ClassCastException.
			final RequestRecord.Logon logon = (RequestRecord.Logon) input;

			sessionRequest.setUserName(logon.getUserName());
			sessionRequest.setPassword(logon.getUserPassword());
			sessionRequest.setDataBase(logon.getDefaultDatabase());
			// Operation types are 0 logon, 1 logoff, 2 commit and 3 rollback.
			// promoteSecurityContext relies on 0 and 1 to skip logon and logoff.
			sessionRequest.setOperationType(SessionRequest.LOGON_OPERATION);
		}

		else if (function.equalsIgnoreCase("logoff")) {

			final RequestRecord.Logoff logoff = (RequestRecord.Logoff) input;
			sessionRequest.setSessionToken(logoff.getSessionID());
			sessionRequest.setOperationType(SessionRequest.LOGOFF_OPERATION);
		}

		else if (function.equalsIgnoreCase("commit")) {

			// Commit reads the key directly, so any RequestRecord carrying "session-id" works.
			sessionRequest.setSessionToken((String) input.get("session-id"));
			sessionRequest.setOperationType(SessionRequest.COMMIT_OPERATION);
		}

		else if (function.equalsIgnoreCase("rollback")) {

			sessionRequest.setSessionToken((String) input.get("session-id"));
			sessionRequest.setOperationType(SessionRequest.ROLLBACK_OPERATION);
		}

		return sessionRequest;
	}

	/**
	 * Creates a query request
	 */
	private Request createQueryRequest(String function, RequestRecord input)	throws TLException {

		// local declarations
		WorkUnitRequest wuRequest = null;

		// create the request object
		if (function.equalsIgnoreCase("query")) {

			wuRequest = new QueryRequest();
		}
		else if (function.equalsIgnoreCase("prepared-query")) {

			// Prepared and callable queries need the statement id set on the Query record.
			wuRequest = new PreparedStatementRequest();

			//set the statement-id
			((PreparedStatementRequest) wuRequest).setStatementId(((RequestRecord.Query) input).getStatementID());
		}
		else if (function.equalsIgnoreCase("callable-query")) {

			wuRequest = new StoredProcedureRequest();

			//set the statement-id
			((StoredProcedureRequest) wuRequest).setStatementId(((RequestRecord.Query) input).getStatementID());
		}

		// set the request parameters
		wuRequest.setFunction(function);
		wuRequest.setSessionToken(input.getSessionID());
		// All three query kinds require a RequestRecord.Query input.
		wuRequest.setQuery(((RequestRecord.Query) input).getStatement());
		wuRequest.setVariables((Map) input.get("properties"));
		// "auto-commit" (Boolean) and "tx-isolation" (Integer) must be present, or a
		// NullPointerException is thrown.
		if (((Boolean) input.get("auto-commit")).booleanValue())
			wuRequest.setAutoCommit((byte) 1);
		else
			wuRequest.setAutoCommit((byte) 0);
		// The value is narrowed to a byte: 8 stays 8, but values above 127 wrap, e.g. 256 becomes
		// 0.
		wuRequest.setIsolationLevel(((Integer) input.get("tx-isolation")).byteValue());
		wuRequest.setData((InputStream[]) input.get("data"));
		setQueryOptions(wuRequest, ((RequestRecord.Query) input).getQueryOptions());

		return wuRequest;
	}

	/**
	 * Sets query options for query requests.
	 */
	private void setQueryOptions(WorkUnitRequest request, Map queryOptions) {

		// Null or empty options leave the request unchanged.
		if ((queryOptions != null) && (queryOptions.size() > 0)) {

			for (String name : (Set<String>) queryOptions.keySet()) {

				// Values must be Strings. The decimal-digits value is parsed as an int, and a
				// non-numeric value throws NumberFormatException, which execute wraps.
				String value = (String) queryOptions.get(name);

				// Names match ignoring case, and unrecognised names are skipped without error.
				if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri".equalsIgnoreCase(name))
					request.setBaseURI(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding".equalsIgnoreCase(name))
					request.setBinaryEncoding(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding".equalsIgnoreCase(name))
					request.setCharacterEncoding(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits".equalsIgnoreCase(name))
					request.setDecimalScale(Integer.parseInt(value));

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level".equalsIgnoreCase(name))
					request.setErrorReportingLevel(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation".equalsIgnoreCase(name))
					request.setInboundTransformation(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,logging".equalsIgnoreCase(name))
					request.setLoggingLevel(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces,no-result".equalsIgnoreCase(name))
					request.setNoResult(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation".equalsIgnoreCase(name))
					request.setOutboundTransformation(value);

				else if ("validation-mode".equalsIgnoreCase(name))
					request.setValidationMode(value);

				else if ("http://www.rainingdata.com/TigerLogic/namespaces/tig,validation-version".equalsIgnoreCase(name))
					request.setValidatingVersion(value);

				else if ("xmlspace".equalsIgnoreCase(name))
					request.setXMLSpace(value);

				else if ("xquery-flagger".equalsIgnoreCase(name))
					request.setXQueryFlagger(value);
			}
		}
	}

	// uses the managed connection's session when the request carries none (except logon/logoff)
	private void promoteSecurityContext(Request request) {
		ManagedConnectionImpl managedConnection = ((EISConnection) m_connection).getManagedConnection();
		if ((managedConnection.getSessionID() != null)
				&& ((request.getRequestType() != Request.SESSION_REQUEST) || ((request.getOperationType() != SessionRequest.LOGON_OPERATION)
				&& (request.getOperationType() != SessionRequest.LOGOFF_OPERATION)))) {
			String sessionID = request.getSessionToken();
			// A blank or whitespace-only token counts as missing and is replaced.
			if ((sessionID == null) || (sessionID.trim().length() == 0)) request.setSessionToken(managedConnection.getSessionID());
		}
	}
}
