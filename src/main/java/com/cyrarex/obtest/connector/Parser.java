/*
 * Classifies one script line into a Statement holding a type, SQL text and statement name, using
 * the trailing semicolon and the first word. Each call handles a single line, so a statement
 * cannot span several lines.
 */
package com.cyrarex.obtest.connector;

public class Parser {       

    public Parser() {
    }

    /**
     * The semicolon test comes first, so a "#" line without ";" is INVALID, not COMMENT. Keywords
     * match case-insensitively; "replace" maps to INSERT, while "insert" itself falls through to
     * INVALID.
     */
    public Statement getStatement(String line) {
        Statement stat = new Statement();
        StatementType type = StatementType.INVALID;
        String sql = "";
        String statName = "";

        if (!(line.endsWith(";"))) {
            type = StatementType.INVALID;
            sql = line;
        } else if (line.startsWith("#")) {
            type = StatementType.COMMENT;
            sql = "";
        } else {
            int index = line.indexOf(" ");
            // The token is the text before the first space, or the whole line minus ";" when there
            // is no space: "select;" gives "select".
            String token = line.substring(0, index == -1 ? line.length() - 1 : index);
            if (token.equalsIgnoreCase("replace")) {
                type = StatementType.INSERT;
                // Drops the trailing ";".
                sql = line.substring(0, line.length() - 1);
            } else if (token.equalsIgnoreCase("delete")) {
                type = StatementType.DELETE;
                sql = line.substring(0, line.length() - 1);
            } else if (token.equalsIgnoreCase("update")) {
                type = StatementType.UPDATE;
                sql = line.substring(0, line.length() - 1);
            } else if (token.equalsIgnoreCase("select")) {
                type = StatementType.SELECT;
                sql = line.substring(0, line.length() - 1);
            } else if (token.equalsIgnoreCase("prepare")) {
                type = StatementType.PREPARE;
                int sqlStart = line.indexOf("\"");
                // Assumes the line ends with a closing quote and then ";": PREPARE s FROM "select
                // 1"; gives sql "select 1".
                int sqlEnd = line.length() - 2;
                if (sqlStart != -1 && sqlEnd != -1) {
                    type = StatementType.PREPARE;
                    sql = line.substring(sqlStart + 1, sqlEnd);
                    
                    String upperLine = line.toUpperCase();
                    // The upper-case copy is used only to find FROM case-insensitively; the name
                    // is the trimmed text between the first space and FROM, for example "s".
                    int end = upperLine.indexOf("FROM");
                    int start = upperLine.indexOf(" ");
                    statName = line.substring(start, end).trim();
                } else {
                    type = StatementType.INVALID;
                    sql = line;
                }
            } else if (token.equalsIgnoreCase("set")) {
                type = StatementType.SETPARAM;
                
                int atIndex=line.indexOf("@");
                int equalIndex = line.indexOf("=");
                
                // "SET @a = 'x';" gives sql "a='x'". The split is at the first "=", so a value may
                // itself contain "=".
                String paramName = line.substring(atIndex+1,equalIndex).trim();
                String paramValue = line.substring(equalIndex+1,line.length()-1).trim();
                sql = paramName + "="+paramValue;
            } else if (token.equalsIgnoreCase("execute")) {
                type = StatementType.EXECUTE;
                int start = line.indexOf(" ");
                String upperLine = line.toUpperCase();
                int end = upperLine.indexOf("USING");
                if (end == -1) {
                    end = line.length() - 1;
                }
                // Without USING, the name runs up to the ";" and sql stays "".
                statName = line.substring(start + 1, end).trim();
                int firstAtIndex = upperLine.indexOf("@");
                // "EXECUTE s USING @a, @b;" splits into "@a" and " @b"; each is trimmed and loses
                // its first character, giving sql "a,b".
                String atNameArray[] = firstAtIndex == -1 ? new String[0] : line.substring(firstAtIndex,line.length()-1).split(",");
                
                for (int i=0;i<atNameArray.length;i++){
                	String atName = atNameArray[i].trim();
                	if(i!=0){
                		sql = sql+",";
                	}
                	sql = sql+atName.substring(1);
                }
                
            } else {
                type = StatementType.INVALID;
                sql = line;
            }
        }

        stat.setStatName(statName);
        stat.setSql(sql);
        stat.setType(type);

        return stat;
    }

    public static void main(String[] args) {
    	Parser parser = new Parser();
        System.out.println("=====");
        String prepareLine = "PREPARE stmt FROM \"select user_nick from collect_info where /*+rowkey,a:8 */ a = ?\";";
        Statement st= parser.getStatement(prepareLine);
        System.out.println("sql:" + st.getSql());
        System.out.println("statName:" + st.getStatName());
        System.out.println("type:" + st.getType());
    }
}
