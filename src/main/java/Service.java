/*
 * Runs one agent command given as command-line arguments: it parses them into a CommonParameter,
 * sets request debug output, then dispatches on the chosen service. LOGIN and CHANNELS both log in
 * first, which stores the token in the shared parameters; CHANNELS then fetches the channel list
 * and prints it as JSON. RETRIEVE skips login and hands the request URL to the downloader's RTSP
 * download, printing the saved file's absolute path. A failed login or channel request is logged
 * and prints nothing.
 */
import Crawler_format.Channel_format;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import world.aicuda.vaidio.http_req_c;

public class Service {
    private final AicudaAgent_VmsDownloader downloader = new AicudaAgent_VmsDownloader();

    public void start(String[] args, boolean debug) throws Exception {
        CommonParameter Para = new CommonParameter();
        ParameterParser.readArguments(args, Para);
        // Debug output is on if either the caller or the --debug argument asks for it.
        http_req_c.enable_debug(debug || Para.getDebug());
        switch (Para.getService()) {
            case LOGIN:
                if (login(Para)) {
                    System.out.println(Para.getAccessToken());
                }
                break;
            case CHANNELS:
                if (login(Para)) {
                    http_req_c channelsReq = downloader.Get_url(Para, ParameterParser.SERVICE.CHANNELS, null);
                    if (!channelsReq.http_request()) {
                        http_req_c.logger.error("[Service]channels request failed");
                        return;
                    }
                    List<Channel_format> channels = downloader
                            .ReplytoJson(JsonParser.parseString(channelsReq.get_httpreq_string_output()));
                    System.out.println(new Gson().toJson(channels));
                }
                break;
            case RETRIEVE:
                http_req_c retrieveReq = downloader.Get_url(Para, ParameterParser.SERVICE.RETRIEVE, null);
                File file = downloader.DownloadRetrieveFileViaRTSP(retrieveReq.complete_url, Para.getFileName());
                System.out.println(file.getAbsolutePath());
                break;
            default:
                http_req_c.logger.error("[Service]" + Para.getService() + " is not supported by this agent");
                break;
        }
    }

    private boolean login(CommonParameter Para) {
        http_req_c loginReq = downloader.Get_url(Para, ParameterParser.SERVICE.LOGIN, null);
        if (!loginReq.http_request()) {
            http_req_c.logger.error("[Service]login request failed");
            return false;
        }
        // Throws instead of returning false if the reply is not a JSON object or has no
        // accessToken field.
        Para.setAccessToken(JsonParser.parseString(loginReq.get_httpreq_string_output())
                .getAsJsonObject().get("accessToken").getAsString());
        return true;
    }
}
