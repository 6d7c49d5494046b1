/*
 * Defines the service names accepted on the command line and fills a CommonParameter from
 * flag-value pairs. readArguments walks the arguments in order, and each recognised flag consumes
 * the following argument as its value. Unknown flags and rejected file names stop parsing with an
 * exception. Only after every argument has been accepted does it log the command line and the
 * resulting settings, with the password masked.
 */
import java.text.ParseException;

import world.aicuda.vaidio.http_req_c;

public class ParameterParser {
    public static enum SERVICE {
        LOGIN("login"),
        RETRIEVE("retrieve"),
        CHANNELS("channels"),
        CAMERAINFO("cameraInfo"),
        BOUBDARIES("boundaries"),
        CREATESESSION("CreateSession"),
        COLSEVIDEOSESSION("CloseVideoSession"),
        NULL("null");

        private final String value;

        SERVICE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Case-insensitive match on the text value, not the constant name, so "CreateSession" and
         * "createsession" both give CREATESESSION; no match throws IllegalArgumentException.
         */
        public static SERVICE getEnum(String value) {
            for (SERVICE x : values()) {
                if (x.getValue().equalsIgnoreCase(value))
                    return x;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public String toString() {
            return this.getValue();
        }
    }

    /**
     * Flags are matched exactly against the listed spellings, and a later occurrence of a flag
     * overwrites an earlier one. A value flag given as the last argument makes args[i + 1] throw
     * ArrayIndexOutOfBoundsException, except for --service, whose try block catches it.
     */
    public static void readArguments(String[] args, CommonParameter parameter) throws Exception {
        for (int i = 0; i < args.length; i++) {

            switch (args[i]) {
                case "--service":
                case "--Service":
                    // An unrecognised service name is swallowed here, leaving the service as it
                    // was; the i++ below still skips the value.
                    try {
                        parameter.setService(SERVICE.getEnum(args[i + 1]));
                    } catch (Exception e) {
                    }
                    i++;
                    break;
                case "--brand":
                case "--Brand":
                    parameter.setBrand(args[i + 1]);
                    i++;
                    break;
                case "--debug":
                case "--Debug":
                    // Only "true" or "True" turns debug on; any other value leaves the setting
                    // untouched rather than setting it false.
                    if (args[i + 1].equals("true") || args[i + 1].equals("True")) {
                        parameter.setDebug(true);
                    }
                    i++;
                    break;
                case "--dvrip":
                case "--dvrIP":
                case "--DvrIP":
                case "--Dvrip":
                    parameter.setDvrIP(args[i + 1]);
                    i++;
                    break;
                case "--dvrport":
                case "--dvrPort":
                case "--DvrPort":
                case "--Dvrport":
                    parameter.setDvrPort(args[i + 1]);
                    i++;
                    break;
                case "--user":
                case "--User":
                    parameter.setUser(args[i + 1]);
                    i++;
                    break;
                case "--pass":
                case "--Pass":
                    parameter.setPass(args[i + 1]);
                    i++;
                    break;
                case "--channel":
                case "--Channel":
                    parameter.setChannelId(args[i + 1]);
                    i++;
                    break;
                case "--startTime":
                case "--starttime":
                case "--Starttime":
                case "--StartTime":
                    // A start time that fails to parse is only logged and parsing continues, so
                    // the start time keeps its previous value.
                    try {
                        parameter.setStartTime(utils.getDate(args[i + 1]));
                    } catch (ParseException e) {
                        http_req_c.logger.error("get start time failed." + e);
                    }
                    i++;
                    break;
                case "--endTime":
                case "--endtime":
                case "--Endtime":
                case "--EndTime":
                    // Same handling as the start time: a parse failure is logged and the end time
                    // keeps its previous value.
                    try {
                        parameter.setEndTime(utils.getDate(args[i + 1]));
                    } catch (ParseException e) {
                        http_req_c.logger.error("get end time failed." + e);
                    }
                    i++;
                    break;
                case "--FileName":
                case "--Filename":
                case "--fileName":
                case "--filename":
                	String fileName = args[i+1]; 
                	// Each character outside the allowed class is replaced with an underscore; if
                	// that changes the name at all, the original and replaced forms are logged and
                	// parsing stops with an exception.
                	if(!fileName.equals(fileName.replaceAll("[^a-zA-Z0-9-.-^/\\\\]","_"))) {
                		http_req_c.logger.error("[FileName]:Filename include invalid characters!! ");
                        http_req_c.logger.error("[FileName]:BeFore Filename :" +fileName);
                        http_req_c.logger.error("[FileName]:After  Filename :" +fileName.replaceAll("[^a-zA-Z0-9-.-^/\\\\]","_"));
                        throw new Exception();
                	}
                	     
                    parameter.setFileName(args[i + 1]);
                    i++;
                    break;
                // --version is rejected here because main handles it only when it is the sole
                // argument; with other flags it is an error like any unknown flag.
                case "--version":
                case "--Version":
                default:
                	http_req_c.logger.error("[Parameter Parser]:Wrong Parameter!!");
                    throw new Exception();
            }
        }

        // Reached only when every argument was accepted; each argument is added with a leading
        // space, so arguments a and b give " a b".
        String command = "";
        for (int j = 0; j < args.length; j++) {
            // the password value is not written to the log
            boolean isPassword = j > 0 && (args[j - 1].equals("--pass") || args[j - 1].equals("--Pass"));
            command = command + " " + (isPassword ? "****" : args[j]);
        }
        http_req_c.logger.info("Arguments: [ " + command + " ]");
        http_req_c.logger.info("service            = " + parameter.getService());
        http_req_c.logger.info("dvrIP              = " + parameter.getDvrIP());
        http_req_c.logger.info("dvrPort            = " + parameter.getDvrPort());
        http_req_c.logger.info("user               = " + parameter.getUser());
        http_req_c.logger.info("pass               = ****");
        http_req_c.logger.info("channelId          = " + parameter.getChannelId());
        http_req_c.logger.info("startTime          = " + parameter.getStartTime());
        http_req_c.logger.info("endTime            = " + parameter.getEndTime());
        http_req_c.logger.info("fileName           = " + parameter.getFileName());
        http_req_c.logger.info("brand              = " + parameter.getBrand());
    }

}
