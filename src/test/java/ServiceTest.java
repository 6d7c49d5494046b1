/*
 * Runs Service.start end to end against a local server process launched from stubs/VmsStandIn.java
 * with an HTTPS port, an RTSP port, a user, a password and two channels. The server is started
 * once for the class and destroyed after all tests, and every test calls Service through run,
 * which captures what it prints. Tests cover the token and channel list on success, empty output
 * on a wrong password, debug output, and a retrieve whose clip length is checked with ffprobe.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Service against stubs/VmsStandIn.java; RTSP_PORT is set for this JVM by Surefire in pom.xml */
class ServiceTest {
    private static Process standIn;
    /**
     * Chosen at startup and passed both to the server and, as --dvrport, to every login and
     * channels run.
     */
    private static String httpsPort;
    /* not Latin-1, so the login body must go out as UTF-8 */
    private static final String PASSWORD = "geheim-密码";

    @BeforeAll
    static void startStandIn() throws Exception {
        // Binding port 0 yields a free port; the socket is closed again so the server process can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            httpsPort = Integer.toString(free.getLocalPort());
        }
        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/VmsStandIn.java", httpsPort, System.getenv("RTSP_PORT"), "admin", PASSWORD, "1=Entrance,2=Yard")
                .redirectErrorStream(true).start();
        // it prints one line once both ports listen
        assertNotNull(new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    private static String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Service prints its results through System.out, so stdout is swapped for a buffer and
        // restored in finally even when start throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new Service().start(args, false);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString().trim();
    }

    private static String serverRun(String service, String pass, String... more) throws Exception {
        // Extra arguments are appended after these, so a test can add flags such as --debug.
        String[] args = {"--service", service, "--dvrip", "127.0.0.1", "--dvrport", httpsPort, "--user", "admin", "--pass", pass};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return run(all);
    }

    @Test
    void loginPrintsTheIssuedToken() throws Exception {
        String token = serverRun("login", PASSWORD);
        // The issued token is a random UUID: 36 characters of hex digits and dashes.
        assertTrue(token.matches("[0-9a-f-]{36}"), token);
    }

    @Test
    void channelsPrintsEachNameAndIndex() throws Exception {
        JsonArray channels = JsonParser.parseString(serverRun("channels", PASSWORD)).getAsJsonArray();
        assertEquals(2, channels.size());
        assertEquals("Entrance", channels.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("1", channels.get(0).getAsJsonObject().get("cam_index").getAsString());
        assertEquals("Yard", channels.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("2", channels.get(1).getAsJsonObject().get("cam_index").getAsString());
    }

    @Test
    void wrongPasswordPrintsNoTokenAndNoChannels() throws Exception {
        // The server answers 401, login returns false, so neither a token nor channel JSON is
        // printed.
        assertEquals("", serverRun("channels", "wrong"));
    }

    @Test
    void debugPrintsRequestDebugOutput() throws Exception {
        assertTrue(serverRun("login", PASSWORD, "--debug", "true").contains("httpreqDbg: "));
    }

    private static String[] retrieveArgs(String start, String end, String fileName) {
        // Unlike serverRun, no --dvrport is passed; only a channel, a time window and an output
        // file are added.
        return new String[] {"--service", "retrieve", "--dvrip", "127.0.0.1", "--user", "admin", "--pass", PASSWORD,
                "--channel", "1", "--startTime", start, "--endTime", end, "--filename", fileName};
    }

    @Test
    void retrieveRecordsTheTimeWindow() throws Exception {
        File clip = new File("target/retrieved/clip.mp4").getAbsoluteFile();
        // The printed path must equal the absolute form of the relative file name.
        assertEquals(clip.getPath(), run(retrieveArgs("2026-12-17T10:00:00", "2026-12-17T10:00:03", "target/retrieved/clip.mp4")));
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                clip.getPath()).start();
        double seconds = Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim());
        // A three-second window should give a clip of about 3 s; 0.5 s of slack allows for frame
        // and stream timing.
        assertEquals(3.0, seconds, 0.5);
    }

    @Test
    void endBeforeStartMakesNoFile() {
        // With the end before the start, the run throws and must leave no output file behind.
        assertThrows(Exception.class,
                () -> run(retrieveArgs("2026-12-17T10:00:03", "2026-12-17T10:00:00", "target/retrieved/backwards.mp4")));
        assertFalse(new File("target/retrieved/backwards.mp4").exists());
    }
}
