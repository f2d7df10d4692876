/*
 * Hands a stream to a managed input or output stream after a delay, as a Runnable meant to run on
 * its own thread. A constructor or the setters record the stream, the managed target and the sleep
 * time; run() sleeps, then passes the stream to the target chosen by the last setter called.
 */
package com.drabenix.connector.manager;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * StreamProviderTest
 */
public final class StreamProviderTest implements Runnable {

  private InputStream   m_inputStream;
  private OutputStream  m_outputStream;
  private boolean       m_isInputStream;
  private Object        m_stream;
  private long          m_sleepTime;

  /********************************************************************************************
   *                              Public methods
   ********************************************************************************************/

  StreamProviderTest() {}
  public StreamProviderTest(ManagedInputStream a_managedStream, InputStream a_inputStream, long a_sleepTime) {
    setInputStream(a_inputStream);
    m_stream = a_managedStream;
    m_sleepTime = a_sleepTime;
  }
  public StreamProviderTest(
    ManagedOutputStream a_managedStream,
    OutputStream        a_outputStream,
    long                a_sleepTime
  ) {
    setOutputStream(a_outputStream);
    m_stream = a_managedStream;
    m_sleepTime = a_sleepTime;
  }
  public void run() {
    try {
      Thread.sleep(m_sleepTime);
    }
    catch (InterruptedException e) {
      // An interrupted sleep is ignored.
    }

    if (m_isInputStream) {

      // The cast holds only when m_stream is a ManagedInputStream; setManagedInputStream accepts
      // any Object, so a mismatched target fails here with ClassCastException.
      ManagedInputStream is = (ManagedInputStream)m_stream;

      // The flag passed is true exactly when the supplied stream is an ObjectInputStream.
      if (m_inputStream instanceof ObjectInputStream) {
        is.setInputStream(m_inputStream, true, null);
      }
      else {
        is.setInputStream(m_inputStream, false, null);
      }
    }
    else {
      ((ManagedOutputStream)m_stream).setOutputStream(m_outputStream);
    }

  }
  public void setInputStream(InputStream a_inputStream) {
    // Whichever setter ran last decides which branch run() takes; the other stream field keeps its
    // old value but is ignored.
    m_isInputStream = true;
    m_inputStream   = a_inputStream;
  }
  public void setOutputStream(OutputStream a_outputStream) {
    m_isInputStream = false;
    m_outputStream  = a_outputStream;
  }
  public void setManagedInputStream(Object a_managedInputStream) {
    m_stream = a_managedInputStream;
  }
  public void setSleepTime(long a_sleepTime) {
    m_sleepTime = a_sleepTime;
  }
}
