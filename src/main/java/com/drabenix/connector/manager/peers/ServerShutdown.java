package com.drabenix.connector.manager.peers;

import com.drabenix.connector.ConnectorConstants;

import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * <p>
 * Utility class for shutting down the socket Connection Manager remotely.
 * </p>
 */
public final class ServerShutdown {
    
    public static void shutdown(final String[] args) {
        try{
            System.out.println("Shutting down the TigerLogic ServerFacade.");
            int port=ConnectorConstants.DEFAULT_REMOTE_PORT;
            try{
                // A missing or non-numeric first argument throws here and is caught, so the
                // default port is kept.
                port = Integer.parseInt(args[0]);
            }
            catch (Exception e){
                System.out.println("Invalid or unspecified port, using default: "+port);
            }

            Socket socket =
                new Socket("127.0.0.1", port);

            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(new Long(0));
            socket.close();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Unable to shutdown server "+e.getMessage());
            System.exit(-1);
        }
    }
    
    public static void main(String[] args) {
        shutdown(args);
    }

}
