package com.drabenix.connector.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class that is used as a common utility for address mapping throughout the module
 */
public final class IPMapper
{
    private IPMapper()
    {
    }

    /**
     * Method that maps host name to the IP Address in string format
     * 
     * @param remoteHost a host name (or an IP)
     * 
     * @return a string version of an IP address
     * 
     * @throws UnknownHostException
     */
    public static String mapHostName( String remoteHost )
    throws UnknownHostException
    {
        // The local peer's host name is returned unchanged. Any other name is resolved to an
        // address string, and UnknownHostException is thrown when that fails.
        if ( ConnectionManagerUtil.LOCAL_PEER_ADDRESS.getRemoteHost().equals( remoteHost ))
        {
            return remoteHost;
        }
        else
        {
            return InetAddress.getByName( remoteHost ).getHostAddress();
        }
    }
}
