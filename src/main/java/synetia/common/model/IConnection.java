package synetia.common.model;

import java.util.List;
import java.util.Set;

import com.ibm.as400.access.AS400;

/**
 * A named connection to an IBM i system, as other bundles see it.
 */
public interface IConnection {

    String getName();

    String getSystemName();

    String getUsername();

    /**
     * @return true if the system is connected; may reconnect a dropped system first
     */
    boolean isConnected();

    void disconnect() throws Exception;

    /**
     * @return the system behind the connection
     */
    AS400 getSystem();

    boolean showLibraryList();

    Set<String> getListedLibraries();

    boolean showAllLibraries();

    boolean isReplaceUserLibraryList();

    List<String> getCustomUserLibraries();

    String getJobDescription();

    String getObjectLibrary();

    boolean isSecure();
}
