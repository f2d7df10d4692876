/*
 * Names the EIS function an interaction should run, and announces changes to that name to
 * registered PropertyChangeListeners under the property "function". Static constants give
 * ready-made specs for common functions. Each is one shared instance, so setFunction on it changes
 * it for every holder.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.ConnectorConstants;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.resource.cci.InteractionSpec;

public class EISInteractionSpec implements InteractionSpec {

    private String m_function;

    public static final String EVENT_FUNCTION_NAME = "function";

    public static final EISInteractionSpec LOGON     = new EISInteractionSpec(ConnectorConstants.FUNCTION_LOGON);
    public static final EISInteractionSpec LOGOFF    = new EISInteractionSpec(ConnectorConstants.FUNCTION_LOGOFF);
    public static final EISInteractionSpec QUERY     = new EISInteractionSpec(ConnectorConstants.FUNCTION_QUERY);
    public static final EISInteractionSpec LOCK      = new EISInteractionSpec("lock");
    public static final EISInteractionSpec UNLOCK    = new EISInteractionSpec(ConnectorConstants.FUNCTION_UNLOCK);

    public static final EISInteractionSpec PREPARED_QUERY   = new EISInteractionSpec("prepared-query");
    public static final EISInteractionSpec CALLABLE_QUERY   = new EISInteractionSpec("callable-query");


    private final PropertyChangeSupport m_changes;

    public EISInteractionSpec(String function) {

        m_function  = function;
        m_changes   = new PropertyChangeSupport(this);
    }

    public void setFunction(String function) {
        String oldValue = m_function;
        m_function = function;
        // PropertyChangeSupport sends no event when the old and new names are equal and non-null.
        m_changes.firePropertyChange(EVENT_FUNCTION_NAME, oldValue, m_function);
    }

    public String getFunction() {

        return m_function;
    }

    public void addPropertyChangeListener (PropertyChangeListener listener) {

        m_changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {

        m_changes.removePropertyChangeListener(listener);
    }

  /**
   * The copy has the same function but a fresh PropertyChangeSupport, so listeners of the original
   * are not carried over.
   */
  public Object clone() {
    return new EISInteractionSpec(getFunction());
  }

}
