/*
 * Holds connections in memory and mirrors each one to an instance-scope preference node, posting
 * OSGi events for load, create, change and delete. On activation, loadConnections rebuilds the map
 * from the child nodes of the plugin node. After that, create, update and delete keep the map and
 * the store in step through persist, and each successful change is announced through postEvent.
 * The EventAdmin reference comes from bindEventService and is handed to each Connection built
 * here; postEvent also uses it, so it must be bound before activate runs. getPreference and
 * setPreference let callers read and write extra keys on the same node.
 */
package synetia.connection.impl;

import com.calnemex.common.util.ServiceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.IProductRegistry;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.Events;
import synetia.connection.api.IConnectionManager;
import synetia.connection.debug.Option;
import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Keeps connections in memory keyed by name and mirrors each one to an instance-scope preference
 * node at "synetia.connection/<name>".
 */
public class ConnectionManager implements IConnectionManager
{
    private static final String SLASH = "/"; //$NON-NLS-1$
    private static final String PLUGIN_ID = "synetia.connection"; //$NON-NLS-1$

    /**
     * Keys written by persist and read back by loadConnections; renaming one leaves values already
     * stored under the old key unread.
     */
    private static final String PERSISTED_PROPERTY_NAME = "name"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_SYSTEM_NAME = "systemname"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_SECURE = "secure"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_USER_NAME = "username"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_SHOW_LIBRARY_LIST = "showLibraryList"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_SHOW_ALL_LIBRARIES = "showAllLibraries"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_LISTED_LIBRARIES = "libraries"; //$NON-NLS-1$
    /**
     * Used both to join and to split the two library lists, so a library name containing a comma
     * comes back as two names after a reload.
     */
    private static final String PERSISTED_SEPARATOR_LIBRARIES = ","; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_REPLACE_LIBRARY_LIST = "replaceUserLibraryList"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_CUSTOM_LIBRARY_LIST = "customUserLibraryList"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_JOB_DESCRIPTION = "jobDescription"; //$NON-NLS-1$
    private static final String PERSISTED_PROPERTY_OBJECT_LIBRARY = "objectLibrary"; //$NON-NLS-1$

    /**
     * Keyed by connection name and filled by loadConnections and create; delete removes from it,
     * and list hands out copies.
     */
    private Map<String, IConnection> connections = new HashMap<>();
    private Debug logger = Debug.getInstance();
    /**
     * Set by bindEventService and cleared by unbindEventService; each Connection built here gets
     * it, and postEvent uses it.
     */
    private EventAdmin eventAdmin;

    public void activate(BundleContext context)
    {
        logger.info(Option.connection, "Activating connection manager"); //$NON-NLS-1$
        // Connections are read from the store only here; after this the map changes only through
        // create and delete.
        loadConnections();
    }

    void bindEventService(EventAdmin eventAdmin)
    {
        this.eventAdmin = eventAdmin;
    }

    void unbindEventService(EventAdmin eventAdmin)
    {
        this.eventAdmin = null;
    }

    private void loadConnections()
    {
        try
        {
            // Each child node name stands for one stored connection; a BackingStoreException is
            // caught below, and the map keeps whatever was added before it.
            String[] connNames = InstanceScope.INSTANCE.getNode(PLUGIN_ID).childrenNames();
            for (String connName : connNames)
            {
                IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID + SLASH + connName);

                // The map key is the stored "name" value, falling back to "default", not the node
                // name; two nodes with the same stored name leave only the last one read.
                Connection conn = new Connection(preferences.get(PERSISTED_PROPERTY_NAME, "default"), //$NON-NLS-1$
                        preferences.get(PERSISTED_PROPERTY_SYSTEM_NAME, "ibm_i"), //$NON-NLS-1$
                        preferences.getBoolean(PERSISTED_PROPERTY_SECURE, false));

                // The username is set only when the key exists, so a connection saved without one
                // is not given an explicit null.
                if (Arrays.asList(preferences.keys()).contains(PERSISTED_PROPERTY_USER_NAME))
                {
                    conn.setUsername(preferences.get(PERSISTED_PROPERTY_USER_NAME, null));
                }

                conn.setShowAllLibraries(preferences.getBoolean(PERSISTED_PROPERTY_SHOW_ALL_LIBRARIES, false));

                // Library list display defaults to true when the key is missing, while every other
                // flag read here defaults to false.
                conn.setShowLibraryList(preferences.getBoolean(PERSISTED_PROPERTY_SHOW_LIBRARY_LIST, true));

                // StringUtils.split skips empty tokens, so "" gives an empty set and "A,,B" gives
                // {A, B}; the HashSet drops duplicates and order.
                conn.setListedLibraries(new HashSet<>(
                        Arrays.asList(StringUtils.split(preferences.get(PERSISTED_PROPERTY_LISTED_LIBRARIES, ""), //$NON-NLS-1$
                              PERSISTED_SEPARATOR_LIBRARIES))));

                conn.setReplaceUserLibraryList(preferences.getBoolean(PERSISTED_PROPERTY_REPLACE_LIBRARY_LIST, false));
                // The custom list goes into a LinkedList, so the stored order and duplicates are
                // kept, e.g. "QGPL,MYLIB" stays QGPL then MYLIB.
                conn.setCustomUserLibraries(
                    new LinkedList<>(Arrays.asList(StringUtils.split(preferences.get(PERSISTED_PROPERTY_CUSTOM_LIBRARY_LIST, ""), //$NON-NLS-1$
                            PERSISTED_SEPARATOR_LIBRARIES))));

                conn.setJobDescription(preferences.get(PERSISTED_PROPERTY_JOB_DESCRIPTION, null));

                conn.setObjectLibrary(preferences.get(PERSISTED_PROPERTY_OBJECT_LIBRARY, null));

                conn.setEventAdmin(eventAdmin);

                connections.put(conn.getName(), conn);
            }
        } catch (BackingStoreException e)
        {
            logger.error("Could not load connections.", e); //$NON-NLS-1$
        } finally
        {
            // Sent from finally, so listeners get CONNECTIONS_LOADED even when loading failed; the
            // event data is null.
            postEvent(Events.CONNECTIONS_LOADED);
        }
    }

    @Override
    public IConnection create(String name, String systemName, boolean secure)
    {
        // Creation needs a product registry service that lists at least one product; otherwise
        // null is returned and nothing is stored or announced.
        IProductRegistry registry = ServiceUtils.getOSGiService(this.getClass(), IProductRegistry.class);
        if (registry != null && registry.listRegisteredProducts().size() != 0)
        {
            if (connections.containsKey(name))
            {
                // Names must be unique among loaded and created connections.
                throw new RuntimeException(String.format(Messages.connmgr_unique_conn, name));
            }

            Connection conn = new Connection(name, systemName, secure);
            conn.setEventAdmin(eventAdmin);

            // The entry is added before persisting and taken out again if persist fails, before
            // the exception is thrown.
            connections.put(name, conn);

            try
            {
                persist(conn);
                postEvent(Events.CREATED, conn);
                return conn;
            } catch (BackingStoreException bse)
            {
                connections.remove(name);
                throw new RuntimeException(bse);
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public IConnection get(String name)
    {
        return connections.get(name);
    }

    @Override
    public void delete(String name)
    {
        IConnection conn = get(name);
        if (conn == null)
        {
            logger.error(Option.connection, "A connection with name " + name + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        
        // Disconnect is tried only for a live connection, and any exception from it is swallowed
        // so removal still happens.
        if(conn.isConnected())
        {
            try
            {
                conn.disconnect();
            }catch(Exception e)
            {
                // the connection is removed regardless of disconnect failures
            }
           
        }

        // The map entry is dropped before the store is touched, so if removing the node fails the
        // connection is gone from memory but stays on disk, comes back at the next load, and no
        // DELETED event is sent.
        connections.remove(name);

        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID + SLASH + conn.getName());

        try
        {
            // The parent is fetched before removeNode because the removed node can no longer be
            // used; flush and sync on the parent write the removal to the store.
            Preferences parent = preferences.parent();
            preferences.removeNode();

            parent.flush();
            parent.sync();

            postEvent(Events.DELETED, conn);

        } catch (BackingStoreException e)
        {
            logger.error("Could not delete connection " + conn.getName() + ".", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public List<IConnection> list()
    {
        // A fresh copy, so callers can change it without touching the map; its order follows the
        // HashMap.
        return new ArrayList<>(connections.values());
    }

    @Override
    public void update(IConnection conn)
    {
        // A persist failure is logged and thrown, and the changed event is sent only on success.
        try
        {
            // Only the store is written; conn is not added to the map, so a connection not made by
            // create is saved but not listed until the next load.
            persist(conn);
            postEvent(Events.CHANGED, conn);
        } catch (BackingStoreException e)
        {
            RuntimeException re = new RuntimeException(String.format(Messages.connmgr_persist_error, conn.getName()), e);
            logger.error("Could not persist connection " + conn.getName() + ".", re); //$NON-NLS-1$ //$NON-NLS-2$
            throw re;
        }
    }

    private static void persist(IConnection conn) throws BackingStoreException
    {
        // getNode creates the node when it does not exist yet, which is how create gets a node for
        // a new name.
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID + SLASH + conn.getName());
        // Only the keys that are written below when set are removed, so keys written through
        // setPreference for this connection stay.
        preferences.remove(PERSISTED_PROPERTY_USER_NAME);
        preferences.remove(PERSISTED_PROPERTY_JOB_DESCRIPTION);
        preferences.remove(PERSISTED_PROPERTY_OBJECT_LIBRARY);

        preferences.put(PERSISTED_PROPERTY_NAME, conn.getName());
        preferences.put(PERSISTED_PROPERTY_SYSTEM_NAME, conn.getSystemName());
        // Booleans are stored as "true"/"false" strings, which the getBoolean calls in
        // loadConnections read back.
        preferences.putBoolean(PERSISTED_PROPERTY_SECURE, conn.isSecure());
        if (conn.getUsername() != null)
        {
            preferences.put(PERSISTED_PROPERTY_USER_NAME, conn.getUsername());
        }

        preferences.put(PERSISTED_PROPERTY_SHOW_ALL_LIBRARIES, String.valueOf(conn.showAllLibraries()));
        preferences.put(PERSISTED_PROPERTY_SHOW_LIBRARY_LIST, String.valueOf(conn.showLibraryList()));
        // Joined with commas, e.g. a set holding QGPL and MYLIB is stored as "QGPL,MYLIB" or
        // "MYLIB,QGPL" depending on the set's order.
        preferences.put(PERSISTED_PROPERTY_LISTED_LIBRARIES,
                StringUtils.join(conn.getListedLibraries(), PERSISTED_SEPARATOR_LIBRARIES));

        preferences.put(PERSISTED_PROPERTY_REPLACE_LIBRARY_LIST, String.valueOf(conn.isReplaceUserLibraryList()));
        preferences.put(PERSISTED_PROPERTY_CUSTOM_LIBRARY_LIST,
                StringUtils.join(conn.getCustomUserLibraries(), PERSISTED_SEPARATOR_LIBRARIES));

        if (conn.getJobDescription() != null)
        {
            preferences.put(PERSISTED_PROPERTY_JOB_DESCRIPTION, conn.getJobDescription());
        }

        if (conn.getObjectLibrary() != null)
        {
            preferences.put(PERSISTED_PROPERTY_OBJECT_LIBRARY, conn.getObjectLibrary());
        }

        // A flush failure reaches create or update as BackingStoreException, after the node has
        // already been changed in memory.
        preferences.flush();
    }

    private void postEvent(String topic)
    {
        postEvent(topic, null);
    }

    private void postEvent(String topic, Object conn)
    {
        Map<String, Object> map = new HashMap<>();
        // Listeners read the connection under this key; for CONNECTIONS_LOADED it is null, and
        // EventAdmin.postEvent delivers asynchronously.
        map.put("org.eclipse.e4.data", conn); //$NON-NLS-1$
        Event event = new Event(topic, map);
        eventAdmin.postEvent(event);
    }
    
    @Override
    public String getPreference(IConnection connection, String key, String defaultValue)
    {
        // Any key on the connection's node can be read, including those written by persist such as
        // "username".
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID + SLASH + connection.getName());
        return preferences.get(key, defaultValue);
    }

    @Override
    public void setPreference(IConnection connection, String key, String value)
    {
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID + SLASH + connection.getName());
        // A null value removes the key; any other value is stored upper-cased, e.g. "mylib" is
        // saved and later read as "MYLIB".
        if (value == null)
        {
            preferences.remove(key);
        }
        else
        {
            preferences.put(key, value.toUpperCase());
        }
        try
        {
            // A flush failure is only logged; the caller gets no error.
            preferences.flush();
        } catch (BackingStoreException e)
        {
            logger.error(e.getMessage(), e);
        }
    }
}
