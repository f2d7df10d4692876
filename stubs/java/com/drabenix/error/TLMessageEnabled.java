/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error;

/**
 * A message with a code, arguments and a user facing state.
 */
public interface TLMessageEnabled {

    boolean isThrowable();

    TLMessageEnabled getTLException();

    String getCode();

    String getDefaultUserLocale();

    void setDefaultUserLocale(String locale);

    boolean isInternationalizable();

    boolean isUserFacing();

    void makeUserFacing();

    String getMessage();

    String getMessage(String userLocale);

    boolean isPromoted();

    void printFullLog();

    String getUnformatedMessage(String userLocale);

    Object[] getArguments();
}
