/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

/**
 * Character text built over a char array (the array is not copied).
 */
public class CharArraySequence extends CharArrayReference {

    public CharArraySequence(char[] chars) {
        super(chars);
    }
}
