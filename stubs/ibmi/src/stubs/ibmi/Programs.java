// Stand-in for an IBM i host (for the project's tests and local runs): the programs (system APIs) the
// remote command server can call, dispatched by LIB/NAME. A handler reads its input parameters and fills
// the output ones; a failure is a Msg.Fail with at least one message.
package stubs.ibmi;

import java.nio.ByteBuffer;
import java.util.*;
import stubs.ibmi.HostSystem.Job;
import stubs.ibmi.Msg.Fail;

final class Programs {
	interface Handler {
		void run(Call c) throws Fail;
	}

	static final Map<String, Handler> PROGRAMS = new HashMap<>();
	static {
		PROGRAMS.put("QSYS/QUSRJOBI", Programs::qusrjobi);
		QsysApis.define();
	}

	/** One parameter; data is zero-extended to the maximum length, output goes into it too. */
	static final class Parm {
		final int max, usage;
		final byte[] data;

		Parm(int max, int usage, byte[] in) {
			this.max = max;
			this.usage = usage;
			data = Arrays.copyOf(in, Math.max(max, in.length));
		}

		boolean isOutput() {
			return usage == 22 || usage == 13 || usage == 33 || usage == 23;
		}
	}

	/** The context of one call: system, calling job and parameters, with small accessors. */
	static final class Call {
		final HostSystem sys;
		final Job job;
		final List<Parm> p;

		Call(HostSystem sys, Job job, List<Parm> p) {
			this.sys = sys;
			this.job = job;
			this.p = p;
		}

		byte[] in(int i) {
			return p.get(i).data;
		}

		int bin4(int i, int off) {
			return HostServer.s32(in(i), off);
		}

		String text(int i, int off, int len) {
			return HostServer.text(in(i), off, len).trim();
		}

		/** Copies data into output parameter i, cut to the parameter's size and to limit bytes. */
		void out(int i, byte[] data, int limit) {
			byte[] o = in(i);
			System.arraycopy(data, 0, o, 0, Math.min(Math.min(limit, o.length), data.length));
		}

		/** The job named by a 26-byte qualified job name ("*" = this job, "*INT" = internal ID). */
		Job job(byte[] q, byte[] internalId) throws Fail {
			String name = HostServer.text(q, 0, 10).trim(), user = HostServer.text(q, 10, 10).trim();
			String number = HostServer.text(q, 20, 6).trim();
			if (name.equals("*")) {
				return job;
			}
			if (name.equals("*INT")) {
				number = HostServer.text(internalId, 0, 16).trim();
			}
			Job j = sys.jobs.get(number);
			if (j == null || !name.equals("*INT") && !j.name.equals(name)) {
				throw Msg.fail("CPF3C53", "Job " + number + "/" + user + "/" + name + " not found.");
			}
			return j;
		}
	}

	static void call(HostSystem sys, Job job, String lib, String name, List<Parm> parms) throws Fail {
		Handler h = PROGRAMS.get((lib.startsWith("*") ? "QSYS" : lib) + "/" + name);
		if (h == null) {
			byte[] subst = HostServer.cat(HostServer.cat(new byte[] { 2, 1 }, e(name, 30)), new byte[2]);
			throw new Fail(new Msg("MCH3401", Msg.ESCAPE, 40, "Cannot resolve to object " + name + ". Type and Subtype X'0201' Authority X'0000'.", subst));
		}
		h.run(new Call(sys, job, parms));
	}

	/** QUSRJOBI: receiver, length, format, qualified job name, internal job ID. Only JOBI0700. */
	static void qusrjobi(Call c) throws Fail {
		format(c, 2, "JOBI0700");
		Job j = c.job(c.in(3), c.in(4));
		boolean cur = j.curlib != null;
		List<String> libs = new ArrayList<>(List.of("QSYS"));
		if (cur) {
			libs.add(j.curlib);
		}
		libs.addAll(j.libl);
		ByteBuffer b = ByteBuffer.allocate(80 + 11 * libs.size());
		b.position(8).put(e(j.name, 10)).put(e(j.user, 10)).put(e(j.number, 6)).put(e(j.number, 16));
		b.put(e("*ACTIVE", 10)).put(e("BJ", 2)).put(new byte[2]).putInt(1).putInt(0).putInt(cur ? 1 : 0).putInt(j.libl.size());
		for (String l : libs) {
			b.put(e(l, 11));
		}
		reply(c, b);
	}

	/** The format name in parameter i, one of those in valid. */
	static String format(Call c, int i, String valid) throws Fail {
		String f = c.text(i, 0, 8);
		if (f.isEmpty() || !valid.contains(f)) {
			throw Msg.fail("CPF3C21", "Format name " + f + " is not valid.");
		}
		return f;
	}

	/** Receiver 0 with length parameter 1: b cut to that length, bytes returned and available at 0 and 4. */
	static void reply(Call c, ByteBuffer b) {
		int n = Math.min(c.bin4(1, 0), b.capacity());
		b.putInt(0, n).putInt(4, b.capacity());
		c.out(0, b.array(), n);
	}

	static byte[] e(String s, int n) {
		return HostServer.ebcdic(s, n);
	}
}
