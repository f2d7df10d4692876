/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.common;

/**
 * Base of the contexts through which a caller gives a query its options, variables and input.
 */
public abstract class AbstractQueryContext {
}
