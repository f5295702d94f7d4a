package synetia.connection.impl;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.MemberDescription;
import com.ibm.as400.access.MemberList;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.UserSpace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.connection.debug.Option;
import synetia.i18n.Messages;

/**
 * A generic implementation of IConnectionUtilities.
 */
public class DefaultConnectionUtilities implements IConnectionUtilities {

    /**
     * QGPL is the fallback returned by getCurrentLibrary.
     */
    private static final String QGPL = "QGPL";

    private static final String EMPTY = "";

    /**
     * Our Debug instance used for logging.
     */
    private Debug logger;

    public DefaultConnectionUtilities() {
        this.logger = Debug.getInstance();
    }

    /**
     * Doubles single quotes so the text can be placed inside a quoted CL string.
     */
    private static String escapeQuotes( String pText ) {
        // For example, O'Brien becomes O''Brien, and null is returned as null.
        return pText == null ? null : pText.replace( "'", "''" );
    }

    /**
     * Executes a command on the remote system.
     * 
     * @param pConnection A connection that will be used to run the command. Must be connected.
     *
     * @param pCommand The command to be executed.
     *
     * @exception RuntimeException when there are errors during the execution of the command.
     */
    @Override
    public void executeRemoteCommand( IConnection pConnection, final String pCommand ) {
        logger.debug( Option.connection, "Executing remote command: " + pCommand );
        CommandCall cmdCall = new CommandCall( pConnection.getSystem(), pCommand );
        // An exception from run() is only logged. success then stays false, so the failure is
        // still reported below through the message list, which may be empty in that case.
        boolean success = false;
        try {
            success = cmdCall.run();
        } catch( Exception e ) {
            logger.error( "Error during remote command execution. Command: " + pCommand, e );
        }
        if( !success ) {
            StringBuilder msg = new StringBuilder();
            try {
                for( AS400Message element : cmdCall.getMessageList() ) {
                    msg.append( element.getText() + System.lineSeparator() );
                }
            } catch( Exception e ) {
                logger.error( "Error during remote command execution. Command: " + pCommand, e );
                throw e;
            }

            // All host messages are joined with line separators and placed into
            // connutil_execcmd_error. This is the exception callers see for a command that ran but
            // failed.
            throw new RuntimeException( String.format( Messages.connutil_execcmd_error, msg.toString() ) );
        }

    }

    @Override
    public boolean doesObjectExist( IConnection pConnection, String pPath ) {
        // A disconnected system is only logged here, and the lookup still runs.
        if( !pConnection.isConnected() ) {
            logger.error( Option.connection, "System is not connected." );
        }

        QSYSObjectPathName qsysPathName = new QSYSObjectPathName( pPath );

        // getObjectType() comes back without a leading asterisk, as the comparison with "FILE" in
        // copySourceFile relies on. The asterisk is added here for the type filter.
        ObjectList oList = new ObjectList( pConnection.getSystem(), qsysPathName.getLibraryName(),
                qsysPathName.getObjectName(), "*" + qsysPathName.getObjectType() );

        try {
            oList.load();

            return oList.getLength() != 0;

        } catch( AS400Exception ase ) {
            // CPF9810 is answered with false rather than an error. Any other host message is
            // wrapped and thrown.
            if( ase.getAS400Message().getID().equals( "CPF9810" ) ) {
                // Object does not exist.
                return false;
            }
            throw new RuntimeException( String.format( Messages.connutil_execcmd_error, pPath ), ase );

        } catch( Exception e ) {
            throw new RuntimeException( String.format( Messages.connutil_execcmd_error, pPath ), e );
        }
    }

    /**
     * Retrieves the library list (*LIBL) for a system.
     * 
     * @param pConnection A connection that will be used to retrieve library list. Must be connected.
     * 
     * @return The user library list of the server job, followed by the current library if one
     *         exists.
     *
     * @exception RuntimeException when the library list cannot be retrieved.
     */
    @Override
    public List<String> getLibraryList( IConnection pConnection ) {

        Job[] jobs = pConnection.getSystem().getJobs( AS400.COMMAND );
        // If the system has no command service job yet, the service is connected once here before
        // the server job is read. A failure to connect is reported as connutil_connect_error.
        if( jobs.length == 0 ) {
            try {
                pConnection.getSystem().connectService( AS400.COMMAND );
                jobs = pConnection.getSystem().getJobs( AS400.COMMAND );
            } catch( Exception e ) {
                throw new RuntimeException( Messages.connutil_connect_error, e );
            }
        }

        try {
            Job serverJob = new CommandCall( pConnection.getSystem() ).getServerJob();
            String[] libraryList = serverJob.getUserLibraryList();
            // The library list is copied into a LinkedList because the list from Arrays.asList has
            // a fixed size and would reject the add below.
            List<String> libraries = new LinkedList<>( Arrays.asList( libraryList ) );
            // The current library, when one is set, is appended after the user portion, so it is
            // always the last element.
            if( serverJob.getCurrentLibraryExistence() ) {
                libraries.add( serverJob.getCurrentLibrary() );
            }
            return libraries;
        } catch( Exception e ) {
            throw new RuntimeException( Messages.connutil_retrieve_libl_error, e );
        }
    }

    /**
     * Creates a source file on the remote system.
     * 
     * @param pConnection A connection that will be used to create a source file. Must be connected.
     *
     * @param pSourceFileName String containing the name of the source file that will be created
     * @param pDescriptionText String containing the description text for the source file to be
     *            created
     * @param pLibraryName String containing the library where the source file will be created
     * @param pSourceLength record length of the source file
     *
     * @exception RuntimeException When there are errors during the creation of the Source Physical
     *                File
     */
    @Override
    public void createSourceFile( IConnection pConnection, String pSourceFileName, String pDescriptionText,
            String pLibraryName, int pSourceLength ) {
        // Unlike the other command methods here, this one rejects a disconnected connection before
        // any command is built.
        if( !pConnection.isConnected() ) {
            throw new RuntimeException( String.format( Messages.connutil_connectto_error, pConnection.getSystemName() ) );
        }

        // MBR(*NONE) creates the file without members. Only the description is quote-escaped; the
        // library and file names go into the command as given.
        String command = "CRTSRCPF FILE(" + pLibraryName + "/" + pSourceFileName + ") RCDLEN("
                + String.valueOf( pSourceLength ) + ") MBR(*NONE) TEXT('" + escapeQuotes( pDescriptionText ) + "')";

        executeRemoteCommand( pConnection, command );

    }

    /**
     * Deletes an object from the remote system.
     * 
     * @param pConnection A connection that will be used to delete an object. Must be connected.
     *
     * @param pLibrary String containing the name of the library where the object resides.
     * @param pObjectName String containing the name of the object to be deleted.
     * @param pObjectAttribute String containing the type of the object to be deleted.
     *
     * @exception RuntimeException When there are errors during the deletion of the object.
     */
    @Override
    public void deleteObject( IConnection pConnection, final String pLibrary, final String pObjectName,
            final String pObjectAttribute ) {
        // pObjectAttribute must include its leading asterisk and match exactly. Each supported
        // type maps to its own delete command, and a null attribute throws NullPointerException.
        String command = null;
        if( pObjectAttribute.equals( "*FILE" ) ) {
            command = "DLTF FILE(" + pLibrary + "/" + pObjectName + ")";
        }

        else if( pObjectAttribute.equals( "*PGM" ) ) {
            command = "DLTPGM PGM(" + pLibrary + "/" + pObjectName + ")";
        }

        else if( pObjectAttribute.equals( "*SRVPGM" ) ) {
            command = "DLTSRVPGM SRVPGM(" + pLibrary + "/" + pObjectName + ")";
        }

        else if( pObjectAttribute.equals( "*MODULE" ) ) {
            command = "DLTMOD MODULE(" + pLibrary + "/" + pObjectName + ")";
        }

        else if( pObjectAttribute.equals( "*DTAARA" ) ) {
            command = "DLTDTAARA DTAARA(" + pLibrary + "/" + pObjectName + ")";
        }

        else if( pObjectAttribute.equals( "*USRSPC" ) ) {
            command = "DLTUSRSPC USRSPC(" + pLibrary + "/" + pObjectName + ")";
        }
        else if( pObjectAttribute.equals( "*BNDDIR" ) ) {
            command = "DLTBNDDIR BNDDIR(" + pLibrary + "/" + pObjectName + ")";
        }
        else if( pObjectAttribute.equals( "*WSCST" ) ) {
            command = "DLTWSCST WSCST(" + pLibrary + "/" + pObjectName + ")";
        } else {
            // Unsupported types are logged and thrown before anything is sent to the host.
            String errorMessage = String.format( Messages.connutil_delete_objtype_notsupported, pObjectAttribute );
            RuntimeException runtimeException = new RuntimeException( errorMessage );
            logger.error( errorMessage, runtimeException );
            throw runtimeException;
        }

        executeRemoteCommand( pConnection, command );

    }

    /**
     * Creates a source member in a source file on the remote system.
     * 
     * @param pConnection A connection that will be used to create a source member. Must be
     *            connected.
     * 
     * @param pLibraryName String containing the name of the library of the sourcefile
     * @param pSourceFileName String containing the name of the sourcefile
     * @param pMemberName String containing the name of the member that will be created
     * @param pSourceAttribute String containing the attribute of the source member
     * @param pDescriptionText String containing the description text for the member to be created
     *
     * @exception RuntimeException When there are errors during the creation of the source member.
     */
    @Override
    public void createSourceMember( IConnection pConnection, String pLibraryName, String pSourceFileName,
            String pMemberName, String pSourceAttribute, String pDescriptionText ) {

        String command = "ADDPFM FILE(" + pLibraryName + "/" + pSourceFileName + ") MBR(" + pMemberName + ") SRCTYPE("
                + pSourceAttribute + ") TEXT('" + escapeQuotes( pDescriptionText ) + "')";

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Deletes a source member from a source file on the remote system.
     * 
     * @param pConnection A connection that will be used to delete a source member. Must be
     *            connected.
     * 
     * @param pLibraryName String containing the name of the library of the sourcefile
     * @param pSourceFile String containing the name of the sourcefile
     * @param pMemberName String containing the name of the member that will be deleted
     *
     * @exception RuntimeException When there are errors during the deletion of the source member.
     */
    @Override
    public void deleteSourceMember( IConnection pConnection, String pLibraryName, String pSourceFile,
            String pMemberName ) {

        String command = "RMVM FILE(" + pLibraryName + "/" + pSourceFile + ") MBR(" + pMemberName + ")";

        executeRemoteCommand( pConnection, command );

    }

    /**
     * Deletes a source member from the remote system based on an integrated file system path.
     * 
     * @param pConnection A connection that will be used to delete a source member. Must be
     *            connected.
     * 
     * @param pIFSFilePath An integrated file system path Ex.
     *            /QSYS.LIB/MYLIB.LIB/SRC.FILE/TEST.MBR
     * 
     * @exception RuntimeException When there are errors during the deletion of the source member.
     */
    @Override
    public void deleteSourceMember( IConnection pConnection, String pIFSFilePath ) {
        // For example, /QSYS.LIB/MYLIB.LIB/SRC.FILE/TEST.MBR yields library MYLIB, file SRC and
        // member TEST.
        QSYSObjectPathName path = new QSYSObjectPathName( pIFSFilePath );

        deleteSourceMember( pConnection, path.getLibraryName(), path.getObjectName(), path.getMemberName() );

    }

    /**
     * Checks whether the given source member is locked in the IBM i.
     * 
     * @param pConnection A connection that will be used to check the source member. Must be
     *            connected.
     * 
     * @param pMemberPath Path of the source member to be checked.
     * @param pLockState Lock state to check.
     * @return true if the source member is locked.
     * @throws Exception when unable to retrieve the lock information.
     */
    @Override
    public boolean isMemberLocked( IConnection pConnection, String pMemberPath, String pLockState ) throws Exception {
        return isMemberLocked( pConnection, pMemberPath, new String[] { pLockState } );
    }

    /**
     * Checks whether the given source member is locked with the given state in the IBM i.
     * 
     * @param pConnection A connection that will be used to check the source member. Must be
     *            connected.
     * 
     * @param pMemberPath Path of the source member to be checked.
     * @param pLockStates Array of lock states to check.
     * @return true if the source member is locked with state inside pLockStates.
     * @throws Exception when unable to retrieve the lock information.
     */
    @Override
    public boolean isMemberLocked( IConnection pConnection, String pMemberPath, String[] pLockStates )
            throws Exception {
        boolean locked = false;

        // Lock states are matched as given, so callers must pass them without padding.
        List<String> lockStates = Arrays.asList( pLockStates );
        UserSpace us = new UserSpace( pConnection.getSystem(),
                QSYSObjectPathName.toPath( "QTEMP", "QWCLOBJL", "USRSPC" ) );
        // QTEMP belongs to a single job. The user space has to be created, filled and read inside
        // the same server job that runs the list program, and forcing program calls keeps every
        // access there.
        us.setMustUseProgramCall( true );
        try {
            // The replace flag matters because the space is deleted only after a fully read list.
            // A copy left in QTEMP by an earlier failed call is then simply overwritten. The size
            // 65535 matches the read buffer below.
            us.create( 65535, true, "MIWORKPLAC", (byte)0x00, "Userspace for SyneTia loading object locks", "*ALL" );
        } catch( Exception use ) {
            throw new RuntimeException( Messages.connutil_member_lock_error, use );
        }

        byte[] byteArr = new byte[4];

        byte[] userSpaceBytes = new byte[65535];
        int entrySize = 0;

        int listPosition = 0;
        int listEntries = 0;
        int userspacePosition = 0;
        int userspaceOffset = 0;
        int entryPosition = 0;

        AS400Bin4 as400Binary = new AS400Bin4();
        CharConverter conv = null;

        ProgramCall program = new ProgramCall( pConnection.getSystem() );
        String programName = "/QSYS.LIB/QWCLOBJL.PGM";

        // Define the command parameters.
        ProgramParameter[] parameterList = new ProgramParameter[6];

        // Every text parameter is converted to 20 bytes in the system's CCSID. Shorter values such
        // as the format name therefore reach the program at a fixed width.
        AS400Text text = new AS400Text( 20, pConnection.getSystem() );

        QSYSObjectPathName path = new QSYSObjectPathName( pMemberPath );
        QSYSObjectPathName usPath = new QSYSObjectPathName( "QTEMP", "QWCLOBJL", "USRSPC" );

        // Set up the first parameter.
        parameterList[0] = new ProgramParameter( text.toBytes( usPath.toQualifiedObjectName() ) );

        // Set up the second parameter.
        parameterList[1] = new ProgramParameter( text.toBytes( "OBJL0100" ) );

        // Set up the third parameter.
        parameterList[2] = new ProgramParameter( text.toBytes( path.toQualifiedObjectName() ) );

        // Set up the fourth parameter.
        parameterList[3] = new ProgramParameter( text.toBytes( "*FILE     " ) );

        // Set up the fifth parameter.
        parameterList[4] = new ProgramParameter( text.toBytes( path.getMemberName() ) );

        // Set up the sixth parameter.
        parameterList[5] = new ProgramParameter( 300 );

        try {
            // Set the program name and parameter list.
            program.setProgram( programName );
            program.setParameterList( parameterList );

            // The list is written into the user space, so the space must exist before the program
            // runs. If it is missing or the run fails, the else branch reports the program's
            // messages.
            if( us.exists() && program.run() ) {
                try {
                    us.read( userSpaceBytes, userspacePosition );
                    // Entry text is decoded with the system's CCSID.
                    conv = new CharConverter( pConnection.getSystem().getCcsid(), pConnection.getSystem() );

                } catch( Exception e ) {
                    throw new Exception( Messages.connutil_member_lock_us_error, e );
                }
                // The 4-byte binary fields at offsets 124, 132 and 136 of the first chunk are used
                // as the list's start offset, its entry count and the length of one entry. Every
                // later offset depends on these three values, so they must be read before the
                // loop.
                System.arraycopy( userSpaceBytes, 124, byteArr, 0, 4 );
                listPosition = as400Binary.toInt( byteArr );

                System.arraycopy( userSpaceBytes, 132, byteArr, 0, 4 );
                listEntries = as400Binary.toInt( byteArr );

                System.arraycopy( userSpaceBytes, 136, byteArr, 0, 4 );
                entrySize = as400Binary.toInt( byteArr );
                String lockType = EMPTY;
                userspaceOffset = listPosition;

                //
                // Now step through the list entries.
                // The length of the list entry and the number will determine how
                // many bytes to step through at a time.
                //
                for( int i = 0; i < listEntries; i++ ) {
                    try {
                        // The list is read through a 65535-byte window. When the current entry
                        // would run past the end of that window, the window is reloaded from the
                        // entry's absolute offset, listPosition + i * entrySize, and entryPosition
                        // and userspaceOffset restart at zero. Example: with listPosition 192 and
                        // entrySize 100, entries 0 to 652 fit in the first read. Entry 653 would
                        // need bytes up to 653*100+100+192 = 65592, so the next read starts at
                        // 65492.
                        if( ( entryPosition * entrySize ) + entrySize + userspaceOffset > userSpaceBytes.length ) {
                            userspacePosition = us.read( userSpaceBytes, ( i * entrySize ) + listPosition );
                            userspaceOffset = 0;
                            entryPosition = 0;
                        }

                        // Lock type
                        lockType = conv.byteArrayToString( userSpaceBytes,
                                ( entryPosition * entrySize ) + 26 + userspaceOffset, 10 ).trim();

                        // If the detected lock is within the given list, the member counts as locked
                        if( lockStates.contains( lockType ) ) {
                            locked = true;
                        }

                        entryPosition += 1;

                    } catch( Exception e ) {
                        throw new Exception( Messages.connutil_member_lock_retrieval_error, e );
                    }
                }
                // This is reached only when every entry was read. Any exception above leaves the
                // user space in QTEMP until the next create replaces it.
                us.delete();
            } else {
                // If there was an error, let's list what it was.
                // The messages are obtained from this call.

                AS400Message[] msgList = program.getMessageList();
                StringBuilder as400ErrorMsg = new StringBuilder();

                for( AS400Message element : msgList ) {
                    logger.debug( Option.connection, element.getText() );
                    as400ErrorMsg.append( element.getID() + " - " + element.getText() + " " );
                }

                throw new Exception( String.format( Messages.connutil_member_lock_pgm_error, as400ErrorMsg.toString() ) );
            }
        } catch( Exception e ) {
            // Every failure in this block, including the exceptions thrown above, reaches the
            // caller wrapped again in connutil_member_lock_error. The specific message is in the
            // cause.
            throw new Exception( Messages.connutil_member_lock_error, e );

        }
        return locked;
    }

    /**
     * Lists the jobs holding a lock on the given source member in the IBM i.
     * 
     * @param pConnection A connection that will be used to check the source member. Must be
     *            connected.
     * 
     * @param pMemberPath Path of the source member to be checked.
     * @return list of jobs that have a lock on the given member on the system.
     */
    @Override
    public Collection<String> listMemberLockJobs( IConnection pConnection, String pMemberPath ) {
        // A set is used, so a job holding several locks on the member is listed only once. The
        // order of jobs is not kept.
        Set<String> jobNames = new HashSet<>();

        UserSpace us = new UserSpace( pConnection.getSystem(),
                QSYSObjectPathName.toPath( "QTEMP", "QWCLOBJL", "USRSPC" ) );
        us.setMustUseProgramCall( true );
        try {
            // The replace flag covers a space left in QTEMP by an earlier failed call, because it
            // is deleted only after the whole list is read.
            us.create( 65535, true, "MIWORKPLAC", (byte)0x00, "Userspace for SyneTia loading object locks", "*ALL" );
        } catch( Exception use ) {
            throw new RuntimeException( Messages.connutil_member_lock_error, use );
        }

        byte[] byteArr = new byte[4];

        byte[] userSpaceBytes = new byte[65535];
        int entrySize = 0;

        int listPosition = 0;
        int listEntries = 0;
        int userspacePosition = 0;
        int userspaceOffset = 0;
        int entryPosition = 0;

        AS400Bin4 as400Binary = new AS400Bin4();
        CharConverter conv = null;

        ProgramCall program = new ProgramCall( pConnection.getSystem() );
        String programName = "/QSYS.LIB/QWCLOBJL.PGM";

        // Define the command parameters.
        ProgramParameter[] parameterList = new ProgramParameter[6];

        AS400Text text = new AS400Text( 20, pConnection.getSystem() );

        QSYSObjectPathName path = new QSYSObjectPathName( pMemberPath );
        QSYSObjectPathName usPath = new QSYSObjectPathName( "QTEMP", "QWCLOBJL", "USRSPC" );

        // Set up the first parameter.
        parameterList[0] = new ProgramParameter( text.toBytes( usPath.toQualifiedObjectName() ) );

        // Set up the second parameter.
        parameterList[1] = new ProgramParameter( text.toBytes( "OBJL0100" ) );

        // Set up the third parameter.
        parameterList[2] = new ProgramParameter( text.toBytes( path.toQualifiedObjectName() ) );

        // Set up the fourth parameter.
        parameterList[3] = new ProgramParameter( text.toBytes( "*FILE     " ) );

        // Set up the fifth parameter.
        parameterList[4] = new ProgramParameter( text.toBytes( path.getMemberName() ) );

        // Set up the sixth parameter.
        parameterList[5] = new ProgramParameter( 300 );

        try {
            // Set the program name and parameter list.
            program.setProgram( programName );
            program.setParameterList( parameterList );

            if( us.exists() && program.run() ) {
                try {
                    us.read( userSpaceBytes, userspacePosition );
                    conv = new CharConverter( pConnection.getSystem().getCcsid(), pConnection.getSystem() );

                } catch( Exception e ) {
                    throw new RuntimeException( Messages.connutil_member_lock_us_error, e );
                }
                // The start offset, entry count and entry length come from offsets 124, 132 and
                // 136, exactly as in isMemberLocked.
                System.arraycopy( userSpaceBytes, 124, byteArr, 0, 4 );
                listPosition = as400Binary.toInt( byteArr );

                System.arraycopy( userSpaceBytes, 132, byteArr, 0, 4 );
                listEntries = as400Binary.toInt( byteArr );

                System.arraycopy( userSpaceBytes, 136, byteArr, 0, 4 );
                entrySize = as400Binary.toInt( byteArr );
                userspaceOffset = listPosition;

                //
                // Now step through the list entries.
                // The length of the list entry and the number will determine how
                // many bytes to step through at a time.
                // Detected locks are only added to the list, as we only want job names.
                //
                for( int i = 0; i < listEntries; i++ ) {
                    try {
                        // This uses the same windowing as isMemberLocked. Once the next entry
                        // would end past the 65535-byte buffer, the buffer is reloaded from the
                        // entry's absolute offset i * entrySize + listPosition and relative
                        // counting restarts at zero.
                        if( ( entryPosition * entrySize ) + entrySize + userspaceOffset > userSpaceBytes.length ) {
                            userspacePosition = us.read( userSpaceBytes, ( i * entrySize ) + listPosition );
                            userspaceOffset = 0;
                            entryPosition = 0;
                        }

                        // Job name
                        String name = conv.byteArrayToString( userSpaceBytes,
                                ( entryPosition * entrySize ) + 0 + userspaceOffset, 10 ).trim();

                        // User name
                        String user = conv.byteArrayToString( userSpaceBytes,
                                ( entryPosition * entrySize ) + 10 + userspaceOffset, 10 ).trim();

                        // Job number
                        String number = conv.byteArrayToString( userSpaceBytes,
                                ( entryPosition * entrySize ) + 20 + userspaceOffset, 6 ).trim();

                        // Job name, user and job number are read from bytes 0, 10 and 20 of each
                        // entry, 10, 10 and 6 characters long. They are joined like
                        // JOBA/USERA/000123.
                        String qualifiedJobName = name + "/" + user + "/" + number;
                        jobNames.add( qualifiedJobName );

                        entryPosition += 1;

                    } catch( Exception e ) {
                        throw new RuntimeException( Messages.connutil_member_lock_error, e );
                    }
                }
                us.delete();
            } else {
                // If there was an error, let's list what it was.
                // The messages are obtained from this call.

                AS400Message[] msgList = program.getMessageList();
                StringBuilder as400ErrorMsg = new StringBuilder();

                for( AS400Message element : msgList ) {
                    as400ErrorMsg.append( element.getID() + " - " + element.getText() + " " );
                }

                throw new RuntimeException( String.format( Messages.connutil_member_lock_pgm_error, as400ErrorMsg.toString() ) );
            }
        } catch( Exception e ) {
            // Every failure here, including the RuntimeExceptions thrown inside the block, is
            // rewrapped as connutil_member_lock_retrieval_error with the original as its cause.
            throw new RuntimeException( Messages.connutil_member_lock_retrieval_error, e );
        }
        return jobNames;
    }

    /**
     * Copies a member using the CPYF command.
     * 
     * @param pConnection A connection that will be used to copy the member. Must be connected.
     * 
     * @param pFrom The member to be copied from.
     * @param pTo The member to be copied to.
     *
     * @exception RuntimeException when there are errors during the copy of the member.
     */
    @Override
    public void copyMember( IConnection pConnection, String pFrom, String pTo ) {
        QSYSObjectPathName fromPath = new QSYSObjectPathName( pFrom );
        QSYSObjectPathName toPath = new QSYSObjectPathName( pTo );
        // MBROPT(*ADD) appends to any records already in the target member. CRTFILE(*YES) lets
        // CPYF create a missing target file, and FMTOPT(*MAP *DROP) allows the two record formats
        // to differ.
        String command = "CPYF FROMFILE(" + fromPath.getLibraryName() + "/" + fromPath.getObjectName() + ") TOFILE("
                + toPath.getLibraryName() + "/" + toPath.getObjectName() + ") FROMMBR(" + fromPath.getMemberName()
                + ") TOMBR(" + toPath.getMemberName() + ") MBROPT(*ADD) CRTFILE(*YES) FMTOPT(*MAP *DROP)";

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Renames a library on the remote system.
     * 
     * @param pConnection A connection that will be used to rename a library. Must be connected.
     * 
     * @param pLibraryPath Path of the library to be renamed.
     * @param pNewName The new name of the library
     *
     * @exception RuntimeException when there are errors during the rename of the library.
     */
    @Override
    public void renameLibrary( IConnection pConnection, final String pLibraryPath, final String pNewName ) {
        renameObject( pConnection, pLibraryPath, pNewName );
    }

    /**
     * Renames an object on the remote system.
     * 
     * @param pConnection A connection that will be used to rename an object. Must be connected.
     * 
     * @param pObjectPath Path of the object to be renamed.
     * @param pNewName The new name of the object
     *
     * @exception RuntimeException when there are errors during the rename of the object.
     */
    @Override
    public void renameObject( IConnection pConnection, final String pObjectPath, final String pNewName ) {
        QSYSObjectPathName path = new QSYSObjectPathName( pObjectPath );

        // In a MessageFormat pattern a single apostrophe starts a quoted literal, so this pattern
        // must stay free of them. The type gets its asterisk here because the path supplies it
        // without one.
        String command = MessageFormat.format( "RNMOBJ OBJ({0}/{1}) OBJTYPE(*{2}) NEWOBJ({3})",
                path.getLibraryName().trim(), path.getObjectName().trim(), path.getObjectType(), pNewName );

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Renames a member on the remote system.
     * 
     * @param pConnection A connection that will be used to rename a member. Must be connected.
     * 
     * @param pMemberPath Path of the member to be renamed.
     * @param pNewName The new name of the member
     *
     * @exception RuntimeException when there are errors during the rename of the member.
     */
    @Override
    public void renameMember( IConnection pConnection, final String pMemberPath, final String pNewName ) {
        QSYSObjectPathName path = new QSYSObjectPathName( pMemberPath );

        String command = MessageFormat.format( "RNMM FILE({0}/{1}) MBR({2}) NEWMBR({3})", path.getLibraryName().trim(),
                path.getObjectName().trim(), path.getMemberName().trim(), pNewName );

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Checks if a member exists on the remote system.
     * 
     * @param pConnection A connection that will be used to check if the member exists. Must be
     *            connected.
     * 
     * @param pPath Path of the member to be check for existence
     * @return true if the member exists
     *
     * @exception RuntimeException when there are errors during the check of the member.
     */
    @Override
    public boolean doesMemberExist( IConnection pConnection, String pPath ) {

        QSYSObjectPathName qsysPathName = new QSYSObjectPathName( pPath );

        MemberList mList = new MemberList( pConnection.getSystem(), qsysPathName );
        mList.addAttribute( MemberDescription.MEMBER_NAME );

        try {
            mList.load();

            // An empty member list is answered with false, the same as the CPF9810 case below.
            return mList.getMemberDescriptions().length != 0;

        } catch( AS400Exception ase ) {
            if( ase.getAS400Message().getID().equals( "CPF9810" ) ) {
                // Object does not exist.
                return false;
            }
            throw new RuntimeException( String.format( Messages.connutil_member_check_error, pPath ), ase );

        } catch( Exception e ) {
            throw new RuntimeException( String.format( Messages.connutil_member_check_error, pPath ), e );
        }
    }

    /**
     * Copy a source file on the remote system.
     * 
     * @param pConnection A connection that will be used to copy a source file. Must be connected.
     * 
     * @param pFrom Path of the source file to be copied from.
     * @param pTo Path of the source file to be copied to.
     *
     * @exception RuntimeException when there are errors during the copy of the source file.
     */
    @Override
    public void copySourceFile( IConnection pConnection, String pFrom, String pTo ) {
        QSYSObjectPathName fromPath = new QSYSObjectPathName( pFrom );
        QSYSObjectPathName toPath = new QSYSObjectPathName( pTo );

        // Only FILE targets are copied record by record with CPYF, which keeps all members under
        // their own names. Any other type is copied as an IFS object with CPY.
        String command;
        if( toPath.getObjectType().equals( "FILE" ) ) {
            // Check if extended attribute is LF, we can not copy it using CPYF.
            ObjectDescription description = new ObjectDescription( pConnection.getSystem(), fromPath );
            String attribute = null;
            try {
                attribute = description.getValueAsString( ObjectDescription.EXTENDED_ATTRIBUTE );
            } catch( Exception e ) {
                // A failed attribute lookup is logged and thrown before the target is touched.
                logger.error( "Could not determine extended attribute for " + fromPath.toString(), e );
                throw new RuntimeException( "Could not determine extended attribute for " + pFrom, e );
            }

            // Logical files are rejected with an exception before any copy command is sent.
            if( "LF".equals( attribute ) ) {
                throw new RuntimeException( "Copying LF not supported." );
            }

            // Use CPYF FROMFILE(OLDLIB/OLDSRC) TOFILE(NEWLIB/NEWSRC) FROMMBR(*ALL) TOMBR(*FROMMBR)
            // MBROPT(*ADD) CRTFILE(*YES)
            command = MessageFormat.format( "CPYF FROMFILE({0}/{1}) TOFILE({2}/{3}) FROMMBR(*ALL) TOMBR(*FROMMBR) MBROPT(*ADD) CRTFILE(*YES)",
                    fromPath.getLibraryName(), fromPath.getObjectName(), toPath.getLibraryName(),
                    toPath.getObjectName() );
        } else {
            // Use CPY OBJ('from') TOOBJ('to') OWNER(*KEEP)
            command = MessageFormat.format( "CPY OBJ(''{0}'') TOOBJ(''{1}'') OWNER(*KEEP)", pFrom, pTo );
        }

        // An existing target of the same path is deleted only once the source can be copied.
        if( doesObjectExist( pConnection, pTo ) ) {
            deleteObject( pConnection, toPath.getLibraryName(), toPath.getObjectName(), "*" + toPath.getObjectType() );
        }

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Changes an object description on the remote system.
     * 
     * @param pConnection A connection that will be used to change an object description. Must be
     *            connected.
     * 
     * @param pObjectPath Path of the object that is going to change the description.
     * @param pDescription New description for the object
     *
     * @exception RuntimeException when there are errors during the change of the object description.
     */
    @Override
    public void changeObjectDescription( IConnection pConnection, String pObjectPath, String pDescription ) {

        // Descriptions longer than 50 characters are cut to 47 characters plus "...", 50 in all; a
        // 60-character text keeps its first 47. Truncation happens before escaping, so doubled
        // quotes do not count toward the limit. A null description throws NullPointerException.
        if( pDescription.length() > 50 ) {
            pDescription = pDescription.substring( 0, 47 ) + "...";
        }

        QSYSObjectPathName path = new QSYSObjectPathName( pObjectPath );

        // Each '' in the pattern yields one literal apostrophe, which gives TEXT('...'). Arguments
        // are not parsed for apostrophes, so the doubling from escapeQuotes reaches the command
        // unchanged.
        String command = MessageFormat.format( "CHGOBJD OBJ({0}/{1}) OBJTYPE(*{2}) TEXT(''{3}'')",
                path.getLibraryName().trim(), path.getObjectName().trim(), path.getObjectType(),
                escapeQuotes( pDescription ) );

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Changes a member description on the remote system.
     * 
     * @param pConnection A connection that will be used to change a member description. Must be
     *            connected.
     * 
     * @param pMemberPath Path of the member that is going to change the description.
     * @param pDescription New description for the member
     *
     * @exception RuntimeException when there are errors during the change of the member
     *                description.
     */
    @Override
    public void changeMemberDescription( IConnection pConnection, String pMemberPath, String pDescription ) {

        // The description is limited to 50 characters, 47 kept plus "...", and it is cut before
        // escaping.
        if( pDescription.length() > 50 ) {
            pDescription = pDescription.substring( 0, 47 ) + "...";
        }

        QSYSObjectPathName path = new QSYSObjectPathName( pMemberPath );

        // As in changeObjectDescription, '' produces the surrounding apostrophes and the escaped
        // argument is inserted as is.
        String command = MessageFormat.format( "CHGPFM FILE({0}/{1}) MBR({2}) TEXT(''{3}'')",
                path.getLibraryName().trim(), path.getObjectName().trim(), path.getMemberName(),
                escapeQuotes( pDescription ) );

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Changes a member type on the remote system.
     * 
     * @param pConnection A connection that will be used to change a member type. Must be connected.
     * 
     * @param pMemberPath Path of the member that is going to change the type.
     * @param pType New type (srctype) for the member
     *
     * @exception RuntimeException when there are errors during the change of the member type.
     */
    @Override
    public void changeMemberType( IConnection pConnection, String pMemberPath, String pType ) {

        // Source types longer than 10 characters are cut to their first 10.
        if( pType.length() > 10 ) {
            pType = pType.substring( 0, 10 );
        }

        QSYSObjectPathName path = new QSYSObjectPathName( pMemberPath );

        String command = MessageFormat.format( "CHGPFM FILE({0}/{1}) MBR({2}) SRCTYPE({3})",
                path.getLibraryName().trim(), path.getObjectName().trim(), path.getMemberName(), pType );

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Deletes a stream file from the remote system.
     * 
     * @param pConnection A connection that will be used to delete a stream file. Must be connected.
     * 
     * @param pPath of the stream file that is going to be deleted.
     *
     * @exception RuntimeException when there are errors during the deletion of the stream file.
     */
    @Override
    public void deleteStreamFile( IConnection pConnection, String pPath ) {

        IFSFile file = new IFSFile( pConnection.getSystem(), pPath );

        try {
            // A path that does not exist is a silent no-op.
            if( file.exists() ) {

                if( file.isDirectory() ) {
                    // Directories are removed through CL together with their whole subtree.
                    String command = MessageFormat.format( "RMVDIR DIR(''{0}'') SUBTREE(*ALL)", pPath );
                    executeRemoteCommand( pConnection, command );

                } else {
                    boolean deleted = file.delete();

                    // When the delete fails, the reported message depends on whether the file is
                    // still writable.
                    if( !deleted ) {
                        if( file.canWrite() ) {
                            throw new RuntimeException( String.format( Messages.connutil_delete_stmf_error, pPath ) );
                        } else {
                            throw new RuntimeException(
                                    String.format( Messages.connutil_delete_stmf_nowrite_error, pPath ) );
                        }
                    }
                }
            }
        } catch( IOException e ) {
            throw new RuntimeException( String.format( Messages.connutil_delete_stmf_error, pPath ), e );
        }

    }

    /**
     * Clears the given member on the remote system.
     * 
     * @param pConnection A connection that will be used to clear a member. Must be connected.
     * 
     * @param pMemberPath of the member that is going to be cleared.
     *
     * @exception RuntimeException when there are errors during the clearing of the member.
     */
    @Override
    public void clearMember( IConnection pConnection, String pMemberPath ) {
        QSYSObjectPathName path = new QSYSObjectPathName( pMemberPath );

        String command = MessageFormat.format( "CLRPFM FILE({0}/{1}) MBR({2})", path.getLibraryName(),
                path.getObjectName(), path.getMemberName() );

        executeRemoteCommand( pConnection, command );
    }

    /**
     * Adds a library to the library list of the server job of the given connection.
     * 
     * @param pConnection A connection that will be used add a library to the library list. Must be
     *            connected.
     * @param pLibrary Library to be added to the library list.
     *
     */
    @Override
    public void addLibraryToLibraryList( IConnection pConnection, String pLibrary ) {
        // The library name is upper-cased, so a lower-case name still matches an entry already in
        // the list.
        pLibrary = pLibrary.toUpperCase();

        Job[] jobs = pConnection.getSystem().getJobs( AS400.COMMAND );
        try {
            // Only the first command service job is inspected. With no such job, the index error
            // is caught below, logged and thrown.
            String[] userLibraryList = jobs[0].getUserLibraryList();
            if( userLibraryList != null ) {
                for( String lib : userLibraryList ) {
                    if( lib.equals( pLibrary ) ) {
                        logger.info( Option.connection,
                                "Could not add custom library to user library list. Library already in list. Library: "
                                        + pLibrary );
                        return;
                    }
                }
            }

            executeRemoteCommand( pConnection, MessageFormat.format( "ADDLIBLE {0}", pLibrary ) );

        } catch( Exception e ) {
            // Any failure, including one from ADDLIBLE, is logged and thrown to the caller.
            logger.error( "Could not add library to user library list. Library: " + pLibrary, e );
            throw new RuntimeException( String.format( Messages.conn_addlib_error, pLibrary ), e );
        }
    }

    /**
     * Sets the user library list of the server job of the given connection.
     * 
     * @param pConnection A connection that will be used to set the library list. Must be
     *            connected.
     * @param pLibraries Libraries to be set in the library list.
     *
     */
    @Override
    public void setUserLibraryList( IConnection pConnection, String[] pLibraries ) {
        // A null or empty array leaves the library list unchanged, so CHGLIBL is never sent with
        // an empty list.
        if( pLibraries == null || pLibraries.length == 0 ) {
            return;
        }

        // This replaces the whole user part of the list. For example, {"mylib", "qgpl"} gives
        // CHGLIBL LIBL(MYLIB QGPL ).
        StringBuilder command = new StringBuilder( "CHGLIBL LIBL(" );

        for( String lib : pLibraries ) {
            lib = lib.toUpperCase();
            command.append( lib );
            command.append( " " );
        }
        command.append( ")" );
        executeRemoteCommand( pConnection, command.toString() );
    }

    /**
     * Reads the whole stream file into memory. When pWriter is not null, each chunk is also
     * written to it, and the writer is neither flushed nor closed here. An unreadable file raises
     * SecurityException before anything is opened.
     */
    @Override
    public StringBuilder loadIFSFile( IConnection pConnection, String pIfsPath, Writer pWriter )
            throws IOException, SecurityException {
        StringBuilder sb = null;

        IFSFile file = new IFSFile( pConnection.getSystem(), pIfsPath );

        if( !file.canRead() ) {
            throw new SecurityException( "Can't read IFS file " + pIfsPath );
        }

        try( BufferedReader in = new BufferedReader( new IFSFileReader( file ) ) ) {
            sb = new StringBuilder( 4096 );
            char[] buffer = new char[4096];

            // read returns -1 at the end of the stream, which ends the loop.
            for( int size = 0; ( size = in.read( buffer ) ) > 0; ) {
                sb.append( buffer, 0, size );

                if( pWriter != null ) {
                    pWriter.write( buffer, 0, size );
                }
            }
        } catch( AS400SecurityException e ) {
            throw new SecurityException( e.getMessage(), e );
        } catch( IOException e ) {
            e.fillInStackTrace();
            throw e;
        }

        return sb;
    }

    /**
     * This method never throws. A job without a current library, or any failure while reading it,
     * yields QGPL.
     */
    @Override
    public String getCurrentLibrary( IConnection pConnection ) {
        String currentLibrary;

        try {
            CommandCall command = new CommandCall( pConnection.getSystem() );
            Job serverJob = command.getServerJob();
            currentLibrary = serverJob.getCurrentLibrary();

            if( currentLibrary.equals( EMPTY ) ) {
                currentLibrary = QGPL;
            }

        } catch( Exception e ) {
            currentLibrary = QGPL;
            logger.error( "Could not retrieve the current library for the job.", e );
        }

        return currentLibrary;
    }
}
