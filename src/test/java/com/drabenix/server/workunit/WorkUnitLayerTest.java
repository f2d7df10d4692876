package com.drabenix.server.workunit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.documents.RequestDocumentTest;
import com.drabenix.server.workunit.documents.ResponseDocument;
import com.drabenix.server.workunit.documents.ResponseDocumentTest;
import com.drabenix.server.workunit.documents.SessionResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkUnitLayerTest {

    @TempDir
    Path m_dir;

    @Test
    void mapBuiltWorkUnitSurvivesSerialization() throws Exception {
        WorkUnitTestHarness.reset();
        Map data = WorkUnitTestHarness.createWorkUnitData();
        data.put("data", "<a/>");
        data.put("xa", "xid-1");
        Map variables = new HashMap();
        variables.put("v", new Object[] {"v", "String", "value"});
        data.put("properties", variables);
        WorkUnit wu = WorkUnitTestHarness.createWorkUnit(null, new File(m_dir.toFile(), "out"), data);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(wu);
        }
        WorkUnit copy = (WorkUnit) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("1", copy.getId());
        assertEquals("query", copy.getFunctionName());
        assertEquals("xid-1", copy.getXid());
        Parameters params = copy.getFunctionParameters();
        assertEquals("statement", params.getStatement());
        assertEquals("user", params.getUserName());
        assertEquals("123456780", params.getSessionId().toString());
        assertEquals("value", params.getVariable("v"));
    }

    @Test
    void generatedXidsDiffer() {
        java.util.Set<String> xids = new java.util.HashSet<String>();
        for (int i = 0; i < 1000; i++) {
            xids.add(WorkUnitFactory.create(String.valueOf(i), "start", "0", null, 0).getXid());
        }
        assertEquals(1000, xids.size());
    }

    @Test
    void documentsChainNewestFirst() throws Exception {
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
        assertArrayEquals(new byte[] {0, 1, 9}, read);
        assertTrue(first.passed() && second.passed());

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
        assertArrayEquals(new byte[] {0, 1, 9}, sink.toByteArray());
        assertTrue(inner.passedCompare() && outer.passedCompare());
    }

    @Test
    void sessionExceptionReplyIsRethrownByTheReader() throws Exception {
        ResponseDocument response = new ResponseDocument();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        response.setOutputStream(sink);
        response.writeSessionExceptionResponse("E100", "[E100] - disk full");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sink.toByteArray()));
        TLException e = assertThrows(TLException.class, () -> SessionResponse.readLogonResponse(in));
        assertEquals("E100", e.getCode());
        assertEquals("[E100] - disk full", e.getMessage());
    }
}
