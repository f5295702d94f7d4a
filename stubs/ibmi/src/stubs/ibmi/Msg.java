// Stand-in for an IBM i host (for the project's tests and local runs): a host message as returned by
// the remote command server, and Msg.Fail, the exception carrying the messages of a failed command/program.
package stubs.ibmi;

import java.util.List;

final class Msg {
	static final int COMPLETION = 1, DIAGNOSTIC = 2, INFO = 4, ESCAPE = 15;

	final String id, text;
	final int type, severity;
	final byte[] subst;

	Msg(String id, int type, int severity, String text, byte[] subst) {
		this.id = id;
		this.type = type;
		this.severity = severity;
		this.text = text;
		this.subst = subst;
	}

	static Msg escape(String id, String text) {
		return new Msg(id, ESCAPE, 40, text, new byte[0]);
	}

	static Msg diag(String id, String text) {
		return new Msg(id, DIAGNOSTIC, 30, text, new byte[0]);
	}

	static Msg completion(String id, String text) {
		return new Msg(id, COMPLETION, 0, text, new byte[0]);
	}

	/** A failure with one escape message. */
	static Fail fail(String id, String text) {
		return new Fail(escape(id, text));
	}

	/** Appends the message as CP 0x1106 item (length-prefixed fields, text in CCSID 37). */
	void write(HostServer.Out o) {
		byte[][] f = { enc(String.format("%02d", type)), enc(id), enc("QCPFMSG"), enc("QSYS"), enc(text), subst, new byte[0] };
		int len = 16;
		for (byte[] b : f) {
			len += 4 + b.length;
		}
		o.i32(len).i16(0x1106).i32(37).i32(37).i16(severity);
		for (byte[] b : f) {
			o.i32(b.length).raw(b);
		}
	}

	private static byte[] enc(String s) {
		return HostServer.CONV.stringToByteArray(s);
	}

	static final class Fail extends Exception {
		final List<Msg> msgs;

		Fail(Msg... msgs) {
			this(List.of(msgs));
		}

		Fail(List<Msg> msgs) {
			super(msgs.get(msgs.size() - 1).text, null, false, false);
			this.msgs = msgs;
		}
	}
}
