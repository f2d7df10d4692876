package com.drabenix.connector.manager.client;

import com.drabenix.error.TLException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encapsulates all the information required to be written on the wire
 * for this request.
 * 
 */
public class StoredProcedureRequest extends WorkUnitRequest {
	
	/** Stored procedure statement ID  */
	private String m_statementId;
	
	/**
	 * Constructs a new stored procedure request object.
	 */
	public StoredProcedureRequest() { 
		// Request type 3 on the wire.
		super(STORED_PROCEDURE_REQUEST); 
	}
	
	/**
	 * Sets the statement ID. 
	 */
	public void setStatementId (String statementId) {
		m_statementId = statementId;
	}

	/**
	 * Initializes this object with request specific parameters.
	 * Add statement id parameter.
	 */
	protected short addRequestSpecificParameters(DataOutputStream output,
		short paramNumber) throws IOException, TLException {
			
		// The statement ID is sent only when set, continuing the caller's numbering. Parameter
		// number 2 in gives 3 out; with no ID, 2 comes back.
		if (m_statementId != null) {	
			paramNumber++;
			writeWorkUnitStringParameter(output, paramNumber, "statement-id",
				"String", m_statementId);
		}
		
		return paramNumber;
	}
	
	
}
