/*
 * Creates a connection manager at plugin startup, links it with the work-unit handler and the
 * server facade, and stops it at shutdown. The wiring runs inside an anonymous Action, which is
 * wrapped in a SystemAction and executed through SynchronousAction. The manager field is the only
 * state that startup and shutdown share.
 */
package com.drabenix.connector.plugin;

import com.drabenix.connector.manager.server.ConnectionManagerImpl;
import com.drabenix.connector.manager.server.WorkUnitHandler;
import com.drabenix.error.TLException;
import com.drabenix.server.ServerFacade;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SynchronousAction;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.plugin.AbstractPlugin;
import com.drabenix.util.security.AuthenticationHandler;

public class ConnectionManagerPlugin extends AbstractPlugin {

	/**
	 * Null until startup's action reaches the constructor call; while it is null, shutdown skips
	 * stopping the manager.
	 */
	private ConnectionManagerImpl m_connectionManager;
	private static final String PLUGIN_DESCRIPTION="Connection Manager plugin manages connections to Rocket MVS Server.";
	private static final String PLUGIN_NAME="Connection Manager";
    
	public String getDescription() {
		return PLUGIN_DESCRIPTION;
	}
    public void startup() {
		Action startAction = new Action() {
			public void doExecute() {				
				try {
					m_connectionManager = new ConnectionManagerImpl();
					WorkUnitHandler bridge = WorkUnitHandler.getWorkUnitHandler();
					ServerFacade serverFacade = ServerFacadeFactory.getServer();	
				    WorkUnitHandler.setSystemFacadeImpl(serverFacade);
					System.out.println("Rocket MVS server bridge is ready.");
					// Handler and manager are linked both ways: the handler gets the manager, and
					// the manager gets the handler for its messages.
					bridge.setConnectionManager(m_connectionManager);	
					m_connectionManager.setMessageHandler(bridge);
					System.out.println("Rocket MVS message handler is registered.");
					// If the facade is not an AuthenticationHandler, the cast fails and the catch
					// below only prints the error, leaving the field set.
					m_connectionManager.setAuthenticationHandler((AuthenticationHandler)serverFacade);
					System.out.println("Rocket MVS authentication handler is registered.");					
				} catch (Exception e) {
					System.out.println("Error on create connection manager: " + e.getMessage());
				}
				
			}
		};
		SystemAction action = new SystemAction(startAction, true);
		new SynchronousAction(action).execute();
	}

    public void shutdown() throws TLException {
        // Any Throwable from stopping is swallowed, so the final message prints either way.
        try {
            if (m_connectionManager != null) {
                m_connectionManager.shutdown();
            }
        } catch (Throwable e) {
        }
		System.out.println("Rocket MVS connection manager has shutdown.");       
    }
    
    public String getName() {
        return PLUGIN_NAME;
    }
}
