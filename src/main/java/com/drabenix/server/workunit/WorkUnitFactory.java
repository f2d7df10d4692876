/*
 * Builds WorkUnit instances and attaches their I/O. The map-based create takes the request id and
 * function out of the parameter map, and a missing xid is replaced by a new UtilXid string. It
 * then builds the unit and copies the remaining known entries into its Parameters. bind is called
 * afterwards to give the request document its input stream and the response document its output
 * stream.
 */
package com.drabenix.server.workunit;

import com.drabenix.server.workunit.documents.RequestDocument;
import com.drabenix.server.workunit.documents.ResponseDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class WorkUnitFactory
{
    private WorkUnitFactory() { }

    /**
     * A null xid is replaced by a new UtilXid string, so the constructor's xid check passes.
     */
    public static final WorkUnit create(String workUnitId, String function, String requestId, String xid, Integer flags)
    {
        if (xid == null)
        {
            xid = new UtilXid().toString();
        }
        return new WorkUnit(workUnitId, function, requestId, xid, flags);
    }

    /**
     * Changes the caller's map: request-id, function and each scalar parameter are removed, while
     * xa, flags, properties and query-options are only read and stay in it. A value of the wrong
     * type fails with a ClassCastException.
     */
    public static final WorkUnit create(String workUnitId, Map parameters)
    {
        String requestId = (String)parameters.remove(WorkUnitConstants.PARAMETER_REQUESTID);
        String function = (String)parameters.remove(WorkUnitConstants.PARAMETER_FUNCTION);
        String xid = (String) parameters.get(WorkUnitConstants.PARAMETER_XA);
        Integer flags = (Integer) parameters.get(WorkUnitConstants.PARAMETER_FLAGS);

        if(xid == null)
            xid = new UtilXid().toString();

        WorkUnit workUnit = new WorkUnit(workUnitId, function, requestId, xid, flags);
        setParameters(workUnit, parameters);
        return workUnit;
    }

    public static final WorkUnit create(String workUnitId, String function)
    {
        // The work unit id doubles as the request id, and no xid is set.
        return new WorkUnit(workUnitId, function, workUnitId);
    }

    /**
     * A missing input stream becomes an empty one, so the request document always gets a stream;
     * the output stream is required.
     */
    public static final void bind(WorkUnit workUnit, InputStream inStream, OutputStream outStream)
    {
        if (outStream == null)
        {
            throw new IllegalArgumentException("Output stream was not specified.");
        }

        if (inStream == null)
        {
            inStream = new ByteArrayInputStream(new byte[0]);
        }

        RequestDocument requestDoc = workUnit.getRequestDocument();
        requestDoc.setInputStream(inStream);

        ResponseDocument responseDoc = workUnit.getResponseDocument();
        responseDoc.setOutputStream(outStream);
    }

    private static final void setParameters(WorkUnit workUnit, Map parameters)
    {
        Parameters params = workUnit.getFunctionParameters();
        params.setStatement((String)parameters.remove(WorkUnitConstants.PARAMETER_STATEMENT));
        params.setExternalEntryId((String)parameters.remove(WorkUnitConstants.PARAMETER_URI));
        params.setLanguage((String)parameters.remove(WorkUnitConstants.PARAMETER_LANGUAGE));
        params.setUserName((String)parameters.remove(WorkUnitConstants.PARAMETER_USERNAME));
        params.setUserPassword((String)parameters.remove(WorkUnitConstants.PARAMETER_USERPASSWORD));
        params.setUserDatabaseURI((String)parameters.remove(WorkUnitConstants.PARAMETER_USERDBURI));
        params.setTraceLevel((String)parameters.remove(WorkUnitConstants.PARAMETER_TRACE));
        // cci and auto-commit must be Booleans and tx-isolation an Integer; an absent key passes
        // null.
        params.setCCI((Boolean)parameters.remove(WorkUnitConstants.PARAMETER_CCI));
        params.setAutoCommit((Boolean)parameters.remove(WorkUnitConstants.PARAMETER_AUTO_COMMIT));
        params.setTransactionIsolationLevel((Integer)parameters.remove(WorkUnitConstants.PARAMETER_TX_ISOLATION));

        String sessionId = (String)parameters.remove(WorkUnitConstants.PARAMETER_SESSION);
        // Example: " 42 " trims to 42, while "abc" fails to parse and gives 0, the same as a
        // missing value.
        if (sessionId == null)
        {
            // Set the sessionId to zero
            params.setSessionId(0L);
        }
        else
        {
            try
            {
                params.setSessionId(Long.parseLong(sessionId.trim()));
            }
            catch (Exception e)
            {
                params.setSessionId(0L);
            }
        }
        params.setStatementID((String)parameters.remove(WorkUnitConstants.PARAMETER_STATEMENT_ID));

        //
        // Add any runtime parameters (properties)
        //
        Map runTimeParames = (Map)parameters.get(WorkUnitConstants.PARAMETER_VARIABLES);
        if (runTimeParames != null)
        {
            Set entries = runTimeParames.entrySet();
            Iterator iterator = entries.iterator();
            while(iterator.hasNext())
            {
                // The map keys are ignored; each value is an Object array read through the NAME,
                // TYPE and VALUE indexes.
                Map.Entry entry = (Map.Entry)iterator.next();
                Object[] storedValues = (Object[])entry.getValue();
                params.setVariable((String)storedValues[WorkUnitConstants.NAME_ATTRIBUTE], (String)storedValues[WorkUnitConstants.TYPE_ATTRIBUTE], storedValues[WorkUnitConstants.VALUE_ATTRIBUTE]);
            }
        }

        //
        // Add any query options
        //
        Map queryOptions = (Map)parameters.get(WorkUnitConstants.PARAMETER_QUERY_OPTIONS);
        if (queryOptions != null)
        {
            // WorkUnit later reads options such as error-reporting-level from these through
            // getQueryOption.
            params.setQueryOptions(queryOptions);
        }
    }
}
