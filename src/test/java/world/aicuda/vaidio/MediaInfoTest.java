/*
 * Makes a one-second test video with ffmpeg, probes it with MediaInfo, and checks that the probe
 * output, which must mention a video stream, is kept in ffprobeOutput.
 */
package world.aicuda.vaidio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class MediaInfoTest {
    @Test
    void probeOutputIsKept() throws Exception {
        File clip = new File("target/probe.mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120", clip.getPath()).inheritIO().start().waitFor());
        MediaInfo info = new MediaInfo();
        assertTrue(info.getMediaInfo(clip.getPath(), info));
        assertTrue(info.ffprobeOutput.contains("\"codec_type\": \"video\""), info.ffprobeOutput);
    }
}
