/*
 * Tests the connection manager component as the framework runs it. It loads connections stored as
 * nodes under synetia.connection in the instance preferences. Update persists every property, and
 * a restart of the component reads them back. Create is refused while no product is registered,
 * delete removes the stored node, and per-connection preferences are kept upper-cased. Each test
 * stores its own connection through Fixture, which restarts the component so it reads the node
 * anew.
 */
package synetia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.junit.runner.RunWith;

import synetia.connection.api.Events;
import synetia.connection.api.IConnectionManager;
import synetia.connection.impl.Connection;

/**
 * The connection manager as Declarative Services starts it.
 */
@RunWith(InEquinox.class)
public class ConnectionManagerTest {

	@Test
	public void startLoadsStoredConnectionsAndRegistersBothServices() throws Exception {
		Fixture.clearEvents();
		// The libraries value LIBA,,LIBB has an empty entry between its commas; the expected
		// two-element set shows empty names are dropped on load.
		Connection c = Fixture.stored("loaded", true, "showAllLibraries", "true", "showLibraryList", "false",
				"libraries", "LIBA,,LIBB", "replaceUserLibraryList", "true", "customUserLibraryList", "X,Y",
				"jobDescription", "QGPL/JD", "objectLibrary", "OBJLIB");
		// CONNECTIONS_LOADED comes after the restarted manager has read every stored node, so the
		// checks below see the finished load.
		Fixture.await(Events.CONNECTIONS_LOADED);
		assertNotNull(Fixture.utilities());
		assertTrue(Fixture.manager().list().contains(c));
		assertEquals("localhost", c.getSystemName());
		assertEquals(Fixture.USER, c.getUsername());
		assertTrue(c.isSecure());
		assertTrue(c.showAllLibraries());
		assertFalse(c.showLibraryList());
		assertEquals(Set.of("LIBA", "LIBB"), c.getListedLibraries());
		assertTrue(c.isReplaceUserLibraryList());
		assertEquals(Arrays.asList("X", "Y"), c.getCustomUserLibraries());
		assertEquals("QGPL/JD", c.getJobDescription());
		assertEquals("OBJLIB", c.getObjectLibrary());
		assertSame(Fixture.manager(), Fixture.service(IConnectionManager.class));
	}

	@Test
	public void createIsRefusedWithoutARegisteredProduct() throws Exception {
		// With no product registered, create returns null, and neither a connection nor a
		// preference node named created may appear.
		assertNull(Fixture.manager().create("created", "localhost", false));
		assertNull(Fixture.manager().get("created"));
		assertFalse(InstanceScope.INSTANCE.getNode("synetia.connection").nodeExists("created"));
	}

	@Test
	public void updatePersistsEveryPropertyForTheNextStart() throws Exception {
		Connection c = Fixture.stored("updated", false);
		c.setUsername("OTHER");
		c.setSecure(true);
		c.setShowAllLibraries(true);
		c.setShowLibraryList(false);
		c.setListedLibraries(Set.of("L1"));
		c.setReplaceUserLibraryList(true);
		c.setCustomUserLibraries(Arrays.asList("C1", "C2"));
		c.setJobDescription("JD");
		c.setObjectLibrary("OBJ");
		Fixture.clearEvents();
		// Update both posts CHANGED with the connection as data and writes the properties out. The
		// restart below drops the connection held in memory, so the values can only come back from
		// the store.
		Fixture.manager().update(c);
		assertSame(c, Fixture.await(Events.CHANGED).getProperty("org.eclipse.e4.data"));

		Fixture.restart();
		Connection loaded = (Connection) Fixture.manager().get("updated");
		assertEquals("OTHER", loaded.getUsername());
		assertTrue(loaded.isSecure());
		assertTrue(loaded.showAllLibraries());
		assertFalse(loaded.showLibraryList());
		assertEquals(Set.of("L1"), loaded.getListedLibraries());
		assertTrue(loaded.isReplaceUserLibraryList());
		assertEquals(Arrays.asList("C1", "C2"), loaded.getCustomUserLibraries());
		assertEquals("JD", loaded.getJobDescription());
		assertEquals("OBJ", loaded.getObjectLibrary());
	}

	@Test
	public void deleteRemovesTheStoredNodeAndAnUnknownNameIsOnlyLogged() throws Exception {
		Fixture.stored("deleted", false);
		Fixture.clearEvents();
		Fixture.manager().delete("deleted");
		assertEquals("deleted", Fixture.await(Events.DELETED).getProperty("org.eclipse.e4.data").toString());
		assertNull(Fixture.manager().get("deleted"));
		assertFalse(InstanceScope.INSTANCE.getNode("synetia.connection").nodeExists("deleted"));

		// Deleting an unknown name must not throw. The restart then shows the deleted node is gone
		// from the store, not only from the manager's memory.
		Fixture.manager().delete("unknown");
		Fixture.restart();
		assertNull(Fixture.manager().get("deleted"));
	}

	@Test
	public void preferencesAreStoredUpperCasedAndNullRemovesThem() throws Exception {
		Connection c = Fixture.stored("prefs", false);
		IConnectionManager manager = Fixture.manager();
		// The value mylib is read back as MYLIB. Setting null removes the key, so the caller's
		// default, none, is returned.
		manager.setPreference(c, "lastLibrary", "mylib");
		manager.update(c);
		assertEquals("MYLIB", manager.getPreference(c, "lastLibrary", null));
		manager.setPreference(c, "lastLibrary", null);
		assertEquals("none", manager.getPreference(c, "lastLibrary", "none"));
	}
}
