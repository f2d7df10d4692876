package com.drabenix.connector.manager.server;

import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.TLException;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.npool.PoolFactory;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class SocketListener implements Runnable {
  private ConnectionManagerImpl m_connectionManager;
  private static final HashMap m_listeners = new HashMap();
  private final int m_listenPort;
  private boolean m_isListening = true;
  private final ServerSocket m_serverSocket;
  private Thread m_listenerThread;
  private short m_refCount;

  private final Map m_pendingConnections;
  private final Map m_pendingTasks;
  private boolean m_tcpNoDelay;
  /**
   * This value represents the time to wait, in milliseconds, for an
   * available resource. The default value is 5 seconds.
   */
  private long m_waitForAvailabeResouceTime = 5000L;

  private SocketListener(Integer listenPort, Properties properties, ConnectionManagerImpl connectionManager)
    throws IOException {

    m_pendingConnections = new HashMap();
    m_pendingTasks = new HashMap();
    m_listenPort = listenPort.intValue();
    m_refCount = 1;

    ConfigurableServerSocket configurableSocket = new ConfigurableServerSocket(properties);

    m_serverSocket = configurableSocket.getImpl();

    m_connectionManager = connectionManager; //set connection manager
    m_tcpNoDelay = true;
    String noDelayStr = properties.getProperty("TCPNoDelay");
    if (noDelayStr != null)
      m_tcpNoDelay = Boolean.parseBoolean(noDelayStr);

    // started last, so the thread sees every field set above
    if (m_serverSocket != null) {
      m_listenerThread = new Thread(this);
      m_listenerThread.setDaemon(true);
      m_listenerThread.start();
    }

  } //end of constructor


  protected final static SocketListener getSocketListener(Properties properties, ConnectionManagerImpl connectionManager)  throws IOException{

    Integer listenPort = new Integer(properties.getProperty("port"));

    synchronized (m_listeners) {

      if (m_listeners.containsKey(listenPort)) {

        SocketListener r = (SocketListener)m_listeners.get(listenPort);
        r.incrementRefCount();

        return r;

      } else {

        SocketListener r = new SocketListener(listenPort, properties, connectionManager);
        m_listeners.put(listenPort, r);

        return r;

      }

    }
  } //end of method

  public void setConnectionManager(ConnectionManagerImpl connectionManager) {
    this.m_connectionManager = connectionManager;
  } //end of setConnectionManager()

  public void run() {

    Thread.currentThread().setName("SocketListener :"+m_serverSocket.getLocalPort());

    while (m_isListening) {
      Object completionObject = null;
      Connection connection = null;

      try {

        Socket socket = m_serverSocket.accept();
        socket.setTcpNoDelay(m_tcpNoDelay);

        connection = new Connection(socket, Connection.READER, m_connectionManager);
        connection.setSO_Timeout(0); // reset time out

        Message requestPacket = null;
        try {

          completionObject = readSerialized(connection);
          requestPacket = (completionObject != null) ? (Message) completionObject : new Message(connection);

        }//end of try
        catch (EOFException e) {

          connection.close();

        }//end of catch
        catch (IOException e) {
          if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
            LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
            logEvent.set("exception",e);
            m_connectionManager.logConnectionEvent(logEvent);}

          if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
            LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
            logEvent.set("message","IO EXCEPTION WHILE READING REQUEST DATA : CLOSING SOCKET");
            m_connectionManager.logConnectionEvent(logEvent);}

          connection.close();
        }//end of catch-IOException
        catch(TLException e) {
          if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
            LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
            logEvent.set("exception",e);
            m_connectionManager.logConnectionEvent(logEvent);}

          if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
             LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
             logEvent.set("message","TL EXCEPTION WHILE READING REQUEST DATA : CLOSING SOCKET");
             m_connectionManager.logConnectionEvent(logEvent);
          }
          connection.close();
        }//end of catch TLException
        if (requestPacket != null && !(requestPacket.isNOPOperation()) ) {


          if (requestPacket.getOperation() == Message.OPERATION_HANDSHAKE) {


            //Execute the Handshake
            try{
              Message handshakeResponse = m_connectionManager.handshake(requestPacket);

              if (handshakeResponse != null) {
                //Send back the properties Specific Response.
                JCASpecificResponse.prepareAndSendByteBufferForHandShake(new DataOutputStream(
                    connection.
                    getOutputStream()), (Properties) handshakeResponse.getMessageObject());
              }
              else {
                //Send back the properties Specific Response.
                JCASpecificResponse.prepareAndSendByteBufferForHandShake(new DataOutputStream(
                    connection.
                    getOutputStream()), null);
              }

            }
            catch (Exception e) {
              if (e instanceof TLException) {
                TLException tle = (TLException) e;
                if (tle.isUserFacing()) {
                  tle.promote();
                }

              }
              connection.closeSocket();
              connection = null;
              throw e;
            }
          }


          PeerAddress srcPeerAddress = requestPacket.getSourcePeerAddress(); //get source address
          synchronized (this) {

            /*
             * get peer on the basis of the source address, falling back to
             * the target address
             */
            ReaderConnectionPeer peer = m_connectionManager.
                getPeer(srcPeerAddress);

            if(null == peer){
              peer = m_connectionManager.getPeer(requestPacket.getTargetPeerAddress());
            }

            if (requestPacket.getOperation() == Message.OPERATION_HANDSHAKE) {
              // the handshake is answered: its connection is not read from again
              connection.close();
              continue;
            }

            if (peer == null) {

              m_connectionManager.handshake(requestPacket);
              requestPacket.removeMessageObject();
              peer = m_connectionManager.
                  getPeer(requestPacket.
                          getSourcePeerAddress());
            }
            else {
              peer.releasePhantomConnections();
            }

            connection.setOwner(peer); //set connection owner

            ReadTask task = new ReadTask(connection);
            task.setConnectionManager(m_connectionManager);
            task.setInitialMessage(requestPacket); //set initial packet information

            /*wrap connection output stream in data output stream*/


            OutputStream out = connection.getOutputStream();

            if (peer.isAtMaxCapacity()) {

              peer.logError("Operation failed, connection pool info: "+peer.getWorkerThreadPoolInfo());

              /*
               * mark the request as failed and send an error status back
               */
              requestPacket.setOperation(Message.OPERATION_ESTABLISH_FAILED);

              JCASpecificResponse.prepareAndSendByteBufferForEstablish(new DataOutputStream(
                 out),JCASpecificResponse.ESTABLISH_FAIL);
              // send packet
              out.flush();


              //close the socket
              connection.closeSocket();
            }else if(isAtLicenseLimitCapacity()){
              peer.logError("Operation failed, connection pool info: "+peer.getWorkerThreadPoolInfo());

              /*
               * mark the request as failed and send an error status back
               */
              requestPacket.setOperation((short) 94);

              JCASpecificResponse.prepareAndSendByteBufferForEstablish(new DataOutputStream(
                 out),2);
              // send packet
              out.flush();

              //close the socket
              connection.closeSocket();

            }

            else {

              if (requestPacket.getOperation() == Message.OPERATION_ESTABLISH) {

                JCASpecificResponse.prepareAndSendByteBufferForEstablish(new DataOutputStream(
                    out),JCASpecificResponse.ESTABLISH_SUCCESS);
              }

              out.flush();

              connection.resetRefCount(); //connection is established
              peer.startReading(connection, task);
            }//end of else
          } //end of synchronized block
        }
      }//end of try
      catch (ClassCastException e) {

        if (completionObject instanceof Long && //for shutdown hook
            (connection.isConnectionLocal())) {
          m_connectionManager.shutdown();
          m_isListening = false;
        }
        else {
          if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
            LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
            logEvent.set("exception",e);
            m_connectionManager.logConnectionEvent(logEvent);
          }
        }//end of else
      }//end of catch
      catch (Throwable t) {
        if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
          LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
          logEvent.set("exception",t);
          m_connectionManager.logConnectionEvent(logEvent);
        }

        if (connection != null) {
          connection.close();
        }
      }//end of catch
    } //end of while loop
  } //end of run method

  /**
   * Closes the server socket: only the server's shutdown stops a listener, for all its peers.
   */
  public void stopListening() {

    m_refCount = 0;
    if (m_refCount == 0) {

      m_isListening = false;
      try {
        // under the lock getSocketListener hands listeners out with
        synchronized (m_listeners) {
          m_listeners.remove(Integer.valueOf(this.m_listenPort));
          m_serverSocket.close();
        }

      }//end of try
      catch (Exception e) {
        if(m_connectionManager.isLoggingEnabled(LogEvent.ERROR)){
          LogEvent logEvent = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
          logEvent.set("exception",e);
          logEvent.set("message",e.getMessage());
          m_connectionManager.logConnectionEvent(logEvent);
        }
      }
    }
  } //end of stopListening()

  /**
   * Returns the current recorded reference count.
   *
   * @return the reference count.
   */
  protected final int getReferenceCount() {

    return m_refCount;
  } //end of getReferenceCount()

  /**
   * Increment the reference count by one.
   */
  protected final synchronized void incrementRefCount() {

    m_refCount++;
  } //end of incrementRefCount()

  /**
   * Decrement the reference count by one.
   */
  protected final synchronized void decrementRefCount() {

    m_refCount--;
  } //end of decrementRefCount()

  /**
   * Starts reading on every pending connection whose key begins with the
   * remote host of the given address, owned by the given peer.
   * @param virtualAddress address whose remote host selects the pending connections.
   */
  final void executePending(PeerAddress virtualAddress, ReaderConnectionPeer peer) {

    synchronized (this) {

      for(Iterator iter = m_pendingConnections.keySet().iterator(); iter.hasNext();){

        String key = (String)iter.next();

        if (key.startsWith(virtualAddress.getRemoteHost())) {

          Connection connection = (Connection)m_pendingConnections.get(key);
          iter.remove();

          ReadTask task = (ReadTask)m_pendingTasks.get(key);
          connection.setOwner(peer);
          peer.startReading(connection, task);
        }
      }
    }
  }

  public String toString() {

    return "SocketListener "+m_listenPort;
  }

  /**
   * Reads a Java-serialized object (ServerShutdown's Long) sent on a local connection; returns
   * null, with nothing read, when the connection is remote or does not start with one.
   */
  static Object readSerialized(Connection connection) throws IOException, ClassNotFoundException {
    if (!connection.isConnectionLocal()) return null;
    InputStream in = connection.getInputStream();
    try {
      in.mark(2);
      boolean serialized = in.read() == 0xAC && in.read() == 0xED;
      in.reset();
      if (!serialized) return null;
      return new ObjectInputStream(in).readObject();
    } finally {
      connection.releaseInputStream();
    }
  }

  private boolean isAtLicenseLimitCapacity(){

    int maximumWorkerCount = PoolFactory.getInstance().getLimit();
    if(maximumWorkerCount == Integer.MAX_VALUE){
      return false;
    }

    int totalConnectionCount = getTotalCheckedOutCount();
    //sleeping for some time to check connections are available or not.
    long timeout = m_waitForAvailabeResouceTime;
    while((totalConnectionCount >= maximumWorkerCount) && timeout > 0){
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
      }
      timeout = timeout - 1000;
      totalConnectionCount = getTotalCheckedOutCount();
    }
    if(totalConnectionCount >= maximumWorkerCount){
      //sleep was over but no free worker found
      return true;
    }else{
      return false;
    }
  }

  private int getTotalCheckedOutCount(){

    int totalConnectionCount = 0;
    Hashtable connectionPeers = m_connectionManager.getConnectionPeers();

    if(connectionPeers != null){
      Iterator iterator = connectionPeers.values().iterator();

      while(iterator.hasNext()){
        ReaderConnectionPeer connectionPeer = (ReaderConnectionPeer) iterator.next();
        totalConnectionCount = totalConnectionCount + connectionPeer.getWorkerThreadPoolCheckedOutCount();
      }
    }
    return totalConnectionCount;
  }

}//end of class
