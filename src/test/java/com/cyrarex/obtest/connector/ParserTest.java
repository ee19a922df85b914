/*
 * Checks how Parser.getStatement turns one script line into a Statement with a type, the SQL or
 * arguments it extracted, and a statement name. Data statements keep their text minus the
 * semicolon, the prepare block fields are reduced to their parts, and unsupported or unterminated
 * lines come back as INVALID with the raw line.
 */
package com.cyrarex.obtest.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParserTest {

    private Parser parser = new Parser();

    /**
     * The input line is the assertion message, so a failure shows which line parsed wrongly.
     */
    private void assertStatement(String line, StatementType type, String sql, String statName) {
        Statement stat = parser.getStatement(line);
        assertEquals(line, type, stat.getType());
        assertEquals(line, sql, stat.getSql());
        assertEquals(line, statName, stat.getStatName());
    }

    @Test
    public void testStatementsKeepTheirSqlWithoutSemicolon() {
        // replace into is classed as INSERT; only the trailing semicolon is dropped, case and
        // spacing kept.
        assertStatement("replace into t1 values(1,'abc','x');", StatementType.INSERT,
            "replace into t1 values(1,'abc','x')", "");
        assertStatement("DELETE from t1 where a = 1;", StatementType.DELETE, "DELETE from t1 where a = 1", "");
        assertStatement("update t1 set b='y' where a = 1;", StatementType.UPDATE, "update t1 set b='y' where a = 1",
            "");
        assertStatement("select a, b from t1;", StatementType.SELECT, "select a, b from t1", "");
    }

    @Test
    public void testPrepareBlock() {
        // prepare drops the double quotes and keeps the name; set drops the @ and spaces around
        // the equals sign, giving y='abc'; execute lists variables without @, joined by commas
        // without spaces, and an empty string when there is no using clause.
        assertStatement("prepare s1 from \"select a from t1 where a = ? and b = ?\";", StatementType.PREPARE,
            "select a from t1 where a = ? and b = ?", "s1");
        assertStatement("set @y = 'abc';", StatementType.SETPARAM, "y='abc'", "");
        assertStatement("execute s1 using @x, @y;", StatementType.EXECUTE, "x,y", "s1");
        assertStatement("execute s1;", StatementType.EXECUTE, "", "s1");
    }

    @Test
    public void testSkippedLines() {
        // Comments give empty SQL; a line without a semicolon, drop and commit are INVALID and
        // keep the whole line, semicolon included.
        assertStatement("# a comment;", StatementType.COMMENT, "", "");
        assertStatement("select a from t1", StatementType.INVALID, "select a from t1", "");
        assertStatement("drop table t1;", StatementType.INVALID, "drop table t1;", "");
        assertStatement("commit;", StatementType.INVALID, "commit;", "");
    }

    @Test
    public void testMainPrintsTheSamplePrepare() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Parser.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main must print the sample prepare with its optimizer hint comment intact, followed by
        // the name and type lines in that order.
        assertTrue(buffer.toString().contains("sql:select user_nick from collect_info where /*+rowkey,a:8 */ a = ?"
                                              + System.lineSeparator() + "statName:stmt" + System.lineSeparator()
                                              + "type:PREPARE"));
    }
}
