package com.drabenix.connector.manager.server;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.MessageHandler;
import com.drabenix.server.ServerFacade;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.WorkUnitFactory;
import com.drabenix.util.Home;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorFactory;

public final class WorkUnitHandler implements MessageHandler {

  private static WorkUnitHandler instance;
  private ConnectionManagerImpl m_connectionManager;
  private static Processor processor;
  private static LogListener m_traceLog;
  static{
    try {
      m_traceLog = LogManager.getInstance().getLogListener("TraceLog");
    }
    catch (Exception e) {
      System.err.println("WorkUnitHandler failed to get reference to trace log");
    }
  }
  private WorkUnitHandler() throws Exception{
    createTaskProcessor();
  } //end of constructor


  public void setConnectionManager(ConnectionManagerImpl connectionManager) {
    this.m_connectionManager = connectionManager;
  }

  /**
   * Invoked by the connection manager to initiate message processing.
   *
   * @param message
   */
  public final void processMessage(Message message) {

    switch (message.getOperation()) {

      case Message.OPERATION_REQUEST :
        handleRequest(message);
        break;
      case Message.OPERATION_SERVER_SHUTDOWN :
          shutDown();
          break;



      default :
        break;
    } //end of switch
  } //end of processMessage

  /**
   * Retrieves the global work unit handler instance. If the instance has not been
   * initialized then do so.
   *
   * @return the work unit handler instance.
   * @throws Exception if an error occurs during instance creation.
   */
  public static synchronized WorkUnitHandler getWorkUnitHandler() throws Exception {

    if (instance == null) {

      instance = new WorkUnitHandler();
    }

    return instance;
  } //end of getWorkUnitHandler()

  /*
   * Get the WorkUnit, bind it to the response for the message, and hand a
   * WorkUnitTask to the processor.
   *
   */
  private void handleRequest(Message message) {

    try {

      if (null == processor) {

        createTaskProcessor();
      }
      WorkUnit workUnit = (WorkUnit) message.removeMessageObject();

      WorkUnitFactory.bind(workUnit,message.getTrailer(),m_connectionManager.response(message));
      WorkUnitTask task = new WorkUnitTask(workUnit,m_connectionManager);

      processor.execute(task);
    }
    catch(Exception e){
      if(m_traceLog != null && m_traceLog.isEnabledFor(LogEvent.ERROR)){
        LogEvent logEvent = LogEvent.ERROR.newFor(m_traceLog);
        logEvent.set("message",e.getMessage());
        logEvent.set("exception",e);
        m_traceLog.log(logEvent);
      }
    }

  }//end of handleRequest
  public static  void shutDown() {

     processor.close();
     processor = null;
     Home.shutdown();
   }

   private static void createTaskProcessor() throws Exception {

     processor = ProcessorFactory.getProcessorFactory().
         createProcessor("WorkUnitHandler");

     WorkUnitHandlerProcessorContext context =
         new WorkUnitHandlerProcessorContext(processor);
     processor.configure(context);
   }

   public static void setSystemFacadeImpl(ServerFacade  serverFacadeImpl){

    WorkUnitTask.setSystemFacadeImpl(serverFacadeImpl);

  }

}//end of class
