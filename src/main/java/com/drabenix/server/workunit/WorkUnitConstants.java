/*
 * Shared string keys and indexes for reading a work unit's request parameters. WorkUnitFactory
 * removes or reads map entries by these keys, and the three attribute indexes locate the name,
 * type and value in each runtime property's Object array. The attribute constants further down are
 * all null.
 */
package com.drabenix.server.workunit;

public interface WorkUnitConstants
{
    // DTD
    public static final String ATTRIBUTE_WORKUNIT_ID     = "workunitid";
    public static final String ATTRIBUTE_NONXML     	= "nonxml";
    public static final String CONTEXT_STRING           = "context";
    public static final String DELIMITER                = ".";

    // PARAMETER TAG NAMES
    public static final String PARAMETER_URI                = "uri";
    /**
     * request-id and function are removed from the caller's map by WorkUnitFactory.create and
     * passed to the WorkUnit constructor.
     */
    public static final String PARAMETER_REQUESTID          = "request-id";
    public static final String PARAMETER_FUNCTION           = "function";
    public static final String PARAMETER_DATA           	= "data";

    // Parameters
    public static final String PARAMETER_TRACE          	= "trace-level";
    public static final String PARAMETER_USERNAME           = "user-name";
    public static final String PARAMETER_USERPASSWORD       = "user-password";
    public static final String PARAMETER_USERDBURI          = "user-dburi";
    public static final String PARAMETER_LANGUAGE          	= "language";
    /**
     * Same key as PARAMETER_PROPERTIES; the factory reads a nested Map whose values are Object
     * arrays indexed by the attribute constants below.
     */
    public static final String PARAMETER_VARIABLES          = "properties";
    public static final String PARAMETER_STATEMENT          = "statement";
    /**
     * Its value is a String parsed as a long session id; a missing or unparsable value gives 0.
     */
    public static final String PARAMETER_SESSION            = "session-id";
    public static final String PARAMETER_QUERY_OPTIONS      = "query-options";
    public static final String PARAMETER_STATEMENT_ID       = "statement-id";
    public static final String PARAMETER_CCI            	= "cci";
    public static final String PARAMETER_AUTO_COMMIT    	= "auto-commit";
    public static final String PARAMETER_AUTO_ROLLBACK  	= "auto-rollback";
    public static final String PARAMETER_TX_ISOLATION   	= "tx-isolation";

    //xa
    public static final String PARAMETER_XA        		= "xa";
    /**
     * flags must map to an Integer and xa to a String; the factory reads both without removing
     * them.
     */
    public static final String PARAMETER_FLAGS        	= "flags";

    //attributes
    public static final String ATTRIBUTE_ENCODING        	= null;

    public static final String ATTRIBUTE_INBOUND_ENCODING  	= null;

    public static final String ATTRIBUTE_TRANSFORMATION  	= null;

    public static final String ATTRIBUTE_VALVERSION      	= null;

    public static final String ATTRIBUTE_SESSION         	= null;

    // Lock and unlock
    public static final String PARAMETER_LOCK       = "lock";
    public static final String PARAMETER_UNLOCK     = "unlock";

    // Variables
    public static final String PARAMETER_PROPERTIES     = "properties";

    // Variable attributes
    public static final int NUMBER_OF_ATTRIBUTES    = 3;
    /**
     * Positions in each property's Object array, which has NUMBER_OF_ATTRIBUTES entries: e.g.
     * {"x", "string", value} gives name "x" and type "string".
     */
    public static final int NAME_ATTRIBUTE          = 0;
    public static final int TYPE_ATTRIBUTE          = 1;
    public static final int VALUE_ATTRIBUTE         = 2;
}
