/*
 * Tests the object and member operations of IConnectionUtilities in the library OBJLIB, which one
 * shared connection creates before all tests. Each test makes its own source file through src, so
 * no test depends on another's objects, and fails asserts that an operation throws a
 * RuntimeException. The last test connects with job descriptions and checks which initial
 * libraries reach the library list.
 */
package synetia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.as400.access.MemberDescription;
import com.ibm.as400.access.MemberList;
import com.ibm.as400.access.ObjectDescription;

import synetia.connection.api.IConnectionUtilities;
import synetia.connection.impl.Connection;

/**
 * Objects and source members, and the job description a connection reads its libraries from.
 */
@RunWith(InEquinox.class)
public class ObjectsAndMembersTest {

	private static final String L = "/QSYS.LIB/OBJLIB.LIB/";
	/**
	 * Static so the one connection made in the BeforeClass method serves every test of the class.
	 */
	private static Connection c;
	private static IConnectionUtilities u;

	@BeforeClass
	public static void connect() throws Exception {
		c = Fixture.connected("objects", false);
		u = Fixture.utilities();
		u.executeRemoteCommand(c, "CRTLIB OBJLIB");
	}

	/** Creates a source file in OBJLIB with the members; returns its path. */
	private static String src(String file, String... members) {
		u.createSourceFile(c, file, "", "OBJLIB", 112);
		for (String m : members) {
			u.createSourceMember(c, "OBJLIB", file, m, "RPGLE", "");
		}
		return L + file + ".FILE";
	}

	/**
	 * Any RuntimeException counts as the expected failure; returning normally fails the test.
	 */
	private static void fails(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			return;
		}
		fail();
	}

	@Test
	public void doesObjectExistIsFalseForAMissingObjectOrLibrary() {
		// A missing object and an object in a missing library both answer false rather than
		// throwing.
		assertTrue(u.doesObjectExist(c, src("S16")));
		assertFalse(u.doesObjectExist(c, L + "NONE.FILE"));
		assertFalse(u.doesObjectExist(c, "/QSYS.LIB/NOLIB.LIB/S16.FILE"));
	}

	@Test
	public void createdSourceMemberExists() {
		u.createSourceFile(c, "S17", "Sources", "OBJLIB", 112);
		// The member text contains a quote, which must reach the host intact for the member to be
		// created.
		u.createSourceMember(c, "OBJLIB", "S17", "M", "RPGLE", "Bob's");
		assertTrue(u.doesMemberExist(c, L + "S17.FILE/M.MBR"));
		assertFalse(u.doesMemberExist(c, L + "S17.FILE/NONE.MBR"));
	}

	@Test
	public void deleteFileAndMembersButNoUnsupportedType() {
		String f = src("S18", "A", "B");
		u.deleteSourceMember(c, "OBJLIB", "S18", "A");
		// A member can be deleted by library, file and member names, or by its IFS path.
		u.deleteSourceMember(c, f + "/B.MBR");
		assertFalse(u.doesMemberExist(c, f + "/A.MBR") || u.doesMemberExist(c, f + "/B.MBR"));
		u.deleteObject(c, "OBJLIB", "S18", "*FILE");
		assertFalse(u.doesObjectExist(c, f));
		u.executeRemoteCommand(c, "CRTJOBD OBJLIB/J18");
		// Deleting a *JOBD throws, and the job description is still there afterwards.
		fails(() -> u.deleteObject(c, "OBJLIB", "J18", "*JOBD"));
		assertTrue(u.doesObjectExist(c, L + "J18.JOBD"));
	}

	@Test
	public void copyMemberAndSourceFileButNoLogicalFile() {
		String f = src("S19", "A"), to = L + "S19B.FILE";
		u.copyMember(c, f + "/A.MBR", to + "/C.MBR");
		assertTrue(u.doesMemberExist(c, to + "/C.MBR"));
		// Copying the source file replaces the target: C, copied in earlier, is gone, and A from
		// S19 is there.
		u.copySourceFile(c, f, to);
		assertTrue(u.doesMemberExist(c, to + "/A.MBR"));
		assertFalse(u.doesMemberExist(c, to + "/C.MBR"));
		fails(() -> u.copySourceFile(c, L + "NONE.FILE", to));
		// A failed copy from a missing file leaves the existing target as it was.
		assertTrue(u.doesMemberExist(c, to + "/A.MBR"));
		u.executeRemoteCommand(c, "CRTDTAARA OBJLIB/D19 *CHAR");
		u.copySourceFile(c, L + "D19.DTAARA", L + "D19B.DTAARA");
		assertTrue(u.doesObjectExist(c, L + "D19B.DTAARA"));
		u.executeRemoteCommand(c, "CRTLF OBJLIB/LF19 SRCFILE(OBJLIB/S19)");
		// A data area copies, but a logical file built over S19 fails and leaves no copy behind.
		fails(() -> u.copySourceFile(c, L + "LF19.FILE", L + "LF19B.FILE"));
		assertFalse(u.doesObjectExist(c, L + "LF19B.FILE"));
	}

	@Test
	public void renameObjectLibraryAndMember() {
		u.renameMember(c, src("S20", "A") + "/A.MBR", "B");
		u.renameObject(c, L + "S20.FILE", "S20B");
		assertFalse(u.doesObjectExist(c, L + "S20.FILE"));
		assertTrue(u.doesMemberExist(c, L + "S20B.FILE/B.MBR"));
		u.executeRemoteCommand(c, "CRTLIB LIB20");
		u.executeRemoteCommand(c, "CRTSRCPF LIB20/F");
		u.renameLibrary(c, "/QSYS.LIB/LIB20.LIB", "LIB20B");
		assertFalse(u.doesObjectExist(c, "/QSYS.LIB/LIB20.LIB"));
		assertTrue(u.doesObjectExist(c, "/QSYS.LIB/LIB20B.LIB/F.FILE"));
	}

	@Test
	public void changedDescriptionsAreCutAndKeepTheirQuotes() throws Exception {
		// text is 60 characters long; descriptions are cut to 50, its first 47 plus three dots,
		// and the quote in Bob's survives.
		String text = "Bob's text of sixty characters, ten more than the host takes", cut = text.substring(0, 47) + "...";
		String f = src("S21", "A");
		u.changeObjectDescription(c, f, text);
		u.changeMemberDescription(c, f + "/A.MBR", text);
		u.changeMemberType(c, f + "/A.MBR", "SQLRPGLE_12");
		assertEquals(cut, new ObjectDescription(c.getSystem(), f).getValueAsString(ObjectDescription.TEXT_DESCRIPTION));
		MemberList list = new MemberList(c.getSystem(), "OBJLIB", "S21");
		list.addAttribute(MemberDescription.MEMBER_TEXT_DESCRIPTION);
		list.load();
		MemberDescription m = list.getMemberDescriptions()[0];
		assertEquals(cut, m.getValue(MemberDescription.MEMBER_TEXT_DESCRIPTION));
		// The member type SQLRPGLE_12 has 11 characters and keeps only its first 10.
		assertEquals("SQLRPGLE_1", m.getValue(MemberDescription.SOURCE_TYPE));
	}

	@Test
	public void clearMemberFailsForAMissingMember() {
		String f = src("S22", "A");
		u.clearMember(c, f + "/A.MBR");
		fails(() -> u.clearMember(c, f + "/NONE.MBR"));
	}

	private static List<String> libraryListWith(String jobDescription) throws Exception {
		// Reuses the name jobd, so each call stores the connection anew, restarts the manager and
		// connects with the given job description.
		return u.getLibraryList(Fixture.connected("jobd", false, "jobDescription", jobDescription));
	}

	@Test
	public void connectAddsTheInitialLibrariesOfAJobDescription() throws Exception {
		u.executeRemoteCommand(c, "CRTLIB JD1");
		u.executeRemoteCommand(c, "CRTLIB JD2");
		u.executeRemoteCommand(c, "CRTJOBD OBJLIB/JD7 INLLIBL(JD1 QGPL)");
		u.executeRemoteCommand(c, "CRTJOBD QGPL/JD7B INLLIBL(JD2)");
		// A qualified job description adds its initial library JD1 after QGPL and QTEMP, and does
		// not add QGPL a second time. The unqualified JD7B is found in QGPL, and a missing
		// description adds nothing while connect still succeeds.
		assertEquals(List.of("QGPL", "QTEMP", "JD1"), libraryListWith("OBJLIB/JD7"));
		assertEquals(List.of("QGPL", "QTEMP", "JD2"), libraryListWith("JD7B"));
		assertEquals(List.of("QGPL", "QTEMP"), libraryListWith("OBJLIB/NONE"));
	}
}
