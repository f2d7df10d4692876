/*
 * Builds WorkUnit objects for tests from an input file or inline data and an output file. The
 * request parameters come from mutable static defaults, with counters that give each work unit and
 * request its own ID. reset puts those statics back between tests.
 */
package com.drabenix.server.workunit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WorkUnitTestHarness {
    /**
     * Public statics are read by createWorkUnitData on each call, so a test can change them before
     * building a work unit.
     */
    public static int workUnitIDCounter = 0;
    public static String workUnitID = "0";
    public static int requestIDCounter = 0;
    public static String requestID = "0";
    public static long sessionID = 123456780;
    public static String function = "query";
    public static String trace = "d";
    public static String entryID = "/TigerLogicDB/collection/documenttype/test.xml";
    public static String user = "admin";
    public static String password = "admin";
    public static String language = "en_US";
    public static String statement = "statement";

    private WorkUnitTestHarness() {
        // cannot create
    }

    /**
     * The input comes from the "data" entry when it is present, otherwise from inputFile. The
     * output file is opened for writing immediately. The first call after reset gives work unit ID
     * "1".
     */
    public static WorkUnit createWorkUnit(File inputFile, File outputFile, Map data, InputStream hook) throws Exception {
        workUnitIDCounter++;
        workUnitID = Integer.toString(workUnitIDCounter);

        // set the input
        String inputData = (String) data.get("data");
        InputStream inputStream;
        if (inputData == null) {
            inputStream = new FileInputStream(inputFile);
        } else {
            inputStream = new ByteArrayInputStream(inputData.getBytes());
        }
        
        // set the output
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        // create the WorkUnit
        WorkUnit workUnit = WorkUnitFactory.create(workUnitID, data);
        // The request document takes the chosen input stream and the response document takes the
        // opened output file.
        workUnit.getRequestDocument().setInputStream(inputStream);
        workUnit.getResponseDocument().setOutputStream(outputStream);

        return workUnit;
    }

    public static WorkUnit createWorkUnit(File inputFile, File outputFile, Map hash) throws Exception {
        return createWorkUnit(inputFile, outputFile, hash, null);
    }

    public static final WorkUnit createWorkUnit(File inputFile, File outputFile) throws Exception {
        return createWorkUnit(inputFile, outputFile, createWorkUnitData(), null);
    }

    /**
     * Post-increment means the first call after reset uses request ID "0" and leaves the counter
     * at 1. Lock and unlock are sent as empty strings.
     */
    public static final Map createWorkUnitData() {
        Map hashtable = new HashMap();

        requestID = Integer.toString(requestIDCounter++);

        hashtable.put("function", new String(function));
        hashtable.put("request-id", requestID);
        hashtable.put("trace-level", new String(trace));
        hashtable.put("session-id", Long.toString(sessionID));
        hashtable.put("uri", new String(entryID));
        hashtable.put("user-name", new String(user));
        hashtable.put("user-password", new String(password));
        hashtable.put("language", new String(language));
        hashtable.put("unlock", "");
        hashtable.put("lock", "");
        hashtable.put("statement", statement);

        return hashtable;
    }

    /**
     * Restores the counters and request defaults so that IDs begin again from their starting
     * values in the next test.
     */
    public static final void reset() {
        requestIDCounter = 0;
        workUnitIDCounter = 0;
        sessionID = 123456780;
        function = "query";
        trace = "d";
        entryID = "/TigerLogicDB/collection/documenttype/test.xml";
        user = "user";
        password = "password";
        language = "en_US";
        statement = "statement";

        requestID = "0";
        workUnitID = "0";
    }
}
