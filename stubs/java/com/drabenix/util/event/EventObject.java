/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.event;

/**
 * An event with a numeric code and a description.
 */
public class EventObject implements Event {

    private final int m_eventCode;
    private final String m_description;

    public EventObject(int eventCode, String description) {
        m_eventCode = eventCode;
        m_description = description;
    }

    public int getEventCode() {
        return m_eventCode;
    }

    public String toString() {
        return m_description;
    }
}
