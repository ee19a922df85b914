/*
 * Kinds of parsed line; INSERT also covers REPLACE statements.
 */
package com.cyrarex.obtest.connector;

public enum StatementType {
    INSERT,
    DELETE,
    SELECT,
    PREPARE,
    SETPARAM,
    EXECUTE,
    COMMENT,
    INVALID,
    UPDATE
}
