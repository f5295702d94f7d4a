/*
 * Declares remote operations on an IBM i system, each run through the IConnection passed as the
 * first argument. They cover running commands, checking whether objects and members exist,
 * creating, copying, renaming and deleting objects, files and members, member locks, descriptions,
 * stream files and the job's library list. Connection looks up an implementation as an OSGi
 * service and falls back to DefaultConnectionUtilities when none is registered.
 */
package synetia.connection.api;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import synetia.common.model.IConnection;

public interface IConnectionUtilities {
    /**
     * Connection sends its CL command strings through here, such as ADDLIBLE with *LAST and
     * CHGLIBL LIBL(...), passing itself as the connection.
     */
    void executeRemoteCommand(IConnection connection, String command);

    boolean doesObjectExist(IConnection connection, String objectPath);

    boolean doesMemberExist(IConnection connection, String memberPath);

    List<String> getLibraryList(IConnection connection);

    String getCurrentLibrary(IConnection connection);

    void createSourceFile(IConnection connection, String sourceFileName, String descriptionText, String libraryName, int recordLength);

    void deleteObject(IConnection connection, String library, String objectName, String objectType);

    void createSourceMember(IConnection connection, String library, String file, String member, String type, String description);

    void deleteSourceMember(IConnection connection, String library, String sourceFile, String memberName);

    /**
     * Overload that takes a single member path instead of separate library, file and member names.
     */
    void deleteSourceMember(IConnection connection, String memberPath);

    /**
     * Both isMemberLocked overloads declare a checked Exception that callers must handle; this one
     * checks a single lock state, and the next takes an array of them.
     */
    boolean isMemberLocked(IConnection connection, String memberPath, String lockState) throws Exception;

    boolean isMemberLocked(IConnection connection, String memberPath, String[] lockStates) throws Exception;

    void copyMember(IConnection connection, String fromPath, String toPath);

    void renameLibrary(IConnection connection, String libraryPath, String newName);

    void renameObject(IConnection connection, String objectPath, String newName);

    void renameMember(IConnection connection, String memberPath, String newName);

    void copySourceFile(IConnection connection, String fromPath, String toPath);

    Collection<String> listMemberLockJobs(IConnection connection, String memberPath);

    void changeObjectDescription(IConnection connection, String objectPath, String description);

    void changeMemberDescription(IConnection connection, String memberPath, String description);

    void changeMemberType(IConnection connection, String memberPath, String type);

    void deleteStreamFile(IConnection connection, String path);

    void clearMember(IConnection connection, String memberPath);

    void addLibraryToLibraryList(IConnection connection, String library);

    void setUserLibraryList(IConnection connection, String[] libraries);

    StringBuilder loadIFSFile(IConnection connection, String path, Writer writer) throws IOException, SecurityException;
}
