/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.event.workunit;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.event.EventObject;

/**
 * An error or status report of a work unit, carrying its message and, for exceptions, the
 * throwable.
 */
public class WorkUnitEvent extends EventObject {

    public static final int ERROR_EVENT = 1;
    public static final int STATUS_EVENT = 2;

    private Throwable m_throwable;
    private TLMessageEnabled m_message;

    private WorkUnitEvent(int code, String description) {
        super(code, description);
    }

    public static WorkUnitEvent createErrorEvent() {
        return new WorkUnitEvent(ERROR_EVENT, "error");
    }

    public static WorkUnitEvent createStatusEvent() {
        return new WorkUnitEvent(STATUS_EVENT, "status");
    }

    public void setThrowable(Throwable throwable) {
        m_throwable = throwable;
    }

    public void setMessage(TLMessageEnabled message) {
        m_message = message;
    }

    public TLMessageEnabled getMessage() {
        return m_message;
    }
}
