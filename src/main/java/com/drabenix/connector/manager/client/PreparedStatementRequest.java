package com.drabenix.connector.manager.client;

import com.drabenix.error.TLException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Work unit request of type 2 whose only extra parameter is an optional statement ID.
 */
public class PreparedStatementRequest extends WorkUnitRequest {
	
	/** Statement ID (may not be necessary here) */
	private String m_statementId;
	
	/**
	 * Constructs a new prepared statement request object.
	 */
	public PreparedStatementRequest() { 
		super(PREPARED_STATEMENT_REQUEST); 
	}

	/**
	 * Sets the statement ID. 
	 */
	public void setStatementId (String statementId) {
		m_statementId = statementId;
	}
	
	/**
	 * Initializes this object with request specific parameters.
	 */
	protected short addRequestSpecificParameters(DataOutputStream output, short paramNumber)
		throws IOException, TLException
	{
		// With no statement ID nothing is written and the count comes back unchanged. Otherwise
		// numbering continues, e.g. 3 in gives 4 out.
		if (m_statementId != null) {
			paramNumber++;
			writeWorkUnitStringParameter(output, paramNumber, "statement-id",
				"String", m_statementId);	
		}
		return paramNumber;
	}		
	
	

}
