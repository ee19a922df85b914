/*
 * Executes parsed statements on the Connection passed in and writes their results as text to a
 * writer supplied by the caller. executeUpdate returns the row count, or -1 on failure.
 * executeQuery and executePrepare both format rows through outputQueryResult. During prepared
 * execution, a missing statement, a missing parameter, a bad number or an unsupported body type
 * writes an "ERROR" line instead of a result.
 */
package com.cyrarex.obtest.connector;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import org.apache.log4j.Logger;

 public class SQLOperation {
     private Connection connection;
     private Logger logger = Logger.getLogger(SQLOperation.class);
     public SQLOperation(Connection connection) {
        this.connection = connection;
     }

     /**
      * Finds the prepared body by the EXECUTE line's name, then binds the values named in the
      * EXECUTE line in that order, starting at parameter 1.
      */
     public void executePrepare(HashMap<String, Statement> preparedStats, Statement executeStat,
                                HashMap<String, String> nameValues, BufferedWriter bw) {
         Statement preparedStatement = preparedStats.get(executeStat.getStatName());
         if(preparedStatement==null){
             logger.error("there is no pareparedStatement named"+executeStat.getStatName());
             try {
                bw.write("ERROR");
                bw.newLine();
                bw.flush();
             } catch (IOException e) {
            	 e.printStackTrace();
            	 logger.error(e.getMessage());
             }
             return;
         }
         
         try (PreparedStatement ps = connection.prepareStatement(preparedStatement.getSql())) {

             String paramNames = executeStat.getSql().trim();
             // An EXECUTE line without parameters gives an empty sql, and so binds nothing.
             String paramsOrder[] = paramNames.isEmpty() ? new String[0] : paramNames.split(",");
             for(int i=0;i<paramsOrder.length;i++){
            	 
	             String paramValue = nameValues.get(paramsOrder[i]);
	             
	             if(paramValue ==null){
	                 logger.error("there is no param called "+paramsOrder[i]);
	                 bw.write("ERROR");
	                 bw.newLine();
	                 bw.flush();
	                 return;
	             }
	             
	             String upperTrimParamValue = paramValue.toUpperCase().trim();
	             // Quoted literals are bound as strings. The prefix test is case-insensitive. Text
	             // up to the first quote is removed, then one trailing quote, and doubled quotes
	             // are collapsed: "'it''s'" becomes "it's".
	             if(upperTrimParamValue.startsWith("DATE'") || upperTrimParamValue.startsWith("TIMESTAMP'") || upperTrimParamValue.startsWith("D'") ||upperTrimParamValue.startsWith("'")){
	                 String literal = paramValue.trim();
	                 ps.setString(i+1, literal.substring(literal.indexOf("'") + 1).replaceAll("'$", "").replace("''", "'"));
	             }else{    
	             	try{

	             		// Any other value must be a decimal int: "42" binds 42, while "4.2" or a
	             		// value outside the int range writes ERROR.
	             		ps.setInt(i+1, Integer.parseInt(paramValue.trim()));
	             	}catch(NumberFormatException e){
	             		e.printStackTrace();
	             		bw.write("ERROR");
	             		bw.newLine();
	             		bw.flush();
	             		return;
	             	}
	             }
             }
             // The type of the prepared body decides whether it runs as a query or as an update.
             if(preparedStatement.getType()==StatementType.SELECT){
                 ResultSet rs = ps.executeQuery();
                 outputQueryResult(rs, bw);
                 return;
             }else if(preparedStatement.getType()==StatementType.DELETE || preparedStatement.getType()==StatementType.INSERT || preparedStatement.getType()==StatementType.UPDATE){
                 // The count is not flushed here; the caller flushes the writer later.
                 bw.write(String.valueOf(ps.executeUpdate()));
                 bw.newLine();
                 return;
             }else{
                 bw.write("ERROR");
                 bw.newLine();
                 bw.flush();
                 return;
                 
             }
            
         } catch (SQLException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
         } catch (IOException e) {
        	 e.printStackTrace();
        	 logger.error(e.getMessage());
         }
         return;
     }
     public int executeUpdate(String sql){
        // Any SQLException is turned into -1, which then appears in the output as the result.
        try (java.sql.Statement st = connection.createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
         
     }
     /**
      * Writes the column names separated by single spaces, then one line per row. VARCHAR, CHAR,
      * DATE and TIMESTAMP values are wrapped in single quotes, INTEGER and BIGINT are read with
      * getLong, and other types with getString. For example, id 1 and name "ab" give "1 'ab'". SQL
      * NULL prints as 'null' or null, except for the integer types, where getLong returns 0.
      */
     private  void outputQueryResult(ResultSet rs,BufferedWriter bw){
         
         try {
        	 ResultSetMetaData rsmd = rs.getMetaData();
        	 int columnCount = rsmd.getColumnCount();
			
			for(int i = 1 ;i<=columnCount;i++){
				String columnName = rsmd.getColumnName(i);
				bw.write(columnName);
				if(i!=columnCount){
					bw.write(" ");
				}
			}
			bw.newLine();
	           while (rs.next()) {
	        	   for (int i=1;i<=columnCount;i++){
	        		   int type = rsmd.getColumnType(i);
	        		   if (type == Types.VARCHAR || type == Types.CHAR || type == Types.DATE || type == Types.TIMESTAMP) {
	        			   StringBuilder sb = new StringBuilder();
	        			   String value = rs.getString(i);
	        			   sb.append("'");
	        			   sb.append(value);
	        			   sb.append("'");
	        			   if(i!=columnCount){
	        				   sb.append(" ");
	        			   }
	        			   bw.write(sb.toString());
	        		   } else if(type == Types.INTEGER || type==Types.BIGINT){
	        			   long value = rs.getLong(i);
	        			   bw.write(String.valueOf(value));
	        			   if(i!=columnCount){
	        				   bw.write(" ");
	        			   }
	        		   } else {
	        			   bw.write(String.valueOf(rs.getString(i)));
	        			   if(i!=columnCount){
	        				   bw.write(" ");
	        			   }
	        		   }
	        	   }
	        	   bw.newLine();
	           }
	           
	           bw.flush();
         } catch (SQLException e) {
        	logger.error(e.getMessage());
			e.printStackTrace();
		}catch(IOException e1){
			logger.error(e1.getMessage());
			e1.printStackTrace();
		}
         
     }

    /**
     * Echoes the SQL to stdout. On an SQLException the exception is only printed, so nothing is
     * written for this query.
     */
    public void executeQuery(String sql, BufferedWriter bw) {
        System.out.println("executeQuery="+sql);
		try (java.sql.Statement st = connection.createStatement()) {
	        ResultSet rs = st.executeQuery(sql);
	        outputQueryResult(rs,bw);
	
		} catch (SQLException e) {
			e.printStackTrace();
		}

    	
    }
 }
