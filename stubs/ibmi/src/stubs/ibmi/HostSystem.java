// Stand-in for an IBM i host (for the project's tests and local runs): the state of the one system
// (users, libraries, jobs) shared by all host servers. Commands and programs run under its lock.
package stubs.ibmi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;

final class HostSystem {
	static final int VRM = 0x00070500, CCSID = 37;

	final Map<String, String> users = new HashMap<>();
	final Set<String> libraries = new TreeSet<>(List.of("QSYS", "QGPL"));
	final Map<String, Job> jobs = new LinkedHashMap<>();
	/** The objects of each library; a job's QTEMP under "QTEMP number" (see Qsys.lib). */
	final Map<String, List<Qsys.Obj>> objects = new HashMap<>();
	private int nextJob = 100001;

	/** One host server job (a command server connection). */
	static final class Job {
		final String number, user, name;
		final List<String> libl = new ArrayList<>(List.of("QGPL", "QTEMP"));
		String curlib;

		Job(String number, String user, String name) {
			this.number = number;
			this.user = user;
			this.name = name;
		}

		String qualified() {
			return number + "/" + user + "/" + name;
		}
	}

	synchronized Job newJob(String name) {
		Job j = new Job(String.valueOf(nextJob++), "QUSER", name);
		jobs.put(j.number, j);
		return j;
	}

	boolean libraryExists(String lib) {
		return lib.equals("QTEMP") || libraries.contains(lib);
	}

	/** Sign-on return code: 0, unknown user (0x00020001) or wrong password (0x0003000B). */
	synchronized int checkPassword(String user, byte[] substitute, byte[] serverSeed, byte[] clientSeed) {
		String pw = users.get(user);
		if (pw == null) {
			return 0x00020001;
		}
		return Arrays.equals(substitute, substitute(user, pw, serverSeed, clientSeed)) ? 0 : 0x0003000B;
	}

	/** SHA-1 password substitute of password level 2/3. */
	static byte[] substitute(String user, String password, byte[] serverSeed, byte[] clientSeed) {
		try {
			byte[] u = String.format("%-10s", user).getBytes(StandardCharsets.UTF_16BE);
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(u);
			byte[] token = sha.digest(password.replaceAll("[ \u0000\u3000]+$", "").getBytes(StandardCharsets.UTF_16BE));
			sha.update(token);
			sha.update(serverSeed);
			sha.update(clientSeed);
			sha.update(u);
			return sha.digest(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 });
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
