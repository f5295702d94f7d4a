package synetia.common.debug;

/**
 * A debug option of a bundle. It is on when it and its master switch are on in the framework's
 * debug options.
 */
public interface Option {

    /**
     * @return the option that switches all options of the bundle on or off
     */
    Option getMasterSwitch();

    /**
     * @return the option path prefixed with the bundle's symbolic name
     */
    String fullOption();
}
