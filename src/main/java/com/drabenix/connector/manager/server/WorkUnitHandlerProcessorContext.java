package com.drabenix.connector.manager.server;

import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

final class WorkUnitHandlerProcessorContext implements ProcessorContext {

  /**
   * Global Properties bind name for configuring {@link Processor}s.
   */
  private static final String PROPERTIES_BIND_NAME =
      "ServerConfiguration.Globals.ThreadPooling";

  /**
   * Properties key to retrieve the maximum number of {@link java.lang.Thread}s to be
   * contained in the {@link Processor}'s pool.
   */
  private static final String MAXIMUM_POOL_SIZE = "maxCapacity";

  /**
   * Properties key to retrieve the minimum number of {@link java.lang.Thread}s to be
   * contained in the {@link Processor}'s pool.
   */
  private static final String MINIMUM_POOL_SIZE = "minCapacity";

  /**
   * Properties key to retrieve the maximum amount of time as an
   * integer {@link String} that a {@link java.lang.Thread} can remain idle inside of the
   * {@link Processor}'s pool before being removed.
   */
  private static final String MAXIMUM_IDLE_TIME = "maxIdleTime";

  /**
   * Properties value to indicate that a particular property represented with a
   * maximum value should be treated as having no maximum; that is no maximum limit.
   */
  private static final String UNLIMITED = "UNLIMITED";

  /**
   * The parent {@link Processor} object that created the context.
   */
  private final Processor m_parentProcessor;

  private int m_minimumPoolSize;

  private int m_maximumPoolSize;

  private long m_maximumIdleTime;

  private boolean m_isDaemon;


  WorkUnitHandlerProcessorContext(Processor parentProcessor) throws Exception {

    m_parentProcessor = parentProcessor;
    EventContext ctx = (EventContext)Home.getInitialContext();
    ctx.addNamingListener(PROPERTIES_BIND_NAME, EventContext.OBJECT_SCOPE,
                          new ProcessorConfigurationListener());
    loadProperties();
  }

  public void logInfo(Object source, String message) {

  }

  public void logException(Exception exception, String message) {

  }

  public int getMaximumPoolSize() {

    return m_maximumPoolSize;
  }

  public int getMinimumPoolSize() {

    return m_minimumPoolSize;
  }

  public long getMaximumIdleTime() {

    return m_maximumIdleTime;
  }

  public boolean isDaemon() {

    return m_isDaemon;
  }

  public String toString() {

    UnsyncStringBuffer toString = new UnsyncStringBuffer();
    toString.append("WorkUnitHandlerProcessorContext[ ");

    toString.append(" maximumPoolSize: "+m_maximumPoolSize);
    toString.append(" minimumPoolSize: "+m_minimumPoolSize);
    toString.append(" maximumIdleTime: "+m_maximumIdleTime);
    toString.append(" isDaemon: "+m_isDaemon+" ]");

    return toString.toString();
  }

  private void loadProperties() throws NamingException {

    EventContext ctx = (EventContext)Home.getInitialContext();
    Properties properties = (Properties)ctx.lookup(PROPERTIES_BIND_NAME);

    String maximumPoolSizeAsString = properties.getProperty(MAXIMUM_POOL_SIZE);
    if (UNLIMITED.equalsIgnoreCase(maximumPoolSizeAsString)) {

      m_maximumPoolSize = Integer.MAX_VALUE;
    }
    else {

      m_maximumPoolSize = Integer.parseInt(maximumPoolSizeAsString);
    }

    m_minimumPoolSize =
        Integer.parseInt(properties.getProperty(MINIMUM_POOL_SIZE));

    String maximumIdleTimeAsString =
        properties.getProperty(MAXIMUM_IDLE_TIME);
    if (UNLIMITED.equalsIgnoreCase(maximumIdleTimeAsString)) {

      m_maximumIdleTime = Integer.MAX_VALUE;
    }
    else {

      m_maximumIdleTime = Long.parseLong(maximumIdleTimeAsString);
    }

    m_isDaemon = false;

    m_parentProcessor.configure(this);
  }

  private final class ProcessorConfigurationListener
      implements ObjectChangeListener {

    public void namingExceptionThrown(NamingExceptionEvent nme) {

    }

    public void objectChanged(NamingEvent nme) {

      try {

        loadProperties();
      }
      catch (NamingException ne) {

        logException(ne, ne.getMessage());
      }
    }
  }

}//end of class
