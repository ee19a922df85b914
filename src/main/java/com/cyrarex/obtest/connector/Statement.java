/*
 * Holds one parsed line. sql and statName default to empty strings and type defaults to INVALID.
 */
package com.cyrarex.obtest.connector;

public class Statement {
    private String sql = "";
    StatementType type = StatementType.INVALID;
    private String statName = "";
    
    public String getStatName() {
        return statName;
    }


    public void setStatName(String statName) {
        this.statName = statName;
    }


    public Statement(){
    }
    
    /**
     * True for every type except COMMENT and INVALID.
     */
    public boolean isValid(){
        if(this.type != StatementType.COMMENT && this.type != StatementType.INVALID){
            return true;
        }else{
           return false; 
        }
    }


    public StatementType getType() {
        return type;
    }


    public void setType(StatementType type) {
        this.type = type;
    }


    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
