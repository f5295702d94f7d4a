package synetia.connection;

import static org.junit.Assert.assertNotNull;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.prefs.Preferences;

import synetia.connection.api.Events;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.connection.impl.Connection;

/**
 * What the tests share: the services of the running bundle, the events it posts, and connections
 * stored the way the connection manager reads them.
 */
public class Fixture {

	/** The user and password the test runner gives the IBM i stand-in. */
	public static final String USER = "DEV";
	public static final String PASSWORD = "secret1";

	private static final Bundle BUNDLE = FrameworkUtil.getBundle(Fixture.class);
	private static final BlockingQueue<Event> EVENTS = new LinkedBlockingQueue<>();

	static {
		listen(Events.ALL, EVENTS::add);
	}

	/** Registers the handler for the events of the topic. */
	public static ServiceRegistration<EventHandler> listen(String topic, EventHandler handler) {
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put(EventConstants.EVENT_TOPIC, topic);
		return BUNDLE.getBundleContext().registerService(EventHandler.class, handler, properties);
	}

	public static <T> T service(Class<T> type) {
		BundleContext context = BUNDLE.getBundleContext();
		return context.getService(context.getServiceReference(type));
	}

	public static IConnectionManager manager() {
		return service(IConnectionManager.class);
	}

	public static IConnectionUtilities utilities() {
		return service(IConnectionUtilities.class);
	}

	/** Forgets the events posted so far. */
	public static void clearEvents() {
		EVENTS.clear();
	}

	/** @return the next event of the topic, failing after 5 seconds */
	public static Event await(String topic) throws InterruptedException {
		for (Event event; (event = EVENTS.poll(5, TimeUnit.SECONDS)) != null;) {
			if (event.getTopic().equals(topic)) {
				return event;
			}
		}
		throw new AssertionError("no event " + topic);
	}

	/** Restarts the connection manager's component, so that it loads the stored connections anew. */
	public static void restart() throws Exception {
		ServiceComponentRuntime runtime = service(ServiceComponentRuntime.class);
		ComponentDescriptionDTO manager = runtime.getComponentDescriptionDTO(BUNDLE, "synetia.connection.manager");
		runtime.disableComponent(manager).getValue();
		runtime.enableComponent(manager).getValue();
		assertNotNull(manager());
	}

	/** Stores a connection to the stand-in, key by key as a user's settings would, and loads it. */
	public static Connection stored(String name, boolean secure, String... keysAndValues) throws Exception {
		Preferences node = InstanceScope.INSTANCE.getNode("synetia.connection/" + name);
		node.put("name", name);
		node.put("systemname", "localhost");
		node.put("username", USER);
		node.putBoolean("secure", secure);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			node.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		node.flush();
		restart();
		return (Connection) manager().get(name);
	}

	/** A stored connection, connected with the stand-in's password. */
	public static Connection connected(String name, boolean secure, String... keysAndValues) throws Exception {
		Connection c = stored(name, secure, keysAndValues);
		c.connect(PASSWORD);
		return c;
	}
}
