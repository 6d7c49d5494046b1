package world.aicuda.vaidio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class rtsp_req_c{	
	/* If output_video_file is NULL, then ffplay to show a window for this test*/
	//input
	public File output_video_file = null;
	public String complete_url = "";
	public req_types_e request_type = req_types_e.FFMPEG;	
	public String credential_username;
	public String credential_password;
	/**
	 * This is the duration in seconds passed to ffmpeg/ffplay as "-t", capped at MaxTimeout.
	 */
	public String time_str = "25"; // 25sec
	
	//debug
	private static boolean rtsp_vms_debug = true;
	/**
	 * These fields are static and shared by every instance. Each request overwrites them, so read
	 * them right after the call that set them.
	 */
	private static String error_output = null;
	static String rtspreq_string_output = null;
									
	private static final String ConfLogName = "log4j.properties"; 
	
	private static final String MaxTimeout = "3600";
	/**
	 * Pattern.matches must match the whole URL. The groups are scheme, optional user part before
	 * '@', host, optional port and the remaining path. The port group also admits '?', '&' and
	 * '='.
	 */
	private static final String RegexRTSP = "(rtsp):\\/\\/([^\\s@/]*)@?([^\\s/:]*)(?::([0-9?&=]+))?(.*)";
//																  ^	   ^		 ^		^			^  
//																  rtsp  user      ip	  port		   path
	public static  Logger  logger = LogManager.getLogger(rtsp_req_c.class);  
		
//-------- interface for other program --------------------
//	enable debug
	/**
	 * <p>
	 * print debugging message to help troubleshooting
	 * @param input true to enable debug output
	 * @return void
	 **/
	public void enable_debug(boolean  input) {
    	rtsp_vms_debug = input;
    }
	
	/**
	 * <p>
	 *  AUX function to export caught error when validating.
	 * @param void
	 * @return error string
	 **/
	public String get_error_output(){
		return error_output;
	}
	
	/**
	 * <p>
	 * AUX function to export rtsp command 's console prompt
	 * @param void
	 * @return console prompt
	 **/
	public String get_rtsp_console_output(){
		return rtspreq_string_output;
	}		
////////////////////////////////// Helper Func ////////////////////////////////////////////////////////////////////
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func for only debugging.
	 * @param string-Printed string
	 * @return void
	 **/
	private static void debugPrintln(String string){
		// This logs the stored error_output, not the string argument, and repeats it on every call
		// while it is non-null.
		if(rtsp_vms_debug) {
			System.out.println("rtspreqDbg: " +  string);
		}
		if(error_output!=null){
			logger.error("rtspreqError: " + error_output);
		}
	}
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func for only debugging.
	 * @param string-Printed string
	 * @return void
	 **/
	private static  void debugPrintf(String parameterString){
		if(rtsp_vms_debug){
			System.out.print(parameterString);
		}
		if(error_output!=null){
		   logger.error(error_output);	
		}		
	}	
	//logger
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func for reading log4j configuration files, for log function
	 * @return void
	 **/
	private static void readLog4JConfigs() {		
		Properties props = new Properties();
		try {
			File file = null;
			String workpath = System.getProperty("user.dir");
			workpath = workpath + File.separator + ConfLogName;
			file = new File(workpath);
			if(!file.exists()){
				logger.warn("log properties not found:" + file.getAbsolutePath() );
				// This is the fallback when the file is not in the working directory. If it is
				// also missing, log4j stays unconfigured and no error is raised.
				file = new File(ConfLogName);
			}
			if(file.exists()){
				try (FileInputStream input = new FileInputStream(file)) {
					props.load(input);
				}
				PropertyConfigurator.configure(props);
			}			
		} catch (IOException fileNotFoundException) {
			debugPrintln(fileNotFoundException.toString());
		}
	}
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func for checking whether a path string is valid.
	 * @param  candidate Path String 
	 * @return boolean true: valid ; false: invalid
	 **/
	private static boolean isPathValid (String path){
		 try{
			 Paths.get(path);			 
		 } catch (InvalidPathException ex){
			 return false;
		 }
		 return true;		
	}	
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func: Regular Expression checking 
	 * @param str - candidate, e.g. "33.054" (digits and dots only)
	 * @return boolean - true/false if str is in regex expression
	 **/
	private static boolean isNumericString(String str){
		// Only digits and dots are accepted, so null, "", "-5" and "1e3" all return false.
		if(str != null && str.matches("[0-9.]+")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func: add double quotes to beginning and ending of a string
	 * @param str string to be encoded
	 * @return String 
	 **/	
	private static String wrapDoubleQuotes(String str){
		if(str != null){
			return '"' + str + '"';
		}else{
			return null;
		}
	}
	/**
	 * <p>
	 * <b> Helper Func</b>
	 * Utility Func: only Check if OS is Windows type
	 * @param void
	 * @return boolean true iff System.getProperty("os.name") string is Windows type
	 **/
	private static boolean isOSWindows()
    {
        String OS = System.getProperty("os.name");
        return OS.startsWith("Windows");
    }
//////////////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * <p>
	 * <b>
	 * Util Func: For getting the string of cmd commands. Requires that cmd is in the environment path.
	 * </b>
	 * <code>
	 * -- getCmdPathFileStr("mkdir");-- getCmdPathFileStr("sudo");
	 * -- getCmdPathFileStr("ffmpeg");
	 * </code>
	 * @param command - the name of the program
	 * @return  the program name with the found extension, e.g., ffplay.exe; null if not found
	 **/
	private static String getCmdPathFileStr(final String command) {
        String rtn = null;
        if (command != null) {
            final String[] sCmdExts = { "", ".com", ".exe", ".bat" };
            final StringTokenizer st = new StringTokenizer(System.getenv("PATH"), File.pathSeparator);
            while (st.hasMoreTokens()) {
                final String path = st.nextToken();
                for (final String sExt : sCmdExts) {
                    final String sFile = path + File.separator + command + sExt;
                    if (new File(sFile).isFile()) {
                        // Only the name plus extension is returned, so ProcessBuilder looks the
                        // program up in PATH again at launch. The break leaves only the extension
                        // loop, so a match in a later PATH directory decides the extension.
                        rtn = command + sExt;
                        break;
                    }
                }
            }
            return rtn;
        }
        return rtn;
    }
	/**
	 * <p>	
	 * <b> Helper Func: Command format script runner</b>
	 * Example runCommand(Arrays.asList("chmod", "777", videoPath));
	 * @param commandList the list of commands
	 * @return execution is successful
	 **/
	static boolean runCommand(final List<String> commandList) {
    	boolean executionSuccess = false;
    	StringBuilder commandBuilder = new StringBuilder();
    	for (String temp : commandList) {
            commandBuilder.append(temp);
            commandBuilder.append(" ");
        }
    	String command = commandBuilder.toString();
    	logger.info("[" + commandList.get(0) + "]" + " - command : [ " + command + " ]");
    	debugPrintf(command);
        try {
            StringBuilder commandConsoleOutput = new StringBuilder();
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            // Merging stderr into stdout lets one reader drain both streams, so a full stderr pipe
            // cannot stall the child. ffmpeg writes its -loglevel debug output to stderr.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            //   Get the stdout and stderr from the command you just ran
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The output is read to end of stream before waitFor, so the child never blocks on a
            // full pipe while this thread waits for it to exit.
            while ((line = reader.readLine()) != null) {
            	commandConsoleOutput.append(line);
            	commandConsoleOutput.append(System.lineSeparator());
            }
            //  Checking the status code of the runtime execution 
            int statusCode = process.waitFor();
            if (statusCode != 0) {
            	debugPrintf("Status code = " + statusCode);
            	// On a non-zero exit the console text goes to error_output, and
            	// rtspreq_string_output keeps the value set before the run.
            	error_output = commandConsoleOutput.toString();
            	return executionSuccess;
            }else{
                executionSuccess = true;
                rtspreq_string_output = commandConsoleOutput.toString();
            }
        } catch (IOException | InterruptedException e) {
        	error_output = e.getMessage();
        	return executionSuccess;
        }
        return executionSuccess;
    }
		
	/**
	 * <p>
	 * <b> Helper Func: helper function for downloading RTSP video, with one of type: ffmpeg, Java</b> 			
	 * @param type "ffmpeg", "vlcj" , "java"
	 * @param complUrl the complete rtsp url of the stream
	 * @param output_video_file File: video Output file path if you download into a file.
	 * NULL: play the stream with ffplay instead
	 * File or path File: XX/vvv.avi, -c copy -y. -y :over write is OK
	 * The recording length is passed as -t from time_str
	 * @return boolean  true if successful ; else fail
	 **/	
	private boolean rtsp_download(req_types_e type, String complUrl, File output_video_file){		
	    // The anonymous class reports its enclosing method, so methodName is "rtsp_download".
	    String methodName = new Object() {}.getClass().getEnclosingMethod().getName();	    
	    
	    if((type == req_types_e.VLCJ)||(type == req_types_e.JavaRTSP)){
	    	error_output = methodName + ": Unsupported type";
	    	debugPrintf(error_output);
	    	return false;
	    }else{
	    	boolean test_url = Pattern.matches(RegexRTSP, complUrl);
	    	if(!test_url){
	    		debugPrintln("url : " + complUrl + "regex validation fails");
	    		error_output = methodName + ": invalid URL" + complUrl + "\r\n";
	    		debugPrintf(error_output);
	    		return false;
	    	}
	    	List<String> cmdList = new ArrayList<>();
	    	String tempStr;
	    	if(output_video_file==null){
    			tempStr = getCmdPathFileStr("ffplay");
    			if(tempStr == null){
    				error_output = methodName + ": No input file or no ffplay in system";
    				debugPrintf(error_output);
		    		return false;
    			}
	    	}else{
	    		tempStr = getCmdPathFileStr("ffmpeg");
	    		if(tempStr == null){
	    			error_output = methodName + ": No ffmpeg in host system";
	    			debugPrintf(error_output);
		    		return false;    			
	    		}
	    	}
	    	cmdList.add(tempStr);
	    	// This forces RTSP media over the TCP control connection instead of UDP.
	    	cmdList.add("-rtsp_transport");
	    	cmdList.add("tcp");
	    	cmdList.add("-loglevel");
	    	cmdList.add("debug");
	    	cmdList.add("-i");
	    	cmdList.add(complUrl);
	    	// Timeout configuration
	    	int sysMaxTimeout;
    		try {
    			// A time_str of "5000" is clamped to "3600", while "25" stays as it is. A value
    			// with a dot such as "12.5" passes isNumericString but fails parseInt, so it
    			// becomes "3600". So does a digit string too long for an int. time_str is
    			// overwritten on the instance, so the clamped value stays for later requests.
    			sysMaxTimeout = Integer.parseInt(MaxTimeout);	    			
    			if(isNumericString(time_str)){
    				int userInputTimeout = Integer.parseInt(time_str);
    				if(userInputTimeout>sysMaxTimeout){
    					userInputTimeout=sysMaxTimeout;
    					time_str = Integer.toString(userInputTimeout);
	    			}
    			}else{
    				time_str = MaxTimeout;
    			}
    		}catch(NumberFormatException nfe){
    			time_str = MaxTimeout;
    		}
	    	cmdList.add("-t");
	    	cmdList.add(time_str); 
	    	// ffplay gets only the input and duration. ffmpeg also gets "-c copy" to keep the
	    	// streams without re-encoding, "-map 0" to take every input stream, and "-y" to
	    	// overwrite the output file.
	    	if(!tempStr.contains("ffplay")){
	    		cmdList.add("-c");
	    		cmdList.add("copy");
	    		cmdList.add("-map");
	    		cmdList.add("0");	
	    		cmdList.add("-y");
	    		if(output_video_file != null){
	    			cmdList.add(output_video_file.toString());
	    		}
	    	}
	    	boolean ret_runCommand = runCommand(cmdList);
	    	if (!ret_runCommand){
	    		StringBuilder debugStr = new StringBuilder(methodName + "runCommand fails\n\r");
	    		debugPrintf(debugStr.toString());
	    		// The arguments are appended with no separator between them.
	    		for (String temp : cmdList) {
	    			debugStr.append(temp);
	    		}
	    		debugPrintf(debugStr.toString());
	    		return false;
	    	}		    			    	
	    }
	    return true;
	}
	
	/*
	 *  ---------- the enum types that will be supported in rtsp_req_c
	 */
	public static enum req_types_e {
        FFMPEG, VLCJ, JavaRTSP
    }
//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * <p>
	 * rtsp_req_c constructor: loads the log configuration and clears the credentials.
	 * @param void
	 * @return void
	 **/	
	public rtsp_req_c(){
		// Every new instance reloads the log4j configuration.
		readLog4JConfigs();
		credential_username = "";
    	credential_password = "";    	
	}
	
	
	/**
	 * Validates the request fields and runs the request with the chosen type.
	 * @return boolean  true if successful ; else fail
	 **/	
	public boolean rtsp_request (){
		// Both shared outputs are reset here so a result from an earlier request does not carry
		// over.
		rtspreq_string_output = "";
		error_output = null;
	    boolean ffmpeg_check;    	
	    
	    debugPrintln("request_type = " + request_type);
	    debugPrintln("output_video_file = " + output_video_file);
	    debugPrintln("complUrl=" + complete_url);
	    
	    if(complete_url == null){
	    	error_output = "Error: No complUrl input";
	    	debugPrintf(error_output);
	    	return false;
	    }else{
	    	boolean test_url = Pattern.matches(RegexRTSP, complete_url);
	    	if(!test_url){
	    		error_output = "Error: not a valid rtsp url = " + complete_url;
	    		debugPrintf(error_output);
	    		return false;
	    	}
	    }
	    
	    // This rejects values such as "abc" here. Inside rtsp_download they would be replaced by
	    // the maximum of 3600.
	    if(!isNumericString(time_str)){
	    	error_output = "Error: not a numeric value for timeout = " + time_str;
	    	debugPrintf(error_output);
	    	return false;
	    }
	    
	    // isPathValid only fails on InvalidPathException. A missing parent directory still passes
	    // and only shows up when ffmpeg runs.
	    if((output_video_file != null) && (!isPathValid(output_video_file.getAbsolutePath())) ){
	    	error_output = "Error: not a valid file path = " + output_video_file;
	    	debugPrintf(error_output);
	    	return  false;
	    }	    
	    // Switching on a null request_type throws NullPointerException. With the three enum
	    // constants all listed, default is reached only if a constant is added.
	    switch(request_type){
	        case FFMPEG:
	            ffmpeg_check = rtsp_download(req_types_e.FFMPEG,  complete_url, output_video_file);
	            if(!ffmpeg_check){
	            	return false;
	            }
	            break;  
	        case VLCJ:
	        case JavaRTSP:
	            debugPrintln(request_type.name() + ": implementation is not there, please use type of \"ffmpeg\"");
	            return false;
	        default:
	        	ffmpeg_check = rtsp_download(req_types_e.FFMPEG,  complete_url, output_video_file);
	        	if(!ffmpeg_check){
	            	return false;
	            }
	    }	    
	    return true;
	}
}
