/*
 * Holds the settings parsed from the command line for one run: ParameterParser.readArguments fills
 * it, Service reads it to pick the action and build requests, and Service.login writes the access
 * token back into the same object before the channel request is built from it. Every field starts
 * null or false except service, which starts as SERVICE.NULL, so a run with no service flag falls
 * into Service's default branch and is logged as unsupported.
 */
import java.util.Date;

public class CommonParameter {
    private ParameterParser.SERVICE service = ParameterParser.SERVICE.NULL;
    private String brand;
    private boolean debug;
    private String dvrIP;
    private String dvrPort;
    private String user;
    private String pass;
    private String channelId;
    /**
     * Start and end of the window to retrieve; ArgumentsTest shows that a value that does not
     * parse leaves the field null instead of failing the whole run.
     */
    private Date startTime;
    private Date endTime;
    private String fileName;
    /**
     * Stays null until a login succeeds; Service.login sets it from the accessToken field of the
     * login reply.
     */
    private String accessToken;

    public ParameterParser.SERVICE getService() {
        return service;
    }

    public void setService(ParameterParser.SERVICE service) {
        this.service = service;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getDvrIP() {
        return dvrIP;
    }

    public void setDvrIP(String dvrIP) {
        this.dvrIP = dvrIP;
    }

    public String getDvrPort() {
        return dvrPort;
    }

    public void setDvrPort(String dvrPort) {
        this.dvrPort = dvrPort;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
