/*
 * Turns parsed parameters into configured HTTP or RTSP request objects and processes their
 * results: channel JSON becomes Channel_format records, and recorded video becomes a named file.
 * Get_url stores its parameters in Common_Para, which DownloadRetrieveFileViaRTSP later reads for
 * the clip length, so Get_url must run first on the same instance. Both download methods fill a
 * temporary .mp4 file and move it to the requested path only after the request succeeds.
 */
import Crawler_format.Channel_format;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpResponseException;

import world.aicuda.vaidio.http_req_c;
import world.aicuda.vaidio.rtsp_req_c;

public class AicudaAgent_VmsDownloader {
    /**
     * Set by each Get_url call; null before the first one.
     */
    private CommonParameter Common_Para;

    /**
     * Every request starts as a GET with auth type NONE, carrying the Base64-encoded user and
     * password. The switch then sets the URL and overrides the method, body or auth type per
     * service. The info argument is not read.
     */
    public http_req_c Get_url(CommonParameter Para, ParameterParser.SERVICE service, String info) {
        String common = "https://" + Para.getDvrIP() + ":" + Para.getDvrPort() + "/";
        Common_Para = Para;
        http_req_c httpClientInstance = new http_req_c();
        httpClientInstance.authentication_type = http_req_c.auth_types_e.NONE;
        httpClientInstance.request_type = http_req_c.req_types_e.GET;
        byte[] encodedBytes = java.util.Base64.getEncoder().encode(Para.getUser().getBytes());
        String encodedUser = new String(encodedBytes);
        encodedBytes = java.util.Base64.getEncoder().encode(Para.getPass().getBytes());
        String encodedPass = new String(encodedBytes);
        httpClientInstance.credential_username = encodedUser;
        httpClientInstance.credential_password = encodedPass;
        httpClientInstance.certification_verification = false;
        // Used only for the RETRIEVE Start and End values, formatted with milliseconds in the
        // JVM's default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        switch (service) {
            case RETRIEVE:
                // When RTSP_PORT is unset the URL carries no port; when it is set, it follows the
                // IP after a colon.
                String rtsp_port = System.getenv("RTSP_PORT");
                if (rtsp_port == null) {
                    common = "rtsp://" + Para.getUser() + ":" + Para.getPass() + "@"
                            + Para.getDvrIP();
                } else {
                    common = "rtsp://" + Para.getUser() + ":" + Para.getPass() + "@"
                            + Para.getDvrIP() + ":" + rtsp_port;
                }
                // Unlike the HTTP credentials, the RTSP URL holds the plain user and password; the
                // clip is chosen by channel id plus start and end timestamps.
                httpClientInstance.complete_url = common + "?MediaChannelIdentifier="
                        + Para.getChannelId() + "&Start=" + dateFormatter.format(Para.getStartTime())
                        + "&End=" + dateFormatter.format(Para.getEndTime());
                break;
            case LOGIN:
                httpClientInstance.request_type = http_req_c.req_types_e.POST;
                httpClientInstance.complete_url = common + "api/1/Login";
                httpClientInstance.response_content_type = http_req_c.response_content_types_e.APPLICATION_JSON
                        .get_type();
                httpClientInstance.req_post_body_type = http_req_c.req_post_body_types_e.JSON_T;
                httpClientInstance.req_post_body = AicduaAgent_LoginBody
                        .GetBody(Para.getUser(), Para.getPass()).toString();
                break;
            case CHANNELS:
                // The token from an earlier login goes into the access-token field with a Bearer
                // prefix; PageSizeLimit=10000 and PageIndex=0 ask for up to 10000 channels in one
                // page.
                httpClientInstance.authentication_type = http_req_c.auth_types_e.BASIC;
                httpClientInstance.credential_access_token = "Bearer " + Para.getAccessToken();
                httpClientInstance.request_type = http_req_c.req_types_e.GET;
                httpClientInstance.complete_url = common
                        + "api/1/Resources/MediaChannels?PageSizeLimit=10000&PageIndex=0";
                httpClientInstance.response_content_type = http_req_c.response_content_types_e.APPLICATION_JSON
                        .get_type();
                break;
            default:
                httpClientInstance.complete_url = common;
                break;
        }
        // credentials embedded in the URL are masked before logging
        http_req_c.logger.info("[Get_url]URL : " + httpClientInstance.complete_url.replaceFirst("://[^@]*@", "://****@"));
        return httpClientInstance;
    }

    /**
     * An array is converted element by element, so an empty array gives an empty list, while a
     * single object gives a list of one. Any element that is not a JSON object makes Gson throw.
     */
    public List<Channel_format> ReplytoJson(JsonElement Jelement) {
        JsonObject Obj;
        List<Channel_format> infoList = new ArrayList<>();
        Channel_format data;
        if (Jelement.isJsonArray()) {
            for (JsonElement cameraJson : Jelement.getAsJsonArray()) {
                Obj = cameraJson.getAsJsonObject();
                data = cameraJsonToChannelInfo(Obj);
                infoList.add(data);
            }
            return infoList;
        } else {
            Obj = Jelement.getAsJsonObject();
            data = cameraJsonToChannelInfo(Obj);
            infoList.add(data);
            return infoList;
        }
    }

    /**
     * Only name and mediaChannelID come from the JSON, and a missing key makes the call throw a
     * NullPointerException; frame rate, quality and resolution are fixed values.
     */
    public Channel_format cameraJsonToChannelInfo(JsonObject camJson) {
        Channel_format info = new Channel_format();

        info.name = camJson.get("name").getAsString();
        info.cam_index = camJson.get("mediaChannelID").getAsString();
        info.frame_rate ="25";
        info.quality = "2048 KBps";
        info.resolution = "9999x9999";
        return info;
    }

    private File getTempFile(String suffix) throws IOException {
        // Marked for deletion at JVM exit, so a temp file left by a failed download does not
        // remain.
        File tempFile = File.createTempFile("nxVmsDownloaderTemp", suffix);
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Runs the prepared request with its output going into a temp file, then moves that file to
     * filename and returns the absolute path. A false result from http_request becomes an
     * HttpResponseException with status 500; a failed move is logged and rethrown.
     */
    public File DownloadRetrieveFile(http_req_c httpClientInstance, String filename) throws Exception {

        File mp4File = getTempFile(".mp4");
        File outputFile = new File(filename).getAbsoluteFile();
        // Deleted first because FileUtils.moveFile does not overwrite an existing destination.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }
        httpClientInstance.file = mp4File;
        try {
            if (!httpClientInstance.http_request()) {
                http_req_c.logger.error("Failure to complete httpreq");
                throw new HttpResponseException(500, "http request fail");
            }
            http_req_c.logger.info("httpReqSuccess: " + httpClientInstance.get_httpreq_string_output());
        } catch (HttpResponseException e) {
            throw e;
        }
        try {
            FileUtils.moveFile(mp4File, outputFile);
        } catch (Exception e) {
            http_req_c.logger.error("[DownlaodRetrieveFile]:MOVE file fail!");
            throw e;
        }
        return outputFile;
    
    }

    /**
     * Same flow as DownloadRetrieveFile, but captures from RTSPURL through an FFMPEG-type request.
     * Common_Para must already be set by Get_url, or reading the times throws a
     * NullPointerException.
     */
    public File DownloadRetrieveFileViaRTSP(String RTSPURL, String filename) throws Exception {
        File mp4File = getTempFile(".mp4");
        File outputFile = new File(filename).getAbsoluteFile();
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }
        rtsp_req_c rtspClientInstance = new rtsp_req_c();
        rtspClientInstance.request_type = rtsp_req_c.req_types_e.FFMPEG;
        rtspClientInstance.complete_url = RTSPURL;
        rtspClientInstance.output_video_file = mp4File;
        // Clip length in whole seconds, truncated by integer division: start and end 90,500 ms
        // apart give "90".
        rtspClientInstance.time_str = Long.toString((Common_Para.getEndTime().getTime() - Common_Para.getStartTime().getTime())/1000);
        rtspClientInstance.enable_debug(false);

        try {
            if (!rtspClientInstance.rtsp_request()) {
                http_req_c.logger.error("Failure to complete httpreq");
                throw new HttpResponseException(500, "http request fail");
            }
            http_req_c.logger.info("httpReqSuccess: " + rtspClientInstance.get_error_output());
        } catch (HttpResponseException e) {
            throw e;
        }
        try {
            FileUtils.moveFile(mp4File, outputFile);
        } catch (Exception e) {
            http_req_c.logger.error("[DownlaodRetrieveFile]:MOVE file fail!");
            throw e;
        }
        return outputFile;
    
    }

    /**
     * True only when Reqtime, in epoch milliseconds, lies strictly between the object's from and
     * to values, so a time equal to either bound gives false; outside the range both bounds are
     * logged.
     */
    public boolean BoundTimeToJson(Date Reqtime, JsonElement Jelement) {
        JsonElement CamerasFrom = Jelement.getAsJsonObject().get("from");
        JsonElement CamerasTo = Jelement.getAsJsonObject().get("to");
        if(CamerasFrom.getAsLong() < Reqtime.getTime() && Reqtime.getTime() < CamerasTo.getAsLong()) {
            return true;
        }
        http_req_c.logger.info("[BoundTime]From" + CamerasFrom);
        http_req_c.logger.info("[BoundTime]To" + CamerasTo);
        return false;
    }
}
