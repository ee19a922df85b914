/*
 * Takes a properties file, a script file and an expected-result file, runs BaseTest.check, and
 * prints NO DIFF or THERE ARE DIFF. Any other argument count exits with -1.
 */
package com.cyrarex.obtest.connector;

public class Test {

    public static void main(String[] args) {

    	if(args.length!=3){
    		System.out.println("the number of parameter must be three");
    		System.exit(-1);
    	}
    	String pgConfigFile = args[0];
    	String testFile=args[1];
    	String resultFile=args[2];

    	
        BaseTest test = new BaseTest(pgConfigFile);

        
        
        boolean noDiff = test.check(testFile, resultFile);

        if(noDiff){
            System.out.println("NO DIFF");
        }else{
            System.out.println("THERE ARE DIFF");
        }
    }

}
