package synetia.common.debug;

import org.eclipse.osgi.service.debug.DebugOptions;

import com.calnemex.common.util.ServiceUtils;

/**
 * Writes log lines. Info, debug and trace lines are written only while their option is on in the
 * framework's {@link DebugOptions}; warnings and errors are always written, with their stack
 * trace.
 */
public class Debug {

    private static final Debug INSTANCE = new Debug();

    public static Debug getInstance() {
        return INSTANCE;
    }

    /**
     * Outside a framework there are no debug options, so no option is on.
     */
    public boolean isOn(Option option) {
        DebugOptions options = ServiceUtils.getOSGiService(Debug.class, DebugOptions.class);
        return options != null && options.getBooleanOption(option.getMasterSwitch().fullOption(), false)
                && options.getBooleanOption(option.fullOption(), false);
    }

    public void info(Option option, String message) {
        log(option, "INFO", message, null);
    }

    public void debug(Option option, String message) {
        log(option, "DEBUG", message, null);
    }

    public void debug(Option option, String message, Throwable t) {
        log(option, "DEBUG", message, t);
    }

    public void traceEntry(Option option, String message) {
        log(option, "ENTRY", message, null);
    }

    public void traceExit(Option option, String message) {
        log(option, "EXIT", message, null);
    }

    public void warning(String message, Throwable t) {
        write("WARNING", message, t);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    public void error(Option option, String message) {
        write("ERROR", message, null);
    }

    public void error(Option option, String message, Throwable t) {
        write("ERROR", message, t);
    }

    private void log(Option option, String level, String message, Throwable t) {
        if (isOn(option)) {
            write(level, message, t);
        }
    }

    private void write(String level, String message, Throwable t) {
        System.err.println("[" + level + "] " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
