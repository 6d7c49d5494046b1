/*
 * Program entry point: with no arguments it prints a prompt, with only a version flag it prints
 * the version and exits, and otherwise it passes all arguments to Service.start.
 */
import world.aicuda.vaidio.http_req_c;

public class Crawler_Main {

    public static String version = "0.03.1 for AiCuda Agent Geutebruck version";
    public static void main(String[] args) {
        Service main = new Service();
        if (args.length == 0) {
            System.out.println("Please type Parameter");
        } else {
            if (args.length == 1 && (args[0].equals("--version") || args[0].equals("--Version"))) {
                System.out.println("Version:" + version);
                System.exit(0);
            }
            try {
                // Exceptions from start are only logged, so main still returns normally.
                main.start(args, false);
            } catch (Exception e) {
                http_req_c.logger.error("main.start exp" + e.toString());
            }
        }
        return;
    }

}
