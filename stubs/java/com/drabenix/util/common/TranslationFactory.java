/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbered tables that translate names to int codes and back. Code 0 means "unknown".
 * The codes are serialized with work units, so both ends must use these same tables.
 * <ul>
 * <li>1: work-unit functions (query, prepared-query and callable-query are 26, 13 and 24);</li>
 * <li>11: XA functions (codes disjoint from table 1);</li>
 * <li>12: trace levels, by first letter;</li>
 * <li>13: document header (xheader) names;</li>
 * <li>15: request attribute names.</li>
 * </ul>
 */
public final class TranslationFactory {

    private static final Map<Integer, TranslationFactory> TABLES = new HashMap<Integer, TranslationFactory>();

    static {
        TABLES.put(1, new TranslationFactory(
                "logon", 1, "logoff", 2, "commit", 3, "rollback", 4, "tx-params", 5, "begin", 6,
                "read", 7, "insert", 8, "update", 9, "delete", 10, "clear", 11, "verify", 12,
                "prepared-query", 13, "verifyeid", 14, "propertyrequest", 15, "unlock", 16,
                "sqlmetadata", 17, "xa", 18, "lock", 19, "callable-query", 24, "query", 26));
        TABLES.put(11, new TranslationFactory(
                "start", 101, "end", 102, "prepare", 103, "xa_commit", 104, "xa_rollback", 105,
                "recover", 106, "forget", 107, "getTimeout", 108, "setTimeout", 109));
        TABLES.put(12, new TranslationFactory(
                "f", 1, "e", 2, "w", 3, "i", 4, "d", 5));
        TABLES.put(13, new TranslationFactory(
                "type", 1, "description", 2, "length", 3, "wellformed", 4, "valid", 5, "nonxml", 6,
                "created", 7, "createdby", 8, "updated", 9, "updatedby", 10, "llockby", 11,
                "author", 12, "tlockby", 13, "level", 14, "filename", 15, "encoding", 16,
                "entryid", 17, "validatingversion", 18));
        TABLES.put(15, new TranslationFactory(
                "id", 1, "request-id", 2, "function", 3, "data", 4, "trace-level", 5,
                "user-name", 6, "user-password", 7, "language", 8, "lock", 9, "encoding", 10,
                "trans", 11, "valversion", 12, "session-id", 13, "query-options", 14));
    }

    private final Map<String, Integer> m_codes = new HashMap<String, Integer>();
    private final Map<Integer, String> m_names = new HashMap<Integer, String>();

    /**
     * @param pairs name, code, name, code, ...
     */
    private TranslationFactory(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            m_codes.put((String) pairs[i], (Integer) pairs[i + 1]);
            m_names.put((Integer) pairs[i + 1], (String) pairs[i]);
        }
    }

    /**
     * The table with the given number; IllegalArgumentException for an unknown table.
     */
    public static TranslationFactory getTranslation(int table) {
        TranslationFactory translation = TABLES.get(table);
        if (translation == null) {
            throw new IllegalArgumentException("Unknown translation table: " + table);
        }
        return translation;
    }

    /**
     * The code of the name; 0 for null or an unknown name.
     */
    public int translate(String name) {
        Integer code = (name == null) ? null : m_codes.get(name);
        return code == null ? 0 : code.intValue();
    }

    /**
     * The name of the code; null for an unknown code.
     */
    public String translate(int code) {
        return m_names.get(code);
    }
}
