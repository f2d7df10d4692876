package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogEvent;

/**
 * Turns a log event into the text line a log writer prints.
 */
public interface LogLayout {

    String format(LogEvent event);
}
