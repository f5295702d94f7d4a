// Stand-in for an IBM i host (for the project's tests and local runs): the sign-on server (as-signon),
// password level 2 (SHA-1 substitute), VRM V7R5M0, CCSID 37.
package stubs.ibmi;

import java.io.*;

final class SignonServer extends HostServer {
	SignonServer(HostSystem sys) {
		super(sys, 0xE009);
	}

	@Override
	void session(DataInputStream in, OutputStream out) throws IOException {
		byte[] clientSeed = new byte[8], serverSeed = seed(), d;
		while ((d = read(in)) != null) {
			switch (u16(d, 18)) {
			case 0x7003: // exchange attributes; VRM and server level are read at fixed offsets 30 and 40
				byte[] s = item(d, 20, 0x1103);
				if (s != null && s.length == 8) {
					clientSeed = s;
				}
				new Out(serverId, corr(d), 0xF003).i32(0).item(0x1101, b4(HostSystem.VRM)).item(0x1102, new byte[] { 0, 10 })
						.item(0x1103, serverSeed).item(0x1119, new byte[] { 2 }).send(out);
				break;
			case 0x7004: // retrieve sign-on information: the password check
				int rc = sys.checkPassword(user(item(d, 21, 0x1104)), item(d, 21, 0x1105), serverSeed, clientSeed);
				Out o = new Out(serverId, corr(d), 0xF004).i32(rc);
				if (rc == 0) {
					o.item(0x1114, b4(HostSystem.CCSID));
				}
				o.send(out);
				break;
			default: // 0x7006 end job, or anything else
				return;
			}
		}
	}
}
