package ddg.util.ioUtil;

/**
 * PrintDdg prints the messages of the ddg tools: infos to std-out, warnings and errors to std-err.
 */
public class PrintDdg {

    /**
     * One line per message with a level prefix, e.g. info("x") prints "[INFO] x".
     */
    public static void info(String msg) {
        System.out.println("[INFO] " + msg);
    }

    public static void warning(String msg) {
        System.err.println("[WARNING] " + msg);
    }

    public static void error(String msg) {
        System.err.println("[ERROR] " + msg);
    }

    public static void flushOut() {
        System.out.flush();
    }

    public static void flushErr() {
        System.err.flush();
    }
}
