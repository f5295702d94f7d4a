package synetia.connection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import stubs.ibmi.IbmiStandIn;

/**
 * Runs a test class inside Equinox: boots the framework once with the runtime bundles, this bundle
 * from target/classes and the test classes as its fragment, and runs the test class as the
 * bundle's class loader loads it. The IBM i stand-in is started first, in this JVM.
 */
public class InEquinox extends Runner {

	private static Bundle host;

	private final Runner delegate;

	public InEquinox(Class<?> testClass) throws Exception {
		delegate = new BlockJUnit4ClassRunner(host().loadClass(testClass.getName()));
	}

	private static synchronized Bundle host() throws Exception {
		if (host == null) {
			String ifs = Files.createTempDirectory("ibmi-ifs").toString();
			System.setProperty("ibmi.ifs", ifs); // the stand-in's IFS root, for the tests to put files in
			IbmiStandIn.start("--user", Fixture.USER + ":" + Fixture.PASSWORD, "--ifs", ifs);
			System.setProperty("javax.net.ssl.trustStore", IbmiStandIn.trustStorePath());
			System.setProperty("javax.net.ssl.trustStorePassword", IbmiStandIn.STORE_PASSWORD);
			Path work = Files.createTempDirectory("synetia-test");
			Map<String, String> properties = new HashMap<>();
			properties.put("org.osgi.framework.storage", work.resolve("storage").toString());
			properties.put("osgi.instance.area", work.resolve("instance").toUri().toString());
			properties.put("org.osgi.framework.system.packages.extra",
					"org.junit;version=4.13.2,org.junit.runner;version=4.13.2,org.junit.runners;version=4.13.2,org.junit.runners.model;version=4.13.2");
			Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
			framework.start();
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			for (File jar : new File("target/bundles").listFiles()) {
				String name = jar.getName();
				if (!name.startsWith("org.eclipse.osgi.") && !name.contains("gogo") && !name.contains("console")) {
					bundles.add(context.installBundle(jar.toURI().toString()));
				}
			}
			host = context.installBundle("reference:" + new File("target/classes").toURI());
			context.installBundle("reference:" + new File("target/test-classes").toURI());
			bundles.add(host);
			for (Bundle bundle : bundles) {
				if (bundle.getHeaders().get("Fragment-Host") == null) {
					bundle.start();
				}
			}
		}
		return host;
	}

	@Override
	public Description getDescription() {
		return delegate.getDescription();
	}

	@Override
	public void run(RunNotifier notifier) {
		delegate.run(notifier);
	}
}
