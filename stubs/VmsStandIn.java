/*
 * Stand-in for the video management server (VMS) that the agent works against. The real server is a host
 * program and is not rebuilt here; this plain stand-in (JDK only) lets the agent's own code run on this machine.
 *   HTTPS, self-signed key made by keytool at start:
 *     POST /api/1/Login                    {"username","password"} -> 200 {"accessToken": ...}, else 401
 *     GET  /api/1/Resources/MediaChannels  Authorization: Bearer <issued token> -> 200 [{"name","mediaChannelID"}]
 *   RTSP: ?MediaChannelIdentifier=C&Start=T1&End=T2 -> a test clip of T2 - T1 seconds made by ffmpeg, sent as
 *     MPEG-TS over RTP interleaved on the RTSP connection; 404 for a channel it was not started with.
 * Start: java stubs/VmsStandIn.java <https-port> <rtsp-port> <user> <password> <id=name,id=name,...>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VmsStandIn {
    private static String user;
    private static String pass;
    private static final Map<String, String> channels = new LinkedHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        user = args[2];
        pass = args[3];
        for (String channel : args[4].split(",")) {
            String[] idName = channel.split("=", 2);
            channels.put(idName[0], idName[1]);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        https.createContext("/", VmsStandIn::api);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        ServerSocket rtsp = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("VMS stand-in: https " + args[0] + ", rtsp " + args[1]);
        while (true) {
            Socket socket = rtsp.accept();
            new Thread(() -> rtspSession(socket)).start();
        }
    }

    private static SSLContext selfSignedContext() throws Exception {
        Path store = Files.createTempDirectory("vms-stand-in").resolve("key.p12");
        String secret = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "vms", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", secret)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, secret.toCharArray());
        }
        Files.delete(store);
        Files.delete(store.getParent());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString().split("\\?")[0];
        int status = 404;
        String body = "";
        if (path.equals("/api/1/Login") && exchange.getRequestMethod().equals("POST")) {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            status = 401;
            if (user.equals(field(json, "username")) && pass.equals(field(json, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                status = 200;
                body = "{\"accessToken\": \"" + token + "\"}";
            }
        } else if (path.equals("/api/1/Resources/MediaChannels") && exchange.getRequestMethod().equals("GET")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            status = 401;
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            if (auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7))) {
                StringJoiner list = new StringJoiner(", ", "[", "]");
                channels.forEach((id, name) -> list.add("{\"name\": \"" + name + "\", \"mediaChannelID\": \"" + id + "\"}"));
                status = 200;
                body = list.toString();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1) : null;
    }

    private static void rtspSession(Socket socket) {
        Process clip = null;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String session = Integer.toString(socket.getPort());
            Map<String, String> query = new HashMap<>();
            for (int first = in.read(); first >= 0; first = in.read()) {
                if (first == '$') { // RTCP from the agent, interleaved: channel, length, packet
                    in.readUnsignedByte();
                    in.skipNBytes(in.readUnsignedShort());
                    continue;
                }
                String[] request = ((char) first + readLine(in)).split(" ");
                String cseq = "0";
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    if (header.toLowerCase().startsWith("cseq:")) {
                        cseq = header.substring(5).trim();
                    }
                }
                String status = "200 OK";
                String headers = "";
                String body = "";
                switch (request[0]) {
                    case "OPTIONS":
                        headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
                        break;
                    case "DESCRIBE":
                        query = query(request[1]);
                        if (!channels.containsKey(query.get("MediaChannelIdentifier"))) {
                            status = "404 Not Found";
                            break;
                        }
                        body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + channels.get(query.get("MediaChannelIdentifier"))
                                + "\r\nt=0 0\r\nm=video 0 RTP/AVP 33\r\na=rtpmap:33 MP2T/90000\r\n";
                        headers = "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
                        break;
                    case "SETUP":
                        // The stub ignores any Transport header the client sends and always
                        // answers TCP interleaved channels 0-1, whereas an RTSP server following
                        // RFC 2326 picks one of the transports the client offers or refuses the
                        // request.
                        headers = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + "\r\n";
                        break;
                    case "PLAY":
                    case "TEARDOWN":
                        headers = "Session: " + session + "\r\n";
                        break;
                    default:
                        status = "405 Method Not Allowed";
                }
                synchronized (out) {
                    out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body)
                            .getBytes(StandardCharsets.UTF_8));
                }
                if (request[0].equals("TEARDOWN")) {
                    break;
                }
                if (request[0].equals("PLAY") && clip == null) {
                    clip = startClip(query);
                    Process stream = clip;
                    new Thread(() -> send(stream, out, socket)).start();
                }
            }
        } catch (Exception e) {
            // the agent hung up
        } finally {
            if (clip != null) {
                clip.destroy();
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> query(String url) {
        Map<String, String> query = new HashMap<>();
        int mark = url.indexOf('?');
        for (String pair : mark < 0 ? new String[0] : url.substring(mark + 1).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return query;
    }

    private static Process startClip(Map<String, String> query) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        long millis = format.parse(query.get("End")).getTime() - format.parse(query.get("Start")).getTime();
        return new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", Double.toString(millis / 1000.0), "-f", "mpegts", "pipe:1")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    // seven 188-byte TS packets a RTP packet (payload type 33), each behind '$', channel 0 and a 2-byte length
    private static void send(Process clip, OutputStream out, Socket socket) {
        byte[] packet = new byte[4 + 12 + 7 * 188];
        try (InputStream ts = clip.getInputStream()) {
            int length;
            for (short seq = 0; (length = ts.readNBytes(packet, 16, 7 * 188)) > 0; seq++) {
                ByteBuffer.wrap(packet).put((byte) '$').put((byte) 0).putShort((short) (12 + length))
                        .put((byte) 0x80).put((byte) 33).putShort(seq).putInt((int) (System.nanoTime() / 11111))
                        .putInt(0x564d5300);
                synchronized (out) {
                    out.write(packet, 0, 16 + length);
                }
            }
            socket.close(); // the clip has ended
        } catch (IOException e) {
            // the agent hung up
        }
    }
}
