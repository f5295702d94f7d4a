// Stand-in for an IBM i host (for the project's tests and local runs): the system APIs on the objects of
// Qsys: object list (QGYOLOBJ, complete at once; QGYCLST), object and job description (QUSROBJD,
// QWDRJOBD), member and lock lists into a user space (QUSLMBR, QWCLOBJL) and the user space APIs.
package stubs.ibmi;

import static stubs.ibmi.Programs.e;
import static stubs.ibmi.Programs.format;
import static stubs.ibmi.Programs.reply;

import java.nio.ByteBuffer;
import java.util.*;
import stubs.ibmi.HostSystem.Job;
import stubs.ibmi.Msg.Fail;
import stubs.ibmi.Programs.Call;
import stubs.ibmi.Qsys.*;

final class QsysApis {
	static void define() {
		Map<String, Programs.Handler> p = Programs.PROGRAMS;
		p.put("QSYS/QGYOLOBJ", QsysApis::qgyolobj);
		p.put("QSYS/QGYCLST", c -> {
		});
		p.put("QSYS/QUSROBJD", QsysApis::qusrobjd);
		p.put("QSYS/QWDRJOBD", QsysApis::qwdrjobd);
		p.put("QSYS/QUSLMBR", QsysApis::quslmbr);
		p.put("QSYS/QWCLOBJL", QsysApis::qwclobjl);
		p.put("QSYS/QUSCRTUS", QsysApis::quscrtus);
		p.put("QSYS/QUSRUSAT", c -> {
			format(c, 2, "SPCA0100");
			Obj o = obj(c, 3, "*USRSPC");
			reply(c, ByteBuffer.allocate(24).putInt(8, o.data.length).put(12, (byte) 0xF0).put(13, o.data.length > 0 ? o.data[0] : (byte) 0));
		});
		p.put("QSYS/QUSRTVUS", c -> { // name, 1-based start, length, receiver
			Obj o = obj(c, 0, "*USRSPC");
			int s = c.bin4(1, 0) - 1, n = c.bin4(2, 0);
			if (s < 0 || n < 0 || s + n > o.data.length) {
				throw Msg.fail("CPF3C14", "Start " + (s + 1) + " and length " + n + " not within user space " + o.name + ".");
			}
			c.out(3, Arrays.copyOfRange(o.data, s, s + n), n);
		});
		p.put("QSYS/QUSDLTUS", c -> {
			Obj o = obj(c, 0, "*USRSPC");
			Qsys.lib(c.sys, c.job, o.lib).remove(o);
		});
	}

	/** The object named by the 20-byte qualified name (name, library) in parameter i. */
	static Obj obj(Call c, int i, String type) throws Fail {
		return Qsys.obj(c.sys, c.job, c.text(i, 10, 10), c.text(i, 0, 10), type);
	}

	/** Writes a list API result into user space us: generic header, header section (file, library), entries. */
	static void list(Obj us, Obj f, List<byte[]> entries, int size) {
		ByteBuffer b = ByteBuffer.wrap(us.data).put(103, (byte) 0xC3).putInt(116, 192).putInt(120, 20).putInt(124, 212);
		b.putInt(128, entries.size() * size).putInt(132, entries.size()).putInt(136, size).putInt(140, HostSystem.CCSID);
		b.put(192, e(f.name, 10)).put(202, e(f.lib, 10)).position(212);
		entries.forEach(b::put);
	}

	/** Object list, 12 parameters: list information only (parameter 2), the receiver holds no entry. */
	static void qgyolobj(Call c) throws Fail {
		Obj o = Qsys.lookup(c.sys, c.job, c.text(5, 10, 10), c.text(5, 0, 10), c.text(6, 0, 10));
		ByteBuffer.wrap(c.in(2)).putInt(0, o == null ? 0 : 1).putInt(8, 1).putInt(12, 30).put(16, (byte) 0xC3).put(30, (byte) 0xF2);
	}

	static void qusrobjd(Call c) throws Fail {
		String f = format(c, 2, "OBJD0100 OBJD0200");
		Obj o = obj(c, 3, c.text(4, 0, 10));
		ByteBuffer b = ByteBuffer.allocate(f.equals("OBJD0100") ? 90 : 180).position(8);
		b.put(e(o.name, 10)).put(e(o.lib, 10)).put(e(o.type, 10)).put(e(o.lib, 10)).putInt(1).put(e("QSYS", 10)).put(e("*S", 2));
		if (b.capacity() > 90) {
			b.put(90, e(o.attr, 10)).put(100, e(o.text, 50));
		}
		reply(c, b);
	}

	/** JOBD0100: name, library and the initial library list (offset at 360, count at 364). */
	static void qwdrjobd(Call c) throws Fail {
		format(c, 2, "JOBD0100");
		Obj o = obj(c, 3, "*JOBD");
		ByteBuffer b = ByteBuffer.allocate(450 + 11 * o.libl.size()).put(8, e(o.name, 10)).put(18, e(o.lib, 10));
		b.putInt(360, 450).putInt(364, o.libl.size()).position(450);
		o.libl.forEach(l -> b.put(e(l, 11)));
		reply(c, b);
	}

	/** Member list of a file (member name or *ALL): MBRL0100 names, MBRL0200 also source type and text. */
	static void quslmbr(Call c) throws Fail {
		boolean l2 = format(c, 1, "MBRL0100 MBRL0200").equals("MBRL0200");
		Obj us = obj(c, 0, "*USRSPC"), f = obj(c, 2, "*FILE");
		String m = c.text(3, 0, 10);
		List<byte[]> es = new ArrayList<>();
		for (Mbr x : f.mbrs) {
			if (m.equals("*ALL") || x.name.equals(m)) {
				es.add(l2 ? ByteBuffer.allocate(100).put(e(x.name, 10)).put(e(x.type, 10)).put(46, e(x.text, 50)).putInt(96, 37).array() : e(x.name, 10));
			}
		}
		list(us, f, es, l2 ? 100 : 10);
	}

	/** OBJL0100 of one member: job name, user, number, lock state, status 1 (held), type 2 (member), member. */
	static void qwclobjl(Call c) throws Fail {
		format(c, 1, "OBJL0100");
		Obj us = obj(c, 0, "*USRSPC"), f = obj(c, 2, c.text(3, 0, 10));
		Mbr m = Qsys.mbr(f, c.text(4, 0, 10));
		List<byte[]> es = new ArrayList<>();
		for (Lock l : m.locks) {
			Job j = l.job();
			if (c.sys.jobs.containsValue(j)) {
				es.add(ByteBuffer.allocate(64).put(e(j.name, 10)).put(e(j.user, 10)).put(e(j.number, 6)).put(e(l.state(), 10)).putInt(1).putInt(2)
						.put(e(m.name, 10)).array());
			}
		}
		list(us, f, es, 64);
	}

	/** Name, extended attribute, size, initial value, authority, text, replace, error code, ... */
	static void quscrtus(Call c) throws Fail {
		String name = c.text(0, 0, 10), lib = c.text(0, 10, 10);
		Obj o = Qsys.lookup(c.sys, c.job, lib, name, "*USRSPC");
		if (o != null && !c.text(6, 0, 10).equals("*YES")) {
			throw Msg.fail("CPF9870", "Object " + name + " type *USRSPC already exists in library " + o.lib + ".");
		}
		if (o != null) {
			Qsys.lib(c.sys, c.job, o.lib).remove(o);
		}
		o = Qsys.add(c.sys, c.job, lib, name, "*USRSPC", c.text(1, 0, 10));
		o.text = c.text(5, 0, 50);
		Arrays.fill(o.data = new byte[c.bin4(2, 0)], c.in(3)[0]);
	}
}
