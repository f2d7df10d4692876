/*
 * Runs one WorkUnit on a processor thread by passing it to a static ServerFacade, logs any
 * TLException through the given log manager, then closes the unit. The facade is looked up once
 * when the class loads and can be replaced later through setSystemFacadeImpl.
 */
package com.drabenix.connector.manager.server;

import com.drabenix.connector.manager.ConnectionLogManager;
import com.drabenix.error.TLException;
import com.drabenix.server.ServerFacade;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.ntask.Worker;

public final class WorkUnitTask implements Worker {
  private WorkUnit m_workUnit;
  private ConnectionLogManager m_logManager;
  private static ServerFacade systemFacade;

  static {
    try {
      systemFacade = ServerFacadeFactory.getServer();
    }
    catch (Exception e) {
      systemFacade = null;
    }
  }

  public WorkUnitTask(WorkUnit workUnit, ConnectionLogManager logManager) throws
      Exception {

    // Rejected here so that execute always starts with a unit to run and close.
    if (null == workUnit) {

      throw new Exception("The WorkUnit to be executed cannot be null.");
    }

    m_workUnit = workUnit;
    m_logManager = logManager;
  } //end of constructor

  /**
   * Executes task.
   *
   */
  public void execute() {

    try {
      systemFacade.execute(m_workUnit);
    }
    catch (TLException e) {
      if (m_logManager.isLoggingEnabled(LogEvent.ERROR)) {
        LogEvent logEvent = LogEvent.ERROR.newFor(m_logManager.
            getConnectionLogListener());
        logEvent.set("exception", e);
        m_logManager.logConnectionEvent(logEvent);
      }

    }finally{

      if(m_workUnit != null){
        m_workUnit.close();
      }

      // Dropping both references once the task has run means a repeated execute finds no unit and
      // skips the close.
      m_workUnit = null;
      m_logManager = null;
    }
  } //end of execute

  /**
   * Responsible for initiating proper action when a processor thread times
   * out.
   */
  protected void timeOut() {

  }

  public String getId() {

    return null;
  }

  /**
   * WorkUnitHandler.setSystemFacadeImpl forwards here; the new facade serves every task run after
   * the call.
   */
  static void setSystemFacadeImpl(ServerFacade systemFacadeImpl) {

    systemFacade = systemFacadeImpl;
  }



} //end of class
