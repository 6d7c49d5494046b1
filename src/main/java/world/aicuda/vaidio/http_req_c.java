/*
 * Sends one HTTP GET or POST described by an instance's public fields, and leaves the reply text
 * and any error message in static fields read through get_httpreq_string_output and
 * get_error_output. Callers set the fields, call http_request, check its boolean, then read the
 * getters. Because those results and the debug flag are static, all instances share them and each
 * call overwrites the last. For BASIC and DIGEST a digest scheme is cached for the host, and a 401
 * reply brings one retry answered from the server's challenge. The body goes to file when one is
 * set; otherwise it is read as a chunked stream or as a whole string.
 */
package world.aicuda.vaidio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/* *********************************************************************************************** */

public class http_req_c
{
    /**
     * Seconds used both as the threshold below which time_out is ignored and as the default; it is
     * scaled by kilo_u, so the default timeout is 10 * 1024 = 10240 ms.
     */
    private static final int httpreq_time_out_second = 10;
    /**
     * Serves as the milliseconds-per-second factor for timeouts and as the side of the read
     * buffer, which is 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int kilo_u = 1024;
    /**
     * readLog4JConfigs looks for this name first under the user.dir directory, then as a relative
     * path.
     */
    private static final String ConfLogName = "log4j.properties";

    /**
     * http_request accepts only NONE, BASIC and DIGEST; any other value makes it return false
     * before a request is sent.
     */
    public enum auth_types_e
    {
        NONE,
        BASIC,
        DIGEST,
        OAUTH1,
        OAUTH2,
        JWT,
    }

    public enum req_post_body_types_e
    {
        MULTIPART_FORM_S,
        FORM_URL_ENCODED_S,
        GRAPHQL_QUERY_S,
        JSON_T,
        XML_T,
        YAML_T,
        EDN_T,
        OTHER_T,
        BINARY_FILE_O,
        NO_BODY_O
    }

    /**
     * Only GET and POST send a request; HEAD, PUT, DELETE, TRACE and OPTIONS leave the response
     * null, so http_request returns false.
     */
    public enum req_types_e
    {
        GET,
        HEAD,
        POST,
        PUT,
        DELETE,
        TRACE,
        OPTIONS
    }

    /**
     * Each constant carries the MIME string that http_request compares with response_content_type;
     * enum constants are single shared objects, so set_type changes that string for every user of
     * the constant.
     */
    public enum response_content_types_e
    {
        ALL("*/*"),
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        APPLICATION_JSON("application/json"),
        MULTIPART_MIXED("multipart/mixed"),
        TEXT_EVENTSTREAM("text/event-stream"),
        ;

        private String type;

        response_content_types_e(String inputType)
        {
            type = inputType;
        }

        public String get_type()
        {
            return type;
        }

        public void set_type(String inputType)
        {
            this.type = inputType;
        }
    }


    /* types of auth */
    public auth_types_e authentication_type;

    /**
     * http_request switches on this value, so a null here throws NullPointerException, which the
     * method does not catch.
     */
    public req_types_e request_type;

    public req_post_body_types_e req_post_body_type;

    /**
     * Sent only for POST, encoded as UTF-8 under a JSON Content-type whatever req_post_body_type
     * says.
     */
    public String req_post_body;

    /**
     * When non-null, the reply body is written to this file instead of the output string,
     * response_content_type must be multipart/mixed or application/json, and the default timeout
     * rises to 70 seconds.
     */
    public File file;

    /**
     * Timeout in seconds; values below 10, including the constructor's 0, fall back to the
     * defaults chosen in http_request.
     */
    public int time_out;

    /**
     * When false, the client accepts any server certificate chain and any host name.
     */
    public boolean certification_verification;

    /**
     * Must parse both as a URL and as a URI, or http_request returns false with "invalid URL" in
     * the error output.
     */
    public String complete_url;

    public String credential_username;

    public String credential_password;

    /**
     * When non-null, it is sent verbatim as the Authorization header, and the username and
     * password are not put into a credentials provider.
     */
    public String credential_access_token;

    /**
     * Sent as the Accept header, and checked against file before any request is made.
     */
    public String response_content_type;

    /* shared by all instances, not synchronized */
    private static String httpreq_string_output;

    /**
     * Set to null at the start of each request; if it is non-null afterwards, something failed,
     * and for a failed download it also collects the body text.
     */
    private static String error_output;

    /**
     * Only gates console printing in debugPrintln and debugPrintf; logging through logger happens
     * regardless.
     */
    private static boolean http_vms_debug;

    public  static Logger logger = LogManager.getLogger(http_req_c.class);

    /* *************************************************************************************** */
    public static void enable_debug(boolean input)
    {
        // The flag is static, so this switches debug printing for every instance at once.
        http_vms_debug = input;
    }
    /* *************************************************************************************** */
    public String get_error_output()
    {
        // Reflects the most recent http_request by any instance, since the field is static.
        return error_output;
    }
    /* *************************************************************************************** */
    public String get_httpreq_string_output()
    {

        // Holds the reply text, an empty string if no body was read, or the fixed text "File
        // download Success" after a file download.
        return httpreq_string_output;
    }
    /*
    * Constructor
    */
    public http_req_c()
    {
        // Runs on every construction, so each new instance reloads the log4j settings from disk.
        readLog4JConfigs();
        file = null;
        time_out = 0;
    } /* end of constructor for request */


    /* *************************************************************************************** */
    public boolean http_request()
    {
        // Stays true unless the final status is not 200, an IOException occurs, or a streamed read
        // times out with no content; early returns give false directly.
        boolean result = true;

        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;
        // Starts as an empty string rather than null, so the streaming branch below always has
        // text to append to.
        http_req_c.httpreq_string_output = "";
        http_req_c.error_output = null;
        URL test_url;
        try
        {
            test_url = new URL(this.complete_url);
            URI test_uri;
            test_uri = test_url.toURI();
            debugPrintln("uri : " + test_uri);
            // Examples: file set with "text/plain" is rejected; file null with "multipart/mixed"
            // is rejected; file null with "application/json" passes. A null response_content_type
            // makes every equals call false.
            if((this.file != null & !response_content_types_e.MULTIPART_MIXED.get_type().equals(this.response_content_type) & !response_content_types_e.APPLICATION_JSON.get_type().equals(this.response_content_type)) ||
              (this.file == null & response_content_types_e.MULTIPART_MIXED.get_type().equals(this.response_content_type))
            )
            {
                http_req_c.error_output = "Mismatch:  this.file=" + this.file + ", complete_url=" + this.complete_url + ", response_content_type=" + this.response_content_type;
                debugPrintln(http_req_c.error_output);
                logger.error(http_req_c.error_output);
                return false;
            }
        }
        /* catch all URI mismatch */
        catch(URISyntaxException | MalformedURLException e)
        {
            http_req_c.error_output = "invalid URL" + this.complete_url + "\r\n" + e;
            logger.error(http_req_c.error_output);
            return false;
        }

        try
        {
            // Both request objects are built up front so that the 401 retry below can resend
            // whichever one was executed.
            HttpGet httpget = new HttpGet(this.complete_url);
            HttpPost httppost = new HttpPost(this.complete_url);

            // Key under which the digest scheme is cached; getPort gives -1 when the URL names no
            // port.
            HttpHost targetHost = new HttpHost(test_url.getHost(), test_url.getPort(), test_url.getProtocol());

            HttpClientContext clientContext = HttpClientContext.create();

            // The same scheme object is cached for preemptive use and later updated from a 401
            // challenge, so both steps share its realm and nonce.
            DigestScheme digestScheme = new DigestScheme();

            if(!this.certification_verification)
            {
                TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager()
                {
                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType)
                    {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType)
                    {
                    }
                }
                };

                /*
                    Set the context and SSL parameters to avoid certificate verification errors
                */
                try
                {
                    SSLContext sslcontext = SSLContext.getInstance("SSL");
                    sslcontext.init(null, trustAllCerts, new java.security.SecureRandom());
                    // The client trusts any certificate through a trust strategy that always
                    // returns true, and skips host-name matching with NoopHostnameVerifier.
                    httpclient = HttpClients.custom()
                            .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                            .setSSLContext(new SSLContextBuilder()
                                    .loadTrustMaterial(null, (x509Certificates, s) -> true).build())
                            .build();
                }
                catch(NoSuchAlgorithmException | KeyManagementException | KeyStoreException e)
                {
                    // This failure happens before any client exists, so the finally block has
                    // nothing to close.
                    http_req_c.error_output = "Error on trying to SSL resource building. \n\r" + e;
                    logger.error(http_req_c.error_output);
                    return false;
                }
            }
            else
            {
                httpclient = HttpClients.custom().build();
                debugPrintln("certification_verification=" + this.certification_verification + ", certificate and host name are checked");
            }

            // Examples: time_out 30 gives 30 * 1024 = 30720 ms; time_out 5 with a file gives 70 *
            // 1024 = 71680 ms; time_out 5 without a file gives 10240 ms.
            int connectionTimeOutMilliSecond = 0;
            //set connection time out in milliseconds
            if(this.time_out >= httpreq_time_out_second)
            {
                connectionTimeOutMilliSecond = this.time_out * kilo_u;
            }
            else if(this.file != null)/* Download content, we're thinking it could be huge! */
            {
                connectionTimeOutMilliSecond = 70 * kilo_u;/* 70 seconds in milli-second */
            }
            else /* Default is ten seconds as connection request timeout for not-download connection, it is huge already */
            {
                connectionTimeOutMilliSecond = httpreq_time_out_second * kilo_u;
            }
            // The same value bounds the wait for a pooled connection, connection setup, and each
            // read on the socket.
            RequestConfig requestConfig = RequestConfig
                    .custom()
                    .setConnectionRequestTimeout(connectionTimeOutMilliSecond)
                    .setConnectTimeout(connectionTimeOutMilliSecond)
                    .setSocketTimeout(connectionTimeOutMilliSecond)
                    .build();

            // A null authentication_type throws NullPointerException here, outside the IOException
            // catch; unsupported types return false before any request is sent.
            switch(this.authentication_type)
            {
                case NONE:
                    break;

                case BASIC:
                case DIGEST:
                {
                    // With an access token, the credentials provider and auth cache are left
                    // unset, and the token is sent as a header instead.
                    if(this.credential_access_token == null)
                    {
                        CredentialsProvider credsProvider = new BasicCredentialsProvider(); //implements interface CredentialsProvider
                        credsProvider.setCredentials(
                                AuthScope.ANY, // match every host, port, scheme, realm
                                new UsernamePasswordCredentials(this.credential_username,
                                        this.credential_password));
                        AuthCache authCache = new BasicAuthCache();   // implements AuthCache
                        // Both BASIC and DIGEST cache this digest scheme with a fixed realm and
                        // nonce so the context can answer preemptively for targetHost; a 401
                        // challenge later replaces these parameters through processChallenge.
                        digestScheme.overrideParamter("realm", "Vaidio realm whatever");
                        digestScheme.overrideParamter("nonce", "Vaidio nonce whatever");
                        authCache.put(targetHost, digestScheme);
                        clientContext.setCredentialsProvider(credsProvider);
                        clientContext.setAuthCache(authCache);
                    }
                }
                break;

                case OAUTH1:
                case OAUTH2:
                case JWT:
                default:
                    http_req_c.error_output = "Unsupported authentication type = " + this.authentication_type;
                    logger.error(http_req_c.error_output);
                    debugPrintln(http_req_c.error_output);
                    return false;
            }

            debugPrintln("response_content_type = " + this.response_content_type);

            switch(this.request_type)
            {
                case GET:
                    httpget.addHeader("User-Agent", "Vaidio http client");
                    httpget.addHeader("Accept", this.response_content_type);
                    if(this.credential_access_token != null)
                    {
                        httpget.addHeader("Authorization", this.credential_access_token);
                    }
                    httpget.setConfig(requestConfig);
                    // Passing clientContext applies the cached scheme and the credentials set up
                    // above.
                    response = httpclient.execute(httpget, clientContext);
                    break;
                // These cases send nothing, leaving response null so the check below returns
                // false.
                case HEAD:
                    break;
                case POST:
                {
                    httppost.addHeader("User-Agent", "Vaidio http client for AXIS Camera Station 2.11");
                    httppost.addHeader("Accept", this.response_content_type);
                    // Content-type is always application/json, independent of req_post_body_type.
                    httppost.setHeader("Content-type", response_content_types_e.APPLICATION_JSON.get_type());

                    if(this.credential_access_token != null)
                    {
                        httppost.addHeader("Authorization", this.credential_access_token);
                    }
                    httppost.setConfig(requestConfig);
                    httppost.setEntity(new StringEntity(this.req_post_body, StandardCharsets.UTF_8));
                    response = httpclient.execute(httppost, clientContext);
                }

                break;
                case PUT:
                    break;
                case DELETE:
                    break;
                case TRACE:
                    break;
                case OPTIONS:
                    break;
                default:
                    http_req_c.error_output = "Unsupported request type = " + this.request_type;
                    logger.error(http_req_c.error_output);
                    debugPrintln(http_req_c.error_output);
                    return false;
            }
            if(response == null)
            {
                http_req_c.error_output = "response = null" + "request_type = " + this.request_type;
                debugPrintln(http_req_c.error_output);
                logger.error(http_req_c.error_output);
                return false;
            }

            int statusCode = response.getStatusLine().getStatusCode();

            debugPrintln("statusCode = " + statusCode);


            // Exactly one retry is made; if the second attempt also returns 401, its status is
            // treated like any other non-200 reply below.
            if(statusCode == 401 &&
                    (this.authentication_type == auth_types_e.DIGEST || this.authentication_type == auth_types_e.BASIC))
            {
                Header authHeader = response.getFirstHeader("WWW-Authenticate");
                UsernamePasswordCredentials creds =
                        new UsernamePasswordCredentials(this.credential_username, this.credential_password);

                debugPrintln("Digest authentication fall into non-preemptive with status :" + statusCode);
                debugPrintln("authHeader = " + authHeader);
                try
                {
                    // Parses realm, nonce and related values from the header into the scheme; a
                    // malformed challenge is only logged, and the retry still goes ahead.
                    digestScheme.processChallenge(authHeader);
                }
                catch(MalformedChallengeException e)
                {
                    logger.error(e);
                }

                // The original request object is reused, so it keeps its User-Agent, Accept and
                // timeout settings and gains an Authorization header.
                HttpUriRequest httpUriReq = null;

                if(this.request_type == req_types_e.GET)
                {
                    httpUriReq = httpget;
                }
                else if(this.request_type == req_types_e.POST)
                {
                    httpUriReq = httppost;
                }
                else /* we're not ready for the circumstance, return error! */
                {
                    http_req_c.error_output = "Unimplemented request_type = " + this.request_type;
                    debugPrintln("request_type = " + http_req_c.error_output);
                    logger.error(http_req_c.error_output);
                    return false;
                }

                try
                {
                    // Computes the digest Authorization header from the credentials, the request
                    // and the parsed challenge; if that fails, the error is logged and the request
                    // is resent without it.
                    httpUriReq.addHeader(digestScheme.authenticate(creds, httpUriReq, clientContext));
                }
                catch(AuthenticationException e)
                {
                    logger.error(e);
                }
                // Reads and discards the 401 body so that the connection can be reused for the
                // retry.
                EntityUtils.consume(response.getEntity());
                response = httpclient.execute(httpUriReq, clientContext);
            }

            HttpEntity entity = response.getEntity();

            // The status is read again because response may now be the retry's reply; a non-200
            // status sets result false, but the body is still read so its text can be kept.
            if((statusCode = response.getStatusLine().getStatusCode()) != 200)
            {
                http_req_c.error_output = "statusCode = " + response.getStatusLine().getStatusCode() + "\n";
                debugPrintln(http_req_c.error_output);
                logger.error(http_req_c.error_output);
                result = false;
            }
            if(entity != null)
            {
                // The body is written to the file whatever the status; for a non-200 status each
                // chunk is also decoded as UTF-8 and appended to error_output after the status
                // line.
                if(this.file != null)  /* File handling processed together with the response entity */
                {
                    FileOutputStream outputStream = new FileOutputStream(this.file);

                    InputStream inputStream = entity.getContent();

                    int counts;

                    byte[] buff = new byte[kilo_u * kilo_u];

                    while((counts = inputStream.read(buff)) != -1)
                    {
                        outputStream.write(buff, 0, counts);

                        if(statusCode != 200)/* Something goes wrong, record the message */
                        {
                            String s = new String(buff, 0, counts, StandardCharsets.UTF_8);
                            http_req_c.error_output += s;
                        }
                        else
                        {
                            debugPrintf(".");/* progress dot */
                        }
                    }
                    debugPrintln("");
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    // This text is set even when the status was not 200, so the return value, not
                    // this text, tells whether the download succeeded.
                    http_req_c.httpreq_string_output = "File download Success";
                }

                /* Let's check if the response is relaxed, not finished... */
                else if(entity.isStreaming() && entity.isChunked())
                {
                    try
                    {
                        // Waits 1 * 1024 = 1024 ms before the first read.
                        Thread.sleep(1 * kilo_u);/* one seconds */
                    }
                    catch(InterruptedException e)
                    {
                        debugPrintln("Thread is interrupted, do nothing but a head up\n");
                    }
                    InputStream inputStream = entity.getContent();
                    int counts = 0;


                    byte[] buff = new byte[kilo_u * kilo_u];/* 1M  */
                    try
                    {
                        while((counts = inputStream.read(buff)) != -1)
                        {
                            // Each buffer is decoded on its own and appended to the static output;
                            // in debug mode the whole accumulated text is printed after every
                            // read.
                            String s = new String(buff, 0, counts, StandardCharsets.UTF_8);
                            debugPrintln("Output length: " + counts);

                            if(http_req_c.httpreq_string_output != null)
                            {
                                http_req_c.httpreq_string_output += s;
                            }
                            else
                            {
                                http_req_c.httpreq_string_output = s;
                            }
                            debugPrintln("httpreq_string_output = " + http_req_c.httpreq_string_output + ".length()=" + http_req_c.httpreq_string_output.length() + "\r\n");
                            Arrays.fill(buff, (byte) 0);
                        }
                    }
                    catch(java.net.SocketTimeoutException e)
                    {
                        debugPrintln(e.toString());
                        if(http_req_c.httpreq_string_output != null)
                        {
                            result = true;/* If we're reading something, the connection timeout would be sensible*/
                        }
                        else
                        {
                            http_req_c.error_output = "Connection timeout w/o any content back, input stream counts = " + counts;
                            debugPrintln(http_req_c.error_output);
                            logger.error(http_req_c.error_output);
                            result = false;
                        }
                    }
                }
                else
                {
                    // Reads the whole body into one string, decoded with the charset the entity
                    // declares.
                    http_req_c.httpreq_string_output = EntityUtils.toString(entity);
                    debugPrintln(http_req_c.httpreq_string_output);
                }
            }
        }
        catch(IOException e)
        {
            http_req_c.error_output = "IOException: " + e;
            debugPrintln(http_req_c.error_output);
            logger.error(http_req_c.error_output);
            result = false;
        }
        finally
        {
            // Also runs for the early returns inside the try, so the client is closed after an
            // unsupported type or a null response.
            if(httpclient != null)
            {
                try
                {
                    httpclient.close();
                }
                catch(IOException e)
                {
                    logger.error(e);
                }
            }
        }

        // Any recorded error is logged once more here before returning.
        if(http_req_c.error_output != null)
        {
            logger.error(http_req_c.error_output);
        }
        return result;
    }

    /* *************************************************************************************** */
    private static void debugPrintln(String parameterString)
    {
        // Besides printing, this logs error_output whenever it is non-null, so after a failure
        // every later debug call logs that message again.
        if(http_req_c.http_vms_debug)
        {
            System.out.println("httpreqDbg: " + parameterString);
        }
        if(http_req_c.error_output != null)
        {
            logger.error("httpreqError: " + http_req_c.error_output);
        }
    }

    /* *************************************************************************************** */
    private static void debugPrintf(String parameterString)
    {
        // Prints without a newline, as used for progress dots, and logs error_output the same way
        // debugPrintln does.
        if(http_req_c.http_vms_debug)
        {
            System.out.print(parameterString);
        }
        if(http_req_c.error_output != null)
        {
            logger.error(http_req_c.error_output);
        }
    }

    /* ************************************ readLog4JConfigs ///////////////////// *****************************

        Read Log4J Properties / Configs
    */
    private static void readLog4JConfigs()
    {
        // If neither location has the file, log4j is not configured here; an IOException while
        // reading is only passed to debugPrintln, which prints it only if debug was already
        // enabled.
        java.util.Properties props = new java.util.Properties();
        try
        {
            String workpath = System.getProperty("user.dir");
            workpath += java.io.File.separator + ConfLogName;
            File file = new File(workpath);
            if(!file.exists())
            {
                logger.warn("log properties not found:" + file.getAbsolutePath());
                file = new File(ConfLogName);
            }
            if(file.exists())
            {
                try(FileInputStream input = new FileInputStream(file))
                {
                    props.load(input);
                }
                PropertyConfigurator.configure(props);
            }
        }
        catch(IOException fileNotFoundException)
        {
            debugPrintln(fileNotFoundException.toString());
        }
    }

}/* end public class http_req_c */
