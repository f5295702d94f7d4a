// Stand-in for an IBM i host (for the project's tests and local runs): starts the port mapper (TCP 449,
// loopback only), the sign-on, remote command and file servers, plain and TLS. The TLS key is made with keytool.
// Arguments: --user NAME:PASSWORD (repeatable), --keys DIR (default target/ibmi-standin), --ifs DIR (the
// integrated file system's root, default target/ibmi-standin/ifs); others are ignored.
package stubs.ibmi;

import java.io.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class IbmiStandIn {
	/** Password of the key store and of the trust store. */
	public static final String STORE_PASSWORD = "standin";
	public static final String DEFAULT_KEYS = "target/ibmi-standin";
	private static HostSystem system;
	private static File trustStore;

	private IbmiStandIn() {
	}

	public static void main(String[] args) throws Exception {
		start(args);
		System.out.println("IBM i stand-in listening on localhost: " + new TreeMap<>(HostServer.PORTS));
		System.out.println("Client trust store: -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
		Thread.currentThread().join();
	}

	/** Starts the stand-in once per JVM (the client caches service ports per JVM); returns when all servers listen. */
	public static synchronized void start(String... args) throws Exception {
		if (system != null) {
			return;
		}
		HostSystem sys = new HostSystem();
		String keys = DEFAULT_KEYS, ifs = DEFAULT_KEYS + "/ifs";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--user")) {
				String[] u = args[i + 1].split(":", 2);
				sys.users.put(u[0].toUpperCase(), u[1]);
			} else if (args[i].equals("--keys")) {
				keys = args[i + 1];
			} else if (args[i].equals("--ifs")) {
				ifs = args[i + 1];
			}
		}
		HostServer.tls = tlsFactory(new File(keys).getAbsoluteFile());
		new SignonServer(sys).listen("as-signon", 8476, 9476);
		new CommandServer(sys).listen("as-rmtcmd", 8475, 9475);
		new FileServer(sys, java.nio.file.Files.createDirectories(new File(ifs).toPath())).listen("as-file", 8473, 9473);
		HostServer.startPortMapper();
		system = sys;
	}

	/** The trust store (PKCS12, trusted-cert entry) for the client's javax.net.ssl.trustStore; null before start. */
	public static synchronized String trustStorePath() {
		return trustStore == null ? null : trustStore.getPath();
	}

	private static javax.net.ServerSocketFactory tlsFactory(File dir) throws Exception {
		File ks = new File(dir, "server.p12"), cert = new File(dir, "server.crt");
		trustStore = new File(dir, "truststore.p12");
		if (!ks.exists() || !trustStore.exists()) {
			dir.mkdirs();
			ks.delete();
			trustStore.delete();
			keytool("-genkeypair", "-alias", "ibmi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks.getPath());
			keytool("-exportcert", "-rfc", "-alias", "ibmi", "-file", cert.getPath(), "-keystore", ks.getPath());
			keytool("-importcert", "-noprompt", "-alias", "ibmi", "-file", cert.getPath(), "-keystore", trustStore.getPath());
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getServerSocketFactory();
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		cmd.addAll(List.of(args));
		cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}
}
