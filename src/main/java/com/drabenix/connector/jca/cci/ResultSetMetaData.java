package com.drabenix.connector.jca.cci;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The meta data for the result set.  The interpretation of String object 
 * meta data is up to the application. It is not cast to a class related to an
 * <code>EISProduct</code> for example. This class can not be constructed by 
 * the application. 
 */
public class ResultSetMetaData implements Serializable {
    
    /**
     * The meta data key that specifies if the <tt>InputStream</tt> associated 
     * with the <tt>ResultSet</tt> contains XML data
     */
    private static String IS_XML = "is-xml";
    
    /**
     * The meta data key that specifies the content type of the stream
     */
    private static String CONTENT_TYPE = "content-type";
    
    /**
     * The XML stream content type
     */
    private static String XML_STREAM_CONTENT_TYPE = "text/xml";
    
    /**
     * The raw stream content type
     */
    private static String RAW_STREAM_CONTENT_TYPE = "application/octet-stream";
    
    /**
     * <tt>true</tt> if the content in the stream is XML, or <tt>false</tt> 
     * if the stream contains raw data.
     */
    private boolean m_isXML;
    
    /**
     * The MIME content type.
     */
    private String m_contentType;
    
    /**
     * The query options
     */
    private Map m_queryOptions;
    
    /**
     * The unique ID for the Statement that generated this result set.
     */
    private final String m_statementID;
    
    /**
     * The unique ID for the query that generated this result set.
     */
    private final String m_requestId;
    
    /**
     * Constructs a <code>ResultSetMetaData</code> instance.
     * The constructor is package private because the instances of this class
     * are only constructed by the RDTA Connector.
     *
     * @param map a hashmap containing the meta data
     */ 
    ResultSetMetaData (Map map) {
        try {
            // A missing is-xml entry unboxes null and throws NullPointerException, which the catch
            // turns into non-XML raw data. A value that is not a Boolean throws
            // ClassCastException, which is not caught.
            m_isXML = ((Boolean)map.get(IS_XML)).booleanValue();
            
            if (m_isXML) {
                // For XML, any reported content-type entry is ignored.
                m_contentType = XML_STREAM_CONTENT_TYPE;
            } else {                                
                String contentType = (String)map.get(CONTENT_TYPE);
                // Example: is-xml false with no content-type entry gives application/octet-stream.
                m_contentType = contentType != null ? 
                                contentType : RAW_STREAM_CONTENT_TYPE;
            }
        } catch (NullPointerException npe) {
            m_isXML = false;
            m_contentType = RAW_STREAM_CONTENT_TYPE;
        }
        
        // These entries are read without defaults and may be null.
        m_statementID = (String) map.get( "statement-id" );
        m_queryOptions = (Map) map.get( "query-options" );
        // assert: m_queryOptions may be null            
        
        m_requestId = (String)map.get( "request-id" );
    }
     
    /**
     * Returns true if content is xml
     *
     * @return true if the content in the stream is xml
     */
    public final boolean isXML() {
        return m_isXML;
    }   
    
    /**
     * Retrieves the mime content type of the stream.
     *
     * @return the mime content type of the data. Returns text/xml for
     *         xml, the reported content type otherwise, or the string 
     *         "application/octet-stream" if no content type is known.
     */
    public final String getContentType(){
        return m_contentType;
    }
    
    /**
     * Retrieves the query options
     * 
     * @return a hash map containing query options
     */
    public final Map getQueryOptions(){
        // lazy init if null
        if (m_queryOptions == null) {
            // The same map is kept and returned on every call, so changes made by one caller are
            // seen by later callers. This never returns null.
            m_queryOptions = new HashMap();
        }            
        return m_queryOptions;                
    }
    
    /**
     * Returns the unique ID for the originating Statement.
     */
    public final String getStatementID() {
        return m_statementID;
    }
    
    /**
     * Returns the unique ID for the query that generated this result set.
     */
    public final String getRequestId() {
        return m_requestId;
    }
}
