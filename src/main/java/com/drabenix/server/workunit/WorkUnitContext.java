/*
 * Declares an empty class with no fields or methods.
 */
package com.drabenix.server.workunit;

public class WorkUnitContext
{
}
