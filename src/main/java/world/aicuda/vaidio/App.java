package world.aicuda.vaidio;

import java.util.List;

class App {
    /* runs the command through rtsp_req_c's runner; a String argument is passed by value, so output is not written back */
    static boolean runCommand(List<String> commandList, String output) {
        return rtsp_req_c.runCommand(commandList);
    }
}
