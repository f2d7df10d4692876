package com.drabenix.server.workunit.documents;

/**
 * Declares no fields or methods and has no behavior of its own.
 */
class ExceptionResponseData$1
{
}
