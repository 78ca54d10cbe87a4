/*
 * Interactive or batch command-line client that sends holding-information requests to a
 * HoldingServer over a BerConnect connection. main parses single-letter options into the instance
 * fields (host, port, input and output files, batch sleep time, debug, test ini), prints help, and
 * requires both a host and a port before it calls mainLoop. mainLoop opens the connection once,
 * then repeatedly prompts, reads a line through getInput and dispatches it with selectCommand
 * until a command yields false, which ends the process. getHoldingInfo turns the command's tokens
 * into arrays, builds a request with HoldingInfoClient, sends it and prints the decoded result,
 * reopening the connection after a failed request.
 */
package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Title:        HoldingClient
 * Description:  Client of the Holding Information Demo Server. HoldingClient makes simple
 *               request/resposne calls to HoldingServer. The HoldingClient program
 *               reads command line parameters that specify an input and outpitt file,
 *               as well as an Ini file that defines run time parms for interfacing 
 *               with HoldingServer.
 *
 */
public class HoldingClient {

   	/**
   	 * Set by -d; when true, getHoldingInfo prints the parsed record numbers or ISSNs and the full
   	 * client response.
   	 */
   	private static boolean                debug           = false;                   

	// RunParms    
	private boolean                       batch           = false;        // input is batch
	private DataOutputStream              output_file     = null;         
	private int                           sleep_time      = 0;            // sleep interval in m-sec
	// ServerApp
	private BerConnect                    connection      = null;
	private String                        ServerHost      = null;
	private int                           ServerPort      = 0;
	// Input proc        
	private BufferedReader                stdin;               
	private String                        inputLine;                      //CmdIn
	//Requests
	private BerString                      req             = null;
	private String                        testIni         = null;

	HoldingClient(){
		stdin = new BufferedReader(new InputStreamReader(System.in));
	}
	
	void stop(){return;}
	
	public static void main(String[] args) {
		HoldingClient holdingClient = new HoldingClient();
		// Parse the commandline
		holdingClient.ServerHost = null;
		holdingClient.ServerPort = 0;
		// Each argument must be '-' followed by an option letter, matched case-insensitively,
		// usually with the value attached, as in -p2100; an argument without the dash ends the
		// program through Usage.
		for(int i= 0; i<args.length; ++i) {
			if( args[i].charAt(0) != '-' ){	
				holdingClient.Usage(); 	
				}
			switch( Character.toLowerCase(args[i].charAt(1)) ) {
				case 'b': // batch mode
                	holdingClient.batch = true;
                	try {       
	                   // The value follows the letter, so -b500 sleeps 500 ms before each batch
	                   // command; a plain -b leaves nothing to parse, which gives 0 and means no
	                   // sleep.
	                   holdingClient.sleep_time = Integer.parseInt(args[i].substring(2));
    	            } catch (NumberFormatException e){
        	           holdingClient.sleep_time = 0 ;
                	}
                	break;
                	
				case 'd':       debug = true;   	                break;
				
				case 'h':       // server host name
                	if (args[i].length() > 2)
                    	holdingClient.ServerHost = args[i].substring(2);
                	else {
                    	// Reads from whatever stdin currently is, so if -i appeared earlier the
                    	// host name is taken from the first line of that input file.
                    	System.out.print("Enter server name: ");
                    	System.out.flush();
                    	try       {holdingClient.ServerHost = holdingClient.stdin.readLine();}
                    	catch (IOException ex){
                       	 System.out.println(ex.toString());
                       	 System.exit(1);
                    	}
                	}
                	break;
                
				case 'i': // name of file for input
                	try {       
	               		if ( args[i].length() > 2) {
    	              		holdingClient.stdin = new BufferedReader (new InputStreamReader(new FileInputStream(args[i].substring(2))));}
        	       		else {          
            	   			// The separate form uses the next argument as the file name and
            	   			// advances i past it.
            	   			holdingClient.stdin         = new BufferedReader(new InputStreamReader(new FileInputStream(args[++i])));
            	   		}
                	   	} catch (FileNotFoundException e) {
                      	  System.out.println("Cannot find input file"); 
                       	 	System.exit(1);
                	}       
                	// Reading from a file implies batch mode, so each input line is echoed and the
                	// sleep time applies.
                	holdingClient.batch = true;        	// in batch mode
                	break;
                                
				case 'l': break;  // ignored
				case 'r': break; // ignored
                                
				case 'o': // name of file for output.
                	try {       
                    	holdingClient.output_file = new DataOutputStream (new FileOutputStream (args[i].substring(2)));
                   	} catch (IOException ex) {
                      	  System.out.println(ex.toString());
                      	  System.exit(1);
                	}
                	break;
                
				case 'p':                               // port
                	// A non-numeric value throws NumberFormatException, which is not caught and
                	// ends main.
                	holdingClient.ServerPort = Integer.parseInt(args[i].substring(2));
                	break;
           
				// Case labels may appear in any order; default is taken only when the letter
				// matches none of them, including 's' and 't' below.
				default: holdingClient.Usage(); break;
				case 's':       // redirect stdout & stderr
                	try {
                    	java.io.PrintStream myFile;
                    	if( args[i].length() > 2 )
                        	myFile = new java.io.PrintStream
                                    (new java.io.FileOutputStream(args[i].substring(2)));
                   		else
                        	myFile = new java.io.PrintStream(new java.io.FileOutputStream(args[++i]));
                    	// Both streams go to the same file, so later prompts, help text, errors
                    	// and stack traces all land there.
                    	System.setOut(myFile);
                    	System.setErr(myFile);
                	}
                	catch(java.io.IOException ex) {
                    	System.out.println("Cannot create output file");
                    	System.exit(1); 
                	}
                	break;
 
				case 't':                               // test ini file
                	if (args[i].length() > 2)
                    	holdingClient.testIni = args[i].substring(2);
                	break;
			}
		}
		// Help is printed on every start, before the host and port check.
		help();
		
// Server host and port are required
		if (holdingClient.ServerHost == null  || holdingClient.ServerPort == 0) 
			holdingClient.Usage();
		
		System.out.println("HoldingClient run started on "+(new Date()).toString());
		if (holdingClient.batch)
			System.out.println("Sleep Time = " + holdingClient.sleep_time+" milliseconds");

// main loop	
		try {holdingClient. mainLoop();}
		catch (Exception ex)       {
			System.out.println(ex.toString()); 
			ex.printStackTrace();
		}
       
        try {
            // When -o was not given, output_file is null; the empty catch absorbs the resulting
            // exception as well as any failure to close.
            holdingClient.output_file.close();
        } catch (Exception ex) {
        }
	}
	
	/**
	 * Prints the syntax and terminates with exit status 99; it never returns to its caller.
	 */
	private void Usage()        {
		String newLine = System.getProperty("line.separator");
		System.out.println("usage: java ORG.fenrotra.HoldingServer.HoldingClient -h[<hostname>] "+
		"[-p<port#>]");
		System.exit(99);
		}
	
	/**
	 * Opens the connection only if none exists, printing any constructor failure and passing it up
	 * to main, then loops until selectCommand returns false.
	 */
	private void mainLoop() throws Exception {
		boolean statusCode = false;
		if (connection == null) {
        	try {
            	connection = new BerConnect(ServerHost, ServerPort);
            } catch (EOFException ex) {
           		connection = null;
            	ex.printStackTrace();
            	throw ex;
        	} catch (Exception ex) {
            	ex.printStackTrace();
            	connection = null;
            	throw ex;
        	}       
        	if (connection == null) return;		
        	System.out.println("Talking to port "+ ServerPort+" of host '"+ServerHost+"'");     
		}
		StringTokenizer parms = null;
		for (;;) {
        	prompt();
            parms = getInput();
        	// A false result from selectCommand ends the process with status 0; every other
        	// outcome, including a reported error, keeps the loop running.
        	if( !(statusCode = selectCommand(parms)) ) {
            	System.exit(0);
            	break;
        	}
        	show_status(statusCode);
        }
	}
	
    void prompt(){
	    System.out.print(System.getProperty("line.separator") + "holdingClient> ");	
	    System.out.flush();
	}
    
    StringTokenizer getInput(){
	    StringTokenizer thisCmd = null;
  	    try { inputLine = stdin.readLine();}

	    catch (IOException e) {System.out.println("eof");}
	    // End of input arrives as null and becomes quit, so a batch file ends the session once it
	    // is exhausted.
	    if (inputLine == null) inputLine = "quit";

        if (batch) {

	    	System.out.flush();
    	   	// The batch delay is applied before the line is echoed and parsed, which paces
    	   	// commands read from a file.
    	   	if ( sleep_time !=0 ) {
        		try {Thread.sleep(sleep_time);}
	        	catch (Exception ex) {}
	    	} 
	    	System.out.println("****USER INPUT****"+
    	        	            System.getProperty("line.separator")+inputLine);
		}
	    thisCmd = new StringTokenizer(inputLine); 
       	return thisCmd;                 	
    }

    /**
     * Elapsed milliseconds of the most recent selectCommand call; sleep subtracts it from a
     * requested delay.
     */
    private long rspTime = 0;

	/**
	 * Each command word works as an abbreviation: regionMatches with ignoreCase compares it with
	 * the first cmd.length() characters of the full name, so h, HOLD and holdinginfo all select
	 * holding info, while a word longer than the name never matches. The tests run in the order
	 * written, so the first name with that prefix wins; unknown words fall through and return
	 * true.
	 */
	public final boolean selectCommand (StringTokenizer inputParms)
    										throws Exception	{
        long startTime  = System.currentTimeMillis();
 	    String cmd;

    	try {       
    		if (!inputParms.hasMoreTokens()) {
            	// An empty line is ignored, but it still passes through finally, so a response
            	// time is printed for it too.
            	return true;
        	}
	        cmd = inputParms.nextToken();
			if (cmd.regionMatches(true, 0, "holdinginfo", 0, cmd.length()) )
           		return getHoldingInfo(inputParms);
	        if (cmd.regionMatches(true, 0, "issns", 0, cmd.length()) )
    	       	return getISSNs(inputParms);
			if (cmd.regionMatches(true, 0, "quit", 0, cmd.length()) )
    	       	return false;
        	if (cmd.regionMatches(true, 0, "help", 0, cmd.length()) )
            	return help();
            if (cmd.regionMatches(true, 0, "?", 0, cmd.length()) )
            	return help();
        	if (cmd.regionMatches(true, 0, "q", 0, cmd.length()) )
            	return false;
    	} catch (Exception ex) {  
			ex.printStackTrace();
			return true;
    	}
		finally {            	
    		// finally runs on every return path, including quit, so the elapsed time is recorded
    		// and printed for each command.
    		rspTime = System.currentTimeMillis() - startTime;
        	if (batch)
            	System.out.println((new Date()) + " rspTime is " + rspTime +" msecs");
        	else
            	System.out.println("rspTime is " + rspTime +" msecs");
		}
	return true;
	}

    /**
     * Prints only when the status is false; a true status produces no output.
     */
    private void show_status(boolean statusCode) {
	if( statusCode == false)
		System.out.println("Error - Status = " + statusCode);
	}
	
	private boolean getHoldingInfo (StringTokenizer inputParms)
    						throws  FileNotFoundException,IOException,EOFException {

		// Default User values
		char userHoldingLevel = 'm';
    	long userInstNum = 0;           
    	String userInstSym = new String("OCL");
		String userState = new String("OH"); 
		String userGroupSym = null;
    		
		// holdingLevel is applied only when it is present and non-empty, using its first
		// character; the other keys replace their defaults with whatever the ini lookup returns.
		if (testIni != null) {
            IniFile ini = new IniFile(testIni);
            String testSection = new String("TestData");
    		String level = ini.getValue(testSection, "holdingLevel");
    		if (level != null && level.length() > 0)
    			userHoldingLevel = level.charAt(0);
    		userInstNum = ini.getLongValue(testSection, "userInstNum", 0L);
    		userInstSym = ini.getValue(testSection, "userInstSym");
    		userState = ini.getValue(testSection, "userState");
    		userGroupSym = ini.getValue(testSection, "userGroupSym");
        }
		
        Vector infoV = new Vector(10);
	    int holdingInfoType = 1;
    	int requestType = 1;
    	int[] oclcRecNos = (int [])null;
    	String[] issns = (String [])null;
    	String requestInfo = null;

		// The first two tokens are required integers, the info type and then the request type; if
		// either is missing, help is shown and the session continues.
		if( inputParms.hasMoreTokens() ) {
    	    holdingInfoType = Integer.parseInt(inputParms.nextToken());
		} else{
			return help();
		}
		if( inputParms.hasMoreTokens() ) {
    	    requestType = Integer.parseInt(inputParms.nextToken());
		} else{
			return help();
		}
		
		// Accepted values are 0 to 3 for the info type and exactly 1 or 2 for the request type.
		if( holdingInfoType < 0 || holdingInfoType > 3 ) {
	    	System.out.println("Invalid HoldingInfo Type."); return( help());
		}
		
		if( requestType != 1 && requestType != 2 ) {
	    	System.out.println("Invalid HoldingInfo Request Type."); return( help());
		}
		
		// Read up the input parms
		while( inputParms.hasMoreTokens() ) {
    		// All remaining tokens are gathered first and then interpreted by request type.
    		infoV.addElement(inputParms.nextToken());
		}
	    String token;
    	int index = 0;
		if( infoV.size() > 0 ) {
			// Request type 1 parses every token as an int record number, so the tokens 123 456
			// yield {123, 456}; type 2 keeps them as ISSN strings. With no extra tokens, both
			// arrays stay null.
			if( requestType == 1 ) {
	    		oclcRecNos = new int[infoV.size()];
        		Enumeration infoE = infoV.elements();
				System.out.println( "OCLC recnos:" );
        		while( infoE.hasMoreElements() ) {
            		token = (String)infoE.nextElement();
            		oclcRecNos[index] = Integer.parseInt(token);
            		System.out.println( "\t" + oclcRecNos[index] ); 
            		index++;
        		}
            } else if(requestType == 2 ) {
	    		issns = new String[infoV.size()];
				index = 0;
        		Enumeration infoE = infoV.elements();
				System.out.println( "ISSNs:" );
        		while( infoE.hasMoreElements() ) {
            		issns[index] = (String)infoE.nextElement();
            		System.out.println( "\t" + issns[index] ); 
            		index++;
        		}
			}
		}
			
		if (debug) {
	    	if (oclcRecNos != null) {
				System.out.println("oclcRecNos.length = "+ oclcRecNos.length);
				System.out.println("oclcRecNos:");
				for(int i = 0; i<oclcRecNos.length; i++)
    	    		System.out.println("oclcRecNos["+(i+1)+"]="+ oclcRecNos[i]);
			}           	
	    	if (issns != null) {
				System.out.println("issns.length = "+ issns.length);
				System.out.println("issns:");
				for(int i = 0; i<issns.length; i++)
    	    		System.out.println("issns["+(i+1)+"]="+ issns[i]);
			}           	
		}
    	// A fresh HoldingInfoClient builds the request from the parsed values and later receives
    	// the server's response.
    	HoldingInfoClient holdingInfoClient = new HoldingInfoClient();
		req = holdingInfoClient.Request( null, requestType, oclcRecNos, issns,
										holdingInfoType, userHoldingLevel, userInstNum,
										userInstSym, userState, userGroupSym);
		// A null request is reported and the session carries on without contacting the server.
		if (req == null) {
			System.out.println("Null Holding Info Request.\n");
			return (true);
		}
                
                try
                {
                	// Both failure paths below set connection to null before returning; it is reopened on the next request.
                	if (connection == null)
                		connection = new BerConnect(ServerHost, ServerPort);
                	BerString response = connection.doRequest(req, ServerHost, ServerPort);
                        // The server reply goes back to the same client object, and
                        // dumpHoldingInfo then prints it.
                        holdingInfoClient.Response( response );
                } catch (EOFException ex) {
                        connection = null;
                        System.out.println("HoldingInfo Request Failed! :-(Exception found from server: "+ex);
                        ex.printStackTrace();
                        return true;                                    // continue session
                }
                catch (Exception ex) { 
                	connection = null;
                	System.out.println("HoldingInfo Failed! :-(Exception found from server: "+ex);
                	return true;                                    // continue session
                }
                if( debug )
                	System.out.println("HoldingInfoClient Response:\n"+holdingInfoClient.toString());
                holdingInfoClient.dumpHoldingInfo();
			return true;
	}
	
	private boolean getISSNs (StringTokenizer inputParms)
    						throws  FileNotFoundException,IOException,EOFException {
    	return false;
    }
    
	/**
	 * Static so main can print it at startup; it always returns true, which lets callers write
	 * return help() to show the syntax without ending the session.
	 */
	private static boolean help() {
        String newLine = System.getProperty("line.separator"); 
        System.out.println(newLine + "Holding Server Demo Client V1.0"+newLine + newLine+
            	"\tCommands are:\n" +
        	    "\tH)oldinginfo <InfoType> <RequestBy> [<OCLCRec/ISSN>]\n" +
            	"\t\tInfoType: 1. Lib Own Info. 2. Detailed Holding Info.\n" + 
        		"\t\tRequestType: 1. By OCLC RecNos. 2. By ISSNs.\n" + 
        		"\tI)ssns <RequestBy> <InstSym/GroupSym>\n" +
				"\tQ)uit\n" + 
            	"\tThe '?' command for syntax help."+ newLine);
    	return true;
	}
	
	/**
	 * Waits for the requested number of milliseconds minus the last response time: a request of
	 * 1000 after a 250 ms command waits 750 ms, and if the response took longer than the request,
	 * nothing is slept. A missing or non-numeric argument means no wait.
	 */
	private boolean sleep (StringTokenizer inputParms) {
		long time = 0;

        if (inputParms.hasMoreTokens()) {
                try {
                        time = Long.parseLong(inputParms.nextToken());
                } catch (Exception e) {
                        time = 0;
                }       
        }
        if (time > 0)           // since user specified
            time -= rspTime;	// adjust by actual response time
        if (time > 0) try { 
        	Thread.sleep(time);
    	} catch (Exception e) {}
		return true;
	}
}
