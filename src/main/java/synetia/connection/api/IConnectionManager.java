package synetia.connection.api;

import java.util.List;

import synetia.common.model.IConnection;

/**
 * Registry of connections identified by name. The get and delete methods take that name, and the
 * preference methods work per connection. Implementations announce changes on the CREATED,
 * CHANGED, DELETED, USED and CONNECTIONS_LOADED topics in Events, so listeners should subscribe
 * there rather than polling list.
 */
public interface IConnectionManager {

    /**
     * Create a new connection with the given name and system name.
     * 
     * @param name
     *            of the connection to be created
     * @param systemName
     *            of the connection that will be created
     * @param secure
     *            whether a secure connection is used
     * @return the created connection
     */
    IConnection create(String name, String systemName, boolean secure);

    /**
     * Get the connection with the Given name. If no connection with that name is available in the ConnectionManager null is returned.
     * 
     * @param name
     *            the connection name
     * @return the connection with the given name if existing; <code>null</code> otherwise.
     */
    IConnection get(String name);

    /**
     * Updates the connection in the ConnectionManager with the properties and values of the given connection.
     * 
     * @param c
     *            the connection whose properties and values are saved in the ConnectionManager
     */
    void update(IConnection c);

    /**
     * Delete the connection with the given name from the ConnectionManager
     * 
     * @param name
     *            of the connection
     */
    void delete(String name);

    /**
     * Returns a list of all connections that are available in the ConnectionManager.
     * 
     * @return the connections available in the ConnectionManager
     */
    List<IConnection> list();

    /**
     * Gets the value from a connection preference.
     * 
     * @param connection
     *            the connection
     * @param key
     *            The preference key
     * @param defaultValue
     *            The default value
     * @return the value of the connection preference
     */
    String getPreference(IConnection connection, String key, String defaultValue);

    /**
     * Sets the value for a connection preference.
     * 
     * @param connection
     *            the connection
     * @param key
     *            The preference key
     * @param value
     *            The preference value
     */
    void setPreference(IConnection connection, String key, String value);
}
