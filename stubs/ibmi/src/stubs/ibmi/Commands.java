// Stand-in for an IBM i host (for the project's tests and local runs): CL command parsing and the
// commands the remote command server runs. define(name, keywords in positional order, handler) adds one.
package stubs.ibmi;

import java.util.*;
import stubs.ibmi.HostSystem.Job;
import stubs.ibmi.Msg.Fail;

/**
 * A command's text is upper-cased outside quotes and split into tokens. Each token becomes a
 * keyword value, either by its own keyword or by its position in the defined order, and the
 * handler's completion message or Fail becomes the result.
 */
final class Commands {
	interface Handler {
		/** Runs the command; returns a completion message or null; failures throw. */
		Msg run(Cmd c) throws Fail;
	}

	private static final Map<String, List<String>> KEYWORDS = new HashMap<>();
	private static final Map<String, Handler> HANDLERS = new HashMap<>();

	static void define(String name, String keywords, Handler h) {
		KEYWORDS.put(name, List.of(keywords.split(" ")));
		HANDLERS.put(name, h);
	}

	static {
		define("CHGLIBL", "LIBL CURLIB", Commands::chglibl);
		define("ADDLIBLE", "LIB POSITION", Commands::addlible);
		define("CHGCURLIB", "CURLIB", Commands::chgcurlib);
		define("CRTLIB", "LIB TYPE ASP TEXT AUT CRTAUT CRTOBJAUD ASPDEV", Commands::crtlib);
		define("ENDJOB", "JOB OPTION DELAY SPLFILE LOGLMT ADLINTJOBS DUPJOBOPT", Commands::endjob);
		Qsys.define();
	}

	/** A parsed command: keyword → raw value (upper case outside quotes, quotes kept). */
	static final class Cmd {
		final HostSystem sys;
		final Job job;
		final String name;
		final Map<String, String> kw = new HashMap<>();

		Cmd(HostSystem sys, Job job, String name) {
			this.sys = sys;
			this.job = job;
			this.name = name;
		}

		boolean has(String k) {
			return kw.containsKey(k);
		}

		String get(String k, String dflt) {
			return has(k) ? unquote(kw.get(k)) : dflt;
		}

		String req(String k) throws Fail {
			if (!has(k)) {
				throw error(name, Msg.diag("CPD0074", "Parameter " + k + " required."));
			}
			return get(k, null);
		}

		/** The elements of a list value (see elems). */
		List<String> list(String k, String dflt) {
			return elems(has(k) ? kw.get(k) : dflt);
		}
	}

	static List<Msg> run(HostSystem sys, Job job, String text) throws Fail {
		List<String> t = split(upper(text));
		String name = t.isEmpty() ? "" : t.get(0), lib = "*LIBL";
		if (name.contains("/")) {
			lib = name.substring(0, name.indexOf('/'));
			name = name.substring(name.indexOf('/') + 1);
		}
		List<String> keywords = KEYWORDS.get(name);
		// Only unqualified, *LIBL- or QSYS-qualified names are found here, whereas IBM i can run a
		// command from any library that is named or on the list.
		if (keywords == null || !lib.equals("*LIBL") && !lib.equals("QSYS")) {
			throw new Fail(Msg.diag("CPD0030", "Command " + name + " in library " + lib + " not found."),
					Msg.escape("CPF0006", "Errors occurred in command."));
		}
		Cmd c = new Cmd(sys, job, name);
		for (int i = 1, pos = 0; i < t.size(); i++) {
			String tok = t.get(i), k;
			int p = tok.indexOf('(');
			if (p > 0 && tok.endsWith(")") && tok.substring(0, p).matches("[A-Z][A-Z0-9]*")) {
				k = tok.substring(0, p);
				tok = tok.substring(p + 1, tok.length() - 1).trim();
			} else if (pos < keywords.size()) {
				k = keywords.get(pos++);
				tok = unparen(tok);
			} else {
				throw error(name, Msg.diag("CPD0003", "Maximum of " + keywords.size() + " positional parameters exceeded."));
			}
			if (!keywords.contains(k)) {
				throw error(name, Msg.diag("CPD0043", "Keyword " + k + " not valid for this command."));
			}
			c.kw.put(k, tok);
		}
		Msg m = HANDLERS.get(name).run(c);
		return m == null ? List.of() : List.of(m);
	}

	static Fail error(String cmd, Msg diag) {
		return new Fail(diag, Msg.escape("CPF0001", "Error found on " + cmd + " command."));
	}

	/** Upper case outside '...' strings. */
	static String upper(String s) {
		StringBuilder b = new StringBuilder();
		boolean q = false;
		for (char ch : s.trim().toCharArray()) {
			q ^= ch == '\'';
			b.append(q || ch == '\'' ? ch : Character.toUpperCase(ch));
		}
		return b.toString();
	}

	/** Splits at blanks outside quotes and parentheses. */
	static List<String> split(String s) {
		List<String> r = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		int depth = 0;
		boolean q = false;
		for (char ch : s.toCharArray()) {
			q ^= ch == '\'';
			if (!q) {
				depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
			}
			if (!q && depth == 0 && Character.isWhitespace(ch)) {
				if (b.length() > 0) {
					r.add(b.toString());
				}
				b.setLength(0);
			} else {
				b.append(ch);
			}
		}
		if (b.length() > 0) {
			r.add(b.toString());
		}
		return r;
	}

	/** The elements of a list value, quoted atoms unquoted; an element in parentheses stays so (use elems(unparen(e))). */
	static List<String> elems(String v) {
		List<String> r = split(v);
		r.replaceAll(Commands::unquote);
		return r;
	}

	/** The value without its outer parentheses, if it is wrapped in one pair. */
	static String unparen(String v) {
		int depth = 0, end = -1;
		boolean q = false;
		for (int i = 0; i < v.length() && end < 0; i++) {
			char ch = v.charAt(i);
			q ^= ch == '\'';
			depth += q ? 0 : ch == '(' ? 1 : ch == ')' ? -1 : 0;
			end = depth == 0 ? i : -1;
		}
		return v.startsWith("(") && end == v.length() - 1 ? v.substring(1, end).trim() : v;
	}

	static String unquote(String s) {
		return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1).replace("''", "'") : s;
	}

	static void checkLibrary(Cmd c, String lib) throws Fail {
		if (!c.sys.libraryExists(lib)) {
			throw Msg.fail("CPF2110", "Library " + lib + " not found.");
		}
	}

	// ---- commands ----

	static Msg chglibl(Cmd c) throws Fail {
		List<String> l = c.list("LIBL", "*SAME");
		if (!l.equals(List.of("*SAME"))) {
			l = l.equals(List.of("*NONE")) ? List.of() : l;
			List<Msg> errors = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			for (String lib : l) {
				if (!c.sys.libraryExists(lib)) {
					errors.add(Msg.diag("CPF2110", "Library " + lib + " not found."));
				} else if (!seen.add(lib)) {
					errors.add(Msg.diag("CPF2103", "Library " + lib + " already exists in library list."));
				}
			}
			if (!errors.isEmpty()) {
				errors.add(Msg.escape("CPF2184", "Library list not replaced."));
				throw new Fail(errors);
			}
			c.job.libl.clear();
			c.job.libl.addAll(l);
		}
		return c.has("CURLIB") ? chgcurlib(c) : null;
	}

	static Msg addlible(Cmd c) throws Fail {
		String lib = c.req("LIB"), pos = c.get("POSITION", "*FIRST");
		checkLibrary(c, lib);
		if (c.job.libl.contains(lib)) {
			throw Msg.fail("CPF2103", "Library " + lib + " already exists in library list.");
		}
		// Only *FIRST and *LAST are accepted; IBM i's ADDLIBLE also offers *BEFORE, *AFTER and
		// *REPLACE with a reference library.
		if (!pos.equals("*FIRST") && !pos.equals("*LAST")) {
			throw error(c.name, Msg.diag("CPD0084", "Value " + pos + " for parameter POSITION not supported."));
		}
		c.job.libl.add(pos.equals("*FIRST") ? 0 : c.job.libl.size(), lib);
		return Msg.completion("CPC2196", "Library " + lib + " added to library list.");
	}

	static Msg chgcurlib(Cmd c) throws Fail {
		String lib = c.req("CURLIB");
		if (!lib.equals("*SAME")) {
			if (!lib.equals("*CRTDFT")) {
				checkLibrary(c, lib);
			}
			c.job.curlib = lib.equals("*CRTDFT") ? null : lib;
		}
		return null;
	}

	static Msg crtlib(Cmd c) throws Fail {
		String lib = c.req("LIB");
		if (!lib.matches("[A-Z$#@][A-Z0-9$#@_.]{0,9}")) {
			throw error(c.name, Msg.diag("CPD0078", "Value '" + lib + "' for parameter LIB not a valid name."));
		}
		if (c.sys.libraryExists(lib)) {
			throw Msg.fail("CPF2111", "Library " + lib + " already exists.");
		}
		// Only the name is recorded; TYPE, TEXT, AUT and the other keywords are accepted but
		// ignored, while IBM i applies them.
		c.sys.libraries.add(lib);
		return Msg.completion("CPC2102", "Library " + lib + " created.");
	}

	static Msg endjob(Cmd c) throws Fail {
		String[] q = c.req("JOB").split("/");
		String name = q[q.length - 1];
		Job j = q.length == 3 ? c.sys.jobs.get(q[0]) : c.sys.jobs.values().stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
		if (j == null || !j.name.equals(name)) {
			throw Msg.fail("CPF1321", "Job " + name + " user " + (q.length > 1 ? q[q.length - 2] : "*N") + " job number " + (q.length == 3 ? q[0] : "*N")
					+ " not found.");
		}
		// The job is dropped at once, with OPTION and DELAY ignored, whereas IBM i defaults to a
		// controlled end.
		c.sys.jobs.remove(j.number);
		return null;
	}
}
