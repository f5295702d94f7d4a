package synetia.connection.debug;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Bundle specific debug options
 */
public enum Option implements synetia.common.debug.Option {
    /**
     * Master switch returned by getMasterSwitch. Its path is the prefix of every other option
     * path.
     */
    debug("/debug"),

    connection("/debug/connection"),
    ;

    private String      fOption;
    /**
     * FrameworkUtil yields null when the class is not loaded from a bundle, and fullOption then
     * fails.
     */
    private Bundle      fBundle = FrameworkUtil.getBundle(getClass());

    /**
     * Create a new option with given name
     * 
     * @param pOption
     */
    Option(String pOption) {
        fOption = pOption;
    }

    /**
     * @return the option path relative to the bundle
     */
    public String option() {
        return fOption;
    }

    /**
     * @return the option path prefixed with the bundle's symbolic name
     */
    public String fullOption() {
        // Plain concatenation is enough because every option path already starts with a slash.
        return getBundle().getSymbolicName() + option();
    }

    /**
     * @return the bundle this option belongs to
     */
    public Bundle getBundle() {
        return fBundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Option getMasterSwitch() {
        return debug;
    }
}
