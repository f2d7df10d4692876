package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.CopyFailedException;
import com.drabenix.error.system.StreamInterruptException;
import com.drabenix.error.system.StreamTimeoutException;
import com.drabenix.util.log.LogManager;
import com.drabenix.util.log.TraceLog;
import com.drabenix.util.log.XmlLogEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Priority;

/**
 * OutputStreamTransformer
 */
public final class OutputStreamTransformer extends InputStream {

  /**
   * Bytes written by transform() collect here until a reader moves them into m_buffer. This object
   * is also the lock and monitor for every reader and writer wait and notify.
   */
  private final ByteArrayOutputStream m_data    = new ByteArrayOutputStream();
  /**
   * The bytes currently handed to readers, with m_bufferCursor as the next index. It starts empty,
   * so the first read reloads from m_data. It is null only after reset().
   */
  private       byte[]                m_buffer  = new byte[0];
  private       int                   m_bufferCursor;
  private       boolean               m_isClosed;
  private       boolean               m_isTimedOut;
  private       boolean               m_isWriterWaiting;
  private       int                   m_bytesWritten;
  private       int                   m_bytesRead;

  private static final XmlLogEvent m_logEvent =
    new XmlLogEvent(OutputStreamTransformer.class.getName());

  private static final TraceLog m_traceLog =
    LogManager.getTraceLog(OutputStreamTransformer.class.getName());

  /********************************************************************************************
   *                              Public methods
   ********************************************************************************************/

  protected OutputStreamTransformer() {
  }
  /**
   * Transforms an OutputStream to an InputStream.
   *
   * @param a_data  an array of bytes to transform to an InputStream
   */
  public final void transform(byte[] a_data) {
    transform(a_data, 0, a_data.length);
  }
  /**
   * Transforms an OutputStream to an InputStream.
   *
   * @param a_data  an array of bytes to transform to an InputStream
   * @param a_offset  the offset of the first byte
   * @param a_length  the number of bytes to transform
   */
  public final void transform(byte[] a_data, int a_offset, int a_length) {

    // A null or zero-length array is ignored, so nothing is counted and no reader is woken.
    if (null == a_data || a_data.length == 0) return;

    synchronized (m_data) {
      m_data.write(a_data, a_offset, a_length);
      m_bytesWritten += a_length;
      // After reset() the first chunk written becomes the read buffer instead of staying in m_data.
      if (null == m_buffer) {
        m_buffer = new byte[a_length];
        System.arraycopy(a_data, a_offset, m_buffer, 0, a_length);
        m_data.reset();
      }
      // Wakes a reader waiting for data.
      m_data.notify();
    }
  }
  /**
   * Returns the number of bytes written but not yet read, or 0 if the stream has been reset.
   *
   * @return the number of unread bytes available for reading
   */
  public int available() {
    // A reset stream reports nothing available, without taking the lock.
    if (null == m_buffer) return 0;
    synchronized (m_data) {
      return m_bytesWritten - m_bytesRead;
    }
  }
  /**
   * Indicates that there are no more data to be written.
   */
  public void close() {
    // The flag is set before the notify, so a woken reader sees the stream closed when it next
    // checks. notify() wakes only one waiting thread. A reset stream gets an empty buffer, so a
    // reader waiting on it sees the end of stream.
    m_isClosed = true;
    synchronized (m_data) {
      if (null == m_buffer) m_buffer = new byte[0];
      m_data.notify();
    }
  }
  /**
   * Closes the stream and marks it as timed out.
   */
  public final void timeout() {
    // The flag is set before close() wakes readers; reloadBuffer throws StreamTimeoutException only
    // when both flags are set and no data remain.
    m_isTimedOut = true;
    close();
  }
  /**
   * Returns a boolean indicating whether or not this InputStream supports the mark
   * and reset methods.
   *
   * @return a boolean indicating whether or not this InputStream supports the mark and reset methods.
   */
  public boolean markSupported() {
    return false;
  }
  /**
   * Reads a single byte from the internal buffer.
   *
   * @return  the int contained in the next byte.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read() throws IOException {

    // Returns the next byte, or -1 once closed with nothing left. A reset stream first blocks in
    // readWait until notified.
    synchronized (m_data) {

      if (null == m_buffer) readWait();

      int ret = -1;

      if (m_bufferCursor >= m_buffer.length) {
        if (m_isClosed && m_data.size() == 0) return ret;
        else reloadBuffer();
        // An empty buffer after the reload means closed with no more data.
        if (m_buffer.length == 0) return ret;
      }

      // Each consumed byte frees space, so a writer waiting on m_data is woken.
      if (true == m_isWriterWaiting) {
        m_data.notify();
      }

      m_bytesRead++;

      // Masking maps the signed byte onto 0..255, e.g. byte -1 returns 255, so data never reads as
      // the end-of-stream value -1.
      ret = m_buffer[m_bufferCursor++] & 0xFF;

      return ret;
    }
  }
  public int read(byte[] target) throws IOException {
    return read(target, 0, target.length);
  }
  /**
   * Fills up to a_length bytes from a_index, reloading from m_data as often as needed. Returns the
   * count copied, or -1 if the stream ended before any byte.
   */
  public int read(byte[] a_targetArray, int a_index, int a_length) throws IOException {

    int ret             = 0;
    int bytesRemaining  = 0;
    int targetCursor    = 0;

    if (null == m_buffer) {
      readWait();
    }

    synchronized (m_data) {

      if (m_bufferCursor >= m_buffer.length) {
        if (m_isClosed && m_data.size() == 0) ret = -1;
        else reloadBuffer();
      }

      bytesRemaining  = m_buffer.length - m_bufferCursor;
      targetCursor    = a_index;

      try {

        if (bytesRemaining < a_length) {

          // Copy what is buffered, then keep reloading until the request is filled
          ret             = bytesRemaining;
          try {
            System.arraycopy(m_buffer, m_bufferCursor, a_targetArray, targetCursor, bytesRemaining);
          }
          catch (ArrayIndexOutOfBoundsException e) {
            if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
              m_logEvent.clear();
              m_logEvent.setException(e);
              StringBuffer sb = new StringBuffer();
              sb.append("\nSource array length: ");
              sb.append(Integer.toString(m_buffer.length));
              sb.append("\nSource cursor position: ");
              sb.append(Integer.toString(m_bufferCursor));
              sb.append("\nTarget array length: ");
              sb.append(Integer.toString(m_buffer.length));
              sb.append("\nSource cursor position: ");
              sb.append(Integer.toString(m_bufferCursor));
              sb.append("\nCopy length: ");
              sb.append(Integer.toString(a_length));
              m_logEvent.setData(sb.toString());
              m_traceLog.fatal(m_logEvent);
            }
            CopyFailedException cfe = new CopyFailedException();
            cfe.setArguments(e.getMessage());
            throw new TLIOException(cfe);
          }
          targetCursor    += bytesRemaining;
          m_bufferCursor  += bytesRemaining;

          while (ret < a_length) {

            reloadBuffer();
            bytesRemaining = a_length - ret;
            // An empty buffer after a reload means closed with no more data. Stop with what was
            // copied, or return -1 if nothing was.
            if (m_buffer.length == 0) {
              if (ret == 0) {
                ret = -1;
              }
              break;
            }

            // The rest of the request fits in the new buffer. Take only that much and leave the
            // remainder for the next read.
            if (m_buffer.length - m_bufferCursor >= bytesRemaining) {

              try {
                System.arraycopy(m_buffer, m_bufferCursor, a_targetArray, targetCursor, bytesRemaining);
              }
              catch (ArrayIndexOutOfBoundsException e) {
                if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
                  m_logEvent.clear();
                  m_logEvent.setException(e);
                  StringBuffer sb = new StringBuffer();
                  sb.append("\nSource array length: ");
                  sb.append(Integer.toString(m_buffer.length));
                  sb.append("\nSource cursor position: ");
                  sb.append(Integer.toString(m_bufferCursor));
                  sb.append("\nTarget array length: ");
                  sb.append(Integer.toString(m_buffer.length));
                  sb.append("\nSource cursor position: ");
                  sb.append(Integer.toString(m_bufferCursor));
                  sb.append("\nCopy length: ");
                  sb.append(Integer.toString(a_length));
                  m_logEvent.setData(sb.toString());
                  m_traceLog.fatal(m_logEvent);
                }
                CopyFailedException cfe = new CopyFailedException();
                cfe.setArguments(e.getMessage());
                throw new TLIOException(cfe);
              }
              m_bufferCursor  += bytesRemaining;
              ret             += bytesRemaining;
              targetCursor    += bytesRemaining;
            }
            else {
              // The new buffer is smaller than what is still wanted, so all of it is taken and the
              // loop reloads again. E.g. asking 10 with 3 buffered and a reload of 4 gives 7, then
              // another reload.
              try {
                System.arraycopy(m_buffer, m_bufferCursor, a_targetArray, targetCursor, m_buffer.length - m_bufferCursor);
              }
              catch (ArrayIndexOutOfBoundsException e) {
                if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
                  m_logEvent.clear();
                  m_logEvent.setException(e);
                  StringBuffer sb = new StringBuffer();
                  sb.append("\nSource array length: ");
                  sb.append(Integer.toString(m_buffer.length));
                  sb.append("\nSource cursor position: ");
                  sb.append(Integer.toString(m_bufferCursor));
                  sb.append("\nTarget array length: ");
                  sb.append(Integer.toString(m_buffer.length));
                  sb.append("\nSource cursor position: ");
                  sb.append(Integer.toString(m_bufferCursor));
                  sb.append("\nCopy length: ");
                  sb.append(Integer.toString(a_length));
                  m_logEvent.setData(sb.toString());
                  m_traceLog.fatal(m_logEvent);
                }
                CopyFailedException cfe = new CopyFailedException();
                cfe.setArguments(e.getMessage());
                throw new TLIOException(cfe);
              }
              ret             += m_buffer.length;
              targetCursor    += m_buffer.length;
            }
          }
        }
        else {
          try {
            System.arraycopy(m_buffer, m_bufferCursor, a_targetArray, a_index, a_length);
            m_bufferCursor += a_length;
            ret = a_length;
          }
          catch (ArrayIndexOutOfBoundsException e) {
            if (m_traceLog.isLoggingEnabledFor(Priority.FATAL)) {
              m_logEvent.clear();
              m_logEvent.setException(e);
              StringBuffer sb = new StringBuffer();
              sb.append("\nSource array length: ");
              sb.append(Integer.toString(m_buffer.length));
              sb.append("\nSource cursor position: ");
              sb.append(Integer.toString(m_bufferCursor));
              sb.append("\nTarget array length: ");
              sb.append(Integer.toString(m_buffer.length));
              sb.append("\nSource cursor position: ");
              sb.append(Integer.toString(m_bufferCursor));
              sb.append("\nCopy length: ");
              sb.append(Integer.toString(a_length));
              m_logEvent.setData(sb.toString());
              m_traceLog.fatal(m_logEvent);
            }
            CopyFailedException cfe = new CopyFailedException();
            cfe.setArguments(e.getMessage());
            throw new TLIOException(cfe);
          }
        }
      }
      finally {
        // This sits in finally, so a waiting writer is woken even when a copy throws.
        if (true == m_isWriterWaiting) {
          m_data.notify();
        }
      }
    }

    if (ret > 0) m_bytesRead += ret;
    return ret;
  }
  /**
   * Drops pending data and the buffer. available() then returns 0, and the next read blocks in
   * readWait until notified.
   */
  public void reset() {
    m_buffer  = null;
    m_data.reset();
    m_bufferCursor  = 0;
    m_bytesWritten  = 0;
    m_bytesRead     = 0;
  }
  public final boolean isTimedOut() {
    return m_isTimedOut;
  }

  /********************************************************************************************
   *                              Private methods
   ********************************************************************************************/

  private void reloadBuffer() throws IOException {
    // Moves all pending bytes into m_buffer at once and empties m_data. With nothing pending:
    // closed and timed out throws, closed alone gives an empty buffer (end of stream), and open
    // waits for a notify.
    m_bufferCursor  = 0;
    synchronized (m_data) {
      while (m_data.size() == 0) {
        if (m_isClosed) {
          if (m_isTimedOut) {
            throw new TLIOException(new StreamTimeoutException());
          }
          else {
            m_buffer = new byte[0];
          }
          return;
        }
        else {
          try {
            m_data.wait();
          }
          catch (Exception e) {
            // Any failure of the wait, including interruption, surfaces as
            // StreamInterruptException.
            throw new TLIOException(new StreamInterruptException());
          }
        }
      }
      m_buffer  = m_data.toByteArray();
      m_data.reset();
    }
  }
  /**
   * Blocks until the next notify on m_data. Interruption becomes StreamInterruptException.
   */
  private void readWait() throws IOException {
    try {
      synchronized (m_data) {
        m_data.wait();
      }
    }
    catch (InterruptedException e) {
      throw new TLIOException(new StreamInterruptException());
    }
  }
}
