package com.drabenix.connector.manager;

import java.io.Serializable;

/**
 * PeerAddress class comment.
 */
public final class PeerAddress implements Serializable {

  /**
   * The identity string is host:remotePort:listenPort, e.g. "h", "80", "90" give "h:80:90".
   */
  private final static String separator = ":";

  private final String m_remoteHost;
  private final String m_remotePort;
  private final String m_listenPort;
  private final String m_fullPeerAddress;

  /********************************************************************************************
   *                                  Public methods
   ********************************************************************************************/

  public PeerAddress(
    final String a_remoteHost,
    final String a_remotePort,
    final String a_listenPort
  ) {
    m_remoteHost = a_remoteHost;
    m_remotePort = a_remotePort;
    m_listenPort = a_listenPort;
    m_fullPeerAddress =
       m_remoteHost
          + separator + m_remotePort
          + separator + m_listenPort;
  }
  public final String getRemoteHost() {
    return m_remoteHost;
  }
  public final String getRemotePort() {
    return m_remotePort;
  }
  public final String getListenPort() {
    return m_listenPort;
  }
  /**
   * Returns a string representation of this PeerAddress object.
   *
   * @return a string representation of this PeerAddress object.
   */
  public final String toString() {
    return m_fullPeerAddress;
  }
  /**
   * Indicates whether the <code>a_peerAddress</code> argument is equal to this
   * PeerAddress object.
   *
   * @param a_peerAddress  the PeerAddress object to check for equality.
   * @return true if the two match, false otherwise.
   */
  public final boolean equals(Object a_peerAddress) {
    // Equality compares the identity strings of two PeerAddress objects.
    return a_peerAddress instanceof PeerAddress && toString().equals(a_peerAddress.toString());
  }
  /**
   * Returns a hashCode for this PeerAddress object.
   *
   * @return a hashCode for this PeerAddress object.
   */
  public final int hashCode() {
    // Hashes the same string that equals() compares, so equal objects always share a hash code.
    return toString().hashCode();
  }
}
