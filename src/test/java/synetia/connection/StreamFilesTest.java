package synetia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;

import synetia.connection.impl.Connection;
import synetia.i18n.Messages;

/**
 * Stream files of the integrated file system, which the test puts in the stand-in's IFS folder.
 */
@RunWith(InEquinox.class)
public class StreamFilesTest {

	private static final Path IFS = Paths.get(System.getProperty("ibmi.ifs"));

	/** Writes the file below the IFS folder with the given permissions; returns its IBM i path. */
	private static String file(String path, String text, String permissions) throws Exception {
		Path p = IFS.resolve(path);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		// Permissions are set only after the text is written, so a mode without owner write, such
		// as r--r--r--, cannot stop the text from going in.
		Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(permissions));
		return "/" + path;
	}

	@Test
	public void deleteStreamFileRemovesFilesAndDirectoriesAndReportsUnwritableFiles() throws Exception {
		Connection c = Fixture.connected("ifs", false);
		Fixture.utilities().deleteStreamFile(c, file("home/del/a.txt", "a", "rw-r--r--"));
		assertFalse(Files.exists(IFS.resolve("home/del/a.txt")));
		file("home/del/dir/sub/b.txt", "b", "rw-r--r--");
		// Deleting a directory is expected to remove its whole subtree, here dir/sub/b.txt as
		// well.
		Fixture.utilities().deleteStreamFile(c, "/home/del/dir");
		assertFalse(Files.exists(IFS.resolve("home/del/dir")));
		// A path that does not exist is expected to pass without an exception.
		Fixture.utilities().deleteStreamFile(c, "/home/del/missing.txt");
		String readOnly = file("home/del/ro.txt", "r", "r--r--r--");
		try {
			Fixture.utilities().deleteStreamFile(c, readOnly);
			fail();
		} catch (RuntimeException e) {
			assertEquals(String.format(Messages.connutil_delete_stmf_nowrite_error, readOnly), e.getMessage());
		}
		// The refused delete must leave the file in place.
		assertTrue(Files.exists(IFS.resolve("home/del/ro.txt")));
	}

	@Test
	public void loadIFSFileReturnsAndWritesTheWholeFileAndRefusesUnreadableFiles() throws Exception {
		Connection c = Fixture.connected("ifss", true);
		// 28 characters times 400 gives 11,200 characters, so the whole content must come back
		// intact, not just a first part.
		String text = "0123456789 stream file line\n".repeat(400);
		StringWriter writer = new StringWriter();
		assertEquals(text, Fixture.utilities().loadIFSFile(c, file("home/load/big.txt", text, "rw-r--r--"), writer).toString());
		assertEquals(text, writer.toString());
		try {
			// Mode -w------- lacks owner read, so the load must fail with SecurityException; a
			// null writer is passed here.
			Fixture.utilities().loadIFSFile(c, file("home/load/secret.txt", "s", "-w-------"), null);
			fail();
		} catch (SecurityException e) {
			// expected
		}
	}
}
