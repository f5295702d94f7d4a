// Stand-in for an IBM i host (for the project's tests and local runs): base of the host servers,
// the port mapper (TCP 449), datastream reading/writing and the seed-exchange / start-server handshake.
package stubs.ibmi;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import javax.net.ServerSocketFactory;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;

abstract class HostServer {
	/** Port mapper table: service name (e.g. "as-rmtcmd", "as-rmtcmd-s") → port. */
	static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
	/** Set by IbmiStandIn before any server listens; used for the "-s" services. */
	static ServerSocketFactory tls;
	static final CharConverter CONV;
	static {
		try {
			CONV = new CharConverter(37);
		} catch (UnsupportedEncodingException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	private static final SecureRandom RANDOM = new SecureRandom();

	final HostSystem sys;
	final int serverId;

	HostServer(HostSystem sys, int serverId) {
		this.sys = sys;
		this.serverId = serverId;
	}

	/** One connection; returns (or throws) when it is over, the socket is then closed. */
	abstract void session(DataInputStream in, OutputStream out) throws IOException;

	/** Listens on loopback for service (plain) and service-s (TLS); a busy port falls back to any free one. */
	void listen(String service, int plainPort, int tlsPort) throws IOException {
		accept(service, bind(ServerSocketFactory.getDefault(), plainPort), this::serve);
		accept(service + "-s", bind(tls, tlsPort), this::serve);
	}

	static ServerSocket bind(ServerSocketFactory f, int port) throws IOException {
		try {
			return f.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (BindException e) {
			return f.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		}
	}

	static void accept(String service, ServerSocket ss, java.util.function.Consumer<Socket> handler) {
		if (service != null) {
			PORTS.put(service, ss.getLocalPort());
		}
		daemon(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					daemon(() -> handler.accept(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "ibmi-standin");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (s) {
			session(new DataInputStream(new BufferedInputStream(s.getInputStream())), new BufferedOutputStream(s.getOutputStream()));
		} catch (IOException e) {
			// client went away
		}
	}

	/** Port mapper: the client writes a service name (ASCII, no terminator) and reads 5 bytes. */
	static void startPortMapper() throws IOException {
		ServerSocket ss = new ServerSocket(449, 50, InetAddress.getLoopbackAddress());
		accept(null, ss, s -> {
			try (s) {
				s.setSoTimeout(10000);
				byte[] b = new byte[256];
				int n = s.getInputStream().read(b);
				Integer port = n > 0 ? PORTS.get(new String(b, 0, n, StandardCharsets.US_ASCII).trim()) : null;
				byte[] r = { 0x2D, 0, 0, 0, 0 };
				if (port != null) {
					r[0] = 0x2B;
					BinaryConverter.intToByteArray(port, r, 1);
				}
				s.getOutputStream().write(r);
			} catch (IOException e) {
				// ignore
			}
		});
	}

	/**
	 * Seed exchange (0x7001) and start server (0x7002) of host server serverId, with the password check.
	 * jobName maps the user to the job string "number/user/name" of the reply. Returns the user, or null
	 * if the client closed, sent something else first (e.g. the ping datastream) or failed the check.
	 */
	String startServer(DataInputStream in, OutputStream out, Function<String, String> jobName) throws IOException {
		byte[] d = read(in);
		if (d == null || u16(d, 18) != 0x7001) {
			return null;
		}
		byte[] clientSeed = Arrays.copyOfRange(d, 20, 28), serverSeed = seed();
		new Out(serverId, corr(d), 0xF001).headerId(2).i32(0).raw(serverSeed).send(out);
		if ((d = read(in)) == null || u16(d, 18) != 0x7002) {
			return null;
		}
		String user = user(item(d, 22, 0x1104));
		int rc = sys.checkPassword(user, item(d, 22, 0x1105), serverSeed, clientSeed);
		Out o = new Out(serverId, corr(d), 0xF002).i32(rc);
		if (rc == 0) {
			byte[] job = CONV.stringToByteArray(jobName.apply(user));
			o.item(0x111F, cat(b4(37), job)).item(0x1104, ebcdic(user, 10));
		}
		o.send(out);
		return rc == 0 ? user : null;
	}

	// ---- datastream helpers ----

	/** Reads one datastream (20-byte header + rest); null at a clean end of stream. */
	static byte[] read(DataInputStream in) throws IOException {
		int b0 = in.read();
		if (b0 < 0) {
			return null;
		}
		byte[] h = new byte[20];
		h[0] = (byte) b0;
		in.readFully(h, 1, 19);
		int len = BinaryConverter.byteArrayToInt(h, 0);
		if (len < 20 || len > 64 << 20) {
			throw new IOException("bad datastream length " + len);
		}
		byte[] d = Arrays.copyOf(h, len);
		in.readFully(d, 20, len - 20);
		return d;
	}

	static int u16(byte[] d, int o) {
		return BinaryConverter.byteArrayToUnsignedShort(d, o);
	}

	static int s32(byte[] d, int o) {
		return BinaryConverter.byteArrayToInt(d, o);
	}

	static int corr(byte[] d) {
		return s32(d, 12);
	}

	/** Data of the first LL/CP item with code point cp, scanning from offset; null if absent. */
	static byte[] item(byte[] d, int offset, int cp) {
		for (int o = offset; o + 6 <= d.length;) {
			int ll = s32(d, o);
			if (ll < 6 || o + ll > d.length) {
				break;
			}
			if (u16(d, o + 4) == cp) {
				return Arrays.copyOfRange(d, o + 6, o + ll);
			}
			o += ll;
		}
		return null;
	}

	static String user(byte[] ebcdicUser) {
		return ebcdicUser == null ? "" : text(ebcdicUser, 0, ebcdicUser.length).trim().toUpperCase();
	}

	static String text(byte[] d, int o, int n) {
		return CONV.byteArrayToString(d, o, n);
	}

	/** EBCDIC (CCSID 37) text, blank-padded or cut to n bytes. */
	static byte[] ebcdic(String s, int n) {
		return new AS400Text(n, 37).toBytes(s);
	}

	static byte[] b4(int v) {
		return BinaryConverter.intToByteArray(v);
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] seed() {
		byte[] s = new byte[8];
		RANDOM.nextBytes(s);
		return s;
	}

	/** Builder of a reply datastream: header (server ID, correlation, reply ID), then the fields. */
	static final class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();
		private int headerId;

		Out(int serverId, int corr, int replyId) {
			i32(0).i16(0).i16(serverId).i32(0).i32(corr).i16(0).i16(replyId);
		}

		Out headerId(int v) {
			headerId = v;
			return this;
		}

		Out i16(int v) {
			b.write(v >> 8);
			b.write(v);
			return this;
		}

		Out i32(int v) {
			return i16(v >> 16).i16(v);
		}

		Out raw(byte[] d) {
			b.write(d, 0, d.length);
			return this;
		}

		Out item(int cp, byte[] d) {
			return i32(6 + d.length).i16(cp).raw(d);
		}

		void send(OutputStream out) throws IOException {
			byte[] r = b.toByteArray();
			BinaryConverter.intToByteArray(r.length, r, 0);
			BinaryConverter.shortToByteArray((short) headerId, r, 4);
			out.write(r);
			out.flush();
		}
	}
}
