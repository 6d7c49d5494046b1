/*
 * Checks argument handling: the main entry point's messages for --version and for no arguments,
 * and how ParameterParser.readArguments treats an unknown flag, a file name with a space and a
 * date it cannot parse.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArgumentsTest {
    /* main calls System.exit, so it runs in a child JVM */
    private static String runMain(String... args) throws Exception {
        // Uses the same Java binary and class path as the test JVM so the child sees the same
        // classes; stderr is discarded, so only what main prints to stdout is compared.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Crawler_Main"));
        command.addAll(List.of(args));
        Process main = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reads stdout to its end before waiting, so a full pipe cannot block the child.
        String printed = new String(main.getInputStream().readAllBytes()).trim();
        main.waitFor();
        return printed;
    }

    @Test
    void versionAndNoArguments() throws Exception {
        assertEquals("Version:" + Crawler_Main.version, runMain("--version"));
        assertEquals("Please type Parameter", runMain());
    }

    @Test
    void unknownFlagAndFileNameWithSpaceAreRefused() {
        assertThrows(Exception.class, () -> ParameterParser.readArguments(new String[] {"--colour", "red"}, new CommonParameter()));
        assertThrows(Exception.class,
                () -> ParameterParser.readArguments(new String[] {"--filename", "my clip.mp4"}, new CommonParameter()));
    }

    @Test
    void dateThatDoesNotParseIsLeftUnset() throws Exception {
        CommonParameter parameter = new CommonParameter();
        ParameterParser.readArguments(new String[] {"--startTime", "17.12.2026 10:00", "--endTime", "2026-12-17T10:00:05"},
                parameter);
        // Only the start date has the wrong pattern, so only it stays null, and the call does not
        // throw.
        assertNull(parameter.getStartTime());
        assertNotNull(parameter.getEndTime());
    }
}
