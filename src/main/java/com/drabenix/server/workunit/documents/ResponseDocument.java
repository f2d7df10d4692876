package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.io.CloseSocket;
import com.drabenix.util.CancellationRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The ResponseDocument class is the container for handling
 * the documents returned from the server.
 * 
 * 
 */
public final class ResponseDocument extends AbstractResponseDocument
{       
    
	/**
	 * This stream is created lazily by initDataOutputStream. It wraps whatever m_outputStream is
	 * at that moment.
	 */
	private volatile DataOutputStream m_dos;
    private DocumentMetaData m_metaData;
     
    private boolean           m_streamAccessed;
    private CancellationRequest  m_cancellationRequest;
    /**
     * Once this is set, later cancel calls are ignored, even after the stored request has been
     * consumed.
     */
    private boolean           m_cancelled;

    /**
     * Default constructor for the ResponseDocument class.
     */
    public ResponseDocument() {
    }
    
    /**
     * Constructor for the ResponseDocument class.
     * @param wu
     */
    public ResponseDocument(WorkUnit wu) {
        // The work unit is not stored, so this constructor behaves exactly like the default one.
        this();
    } 

    /**
     * Add a response document to the output stream.
     * 
     * @param doc   The response document.
     */
    public final void addResponseDocument(AbstractResponseDocument doc) {
        // These assertions apply only when assertions are enabled. Documents must be chained
        // before any write or flush marks the stream as accessed.
        assert !m_streamAccessed : "Unable to add a request document when stream is in use";
        assert doc != null : "The request document must be be instantiated.";

        // The added document writes into the current stream, and this document then writes through
        // it. Each added document therefore sits in front of the ones added before it.
        doc.setOutputStream(m_outputStream);            
        setOutputStream(doc);
    }
    
    /**
     * Close the underlying stream. 
     */
	public final void close() throws IOException {
        m_outputStream.close();        
	}
    
    /**
     * Empty, this method is left unimplemented.
     */
	public final void setByteOrderMark(byte[] UTF16ByteOrderMark) {
	}
	
	// disable
	public final static boolean isPrologAllowed() {
		// Always false for this document type.
		return false;
	}

	public void flush() throws IOException {
	    // The stream counts as in use from here on, so later chaining asserts.
	    m_streamAccessed = true;
	    m_outputStream.flush();
	}

    public final DocumentMetaData getMetaData() {
    	// The meta-data object is created on first use and the same instance is returned
    	// afterwards.
    	if (m_metaData == null) {
    		m_metaData = new DocumentMetaData();
    	}
		return m_metaData;
	}

    public void write(int b) throws IOException {
        m_streamAccessed = true;
        
        // When a cancellation is pending, the bytes are not written and the request runs instead.
        // Later writes go to the stream again, because m_cancelled stays true and no new request
        // can be stored.
        if (m_cancellationRequest == null) {
            m_outputStream.write(b);
        }
        else {
            // The field is cleared before the callback. A re-entrant write, or an exception thrown
            // from doCancelRequest, can then never run the same request twice.
            CancellationRequest cancellationRequest   = m_cancellationRequest;
            m_cancellationRequest = null;
            cancellationRequest.doCancelRequest();
        }
    }

    public void write(byte[] data) throws IOException {
        m_streamAccessed = true;
        
        if (m_cancellationRequest == null) {
            m_outputStream.write(data);
        }
        else {
            CancellationRequest cancellationRequest   = m_cancellationRequest;
            m_cancellationRequest = null;
            cancellationRequest.doCancelRequest();
        }
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        m_streamAccessed = true;
        
        if (m_cancellationRequest == null) {
            m_outputStream.write(data, offset, length);
        }
        else {
            CancellationRequest cancellationRequest   = m_cancellationRequest;
            m_cancellationRequest = null;
            cancellationRequest.doCancelRequest();
        }
    }
    
    /**
     * Only the first cancellation request is kept.
     */
    public final void cancel(CancellationRequest cancellationRequest) {
        if (!m_cancelled) {
            m_cancellationRequest = cancellationRequest;
            m_cancelled     = true;   
        }
    }

    public final void setOutputStream(OutputStream outputStream) {
        assert !m_streamAccessed : "Unable to add response documents when stream in use.";

        super.setOutputStream(outputStream);
    }
    
    /**
     * Every write*Response method follows one pattern. On an IOException, the socket is closed if
     * the stream supports it, and the failure is rethrown wrapped as a StreamClosedException.
     */
    public void writeLogonResponse(String softwareVersion) throws IOException, TLException{
       try {
           initDataOutputStream();
           SessionResponse.prepareAndSendByteBufferForLogon(m_dos, softwareVersion);
       } catch (IOException e) {
           // on a write failure close the underlying socket
            if (m_outputStream instanceof CloseSocket) {
                ((CloseSocket) m_outputStream).closeSocket();
            }
           throw new TLIOException(new StreamClosedException(e));
       }
    }
    
    public void writeLogoffResponse() throws IOException{
	   try {
		   initDataOutputStream();
		   SessionResponse.prepareAndSendByteBufferForLogoff(m_dos);
	   } catch (IOException e) {	    	
	       // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	       throw new TLIOException(new StreamClosedException(e));
	   }
    }
	public void writeCommitResponse() throws IOException {
	   try {
		   initDataOutputStream();
		   SessionResponse.prepareAndSendByteBufferForCommit(m_dos);
	    } catch (IOException e) {
	        // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	       throw new TLIOException(new StreamClosedException(e));
	    }
	}
	
	public void writeRollbackResponse() throws IOException {
	   try {
		   initDataOutputStream();
		   SessionResponse.prepareAndSendByteBufferForRollback(m_dos);
	    } catch (IOException e) {
	        // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	       throw new TLIOException(new StreamClosedException(e));
	    }
	}
	
	public void writeTxnParamsResponse() throws IOException {
	   try {
		   initDataOutputStream();
		   SessionResponse.prepareAndSendByteBufferForTxParam(m_dos);
	    } catch (IOException e) {
	        // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	       throw new TLIOException(new StreamClosedException(e));
	    }
	}
	
	public void writeBeginResponse() throws IOException {
	   try {
		   initDataOutputStream();
		   SessionResponse.prepareAndSendByteBufferForBegin(m_dos);
	    } catch (IOException e) {
	        // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	       throw new TLIOException(new StreamClosedException(e));
	    }
	}
	
	public void writeXAResponse() throws IOException {
	   try {
		   initDataOutputStream();
		   SessionResponse.prepareAndSendByteBufferForXAOperation(m_dos);
	    } catch (IOException e) {
	        // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	       throw new TLIOException(new StreamClosedException(e));
	    }
	}
	// writes an exception response; a write failure closes the socket and is not rethrown
	public void writeSessionExceptionResponse(String errorCode, String message) {
	   try {
		   initDataOutputStream();       
		   ExceptionResponse.prepareAndSendByteBuffer(m_dos, new String[]{errorCode}, new String[]{message});    	    	  	  
	    } catch (IOException e) {
	        // on a write failure close the underlying socket
	        if (m_outputStream instanceof CloseSocket) {
	           ((CloseSocket) m_outputStream).closeSocket();
			}
	    }
	}
	
	/**
	 * Initialize dataOutputStream and make sure no NullPointerExeption happens when
	 * other thread tries to initialize the m_dos
	 */
	private void initDataOutputStream(){
		// The stream is created at most once, under the lock, and stays bound to the output stream
		// current at that time. A later setOutputStream does not redirect m_dos.
		if(m_dos == null){
			synchronized(this){
				if(m_dos == null){
					m_dos = new DataOutputStream(m_outputStream); 
				}
			}
		}
	}
}
