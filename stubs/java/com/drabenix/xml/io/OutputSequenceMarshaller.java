/*
 * Stand-in for the maker's XML library (com.drabenix.xml), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;
import com.drabenix.util.event.workunit.WorkUnitEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the status and error messages of a running work unit to its output stream: each
 * message's text in UTF-8, followed by a line feed. Once cancelled, or once a write has failed,
 * it writes nothing more.
 */
public class OutputSequenceMarshaller implements ExecutionUnit, EventListener {

    private final OutputStream m_outputStream;
    private boolean m_stopped;

    public OutputSequenceMarshaller(OutputStream outputStream) {
        m_outputStream = outputStream;
        m_stopped = false;
    }

    /**
     * Writes the text of a work-unit event's message; other events and events without a message
     * are ignored. A failed write stops the marshaller; the stream's own writer sees the failure.
     */
    public synchronized void notifyChangeEvent(EventNotifier notifier, Event event) {
        if (m_stopped || !(event instanceof WorkUnitEvent)) {
            return;
        }
        TLMessageEnabled message = ((WorkUnitEvent) event).getMessage();
        String text = (message == null) ? null : message.getMessage();
        if (text == null) {
            return;
        }
        try {
            m_outputStream.write((text + '\n').getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            m_stopped = true;
        }
    }

    /**
     * Stops further writing and runs the request; an IOException from it is rethrown unchecked.
     */
    public void cancel(CancellationRequest request) {
        synchronized (this) {
            m_stopped = true;
        }
        if (request != null) {
            try {
                request.doCancelRequest();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
