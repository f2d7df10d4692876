/*
 * Represents one server request: an id, a numeric function code, a request id, an optional
 * transaction id and flags, plus lazily created parameters, request and response documents.
 * Callers register event listeners or associate a marshaller, then report statuses through
 * addStatus. addStatus writes a trace log entry and, when listeners exist, sends an error or
 * status event chosen from the error-reporting-level query option. A log context must be set
 * before any status is added, because tracing asks it for the log event. Only the ids, function,
 * flags, log event name, closed flag and parameters are serialized; documents, listeners, log
 * context and execution unit are not.
 */
package com.drabenix.server.workunit;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.server.workunit.documents.RequestDocument;
import com.drabenix.server.workunit.documents.ResponseDocument;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.common.TranslationFactory;
import com.drabenix.util.event.DefaultEventNotifier;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;
import com.drabenix.util.event.workunit.WorkUnitEvent;
import com.drabenix.util.io.SerializationHelper;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequenceMarshaller;
import com.drabenix.xquery.Namespaces;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class WorkUnit
    implements Serializable, EventNotifier, Externalizable
{
    /**
     * Local name of the query option, in the TIG_URI namespace, that decides which priorities
     * become error events; the three HALT_ values below are the settings getPriorityBasedEvent
     * recognises.
     */
    public static final String ERROR_REPORTING_LEVEL = "error-reporting-level";
    public static final String HALT_ON_FATAL_ONLY = "fatal_only";
    public static final String HALT_ON_ERRORS_ONLY = "errors_only";
    public static final String HALT_ON_WARNINGS = "warnings";
    /**
     * Shared by all instances and filled by traceLog on first use.
     */
    private static LogListener TRACE_LOG;
    /**
     * Main function table: translate returns 0 for a name it does not know, which sends the lookup
     * on to the xa table.
     */
    private static final TranslationFactory translationFactory =
            TranslationFactory.getTranslation(1);
    /**
     * Fallback table, used when the main table returns 0; getFunctionName also falls back to it
     * for codes the main table cannot name.
     */
    private static final TranslationFactory xatranslationFactory =
            TranslationFactory.getTranslation(11);
    static final long serialVersionUID = 6044459550495421882L;
    private static final String LOG_EVENT_NAME = "WorkUnit@";
    private String m_requestID;
    private int m_function;
    private String m_workUnitID;
    private Parameters m_parameters;
    private transient RequestDocument m_requestDocument;
    private transient ResponseDocument m_responseDocument;
    /**
     * Built as "WorkUnit@" plus the id, e.g. "WorkUnit@42" for id "42", and kept across
     * serialization.
     */
    private String m_xmlLogEventName;
    private boolean m_isClosed;
    private transient EventNotifier m_eventNotifier;
    private transient WorkUnitLogContext m_logContext;
    private String m_xid;
    private int m_flags;
    /**
     * Not serialized, so a deserialized unit reports false.
     */
    private boolean hasTrailer = false;
    /**
     * Holds the marshallers pushed by associate; readExternal recreates it empty.
     */
    private ExecutionStack m_executionStack;
    /**
     * Target of cancel, set by associate or setExecutionUnit; not serialized.
     */
    private ExecutionUnit m_executionUnit;

    public String getXid() {
        return m_xid;
    }

    public int getFlags() {
        return m_flags;
    }

    /**
     * Public no-argument constructor needed by Externalizable; all fields stay unset until
     * readExternal fills them.
     */
    public WorkUnit() {}

    /**
     * For units without a transaction id, so flags stay 0. The name is tried in the main table,
     * then the xa table, so only a name known to one of them gets past the validation above.
     */
    WorkUnit(String identifier, String function, String requestId)
    {
        if (!isValidIdentifier(identifier))
        {
            throw new IllegalArgumentException("A valid identifier must be provided.");
        }

        if (!isValidFunction(function))
        {
            throw new IllegalArgumentException("A valid function must be provided.");
        }

        if (!isRequestIdentifier(requestId))
        {
            throw new IllegalArgumentException("A valid request id must be provided.");
        }

        m_workUnitID = identifier;
        m_xmlLogEventName = LOG_EVENT_NAME + m_workUnitID;
        m_function = translationFactory.translate(function);
        if(m_function == 0)
        	m_function = xatranslationFactory.translate(function);
        m_isClosed = false;
        m_requestID = requestId;
        m_xid = null;
        m_flags = 0;
        hasTrailer = false;
        m_executionStack = new ExecutionStack();
    }

    /**
     * Same as the three-argument form but also requires a non-null xid; a null flags value leaves
     * m_flags at 0.
     */
    WorkUnit(String identifier, String function, String requestId, String xid, Integer flags)
    {
        if (!isValidIdentifier(identifier))
        {
            throw new IllegalArgumentException("A valid identifier must be provided.");
        }

        if (!isValidFunction(function))
        {
            throw new IllegalArgumentException("A valid function must be provided.");
        }

        if (!isRequestIdentifier(requestId))
        {
            throw new IllegalArgumentException("A valid request id must be provided.");
        }

        if (xid == null)
        {
            throw new IllegalArgumentException("A valid request xid must be provided.");
        }

        m_workUnitID = identifier;
        m_xmlLogEventName = LOG_EVENT_NAME + m_workUnitID;
        m_function = translationFactory.translate(function);
        if(m_function == 0)
        	m_function = xatranslationFactory.translate(function);
        m_isClosed = false;
        m_requestID = requestId;
        m_xid = xid;
        if (flags != null)
        {
            m_flags = flags;
        }
        hasTrailer = false;
        m_executionStack = new ExecutionStack();
    }

    /**
     * A non-null marshaller is pushed on the execution stack, made the cancel target and added as
     * a listener; null clears the cancel target and pops the stack, so each push needs a matching
     * null call.
     */
    public final void associate(OutputSequenceMarshaller marshaller)
    {
        if (marshaller != null)
        {
            // Push
            getExecutionStack().push(marshaller);
            setExecutionUnit(marshaller);
            addEventListener(marshaller);
        }
        else
        {
            // Pop
            setExecutionUnit(null);
            getExecutionStack().pop();
        }
    }

    /**
     * Defaults to priority 1 (fatal) without the response-document fallback.
     */
    public void addStatus(TLException exception)
    {
        // Calling default
        addStatus(1, exception, false);
    }

    public void addStatus(TLException exception, boolean doLastResponse)
    {
        // Calling default
        addStatus(1, exception, doLastResponse);
    }

    public void addStatus(int logEventPriority, TLException exception)
    {
        addStatus(logEventPriority, exception, false);
    }

    /**
     * Priorities follow traceLog's mapping: 1 fatal, 2 error, 4 warn, 8 info, 16 debug. A log
     * context must be set, because traceLog calls getLogEvent.
     */
    public void addStatus(int logEventPriority, TLException exception, boolean doLastResponse)
    {
        if (!exception.isUserFacing())
        {
            // Wrapping means makeUserFacing below acts on the wrapper, leaving the caller's
            // instance as it was.
            exception = new TLException(exception);
        }

        // Tracing runs before makeUserFacing, so it reads the message through the internal buffer.
        traceLog(logEventPriority, exception);

        // Move the message from the internal buffer, to the external buffer.
        // From this point on, all calls to getMessage will use the external buffer.
        exception.makeUserFacing();

        // With no listener yet and doLastResponse set, a marshaller on the response document is
        // registered, so this status still reaches the response.
        if ((m_eventNotifier == null) && (doLastResponse))
        {
            // Add a new Event Listener
            addEventListener(new OutputSequenceMarshaller(getResponseDocument()));
        }

        if (m_eventNotifier != null)
        {
            // Whether this is an error or a status event depends on the priority and the
            // error-reporting option.
            WorkUnitEvent event = getPriorityBasedEvent(logEventPriority);
            event.setThrowable(exception);
            event.setMessage(exception);

            m_eventNotifier.notifyEventListeners(event);
        }
    }

    public void addStatus(TLRuntimeException runtimeException)
    {
        addStatus(1, runtimeException);
    }

    /**
     * Unlike the TLException form, tracing sees the original runtime exception; a non-user-facing
     * one is wrapped, and only the wrapper is made user-facing and sent.
     */
    public void addStatus(int logEventPriority, TLRuntimeException runtimeException)
    {
        Throwable exception = null;

        traceLog(logEventPriority, runtimeException);

        if (!runtimeException.isUserFacing())
        {
            // Move the message from the internal buffer, to the external buffer.
            // From this point on, all calls to getMessage will use the external buffer.
            TLException wrapped = new TLException(runtimeException);
            wrapped.makeUserFacing();
            exception = wrapped;
        }
        else
        {
            runtimeException.makeUserFacing();
            exception = runtimeException;
        }

        if (m_eventNotifier != null)
        {
            WorkUnitEvent event = getPriorityBasedEvent(logEventPriority);
            event.setThrowable(exception);
            // Both branches yield a TLMessageEnabled (the wrapper or the runtime exception
            // itself), so this cast holds.
            event.setMessage((TLMessageEnabled)exception);

            m_eventNotifier.notifyEventListeners(event);
        }
    }

    /**
     * Plain messages default to priority 8, which traces at INFO and gives a status event under
     * every error-reporting setting.
     */
    public void addStatus(TLMessageEnabled message)
    {
        addStatus(8, message);
    }

    /**
     * Unlike the exception forms, no throwable is attached to the event.
     */
    public void addStatus(int informationType, TLMessageEnabled message)
    {
        traceLog(informationType, message);

        // Move the message from the internal buffer, to the external buffer.
        // From this point on, all calls to getMessage will use the external buffer.
        message.makeUserFacing();
        if (m_eventNotifier != null)
        {
            WorkUnitEvent event = getPriorityBasedEvent(informationType);
            event.setMessage(message);
            m_eventNotifier.notifyEventListeners(event);
        }
    }

    public int getFunction()
    {
        return m_function;
    }

    /**
     * Reverse lookup: null from the main table means the code came from the xa table.
     */
    public String getFunctionName()
    {
        // An xa function's code comes from the xa table, which the main table does not know.
        String name = translationFactory.translate(m_function);
        return (name != null) ? name : xatranslationFactory.translate(m_function);
    }

    /**
     * Created on first access, so it never returns null; getPriorityBasedEvent relies on this when
     * reading query options.
     */
    public Parameters getFunctionParameters()
    {
        if (null == m_parameters)
        {
            m_parameters = new Parameters();
        }
        return m_parameters;
    }

    public String getId()
    {
        return m_workUnitID;
    }

    /**
     * Precondition: setLogContext must have been called first. The context is transient, so a
     * deserialized unit needs it set again.
     */
    public LogEvent getLogEvent(LogEventLevel logLevel, LogListener logListener)
    {
        if (m_logContext == null)
        {
            throw new IllegalStateException("Error: the WorkUnitLogContext must be set to call this method.");
        }

        return m_logContext.getLogEvent(logLevel, logListener);
    }

    public void setLogContext(WorkUnitLogContext logContext)
    {
        m_logContext = logContext;
    }

    /**
     * Created lazily and bound to this unit; WorkUnitFactory.bind later gives it its input stream.
     */
    public RequestDocument getRequestDocument()
    {
        if (m_requestDocument == null)
        {
            m_requestDocument = new RequestDocument(this);
        }
        return m_requestDocument;
    }

    public String getRequestId()
    {
        return m_requestID;
    }

    /**
     * Created lazily; addStatus with doLastResponse also creates it for its fallback marshaller.
     */
    public ResponseDocument getResponseDocument()
    {
        if (m_responseDocument == null)
        {
            m_responseDocument = new ResponseDocument();
        }
        return m_responseDocument;
    }

    /**
     * Based only on the id, consistent with equals.
     */
    public int hashCode()
    {
        return m_workUnitID.hashCode();
    }

    /**
     * Idempotent, because the flag is set before anything else. Each document is closed in its own
     * try, so a failure in the first, or a first document that was never created, does not stop
     * the second from closing.
     */
    public void close()
    {
        if (m_isClosed)
        {
            return;
        }
        m_isClosed = true;

        try
        {
            m_requestDocument.close();
        }
        catch (Exception exception) { }

        try
        {
            m_responseDocument.close();
        }
        catch (Throwable throwable) { }
    }

    private void traceLog(int logEventPriority, TLMessageEnabled message)
    {
        // Priorities not listed below keep INFO.
        LogEventLevel level = LogEventLevel.INFO;
        switch (logEventPriority)
        {
            case 8:
                level = LogEventLevel.INFO;
                break;
            case 1:
                level = LogEventLevel.FATAL;
                break;
            case 2:
                level = LogEventLevel.ERROR;
                break;
            case 4:
                level = LogEventLevel.WARN;
                break;
            case 16:
                level = LogEventLevel.DEBUG;
                break;
        }

        // The trace listener is shared by all work units and fetched lazily once. If fetching
        // fails it stays null, nothing is traced, and it is tried again on the next call.
        if (TRACE_LOG == null)
        {
            try
            {
                TRACE_LOG = LogManager.getInstance().getLogListener("TraceLog");
            }
            catch (Exception ex)
            {
                System.out.println("Unable to fetch Trace Log.");
            }
        }

        // The event is built even while TRACE_LOG is null, but it is only logged once the listener
        // exists and is enabled for it.
        LogEvent logEvent = getLogEvent(level, TRACE_LOG);
        // Throwable messages carrying a TLException are logged as that exception; all others are
        // logged as their message text.
        if (message.isThrowable() && (message.getTLException() != null))
        {
            logEvent.set("exception", message.getTLException());
        }
        else
        {
            logEvent.set("message", message.getMessage());
        }

        if ((TRACE_LOG != null) && TRACE_LOG.isEnabledFor(logEvent))
        {
            TRACE_LOG.log(logEvent);
        }
    }

    public ExecutionStack getExecutionStack()
    {
        return m_executionStack;
    }

    public void setExecutionUnit(ExecutionUnit executionUnit)
    {
        m_executionUnit = executionUnit;
    }

    /**
     * Does nothing until an execution unit has been set.
     */
    public void cancel(CancellationRequest request)
    {
        if (m_executionUnit != null)
        {
            m_executionUnit.cancel(request);
        }
    }

    /**
     * The notifier is created with the first listener; until then addStatus and
     * notifyEventListeners send nothing.
     */
    public void addEventListener(EventListener eventListener)
    {
        if (m_eventNotifier == null)
        {
            m_eventNotifier = new DefaultEventNotifier();
        }

        m_eventNotifier.addEventListener(eventListener);
    }

    /**
     * Precondition: a listener must have been added earlier, otherwise the notifier is null.
     */
    public void removeEventListener(EventListener eventListener)
    {
        assert (m_eventNotifier != null) : "Error: the event notifier was not instantiated.";
        m_eventNotifier.removeEventListener(eventListener);
    }

    public void removeAllEventListeners()
    {
        assert (m_eventNotifier != null) : "Error: the event notifier was not instantiated.";
        m_eventNotifier.removeAllEventListeners();
    }

    public void notifyEventListeners(Event event)
    {
        if (m_eventNotifier != null)
        {
            m_eventNotifier.notifyEventListeners(event);
        }
    }

    /**
     * Equal when the other object is a WorkUnit with the same id; with a null or non-WorkUnit
     * argument the cast or call throws, which is caught and gives false.
     */
    public boolean equals(Object object)
    {
        boolean equals = false;
        try
        {
            WorkUnit other = (WorkUnit)object;
            equals = other.getId().equals(getId());
        }
        catch (Exception exception) { }
        return equals;
    }

    /**
     * Valid when the name maps to a non-zero code in either table; a null or empty name skips the
     * main table but is still passed to the xa table.
     */
    private static boolean isValidFunction(String function)
    {
        boolean valid = (function != null) && (function.length() != 0) && (0 != translationFactory.translate(function));
        if (!valid)
        {
            // handle xa
            valid = 0 != xatranslationFactory.translate(function);
        }
        return valid;
    }

    private static boolean isValidIdentifier(String identifier)
    {
        return ((identifier != null) && (identifier.length() != 0));
    }

    /**
     * Only null is rejected here; an empty request id is accepted, unlike the work unit id.
     */
    private static boolean isRequestIdentifier(String identifier)
    {
        return (identifier != null);
    }

    /**
     * Example: with the option unset the setting is errors_only, so priority 2 gives an error
     * event and priority 4 a status event; under fatal_only priority 2 gives a status event. An
     * unrecognised setting makes every priority a status event.
     */
    private WorkUnitEvent getPriorityBasedEvent(int logEventPriority)
    {
        // The lookup key is this qualified name in QName's string form.
        QName qname = new QName(Namespaces.TIG_URI, new CharString(ERROR_REPORTING_LEVEL));
        String key = qname.toString();
        String errorReporting = getFunctionParameters().getQueryOption(key);
        WorkUnitEvent event = null;

        if (errorReporting == null)
        {
            errorReporting = HALT_ON_ERRORS_ONLY;
        }

        if (errorReporting.equals(HALT_ON_FATAL_ONLY) && (logEventPriority == 1))
        {
            event = WorkUnitEvent.createErrorEvent();
        }
        else if (errorReporting.equals(HALT_ON_ERRORS_ONLY) && ((logEventPriority == 1) || (logEventPriority == 2)))
        {
            event = WorkUnitEvent.createErrorEvent();
        }
        else if (errorReporting.equals(HALT_ON_WARNINGS) && ((logEventPriority == 1) || (logEventPriority == 2) || (logEventPriority == 4)))
        {
            event = WorkUnitEvent.createErrorEvent();
        }
        else
        {
            event = WorkUnitEvent.createStatusEvent();
        }

        return event;
    }

    /**
     * Java serialization uses the same format as the Externalizable methods.
     */
    private void readObject(ObjectInputStream input)
    throws IOException, ClassNotFoundException
    {
        readExternal(input);
    }

    private void writeObject(ObjectOutputStream output)
    throws IOException
    {
        writeExternal(output);
    }

    /**
     * The field order here must match readExternal exactly.
     */
    public void writeExternal(ObjectOutput output)
    throws IOException
    {
        output.writeInt(getFunction());
        SerializationHelper.writeString(getId(), output);
        SerializationHelper.writeString(getRequestId(), output);
        SerializationHelper.writeString(m_xid, output);
        output.writeInt(m_flags);
        SerializationHelper.writeString(m_xmlLogEventName, output);
        output.writeBoolean(m_isClosed);

        // write out the function parameters
        getFunctionParameters().writeExternal(output);
    }

    /**
     * Reads the fields in writeExternal order. Parameters are always replaced by a fresh instance,
     * and the execution stack, which is not written, starts empty.
     */
    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
    {
        m_function = input.readInt();
        m_workUnitID = SerializationHelper.readString(input);
        m_requestID = SerializationHelper.readString(input);
        m_xid = SerializationHelper.readString(input);
        m_flags = input.readInt();
        m_xmlLogEventName = SerializationHelper.readString(input);
        m_isClosed = input.readBoolean();
        m_executionStack = new ExecutionStack();

        //read in function parameters
        m_parameters = new Parameters();
        m_parameters.readExternal(input);
    }

    public void setHasTrailer(boolean hasTrailer)
    {
        this.hasTrailer = hasTrailer;
    }

    public boolean getHasTrailer()
    {
        return this.hasTrailer;
    }
}
