/*
 * Tests the work unit layer one behaviour at a time, feeding work units from WorkUnitFactory or
 * WorkUnitTestHarness in-memory byte streams, so no server or network is needed. The behaviours
 * covered are Java serialization of a map-built work unit, request and response document chains,
 * session error replies, document meta data copying and XML output, and the message stream
 * framing. Shared state is limited to the harness reset, the counters of RequestDocumentTest and
 * ResponseDocumentTest, which are reset before use, and the cache directory under the working
 * directory. The private result helper frames a result so the MessageInputStream tests can read it
 * back.
 */
package com.drabenix.server.workunit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.documents.DocumentMetaData;
import com.drabenix.server.workunit.documents.RequestDocumentTest;
import com.drabenix.server.workunit.documents.ResponseDocument;
import com.drabenix.server.workunit.documents.ResponseDocumentTest;
import com.drabenix.server.workunit.documents.ResultDataResponse;
import com.drabenix.server.workunit.documents.ResultMetaDataResponse;
import com.drabenix.server.workunit.documents.ResultSetResponseDocument;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.WarningResponse;
import com.drabenix.server.workunit.documents.io.MessageEventConstants;
import com.drabenix.server.workunit.documents.io.MessageInputStream;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.CharString;
import com.drabenix.util.Home;
import com.drabenix.util.event.Event;
import com.drabenix.util.io.MultiplexingInputStream;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.xml.io.OutputSequenceMarshaller;
import com.drabenix.xml.types.XSBase64Binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkUnitLayerTest {

    /**
     * JUnit injects a new temporary directory for each test; only the serialization test uses it,
     * as the parent of the work unit's "out" file.
     */
    @TempDir
    Path m_dir;

    @Test
    void mapBuiltWorkUnitSurvivesSerialization() throws Exception {
        // The asserted id "1", function "query", statement, user and session id "123456780" come
        // from the harness, because this test adds only data, xa and properties to its map.
        WorkUnitTestHarness.reset();
        Map data = WorkUnitTestHarness.createWorkUnitData();
        data.put("data", "<a/>");
        data.put("xa", "xid-1");
        Map variables = new HashMap();
        // Each variable is a three-element array of name, type name and value, and
        // getVariable("v") is expected to return the third element, "value".
        variables.put("v", new Object[] {"v", "String", "value"});
        data.put("properties", variables);
        WorkUnit wu = WorkUnitTestHarness.createWorkUnit(null, new File(m_dir.toFile(), "out"), data);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(wu);
        }
        // The copy is read back from the bytes alone, so each assertion below checks a field that
        // writeObject really wrote.
        WorkUnit copy = (WorkUnit) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("1", copy.getId());
        assertEquals("query", copy.getFunctionName());
        assertEquals("xid-1", copy.getXid());
        Parameters params = copy.getFunctionParameters();
        assertEquals("statement", params.getStatement());
        assertEquals("user", params.getUserName());
        assertEquals("123456780", params.getSessionId().toString());
        assertEquals("value", params.getVariable("v"));
        // the execution stack is not serialized, but a copy still takes a marshaller
        copy.associate(new OutputSequenceMarshaller(copy.getResponseDocument()));
        // Passing null afterwards is also expected not to throw.
        copy.associate(null);
    }

    @Test
    void parametersTextLeavesThePasswordOut() {
        Parameters params = new Parameters();
        params.setUserName("alice");
        params.setUserPassword("wonder");
        assertTrue(params.toString().contains("alice"));
        // The user name is expected in the text but the password must not be.
        assertFalse(params.toString().contains("wonder"));
    }

    @Test
    void statusIsReportedWithoutATraceLog() {
        // no server runs in this JVM, so there is no trace log
        WorkUnit wu = WorkUnitFactory.create("1", "query");
        // This is a minimal log context: it ignores the listener and builds a bare LogEvent, at
        // INFO or at the level asked for.
        wu.setLogContext(new WorkUnitLogContext() {
            public LogEvent getLogEvent(LogListener logListener) {
                return new LogEvent(LogEventLevel.INFO);
            }

            public LogEvent getLogEvent(LogEventLevel logLevel, LogListener logListener) {
                return new LogEvent(logLevel);
            }
        });
        List<Event> events = new ArrayList<Event>();
        // The listener collects every event the work unit fires, and one status is expected to
        // give exactly one event.
        wu.addEventListener((notifier, event) -> events.add(event));
        wu.addStatus(new TLException("E1"));
        assertEquals(1, events.size());
    }

    @Test
    void generatedXidsDiffer() {
        java.util.Set<String> xids = new java.util.HashSet<String>();
        // The ids run from 0 to 999 and the HashSet drops duplicates, so a size of 1000 means no
        // two generated xids are equal.
        for (int i = 0; i < 1000; i++) {
            xids.add(WorkUnitFactory.create(String.valueOf(i), "start", "0", null, 0).getXid());
        }
        assertEquals(1000, xids.size());
    }

    @Test
    void xidsFromBase64AndCharsKeepTheirText() {
        byte[] id = "gtrid-1".getBytes();
        // Both constructors, one from the raw bytes wrapped as base64 binary and one from
        // characters, are expected to give back the original text from toString.
        assertEquals("gtrid-1", new UtilXid(new XSBase64Binary(id)).toString());
        assertEquals("gtrid-2", new UtilXid(new CharString("gtrid-2")).toString());
    }

    @Test
    void spilledInputStreamIsReadAgain() throws Exception {
        // The context may keep the 20000-byte stream in a file under cache, so the directory is
        // created before any work unit exists.
        new File(Home.resolvePathName(Home.getWorkingDirectory(), "cache")).mkdirs();
        byte[] data = new byte[20000];
        Arrays.fill(data, (byte) 'x');
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The request is the multiplexed form of a single 20000-byte source, so getStream(0) below
        // is expected to yield exactly those bytes.
        request.write(new MultiplexingInputStream(new InputStream[] {new ByteArrayInputStream(data)}).readAllBytes());
        request.write(new byte[] {-1, -1});
        WorkUnit wu = WorkUnitFactory.create("1", "query");
        wu.getRequestDocument().setInputStream(new ByteArrayInputStream(request.toByteArray()));

        WorkUnitQueryContext context = new WorkUnitQueryContext(wu);
        try {
            assertArrayEquals(data, context.getStream(0).getInputStream().readAllBytes());
            // The second read must return the same 20000 bytes, so the stream can be opened again
            // after being read to its end.
            assertArrayEquals(data, context.getStream(0).getInputStream().readAllBytes());
        } finally {
            // Close runs in finally so the context is released even when an assertion fails.
            context.close();
        }
    }

    @Test
    void documentsChainNewestFirst() throws Exception {
        // The counters are reset through a static call before the two documents are created, so
        // passed() reflects only this test.
        RequestDocumentTest.resetCounters();
        WorkUnit wu = WorkUnitFactory.create("1", "query");
        RequestDocumentTest first = new RequestDocumentTest();
        RequestDocumentTest second = new RequestDocumentTest();
        first.setOriginalDataSet(new byte[] {9, 9, 9});
        // the second reads what the first has stamped
        second.setOriginalDataSet(new byte[] {0, 9, 9});
        wu.getRequestDocument().setInputStream(new ByteArrayInputStream(new byte[] {9, 9, 9}));
        wu.getRequestDocument().addRequestDocument(first);
        wu.getRequestDocument().addRequestDocument(second);
        byte[] read = new byte[3];
        wu.getRequestDocument().read(read);
        // Trace: the input 9,9,9 reaches first unchanged, first hands 0,9,9 on to second, and
        // second's change to the middle byte gives 0,1,9.
        assertArrayEquals(new byte[] {0, 1, 9}, read);
        assertTrue(first.passed() && second.passed());

        // The response counters are reset as well before the response chain is built.
        ResponseDocumentTest.resetCounters();
        ResponseDocumentTest inner = new ResponseDocumentTest();
        ResponseDocumentTest outer = new ResponseDocumentTest();
        inner.setResultSet(new byte[] {9, 1});
        outer.setResultSet(new byte[] {9, 9});
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        ResponseDocument response = wu.getResponseDocument();
        response.setOutputStream(sink);
        response.addResponseDocument(inner);
        response.addResponseDocument(outer);
        response.write(new byte[] {9, 9, 9});
        // Trace: outer, added last, is expected to see the written prefix 9,9, inner then sees
        // 9,1, and the sink receives 0,1,9.
        assertArrayEquals(new byte[] {0, 1, 9}, sink.toByteArray());
        assertTrue(inner.passedCompare() && outer.passedCompare());
    }

    @Test
    void sessionExceptionReplyIsRethrownByTheReader() throws Exception {
        ResponseDocument response = new ResponseDocument();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        response.setOutputStream(sink);
        // The reply is written through the response document's own writer, so this test checks
        // that the writer and SessionResponse agree on the format.
        response.writeSessionExceptionResponse("E100", "[E100] - disk full");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sink.toByteArray()));
        // readLogonResponse is expected to throw rather than return, with the code and the full
        // message carried through unchanged.
        TLException e = assertThrows(TLException.class, () -> SessionResponse.readLogonResponse(in));
        assertEquals("E100", e.getCode());
        assertEquals("[E100] - disk full", e.getMessage());
    }

    @Test
    void copiedMetaDataKeepsItsOwnFlags() {
        DocumentMetaData original = new DocumentMetaData();
        original.setValid(true);
        DocumentMetaData copy = new DocumentMetaData();
        copy.setMetaData(original);
        // The original is changed only after the copy was taken; the copy staying valid shows
        // setMetaData copied the flag instead of sharing it.
        original.setValid(false);
        assertTrue(copy.isValid().isSetTrue());
        // Copying a valid original also sets the copy's data type to DT_VALID.
        assertEquals(DocumentMetaData.DT_VALID, copy.getDataType());
    }

    @Test
    void metaDataXmlEscapesValues() throws Exception {
        DocumentMetaData metaData = new DocumentMetaData();
        metaData.addUserMetaData("note", "a \"b\" <c> & d");
        // Inside the attribute value, quote, less-than, greater-than and ampersand are each
        // replaced by their XML entity.
        assertEquals("<xheaders name=\"doc\"><xheader name=\"note\" value=\"a &quot;b&quot; &lt;c&gt; &amp; d\"/></xheaders>",
                metaData.toXML("doc"));
    }

    @Test
    void eventDescriptionsDiffer() {
        // The set drops duplicates, so a size of 5 proves all five descriptions are distinct.
        assertEquals(5, new HashSet<String>(Arrays.asList(MessageEventConstants.HEADER_EVENT_DESC,
                MessageEventConstants.INFORMATION_EVENT_DESC, MessageEventConstants.ERROR_EVENT_DESC,
                MessageEventConstants.FOOTER_EVENT_DESC, MessageEventConstants.META_DATA_EVENT_DESC)).size());
    }

    @Test
    void resultDocumentFlushesBeforeAnyWrite() throws Exception {
        ResultSetResponseDocument document = new ResultSetResponseDocument(WorkUnitFactory.create("1", "query"));
        document.setOutputStream(new ByteArrayOutputStream());
        // There is no assertion here; the test passes when flush on a fresh document, before any
        // write, throws nothing.
        document.flush();
    }

    @Test
    void plainMessageOutputPassesTheBytesThrough() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        MessageOutputStream out = new MessageOutputStream(sink);
        out.write("abc".getBytes());
        out.close();
        // The sink is read only after close, and it must hold exactly the written bytes, with no
        // framing added.
        assertEquals("abc", sink.toString());
    }

    @Test
    void emptyWarningResponseIsReadToItsEnd() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A warning with no entries is written, followed by a marker byte of 7.
        WarningResponse.prepareAndSendByteBuffer(out, new String[0], new String[0]);
        out.writeByte(7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // An empty warning reads as null, and the reader must consume exactly the warning, so the
        // next byte read is the 7.
        assertNull(WarningResponse.readWarningResponse(in, false));
        assertEquals(7, in.read());
    }

    @Test
    void heldBackLastByteIsReadIntoAnArray() throws Exception {
        MessageInputStream in = new MessageInputStream(new ByteArrayInputStream(result(new byte[] {1, 2})));
        assertEquals(1, in.read());
        // After the first byte is read, the second is still reported as available.
        assertTrue(in.isByteAvailable());
        byte[] read = new byte[8];
        // The array read returns only the one remaining byte, 2, although the array has room for
        // 8.
        assertEquals(1, in.read(read));
        assertEquals(2, read[0]);
    }

    @Test
    void closeBeforeAnyReadDrainsTheWholeResult() throws Exception {
        byte[] result = result(new byte[2000]);
        // The 2000-byte result is followed by one extra byte of 7, which lies outside the result.
        byte[] followed = Arrays.copyOf(result, result.length + 1);
        followed[result.length] = 7;
        ByteArrayInputStream source = new ByteArrayInputStream(followed);
        new MessageInputStream(source).close();
        // Closing before any read must drain the whole framed result but not go past it, so the
        // next byte on the source is the 7.
        assertEquals(7, source.read());
    }

    /**
     * A result in its stream framing: meta data, data header, the data as one segment, the end
     * marker and the footer.
     */
    private static byte[] result(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Map metaData = new HashMap();
        // The meta data marks the result as XML and gives an empty statement id.
        metaData.put("is-xml", Boolean.TRUE);
        metaData.put("statement-id", "");
        ResultMetaDataResponse.prepareAndSendByteBuffer(out, metaData);
        ResultDataResponse.prepareAndSendByteBufferForResultHeader(out);
        // The segment length is written as a 4-byte big-endian int ahead of the bytes, and the -1
        // length written below ends the data.
        out.writeInt(data.length);
        out.write(data);
        out.writeInt(-1);
        ResultDataResponse.prepareAndSendByteBufferForResultFooter(out);
        return bytes.toByteArray();
    }
}
