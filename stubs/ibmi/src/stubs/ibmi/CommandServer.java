// Stand-in for an IBM i host (for the project's tests and local runs): the remote command server
// (as-rmtcmd). Each connection is one job; commands go to Commands, program calls to Programs.
package stubs.ibmi;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class CommandServer extends HostServer {
	CommandServer(HostSystem sys) {
		super(sys, 0xE008);
	}

	@Override
	void session(DataInputStream in, OutputStream out) throws IOException {
		HostSystem.Job[] job = new HostSystem.Job[1];
		if (startServer(in, out, user -> (job[0] = sys.newJob("QZRCSRVS")).qualified()) == null) {
			return; // ping datastream (0x7FFF), refused sign-on or close
		}
		byte[] d;
		while ((d = read(in)) != null) {
			int req = u16(d, 18);
			if (req == 0x1001) { // exchange attributes: job CCSID 37, NLV 2924, version 1, datastream level 10
				new Out(serverId, corr(d), 0x8001).i16(0).i32(HostSystem.CCSID).raw(ebcdic("2924", 4)).i32(1).i16(10).send(out);
			} else if (req == 0x1002) {
				runCommand(d, job[0], out);
			} else if (req == 0x1003) {
				callProgram(d, job[0], out);
			} else { // 0x1004 end job, or unknown
				return;
			}
		}
	}

	private void runCommand(byte[] d, HostSystem.Job job, OutputStream out) throws IOException {
		int n = s32(d, 21);
		String cmd;
		if (u16(d, 25) == 0x1104) { // CCSID at 27, text at 31
			int ccsid = s32(d, 27);
			cmd = ccsid == 1200 || ccsid == 13488 ? new String(d, 31, n - 10, StandardCharsets.UTF_16BE) : text(d, 31, n - 10);
		} else {
			cmd = text(d, 27, n - 6);
		}
		int rc = 0;
		List<Msg> msgs;
		try {
			synchronized (sys) {
				msgs = Commands.run(sys, job, cmd);
			}
		} catch (Msg.Fail f) {
			msgs = f.msgs;
			rc = 0x0400;
		} catch (RuntimeException e) {
			msgs = List.of(Msg.escape("CPF9999", "Function check. " + e + " unmonitored by stand-in."));
			rc = 0x0400;
		}
		reply(out, d, 0x8002, rc, d[20] == 1 ? List.of() : msgs);
	}

	private void callProgram(byte[] d, HostSystem.Job job, OutputStream out) throws IOException {
		String name = text(d, 20, 10).trim(), lib = text(d, 30, 10).trim();
		List<Programs.Parm> parms = new ArrayList<>();
		for (int i = 0, o = 43, count = u16(d, 41); i < count; i++) {
			int ll = s32(d, o), usage = u16(d, o + 10);
			byte[] data = Arrays.copyOfRange(d, o + 12, o + ll);
			parms.add(new Programs.Parm(s32(d, o + 6), usage, usage == 21 || usage == 23 ? unRle(data) : data));
			o += ll;
		}
		int rc = 0;
		List<Msg> msgs = List.of();
		try {
			synchronized (sys) {
				Programs.call(sys, job, lib, name, parms);
			}
		} catch (Msg.Fail f) {
			msgs = f.msgs;
			rc = msgs.get(msgs.size() - 1).id.equals("MCH3401") ? 0x0500 : 0x0501;
		} catch (RuntimeException e) {
			msgs = List.of(Msg.escape("CPF9999", "Function check. " + e + " unmonitored by " + name + "."));
			rc = 0x0501;
		}
		if (rc != 0) {
			reply(out, d, 0x9003, rc, msgs);
			return;
		}
		Out o = new Out(serverId, corr(d), 0x8003).i16(0).i16(0);
		for (Programs.Parm p : parms) {
			if (p.isOutput()) {
				o.i32(12 + p.data.length).i16(0x1103).i32(p.data.length).i16(0).raw(p.data);
			}
		}
		o.send(out);
	}

	private void reply(OutputStream out, byte[] d, int replyId, int rc, List<Msg> msgs) throws IOException {
		Out o = new Out(serverId, corr(d), replyId).i16(rc).i16(msgs.size());
		for (Msg m : msgs) {
			m.write(o);
		}
		o.send(out);
	}

	/** RLE with escape 0x1B: 1B 1B = one 0x1B; 1B b1 b2 cc cc = b1 b2 repeated cc times. */
	private static byte[] unRle(byte[] d) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		for (int i = 0; i < d.length; i++) {
			if (d[i] != 0x1B) {
				r.write(d[i]);
			} else if (d[++i] == 0x1B) {
				r.write(0x1B);
			} else {
				for (int k = u16(d, i + 2); k > 0; k--) {
					r.write(d, i, 2);
				}
				i += 3;
			}
		}
		return r.toByteArray();
	}
}
