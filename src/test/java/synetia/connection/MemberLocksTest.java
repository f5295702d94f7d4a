/*
 * Tests the member-lock queries of IConnectionUtilities. A second connection allocates a member
 * *EXCLRD; the first connection sees that lock by its state and lists the holding job. After
 * release, no state matches and the job list is empty. For a missing file, both queries throw
 * their own message, with the host's CPF9812 text in the cause.
 */
package synetia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Job;

import synetia.connection.api.IConnectionUtilities;
import synetia.connection.impl.Connection;
import synetia.i18n.Messages;

/**
 * The locks on a member, listed by QWCLOBJL into a user space in QTEMP.
 */
@RunWith(InEquinox.class)
public class MemberLocksTest {

	@Test
	public void aLockOfAnotherJobIsSeenUntilReleased() throws Exception {
		Connection c = Fixture.connected("locks", false), holder = Fixture.connected("lockholder", false);
		IConnectionUtilities u = Fixture.utilities();
		u.executeRemoteCommand(c, "CRTLIB LCKLIB");
		u.createSourceFile(c, "QSRC", "", "LCKLIB", 112);
		u.createSourceMember(c, "LCKLIB", "QSRC", "M", "RPGLE", "");
		String m = "/QSYS.LIB/LCKLIB.LIB/QSRC.FILE/M.MBR", lock = "OBJ((LCKLIB/QSRC *FILE *EXCLRD M))";
		u.executeRemoteCommand(holder, "ALCOBJ " + lock);
		// Only the held state counts: *EXCLRD matches and *SHRRD does not, while an array matches
		// when any one of its states is held.
		assertTrue(u.isMemberLocked(c, m, "*EXCLRD"));
		assertFalse(u.isMemberLocked(c, m, "*SHRRD"));
		assertTrue(u.isMemberLocked(c, m, new String[] { "*EXCL", "*EXCLRD" }));
		// The first command-service job of the holder is the job that ran ALCOBJ, and it is listed
		// as name/user/number.
		Job j = holder.getSystem().getJobs(AS400.COMMAND)[0];
		assertEquals(List.of(j.getName() + "/" + j.getUser() + "/" + j.getNumber()), List.copyOf(u.listMemberLockJobs(c, m)));

		u.executeRemoteCommand(holder, "DLCOBJ " + lock);
		assertFalse(u.isMemberLocked(c, m, new String[] { "*SHRRD", "*SHRNUP", "*SHRUPD", "*EXCLRD", "*EXCL" }));
		assertTrue(u.listMemberLockJobs(c, m).isEmpty());

		String missing = "/QSYS.LIB/LCKLIB.LIB/NONE.FILE/M.MBR";
		try {
			u.isMemberLocked(c, missing, "*EXCL");
			fail();
		} catch (Exception e) {
			assertEquals(Messages.connutil_member_lock_error, e.getMessage());
			assertTrue(e.getCause().getMessage().contains("CPF9812 - File NONE in library LCKLIB not found."));
		}
		try {
			u.listMemberLockJobs(c, missing);
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.connutil_member_lock_retrieval_error, e.getMessage());
			assertTrue(e.getCause().getMessage().contains("CPF9812"));
		}
	}
}
