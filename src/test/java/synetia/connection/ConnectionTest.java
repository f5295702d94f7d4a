/*
 * Tests a connection's own work against the IBM i the runner starts: connecting plain and secure,
 * custom libraries, password errors, signing on again after a drop, disconnect events, ping, and
 * getSystem during a disconnect. The library-list commands are checked through the
 * IConnectionUtilities service. Each test stores its connection under its own name through Fixture
 * and disconnects it at the end.
 */
package synetia.connection;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

import com.ibm.as400.access.AS400;

import synetia.connection.api.Events;
import synetia.connection.api.IConnectionUtilities;
import synetia.connection.impl.Connection;

/**
 * A connection's own work and the library list through the utilities service.
 */
@RunWith(InEquinox.class)
public class ConnectionTest {

	private final IConnectionUtilities u = Fixture.utilities();

	@Test
	public void connectPlainAndSecureRecordsTheVersionAndPostsConnected() throws Exception {
		for (boolean secure : new boolean[] { false, true }) {
			Fixture.clearEvents();
			Connection c = Fixture.connected("c-secure-" + secure, secure);
			// Each pass asserts the same system version, 750, so a secure connect records it just
			// as a plain one does.
			assertEquals(750, c.getSystemVersion());
			assertSame(c, Fixture.await(Events.CONNECTED).getProperty("org.eclipse.e4.data"));
			c.disconnect();
		}
	}

	@Test
	public void connectAppendsOrReplacesWithTheCustomLibraries() throws Exception {
		// CUSTA and CUSTB are created first through a separate connection, because the other two
		// connections add them to their library lists while connecting.
		Connection c = Fixture.connected("c-custom", false);
		u.executeRemoteCommand(c, "CRTLIB CUSTA");
		u.executeRemoteCommand(c, "CRTLIB CUSTB");
		Connection a = Fixture.connected("c-append", false, "customUserLibraryList", "CUSTA,CUSTB");
		Connection r = Fixture.connected("c-replace", false, "customUserLibraryList", "CUSTB", "replaceUserLibraryList", "true");
		// Appending keeps QGPL and QTEMP ahead of the custom libraries, in their listed order;
		// replacing leaves only the custom ones, here just CUSTB.
		assertEquals(List.of("QGPL", "QTEMP", "CUSTA", "CUSTB"), u.getLibraryList(a));
		assertEquals(List.of("CUSTB"), u.getLibraryList(r));
		for (Connection x : List.of(a, r, c)) {
			x.disconnect();
		}
	}

	@Test
	public void connectWithoutOrWithAWrongPasswordThrows() throws Exception {
		Connection c = Fixture.stored("c-nopw", false);
		try {
			c.connect(null);
			fail();
		} catch (Exception e) {
			// A null password fails with this exact message; a wrong password only has to throw,
			// and neither attempt leaves the connection connected.
			assertEquals("No password provided.", e.getMessage());
		}
		try {
			c.connect("wrong");
			fail();
		} catch (Exception e) {
		}
		assertFalse(c.isConnected());
	}

	@Test
	public void isConnectedSignsOnAgainAfterTheSystemDropped() throws Exception {
		Connection c = Fixture.connected("c-reconnect", false);
		// resetAllServices drops the host services behind the AS400 object, so the isConnected
		// below has to sign on again and post a fresh CONNECTED.
		c.getSystem().resetAllServices();
		Fixture.clearEvents();
		assertTrue(c.isConnected());
		Fixture.await(Events.CONNECTED);
		c.disconnect();
	}

	@Test
	public void disconnectPostsItsEventsAndPingNeedsAnAnsweringSystem() throws Exception {
		Connection c = Fixture.connected("c-ping", false);
		assertTrue(c.ping());
		Fixture.clearEvents();
		c.disconnect();
		Fixture.await(Events.DISCONNECT);
		assertSame(c, Fixture.await(Events.DISCONNECTED).getProperty("org.eclipse.e4.data"));
		assertFalse(c.isConnected());
		// The stored system name has no system answering, so ping is false for a connection that
		// was stored but never connected.
		assertFalse(Fixture.stored("c-nowhere", false, "systemname", "127.0.0.2").ping());
	}

	@Test
	public void getSystemWaitsForADisconnectUnderWay() throws Exception {
		Connection c = Fixture.connected("c-sync", false);
		AtomicReference<AS400> seen = new AtomicReference<>();
		Thread other = new Thread(() -> seen.set(c.getSystem()));
		// Started from inside the DISCONNECT event, the other thread calls getSystem while the
		// disconnect is under way. The 1000 ms join bound lets the disconnect go on even if that
		// call waits.
		EventHandler whileDisconnecting = event -> {
			other.start();
			try {
				other.join(1000);
			} catch (InterruptedException e) {
			}
		};
		ServiceRegistration<EventHandler> registration = Fixture.listen(Events.DISCONNECT, whileDisconnecting);
		try {
			c.disconnect();
		} finally {
			// Unregistering in finally keeps a later DISCONNECT event from calling the handler
			// again, which would start the same thread twice.
			registration.unregister();
		}
		other.join();
		// null shows getSystem returned the state after the disconnect, not the system being torn
		// down.
		assertNull(seen.get());
	}

	@Test
	public void listedLibrariesAndShowAllPostTheirEvents() throws Exception {
		Connection c = Fixture.stored("c-listed", false);
		Fixture.clearEvents();
		c.setListedLibraries(Set.of("L1"));
		assertSame(c, Fixture.await(Events.LIBRARIES_CHANGED).getProperty("org.eclipse.e4.data"));
		c.setShowAllLibraries(true);
		// setShowAllLibraries posts PROPERTY_CHANGED naming the property, while the manager's
		// update posts CHANGED without a property key.
		assertEquals("showAllLibraries", Fixture.await(Events.PROPERTY_CHANGED).getProperty("property"));
		c.setShowAllLibraries(false);
		Fixture.manager().update(c);
		assertNull(Fixture.await(Events.CHANGED).getProperty("property"));
	}

	@Test
	public void remoteCommandsChangeTheLibraryListAndFailWithTheHostMessage() throws Exception {
		Connection c = Fixture.connected("c-libl", false);
		u.executeRemoteCommand(c, "CRTLIB LIBLA");
		u.executeRemoteCommand(c, "CRTLIB LIBLB");
		try {
			u.executeRemoteCommand(c, "CRTLIB LIBLA");
			fail();
		} catch (RuntimeException e) {
			// A failing command throws a RuntimeException whose message carries the host's message
			// text.
			assertTrue(e.getMessage().contains("Library LIBLA already exists."));
		}
		c.setUserLibraryList(List.of("LIBLA"));
		assertEquals(List.of("LIBLA"), u.getLibraryList(c));
		// Adding puts a library first and upper-cases liblb. Adding LIBLA, which is already
		// listed, keeps the order and adds no duplicate, giving LIBLB, LIBLA.
		u.addLibraryToLibraryList(c, "liblb");
		u.addLibraryToLibraryList(c, "LIBLA");
		assertEquals(List.of("LIBLB", "LIBLA"), u.getLibraryList(c));
		try {
			u.addLibraryToLibraryList(c, "NOLIB");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Could not add the library NOLIB to the library list.", e.getMessage());
		}
		u.setUserLibraryList(c, new String[] { "qgpl", "libla" });
		// The first name given, qgpl, becomes the current library as QGPL. CHGCURLIB then makes
		// LIBLB current, and it shows last in getLibraryList.
		assertEquals("QGPL", u.getCurrentLibrary(c));
		u.executeRemoteCommand(c, "CHGCURLIB LIBLB");
		assertEquals("LIBLB", u.getCurrentLibrary(c));
		assertEquals(List.of("QGPL", "LIBLA", "LIBLB"), u.getLibraryList(c));
		c.disconnect();
	}
}
