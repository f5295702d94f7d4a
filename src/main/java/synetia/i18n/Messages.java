/*
 * Gives the bundle's message texts as public static strings that NLS fills from the
 * messages.properties resources under synetia.i18n when the class is first loaded. Callers read a
 * field directly, and where its text has a %s they format it themselves.
 */
package synetia.i18n;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the bundle, read from messages.properties. A %s in a text takes the argument its
 * caller passes to String.format.
 */
public class Messages extends NLS {

    private static final String BUNDLE_NAME = "synetia.i18n.messages"; //$NON-NLS-1$

    public static String conn_addlib_error;
    public static String connmgr_unique_conn;
    public static String connmgr_persist_error;
    public static String closeconn_job_name;
    public static String connutil_connect_error;
    public static String connutil_connectto_error;
    public static String connutil_delete_objtype_notsupported;
    public static String connutil_delete_stmf_error;
    public static String connutil_delete_stmf_nowrite_error;
    public static String connutil_execcmd_error;
    public static String connutil_member_check_error;
    public static String connutil_member_lock_error;
    public static String connutil_member_lock_pgm_error;
    public static String connutil_member_lock_retrieval_error;
    public static String connutil_member_lock_us_error;
    public static String connutil_retrieve_libl_error;

    static {
        // Binds each public static field to the key with the same name in the bundle's properties,
        // once, at class load, so no field is read before it is set.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
