/*
 * Reports EIS product and vendor details from the AdapterProperties singleton, and the user name
 * from the managed connection it was made for.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.resources.AdapterProperties;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

public final class ConnectionMetaDataImpl implements ConnectionMetaData {

    private final ManagedConnectionImpl m_managedConnection;
    private final AdapterProperties     m_metaData;

    ConnectionMetaDataImpl(ManagedConnectionImpl managedConnection) throws ResourceException {

        m_managedConnection = managedConnection;

        // Any Throwable from loading the adapter properties, errors included, is printed to the
        // managed connection's log writer and rethrown wrapped in an EISResourceException.
        try {
          m_metaData = AdapterProperties.getInstance();
        }
        catch (Throwable e) {
          EISResourceException ere;
          ere = new EISResourceException(e);
          e.printStackTrace(managedConnection.getLogWriter());
          throw  ere;
        }
    }

    public String getEISProductName() throws ResourceException {

      return m_metaData.getEISProductName();
    }

    public String getEISProductVersion() throws ResourceException {

      return m_metaData.getEISProductVersion();
    }

    public String getUserName() throws ResourceException {

      // Read live from the managed connection, so it reflects the user at call time, not at
      // construction.
      return m_managedConnection.getUser();
    }

    public java.lang.String getEISVendorName() throws ResourceException {

      return m_metaData.getEISVendorName();
    }
}
