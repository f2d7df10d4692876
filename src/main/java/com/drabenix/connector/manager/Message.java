/*
 * Decodes one binary request read from a client connection into a message, and also carries
 * outbound messages that may have trailer data attached. The socket constructor first reads the
 * header through readHeader, which checks the protocol prefix and version and reads the session
 * token and client port id. mapRequestTypeToMessageOperationType then sets the operation, and the
 * body is decoded into a work unit, a Properties object, an authentication object or nothing,
 * depending on the request type. Trailer data is held as embedded bytes, a file path or a stream:
 * setSourceInputStream and setSourceInputFile choose the form, and getTrailer hands it out once.
 * Static counters shared by all instances build the message and work-unit ids under locks.
 */
package com.drabenix.connector.manager;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.system.FileNotExistException;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.WorkUnitFactory;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public final class Message
{

    /**
     * Mode values kept in m_mode. The socket constructor always sets MODE_BOUND, which stops
     * setSourceInputStream from embedding data and makes getRemoteTrailer return the stored
     * stream.
     */
    public static final short MODE_SYNCHRONOUS = 0;

    public static final short MODE_ASYNCHRONOUS = 1;

    public static final short MODE_BOUND = 2;

    /**
     * Operation codes kept in m_operation. Request types 0 to 3 map to OPERATION_REQUEST and type
     * 4 to OPERATION_ABORT. Type 5 maps to ESTABLISH, HANDSHAKE or AUTHENTICATE according to its
     * sub-operation byte.
     */
    public static final short OPERATION_REQUEST = 0;

    public static final short OPERATION_RESPONSE = 1;

    public static final short OPERATION_TRAILER = 2;

    public static final short OPERATION_AUTHENTICATE = 3;

    public static final short OPERATION_ESTABLISH_FAILED = 94;

    public static final short OPERATION_ABORT = 95;

    public static final short OPERATION_ESTABLISH = 96;

    public static final short OPERATION_CLIENT_SHUTDOWN = 97;

    public static final short OPERATION_SERVER_SHUTDOWN = 98;

    public static final short OPERATION_HANDSHAKE = 99;

    /**
     * Trailer descriptor values. hasTrailer tests only against TRAILER_NONE, so any other short,
     * including one read from the wire, counts as having a trailer.
     */
    public static final short TRAILER_NONE = -1;

    /**
     * The trailer is a stream kept in dataInputStream and handed out through getRemoteTrailer.
     */
    public static final short TRAILER_REMOTE = 0;

    /**
     * The trailer is a file whose absolute path is in m_trailerFilePath; getTrailer opens it when
     * asked.
     */
    public static final short TRAILER_FILE = 1;

    /**
     * The trailer bytes are embedded in m_trailerData.
     */
    public static final short TRAILER_CONCRETE = 2;

    /**
     * 16 * 1024 = 16384 bytes. setMaxConcreteDataLength falls back to this when given zero or a
     * negative value.
     */
    public static final int DEFAULT_MAX_CONCRETE_DATA_LENGTH = 16 * 1024;

    /**
     * Mutable and static, so a change through setMaxConcreteDataLength affects every message in
     * the process. Both setSource methods read it when deciding whether to embed data.
     */
    public static int MAX_CONCRETE_DATA_LENGTH = DEFAULT_MAX_CONCRETE_DATA_LENGTH;

    /**
     * Read chunk size used when copying a stream into memory. Because of it the copy can overshoot
     * MAX_CONCRETE_DATA_LENGTH by up to 1023 bytes.
     */
    private static final int STREAM_COPY_BUFFER_SIZE = 1024;

    private OutputStream m_boundOutputStream;

    /**
     * Asked for remote trailer streams in getRemoteTrailer. Only the second constructor sets it,
     * so it stays null for messages built from a socket.
     */
    private StreamDataManager m_streamDataManager;

    /**
     * For socket messages this is the createId counter, then '@', then the source peer address in
     * its string form.
     */
    private String m_id;

    private short m_mode;

    private short m_operation;

    private PeerAddress m_targetPeerAddress;

    private PeerAddress m_sourcePeerAddress;

    /**
     * Holds a WorkUnit for request types 0 to 3, and a Properties, an AuthenticationObject or null
     * for type 5. It is null for a NOP.
     */
    private Object m_messageObject;

    /**
     * One of the TRAILER_ values. For work-unit requests it is read as a raw short from the wire,
     * and getTrailer sets it back to TRAILER_NONE after use.
     */
    protected short m_trailerSourceDescriptor;

    protected String m_trailerFilePath;

    protected byte[] m_trailerData;

    private transient boolean m_isPending;

    /**
     * Set only when setSourceInputStream embeds bytes, and cleared by resetTrailer.
     * setSourceInputFile does not set it.
     */
    private transient int m_embeddedDataSize;

    private InputStream responseInputStream;

    /**
     * Stream behind a TRAILER_REMOTE trailer. getRemoteTrailer returns it directly in bound mode
     * or for the local peer.
     */
    private InputStream dataInputStream;

    /**
     * Bytes already read from a stream that turned out too large to embed, so they are not lost
     * from the trailer. getTrailer puts it in front of the embedded bytes when the target is the
     * local peer.
     */
    private byte[] dataHeader;

    private String m_protocolPrefix;

    private short m_protocolMajorVersion;

    private short m_protocolMinorVersion;

    private String m_sessionToken;

    private int m_clientPortId;

    /**
     * Shared by all instances and guarded by createId's class-level synchronization. The first id
     * handed out is "1".
     */
    private static int m_messageIdCounter = 0;

    /**
     * Shared sequence for work-unit ids. It is incremented only inside a synchronized block on
     * Message.class.
     */
    private static long m_workunitID = 0L;

    private Connection m_socketConnection;

    /**
     * Reads one complete request from the connection. The order of steps is: header, NOP exit,
     * work-unit id, session token registration, peer addresses and id, body decoding, end marker,
     * then stream release. Every step reads from the same DataInputStream in wire order, so the
     * steps cannot be reordered.
     */
    public Message(Connection socketConnection) throws IOException, TLException
    {
        byte requestType;
        try
        {
            this.m_socketConnection = socketConnection;
            Socket socket = socketConnection.getSocket();
            DataInputStream dataInStream = null;

            // When DEBUG logging is on, reads go through a BinaryFormatDebugInputStream wrapper.
            // At the end the wrapper is closed instead of the stream being released through the
            // connection.
            if (ConnectionManagerUtil.isLoggingEnabled(LogEvent.DEBUG))
                dataInStream = new DataInputStream(
                        new BinaryFormatDebugInputStream(
                                socketConnection.getInputStream()));
            else
                dataInStream = new DataInputStream(socketConnection
                        .getInputStream());

            m_messageObject = null;
            // Defaults before decoding. A work-unit request can later replace the trailer
            // descriptor with the value read from the wire.
            m_trailerSourceDescriptor = TRAILER_NONE;
            m_mode = MODE_BOUND;

            String workunitIDTmp = (new UnsyncStringBuffer(socket
                    .getLocalAddress().getHostAddress())).append(':').append(
                    socket.getLocalPort()).toString();

            // readHeader fills the protocol fields, the session token and the client port id, and
            // sets m_operation for every type except 6.
            requestType = readHeader(dataInStream);

            // Type 6 is a NOP request: one more byte is read and discarded, and the type itself
            // becomes the operation that isNOPOperation checks for. The method returns before the
            // id, addresses, session registration and end marker, so those fields stay null.
            if (requestType == 6)
            {
                dataInStream.readByte();
                m_operation = requestType;
                return;
            }
            else
            {
                if (ConnectionManagerUtil.isLoggingEnabled(LogEvent.INFO))
                    logInfo((new UnsyncStringBuffer("Protocol= "))
                            .append(m_protocolPrefix).append(":").append(
                                    m_protocolMajorVersion).append(".").append(
                                    m_protocolMinorVersion).toString());
            }

            // The lock is needed because m_workunitID is static and connections may be read on
            // several threads. The pre-increment makes the first work unit's suffix ".1".
            synchronized (Message.class)
            {
                workunitIDTmp = (new UnsyncStringBuffer(
                        workunitIDTmp)).append('@').append(
                        System.currentTimeMillis()).append(".").append(
                        ++Message.m_workunitID).toString();
            }

            // The token is registered before the body is decoded, because a logoff body (session
            // operation 1) unregisters this same token while it is being decoded.
            socketConnection.registerSessionToken(m_sessionToken);

            // Target is this side: local host, local port, client port id. Source is the client's
            // host with the two port fields swapped.
            m_targetPeerAddress = new PeerAddress(socket.getLocalAddress()
                    .getHostAddress(), Integer.toString(socket.getLocalPort()),
                    Integer.toString(m_clientPortId));
            m_sourcePeerAddress = new PeerAddress(socket.getInetAddress()
                    .getHostAddress(), Integer.toString(m_clientPortId),
                    Integer.toString(socket.getLocalPort()));
            m_id = (new UnsyncStringBuffer(Message.createId())).append('@')
                    .append(this.m_sourcePeerAddress).toString();

            // Types 1 to 3 share one decoder and differ only in the work-unit type string. Type 4
            // is rejected here, although the header mapping turns it into OPERATION_ABORT first.
            switch (requestType)
            {
                case 0:
                {
                    m_messageObject = createWorkUnitFromSessionRequestBuffer(dataInStream,
                            workunitIDTmp, m_socketConnection);
                    break;
                }

                case 1:
                {
                    m_messageObject = createWorkUnitFromWorkUnitRequestBuffer(dataInStream,
                            workunitIDTmp, "query");
                    break;
                }

                case 2:
                {
                    m_messageObject = createWorkUnitFromWorkUnitRequestBuffer(dataInStream,
                            workunitIDTmp, "prepared-query");
                    break;
                }

                case 3:
                {
                    m_messageObject = createWorkUnitFromWorkUnitRequestBuffer(dataInStream,
                            workunitIDTmp, "callable-query");
                    break;
                }

                case 4:
                {
                    throw ExecutionException.unsupportedRequest(requestType);
                }

                case 5:
                {
                    m_messageObject = createObjectFromJCASpecificRequestBuffer(dataInStream);
                    break;
                }

                default:
                {
                    throw ExecutionException.invalidRequest(requestType);
                }

            }

            // Without a trailer, one -1 byte must end the request, and any other value raises
            // requestEosExpected. When a trailer follows, no end byte is read here, so the trailer
            // data is what comes next on the stream.
            if (m_trailerSourceDescriptor == TRAILER_NONE)
            {
                byte endMarker = dataInStream.readByte();

                if (endMarker != -1)
                    throw ExecutionException.requestEosExpected(requestType, endMarker);

            }

            if (ConnectionManagerUtil.isLoggingEnabled(LogEvent.DEBUG))
                dataInStream.close();
            else
                this.m_socketConnection.releaseInputStream();
        }
        catch (EOFException eofException)
        {
            throw eofException;
        }
        catch (SocketException socketException)
        {
            throw socketException;
        }
        catch (IOException ioException)
        {
            logError("Message(Connection) failed", ioException);
            throw ioException;
        }
        catch (TLException tlException)
        {
            logError("Message(Connection) failed", tlException);
            throw tlException;
        }
    }

    public Connection getSocketConnection()
    {
        return m_socketConnection;
    }

    /**
     * The wire header is a writeUTF prefix, a major short, a minor short and a request-type byte.
     * Every type except 6 then has a flagged session-token string and an int client port id, and
     * type 5 has one more sub-operation byte.
     */
    private byte readHeader(DataInputStream dataInStream) throws IOException,
            TLException
    {
        byte requestType;

        m_protocolPrefix = dataInStream.readUTF();
        m_protocolMajorVersion = dataInStream.readShort();
        m_protocolMinorVersion = dataInStream.readShort();

        if (ConnectionManagerUtil.isLoggingEnabled(LogEvent.INFO))
        {
            logInfo("Protocol read : m_protocolPrefix  " + m_protocolPrefix);
            logInfo("m_protocolMajorVersion " + m_protocolMajorVersion);
            logInfo("m_protocolMinorVersion " + m_protocolMinorVersion);
        }

        // Major and minor versions are checked separately: 1.1 and 0.1 pass, while 1.2 and 2.0 are
        // rejected with invalidRequestProtocol.
        if (!m_protocolPrefix.equals("TigerLogic")
                || m_protocolMajorVersion > 1 || m_protocolMinorVersion > 1)
            throw ExecutionException.invalidRequestProtocol();

        requestType = dataInStream.readByte();

        if (requestType == 6)
            return requestType;

        // The token is read only after the NOP check, because NOP requests end their header at the
        // type byte.
        m_sessionToken = Message.readStringData(dataInStream);
        m_clientPortId = dataInStream.readInt();
        // Besides setting m_operation, this consumes the sub-operation byte of a type-5 request,
        // so it must run before any body decoding.
        mapRequestTypeToMessageOperationType(requestType, dataInStream);

        return requestType;
    }

    /**
     * A short flag comes first: -1 gives null and 0 gives "". A positive flag is followed by a
     * writeUTF record, whose own two-byte length decides how much is read; the flag's size is not
     * used. Any other negative flag gives null and reads nothing more.
     */
    private static String readStringData(DataInputStream dataInStream)
            throws IOException
    {
        String retValue = null;
        try
        {
            short str_size = dataInStream.readShort();

            if (str_size == -1)
                retValue = null;
            else if (str_size == 0)
                retValue = "";
            else if (str_size > 0)
                retValue = dataInStream.readUTF();
        }
        catch (IOException ioException)
        {
            logError("readStringData failed", ioException);

            throw ioException;
        }

        return retValue;
    }

    /*
     * Builds the work unit for a session request: logon, logoff, commit,
     * rollback, transaction parameters, begin or a function call.
     */

    private WorkUnit createWorkUnitFromSessionRequestBuffer(DataInputStream dataInStream,
            String workUnitId, Connection socketConnection) throws IOException, TLException
    {
        byte requestOpType;

        WorkUnit workUnit = null;

        Parameters functionParameters = null;

        try
        {
            // One operation byte picks the session action. Each case builds its work unit through
            // WorkUnitFactory under the id made in the constructor.
            requestOpType = dataInStream.readByte();

            switch (requestOpType)
            {
                case 0:
                {
                    workUnit = WorkUnitFactory.create(workUnitId, "logon");
                    functionParameters = workUnit.getFunctionParameters();
                    String propValue = null;

                    byte chunkEnd = 0;

                    // Property list format: a nonzero byte starts each entry. The entry is an int
                    // name length (which must be positive), a UTF name, an int value count (which
                    // must be 1) and an int value length. A positive length is followed by a UTF
                    // value and a required 0 byte; 0 means "", and a negative length means null
                    // with nothing read. After each entry a byte that is nonzero means another
                    // entry follows, and 0 ends the list. One entry with a value is therefore: 1,
                    // int, name, int 1, int length, value, 0, 0.
                    chunkEnd = dataInStream.readByte();

                    while (chunkEnd != 0)
                    {
                        int len = dataInStream.readInt();

                        if (len <= 0)
                            throw ExecutionException.invalidRequestParamNameLen(requestOpType);

                        String propName = dataInStream.readUTF();

                        int valueCount = dataInStream.readInt();

                        if (valueCount != 1)
                            throw ExecutionException.oneValueExpectedInRequest(propName,
                                    requestOpType);

                        int length = dataInStream.readInt();

                        if (length > 0)
                        {
                            propValue = dataInStream.readUTF();
                            chunkEnd = dataInStream.readByte();

                            if (chunkEnd != 0)
                                throw ExecutionException
                                        .endOfDataChunkExpectedInRequest(propName, requestOpType);

                        }
                        else if (length == 0)
                        {
                            propValue = "";
                        }
                        else if (length == -1)
                        {
                            propValue = null;
                        }
                        else
                        {
                            propValue = null;
                        }

                        // Each name is matched exactly. Any other name aborts the whole logon
                        // through unknownRequestParam, and a repeated name overwrites the earlier
                        // value.
                        if (propName.equals("user-name"))
                        {
                            functionParameters.setUserName(propValue);
                        }
                        else if (propName.equals("password"))
                        {
                            functionParameters.setUserPassword(propValue);
                        }
                        else if (propName.equals("default-database"))
                        {
                            functionParameters
                                    .setUserDatabaseURI((propValue == null || propValue
                                            .length() < 0) ? null
                                            : propValue);
                        }
                        else
                        {
                            throw ExecutionException.unknownRequestParam(propName, requestOpType);
                        }

                        chunkEnd = dataInStream.readByte();
                    }

                    break;
                }

                case 1:
                {
                    workUnit = WorkUnitFactory.create(workUnitId, "logoff");
                    functionParameters = workUnit.getFunctionParameters();
                    // Removes the token that the constructor registered just before calling this
                    // method.
                    socketConnection.unregisterSessionToken(m_sessionToken);

                    break;
                }

                case 2:
                {
                    workUnit = WorkUnitFactory.create(workUnitId, "commit");
                    functionParameters = workUnit.getFunctionParameters();

                    break;
                }

                case 3:
                {
                    workUnit = WorkUnitFactory.create(workUnitId, "rollback");
                    functionParameters = workUnit.getFunctionParameters();

                    break;
                }

                // Operation 4 is always rejected as unsupported.
                case 4:
                {
                    throw ExecutionException.unsupportedRequestOperation((byte) 4,
                            (byte) 0);
                }

                // Same property list format as logon. The flag values are parsed as bytes: "1"
                // gives TRUE and any other number gives FALSE. An empty or null value makes
                // Byte.parseByte throw NumberFormatException, which neither catch block handles,
                // so it leaves unlogged.
                case 5:
                {
                    workUnit = WorkUnitFactory.create(workUnitId, "tx-params");
                    functionParameters = workUnit.getFunctionParameters();
                    String propValue = null;

                    byte chunkEnd = 0;

                    chunkEnd = dataInStream.readByte();

                    while (chunkEnd != 0)
                    {
                        int len = dataInStream.readInt();

                        if (len <= 0)
                            throw ExecutionException.invalidRequestParamNameLen((byte) 0);

                        String propName = dataInStream.readUTF();

                        int valueCount = dataInStream.readInt();

                        if (valueCount != 1)
                            throw ExecutionException.oneValueExpectedInRequest(propName,
                                    (byte) 0);

                        int length = dataInStream.readInt();

                        if (length > 0)
                        {
                            propValue = dataInStream.readUTF();
                            chunkEnd = dataInStream.readByte();

                            if (chunkEnd != 0)
                                throw ExecutionException
                                        .endOfDataChunkExpectedInRequest(propName, (byte) 0);

                        }
                        else if (length == 0)
                        {
                            propValue = "";
                        }
                        else if (length == -1)
                        {
                            propValue = null;
                        }
                        else
                        {
                            propValue = null;
                        }

                        if (propName.equals("cci"))
                        {
                            functionParameters
                                    .setCCI((Byte.parseByte(propValue) == 1) ? Boolean.TRUE
                                            : Boolean.FALSE);
                        }
                        else if (propName.equals("auto-commit"))
                        {
                            functionParameters
                                    .setAutoCommit((Byte.parseByte(propValue) == 1) ? Boolean.TRUE
                                            : Boolean.FALSE);
                        }
                        else if (propName.equals("tx-isolation"))
                        {
                            // Integer.valueOf throws NumberFormatException for non-numeric text,
                            // for example "high". This propagates the same way.
                            functionParameters.setTransactionIsolationLevel(Integer
                                    .valueOf(propValue));
                        }
                        else if (propName.equals("auto-rollback"))
                        {
                            functionParameters
                                    .setAutoRollback((Byte.parseByte(propValue) == 1) ? Boolean.TRUE
                                            : Boolean.FALSE);
                        }
                        else
                        {
                            throw ExecutionException.unknownRequestParam(propName, (byte) 0);
                        }

                        chunkEnd = dataInStream.readByte();
                    }

                    break;
                }

                case 6:
                {
                    workUnit = WorkUnitFactory.create(workUnitId, "begin");
                    functionParameters = workUnit.getFunctionParameters();

                    break;
                }

                // The properties may arrive in any order, because the work unit is created only
                // after the list ends. If "function" is missing, a null function name is passed to
                // the factory.
                case 7:
                {
                    String functionName = null;
                    String propValue = null;
                    String xid = null;
                    Integer flags = null;
                    Boolean cci = null;
                    byte chunkEnd = 0;

                    chunkEnd = dataInStream.readByte();

                    while (chunkEnd != 0)
                    {
                        int len = dataInStream.readInt();

                        if (len <= 0)
                            throw ExecutionException.invalidRequestParamNameLen((byte) 0);

                        String propName = dataInStream.readUTF();

                        int valueCount = dataInStream.readInt();

                        if (valueCount != 1)
                            throw ExecutionException.oneValueExpectedInRequest(propName,
                                    (byte) 0);

                        int length = dataInStream.readInt();

                        if (length > 0)
                        {
                            propValue = dataInStream.readUTF();
                            chunkEnd = dataInStream.readByte();

                            if (chunkEnd != 0)
                                throw ExecutionException
                                        .endOfDataChunkExpectedInRequest(propName, (byte) 0);

                        }
                        else if (length == 0)
                        {
                            propValue = "";
                        }
                        else if (length == -1)
                        {
                            propValue = null;
                        }
                        else
                        {
                            propValue = null;
                        }

                        if (propName.equals("function"))
                        {
                            functionName = propValue;
                        }
                        else if (propName.equals("xa"))
                        {
                            xid = propValue;
                        }
                        else if (propName.equals("flags"))
                        {
                            // The value is parsed by the Integer constructor, so "8" becomes 8 and
                            // non-numeric text throws NumberFormatException. A null value leaves
                            // flags null.
                            if (propValue != null && propValue.length() >= 0)
                                flags = new Integer(propValue);
                        }
                        else if (propName.equals("cci"))
                        {
                            // The client sends cci as "1" or "0": "1" gives TRUE, anything else
                            // FALSE. If the property is absent it stays null.
                            cci = Boolean.valueOf("1".equals(propValue));
                        }
                        else
                        {
                            throw ExecutionException.unknownRequestParam(propName, (byte) 0);
                        }

                        chunkEnd = dataInStream.readByte();
                    }

                    // The work unit id is passed twice, as the id and as a later argument, along
                    // with the xa value and the flags.
                    workUnit = WorkUnitFactory.create(workUnitId, functionName, workUnitId, xid,
                            flags);
                    functionParameters = workUnit.getFunctionParameters();
                    functionParameters.setCCI(cci);
                    break;
                }

                default:
                {
                    throw ExecutionException.invalidRequestOperation(requestOpType,
                            (byte) 0);
                }

            }

        }
        catch (IOException ioException)
        {
            logError("createWorkUnitFromSessionRequestBuffer failed", ioException);
            throw ioException;
        }
        catch (TLException tlException)
        {
            logError("createWorkUnitFromSessionRequestBuffer failed", tlException);
            throw tlException;
        }

        // Every case that returns assigns functionParameters, so this block runs for every work
        // unit built.
        if (functionParameters != null)
        {
            // The session id is the trimmed token parsed as a long: " 123 " gives 123. A null or
            // unparsable token, such as "abc", gives 0.
            if (m_sessionToken == null)
                functionParameters.setSessionId(0L);
            else
                try
                {
                    functionParameters.setSessionId(Long.parseLong(m_sessionToken.trim()));
                }
                catch (Exception exception)
                {
                    functionParameters.setSessionId(0L);
                }

        }

        return workUnit;
    }

    /**
     * Decodes a type-5 body according to the operation chosen from its sub-operation byte. Every
     * case uses the same property list format as the session requests, and every error reports
     * request type 5.
     */
    private Object createObjectFromJCASpecificRequestBuffer(DataInputStream dataInStream)
            throws IOException, TLException
    {
        Object reqObject = null;

        // Narrowing is lossless here, because the operations mapped for type 5 (99, 96 and 3) all
        // fit in a byte.
        byte operation = (byte) m_operation;

        try
        {
            switch (operation)
            {
                case OPERATION_HANDSHAKE:
                {
                    Properties remotePeerProperties = new Properties();
                    String propValue = null;
                    byte chunkEnd = 0;

                    chunkEnd = dataInStream.readByte();

                    while (chunkEnd != 0)
                    {
                        int len = dataInStream.readInt();

                        if (len <= 0)
                            throw ExecutionException.invalidRequestParamNameLen((byte) 5);

                        String propName = dataInStream.readUTF();
                        int valueCount = dataInStream.readInt();

                        if (valueCount != 1)
                            throw ExecutionException.oneValueExpectedInRequest(propName,
                                    (byte) 5);

                        int length = dataInStream.readInt();

                        if (length > 0)
                        {
                            propValue = dataInStream.readUTF();
                            chunkEnd = dataInStream.readByte();

                            if (chunkEnd != 0)
                                throw ExecutionException.endOfDataChunkExpectedInRequest(propName,
                                        (byte) 5);

                        }
                        else if (length == 0)
                        {
                            propValue = "";
                        }
                        else if (length == -1)
                        {
                            propValue = null;
                        }
                        else
                        {
                            propValue = null;
                        }

                        // Ports are normalized by parsing and printing them again, so "0080"
                        // becomes "80", and non-numeric text throws NumberFormatException. A null
                        // value makes Properties.setProperty throw NullPointerException.
                        if (propName.equals("remote-port"))
                        {
                            remotePeerProperties.setProperty(ConnectionManagerUtil.REMOTE_PORT_KEY, Integer.toString(Integer.parseInt(propValue)));
                        }
                        else if (propName.equals("remote-host"))
                        {
                            remotePeerProperties.setProperty(ConnectionManagerUtil.REMOTE_HOST_KEY, propValue);
                        }
                        else if (propName.equals("local-port"))
                        {
                            remotePeerProperties.setProperty(ConnectionManagerUtil.LOCAL_PORT_KEY, Integer.toString(Integer.parseInt(propValue)));
                        }
                        else
                        {
                            throw ExecutionException.unknownRequestParam(propName, (byte) 5);
                        }

                        chunkEnd = dataInStream.readByte();
                    }

                    reqObject = remotePeerProperties;

                    break;

                }

                // The entries are read only to move past them: values are discarded, only the two
                // names below are accepted, and the message object stays null.
                case OPERATION_ESTABLISH:
                {
                    byte chunkEnd = 0;

                    chunkEnd = dataInStream.readByte();

                    while (chunkEnd != 0)
                    {
                        int len = dataInStream.readInt();

                        if (len <= 0)
                            throw ExecutionException.invalidRequestParamNameLen((byte) 5);

                        String propName = dataInStream.readUTF();
                        int valueCount = dataInStream.readInt();

                        if (valueCount != 1)
                            throw ExecutionException.oneValueExpectedInRequest(propName,
                                    (byte) 5);

                        int length = dataInStream.readInt();

                        if (length > 0)
                        {
                            dataInStream.readUTF();
                            chunkEnd = dataInStream.readByte();

                            if (chunkEnd != 0)
                                throw ExecutionException.endOfDataChunkExpectedInRequest(propName,
                                        (byte) 5);

                        }

                        if (propName.equals("remote-port"))
                        {

                        }
                        else if (propName.equals("remote-host"))
                        {

                        }
                        else
                        {
                            throw ExecutionException.unknownRequestParam(propName, (byte) 5);
                        }

                        chunkEnd = dataInStream.readByte();
                    }

                    reqObject = null;
                    break;

                }

                // A value missing from the list stays null in the AuthenticationObject, and a
                // repeated name overwrites the earlier value.
                case OPERATION_AUTHENTICATE:
                {
                    String userName = null;
                    String userPassword = null;
                    String userDatabaseURI = null;
                    String propValue = null;
                    byte chunkEnd = 0;

                    chunkEnd = dataInStream.readByte();

                    while (chunkEnd != 0)
                    {
                        int len = dataInStream.readInt();

                        if (len <= 0)
                            throw ExecutionException.invalidRequestParamNameLen((byte) 5);

                        String propName = dataInStream.readUTF();
                        int valueCount = dataInStream.readInt();

                        if (valueCount != 1)
                            throw ExecutionException.oneValueExpectedInRequest(propName,
                                    (byte) 5);

                        int length = dataInStream.readInt();

                        if (length > 0)
                        {
                            propValue = dataInStream.readUTF();
                            chunkEnd = dataInStream.readByte();

                            if (chunkEnd != 0)
                                throw ExecutionException.endOfDataChunkExpectedInRequest(propName,
                                        (byte) 5);

                        }
                        else if (length == 0)
                        {
                            propValue = "";
                        }
                        else if (length == -1)
                        {
                            propValue = null;
                        }
                        else
                        {
                            propValue = null;
                        }

                        if (propName.equals("user-name"))
                        {
                            userName = propValue;
                        }
                        else if (propName.equals("password"))
                        {
                            userPassword = propValue;
                        }
                        else if (propName.equals("default-database"))
                        {
                            userDatabaseURI = propValue;
                        }
                        else
                        {
                            throw ExecutionException.unknownRequestParam(propName, (byte) 5);
                        }

                        chunkEnd = dataInStream.readByte();
                    }

                    reqObject = new AuthenticationObject(userName, userPassword, userDatabaseURI);

                    break;

                }

                default:
                {
                    throw ExecutionException.invalidRequestOperation(operation, (byte) 5);
                }

            }
        }
        catch (IOException ioException)
        {
            logError("createObjectFromJCASpecificRequestBuffer failed", ioException);
            throw ioException;
        }
        catch (TLException tlException)
        {
            logError("createObjectFromJCASpecificRequestBuffer failed", tlException);
            throw tlException;
        }

        return reqObject;
    }

    /**
     * Layout: a variable section, then an option section, each entry starting with a nonzero short
     * and each section ending with a short 0. A final short gives the trailer descriptor.
     * Variables may carry several values; options carry exactly one, typed as String, int or byte.
     */
    private WorkUnit createWorkUnitFromWorkUnitRequestBuffer(DataInputStream dataInStream,
            String workUnitId, String workUnitType) throws IOException, TLException
    {

        WorkUnit workUnit;
        Parameters functionParameters = null;

        try
        {
            workUnit = WorkUnitFactory.create(workUnitId, workUnitType);
            functionParameters = workUnit.getFunctionParameters();

            // A leading short that is nonzero means a variable entry follows, and 0 means the
            // section is empty.
            short value = dataInStream.readShort();

            /*
             * non-statement variable section
             */
            while (value != 0)
            {
                String propValue = null;
                int len = dataInStream.readInt();

                if (len <= 0)
                    throw ExecutionException.invalidVariableNameLen();

                String varName = dataInStream.readUTF();

                len = dataInStream.readInt();

                if (len <= 0)
                    throw ExecutionException.invalidTypeNameLen(varName);

                String type = dataInStream.readUTF();
                // With a count of 0 the loop does not run and the variable is set to null. With
                // several values, they are joined with '\0': "a", "b" and "" become "a\0b\0". A
                // null value among several is appended by StringBuilder as the text "null".
                int valueCount = dataInStream.readInt();
                StringBuilder joinedValues = null;

                // For each value, an int length that is positive is followed by UTF data and then
                // a 0 byte. 0 means "", and any negative length means null with nothing read.
                for (int i = 0; i < valueCount; i++)
                {
                    String valueStr;
                    int length = dataInStream.readInt();

                    if (length > 0)
                    {
                        boolean chunkedDataEnd = false;

                        // Values longer than 21845 characters (up to three bytes each) may arrive
                        // split into several writeUTF pieces, because one such record holds at
                        // most 65535 bytes. Each piece is followed by a byte: nonzero means
                        // another piece follows, 0 ends the value. That closing 0 is also the
                        // value's end-of-chunk byte, so chunkedDataEnd skips the separate read
                        // below.
                        if (length > 21845)
                        {
                            StringBuilder chunks = new StringBuilder();

                            do
                            {
                                chunks.append(dataInStream.readUTF());
                                value = dataInStream.readByte();
                            }
                            while (value != 0);
                            valueStr = chunks.toString();
                            chunkedDataEnd = true;
                        }
                        else
                        {
                            valueStr = dataInStream.readUTF();
                        }

                        if (!chunkedDataEnd)
                        {
                            value = dataInStream.readByte();

                            if (value != 0)
                                throw ExecutionException.endOfDataChunkExpectedInRequest(varName,
                                        (byte) 1);

                        }
                    }
                    else if (length == 0)
                    {
                        valueStr = "";
                    }
                    else
                    {
                        valueStr = null;
                    }

                    if (i == 0)
                    {
                        propValue = valueStr;
                    }
                    else
                    {
                        if (joinedValues == null)
                            joinedValues = new StringBuilder().append(propValue);

                        joinedValues.append('\0').append(valueStr);
                    }
                }

                if (joinedValues != null)
                    propValue = joinedValues.toString();

                // After each variable is stored, the next short decides whether another variable
                // follows.
                functionParameters.setVariable(varName, type, propValue);
                value = dataInStream.readShort();
            }

            /*
             * statement meta-data parameter-options section
             */
            value = dataInStream.readShort();

            while (value != 0)
            {
                String valueString = null;
                int len = dataInStream.readInt();

                if (len <= 0)
                    throw ExecutionException.invalidRequestParamNameLen((byte) 1);

                String propName = dataInStream.readUTF();
                len = dataInStream.readInt();

                if (len <= 0)
                    throw ExecutionException.invalidTypeNameLen(propName);

                String typeName = dataInStream.readUTF();
                int valueCount = dataInStream.readInt();

                if (valueCount != 1)
                    throw ExecutionException.oneValueExpectedInRequest(propName, (byte) 1);

                int length = dataInStream.readInt();

                // For int and byte options the length works only as a present or absent flag. The
                // value itself is read as a raw readInt or readByte, and then the 0 end byte is
                // required as usual.
                if (length > 0)
                {
                    boolean chunkedDataEnd = false;

                    if (typeName.equals("String"))
                    {
                        // String options longer than 21845 characters use the same multi-piece UTF
                        // encoding as long variable values.
                        if (length > 21845)
                        {
                            StringBuilder chunks = new StringBuilder();

                            do
                            {
                                chunks.append(dataInStream.readUTF());
                                value = dataInStream.readByte();
                            }
                            while (value != 0);
                            valueString = chunks.toString();
                            chunkedDataEnd = true;
                        }
                        else
                        {
                            valueString = dataInStream.readUTF();
                        }
                    }
                    else if (typeName.equals("int"))
                    {
                        valueString = Integer.toString(dataInStream.readInt());
                    }
                    else if (typeName.equals("byte"))
                    {
                        valueString = Byte.toString(dataInStream.readByte());
                    }
                    else
                    {
                        // Only the types String, int and byte are accepted. Any other type name
                        // aborts the request even when the option name is known.
                        throw ExecutionException.invalidParamType(typeName);
                    }

                    if (!chunkedDataEnd)
                    {
                        value = dataInStream.readByte();

                        if (value != 0)
                            throw ExecutionException.endOfDataChunkExpectedInRequest(propName,
                                    (byte) 1);

                    }
                }
                else if (length == 0)
                {
                    valueString = "";
                }
                else if (length == -1)
                {
                    valueString = null;
                }

                // Known option names go to dedicated setters or are passed to setQueryOption under
                // the same name. "function" is read and dropped, and any other name aborts the
                // request.
                if (propName.equals("statement"))
                {
                    functionParameters.setStatement(valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,logging"))
                {
                    functionParameters.setQueryOption(
                            "http://www.rainingdata.com/TigerLogic/namespaces/tig,logging",
                            valueString);
                }
                else if (propName.equals("valversion"))
                {
                    functionParameters.setQueryOption("valversion", valueString);
                }
                else if (propName.equals("function"))
                {
                    /* ignored */
                }
                else if (propName.equals("auto-commit"))
                {
                    // As in tx-params, "1" gives TRUE, any other byte value gives FALSE, and empty
                    // or null text throws NumberFormatException.
                    functionParameters
                            .setAutoCommit((Byte.parseByte(valueString) == 1) ? Boolean.TRUE
                                    : Boolean.FALSE);
                }
                else if (propName.equals("tx-isolation"))
                {
                    functionParameters.setTransactionIsolationLevel(Integer.valueOf(valueString));
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding"))
                {
                    functionParameters
                            .setQueryOption(
                                    "http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding",
                                    valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding"))
                {
                    functionParameters
                            .setQueryOption(
                                    "http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding",
                                    valueString);
                }
                else if (propName.equals("xmlspace"))
                {
                    functionParameters.setQueryOption("xmlspace", valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits"))
                {
                    functionParameters.setQueryOption(
                            "http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits",
                            valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation"))
                {
                    functionParameters
                            .setQueryOption(
                                    "http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation",
                                    valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation"))
                {
                    functionParameters
                            .setQueryOption(
                                    "http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation",
                                    valueString);
                }
                else if (propName.equals("xquery-flagger"))
                {
                    functionParameters.setQueryOption("xquery-flagger", valueString);
                }
                else if (propName.equals("validation-mode"))
                {
                    functionParameters.setQueryOption("validation-mode", valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri"))
                {
                    functionParameters.setQueryOption(
                            "http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri",
                            valueString);
                }
                else if (propName.equals("statement-id"))
                {
                    functionParameters.setStatementID(valueString);
                }
                else if (propName.equals("cci"))
                {
                    functionParameters
                            .setCCI((Byte.parseByte(valueString) == 1) ? Boolean.TRUE
                                    : Boolean.FALSE);
                }
                else if (propName.equals("http://www.rainingdata.com/TigerLogic/namespaces,no-result"))
                {
                    functionParameters.setQueryOption("http://www.rainingdata.com/TigerLogic/namespaces,no-result",
                            valueString);
                }
                else if (propName
                        .equals("http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level"))
                {
                    functionParameters.setQueryOption(
                            "http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level",
                            valueString);
                }
                else
                {
                    throw ExecutionException.unknownRequestParam(propName, (byte) 1);
                }

                value = dataInStream.readShort();
            }

            // The descriptor is taken from the client as it is. Any value other than -1 makes
            // hasTrailer true, which also makes the constructor skip its end-marker check.
            m_trailerSourceDescriptor = dataInStream.readShort();
            workUnit.setHasTrailer(hasTrailer());
        }
        catch (IOException ioException)
        {
            logError("createWorkUnitFromWorkUnitRequestBuffer failed", ioException);
            throw ioException;
        }
        catch (TLException tlException)
        {
            logError("createWorkUnitFromWorkUnitRequestBuffer failed", tlException);
            throw tlException;
        }

        if (functionParameters != null)
        {
            if (m_sessionToken == null)
                functionParameters.setSessionId(0L);
            else
                try
                {
                    functionParameters.setSessionId(Long.parseLong(m_sessionToken.trim()));
                }
                catch (Exception exception)
                {
                    functionParameters.setSessionId(0L);
                }

        }

        return workUnit;
    }

    /**
     * Sets m_operation from the request type. Only types 0 to 5 are accepted, because type 6 is
     * handled before this is called.
     */
    private void mapRequestTypeToMessageOperationType(byte requestType, DataInputStream dataInStream)
            throws IOException, TLException
    {
        byte subOperation;

        try
        {
            switch (requestType)
            {
                case 0:
                {
                    m_operation = OPERATION_REQUEST;

                    break;
                }

                case 1:
                {
                    m_operation = OPERATION_REQUEST;

                    break;
                }

                case 3:
                {
                    m_operation = OPERATION_REQUEST;

                    break;
                }

                case 2:
                {
                    m_operation = OPERATION_REQUEST;

                    break;
                }

                case 4:
                {
                    m_operation = OPERATION_ABORT;

                    break;
                }

                case 5:
                {
                    // This byte is read only for type 5: 2 gives establish, 1 gives handshake and
                    // 0 gives authenticate. Any other value reaches invalidRequestOperation below.
                    subOperation = dataInStream.readByte();

                    switch (subOperation)
                    {
                        case 2:
                        {
                            m_operation = OPERATION_ESTABLISH;

                            return;
                        }

                        case 1:
                        {
                            m_operation = OPERATION_HANDSHAKE;

                            return;
                        }

                        case 0:
                        {
                            m_operation = OPERATION_AUTHENTICATE;

                            return;
                        }

                        default:
                        {
                            break;
                        }

                    }

                    throw ExecutionException.invalidRequestOperation(subOperation, (byte) 5);
                }

                default:
                {
                    throw ExecutionException.invalidRequest(requestType);
                }

            }
        }
        catch (IOException ioException)
        {
            logError("mapRequestTypeToMessageOperationType failed", ioException);
            throw ioException;
        }
        catch (TLException tlException)
        {
            logError("mapRequestTypeToMessageOperationType failed", tlException);
            throw tlException;
        }
    }

    /**
     * Logs only when ERROR level is enabled, attaching both the message and the exception to the
     * event.
     */
    private static void logError(String errorMessage, Exception exception)
    {
        if (ConnectionManagerUtil.isLoggingEnabled(LogEvent.ERROR))
        {
            LogEvent logEvent = LogEvent.ERROR
                    .newFor(ConnectionManagerUtil.getConnectionLogListener());

            logEvent.set("message", errorMessage);
            logEvent.set("exception", exception);
            ConnectionManagerUtil.logConnectionEvent(logEvent);
        }
    }

    /**
     * No level check is done here, so callers test INFO first.
     */
    private static void logInfo(String message)
    {
        LogEvent logEvent = LogEvent.INFO
                .newFor(ConnectionManagerUtil.getConnectionLogListener());

        logEvent.set("message", message);
        ConnectionManagerUtil.logConnectionEvent(logEvent);
    }

    /**
     * Synchronized on the class so that concurrent constructors never receive the same number.
     * After Integer.MAX_VALUE increments the int wraps to negative values.
     */
    private static synchronized String createId()
    {
        m_messageIdCounter++;

        return String.valueOf(m_messageIdCounter);
    }

    /**
     * Builds an outbound message from parts the caller already has. Mode and operation keep their
     * default 0, which means MODE_SYNCHRONOUS and OPERATION_REQUEST, until their setters are
     * called.
     */
    public Message(String messageId, PeerAddress targetPeerAddress,
            PeerAddress sourcePeerAddress, Object messageObject,
            StreamDataManager streamDataManager)
    {
        m_id = messageId;
        m_targetPeerAddress = targetPeerAddress;
        m_sourcePeerAddress = sourcePeerAddress;
        m_messageObject = messageObject;
        m_trailerSourceDescriptor = TRAILER_NONE;
        m_streamDataManager = streamDataManager;
    }

    public byte[] getDataHeader()
    {
        return dataHeader;
    }

    public void setDataHeader(byte[] byteBuffer)
    {
        dataHeader = byteBuffer;
    }

    public InputStream getResponseInputStream()
    {
        return responseInputStream;
    }

    public void setResponseInputStream(InputStream responseStream)
    {
        responseInputStream = responseStream;
    }

    public InputStream getDataInputStream()
    {
        return dataInputStream;
    }

    public void setDataInputStream(InputStream dataStream)
    {
        dataInputStream = dataStream;
    }

    public final short getMode()
    {
        return m_mode;
    }

    public final void setMode(short mode)
    {
        m_mode = mode;
    }

    public final String getId()
    {
        return m_id;
    }

    public final short getOperation()
    {
        return m_operation;
    }

    /**
     * 6 is the NOP request type that the socket constructor stores directly as the operation. No
     * OPERATION_ constant has this value.
     */
    public boolean isNOPOperation()
    {
        return (m_operation == 6);
    }

    public final void setOperation(short operation)
    {
        m_operation = operation;
    }

    /**
     * Attaches data as a trailer. The bytes are copied into the message only when recordData is
     * true, available() is within the limit, the target is not the local peer and the mode is not
     * bound. Otherwise the stream is kept as a TRAILER_REMOTE trailer and nothing is read from it.
     */
    public final void setSourceInputStream(InputStream sourceInputStream,
            boolean recordData) throws IllegalArgumentException
    {
        if (sourceInputStream == null)
            throw new IllegalArgumentException("Null input stream detected");
        else
        {

            int dataLength = 0;

            try
            {
                // available() only gives an estimate. If it fails, the size is treated as 0, which
                // still allows an embedding attempt.
                dataLength = sourceInputStream.available();
            }
            catch (IOException ioExecption)
            {
                dataLength = 0;
            }

            /* Embed the data in the message when it is small enough */

            if (recordData && dataLength <= MAX_CONCRETE_DATA_LENGTH
                    && !ConnectionManagerUtil.LOCAL_PEER_ADDRESS
                            .equals(m_targetPeerAddress)
                    && m_mode != MODE_BOUND)
                try
                {

                    int readSize = 0;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    // Reading is synchronized on the stream itself, so other code that locks the
                    // same stream cannot read from it in between these reads.
                    synchronized (sourceInputStream)
                    {
                        byte[] byteBuffer = new byte[STREAM_COPY_BUFFER_SIZE];

                        // The limit is checked before each read, so the copy may go past it. With
                        // a limit of 1500, two reads of 1024 bytes give 2048.
                        while (byteArrayOutputStream.size() < MAX_CONCRETE_DATA_LENGTH
                                && readSize != -1)
                        {
                            readSize = sourceInputStream.read(byteBuffer);

                            if (readSize != -1)
                            {
                                byteArrayOutputStream.write(byteBuffer, 0, readSize);
                            }
                        }

                        byteArrayOutputStream.flush();
                        readSize = byteArrayOutputStream.size();
                    }

                    // Zero bytes leave the message without a trailer, and the stream is not
                    // closed. Fewer bytes than the limit become an embedded trailer, and the
                    // stream is closed. Otherwise the stream is kept and the bytes already read
                    // are saved as the data header. For example, a 20000-byte stream that reported
                    // 100 bytes available becomes REMOTE with a 16384-byte header and 3616 bytes
                    // left in the stream.
                    if (readSize == 0)
                    {

                        m_trailerSourceDescriptor = TRAILER_NONE;
                    }
                    else if (readSize < MAX_CONCRETE_DATA_LENGTH)
                    {

                        m_trailerData = byteArrayOutputStream.toByteArray();
                        m_trailerSourceDescriptor = TRAILER_CONCRETE;
                        m_embeddedDataSize = m_trailerData.length;
                        sourceInputStream.close();
                    }
                    else
                    {

                        m_trailerSourceDescriptor = TRAILER_REMOTE;
                        storeInputStream(sourceInputStream);
                        storeDataHeader(byteArrayOutputStream.toByteArray());
                    }
                }
                catch (IOException ioException)
                {
                    // Only the message text of the IOException is carried over, because this
                    // method declares only IllegalArgumentException.
                    throw new IllegalArgumentException(ioException.getMessage());
                }
            else
            {
                m_trailerSourceDescriptor = TRAILER_REMOTE;
                storeInputStream(sourceInputStream);
            }
        }
    }

    public final void setSourceInputStream(InputStream sourceInputStream)
    {
        setSourceInputStream(sourceInputStream, true);
    }

    /**
     * The size comes from File.length(), not from available(). Here exactly
     * MAX_CONCRETE_DATA_LENGTH bytes still counts as embedded: a 16384-byte file becomes
     * TRAILER_CONCRETE, while a 16384-byte stream becomes TRAILER_REMOTE. A null or missing file
     * raises a TLIOException wrapping FileNotExistException, with the absolute path as its
     * argument when there is one.
     */
    public final void setSourceInputFile(File sourceInputFile)
            throws IOException
    {
        if (sourceInputFile == null)
        {
            FileNotExistException unavailableException = new FileNotExistException();

            unavailableException.setArguments(null);
            throw new TLIOException(unavailableException);
        }
        else if (!sourceInputFile.exists())
        {
            FileNotExistException unavailableException = new FileNotExistException();

            unavailableException.setArguments(sourceInputFile.getAbsolutePath());
            throw new TLIOException(unavailableException);
        }
        else
        {
            InputStream sourceInputStream = new FileInputStream(sourceInputFile);
            long recordDataLength = sourceInputFile.length();

            // When both peers report the same remote host, only the absolute path is sent and the
            // stream opened above is closed again. This check runs before the size checks, so it
            // applies to files of any size, even empty ones.
            if (isSharedFileSystem())
            {
                m_trailerSourceDescriptor = TRAILER_FILE;
                m_trailerFilePath = sourceInputFile.getAbsolutePath();
                sourceInputStream.close();
            }
            else if (recordDataLength == 0)
            {
                m_trailerSourceDescriptor = TRAILER_NONE;
                sourceInputStream.close();
            }
            else if (recordDataLength <= MAX_CONCRETE_DATA_LENGTH)
            {

                // The array is sized from the file length. The cast cannot overflow, because this
                // branch only runs when the length is within an int limit.
                m_trailerData = new byte[(int) recordDataLength];

                if (sourceInputStream.read(m_trailerData) < recordDataLength)
                {
                }
                sourceInputStream.close();

                m_trailerSourceDescriptor = TRAILER_CONCRETE;
            }
            else
            {
                // A large file stays open as a stream, to be handed out later by getRemoteTrailer.
                m_trailerSourceDescriptor = TRAILER_REMOTE;
                storeInputStream(sourceInputStream);
            }
        }
    }

    public final Object getMessageObject()
    {
        return m_messageObject;
    }

    /**
     * Returns the object and clears the field, so a later call returns null.
     */
    public final Object removeMessageObject()
    {
        Object messageObject = m_messageObject;

        m_messageObject = null;
        return messageObject;
    }

    public final boolean hasTrailer()
    {
        return m_trailerSourceDescriptor != TRAILER_NONE;
    }

    /**
     * Hands the trailer out once. Each case first sets the descriptor to TRAILER_NONE, so a second
     * call gets an empty stream, and the descriptor value before the call picks the case.
     */
    public final InputStream getTrailer() throws IOException
    {
        InputStream trailerStream;

        byte[] trailerDataBuffer;

        switch (m_trailerSourceDescriptor)
        {
            case TRAILER_REMOTE:
            {
                m_trailerSourceDescriptor = TRAILER_NONE;
                trailerStream = getRemoteTrailer();
                break;
            }

            case TRAILER_FILE:
            {
                m_trailerSourceDescriptor = TRAILER_NONE;
                // The file is opened before resetTrailer, because resetTrailer nulls the path this
                // line reads.
                trailerStream = new FileInputStream(m_trailerFilePath);
                resetTrailer();
                break;
            }

            case TRAILER_CONCRETE:
            {
                m_trailerSourceDescriptor = TRAILER_NONE;

                // For the local peer, the data header is put in front of the embedded bytes, so
                // the result is header bytes followed by m_trailerData.
                if (ConnectionManagerUtil.LOCAL_PEER_ADDRESS.equals(m_targetPeerAddress))
                {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    byteArrayOutputStream.write(dataHeader);
                    byteArrayOutputStream.write(m_trailerData);
                    trailerDataBuffer = byteArrayOutputStream.toByteArray();
                }
                else
                {
                    trailerDataBuffer = m_trailerData;
                }

                // The stream wraps the buffer captured above. resetTrailer only drops the field's
                // reference, so the stream's contents stay intact.
                trailerStream = new ByteArrayInputStream(trailerDataBuffer);
                resetTrailer();
                break;
            }

            default:
            {
                // Reached with TRAILER_NONE or any unknown descriptor read from the wire, and
                // returns an empty stream.
                trailerStream = new ByteArrayInputStream(new byte[0]);
            }

        }

        return trailerStream;
    }

    /**
     * Clears the embedded bytes, the file path and the embedded size. The descriptor,
     * dataInputStream and dataHeader are left unchanged.
     */
    public final void resetTrailer()
    {
        m_trailerData = null;
        m_trailerFilePath = null;
        m_embeddedDataSize = 0;
    }

    public final PeerAddress getSourcePeerAddress()
    {
        return m_sourcePeerAddress;
    }

    public final PeerAddress getTargetPeerAddress()
    {
        return m_targetPeerAddress;
    }

    public final void setTargetPeerAddress(PeerAddress peerAddress)
    {
        m_targetPeerAddress = peerAddress;
    }

    public final boolean isPending()
    {
        return m_isPending;
    }

    public final void setPending(boolean pending)
    {
        m_isPending = pending;
    }

    public final short getTrailerSourceDescriptor()
    {
        return m_trailerSourceDescriptor;
    }

    public final int getEmbeddedTrailerSize()
    {
        return m_embeddedDataSize;
    }

    public final String getTrailerFilePath()
    {
        return m_trailerFilePath;
    }

    public final void setBoundResponseStream(OutputStream boundResponseStream)
    {
        m_boundOutputStream = boundResponseStream;
    }

    public final OutputStream getBoundResponseStream()
    {
        return m_boundOutputStream;
    }

    /**
     * A value of zero or less restores the default, so 0 gives 16384. Being static, the change
     * applies to every message created afterwards.
     */
    public static void setMaxConcreteDataLength(int maxConcreteDataLength)
    {
        if (maxConcreteDataLength > 0)
        {
            MAX_CONCRETE_DATA_LENGTH = maxConcreteDataLength;
        }
        else
        {
            MAX_CONCRETE_DATA_LENGTH = DEFAULT_MAX_CONCRETE_DATA_LENGTH;
        }
    }

    /**
     * Compares the remote-host strings of the two peer addresses. A null target host throws
     * NullPointerException, and a null source host gives false. Both addresses must be set first.
     */
    private boolean isSharedFileSystem()
    {
        String sourceHostName = m_sourcePeerAddress.getRemoteHost();
        String destinationHostName = m_targetPeerAddress.getRemoteHost();

        return destinationHostName.equals(sourceHostName);
    }

    /**
     * In bound mode or for the local peer, the stored stream is returned as it is.
     * setSourceInputStream does not read ahead in either case, so there is no header to put in
     * front. Otherwise the StreamDataManager is asked for the stream, and an
     * IllegalArgumentException or a null result gives an empty stream instead.
     */
    private InputStream getRemoteTrailer()
    {
        InputStream trailerStream = null;

        if (getMode() == MODE_BOUND
                || ConnectionManagerUtil.LOCAL_PEER_ADDRESS.equals(m_targetPeerAddress))
        {
            trailerStream = dataInputStream;
            resetTrailer();
        }
        else
        {
            try
            {
                trailerStream = m_streamDataManager.requestTrailer(this);
            }
            catch (IllegalArgumentException iae)
            {
            }
        }

        if (trailerStream != null)
        {
            return trailerStream;
        }
        else
        {
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    private void storeInputStream(InputStream inputStream)
    {
        dataInputStream = inputStream;
    }

    private void storeDataHeader(byte[] bufferByte)
    {
        dataHeader = bufferByte;
    }
}
