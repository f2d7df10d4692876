/*
 * Builds the request and response records used with interactions. The CCI mapped-record call
 * yields a RequestRecord, indexed records are refused, and typed helpers build logon, logoff,
 * query and transaction requests. The query and transaction helpers set the session id on the
 * record after creating it, and the three-argument logon helper adds a default database the same
 * way.
 */
package com.drabenix.connector.jca.cci;

import java.io.InputStream;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

public final class EISRecordFactory implements RecordFactory {

    public final MappedRecord createMappedRecord(String name) throws ResourceException {

        // The record name becomes the id, and the description starts empty.
        return new RequestRecord(name, "");
    }

    public final IndexedRecord createIndexedRecord(String name) throws ResourceException {

        throw new NotSupportedException("Indexed Record is not a supported feature.");
    }

    public final RequestRecord createRequestRecord(String id,
        String description) {

        return new RequestRecord(id, description);
    }

    public final ResponseRecord createResponseRecord(String id) {

        return new ResponseRecord(id);
    }

    public final RequestRecord.Logon createLogonRequestRecord(String userName,
        String password) {

        return new RequestRecord.Logon(userName, password);
    }

    public final RequestRecord.Logon createLogonRequestRecord(String userName,
        String password, String defaultDatabase) {

      RequestRecord.Logon record = new RequestRecord.Logon(userName, password);
      record.setDefaultDatabase(defaultDatabase);
      return record;
    }

    public final RequestRecord.Logoff createLogoffRequestRecord(String
        sessionID) {

      return new RequestRecord.Logoff(sessionID);
    }

  public final RequestRecord.Query createQueryRequestRecord(String statement,
      final InputStream inputStream, String sessionID) {
    // A single stream is wrapped in a one-element array so both stream overloads reach the same
    // Query constructor. A null stream still gives an array of length one holding null.
    InputStream[] inStreams = new InputStream[] {inputStream};
    RequestRecord.Query record = new RequestRecord.Query(
        statement, inStreams);
    record.setSessionID(sessionID);
    return record;
  }

  public final RequestRecord.Query createQueryRequestRecord(String statement,
      final InputStream[] inputStream, String sessionID) {
    RequestRecord.Query record = new RequestRecord.Query(statement, inputStream);
    record.setSessionID(sessionID);
    return record;
  }

  public final RequestRecord.Query createQueryRequestRecord(final String statement,
      final String sessionID) {
    // This form passes no input streams at all, using the statement-only Query constructor.
    RequestRecord.Query record = new RequestRecord.Query(statement);
    record.setSessionID(sessionID);
    return record;
  }

  /**
   * Transaction record
   *
   * @param sessionId string
   * @param lockURI string
   * @return Transaction
   */
  public final RequestRecord.Transaction
      createTransactionRequestRecord(
          final String sessionId, final String lockURI) {
    // The record is built empty, and the session id and lock URI are set afterward, in that order.
    RequestRecord.Transaction record =
        new RequestRecord.Transaction();
    record.setSessionID(sessionId);
    record.setLockURI(lockURI);
    return record;
  }
}
