/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.framework;

/**
 * The context a query runs in with system rights.
 */
public final class DefaultSystemContext {
}
