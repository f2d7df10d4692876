/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery;

/**
 * Names and values of query options. An option name reads "namespace,local-name".
 */
public final class XQueryOptions {

    /** Which diagnostics halt a query: one of the HALT_ON_* values or DO_NOT_HALT. */
    public static final String ERROR_REPORTING_LEVEL = Namespaces.TIG_URI + ",error-reporting-level";

    public static final String HALT_ON_FATAL_ONLY = "fatal_only";

    public static final String HALT_ON_ERRORS_ONLY = "errors_only";

    public static final String HALT_ON_WARNINGS = "warnings";

    public static final String DO_NOT_HALT = "do_not_halt";

    private XQueryOptions() {
    }
}
