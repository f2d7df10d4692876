/*
 * Stand-in for the host server's work-unit execution (com.drabenix.server), which no registry
 * serves: what the host does with each work unit the connection manager hands it.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.query.XQueryRunner;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.WorkUnitLogContext;
import com.drabenix.server.workunit.WorkUnitQueryContext;
import com.drabenix.server.workunit.documents.ResponseDocument;
import com.drabenix.server.workunit.documents.ResultSetResponseDocument;
import com.drabenix.util.common.TranslationFactory;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;

import java.io.IOException;

/**
 * Runs one work unit and writes its one reply into the unit's response document; the caller
 * closes the unit, which sends the reply. Every function but logon and query needs the active
 * session named by the request; queries without a session run anonymously.
 */
public final class WorkUnitExecutor {

    private static final TranslationFactory FUNCTIONS = TranslationFactory.getTranslation(1);
    private static final TranslationFactory XA_FUNCTIONS = TranslationFactory.getTranslation(11);

    private WorkUnitExecutor() {
    }

    public static void execute(HostServerFacade facade, WorkUnit wu) throws TLException {
        wu.setLogContext(new LogContext(wu.getId()));
        try {
            try {
                dispatch(facade, wu);
            }
            finally {
                RequestStateManager.setUserSession(null);
            }
        }
        catch (IOException e) {
            // the reply could not be written: the connection is gone
            throw new TLException(e);
        }
    }

    private static void dispatch(HostServerFacade facade, WorkUnit wu) throws IOException, TLException {
        Parameters parameters = wu.getFunctionParameters();
        ResponseDocument response = wu.getResponseDocument();
        // XA units carry their code from the xa table, which getFunctionName does not read
        String function = (wu.getXid() != null) ? null : FUNCTIONS.translate(wu.getFunction());
        if ("query".equals(function) || "prepared-query".equals(function) || "callable-query".equals(function)) {
            runQuery(wu);
            return;
        }
        try {
            if ("logon".equals(function)) {
                Session session = facade.logon(parameters.getUserName(), parameters.getUserPassword(),
                        parameters.getUserDatabaseURI());
                response.writeLogonResponse(session.getSessionId());
                return;
            }
            Session session = requireSession(parameters);
            if (wu.getXid() != null) {
                if (XA_FUNCTIONS.translate(wu.getFunction()) == null) {
                    throw unsupported(wu);
                }
                response.writeXAResponse();
            }
            else if ("logoff".equals(function)) {
                session.flagForTermination();
                session.release();
                response.writeLogoffResponse();
            }
            else if ("begin".equals(function)) {
                response.writeBeginResponse();
            }
            else if ("commit".equals(function)) {
                response.writeCommitResponse();
            }
            else if ("rollback".equals(function)) {
                response.writeRollbackResponse();
            }
            else if ("tx-params".equals(function)) {
                response.writeTxnParamsResponse();
            }
            else {
                throw unsupported(wu);
            }
        }
        catch (TLException e) {
            fail(wu, e);
        }
    }

    /**
     * Evaluates the query in full, then writes its result through a ResultSetResponseDocument; a
     * failure before that goes back as the exception reply instead.
     */
    private static void runQuery(WorkUnit wu) throws IOException {
        WorkUnitQueryContext context = new WorkUnitQueryContext(wu);
        XQueryRunner.Result result;
        try {
            Parameters parameters = wu.getFunctionParameters();
            if (getSessionId(parameters) != 0) {
                RequestStateManager.setUserSession(requireSession(parameters));
            }
            result = XQueryRunner.run(context, parameters.getStatement(), parameters.getStatementID());
        }
        catch (TLException e) {
            fail(wu, e);
            return;
        }
        catch (RuntimeException e) {
            fail(wu, new TLException(e));
            return;
        }
        finally {
            // the request's data is read through before the result goes out
            context.close();
        }
        ResponseDocument response = wu.getResponseDocument();
        if (!result.isXml()) {
            response.getMetaData().setNonXML(true);
            response.getMetaData().setType("text/plain");
        }
        response.addResponseDocument(new ResultSetResponseDocument(wu));
        response.write(result.getBytes());
    }

    private static Session requireSession(Parameters parameters) throws TLException {
        long id = getSessionId(parameters);
        Session session = (id == 0) ? null : ActiveSessionList.acquireSession(parameters.getSessionId(), false);
        if (session == null) {
            UnknownSessionException e = new UnknownSessionException();
            e.setArguments(Long.toString(id));
            throw e;
        }
        return session;
    }

    /**
     * The request's session id, 0 when it names none.
     */
    private static long getSessionId(Parameters parameters) {
        try {
            SessionId id = parameters.getSessionId();
            return id.longValue();
        }
        catch (TLException e) {
            return 0;
        }
    }

    private static TLException unsupported(WorkUnit wu) {
        UnsupportedFunctionException e = new UnsupportedFunctionException();
        e.setArguments(Integer.toString(wu.getFunction()));
        return e;
    }

    /**
     * Sends the exception reply, then traces the failure.
     */
    private static void fail(WorkUnit wu, TLException e) {
        wu.getResponseDocument().writeSessionExceptionResponse(e.getCode(), e.getMessage());
        wu.addStatus(2, e);
    }

    /**
     * Log events of one work unit: they name the unit.
     */
    private static final class LogContext implements WorkUnitLogContext {

        private final String m_workUnitId;

        LogContext(String workUnitId) {
            m_workUnitId = workUnitId;
        }

        public LogEvent getLogEvent(LogListener logListener) {
            return getLogEvent(LogEventLevel.INFO, logListener);
        }

        public LogEvent getLogEvent(LogEventLevel logLevel, LogListener logListener) {
            LogEvent event = new LogEvent(logLevel).newFor(logListener);
            event.set("work-unit", m_workUnitId);
            return event;
        }
    }

    @SuppressWarnings("serial")
    private static final class UnknownSessionException extends TLException {

        UnknownSessionException() {
            super("sys-UnknownSession", "The session {0} is not active.");
        }
    }

    @SuppressWarnings("serial")
    private static final class UnsupportedFunctionException extends TLException {

        UnsupportedFunctionException() {
            super("sys-UnsupportedFunction", "The work-unit function {0} is not supported by this server.");
        }
    }
}
