package synetia.connection.impl;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JPing;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobDescription;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SecureAS400;
import com.calnemex.common.util.ServiceUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import synetia.common.debug.Debug;
import synetia.common.debug.SyneTiaTraceException;
import synetia.common.model.IConnection;
import synetia.connection.api.Events;
import synetia.connection.api.IConnectionUtilities;
import synetia.connection.debug.Option;
import synetia.i18n.Messages;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Connection, Reference to the iSeries system, Signs onto the iSeries and holds the connection credentials
 */
public class Connection implements IConnection, Serializable {

	private static final long serialVersionUID = 454784982704285405L;

	private int systemVersion;

	private String name;
	private String systemName;
	private String username;
	/**
	 * Transient, so a deserialized connection has no password. Connect or setPassword must supply
	 * one before a reconnect can sign on.
	 */
	private transient String fPassword;
	private String objectLibrary;
	private String jobDescription;

	// Library settings
	private boolean showAllLibraries = false;
	private boolean showLibraryList = true;
	private Set<String> listedLibraries = new HashSet<>();

	private boolean replaceUserLibraryList = false;
	private List<String> customUserLibraries = new LinkedList<>();

	private AS400 system;
	private EventAdmin eventAdmin;
	private Debug logger = Debug.getInstance();
	/**
	 * Set by connect and cleared by disconnect. While it is true, isConnected silently reconnects
	 * a dropped system.
	 */
	private boolean fShouldBeConnected;
	/**
	 * Command-service jobs from the last initConnection. They are ended and replaced on every
	 * connect or reconnect.
	 */
	private List<Job> fCommandJobs = new ArrayList<>();
	private boolean fSecure;

	public Connection(String name, String systemName, boolean secure) {
		this.name = name;
		this.systemName = systemName;
		fSecure = secure;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setSystemName(String hostname) {
		systemName = hostname;
	}

	@Override
	public String getSystemName() {
		return systemName;
	}

	/**
	 * @param username
	 *            name of the iSeries user with it's connection is made
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return name of the iSeries user
	 */
	@Override
	public String getUsername() {
		return username;
	}

	public synchronized void connect(String password) throws Exception {
		// The password is stored before connecting so that automatic reconnects from isConnected
		// can reuse it.
		fPassword = password;
		internal_connect(password);
		// Reached only if internal_connect did not throw. A failed sign-on that only logs a
		// warning still sets this flag.
		fShouldBeConnected = true;
		// Version, release and modification are joined as digits, so 7, 4 and 0 give 740.
		setSystemVersion(
				Integer.valueOf(String.valueOf(system.getVersion()) + String.valueOf(system.getRelease()) + String.valueOf(system.getModification())));

	}

	/**
	 * Always builds a new AS400 object and resets the services of any previous one.
	 */
	private void internal_connect(String password) throws Exception {
		if (system != null) {
			resetConnection();
		}
		if (username == null) {
			if (isSecure()) {
				system = new SecureAS400(systemName);
			} else {
				system = new AS400(systemName);
			}
		} else {
			if (isSecure()) {
				system = new SecureAS400(systemName, username);
			} else {
				system = new AS400(systemName, username);
			}
		}

		// Properties can only be set before the object connects and freezes them.
		if (!system.arePropertiesFrozen()) {
			if (system.getSystemName().isEmpty()) {
				system.setSystemName(getSystemName());
			}
			if (username != null && (system.getUserId().isEmpty() || !system.getUserId().equals(username))) {
				system.setUserId(getUsername());
			}
			// An explicit password wins over the remembered one. If neither exists, this throws
			// before any sign-on is attempted.
			if (password != null) {
				system.setPassword(password);
			} else {
				if (fPassword == null) {
					throw new Exception("No password provided.");
				} else {
					system.setPassword(fPassword);
				}
			}

		}
		// Disables sign-on prompts, so missing credentials fail instead of opening a dialog.
		system.setGuiAvailable(false);

		// initConnection catches its own errors. Success is therefore judged by isConnected
		// afterwards, and a failure only logs a warning.
		initConnection();
		if (system.isConnected()) {
			logger.debug(Option.connection, "Connected!");
			connectedHandler();
		} else {
			logger.warning("Connection failed", new SyneTiaTraceException());
		}
	}

	private void initConnection() {
		logger.traceEntry(Option.connection, "Start initConnection");

		try {
			// connect the command service
			system.connectService(AS400.COMMAND);

			// End all known command jobs of this connection
			for (Job job : new ArrayList<>(fCommandJobs)) {
				logger.debug(Option.connection, MessageFormat.format("Ending job {0}/{1}/{2}", job.getNumber(), getUsername(), getName()));
				try {
					// A delay of 0 ends the job immediately. Failures are only logged, and the job
					// is removed from the list either way.
					job.end(0);
				} catch (Exception e) {
					logger.debug(Option.connection, "Could not end job. It could be already ended.", e);
				}
				fCommandJobs.remove(job);
			}
			// Add new list of ACTIVE jobs
			fCommandJobs.addAll(Arrays.asList(system.getJobs(AS400.COMMAND)));
		} catch (Exception e) {
			logger.error(Option.connection, "Connection could not be initialized. Check network connection.", e);
		}
		logger.traceExit(Option.connection, "End initConnection");
	}

	/**
	 * The library list is changed only when custom libraries or a job description are configured.
	 * An exception from setUserLibraryList propagates, so connect throws and fShouldBeConnected
	 * stays false.
	 */
	private void connectedHandler() throws Exception {
		// Apply the custom user library list and the job description libraries
		if (customUserLibraries != null && !customUserLibraries.isEmpty()
				|| this.jobDescription != null) {
			List<String> userLibraryList = assembleLibraryList(isReplaceUserLibraryList(), customUserLibraries,
					getJobDescriptionLibraries(jobDescription));

			setUserLibraryList(userLibraryList);
		}
		// CONNECTED is posted only if the system is still connected after the library list was
		// changed.
		if (system.isConnected()) {
			postEvent(Events.CONNECTED);
		}
	}

	/**
	 * Order is the current job list (skipped when replace is true), then the custom libraries,
	 * then the job description libraries. Duplicates keep their first position and are matched
	 * case-sensitively. For example, current [A,B], custom [B,C] and jobd [C,D] give [A,B,C,D].
	 */
	private List<String> assembleLibraryList(boolean replace, List<String> customUserLibraries, List<String> jobDescriptionLibraries) throws Exception {
		// Get current (default) or empty user library list
		List<String> libraries = new ArrayList<>();
		if (!replace) {
			// Reads from the first command-service job and throws if the service lists no job.
			Job job = system.getJobs(AS400.COMMAND)[0];
			String userLibraryList[] = job.getUserLibraryList();
			libraries.addAll(Arrays.asList(userLibraryList));
		}

		// Add the custom default user library list
		if (customUserLibraries != null) {
			for (String library : customUserLibraries) {
				if (!libraries.contains(library)) {
					libraries.add(library);
				}
			}
		}
		// Add the user library list from the according job description last
		if (jobDescriptionLibraries != null) {
			for (String library : jobDescriptionLibraries) {
				if (!libraries.contains(library)) {
					libraries.add(library);
				}
			}
		}

		return libraries;
	}

	/**
	 * Accepts LIB/NAME, or a bare NAME that is searched through *LIBL. Returns an empty list when
	 * the value is blank, the system is disconnected or the object does not exist.
	 */
	private List<String> getJobDescriptionLibraries(String jobDescription) throws Exception {
		List<String> libraries = new ArrayList<>();
		if (StringUtils.isNotBlank(jobDescription) && system.isConnected()) {
			QSYSObjectPathName path;
			if (jobDescription.contains("/")) {
				String parts[] = jobDescription.split("/");
				// Only the first two parts are used, so any further slash-separated parts are
				// ignored.
				path = new QSYSObjectPathName(parts[0], parts[1], "JOBD");
			} else {
				path = new QSYSObjectPathName("*LIBL", jobDescription, "JOBD");
			}
			ObjectDescription objd = new ObjectDescription(system, path);
			if (objd.exists()) {
				JobDescription jobd = new JobDescription(system, path);
				String jobd_libraries[] = jobd.getInitialLibraryList();
				if (jobd_libraries != null) {
					libraries.addAll(Arrays.asList(jobd_libraries));
				}
			} else {
				logger.warning(MessageFormat.format("The job description {0} does not exist and is ignored.", jobDescription), new SyneTiaTraceException());
			}
		}

		return libraries;
	}

	/**
	 * @return true if the system is currently connected
	 */
	@Override
	public synchronized boolean isConnected() {
		// Has a side effect: a requested but dropped connection is reconnected with the stored
		// password before answering. A failed reconnect is logged and reported as false rather
		// than thrown.
		if (system == null) {
			return false;
		}
		if (fShouldBeConnected && !system.isConnected()) {
			// reconnect
			try {
				if (logger.isOn(Option.connection)) {
					logger.debug(Option.connection, "System disconnected. Trying to reconnect...", new SyneTiaTraceException());
				}
				internal_connect(fPassword);
			} catch (Exception e) {
				logger.error("System cannot be connected. " + e.getMessage(), e);
				return false;
			}
		}
		return system.isConnected();
	}

	/**
	 * Disconnect system, set system to null
	 * 
	 * @throws Exception
	 */
	@Override
	public synchronized void disconnect() throws Exception {
		// Cleared first so that isConnected cannot reconnect during teardown.
		fShouldBeConnected = false;
		fPassword = null;
		// sendEvent is synchronous, so DISCONNECT handlers run while the system still exists.
		sendEvent(Events.DISCONNECT);
		resetConnection();
		// resetConnection leaves system null, so DISCONNECTED is always posted here when an
		// EventAdmin is set.
		if (system == null || !system.isConnected()) {
			postEvent(Events.DISCONNECTED);
		}
	}

	private void resetConnection() {
		if (system != null) {
			system.resetAllServices();
			system = null;
		}
	}

	/**
	 * get the reference to the connected system
	 * 
	 * @return connected iSeries system
	 */
	@Override
	public synchronized AS400 getSystem() {
		// if not connected, try to reconnect
		isConnected();
		return system;
	}

	public void setPassword(String pass) {
		fPassword = pass;
	}

	@Override
	public String toString() {
		return getName();

	}

	private void postEvent(String topic) {
		// Events are silently dropped until an EventAdmin is set. The connection itself is the
		// event data.
		if (eventAdmin == null) {
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("org.eclipse.e4.data", this);
		Event event = new Event(topic, map);
		// postEvent delivers asynchronously, unlike sendEvent.
		getEventAdmin().postEvent(event);
	}
	
	private void sendEvent(String topic) {
		if (eventAdmin == null) {
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("org.eclipse.e4.data", this);
		Event event = new Event(topic, map);
		getEventAdmin().sendEvent(event);
	}

	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	/**
	 * Sets the EventAdmin used to publish connection events
	 * 
	 * @param eventAdmin
	 */
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public int getSystemVersion() {
		return systemVersion;
	}

	private void setSystemVersion(int systemVersion) {
		this.systemVersion = systemVersion;
	}

	@Override
	public boolean showLibraryList() {
		return showLibraryList;
	}

	public void setShowLibraryList(boolean value) {
		if (value != showLibraryList) {
			showLibraryList = value;
		}
	}

	@Override
	public Set<String> getListedLibraries() {
		// Read-only view. Of the mutators, only setListedLibraries posts LIBRARIES_CHANGED.
		return Collections.unmodifiableSet(listedLibraries);
	}

	public void setListedLibraries(Set<String> libraries) {
		// Null leaves the set unchanged. Otherwise the contents are copied, not the reference.
		if (libraries != null) {
			listedLibraries.clear();
			listedLibraries.addAll(libraries);
			postEvent(Events.LIBRARIES_CHANGED);
		}
	}

	public void addListedLibrary(String library) {
		if (!listedLibraries.contains(library)) {
			listedLibraries.add(library);
		}
	}

	public void removeListedLibrary(String library) {
		if (listedLibraries.contains(library)) {
			listedLibraries.remove(library);
		}
	}

	@Override
	public boolean showAllLibraries() {
		return showAllLibraries;
	}

	public void setShowAllLibraries(boolean value) {
		if (value != showAllLibraries) {
			showAllLibraries = value;
			if (eventAdmin != null) {
				Map<String, Object> map = new HashMap<>();
				map.put("org.eclipse.e4.data", this);
				// Names the changed property so PROPERTY_CHANGED handlers can tell which setting
				// it was.
				map.put("property", "showAllLibraries");
				Event event = new Event(Events.PROPERTY_CHANGED, map);
				getEventAdmin().postEvent(event);
			}
		}
	}

	/**
	 * Returns whether the existing default user library list will be replaced by the custom user library list or the customized user library list will be added at
	 * the end of the existing default user library list
	 * 
	 * @return true if the existing default user library list will be replaced by the custom or not
	 */
	@Override
	public boolean isReplaceUserLibraryList() {
		return replaceUserLibraryList;
	}

	/**
	 * Indicates whether the existing default user library list will be replaced by the custom user library list or the customized user library list will be added
	 * at the end of the existing default user library list
	 * 
	 * @param replaceUserLibraryList
	 *            true if the existing default user library list should be replaced by the custom user library list
	 */
	public void setReplaceUserLibraryList(boolean replaceUserLibraryList) {
		this.replaceUserLibraryList = replaceUserLibraryList;
	}

	@Override
	public List<String> getCustomUserLibraries() {
		// Returns the stored list itself, so caller changes affect the next library list assembly.
		return customUserLibraries;
	}

	public void setCustomUserLibraries(List<String> customUserLibraries) {
		this.customUserLibraries = customUserLibraries;
	}
	
	void addLibraryToLibraryList(String library) {
		// Compared in upper case. If the library is already listed, no command is sent. Otherwise
		// it is appended with *LAST.
		library = library.toUpperCase();
		// Outside the try, so failures here are not wrapped with the conn_addlib_error message.
		Job[] jobs = getSystem().getJobs(AS400.COMMAND);
		try {
			String userLibraries[] = jobs[0].getUserLibraryList();
			if (userLibraries != null) {
				for (String lib : userLibraries) {
					if (lib.equals(library)) {
						return;
					}
				}
			}
			executeRemoteCommand("ADDLIBLE " + library + " *LAST");
		} catch (Exception e) {
			throw new RuntimeException(String.format(Messages.conn_addlib_error, library), e);
		}
	}

	/**
	 * Sets the user library list for the JOBD of the connection. <b>Remark:</b> The whole list will be overwritten with the given list.
	 * 
	 * @param libraries
	 *            The list of libraries that should be added after a connection was established
	 */
	public void setUserLibraryList(List<String> libraries) throws Exception {
		// Null or empty sends nothing and keeps the current list. The whole list is replaced, so
		// [A, B] yields CHGLIBL LIBL(A B ).
		if (libraries != null && !libraries.isEmpty()) {
			StringBuilder command = new StringBuilder("CHGLIBL LIBL(");
			for (String lib : libraries) {
				command.append(lib);
				command.append(" ");
			}
			command.append(")");
			executeRemoteCommand(command.toString());
		}
	}
	
	private void executeRemoteCommand(String command)  {
		getConnectionUtil().executeRemoteCommand(this, command);
	}

	private IConnectionUtilities getConnectionUtil() {
		// Looked up on every call. If the service is missing, an error is logged and
		// DefaultConnectionUtilities is used instead.
		IConnectionUtilities connectionUtilities = ServiceUtils.getOSGiService(getClass(), IConnectionUtilities.class);
		if (connectionUtilities == null) {
			Exception e = new Exception("IConnectionUtilities Service is null, which should be impossible.");
			logger.error(e.getMessage(), e);
			return new DefaultConnectionUtilities();
		}
		return connectionUtilities;
	}

	@Override
	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	@Override
	public String getObjectLibrary() {
		return objectLibrary;
	}

	public void setObjectLibrary(String objectLibrary) {
		this.objectLibrary = objectLibrary;
	}

	@Override
	public int hashCode() {
		// Identity is name plus system name, so renaming a connection stored in a hash-based
		// collection breaks lookups.
		return Objects.hash(name, systemName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Connection other = (Connection) obj;
		if (Objects.equals(name, other.name) && Objects.equals(systemName, other.systemName)) {
			return true;
		}
		return false;
	}

	public synchronized boolean ping() {
		// Pings the command service by host name. On failure it forces one reconnect through
		// isConnected and pings once more. Any exception counts as false.
		try {
			AS400JPing pinger = new AS400JPing(getSystemName());
			boolean ping = pinger.ping(AS400.COMMAND);
			if (!ping) {
				logger.debug(Option.connection, "Ping failed. Trying to reconnect.");
				isConnected(); // forces a reconnect from isConnected
				ping = (new AS400JPing(getSystemName())).ping(AS400.COMMAND);
				if (!ping) {
					logger.debug(Option.connection, "Ping failed again. Check your network connection.");
				}
			}
			return ping;
		} catch (Exception e) {
			logger.debug(Option.connection, "Connection keep alive failed ping.", e);
			return false;
		}
	}

	@Override
	public boolean isSecure() {
		return fSecure;
	}

	public void setSecure(boolean secure) {
		this.fSecure = secure;
	}

}
