/*
 * Holds the request id and session id taken from a logon reply. The defaults are null and 0 until
 * readLogonResponse sets them.
 */
package com.drabenix.server.workunit.documents;

public class SessionResponseData {

       String m_sessionId = null;
       int    m_requestId = 0;

       public SessionResponseData() {
       }

       public String getSessionId() {
	return m_sessionId;
       }

       public void setSessionId(String sessionId) {
	m_sessionId = sessionId;
       }

       public int getRequestId() {
	return m_requestId;
       }

       public void setRequestId(int reqId) {
	m_requestId = reqId;
       }
    
}
