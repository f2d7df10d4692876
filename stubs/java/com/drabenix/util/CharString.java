/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

/**
 * Character text built from a String.
 */
public class CharString extends CharArrayReference {

    public CharString(String text) {
        super(text.toCharArray());
    }
}
