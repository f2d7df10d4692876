/*
 * Type codes and descriptions for the five kinds of MessageEvent; codes 1 to 4 match the HEADER,
 * INFORMATION, ERROR and FOOTER values in Message, and meta data events use 5.
 */
package com.drabenix.server.workunit.documents.io;

public interface MessageEventConstants {

    static final int HEADER_EVENT = 1;
    static final int INFORMATION_EVENT = 2;
    static final int ERROR_EVENT = 3;
    static final int FOOTER_EVENT = 4;
    static final int META_DATA_EVENT = 5;

    static final String HEADER_EVENT_DESC = "HEADER EVENT DESC";
    static final String INFORMATION_EVENT_DESC = "INFORMATION EVENT DESC";
    static final String ERROR_EVENT_DESC = "ERROR EVENT DESC";
    static final String FOOTER_EVENT_DESC = "FOOTER EVENT DESC";
    static final String META_DATA_EVENT_DESC = "META DATA EVENT DESC";
}
