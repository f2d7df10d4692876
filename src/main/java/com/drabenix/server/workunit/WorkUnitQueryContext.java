/*
 * Gives a query run inside a work unit its session objects, query options, variable bindings,
 * logging and the input streams carried by the request document. The request document is split
 * lazily by a demultiplexing stream the first time streams are counted or read. Streams are read
 * forward only, so each one passed over is buffered into m_cache: in memory up to 16 KB, otherwise
 * in a temporary file. close drains whatever the query left unread, then deletes the temporary
 * files and releases the demultiplexer.
 */
package com.drabenix.server.workunit;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.error.system.InfoWarning;
import com.drabenix.error.system.TraceWarning;
import com.drabenix.error.system.UnknownWarning;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.documents.RequestDocument;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.Home;
import com.drabenix.util.io.DemultiplexingInputStream;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AbstractQueryContext;
import com.drabenix.xquery.framework.ExternalVariableFactory;
import com.drabenix.xquery.io.InputSource;
import com.drabenix.xquery.io.InputSourceStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WorkUnitQueryContext extends AbstractQueryContext {
    // Variables
    private final WorkUnit m_workUnit;
    /**
     * Created on first use from the request document and shared by getStream, getInputStream,
     * getStreamCount and hasMoreStreams.
     */
    private DemultiplexingInputStream m_demultiplexingInputStream;
    /**
     * -1 means not yet counted. close sets it to 0 so later calls see no streams.
     */
    private int m_inputStreamCount;
    /**
     * Index of the next stream not yet read from the demultiplexer. Every index below it has an
     * entry in m_cache.
     */
    private int m_currentInputStreamIndex;
    /**
     * Holds one buffered stream per index, so a stream can be returned again after the
     * demultiplexer has moved past it.
     */
    private InputStream[] m_cache;
    // static variables
    private final static int MEMORY_LIMIT = 0x4000; // 16k
    private final static String CACHE_PREFIX = "CACHE_";
    private static final String DEFAULT_FILE_PATH = "./cache";
    /**
     * Directory for spilled stream files, resolved once against the working directory.
     */
    private final static File m_filePath;
    static {
        String filePath = Home.resolvePathName(Home.getWorkingDirectory(), DEFAULT_FILE_PATH);
        m_filePath = new File(filePath);
    }
    /**
     * Maps each temporary file to its raw file stream, so close can close the stream before
     * deleting the file.
     */
    private Map<File, InputStream> m_fileCache;
    // static final
    protected final static QName BASE_URI;
    static {
        BASE_URI = new QName(Namespaces.TIG_URI, new CharString("base-uri"));
    }

    public WorkUnitQueryContext(WorkUnit workUnit) {
        m_workUnit = workUnit;
        m_inputStreamCount = -1;
        m_currentInputStreamIndex = 0;
    }

    /**
     * Returns null when there is no user session or when the name is none of the three recognised
     * keys.
     */
    public Object getExternalObject(String name) {
        Object object = null;
        Session session = RequestStateManager.getUserSession();
        if (session != null) {
            if (name.equals("credentials")) {
                object = session.getCredentials();
            } else if (name.equals("cookie-manager")) {
                object = session.getCookieManager();
            } else if (name.equals("system-mode")) {
                object = session.isInSystemMode() ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        return object;
    }

    /**
     * An explicit base-uri query option wins. Otherwise the session's default database URL is used
     * with a trailing slash, so "db" becomes "db/". The result is null when neither exists.
     */
    public final CharArrayReference getBaseURI() throws TLException{
        CharArrayReference string = getOption(BASE_URI);
        if (string == null) {
            Session session = RequestStateManager.getUserSession();
            ExternalEntryId entryId = session.getDefaultDatabase();
            if (entryId != null) {
                string = new CharString(entryId.toUrl().toString() + '/');
            }
        }

        return string;
    }

    /**
     * Severity 8 becomes an info warning, 16 a trace warning, and any other value an unknown
     * warning. The status is built first but is only added to the work unit if isAccepted lets
     * this severity through.
     */
    public final boolean log(int severity, String message) {
        TLMessageEnabled status = null;
        switch (severity) {
            case 8 :
            {
                status = new InfoWarning();
                ((InfoWarning) status).setArguments(message);
                break;
            }
            case 16 :
            {
                status = new TraceWarning();
                ((TraceWarning) status).setArguments(message);
                break;
            }
            default :
            {
                status = new UnknownWarning();
                ((UnknownWarning) status).setArguments(message);
                break;
            }
        }

        boolean willLog = isAccepted(severity);
        if (willLog) {
            m_workUnit.addStatus(severity, status);
        }

        return willLog;
    }

    public final boolean log(int severity, CharArrayReference message) {
        return log(severity, message.toString());
    }

    /**
     * Narrows the message to TLException or TLRuntimeException so the matching addStatus overload
     * receives it.
     */
    public final boolean log(int severity, TLMessageEnabled message) {
        boolean willLog = isAccepted(severity);
        if (willLog) {
            if (message instanceof TLException) {
                m_workUnit.addStatus(severity, (TLException) message);
            } else if (message instanceof TLRuntimeException) {
                m_workUnit.addStatus(severity, (TLRuntimeException) message);
            } else {
                m_workUnit.addStatus(severity, message);
            }
        }

        return willLog;
    }

    /**
     * Index 2 on a fresh context buffers streams 0 and 1 into m_cache, reads stream 2, and sets
     * the current index to 3. A later call for index 0 rewinds the cached copy instead of reading
     * again. An index at or past the count yields a source wrapping null.
     */
    public final synchronized InputSource getStream(int index) throws IOException {
        InputStream inputStream = null;
        if (m_demultiplexingInputStream == null) {
            m_demultiplexingInputStream = new DemultiplexingInputStream(m_workUnit.getRequestDocument());
            m_inputStreamCount = m_demultiplexingInputStream.getStreamCount();
        }
        if (m_cache == null) {
            m_cache = new InputStream[m_inputStreamCount];
        }
        if (index < m_currentInputStreamIndex) {
            inputStream = m_cache[index];
            if (inputStream != null) {
                try {
                    // A failed rewind is ignored, and the stream is returned at whatever position
                    // it is at.
                    inputStream.reset();
                } catch (IOException exception) {
                }
            }
        } else if (index < m_inputStreamCount) {
            if (m_inputStreamCount > 1) {
                // The demultiplexer can only move forward, so every skipped stream must be
                // buffered now or it would be lost.
                while (m_currentInputStreamIndex < index) {
                    m_cache[m_currentInputStreamIndex] = handleInputStream(m_demultiplexingInputStream);
                    m_currentInputStreamIndex++;
                }
                inputStream = handleInputStream(m_demultiplexingInputStream);
            } else {
                inputStream = handleInputStream(m_demultiplexingInputStream);
            }
            m_cache[index] = inputStream;
            m_currentInputStreamIndex = index + 1;
        }

        return new InputSourceStream(inputStream);
    }

    /**
     * Counting needs the demultiplexer, so the first call creates it. A work unit without a
     * request document reports 0 streams.
     */
    public final synchronized int getStreamCount() throws IOException {
        if (m_inputStreamCount == -1) {
            if (m_demultiplexingInputStream == null) {
                RequestDocument requestDocument = m_workUnit.getRequestDocument();
                if (requestDocument != null) {
                    m_demultiplexingInputStream = new DemultiplexingInputStream(requestDocument);
                }
            }
            if (m_demultiplexingInputStream != null) {
                m_inputStreamCount = m_demultiplexingInputStream.getStreamCount();
            } else {
                m_inputStreamCount = 0;
            }
        }

        return m_inputStreamCount;
    }

    /**
     * Looks up the option by the string form of the qualified name and copies its characters.
     * Returns null when it is not set.
     */
    public final CharArrayReference getOption(QName qname) {
        String stringOption = m_workUnit.getFunctionParameters().getQueryOption(qname.toString());
        CharArrayReference option;
        if (stringOption != null) {
            option = new CharArraySequence(stringOption.toCharArray());
        } else {
            option = null;
        }

        return option;
    }

    /**
     * Converts each function-parameter variable into an ExternalVariable. The map values are cast
     * to Variable without a check.
     */
    public final Iterator<ExternalVariable> getBindings() {
        Map<?, ?> variables = m_workUnit.getFunctionParameters().getVariables();
        List<ExternalVariable> bindings = new ArrayList<ExternalVariable>(variables.size());
        for (Variable variable : (Collection<Variable>) variables.values()) {
            bindings.add(ExternalVariableFactory.create(variable.getName(), variable.getType(), variable.getValue()));
        }

        return bindings.iterator();
    }

    public void setOption(QName qname, CharArrayReference string) {
        m_workUnit.getFunctionParameters().setQueryOption(qname.toString(), string.toString());
    }

    public ExecutionStack getExecutionStack() {
        return m_workUnit.getExecutionStack();
    }

    /**
     * Any failure while counting or reading the position is reported as no more streams. A current
     * index of -1 is treated as nothing left.
     */
    public final boolean hasMoreStreams() {
        try {
            if (getStreamCount() <= 0) {
                return false;
            }

            return m_demultiplexingInputStream.getCurrentStreamIndex() != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * clearStreams runs first because it loops up to m_inputStreamCount. Resetting the current
     * index to -1 afterwards makes a second close skip the draining step.
     */
    public void close() {
        clearStreams();
        m_inputStreamCount = 0;
        m_currentInputStreamIndex = -1;

        if (m_fileCache != null) {
            for (Map.Entry<File, InputStream> entry : m_fileCache.entrySet()) {
                File file = entry.getKey();
                InputStream inputStream = entry.getValue();
                try {
                    inputStream.close();
                } catch (IOException exception) {
                }
                // Deletes the file straight away instead of waiting for the deleteOnExit
                // registered when it was created.
                file.delete();
            }
            m_fileCache.clear();
        }

        if (m_cache != null) {
            m_cache = null;
        }

        if (m_demultiplexingInputStream != null) {
            try {
                m_demultiplexingInputStream.close();
            } catch (Exception exception) {
                // ignore
            } finally {
                m_demultiplexingInputStream = null;
            }
        }
    }

    /**
     * Reads up to 16385 bytes, one past the limit, to find out whether the body fits in memory. A
     * 10,000-byte body becomes a ByteArrayInputStream. A 20,000-byte body has its first chunk
     * written to a temporary file, then the rest is copied after it.
     */
    private InputStream handleInputStream(InputStream inputStream) throws IOException {
        int length = MEMORY_LIMIT + 1;
        byte[] buffer = new byte[length];
        int bytesRead = StreamHelper.copy(buffer, inputStream);

        InputStream newInputStream;
        // if larger than the memory limit, write it directly to the file
        if (bytesRead > MEMORY_LIMIT) {
            File tempFile;
            tempFile = File.createTempFile(CACHE_PREFIX, null, m_filePath);
            // Registers the file for removal at JVM exit in case close is never called.
            tempFile.deleteOnExit();
            if (m_fileCache == null) {
                m_fileCache = new HashMap<File, InputStream>(2);
            }

            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                outputStream.write(buffer);
                StreamHelper.copy(inputStream, outputStream);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException exception) {
                    }
                }
            }

            final FileInputStream fileInputStream = new FileInputStream(tempFile);
            // A repeated getStream rewinds the file itself, so the bytes stay out of memory.
            newInputStream = new BufferedInputStream(fileInputStream) {
                // Moves the file back to its start and discards the buffered bytes by setting pos
                // and count to 0, so the next read starts from the file's first byte.
                public synchronized void reset() throws IOException {
                    fileInputStream.getChannel().position(0);
                    pos = 0;
                    count = 0;
                }
            };
            // The raw stream is recorded rather than the buffered wrapper, and close closes it
            // before deleting the file.
            m_fileCache.put(tempFile, fileInputStream);
        } else {
            newInputStream = new ByteArrayInputStream(buffer, 0, bytesRead);
        }

        return newInputStream;
    }

    /**
     * Determines if information of the specified level will be logged.
     * 
     * @param level
     *            The level of the information.
     * @return <code>true</code> if the information will be logged <code>false</code> otherwise.
     */
    private boolean isAccepted(int level) {
        // Branches are tried in order and the first match wins. With no option set, the
        // errors-only setting applies.
        boolean willLog;
        String value = m_workUnit.getFunctionParameters().getQueryOption(XQueryOptions.ERROR_REPORTING_LEVEL.toString());
        if (value == null) {
            value = XQueryOptions.HALT_ON_ERRORS_ONLY.toString();
        }

        // Under fatal-only reporting, severity 1 is not logged.
        if (value.equals(XQueryOptions.HALT_ON_FATAL_ONLY.toString())
            && (level == 1)) {
            willLog = false;
        } else if (XQueryOptions.HALT_ON_ERRORS_ONLY.equals(value)
            && ((level == 1) || (level == 2))) {
            willLog = false;
        } else if (XQueryOptions.DO_NOT_HALT.equals(value)) {
            willLog = true;
        } else if (XQueryOptions.HALT_ON_WARNINGS.equals(value)
            && ((level == 1)
                || (level == 2) || (level == 4))) {
            willLog = false;
        } else {
            willLog = true;
        }

        return willLog;
    }

    /**
     * Same forward-reading and caching as getStream, but returns the raw stream without rewinding
     * or wrapping it. Only clearStreams uses it.
     */
    private synchronized InputStream getInputStream(int index) throws IOException {
        InputStream inputStream = null;
        if (m_demultiplexingInputStream == null) {
            m_demultiplexingInputStream = new DemultiplexingInputStream(m_workUnit.getRequestDocument());
            m_inputStreamCount = m_demultiplexingInputStream.getStreamCount();
        }
        if (m_cache == null) {
            m_cache = new InputStream[m_inputStreamCount];
        }
        if (index < m_currentInputStreamIndex) {
            inputStream = m_cache[index];
        } else if (index < m_inputStreamCount) {
            while (m_currentInputStreamIndex < index) {
                m_cache[m_currentInputStreamIndex] = handleInputStream(m_demultiplexingInputStream);
                m_currentInputStreamIndex++;
            }
            inputStream = handleInputStream(m_demultiplexingInputStream);
            m_cache[index] = inputStream;
            m_currentInputStreamIndex = index + 1;
        }

        return inputStream;
    }

    /**
     * Making sure the count is known when the work unit has a trailer lets the loop below reach
     * the last stream.
     */
    private void clearStreams() {
        try {
            if (m_workUnit.getHasTrailer()) {
                getStreamCount();
            }
            if (m_currentInputStreamIndex != -1) {
                // Reads each stream, including ones the query never asked for, and drains it to
                // the end so the demultiplexer is fully consumed before it is closed. Any failure
                // stops the loop silently.
                for (int index = 0; index < m_inputStreamCount; index++) {
                    InputStream stream = getInputStream(index);
                    if (stream != null) {
                        StreamHelper.drain(stream);
                        stream.close();
                    }
                }
            }
        } catch (Exception exception) {
            // ignore
        }
    }
}
