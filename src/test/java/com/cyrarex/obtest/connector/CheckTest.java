/*
 * Runs BaseTest.check and Test.main end to end against the connection set up by
 * example/obtest.properties. Each test writes a script (.test) and its expected output (.result)
 * into a temporary folder, or copies the example pair there, then checks the boolean result and
 * the side files written next to the result path: result + ".diff" when output differs and result
 * + ".executeResult" holding what was run. Writing the result into the temporary folder keeps
 * those side files out of the example directory.
 */
package com.cyrarex.obtest.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs against the stand-in for the OceanBase connector that stubs/start.sh starts.
public class CheckTest {

    /**
     * Relative path, so these tests must run with the project root as the working directory.
     */
    private static final String CONFIG = "example/obtest.properties";

    @Rule
    public TemporaryFolder      folder = new TemporaryFolder();

    /**
     * Each vararg becomes one line of the file; the returned path is what check and main take.
     */
    private String write(String name, String... lines) throws IOException {
        Path path = folder.getRoot().toPath().resolve(name);
        Files.write(path, List.of(lines));
        return path.toString();
    }

    /**
     * Copies the example result so a test may edit it, and so its .diff lands in the temporary
     * folder.
     */
    private String copyOfExampleResult() throws IOException {
        Path result = folder.getRoot().toPath().resolve("example.result");
        Files.copy(Paths.get("example/example.result"), result);
        return result.toString();
    }

    @Test
    public void testExampleHasNoDiff() throws IOException {
        String result = copyOfExampleResult();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures standard output; the finally block restores it even if main throws, so later
        // tests still print normally.
        System.setOut(new PrintStream(buffer, true));
        try {
            com.cyrarex.obtest.connector.Test.main(new String[] { CONFIG, "example/example.test", result });
        } finally {
            System.setOut(out);
        }
        // The captured output is the failure message, so a mismatch shows what main printed before
        // its final NO DIFF line.
        assertTrue(buffer.toString(), buffer.toString().endsWith("NO DIFF" + System.lineSeparator()));
        assertFalse(new File(result + ".diff").exists());
    }

    @Test
    public void testChangedResultLeavesDiff() throws IOException {
        String result = copyOfExampleResult();
        Path path = Paths.get(result);
        // Changes one expected row from 'w' to 'y', so the run's real row no longer matches; the
        // diff must show the real line marked < and the edited expected line marked >.
        Files.writeString(path, Files.readString(path).replace("2 'new' 'w'", "2 'new' 'y'"));
        assertFalse(new BaseTest(CONFIG).check("example/example.test", result));
        String diff = Files.readString(Paths.get(result + ".diff"));
        assertTrue(diff, diff.contains("< 2 'new' 'w'") && diff.contains("> 2 'new' 'y'"));
    }

    @Test
    public void testMissingResultFileIsADiff() throws IOException {
        // No file is created here, so check must treat the missing result as a difference and
        // report the missing file in the diff.
        String result = folder.getRoot().toPath().resolve("missing.result").toString();
        assertFalse(new BaseTest(CONFIG).check("example/example.test", result));
        assertTrue(Files.readString(Paths.get(result + ".diff")).contains("No such file"));
    }

    @Test
    public void testSelectWritesEveryColumnType() throws IOException {
        // One statement covering several column types: 3000000000 is beyond int range, char(2) is
        // padded to 'x ', numeric keeps 12.50, and dates and timestamps come out quoted.
        String[] script = { "select 3000000000 as big, 'x'::char(2) as c, 12.50::numeric(5,2) as d,"
                            + " date '2020-01-02' as dt, timestamp '2020-01-02 03:04:05' as ts, 7 as i;" };
        String test = write("types.test", script);
        // The expected layout is the statement echoed, then column labels joined by spaces, then
        // one row.
        String result = write("types.result", script[0], "big c d dt ts i",
            "3000000000 'x ' 12.50 '2020-01-02' '2020-01-02 03:04:05' 7");
        assertTrue(new BaseTest(CONFIG).check(test, result));
    }

    @Test
    public void testPreparedLiteralsAndNoParameters() throws IOException {
        // The doubled quote in 'it''s a=b' must come out as a single quote, and q shows that
        // execute works without a using clause.
        String[] script = { "prepare p from \"select ? as s, ?::date as dt\";", "set @s='it''s a=b';",
                            "set @d=DATE'2020-01-02';", "execute p using @s, @d;",
                            "prepare q from \"select 1 as one\";", "execute q;" };
        String test = write("literals.test", script);
        String result = write("literals.result", script[0], script[1], script[2], script[3], "s dt",
            "'it's a=b' '2020-01-02'", script[4], script[5], "one", "1");
        assertTrue(new BaseTest(CONFIG).check(test, result));
    }

    @Test
    public void testExecuteErrors() throws IOException {
        // Three failing executes: an unknown statement name, an unknown variable, and the value
        // abc for a parameter compared with column a.
        String[] script = { "prepare s1 from \"select a from t1 where a = ?\";", "set @x=1;",
                            "execute nosuch using @x;", "prepare s2 from \"select a from t1 where a = ?\";",
                            "execute s2 using @unknown;", "prepare s3 from \"select a from t1 where a = ?\";",
                            "set @x=abc;", "execute s3 using @x;" };
        String test = write("errors.test", script);
        // Each failed execute adds one ERROR line after its statement and checking goes on to the
        // next line.
        String result = write("errors.result", script[0], script[1], script[2], "ERROR", script[3], script[4],
            "ERROR", script[5], script[6], script[7], "ERROR");
        assertTrue(new BaseTest(CONFIG).check(test, result));
    }

    @Test
    public void testUnparsableLineInPrepareBlockEndsCheck() throws IOException {
        // drop table parses as INVALID, which ends a prepare block.
        String[] script = { "prepare s1 from \"select a from t1 where a = ?\";", "set @x=1;", "drop table t1;",
                            "execute s1 using @x;" };
        String test = write("invalid.test", script);
        String result = write("invalid.result", script[0], script[1], script[2]);
        assertFalse(new BaseTest(CONFIG).check(test, result));
        // The executed lines stop at the invalid one, so execute s1 never runs and check reports a
        // difference.
        assertEquals(List.of(script[0], script[1], script[2]),
            Files.readAllLines(Paths.get(result + ".executeResult"), StandardCharsets.UTF_8));
    }

    @Test
    public void testWrongNumberOfArguments() throws Exception {
        // Starts a separate JVM so the program's exit with status 255 cannot end the test JVM;
        // stderr is merged so the message is read whichever stream carries it.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), com.cyrarex.obtest.connector.Test.class.getName(), CONFIG,
            "example/example.test").redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(255, p.waitFor());
        assertEquals("the number of parameter must be three", output.trim());
    }
}
