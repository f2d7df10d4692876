/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.security;

import com.drabenix.error.TLException;
import com.drabenix.util.AuthenticationObject;

/**
 * Checks credentials. The result is the session's credentials, or null for an anonymous
 * session; refused credentials are an error.
 */
public interface AuthenticationHandler {

    AuthenticationObject authenticate(Object credentials) throws TLException;
}
