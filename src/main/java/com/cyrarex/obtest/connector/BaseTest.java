/*
 * Runs a script of SQL-like lines against a database and checks the recorded output against an
 * expected-result file. The constructor reads connection settings through getConf, which loads and
 * caches the properties file on first use, and then builds the shared Connection and SQLOperation.
 * check echoes each script line into "<resultFile>.executeResult", parses it with Parser and
 * passes it to SQLOperation, which writes row counts or query rows to the same writer. A PREPARE
 * line is stored by name in preparedStats, and the SET lines after it are collected until an
 * EXECUTE line runs it. verify then runs an external diff over the two files.
 */
package com.cyrarex.obtest.connector;

import com.cyrarex.obtest.utility.PGSQLConnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BaseTest {

    private Logger                    logger        = Logger.getLogger(BaseTest.class);

    protected Parser                  parser        = new Parser();
    /**
     * Maps a statement name to the parsed body of its PREPARE line. It is kept across check calls
     * on the same instance, and preparing a name again replaces the earlier entry.
     */
    private HashMap<String, Statement> preparedStats = new HashMap<String, Statement>();
    protected String                  propertyFile;
    protected Connection              connection;
    private SQLOperation              sqlOperation;
    /**
     * Stays null until getConf first loads the file, and is reset to null when a load fails so
     * that the next call tries again.
     */
    protected Properties properties;
    protected Runtime  runTime      = Runtime.getRuntime();

    public BaseTest(String propertyFile) {
    	this.propertyFile=propertyFile;
        // propertyFile must be assigned before this call, because getConf reads it.
        initSqlConnection();
    }

    protected void initSqlConnection() {
        // obconnector.ip and obconnector.port are required: getConf returns null for an absent key
        // or an unreadable file, and trim() would then throw NullPointerException.
        String ip = getConf("obconnector.ip").trim();
        String port = getConf("obconnector.port").trim();
        String user;
        // The user and password are optional and default to empty strings.
        if ((user = getConf("pgsql.user")) == null) {
            user = "";
        }
        String password;
        if ((password = getConf("pgsql.password")) == null) {
            password = "";
        }
        try {
            // The port must be a decimal integer; otherwise parseInt throws NumberFormatException,
            // which this catch does not handle.
            connection = PGSQLConnector.getInstance(ip, Integer.parseInt(port), user.trim(), password.trim())
                .getConnection();
            sqlOperation = new SQLOperation(connection);

        } catch (SQLException e) {
            // After a failure, connection and sqlOperation remain null.
            logger.error("init connection exception: " + e.getMessage());
        }
    }
    /**
     * Returns the value for a key, or null when the key is absent or the file could not be loaded.
     */
    protected String getConf(String property) {
		if (properties == null) {
			properties = new Properties();
			try {
				File f = new File(this.propertyFile);

				properties
						.load(new BufferedReader(new FileReader(f)));
			} catch (Exception e) {
				properties = null;
				logger.error("load property exception", e);
				return null;
			}
		}
		return properties.getProperty(property);
	}
    /**
     * Returns null when the file does not exist, so callers must test the result.
     */
    private BufferedReader openForRead(String testFile) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(testFile);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            return br;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Accepts null; an IOException on close is printed, not thrown.
     */
    private void closeForRead(BufferedReader br) {
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeForWrite(BufferedWriter bw) {
        if (bw != null) {
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Creates or truncates the file, and returns null on IOException.
     */
    private BufferedWriter openForWrite(String tmpResultFile) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {

            fw = new FileWriter(tmpResultFile);
            bw = new BufferedWriter(fw);
            return bw;

        } catch (IOException e) {

            e.printStackTrace();

        }
        return null;
    }

    /**
     * Returns true only when the script finishes and verify finds no difference. Because each raw
     * script line is echoed before its output, the expected file must hold the script lines
     * interleaved with results: for example, "select a from t;" followed by a header line "a" and
     * one line per row.
     */
    public boolean check(String testFile, String resultFile) {

        // For example, resultFile "case1.result" gives "case1.result.executeResult".
        String executeResultFile = resultFile + ".executeResult";
        BufferedReader br = openForRead(testFile);
        BufferedWriter bw = openForWrite(executeResultFile);

        String inLine = null;
        String line = null;

        Statement stat;
        // If either stream failed to open, nothing is executed, but verify still runs below on
        // whatever files exist.
        if (br != null && bw != null) {
            try {
                while ((inLine = br.readLine()) != null) {
                    bw.write(inLine);
                    bw.newLine();
                    line = inLine.trim();

                    // Blank lines are echoed but not parsed.
                    if ("".equals(line)) {
                        continue;
                    }

                    //解析每一行语句
                    stat = parser.getStatement(line);
                    // Lines that do not end in ";" come back as INVALID and are skipped silently
                    // here.
                    if (stat.getType() == StatementType.COMMENT || stat.getType() == StatementType.INVALID) {
                        continue;
                    } else {
                        if (stat.getType() == StatementType.INSERT || stat.getType() == StatementType.DELETE || stat.getType() == StatementType.UPDATE) {
                            // Writes the affected row count, or -1 when SQLOperation caught an
                            // SQLException.
                            int result = sqlOperation.executeUpdate(stat.getSql());
                            bw.write(String.valueOf(result));
                            bw.newLine();
                            continue;
                        } else if (stat.getType() == StatementType.SELECT) {
                            sqlOperation.executeQuery(stat.getSql(), bw);
                            continue;
                        } else if (stat.getType() == StatementType.PREPARE) {

                            // A fresh map for each PREPARE block, so SET values do not carry over
                            // into later blocks.
                            HashMap<String, String> nameValues = new HashMap<String,String>();
                            String statName = stat.getStatName();
                            
                            //包装成语句
                            Statement realStat = parser.getStatement(stat.getSql() + ";");
                            preparedStats.put(statName, realStat);
                            // Reads from the same reader as the outer loop; if the file ends
                            // before an EXECUTE line, the outer loop ends too.
                            while ((inLine = br.readLine()) != null) {

                            	bw.write(inLine);
                            	bw.newLine();
                                line = inLine.trim();
                                stat = parser.getStatement(line);
                                if (stat.getType() == StatementType.SETPARAM) {
                                    String[] nameValue = stat.getSql().split("=", 2);
                                    nameValues.put(nameValue[0], nameValue[1]);
                                } else if (stat.getType() == StatementType.COMMENT || "".equals(line)) {
                                    continue;
                                } else if (stat.getType() == StatementType.INVALID) {
                                    // An invalid line inside a block stops the whole run with
                                    // false, and verify is skipped.
                                    logger.error("invalid statement:" + stat.getSql());
                                    
                                    bw.flush();
                                    if (br != null) {
                                        closeForRead(br);
                                    }
                                    if (bw != null) {
                                        closeForWrite(bw);
                                    }
                                    return false;
                                } else if (stat.getType() == StatementType.EXECUTE) {
                                    sqlOperation.executePrepare(preparedStats, stat, nameValues, bw);
                                    // Only one EXECUTE is handled per PREPARE block.
                                    break;
                                }
                            }

                            continue;
                        } else {
                            // SET or EXECUTE lines that appear outside a PREPARE block end up here
                            // and are only logged.
                            logger.error("invalid statement order" + inLine);
                            continue;
                        }

                    }
                }

            } catch (IOException e) {
                // An IOException stops processing, but control still reaches verify.
                e.printStackTrace();
                logger.error(e.getMessage());
            }
        }

        try {
            if (bw != null) {
                // If flush throws, verify is skipped and false is returned.
                bw.flush();
            }
            if (br != null) {
                closeForRead(br);
            }
            if (bw != null) {
                closeForWrite(bw);
            }

            return verify(executeResultFile,resultFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Runs diff -b --ignore-blank-lines, which ignores changes in the amount of whitespace and
     * ignores blank lines. Its output is copied to "<resultFile>.diff" and to stdout. The diff
     * program must be on the PATH.
     */
    private boolean verify(String executeResultFile,String resultFile) {
        String diffFile = resultFile + ".diff";
        String[] diffCommand = { "diff", "-b", "--ignore-blank-lines", executeResultFile, resultFile };

        try {
            // stderr is merged into the output, so a diff error such as a missing file makes the
            // diff file nonempty and the result false.
            Process p = new ProcessBuilder(diffCommand).redirectErrorStream(true).start();
            File diff = new File(diffFile);

            FileWriter fw = new FileWriter(diff);
            BufferedWriter bw = new BufferedWriter(fw);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            // The output is read fully before waitFor, so the child process cannot block on a full
            // pipe.
            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.newLine();
                
                System.out.println(line);
            }
            br.close();
            bw.close();
           


            int exitValue = p.waitFor();
            if (diff.isFile() && diff.exists()) {

                // diff exits with 1 when the files differ and 2 on trouble; both give false here.
                if (diff.length() == 0 && exitValue == 0) {
                    boolean deleted = diff.delete();
                    if (deleted) {
                        System.out.println("there are no diff between File " + executeResultFile + " AND " + "File "
                                                 + resultFile);
                    } else {
                        System.out.println("there are no diff between File " + executeResultFile + " AND " + "File "
                                                 + resultFile + " .But we can't delete it");
                    }
                    return true;

                } else {
                    System.out.println("there exists diff between File " + executeResultFile + " AND " + "File "
                                             + resultFile + " .Diff file is " + diffFile);
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
        return false;
    }
}
