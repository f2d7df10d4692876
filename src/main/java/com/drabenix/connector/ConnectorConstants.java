package com.drabenix.connector;

import com.drabenix.util.common.TranslationFactory;

/**
 * Holds the wire names used in requests: attribute keys, function names, header entries and XA
 * flags. Each group comes with a lookup that tests whether a key belongs to it. ATTRIBUTE_XDATA
 * and ATTRIBUTE_RESULT share the name "data", and ATTRIBUTE_ENCODING and XHEADER_ENCODING share
 * "encoding".
 */
public final class ConnectorConstants {
    // Default JNDI Name
    public static final String DEFAULT_JNDI_NAME = "eis/TigerLogic";

    // Default remote host name
    public static final String DEFAULT_REMOTE_HOST_NAME = "localhost";

    // Default Remote port
    public static final int DEFAULT_REMOTE_PORT = 3408;

    // Default Listening port for incoming requests
    public static final int DEFAULT_LISTEN_PORT = 3409;

    // Listen port property name
    public static final String LISTEN_PORT_NAME = "listenPort";

    // Remote port property name
    public static final String REMOTE_PORT_NAME = "remotePort";

    // Remote host name property name
    public static final String REMOTE_HOST_NAME = "remoteHost";

    // attribute entry id entry
    public static final String ATTRIBUTE_ENTRY_ID = "id";

    // attribute request id entry
    public static final String ATTRIBUTE_REQUEST_ID = "request-id";

    // attribute function entry
    public static final String ATTRIBUTE_FUNCTION = "function";

    // attribute xdata entry
    public static final String ATTRIBUTE_XDATA = "data";

    // attribute trace entry
    public static final String ATTRIBUTE_TRACE = "trace-level";

    // attribute user name entry
    public static final String ATTRIBUTE_USER_NAME = "user-name";

    // attribute user password entry
    public static final String ATTRIBUTE_USER_PASSWORD = "user-password";

    // attribute language entry
    public static final String ATTRIBUTE_LANGUAGE = "language";

    // attribute transient lock entry
    public static final String ATTRIBUTE_TRANSIENT_LOCK = "lock";

    // attribute encoding entry
    public static final String ATTRIBUTE_ENCODING = "encoding";

    // attribute transformation
    public static final String ATTRIBUTE_TRANSFORMATION = "trans";

    // attribute validating version entry
    public static final String ATTRIBUTE_VALIDATING_VERSION = "valversion";

    // attribute result entry
    public static final String ATTRIBUTE_RESULT = "data";

    // attribute Session
    public static final String ATTRIBUTE_SESSION = "session-id";

    // attribute Options
    public static final String ATTRIBUTE_OPTIONS = "query-options";

    // attributes map entry
    public static final TranslationFactory attributeLookup = TranslationFactory.getTranslation(15);

    /**
     * True only when the attribute lookup maps the key to a nonzero value; a key that maps to 0
     * counts as unknown.
     */
    public static final boolean isValidAttribute(final String key) {

        // A translation result of 0 means the key is unknown.
        return 0 !=
                attributeLookup.translate(key);
    }

    /**
     * Parameter keys are used unchanged, so a parameter and an attribute with the same name end up
     * with the same key.
     */
    public static final String createParameterKey(final String key) {

        return key;
    }

    /**
     * Context keys get a "context." prefix, e.g. "lock" becomes "context.lock", so they never
     * collide with unprefixed parameter keys.
     */
    public static final String createContextKey(final String key) {

        return "context." + key;
    }

    /**
     * Always throws UnsupportedOperationException, so no caller can build an x-header key through
     * this method.
     */
    public static final String createXHeaderKey(final String key) {

        throw new UnsupportedOperationException("Not supported.");
    }

    ////////////////////////////////////////////////////////////////////////////

    // function logon entry
    public static final String FUNCTION_LOGON = "logon";

    // function logoff entry
    public static final String FUNCTION_LOGOFF = "logoff";

    // function query entry
    public static final String FUNCTION_QUERY = "query";

    // function read entry
    public static final String FUNCTION_READ = "read";

    // function insert entry
    public static final String FUNCTION_INSERT = "insert";

    // function update entry
    public static final String FUNCTION_UPDATE = "update";

    // function delete entry
    public static final String FUNCTION_DELETE = "delete";

    /**
     * Like the other FUNCTION_ names, these are plain function values that isValidFunction checks
     * through the function lookup.
     */
    public static final String FUNCTION_CLEAR = "clear";

    public static final String FUNCTION_BEGIN = "begin";

    public static final String FUNCTION_COMMIT = "commit";

    public static final String FUNCTION_ROLLBACK = "rollback";

    // function verify entry
    public static final String FUNCTION_VERIFY = "verify";

    public static final String FUNCTION_VERIFYEID = "verifyeid";

    public static final String FUNCTION_PROPERTY_REQUEST = "propertyrequest";

    public static final String FUNCTION_UNLOCK = "unlock";

    public static final String FUNCTION_METADATA = "sqlmetadata";

    public static final String FUNCTION_XA = "xa";

    // functions map entry
    private static final TranslationFactory functionLookup = TranslationFactory.getTranslation(1);

    /**
     * True only when the function lookup maps the name to a nonzero value.
     */
    public static final boolean isValidFunction(final String key) {

        return 0 != functionLookup.translate(key);
    }

    ////////////////////////////////////////////////////////////////////////////

    // xdata entry type
    public static final String XHEADER_CONTENT_TYPE = "type";

    // xdata entry description
    public static final String XHEADER_DESCRIPTION = "description";

    // xdata entry length
    public static final String XHEADER_LENGTH = "length";

    public static final String XHEADER_WELLFORMED = "wellformed";

    public static final String XHEADER_VALID = "valid";

    public static final String XHEADER_NONXML = "nonxml";

    // xdata entry created
    public static final String XHEADER_CREATED = "created";

    // xdata entry created by
    public static final String XHEADER_CREATEDBY = "createdby";

    // xdata entry update
    public static final String XHEADER_UPDATED = "updated";

    // xdata entry update by
    public static final String XHEADER_UPDATEDBY = "updatedby";

    // xdata entry lock by
    public static final String XHEADER_LLOCKBY = "llockby";

    // xdata entry author
    public static final String XHEADER_AUTHOR = "author";

    // xdata entry transient lock by
    public static final String XHEADER_TLOCKBY = "tlockby";

    // xdata entry data level
    public static final String XHEADER_DATATYPE = "level";

    // xdata entry file name
    public static final String XHEADER_FILENAME = "filename";

    // xdata entry encoding
    public static final String XHEADER_ENCODING = "encoding";

    // x headers map entry
    private static final TranslationFactory xheaderLookup = TranslationFactory.getTranslation(13);

    /**
     * True only when the header lookup maps the key to a nonzero value. The test is separate from
     * isValidAttribute, so a name may pass one test and fail the other.
     */
    public static final boolean isXHeader(final String key) {

        return 0 != xheaderLookup.translate(key);
    }

    ////////////////////////////////////////////////////////////////////////////

    // XA start flag
    public static final String XA_START = "start";

    // XA commit flag
    public static final String XA_COMMIT = "xa_commit";

    // XA  rollback flag
    public static final String XA_ROLLBACK = "xa_rollback";

    // XA  end flag
    public static final String XA_END = "end";

    // XA  recover flag
    public static final String XA_RECOVER = "recover";

    // XA  getTimeOut flag
    public static final String XA_GET_TIMEOUT = "getTimeout";

    // XA  setTimeOut flag
    public static final String XA_SET_TIMEOUT = "setTimeout";

    // XA  forget flag
    public static final String XA_FORGET = "forget";

    // XA  prepare flag
    public static final String XA_PREPARE = "prepare";
}
