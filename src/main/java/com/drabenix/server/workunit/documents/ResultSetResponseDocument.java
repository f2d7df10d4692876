package com.drabenix.server.workunit.documents;

import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.diagnostics.Diagnostic;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.MonitorOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The ResultSetResponseDocument class is the container for handling
 * the result set documents returned from the server.
 * 
 * 
 */
public final class ResultSetResponseDocument extends AbstractResponseDocument {
    /**
     * This field hides the inherited output stream. It stays null until the first write or close,
     * and it wraps the stream returned by getOutputStream.
     */
    private MonitorOutputStream m_outputStream;
    private WorkUnit            m_workUnit;

    private static final String META_DATA_IS_XML = "is-xml";
    private static final String META_DATA_CONTENT_TYPE = "content-type";
    private static final String META_DATA_QUERY_OPTIONS = "query-options";
    private static final String META_DATA_STATEMENT_ID = "statement-id";
    private static final String META_DATA_REQUEST_ID = "request-id";

    /**
     * Constructor for the ResultSetResponseDocument class.
     * 
     * @param wu
     *            The work unit whose result set is written.
     */
    public ResultSetResponseDocument(WorkUnit wu) {
        super();
        assert (wu != null);
        this.m_workUnit = wu;
    }

    /**
     * Initialize output stream and parameters when the first write
     * operation is called.
     * 
     * @throws IOException
     */
    private void init() throws IOException {
        if (m_outputStream == null) {
            Map metaData = new HashMap();

            // TRUE unless the non-XML flag is set true.
            metaData.put(META_DATA_IS_XML, (m_workUnit.getResponseDocument()
                    .getMetaData().isNonXML().isSetTrue() == false) ? Boolean.TRUE
                    : Boolean.FALSE);
            metaData.put(META_DATA_CONTENT_TYPE, m_workUnit
                    .getResponseDocument().getMetaData().getType());
            metaData.put(META_DATA_QUERY_OPTIONS, m_workUnit
                    .getFunctionParameters().getQueryOptions());
            metaData.put(META_DATA_STATEMENT_ID, m_workUnit
                    .getFunctionParameters().getStatementID());
            metaData.put(META_DATA_REQUEST_ID, m_workUnit.getId());

            OutputStream stream = getOutputStream();
            MessageOutputStream socketMonitorOutputStream = new MessageOutputStream(
                    stream);
            int function = m_workUnit.getFunction();

            // these work unit functions need header, footer and data format
            if (function == 26 || function == 13
                    || function == 24) {
                // All three flags are set together, and only for the function values tested above.
                socketMonitorOutputStream.setIsHeaderRequired(true);
                socketMonitorOutputStream.setIsFooterRequired(true);
                socketMonitorOutputStream.setIsDataFormatRequired(true);
            }

            if (Diagnostic.isServerIOMonitorFileEnabled()) {
                String filename = Diagnostic.getServerIOMonitorFile();

                m_outputStream = new MonitorOutputStream(filename,
                        socketMonitorOutputStream, true);
            } else {
                m_outputStream = new MonitorOutputStream(null,
                        socketMonitorOutputStream, false);
            }
            // MessageOutputStream is wrapped in both branches, so this cast always holds.
            MessageOutputStream messageOS = (MessageOutputStream) m_outputStream
                    .getOutputStream();

            // add meta-data to this response
            messageOS.setMetaData(metaData);
        }
    }

    /**
     * Writes a single byte to the output stream.
     * 
     * @param b
     *            An int value point to the byte.
     */
    public final synchronized void write(int b) throws IOException {
        // The methods are synchronized so that init runs only once when threads race on the first
        // write.
        if (m_outputStream == null) {
            init();
        }
        m_outputStream.write(b);
    }

    /**
     * Writes an array of bytes to the output stream.
     * 
     * @param data
     *            An array of byte data to write to the stream.
     */
    public final synchronized void write(byte[] data) throws IOException {
        assert data != null : "Error: The 'data' parameter must not be NULL.";
        if (m_outputStream == null) {
            init();
        }
        m_outputStream.write(data);
    }

    /**
     * Writes an array of bytes to the output stream.
     * 
     * @param data
     *            An array of byte data to write to the stream.
     * @param offset
     *            An offset into the byte array 'data'.
     * @param length
     *            The number of bytes to write.
     */
    public final synchronized void write(byte[] data, int offset, int length)
            throws IOException {
        assert data != null : "Error: The 'data' parameter must not be NULL.";
        assert offset >= 0 : "Error: The 'offset' parameter must be greater than or equal to zero (0).";
        assert length >= 0 : "Error: The 'length' parameter must be greater than or equal to zero (0).";
        if (m_outputStream == null) {
            init();
        }
        m_outputStream.write(data, offset, length);
    }

    /**
     * Flush the data in the stream.
     */
    public void flush() throws IOException {
        // This does not call init: before the first write or close there is nothing to flush.
        if (m_outputStream != null) {
            m_outputStream.flush();
        }
    }

    /**
     * Close the underlying stream.
     * 
     * @throws IOException
     */
    public final synchronized void close() throws IOException {
        if (m_outputStream == null) {
            // Closing without any write still builds the stream chain and attaches the meta-data
            // before closing.
            init();
        }
        IO.close(m_outputStream);
        // The work unit is released. A later close skips init, because the stream already exists.
        m_workUnit = null;
    }
}
