/*
 * Carries an optional set of six connection configuration values, written and read by hand through
 * Externalizable. writeExternal emits one flag byte, 0 for none and 1 for present, followed by the
 * six values as longs in constructor order; readExternal reads the flag and, only when it is 1,
 * reads six longs back. The public no-argument constructor is required for Externalizable, which
 * creates the object with it before calling readExternal.
 */
package com.drabenix.connector.manager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * StreamTerminator object will mark the end of a persistent connection stream.
 */

public final class StreamTerminator implements Serializable, Externalizable {

  private long[] m_connectionConfigValues;

  /********************************************************************************************
   *                              Public methods
   ********************************************************************************************/

  /**
   * Creates a terminator carrying six connection configuration values.
   */
  public StreamTerminator(
    final int a_incomingTimeout,
    final int a_outgoingTimeout,
    final int a_idleTimeout,
    final long a_pingInterval,
    final long a_processingDelay,
    final long a_incomingTimeoutDelay
  ) {
    // The three int timeouts widen to long so all six share one array; indexes 0 to 5 follow
    // parameter order, so the idle timeout sits at index 2.
    m_connectionConfigValues =
      new long[]{
        a_incomingTimeout,
        a_outgoingTimeout,
        a_idleTimeout,
        a_pingInterval,
        a_processingDelay,
        a_incomingTimeoutDelay};
  }
  /**
   * Creates a terminator without configuration values.
   */
  public StreamTerminator() {
    m_connectionConfigValues = null;
  }
  /**
   * Returns the internal array itself, so a caller's changes alter this terminator; null means it
   * was built without values or read with a flag other than 1.
   */
  public final long[] getConnectionConfigValues() {
    return m_connectionConfigValues;
  }

  /********************************************************************************************
   *                              Externalizable interface methods
   ********************************************************************************************/

  public void writeExternal(final ObjectOutput a_outputStream) throws IOException {
    if (m_connectionConfigValues == null) {
      a_outputStream.write(0);
    }
    else {
      a_outputStream.write(1);
      a_outputStream.writeLong(m_connectionConfigValues[0]);
      a_outputStream.writeLong(m_connectionConfigValues[1]);
      a_outputStream.writeLong(m_connectionConfigValues[2]);
      a_outputStream.writeLong(m_connectionConfigValues[3]);
      a_outputStream.writeLong(m_connectionConfigValues[4]);
      a_outputStream.writeLong(m_connectionConfigValues[5]);
    }
  }
  public void readExternal(final ObjectInput a_inputStream)
    throws IOException, ClassNotFoundException {
    byte[] flag = new byte[1];
    // Any flag value other than 1, including 0, leaves the array null and no longs are read.
    a_inputStream.read(flag, 0, 1);
    if (flag[0] == 1) {
      m_connectionConfigValues = new long[6];
      m_connectionConfigValues[0] = a_inputStream.readLong();
      m_connectionConfigValues[1] = a_inputStream.readLong();
      m_connectionConfigValues[2] = a_inputStream.readLong();
      m_connectionConfigValues[3] = a_inputStream.readLong();
      m_connectionConfigValues[4] = a_inputStream.readLong();
      m_connectionConfigValues[5] = a_inputStream.readLong();
    }
  }
}
