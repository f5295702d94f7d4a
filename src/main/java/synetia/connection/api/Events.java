package synetia.connection.api;

/**
 * Topic names for OSGi EventAdmin events about connections. Every topic starts with
 * synetia/connection/, so ALL can subscribe to all of them at once.
 */
public class Events {

    /**
     * A trailing * in an EventAdmin topic matches every topic below that prefix. This also covers
     * the nested libraries/changed, property/changed and listed/added and listed/removed topics.
     */
    public static final String ALL = "synetia/connection/*";

    /** Topic fired by {@link IConnectionManager} whenever a new connection has been created. */
    public static final String CREATED                = "synetia/connection/created";
    /** Topic fired by {@link IConnectionManager} whenever a connection has been updated. */
    public static final String CHANGED                = "synetia/connection/changed";
    /** Topic fired by {@link IConnectionManager} whenever a connection has been deleted. */
    public static final String DELETED                = "synetia/connection/deleted";
    /** Topic fired by connections whenever they have been connected. */
    public static final String CONNECTED              = "synetia/connection/connected";
    /** Topic fired by connections that are about to be disconnected. */
    public static final String DISCONNECT             = "synetia/connection/disconnect";
    /** Topic fired by connections that have completed disconnecting. */
    public static final String DISCONNECTED           = "synetia/connection/disconnected";
    /** Topic fired by {@link IConnectionManager} whenever a connection is used. */
    public static final String USED                   = "synetia/connection/used";
    /** Topic fired by connections whenever the listed libraries change. */
    public static final String LIBRARIES_CHANGED      = "synetia/connection/libraries/changed";
    /** Topic fired whenever the library list is extended manually. */
    public static final String LISTED_LIBRARY_ADDED   = "synetia/connection/listed/added";
    /** Topic fired whenever the library list is reduced manually. */
    public static final String LISTED_LIBRARY_REMOVED = "synetia/connection/listed/removed";
    /** Topic fired by connections whenever a connection property is changed. */
    public static final String PROPERTY_CHANGED       = "synetia/connection/property/changed";
    /** Topic fired by {@link IConnectionManager} whenever all connections have been loaded. */
    public static final String CONNECTIONS_LOADED     = "synetia/connection/loaded";

}
