// Stand-in for an IBM i host (for the project's tests and local runs): the objects of the libraries
// (a library is a *LIB object in QSYS; QTEMP is each job's own), source file members with their locks,
// and the CL commands that create, copy, change, rename, lock and delete them.
package stubs.ibmi;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.ibmi.Commands.Cmd;
import stubs.ibmi.HostSystem.Job;
import stubs.ibmi.Msg.Fail;

final class Qsys {
	/** An object; a file holds members, a job description its initial library list, a user space its bytes. */
	static final class Obj {
		String lib, name, text = "";
		final String type, attr;
		final List<Mbr> mbrs = new ArrayList<>();
		List<String> libl = List.of();
		byte[] data = {};

		Obj(String lib, String name, String type, String attr) {
			this.lib = lib;
			this.name = name;
			this.type = type;
			this.attr = attr;
		}
	}

	static final class Mbr {
		String name, type = "", text = "";
		final List<String> records = new ArrayList<>();
		final List<Lock> locks = new ArrayList<>();

		Mbr(String name) {
			this.name = name;
		}
	}

	record Lock(Job job, String state) {
	}

	static void define() {
		Commands.define("CRTSRCPF", "FILE RCDLEN MBR TEXT", c -> crtf(c, "PF"));
		Commands.define("CRTLF", "FILE SRCFILE SRCMBR MBR TEXT", c -> crtf(c, "LF"));
		Commands.define("CRTDTAARA", "DTAARA TYPE LEN VALUE TEXT", c -> {
			create(c, "DTAARA", "*DTAARA", "");
			return null;
		});
		Commands.define("CRTJOBD", "JOBD JOBQ JOBPTY OUTPTY PRTDEV OUTQ TEXT USER INLLIBL", c -> {
			List<String> l = c.list("INLLIBL", "*SYSVAL");
			create(c, "JOBD", "*JOBD", "").libl = l.equals(List.of("*SYSVAL")) ? List.of("QGPL", "QTEMP") : l;
			return null;
		});
		Commands.define("ADDPFM", "FILE MBR TEXT EXPDATE SHARE SRCTYPE", c -> {
			Obj f = obj(c, "FILE", "*FILE");
			Mbr m = new Mbr(newMbr(f, c.req("MBR")));
			m.type = srctype(c, "");
			m.text = val(c, "TEXT", "");
			f.mbrs.add(m);
			return null;
		});
		Commands.define("RMVM", "FILE MBR", c -> {
			Obj f = obj(c, "FILE", "*FILE");
			f.mbrs.remove(mbr(f, c.req("MBR")));
			return null;
		});
		for (String kw : "FILE PGM SRVPGM MODULE DTAARA USRSPC BNDDIR WSCST JOBD".split(" ")) {
			Commands.define("DLT" + (kw.equals("FILE") ? "F" : kw.equals("MODULE") ? "MOD" : kw), kw, c -> {
				Obj o = obj(c, kw, "*" + kw);
				lib(c.sys, c.job, o.lib).remove(o);
				return null;
			});
		}
		Commands.define("CPYF", "FROMFILE TOFILE FROMMBR TOMBR MBROPT CRTFILE FMTOPT", Qsys::cpyf);
		Commands.define("CPY", "OBJ TODIR TOOBJ OWNER", Qsys::cpy);
		Commands.define("RNMOBJ", "OBJ OBJTYPE NEWOBJ", Qsys::rnmobj);
		Commands.define("RNMM", "FILE MBR NEWMBR", c -> {
			Obj f = obj(c, "FILE", "*FILE");
			mbr(f, c.req("MBR")).name = newMbr(f, c.req("NEWMBR"));
			return null;
		});
		Commands.define("CHGOBJD", "OBJ OBJTYPE TEXT", c -> {
			Obj o = obj(c, "OBJ", c.req("OBJTYPE"));
			o.text = val(c, "TEXT", o.text);
			return null;
		});
		Commands.define("CHGPFM", "FILE MBR SRCTYPE TEXT", c -> {
			Mbr m = mbr(obj(c, "FILE", "*FILE"), c.req("MBR"));
			m.type = srctype(c, m.type);
			m.text = val(c, "TEXT", m.text);
			return null;
		});
		Commands.define("CLRPFM", "FILE MBR", c -> {
			mbr(obj(c, "FILE", "*FILE"), c.get("MBR", "*FIRST")).records.clear();
			return null;
		});
		Commands.define("ALCOBJ", "OBJ WAIT SCOPE CONFLICT", c -> lock(c, true));
		Commands.define("DLCOBJ", "OBJ SCOPE LCKRQSID", c -> lock(c, false));
	}

	// ---- lookups ----

	/** The objects of a library (QTEMP: the job's own); a missing library fails with CPF9810. */
	static List<Obj> lib(HostSystem sys, Job job, String lib) throws Fail {
		if (!sys.libraryExists(lib)) {
			throw Msg.fail("CPF9810", "Library " + lib + " not found.");
		}
		return sys.objects.computeIfAbsent(lib.equals("QTEMP") ? "QTEMP " + job.number : lib, k -> new ArrayList<>());
	}

	/** The object or null; *LIBL searches QSYS, the current library and the user part of the job's list. */
	static Obj lookup(HostSystem sys, Job job, String lib, String name, String type) throws Fail {
		if (lib.equals("*LIBL")) {
			List<String> l = new ArrayList<>(job.libl);
			l.add(0, "QSYS");
			if (job.curlib != null) {
				l.add(1, job.curlib);
			}
			for (String x : l) {
				Obj o = sys.libraryExists(x) ? lookup(sys, job, x, name, type) : null;
				if (o != null) {
					return o;
				}
			}
			return null;
		}
		lib = lib.equals("*CURLIB") ? curlib(job) : lib;
		if (type.equals("*LIB") && lib.equals("QSYS")) {
			return sys.libraries.contains(name) ? new Obj(lib, name, type, "PROD") : null;
		}
		for (Obj o : lib(sys, job, lib)) {
			if (o.name.equals(name) && o.type.equals(type)) {
				return o;
			}
		}
		return null;
	}

	/** The object; a missing one fails with CPF9812 (a file) or CPF9801. */
	static Obj obj(HostSystem sys, Job job, String lib, String name, String type) throws Fail {
		Obj o = lookup(sys, job, lib, name, type);
		if (o == null) {
			throw type.equals("*FILE") ? Msg.fail("CPF9812", "File " + name + " in library " + lib + " not found.")
					: Msg.fail("CPF9801", "Object " + name + " in library " + lib + " type " + type + " not found.");
		}
		return o;
	}

	/** The object named LIB/NAME or NAME (*LIBL) by keyword kw. */
	static Obj obj(Cmd c, String kw, String type) throws Fail {
		String[] q = qual(c.req(kw));
		return obj(c.sys, c.job, q[0], q[1], type);
	}

	static String[] qual(String v) {
		int i = v.indexOf('/');
		return new String[] { i < 0 ? "*LIBL" : v.substring(0, i), v.substring(i + 1) };
	}

	static String curlib(Job job) {
		return job.curlib == null ? "QGPL" : job.curlib;
	}

	/** A new object in lib (*LIBL, *CURLIB: the current library); one already there fails with CPF2112. */
	static Obj add(HostSystem sys, Job job, String lib, String name, String type, String attr) throws Fail {
		lib = lib.startsWith("*") ? curlib(job) : lib;
		if (lookup(sys, job, lib, name, type) != null) {
			throw Msg.fail("CPF2112", "Object " + name + " in " + lib + " type " + type + " already exists.");
		}
		Obj o = new Obj(lib, name, type, attr);
		lib(sys, job, lib).add(o);
		return o;
	}

	static Obj create(Cmd c, String kw, String type, String attr) throws Fail {
		String[] q = qual(c.req(kw));
		Obj o = add(c.sys, c.job, q[0], q[1], type, attr);
		o.text = val(c, "TEXT", "");
		return o;
	}

	/** The new value of keyword k: *SAME (or absent) keeps old, *BLANK and *NONE give "". */
	static String val(Cmd c, String k, String old) {
		String v = c.get(k, "*SAME");
		return v.equals("*SAME") ? old : v.equals("*BLANK") || v.equals("*NONE") ? "" : v;
	}

	static String srctype(Cmd c, String old) throws Fail {
		String v = val(c, "SRCTYPE", old);
		if (!v.matches("|[A-Z$#@][A-Z0-9$#@_.]{0,9}")) {
			throw Commands.error(c.name, Msg.diag("CPD0078", "Value '" + v + "' for parameter SRCTYPE not a valid name."));
		}
		return v;
	}

	static Mbr member(Obj f, String name) {
		for (Mbr m : f.mbrs) {
			if (m.name.equals(name) || name.equals("*FIRST")) {
				return m;
			}
		}
		return null;
	}

	static Mbr mbr(Obj f, String name) throws Fail {
		Mbr m = member(f, name);
		if (m == null) {
			throw Msg.fail("CPF9815", "Member " + name + " file " + f.name + " in library " + f.lib + " not found.");
		}
		return m;
	}

	/** name, if file f has no member of that name yet. */
	static String newMbr(Obj f, String name) throws Fail {
		if (member(f, name) != null) {
			throw Msg.fail("CPF5812", "Member " + name + " already exists in file " + f.name + " in library " + f.lib + ".");
		}
		return name;
	}

	// ---- commands ----

	static Msg crtf(Cmd c, String attr) throws Fail {
		Obj f = create(c, "FILE", "*FILE", attr);
		String m = c.get("MBR", "*FILE");
		if (!m.equals("*NONE")) {
			f.mbrs.add(new Mbr(m.equals("*FILE") ? f.name : m));
		}
		return null;
	}

	/** CPYF: FROMMBR name, *FIRST or *ALL; TOMBR name, *FIRST or *FROMMBR; MBROPT *REPLACE or adds; CRTFILE(*YES). */
	static Msg cpyf(Cmd c) throws Fail {
		Obj from = obj(c, "FROMFILE", "*FILE");
		String[] t = qual(c.req("TOFILE"));
		Obj to = lookup(c.sys, c.job, t[0], t[1], "*FILE");
		if (to == null && c.get("CRTFILE", "*NO").equals("*YES")) {
			(to = add(c.sys, c.job, t[0], t[1], "*FILE", "PF")).text = from.text;
		}
		to = to == null ? obj(c, "TOFILE", "*FILE") : to;
		String fm = c.get("FROMMBR", "*FIRST"), tm = c.get("TOMBR", "*FIRST");
		for (Mbr m : fm.equals("*ALL") ? from.mbrs : List.of(mbr(from, fm))) {
			String n = tm.equals("*FROMMBR") || tm.equals("*FIRST") && to.mbrs.isEmpty() ? m.name : tm;
			Mbr d = member(to, n);
			if (d == null) {
				to.mbrs.add(d = new Mbr(n));
				d.type = m.type;
				d.text = m.text;
			}
			if (c.get("MBROPT", "*NONE").equals("*REPLACE")) {
				d.records.clear();
			}
			d.records.addAll(m.records);
		}
		return null;
	}

	/** CPY of one object given as /QSYS.LIB/LIB.LIB/NAME.TYPE. */
	static Msg cpy(Cmd c) throws Fail {
		String[] f = path(c.req("OBJ")), t = path(c.req("TOOBJ"));
		Obj o = lookup(c.sys, c.job, f[0], f[1], f[2]);
		if (o == null || lookup(c.sys, c.job, t[0], t[1], t[2]) != null) {
			throw o == null ? Msg.fail("CPFA0A9", "Object not found.  Object is " + c.req("OBJ") + ".")
					: Msg.fail("CPFA0A0", "Object already exists.  Object is " + c.req("TOOBJ") + ".");
		}
		Obj n = add(c.sys, c.job, t[0], t[1], o.type, o.attr);
		n.text = o.text;
		n.libl = o.libl;
		n.data = o.data.clone();
		return null;
	}

	static String[] path(String p) throws Fail {
		Matcher m = Pattern.compile("/QSYS\\.LIB/(?:([^/.]+)\\.LIB/)?([^/.]+)\\.([^/.]+)").matcher(p.toUpperCase());
		if (!m.matches()) {
			throw Msg.fail("CPFA0A9", "Object not found.  Object is " + p + ".");
		}
		return new String[] { m.group(1) == null ? "QSYS" : m.group(1), m.group(2), "*" + m.group(3) };
	}

	static Msg rnmobj(Cmd c) throws Fail {
		String type = c.req("OBJTYPE"), n = c.req("NEWOBJ");
		Obj o = obj(c, "OBJ", type);
		if (lookup(c.sys, c.job, o.lib, n, type) != null) {
			throw Msg.fail("CPF2112", "Object " + n + " in " + o.lib + " type " + type + " already exists.");
		}
		if (type.equals("*LIB")) {
			List<Obj> l = lib(c.sys, c.job, o.name);
			l.forEach(x -> x.lib = n);
			c.sys.objects.remove(o.name);
			c.sys.objects.put(n, l);
			c.sys.libraries.remove(o.name);
			c.sys.libraries.add(n);
		}
		o.name = n;
		return null;
	}

	/** ALCOBJ / DLCOBJ OBJ((LIB/FILE *FILE state MBR) ...): a member lock of this job. */
	static Msg lock(Cmd c, boolean take) throws Fail {
		for (String e : c.list("OBJ", "")) {
			List<String> p = Commands.elems(Commands.unparen(e));
			String[] q = qual(p.get(0));
			if (!List.of("*SHRRD", "*SHRNUP", "*SHRUPD", "*EXCLRD", "*EXCL").contains(p.get(2))) {
				throw Commands.error(c.name, Msg.diag("CPD0084", "Value " + p.get(2) + " for parameter OBJ not supported."));
			}
			Lock l = new Lock(c.job, p.get(2));
			List<Lock> locks = mbr(obj(c.sys, c.job, q[0], q[1], p.get(1)), p.size() > 3 ? p.get(3) : "*FIRST").locks;
			if (take) {
				locks.add(l);
			} else if (!locks.remove(l)) {
				throw Msg.fail("CPF1005", "Object " + q[1] + " of type " + p.get(1) + " in library " + q[0] + " not deallocated.");
			}
		}
		return null;
	}
}
