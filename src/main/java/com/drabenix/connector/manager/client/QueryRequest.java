package com.drabenix.connector.manager.client;

import java.io.DataOutputStream;

/**
 * Encapsulates all the information required to be written on the wire
 * for this request.
 */
public class QueryRequest extends WorkUnitRequest {

	/**
	 * Constructs a new query request object.
	 */
	public QueryRequest() { 
		super(STANDARD_QUERY_REQUEST); 
	}
	
	/**
	 * Initializes this object with request specific parameters.
	 */
	protected short addRequestSpecificParameters(DataOutputStream output,
		short paramNumber)	{		
		// Adds no parameters; returning the count unchanged keeps numbering intact for the caller.
		return paramNumber;
	}

}
