/*
 * Runs ffprobe on one file for its format and first video stream as JSON through App.runCommand,
 * then copies rtsp_req_c.rtspreq_string_output into mi.ffprobeOutput.
 */
package world.aicuda.vaidio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MediaInfo {

    String ffprobeOutput;

    public boolean getMediaInfo(String filename, MediaInfo mi) {
        List<String> command = new ArrayList<String>();

        command.add("ffprobe");
        command.add("-loglevel");
        command.add("fatal");
        command.add("-show_format");
        command.add("-show_streams");
        command.add("-select_streams");
        command.add("v:0");
        command.add("-print_format");
        command.add("json");
        command.add(filename);

        System.out.println("Command : " + Arrays.toString(command.toArray()));

        // A callee cannot reassign the String passed in, so the output is read from the static
        // field afterwards; on failure mi.ffprobeOutput is left unchanged.
        boolean success = App.runCommand(command, mi.ffprobeOutput);
        if (!success) return false;
        mi.ffprobeOutput = rtsp_req_c.rtspreq_string_output;

        return true;

    }
}
